/*
 * Base request describing one warehouse task: task code, optional predecessor task code, type,
 * procedure, display text, send time, container code and type, source and target locations,
 * priority and remark. Its fields are plain holders with no validation, and each setter stores its
 * argument as given. Container type and priority start at 0, and every other field starts null. It
 * has the same thirteen fields as WmsTaskBaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol_wcs;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

import java.util.Date;

public class WcsTaskBaseRequest extends BaseRequest {


    /**
     * 任务号
     */
    private String task_code;

    /**
     * 前导任务号
     */
    private String pre_task_code;

    /**
     * A free-form string; this class enforces no set of allowed task types.
     */
    private String task_type;

    /**
     * 任务工序
     */
    private String task_procedure;

    /**
     * 展示信息
     */
    private String display_message;

    /**
     * 任务下发时间
     */
    private Date task_send_datetime;

    /**
     * 容器号
     */
    private String container_code;

    /**
     * 容器类型
     */
    private Integer container_type = 0;

    /**
     * A text companion to container_type; nothing here keeps the two in step, so each has to be
     * set on its own.
     */
    private String container_type_desc;


    /**
     * 开始地址可为空
     */
    private String from_location_no;

    /**
     * 目标地址
     */
    private String to_location_no;

    public String getContainer_type_desc() {
        return container_type_desc;
    }

    public void setContainer_type_desc(String container_type_desc) {
        this.container_type_desc = container_type_desc;
    }

    /**
     * ----------------其他信息-----------------
     */

    /**
     * 优先级
     */
    private Integer priority = 0;

    /**
     * 备注
     */
    private String remark;

    public String getDisplay_message() {
        return display_message;
    }

    public void setDisplay_message(String display_message) {
        this.display_message = display_message;
    }

    public Date getTask_send_datetime() {
        return task_send_datetime;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that Date object show through the
     * getter.
     */
    public void setTask_send_datetime(Date task_send_datetime) {
        this.task_send_datetime = task_send_datetime;
    }

    public String getTask_code() {
        return task_code;
    }

    public void setTask_code(String task_code) {
        this.task_code = task_code;
    }

    public String getTask_type() {
        return task_type;
    }

    public String getTask_procedure() {
        return task_procedure;
    }

    public void setTask_procedure(String task_procedure) {
        this.task_procedure = task_procedure;
    }

    public String getContainer_code() {
        return container_code;
    }

    public void setContainer_code(String container_code) {
        this.container_code = container_code;
    }

    /**
     * Returns 0 on a fresh instance, but after setContainer_type(null) it returns null, which
     * throws if unboxed to int.
     */
    public Integer getContainer_type() {
        return container_type;
    }

    public void setContainer_type(Integer container_type) {
        this.container_type = container_type;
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

    /**
     * Defaults to 0; as an Integer it keeps a null passed to setPriority, and unboxing that null
     * throws.
     */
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

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public String getPre_task_code() {
        return pre_task_code;
    }

    public void setPre_task_code(String pre_task_code) {
        this.pre_task_code = pre_task_code;
    }
}
