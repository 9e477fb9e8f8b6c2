/*
 * Stand-in for the WCS REST API that the SDK (com.ralvolor.wcs.sdk, platform_sdk.v3) calls: the server that
 * takes tasks and commands the machines of the warehouse. It listens on 127.0.0.1 (port 8080 by
 * default, as the SDK examples expect) under any context path, and answers:
 * <ul>
 * <li>/restful/taskApi/* (WcsHttpClient): receiveTask, receiveTask2, changeTaskTarget,
 * deprecateTask, stockFire, screenShow, showDeviceLinkedScreen, receiveDeviceContainerCode,
 * queryDeviceContainer</li>
 * <li>/restful/opc/readOpc|writeOpc (WcsOpcHttpClient): keeps the values written, reads them back</li>
 * <li>/restful/API/V3/Wcs2Wms/* (v3 WcsHttpClient): createTask, deprecateTask,
 * changeTargetLocation, locationFire</li>
 * </ul>
 * Every reply is {success, msg, code[, ...]}, computed from what was sent and from the tasks,
 * container codes and OPC values received before. Start: mvn -q exec:java
 * -Dexec.mainClass=com.ralvolor.wcs.stubs.RestApiStub [-Dexec.args=PORT]
 */
package com.ralvolor.wcs.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestApiStub {
	/** task code -> target location */
	private final Map<String, String> tasks = new ConcurrentHashMap<>();
	/** device code -> container code */
	private final Map<String, String> containers = new ConcurrentHashMap<>();
	/** OPC item -> value */
	private final Map<String, String> opc = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = start(port);
		System.out.println("REST API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
	public static HttpServer start(int port) throws IOException {
		RestApiStub stub = new RestApiStub();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int at = path.indexOf("/restful/");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject reply;
		int status = 200;
		try {
			JSONObject req = body.isBlank() ? new JSONObject() : JSONObject.parseObject(body);
			reply = at < 0 ? null : answer(path.substring(at), req);
		} catch (RuntimeException e) {
			reply = fail("400", "请求不是JSON: " + e.getMessage());
		}
		if (reply == null) {
			status = 404;
			reply = fail("404", "没有这个接口: " + path);
		}
		System.out.println("POST " + path + " " + body + " -> " + reply);
		AgvHttpService.replyJson(ex, status, reply.toJSONString());
	}

	private JSONObject answer(String api, JSONObject req) {
		switch (api) {
			// WcsHttpClient: snake_case task fields
			case "/restful/taskApi/receiveTask":
				return publish(req);
			case "/restful/taskApi/receiveTask2": {
				JSONObject r1 = publish(req.getJSONObject("task1"));
				if (!r1.getBooleanValue("success")) {
					return r1;
				}
				JSONObject r2 = publish(req.getJSONObject("task2"));
				return r2.getBooleanValue("success") ? ok(r1.getString("msg") + "; " + r2.getString("msg")) : r2;
			}
			case "/restful/taskApi/changeTaskTarget":
				return change(req.getString("taskCode"), req.getString("locationNew"));
			case "/restful/taskApi/deprecateTask":
				return cancel(req.getString("task_code"), req.getString("reason"));
			case "/restful/taskApi/stockFire":
				return need(req, "location_no") ? ok("库位 " + req.getString("location_no") + " 火警，容器 "
						+ req.getString("container_code") + " 出库，优先级 " + req.getString("priority"))
						: missing("location_no");
			case "/restful/taskApi/screenShow":
				return need(req, "deviceCode") ? ok("屏幕 " + req.getString("deviceCode") + " 第"
						+ req.getString("startLine") + "行显示: " + req.getString("showMessage")) : missing("deviceCode");
			case "/restful/taskApi/showDeviceLinkedScreen":
				return need(req, "deviceCode") ? ok("设备 " + req.getString("deviceCode") + " 的屏幕显示: "
						+ req.getString("showMessage") + " (任务 " + req.getString("task_code") + ")")
						: missing("deviceCode");
			case "/restful/taskApi/receiveDeviceContainerCode":
				if (!need(req, "deviceCode") || !need(req, "containerCode")) {
					return missing("deviceCode/containerCode");
				}
				containers.put(req.getString("deviceCode"), req.getString("containerCode"));
				return ok("设备 " + req.getString("deviceCode") + " 容器码 " + req.getString("containerCode"));
			case "/restful/taskApi/queryDeviceContainer": {
				String device = req.getString("deviceCode");
				String container = device == null ? null : containers.get(device);
				if (container == null) {
					return fail("404", "设备 " + device + " 没有容器码");
				}
				JSONObject r = ok("设备 " + device + " 容器码 " + container);
				r.put("deviceCode", device);
				r.put("containerCode", container);
				return r;
			}
			// WcsOpcHttpClient
			case "/restful/opc/writeOpc": {
				JSONArray list = req.getJSONArray("list");
				if (list == null || list.isEmpty()) {
					return missing("list");
				}
				for (int i = 0; i < list.size(); i++) {
					JSONObject iv = list.getJSONObject(i);
					opc.put(iv.getString("itemName"), String.valueOf(iv.getString("value")));
				}
				return ok("写入 " + list.size() + " 个点位");
			}
			case "/restful/opc/readOpc": {
				JSONArray names = req.getJSONArray("itemNames");
				JSONArray list = new JSONArray();
				StringBuilder unknown = new StringBuilder();
				for (int i = 0; names != null && i < names.size(); i++) {
					String name = names.getString(i);
					JSONObject iv = new JSONObject();
					iv.put("itemName", name);
					iv.put("value", opc.get(name));
					list.add(iv);
					if (!opc.containsKey(name)) {
						unknown.append(' ').append(name);
					}
				}
				JSONObject r = unknown.length() == 0 ? ok("读取 " + list.size() + " 个点位")
						: fail("404", "点位没有写入过:" + unknown);
				r.put("list", list);
				return r;
			}
			// v3 WcsHttpClient: camelCase task fields
			case "/restful/API/V3/Wcs2Wms/createTask":
			case "/restful/API/V3/Wcs2Wms/locationFire": {
				String code = req.getString("taskCode");
				if (code == null || code.isEmpty()) {
					return missing("taskCode");
				}
				tasks.put(code, String.valueOf(req.getString("locationTo")));
				return ok((api.endsWith("locationFire") ? "火警任务 " : "任务 ") + code + " 已接收: "
						+ req.getString("locationFrom") + " -> " + req.getString("locationTo"));
			}
			case "/restful/API/V3/Wcs2Wms/deprecateTask":
				return cancel(req.getString("taskCode"), null);
			case "/restful/API/V3/Wcs2Wms/changeTargetLocation":
				return change(req.getString("taskCode"), req.getString("locationNew"));
			default:
				return null;
		}
	}

	private JSONObject publish(JSONObject task) {
		if (task == null || !need(task, "task_code")) {
			return missing("task_code");
		}
		String code = task.getString("task_code");
		tasks.put(code, String.valueOf(task.getString("to_location_no")));
		return ok("任务 " + code + " 已接收: 容器 " + task.getString("container_code") + " "
				+ task.getString("from_location_no") + " -> " + task.getString("to_location_no"));
	}

	private JSONObject change(String code, String location) {
		if (code == null || !tasks.containsKey(code)) {
			return fail("404", "任务 " + code + " 不存在");
		}
		tasks.put(code, String.valueOf(location));
		return ok("任务 " + code + " 目标改为 " + location);
	}

	private JSONObject cancel(String code, String reason) {
		if (code == null || tasks.remove(code) == null) {
			return fail("404", "任务 " + code + " 不存在");
		}
		return ok("任务 " + code + " 已取消" + (reason == null ? "" : ": " + reason));
	}

	private static boolean need(JSONObject req, String field) {
		String v = req.getString(field);
		return v != null && !v.isEmpty();
	}

	private static JSONObject missing(String field) {
		return fail("400", field + " 为空");
	}

	private static JSONObject ok(String msg) {
		JSONObject r = new JSONObject();
		r.put("success", true);
		r.put("msg", msg);
		return r;
	}

	private static JSONObject fail(String code, String msg) {
		JSONObject r = new JSONObject();
		r.put("success", false);
		r.put("msg", msg);
		r.put("code", code);
		return r;
	}
}
