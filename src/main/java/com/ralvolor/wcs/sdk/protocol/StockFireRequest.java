/*
 * Request bean that WcsHttpClient.stockFire sends. It holds a location number, a container code, a
 * container type and its description, a priority and a remark.
 */
package com.ralvolor.wcs.sdk.protocol;

public class StockFireRequest extends BaseRequest {
	private String location_no;
	private String container_code;
	/**
	 * container_type starts at 0 and priority at 99, so a request built without setters carries
	 * both. location_no, container_code, container_type_desc and remark stay null.
	 */
	private Integer container_type = 0;
	private String container_type_desc;
	public String getContainer_type_desc() {
		return container_type_desc;
	}
	public void setContainer_type_desc(String container_type_desc) {
		this.container_type_desc = container_type_desc;
	}
	private Integer priority = 99;
	private String remark;
	public String getLocation_no() {
		return location_no;
	}
	public void setLocation_no(String location_no) {
		this.location_no = location_no;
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
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
