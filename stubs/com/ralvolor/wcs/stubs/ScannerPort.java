/*
 * Stand-in for a barcode scanner (or scale) on a TCP port, read by ScanInputManager through a
 * SocketComm client (the sample scanner of C1 is at 127.0.0.1:9603). Each line typed on stdin is sent
 * as one reading, ended by CR LF as a scanner ends it: a pallet code ("P0001"), "NoRead", or
 * "address}code" for a scanner that names the reader it came from. ScanInputManager trims the line end
 * and hands the code to the owner device.
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.ScannerPort [-Dexec.args=PORT]
 * (default 9603).
 */
package com.ralvolor.wcs.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerPort {
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException, InterruptedException {
		ScannerPort scanner = new ScannerPort(args.length > 0 ? Integer.parseInt(args[0]) : 9603);
		System.out.println("scanner stand-in on 127.0.0.1:" + scanner.getPort() + "; type a code to scan it");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (!line.isBlank())
				System.out.println(scanner.scan(line.trim()) + " reader(s) got " + line.trim());
		Thread.currentThread().join();// stdin closed (started in the background): keep serving
	}

	/** listens on 127.0.0.1:port (0 = any free port) */
	public ScannerPort(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					System.out.println("WCS connected from " + s.getRemoteSocketAddress());
					clients.add(s);
				} catch (IOException e) {
					return;
				}
			}
		}, "scanner-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** sends the code to every connected reader; returns how many got it */
	public int scan(String code) {
		int n = 0;
		for (Socket s : clients) {
			try {
				OutputStream out = s.getOutputStream();
				out.write((code + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				n++;
			} catch (IOException e) {
				clients.remove(s);
				System.out.println("connection lost: " + e);
			}
		}
		return n;
	}
}
