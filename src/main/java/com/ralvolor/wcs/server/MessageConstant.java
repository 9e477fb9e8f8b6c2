/*
 * ASCII byte codes for status fields and message-type markers. IDLE, IN and AVAILABLE share '1',
 * and OK, EMPTY and ZERO share '0'.
 */
package com.ralvolor.wcs.server;

public interface MessageConstant {
	byte IDLE = (byte) '1';
	byte IN = (byte) '1';
	byte OUT = (byte) '2';
	byte EMPTY = (byte) '0';
	byte AVAILABLE = (byte) '1';
	byte OK = (byte) '0';
	int NULL_JOB = 0;
	byte ZERO = (byte) '0';

	byte MSG_TYPE_COMMAND = '#';
	byte MSG_TYPE_ACK = '!';
	byte MSG_TYPE_STATUS = '*';
}
