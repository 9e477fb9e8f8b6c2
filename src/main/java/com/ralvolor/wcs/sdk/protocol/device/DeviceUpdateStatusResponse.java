/*
 * Response type for a device status update that declares no fields beyond BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol.device;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

/**
 * 设备状态更新返回值
 */
public class DeviceUpdateStatusResponse extends BaseResponse {

   public DeviceUpdateStatusResponse() {
   }
}
