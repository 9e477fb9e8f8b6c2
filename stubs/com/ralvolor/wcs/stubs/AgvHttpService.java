/*
 * Stand-in for the AGV dispatch service over HTTP that TaskQueryAgvUtil calls (web.xml
 * AgvService / AgvDeviceService on 127.0.0.1:9801, AgvService2 / AgvDeviceService2 on 9802):
 * <ul>
 * <li>POST {base}/transportOrders/{n}: an order {deadline, destinations:[{locationName, operation,
 * properties}], properties}; kept and given to the first idle vehicle (state BEING_PROCESSED,
 * processingVehicle), else RAW until a vehicle is free.</li>
 * <li>GET {base}/transportOrders/{n}: {name, state, processingVehicle, destinations:[{locationName,
 * operation, state}], properties:[{key, value}]}; 404 for an unknown order.</li>
 * <li>POST .../{n}/withdrawal: the order becomes WITHDRAWN; POST .../{n}/interact {properties}: the
 * WCS's answers are set on the order's properties.</li>
 * <li>GET {base}/vehicles: [{name, state (IDLE/EXECUTING), energyLevel, transportOrder, positionX,
 * positionY, positionAngle, properties}].</li>
 * </ul>
 * A person moves an order on by typing on stdin:
 * <pre>
 *   step <order>               the next destination is done; after the last the order is FINISHED
 *   prop <order> <key> <value>  sets an order property, e.g. prop 5 go-plane-take True (a vehicle request)
 *   fail <order>               the order FAILED
 *   orders
 * </pre>
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.AgvHttpService
 * -Dexec.args="PORT VEHICLE..." (defaults 9801 and the vehicle M2, an AgvCarByMagic of the sample).
 */
package com.ralvolor.wcs.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgvHttpService {
	private final Map<String, JSONObject> orders = new LinkedHashMap<>();
	/** vehicle name -> order being processed (null when idle) */
	private final Map<String, String> vehicles = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9801;
		List<String> names = new ArrayList<>();
		for (int i = 1; i < args.length; i++)
			names.add(args[i]);
		if (names.isEmpty())
			names = List.of("M2");
		AgvHttpService s = new AgvHttpService(names);
		HttpServer server = s.start(port);
		System.out.println("AGV HTTP service stand-in on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/v1/, vehicles " + names);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			System.out.println(s.command(line.trim().split("\\s+")));
	}

	public AgvHttpService(List<String> vehicleNames) {
		for (String v : vehicleNames)
			vehicles.put(v, null);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	public synchronized String command(String... w) {
		JSONObject o = w.length > 1 ? orders.get(w[1]) : null;
		switch (w[0]) {
		case "orders":
			return orders.values().toString();
		case "step":
			if (o == null)
				return "no order " + (w.length > 1 ? w[1] : "");
			for (Object d : o.getJSONArray("destinations")) {
				JSONObject dest = (JSONObject) d;
				if (!"FINISHED".equals(dest.getString("state"))) {
					dest.put("state", "FINISHED");
					break;
				}
			}
			if (o.getJSONArray("destinations").stream().allMatch(d -> "FINISHED".equals(((JSONObject) d).getString("state"))))
				end(o, "FINISHED");
			return o.toString();
		case "prop":
			if (o == null || w.length < 4)
				return "prop <order> <key> <value>";
			setProperty(o, w[2], w[3]);
			return o.toString();
		case "fail":
			if (o == null)
				return "no order";
			end(o, "FAILED");
			return o.toString();
		default:
			return "step <order> | prop <order> <key> <value> | fail <order> | orders";
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		synchronized (this) {
			String[] p = path.replaceAll("/+", "/").split("/");
			String last = p[p.length - 1];
			if (last.equals("vehicles")) {
				reply = vehicles().toString();
			} else if ("POST".equals(ex.getRequestMethod()) && (last.equals("withdrawal") || last.equals("interact"))) {
				JSONObject o = orders.get(p[p.length - 2]);
				if (o == null) {
					status = 404;
					reply = "unknown order " + p[p.length - 2];
				} else {
					if (last.equals("withdrawal"))
						end(o, "WITHDRAWN");
					else
						for (Object q : JSON.parseObject(body).getJSONArray("properties"))
							setProperty(o, ((JSONObject) q).getString("key"), ((JSONObject) q).getString("value"));
					reply = o.toString();
				}
			} else if ("POST".equals(ex.getRequestMethod())) {
				reply = order(last, JSON.parseObject(body)).toString();
			} else {
				JSONObject o = orders.get(last);
				status = o == null ? 404 : 200;
				reply = o == null ? "unknown order " + last : o.toString();
			}
		}
		System.out.println(ex.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body) + " -> " + status
				+ " " + reply);
		replyJson(ex, status, reply);
	}

	/** Sends the JSON text as the reply with the HTTP status (also for MesService and RestApiStub). */
	static void replyJson(HttpExchange ex, int status, String json) throws IOException {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject order(String name, JSONObject req) {
		JSONObject o = new JSONObject(true);
		o.put("name", name);
		o.put("state", "RAW");
		o.put("processingVehicle", null);
		JSONArray dests = new JSONArray();
		for (Object d : req.getJSONArray("destinations")) {
			JSONObject dest = new JSONObject(true);
			dest.put("locationName", ((JSONObject) d).getString("locationName"));
			dest.put("operation", ((JSONObject) d).getString("operation"));
			dest.put("state", "PRISTINE");
			dests.add(dest);
		}
		o.put("destinations", dests);
		JSONArray props = req.getJSONArray("properties");
		o.put("properties", props != null ? props : new JSONArray());
		o.put("deadline", req.getString("deadline"));
		orders.put(name, o);
		assign();
		return o;
	}

	/** gives the waiting orders to the idle vehicles, in order */
	private void assign() {
		for (JSONObject o : orders.values()) {
			if (!"RAW".equals(o.getString("state")))
				continue;
			for (Map.Entry<String, String> v : vehicles.entrySet()) {
				if (v.getValue() == null) {
					v.setValue(o.getString("name"));
					o.put("state", "BEING_PROCESSED");
					o.put("processingVehicle", v.getKey());
					break;
				}
			}
		}
	}

	private void end(JSONObject o, String state) {
		o.put("state", state);
		vehicles.replaceAll((v, name) -> o.getString("name").equals(name) ? null : name);
		assign();
	}

	private static void setProperty(JSONObject o, String key, String value) {
		JSONArray props = o.getJSONArray("properties");
		for (Object q : props)
			if (key.equals(((JSONObject) q).getString("key"))) {
				((JSONObject) q).put("value", value);
				return;
			}
		JSONObject q = new JSONObject(true);
		q.put("key", key);
		q.put("value", value);
		props.add(q);
	}

	private JSONArray vehicles() {
		JSONArray a = new JSONArray();
		int i = 0;
		for (Map.Entry<String, String> v : vehicles.entrySet()) {
			JSONObject j = new JSONObject(true);
			j.put("name", v.getKey());
			j.put("state", v.getValue() == null ? "IDLE" : "EXECUTING");
			j.put("energyLevel", 80);
			j.put("transportOrder", v.getValue());
			j.put("positionX", String.valueOf(1000 * ++i));
			j.put("positionY", "0");
			j.put("positionAngle", "0");
			j.put("properties", new JSONObject());
			a.add(j);
		}
		return a;
	}
}
