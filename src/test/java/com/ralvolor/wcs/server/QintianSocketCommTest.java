/*
 * Builds one command packet with QintianSocketComm and checks its bytes, read back as ASCII text.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class QintianSocketCommTest {
	/** 主机名长于4个字节、没有单独设pcName时，报文模板取主机名的前4个字节 */
	@Test
	public void packetsOfAHostWithALongNameCarryItsFirstFourBytes() {
		QintianSocketComm comm = new QintianSocketComm("127.0.0.1:9");
		byte[] b = comm.createCommandBytes("ABC", "X".getBytes(), null);
		assertEquals("ABC127.X", new String(b, 1, 8, StandardCharsets.US_ASCII));
	}
}
