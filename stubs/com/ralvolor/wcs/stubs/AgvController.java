/*
 * Stand-in for an AGV controller (the AGV dispatch system) that the WCS reaches over TCP as a
 * client: SocketClient (two-way AGVs, agvServerPort_two, 9701) and SocketClientOne (one-way
 * AGVs, agvServerPort_one, 9702). It listens on 127.0.0.1 and speaks their frames: header 0x87 0xCD,
 * two length words (8 and the bytes after byte 7), device type, node id at bytes 8-9.
 * <ul>
 * <li>WCS to controller: node 113 (0x71) an order (ikey at bytes 16-17, type 20-21, points after),
 * node 109 (0x6D) an action reply (words at 12-13 and 16-17) or a priority change, node 110 (0x6E)
 * delete the order with the AGV task number at 12-13; single 0x01 bytes are heartbeats.</li>
 * <li>Controller to WCS: type 115 (0x73) reports, 28 bytes: task number 12-13, phase 16-17, parameter
 * 18-19, vehicle 20, ikey 26-27.</li>
 * </ul>
 * It serves every connection of the WCS (the WCS may open a new one before the old one closes) and
 * sends its reports, typed ones too, on the newest live one.
 * Each order gets the next task number and is acknowledged with a phase 1 report, then given to
 * the vehicle (phase 2: the WCS binds the order's instructions to that vehicle). A delete is
 * answered with phase 255 and then the finishing phase (26 two-way, 10 one-way). A person makes the
 * vehicle report a step by typing on stdin:
 * <pre>
 *   report <ikey> <phase> [param]   e.g. report 12 100 3 (at AGV address 3), report 12 10
 *   fault <bits>                     phase 103, fault word (0 clears)
 *   orders
 * </pre>
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.AgvController
 * -Dexec.args="PORT VEHICLE" (defaults 9701 2; the one-way controller: "9702 1").
 */
package com.ralvolor.wcs.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public class AgvController {
	/** one order of the WCS: task number, ikey, two-way or not */
	static class Order {
		final int index, ikey, type;
		final boolean twoWay;

		Order(int index, int ikey, int type, boolean twoWay) {
			this.index = index;
			this.ikey = ikey;
			this.type = type;
			this.twoWay = twoWay;
		}

		public String toString() {
			return "task " + index + " ikey " + ikey + " type " + type + (twoWay ? " two-way" : " one-way");
		}
	}

	private final ServerSocket server;
	private final int vehicle;
	/** ikey -> order */
	final Map<Integer, Order> orders = new ConcurrentHashMap<>();
	private int nextIndex = 1;
	/** the live WCS connections, newest last: the reports go to the newest */
	private final ConcurrentLinkedDeque<OutputStream> outs = new ConcurrentLinkedDeque<>();
	/** the WCS's action replies as "task/phase" (words 12-13 and 16-17), in the order received */
	public final List<String> replies = new CopyOnWriteArrayList<>();

	public AgvController(int port, int vehicle) throws IOException {
		this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.vehicle = vehicle;
		Thread t = new Thread(this::accept, "agv-controller");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		AgvController c = new AgvController(args.length > 0 ? Integer.parseInt(args[0]) : 9701,
				args.length > 1 ? Integer.parseInt(args[1]) : 2);
		System.out.println("AGV controller stand-in on 127.0.0.1:" + c.getPort() + ", vehicle " + c.vehicle);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("report"))
					c.report(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
				else if (w[0].equals("fault"))
					c.send(frame(0, 103, Integer.parseInt(w[1]), c.vehicle, c.vehicle));
				else if (w[0].equals("orders"))
					c.orders.values().forEach(System.out::println);
				else if (!w[0].isEmpty())
					System.out.println("report <ikey> <phase> [param] | fault <bits> | orders");
			} catch (RuntimeException e) {
				System.out.println(e);
			}
		}
		Thread.currentThread().join();// stdin closed (started in the background): keep serving
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				System.out.println("WCS connected from " + s.getRemoteSocketAddress());
				Thread t = new Thread(() -> serve(s), "agv-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					System.out.println("connection: " + e);
			}
		}
	}

	/** reads one connection of the WCS until it closes */
	private void serve(Socket s) {
		try (s) {
			OutputStream o = s.getOutputStream();
			outs.add(o);
			try {
				read(s.getInputStream());
			} finally {
				outs.remove(o);
			}
		} catch (IOException e) {
			if (!server.isClosed())
				System.out.println("connection: " + e);
		}
	}

	/** splits the stream into frames; bytes outside a frame are heartbeats */
	private void read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
			byte[] a = buf.toByteArray();
			int p = 0;
			while (p < a.length) {
				if ((a[p] & 0xFF) != 0x87) {
					p++;
					continue;
				}
				if (a.length - p < 6)
					break;
				int total = word(a, p + 2) + word(a, p + 4);
				if (a.length - p < total)
					break;
				byte[] f = new byte[total];
				System.arraycopy(a, p, f, 0, total);
				handle(f);
				p += total;
			}
			buf.reset();
			buf.write(a, p, a.length - p);
		}
	}

	static int word(byte[] a, int i) {
		return (a[i] & 0xFF) << 8 | (a[i + 1] & 0xFF);
	}

	private void handle(byte[] f) {
		int node = word(f, 8);
		if (node == 113 && f.length >= 26) {
			int ikey = word(f, 16);
			Order o;
			synchronized (this) {
				o = new Order(nextIndex++, ikey, word(f, 20), f.length >= 34);
			}
			orders.put(ikey, o);
			System.out.println("order received: " + o + ", points " + points(f));
			report(ikey, 1, 0);
			report(ikey, 2, 0);
		} else if (node == 109 && f.length >= 18) {
			System.out.println("WCS action reply: " + word(f, 12) + "/" + word(f, 16) + " (action " + f[15] + ")");
			replies.add(word(f, 12) + "/" + word(f, 16));
		} else if (node == 109 && f.length >= 16) {
			System.out.println("WCS sets priority of task " + word(f, 12) + " to " + (f[15] & 0xFF));
		} else if (node == 110 && f.length >= 14) {
			int index = word(f, 12);
			Order o = orders.values().stream().filter(x -> x.index == index).findFirst().orElse(null);
			System.out.println("WCS deletes task " + index + (o == null ? " (unknown)" : ": " + o));
			if (o != null) {
				report(o.ikey, 255, 0);
				report(o.ikey, o.twoWay ? 26 : 10, 0);
			}
		} else {
			System.out.println("frame not understood: node " + node + ", " + f.length + " bytes");
		}
	}

	private static String points(byte[] f) {
		StringBuilder sb = new StringBuilder();
		for (int i = 22; i + 1 < f.length; i += 2)
			sb.append(i > 22 ? "," : "").append(word(f, i));
		return sb.toString();
	}

	/** sends a type 115 report for the order with this ikey (task number 0 when there is none) */
	public void report(int ikey, int phase, int param) {
		Order o = orders.get(ikey);
		send(frame(o == null ? 0 : o.index, phase, param, vehicle, ikey));
		if (o != null && (phase == 26 || phase == 10))
			orders.remove(ikey);
	}

	static byte[] frame(int index, int phase, int param, int vehicle, int ikey) {
		return new byte[] { (byte) 0x87, (byte) 0xCD, 0, 8, 0, 20, 0, 1, 0, 115, 0, 16, //
				(byte) (index >> 8), (byte) index, 0, 0, (byte) (phase >> 8), (byte) phase, //
				(byte) (param >> 8), (byte) param, (byte) vehicle, 0, 0, 0, 0, 0, (byte) (ikey >> 8), (byte) ikey };
	}

	private synchronized void send(byte[] f) {
		OutputStream o = outs.peekLast();
		if (o == null) {
			System.out.println("no WCS connected");
			return;
		}
		try {
			o.write(f);
			o.flush();
			System.out.println("report sent: task " + word(f, 12) + " phase " + word(f, 16) + " param " + word(f, 18)
					+ " ikey " + word(f, 26));
			Thread.sleep(50);// the WCS takes each read() as one frame
		} catch (IOException | InterruptedException e) {
			System.out.println("send: " + e);
		}
	}
}
