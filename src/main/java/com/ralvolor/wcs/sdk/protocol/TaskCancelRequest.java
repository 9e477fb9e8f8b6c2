/*
 * Names a task to cancel by its code and gives a reason. Both fields start null and are only
 * stored and returned, with no checks.
 */
package com.ralvolor.wcs.sdk.protocol;

/**
 * 取消任务
 */
public class TaskCancelRequest extends BaseRequest {

    private String task_code; //任务编号
    private String reason; //取消任务的原因

    public String getTask_code() {
        return task_code;
    }

    public void setTask_code(String task_code) {
        this.task_code = task_code;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
