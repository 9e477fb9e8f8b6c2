/*
 * Request bean with a device code and a list of battery numbers. The list starts empty, and
 * setBattery_nos stores the passed reference, null included.
 */
package com.ralvolor.wcs.sdk.protocol;

import java.util.ArrayList;
import java.util.List;

public class BatteryCheckRequest extends BaseRequest {
	private String device_code;
	private List<String> battery_nos = new ArrayList<>();
	
	public String getDevice_code() {
		return device_code;
	}
	public void setDevice_code(String device_code) {
		this.device_code = device_code;
	}
	public List<String> getBattery_nos() {
		return battery_nos;
	}
	public void setBattery_nos(List<String> battery_nos) {
		this.battery_nos = battery_nos;
	}
}
