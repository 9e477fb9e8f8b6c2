/*
 * Response type for the container change notice, adding no fields beyond BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.container;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * 容器更换通知 - 响应 <br>
 */
public class ContainerChangeResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
