/*
 * Request body for WcsHttpClient.showDeviceLinkedScreen, which posts it to
 * /restful/taskApi/showDeviceLinkedScreen. The property names mix camelCase (deviceCode,
 * showMessage) with underscore forms (task_code, container_code), so callers must use each
 * accessor exactly as spelled. Every field is a String that stays null until it is set.
 */
package com.ralvolor.wcs.sdk.protocol;

public class DeviceLinkedScreenShowRequest extends BaseRequest {

	/**
	 * Declared as 1L, which keeps the serialized form stable for as long as the field layout does
	 * not change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 设备编码
	 */
	private String deviceCode;
	/**
	 * 需要显示的信息
	 */
	private String showMessage;
	/**
	 * 指令码
	 */
	private String instruction_code;
	/**
	 * 对应当前任务的任务编码
	 */
	private String task_code;
	/**
	 * 当前的容器码
	 */
	private String container_code;
	/**
	 * 当前的容器类型
	 */
	private String container_type;

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getShowMessage() {
		return showMessage;
	}

	public void setShowMessage(String showMessage) {
		this.showMessage = showMessage;
	}

	public String getInstruction_code() {
		return instruction_code;
	}

	public void setInstruction_code(String instruction_code) {
		this.instruction_code = instruction_code;
	}

	public String getTask_code() {
		return task_code;
	}

	public void setTask_code(String task_code) {
		this.task_code = task_code;
	}

	public String getContainer_code() {
		return container_code;
	}

	public void setContainer_code(String container_code) {
		this.container_code = container_code;
	}

	public String getContainer_type() {
		return container_type;
	}

	public void setContainer_type(String container_type) {
		this.container_type = container_type;
	}
}
