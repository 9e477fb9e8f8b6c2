package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.ralvolor.wcs.stubs.AgvController;
import com.ralvolor.wcs.stubs.AgvHttpService;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

/**
 * 单工AGV：WCS下发作业指令，AGV调度系统接单（阶段1）、派车（阶段2）并上报完成（阶段10），指令随之执行中、绑定车号、删除；
 * HTTP的AGV调度服务：订单经TaskQueryAgvUtil下发，轮询得到派车和完成
 */
public class AgvOrderTest {
	static JkManager jk(String stockAttrs, String devices) throws Exception {
		File dir = Files.createTempDirectory("agv").toFile();
		File xml = new File(dir, "server.xml");
		Files.write(xml.toPath(), ("<stock " + stockAttrs + ">" + devices + "</stock>").getBytes(StandardCharsets.UTF_8));
		return new JkManager(RootElementGenerator.fromXml(xml), null, dir, new Element("lines"));
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	public void oneWayAgvTakesTheOrderAndFinishesIt() throws Exception {
		AgvController agv = new AgvController(0, 1);
		JkManager jk = jk("agvOneEnabled=\"1\" agvServerIP_one=\"127.0.0.1\" agvServerPort_one=\"" + agv.getPort() + "\"",
				"<agvone id=\"1\"/>");
		Instruction inst = new Instruction(5);
		inst.setMesNO("77");
		inst.setProducer("1");
		inst.setType("AGV单工");
		inst.setStatus(Instruction.READY);
		jk.getInstsContainer(inst).add(inst);
		jk.sco.connect();
		try {
			jk.下发AGV单工作业指令(77, 1, 11, 12, 1);
			waitFor(() -> "1".equals(inst.getAgvDevice()));
			assertEquals(Instruction.BUSY, inst.getStatus());
			assertEquals("1", inst.getAgvJobNO());
			assertEquals("1", inst.getAgvDevice());
			agv.report(77, 10, 0);
			waitFor(() -> !jk.getInstsContainer(inst).contains(inst));
			assertFalse(jk.getInstsContainer(inst).contains(inst));
		} finally {
			jk.sco.disconnect(false);
			agv.close();
		}
	}

	@Test
	public void dispatchServiceRunsTheOrderToTheEnd() throws Exception {
		AgvHttpService agv = new AgvHttpService(List.of("7"));
		String base = "http://127.0.0.1:" + agv.start(0).getAddress().getPort() + "/v1/";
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
		agv.command("step", String.valueOf(inst.getJobNo()));
		agv.command("step", String.valueOf(inst.getJobNo()));
		waitFor(() -> !jk.getInstsContainer(inst).contains(inst));
		assertFalse(jk.getInstsContainer(inst).contains(inst));
	}
}
