package com.ralvolor.wcs.sdk.protocol;

/**
 * 取消任务
 */
public class TaskCancelResponse extends BaseResponse {
}
