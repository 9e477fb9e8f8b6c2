/*
 * Listens on a TCP port and serves one client at a time on a background thread. Each accepted
 * client is read until it ends its stream, and the bytes are decoded as UTF-8. A message that
 * starts and ends with '#' is routed by the text from the second character up to the first comma
 * to a device found through JkManager. build_server starts the listener; destroy_server clears
 * flag and closes the server socket so a waiting accept throws and the loop ends.
 */
package com.ralvolor.wcs.server;

import com.solrinix.log.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer {

	int port;
	ServerSocket serverSocket;
	JkManager jk;
	Socket socket;

	/**
	 * Written by destroy_server and read by RecvThread, so it is volatile.
	 */
	volatile boolean flag;
	Thread tRecv;
	LogWriter lw;

	public SocketServer(int port, JkManager jk, LogWriter lw) {

		this.port = port;
		this.jk = jk;
		this.lw = lw;
	}

	public void build_server() {

		try {
			serverSocket = new ServerSocket(port); // 创建服务器套接字
			flag = true;
			tRecv = new Thread(new RecvThread());
			tRecv.start();
		} catch (IOException e) {
			lw.log("服务器启动失败：" + e, 3);

			e.printStackTrace();
		}

	}

	public void destroy_server() {
		flag = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	class RecvThread implements Runnable {

		public void run() {

			// 下边的代码必须放入 while 循环中，以确保服务器不断地接受其他用户的请求；
			while (flag) {
				try {
					socket = serverSocket.accept();
					InputStream inputStr = socket.getInputStream();
					byte[] str = new byte[1024];
					int i = 0;
					StringBuilder sb = new StringBuilder();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Reads until the client ends its stream, so a client that keeps its output
					// open holds up every later client.
					while ((i = inputStr.read(str)) != -1) {
						bos.write(str, 0, i);
						System.out.println(i);
						System.out.println("客户端发过来的内容1：" + bos.toString("UTF-8"));
						
					}
					sb.append(bos.toString("UTF-8"));
					System.out.println("客户端发过来的内容：" + sb);
          lw.log("客户端发过来的内容：" + sb, 3);

					System.out.println(i);

					String strGet = sb.toString();
					if (strGet.startsWith("#")&&strGet.endsWith("#")) {
						
						// For "#A1,xyz#" this gives "A1". With no comma, indexOf returns -1,
						// substring throws, and the catch below logs it.
						String DevID=strGet.substring(1, strGet.indexOf(","));
						System.out.println(DevID);

						DeviceFacade df = jk.findDeviceByName_hl(DevID);

						if (df == null) {
							lw.log("设备未找到，查看配置文件", 3);

						} else {
							u8d34u7801u673a efv = (u8d34u7801u673a) df;
							efv.processSocket(strGet);							
						

						}
						
					}
				
				

					inputStr.close();

				} catch (Exception e) {
					// Errors are logged per connection and the loop goes on to the next accept.
					lw.log("异常：" + e, 3);
					e.printStackTrace();
				} finally {
					// The client socket is closed after every connection, including failed ones.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}

	}

}
