package com.ralvolor.wcs.sdk.protocol_wcs;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

/**
 * shuttle_location 从 shuttle定位中心 到目标容器
 * containerposition
 * 返回结果：
 * boolean	是否执行成功
 * msg	String	错误信息, 成功时不需要传递
 * code	String	错误码,成功时不需要传递
 * data	void
 *
 */
public class ContainerPositionResponse extends BaseResponse {
}
