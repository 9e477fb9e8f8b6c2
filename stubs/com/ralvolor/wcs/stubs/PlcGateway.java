/*
 * Stand-in for the OPC gateway and the PLCs behind it (a device host outside this program).
 * It speaks the line protocol of com.solrinix.opc.OpcConnector: it keeps each item's value per group,
 * applies the writes it is sent, and sends value changes back to every connected OpcConnector as DATA lines.
 * A person or a test sets an item's value (a PLC signal) with a command typed on stdin or sent as a line
 * to the control port:
 *     set <group> <itemId> <value>     e.g.  set ssj01 DB200,B10 3
 *     get <group> <itemId>
 *     list
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.PlcGateway [-Dexec.args="<portRequest> <portControl>"]
 * (defaults 9050 and 9051).
 */
package com.ralvolor.wcs.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlcGateway {
	// group -> itemId -> value
	private final Map<String, Map<String, Integer>> values = new LinkedHashMap<String, Map<String, Integer>>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final ServerSocket requestServer, controlServer;

	public PlcGateway(int portRequest, int portControl) throws IOException {
		requestServer = new ServerSocket(portRequest);
		controlServer = new ServerSocket(portControl);
		daemon("gateway-accept", () -> {
			while (!requestServer.isClosed()) {
				try {
					Socket s = requestServer.accept();
					daemon("gateway-session", () -> new Session(s).run());
				} catch (IOException e) {
					return;
				}
			}
		});
		daemon("gateway-control", () -> {
			while (!controlServer.isClosed()) {
				try (Socket s = controlServer.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
					String line;
					while ((line = in.readLine()) != null)
						out.println(command(line));
				} catch (IOException e) {
					if (controlServer.isClosed())
						return;
				}
			}
		});
	}

	public int getPortRequest() {
		return requestServer.getLocalPort();
	}

	public void close() throws IOException {
		requestServer.close();
		controlServer.close();
		for (Session s : sessions)
			s.close();
	}

	/** A PLC signal: sets the value and reports the change to the connectors that registered the group. */
	public void set(String group, String itemId, int value) {
		Map<String, Integer> changed = new LinkedHashMap<String, Integer>();
		synchronized (values) {
			Map<String, Integer> g = values.get(group);
			if (g == null || !g.containsKey(itemId))
				throw new IllegalArgumentException("no item " + itemId + " in group " + group);
			if (g.put(itemId, value) != value)
				changed.put(itemId, value);
		}
		report(group, changed);
	}

	public Integer get(String group, String itemId) {
		synchronized (values) {
			Map<String, Integer> g = values.get(group);
			return g == null ? null : g.get(itemId);
		}
	}

	/** One command of a person or a test; returns the answer line. */
	public String command(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
			case "set":
				set(w[1], w[2], Integer.parseInt(w[3]));
				return "ok";
			case "get":
				return String.valueOf(get(w[1], w[2]));
			case "list":
				synchronized (values) {
					return values.toString();
				}
			default:
				return "commands: set <group> <itemId> <value> | get <group> <itemId> | list";
			}
		} catch (RuntimeException e) {
			return "error: " + e.getMessage();
		}
	}

	private void report(String group, Map<String, Integer> changed) {
		if (changed.isEmpty())
			return;
		StringBuilder line = new StringBuilder("DATA\t").append(group);
		for (Map.Entry<String, Integer> e : changed.entrySet())
			line.append('\t').append(e.getKey()).append('=').append(e.getValue());
		for (Session s : sessions)
			if (s.groups.contains(group))
				s.callback(line.toString());
	}

	/** One OpcConnector: its request connection and the callback connection back to its portReceive. */
	private class Session {
		final Socket request;
		final List<String> groups = new CopyOnWriteArrayList<String>();
		Writer callback;
		Socket callbackSocket;

		Session(Socket request) {
			this.request = request;
		}

		void run() {
			sessions.add(this);
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8);
				String line;
				while ((line = in.readLine()) != null) {
					String reply;
					String data = null;
					String[] f = line.split("\t", -1);
					try {
						switch (f[0]) {
						case "HELLO":
							callbackSocket = new Socket(request.getInetAddress(), Integer.parseInt(f[2]));
							callback = new OutputStreamWriter(callbackSocket.getOutputStream(), StandardCharsets.UTF_8);
							reply = "OK";
							break;
						case "GROUP":
							data = register(f);
							reply = "OK";
							break;
						case "WRITE":
							reply = write(f);
							break;
						default:
							reply = "ERR\tunknown request " + f[0];
						}
					} catch (RuntimeException | IOException e) {
						reply = "ERR\t" + e;
					}
					// the current values go out before the answer, so that no later change overtakes them
					if (data != null)
						callback(data);
					out.write(reply + "\n");
					out.flush();
				}
			} catch (IOException e) {
				// connector gone
			}
			close();
		}

		/** GROUP name rate active topic id:vt ...; returns the DATA line of the current values. */
		private String register(String[] f) {
			String group = f[1];
			StringBuilder data = new StringBuilder("DATA\t").append(group);
			synchronized (values) {
				Map<String, Integer> g = values.computeIfAbsent(group, k -> new LinkedHashMap<String, Integer>());
				for (int i = 5; i < f.length; i++) {
					String id = f[i].substring(0, f[i].lastIndexOf(':'));
					Integer v = g.putIfAbsent(id, 0);
					data.append('\t').append(id).append('=').append(v == null ? 0 : v);
				}
			}
			if (!groups.contains(group))
				groups.add(group);
			return data.toString();
		}

		/** WRITE group id=v ...: applies the values, answers them as read back, reports the changes. */
		private String write(String[] f) {
			String group = f[1];
			StringBuilder reply = new StringBuilder("OK");
			Map<String, Integer> changed = new LinkedHashMap<String, Integer>();
			synchronized (values) {
				Map<String, Integer> g = values.get(group);
				if (g == null)
					return "ERR\tno group " + group;
				List<String[]> writes = new ArrayList<String[]>();
				for (int i = 2; i < f.length; i++) {
					int eq = f[i].lastIndexOf('=');
					String id = f[i].substring(0, eq);
					if (!g.containsKey(id))
						return "ERR\tno item " + id + " in group " + group;
					writes.add(new String[] { id, f[i].substring(eq + 1) });
				}
				for (String[] w : writes) {
					int v = Integer.parseInt(w[1]);
					if (g.put(w[0], v) != v)
						changed.put(w[0], v);
					reply.append('\t').append(w[0]).append('=').append(v);
				}
			}
			report(group, changed);
			return reply.toString();
		}

		synchronized void callback(String line) {
			try {
				callback.write(line + "\n");
				callback.flush();
			} catch (IOException | RuntimeException e) {
				close();
			}
		}

		void close() {
			sessions.remove(this);
			try {
				request.close();
				if (callbackSocket != null)
					callbackSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException {
		int portRequest = args.length > 0 ? Integer.parseInt(args[0]) : 9050;
		int portControl = args.length > 1 ? Integer.parseInt(args[1]) : 9051;
		PlcGateway gw = new PlcGateway(portRequest, portControl);
		System.out.println("PLC gateway stand-in: requests on " + portRequest + ", control on " + portControl
				+ ". Type: set <group> <itemId> <value> | get <group> <itemId> | list");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0)
				System.out.println(gw.command(line));
		}
		// stdin closed (started in the background): keep serving
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
