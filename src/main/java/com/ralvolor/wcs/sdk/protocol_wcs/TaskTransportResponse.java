package com.ralvolor.wcs.sdk.protocol_wcs;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

/**
 * 任务转运
 * tasktransport
 * 返回结果：
 * boolean	是否执行成功
 * msg	String	错误信息, 成功时不需要传递
 * code	String	错误码,成功时不需要传递
 * data	void
 *
 */
public class TaskTransportResponse extends BaseResponse {
}
