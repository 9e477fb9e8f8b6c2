/*
 * Request that pairs a source device and container with a target device and container for a
 * stacking check. pileTrayQuantity starts at 0 instead of null, so an unset request still sends a
 * number. The field comment describes that number as the current layer count plus one, so the
 * caller must add the one before setting it.
 */
package com.ralvolor.wcs.sdk.protocol;

public class PileCheckRequest extends BaseRequest {
	/**
	 * 源设备编码
	 */
	private String deviceCode;
	/**
	 * 源容器码
	 */
	private String containerCode;
	/**
	 * 目标设备编码
	 */
	private String pileDeviceCode;
	/**
	 * 目标容器码
	 */
	private String pileContainerCode;
	/**
	 * 当前层数+1
	 */
	private Integer pileTrayQuantity = 0;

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

	public String getPileDeviceCode() {
		return pileDeviceCode;
	}

	public void setPileDeviceCode(String pileDeviceCode) {
		this.pileDeviceCode = pileDeviceCode;
	}

	public String getPileContainerCode() {
		return pileContainerCode;
	}

	public void setPileContainerCode(String pileContainerCode) {
		this.pileContainerCode = pileContainerCode;
	}

	/**
	 * Returns 0 when the caller has not set a value.
	 */
	public Integer getPileTrayQuantity() {
		return pileTrayQuantity;
	}

	public void setPileTrayQuantity(Integer pileTrayQuantity) {
		this.pileTrayQuantity = pileTrayQuantity;
	}

}
