/*
 * Writes a server XML with one element per device tag, loads it through XmlHelper.configByXml into
 * a map from id to device, and checks the class built for each id. Tags nested in transSystem are
 * built too, and the map must hold exactly the fifteen listed devices.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.solrinix.xml.RootElementGenerator;

public class XmlHelperTest {
	@Test
	public void eachTagOfTheServerXmlBuildsItsDeviceClass() throws Exception {
		File xml = File.createTempFile("server", ".xml");
		xml.deleteOnExit();
		Files.write(xml.toPath(), ("<stock><stacker id=\"D1\"/><agv id=\"V1\"/><agvone id=\"V2\"/>"
				+ "<transSystem id=\"S1\"><chain id=\"C1\" nextDevice=\"E1\"/><elevator id=\"E1\"/><allocator id=\"F1\"/>"
				+ "<station id=\"G1\"/><totalout id=\"T1\"/><totalin id=\"T2\"/><childin id=\"T3\"/><childout id=\"T4\"/>"
				+ "<alarmlamp id=\"L1\"/><trafficcontrolarea id=\"Z1\"/><u6258u76d8u5bf9u63a5u4f4d id=\"P1\"/>"
				+ "</transSystem></stock>").getBytes("UTF-8"));
		Map<String, DeviceFacade> devices = new HashMap<String, DeviceFacade>();
		new XmlHelper().configByXml(RootElementGenerator.fromXml(xml), devices);
		Object[][] expected = { { "D1", Ddj.class }, { "V1", AgvCar.class }, { "V2", AgvCarOne.class },
				{ "S1", SsXt.class }, { "C1", Ssj.class }, { "E1", Sjt.class }, { "F1", Fpc.class },
				{ "G1", Gdht.class }, { "T1", AssemblyExitDevice.class }, { "T2", u603bu88c5u4e0au6599u4f4d.class },
				{ "T3", u5206u7ec4u88c5u5165u7a7au4f4d.class }, { "T4", u5206u7ec4u88c5u51fau6599u4f4d.class },
				{ "L1", AlarmLightDevice.class }, { "Z1", TrafficControlZoneDevice.class },
				{ "P1", u6258u76d8u5bf9u63a5u4f4d.class } };
		for (Object[] e : expected)
			assertEquals((String) e[0], e[1], devices.get(e[0]).getClass());
		// Fifteen tags give fifteen entries, so an extra or a lost device fails here.
		assertEquals(expected.length, devices.size());
		// C1's nextDevice attribute is resolved to the E1 object itself.
		assertSame(devices.get("E1"), ((TransDevice) devices.get("C1")).nextDevices[0]);
	}
}
