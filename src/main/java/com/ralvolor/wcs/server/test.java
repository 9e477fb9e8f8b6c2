/*
 * Standalone socket listener for manual checks. It binds a port, accepts one connection, prints
 * the peer address and local port, then prints each UTF-8 character received until the stream
 * ends, and finally closes both sockets. GetMessageFromClient reads one length-prefixed message
 * from dataInputStream.
 */
package com.ralvolor.wcs.server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class test
{
    private ServerSocket serverSocket;
    private DataInputStream dataInputStream;

    public void startServer() {
        Socket socket = null;
        try {
            // Fixed port. Only one client is accepted before the server closes.
            serverSocket = new ServerSocket(12345);// 注册服务端口
            // 侦听并接受到此套接字的连接，该方法会一直处于等待的状态，当建立起连接时，会向下进行运行
            socket = serverSocket.accept();
            String accept_ip = socket.getInetAddress().getHostAddress();// 获取远程主机的IP
            System.out.println(accept_ip);
            System.out.println(serverSocket.getLocalPort());// 获取本地端口号

            BufferedReader in = null;

            int c;

            in = new BufferedReader( new InputStreamReader( socket.getInputStream(),"UTF-8"));

            // read returns -1 only at end of stream, so the loop runs until the peer closes its
            // side.
            while((c=in.read())!=-1)

                System.out.println( (char) c );

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases both sockets even after an IOException.
            try {
                if (socket != null) {
                    socket.close();
                }
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 用于Server接收Client传送来的信息的函数
    private void GetMessageFromClient() {
        try {
            String temp;                                                    // 建立临时变量
            int length = 0;                                                 // 建立发送来信息的长度
            // The first byte gives the length, from 0 to 255. A byte of 5 asks for five bytes,
            // though one read call may return fewer.
            length = dataInputStream.read();                                // 接收来信息的长度
            byte[] inputByte = new byte[length];                            // 建立byte数组，接收来信息的长度
            length = dataInputStream.read(inputByte, 0, inputByte.length);  // 读取数据，从0位开始读取至结束
            temp = new String(inputByte);                                   // 将数组转化为字符串
            System.out.println(temp.length());
            System.out.println("客户端说:" + temp);
            // Re-encodes the string as ISO-8859-1 bytes and decodes those bytes as UTF-8.
            temp = new String(temp.getBytes("ISO-8859-1"), "utf-8");
            System.out.println("aaa:" + temp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        test example = new test();
        example.startServer();
    }

}
