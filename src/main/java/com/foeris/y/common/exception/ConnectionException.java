/*
 * Checked exception pairing a message with its cause; both HttpClient post methods throw it.
 */
package com.foeris.y.common.exception;

/**
 * 连接异常（受检）：请求无法送达或没有应答
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
