/*
 * Request that applies for a task for one container at a device, with an optional material code.
 * container_type starts at 0 and auto_request starts true. disable_roadways starts as an empty
 * list, which means an empty list is sent when no lanes are barred, rather than null.
 */
package com.ralvolor.wcs.sdk.protocol;

import java.util.ArrayList;
import java.util.List;

public class TaskApplyRequest extends BaseRequest {
	/**
	 * 设备编码
	 */
	private String device_code;
	/**
	 * 容器码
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
	/**
	 * 物料码
	 */
	private String materialCode;
	/**
	 * 禁入巷道
	 */
	private List<Integer> disable_roadways = new ArrayList<>();
	/**
	 * 是否自动申请库位
	 */
	private Boolean auto_request = true;

	public String getContainer_type_desc() {
		return container_type_desc;
	}

	public void setContainer_type_desc(String container_type_desc) {
		this.container_type_desc = container_type_desc;
	}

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

	/**
	 * Returns the stored list itself, so adding to it changes this request.
	 */
	public List<Integer> getDisable_roadways() {
		return disable_roadways;
	}

	/**
	 * Replaces the list outright, and passing null here discards the empty default.
	 */
	public void setDisable_roadways(List<Integer> disable_roadways) {
		this.disable_roadways = disable_roadways;
	}

	public Boolean getAuto_request() {
		return auto_request;
	}

	public void setAuto_request(Boolean auto_request) {
		this.auto_request = auto_request;
	}

	public String getMaterialCode() {
		return materialCode;
	}

	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}
}
