/*
 * Checks DB against in-memory Derby databases, with a fresh database per name so the tests share
 * no tables. It covers parameterised queries and updates, rollback of a failed batch, and the
 * insert, update and delete modes of PublicManager.maintainSimpleTable.
 */
package com.solrinix.dbvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.solrinix.dbpool.ConnectionPool;
import com.zaldeza.frame.server.PublicManager;

public class DBTest {
	private static DB open(String name) {
		// Derby's log goes to the temp directory.
		System.setProperty("derby.stream.error.file", System.getProperty("java.io.tmpdir") + "/derby-test.log");
		Properties p = new Properties();
		p.setProperty("driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// create=true builds the named in-memory database on first connect.
		p.setProperty("url", "jdbc:derby:memory:" + name + ";create=true");
		return new DB(new ConnectionPool(null, null, p));
	}

	@Test
	public void runsParameterisedStatements() {
		DB db = open("motor");
		// Derby stores unquoted names in upper case, so the lookup uses MOTORLOG.
		assertFalse(db.hasAnyData("SELECT 2 FROM sys.systables WHERE tableName=?", "MOTORLOG"));
		db.updateDataWithException(Arrays.asList("CREATE TABLE motorLog(motorId VARCHAR(10), startTime TIMESTAMP, runtime BIGINT, appendix1 VARCHAR(10))"), false);
		assertTrue(db.hasAnyData("SELECT 2 FROM sys.systables WHERE tableName=?", "MOTORLOG"));
		Object none = db.getSingleField("SELECT SUM(runtime)/1000 FROM motorLog WHERE motorId=?", new Object[] { "M1" });
		// SUM over no rows is SQL NULL, which comes back as the DB.NULL marker.
		assertSame(DB.NULL, none);
		Timestamp t = new Timestamp(System.currentTimeMillis());
		db.preparedUpdate("INSERT INTO motorLog(motorId,startTime,runtime)VALUES(?,?,?)", new Object[] { "M1", t, 4000L }, false);
		// The quote and comment marks in M2'-- must pass through as plain data.
		db.batchUpdate("INSERT INTO motorLog(motorId,startTime,runtime)VALUES(?,?,?)", new Object[] { new Object[] { "M1", t, 6000L }, new Object[] { "M2'--", t, 1000L } });
		// M1 has 4000 + 6000 = 10000 ms, which divided by 1000 gives 10.
		assertEquals(10L, Long.parseLong(db.getSingleField("SELECT SUM(runtime)/1000 FROM motorLog WHERE motorId=?", new Object[] { "M1" }).toString()));
		List<List> rows = db.getVDataWithPrepareStatement("SELECT motorId, runtime FROM motorLog WHERE runtime<?", new Object[] { 5000L });
		// Values come back as strings, so the runtime reads "4000".
		assertEquals(Arrays.asList(Arrays.asList("M1", "4000"), Arrays.asList("M2'--", "1000")), rows);
		// Deleting M2'-- leaves the two M1 rows.
		db.preparedUpdate(DB.prepareDeleteStmt("motorLog", "motorId"), "M2'--", true);
		assertEquals(2, db.getVDataWithException("SELECT motorId FROM motorLog").size());
		db.release();
	}

	@Test
	public void failedStatementRollsBackTheBatch() {
		DB db = open("batch");
		db.updateDataWithException(Arrays.asList("CREATE TABLE t(k INT PRIMARY KEY, v VARCHAR(5))"), false);
		try {
			// The second row repeats key 1 and fails.
			db.batchUpdate("INSERT INTO t(k,v)VALUES(?,?)", new Object[] { new Object[] { 1, "a" }, new Object[] { 1, "b" } });
		} catch (RuntimeException expected) {
		}
		// Row 1 from the same batch is gone too, so the batch was rolled back as a whole.
		assertFalse(db.hasAnyData("t", "k", 1));
	}

	@Test
	public void maintainSimpleTableInsertsUpdatesDeletes() {
		DB db = open("route");
		db.updateDataWithException(Arrays.asList("CREATE TABLE routeInfo(routeNo VARCHAR(10), target VARCHAR(10))"), false);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("routeNo", "R1");
		row.put("target", "A01");
		// Mode 1 inserts, mode 2 updates by routeNo and mode 3 deletes.
		PublicManager.maintainSimpleTable(db, 1, row, "routeInfo", "routeNo", null);
		row.put("target", "B02");
		PublicManager.maintainSimpleTable(db, 2, row, "routeInfo", "routeNo", null);
		assertEquals("B02", db.getSingleField("SELECT target FROM routeInfo WHERE routeNo=?", new Object[] { "R1" }));
		PublicManager.maintainSimpleTable(db, 3, row, "routeInfo", "routeNo", null);
		assertFalse(db.hasAnyData("routeInfo", "routeNo", "R1"));
	}
}
