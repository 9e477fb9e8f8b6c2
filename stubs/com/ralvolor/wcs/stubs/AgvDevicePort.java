/*
 * Stand-in for the port of an AGV vehicle that AgvCar reads (its commPort, a SocketComm TCP
 * client; the sample config points AGV 2 at 127.0.0.1:9602). The vehicle reports its state once a
 * second as the telegram AgvCar.handleMessage parses: '(' type mode status jobNo(4 digits) error
 * row column layer signal1 signal2 direction xPos(8 digits) yPos(8 digits) signal3 load forkPos
 * zDirection [pallet(12), type '2'] ')'. Mode '3' is online, status '0' standby .. '5' put-down
 * done, error 0 is none ('0'+n is alarm n), load bit 1 means loaded, forkPos 132 is at home.
 * AgvCar sends no telegram here (its command template is unset: commands go through OPC).
 * A person changes the state by typing on stdin:
 * <pre>
 *   status <0-8>   job <n>   error <0|0-9>   loaded <0|1>   cell <row> <col> <layer>   pallet <no|->   mode <char>
 * </pre>
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.AgvDevicePort -Dexec.args=PORT
 * (default 9602).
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

public class AgvDevicePort {
	private char mode = '3', status = '0', row = '1', column = '1', layer = '1';
	private int jobNo, error, load;
	private String pallet;

	public static void main(String[] args) throws IOException, InterruptedException {
		AgvDevicePort v = new AgvDevicePort();
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9602, 5,
				InetAddress.getLoopbackAddress());
		System.out.println("AGV vehicle port stand-in on 127.0.0.1:" + server.getLocalPort());
		Thread t = new Thread(() -> v.serve(server), "agv-vehicle");
		t.setDaemon(true);
		t.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				v.command(line.trim().split("\\s+"));
			} catch (RuntimeException e) {
				System.out.println("status|job|error|loaded|cell|pallet|mode ...: " + e);
			}
		}
		Thread.currentThread().join();// stdin closed (started in the background): keep serving
	}

	private synchronized void command(String[] w) {
		switch (w[0]) {
		case "status": status = w[1].charAt(0); break;
		case "job": jobNo = Integer.parseInt(w[1]); break;
		case "error": error = "0".equals(w[1]) ? 0 : '0' + Integer.parseInt(w[1]); break;
		case "loaded": load = "1".equals(w[1]) ? 2 : 0; break;
		case "cell": row = w[1].charAt(0); column = w[2].charAt(0); layer = w[3].charAt(0); break;
		case "pallet": pallet = "-".equals(w[1]) ? null : w[1]; break;
		case "mode": mode = w[1].charAt(0); break;
		default: throw new IllegalArgumentException(w[0]);
		}
		System.out.println("now " + new String(telegram(), StandardCharsets.ISO_8859_1));
	}

	synchronized byte[] telegram() {
		StringBuilder sb = new StringBuilder("(");
		sb.append(pallet != null ? '2' : '1').append(mode).append(status).append(String.format("%04d", jobNo % 10000));
		sb.append((char) error).append(row).append(column).append(layer);
		sb.append((char) 0).append((char) 0).append((char) 0);
		sb.append("00000000").append("00000000");
		sb.append((char) 0).append((char) load).append((char) 132).append((char) 0);
		if (pallet != null)
			sb.append(String.format("%-12.12s", pallet));
		return sb.append(')').toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private void serve(ServerSocket server) {
		while (true) {
			try (Socket s = server.accept()) {
				System.out.println("WCS connected from " + s.getRemoteSocketAddress());
				OutputStream out = s.getOutputStream();
				while (true) {
					out.write(telegram());
					out.flush();
					Thread.sleep(1000);
				}
			} catch (IOException e) {
				System.out.println("connection closed: " + e);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
