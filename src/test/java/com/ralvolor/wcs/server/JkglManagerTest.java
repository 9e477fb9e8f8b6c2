/*
 * Runs JkglManager against an in-memory Derby WCS table whose columns are mapped by a temporary
 * XML file. Operation 52 must hand row 7 to the instruction receiver and set its ZT to 1. After
 * operation 55 on {7}, operation 51 must list no rows.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.ralvolor.mcs.server.InstructionReceiver;
import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbvisit.DB;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.RootElementGenerator;

public class JkglManagerTest {
	@Test
	public void interfaceTableInstructionIsExecutedAndFinished() throws Exception {
		// Sends Derby's error log to the temp directory rather than the working directory.
		System.setProperty("derby.stream.error.file", System.getProperty("java.io.tmpdir") + "/derby-test.log");
		Properties p = new Properties();
		p.setProperty("driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// The "memory:" URL with create=true builds a fresh database on first connect.
		p.setProperty("url", "jdbc:derby:memory:jkb;create=true");
		DB db = new DB(new ConnectionPool(null, null, p));
		// The seeded row has ZLH 7, LX 'O', pallet TPH 'P7' and ZT 0; the dispatch below reads
		// this row.
		db.updateDataWithException(Arrays.asList(
				"CREATE TABLE WCS(ZLH INT, LX VARCHAR(2), CKKW VARCHAR(12), RKKW VARCHAR(12), BZ VARCHAR(20), TPH VARCHAR(10), ZT INT, WCSJ TIMESTAMP)",
				"INSERT INTO WCS(ZLH,LX,CKKW,RKKW,BZ,TPH,ZT) VALUES(7,'O','A04-03-01','','out','P7',0)"), true);
		File xml = File.createTempFile("jkb", ".xml");
		xml.deleteOnExit();
		// The mapping names table WCS, and each field_* element binds a logical field to its
		// column.
		Files.write(xml.toPath(), ("<jkb code=\"WCS\" functionGetCurrentTime=\"CURRENT_TIMESTAMP\">"
				+ "<field_zlh code=\"ZLH\"/><field_lx code=\"LX\"/><field_ckkw code=\"CKKW\"/><field_rkkw code=\"RKKW\"/>"
				+ "<field_bz code=\"BZ\"/><field_tph code=\"TPH\"/><field_zt code=\"ZT\"/><field_wcsj code=\"WCSJ\"/></jkb>").getBytes());
		JkglManager jkgl = new JkglManager(db, RootElementGenerator.fromXml(xml));
		final List<Instruction> received = new ArrayList<Instruction>();
		// The receiver collects every instruction and answers 0; the two-argument form delegates
		// to the one-argument form.
		jkgl.setInstructionReceiver(new InstructionReceiver() {
			public int putInstruction(Instruction i) {
				received.add(i);
				return 0;
			}
			public int putInstruction(Instruction i, Object userData) {
				return putInstruction(i);
			}
		});
		jkgl.manageOperation(52, 7, null);
		assertEquals(1, received.size());
		assertEquals("P7", received.get(0).getCarrier());
		// The pallet number reached the instruction as its carrier, and the row's ZT now reads
		// back as 1.
		assertEquals("1", db.getSingleField("SELECT ZT FROM WCS WHERE ZLH=?", new Object[] { 7 }).toString());
		jkgl.manageOperation(55, new Integer[] { 7 }, null);
		// Operation 51 takes a column list and returns rows as lists; none remain after operation
		// 55.
		List<List> open = (List<List>) jkgl.manageOperation(51, "ZLH,ZT", null);
		assertEquals(0, open.size());
		db.release();
	}
}
