/*
 * Request describing one grab action: the device, location and container involved, a
 * GrabActionType signal and a material quantity, on top of BaseRequest's fields.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

public class GrabActionRequest extends BaseRequest {

	/**
	 * 设备编码
	 */
	private String deviceCode;

	/**
	 * 库位编码
	 */
	private String locationCode;

	/**
	 * 容器编码
	 */
	private String containerCode;

	/**
	 * 信号
	 */
	private GrabActionType actionType;
	
	/**
	 * 物料数量
	 */    
	private Integer materialQuantity = 0;

	/**
	 * materialQuantity starts at 0 rather than null, but the setter accepts null, so unboxing the
	 * getter's result can then throw NullPointerException.
	 */
	public Integer getMaterialQuantity() {
		return materialQuantity;
	}

	public void setMaterialQuantity(Integer materialQuantity) {
		this.materialQuantity = materialQuantity;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public String getContainerCode() {
		return containerCode;
	}

	public void setContainerCode(String containerCode) {
		this.containerCode = containerCode;
	}

	/**
	 * actionType has no default and stays null until set.
	 */
	public GrabActionType getActionType() {
		return actionType;
	}

	public void setActionType(GrabActionType actionType) {
		this.actionType = actionType;
	}
}
