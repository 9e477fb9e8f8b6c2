package com.ralvolor.wcs.platform_sdk.v3.wcs.task;

/**
 * 任务
 */
public class TaskListCreateResponse  {
}
