/*
 * Lists the manual task kinds: shelving on, shelving off, transfer and move. Each has a label read
 * through description().
 */
package com.ralvolor.wcs.sdk.protocol.constant;

/**
 * 人工任务类型
 */
public enum ManualTaskType {

    stock_in("上架"),
    stock_out("下架"),
    stock_transfer("转库"),
    stock_move("移动");

    ;
    ManualTaskType(String name) {
        this.description = name;
    }
    private String description;
    public String description(){
        return description;
    }

}
