package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

/** 库位比对（46）：WCS按排向WMS取库存（100/3），与本地库存逐库位对照；WMS的库存来自它给出的入库指令及其完成反馈 */
public class WmsStockTest {
	@Test
	public void lineComparisonShowsWhatTheWmsStored() throws Exception {
		// Port 0 lets Jetty choose a port; the real one is read from its connector.
		Server jetty = new Server(0);
		WebAppContext wms = new WebAppContext("stubs/wms", "/wms");
		wms.setParentLoaderPriority(true);
		jetty.setHandler(wms);
		jetty.start();
		try {
			// The address is static, so RemoteAccesser.commitRequest below reaches this WMS.
			RemoteAccesser.setRootServlet("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
					+ "/wms/servlet/server");
			File dir = Files.createTempDirectory("wms").toFile(), xml = new File(dir, "server.xml");
			Files.write(xml.toPath(), "<stock cells=\"01=2*2\"/>".getBytes(StandardCharsets.UTF_8));
			JkManager jk = new JkManager(RootElementGenerator.fromXml(xml), new File(dir, "store"), dir, new Element("lines"));
			Instruction in = (Instruction) RemoteAccesser.commitRequest(100, 16, new Object[] { "C1", "P0001" }).getReturnedValue();
			in.setStatus(Instruction.FINISHED);
			jk.notifyInstuctionStatus(in);
			Vector<?> rows = (Vector<?>) jk.manageOperation(46, "01", null);
			assertEquals(Arrays.asList(in.getTo().getKwbh(), "P0001", "1", "0"), rows.get(0));
			assertEquals(4, rows.size());
		} finally {
			jetty.stop();
		}
	}
}
