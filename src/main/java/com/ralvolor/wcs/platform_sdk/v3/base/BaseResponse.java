/*
 * Serializable result bean with a success flag, an error message and an error code, each with a
 * plain getter and setter. Until set, success is false and both texts are null, so a new response
 * reads as failed with no message.
 */
package com.ralvolor.wcs.platform_sdk.v3.base;

import java.io.Serializable;

/**
 * WcsService标准返回数据
 * success 是否执行成功; msg 错误信息, 成功时不需要传递; code 错误码, 成功时不需要传递
 */
public class BaseResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 是否执行成功 */
    private boolean success;
    /** 错误信息 */
    private String msg;
    /** 错误码 */
    private String code;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
