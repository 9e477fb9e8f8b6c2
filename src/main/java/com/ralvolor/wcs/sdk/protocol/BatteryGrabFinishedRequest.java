/*
 * Request bean with three String fields: a device code, a pallet number and a grab type. None has
 * a default, so unset values stay null.
 */
package com.ralvolor.wcs.sdk.protocol;

public class BatteryGrabFinishedRequest extends BaseRequest {
	private String device_code;
	private String pallet_no;
	private String grab_type;

	public String getDevice_code() {
		return device_code;
	}

	public void setDevice_code(String device_code) {
		this.device_code = device_code;
	}

	public String getPallet_no() {
		return pallet_no;
	}

	public void setPallet_no(String pallet_no) {
		this.pallet_no = pallet_no;
	}

	public String getGrab_type() {
		return grab_type;
	}

	public void setGrab_type(String grab_type) {
		this.grab_type = grab_type;
	}
	
}
