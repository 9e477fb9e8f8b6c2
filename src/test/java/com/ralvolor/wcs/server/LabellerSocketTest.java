/*
 * Starts JkManager's labeller server on a free port from a minimal config, sends one
 * comma-separated report for device L1, and polls until the device's label count matches the
 * report.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.ralvolor.wcs.stubs.Labeller;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

/** 贴标机经贴标机端口上报贴标进度，交给同名的贴码机设备 */
public class LabellerSocketTest {
	@Test
	public void reportReachesTheLabellerDevice() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port number for the config to name.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("tbj").toFile(), xml = new File(dir, "server.xml");
		Files.write(xml.toPath(), ("<stock tbjEnabled=\"1\" tbjRecPort=\"" + port + "\"><transSystem id=\"S1\">"
				+ "<u8d34u7801u673a id=\"L1\"/></transSystem></stock>").getBytes(StandardCharsets.UTF_8));
		JkManager jk = new JkManager(RootElementGenerator.fromXml(xml), null, dir, new Element("lines"));
		jk.ss.build_server();
		try {
			u8d34u7801u673a labeller = (u8d34u7801u673a) jk.findDeviceByName_hl("L1");
			// The fields map as the assertions show: L1 names the device, CODE1 becomes 条码号, 100
			// becomes 计划贴标数量, and 5 becomes 贴标数量.
			Labeller.send("127.0.0.1", port, "L1,U9,客户,产品,B1,CODE1,100,5");
			// The report is handled on another thread, so the test polls up to 60 times at 50 ms,
			// about 3 s.
			for (int i = 0; i < 60 && labeller.贴标数量 != 5; i++)
				Thread.sleep(50);
			assertEquals("CODE1", labeller.条码号);
			assertEquals(100, labeller.计划贴标数量);
			assertEquals(5, labeller.贴标数量);
		} finally {
			jk.ss.destroy_server();
		}
	}
}
