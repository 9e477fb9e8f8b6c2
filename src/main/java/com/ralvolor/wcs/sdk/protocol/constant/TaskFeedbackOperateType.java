/*
 * Tells whether task feedback came from a manual or an automatic operation. description() returns
 * the label given to each constant.
 */
package com.ralvolor.wcs.sdk.protocol.constant;

import com.foeris.y.common.type.OptionType;

/**
 * 任务反馈类型
 */
public enum TaskFeedbackOperateType implements OptionType {

    manual("人工"),
    auto("自动");

    ;
    TaskFeedbackOperateType(String name) {
        this.description = name;
    }
    private String description;
    public String description(){
        return description;
    }

}
