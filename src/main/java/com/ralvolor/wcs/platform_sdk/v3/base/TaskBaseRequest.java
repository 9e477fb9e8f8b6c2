/*
 * String fields shared by task requests, each with a plain getter and setter, on top of
 * BaseRequest. FireTaskCreateRequest uses them unchanged.
 */
package com.ralvolor.wcs.platform_sdk.v3.base;

/**
 * 任务请求的公共字段
 */
public class TaskBaseRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;
    /** 任务编码 */
    private String taskCode;
    /** 任务类型 */
    private String taskType;
    /** 容器码 */
    private String containerCode;
    /** 起点 */
    private String locationFrom;
    /** 目的地 */
    private String locationTo;

    public String getTaskCode() {
        return taskCode;
    }

    /**
     * Setters store the value as given, null included, with no validation, and getters return it
     * unchanged.
     */
    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getContainerCode() {
        return containerCode;
    }

    public void setContainerCode(String containerCode) {
        this.containerCode = containerCode;
    }

    public String getLocationFrom() {
        return locationFrom;
    }

    public void setLocationFrom(String locationFrom) {
        this.locationFrom = locationFrom;
    }

    public String getLocationTo() {
        return locationTo;
    }

    public void setLocationTo(String locationTo) {
        this.locationTo = locationTo;
    }
}
