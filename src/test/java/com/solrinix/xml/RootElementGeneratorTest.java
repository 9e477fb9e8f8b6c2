/*
 * Writes a small UTF-8 XML file, reads it with RootElementGenerator and checks the tag name and
 * attributes. It also checks filtered counting, iterating and collecting of children, nested
 * lookup through getChild, and the unfiltered child iterator.
 */
package com.solrinix.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class RootElementGeneratorTest {
	@Test
	public void readsNestedElementsAndAttributes() throws Exception {
		File f = File.createTempFile("stock", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stock name=\"仓库\">"
				+ "<line code=\"01\"><column no=\"1\"/><column no=\"2\"/></line>"
				+ "<entrances><entrance id=\"E1\"/></entrances><line code=\"02\"/></stock>").getBytes(StandardCharsets.UTF_8));
		Element root = RootElementGenerator.fromXml(f);
		assertEquals("stock", root.getTagName());
		assertEquals("仓库", root.getAttributeValue("name"));
		// An absent attribute yields null.
		assertNull(root.getAttributeValue("none"));
		assertEquals(2, root.getChildrenCount("line"));
		Iterator lines = root.getChildren("line");
		Element line = (Element) lines.next();
		assertEquals("01", line.getAttributeValue("code"));
		List columns = new ArrayList();
		line.storeChildren("column", columns);
		assertEquals("2", ((Element) columns.get(1)).getAttributeValue("no"));
		assertEquals("E1", root.getChild("entrances").getChild("entrance").getAttributeValue("id"));
		// An entrance exists in the document, but under entrances, not under this line.
		assertFalse(line.existsChild("entrance"));
		int all = 0;
		// Only direct children are counted (two line elements plus entrances = 3); the loop
		// advances the iterator in its update clause.
		for (Iterator it = root.getChildren(); it.hasNext(); it.next()) all++;
		assertEquals(3, all);
	}
}
