/*
 * Response to a device status update; it adds nothing beyond BaseResponse's fields.
 */
package com.ralvolor.wcs.sdk.protocol.device;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

/**
 * 设备状态更新返回值
 */
public class DeviceStatusUpdateResponse extends BaseResponse {

   public DeviceStatusUpdateResponse() {
   }
}
