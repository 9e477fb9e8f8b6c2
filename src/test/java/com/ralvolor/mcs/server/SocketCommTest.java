/*
 * Checks a socket-backed PortComm against a local ServerSocket that plays the device. A sent
 * message must arrive byte for byte, and incoming bytes must be split into messages at the CR LF
 * terminal even when one message spans two writes. When the device hangs up, the handler must
 * receive a null message.
 */
package com.ralvolor.mcs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.solrinix.comm.PortComm;

public class SocketCommTest {
	@Test
	public void sendsFrameAndHandsRepliesFramedByTerminalToHandler() throws Exception {
		// Port 0 lets the system choose a free port, which the link address then uses.
		try (ServerSocket server = new ServerSocket(0)) {
			PortComm comm = new PortConfigure().portInstanceLinkTo("SocketCommTest", "127.0.0.1:" + server.getLocalPort());
			comm.setParameter("writeInterval=10,terminal=13+10");
			BlockingQueue<Object> received = new ArrayBlockingQueue<Object>(10);
			comm.addMessageHandler((port, bytes, begin, length) ->
					received.add(bytes == null ? "lost" : new String(bytes, begin, length)));
			comm.open();
			try (Socket device = server.accept()) {
				comm.sendMessage("(A01)".getBytes());
				InputStream in = device.getInputStream();
				byte[] frame = new byte[5];
				// read may return fewer bytes than asked for, so the loop reads until all five
				// have come.
				for (int n = 0; n < 5; n += in.read(frame, n, 5 - n));
				assertArrayEquals("(A01)".getBytes(), frame);
				OutputStream out = device.getOutputStream();
				// The second message is cut after "(B0", so only "(B02)" can be delivered until
				// the rest arrives.
				out.write("(B02)\r\n(B0".getBytes());
				out.flush();
				assertEquals("(B02)", received.poll(5, TimeUnit.SECONDS));
				out.write("3)\r\n".getBytes());
				out.flush();
				assertEquals("(B03)", received.poll(5, TimeUnit.SECONDS));
			}
			// the device hangs up: the handler hears a null message
			assertEquals("lost", received.poll(5, TimeUnit.SECONDS));
			comm.close();
		}
	}
}
