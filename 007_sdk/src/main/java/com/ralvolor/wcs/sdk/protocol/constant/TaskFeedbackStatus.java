/*
 * Lists the task feedback statuses, each with a label read through description() and an order read
 * through getOrder(). finish, exception and deprecate all hold order 4, so order alone cannot tell
 * them apart.
 */
package com.ralvolor.wcs.sdk.protocol.constant;

import com.foeris.y.common.type.OptionType;

/**
 * 任务反馈状态
 */
public enum TaskFeedbackStatus implements OptionType {

    execute("执行", 3),
    finish("完成", 4),
    exception("异常", 4),
    deprecate("作废", 4);

    ;
    TaskFeedbackStatus(String name, int order) {
        this.description = name;
        this.order = order;
    }
    private String description;
    private int order;
    public String description(){
        return description;
    }
    public int getOrder() {
        return order;
    }
}
