/*
 * Receives each framed slice, bytes[begin, begin+length), read from a port.
 */
package com.solrinix.comm;

public interface MessageHandler {

	/**
	 * 处理来自port的消息
	 */
	void handleMessage(PortComm port, byte[] bytes, int begin, int length);
}
