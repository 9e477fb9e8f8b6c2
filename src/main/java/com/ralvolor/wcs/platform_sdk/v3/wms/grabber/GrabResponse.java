/*
 * Response type for the grab material request, adding no fields beyond BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * 取放物料接口。 - 响应
 * 
 */
public class GrabResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
