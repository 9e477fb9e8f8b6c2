/*
 * Asks for a task to be reassigned, naming the task, its type, the original destination and the
 * box or pallet involved. The fields are plain stored values with getters and setters. Only
 * container_type has a default, 0, so a request that never sets it reports a box rather than a
 * pallet.
 */
package com.ralvolor.wcs.sdk.protocol;

/**
 * 任务重新分配
 */
public class TaskReallocationRequest extends BaseRequest {

    private String task_code; //任务号
    private String task_type; //任务类型
    private String original_location_no; //原目的地
    private String container_code; //料箱（托盘）
    /**
     * Because this is an Integer, it can still be set to null, which drops the default of 0.
     */
    private Integer container_type = 0; //是否有料箱（托盘），0-料箱；1-托盘
    private String  container_type_desc;// 料框尺寸
    public String getContainer_type_desc() {
        return container_type_desc;
    }

    public void setContainer_type_desc(String container_type_desc) {
        this.container_type_desc = container_type_desc;
    }

    public String getTask_code() {
        return task_code;
    }

    public void setTask_code(String task_code) {
        this.task_code = task_code;
    }

    public String getOriginal_location_no() {
        return original_location_no;
    }

    public void setOriginal_location_no(String original_location_no) {
        this.original_location_no = original_location_no;
    }

    public String getContainer_code() {
        return container_code;
    }

    public void setContainer_code(String container_code) {
        this.container_code = container_code;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public Integer getContainer_type() {
        return container_type;
    }

    public void setContainer_type(Integer container_type) {
        this.container_type = container_type;
    }
}
