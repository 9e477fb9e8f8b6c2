/*
 * Runs a blocking TCP server on port 60001 that accepts connections in an endless loop and gives
 * each socket its own thread. Each thread reads UTF-8 lines until one contains "eof" or the stream
 * ends, logs the collected text, and writes back one greeting that carries the client's port
 * before closing the socket. Calling closed() from another thread closes the listening socket,
 * which makes accept() throw and ends connected().
 */
package com.ralvolor.wcs.server;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

public class AgvServer {
	//创建一个ServerSocket在端口60001监听客户请求
	public static int PORT = 60001;
	public ServerSocket sock = null;

	public void connected(){
		try {
			sock = new ServerSocket(PORT);
			// This loop has no normal exit; connected() only returns after an exception, such as
			// the one accept() throws once the socket is closed.
			while(true){
				Socket socket = sock.accept();
				new HandlerThread(socket);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void closed(){
		if (sock != null){
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class HandlerThread implements Runnable{
		private Socket sc;
		public HandlerThread(Socket sc){
			this.sc = sc;
			// The constructor starts its own thread, so creating a HandlerThread is enough to
			// serve the client.
			new Thread(this).start();
		}
		public void run(){
			try{
				BufferedReader in = new BufferedReader( new InputStreamReader(sc.getInputStream( ),"UTF-8"));
				//读取 Client 发送过来的 字符串
				String line = "";
				StringBuilder sb = new StringBuilder();
				while((line = in.readLine()) != null){
					// Only the text before "eof" is kept, and the rest of the stream is ignored:
					// "abceofxyz" adds "abc". Lines are joined without separators.
					int i = line.indexOf("eof");
					if(-1 != i){
						sb.append(line.substring(0,i));
						break;
					}
					sb.append(line);
				}
				System.out.println("Form Cliect[port:" + sc.getPort() +"] 消息内容:"+ sb.toString());
				//向客户端发送 字符串 信息
				Writer out = new OutputStreamWriter(sc.getOutputStream(),"UTF-8");
				String strResult = String.format( "Hi,%d.天朗气清，惠风和畅！", sc.getPort()); 
				out.write(strResult);
				out.flush( );
				out.close();
				System.out.println("To Cliect[port:" + sc.getPort() +"] 回复客户端的消息发送成功");
				in.close();
				sc.close();
			}catch(EOFException e){
				System.out.println("服务器EOFException异常");
			}catch(IOException e){
				System.out.println("服务器EOFException异常");
			}finally{
				// The socket is closed here as well, so it is released even when reading or
				// writing throws.
				if(sc != null){
					try {
						sc.close();
					} catch (Exception e) {
						sc = null;
					}
				}
			}
		} 
	}
}
