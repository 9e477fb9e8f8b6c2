/*
 * Builds byte frames for an LED display controller and sends them over a serial port or a TCP
 * socket, optionally reading back a status reply. Each public command builds a payload, and
 * sendData puts a 5-byte header in front of it. sendBasicPacket then wraps that in the 22-byte
 * head and the tail, escapes special bytes, opens the link on first use and writes the frame. When
 * a reply is wanted, getResult reads a fixed 22-byte header and then a data block whose length is
 * given in that header. The connection, its streams and the last send time are shared by all
 * calls, and sends are serialized on the instance monitor.
 */
package com.ralvolor.wcs.server;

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

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * Each instance holds one link: an endPoint starting with "COM" selects a serial port, and any
 * other value is used as a TCP host name.
 */
public class LedBX4K {
	private String endPoint = null;
	/**
	 * Used as the baud rate for a serial port, otherwise as the socket port number.
	 */
	private final int baudrateOrSocketPort;
	private SerialPort port;
	private OutputStream out;
	/**
	 * Time in ms of the last successful write; sendBasicPacket waits until 50 ms have passed since
	 * it.
	 */
	private transient long lastSentTime;
	private InputStream in;
	/**
	 * Holds the fixed-size reply header; its length is also the number of bytes getResult waits to
	 * have available.
	 */
	private final byte[] rcvBuffer = new byte[22];
	/**
	 * Frame template that is copied for every packet; the screen ID goes into bytes 8-9 and the
	 * content length into bytes 20-21 of the copy.
	 */
	private final byte[] headBytes;
	private final byte[] tailBytes;
	
	/**
	 * Screen ID for which sendData never asks for a reply and always reports success.
	 */
	private static final int SCREEN_ALL = 0xFFFF;
	
	/**
	 * Row width in GB2312 bytes, used to pad text and to pick the move mode.
	 */
	int width = 16;
	int totalHeight = 32;
	/**
	 * Number of text areas; each area gets totalHeight / maxRows pixels, so 32 / 2 = 16.
	 */
	int maxRows = 2;
	
	private Socket TCPSocket;
	private DatagramSocket UDPSocket;

	/**
	 * Stores the target and builds the templates; no connection is opened until the first send.
	 */
	public LedBX4K(String endPoint, int baudrateOrSocketPort) {
		this.endPoint = endPoint;
		this.baudrateOrSocketPort = baudrateOrSocketPort;
		byte[] head = new byte[22];
		head[0] = (byte) 0xa5; // 同步头
		head[1] = (byte) 0xa5; // 同步头
		head[2] = (byte) 0xa5; // 同步头
		head[3] = (byte) 0xa5; // 同步头
		head[4] = (byte) 0xa5; // 同步头
		head[5] = (byte) 0xa5; // 同步头
		head[6] = (byte) 0xa5; // 同步头
		head[7] = (byte) 0xa5; // 同步头
		head[11] = (byte) 0x80; // 发送指令
		head[18] = 0x51; // 通信指令
		head[19] = 0x01;
		headBytes = head;
		// CRC 占位（0xFFFF）及帧尾 0x5a
		tailBytes = new byte[] { (byte) 0xff, (byte) 0xff, 0x5a };
	}
	

	/**
	 * Sends group 0xa2, command 0, with an empty payload and asks for a reply, so the result is
	 * true only for error code 0.
	 */
	public boolean ping(int screenID) {
		byte[] dynamicBytes = new byte[0];
		return sendData(screenID, 0xa2, 0, true, dynamicBytes);
	}

	/**
	 * 初始化显示屏程序 则是开始运行
	 */
	public boolean open(int screenID) {
		byte[] dynamicBytes = new byte[] { 0x01 };
		return sendData(screenID, 0xa3, 0, true, dynamicBytes);
	}
	
	/**
	 * Same group and command as open but with payload 0x02; no reply is requested and the result
	 * is ignored.
	 */
	public void shutdown(int screenID) {
		byte[] dynamicBytes = new byte[] { 0x02 };
		sendData(screenID, 0xa3, 0, false, dynamicBytes);
	}

	/**
	 * 清空所有节目文件，重新生成文件系统，将重新启动模块。
	 */
	public boolean removeAllProgramFiles(int screenID) {
		byte[] dynamicBytes = new byte[2];
		return sendData(screenID, 0xa1, 1, true, dynamicBytes);
	}

	/**
	 * address is "screenID" or "screenID,startRow"; without a comma startRow stays -1, which
	 * selects the all-rows payload form; a leading comma is not taken as a separator.
	 */
	public void showString(String address, String strings) {
		int indexSep = address.indexOf(",");
		int screenID;
		int startRow = -1;
		if (indexSep > 0) {
			screenID = Integer.parseInt(address.substring(0, indexSep).trim());
			startRow = Integer.parseInt(address.substring(indexSep + 1).trim());
		} else {
			screenID = Integer.parseInt(address);
		}
		if (maxRows > 1) {
			// Splits on either an ASCII or a full-width comma.
			String[] stringsArray = strings.split("[,，]");
			int startPixel = 0;
			if (stringsArray.length < maxRows) {
				String[] temp = new String[maxRows];
				// Fewer pieces than rows are centered: with maxRows 2 and one piece, start =
				// (2-1)/2 = 0, giving [text, ""].
				int start = (maxRows - stringsArray.length) / 2;
				Arrays.fill(temp, 0, start, "");
				System.arraycopy(stringsArray, 0, temp, start, stringsArray.length);
				Arrays.fill(temp, start + stringsArray.length, temp.length, "");
				stringsArray = temp;
			}
			showString(screenID, startRow, startPixel, stringsArray);
		} else {
			showString(screenID, startRow, 0, strings);
		}
	}

	public void showString(int screenID, int startRow, int startPixel, String... stringsOfArea) {
		int count = stringsOfArea.length;
		// Extra pieces are joined onto the last row: with maxRows 2, ["a","b","c"] becomes
		// ["a","bc"].
		if (count > maxRows) {
			String[] temp = new String[maxRows];
			System.arraycopy(stringsOfArea, 0, temp, 0, maxRows);
			for (int i = maxRows; i < count; i++) {
				int lastIndex = maxRows - 1;
				String previous = temp[lastIndex];
				temp[lastIndex] = previous + stringsOfArea[i];
			}
			stringsOfArea = temp;
			count = maxRows;
		}
		// Missing rows are filled with "" by the loop below.
		if (count < maxRows)
			count = maxRows;
		int contentLength = 0;
		byte[][] stringsBytes = new byte[count][0];
		byte heightPerArea = (byte) (totalHeight / maxRows);
		// Mode 1 applies only to a single row on a screen taller than 16; -1 means the mode is
		// chosen per row at the move-mode byte.
		byte showMode = (byte) (maxRows == 1 && totalHeight > 16 ? 1 : -1);
		for (int i = 0; i < count; i++) {
			String str = i < stringsOfArea.length ? stringsOfArea[i] : "";
			int bytesCount = str.getBytes(Charset.forName("GB2312")).length;
			// Short text is padded with spaces on both sides to about width bytes, measured in
			// GB2312. An empty row becomes width spaces, so every area always has
			// content.
			if (bytesCount < width) {
				if (bytesCount > 0) {
					// Pads (width - bytesCount) / 2 spaces on each side: 3 bytes of text give 6 +
					// 3 + 6 = 15 bytes when width is 16.
					char[] fill = new char[(width - bytesCount) / 2];
					Arrays.fill(fill, ' ');
					String fix = new String(fill);
					str = fix + str + fix;
				} else {
					char[] fill = new char[width - bytesCount];
					Arrays.fill(fill, ' ');
					String suffix = new String(fill);
					str += suffix;
				}
			}
			byte[] bytes;
			try {
				// If GB2312 is unavailable, nothing is sent.
				bytes = str.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			// 29 is the area header size: 2 length, 1, 2 reserved, 2 y, 2 width, 2 height, 1 row,
			// 6 fill, 7 attribute bytes and a 4-byte text length.
			int areaContentLength = 29 + bytes.length;
			if (areaContentLength > 1024)
				throw new IllegalArgumentException(str + " is too long");
			contentLength += areaContentLength;
			stringsBytes[i] = bytes;
		}
		int index = 0;
		byte[] dynamicBytes;
		// With a start row, the payload begins with maxRows and the row numbers: startRow 1 and 2
		// rows give [2, 1, 2, count]; otherwise it begins [0xFF, count].
		if (startRow >= 0) {
			dynamicBytes = new byte[2 + maxRows + contentLength];
			dynamicBytes[index++] = (byte) maxRows;
			for (int row = startRow; row < startRow + maxRows; row++)
				dynamicBytes[index++] = (byte) row;
		} else {
			dynamicBytes = new byte[2 + contentLength];
			dynamicBytes[index++] = (byte) 0xFF;
		}
		dynamicBytes[index] = (byte) count;
		// Area data begins right after the count byte, because everything before it is the row
		// header.
		int areaContentIndex = dynamicBytes.length - contentLength;
		for (int i = 0; i < count; i++) {
			byte[] bytes = stringsBytes[i];
			int stringBytesLength = bytes.length;
			// The stored area length leaves out its own 2-byte length field, so it is 29 - 2 = 27
			// plus the text.
			int areaContentLength = 27 + stringBytesLength;
			dynamicBytes[areaContentIndex] = (byte) (areaContentLength & 0xFF);
			if (areaContentLength > 0xFF)
				dynamicBytes[areaContentIndex + 1] = (byte) ((areaContentLength >> 8) & 0xFF);
			areaContentIndex += 2;
			areaContentIndex++;
			areaContentIndex += 2; // reserved;
			// y = startPixel + heightPerArea × row; the second area with no start row gets 16.
			// Only the low byte is written.
			dynamicBytes[areaContentIndex] = (byte) (startPixel + heightPerArea * (startRow > 0 ? i + startRow : i));
			areaContentIndex += 2;
			// This local shadows the field and equals the total content length × 8: 90 bytes give
			// 720, written as 0xD0 0x02.
			int width = contentLength << 3;
			dynamicBytes[areaContentIndex] = (byte) (width & 0xFF);
			if (width > 0xFF)
				dynamicBytes[areaContentIndex + 1] = (byte) ((width >> 8) & 0xFF);
			areaContentIndex += 2; // width
			dynamicBytes[areaContentIndex] = heightPerArea;
			areaContentIndex += 2;
			dynamicBytes[areaContentIndex++] = (byte) (startRow > 0 ? i + startRow : i);
			Arrays.fill(dynamicBytes, areaContentIndex, areaContentIndex + 6, (byte) 0xFF);
			areaContentIndex += 6;

			// 内容属性
			dynamicBytes[areaContentIndex++] = (byte) 1; // font horizontal start x
			dynamicBytes[areaContentIndex++] = (byte) 2; // font vertical start y
			dynamicBytes[areaContentIndex++] = (byte) 2; // font type: YaHei small
			// In per-row mode, text longer than this.width bytes gets mode 2 and shorter text gets
			// mode 1.
			dynamicBytes[areaContentIndex++] = (byte) (showMode <= 0 ? (stringBytesLength > this.width ? 2 : 1) : showMode); // move mode
			areaContentIndex++; // reserved;
			dynamicBytes[areaContentIndex++] = 8; // move speed;
			dynamicBytes[areaContentIndex++] = 4; // stay time;
			if (stringBytesLength > 0) {
				dynamicBytes[areaContentIndex] = (byte) (stringBytesLength & 0xFF);
				if (stringBytesLength > 0xFF) {
					dynamicBytes[areaContentIndex + 1] = (byte) ((stringBytesLength >> 8) & 0xFF);
					if (stringBytesLength > 0xFFFF)
						dynamicBytes[areaContentIndex + 2] = (byte) ((stringBytesLength >> 16) & 0xFF);
				}
			}
			// The text length field is 4 bytes, little-endian.
			areaContentIndex += 4;
			System.arraycopy(bytes, 0, dynamicBytes, areaContentIndex, stringBytesLength);
			areaContentIndex += stringBytesLength;
		}
		// Sent without asking for a reply.
		sendData(screenID, 0xa3, 6, false, dynamicBytes);
	}

	/**
	 * Header layout: group, command, reply flag (1 = wait, 2 = no wait) and a little-endian
	 * payload length.
	 */
	private boolean sendData(int screenID, int cmdGroup, int cmd, boolean ack, byte[] bytes) {
		int length = bytes.length;
		byte[] msg = new byte[5 + length];
		msg[0] = (byte) (cmdGroup);
		msg[1] = (byte) cmd;
		msg[2] = (byte) (ack && screenID != SCREEN_ALL ? 1 : 2);
		if (length > 0) {
			msg[3] = (byte) (length & 0xFF); // 字符串字节数（低字节）
			if (length > 0xFF)
				msg[4] = (byte) (length >> 8 & 0xFF);
		}
		if (length > 0)
			System.arraycopy(bytes, 0, msg, 5, length);
		int returnCode = sendBasicPacket(screenID, msg, ack);
		// Without a reply request, the return code is not examined and true is returned.
		if (ack && screenID != SCREEN_ALL) {
			if (returnCode != 0) {
				debug("写数据到屏 " + screenID + " 返回错误 " +
			returnCode);
			}
			if (returnCode == 0)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 on success, -1 or -2 for open or write failures, or getResult's code when a reply
	 * is awaited.
	 */
	private synchronized int sendBasicPacket(int screenID, byte[] content, boolean ack) {
		long interval = System.currentTimeMillis() - lastSentTime;
		// Two frames are spaced at least 50 ms apart. A negative interval, for example after the
		// clock moves back, skips the wait. An interrupt during the sleep returns -2, so the frame
		// is dropped and reported as not sent, and the interrupt status is kept.
		if ((interval < 50) && (interval >= 0L)) {
			try {
				Thread.sleep(50 - interval);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return -2;
			}
		}
		int contentLength = content.length;
		byte[] all = new byte[this.headBytes.length + contentLength + this.tailBytes.length];
		System.arraycopy(headBytes, 0, all, 0, this.headBytes.length);
		// Escaping starts here, so the eight leading sync bytes stay as they are.
		int index = 8;
		int crcIndex = index;
		all[index] = (byte) (screenID);
		if (screenID > 0xFF)
			all[index + 1] = (byte) ((screenID >> 8) & 0xFF);
		index = this.headBytes.length - 2;
		all[index] = (byte) (contentLength & 0xFF); // 内容长度
		if (contentLength > 0xFF)
			all[index + 1] = (byte) (contentLength >> 8 & 0xFF);
		System.arraycopy(content, 0, all, headBytes.length, contentLength);
		System.arraycopy(this.tailBytes, 0, all, headBytes.length + contentLength, this.tailBytes.length);

		index = all.length - tailBytes.length;
		int crc = 0xFFFF;
		all[index] = (byte) (crc & 0xFF);
		all[index + 1] = (byte) ((crc >> 8) & 0xFF);
		// 转义：0xa5 -> 0xa6 0x02，0xa6 -> 0xa6 0x01，0x5a -> 0x5b 0x02，0x5b -> 0x5b 0x01
		index = all.length - 2;
		byte twoByte = 0;
		byte newNeedBytes = 0;
		// Scans backwards from the last CRC byte, so the final end byte is left as it is and
		// inserted bytes never shift positions still to be scanned. Each hit grows the frame by
		// one: 0xa5 becomes 0xa6 0x02.
		while (index >= crcIndex) {
			int value = all[index] & 0xff;
			if (value == 0xa5) {
				twoByte = (byte) 0xa6;
				newNeedBytes = 0x02;
			} else if (value == 0xa6) {
				twoByte = (byte) value;
				newNeedBytes = 1;
			} else if (value == 0x5a) {
				twoByte = 0x5b;
				newNeedBytes = 0x02;
			} else if (value == 0x5b) {
				twoByte = (byte) value;
				newNeedBytes = 1;
			} else {
				index--;
				continue;
			}
			byte[] newAll = new byte[all.length + 1];
			System.arraycopy(all, 0, newAll, 0, index);
			newAll[index] = twoByte;
			newAll[(index + 1)] = newNeedBytes;
			System.arraycopy(all, (index + 1), newAll, (index + 2), (all.length - index - 1));
			all = newAll;
			index--;
		}

		try {
			if (!isPortOpened()) {
				openPort();
			}
		} catch (Exception ex) {
			debug(ex);
			return -1;
		}
		// The datagram carries the content bytes without the frame, and no reply is read even if
		// ack is set.
		if (this.UDPSocket != null)
			try {
				DatagramPacket dp = new DatagramPacket(content, content.length,
						new InetSocketAddress(endPoint, baudrateOrSocketPort));
				this.UDPSocket.send(dp);
				this.lastSentTime = System.currentTimeMillis();
				return 0;
			} catch (Exception e) {
				debug(e);
				return -2;
			}
		try {
			if (out == null) {
				this.openOutputstream();
			}
		} catch (Exception ex) {
			debug(ex.toString());
			return -2;
		}
		// After a failed write, the connection is closed and reopened once and the write is
		// retried; a reopen failure gives -1 and a second write failure gives -2.
		try {
			sendMessage(all);
			this.lastSentTime = System.currentTimeMillis();
		} catch (Exception e) {
			debug(e);
			try {
				this.closePort();
				this.openPort();
			} catch (Exception ex) {
				debug(e);
				this.closePort();
				return -1;
			}
			try {
				this.openOutputstream();
				sendMessage(all);
				this.lastSentTime = System.currentTimeMillis();
			} catch (Exception ex) {
				debug(ex);
				return -2;
			}
		}

		if (ack) {
			return getResult();
		}

		return 0;
	}

	private void sendMessage(byte[] content) throws IOException {
		this.out.write(content);
		this.out.flush();
	}

	/**
	 * Returns the reply's error code, or -3 to -6 for stream, timeout, short read or parse
	 * failures.
	 */
	private int getResult() {
		try {
			if (this.in == null) {
				try {
					this.openInputStream();
				} catch (Exception ex) {
					debug(ex);
					return -3;
				}
			}

			int minRcvPacketSize = rcvBuffer.length;
			synchronized (this) {
				// A one-second pause that keeps the monitor. Because sendBasicPacket is
				// synchronized on the same object, no other send can slip in during this pause.
				if (this.in.available() < minRcvPacketSize) {
					Thread.sleep(1000L);
					if (this.in.available() < minRcvPacketSize) {
						return -4;
					}
				}
			}

			// A read shorter than the header counts as failure, even though the available bytes
			// were checked.
			int cnt = this.in.read(rcvBuffer);
			if (cnt < minRcvPacketSize) {
				return -5;
			}
			// Data length is little-endian in the last two header bytes: 0x03 0x00 gives 3.
			int dataLength = (rcvBuffer[rcvBuffer.length - 2] & 0xff) + ((rcvBuffer[rcvBuffer.length - 1] & 0xff) << 8);
			byte[] content = new byte[dataLength];
			int off = 0;
			// Reads until the whole block arrives; end of stream throws and ends as -6.
			while (off < dataLength) {
				cnt = this.in.read(content, off, dataLength - off);
				if (cnt < 0)
					throw new IOException("end of stream");
				off += cnt;
			}
			// A block shorter than 3 bytes throws here and is reported as -6.
			int errorCode = content[2] & 0xff;
			// Skips the 3 tail bytes so that the next reply starts at its header.
			this.in.skip(this.tailBytes.length);
			return errorCode;
		} catch (Exception e) {
			debug(e);
			return -6;
		}
	}

	/**
	 * Messages passed here are discarded.
	 */
	private void debug(Object e) {
	}

	/**
	 * A serial port is opened with owner "LED" and a 500 ms wait. A socket uses 10-second connect
	 * and read timeouts; on failure it is reset to null, so isPortOpened stays false.
	 */
	public void openPort() {
		if (endPoint.startsWith("COM")) {
			SerialPort port;
			try {
				CommPortIdentifier portID = CommPortIdentifier.getPortIdentifier(endPoint);
				try {
					port = portID.open("LED", 500);
				} catch (PortInUseException ex) {
					debug(ex);
					throw new IllegalStateException(ex.getMessage());
				}
			} catch (NoSuchPortException ex) {
				throw new IllegalArgumentException("Not found " + this.endPoint);
			}

			setPort(port);
		} else {
			try {
				this.TCPSocket = new Socket();
				this.TCPSocket.setSoTimeout(10000);
				this.TCPSocket.setKeepAlive(true);
				this.TCPSocket.connect(new InetSocketAddress(this.endPoint, this.baudrateOrSocketPort), 10000);
			} catch (Exception e) {
				this.TCPSocket = null;
				throw new IllegalStateException(e.getMessage());
			}
		}
	}

	/**
	 * Passing null also clears both streams so that they are fetched again after reopening;
	 * otherwise the port is set to 8 data bits, 1 stop bit and no parity.
	 */
	private void setPort(SerialPort port) {
		this.port = port;
		if (port == null) {
			this.out = null;
			this.in = null;
		} else {
			try {
				port.setSerialPortParams(this.baudrateOrSocketPort, 8, 1, 0);
			} catch (UnsupportedCommOperationException ex) {
				throw new IllegalArgumentException(ex.getMessage());
			}
			port.notifyOnFramingError(true);
			port.notifyOnDataAvailable(true);
		}
	}

	/**
	 * Only one link is closed per call, checked in the order serial, UDP, TCP.
	 */
	public void closePort() {
		if (this.port != null) {
			this.port.removeEventListener();
			this.port.close();
			setPort(null);
		} else if (this.UDPSocket != null) {
			this.UDPSocket.close();
			this.UDPSocket = null;
			this.in = null;
			this.out = null;
		} else if (this.TCPSocket != null) {
			try {
				this.TCPSocket.close();
			} catch (Exception e) {
			}
			this.TCPSocket = null;
			this.in = null;
			this.out = null;
		}
	}

	/**
	 * Only checks that a link object is held, not that it is still connected.
	 */
	public boolean isPortOpened() {
		if (this.port == null && this.TCPSocket == null && this.UDPSocket == null)
			return false;
		return true;
	}

	/**
	 * With neither a serial port nor a TCP socket, out keeps its current value.
	 */
	private void openOutputstream() throws IOException {
		if (this.port != null)
			this.out = this.port.getOutputStream();
		else if (this.TCPSocket != null) {
			this.out = this.TCPSocket.getOutputStream();
		}
	}

	private void openInputStream() throws IOException {
		if (this.port != null)
			this.in = this.port.getInputStream();
		else if (this.TCPSocket != null) {
			this.in = this.TCPSocket.getInputStream();
		}
	}
}
