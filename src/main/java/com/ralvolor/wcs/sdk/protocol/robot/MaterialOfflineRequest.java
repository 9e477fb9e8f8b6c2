/*
 * Request identifying a device and a container by code for material going offline, with both
 * fields null until set.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

public class MaterialOfflineRequest extends BaseRequest {

	private String deviceCode;
	private String containerCode;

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
