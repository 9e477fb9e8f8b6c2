/*
 * Pre-task query request naming a task code and the next target location, both strings on top of
 * BaseRequest's common fields.
 */
package com.ralvolor.wcs.sdk.protocol.staker;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

public class QueryPreTaskRequest extends BaseRequest {

	/**
	 * 任务号
	 */
	private String taskCode;
	
	/**
	 * 下一个目标货位
	 */
	private String locationTo;
	public String getTaskCode() {
		return taskCode;
	}
	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}
	public String getLocationTo() {
		return locationTo;
	}
	public void setLocationTo(String locationTo) {
		this.locationTo = locationTo;
	}
}
