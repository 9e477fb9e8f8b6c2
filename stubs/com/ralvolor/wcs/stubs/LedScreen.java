/*
 * Stand-in for an LED screen controller (BX-4K / BX-5K over TCP) that LedBX4K / LedBX5K drive
 * (Screen; the sample screen S1 is at 127.0.0.1:9901). A frame is eight 0xA5 bytes, the escaped
 * body (0xA5/0xA6/0x5A/0x5B sent as 0xA6 02/0xA6 01/0x5B 02/0x5B 01): screen id (2 bytes, low first),
 * 8 bytes, data length (2) at body 12, the data, a 2-byte checksum; then 0x5A. The data: command
 * group, command, 1 = answer wanted, length (2), arguments. Group 0xA3 command 6 carries the text:
 * 0xFF or a row list, the area count, then per area its length (2), 27 bytes (window number at 9,
 * text length at 23) and the GB2312 text. The text is shown (printed) as the screen would show it,
 * one line per window; open (0xA3/0 with 1), shutdown (with 2), delete programs (0xA1/1) and ping
 * (0xA2/0) are printed. When an answer is wanted it sends the 22-byte head with the answer's length,
 * the answer {group, command, status 0, 0, 0} and the tail, which is what getResult reads.
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.LedScreen [-Dexec.args=PORT]
 * (default 9901).
 */
package com.ralvolor.wcs.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LedScreen {
	private static final Charset GB2312 = Charset.forName("GB2312");
	/** screen id -> window -> text */
	private final Map<Integer, Map<Integer, String>> shown = new TreeMap<>();

	private ServerSocket server;

	public static void main(String[] args) throws IOException {
		LedScreen led = start(args.length > 0 ? Integer.parseInt(args[0]) : 9901);
		System.out.println("LED screen stand-in on 127.0.0.1:" + led.getPort());
	}

	/** listens on 127.0.0.1:port (0 = any free port) */
	public static LedScreen start(int port) throws IOException {
		LedScreen led = new LedScreen();
		led.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket s = led.server.accept();
					new Thread(() -> led.serve(s), "led").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "led-accept").start();
		return led;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** the lines the screen shows, by window */
	public synchronized List<String> shown(int screen) {
		return new ArrayList<>(shown.getOrDefault(screen, Map.of()).values());
	}

	private void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			boolean inFrame = false;
			for (int b; (b = in.read()) >= 0;) {
				if (!inFrame) {
					inFrame = b != 0xA5;
					if (!inFrame)
						continue;
				}
				if (b == 0x5A) {
					byte[] reply = handle(unescape(body.toByteArray()));
					if (reply != null) {
						out.write(reply);
						out.flush();
					}
					body.reset();
					inFrame = false;
				} else {
					body.write(b);
				}
			}
		} catch (IOException e) {
			System.out.println("connection: " + e);
		}
	}

	static byte[] unescape(byte[] a) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < a.length; i++) {
			int b = a[i] & 0xFF;
			if ((b == 0xA6 || b == 0x5B) && i + 1 < a.length) {
				int n = a[++i];
				o.write(b == 0xA6 ? (n == 2 ? 0xA5 : 0xA6) : (n == 2 ? 0x5A : 0x5B));
			} else {
				o.write(b);
			}
		}
		return o.toByteArray();
	}

	private static int le(byte[] a, int i, int n) {
		int v = 0;
		for (int k = n - 1; k >= 0; k--)
			v = v << 8 | (a[i + k] & 0xFF);
		return v;
	}

	/** @return the answer to send, or null */
	synchronized byte[] handle(byte[] body) {
		if (body.length < 19) {
			System.out.println("short frame ignored");
			return null;
		}
		int screen = le(body, 0, 2), len = le(body, 12, 2);
		byte[] d = new byte[Math.min(len, body.length - 14)];
		System.arraycopy(body, 14, d, 0, d.length);
		int group = d[0] & 0xFF, cmd = d[1] & 0xFF;
		if (group == 0xA3 && cmd == 6) {
			int p = (d[5] & 0xFF) == 0xFF ? 7 : 7 + (d[5] & 0xFF);
			int areas = d[p - 1] & 0xFF;
			Map<Integer, String> rows = shown.computeIfAbsent(screen, k -> new TreeMap<>());
			for (int i = 0; i < areas && p + 29 <= d.length; i++) {
				int areaLen = le(d, p, 2), window = d[p + 11] & 0xFF, textLen = le(d, p + 25, 4);
				rows.put(window, new String(d, p + 29, Math.min(textLen, d.length - p - 29), GB2312).trim());
				p += 2 + areaLen;
			}
			System.out.println("screen " + screen + " shows:");
			rows.values().forEach(r -> System.out.println("  | " + r));
		} else if (group == 0xA3 && cmd == 0) {
			System.out.println("screen " + screen + (d.length > 5 && d[5] == 1 ? " on" : " off"));
		} else if (group == 0xA1) {
			shown.remove(screen);
			System.out.println("screen " + screen + " programs deleted");
		} else {
			System.out.println("screen " + screen + " command " + Integer.toHexString(group) + "/" + cmd);
		}
		if (d[2] != 1)
			return null;
		byte[] r = new byte[22 + 5 + 3];
		for (int i = 0; i < 8; i++)
			r[i] = (byte) 0xA5;
		r[8] = (byte) screen;
		r[9] = (byte) (screen >> 8);
		r[20] = 5;
		r[22] = (byte) group;
		r[23] = (byte) cmd;
		r[27] = r[28] = (byte) 0xFF;
		r[29] = 0x5A;
		return r;
	}
}
