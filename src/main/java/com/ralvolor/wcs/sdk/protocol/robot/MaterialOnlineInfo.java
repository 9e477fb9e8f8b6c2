/*
 * Holds one material code and its location as strings, with no base class and no checks.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

public class MaterialOnlineInfo {
	private String materialCode;
	private String location;
	public String getMaterialCode() {
		return materialCode;
	}
	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

}
