/*
 * Request reporting progress on a task: its code, container, type, locations and a free-text
 * message. Status and creation kind are typed by the TaskFeedbackStatus and
 * TaskFeedbackOperateType enums rather than strings. Every field stays null until it is set.
 * currentLocation uses camelCase, while the other properties use underscores, so each accessor
 * must be used exactly as spelled.
 */
package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol.constant.TaskFeedbackOperateType;
import com.ralvolor.wcs.sdk.protocol.constant.TaskFeedbackStatus;

public class TaskFeedbackRequest extends BaseRequest {

	private String task_code;
	private String container_code;
	private String task_type;
	/**
	 * Holds a TaskFeedbackStatus constant, so only values that the enum defines can be set.
	 */
	private TaskFeedbackStatus task_status;
	/**
	 * The type is TaskFeedbackOperateType, even though the property is named create_type.
	 */
	private TaskFeedbackOperateType create_type;
	private String task_message;
	private String from_location_no;
	private String to_location_no;
	
	private String currentLocation;
	
	public String getTask_code() {
		return task_code;
	}

	public void setTask_code(String task_code) {
		this.task_code = task_code;
	}

	public String getTask_type() {
		return task_type;
	}

	public void setTask_type(String task_type) {
		this.task_type = task_type;
	}

	public TaskFeedbackStatus getTask_status() {
		return task_status;
	}

	public void setTask_status(TaskFeedbackStatus task_status) {
		this.task_status = task_status;
	}

	public TaskFeedbackOperateType getCreate_type() {
		return create_type;
	}

	public void setCreate_type(TaskFeedbackOperateType create_type) {
		this.create_type = create_type;
	}

	public String getTask_message() {
		return task_message;
	}

	public void setTask_message(String task_message) {
		this.task_message = task_message;
	}

	public String getFrom_location_no() {
		return from_location_no;
	}

	public void setFrom_location_no(String from_location_no) {
		this.from_location_no = from_location_no;
	}

	public String getTo_location_no() {
		return to_location_no;
	}

	public void setTo_location_no(String to_location_no) {
		this.to_location_no = to_location_no;
	}

	public String getContainer_code() {
		return container_code;
	}

	public void setContainer_code(String container_code) {
		this.container_code = container_code;
	}

	public String getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(String currentLocation) {
		this.currentLocation = currentLocation;
	}
}
