/*
 * Wires mixer M1 to a PlcGateway stub over the field bus and to an HTTP MES stub that answers
 * every request with codetype "2". The test sets two material words and the confirm word, then
 * waits until the device's 人工物料确认 flag follows. It then runs checkState and the periodic MES
 * request. It checks that the MES body carries the joined characters and that the 2 lands in the
 * result word.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ralvolor.wcs.data.HttpClientUtil;
import com.solrinix.xml.RootElementGenerator;
import com.sun.net.httpserver.HttpServer;

import com.ralvolor.wcs.stubs.PlcGateway;

/** 混料机人工物料确认：PLC上报物料（每字一个ASCII字符）和确认请求，向MES确认，MES的结果写回PLC */
public class MixerMaterialConfirmTest {
	@Test
	public void manualConfirmAsksMesAndWritesItsResultToThePlc() throws Exception {
		PlcGateway plc = new PlcGateway(0, 0);
		final List<String> mes = new ArrayList<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each request body; the codetype "2" in the answer is what the test expects to
		// find later in DB1,W6.
		http.createContext("/mes", x -> {
			mes.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] b = "{\"result\":{\"codetype\":\"2\",\"desc\":\"\"}}".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		HttpClientUtil.setServiceURL("http://127.0.0.1:" + http.getAddress().getPort() + "/mes");
		int portReceive;
		// Binding port 0 and closing the socket gives a free port for the field bus to receive on.
		try (ServerSocket s = new ServerSocket(0)) {
			portReceive = s.getLocalPort();
		}
		File xml = File.createTempFile("server", ".xml");
		xml.deleteOnExit();
		// Each item binds one PLC word to an alias on owner M1; the group itself belongs to
		// transport system S1.
		Files.write(xml.toPath(), ("<stock><transSystem id=\"S1\"><u6df7u6599u673a id=\"M1\"/></transSystem>"
				+ "<fieldBusSystem hostRequest=\"127.0.0.1\" portRequest=\"" + plc.getPortRequest()
				+ "\" portReceive=\"" + portReceive + "\"><group name=\"mix\" owner=\"S1\">"
				+ "<item name=\"DB1,W0\" alias=\"人工物料确认\" owner=\"M1\"/><item name=\"DB1,W2\" alias=\"物料第一位\" owner=\"M1\"/>"
				+ "<item name=\"DB1,W4\" alias=\"物料第二位\" owner=\"M1\"/><item name=\"DB1,W6\" alias=\"排产确认结果\" owner=\"M1\"/>"
				+ "</group></fieldBusSystem></stock>").getBytes(StandardCharsets.UTF_8));
		Map<String, DeviceFacade> devices = new HashMap<String, DeviceFacade>();
		XmlHelper helper = new XmlHelper();
		helper.configByXml(RootElementGenerator.fromXml(xml), devices);
		helper.fieldBusSystem.connect();
		try {
			u6df7u6599u673a mixer = (u6df7u6599u673a) devices.get("M1");
			// The characters 'A' and 'B' stored one per word are expected to reach MES joined as
			// "AB".
			plc.set("mix", "DB1,W2", 'A');
			plc.set("mix", "DB1,W4", 'B');
			plc.set("mix", "DB1,W0", 1);
			// Polls up to 100 times at 50 ms, about 5 s, for the PLC change to arrive over the
			// field bus.
			for (int i = 0; i < 100 && !mixer.人工物料确认; i++)
				Thread.sleep(50);
			// checkState runs before the periodic request, so the confirm flag and material are in
			// place when MES is asked.
			mixer.checkState();
			mixer.定期请求管理系统处理数据();
			assertEquals(Integer.valueOf(2), plc.get("mix", "DB1,W6"));
			// The last recorded body must be service 11 with device M1, "7" and the material "AB".
			assertEquals("{\"service\":11,\"params\":[\"M1\",\"7\",\"AB\"]}", mes.get(mes.size() - 1));
		} finally {
			// Teardown disconnects the field bus before closing the PLC stub and stopping the HTTP
			// server.
			helper.fieldBusSystem.disconnect();
			plc.close();
			http.stop(0);
		}
	}
}
