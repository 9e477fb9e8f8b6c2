/*
 * A TCP client port: a daemon read thread connects to host:port, cuts received bytes into messages
 * and passes them to the handlers, and a daemon write thread sends queued messages one at a time.
 * open starts both threads and close stops them. Each loop runs only while opened is true and it
 * is still the thread stored in its field, so threads from an earlier open end by themselves. Only
 * the read thread connects, publishing the socket through the volatile field the write thread
 * reads.
 */
package com.ralvolor.mcs.server;

import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.log.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * TCP客户端通讯（PortConfigure的缺省端口）：连接串为"host:port"，断开后自动重连。<br>
 * 读线程按固定长度（packetSize）、结束字节（terminal，十进制字节以+连接，不含在报文中）或每次读到的全部字节
 * 把报文交给监听者；连接断开或超过checkRcvStopDelay毫秒未收到数据时以空消息（null）通知监听者。<br>
 * 写线程每隔writeInterval毫秒发送队列中的一条报文。
 */
public class SocketComm implements PortComm {
	private String host;
	private int port;
	private volatile Socket socket;
	private volatile boolean opened;
	private volatile Thread readThread, writeThread;

	private final List<MessageHandler> handlers = new ArrayList<MessageHandler>(1);
	private final List<byte[]> messagePacketsToWrite = Collections.synchronizedList(new LinkedList<byte[]>());

	// 两条报文的发送间隔，毫秒
	private int writeInterval = 500;
	// 检测接收中断的时间间隔，毫秒，0不检测
	private int checkRcvStopDelay = 0;
	// 固定报文长度，0不用
	private int packetSize;
	// 报文结束字节，null不用
	private byte[] terminalBytes;
	private int debug = 1;
	private LogWriter logger;

	public SocketComm(String connectionString) {
		parseConnectionString(connectionString);
	}

	private void parseConnectionString(String connectionString) {
		// lastIndexOf lets the host itself contain colons; for example "::1:4000" gives host "::1"
		// and port 4000.
		int i = connectionString.lastIndexOf(':');
		if (i < 0)
			throw new IllegalArgumentException("host:port " + connectionString);
		host = connectionString.substring(0, i);
		port = Integer.parseInt(connectionString.substring(i + 1));
	}

	/**
	 * 参数为name=value，以逗号、分号或空白分隔：debug、checkRcvStopDelay、writeInterval、packetSize、terminal
	 */
	public void setParameter(String parameterStr) throws IllegalArgumentException {
		StringTokenizer st = new StringTokenizer(parameterStr, ",; \t\r\n");
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int i = s.indexOf('=');
				// A token with no '=' or a leading '=' gets an empty name and is rejected by the
				// final else.
				String name = i > 0 ? s.substring(0, i) : "";
				String value = s.substring(i + 1);
				if (name.equals("debug")) {
					// A value ending in "false" gives 0, exactly "true" gives 1, and anything else
					// must be a number.
					debug = value.endsWith("false") ? 0 : "true".equals(value) ? 1 : Integer.parseInt(value);
				} else if (name.equals("checkRcvStopDelay")) {
					setCheckRcvStopDelay(Integer.parseInt(value));
				} else if (name.equals("writeInterval")) {
					setWriteInterval(Integer.parseInt(value));
				} else if (name.equals("packetSize")) {
					packetSize = Integer.parseInt(value);
				} else if (name.equals("terminal")) {
					StringTokenizer st2 = new StringTokenizer(value, "+");
					// One byte per '+'-separated decimal token, so "13+10" gives {13, 10}.
					byte[] b = new byte[st2.countTokens()];
					for (int k = 0; k < b.length; k++)
						b[k] = (byte) Integer.parseInt(st2.nextToken());
					terminalBytes = b;
				} else {
					throw new IllegalArgumentException(s);
				}
			}
		} catch (RuntimeException e) {
			// Any failure, including a setter's range check, becomes one IllegalArgumentException
			// naming the whole string; tokens before the bad one stay applied.
			throw new IllegalArgumentException(parameterStr);
		}
	}

	public void addMessageHandler(MessageHandler handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	public void removeMessageHandler(MessageHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	/**
	 * 报文加入发送队列，由写线程发送
	 */
	public void sendMessage(byte[] bytes) {
		// Only open is required, not a live connection; queued messages wait until the read thread
		// connects.
		if (!opened)
			throw new IllegalStateException("port closed: " + this);
		messagePacketsToWrite.add(bytes);
	}

	public boolean isOpened() {
		return opened;
	}

	public synchronized void open() {
		if (opened)
			return;
		opened = true;
		(readThread = new Thread(new SocketCommTaskOne(this), "SocketComm.read@" + this)).setDaemon(true);
		(writeThread = new Thread(new SocketCommTaskTwo(this), "SocketComm.write@" + this)).setDaemon(true);
		readThread.start();
		writeThread.start();
	}

	public synchronized void close() {
		if (!opened)
			return;
		opened = false;
		closeSocket();
		readThread.interrupt();
		writeThread.interrupt();
	}

	public void changeConnectionString(String name) throws IOException {
		synchronized (this) {
			boolean wasOpened = opened;
			close();
			parseConnectionString(name);
			if (wasOpened)
				open();
		}
	}

	public void restart(String name) {
		try {
			// A bad parameter string is only logged, and the port is still restarted with whatever
			// did parse.
			setParameter(name);
		} catch (IllegalArgumentException e) {
			debug("restart " + name, e);
		}
		synchronized (this) {
			if (opened) {
				close();
				open();
			}
		}
	}

	public void setCheckRcvStopDelay(int interval) {
		if (interval < 0)
			throw new IllegalArgumentException();
		checkRcvStopDelay = interval;
	}

	public void setWriteInterval(int interval) {
		if (interval < 1)
			throw new IllegalArgumentException();
		writeInterval = interval;
	}

	public void setDebug(int debug) {
		this.debug = debug;
	}

	public int getDebug() {
		return debug;
	}

	public void setLogWriter(LogWriter logger) {
		this.logger = logger;
	}

	public String toString() {
		return host + ":" + port;
	}

	/** 读线程（SocketCommTaskOne） */
	static void access$0(SocketComm comm) {
		comm.readLoop();
	}

	/** 写线程（SocketCommTaskTwo） */
	static void access$1(SocketComm comm) {
		comm.writeLoop();
	}

	/**
	 * 连上后读取报文交给监听者，断开则通知一次并每秒重连
	 */
	private void readLoop() {
		// Starts at 1024 bytes and doubles whenever it is full, so a message longer than the
		// buffer is still collected.
		byte[] buffer = new byte[1024];
		int stored = 0;
		boolean linkLost = false;
		while (isCurrent(readThread)) {
			Socket s = socket;
			try {
				if (s == null) {
					s = new Socket();
					// Connect waits at most 5000 ms; a read timeout of 0 means reads block with no
					// limit.
					s.connect(new InetSocketAddress(host, port), 5000);
					s.setSoTimeout(checkRcvStopDelay);
					s.setTcpNoDelay(true);
					// Re-checked under the lock so that a close which ran during connect does not
					// get a socket published after it.
					synchronized (this) {
						if (!isCurrent(readThread)) {
							s.close();
							break;
						}
						socket = s;
					}
					// Bytes left from the previous connection are dropped, and the next outage is
					// reported again.
					stored = 0;
					linkLost = false;
					if (debug > 1)
						debug("connected", null);
				}
				InputStream in = s.getInputStream();
				if (stored == buffer.length) {
					byte[] b = new byte[buffer.length << 1];
					System.arraycopy(buffer, 0, b, 0, stored);
					buffer = b;
				}
				int n;
				try {
					n = in.read(buffer, stored, buffer.length - stored);
				} catch (SocketTimeoutException e) {
					handleMessage(null, 0, 0);// 接收中断
					continue;
				}
				// End of stream means the peer closed; raising IOException sends it through the
				// reconnect path.
				if (n < 0)
					throw new IOException("connection closed by " + this);
				stored = deliver(buffer, stored + n);
			} catch (IOException e) {
				if (!isCurrent(readThread))
					break;
				// Only closes the socket this pass used, so a socket opened meanwhile is left
				// alone.
				if (s == socket)
					closeSocket();
				// linkLost limits the null notice to once per outage; a successful connect resets
				// it.
				if (!linkLost) {
					linkLost = true;
					debug("read", e);
					handleMessage(null, 0, 0);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	/**
	 * 把缓存中完整的报文交给监听者，返回剩下的字节数
	 */
	private int deliver(byte[] buffer, int end) {
		int start = 0;
		try {
			if (packetSize > 0) {
				// Example: packetSize 10 and 25 stored bytes give two messages and keep 5 bytes.
				for (; end - start >= packetSize; start += packetSize)
					handleMessage(buffer, start, packetSize);
			} else if (terminalBytes != null) {
				// With terminal {13, 10}, "AB\r\nC" delivers "AB" and keeps "C"; back-to-back
				// terminals yield no empty message.
				for (int i = 0; i + terminalBytes.length <= end; i++) {
					if (matches(buffer, i, terminalBytes)) {
						if (i > start)
							handleMessage(buffer, start, i - start);
						// Both move past the terminal, and i-- offsets the loop's i++.
						start = i += terminalBytes.length;
						i--;
					}
				}
			} else {
				handleMessage(buffer, 0, end);
				start = end;
			}
		} catch (InvalidMessageException e) {
			debug("invalid message", e);
			return 0;// 丢弃缓存的字节
		}
		// Moves the unconsumed tail to the buffer start for the next read.
		System.arraycopy(buffer, start, buffer, 0, end - start);
		return end - start;
	}

	private static boolean matches(byte[] buffer, int at, byte[] pattern) {
		for (int k = 0; k < pattern.length; k++)
			if (buffer[at + k] != pattern[k])
				return false;
		return true;
	}

	private boolean isCurrent(Thread t) {
		return opened && t == Thread.currentThread();
	}

	/**
	 * 每隔writeInterval毫秒发送一条报文
	 */
	private void writeLoop() {
		while (isCurrent(writeThread)) {
			try {
				// Sleeping first caps sending at one message per writeInterval, the first one
				// included.
				Thread.sleep(writeInterval);
			} catch (InterruptedException e) {
				break;
			}
			Socket s = socket;
			if (s == null || messagePacketsToWrite.isEmpty())
				continue;
			byte[] bytes = messagePacketsToWrite.get(0);
			try {
				OutputStream out = s.getOutputStream();
				out.write(bytes);
				out.flush();
				messagePacketsToWrite.remove(0);
				if (debug > 1)
					debug("sent " + new String(bytes), null);
			} catch (IOException e) {
				// 未发出的报文留在队列中，重连后再发
				debug("write", e);
				// Closing the socket makes the read thread's read fail, and that thread then
				// reconnects.
				if (s == socket)
					closeSocket();
			}
		}
	}

	private void handleMessage(byte[] bytes, int begin, int length) {
		MessageHandler[] hs;
		synchronized (handlers) {
			// Handlers are called on a copy, so they may add or remove handlers during a callback.
			hs = handlers.toArray(new MessageHandler[handlers.size()]);
		}
		for (MessageHandler h : hs) {
			try {
				h.handleMessage(this, bytes, begin, length);
			} catch (RuntimeException e) {
				// A rethrow also skips the handlers after this one for that message.
				if (bytes != null && e instanceof InvalidMessageException)
					throw e;// 由deliver丢弃缓存
				debug("handleMessage", e);
			}
		}
	}

	private void closeSocket() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void debug(String message, Exception e) {
		if (debug <= 0)
			return;
		String msg = this + " " + message + (e == null ? "" : " " + e);
		LogWriter logger = this.logger;
		if (logger == null)
			System.err.println(msg);
		else
			logger.log(msg, 2);
	}
}
