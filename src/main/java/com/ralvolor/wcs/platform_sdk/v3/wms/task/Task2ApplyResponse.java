/*
 * Response type with no fields of its own, relying entirely on what BaseResponse provides.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.task;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * @desc: 一次任务申请两个容器 响应
 */
public class Task2ApplyResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    public Task2ApplyResponse() {
    }

}
