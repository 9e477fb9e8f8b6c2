/*
 * Serializes an Instruction and a Stacker to bytes and reads them back, checking that every field
 * set before writing survives. It then copies the restored Stacker into a fresh one and checks
 * that property change events fire only for the values that differ.
 */
package com.solrinix.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExternalizeTest {
	/**
	 * The output stream is closed before the bytes are taken, because ObjectOutputStream buffers
	 * block data and flushes it only on flush or close. Taking the bytes earlier could give a
	 * truncated stream.
	 */
	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}

	@Test
	public void instructionKeepsOldAndNewFields() throws Exception {
		Instruction i = new Instruction(10001);
		i.setType("AGV双工");
		i.setTo(new StockCell("010203"));
		i.setGotoDevice("1481");
		i.setStartAddr("1482");
		i.setPutDevice("1633");
		i.setMesNO("111");
		i.setWeight(12.5);
		i.setMlkqty(6);
		i.setIsDownAgv("1");
		i.setAgvJobNO("J7");
		i.setStatus(Instruction.AGVERR);
		Instruction r = (Instruction) roundTrip(i);
		assertEquals(10001, r.getNo());
		assertEquals("010203", r.getTo().getKwbh());
		assertEquals("1481", r.getGotoDevice());
		assertEquals("1482", r.getStartAddr());
		assertEquals("1633", r.getPutDevice());
		assertEquals("111", r.mesNO);
		// A delta of 0 asks for an exact match, which works here because 12.5 is exactly
		// representable as a double.
		assertEquals(12.5, r.getWeight(), 0);
		assertEquals(6, r.mlkqty);
		assertEquals("1", r.getIsDownAgv());
		assertEquals("J7", r.agvJobNO);
		assertEquals(Instruction.AGVERR, r.getStatus());
	}

	@Test
	public void stackerKeepsStateAndClientCopyFiresChanges() throws Exception {
		Stacker s = new Stacker("DDJ1");
		s.setErrorMsg("货叉超时");
		s.setColumn((short) 12);
		s.setStatus((short) 3);
		s.setDirection(Boolean.TRUE);
		s.setEmpty(false);
		s.updateSignal(2, (byte) 0x81);
		Stacker r = (Stacker) roundTrip(s);
		assertEquals("DDJ1", r.getID());
		assertEquals("货叉超时", r.getErrorMsg());
		assertEquals(12, r.getColumn());
		assertEquals(3, r.getStatus());
		// assertSame passes only if the restored direction is the shared Boolean.TRUE instance,
		// not merely an equal Boolean.
		assertSame(Boolean.TRUE, r.getDirection());
		assertEquals(false, r.isEmpty());
		assertEquals((byte) 0x81, r.getSignalByteValue(2));
		// Signal byte 2 set to 0x81 is expected at bits 16-23 of the combined value: 0x81 << 16 =
		// 0x810000.
		assertEquals(0x810000L, r.getSignalValue());

		// the client copies a refreshed status into the shown device and hears what changed
		Stacker shown = new Stacker("DDJ1");
		List<String> changed = new ArrayList<String>();
		shown.addPropertyChangeListener(e -> changed.add(e.getPropertyName() + "=" + e.getNewValue()));
		shown.copyFieldFrom(r);
		assertEquals(true, changed.contains("column=12"));
		assertEquals(true, changed.contains("status=3"));
		assertEquals(true, changed.contains("errorMsg=货叉超时"));
		// Layer is 0 in both stackers, so copying it must not fire an event.
		assertEquals(false, changed.contains("layer=0"));
	}
}
