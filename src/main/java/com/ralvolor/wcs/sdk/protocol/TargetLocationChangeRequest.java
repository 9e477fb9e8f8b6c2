/*
 * Request naming a task by its code together with the new target location, both strings with plain
 * accessors, serializable through BaseRequest.
 */
package com.ralvolor.wcs.sdk.protocol;

/**
 * 修改任务目标地点
 */
public class TargetLocationChangeRequest extends BaseRequest {
	private static final long serialVersionUID = 1L;
	private String taskCode; //任务编号
	private String locationNew; //新的目标地点

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getLocationNew() {
		return locationNew;
	}

	public void setLocationNew(String locationNew) {
		this.locationNew = locationNew;
	}
}
