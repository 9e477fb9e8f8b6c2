/*
 * Minimal TCP client that opens a socket to a fixed local port, sends one text message and prints
 * the single-line reply. connect must be called before send, and send closes the socket in its
 * finally block, so each connect allows one send.
 */
package com.ralvolor.wcs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class AgvClient {
	public static final String IP = "127.0.0.1"; // 待连接服务端的IP地址
	public static final int PORT = 60000; // 待连接服务端的端口号

	Socket socket = null;

	String inst = "";

	public void connect() {

		try {
			// On failure the stack trace is printed and socket stays null, which send then
			// reports.
			socket = new Socket(IP, PORT);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void send(String mesg) {

		if (socket == null) {
			System.err.println("未连接服务端");
			return;
		}

		DataOutputStream out = null;
		DataInputStream in = null;

		try {
			out = new DataOutputStream(socket.getOutputStream());

			// writeBytes sends only the low byte of each char; readLine below blocks until the
			// server ends a line.
			out.writeBytes(mesg);

			in = new DataInputStream(socket.getInputStream());
			System.out.println("客户端接收到:" + in.readLine());

			out.close();
			in.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

	}

	public void closed() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

	}

}
