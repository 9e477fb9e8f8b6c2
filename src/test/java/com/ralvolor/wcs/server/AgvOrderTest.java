/*
 * Builds a JkManager from stock and lines XML written to a temporary directory, puts Instructions
 * in its container and drives AGV orders through one of three routes. The routes are the one-way
 * connection sco, the two-way connection sc, or the HTTP dispatch service reached through
 * TaskQueryAgvUtil. The AgvController and AgvHttpService stubs play the AGV side. The socket tests
 * send stage reports with report and read back the replies, each recorded as task number and
 * stage, while the HTTP tests advance orders with step commands. State changes happen on other
 * threads, so checks follow a waitFor. Each socket test disconnects in finally, and jk and waitFor
 * are also used by DeviceAutomationTest.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.ralvolor.wcs.stubs.AgvController;
import com.ralvolor.wcs.stubs.AgvHttpService;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.RootElementGenerator;
import com.sun.net.httpserver.HttpServer;

/**
 * 单工AGV：WCS下发作业指令，AGV调度系统接单（阶段1）、派车（阶段2）并上报完成（阶段10），指令随之执行中、绑定车号、删除；
 * HTTP的AGV调度服务：订单经TaskQueryAgvUtil下发，轮询得到派车和完成；
 * 双工AGV（SocketClient、AgvCar）同样接单、派车、完成，未配置的车和无订单的上报不改变指令
 */
public class AgvOrderTest {
	static JkManager jk(String stockAttrs, String devices) throws Exception {
		// Used when no device needs an AGV address; the lines root is then empty.
		return jk(stockAttrs, devices, "<lines/>");
	}

	/** lines: the AGV addresses of the devices, as the client's stock file gives them */
	static JkManager jk(String stockAttrs, String devices, String lines) throws Exception {
		// Each call gets a fresh directory, so managers built by different tests share no files.
		File dir = Files.createTempDirectory("agv").toFile();
		File xml = new File(dir, "server.xml"), l = new File(dir, "lines.xml");
		Files.write(xml.toPath(), ("<stock " + stockAttrs + ">" + devices + "</stock>").getBytes(StandardCharsets.UTF_8));
		Files.write(l.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		// The stock root, null, the directory and the lines root are passed to JkManager in that
		// order.
		return new JkManager(RootElementGenerator.fromXml(xml), null, dir, RootElementGenerator.fromXml(l));
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times at 50 ms, about five seconds, and returns quietly on timeout, so
		// the assertion after the call reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	public void oneWayAgvTakesTheOrderAndFinishesIt() throws Exception {
		// The second argument is the vehicle the controller dispatches: 1 here, the configured
		// agvone id and the value getAgvDevice must reach.
		AgvController agv = new AgvController(0, 1);
		JkManager jk = jk("agvOneEnabled=\"1\" agvServerIP_one=\"127.0.0.1\" agvServerPort_one=\"" + agv.getPort() + "\"",
				"<agvone id=\"1\"/>");
		Instruction inst = new Instruction(5);
		inst.setMesNO("77");
		inst.setProducer("1");
		inst.setType("AGV单工");
		inst.setStatus(Instruction.READY);
		// The instruction must be in the container before the order goes out, because reports for
		// order 77 are matched to it through mesNO "77".
		jk.getInstsContainer(inst).add(inst);
		jk.sco.connect();
		try {
			jk.下发AGV单工作业指令(77, 1, 11, 12, 1);
			// Entry and dispatch arrive asynchronously; only once vehicle 1 is set are status BUSY
			// and job number 1 checked.
			waitFor(() -> "1".equals(inst.getAgvDevice()));
			assertEquals(Instruction.BUSY, inst.getStatus());
			assertEquals("1", inst.getAgvJobNO());
			assertEquals("1", inst.getAgvDevice());
			// Stage 10 completes the order: the instruction leaves the container and the
			// controller gets a second reply.
			agv.report(77, 10, 0);
			waitFor(() -> !jk.getInstsContainer(inst).contains(inst));
			assertFalse(jk.getInstsContainer(inst).contains(inst));
			waitFor(() -> agv.replies.contains("1/10"));
			assertEquals(List.of("1/1", "1/10"), agv.replies); // 应答带任务号和阶段
		} finally {
			jk.sco.disconnect(false);
			agv.close();
		}
	}

	@Test
	public void oneWayAgvEntryOfAnOrderWithoutInstructionIsAnswered() throws Exception {
		AgvController agv = new AgvController(0, 1);
		JkManager jk = jk("agvOneEnabled=\"1\" agvServerIP_one=\"127.0.0.1\" agvServerPort_one=\"" + agv.getPort() + "\"",
				"<agvone id=\"1\"/>");
		jk.sco.connect();
		try {
			jk.下发AGV单工作业指令(76, 1, 11, 12, 1); // 业务号76没有指令
			// Even without an instruction the entry is answered, and nothing else is sent.
			waitFor(() -> agv.replies.contains("1/1"));
			assertEquals(List.of("1/1"), agv.replies); // 入场阶段仍有应答
		} finally {
			jk.sco.disconnect(false);
			agv.close();
		}
	}

	private static Instruction twoWay(JkManager jk, String mesNo) {
		Instruction inst = new Instruction(8);
		inst.setMesNO(mesNo);
		inst.setProducer("2");
		inst.setType("AGV双工");
		inst.setStatus(Instruction.READY);
		jk.getInstsContainer(inst).add(inst);
		return inst;
	}

	@Test
	public void twoWayAgvTakesTheOrderAndFinishesIt() throws Exception {
		AgvController agv = new AgvController(0, 2);
		// cells configures row 01, and the lines root gives C1 the AGV address 3 that the reports
		// at address 3 below resolve to.
		JkManager jk = jk("cells=\"01=4*3\" agvTwoEnabled=\"1\" agvServerIP_two=\"127.0.0.1\" agvServerPort_two=\"" + agv.getPort() + "\"",
				"<stacker id=\"D1\"/><agv id=\"2\"/><transSystem id=\"SS1\"><chain id=\"C1\"/></transSystem>",
				"<lines><line><c name=\"C1\"><p name=\"3\"/></c></line></lines>");
		Instruction inst = new Instruction(8);
		inst.setMesNO("78");
		inst.setProducer("2");
		inst.setType("AGV双工");
		inst.setStatus(Instruction.READY);
		inst.setIsDownAgv("1");
		inst.setFrom(new StockCell("01-C1-3")); // InstCreator的取自：排-设备-站点，不是堆垛机D1的库位
		inst.setStartAddr("3");
		inst.setPutDevice("12");
		inst.setGotoDevice("13");
		jk.sc.connect();
		try {
			jk.manageOperation(1002, new Object[] { inst, "0" }, null); // 客户端下发的AGV双工指令
			waitFor(() -> "2".equals(inst.getAgvDevice())); // 接单（1），派给2号车（2）
			assertEquals(Instruction.BUSY, inst.getStatus());
			assertEquals("1", inst.getAgvJobNO());
			agv.report(78, 100, 3); // 到AGV地址3（C1的满料位）
			agv.report(78, 3, 0); // 请求取货：C1准备交出满框
			// C1 is the conveyor address 3 resolves to; its flag is set on another thread, so the
			// test waits for it before checking the instruction field.
			Ssj c1 = (Ssj) jk.findDeviceByName_hl("C1");
			waitFor(() -> c1.双工位满料位agv就绪);
			assertSame(inst, c1.agv正在执行的指令);
			agv.report(78, 26, 0); // 完成
			// All four reports must be answered, in the order they were sent.
			waitFor(() -> agv.replies.contains("1/26"));
			assertFalse(jk.getInstsContainer(inst).contains(inst));
			assertEquals(List.of("1/1", "1/100", "1/3", "1/26"), agv.replies); // 应答带任务号和阶段
		} finally {
			jk.sc.disconnect(false);
			agv.close();
		}
	}

	/** 控制系统的接单上报（阶段1）：28字节，任务号在12-13，阶段16-17，ikey 26-27 */
	static byte[] entry(int index, int ikey) {
		// Casting index and ikey to byte keeps only their low 8 bits; the values used here, 1 to 3
		// and 11 to 13, fit.
		return new byte[] { (byte) 0x87, (byte) 0xCD, 0, 8, 0, 20, 0, 1, 0, 115, 0, 16, 0, (byte) index, 0, 0, 0, 1, 0, 0, 0, 0, 0,
				0, 0, 0, 0, (byte) ikey };
	}

	/** 两个上报同在一次读到的数据里，一个分两次到达：双工和单工的连接都逐个接单 */
	@Test
	public void reportsThatArriveJoinedOrSplitAreEachTaken() throws Exception {
		// A raw ServerSocket replaces AgvController so the test controls how the bytes are split
		// across writes; both connections are configured to this one port.
		try (ServerSocket controller = new ServerSocket(0)) {
			String port = String.valueOf(controller.getLocalPort());
			JkManager jk = jk("agvTwoEnabled=\"1\" agvServerIP_two=\"127.0.0.1\" agvServerPort_two=\"" + port
					+ "\" agvOneEnabled=\"1\" agvServerIP_one=\"127.0.0.1\" agvServerPort_one=\"" + port + "\"", "<agv id=\"2\"/>");
			for (int k = 0; k < 2; k++) {
				// The MES numbers are 1, 2, 3 for k = 0 and 11, 12, 13 for k = 1, matching the
				// ikey of the reports below.
				Instruction[] insts = { twoWay(jk, String.valueOf(k * 10 + 1)), twoWay(jk, String.valueOf(k * 10 + 2)),
						twoWay(jk, String.valueOf(k * 10 + 3)) };
				// The first pass tests the two-way connection sc, the second the one-way
				// connection sco.
				if (k == 0)
					jk.sc.connect();
				else
					jk.sco.connect();
				// accept takes the connection that connect just opened.
				try (java.net.Socket wcs = controller.accept()) {
					java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
					joined.write(entry(1, k * 10 + 1));
					joined.write(entry(2, k * 10 + 2));
					byte[] split = entry(3, k * 10 + 3);
					// The first write holds two whole 28-byte reports and the first 10 bytes of
					// the third, 66 bytes; the remaining 18 follow after 200 ms, so the third
					// report arrives split across reads.
					joined.write(split, 0, 10);
					wcs.getOutputStream().write(joined.toByteArray());
					Thread.sleep(200);
					wcs.getOutputStream().write(split, 10, 18);
					// Each instruction receives the task number of the report whose ikey equals
					// its MES number: entry(2, 12) gives the instruction "12" the job number "2".
					waitFor(() -> insts[2].getAgvJobNO() != null);
					for (int i = 0; i < 3; i++)
						assertEquals(String.valueOf(i + 1), insts[i].getAgvJobNO());
				} finally {
					if (k == 0)
						jk.sc.disconnect(false);
					else
						jk.sco.disconnect(false);
				}
			}
		}
	}

	@Test
	public void reportsOfAnUnknownVehicleOrOfNoOrderChangeNothing() throws Exception {
		// The controller dispatches vehicle 9, but only agv id 2 is configured.
		AgvController agv = new AgvController(0, 9);
		JkManager jk = jk("agvTwoEnabled=\"1\" agvServerIP_two=\"127.0.0.1\" agvServerPort_two=\"" + agv.getPort() + "\"",
				"<agv id=\"2\"/>");
		Instruction inst = twoWay(jk, "79");
		jk.sc.connect();
		try {
			// Order 79 matches the MES number of the instruction created above.
			jk.下发AGV作业指令(79, 1, 11, 0, 12, 0, 13, 0); // 派给未配置的9号车
			waitFor(() -> agv.replies.contains("1/1"));
			agv.report(99, 48, 0); // 无此订单的故障上报：回复143
			waitFor(() -> agv.replies.contains("0/143"));
			// Neither the dispatch to the unknown vehicle nor the report for the absent order 99
			// changes the instruction: it stays BUSY with no vehicle.
			assertEquals(List.of("1/1", "0/143"), agv.replies);
			assertEquals(null, inst.getAgvDevice());
			assertEquals(Instruction.BUSY, inst.getStatus());
		} finally {
			jk.sc.disconnect(false);
			agv.close();
		}
	}

	@Test
	public void dispatchServiceRunsTheOrderToTheEnd() throws Exception {
		// The dispatch service offers only vehicle "7", which the instruction is expected to
		// receive.
		AgvHttpService agv = new AgvHttpService(List.of("7"));
		String base = "http://127.0.0.1:" + agv.start(0).getAddress().getPort() + "/v1/";
		// These URLs are static in TaskQueryAgvUtil, so each test sets them to its own server
		// before issuing orders.
		TaskQueryAgvUtil.setServiceURL2(base + "transportOrders/");
		TaskQueryAgvUtil.setDeviceServiceURL2(base + "vehicles");
		JkManager jk = jk("agvMagicEnabled=\"1\"", "<agvone id=\"1\"/><mode type=\"3\" point=\"Q\" waitIN=\"true\""
				+ " waitOUT=\"false\" agvtype=\"OP_LOAD\"/><mode type=\"3\" point=\"F\" waitIN=\"false\" waitOUT=\"true\""
				+ " agvtype=\"OP_DUMP\"/>");
		Instruction inst = new Instruction(6);
		inst.setProducer("1");
		inst.setType("AGV单工");
		inst.setStartAddr("A1");
		inst.setPutDevice("B1");
		inst.setStatus(Instruction.READY);
		jk.putInstruction(inst, "0");
		waitFor(() -> "7".equals(inst.getAgvDevice()));
		assertEquals(Instruction.BUSY, inst.getStatus());
		// Orders are named by the instruction's job number; two step commands bring this one to
		// its end, after which polling removes the instruction.
		agv.command("step", String.valueOf(inst.getJobNo()));
		agv.command("step", String.valueOf(inst.getJobNo()));
		waitFor(() -> !jk.getInstsContainer(inst).contains(inst));
		assertFalse(jk.getInstsContainer(inst).contains(inst));
	}

	@Test
	public void anOrderTheDispatchServiceDoesNotTakeIsNotKept() throws Exception {
		// Started and stopped at once, the server leaves a URL whose port no longer answers, so
		// sending the order fails.
		HttpServer down = new AgvHttpService(List.of("7")).start(0);
		TaskQueryAgvUtil.setServiceURL2("http://127.0.0.1:" + down.getAddress().getPort() + "/v1/transportOrders/");
		down.stop(0);
		JkManager jk = jk("", "<agvone id=\"1\"/><mode type=\"3\" point=\"Q\" waitIN=\"true\" waitOUT=\"false\""
				+ " agvtype=\"OP_LOAD\"/>");
		Instruction inst = new Instruction(9);
		inst.setProducer("1");
		inst.setType("AGV单工");
		inst.setStartAddr("A1");
		inst.setStatus(Instruction.READY);
		try {
			// Without the second argument, putInstruction throws IllegalStateException when the
			// service is unreachable, and the instruction must not be left in the container.
			jk.putInstruction(inst);
			fail("the order did not reach the dispatch service");
		} catch (IllegalStateException expected) {
		}
		assertFalse(jk.getInstsContainer(inst).contains(inst));
	}

	@Test
	public void dispatchServiceVehicleIsLetIntoTheStationItAsksFor() throws Exception {
		AgvHttpService agv = new AgvHttpService(List.of("7"));
		String base = "http://127.0.0.1:" + agv.start(0).getAddress().getPort() + "/v1/";
		TaskQueryAgvUtil.setServiceURL2(base + "transportOrders/");
		TaskQueryAgvUtil.setDeviceServiceURL2(base + "vehicles");
		// Device 7 is built as AgvCarByMagic, and the lines root gives YJ1 the address B1, the put
		// device of the order.
		JkManager jk = jk("agvMagicEnabled=\"1\"", "<agvone id=\"1\"/><device id=\"7\" className=\"AgvCarByMagic\"/>"
				+ "<transSystem id=\"S8\"><u538bu673a id=\"YJ1\"/></transSystem><mode type=\"3\" point=\"Q\" waitIN=\"true\""
				+ " waitOUT=\"false\" agvtype=\"OP_LOAD\"/><mode type=\"3\" point=\"F\" waitIN=\"false\" waitOUT=\"true\""
				+ " agvtype=\"OP_DUMP\"/>", "<lines><line><c name=\"YJ1\"><p name=\"B1\"/></c></line></lines>");
		Instruction inst = new Instruction(6);
		inst.setProducer("1");
		inst.setType("AGV单工");
		inst.setStartAddr("A1");
		inst.setPutDevice("B1");
		inst.setStatus(Instruction.READY);
		jk.putInstruction(inst, "0");
		waitFor(() -> "7".equals(inst.getAgvDevice()));
		String order = String.valueOf(inst.getJobNo());
		// The vehicle's entry request is the order property onEntry-B1-OP_DUMP set to True.
		agv.command("prop", order, "onEntry-B1-OP_DUMP", "True"); // 车请求进入压机YJ1
		// The answer appears on the order as the property EntryPermitted-B1OP_DUMP, which the
		// server writes back through the dispatch service.
		waitFor(() -> agv.command("orders").contains("EntryPermitted-B1OP_DUMP\",\"value\":\"True"));
		assertTrue(agv.command("orders").contains("EntryPermitted-B1OP_DUMP\",\"value\":\"True"));
		Thread.sleep(1500); // 轮询再读到这个放行属性
		agv.command("step", order);
		agv.command("step", order);
		waitFor(() -> !jk.getInstsContainer(inst).contains(inst)); // 放行后轮询照常，订单完成
		assertFalse(jk.getInstsContainer(inst).contains(inst));
	}
}
