/*
 * Request describing the container at a device: its code, its numeric type and a type description.
 * container_type starts at 0, so a request that never sets it still carries a number, while the
 * strings stay null.
 */
package com.ralvolor.wcs.sdk.protocol;

public class StationInfoRequest extends BaseRequest {
	/**
	 * 设备编码
	 */
	private String device_code;
	/**
	 * 容器编码
	 */
	private String container_code;
	/**
	 * 容器类型
	 */
	private Integer container_type = 0;
	/**
	 * 容器类型描述
	 */
	private String container_type_desc;

	public String getDevice_code() {
		return device_code;
	}

	public void setDevice_code(String device_code) {
		this.device_code = device_code;
	}

	public String getContainer_code() {
		return container_code;
	}

	public void setContainer_code(String container_code) {
		this.container_code = container_code;
	}

	public Integer getContainer_type() {
		return container_type;
	}

	public void setContainer_type(Integer container_type) {
		this.container_type = container_type;
	}

	public String getContainer_type_desc() {
		return container_type_desc;
	}

	public void setContainer_type_desc(String container_type_desc) {
		this.container_type_desc = container_type_desc;
	}
}
