/*
 * Unchecked exception whose message has each {} placeholder replaced, in order, by the
 * constructor's arguments.
 */
package com.foeris.y.common.exception;

/**
 * 业务异常（非受检）：消息中的 {} 依次由参数替换
 */
public class BusinessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message, Object... args) {
		super(fill(message, args));
	}

	/**
	 * 按顺序把 {} 替换为参数，多余的 {} 原样保留
	 */
	static String fill(String message, Object... args) {
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int i = 0;
		int at;
		// Stops when either the arguments or the placeholders run out, so extra arguments are
		// dropped; for example "a{}b{}" with 1 gives "a1b{}".
		while (i < args.length && (at = message.indexOf("{}", from)) >= 0) {
			sb.append(message, from, at).append(args[i++]);
			from = at + 2;
		}
		return sb.append(message.substring(from)).toString();
	}
}
