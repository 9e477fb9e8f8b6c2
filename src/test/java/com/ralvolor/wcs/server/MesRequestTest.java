/*
 * Configures device K1 from XML and points HttpClientUtil at a MesService stub on a free port. The
 * test then runs the periodic MES request twice with the request flags raised, and checks whether
 * 空框请求 is cleared after each call.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.stubs.MesService;
import com.solrinix.xml.RootElementGenerator;
import com.sun.net.httpserver.HttpServer;

/** 刻字上料点空框请求：MES受理后不再请求；MES拒绝（同一请求未完成）时请求保留 */
public class MesRequestTest {
	@Test
	public void emptyFrameRequestIsDroppedOnlyWhenMesAcceptsIt() throws Exception {
		HttpServer mes = new MesService().start(0);
		HttpClientUtil.setServiceURL("http://127.0.0.1:" + mes.getAddress().getPort() + "/mes/");
		File xml = File.createTempFile("server", ".xml");
		xml.deleteOnExit();
		Files.write(xml.toPath(), "<stock><transSystem id=\"S1\"><u523bu5b57u4e0au6599u70b9 id=\"K1\"/></transSystem></stock>"
				.getBytes(StandardCharsets.UTF_8));
		Map<String, DeviceFacade> devices = new HashMap<String, DeviceFacade>();
		new XmlHelper().configByXml(RootElementGenerator.fromXml(xml), devices);
		u523bu5b57u4e0au6599u70b9 k1 = (u523bu5b57u4e0au6599u70b9) devices.get("K1");
		k1.getDevice().setAvailAhead(true);
		try {
			// Both flags are raised together because the periodic call sends the empty-frame
			// request only when both are set.
			k1.空框请求 = k1.允许空框请求 = true;
			k1.定期请求管理系统处理数据();
			assertFalse(k1.空框请求);
			k1.空框请求 = k1.允许空框请求 = true;
			// Zeroing the last request time lets the second call contact MES again right away.
			k1.最近向MES请求任务时间 = 0;
			k1.定期请求管理系统处理数据();
			assertTrue(k1.空框请求);
		} finally {
			mes.stop(0);
		}
	}
}
