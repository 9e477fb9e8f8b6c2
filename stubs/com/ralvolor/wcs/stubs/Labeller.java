/*
 * Stand-in for a labelling machine, a TCP client of the WCS's labeller socket (SocketServer,
 * tbjEnabled / tbjRecPort, 9703 in the sample config). Each typed line is sent as one report: a
 * connection that carries the frame "#devId,uniqueId,customer,product,batch,...#" and is then closed,
 * since SocketServer reads to the end of the stream before it parses. The WCS hands the frame to the
 * labeller device devId (u8d34u7801u673a.processSocket), which reads after the batch either
 * "code,planned,labelled#", "error,text#" or "success,成功#". A line typed without the '#' is framed:
 * "L1,U1,C,P,B,CODE1,100,5" is sent as "#L1,U1,C,P,B,CODE1,100,5#". The WCS writes no answer; what
 * comes back before the close is printed.
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.Labeller [-Dexec.args="HOST PORT"]
 * (default 127.0.0.1 9703).
 */
package com.ralvolor.wcs.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Labeller {
	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9703;
		System.out.println("labeller stand-in, sends to " + host + ":" + port + "; type devId,uniqueId,customer,product,batch,...");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank())
				continue;
			try {
				System.out.println(send(host, port, line));
			} catch (IOException e) {
				System.out.println("send " + line + ": " + e);
			}
		}
	}

	/** sends one report (framed with '#' when it is not) on its own connection */
	public static String send(String host, int port, String line) throws IOException {
		String frame = line.trim().startsWith("#") ? line.trim() : "#" + line.trim() + "#";
		try (Socket s = new Socket(host, port)) {
			s.getOutputStream().write(frame.getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			s.setSoTimeout(5000);
			byte[] reply = s.getInputStream().readAllBytes();
			return "sent " + frame + (reply.length > 0 ? ", reply " + new String(reply, StandardCharsets.UTF_8) : "");
		}
	}
}
