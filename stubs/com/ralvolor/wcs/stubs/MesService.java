/*
 * Stand-in for the MES service that com.ralvolor.wcs.data.HttpClientUtil.callMesService posts to
 * (web.xml MesService, http://127.0.0.1:9803/mes/): the body is {"service":n,"params":[...]}, the
 * reply {"result":{"codetype":"1"|"0","desc":...,"resultinst":[...]}} (codetype 1 accepted).
 * <ul>
 * <li>1 device status {position, status code, info, time, feedback}, 9 periodic status {process,
 * position}, 3 instruction states [json array], 13 vehicle states [json array]: recorded, resultinst
 * lists what was recorded. The MES and the WMS are one upper system: the state (3) of an instruction
 * of the WMS stand-in (footprint "wms") is handed on to it (RemoteAccesser 100/1), which so learns
 * that its instructions finished.</li>
 * <li>4 full, 5 empty, 6 feeding, 7 box, 8 empty pallet stack, 10 return requests {device, kind,
 * ...}: a transport task is created for the device; a second request of the same device and kind
 * while the first is open is refused (codetype 0). resultinst [{taskNo, device, kind, params}].</li>
 * <li>11 material confirmation {device, kind, material}: codetype is the confirmation result that
 * DeviceFacade.recvMesMessage1 hands to the PLC: "1" when the material is the one planned for the
 * device (the first confirmation of a device plans it), "2" otherwise.</li>
 * </ul>
 * A person types on stdin: tasks | done <taskNo> (closes a task) | plan <device> <material> | status.
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.MesService [-Dexec.args="PORT WMS-URL"]
 * (defaults 9803 and http://127.0.0.1:8080/wms/servlet/server).
 */
package com.ralvolor.wcs.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class MesService {
	private final Map<Integer, JSONObject> tasks = new LinkedHashMap<>();
	private final Map<String, String> plannedMaterial = new LinkedHashMap<>();
	private final Map<String, Object> status = new LinkedHashMap<>();
	private int nextTask = 1;
	/** the WMS stand-in that instruction states are handed on to; null: none */
	private final String wms;

	public MesService() {
		this(null);
	}

	public MesService(String wms) {
		this.wms = wms;
	}

	public static void main(String[] args) throws IOException {
		MesService s = new MesService(args.length > 1 ? args[1] : "http://127.0.0.1:8080/wms/servlet/server");
		HttpServer server = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 9803);
		System.out.println("MES stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/mes/");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			System.out.println(s.command(line.trim().split("\\s+")));
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	synchronized String command(String[] w) {
		switch (w[0]) {
		case "tasks":
			return tasks.values().toString();
		case "done":
			return "closed " + tasks.remove(Integer.valueOf(w[1]));
		case "plan":
			plannedMaterial.put(w[1], w[2]);
			return w[1] + " plans " + w[2];
		case "status":
			return status.toString();
		default:
			return "tasks | done <taskNo> | plan <device> <material> | status";
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject reply;
		try {
			JSONObject req = JSON.parseObject(body);
			reply = answer(req.getIntValue("service"), req.getJSONArray("params"));
		} catch (RuntimeException e) {
			reply = result("0", "请求无法解析: " + e.getMessage(), new JSONArray());
		}
		System.out.println("MES " + body + " -> " + reply);
		AgvHttpService.replyJson(ex, 200, reply.toJSONString());
	}

	synchronized JSONObject answer(int service, JSONArray params) {
		JSONArray inst = new JSONArray();
		String device = params.isEmpty() ? null : params.getString(0);
		switch (service) {
		case 1:
		case 9:
			status.put(device, params);
			inst.add(params);
			return result("1", "设备 " + device + " 状态已记录", inst);
		case 3:
		case 13: {
			JSONArray list = JSON.parseArray(params.getString(0));
			status.put(service == 3 ? "instructions" : "vehicles", list);
			if (service == 3 && wms != null)
				for (int k = 0; k < list.size(); k++)
					if ("wms".equals(list.getJSONObject(k).getString("footprint")))
						new RemoteAccesser(wms).commitRequestInternal(100, 1, instruction(list.getJSONObject(k)), true);
			return result("1", "已记录 " + list.size() + " 条" + (service == 3 ? "指令状态" : "车辆状态"), list);
		}
		case 4: case 5: case 6: case 7: case 8: case 10: {
			if (device == null || device.isEmpty())
				return result("0", "未给出设备", inst);
			String kind = service + "/" + (service == 7 && params.size() > 2 ? params.getString(2) : params.size() > 1 ? params.getString(1) : "");
			for (JSONObject t : tasks.values())
				if (device.equals(t.getString("device")) && kind.equals(t.getString("kind")))
					return result("0", device + " 已有未完成的请求，任务号 " + t.getIntValue("taskNo"), inst);
			JSONObject t = new JSONObject(true);
			t.put("taskNo", nextTask);
			t.put("device", device);
			t.put("kind", kind);
			t.put("params", params);
			tasks.put(nextTask++, t);
			inst.add(t);
			return result("1", device + " 请求已生成任务 " + t.getIntValue("taskNo"), inst);
		}
		case 11: {
			String material = params.size() > 2 ? params.getString(2) : null;
			String planned = plannedMaterial.putIfAbsent(device, material);
			boolean same = planned == null || planned.equals(material);
			inst.add(material);
			return result(same ? "1" : "2", device + " 物料 " + material + (same ? " 与排产一致" : " 与排产 " + planned + " 不一致"), inst);
		}
		default:
			return result("0", "未知服务 " + service, inst);
		}
	}

	/** the state of an instruction, as the WMS reads it */
	private static Instruction instruction(JSONObject o) {
		Instruction i = new Instruction(o.getIntValue("no"));
		i.setType(o.getString("type"));
		i.setStatus(o.getString("status"));
		i.setCarrier(o.getString("carrier"));
		if (o.containsKey("from"))
			i.setFrom(new StockCell(o.getJSONObject("from").getString("kwbh")));
		if (o.containsKey("to"))
			i.setTo(new StockCell(o.getJSONObject("to").getString("kwbh")));
		return i;
	}

	private static JSONObject result(String codetype, String desc, JSONArray resultinst) {
		JSONObject r = new JSONObject(true);
		r.put("codetype", codetype);
		r.put("desc", desc);
		r.put("resultinst", resultinst);
		JSONObject o = new JSONObject();
		o.put("result", r);
		return o;
	}
}
