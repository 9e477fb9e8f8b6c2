/*
 * Drives an LED screen controller over a socket. The public calls build a command body, and
 * sendData puts a five-byte command header in front of it. sendBasicPacket then frames it between
 * a 22-byte head and a 3-byte tail, escapes reserved bytes and writes it. The socket opens on the
 * first send, and commands are spaced at least 50 ms apart. For acknowledged commands, getResult
 * reads the controller's reply and returns its status byte; local failures give negative codes.
 * showString lays out centred GB2312 text rows from the width, totalHeight and maxRows fields.
 */
package com.ralvolor.wcs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

public class LedBX5K {
	private String endPoint = null;
	/**
	 * Used as the remote port when the TCP socket is opened and when UDP packets are addressed.
	 */
	private final int baudrateOrSocketPort;
	private OutputStream out;
	/**
	 * Time of the last successful write, read by sendBasicPacket to enforce the gap between
	 * commands; it is 0 before any send.
	 */
	private transient long lastSentTime;
	private InputStream in;
	/**
	 * Fixed-size reply header read by getResult before the reply body; its last two bytes give the
	 * body length, low byte first.
	 */
	private final byte[] rcvBuffer = new byte[22];
	/**
	 * Frame head copied into every packet; bytes 8-9 are overwritten with the screen id and bytes
	 * 20-21 with the body length.
	 */
	private final byte[] headBytes = new byte[] { (byte) 0xA5, (byte) 0xA5, (byte) 0xA5, (byte) 0xA5, (byte) 0xA5,
			(byte) 0xA5, (byte) 0xA5, (byte) 0xA5, 0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 0, 1, (byte) 0xFE, 2, 0, 0 };
	/**
	 * Appended after the body; the two 0xFF bytes are the checksum slot, and the closing 'Z' is
	 * left out of escaping.
	 */
	private final byte[] tailBytes = new byte[] { (byte) 0xFF, (byte) 0xFF, 'Z' };
	/**
	 * Broadcast screen id: sendData then asks for no reply and never waits for one.
	 */
	private static final int SCREEN_ALL = 0xFFFF;

	public LedBX5K(String endPoint, int baudrateOrSocketPort) {
		this.endPoint = endPoint;
		this.baudrateOrSocketPort = baudrateOrSocketPort;
	}

	/**
	 * Command 0xA2/0 with an empty body, acknowledged; true only when the reply status is 0.
	 */
	public boolean ping(int screenId) {
		return sendData(screenId, 0xa2, 0, true, new byte[] {});
	}

	public boolean open(int screenId) {
		return sendData(screenId, 0xa3, 0, true, new byte[] { 1 });
	}

	/**
	 * Same command as open but with body 2, sent without waiting, so failures are not reported.
	 */
	public void shutdown(int screenId) {
		sendData(screenId, 0xa3, 0, false, new byte[] { 2 });
	}

	public boolean removeAllProgramFiles(int screenId) {
		return sendData(screenId, 0xa1, 1, true, new byte[] { 0, 0 });
	}

	/**
	 * Parses xy as "x,y" or a lone x and passes x as the screen id and y as the start row, which
	 * stays -1 when there is no comma. A comma at index 0 falls through to parsing the whole
	 * string. On multi-row screens the text is split on ASCII or full-width commas and centred
	 * vertically: with maxRows 2 and one part, h = 0 gives {part, ""}.
	 */
	public void showString(String xy, String str) {
		int end = xy.indexOf(",");
		int x, y = -1;
		if (end > 0) {
			x = Integer.parseInt(xy.substring(0, end).trim());
			y = Integer.parseInt(xy.substring(end + 1).trim());
		} else
			x = Integer.parseInt(xy);

		if (maxRows > 1) {
			String[] a = str.split("[,，]");
			int h = 0;
			if (a.length < maxRows) {
				String[] b = new String[maxRows];
				h = (maxRows - a.length) / 2;
				Arrays.fill(b, 0, h, "");
				System.arraycopy(a, 0, b, h, a.length);
				Arrays.fill(b, h + a.length, b.length, "");
				a = b;
			}
			showString(x, y, 0, a);
		} else
			showString(x, y, 0, str);
	}

	/**
	 * Row width in GB2312 bytes used for centring, display height shared evenly by the rows, and
	 * rows per screen; with 32 and 2 each row is 16 high.
	 */
	int width = 16;
	int totalHeight = 32;
	int maxRows = 2;

	/**
	 * Builds the body of command 0xA3/6 and sends it without waiting for a reply.
	 */
	public void showString(int screenid, int posRow, int posColLeft, String... lines) {
		int lineNumber = lines.length;
		// Lines beyond maxRows are joined onto the last row, e.g. maxRows 2 and {"A","B","C"}
		// gives {"A","BC"}; fewer lines get blank rows.
		if (lineNumber > maxRows) {
			String[] a = new String[maxRows];
			System.arraycopy(lines, 0, a, 0, maxRows);
			for (int i = maxRows; i < lineNumber; i++) {
				int m = maxRows - 1;
				a[m] += lines[i];
			}
			lines = a;
			lineNumber = maxRows;
		}
		if (lineNumber < maxRows)
			lineNumber = maxRows; // 不足的行数需要有空行

		byte[][] bytesLines = new byte[lineNumber][];
		int totalBytes = 0;
		byte rowHeight = (byte) (totalHeight / maxRows);
		// A single row taller than 16 forces font code 1; otherwise -1 lets each row choose 1 or 2
		// by its byte length.
		byte fontSize = maxRows == 1 && totalHeight > 16 ? (byte) 1 : -1;
		for (int i = 0; i < lineNumber; i++) {
			String str = i < lines.length ? lines[i] : "";
			byte[] bytes;
			int strBytes = str.getBytes(Charset.forName("GB2312")).length;
			// A short row gets half the shortfall in spaces on each side, e.g. 10 bytes in width
			// 16 becomes 3+10+3 = 16. An odd shortfall leaves the row one byte short, and an empty
			// row becomes width spaces.
			if (strBytes < width) {
				if (strBytes > 0) {
					char[] top = new char[(width - strBytes) / 2];
					Arrays.fill(top, ' ');
					String top2 = new String(top);
					str = top2 + str + top2;
				} else {
					char[] top = new char[width - strBytes];
					Arrays.fill(top, ' ');
					String top2 = new String(top);
					str = str + top2;
				}
			}
			try {
				bytes = str.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			// The two-byte length field plus the 27 descriptor bytes it counts come before the
			// text; a row over 1024 bytes throws.
			int xx = 29 + bytes.length; // 每行上的16进数据字节数
			if (xx > 1024) {
				throw new IllegalArgumentException(str + " is too long");
			}
			totalBytes += xx;
			bytesLines[i] = bytes;
		}
		int p = 0;
		byte[] bin;
		// A non-negative posRow writes maxRows followed by that many row indexes, e.g. posRow 1
		// gives 2,1,2; a negative posRow writes 0xFF instead. The byte after that holds the row
		// count.
		if (posRow >= 0) {
			bin = new byte[2 + maxRows + totalBytes];
			bin[p++] = (byte) maxRows;
			for (int i = posRow; i < posRow + maxRows; i++) {
				bin[p++] = (byte) i;// 显示的行几从0开始
			}
		} else {
			bin = new byte[2 + totalBytes];
			bin[p++] = (byte) 0xff;
		}
		bin[p] = (byte) lineNumber; //总的行数
		// Row descriptors start right after that header.
		int pp = bin.length - totalBytes;
		for (int i = 0; i < lineNumber; i++) {
			byte[] bytes = bytesLines[i];
			int len = bytes.length;
			int len2 = 27 + len; // 每行上的16进数据字节数
			bin[pp] = (byte) (len2 & 0xff);
			if (len2 > 0xff)
				bin[pp + 1] = (byte) ((len2 >> 8) & 0xff);
			pp += 2;
			pp++;
			pp += 2; // x坐标
			// y is posColLeft plus rowHeight times the row index, offset by posRow when it is
			// positive, e.g. rowHeight 16, second row, posRow 0 gives 16.
			bin[pp] = (byte) (posColLeft + rowHeight * (posRow > 0 ? i + posRow : i)); // y位置
			pp += 2;
			// The width field is totalBytes times 8, low byte first, and is the same for every
			// row.
			int shiftedTotal = totalBytes << 3;
			byte posX = (byte) (shiftedTotal & 0xff);
			bin[pp] = posX;
			if (shiftedTotal > 0xff)
				bin[pp + 1] = (byte) ((shiftedTotal >> 8) & 0xff);
			pp += 2;
			bin[pp] = rowHeight;
			pp += 2;
			bin[pp++] = (byte) (posRow > 0 ? i + posRow : i);
			pp += 7;
			bin[pp++] = 2;
			bin[pp++] = 2;
			// Unless fontSize forced it, rows longer than width bytes get code 2 and the others
			// code 1.
			bin[pp++] = fontSize > 0 ? fontSize : (len > width ? (byte) 2 : (byte) 1);
			pp++;
			bin[pp++] = 8;
			bin[pp++] = 4;
			// 下面的数据是输出文本的字节数
			if (len > 0) {
				bin[pp] = (byte) (len & 0xff);
				if (len > 0xff) {
					bin[pp + 1] = (byte) ((len >> 8) & 0xff);
					if (len > 0xffff) {
						bin[pp + 2] = (byte) ((len >> 16) & 0xff);
					}
				}
			}
			pp += 4;
			System.arraycopy(bytes, 0, bin, pp, len);
			pp += len;
		}
		sendData(screenid, 0xa3, 6, false, bin);
	}

	/**
	 * Puts a five-byte header in front of msg: command, sub-command, reply flag (1 to ask for a
	 * reply, 2 otherwise or for SCREEN_ALL) and the body length, low byte first. Returns true when
	 * no reply is awaited, otherwise only when the status is 0.
	 */
	private boolean sendData(int screenId, int rSetting, int rOp, boolean waitRcv, byte[] msg) {
		int msgLen = msg.length;
		byte[] bytes = new byte[5 + msgLen];
		bytes[0] = (byte) rSetting;
		bytes[1] = (byte) rOp;
		bytes[2] = (byte) (waitRcv && screenId != SCREEN_ALL ? 1 : 2);
		if (msgLen > 0) {
			bytes[3] = (byte) (msgLen & 0xff);
			if (msgLen > 0xff)
				bytes[4] = (byte) ((msgLen >> 8) & 0xff);
		}
		if (msgLen > 0)
			System.arraycopy(msg, 0, bytes, 5, msgLen);
		int rcv = sendBasicPacket(screenId, bytes, waitRcv);
		if (waitRcv && screenId != SCREEN_ALL) {
			if (rcv != 0) {
				debug("写数据到屏 " + screenId + " 返回错误 " + rcv);
			}
			if (rcv == 0) {
				return true;
			} else {
				return false;
			}
		} else
			return true;
	}

	/**
	 * Synchronized so that the spacing check, lastSentTime and the shared streams serve one caller
	 * at a time. Returns 0 on success, the reply status when wait is set, -1 when the port cannot
	 * open and -2 when a write fails.
	 */
	private synchronized int sendBasicPacket(int screenId, byte[] bytes, boolean wait) {
		long span = (System.currentTimeMillis() - lastSentTime);
		// A negative span (the clock moved back) skips the wait. An interrupt returns -2 without
		// sending.
		if (span < 50 && span >= 0) { // 两个命令不能靠得太近
			try {
				Thread.sleep(50 - span);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -2;
			}
		}
		int msgLen = bytes.length;
		byte[] sendBytes = new byte[headBytes.length + msgLen + tailBytes.length];
		System.arraycopy(headBytes, 0, sendBytes, 0, headBytes.length);
		// The screen id goes low byte first into bytes 8-9, and the body length into bytes 20-21.
		int p = 8;
		sendBytes[p] = (byte) screenId;
		if (screenId > 255)
			sendBytes[p + 1] = (byte) ((screenId >> 8) & 0xff); // screenId
		p = headBytes.length - 2;
		sendBytes[p] = (byte) (msgLen & 0xff);
		if (msgLen > 0xff)
			sendBytes[p + 1] = (byte) ((msgLen >> 8) & 0xff);
		System.arraycopy(bytes, 0, sendBytes, headBytes.length, msgLen);
		System.arraycopy(tailBytes, 0, sendBytes, headBytes.length + msgLen, tailBytes.length);

		// checksum field is filled with 0xFFFF
		int crcVal = -1;
		p = sendBytes.length - tailBytes.length;
		sendBytes[p] = (byte) (crcVal & 0xff);
		sendBytes[p + 1] = (byte) ((crcVal >> 8) & 0xff);

		// 转意
		for (int i = sendBytes.length - 2; i >= 8; i--) {
			int b = 0xff & sendBytes[i];
			byte xc = -1, tail = -1;
			if (b == 0xa5) {
				xc = (byte) 0xa6;
				tail = 2;
			} else if (b == 0xa6) {
				xc = (byte) b;
				tail = 1;
			} else if (b == 'Z') {
				xc = (byte) 0x5b;
				tail = 2;
			} else if (b == 0x5B) {
				xc = (byte) b;
				tail = 1;
			} else
				continue;
			byte[] bb = new byte[sendBytes.length + 1];
			System.arraycopy(sendBytes, 0, bb, 0, i);
			bb[i] = xc;
			bb[i + 1] = tail;
			System.arraycopy(sendBytes, i + 1, bb, i + 2, sendBytes.length - i - 1);
			sendBytes = bb;
		}
		try {
			if (!isPortOpened()) {
				openPort();
			}
		} catch (Exception e1) {
			debug(e1);
			return -1;
		}

		if (UDPSocket != null) { // 走UDP协议
			try {
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
						new InetSocketAddress(endPoint, baudrateOrSocketPort));
				UDPSocket.send(packet);
				lastSentTime = System.currentTimeMillis();
			} catch (Exception e) {
				debug(e);
				return -2;
			}
			return 0;
		} else { // 走TCP协议

			// The stream is fetched once and kept until closePort clears it.
			try {
				if (out == null)
					openOutputstream();
			} catch (Exception e) {
				debug(e.toString());
				return -2;
			}
			try {
				sendMessage(sendBytes);
				lastSentTime = System.currentTimeMillis();
			} catch (Exception e) {
				// After a failed write the connection is closed, reopened and the packet sent once
				// more; a second failure returns -2.
				debug(e);
				try {
					closePort();
					openPort();
				} catch (Exception e1) {
					debug(e);
					closePort();
					return -1;
				}
				try {
					openOutputstream();
					sendMessage(sendBytes);
					lastSentTime = System.currentTimeMillis();
				} catch (Exception e1) {
					debug(e1);
					return -2;
				}
			}
			if (wait)
				return getResult();
			return 0;
		}
	}

	private void sendMessage(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	/**
	 * Returns the body's status byte, or -3 when there is no stream, -4 when too few bytes arrive,
	 * -5 on a short read and -6 on any exception.
	 */
	private int getResult() {
		try {
			if (in == null)
				try {
					openInputStream();
				} catch (Exception e) {
					debug(e);
					return -3;
				}
			int len = rcvBuffer.length;
			// The lock is reentrant and is already held when this is called from sendBasicPacket;
			// a one-second wait is given once for the header to arrive.
			synchronized (this) {
				if (in.available() < len) {
					Thread.sleep(1000);
					if (in.available() < len)
						return -4;
				}
			}
			int rcv = in.read(rcvBuffer);
			if (rcv < len)
				return -5;
			int rcvLen = (rcvBuffer[rcvBuffer.length - 2] & 0xff)
					+ ((rcvBuffer[rcvBuffer.length - 1] & 0xff) << 8);
			byte[] rcvContent = new byte[rcvLen];
			new DataInputStream(in).readFully(rcvContent);
			// Status sits at body offset 2 and the data length at offsets 3-4. The tail is then
			// skipped.
			int status = rcvContent[2] & 0xff;
			int dataLen = (rcvContent[3] & 0xff) + ((rcvContent[4] & 0xff) << 8);
			in.skip(tailBytes.length);
			return status;
		} catch (Exception e) {
			debug(e);
		}
		return -6;
	}

	private void debug(Object str) {
	}

	/**
	 * Connect and read timeouts are both 10 s. On failure TCPSocket is cleared and the error is
	 * rethrown, which sendBasicPacket turns into -1.
	 */
	public void openPort() {
		try {
			TCPSocket = new Socket();
			TCPSocket.setSoTimeout(10000);
			TCPSocket.setKeepAlive(true);
			InetSocketAddress remoteAddr = new InetSocketAddress(endPoint, baudrateOrSocketPort);
			TCPSocket.connect(remoteAddr, 10000);
		} catch (Exception e) {
			TCPSocket = null;
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * The streams are cleared with the socket so that the next send fetches them again.
	 */
	public void closePort() {
		if (UDPSocket != null) { // UDP协议时的关闭方式
			UDPSocket.close();
			UDPSocket = null;
			in = null;
			out = null;
		} else if (TCPSocket != null) {
			try {
				TCPSocket.close();
			} catch (Exception e) {
				// DO NOTHING;
			}
			TCPSocket = null;
			in = null;
			out = null;
		}
	}

	/**
	 * True once either socket field is set; the connection itself is not probed.
	 */
	public boolean isPortOpened() {
		if (TCPSocket != null || UDPSocket != null) {
			return true;
		} else {
			return false;
		}
	}

	private void openOutputstream() throws IOException {
		if (TCPSocket != null)
			out = TCPSocket.getOutputStream();
	}

	private void openInputStream() throws IOException {
		if (TCPSocket != null)
			in = TCPSocket.getInputStream();
	}

	private Socket TCPSocket;

	private DatagramSocket UDPSocket;

}
