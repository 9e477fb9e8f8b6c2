/*
 * Maintains a TCP client link to a remote PC that exchanges byte frames delimited by STX and ETX.
 * One read thread and, optionally, one write thread share a socket obtained through the
 * synchronized openSocket. Callers queue frames with sendMessage. The write thread sends the queue
 * head, marks it as the packet awaiting a reply, resends it up to its resend count, and sends a
 * heartbeat frame when nothing has been received for a while. The read thread reassembles bytes
 * into frames, clears the awaiting packet when a frame with matching command bytes arrives, passes
 * every frame to the registered MessageHandlers, and queues a result reply at the head for certain
 * command letters. The threads coordinate through the queue's monitor, ackLock and readLock; open
 * must precede sending, and close stops both threads, closes the socket and empties the queue.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.log.LogWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Socket options, the logger, and whether a write thread exists are all fixed when open or
 * openSocket runs, so changeConnectionString and restart close and reopen an open link to apply
 * new values.
 */
public final class QintianSocketComm implements PortComm {
    /**
     * IP端口
     */
    private int remotePcPort = 7000;
    /**
     * IP地址
     */
    private String host;
    /**
     * Socket shared by both threads; openSocket creates it and keeps returning it while connected,
     * and close closes and clears it.
     */
    private Socket socketConnectPc;
    /**
     * Set by open and cleared by close; handleMessage calls handlers only while it is true, and
     * sendMessage refuses frames while it is false.
     */
    volatile boolean opened;

    /**
     * 读线程
     */
    private Thread readThread;
    /**
     * 写线程
     */
    private Thread writeThread;
    //-------------缓冲区参数------------------------------

    private final int rcvBufferSize = 8092;
    //------------以下为带缺省取值的可调配置参数------------
    /**
     * 写线程等待新报文的毫秒数；该参数复用于读线程的等待毫秒数
     */
    private int writeInterval = 1000;
    /**
     * 空闲多少毫秒后发送心跳，也用于计算等待应答的时长
     */
    private final int heartbeatInterval = 15000;
    /**
     * Milliseconds used for three things: the socket read timeout; the connect timeout, raised to
     * at least 10000; and, times five with a 10000 floor, the back-off after a no-route error.
     * With the default 20000, a silent link raises a read timeout every 20 seconds.
     */
    private int checkRcvStopDelay = 20000;

    /**
     * Receives every frame and every error code; addMessageHandler accepts more than one handler
     * but logs when it does.
     */
    private final List<MessageHandler> handlers = new ArrayList<MessageHandler>(1);
    /**
     * 0 silences most thread logging, 1 logs errors, 2 adds sent and received frames, and above 2
     * adds heartbeats and buffer details; open also passes it to the LogWriter as its level.
     */
    private int debugLevel = 1;
    /**
     * 待发送报文队列。当writeInterval=0时不启动写线程
     * <li>列表中若有报文则发送表头的，否则空闲时发心跳
     * <li>本地生成的应答报文加入时置于表头
     * <li>若列表中已存在内容相同的报文则不再加入
     */
    private final List<MessageBytes> messagePacketsToWrite = Collections.synchronizedList(
            new LinkedList<MessageBytes>());
    /**
     * Counter shared by all instances; each constructor takes the incremented value as its
     * instanceIndex.
     */
    private static int cntInstrances = 0;
    /**
     * Creation order starting at 1, used only to stagger the start of each read thread.
     */
    private final int instanceIndex;
    private LogWriter logger;

    /**
     * 已发送但尚未应答的报文
     */
    MessageBytes 待设备PC应答的包 = null;

    /**
     * 通讯端名称
     */
    private String pcName;

    /**
     * The read thread splits the incoming stream on these two values, and every built frame starts
     * and ends with them.
     */
    static final int STX = 2, ETX = 3;

    /**
     * 报文模板：
     * 第1个字节为STX(0x02)，最后1个字节为ETX(0x03)
     * 第2-4个字节为命令，第5-8个字节为通讯端名称，第9-17个字节为其他内容
     */
    private static final byte[] FIXED = {STX, 'W', 'A', 'L', '?', '?', '?', '?',
            '0', '0', '0', '0', '0', '0', '0', '0', '0', ETX};

    /**
     * Per-instance copy of FIXED with the communication name already written at bytes 4 to 7, used
     * by the three-argument createCommandBytes and rebuilt whenever that name changes.
     */
    private byte[] template;

    /**
     * 心跳包报文，随host或pcName生成
     */
    private MessageBytes heartbeatPacket;
    /**
     * 缺省重发次数
     */
    private int resendTimes = 3;
    /**
     * 最近一次收发数据的时间，用于判断是否需要发心跳
     */
    private transient long 最近收发数据时间 = 0;
    /** 对象锁，用于在收到应答后立即通知写线程 */
    private final Object ackLock = new Object();
    /** 对象锁，用于在成功发送后立即通知读线程 */
    private final Object readLock = new Object();

    /**
     * When set, open creates a new LogWriter writing into this directory, and close stops it.
     */
    private File logFileDir;

    /**
     * Parsing also builds the heartbeat and the template from the host; IOException is ignored,
     * while a non-numeric port surfaces as NumberFormatException from Integer.parseInt.
     */
    public QintianSocketComm(String connectionString) {
        try {
            changeConnectionString(connectionString);
        } catch (IOException ignored) {}
        // Example: the third instance created gets 3, and its read thread waits 300 ms before
        // connecting.
        instanceIndex = ++cntInstrances;
    }

    /**
     * 更改连接串，制式为"host:port"。若pcName未单独设置过，则随host一起改
     *
     * @param connectionString 连接串
     * @throws IOException 连接串改变时的异常
     */
    public void changeConnectionString(String connectionString) throws IOException {
        // Keeps the old host so the check below can tell whether pcName was still following it.
        // Example with pcName never set: "hostA:7001" sets host "hostA", port 7001 and pcName
        // "hostA"; "hostB:" then changes only the host and keeps port 7001; "hostC" without a
        // colon changes only the host; an empty string changes nothing.
        String prevHost = host;

        int i = connectionString.indexOf(':');
        if (i >= 0) {
            host = connectionString.substring(0, i);
            String port = connectionString.substring(i + 1);
            if (port.length() > 0) {
                remotePcPort = Integer.parseInt(port);
            }
        } else {
            if (connectionString.length() > 0) {
                host = connectionString;
            }
        }
        // Compared by reference: true at first, when both are null, and afterwards only while
        // pcName is the very String object assigned from host here.
        if (pcName == prevHost) {
            pcName = host;
        }
        // The heartbeat and the template are rebuilt from host while pcName follows it; the name
        // is cut to the 4 name bytes. A pcName set by setParameter keeps its own.
        byte[] b = this.host.getBytes();
        // Host bytes are taken in the platform default charset, and writeBytes pads a name shorter
        // than four bytes with spaces.
        if (pcName == host) {
            heartbeatPacket = new MessageBytes(createCommandBytes(null, b, null, null));
            template = createCommandBytes(null, b, null, null);
        }

        // close and open restart both threads, which then reach the new host and port through
        // openSocket.
        if (isOpened()) {//已连接时按新连接串重新打开
            synchronized (this) {
                if (socketConnectPc != null) {//再次判断，防止并发
                    close();
                    open();
                }
            }
        }
    }

    /**
     * Applies name=value settings separated by commas or whitespace, in order, for example
     * "debug=2,writeInterval=500,resendTimes=1". Unknown names are ignored, and a bad debug value
     * is skipped. Any other failure, such as a non-numeric resendTimes or a negative interval, is
     * logged and rethrown as IllegalArgumentException carrying the whole string, with earlier
     * tokens already applied.
     */
    public void setParameter(String arguments) throws IllegalArgumentException {
        StringTokenizer item = new StringTokenizer(arguments, ", \r\n\t\f");
        try {
            while (item.hasMoreTokens()) {
                String s = item.nextToken();
                int i = s.indexOf('=');
                // A token with no '=', or with '=' as its first character, gets an empty name and
                // so matches no setting.
                String name = i > 0 ? s.substring(0, i) : "";
                String value = i > 0 ? s.substring(i + 1) : s;

                if (name.equals("debug")) {
                    try {
                        // Any value ending in "false" gives 0, exactly "true" gives 1, and
                        // anything else is parsed as an integer, so "debug=3" gives 3 while
                        // "debug=yes" is skipped by the continue. Unlike setDebug, this does not
                        // change an existing logger's level.
                        debugLevel = value.endsWith("false")
                                ? 0 :
                                    "true".equals(value)
                                    ? 1
                                    : Integer.parseInt(value);
                    } catch (Exception e) {
                        continue;
                    }
                } else if (name.equals("checkRcvStopDelay")) {
                    setCheckRcvStopDelay(Integer.parseInt(value));
                } else if (name.equals("writeInterval")) {
                    setWriteInterval(Integer.parseInt(value));
                } else if (name.equals("pcName")) {
                    // The new heartbeat copies the current resendTimes, because MessageBytes reads
                    // it at construction; a resendTimes token must therefore come before pcName to
                    // affect the heartbeat.
                    pcName = value;
                    byte[] b = value.getBytes();
                    heartbeatPacket = new MessageBytes(createCommandBytes(null, b, null, null));
                    template = createCommandBytes(null, b, null, null);
                } else if (name.equals("resendTimes")) {
                    // Affects only frames built afterwards, since each MessageBytes keeps its own
                    // copy; with 0, frames are sent once and never awaited.
                    resendTimes = Integer.parseInt(value);
                } else if (name.equals("logDir")) {
                    // The directory is created at once if absent, but the logger that writes into
                    // it is only created by the next open.
                    File logFileDir = new File(value);
                    if (!logFileDir.exists()) {
                        logFileDir.mkdirs();
                    }
                    this.logFileDir = logFileDir;
                }
            }
        } catch (Exception e) {
            debug("setParameter", e);/* 记录到日志 */
            throw new IllegalArgumentException(arguments);
        }
    }

    /**
     * 打开socket，已连接时直接返回现有的
     *
     * @return Socket
     */
    private synchronized Socket openSocket(boolean reconnect) throws IOException {
        // Both threads call this under the instance lock, so whichever comes first connects and
        // the other receives the same socket while it is connected and not closed.
        if (host == null || host.length() == 0) {
            throw new IOException();
        }
        Socket socket = socketConnectPc;
        if (socket != null) {
            if (socket.isConnected() && !socket.isClosed()) {  /* Already connected */
                return socket;
            }
        }

        // The field is assigned before connect, so a failed connect leaves an unconnected socket
        // stored; the next call sees isConnected false and replaces it.
        socketConnectPc = socket = new Socket();
        // Read timeout equals checkRcvStopDelay; per the socket API, 0 makes reads block without a
        // time limit.
        socket.setSoTimeout(checkRcvStopDelay);
        socket.setReceiveBufferSize(rcvBufferSize);
        socket.setKeepAlive(true);
        socket.setPerformancePreferences(1, 2, 0);//延时优先
        socket.setTrafficClass(0x14);
        // With linger enabled at one second, close waits up to one second for unsent data.
        socket.setSoLinger(true, 1);
        socket.setTcpNoDelay(true);/*无延迟*/

        // The connect timeout is never below 10 seconds: the default 20000 is used as is, while
        // 3000 would be raised to 10000.
        int sot = checkRcvStopDelay;
        if (sot < 10000) {
            sot = 10000;
        }

        socket.connect(new InetSocketAddress(host, remotePcPort), sot);
        return socket;
    }

    /**
     * Idempotent under the instance lock. The read thread always starts; the write thread starts
     * only when writeInterval is above 0, and otherwise nothing is sent and the reader never waits
     * on readLock.
     */
    public synchronized void open() {
        if (opened) {
            if (debugLevel > 1) {
                debug("opened", this);
            }
            return;
        }
        opened = true;
        if (logFileDir != null) {
            if (logger != null) {
                logger.stop();
            }
            // Replaces any earlier logger, which is stopped just above; the file pattern uses
            // pcName as it is at open time.
            LogWriter logger = new LogWriter(host, logFileDir, pcName + "_{yyMMdd}.log");
            logger.setLogLevel(debugLevel);
            this.logger = logger;
        }
        (readThread = new ReadThread()).start();
        if (writeInterval > 0) {/*0表示不发送*/
            (writeThread = new WriteThread()).start();
        }
    }

    /**
     * Reader loop: connect through openSocket, briefly wait for a send, read into a growing
     * buffer, and once the buffered bytes end in ETX, split them into frames and dispatch each
     * one. Errors are reported to handlers as handleMessage(null, 0, code): 1 for no route, 2 for
     * connect timeout, 3 for any other open failure, 4 for a read failure. Codes 7 and 8 are
     * recorded but not reported.
     */
    class ReadThread extends Thread {
        /**
         * Cleared by interrupt so that the loop and its error handlers exit instead of retrying.
         */
        boolean valid = true;
        /**
         * 上次读取异常的分类代号
         */
        int lastErrorType = 0;

        /**
         * Clears valid before interrupting, so an exception caused by the interrupt, or by close
         * closing the socket, ends the loop instead of triggering a reconnect.
         */
        public void interrupt() {
            this.valid = false;
            super.interrupt();
        }

        ReadThread() {
            super("QintianSocketComm.read @" + pcName);
            setDaemon(true);
        }

        public void run() {
            try {
                // Staggered start: instance 2 waits 200 ms, instance 10 waits 1000 ms, and
                // instance 11 or later waits 2000 ms, while the first starts at once; an interrupt
                // during the wait ends the thread.
                if (instanceIndex > 1) {
                    Thread.sleep((instanceIndex <= 10) ? instanceIndex * 100 : 2000);
                }
            } catch (InterruptedException ignored) {
                return;
            }
            // Local buffer that starts at rcvBufferSize bytes; start counts the bytes kept from
            // earlier reads, and the next read appends after them.
            byte[] data = new byte[rcvBufferSize];
            int start = 0;
            Socket socket = null;
            InputStream is = null;
            // Counts consecutive read failures and is reset by a successful read.
            int cntReset = 0;/*连续读取异常次数*/
            for (; valid; ) {
                int debug = debugLevel;
                int cntReaded;
                try {
                    // Only isConnected is checked here, so a socket closed by close is noticed
                    // when its next read fails.
                    if (socket == null || !socket.isConnected()) {
                        try {
                            is = null;
                            // If getInputStream fails after a successful connect, is stays null
                            // and the socket is kept; the stream is fetched again further down.
                            socket = openSocket(true);
                            is = socket.getInputStream();
                            start = 0;
                        } catch (NoRouteToHostException e) {
                            if (debug > 0) if (debug > 1) {
                                QintianSocketComm.this.debug("connect 1", e, this);
                            } else {
                                QintianSocketComm.this.debug("connect 1 " + e.toString(), this);
                            }
                            if (lastErrorType != 1) {
                                lastErrorType = 1;
                                /*同类异常只通知一次*/
                                handleMessage(null, 0, lastErrorType);
                            }
                            // Back-off of five read timeouts with a 10-second floor: 100000 ms
                            // with the default 20000, and 10000 ms when checkRcvStopDelay is 0.
                            Thread.sleep(Math.max(5 * checkRcvStopDelay, 10000));
                            continue;
                        } catch (SocketTimeoutException e) {
                            if (debug > 0) if (debug > 1) {
                                QintianSocketComm.this.debug("connect 2", e, this);
                            } else {
                                QintianSocketComm.this.debug("connect 2 " + e.toString(), this);
                            }
                            if (lastErrorType != 2) {
                                lastErrorType = 2;
                                handleMessage(null, 0, lastErrorType);
                            }
                            // No pause here, because the connect itself already waited at least 10
                            // seconds.
                            continue;
                        } catch (Exception e) {
                            if (!valid) {/*响应interrupt*/
                                break;
                            }
                            QintianSocketComm.this.debug("open 3", e, this);
                            if (lastErrorType != 3) {
                                lastErrorType = 3;
                                try {
                                    handleMessage(null, 0, lastErrorType);
                                } catch (Exception ignored1) {
                                }
                            }
                            // Short pause so that repeated open failures do not spin the loop.
                            if (valid) {
                                Thread.sleep(500);
                            }
                            continue;
                        }
                    }

                    // The wait is bounded by writeInterval, after which the read below runs
                    // anyway; while a packet awaits a reply, the wait is skipped and the reader
                    // goes straight to reading.
                    if (待设备PC应答的包 == null && writeInterval > 0) {//无待应答报文时，等待写线程发送后通知
                        synchronized (readLock) {
                            try {
                                readLock.wait(writeInterval);
                            } catch (Exception e) {
                                QintianSocketComm.this.debug("readLock.wait", e);
                                if (!valid)
                                    break;
                            }
                        }
                    }

                    // Reached when an earlier getInputStream failed on a socket that is still
                    // connected.
                    if (is == null) {
                        is = socket.getInputStream();
                        if (debug > 2)
                            QintianSocketComm.this.debug("重新获取输入流，此时start=" + start, this);
                    }
                    int off = 0, len = data.length;
                    if (start > 0) {
                        // Doubling example: once the initial 8092-byte buffer is full (start
                        // 8092), the next read goes into a 16184-byte copy. Once start reaches
                        // 10485760 bytes, the partial data is dropped and reading restarts at
                        // index 0.
                        if (len <= start) {/*不够则扩，最大10M*/
                            if (start < 10485760) {
                                byte[] t = new byte[len << 1];
                                System.arraycopy(data, 0, t, 0, start);
                                data = t;
                            } else {
                                QintianSocketComm.this.debug("Buffer is full", null, socket);
                                start = 0;
                            }
                        }
                        off = start;
                        len -= start;
                    }
                    // Reads into the free tail after the kept bytes and blocks up to the read
                    // timeout, whose SocketTimeoutException is handled as an IOException below.
                    cntReaded = is.read(data, off, len);
                    // A return of -1 means the peer closed, so the socket is closed and nulled for
                    // a reconnect on the next pass; a return of 0 simply retries.
                    if (cntReaded <= 0) {
                        if (debug > 2)
                            QintianSocketComm.this.debug("cntReaded=" + cntReaded, this);
                        if (cntReaded < 0) {//连接已断开
                            if (debug > 2)
                                QintianSocketComm.this.debug("cntReaded < 0", this);
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                            }
                            socket = null;
                        }
                        continue;
                    }
                    // The only place that records activity, so the write thread's heartbeat timing
                    // depends on when data was last received.
                    最近收发数据时间 = System.currentTimeMillis();
                    // After one or more counted read failures, a successful read clears both the
                    // count and the last error kind, so the next failure of any kind is reported
                    // again.
                    if (cntReset > 0) {
                        cntReset = 0;
                        lastErrorType = 0;
                    }
                } catch (IOException e) {
                    if (!valid) {/*响应interrupt*/
                        break;
                    } else {
                        cntReset++;/*连续几次异常则断开*/
                        if (lastErrorType != 4) {
                            lastErrorType = 4;
                            try {
                                handleMessage(null, 0, lastErrorType);
                            } catch (Exception ignored1) {
                            }
                        }
                    }
                    if (debug > 0) {
                        QintianSocketComm.this.debug("Read 4", e, this);
                    }
                    // A read timeout on a quiet link also counts: with defaults, five consecutive
                    // 20-second timeouts, about 100 seconds of silence, close the socket for a
                    // reconnect. A closed socket, or a checkRcvStopDelay above 60000, closes it
                    // after the first failure.
                    if (cntReset >= 5 || socket.isClosed() || checkRcvStopDelay > 60000) {
                        if (cntReset > 5) {
                            QintianSocketComm.this.debug("重连后，连续" + cntReset + "次读取异常", this);
                        }
                        cntReset = 0;
                        try {
                            socket.close();
                        } catch (Exception ignored1) {
                        }
                        socket = null;
                    }
                    continue;
                } catch (InterruptedException e) {
                    if (valid) {
                        QintianSocketComm.this.debug("read 7", e, this);
                    }
                    // An interrupt during a sleep or wait ends the thread, whether or not close
                    // requested it.
                    lastErrorType = 7;
                    break;
                } catch (Throwable e) {//防线程退出
                    if (!valid) {
                        break;
                    }
                    if (debug > 0) {
                        QintianSocketComm.this.debug("read 8", e, this);
                    }
                    lastErrorType = 8;
                    continue;
                }

                // Total buffered bytes; for example, 10 kept bytes plus 8 newly read gives 18,
                // exactly one minimum frame.
                int end = start != 0 ? cntReaded + start : cntReaded;
                // FIXED.length is 18, the shortest frame considered; anything shorter is kept so
                // the next read appends to it.
                if (end < FIXED.length) {//不足一个最短报文，继续读取
                    start = end;
                    continue;
                }
                // Frames are parsed only when the last byte received is ETX; otherwise all bytes
                // are kept, even when complete frames precede a partial one.
                if (ETX != data[start + cntReaded - 1]) {//末尾不是ETX，继续读取
                    start += cntReaded;
                    continue;
                }

                // Everything from index 0 to end is parsed in this pass, so the next read writes
                // from the buffer head.
                if (start > 0) {
                    start = 0;
                }
                try {
                    // starter is the index just after the latest STX or ETX, and stays 0 until one
                    // is seen; cntFound counts dispatched frames.
                    int starter = 0;
                    int cntFound = 0;
                    // Local copy, so the match test uses one value for the whole batch; it is
                    // cleared when a reply consumes the awaited packet.
                    MessageBytes messagePacketOnHand = 待设备PC应答的包;
                    for (int i = 0; i < end; i++) {
                        if (data[i] == STX) {
                            starter = i + 1;
                        } else if (data[i] == ETX) {
                            // A frame is the bytes strictly between STX and ETX: with STX at 0 and
                            // ETX at 17, starter is 1, and handlers receive (data, 1, 16).
                            if (i > starter && starter > 0) {
                                char cmdType = (char) data[starter + 1];//报文第3个字节
                                char cmdName = (char) data[starter + 2];//报文第4个字节
                                // A frame counts as the reply when its bytes 2 and 3, counting STX
                                // as 0, equal bytes 2 and 3 of the awaited packet.
                                if (messagePacketOnHand == null
                                        || messagePacketOnHand.bytes[2] != cmdType
                                        || messagePacketOnHand.bytes[3] != cmdName) {
                                    if (debug > 1) {
                                        QintianSocketComm.this.debug("接收 "
                                                + new String(data, starter, i - starter), this);
                                    }
                                } else {
                                    if (debug > 1 && (debug > 2 || cmdType != 'A')) {
                                        QintianSocketComm.this.debug((最近收发数据时间 - messagePacketOnHand.发送时间)
                                                + " 毫秒内收到应答 " + new String(data, starter, i - starter), null);
                                    }
                                    // Notifying ackLock wakes the write thread, which can move to
                                    // the next frame at once; the awaited packet is cleared only
                                    // if it was still in the queue, but the notify happens either
                                    // way.
                                    synchronized (ackLock) {
                                        if (messagePacketsToWrite.remove(messagePacketOnHand)) {
                                            messagePacketOnHand = 待设备PC应答的包 = null;
                                        }/*收到应答的就移除*/
                                        ackLock.notifyAll();/*通知写线程*/
                                    }
                                }
                                if (valid) {
                                    // Frames whose byte 2 is 'D', 'O' or 'R', or whose byte 3 is
                                    // 'F', receive a result frame after the handlers run.
                                    boolean hasReply = cmdType == 'D'
                                            || cmdType == 'O'
                                            || cmdType == 'R'
                                            || cmdName == 'F';
                                    // Becomes false only when a handler throws; the stack trace
                                    // goes to standard error, and the reply then carries '0'
                                    // instead of '1'.
                                    boolean result = true;
                                    try {
                                        handleMessage(data, starter, i - starter);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        result = false;
                                    }
                                    if (hasReply) {//回复处理结果
                                        // The reply is 19 bytes: STX, 'W', the 15 received bytes
                                        // starting at frame byte 2, the result digit, and ETX.
                                        byte[] b = new byte[FIXED.length + 1];
                                        b[0] = FIXED[0];
                                        b[1] = (byte) 'W';
                                        System.arraycopy(data, starter + 1, b, 2, b.length - 4);
                                        b[b.length - 2] = (byte) (result ? '1' : '0');
                                        b[b.length - 1] = FIXED[FIXED.length - 1];
                                        // Placed at the head with resend count 0, so the write
                                        // thread sends it next, once, without waiting for an
                                        // acknowledgement; notify ends the writer's wait on the
                                        // queue.
                                        synchronized (messagePacketsToWrite) {
                                            messagePacketsToWrite.add(0, new MessageBytes(b,
                                                    0/*不需应答，所以发后直接丢弃*/));/*回复置于表头*/
                                            messagePacketsToWrite.notify();/*提醒写线程有事干*/
                                        }
                                        // Handling such a frame also ends the wait for the awaited
                                        // packet and wakes the writer; unlike the match above, it
                                        // does not remove that packet from the queue.
                                        if (messagePacketOnHand != null) {
                                            synchronized (ackLock) {
                                                messagePacketOnHand = 待设备PC应答的包 = null;
                                                ackLock.notifyAll();
                                            }
                                        }
                                    }
                                }
                                cntFound++;/*处理完的报文数量*/
                            }
                            // Reset after every ETX, so bytes between an ETX and the next STX
                            // belong to no frame.
                            starter = i + 1;
                        }
                    }
                    if (starter < end) {//末尾有未结束的报文，连同STX移到缓冲区开头
                        starter -= 1;
                        System.arraycopy(data, starter, data, 0, end - starter);
                        start = end - starter;
                        if (debug > 1) {
                            QintianSocketComm.this.debug("Read.second。下一批字节附加到" + (start) +
                                    "，此次读取字节" + new String(data, 0, end) + "，其中处理批数 " +
                                    cntFound, null, socket);
                        }
                    } else if (cntFound > 1 && debug > 1) {
                        QintianSocketComm.this.debug("一次处理的报文个数 " + cntFound,
                                socket);
                    }
                } catch (Throwable e) {
                    QintianSocketComm.this.debug("call handleMessage", e, this);
                }
            }

        }
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * 修改参数并重新打开连接（已连接时）
     *
     * @param name 参数串
     */
    public void restart(String name) {
        // A token rejected by setParameter is dropped silently, although tokens before it stay
        // applied; an open link is then closed and reopened under the instance lock so both
        // threads restart with the new values.
        try {
            setParameter(name);
        } catch (IllegalArgumentException e) {
        }
        synchronized (this) {
            if (opened) {
                close();
                open();
            }
        }
    }

    /**
     * The shared counter is lowered only when this was the newest instance, letting a later
     * instance reuse its index; the handler list is cleared and an open link closed, with every
     * error swallowed.
     */
    protected void finalize() {
        try {
            if (cntInstrances == instanceIndex) {
                cntInstrances--;
            }
            handlers.clear();
            super.finalize();
            if (opened) {
                close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Interrupts each live thread, which also clears its valid flag, and closes the shared socket
     * so a read blocked in the reader fails and that loop exits. The method itself is not
     * synchronized; open's callers in changeConnectionString and restart hold the instance lock
     * around close and open.
     */
    public void close() {
        Thread read = readThread;
        if (read != null) {
            if (read.isAlive()) {
                read.interrupt();
            }
            readThread = null;
        }
        Thread write = writeThread;
        if (write != null) {
            if (write.isAlive()) {
                write.interrupt();
            }
            writeThread = null;
        }
        try {
            Socket socket = this.socketConnectPc;
            if (socket != null) {
                socket.close();
                this.socketConnectPc = null;
            }
        } catch (Exception e) {
            debug("close", e);
        }
        // Queued and awaited frames are discarded, so nothing queued before close is sent after a
        // later open.
        messagePacketsToWrite.clear();
        待设备PC应答的包 = null;
        opened = false;
        if (logFileDir != null && logger != null) {
            logger.stop();
        }
        handleMessage(null, 0, 0);
    }

    public void addMessageHandler(MessageHandler messageHandler) {
        if (handlers.size() > 0) {
            debug("Added message handlers more than one", null);
        }
        handlers.add(messageHandler);
    }

    public void removeMessageHandler(MessageHandler messageHandler) {
        // The index advances only when nothing was removed, so adjacent equal entries are all
        // removed.
        for (int i = 0; i < handlers.size(); ) {
            if (messageHandler.equals(handlers.get(i))) {
                handlers.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Calls handlers from the last added to the first, and only while opened; error reports pass
     * null data, start 0, and the error code as len.
     */
    private void handleMessage(final byte[] data, int start, int len) {
        MessageHandler handler;
        for (int i = handlers.size() - 1; i >= 0; i--) {
            handler = handlers.get(i);
            if (opened) {
                handler.handleMessage(this, data, start, len);
            }
        }
    }

    /**
     * 加入待发送字节队列
     *
     * @param b 待发送字节
     */
    public void sendMessage(byte[] b) {
        // Queues a complete frame for the write thread, or drops it with a log line when the link
        // is not open. A frame with the same content as one already queued is not added again. A
        // frame equal to the awaited packet skips that check: it is only logged and then appended.
        if (!opened) {
            debug("通讯未建立，不能往待发送队列中加入待发送数据 " + new String(b, 0, b.length), null);
            return;
        }
        List<MessageBytes> messagePacketsToWrite = this.messagePacketsToWrite;
        MessageBytes p;
        if ((p = 待设备PC应答的包) != null && Arrays.equals(p.bytes, b)) {
            if (debugLevel > 1)
                debug("待应答电报等同于新电报 " + new String(b), null, "接收待发送数据");
        } else {
            synchronized (messagePacketsToWrite) {
                for (int i = 0; i < messagePacketsToWrite.size(); i++) {
                    if (Arrays.equals(messagePacketsToWrite.get(i).bytes, b)) {
                        if (debugLevel > 1)
                            debug("待发送队列中存在相同电报 " + new String(b), null, "接收待发送数据");
                        return;
                    }
                }
            }
        }
        // notify ends the write thread's wait on the queue, so the frame goes out without waiting
        // out writeInterval.
        synchronized (messagePacketsToWrite) {
            messagePacketsToWrite.add(new MessageBytes(b));
            messagePacketsToWrite.notify();
        }
    }

    /**
     * 按模板生成报文并加入待发送队列
     *
     * @param target      写入第9至17个字节的内容
     * @param command     指令
     * @param devicaCodes 附加内容
     * @param padLengh    附加内容空白补位后的长度
     */
    public void sendMessage(byte[] target, String command, CharSequence devicaCodes, int padLengh) {
        // Built from the instance template: command fills bytes 1 to 3, target fills the nine
        // content bytes, and the padded text goes after byte 17. For example, devicaCodes "AB"
        // with padLengh 4 becomes "AB  " and yields a 22-byte frame.
        sendMessage(createCommandBytes(command,
                target,
                devicaCodes != null ? paddingSpace(devicaCodes, padLengh) : null
        ));
    }

    /**
     * 以指定长度，左对齐，空格填充作结
     *
     * @param source 源字符串
     * @param length 长度
     * @return 处理后字节
     */
    public static byte[] paddingSpace(CharSequence source, int length) {
        // Each character is cut to its low 8 bits, a longer source is truncated, and a null source
        // gives all spaces; ("abc", 5) gives a, b, c, space, space.
        byte[] target = new byte[length];
        int i = source != null ? source.length() : 0;
        for (int k = 0; k < length; k++) {
            target[k] = (byte) (k < i ? source.charAt(k) : ' ');
        }
        return target;
    }

    /**
     * 左对齐，不足补位
     *
     * @param b       目标缓存
     * @param s       源字节
     * @param fullLen 总长度
     * @param blank   空白补位字符
     */
    public static void append(StringBuffer b, CharSequence s, int fullLen, char blank) {
        // Appends s whole and then appends blank until fullLen characters have been added in
        // total, so ("ab", 5, '0') appends "ab000" and a longer s is not cut.
        int off = (s != null) ? s.length() : 0;
        int end = off + fullLen;
        if (end > b.capacity()) {
            b.ensureCapacity(end);
        }
        if (off > 0) {
            b.append(s);
        }
        for (; off < fullLen; off++) {
            b.append(blank);
        }
    }

    /**
     * 左对齐，不足补空格
     *
     * @param b       目标缓存
     * @param s       源字节
     * @param fullLen 总长度
     */
    public static void append(StringBuffer b, CharSequence s, int fullLen) {
        // Same as the four-argument append, with a space as the padding character.
        int off = (s != null) ? s.length() : 0;
        int end = off + fullLen;
        if (end > b.capacity()) {
            b.ensureCapacity(end);
        }
        if (off > 0) {
            b.append(s);
        }
        for (; off < fullLen; off++) {
            b.append(' ');
        }
    }

    /**
     * A queued frame with its own resend limit and send bookkeeping; the write thread raises 发送次数
     * after each send of a frame that needs a reply.
     */
    class MessageBytes {
        final byte[] bytes;
        /**
         * Fixed at creation; 0 marks a frame that is sent once and never awaited, such as the
         * reader's result replies.
         */
        private final int resendTimes;
        /**
         * 发送次数
         */
        int 发送次数 = 1;
        /**
         * 第1次发送时间
         */
        long 发送时间;

        /**
         * Copies the outer resendTimes as it is at construction time.
         */
        MessageBytes(byte[] bytes) {
            this.bytes = bytes;
            resendTimes = QintianSocketComm.this.resendTimes;
        }

        MessageBytes(byte[] bytes, int resendTimes) {
            this.bytes = bytes;
            this.resendTimes = resendTimes;
        }

        /**
         * The frame without its STX and ETX, decoded in the default charset, for log lines.
         */
        public String toString() {
            return new String(bytes, 1, bytes.length - 2);
        }
    }

    /**
     * Writer loop: wait for a queued frame, ensure the socket and stream, wait for the awaited
     * packet's reply, add a heartbeat when idle, then send the queue head, marking it as awaited
     * when it needs a reply.
     */
    class WriteThread extends Thread {
        volatile boolean valid;

        /**
         * @see Thread#interrupt()
         */
        public void interrupt() {
            // Clears valid before interrupting, so exceptions caused by the interrupt end the
            // loop.
            this.valid = false;
            super.interrupt();
        }

        WriteThread() {
            super("QintianSocketComm.write@" + pcName);
            setDaemon(true);
            this.valid = true;
        }

        public void run() {
            MessageBytes messagePacket = null;
            OutputStream os = null;
            Socket socket = null;
            for (; valid; ) {
                // sendMessage and the reader's reply queuing end this wait early; otherwise the
                // loop passes every writeInterval ms.
                synchronized (messagePacketsToWrite) {
                    try {
                        messagePacketsToWrite.wait(writeInterval);
                    } catch (Exception ignored) {
                        QintianSocketComm.this.debug("等待新发送报文终止", null, this);
                        if (!valid) {
                            break;
                        }
                    }
                }
                // Connects through openSocket and so shares the reader's socket; after connecting
                // or failing it returns to the wait, so the first send happens on a later pass.
                if (socket == null ||
                        !socket.isConnected() ||
                        socket.isClosed()) {
                    os = null;
                    try {
                        socket = openSocket(true);
                    } catch (IOException e) {
                        if (!valid) {
                            break;
                        }
                        if (debugLevel > 0) {
                            QintianSocketComm.this.debug("Open Socket", e, this);
                        }
                    }
                    continue;
                }
                if (os == null) {
                    try {
                        os = socket.getOutputStream();
                    } catch (Exception e) {
                        if (debugLevel > 0) {
                            QintianSocketComm.this.debug("Get OutputStream ", e);
                        }
                        continue;
                    }
                }
                // Each unanswered attempt lasts the 1000 ms queue wait plus this 14000 ms wait
                // with defaults, about 15 seconds. A frame with resendTimes 3 is therefore dropped
                // roughly 45 seconds after its first send.
                if (待设备PC应答的包 != null) {
                    synchronized (ackLock) {
                        try {
                            if (debugLevel > 2) {
                                QintianSocketComm.this.debug("等待应答，等待时长 " + (heartbeatInterval - writeInterval), null, this);
                            }
                            ackLock.wait(heartbeatInterval - writeInterval);//收到应答后读线程会立即通知
                        } catch (Exception e) {
                            QintianSocketComm.this.debug("等待应答终止", null, this);
                            if (!valid)
                                break;
                        }
                    }
                }
                if (待设备PC应答的包 == null && messagePacketsToWrite.isEmpty()) {
                    // Idle time is measured from the last received data only; the heartbeat's
                    // count is reset so it, too, is resent until answered or dropped.
                    if (heartbeatPacket != null && System.currentTimeMillis() - 最近收发数据时间 >= heartbeatInterval) {
                        heartbeatPacket.发送次数 = 1; /*发送后会再++，所以这里置1*/
                        messagePacketsToWrite.add(heartbeatPacket);
                    } else {
                        continue;
                    }/*超过heartbeatInterval没有收发过数据，且没有待发送报文，则发心跳*/
                }

                try {
                    // Always sends the queue head, so replies inserted at index 0 go out before
                    // older frames.
                    messagePacket = messagePacketsToWrite.get(0);
                    int writedTimes = messagePacket.发送次数;
                    // Example with resendTimes 3: the frame is sent with counts 1, 2 and 3, each
                    // send raising the count, and on the pass where the count is 4 it is removed
                    // unsent. A frame with resendTimes 0 has count 1 > 0, so it is removed here
                    // and sent once below.
                    if (writedTimes > messagePacket.resendTimes) {
                        if (messagePacket.resendTimes > 0) {//超过重发次数仍未应答，丢弃
                            if (debugLevel > 0) {
                                QintianSocketComm.this.debug("发送 " + writedTimes +
                                        " 次后 " + (System.currentTimeMillis() -
                                        messagePacket.发送时间) + " 毫秒内未应答，直接丢弃 " + messagePacket, null);
                            }
                            synchronized (ackLock) {
                                messagePacketsToWrite.remove(messagePacket);
                                待设备PC应答的包 = null;
                            }
                            continue;
                        } else {//不需应答的报文只发一次
                            messagePacketsToWrite.remove(messagePacket);
                        }
                    }
                    if (debugLevel > 1 && (messagePacket != heartbeatPacket || debugLevel > 2)) {
                        if (writedTimes > 1) {
                            QintianSocketComm.this.debug(messagePacket.发送次数 + "次发送 "
                                    + messagePacket, null, null);
                        } else {//第1次发送
                            QintianSocketComm.this.debug("发送 " + messagePacket, null, null);
                        }
                    }
                    // Only frames needing a reply become the awaited packet; the count is raised
                    // before the write, so a failed write still uses one attempt.
                    if (messagePacket.resendTimes > 0) {
                        messagePacket.发送次数++;
                        待设备PC应答的包 = messagePacket;
                    }
                    os.write(messagePacket.bytes);
                    os.flush();
                    // Send time and the reader's wake-up happen only on the first send, so the
                    // reply time the reader logs counts from the first attempt.
                    if (writedTimes == 1) {
                        messagePacket.发送时间 = System.currentTimeMillis();
                        synchronized (readLock) {
                            readLock.notifyAll();/*通知读线程开始读取应答*/
                        }
                    }
                } catch (IOException e) {
                    // A write failure while open drops this thread's socket reference so the next
                    // pass reconnects; a frame that needs a reply stays queued and is retried.
                    if (opened) {
                        QintianSocketComm.this.debug("发送 " + messagePacket, e);
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                        socket = null;
                    }
                } catch (RuntimeException e) {
                    QintianSocketComm.this.debug("发送 " + messagePacket, e);
                }
            }
        }
    }

    /**
     * 按实例模板生成报文
     *
     * @param cmdType  命令，写入第2至4个字节
     * @param cmdCode  写入第9至17个字节的内容
     * @param devicaId 附加在第17个字节后的内容
     * @return 命令字节
     */
    public byte[] createCommandBytes(String cmdType, byte[] cmdCode, byte[] devicaId) {
        // Like the static version, but uses the instance template, so the name bytes come from
        // host or pcName and cmdCode fills content bytes 8 to 16. A 4-byte devicaId gives a
        // 22-byte frame with devicaId at 17 to 20 and ETX at 21.
        byte[] buf;
        if (devicaId != null) {
            buf = new byte[template.length + devicaId.length];
            System.arraycopy(template, 0, buf, 0, template.length - 1);
        } else {
            buf = template.clone();
        }
        if (cmdType != null)
            writeBytes(buf, 1, 3, cmdType.getBytes());
        if (cmdCode != null)
            writeBytes(buf, 8, 9, cmdCode);
        if (devicaId != null) {
            writeBytes(buf, 17, devicaId.length, devicaId);
            buf[buf.length - 1] = ETX;
        }
        return buf;
    }

    /**
     * 按固定模板生成报文
     *
     * @param cmdType    命令，写入第2至4个字节
     * @param cmdCode    写入第5至8个字节的内容
     * @param devicaCode 写入第9至17个字节的内容
     * @param address    附加在第17个字节后的内容
     * @return 命令字节
     */
    public static byte[] createCommandBytes(String cmdType, byte[] cmdCode, byte[] devicaCode, byte[] address) {
        // cmdType goes to bytes 1 to 3, cmdCode to bytes 4 to 7, and devicaCode to bytes 8 to 16,
        // each padded with spaces or cut. cmdCode is required, because writeBytes reads its
        // length. A null cmdType or devicaCode keeps FIXED's bytes, so the heartbeat is STX,
        // FIXED's command letters, the name, nine '0's, and ETX.
        byte[] buf;
        if (address != null) {
            buf = new byte[FIXED.length + address.length];
            System.arraycopy(FIXED, 0, buf, 0, FIXED.length - 1);
        } else {
            buf = FIXED.clone();
        }
        if (cmdType != null)
            writeBytes(buf, 1, 3, cmdType.getBytes());
        writeBytes(buf, 4, 4, cmdCode);
        if (devicaCode != null)
            writeBytes(buf, 8, 9, devicaCode);
        if (address != null) {
            writeBytes(buf, 17, address.length, address);
            buf[buf.length - 1] = ETX;
        }
        return buf;
    }

    /**
     * 写入字节段数据，不足部分补空格
     *
     * @param bytes 目标字节
     * @param i     起始点下标
     * @param len   写入长度
     * @param gate  源字节
     */
    public static void writeBytes(byte[] bytes, int i, int len, byte[] gate) {
        // Copies gate into bytes i to i+len-1, cutting a longer gate and padding a shorter one
        // with spaces; i 4, len 4 and gate "ab" give 'a', 'b', ' ', ' ' at 4 to 7. The target
        // needs room for i+len bytes, or an ArrayIndexOutOfBoundsException follows.
        int j = i;
        int k = len;
        int m = gate.length;
        int n = 0;

        for (int l = j, i1 = l + k; l < i1; l++) {
            bytes[l] = n < m ? gate[n++] : 0x20;
        }
    }

    /**
     * Logs "e-message", or either part alone when the other is null, at level 2 to the logger, or
     * to standard output when there is none.
     */
    void debug(String message, Object e) {
        LogWriter dump = logger;
        String messageA = e != null ? e.toString() : null;
        if (message != null) {
            if (messageA != null) {
                messageA = messageA + "-" + message;
            } else {
                messageA = message;
            }
        }
        if (dump == null) {
            System.out.println(messageA);
        } else
            dump.log(messageA, 2);
    }

    /**
     * With a throwable, the line holds the thread name, the context object unless it is the
     * current thread, the message, and the throwable's message, logged at level 1. An IOException
     * is logged without the throwable itself. Without a logger the line goes to standard error,
     * with a stack trace only when the throwable has no message; without a throwable,
     * "context-message" is logged at level 2.
     */
    void debug(String message, Throwable t, Object e) {
        LogWriter dump = logger;
        if (t != null) {
            String ctn = Thread.currentThread().getName();
            if (Thread.currentThread() != e && e != null) {
                ctn += "-" + e;
            }
            String m1 = ctn + "-" + message + " " + t.getMessage();
            if (dump == null) {
                System.err.println(m1);
                if (t.getMessage() == null) {
                    t.printStackTrace(System.err);
                }
            } else {
                if (!(t instanceof IOException)) {
                    dump.log(t, m1, 1);
                } else {
                    dump.log(null, m1, 1);
                }

            }
        } else {
            String msg = "";
            if (e != null) {
                msg = msg + e;
            }
            if (message != null) {
                msg = msg + "-" + message;
            }
            if (dump == null) {
                System.out.println(msg);
            } else
                dump.log(msg, 2);
        }
    }

    /**
     * Read by openSocket when it creates a socket, so a change reaches an existing connection only
     * after a reconnect; the reader also reads it on its error paths.
     */
    public void setCheckRcvStopDelay(int checkRcvStopDelay) {
        if (checkRcvStopDelay < 0) {
            throw new IllegalArgumentException();
        }
        this.checkRcvStopDelay = checkRcvStopDelay;
    }

    /**
     * A value of 0 keeps the next open from starting a write thread and stops the reader's wait on
     * readLock; running threads pick up the new value on their next pass.
     */
    public void setWriteInterval(int writeInterval) {
        if (writeInterval < 0) {
            throw new IllegalArgumentException();
        }
        this.writeInterval = writeInterval;
    }

    /**
     * Unlike the debug token in setParameter, this also updates the current logger's level.
     */
    public void setDebug(int debug) {
        this.debugLevel = debug;
        if (logger != null) {
            logger.setLogLevel(debug);
        }
    }

    public int getDebug() {
        return debugLevel;
    }

    /**
     * For example "hostA:7000" when no port has been given.
     */
    public String toString() {
        return host + ":" + remotePcPort;
    }

    /**
     * Replaces the logger used by debug; a later open with logDir set stops this logger and
     * creates its own.
     */
    public void setLogWriter(LogWriter logger) {
        this.logger = logger;
    }
}
