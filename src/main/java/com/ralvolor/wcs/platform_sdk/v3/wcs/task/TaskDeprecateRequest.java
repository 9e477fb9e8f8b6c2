/*
 * Request carrying a single task code, held as a plain string with a getter and setter.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs.task;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * 取消任务请求对象
 */
public class TaskDeprecateRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;
    /**
     * 任务编码
     */
    private String taskCode;

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }
}
