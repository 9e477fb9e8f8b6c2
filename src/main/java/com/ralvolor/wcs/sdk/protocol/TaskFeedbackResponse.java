package com.ralvolor.wcs.sdk.protocol;

/**
 * 任务反馈
 */
public class TaskFeedbackResponse extends BaseResponse {
}
