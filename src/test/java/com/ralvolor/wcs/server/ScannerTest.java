/*
 * Each test writes a server.xml whose scanner commPort points at a local ScannerPort stub, opens
 * JkManager's ports, and polls until a conveyor's palletNo is set. The first test covers a single
 * reading that goes to the scanner's owner C1. The second sends two CR LF separated readings in
 * one packet and maps the marked one to C2 through scannerMap.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.ralvolor.wcs.stubs.ScannerPort;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

/** 条码扫描器经端口上报的托盘号交给它所属的输送机 */
public class ScannerTest {
	@Test
	public void scannedPalletReachesItsConveyor() throws Exception {
		ScannerPort scanner = new ScannerPort(0);
		File dir = Files.createTempDirectory("scan").toFile(), xml = new File(dir, "server.xml");
		Files.write(xml.toPath(), ("<stock><transSystem id=\"S1\"><chain id=\"C1\"/></transSystem><scanner owner=\"C1\">"
				+ "<commPort id=\"SCAN1\" defaultConnectionString=\"127.0.0.1:" + scanner.getPort() + "\"/></scanner></stock>")
				.getBytes(StandardCharsets.UTF_8));
		JkManager jk = new JkManager(RootElementGenerator.fromXml(xml), null, dir, new Element("lines"));
		jk.portConfig.openPorts();
		try {
			// Retries scan up to 60 times at 50 ms while it returns 0, because the port opened by
			// openPorts may not have connected yet.
			for (int i = 0; i < 60 && scanner.scan("P0001") == 0; i++)
				Thread.sleep(50);
			DeviceFacade c1 = jk.findDeviceByName_hl("C1");
			// The pallet number is set asynchronously, so the test polls again for up to about 3
			// s.
			for (int i = 0; i < 60 && c1.palletNo == null; i++)
				Thread.sleep(50);
			assertEquals("P0001", c1.palletNo);
		} finally {
			jk.portConfig.closeOpenedPorts();
		}
	}

	/** 一个报文里先后两次读码：带扫描器地址的第二次读码交给该地址对应的输送机 */
	@Test
	public void addressedReadingAfterAnotherInOnePacketReachesItsConveyor() throws Exception {
		ScannerPort scanner = new ScannerPort(0);
		File dir = Files.createTempDirectory("scan").toFile(), xml = new File(dir, "server.xml");
		// The terminal=13+10 parameter matches the \r\n that separates the two readings sent
		// below.
		Files.write(xml.toPath(), ("<stock><transSystem id=\"S1\"><chain id=\"C1\"/><chain id=\"C2\"/></transSystem><scanner owner=\"C1\">"
				+ "<commPort id=\"SCAN2\" defaultConnectionString=\"127.0.0.1:" + scanner.getPort() + "\" parameter=\"terminal=13+10\"/>"
				+ "<scannerMap mark=\"S2\" owner=\"C2\"/></scanner></stock>").getBytes(StandardCharsets.UTF_8));
		JkManager jk = new JkManager(RootElementGenerator.fromXml(xml), null, dir, new Element("lines"));
		jk.portConfig.openPorts();
		try {
			// P0001 carries no mark and goes to owner C1; "S2}" marks P0002 for the scannerMap
			// entry that owns C2.
			for (int i = 0; i < 60 && scanner.scan("P0001\r\nS2}P0002") == 0; i++)
				Thread.sleep(50);
			DeviceFacade c2 = jk.findDeviceByName_hl("C2");
			for (int i = 0; i < 60 && c2.palletNo == null; i++)
				Thread.sleep(50);
			assertEquals("P0002", c2.palletNo);
			assertEquals("P0001", jk.findDeviceByName_hl("C1").palletNo);
		} finally {
			jk.portConfig.closeOpenedPorts();
		}
	}
}
