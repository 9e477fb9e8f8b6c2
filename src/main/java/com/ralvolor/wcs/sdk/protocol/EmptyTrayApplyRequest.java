/*
 * Request bean with a device code, an Integer container type, that type's text description and a
 * Boolean auto-request flag.
 */
package com.ralvolor.wcs.sdk.protocol;

public class EmptyTrayApplyRequest extends BaseRequest {
	private String device_code;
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
	public Boolean getAuto_request() {
		return auto_request;
	}
	public void setAuto_request(Boolean auto_request) {
		this.auto_request = auto_request;
	}
	/**
	 * The defaults are container_type 0 and auto_request true, so a request built without setters
	 * still carries them. device_code and container_type_desc stay null.
	 */
	private Integer container_type = 0;
	private String container_type_desc;
	private Boolean auto_request = true;

	public String getContainer_type_desc() {
		return container_type_desc;
	}
	public void setContainer_type_desc(String container_type_desc) {
		this.container_type_desc = container_type_desc;
	}
}
