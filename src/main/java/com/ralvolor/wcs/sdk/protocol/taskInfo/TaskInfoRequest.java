/*
 * Task info request carrying the task code, container code and task type as strings on top of
 * BaseRequest's fields.
 */
package com.ralvolor.wcs.sdk.protocol.taskInfo;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

/**
 * 查询工作站预取货点
 */
public class TaskInfoRequest extends BaseRequest {
	/**
	 * 任务编号
	 */
	private String taskCode;
	/** 容器编码  */
    private String containerCode;
    /**
	 * 任务类型
	 */
	private String taskType;

	public String getTaskCode() {
		return taskCode;
	}
	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}
	public String getContainerCode() {
		return containerCode;
	}
	public void setContainerCode(String containerCode) {
		this.containerCode = containerCode;
	}
	/**
	 * Task type is free text here; no enum or check limits its values.
	 */
	public String getTaskType() {
		return taskType;
	}
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
}
