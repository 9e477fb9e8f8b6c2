package com.ralvolor.wcs.sdk.protocol.bean;

/**
 * 人工任务下发
 */
public class TaskInfo {
}
