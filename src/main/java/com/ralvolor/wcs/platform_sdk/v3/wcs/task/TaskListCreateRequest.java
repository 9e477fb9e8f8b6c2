package com.ralvolor.wcs.platform_sdk.v3.wcs.task;

/**
 * 任务列表创建
 */
public class TaskListCreateRequest {
}
