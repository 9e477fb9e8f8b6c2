package com.ralvolor.wcs.platform_sdk.v3.wms.task;

/**
 * @desc: 任务反馈状态常量
 */
public interface TaskFeedbackStatusType {

    /**
     * 执行
     */
    String execute = "execute";

    /**
     * 完成
     */
    String finish = "finish";

    /**
     * 异常
     */
    String exception = "exception";

    /**
     * 弃用
     */
    String deprecate = "deprecate";
}
