/*
 * Request body carrying one device's code, an availability flag and a status description, on top
 * of BaseRequest's common fields.
 */
package com.ralvolor.wcs.sdk.protocol.device;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

/**
 * 设备状态更新
 */
public class DeviceStatusUpdateRequest extends BaseRequest {

   /**
    * 设备编码
    */
   private String deviceCode;

   /**
    * 设备可用性 true可用 false不可用
    */
   private boolean isAvailable;

   /**
    * 状态描述
    */
   private String despriction;

   public String getDeviceCode() {
      return deviceCode;
   }

   public void setDeviceCode(String deviceCode) {
      this.deviceCode = deviceCode;
   }

   /**
    * The field isAvailable yields the bean property name available through isAvailable and
    * setAvailable, and it is false until set.
    */
   public boolean isAvailable() {
      return isAvailable;
   }

   public void setAvailable(boolean isAvailable) {
      this.isAvailable = isAvailable;
   }

   public String getDespriction() {
      return despriction;
   }

   public void setDespriction(String despriction) {
      this.despriction = despriction;
   }
}
