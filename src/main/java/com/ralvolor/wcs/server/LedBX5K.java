/*
 * Builds command packets for an LED display controller and sends them over a serial port or a TCP
 * socket, optionally reading the controller's reply. Each public command builds a data field and
 * passes it to sendData, which adds a five-byte command header. sendBasicPacket then wraps the
 * message in headBytes and tailBytes, escapes marker bytes, connects on first use, writes the
 * packet and, when a reply is wanted, reads the status through getResult. Packets are spaced at
 * least 50 ms apart through lastSentTime. Negative results are local failures, and zero or
 * positive results are the controller's status.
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

public class LedBX5K {
	private String endPoint = null;
	private final int baudrateOrSocketPort;
	private SerialPort port;
	private OutputStream out;
	private transient long lastSentTime;
	private InputStream in;
	/**
	 * Reply header read before the reply data; its last two bytes hold the data length, low byte
	 * first.
	 */
	private final byte[] rcvBuffer = new byte[22];
	/**
	 * Template copied into every packet. Bytes 8–9 receive the screen ID and the last two bytes
	 * the data length, both low byte first.
	 */
	private final byte[] headBytes = {
			(byte)0xA5, (byte)0xA5, (byte)0xA5, (byte)0xA5,		// packet head
			(byte)0xA5, (byte)0xA5, (byte)0xA5, (byte)0xA5,		// packet head
			0, 0, 		//控制卡编号，占两个byte，有效值为0 – 65534，控制卡编号为65535时为广播发送模式
			0, (byte)0x80,
			0, 0, 0, 0, 0,
			1,
			(byte)0xFE,
			2,
			0, 0								// 数据域长度
	};
	/**
	 * In each packet the first two of these bytes are overwritten by the checksum positions, and
	 * only the final 0x5A stays unchanged.
	 */
	private final byte[] tailBytes = {(byte)0xFF, (byte)0xFF, (byte)0x5A};
	private static final int SCREEN_ALL = 65535;

	/**
	 * width is counted in encoded bytes and used to center each row; totalHeight, in pixels, is
	 * split evenly across maxRows rows.
	 */
	int width = 16;
	int totalHeight = 32;
	int maxRows = 2;

	public LedBX5K(String endPoint, int baudrateOrSocketPort) {
		this.endPoint = endPoint;
		this.baudrateOrSocketPort = baudrateOrSocketPort;
	}
	/**
	 * 功能查询，应答数据为请求简短回传和请求详细回传，回传数据包括控制卡编号，时钟信息，工作参数设置等状态信息
	 * @param screenID
	 * @return
	 */
	public boolean ping(int screenID) {
		byte[] dynamicBytes = new byte[0];
		return sendData(screenID, 0xa2, 0, true, dynamicBytes);
	}
	
	/**
	 * open and shutdown share group 0xa3, sub-command 0, and differ only in the data byte 1 or 2;
	 * shutdown does not wait for a reply.
	 */
	public boolean open(int screenID) {
		byte[] dynamicBytes = {1};
		return sendData(screenID, 0xa3, 0, true, dynamicBytes);
	}
	
	public void shutdown(int screenID) {
		byte[] dynamicBytes = {2};
		sendData(screenID, 0xa3, 0, false, dynamicBytes);
	}

	/**
	 * Group 0xa1, sub-command 1, with two zero data bytes.
	 */
	public boolean removeAllProgramFiles(int screenID) {
		byte[] dynamicBytes = new byte[2];
		return sendData(screenID, 0xa1, 1, true, dynamicBytes);
	}
	
	/**
	 * 指定屏幕号和行数
	 * @param address		地址格式：<br>
	 * 					1          第1屏<br>
	 * 					1,1       第1屏第1行<br>
	 * @param strings
	 */
	public void showString(String address, String strings) {
		// "3" gives screen 3 with startRow -1, so no area list is sent; "3,1" gives screen 3
		// starting at row 1.
		int screenID;
		int startRow = -1;
		int indexSep = address.indexOf(",");
		if(indexSep > 0) {
			screenID = Integer.parseInt(address.substring(0, indexSep).trim());
			startRow = Integer.parseInt(address.substring(indexSep + 1).trim());
		} else {
			screenID = Integer.parseInt(address);
		}
		if (maxRows > 1) {
			// Splits on ASCII or full-width commas. Fewer parts than maxRows are centered
			// vertically with empty rows, e.g. maxRows 3 and one part gives ["", part, ""].
			String[] stringsArray = strings.split("[,，]");
			int startPixel = 0;
			if(stringsArray.length < maxRows) {
				String[] temp = new String[maxRows];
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
		int areaCount = stringsOfArea.length;
		// Strings beyond maxRows are appended to the last row rather than dropped.
		if (areaCount > maxRows) {
			String[] temp = new String[maxRows];
			System.arraycopy(stringsOfArea, 0, temp, 0, maxRows);
			for (int i = maxRows; i < areaCount; i++) {
				temp[maxRows - 1] += stringsOfArea[i];
			}
			stringsOfArea = temp;
			areaCount = maxRows;
		}
		if (areaCount < maxRows) {
			areaCount = maxRows;
		}
		String str;
		int contentLen = 0;
		byte[][] stringsBytes = new byte[areaCount][0];
		byte heightPerArea = (byte) (totalHeight / maxRows);
		// Single-row screens taller than 16 pixels force effect mode 1; the value -1 leaves the
		// choice to each area below.
		byte showMode = (byte) ((maxRows == 1 && totalHeight > 16) ? 1 : -1);
		for (int i = 0; i < areaCount; i++) {
			if (i < stringsOfArea.length) {
				str = stringsOfArea[i];
			} else {
				str = "";
			}
			// Measured in GB2312, the encoding that is sent.
			int bytesCount = str.getBytes(Charset.forName("GB2312")).length;
			// Pads with (width - bytes) / 2 spaces on each side. With width 16, "AB" gives 7+2+7 =
			// 16 bytes and "ABC" gives 6+3+6 = 15. An empty string becomes width spaces.
			if (bytesCount < width) {
				if (bytesCount > 0) {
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
			byte[] strBytes;
			try {
				strBytes = str.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			// Each area takes 29 bytes before its text: 2 length bytes, 23 header bytes and a
			// 4-byte text length.
			int areaContentLength = 29 + strBytes.length;
			if (areaContentLength > 1024)
				throw new IllegalArgumentException(str + " is too long");
			contentLen += areaContentLength;
			stringsBytes[i] = strBytes;
		}
		int pos = 0;
		byte[] dynamicBytes;
		// 分区定义 1-16
		if(startRow >= 0) {
			dynamicBytes = new byte[2 + maxRows + contentLen];
			dynamicBytes[pos++] = (byte) maxRows;
			for(int row = startRow; row < startRow + maxRows; row++) {
				dynamicBytes[pos++] = (byte)row;	// 区号 0-255
			}
		} else {
			dynamicBytes = new byte[2 + contentLen];
			dynamicBytes[pos++] = (byte)0xff;
		}
		dynamicBytes[pos] = (byte) areaCount;
		// 区域定义 1-16
		int areaContentIndex = dynamicBytes.length - contentLen;
		int areaContentLength;
		int wordLen;
		int bits;
		byte[] areaBytes;
		for(int i = 0; i < areaCount; i++) {
			wordLen = (areaBytes = stringsBytes[i]).length;
			// The stored length, 27 plus the text length, excludes its own two bytes.
			areaContentLength= 27 + wordLen;
			dynamicBytes[areaContentIndex] = (byte) (areaContentLength & 0xff);
			if (areaContentLength > 0xff)
				dynamicBytes[areaContentIndex + 1] = (byte) (areaContentLength >> 8 & 0xff);
			areaContentIndex += 2;	// 区域内容长度
			areaContentIndex += 1;	// 版式区号
			areaContentIndex += 2;	// 窗口X无效
			// With totalHeight 32 and maxRows 2 each area is 16 pixels high, so rows 0 and 1 start
			// at Y 0 and 16 plus startPixel. startRow 0 and -1 both number areas from 0. Only the
			// low byte of Y is written.
			dynamicBytes[areaContentIndex] = (byte) (startPixel + (heightPerArea * (startRow > 0 ? (i + startRow) : i)));
			areaContentIndex += 2;	// 窗口Y 0-1023
			bits = contentLen << 3;
			dynamicBytes[areaContentIndex] = (byte) (bits & 0xff);
			if (bits > 0xff)
				dynamicBytes[areaContentIndex + 1] = (byte) (bits >> 8 & 0xff);
			areaContentIndex += 2;	// 窗口高/宽
			dynamicBytes[areaContentIndex] = heightPerArea;
			areaContentIndex += 2;

			dynamicBytes[areaContentIndex++] = (byte) (startRow > 0 ? (i + startRow) : i);	// 窗口编号 0-15

			areaContentIndex += 7;
			dynamicBytes[areaContentIndex++] = 2;	// 单色
			dynamicBytes[areaContentIndex++] = 2;	// 播放模式：字符
			// In the -1 case the mode is 2 for text longer than width, else 1.
			dynamicBytes[areaContentIndex++] = (showMode > 0 ? showMode : (byte)(wordLen > width ? 2 : 1));	// 显示特技模式
			areaContentIndex++;
			dynamicBytes[areaContentIndex++] = 8;	// dots
			dynamicBytes[areaContentIndex++] = 4;
			// The text length fills four bytes, low byte first.
			if (wordLen > 0) {
				dynamicBytes[areaContentIndex] = (byte) (wordLen & 0xff);
				if (wordLen > 0xff) {
					dynamicBytes[areaContentIndex + 1] = (byte) (wordLen >> 8 & 0xff);
					if (wordLen > 0xffff)
						dynamicBytes[areaContentIndex + 2] = (byte) (wordLen >> 16 & 0xff);
				}
			}
			areaContentIndex += 4;
			// 内容
			System.arraycopy(areaBytes, 0, dynamicBytes, areaContentIndex, wordLen);
			areaContentIndex += wordLen;
		}
		// Sub-command 6 of group 0xa3, sent without waiting for a reply.
		sendData(screenID, 0xa3, 6, false, dynamicBytes);
	}

	/**
	 * 发送的数据包括报文结构部分和数据结构部分，其中数据结构部分多为字符串性质，而报文结构部分为二进制性质
	 */
	private boolean sendData(int screenID, int cmdGroup, int cmd, boolean ack, byte[] bytes) {
		// Prepends a five-byte header: group, sub-command, reply flag, and the data length as two
		// bytes, low byte first.
		int length = bytes.length;
		byte[] msg = new byte[5 + length];
		msg[0] = (byte) cmdGroup;	// 命令组别
		msg[1] = (byte) (cmd);	// 命令子类
		msg[2] = (byte) ((ack && screenID != SCREEN_ALL) ? 1 : 2); // 1=需要应答, 2=不需要应答
		if (length > 0) {
			msg[3] = (byte) (length & 0xff);	// 附加数据长度
			if (length > 0xff)
				msg[4] = (byte) (length >> 8 & 0xff);
		}
		if (length > 0)
			System.arraycopy(bytes, 0, msg, 5, length);
		int returnCode = sendBasicPacket(screenID, msg, ack);
		// When no reply was requested, including every broadcast to SCREEN_ALL, true is returned
		// whatever sendBasicPacket reported.
		if (!(ack && screenID != SCREEN_ALL)) {
			return true;
		}
		if (returnCode != 0)
			debug("写数据到屏 " + screenID + " 返回错误 " + returnCode);
			return (returnCode == 0);
	}
	private synchronized int sendBasicPacket(int screenID, byte[] content, boolean ack) {
		// A negative interval, caused by a clock change, skips the wait.
		long interval = System.currentTimeMillis() - lastSentTime;
		if((interval < 50) && (interval >= 0)) {
			try {
				Thread.sleep(50 - interval);
			} catch (InterruptedException e) {
				// An interrupted wait sends nothing and reports an error.
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		int contentLength = content.length;
		byte[] all = new byte[headBytes.length + contentLength + tailBytes.length];
 		System.arraycopy(headBytes, 0, all, 0, headBytes.length);	// packet head
 		int index = 8;
 		int crcIndex = index;
 		all[index ++] = (byte)(screenID);
 		if(screenID > 255) {
 			all[index] = (byte)(screenID >> 8 & 0xff);
 		}
 		index = headBytes.length - 2;
 		all[index ++] = (byte)(contentLength & 0xff);
 		if(contentLength > 255) {
 			all[index] = (byte)(contentLength >> 8 & 0xff);
 		}
	    System.arraycopy(content, 0, all, headBytes.length, contentLength);
 		System.arraycopy(tailBytes, 0, all, headBytes.length + contentLength, tailBytes.length);
		index = all.length - tailBytes.length;
		int crc = -1;
 		all[index ++] = (byte)(crc & 0xff);	// +index + 0：CheckSum_Low：CRC16 的低 8 位
 		all[index] = (byte)(crc >> 8 & 0xff);	// +index + 1：CheckSum_High：CRC16 的高 8 位
		int value = 0, dbl = 0;
		// escape 0xA5/0xA6/0x5A/0x5B into two-byte sequences
		for (index = all.length - 2;index >= crcIndex; index--) {
			value = 0xff & all[index];
			if (value == 165) {
				dbl = (byte) 0xa6;
				value = 2;
			} else if (value == 166) {
				dbl = (byte) value;
				value = 1;
			} else if (value == 90) {
				dbl = (byte) 91;
				value = 2;
			} else if (value == 91) {
				dbl = (byte) value;
				value = 1;
			} else {
				continue;
			}
			byte[] newAll = new byte[all.length + 1];
			System.arraycopy(all, 0, newAll, 0, index);
			newAll[index] = (byte) dbl;
			newAll[index + 1] = (byte) value;
			System.arraycopy(all, index + 1, newAll, index + 2, all.length
					- index - 1);
			all = newAll;
		}
		// Connects on first use; any failure in openPort is reported as -1.
		try {
			if (!isPortOpened())
				openPort();
		} catch (Exception e1) {
			debug(e1);
			return -1;
		}

		if (UDPSocket != null) {
			try {
				DatagramPacket dp = new DatagramPacket(content, content.length,
						new InetSocketAddress(endPoint, baudrateOrSocketPort));
				UDPSocket.send(dp);
				lastSentTime = System.currentTimeMillis();
				return 0;
			} catch (Exception e) {
				debug(e);
				return -2;
			}
		}

		try {
			if (out == null) {
				openOutputstream();
			}
		} catch (Exception e1) {
			debug(e1.toString());
			return -2;
		}
		// On a write failure the connection is closed, reopened and the packet sent once more. The
		// result is -1 if reopening fails and -2 if the retry fails.
		try {
			sendMessage(all);
			lastSentTime = System.currentTimeMillis();
		} catch (Exception e) {
			debug(e);
			try {
				closePort();
				openPort();
			} catch (Exception ex) {
				debug(e);
				closePort();
				return -1;
			}
			try {
				openOutputstream();
				sendMessage(all);
				lastSentTime = System.currentTimeMillis();
			} catch (Exception ex) {
				debug(ex);
				return -2;
			}
		}
		
		// With ack, the result is the controller's status byte or a negative code from getResult.
		if(ack) {
			return getResult();
		} else {
			return 0;
		}
	}

	private void sendMessage(byte[] content) throws IOException {
		out.write(content);
		out.flush();
	}

	/**
	 * Returns -3 if the input stream can't be opened and -4 if 22 bytes don't arrive within about
	 * one second. Returns -5 on a short header or end of stream, and -6 on any other exception.
	 */
	private int getResult() {
		try {
			if (in == null) {
				try {
					openInputStream();
				} catch (Exception ex) {
					debug(ex);
					return -3;
				}
			}
			int minRcvPacketSize = rcvBuffer.length;
			synchronized (this) {
				if (in.available() < minRcvPacketSize) {
					// Sleeps while holding this monitor, so no other packet is sent before this
					// reply is read; runs to the full timeout unless the thread is interrupted.
					Thread.sleep(1000);
					if (in.available() < minRcvPacketSize)
						return -4;
				}
			}
			int cnt = in.read(rcvBuffer);
			if(cnt < minRcvPacketSize) {
				return -5;
			}
			// Little-endian, so the bytes 0x05 0x00 give 5.
			int dataLength = (rcvBuffer[rcvBuffer.length - 2] & 0xFF) + ((rcvBuffer[rcvBuffer.length - 1] & 0xFF) << 8);
			byte[] content = new byte[dataLength];
			cnt = 0;
			// read may return fewer bytes than requested, so the loop runs until the whole data
			// field has arrived.
			while (cnt < dataLength) {
				int n = in.read(content, cnt, dataLength - cnt);
				if (n < 0)
					return -5;
				cnt += n;
			}
			// Byte 2 of the reply data holds the status, with 0 meaning success; bytes 3-4 give
			// the length of the extra data, which dataLength already counts.
			int errorCode = content[2] & 0xff;
			in.skip(tailBytes.length);
			return errorCode;
		} catch (Exception e) {
			debug(e);
			return -6;
		}
	}

	private void debug(Object e) {
	}
	
	/**
	 * Endpoints starting with "COM" open a serial port with a 500 ms open timeout. Any other
	 * endpoint is a TCP host reached at baudrateOrSocketPort with 10-second connect and read
	 * timeouts. Failures are rethrown as unchecked exceptions.
	 */
	public void openPort( ) {
		if(endPoint.startsWith("COM")) {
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
				throw new IllegalArgumentException("Not found " + endPoint);
		    }
			setPort(port);
		} else {
			try {
				TCPSocket = new Socket();
				TCPSocket.setSoTimeout(10000);
				TCPSocket.setKeepAlive(true);
				TCPSocket.connect(new InetSocketAddress(endPoint, baudrateOrSocketPort), 10000);
	      } catch (Exception e) {
	    	  TCPSocket = null;
	    	  throw new IllegalStateException(e.getMessage());
	      }
	    }
	}

	/**
	 * Serial settings are 8 data bits, 1 stop bit and no parity at baudrateOrSocketPort baud. A
	 * null port clears both streams so the next send reopens them.
	 */
	private void setPort(SerialPort port) {
		this.port = port;
		if (port == null) {
			out = null;
			in = null;
		} else {
			try {
				port.setSerialPortParams(baudrateOrSocketPort, SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			} catch (UnsupportedCommOperationException ex) {
				throw new IllegalArgumentException(ex.getMessage());
			}
			port.notifyOnFramingError(true);
			port.notifyOnDataAvailable(true);
		}
	}

	/**
	 * Releases whichever connection is open and clears the streams, so the next send reconnects
	 * through openPort.
	 */
	public void closePort() {
		if (port != null) {
			port.removeEventListener();
			port.close();
			setPort(null);
		} else if (UDPSocket != null) {
			UDPSocket.close();
			UDPSocket = null;
			in = null;
			out = null;
		} else if (TCPSocket != null) {
			try {
				TCPSocket.close();
			} catch (Exception e) {
			}
			TCPSocket = null;
			in = null;
			out = null;
		}
	}

	public boolean isPortOpened() {
		return (port != null || TCPSocket != null || UDPSocket != null);
	}

	/**
	 * The stream comes from the serial port when one is open, otherwise from the TCP socket.
	 */
	private void openOutputstream() throws IOException {
		if (port != null) {
			out = port.getOutputStream();
		} else if (TCPSocket != null) {
			out = TCPSocket.getOutputStream();
		}
	}

	private void openInputStream() throws IOException {
		if (port != null) {
			in = port.getInputStream();
		} else if (TCPSocket != null) {
			in = TCPSocket.getInputStream();
		}
	}

	private Socket TCPSocket;
	private DatagramSocket UDPSocket;
}
