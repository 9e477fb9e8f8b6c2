/*
 * Drives one javax.comm serial port asynchronously: open() claims the port, and setPort wires up
 * notifications, the input stream and an optional silence timer. DATA_AVAILABLE events run
 * notifyAvailable, which frames bytes by fixed length, terminator bytes or a read delay, or passes
 * them on as they are, and hands each frame to the registered handlers. sendMessage queues
 * outgoing messages, and a daemon thread writes them one per writeInterval until the port is
 * closed. Framing mode and timings come from SerialPortParam and are re-applied each time a port
 * is set. A handler can throw InvalidMessageException to make the reader discard input.
 */
package com.solrinix.comm;

import com.solrinix.log.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * 异步的串口通讯，要点：<br>
 * 1、按固定长度、结束字节或延时接收报文，并可定时检测接收中断<br>
 * <br>
 * 2、写每隔指定时间发送一条指令或报文，通讯写不需要阻塞等待<br>
 * <br>
 */
public class SerialPortComm implements SerialPortEventListener, PortComm {

	// 指定的端口名
	private String portName = null;

	// 指定端口操作对象
	private SerialPort port;

	// 从串口读取数据流
	private InputStream in;

	/**
	 * Shared receive buffer that ensureBufferSize grows as needed; in terminator mode its first
	 * cntStoredBytes bytes carry an unfinished frame from one event to the next.
	 */
	private byte[] rcvBuffer = new byte[32];

	/**
	 * 监听者集合
	 */
	private final List handlers = new ArrayList(1);

	/**
	 * 缓冲区内已缓存接收字节的个数
	 */
	private transient int cntStoredBytes = 0;

	// 串口端口操作参数
	private SerialPortParam portParams;

	// 传输报文大小
	private transient int packetSize;

	// 传输报文结束标志
	private transient byte[] terminalBytes;

	// 延迟读取
	private transient int delayToRead;

	// 检测接收中断的时间间隔，单位为毫秒
	private int checkRcvStopDelay = 0;

	// 定时器
	private Timer checkStopTimer;

	// 最新一次接收报文的时间
	private long latestRcvTime;

	// 向端口写消息线程
	private Thread writeThread;

	// 向串口发送的数据流
	private OutputStream out;

	// 发送的报文队列,后发送的消息在队列尾部
	private List<byte[]> messagePacketsToWrite;

	// 两条报文的发送间隔时间，单位为毫秒
	private int writeInterval = 500;
	
	/**
	 * On by default; setDebug and a debug= method-parameter token switch it.
	 */
	private boolean debug = true;
	
	/**
	 * While null, debug output goes to System.err.
	 */
	private LogWriter logger;
	
	public SerialPortComm(String portName) {
		this.portName = portName;
	}

	/**
	 * 根据端口名称获取端口实例
	 * 
	 * @param string
	 * @return
	 * @throws IllegalArgumentException
	 */

	private static CommPortIdentifier createByName(String string) {
		// Turns the checked NoSuchPortException into IllegalArgumentException, so open() fails
		// unchecked for an unknown name.
		try {
			return CommPortIdentifier.getPortIdentifier(string);
		} catch (NoSuchPortException ex) {
			throw new IllegalArgumentException("Not found ".concat(string));
		}
	}

	/**
	 * 列出可用且未被占用的串口名称
	 * 
	 * @return
	 */
	public static List getAvailablePorts() {
		Enumeration ports = CommPortIdentifier.getPortIdentifiers();

		List portIds = new ArrayList(2);

		while (ports.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) ports
					.nextElement();

			// Only serial ports are listed; owned ones are reported on System.err and left out.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.isCurrentlyOwned()) {
					System.err.println("Detected " + portId.getName()
							+ " in use by " + portId.getCurrentOwner());
				} else {
					portIds.add(portId.getName());
				}
			}
		}
		return portIds;
	}

	/**
	 * 打开当前的串口
	 */
	public void open() throws IllegalStateException {
		// Releasing any held port first lets open() act as a reopen, also after
		// changeConnectionString swaps portName.
		close();

		CommPortIdentifier portID = createByName(portName);
		SerialPort port;
		try {
			// Waits up to 2000 ms for another owner to release the port; "SerialPortComm" is the
			// owner name other applications see.
			port = portID.open("SerialPortComm", 2000);
			try {
				port.addEventListener(this);
			} catch (TooManyListenersException e) {
				debug(e);
			}
		} catch (PortInUseException ex) {
			debug(ex);
			throw new IllegalStateException(ex.getMessage());
		}
		// setPort applies the parameters and starts input handling; without it the opened port
		// would stay unused.
		setPort(port);
	}

	/**
	 * 关闭开启的串口
	 */
	public void close() {
		if (port != null) {
			// The listener is removed before closing so that no further event reaches
			// notifyAvailable.
			port.removeEventListener();
			port.close();
			setPort(null);
			try {
				Thread t = this.writeThread;
				if (t != null && t.isAlive()) {
					// Wakes writeLoop from its sleep; it then sees isOpened() false and returns,
					// ending the writer thread.
					t.interrupt();
				}
			} catch (Exception ignore) {
			}
		}
	}

	public void serialEvent(SerialPortEvent ev) {
		/* Determine type of event. */
		switch (ev.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			// in is null once the port is closed, so late data events are ignored.
			if (in != null) {
				notifyAvailable();
			}
			break;

		case SerialPortEvent.BI:
			// Line-status events are only written to the debug log.
			debug("//Break interrupt");
			break;

		case SerialPortEvent.CTS:
			debug("//Clear to send");
			break;

		case SerialPortEvent.DSR:
			debug("//Data set ready");
			break;

		case SerialPortEvent.FE:
			debug("//Framing error");
			break;

		case SerialPortEvent.CD:
			debug("//Carrier detect");
			break;

		case SerialPortEvent.OE:
			debug("//Overrun error");
			break;

		case SerialPortEvent.PE:
			debug("//Parity error");
			break;

		case SerialPortEvent.RI:
			debug("//Ring indicator");
			break;

		default:
			break;
		}
	}

	/**
	 * 设置当前端口并配置除串口名称和监听器以外所有的state信息
	 * 
	 * @param port
	 */
	public void setPort(SerialPort port) {
		this.port = port;
		// Clearing drops both streams and stops the silence timer; the write thread notices port
		// == null by itself.
		if (port == null) {
			out = null;
			in = null;
			if (checkStopTimer != null) {
				checkStopTimer.cancel();
				checkStopTimer = null;
			}
		} else {
			// Re-applying stored parameters re-parses the framing settings, which resets and then
			// sets packetSize again, so the receive threshold is configured on the new port.
			// Example: packetSize 4 goes to 0 (threshold disabled) and back to 4 (threshold
			// enabled).
			if (portParams != null) {
				setSerialPortParams(portParams);
			}
			port.notifyOnOverrunError(true);
			port.notifyOnFramingError(true);
			port.notifyOnDataAvailable(true);

			// Only input is opened here; writeLoop opens the output stream on its first send.
			openInputStream();

			// setPort(null) cancels the timer on close, so the silence check is started again on
			// each reopen.
			if (checkRcvStopDelay > 0 && checkStopTimer == null) {
				checkStopTimer = new Timer();
				checkStopTimer.schedule(new CheckLinkStatusTask(),
						checkRcvStopDelay, checkRcvStopDelay);
			}

		}
	}

	/*
	 * 
	 * @see com.solrinix.comm.PortComm#changeConnectionString(java.lang.String)
	 */
	public void changeConnectionString(String portName) throws IOException {
		// A name equal to the current one changes nothing, and an open port is not cycled.
		if (portName.equals(getName())) {
			return;
		}
		// Remembered so that the port is reopened under the new name only if it was open before.
		final boolean lastIsOpened = isOpened();
		if (lastIsOpened) {
			close();
		}
		this.portName = portName;
		if (lastIsOpened) {
			open();
		}
	}

	private void openOutputstream() {
		try {
			out = port.getOutputStream();
		} catch (IOException ex) {
			debug("Cannot open output stream");
		}
	}

	private void openInputStream() {
		try {
			in = port.getInputStream();
		} catch (IOException ex) {
			debug("Cannot open input stream");
		}
	}

	/**
	 * 设置固定长度
	 */
	private void configPortWithPacketSize() {
		try {
			// With a threshold the driver holds reads until packetSize bytes are available; zero
			// turns the threshold off.
			if (packetSize > 0) {
				port.enableReceiveThreshold(packetSize);
			} else {
				port.disableReceiveThreshold();
			}
		} catch (UnsupportedCommOperationException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获取当前串口
	 */
	private SerialPort getPort() {
		return port;
	}

	/**
	 * 向串口写数据消息，数据保存在messagePacketsToWrite队列中，由写线程发送
	 */
	public void sendMessage(final byte[] bytes) {
		// Throws IllegalStateException while closed, so nothing is queued for a port that is not
		// open.
		checkState();

		if (this.writeThread == null || !this.writeThread.isAlive()) {
			synchronized (this) {
				// Checked again under the instance lock so that concurrent senders start at most
				// one writer thread.
				if (this.writeThread == null || !this.writeThread.isAlive()) {
					// Each new writer gets a fresh list; entries still in an earlier list are not
					// sent by it.
					messagePacketsToWrite = Collections
							.synchronizedList(new LinkedList<byte[]>());
					this.writeThread = new Thread(new Runnable() {

						public void run() {
							writeLoop();
						}
					}, "SerialComm.write");
					this.writeThread.setDaemon(true);
					this.writeThread.start();
				}
			}
		}
		// Returns at once; the bytes go out later from writeLoop.
		this.messagePacketsToWrite.add(bytes);
	}

	/**
	 * 向串口写消息主程，定时发送，两条指令间隔时间为{@link #writeInterval}
	 */
	private void writeLoop() {
		// The sleep comes before each send, so at most one message goes out per writeInterval.
		// Example: with interval 500 and three queued messages, they are sent at about 500, 1000
		// and 1500 ms.
		while (port != null) {
			try {
				Thread.sleep(writeInterval);
			} catch (InterruptedException e) {
				if (!isOpened()) {
					return;
				}
			}
			if (messagePacketsToWrite.isEmpty()) {
				continue;
			}
			// Checked again because close() may have run during the sleep.
			if (port == null) {
				break;
			}
			try {
				// Removed before writing, so a message whose write fails is dropped and not
				// retried.
				byte[] commandBytes = messagePacketsToWrite.remove(0);

				if (this.out == null) {
					openOutputstream();
				}
				if (debug) {
					debug(" output bytes "+new String(commandBytes));
				}
				out.write(commandBytes);
				out.flush();
			} catch (Exception ex) {
				// Errors are only logged, and the loop goes on to the next message.
				debug("write::".concat(String.valueOf(ex)));
			}
		}
	}

	/**
	 * 判断当前端口是否开启
	 * 
	 * @throws IllegalStateException
	 */
	private void checkState() throws IllegalStateException {
		if (!isOpened()) {
			throw new IllegalStateException("port closed");
		}
	}

	/*
	 * @see com.solrinix.comm.PortComm#isOpened()
	 */
	public boolean isOpened() {
		if (this.port != null) {
			return true;
		}
		return false;
	}

	/**
	 * 串口有新消息时被调用
	 */
	private void notifyAvailable() {
		int available = 0;
		try {
			// An IOException leaves available at 0, so the event is ignored.
			available = in.available();
		} catch (IOException e) {
		}
		if (available <= 0) {
			return;
		}

		// Stamped before framing; CheckLinkStatusTask compares against this time to detect
		// silence.
		latestRcvTime = System.currentTimeMillis();
		try {
			// Framing modes are tried in a fixed priority: packet size, then terminator, then
			// delay, and otherwise everything available is delivered as one message.
			if (packetSize > 0) {
				readDataByFixedLength(available);
			} else if (terminalBytes != null) {
				readDataAgainstTerminal();
			} else if (delayToRead > 0) {
				readDataAfterDelay();
			} else {
				// 尽可能多的读取全部
				ensureBufferSize(available);
				int readed = in.read(rcvBuffer, 0, available);
				if (readed > 0) {
					handleMessage(rcvBuffer, 0, readed);
				}
			}
		} catch (Throwable ex) {
			// Any failure, including one from a handler, is printed here so the event thread keeps
			// running.
			ex.printStackTrace();
		}
	}

	/**
	 * 用于{@link #packetSize}不为0的情况，固定长度部分，所得数据可能为固定长度的倍数
	 * 
	 * @param available
	 * @throws IOException
	 */
	private void readDataByFixedLength(int available) throws IOException {
		int packetSize = this.packetSize;
		// Only whole packets are read, and the remainder stays in the stream for the next event.
		// Example: available 10 and packetSize 4 give 2 packets, so 8 bytes are read and 2 are
		// left.
		int pckts = available / packetSize;
		int prepareToRead = pckts * packetSize;
		ensureBufferSize(prepareToRead);
		byte[] rcvBuffer = this.rcvBuffer;
		int readed = in.read(rcvBuffer, 0, prepareToRead);
		// A short read lowers the packet count, and a trailing partial packet is not delivered.
		if (readed != prepareToRead) {
			pckts = readed / packetSize;
		}
		try {
			for (int i = 0; i < pckts;) {
				handleMessage(rcvBuffer, (i++) * packetSize, packetSize);
			}
		} catch (InvalidMessageException e) {
			// A rejected packet resets the link by closing and reopening the port; cntDiscard is
			// not used in this mode.
			close();
			open();
		}
	}

	/**
	 * 这个方法用于{@link #terminalBytes}不为空的情况，搜索所有字节直到发现终结字节
	 * 
	 * @throws IOException
	 */
	private void readDataAgainstTerminal() throws IOException {
		// The search starts terminalBytes.length-1 bytes before the old end, so a terminator split
		// across two events is still found. Example: with 5 stored bytes and a 2-byte terminator,
		// the search starts at index 4.
		int startIndex = Math.max(cntStoredBytes - terminalBytes.length + 1, 0);
		int available = in.available();
		ensureBufferSize(cntStoredBytes + available);
		byte[] rcvBuffer = this.rcvBuffer;
		// New bytes are appended after the bytes kept from earlier events.
		cntStoredBytes += in.read(rcvBuffer, cntStoredBytes, available);
		try {
			// Example with terminator {13,10} and stored bytes a b 13 10 c: the match is at index
			// 2, "ab" goes to the handlers, and 1 byte remains, so c moves to index 0 and waits
			// for more data.
			for (int index; (index = indexOfFirstByte(rcvBuffer, startIndex,
					cntStoredBytes, terminalBytes)) >= 0;) {
				// 命中，结束字节之前的区域是有效数据
				if (index > 0) {
					// 不是头字节，该区域是有效数据，交给监听处理
					handleMessage(rcvBuffer, 0, index);
				}

				// 循环出来后cntStoredBytes可能为0，
				cntStoredBytes -= index + terminalBytes.length;

				// When nothing follows the terminator, no compaction is needed.
				if (cntStoredBytes <= 0) {
					break;
				}

				// 还有数据，移动剩余数据到头
				System.arraycopy(rcvBuffer, index + terminalBytes.length,
						rcvBuffer, 0, cntStoredBytes);

				// 剩余数据从头重新检测
				startIndex = 0;
			}
		} catch (InvalidMessageException e) {
			// The unfinished frame is dropped. Then cntDiscard more bytes are read away, or
			// everything available when cntDiscard is zero or less, and errors in this cleanup are
			// ignored.
			cntStoredBytes = 0;
			try {
				int cntDiscard = e.cntDiscard;
				if (cntDiscard <= 0) {
					cntDiscard = in.available();
				}
				ensureBufferSize(cntDiscard);
				in.read(this.rcvBuffer, 0, cntDiscard);
			} catch (Exception ig) {
			}
		}
	}

	/**
	 * 用于{@link #packetSize}为0及{@link #terminalBytes}为空，但是{@link #delayToRead}不为0的情况
	 * ，
	 * 
	 * @throws IOException
	 */
	private void readDataAfterDelay() throws IOException {
		try {
			// Sleeps on the event thread so that more bytes of the same message can arrive before
			// the read.
			Thread.sleep(delayToRead);
		} catch (InterruptedException ignore) {
		}
		int available = in.available();
		ensureBufferSize(available);
		byte[] rcvBuffer = this.rcvBuffer;
		// Everything available after the delay is handed on as one message.
		int readed = in.read(rcvBuffer, 0, available);
		try {
			handleMessage(rcvBuffer, 0, readed);
		} catch (InvalidMessageException e) {
			// Discarding works as in terminator mode: cntDiscard bytes, or everything available
			// when it is not positive.
			try {
				int cntDiscard = e.cntDiscard;
				if (cntDiscard <= 0) {
					cntDiscard = in.available();
				}
				ensureBufferSize(cntDiscard);
				in.read(this.rcvBuffer, 0, cntDiscard);
			} catch (Exception ig) {
			}
		}
	}

	/**
	 * 搜索第一个满足searchedBytes的位置，未找到时返回-1
	 * 
	 * @param bytesStore
	 * @param startIndex
	 * @param lastIndex
	 * @param searchedBytes
	 * @return
	 */
	private static int indexOfFirstByte(byte[] bytesStore, int startIndex,
			int lastIndex, byte[] searchedBytes) {
		// A match must start at or before lastIndex minus the pattern length, so it lies fully
		// inside [startIndex, lastIndex).
		int endIndex = lastIndex - searchedBytes.length;
		if (endIndex >= bytesStore.length || startIndex > endIndex) {
			return -1;
		}
		byte firstByte = searchedBytes[0];
		// Skips ahead to the next occurrence of the pattern's first byte.
		while (startIndex <= endIndex && bytesStore[startIndex] != firstByte) {
			++startIndex;
		}
		if (startIndex > endIndex) {
			return -1;
		}
		int j = startIndex + 1;
		// On a mismatch the search recurses from one past the candidate, so each false first-byte
		// hit adds one call level.
		for (int k = 1; k < searchedBytes.length && j < bytesStore.length;) {
			if (bytesStore[j++] != searchedBytes[k++]) {
				return indexOfFirstByte(bytesStore, startIndex + 1, lastIndex,
						searchedBytes);
			}
		}
		return startIndex;
	}

	private void debug(Object e) {
		if (debug) {
			// Messages are prefixed with the port name; a logger, when set, receives them at level
			// 3.
			String msg = getName().concat(String.valueOf(e));
			if (logger == null) {
				System.err.println(msg);
			} else{
				logger.log(msg, 3);
			}
		}
	}

	/**
	 * 传输固定报文大小，若是0则不使用，方法是调用{@link #notifyAvailable()}来处理
	 * 
	 * @param size
	 */
	private void setPacketSize(int size) {
		// Zero means no fixed length; negative sizes are rejected.
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		int old = packetSize;
		packetSize = size;
		// The driver threshold is set only while open and only when the size changes; setPort
		// re-applies it on open.
		if (this.port != null && old != size) {
			configPortWithPacketSize();
		}
	}

	/**
	 * 获取当前port名称
	 */
	public String getName() {
		return portName;
	}

	private void handleMessage(byte[] bytes, int begin, int length) {
		// Calls handlers from the last added to the first. An exception from one handler skips the
		// rest and propagates to the reader, which is how InvalidMessageException reaches it.
		for (int i = handlers.size() - 1; i >= 0; i--) {
			((MessageHandler) handlers.get(i)).handleMessage(this, bytes,
					begin, length);
		}
	}

	/*
	 * 向串口添加监听，有信息到来时按添加的逆序通知所有监听
	 * 
	 * @see com.solrinix.comm.PortComm#addMessageHandler(com.solrinix.comm.MessageHandler)
	 */

	public void addMessageHandler(MessageHandler handler) {
		// Duplicates are kept, and each copy is called for every message.
		handlers.add(handler);
	}

	/*
	 * 移除串口监听器 !
	 * 
	 * @see
	 * com.solrinix.comm.PortComm#removeMessageHandler(com.solrinix.comm.MessageHandler
	 * )
	 */

	public void removeMessageHandler(MessageHandler handler) {
		// Removes every entry equal to handler; the index advances only when nothing was removed
		// at that position.
		for (int i = 0; i < handlers.size();) {
			if (handler.equals(handlers.get(i))) {
				handlers.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * 移除所有串口监听器
	 */

	public void removeAllHandlers() {
		handlers.clear();
	}

	/**
	 * 获取传输时报文结束标志
	 * 
	 * @return
	 */
	public byte[] getTerminalBytes() {
		return terminalBytes;
	}

	/**
	 * 获取当前写指令的时间间隔(毫秒)
	 * 
	 * @return
	 */
	public int getWriteInterval() {
		return writeInterval;
	}

	/*
	 * 
	 * @see com.solrinix.comm.PortComm#setWriteInterval(int)
	 */
	
	public void setWriteInterval(int interval) {
		// Values below 1 ms are rejected; a new value takes effect at the writer's next sleep.
		if (interval < 1) {
			throw new IllegalArgumentException();
		}
		writeInterval = interval;
	}

	/**
	 * 配置port的配置串口的参数，包括波特率、数据位、停止位和校验，即{@link #port}的配置参数。
	 */
	
	public void setParameter(String parameterStr)
			throws IllegalArgumentException {
		// SerialPortUtil parses the string, and the result is stored and applied as in
		// setSerialPortParams.
		setSerialPortParams(SerialPortUtil.configFromString(parameterStr));
	}

	/**
	 * 配置port的配置串口的参数，包括波特率、数据位、停止位和校验，即{@link #port}的配置参数。
	 * 
	 * @param portParams
	 *            配置参数
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
	public void setSerialPortParams(SerialPortParam portParams)
			throws IllegalArgumentException, IllegalStateException {
		// Stored even while closed, so setPort can apply it on the next open.
		this.portParams = portParams;
		if (port != null) {
			try {
				getPort().setSerialPortParams(portParams.getBaudRate(),
						portParams.getDataBits(), portParams.getStopBits(),
						portParams.getParity());
			} catch (UnsupportedCommOperationException ex) {
				// An unsupported setting surfaces as IllegalArgumentException, but the parameters
				// stay stored.
				throw new IllegalArgumentException(ex.getMessage());
			}
		}
		// Framing state is reset before parsing, so only the settings given in this call's method
		// parameters stay active.
		delayToRead = 0;
		terminalBytes = null;
		setPacketSize(0);
		String paramDetail = portParams.getMethodParam();
		if (paramDetail == null) {
			return;
		}
		Object receiveMethod = portParams.getReceiveMethod();

		String nextArg, name, value;
		// Method parameters are semicolon-separated name=value tokens, and a token without '='
		// gets an empty name and the whole token as its value. Example: "writeInterval=200;4" in
		// fixed-length mode sets the interval to 200 and packetSize to 4.
		StringTokenizer st = new StringTokenizer(paramDetail, ";");
		int indexSep;
		while (st.hasMoreTokens()) {
			nextArg = st.nextToken();
			indexSep = nextArg.indexOf('=');
			name = indexSep > 0 ? nextArg.substring(0, indexSep) : "";
			value = indexSep > 0 ? nextArg.substring(1 + indexSep) : nextArg;

			if (name.equals("debug")) {
				// Any value ending in "false" turns debug off; anything else turns it on.
				debug = !value.endsWith("false");
				continue;
			}

			if (name.equals("checkRcvStopDelay")) {
				setCheckRcvStopDelay(Integer.parseInt(value));
				continue;
			}

			if (name.equals("writeInterval")) {
				setWriteInterval(Integer.parseInt(value));
				continue;
			}

			// Tokens with any other name set the current receive method's value, and a later token
			// replaces an earlier one.
			if (receiveMethod.equals(SerialPortParam.METHOD_FIX_LENGTH)) {
				setPacketSize(Integer.parseInt(value));
				continue;
			}

			if (receiveMethod.equals(SerialPortParam.METHOD_FIX_TERMINAL)) {
				// Terminator bytes are '+'-separated decimal values in -128..127. Example: "13+10"
				// gives {13, 10}.
				StringTokenizer st2 = new StringTokenizer(value, "+");
				terminalBytes = new byte[st2.countTokens()];
				int i = 0;
				while (st2.hasMoreTokens()) {
					String x = st2.nextToken();
					terminalBytes[i++] = Byte.parseByte(x, 10);
				}
				continue;
			}

			if (receiveMethod.equals(SerialPortParam.METHOD_FIX_DURATION)) {
				delayToRead = Integer.parseInt(value);
			}
		}
	}

	/**
	 * 将当前串口的参数保存到指定的参数对象
	 * 
	 * @param pportParam
	 */
	public void storeDefaultPortParam(SerialPortParam pportParam) {
		// Requires an open port, else IllegalStateException; the values are read from the driver.
		checkState();
		pportParam.setBaudRate(port.getBaudRate());
		pportParam.setDataBits(port.getDataBits());
		pportParam.setStopBits(port.getStopBits());
		pportParam.setParity(port.getParity());
	}

	/**
	 * Grows to exactly minSize and keeps the old contents, which terminator mode needs for its
	 * stored bytes; the buffer never shrinks.
	 */
	private synchronized void ensureBufferSize(int minSize) {
		byte[] rcvBuffer = this.rcvBuffer;
		if (rcvBuffer.length < minSize) {
			byte[] newBuffer = new byte[minSize];
			System.arraycopy(rcvBuffer, 0, newBuffer, 0, rcvBuffer.length);
			this.rcvBuffer = newBuffer;
		}
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getDelayToRead() {
		return delayToRead;
	}

	/**
	 * 定时检测接收是否中断，超时则以空消息通知监听
	 * 
	 */
	class CheckLinkStatusTask extends TimerTask {

		@Override
		public void run() {
			// latestRcvTime starts at 0, so the first tick fires if nothing has arrived yet, and
			// it fires again every interval while the line stays silent.
			if (System.currentTimeMillis() - latestRcvTime > checkRcvStopDelay) {
				try {
					// A null array with length 0 is the silence signal that handlers receive.
					handleMessage(null, 0, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/*
	 * 设置检测接收中断的时间间隔(毫秒)，0表示不检测
	 * 
	 * @see
	 * com.solrinix.comm.PortComm#setCheckRcvStopDelay(int)
	 */
	
	public void setCheckRcvStopDelay(int interval) {
		if (interval < 0) {
			throw new IllegalArgumentException();
		}
		// Any running check is cancelled first, so changing the interval never leaves two timers.
		if (checkStopTimer != null) {
			checkStopTimer.cancel();
			checkStopTimer = null;
		}
		// While closed, only the value is stored, and setPort starts the timer on the next open.
		if (interval > 0 && this.isOpened()) {
			checkStopTimer = new Timer();
			checkStopTimer.schedule(new CheckLinkStatusTask(), interval,
					interval);
		}
		checkRcvStopDelay = interval;
	}

	/**
	 * @return
	 */
	public int getCheckRcvStopDelay() {
		return checkRcvStopDelay;
	}

	/*
	 * 设置debug开关，默认开启
	 * 
	 * @see com.solrinix.comm.PortComm#setDebug(int)
	 */
	
	public void setDebug(int debug) {
		// Any positive value enables debug output; zero or a negative value disables it.
		this.debug=debug>0;
	}
	
	/*
	 * 返回当前debug开关状态
	 * 
	 * @see com.solrinix.comm.PortComm#getDebug()
	 */
	
	public int getDebug() {
		return debug?1:0;
	}

	/*
	 * 设置用户日志处理器
	 * 
	 * @see com.solrinix.comm.PortComm#setLogWriter(com.solrinix.log.LogWriter)
	 */
	
	public void setLogWriter(LogWriter logWriter){
		this.logger=logWriter;
	}

	/*
	 * 修改串口参数并重新打开串口通讯
	 * 
	 * @see com.solrinix.comm.PortComm#restart(java.lang.String)
	 */
	
	public void restart(String name) {
		// name is a parameter string for setParameter, not a port name. A parse failure is
		// ignored, and an open port is still reopened.
		boolean isOpen=this.isOpened();
		try {
			setParameter(name);
		} catch (IllegalArgumentException e) {
		}
		if(isOpen)
		{
			// Reopening makes setPort apply the parameters to the new port handle.
			close();
			open();
		}
	}
	
	
}
