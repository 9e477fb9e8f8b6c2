/*
 * Keeps one connector per local callback port and talks to the gateway over two sockets. The
 * request socket carries one reply line for each request line, and the gateway opens the callback
 * socket back to this host. connect binds the callback port, sends HELLO, accepts the callback
 * connection, starts a daemon thread that feeds DATA lines to the matching groups, and then
 * registers every group. Requests are serialized on the connector lock, and when the callback
 * connection ends the connector disconnects.
 */
package com.solrinix.opc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
* 经OPC网关连接PLC：向网关hostRequest:portRequest发请求，在本机portReceive上接收网关的数据变化回调。<br/>
* 与网关之间是按行的TCP文本协议，字段以TAB分隔，UTF-8：
* <pre>
* 请求（每行一个应答："OK[\t...]"或"ERR\t原因"）：
*   HELLO  协议  portReceive           网关随后连到本机（请求连接的来源地址）的portReceive
*   GROUP  组名  周期  激活  连接名  地址:vt ...     注册组，网关随即在回调连接上报各项当前值
*   WRITE  组名  地址=值 ...             同步写，应答 OK 地址=回读值 ...
* 回调（网关发往portReceive连接）：
*   DATA   组名  地址=值 ...             值有变化的项
* </pre>
*/
public class OpcConnector {
	/** 网关默认的请求端口 */
	private static final int DEFAULT_PORT_REQUEST = 9050;
	/**
	 * Milliseconds, used for connecting, for accepting the callback connection and for reading
	 * each reply.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * All calls to getInstance() share the connector stored under port 0.
	 */
	private static final Map<Integer, OpcConnector> instances = new HashMap<Integer, OpcConnector>();

	private final int portReceive;
	private int portRequest = DEFAULT_PORT_REQUEST;
	private InetAddress hostRequest = InetAddress.getLoopbackAddress();
	private String protocol;
	/**
	 * Keeps insertion order, so groups are registered in the order they were added.
	 */
	private final Map<String, ItemGroup> groups = new LinkedHashMap<String, ItemGroup>();

	private Socket request;
	private BufferedReader requestIn;
	private Writer requestOut;
	private Socket receive;
	/**
	 * Volatile because isConnected is read without the connector lock, for example by
	 * ItemGroup.syncWrite.
	 */
	private volatile boolean connected;

	private OpcConnector(int portReceive) {
		this.portReceive = portReceive;
	}

	/**
	* 回调端口由系统分配的连接器！
	*/
	public static OpcConnector getInstance() {
		return getInstance(0);
	}

	/**
	* 每个回调端口一个连接器！<br/>
	* 
	* @param portReceive
	*            接收网关回调的本机端口，0为由系统分配！
	*/
	public static synchronized OpcConnector getInstance(int portReceive) {
		OpcConnector c = instances.get(portReceive);
		if (c == null)
			instances.put(portReceive, c = new OpcConnector(portReceive));
		return c;
	}

	public void setPortRequest(int portRequest) {
		this.portRequest = portRequest;
	}

	public void setHostRequest(InetAddress hostRequest) {
		this.hostRequest = hostRequest;
	}

	/**
	* 网关连PLC用的协议（交给网关）！
	*/
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public synchronized void addGroup(ItemGroup group) throws DuplicatedException {
		if (groups.containsKey(group.getName()))
			throw new DuplicatedException("OPC组重复：" + group.getName());
		groups.put(group.getName(), group);
		group.connector = this;
	}

	public synchronized ItemGroup getGroup(String name) {
		return groups.get(name);
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	* 连接网关，注册各组，开始接收数据变化！<br/>
	* 
	* @throws IOException
	*             网关连不上或拒绝！
	*/
	public synchronized void connect() throws IOException {
		if (connected)
			return;
		ServerSocket server = new ServerSocket();
		try {
			// Bound before HELLO so the port exists when the gateway connects. With port 0,
			// getLocalPort reports the port the system chose.
			server.bind(new InetSocketAddress(portReceive));
			server.setSoTimeout(TIMEOUT);
			request = new Socket();
			request.connect(new InetSocketAddress(hostRequest, portRequest), TIMEOUT);
			request.setSoTimeout(TIMEOUT);
			requestIn = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
			requestOut = new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8);
			send("HELLO\t" + (protocol == null ? "" : protocol) + "\t" + server.getLocalPort());
			// Waits at most TIMEOUT. A timeout is an IOException, so the catch below disconnects
			// and rethrows.
			receive = server.accept();
			final Socket s = receive;
			Thread receiver = new Thread("OPC回调" + server.getLocalPort()) {
				public void run() {
					receiveLoop(s);
				}
			};
			receiver.setDaemon(true);
			// If the receiver ends at once, its disconnect waits for this lock, so it takes effect
			// only after connect returns.
			connected = true;
			receiver.start();
			// Each GROUP line must get an OK reply, or connect fails and disconnects.
			for (ItemGroup g : groups.values())
				send(g.registerLine());
		} catch (IOException e) {
			disconnect();
			throw e;
		} finally {
			// Only one callback connection is accepted per connect, and the listening socket is
			// closed whether connect succeeds or fails.
			server.close();
		}
	}

	/**
	* 断开网关！
	*/
	public synchronized void disconnect() {
		connected = false;
		close(request);
		close(receive);
		request = receive = null;
	}

	/**
	* 发一行请求，等应答！<br/>
	* 
	* @return 应答的各字段，第一个为OK！
	* @throws IOException
	*             网关应答ERR或连接断了！
	*/
	synchronized String[] request(String line) throws IOException {
		// Synchronized so only one request waits on the shared reader at a time and each reply
		// pairs with its request.
		if (!connected)
			throw new IOException("未连接OPC网关");
		return send(line);
	}

	private String[] send(String line) throws IOException {
		requestOut.write(line);
		requestOut.write('\n');
		requestOut.flush();
		String reply = requestIn.readLine();
		if (reply == null)
			throw new IOException("OPC网关断开了连接");
		// An empty line splits to a single empty field, which is not "OK" and throws.
		String[] fields = reply.split("\t");
		if (!"OK".equals(fields[0]))
			throw new IOException("OPC网关：" + reply);
		return fields;
	}

	private void receiveLoop(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("\t");
				ItemGroup g;
				// Unrecognized lines and unknown group names are printed and skipped, and the loop
				// keeps reading.
				if (fields.length < 2 || !"DATA".equals(fields[0]) || (g = getGroup(fields[1])) == null) {
					System.err.println("OPC网关回调无法识别：" + line);
					continue;
				}
				try {
					g.dataArrived(fields, 2);
				} catch (RuntimeException e) {
					System.err.println("OPC回调处理失败：" + line);
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			// 断开时读失败
		}
		// 网关断开：本连接仍是当前连接时断开请求连接
		synchronized (this) {
			// The check keeps an older loop from tearing down a newer connection made by a
			// reconnect.
			if (receive == s)
				disconnect();
		}
	}

	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
