/*
 * Request for WcsHttpClient.changeTargetLocation. It names a task by its code and gives its new
 * target location, on top of the fields inherited from BaseRequest.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs.task;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * 修改目标地点请求对象
 */
public class TaskLocationToChangeRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;
    /**
     * 任务编码
     */
    private String taskCode;
    /**
     * 新的目标地点code
     */
    private String locationNew;

    public TaskLocationToChangeRequest() {
        super();
    }

    /**
     * Leaves systemCode and houseCode null and parameters an empty map, so set those separately
     * before sending.
     */
    public TaskLocationToChangeRequest(String taskCode, String locationNew) {
        super();
        this.taskCode = taskCode;
        this.locationNew = locationNew;
    }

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

    @Override
    public String toString() {
        // Prints only this class's two fields, not the inherited codes or parameters.
        return "TargetLocationChangeRequest [taskCode=" + taskCode
                + ", locationNew=" + locationNew + "]";
    }
}
