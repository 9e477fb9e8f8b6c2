/*
 * Holds a success flag and a message that only the constructor sets; the no-argument form leaves
 * them false and null.
 */
package com.ralvolor.wcs.server;

/**
 * 调用结果：是否成功及说明（PalletData的父类）
 */
public class Result {
	private boolean success;
	private String message;

	public Result() {
	}

	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
