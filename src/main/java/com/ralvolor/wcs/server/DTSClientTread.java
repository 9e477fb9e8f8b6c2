/*
 * Keeps a TCP client connection to a fixed host and port on its own thread, reading text messages
 * and forwarding any that carry the configured prefix as a location code through RemoteAccesser.
 * The run loop either probes a live socket with urgent data or, when there is none, connects and
 * blocks reading until the stream ends. Failed connects and probes reset the socket to null, and
 * thrown errors wait ten seconds before the loop retries.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.RemoteAccesser;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Time;

class DTSClientTread extends Thread {
	private Socket socket;
	private String host;// 服务器ip
	private int port;// 服务器端口号
	private String pre;// 开头字符
	private final int connectTimeout = 10 * 1000;// 重连等待时间 单位：毫秒
	private static DTSClientTread client = null;

	public static DTSClientTread getInstance(String host, int port, String pre) {
		if (client == null) {
			client = new DTSClientTread(host, port, pre);
		}
		return client;
	}

	public DTSClientTread(String host, int port, String pre) {
		this.setHost(host);
		this.setPort(port);
		this.setPre(pre);
		// The thread starts as soon as it is constructed, so host, port and prefix must be set
		// before start.
		this.start();
	}

	@Override
	public void run() {
		debug("run()", "client  socket " + socket);

		while (true) {
			try {
				if (socket != null) {
					try {
						// Sends one urgent byte as a liveness probe; after getMessage closes the
						// socket, this probe throws and clears the field, so the next pass
						// reconnects.
						socket.sendUrgentData(0xFF);
					} catch (Exception e) {
						socket.close();// 关闭本地连接
						socket = null;
						debug("run", "socket检测是否断开产生异常，关闭对象 异常：" + e);
					}

				} else {
					// Blocks until the peer closes; if the connect fails, the
					// IllegalStateException ends up in the catch below and triggers the ten-second
					// wait.
					this.getMessage(this.getHost(), this.getPort());
				}

			} catch (Exception e) {
				try {
					sleep(connectTimeout);
				} catch (InterruptedException e1) {
					debug("run", "socket 异常：" + e1);
					break;
				}

				continue;
			}
		}
	}

	/**
	 * 启动客户端程序
	 */
	public void getMessage(String host, int port) {
		try {
			socket = connect(host, port);
			if (socket == null)
				throw new IllegalStateException("SOCKET 连接失败：" + host + ":" + port);
			InputStream in = socket.getInputStream(); // 客户端输入流

			byte[] buf = new byte[1024];
			int n;

			while (true) {
				// Each read chunk, up to 1024 bytes, is decoded in the default charset and parsed
				// on its own; a message split across two reads is not joined.
				n = in.read(buf);
				if (n == -1)
					break;

				// 报文处理

				debug("getMessage", new String(buf, 0, n));

				String kwbh = getKwbh(new String(buf, 0, n));
				if (kwbh != null) {

					RemoteAccesser.commitRequest(5, 813, kwbh).isSuccess();

				}

			}
			debug("getMessage", "closing the server socket!");
		} catch (IOException e) {
			debug("getMessage", "socket getMessage 异常：" + e);
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				debug("getMessage", "socket " + " socket.close() 异常：" + e);
			}
		}

	}

	public Socket connect(String host, int port) {
		try {
			InetAddress addr = InetAddress.getByName(host);

			socket = new Socket(addr, port);
			debug("connect", "SOCKET 连接成功！ ");

		} catch (IOException e) {
			debug("connect", "SOCKET 连接失败：" + host + ":" + port + " 异常：" + e);
		}
		// On failure this returns the current field, which is null whenever getMessage calls it.
		return socket;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the pre
	 */
	public String getPre() {
		return pre;
	}

	/**
	 * @param pre the pre to set
	 */
	public void setPre(String pre) {
		this.pre = pre;
	}

	/**
	 * @return 返回库位编号 否则null
	 */
	public String getKwbh(String temp) {
		if (temp == null || temp.length() < 10) {
			return null;
		}
		String pre = temp.substring(0, 1);// 前缀标识符
		if (!this.pre.equals(pre)) {
			return null;
		}
		// Requires at least 10 characters and the first one equal to pre; e.g. pre "A" and
		// "A-01-02-03" give "A" + "01" + "02" + "03" = "A010203", with the separators at indexes
		// 1, 4 and 7 skipped.
		return this.pre + temp.substring(2, 4) + temp.substring(5, 7) + temp.substring(8, 10);
	}

	/**
	 * 标准的输出打印格式
	 * 
	 * @param sourceMothodName
	 * @param info
	 */
	private void debug(String sourceMothodName, String info) {
		// java.sql.Time prints only the time of day as hh:mm:ss.
		System.out.println(new Time(System.currentTimeMillis()) + "\t" + "DTSClientTread" + "\t" + sourceMothodName + "\t" + info);
	}
}
