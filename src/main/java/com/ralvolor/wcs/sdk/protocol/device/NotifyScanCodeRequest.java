/*
 * Request sent after a scan, naming the device, the scanned container code and the container
 * weight, all as strings on top of BaseRequest.
 */
package com.ralvolor.wcs.sdk.protocol.device;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

public class NotifyScanCodeRequest extends BaseRequest {

   private String deviceCode;

   private String containerCode;
   
   /**
    * The weight is kept as text, so no unit or numeric parsing happens in this class.
    */
   private String containerWeight;

   public String getContainerWeight() {
	return containerWeight;
   }

   public void setContainerWeight(String containerWeight) {
	   this.containerWeight = containerWeight;
   }

   public String getDeviceCode() {
      return deviceCode;
   }

   public void setDeviceCode(String deviceCode) {
      this.deviceCode = deviceCode;
   }

   public String getContainerCode() {
      return containerCode;
   }

   public void setContainerCode(String containerCode) {
      this.containerCode = containerCode;
   }
}
