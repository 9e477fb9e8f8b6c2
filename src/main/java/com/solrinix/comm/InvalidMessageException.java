/*
 * Unchecked exception a message handler throws to make the serial reader drop input; cntDiscard
 * says how many more bytes to skip.
 */
package com.solrinix.comm;

/**
 * 无效的通讯消息来自硬件设备，用于丢弃一部分进来的数据.
 * 
 */

public class InvalidMessageException extends RuntimeException {

	/**
	 * Zero or less makes the terminator and delay readers skip everything currently available.
	 */
	int cntDiscard;

	public InvalidMessageException() {
	}
	
	public InvalidMessageException(int cntDiscard) {
		this.cntDiscard = cntDiscard;
	}

	public InvalidMessageException(String msg, int cntDiscard) {
		super(msg);
		this.cntDiscard = cntDiscard;
	}

	public InvalidMessageException(String msg) {
		super(msg);
	}

	public int getBytesCountDiscard() {
		return cntDiscard;
	}

}
