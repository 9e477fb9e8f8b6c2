/*
 * Starts, once per class, a PlcGateway, a JkManager whose field bus points at that gateway, an
 * OpcConnector on a free receive port, and a Jetty server carrying four servlets. Tests call the
 * servlets over HTTP with call, which returns the status and body as one string. They then read,
 * from the gateway by group and item name, the items that the servlets or devices wrote.
 * HandService commands need the session cookie that login returns. The static fields are shared by
 * all tests and released in stop.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrinix.opc.OpcConnector;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

import com.ralvolor.wcs.stubs.PlcGateway;

/**
 * 手持终端和AGV系统调用的servlet（按web.xml的路径）：HandService的命令写PLC，agvackServlet的离开请求由工位写PLC，
 * doorServlet开关门写PLC、读门状态，agvServlet经AgvClientXZ交给指令所派的车（按className建的设备）；未知设备的回复
 */
public class AgvServletsTest {
	static PlcGateway plc;
	static OpcConnector opc;
	static Server jetty;
	static String url;
	static JkManager jk;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 is used for both sides; the request port is read back into the stock XML below.
		plc = new PlcGateway(0, 0);
		int portReceive;
		// The socket is closed again at once, leaving only its free port number for the OPC
		// connector to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			portReceive = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("srv").toFile(), xml = new File(dir, "server.xml");
		// Group "h" holds the items of YJ1, DM1 and QX1 and group "KZ1" those of KZ1, so tests
		// read plc.get("h", "DB1,W8") for the cleaner and plc.get("KZ1", "DB2,W0") for the
		// quantity.
		Files.write(xml.toPath(), ("<stock agvxzEnabled=\"1\" requestType=\"1\"><transSystem id=\"S8\">"
				+ "<u538bu673a id=\"YJ1\"/><u7535u63a7u95e8 id=\"DM1\"/><u6e05u6d17u673a id=\"QX1\"/></transSystem>"
				+ "<device id=\"X1\" className=\"AgvCarByXZ\"/><device id=\"KZ1\" className=\"u523bu5b57u673a\"/>"
				+ "<fieldBusSystem hostRequest=\"127.0.0.1\" portRequest=\"" + plc.getPortRequest() + "\" portReceive=\""
				+ portReceive + "\"><group name=\"h\" owner=\"S8\">"
				+ "<item name=\"DB1,W0\" alias=\"AGV上料完成\" owner=\"YJ1\" active=\"false\"/>"
				+ "<item name=\"DB1,W2\" alias=\"开到位\" owner=\"DM1\"/><item name=\"DB1,W4\" alias=\"关到位\" owner=\"DM1\"/>"
				+ "<item name=\"DB1,W6\" alias=\"开门\" owner=\"DM1\" active=\"false\"/>"
				+ "<item name=\"DB1,W8\" alias=\"开始结束\" owner=\"QX1\" active=\"false\"/>"
				+ "</group><group name=\"KZ1\" owner=\"KZ1\"><item name=\"DB2,W0\" alias=\"倒料数量\" active=\"false\"/>"
				+ "</group></fieldBusSystem></stock>").getBytes(StandardCharsets.UTF_8));
		jk = new JkManager(RootElementGenerator.fromXml(xml), null, dir, new Element("lines"));
		(opc = OpcConnector.getInstance(portReceive)).connect();
		jetty = new Server(0);
		ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
		web.addServlet(HandService.class, "/HandService");
		web.addServlet(agvServlet.class, "/agvServlet/*");
		web.addServlet(agvackServlet.class, "/agvackServlet/*");
		web.addServlet(doorServlet.class, "/doorServlet/*");
		jetty.setHandler(web);
		jetty.start();
		// Jetty was bound to port 0; the real port is read from its first connector.
		url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		opc.disconnect();
		plc.close();
	}

	/** 回复码和内容 */
	static String call(String method, String path) throws Exception {
		return call(method, path, null);
	}

	/**
	 * Returns the status, a space and the body, for example "200 " for an empty body or "400 " for
	 * an error without one.
	 */
	static String call(String method, String path, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		// For status 400 and above the body is on the error stream, which may be null.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/** 手持终端登录（没有密码文件时密码是admin），返回会话的cookie */
	static String login() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/HandService?cmd=dl&u=op&p=admin").openConnection();
		assertEquals("{\"success\":true,\"message\":\"ok\"}", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Only the name=value part of Set-Cookie is kept; callers send it back as the Cookie
		// header.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	@Test
	public void handServiceWritesTheCleanerCommandToThePlc() throws Exception {
		String session = login();
		// Mode 1 and status 2 for QX1 land as 2 in its 开始结束 item DB1,W8; the unknown producer NO
		// gets the failure reply.
		assertEquals("200 {\"success\":true,\"message\":\"wcs服务端执行成功\"}",
				call("GET", "/HandService?cmd=CleanMain&producer=QX1&mode=1&status=2", session));
		assertEquals(Integer.valueOf(2), plc.get("h", "DB1,W8"));
		assertEquals("200 {\"success\":false,\"message\":\"wcs服务端执行失败\"}",
				call("GET", "/HandService?cmd=CleanMain&producer=NO&mode=1&status=2", session));
	}

	@Test
	public void handServiceTakesCommandsOnlyAfterALoginWithThePassword() throws Exception {
		// A wrong password and a call without a session both come back with status 200, and the
		// PLC item must not take the status 3 the refused command carried.
		assertEquals("200 {\"success\":false,\"message\":\"密码错误\"}", call("GET", "/HandService?cmd=dl&u=op&p=wrong"));
		assertEquals("200 未登录", call("GET", "/HandService?cmd=CleanMain&producer=QX1&mode=1&status=3"));
		assertNotEquals(Integer.valueOf(3), plc.get("h", "DB1,W8"));
	}

	@Test
	public void handServiceWritesTheDumpQuantityOfTheMarkingMachine() throws Exception {
		// The quantity 5 goes to the 倒料数量 item of the KZ1 group.
		assertEquals("200 {\"success\":true,\"message\":\"wcs服务端执行成功\"}",
				call("GET", "/HandService?cmd=CarvingUpVirtualOutStorage&producer=KZ1&quantity=5", login()));
		assertEquals(Integer.valueOf(5), plc.get("KZ1", "DB2,W0"));
	}

	@Test
	public void agvLeaveRequestIsConfirmedToThePlcByTheStation() throws Exception {
		// The servlet only answers; the value 1 reaches the PLC item when YJ1's checkState runs.
		assertEquals("200 ", call("POST", "/agvackServlet/YJ1"));
		((u538bu673a) jk.findDeviceByName_hl("YJ1")).checkState();
		assertEquals(Integer.valueOf(1), plc.get("h", "DB1,W0"));
		// An unknown station gives status 400 with an empty body.
		assertEquals("400 ", call("POST", "/agvackServlet/NO"));
	}

	@Test
	public void doorOpensThroughThePlcAndReportsItsState() throws Exception {
		// Opening writes 1 to 开门 DB1,W6; the OPEN state appears only after 开到位 DB1,W2 is set and
		// reaches the server through OPC, so the GET is polled.
		assertEquals("200 ", call("POST", "/doorServlet/DM1?cmd=open"));
		assertEquals(Integer.valueOf(1), plc.get("h", "DB1,W6"));
		plc.set("h", "DB1,W2", 1);
		for (int i = 0; i < 100 && !call("GET", "/doorServlet/DM1").contains("OPEN"); i++)
			Thread.sleep(50);
		assertEquals("200 [{\"name\":\"DM1\",\"status\":\"OPEN\"}]", call("GET", "/doorServlet/DM1"));
		// An unknown door name is reported as a JSON null entry.
		assertEquals("200 [null]", call("GET", "/doorServlet/NO"));
	}

	@Test
	public void agvQueryReachesTheVehicleOfTheOrder() throws Exception {
		// The path A1-41-in carries job number 41, so an instruction with that job number and
		// vehicle X1, an AgvCarByXZ device, is put in the container first.
		Instruction inst = new Instruction(9);
		inst.setProducer("YJ1");
		inst.setJobNo(41);
		inst.setAgvDevice("X1");
		jk.getInstsContainer(inst).add(inst);
		assertEquals("200 {\"properties\":[]}", call("GET", "/agvServlet/A1-41-in?q=1"));
		assertEquals("200 {\"properties\":[]}", call("GET", "/agvServlet/A1-41-in")); // 路径带全部信息，不带参数
	}
}
