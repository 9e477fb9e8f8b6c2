/*
 * Request that applies for a task covering two containers at one device. Each container slot has
 * its own code, numeric type, type description and material code. These properties use camelCase,
 * unlike the underscore names in TaskApplyRequest. Unlike TaskApplyRequest, neither type has a
 * default, so a slot that is never filled sends nulls for all of its fields. The class does not
 * check that the two slots differ or that both are filled.
 */
package com.ralvolor.wcs.sdk.protocol;

/**
 * 2表框申请
 */
public class Task2ApplyRequest extends BaseRequest {
	/**
	 * 设备编码
	 */
	private String deviceCode;
	/**
	 * 容器码1
	 */
	private String container1Code;
	/**
	 * 容器类型1
	 */
	private Integer container1Type;
	/**
	 * 容器码2
	 */
	private String container2Code;
	/**
	 * 容器类型2
	 */
	private Integer container2Type;
	/**
	 * 容器类型描述1
	 */
	private String container1TypeDesc;
	/**
	 * 容器类型描述2
	 */
	private String container2TypeDesc;
	/**
	 * 物料1码
	 */
	private String material1Code;
	/**
	 * 物料2码
	 */
	private String material2Code;

	public String getContainer1TypeDesc() {
		return container1TypeDesc;
	}

	public void setContainer1TypeDesc(String container1TypeDesc) {
		this.container1TypeDesc = container1TypeDesc;
	}

	public String getContainer2TypeDesc() {
		return container2TypeDesc;
	}

	public void setContainer2TypeDesc(String container2TypeDesc) {
		this.container2TypeDesc = container2TypeDesc;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getContainer1Code() {
		return container1Code;
	}

	public void setContainer1Code(String container1Code) {
		this.container1Code = container1Code;
	}

	public String getContainer2Code() {
		return container2Code;
	}

	public void setContainer2Code(String container2Code) {
		this.container2Code = container2Code;
	}

	/**
	 * Returns null until it is set, because container1Type has no initial value.
	 */
	public Integer getContainer1Type() {
		return container1Type;
	}

	public void setContainer1Type(Integer container1Type) {
		this.container1Type = container1Type;
	}

	/**
	 * Like container1Type, this stays null unless it is set; nothing fills it in from the first
	 * slot.
	 */
	public Integer getContainer2Type() {
		return container2Type;
	}

	public void setContainer2Type(Integer container2Type) {
		this.container2Type = container2Type;
	}

	public String getMaterial1Code() {
		return material1Code;
	}

	public void setMaterial1Code(String material1Code) {
		this.material1Code = material1Code;
	}

	public String getMaterial2Code() {
		return material2Code;
	}

	public void setMaterial2Code(String material2Code) {
		this.material2Code = material2Code;
	}
}
