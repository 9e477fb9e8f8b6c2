/*
 * Holds a sorting device code and a container code, each read and set through plain accessors, as
 * the request sent to WMS for a device's LED display content.
 */
package com.ralvolor.wcs.sdk.protocol_wms;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

/**
 * 调用WMS获取设备LED显示内容
 *
 */
public class CallWmsGetLedMessageRequest extends BaseRequest {

	/**
	 * Fixed serialization version, kept so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 分拣设备编号
	 */
	String deviceCode;

	/**
	 * 容器编号
	 */
	String containerCode;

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
