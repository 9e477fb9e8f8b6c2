/*
 * Each test builds a JkManager from stock XML with AgvOrderTest.jk, adds a fieldBusSystem bound to
 * a fresh PlcGateway, and connects the manager's own OpcConnector so values set in the gateway
 * reach the devices. Tests set PLC items with set and call checkState or 定期请求管理系统处理数据 on the
 * devices themselves. They then check the items written back, the state of Instructions and the
 * WMS and MES servers. WMS, MES and the AGV service are started only by the tests that need them,
 * and their URLs are static in RemoteAccesser, HttpClientUtil and TaskQueryAgvUtil. stop releases
 * whatever the test started.
 */
package com.ralvolor.wcs.server;

import static com.ralvolor.wcs.server.AgvOrderTest.jk;
import static com.ralvolor.wcs.server.AgvOrderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.stubs.AgvHttpService;
import com.ralvolor.wcs.stubs.MesService;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.opc.OpcConnector;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import com.sun.net.httpserver.HttpServer;

import com.ralvolor.wcs.stubs.PlcGateway;

/** 设备自动作业：PLC替身置信号，经OPC回调驱动由配置建起的设备，设备向PLC写命令、向上位系统报告 */
public class DeviceAutomationTest {
	private PlcGateway plc;
	private JkManager jk;
	private OpcConnector bus;
	private Server wms;
	private HttpServer mes;

	/** the server of these devices, its OPC link connected to the PLC stand-in (the state checks are called by the test) */
	private JkManager start(String stockAttrs, String devices, String groups) throws Exception {
		// Without a lines argument, no device gets an AGV address.
		return start(stockAttrs, devices, groups, "<lines/>");
	}

	private JkManager start(String stockAttrs, String devices, String groups, String lines) throws Exception {
		// A fresh gateway on free ports for each test, so no PLC values carry over between tests.
		plc = new PlcGateway(0, 0);
		int portReceive;
		// The socket is closed at once; only its free port number is kept for the receive side.
		try (ServerSocket s = new ServerSocket(0)) {
			portReceive = s.getLocalPort();
		}
		// The fieldBusSystem is appended after the devices inside the same stock element, with the
		// gateway's request port and the receive port.
		jk = jk(stockAttrs, devices + "<fieldBusSystem hostRequest=\"127.0.0.1\" portRequest=\"" + plc.getPortRequest()
				+ "\" portReceive=\"" + portReceive + "\">" + groups + "</fieldBusSystem>", lines);
		// fieldBus is private in JkManager, so it is fetched by reflection; connecting it is what
		// lets gateway changes drive the device callbacks.
		Field f = JkManager.class.getDeclaredField("fieldBus");
		f.setAccessible(true);
		(bus = (OpcConnector) f.get(jk)).connect();
		return jk;
	}

	@After
	public void stop() throws Exception {
		// Each test starts only some of these, so each one is checked for null.
		if (bus != null)
			bus.disconnect();
		if (plc != null)
			plc.close();
		if (wms != null)
			wms.stop();
		if (mes != null)
			mes.stop(0);
	}

	/** the MES stand-in, where HttpClientUtil posts */
	private void mes() throws Exception {
		// HttpClientUtil's service URL is static and is set to this server's /mes/ path.
		mes = new MesService().start(0);
		HttpClientUtil.setServiceURL("http://127.0.0.1:" + mes.getAddress().getPort() + "/mes/");
	}

	/**
	 * Writes the values in order and waits 150 ms once after the last, giving the OPC callbacks
	 * time to run before the test goes on.
	 */
	private void set(String group, String item, int... values) throws InterruptedException {
		for (int v : values)
			plc.set(group, item, v);
		Thread.sleep(150);
	}

	/**
	 * Addresses in DB200 start at from + 2 and rise by 2, whatever the group. items(-2, true,
	 * "mode", "jobType", "jobNo", "货叉探货信号", "货叉位置信号", "column", "layer") places mode at W0,
	 * jobType at W2 and jobNo at W4, the two fork items at W6 and W8, and column and layer at W10
	 * and W12. items(38, ...) starts at W40.
	 */
	private static String items(int from, boolean active, String... aliases) {
		StringBuilder s = new StringBuilder();
		for (String a : aliases)
			s.append("<item name=\"DB200,W").append(from += 2).append("\" alias=\"").append(a).append("\" active=\"")
					.append(active).append("\"/>");
		return s.toString();
	}

	@Test
	public void stackerStoresAPalletFromPickUpToPutDown() throws Exception {
		wms();
		mes();
		start("cells=\"01=4*3\"", "<stacker id=\"D1\"/><transSystem id=\"SS1\"><chain id=\"C1\" preAddr=\"010001\""
				+ " nextDevice=\"D1\"/></transSystem>", "<group name=\"D1\" owner=\"D1\">"
				+ items(-2, true, "mode", "jobType", "jobNo", "货叉探货信号", "货叉位置信号", "column", "layer")
				+ items(38, false, "排", "列", "层", "任务号", "任务类型") + "</group>");
		Ddj d1 = (Ddj) jk.findDeviceByName_hl("D1");
		set("D1", "DB200,W0", 3); // 联机
		set("D1", "DB200,W8", 4); // 货叉原位
		set("D1", "DB200,W2", 8, 0); // 待机
		Instruction in = new Instruction(11);
		in.setType("入库");
		in.setProducer("C1");
		in.setTo(new StockCell("010203"));
		in.setJobNo(501);
		in.setStatus(Instruction.READY);
		in.setCarrier("P1");
		in.setFootprint("WMS");
		jk.getInstsContainer(in).add(in);
		// The instruction is added to the container and handed to D1 before checkState sends the
		// first telegram.
		d1.接收任务(in);
		d1.checkState();
		// The first telegram, W40 to W48, is 排 1, 列 0, 层 1 taken from C1's preAddr 010001, then
		// job 501 and type 1.
		assertEquals(Arrays.asList(1, 0, 1, 501, 1), written("D1", "DB200,W40", "DB200,W42", "DB200,W44", "DB200,W46", "DB200,W48"));
		set("D1", "DB200,W4", 501); // 上报任务号
		set("D1", "DB200,W2", 1); // 取货中
		// Once job 501 and state 1 are reported, the instruction is BUSY.
		assertEquals(Instruction.BUSY, in.getStatus());
		// From is null because only To was set on the instruction.
		String busy = "11 入库 P1 null->010203 status " + Instruction.BUSY; // WMS收到执行中（100/1）
		waitFor(() -> wmsPage().contains(busy));
		assertTrue(wmsPage().contains(busy));
		set("D1", "DB200,W6", 2); // 货叉有货
		set("D1", "DB200,W2", 2); // 取货完成：发放货电报
		// The second telegram names the target 010203 as 排 1, 列 2, 层 3, with type 2.
		assertEquals(Arrays.asList(1, 2, 3, 501, 2), written("D1", "DB200,W40", "DB200,W42", "DB200,W44", "DB200,W46", "DB200,W48"));
		set("D1", "DB200,W2", 3);
		set("D1", "DB200,W10", 2);
		set("D1", "DB200,W12", 3);
		set("D1", "DB200,W6", 0);
		set("D1", "DB200,W2", 5, 0); // 放货完成，转入待机：指令完成，报MES（3）
		// Completion is asynchronous, so the test waits for the instruction to leave the
		// container.
		waitFor(() -> !jk.getInstsContainer(in).contains(in));
		assertFalse(jk.getInstsContainer(in).contains(in));
		assertEquals(7, in.step);
	}

	@Test
	public void conveyorWithFullFramesAsksForTransportAndSignalsTheAgv() throws Exception {
		mes();
		start("", "<transSystem id=\"SS1\"><chain id=\"C1\"/></transSystem>", "<group name=\"SS1\" owner=\"SS1\">"
				+ "<item name=\"DB298,W0\" alias=\"mode\"/><item owner=\"C1\" prefix=\"DB301,\" startAddr=\"0\"/>"
				+ "<item owner=\"C1\" name=\"DB301,W18\" alias=\"线体开机状态\"/><item owner=\"C1\" name=\"DB301,W48\" alias=\"出料口满框数量\"/>"
				+ "<item owner=\"C1\" name=\"DB301,W60\" alias=\"专机工单号\"/>"
				+ "<item owner=\"C1\" name=\"DB301,W82\" alias=\"AGV满位就绪\" active=\"false\"/></group>");
		Ssj c1 = (Ssj) jk.findDeviceByName_hl("C1");
		set("SS1", "DB301,W18", 1); // 线体开机
		set("SS1", "DB301,W60", 42); // 工单号
		set("SS1", "DB301,W48", 2); // 满框2个
		set("SS1", "DB301,X1.0", 1); // 前有货
		// The request to MES must be accepted for requestwms to be set.
		c1.定期请求管理系统处理数据(); // 满料位请求：MES受理（4）
		assertTrue(c1.requestwms);
		// These two fields are set by hand, as the AGV side would set them.
		c1.agv正在执行的指令 = new Instruction(5); // AGV到达满料位（AgvCar所置）
		c1.双工位满料位agv就绪 = true;
		c1.checkState();
		assertEquals(Integer.valueOf(1), plc.get("SS1", "DB301,W82"));
		// The instruction's quantity comes from 出料口满框数量, set to 2 above.
		assertEquals(2, c1.agv正在执行的指令.getQty());
	}

	@Test
	public void conveyorFinishesTheStoreInThatEndsAtItsPlace() throws Exception {
		start("cells=\"01=4*3\"", "<transSystem id=\"SS1\"><chain id=\"C1\" preAddr=\"010001\"/></transSystem>",
				"<group name=\"SS1\" owner=\"SS1\"><item owner=\"C1\" prefix=\"DB301,\" startAddr=\"0\"/></group>");
		Instruction in = new Instruction(13);
		in.setType("入库");
		in.setProducer("C1");
		in.setTo(new StockCell("010001"));
		in.setJobNo(502);
		in.setStatus(Instruction.READY);
		jk.getInstsContainer(in).add(in);
		set("SS1", "DB301,X1.0", 1); // 有货
		set("SS1", "DB301,D4", 502); // 上报任务号：指令到了本站，直接完成
		// No state check is called: set has already waited for the callbacks of the two values.
		assertFalse(jk.getInstsContainer(in).contains(in));
	}

	@Test
	public void liftHandsAStoreInToItsStackerAtTheHighPosition() throws Exception {
		// E1 is the store-in device with preAddr 010001 and D1 as next device; D1 only gets the
		// first five DB200 items.
		start("cells=\"01=4*3\"", "<stacker id=\"D1\"/><transSystem id=\"SS1\"><elevator id=\"E1\" 入库口设备=\"true\" preAddr=\"010001\" nextDevice=\"D1\"/></transSystem>",
				"<group name=\"D1\" owner=\"D1\">" + items(-2, true, "mode", "jobType", "jobNo", "货叉探货信号", "货叉位置信号") + "</group>"
				+ "<group name=\"SS1\" owner=\"SS1\"><item owner=\"E1\" prefix=\"DB303,\" startAddr=\"0\"/><item owner=\"E1\" prefix=\"DB303,\" startAddr=\"8\" active=\"false\"/></group>");
		Ddj d1 = (Ddj) jk.findDeviceByName_hl("D1");
		Sjt e1 = (Sjt) jk.findDeviceByName_hl("E1");
		set("D1", "DB200,W0", 3);
		set("D1", "DB200,W8", 4);
		set("D1", "DB200,W2", 8, 0);
		set("SS1", "DB303,B0", 2); // 待机（信号在输送系统的组里）
		set("SS1", "DB303,X1.0", 1); // 有货
		set("SS1", "DB303,X1.5", 1); // 高位停准
		set("SS1", "DB303,D4", 501);
		Instruction in = new Instruction(12);
		in.setType("入库");
		in.setProducer("E1");
		in.setTo(new StockCell("010203"));
		in.setJobNo(501);
		in.setStatus(Instruction.READY);
		jk.getInstsContainer(in).add(in);
		// E1 receives the instruction, and its checkState hands it on: D1 must hold it as the
		// current instruction and E1 must record it as the last passed.
		e1.接收任务(in);
		e1.checkState();
		assertSame(in, d1.getCurrentInst());
		assertSame(in, e1.lastPassedInstruction);
	}

	@Test
	public void liftLiftsItsOutwardPauseWhenPlacesFreeUp() throws Exception {
		// 可入托盘数="0" starts E1 with no place for pallets.
		start("", "<transSystem id=\"SS1\"><elevator id=\"E1\" 可入托盘数=\"0\"/></transSystem>",
				"<group name=\"SS1\" owner=\"SS1\"><item owner=\"E1\" prefix=\"DB303,\" startAddr=\"0\"/></group>");
		DeviceFacade e1 = jk.findDeviceByName_hl("E1");
		set("SS1", "DB303,B0", 2); // 待机，无货
		e1.checkState(); // 没有可入托盘的位置：出库暂停
		assertEquals("出库暂停", e1.getDevice().getWarningMsg());
		jk.manageOperation(3, new Object[] { "E1", "set{可入托盘数:2}" }, null); // 又有了位置
		e1.checkState();
		// With places again, the next checkState clears the warning to null.
		assertEquals(null, e1.getDevice().getWarningMsg());
	}

	@Test
	public void allocatorRunsTheRgvJobOfItsLineFromTheWms() throws Exception {
		wms();
		// The task is placed in the WMS before start, so it is there when F1 first asks.
		new URL(RemoteAccesser.getServerURL() + "?rgv=1,3,5").openStream().close(); // WMS排入1线的RGV任务
		start("", "<transSystem id=\"SS1\"><allocator id=\"F1\" 所属线号=\"1\"/></transSystem>",
				"<group name=\"F1\" owner=\"F1\"><item owner=\"F1\" prefix=\"DB304,\" startAddr=\"0\"/>"
				+ items(8, false, "起始站", "目标站", "任务号") + "</group>");
		Fpc f1 = (Fpc) jk.findDeviceByName_hl("F1");
		set("F1", "DB304,B0", 2); // 待机
		f1.定期请求管理系统处理数据(); // 向WMS取本线的任务（18），写给PLC
		int job = plc.get("F1", "DB200,W14");
		// The job lands in 起始站 W10, 目标站 W12 and 任务号 W14, as items(8, ...) lays them out.
		assertEquals(Arrays.asList(3, 5), written("F1", "DB200,W10", "DB200,W12"));
		set("F1", "DB304,D4", job);
		set("F1", "DB304,B0", 1, 2); // 执行后转入待机：向WMS报完成（19）
		assertFalse(RemoteAccesser.commitRequest(100, 18, new Object[] { 1 }).isSuccess());
	}

	@Test
	public void stationAsksTheWmsForTheStoreInOfItsPallet() throws Exception {
		wms();
		start("cells=\"01=4*3\"", "<transSystem id=\"SS1\"><station id=\"G1\"/></transSystem>",
				"<group name=\"SS1\" owner=\"SS1\"><item owner=\"G1\" name=\"DB305,W0\" alias=\"申请入库\"/></group>");
		Gdht g1 = (Gdht) jk.findDeviceByName_hl("G1");
		set("SS1", "DB305,W0", 1); // 申请入库
		jk.manageOperation(49, new Object[] { "G1", "P0001" }, null); // 输入托盘号
		g1.定期请求管理系统处理数据(); // 向WMS要托盘的入库指令（16）
		// Operation 4 returns a List whose first element is the instruction the station obtained.
		Instruction in = (Instruction) ((List<?>) jk.manageOperation(4, null, null)).get(0);
		assertEquals("P0001", in.getCarrier());
		assertEquals("G1", in.getProducer());
		assertEquals("010101", in.getTo().getKwbh());
	}

	@Test
	public void transportSystemAsksTheWmsForEmptyPalletsForItsLift() throws Exception {
		wms();
		Instruction stack = (Instruction) RemoteAccesser.commitRequest(100, 23, new Object[] { 2, "E1", "E000", 0 }).getReturnedValue();
		stack.setStatus(Instruction.FINISHED);
		RemoteAccesser.commitRequest(100, 1, stack); // WMS的010101存有一垛空托盘
		// The empty-pallet request also places an AGV order, so the TaskQueryAgvUtil URL points at
		// a service offering vehicle 7.
		HttpServer agvHttp = new AgvHttpService(List.of("7")).start(0); // 出空托盘的AGV订单由它接收
		TaskQueryAgvUtil.setServiceURL2("http://127.0.0.1:" + agvHttp.getAddress().getPort() + "/v1/transportOrders/");
		start("cells=\"01=4*3\"", "<mode type=\"1\" point=\"Q\" waitIN=\"true\" waitOUT=\"false\"/><mode type=\"1\" point=\"F\""
				+ " waitIN=\"false\" waitOUT=\"true\"/><transSystem id=\"SS1\" 空盘抵达设备=\"E1\"><elevator id=\"E1\"/></transSystem>",
				"<group name=\"SS1\" owner=\"SS1\"><item owner=\"E1\" prefix=\"DB303,\" startAddr=\"0\"/></group>");
		Sjt e1 = (Sjt) jk.findDeviceByName_hl("E1");
		set("SS1", "DB303,B0", 2); // 待机
		set("SS1", "DB303,X1.5", 1); // 空着停在高位
		jk.findDeviceByName_hl("SS1").定期请求管理系统处理数据(); // 向WMS要空托盘（24）
		// boundFor is the instruction bringing the stack from 010101 with carrier E000, and it
		// must be the only one operation 4 lists.
		assertEquals("010101", e1.boundFor.getFrom().getKwbh());
		assertEquals("E000", e1.boundFor.getCarrier());
		assertEquals(List.of(e1.boundFor), jk.manageOperation(4, null, null));
		agvHttp.stop(0);
	}

	@Test
	public void stackerCraneLetsItsPalletBeTakenOnlyWhileOneWaits() throws Exception {
		wms();
		// This manager has no field bus; the device's state comes only from the WMS.
		jk = jk("", "<transSystem id=\"SS1\"><StackerCrane id=\"SC1\"/></transSystem>");
		StackerCrane sc = (StackerCrane) jk.findDeviceByName_hl("SC1");
		RemoteAccesser.commitRequest(5, 43, new Object[] { "SC1", "2" }); // 工作状态2（作业类型0x32）
		new URL(RemoteAccesser.getServerURL() + "?dev=SC1&request=1").openStream().close(); // 空闲，无托盘
		// Each 定期请求管理系统处理数据 call reads the state the WMS holds for SC1 at that moment.
		sc.定期请求管理系统处理数据();
		assertTrue(sc.isEmpty());
		assertFalse(sc.检测是否允许取走托盘(null));
		Thread.sleep(1000); // 状态时间按秒，须更新
		new URL(RemoteAccesser.getServerURL() + "?dev=SC1&request=2").openStream().close(); // 托盘待取走
		sc.定期请求管理系统处理数据();
		assertTrue(sc.检测是否允许取走托盘(null));
	}

	/** the state page of the WMS stand-in */
	private static String wmsPage() {
		// An IOException is returned as its text, so waitFor keeps polling instead of failing on a
		// connection error.
		try (InputStream page = new URL(RemoteAccesser.getServerURL()).openStream()) {
			return new String(page.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return e.toString();
		}
	}

	/** the WMS stand-in in Jetty, where RemoteAccesser sends catalog 100 */
	private void wms() throws Exception {
		// The field wms keeps the Jetty server for stop; the local wms below is the web
		// application.
		Server jetty = wms = new Server(0);
		// The web app is served from the stubs/wms directory under /wms; parent loader priority
		// makes it load classes from the test class path first.
		WebAppContext wms = new WebAppContext("stubs/wms", "/wms");
		wms.setParentLoaderPriority(true);
		jetty.setHandler(wms);
		jetty.start();
		// RemoteAccesser's root servlet URL is static, so every test that uses the WMS repoints
		// it.
		RemoteAccesser.setRootServlet("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
				+ "/wms/servlet/server");
	}

	@Test
	public void assemblyLineCallsForMaterial() throws Exception {
		StringBuilder g = new StringBuilder("<group name=\"SS1\" owner=\"SS1\">");
		String[] dev = { "TO1", "TI1", "CI1", "CO1" };
		// Device d uses block DB30d: 有货, 上料请求 and 上料取消 sit at W0, W2 and W4, and the outputs start
		// at W20 in steps of 2. For TI1, d = 1, this puts 上料请求 at DB301,W2 and 上料取消确认 at
		// DB301,W28.
		for (int d = 0; d < dev.length; d++) {
			String[] in = { "有货", "上料请求", "上料取消" }, out = { "正在呼叫", "agv任务号", "清除呼叫中", "清除任务号", "上料取消确认" };
			for (int k = 0; k < in.length; k++)
				g.append("<item owner=\"" + dev[d] + "\" name=\"DB30" + d + ",W" + 2 * k + "\" alias=\"" + in[k] + "\"/>");
			for (int k = 0; k < out.length; k++)
				g.append("<item owner=\"" + dev[d] + "\" name=\"DB30" + d + ",W" + (20 + 2 * k) + "\" alias=\"" + out[k] + "\" active=\"false\"/>");
		}
		g.append("<item owner=\"AL1\" name=\"DB309,W0\" alias=\"交通灯\"/><item owner=\"AL1\" name=\"DB309,W2\" alias=\"交通灯状态\" active=\"false\"/></group>");
		AgvHttpService agv = new AgvHttpService(List.of("7"));
		HttpServer agvHttp = agv.start(0);
		TaskQueryAgvUtil.setServiceURL2("http://127.0.0.1:" + agvHttp.getAddress().getPort() + "/v1/transportOrders/");
		// Four mode entries are built, for the points Q, AQ, AF and F.
		String mode = "<mode type=\"3\" waitIN=\"false\" waitOUT=\"false\" point=";
		start("", mode + "\"Q\"/>" + mode + "\"AQ\"/>" + mode + "\"AF\"/>" + mode + "\"F\"/>"
				+ "<transSystem id=\"SS1\"><totalout id=\"TO1\"/><totalin id=\"TI1\" preDevice=\"CO1\" nextDevice=\"TO1\" lastDevice=\"CI1\"/>"
				+ "<childin id=\"CI1\"/><childout id=\"CO1\"/><alarmlamp id=\"AL1\"/><trafficcontrolarea id=\"TA1\"/></transSystem>", g.toString(),
				"<lines><line><c name=\"TO1\"><p name=\"204\"/></c><c name=\"TI1\"><p name=\"201\"/></c><c name=\"CI1\"><p name=\"203\"/></c>"
				+ "<c name=\"CO1\"><p name=\"202\"/></c></line></lines>");
		try {
			set("SS1", "DB300,W0", 1); // 总装出空位有货
			set("SS1", "DB303,W0", 1); // 分组装出料位有货
			set("SS1", "DB301,W2", 1); // 总装上料位叫料：四个工位都亮“正在呼叫”
			// W20 is the 正在呼叫 item of TO1, TI1, CI1 and CO1.
			assertEquals(Arrays.asList(1, 1, 1, 1), written("SS1", "DB300,W20", "DB301,W20", "DB302,W20", "DB303,W20"));
			jk.findDeviceByName_hl("TI1").checkState(); // 生成AGV单工指令：取料202，送料201，取空204，送空203
			// The job number of the first instruction listed by operation 4 must appear in every
			// agv任务号 item at W22.
			int job = ((Instruction) ((List<?>) jk.manageOperation(4, null, null)).get(0)).getJobNo();
			assertEquals(Arrays.asList(job, job, job, job), written("SS1", "DB300,W22", "DB301,W22", "DB302,W22", "DB303,W22"));
			// Replacing every run of non-digits with one space leaves the points in order, which
			// must read 202, 201, 204, 203.
			assertTrue(agv.command("orders").replaceAll("[^0-9]+", " ").contains(" 202 201 204 203 "));
			set("SS1", "DB301,W4", 1); // 取消叫料：清除呼叫，确认取消
			// 清除呼叫中 at W24 and 清除任务号 at W26 of TO1 and CO1, and 上料取消确认 at W28 of TI1, must all be
			// 1.
			assertEquals(Arrays.asList(1, 1, 1, 1, 1), written("SS1", "DB300,W24", "DB303,W24", "DB300,W26", "DB303,W26", "DB301,W28"));
		} finally {
			agvHttp.stop(0);
		}
		jk.manageOperation(3, new Object[] { "AL1", "报警" }, null); // 人工开报警灯
		// The alarm shows in 交通灯状态, DB309,W2.
		assertEquals(Integer.valueOf(1), plc.get("SS1", "DB309,W2"));
		jk.manageOperation(3, new Object[] { "TA1", "有车" }, null); // 管制区有车
		DeviceFacade ta1 = jk.findDeviceByName_hl("TA1");
		// After 有车 is set, checkState must report TA1 online.
		ta1.checkState();
		assertTrue(ta1.isOnline());
	}

	/** the values the server wrote to these PLC items */
	private List<Integer> written(String group, String... ids) {
		// One value per id, in the order the ids are given.
		List<Integer> v = new ArrayList<Integer>();
		for (String id : ids)
			v.add(plc.get(group, id));
		return v;
	}
}
