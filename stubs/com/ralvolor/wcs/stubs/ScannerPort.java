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

/**
 * Stand-in for a barcode scanner (or scale) on a TCP port, read by 001 ScanInputManager through a
 * SocketComm client (the sample scanner of C1 is at 127.0.0.1:9603). Each line typed on stdin is sent
 * as one reading, ended by CR LF as a scanner ends it: a pallet code ("P0001"), "NoRead", or
 * "address}code" for a scanner that names the reader it came from. ScanInputManager trims the line end
 * and hands the code to the owner device.
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.ScannerPort [-Dexec.args=PORT]
 * (default 9603).
 */
public class ScannerPort {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9603, 5,
				InetAddress.getLoopbackAddress());
		System.out.println("scanner stand-in on 127.0.0.1:" + server.getLocalPort() + "; type a code to scan it");
		List<Socket> clients = new CopyOnWriteArrayList<>();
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
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank())
				continue;
			if (clients.isEmpty())
				System.out.println("no WCS connected");
			for (Socket s : clients) {
				try {
					OutputStream out = s.getOutputStream();
					out.write((line.trim() + "\r\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					System.out.println("scanned " + line.trim());
				} catch (IOException e) {
					clients.remove(s);
					System.out.println("connection lost: " + e);
				}
			}
		}
	}
}
