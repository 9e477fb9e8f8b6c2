package com.ralvolor.wcs.sdk.protocol;

/**
 * 普通任务下发
 */
public class TaskPublishResponse extends BaseResponse {
}
