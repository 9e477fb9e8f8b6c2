/*
 * Each test builds a JkManager from generated XML with transport system S9, a PLC group g owned by
 * S9, and a PlcGateway stub. A stub MES records every body and answers codetype "1". start
 * connects an OpcConnector on the receive port, and @After disconnects it and stops the stubs.
 * Tests set PLC words, wait for device fields to follow, then call checkState or periodic methods
 * and check MES bodies, the queued jarr entries or AGV orders. The AGV tests also run an
 * AgvHttpService stub and point TaskQueryAgvUtil at it, or first at a closed port.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.stubs.AgvHttpService;
import com.solrinix.opc.OpcConnector;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;
import com.sun.net.httpserver.HttpServer;

import com.ralvolor.wcs.stubs.PlcGateway;

/**
 * 009工位按PLC信号工作：信号变化上报MES（状态即时上报、时长类排队后定期上报），请求信号向MES要任务，
 * 空框位按下一设备（配置的nextDevice）有货生成AGV单工指令并下发AGV调度服务
 */
public class StationSignalsTest {
	/**
	 * The HTTP handler thread appends while the test thread reads, hence a copy-on-write list.
	 */
	final List<String> mes = new CopyOnWriteArrayList<String>();
	PlcGateway plc;
	HttpServer mesServer;
	JkManager jk;
	/**
	 * stop uses opc, plc and mesServer, so every test must call start before it ends.
	 */
	OpcConnector opc;

	/** 一个输送系统S9带给定工位，PLC组g（S9所有）带给定的项，连上PLC；MES记下每个请求并受理 */
	JkManager start(String top, String stations, String items) throws Exception {
		plc = new PlcGateway(0, 0);
		mesServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mesServer.createContext("/mes", x -> {
			mes.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Every MES request is accepted with codetype "1".
			byte[] b = "{\"result\":{\"codetype\":\"1\",\"desc\":\"\"}}".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		mesServer.start();
		HttpClientUtil.setServiceURL("http://127.0.0.1:" + mesServer.getAddress().getPort() + "/mes");
		int portReceive;
		// Binding port 0 and closing the socket gives a free receive port for the field bus and
		// the connector.
		try (ServerSocket s = new ServerSocket(0)) {
			portReceive = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("st").toFile(), xml = new File(dir, "server.xml");
		// top is placed before S9; the AGV tests use it for their mode elements.
		Files.write(xml.toPath(), ("<stock>" + top + "<transSystem id=\"S9\">" + stations + "</transSystem>"
				+ "<fieldBusSystem hostRequest=\"127.0.0.1\" portRequest=\"" + plc.getPortRequest() + "\" portReceive=\""
				+ portReceive + "\"><group name=\"g\" owner=\"S9\">" + items + "</group></fieldBusSystem></stock>")
				.getBytes(StandardCharsets.UTF_8));
		jk = new JkManager(RootElementGenerator.fromXml(xml), null, dir, new Element("lines"));
		(opc = OpcConnector.getInstance(portReceive)).connect();
		return jk;
	}

	@After
	public void stop() throws Exception {
		opc.disconnect();
		plc.close();
		mesServer.stop(0);
	}

	/**
	 * Waits up to 100 rounds of 50 ms, about 5 s, and returns quietly on timeout, leaving the
	 * assertions that follow to report failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	public void signalChangesReachMesAtOnceOrQueuedForThePeriodicReport() throws Exception {
		start("", "<u53e0u76d8u673a id=\"DP1\"/>",
				"<item name=\"DB1,W0\" alias=\"模式\" owner=\"DP1\"/><item name=\"DB1,W2\" alias=\"待机时长\" owner=\"DP1\"/>");
		u53e0u76d8u673a dp = (u53e0u76d8u673a) jk.findDeviceByName_hl("DP1");
		dp.getDevice().setOnline(true);
		// 开机、关机时间在其时信号到来前也排队（未知DB时为空串）
		dp.checkState();
		dp.checkState();
		// The mode word reaches MES at once as service 1 with the device, the address and the
		// value "1".
		plc.set("g", "DB1,W0", 1);
		waitFor(() -> mes.size() > 0);
		assertTrue(mes.get(0), mes.get(0).startsWith("{\"service\":1,\"params\":[\"DP1\",\"DB1,W0\",\"1\","));
		plc.set("g", "DB1,W2", 30);
		waitFor(() -> dp.jarr.toJSONString().contains("DB1,W2")); // 待机时长先存值后排队：等到它排进队列
		// The periodic report sends the queue as a JSON string in params[1]; the last assertion
		// shows it also empties jarr.
		dp.定期上报Mes库存();
		JSONArray params = JSON.parseObject(mes.get(mes.size() - 1)).getJSONArray("params");
		assertEquals("DP1", params.getString(0));
		JSONArray queued = JSON.parseArray(params.getString(1));
		// Two entries are queued, and DB1,W2 with value "30" is the second of them.
		assertEquals(2, queued.size());
		assertEquals("DB1,W2", queued.getJSONObject(1).getString("code"));
		assertEquals("30", queued.getJSONObject(1).getString("value"));
		assertEquals(0, dp.jarr.size());
	}

	@Test
	public void pressReportsTheMaterialCharactersSetAtThePlc() throws Exception {
		start("", "<u538bu673a id=\"YJ1\"/>", "<item name=\"DB1,W0\" alias=\"物料第一位\" owner=\"YJ1\"/>"
				+ "<item name=\"DB1,W2\" alias=\"物料第二位\" owner=\"YJ1\"/>");
		u538bu673a yj = (u538bu673a) jk.findDeviceByName_hl("YJ1");
		// Two words hold one character each, and 生产物料 joins them as "CD".
		plc.set("g", "DB1,W0", 'C');
		plc.set("g", "DB1,W2", 'D');
		// checkState runs inside the poll, because each pass must recompute 生产物料 from the latest
		// PLC words.
		waitFor(() -> {
			yj.checkState();
			return yj.生产物料.equals("CD");
		});
		// The latest MES body must report "CD" under the first material word's address.
		assertTrue(mes.toString(), mes.get(mes.size() - 1).startsWith("{\"service\":1,\"params\":[\"YJ1\",\"DB1,W0\",\"CD\","));
	}

	@Test
	public void requestSignalAsksMesForATaskOnce() throws Exception {
		start("", "<EmptyPalletStackStation id=\"PK1\"/>", "<item name=\"DB1,W0\" alias=\"空托盘垛请求\" owner=\"PK1\"/>");
		EmptyPalletStackStation pk = (EmptyPalletStackStation) jk.findDeviceByName_hl("PK1");
		plc.set("g", "DB1,W0", 1);
		waitFor(() -> pk.空托盘垛请求);
		// The first call sends service 8. The second call runs after the timer reset, yet the
		// assertion allows exactly one service 8 body in total.
		pk.定期请求管理系统处理数据();
		pk.最近向MES请求任务时间 = 0;
		pk.定期请求管理系统处理数据();
		assertEquals(List.of("{\"service\":8,\"params\":[\"PK1\",\"5\"]}"), mes.stream().filter(b -> b.contains("\"service\":8")).collect(Collectors.toList()));
	}

	@Test
	public void mixerAsksForAnEmptyContainerWhileItsFullRequestHasNoBarcode() throws Exception {
		start("", "<u6df7u6599u673a id=\"M1\"/>", "<item name=\"DB1,W0\" alias=\"满盅请求\" owner=\"M1\"/>"
				+ "<item name=\"DB1,W2\" alias=\"空盅请求\" owner=\"M1\"/>");
		u6df7u6599u673a mixer = (u6df7u6599u673a) jk.findDeviceByName_hl("M1");
		plc.set("g", "DB1,W0", 1);
		plc.set("g", "DB1,W2", 1);
		// Both request flags must follow the PLC before the periodic call.
		waitFor(() -> mixer.满盅请求 && mixer.空盅请求);
		mixer.定期请求管理系统处理数据();
		// With 满盅请求 also set, MES still receives the empty request as service 5 with "2".
		assertTrue(mes.toString(), mes.contains("{\"service\":5,\"params\":[\"M1\",\"2\"]}"));
	}

	@Test
	public void emptyBufferOrdersAnAgvFromItsNextDeviceWhenThatHoldsGoods() throws Exception {
		AgvHttpService agv = new AgvHttpService(List.of("7"));
		HttpServer agvServer = agv.start(0);
		TaskQueryAgvUtil.setServiceURL2("http://127.0.0.1:" + agvServer.getAddress().getPort() + "/v1/transportOrders/");
		try {
			// Two mode elements for points Q and F, both agvtype "2", are put before S9 through
			// top.
			start("<mode type=\"3\" point=\"Q\" waitIN=\"true\" waitOUT=\"false\" agvtype=\"2\"/>"
					+ "<mode type=\"3\" point=\"F\" waitIN=\"false\" waitOUT=\"true\" agvtype=\"2\"/>", "<EmptyMaterialBuffer id=\"EB1\" nextDevice=\"ZX1\"/><u5728u5e2du68c0u6d4bu8d27u4f4d id=\"ZX1\"/>",
					"<item name=\"DB1,W0\" alias=\"是否有货\" owner=\"ZX1\"/>");
			EmptyMaterialBuffer eb = (EmptyMaterialBuffer) jk.findDeviceByName_hl("EB1");
			u5728u5e2du68c0u6d4bu8d27u4f4d zx = (u5728u5e2du68c0u6d4bu8d27u4f4d) jk.findDeviceByName_hl("ZX1");
			// ZX1 holds no goods yet, so this check must leave the AGV order list at "[]".
			eb.checkState();
			assertTrue(agv.command("orders"), agv.command("orders").equals("[]"));
			plc.set("g", "DB1,W0", 1);
			waitFor(() -> zx.有货);
			// Two checks after goods arrive still leave exactly one instruction in EB1's
			// container, so the second check does not add another.
			eb.checkState();
			eb.checkState();
			assertEquals(1, eb.analyzer.getInstsContainer("EB1").size());
			String orders = agv.command("orders");
			// The order sent to the AGV service names both ZX1 and EB1 as locations.
			assertTrue(orders, orders.contains("\"locationName\":\"ZX1\"") && orders.contains("\"locationName\":\"EB1\""));
		} finally {
			agvServer.stop(0);
		}
	}

	@Test
	public void emptyBufferOrdersAgainAfterTheAgvServiceRefusedItsOrder() throws Exception {
		AgvHttpService agv = new AgvHttpService(List.of("7"));
		HttpServer agvServer = agv.start(0);
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			// Binding port 0 and closing the socket gives a port with no listener, so the first
			// order cannot reach the AGV service.
			closed = s.getLocalPort();
		}
		TaskQueryAgvUtil.setServiceURL2("http://127.0.0.1:" + closed + "/v1/transportOrders/");
		try {
			start("<mode type=\"3\" point=\"Q\" waitIN=\"true\" waitOUT=\"false\" agvtype=\"2\"/>"
					+ "<mode type=\"3\" point=\"F\" waitIN=\"false\" waitOUT=\"true\" agvtype=\"2\"/>", "<EmptyMaterialBuffer id=\"EB1\" nextDevice=\"ZX1\"/><u5728u5e2du68c0u6d4bu8d27u4f4d id=\"ZX1\"/>",
					"<item name=\"DB1,W0\" alias=\"是否有货\" owner=\"ZX1\"/>");
			EmptyMaterialBuffer eb = (EmptyMaterialBuffer) jk.findDeviceByName_hl("EB1");
			u5728u5e2du68c0u6d4bu8d27u4f4d zx = (u5728u5e2du68c0u6d4bu8d27u4f4d) jk.findDeviceByName_hl("ZX1");
			plc.set("g", "DB1,W0", 1);
			waitFor(() -> zx.有货);
			eb.checkState();
			// With the URL now pointing at the live stub, the next check must send the order
			// again.
			TaskQueryAgvUtil.setServiceURL2("http://127.0.0.1:" + agvServer.getAddress().getPort() + "/v1/transportOrders/");
			eb.checkState();
			// The resent order reaching the stub shows that the refused order did not block a
			// retry.
			assertTrue(agv.command("orders"), agv.command("orders").contains("\"locationName\":\"EB1\""));
		} finally {
			agvServer.stop(0);
		}
	}
}
