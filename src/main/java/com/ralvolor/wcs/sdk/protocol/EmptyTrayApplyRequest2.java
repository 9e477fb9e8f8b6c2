/*
 * Request holding a device code, a container type with its description, the number of tasks to
 * apply for, and whether a location should be requested automatically. The container type starts
 * at 0 and the automatic flag starts true, while the amount stays null until it is set.
 */
package com.ralvolor.wcs.sdk.protocol;

public class EmptyTrayApplyRequest2 extends BaseRequest {
	/**
	 * 设备编码
	 */
	private String device_code;
	/**
	 * 容器类型
	 */
	private Integer container_type = 0;
	/**
	 * 容器类型描述
	 */
	private String container_type_desc;

	/**
	 * 申请任务的数量
	 */
	private Integer amount;
	
	public Integer getAmount() {
		return amount;
	}
	
	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public String getContainer_type_desc() {
		return container_type_desc;
	}

	public void setContainer_type_desc(String container_type_desc) {
		this.container_type_desc = container_type_desc;
	}

	/**
	 * 是否自动申请库位
	 */
	private Boolean auto_request = true;

	public String getDevice_code() {
		return device_code;
	}

	public void setDevice_code(String device_code) {
		this.device_code = device_code;
	}

	public Integer getContainer_type() {
		return container_type;
	}

	public void setContainer_type(Integer container_type) {
		this.container_type = container_type;
	}

	/**
	 * Returns true unless a caller has set it otherwise, because the field is initialised to true.
	 */
	public Boolean getAuto_request() {
		return auto_request;
	}

	public void setAuto_request(Boolean auto_request) {
		this.auto_request = auto_request;
	}
}
