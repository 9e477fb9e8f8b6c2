/*
 * Writes a sample stock XML to a temp file, builds a StockPane from it and checks the devices, the
 * figures, the preferred size, the tooltip lookup and the double-click dispatch. It also checks
 * that a device element without an id is rejected.
 */
package com.solrinix.stock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.solrinix.graphics.ShapeMaker;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

public class StockPaneTest {
	/** A small client stock XML, with what JkPlatform, InstViewer and InstCreator read. */
	static final String CLIENT_XML = "<stock debug='true' location='0,0' InstructionViewBounds='0,bottom,400,200'>"
			+ "<line no='01' bounds='40,20,300,30' point='1,2'><column name='C1' showName='入口'/><column name='C2'/></line>"
			+ "<stacker id='D1' bounds='40,60,40,20' stopEnabled='true'><statusPainter code='0' text='空闲' color='#00FF00'/></stacker>"
			+ "<stacker id='D1' isCopy='true' bounds='200,60,40,20'/>"
			+ "<agv id='AGV1' name='小车1' bounds='100,100,30,30'/>"
			+ "<chain id='C1'/>"
			+ "<chain id='C2' bounds='360,20,40,30'/>"
			+ "<称重器 name='称重1' 挂接设备='C1'/>"
			+ "<entrances rows='1' columns='2'><entrance name='入口1'/></entrances>"
			+ "</stock>";

	/**
	 * The XML is written as UTF-8 because it has non-ASCII tag and attribute names such as 称重器.
	 * The temp file is removed when the JVM exits.
	 */
	static Element parse(String xml) throws Exception {
		File f = File.createTempFile("stock", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return RootElementGenerator.fromXml(f);
	}

	@Test
	public void buildsTheDevicesAndFiguresOfTheClientXml() throws Exception {
		StockPane pane = new StockPane();
		Device[] devices = pane.configureFromElement(parse(CLIENT_XML));

		String[] ids = new String[devices.length];
		for (int i = 0; i < devices.length; i++) {
			ids[i] = devices[i].getID();
		}
		// There are two stacker elements but only one D1 device, since the isCopy element adds no
		// device. The weigher and entrances elements yield none either. Devices come in element
		// order.
		assertArrayEquals(new String[]{"D1", "AGV1", "C1", "C2"}, ids);
		assertEquals(Stacker.class, devices[0].getClass());
		assertEquals(Agv.class, devices[1].getClass());
		assertEquals(Chain.class, devices[3].getClass());
		assertSame(devices[0], pane.getDeviceInstance("D1"));
		assertTrue(pane.isDebug());
		// the line, both figures of D1, AGV1 and C2 (C1 has no bounds)
		assertEquals(5, pane.getShapeMakerCnt());
		// The figure at index 2 must be a DeviceMaker bound to the very same Stacker object as
		// devices[0].
		assertSame(devices[0], ((DeviceMaker) pane.getShapeMaker(2)).getDevice());
		// The expected size is the farthest figure edges plus 10: x is 360+40=400 from C2, and y
		// is 100+30=130 from AGV1.
		assertEquals(new Dimension(410, 140), pane.getPreferredSize());

		final DeviceMaker[] fetched = new DeviceMaker[1];
		pane.messageFetch = new DetailMessageFetch() {
			public String getHTMLFormattedMessageFor(DeviceMaker dm) {
				fetched[0] = dm;
				return "<html>" + dm.getName();
			}
		};
		// Point (110,110) lies inside AGV1's bounds 100..130, so messageFetch is asked about that
		// figure.
		assertEquals("<html>AGV1", pane.getToolTipText(event(pane, 110, 110, 0)));

		final ShapeMaker[] clicked = new ShapeMaker[1];
		pane.setDoubleClickHandler((shape, p) -> clicked[0] = shape);
		// Point (45,65) lies inside the first D1 figure (40..80 by 60..80). A click count of 2
		// makes it a double click, which is fed straight to every mouse listener.
		MouseEvent dbl = event(pane, 45, 65, 2);
		for (MouseListener l : pane.getMouseListeners()) {
			l.mouseClicked(dbl);
		}
		assertEquals("D1", ((DeviceMaker) clicked[0]).getName());
	}

	@Test
	public void rejectsADeviceWithoutId() throws Exception {
		try {
			new StockPane().configureFromElement(parse("<stock><stacker bounds='0,0,1,1'/></stock>"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * With zero clicks it builds a MOUSE_MOVED event with no button, for the tooltip lookup.
	 * Otherwise it builds a BUTTON1 MOUSE_CLICKED event with that click count.
	 */
	private static MouseEvent event(StockPane pane, int x, int y, int clicks) {
		return new MouseEvent(pane, clicks > 0 ? MouseEvent.MOUSE_CLICKED : MouseEvent.MOUSE_MOVED, 0L,
				0, x, y, clicks, false, clicks > 0 ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON);
	}
}
