package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.ralvolor.wcs.stubs.AgvController;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

/** 单工AGV：WCS下发作业指令，AGV调度系统接单（阶段1）、派车（阶段2）并上报完成（阶段10），指令随之执行中、绑定车号、删除 */
public class AgvOrderTest {
	private static JkManager jk(String stockAttrs, String devices) throws Exception {
		File dir = Files.createTempDirectory("agv").toFile();
		File xml = new File(dir, "server.xml");
		Files.write(xml.toPath(), ("<stock " + stockAttrs + ">" + devices + "</stock>").getBytes(StandardCharsets.UTF_8));
		return new JkManager(RootElementGenerator.fromXml(xml), null, dir, new Element("lines"));
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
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
}
