/*
 * Tests InstAnalyzerImpl lookups and cell checks on a fixture built from in-memory XML elements:
 * one line holding device P1 with address 1633, and a stock element whose cells attribute and
 * validCellNoExclude pattern drive checkCell. The first test looks instructions up by number, job
 * number and device, and counts unfinished tasks with and without a type filter. The second test
 * feeds one accepted cell and three rejected cells.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Attribute;
import com.solrinix.xml.Element;

public class InstAnalyzerImplTest {
	/**
	 * Attributes are read as name/value pairs from consecutive arguments, so the argument count
	 * must be even or the loop indexes past the array.
	 */
	private static Element el(String tag, String... attrs) {
		Element e = new Element(tag);
		for (int i = 0; i < attrs.length; i += 2)
			e.addAttibute(new Attribute(attrs[i], attrs[i + 1]));
		return e;
	}

	/**
	 * Only the instruction map varies between tests; the device map and the Hashtable start empty
	 * in every analyzer.
	 */
	private static InstAnalyzerImpl analyzer(Map<String, Vector<Instruction>> insts) {
		Element lines = el("lines"), line = el("line"), device = el("device", "name", "P1");
		device.addChild(el("address", "name", "1633"));
		line.addChild(device);
		lines.addChild(line);
		Element self = el("stock", "cells", "01=30*8", "validCellNoExclude", "01.05.*");
		return new InstAnalyzerImpl(new HashMap<String, DeviceFacade>(), insts, self,
				new Hashtable<Integer, String>(), lines);
	}

	private static Instruction inst(int no, int jobNo, String agvtype) {
		Instruction i = new Instruction();
		i.setNo(no);
		i.setJobNo(jobNo);
		i.setAgvtype(agvtype);
		return i;
	}

	@Test
	public void findsInstructionsAndTheDevicesTheyLock() {
		// toAgv carries agvtype "1" and local carries none, so findAgvNo at the end of this block
		// returns only job 101.
		Instruction toAgv = inst(11, 101, "1"), local = inst(12, 102, null);
		toAgv.setStartAddr("P1");
		local.setPutDevice("1633.2"); // P1 的AGV地址，第2个位置
		Map<String, Vector<Instruction>> insts = new HashMap<String, Vector<Instruction>>();
		insts.put("P1", new Vector<Instruction>(Arrays.asList(toAgv, local)));
		InstAnalyzerImpl a = analyzer(insts);
		assertSame(local, a.findInstructionByInstNo(12));
		assertNull(a.findInstructionByInstNo(13));
		assertSame(toAgv, a.findInstructionByJobNo(101));
		// Both instructions sit in P1's vector, which gives the count of 2.
		assertEquals(2, a.checkInstructionNumByDevice("P1").intValue());
		assertNull(a.checkInstructionLockByDevice("P2"));
		assertEquals(Arrays.asList(101), a.findAgvNo());
		// Types are set only after the lookups above; with the "AGV单工" filter, one of the two
		// instructions matches.
		toAgv.setType("AGV单工");
		local.setType("入库");
		assertEquals(2, a.未完成任务数("P1")); // 不给类型时全部计数
		assertEquals(1, a.未完成任务数("P1", "AGV单工"));
	}

	@Test
	public void checksCellsAgainstAisleSizeAndExcludePattern() throws Exception {
		InstAnalyzerImpl a = analyzer(new HashMap<String, Vector<Instruction>>());
		// "010203" must pass, and each cell in the loop must throw IllegalArgumentException;
		// fail(cell) names the cell that did not.
		a.checkCell(new StockCell("010203"));
		for (String cell : new String[] { "010503", "013103", "020203" }) {
			try {
				a.checkCell(new StockCell(cell));
				fail(cell);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
