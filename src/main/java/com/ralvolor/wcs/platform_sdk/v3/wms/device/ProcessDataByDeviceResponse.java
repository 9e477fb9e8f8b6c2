/*
 * Response type for storing or updating process data by device, adding no fields.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.device;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * 根据设备或设备类型存取或更新流程业务数据 - 响应
 * 
 */
public class ProcessDataByDeviceResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
