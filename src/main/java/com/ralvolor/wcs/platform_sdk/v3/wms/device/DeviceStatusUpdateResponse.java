/*
 * Response type for the device status update notice, adding no fields beyond BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.device;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * 通知WMS设备状态更新。 - 响应
 * 
 */
public class DeviceStatusUpdateResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
