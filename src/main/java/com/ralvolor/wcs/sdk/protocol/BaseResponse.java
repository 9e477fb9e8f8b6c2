/*
 * Result bean with a success flag, an error message and an error code, using plain accessors.
 * Unlike BaseRequest it does not implement Serializable.
 */
package com.ralvolor.wcs.sdk.protocol;

/**
 * 返回结果：
 * boolean	是否执行成功
 * msg	String	错误信息, 成功时不需要传递
 * code	String	错误码,成功时不需要传递
 */
public class BaseResponse {
	private boolean success;
	private String msg;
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
