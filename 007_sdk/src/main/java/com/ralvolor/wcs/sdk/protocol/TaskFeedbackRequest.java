/*
 * Holds one task feedback message: a task code and type, a status and an operation type, a status
 * text, and the start and end locations. Only getters and setters sit here and no field has a
 * default, so every value is null until it is set. Status and operation type are limited to the
 * constants of TaskFeedbackStatus and TaskFeedbackOperateType, while task_type stays a free
 * string.
 */
package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol.constant.TaskFeedbackOperateType;
import com.ralvolor.wcs.sdk.protocol.constant.TaskFeedbackStatus;

/**
 * 任务反馈
 */
public class TaskFeedbackRequest extends BaseRequest {

    private String task_code; //任务号
    private String task_type; //任务类型
    /**
     * Each status carries an order value from its enum: execute has 3, and the three ending
     * statuses share 4.
     */
    private TaskFeedbackStatus task_status; //任务状态
    private TaskFeedbackOperateType create_type; //操作类型
    private String task_message; //任务状态描述
    private String from_location_no; //起点
    private String to_location_no; //终点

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
}
