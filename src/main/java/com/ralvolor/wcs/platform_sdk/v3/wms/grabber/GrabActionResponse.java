/*
 * Response type for the grab action record, adding no fields beyond BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * 动作记录接口。 - 响应
 * 
 */
public class GrabActionResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
