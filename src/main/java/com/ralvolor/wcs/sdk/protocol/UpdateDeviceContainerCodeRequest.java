/*
 * Request body for receiveDeviceContainerCode that pairs a device code with a container code. Both
 * stay null until they are set.
 */
package com.ralvolor.wcs.sdk.protocol;

public class UpdateDeviceContainerCodeRequest extends BaseRequest {

	/**
	 * 设备编码
	 */
	private String deviceCode;
	/**
	 * 容器码
	 */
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
