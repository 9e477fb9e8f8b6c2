/*
 * Starts the web app, its device peers and the WMS context once for the class, then drives the
 * server through the same servlet calls a client makes, each named by a catalog (99 unless given)
 * and an operation number. The static fields hold the shared setup: start builds the data
 * directory and the moved configs, then the peers, then Jetty, and stop shuts them down in turn.
 * Tests reach the server only through call, ok and error. They drive the stacker D1 by writing its
 * PLC items through setD1 and read back the telegrams the server writes through telegram and
 * pickTelegram. All tests share one server and one data directory, so state left by one test is
 * seen by the others.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;


import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;
import com.sun.net.httpserver.HttpServer;
import com.zaldeza.security.PwdEncryptor;

import com.ralvolor.wcs.stubs.AgvController;
import com.ralvolor.wcs.stubs.AgvHttpService;
import com.ralvolor.wcs.stubs.LedScreen;
import com.ralvolor.wcs.stubs.MesService;

import com.ralvolor.wcs.stubs.PlcGateway;

/**
 * The shipped web app (web.xml and the stock XMLs) in an embedded Jetty, called as the client calls
 * it. The configs' ports 9xxx move to base+xxx and the data to target/test-wcs, so runs do not meet
 * other servers or earlier data; the stand-ins (PLC gateway, AGV controllers, AGV HTTP services, LED
 * screen, MES, the WMS as the context /wms) run in-process.
 */
public class WcsServerTest {
	/**
	 * Working directory for the run: start deletes and recreates it, and it also serves as
	 * user.dir, as the location of Derby's log and as the target of the rewritten data paths.
	 */
	static final File DIR = new File("target/test-wcs");
	/**
	 * Port offset for this process; start shows how it is derived.
	 */
	static int base;
	static String userDir;
	static PlcGateway plc;
	static AgvController agvTwo, agvOne;
	static LedScreen led;
	static HttpServer agvHttp, agvHttp2, mes;
	static Server jetty;
	/**
	 * startJetty replaces it on every start, so after a restart it refers to the new context.
	 */
	static WebAppContext wcs;
	/**
	 * Servlet address that every request from call goes to; startJetty sets it.
	 */
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		// In reverse order children sort before their parents, so files are deleted before the
		// directories that hold them; a leftover directory would carry data from an earlier run
		// into this one.
		if (DIR.exists())
			try (Stream<Path> s = Files.walk(DIR.toPath())) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		DIR.mkdirs();
		// the password file and the port configuration are kept in user.dir
		userDir = System.getProperty("user.dir");
		// Must be set before Jetty starts; stop restores the saved value.
		System.setProperty("user.dir", DIR.getAbsolutePath());
		System.setProperty("derby.stream.error.file", new File(DIR, "derby.log").getPath());
		// Spreads concurrent runs over 40 offsets by process id, from 20000 to 59000. For example,
		// pid 12345 gives 12345 % 40 = 25 and base 45000, so a config port 9701 becomes 45701. The
		// highest moved port, 59000 + 999, stays below 65536.
		base = 20000 + (int) (ProcessHandle.current().pid() % 40) * 1000;
		// The configs are rewritten before Jetty starts, because the web app loads them from DIR.
		copy("stock-server.xml");
		copy("web.xml");
		// The peer ports use the same base offsets that copy applies to the configs' 9xxx ports.
		plc = new PlcGateway(base + 501, base + 511);
		agvTwo = new AgvController(base + 701, 2);
		agvOne = new AgvController(base + 702, 1);
		led = LedScreen.start(base + 901);
		agvHttp = new AgvHttpService(Arrays.asList("M2")).start(base + 801);
		agvHttp2 = new AgvHttpService(Arrays.asList("M1", "X1")).start(base + 802);
		// MES is given the address of the WMS context, which the same Jetty serves at base + 80.
		mes = new MesService("http://127.0.0.1:" + (base + 80) + "/wms/servlet/server").start(base + 803);
		// Started after all the peers, so they are already listening when the web app comes up.
		startJetty();
	}

	static void startJetty() throws Exception {
		// Bound to loopback only.
		jetty = new Server(new InetSocketAddress("127.0.0.1", base + 80));
		wcs = new WebAppContext("src/main/webapp", "/");
		wcs.setDescriptor(new File(DIR, "web.xml").getPath());
		// the web app loads the project's classes itself, as under jetty:run, so a restart starts afresh
		wcs.setExtraClasspath(new File(WMCSServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		// The /wms context comes before the root context, because HandlerList offers each request
		// to its handlers in order, and the context at / would otherwise take /wms paths.
		WebAppContext wms = new WebAppContext("stubs/wms", "/wms");
		// Parent-first loading makes the WMS context use the classes on the test classpath rather
		// than copies of its own.
		wms.setParentLoaderPriority(true);
		jetty.setHandler(new HandlerList(wms, wcs));
		jetty.start();
		url = "http://127.0.0.1:" + (base + 80) + "/servlet/wcs";
	}

	/** a shipped config with its ports and data paths moved */
	static void copy(String name) throws IOException {
		String s = new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF", name).toPath()), StandardCharsets.UTF_8);
		// Group 1 catches the last three digits of a whole-word port from 9500 to 9999; the other
		// branch catches the WMS address on port 8080. With base 45000, 9811 becomes 45811 and
		// 8080/wms becomes 45080/wms.
		Matcher m = Pattern.compile("\\b9([5-9]\\d\\d)\\b|\\b8080/wms").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, m.group(1) != null ? String.valueOf(base + Integer.parseInt(m.group(1))) : (base + 80) + "/wms");
		m.appendTail(sb);
		// Data paths under target/wcs and the path of the stock config are then pointed into DIR,
		// so the rewritten web.xml names the rewritten stock-server.xml.
		s = sb.toString().replace("target/wcs", DIR.getPath()).replace("src/main/webapp/WEB-INF/stock-server.xml",
				new File(DIR, "stock-server.xml").getPath());
		Files.write(new File(DIR, name).toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Jetty stops first, while the peers it talks to are still up; user.dir is restored last.
		jetty.stop();
		plc.close();
		agvTwo.close();
		agvOne.close();
		agvHttp.stop(0);
		agvHttp2.stop(0);
		mes.stop(0);
		System.setProperty("user.dir", userDir);
	}

	static ObjectFromServlet call(int catalog, int op, Object arg) {
		// RemoteAccesser's user is static, so it is set again on every call before the request
		// goes out.
		RemoteAccesser.setUser("");
		return new RemoteAccesser(url).commitRequestInternal(catalog, op, arg, true);
	}

	static Object ok(int op, Object arg) {
		return ok(99, op, arg);
	}

	static Object ok(int catalog, int op, Object arg) {
		ObjectFromServlet o = call(catalog, op, arg);
		// On failure the message shows the operation and the returned value, which then holds the
		// server's error text.
		assertTrue(op + ": " + o.getReturnedValue(), o.isSuccess());
		return o.getReturnedValue();
	}

	/**
	 * Asserts failure and returns the error text, always from catalog 99.
	 */
	static String error(int op, Object arg) {
		ObjectFromServlet o = call(99, op, arg);
		assertFalse(op + ": " + o.getReturnedValue(), o.isSuccess());
		return (String) o.getReturnedValue();
	}

	/**
	 * Builds a READY instruction that starts at producer, is put by D1 and targets the cell to, or
	 * no cell when to is null.
	 */
	static Instruction inst(String type, String producer, String to) {
		Instruction i = new Instruction(0);
		i.setType(type);
		i.setProducer(producer);
		i.setStartAddr(producer);
		i.setPutDevice("D1");
		i.setTo(to == null ? null : new StockCell(to));
		i.setStatus(Instruction.READY);
		return i;
	}

	/**
	 * Scans the instruction list from operation 4 for the first entry with this producer and
	 * target cell; instructions without a target never match. Returns null when nothing matches,
	 * which the tests use to show that an instruction was removed.
	 */
	static Instruction find(String producer, String to) {
		for (Object o : (List) ok(4, null)) {
			Instruction i = (Instruction) o;
			if (producer.equals(i.getProducer()) && i.getTo() != null && to.equals(i.getTo().getKwbh()))
				return i;
		}
		return null;
	}

	@Test
	public void layoutAndDeviceStatus() {
		Object[] layout = (Object[]) ok(0, null);
		assertEquals("true", ((Element) layout[0]).getAttributeValue("hasScreens"));
		assertEquals(Boolean.TRUE, layout[1]);
		// Devices come back in the order their ids were asked for, so index 1 is C1.
		Device[] devices = (Device[]) ok(1, new Object[] { "D1", "C1" });
		assertEquals("C1", devices[1].getID());
		assertTrue(((String) ok(22, "D1")).contains("<caption>D1"));
		assertEquals(0, ((Map) ok(29, "C1")).size());
		// One flag comes back per id asked for.
		assertArrayEquals(new Boolean[] { false, false }, (Object[]) ok(30, new String[] { "C1", "C2" }));
		ok(31, "D1");
		assertEquals((short) 0, ok(37, "C1"));
		assertNull(ok(38, "C1"));
		assertTrue(((Map) ((List) ok(57, new String[] { "D1" })).get(0)).containsKey("underIdle"));
		// The returned text names C1, the producer of the given instruction.
		assertTrue(((String) ok(63, new Object[] { inst("入库", "C1", "010201"), true })).contains("<caption>C1"));
		assertTrue(((String) ok(65, null)).contains("stateChecker"));
	}

	@Test
	public void deviceControl() throws Exception {
		ok(3, new Object[] { "D1", null });
		ok(6, "D1");
		assertEquals("暂未实现", error(15, new Object[] { "D1", true }));
		ok(20, "D1");
		// Operations 28, 41, 42 and 43 follow one pattern: a value sets the setting, and null in
		// its place reads the setting back.
		ok(28, new Object[] { "D1", (byte) 2 });
		assertEquals((byte) 2, ok(28, new Object[] { "D1", null }));
		// Set back to 0, since the other tests share this server.
		ok(28, new Object[] { "D1", (byte) 0 });
		ok(41, new Object[] { "SS1", "C2", 2, 1 });
		assertArrayEquals(new int[] { 2, 1 }, (int[]) ok(41, new Object[] { "SS1", "C2", null, null }));
		assertEquals(3, ok(42, new Object[] { "SS1", 3 }));
		assertEquals(3, ok(42, new Object[] { "SS1", null }));
		ok(43, new Object[] { "SS1", false });
		assertEquals(Boolean.FALSE, ok(43, new Object[] { "SS1", null }));
		assertEquals("当前状态并不是“放货完成”", error(44, "D1"));
		ok(48, new Object[] { "E1", "12.5" });
		ok(49, new Object[] { "C1", "P0007", null });
		assertEquals("P0007", ok(49, new Object[] { "C1", null }));
		assertNull(ok(1000, new Object[] { "U29", "1" }));
		assertNull(ok(101, new Object[] { "U23", "M01", "P01" }));
		assertNull(ok(102, new Object[] { "U23", "1" }));
		assertTrue(error(1004, new Object[] { "U29", "1", "WO1" }).contains("WO1"));
		// Operation 33 reads the flag on null and sets it on a Boolean. It starts as true, false
		// sets it, null then reads false, and true sets it back.
		assertEquals(Boolean.TRUE, ok(33, null));
		assertEquals(Boolean.FALSE, ok(33, false));
		assertEquals(Boolean.FALSE, ok(33, null));
		assertEquals(Boolean.TRUE, ok(33, true));
	}

	@Test
	public void instructions() throws Exception {
		// Operation 5 adds the instruction and returns its number, which then appears in the list
		// from operation 4.
		int no = (Integer) ok(5, inst("入库", "C1", "010201"));
		Instruction a = find("C1", "010201");
		assertEquals(no, a.getNo());
		ok(16, a);
		ok(21, a);
		// Operation 60 moves the instruction to producer C2, so it is found under C2 afterwards;
		// operation 9 then removes it.
		ok(60, new Object[] { a, "C2" });
		a = find("C2", "010201");
		ok(9, a);
		assertNull(find("C2", "010201"));

		Instruction b = inst("整盘出库", "C2", "010301");
		b.setAgvJobNO("5");
		ok(1002, new Object[] { b, "0" });
		b = find("C2", "010301");
		ok(67, b);
		// After operation 67 the stored instruction has AGV priority 1; it is looked up again
		// because b still holds the copy from before.
		assertEquals(1, find("C2", "010301").getAgvPriority());
		// Operation 40 removes by number.
		ok(40, new Object[] { b.getNo(), null });
		assertNull(find("C2", "010301"));

		ok(1001, new Object[] { inst("入库", "C1", "010103"), "0" });
		// Operations 39, 10 and 66 each remove an instruction, by number or by the instruction
		// itself; the three asserts below show all three gone.
		ok(39, find("C1", "010103").getNo());
		ok(1001, new Object[] { inst("入库", "C1", "010203"), "0" });
		ok(10, find("C1", "010203"));
		ok(1001, new Object[] { inst("入库", "C1", "010303"), "0" });
		ok(66, find("C1", "010303"));
		assertNull(find("C1", "010103"));
		assertNull(find("C1", "010203"));
		assertNull(find("C1", "010303"));

		Instruction work = inst("专机", "U29", null);
		work.setWorkorder("WO9");
		// No instruction carries work order WO9, so operation 1003 fails.
		assertTrue(error(1003, new Object[] { work, "0" }).startsWith("未找到指令"));
		Instruction fire = inst(Instruction.FIRE, "C1", null);
		fire.setFrom(new StockCell("010202"));
		ok(58, fire);
		// the stacker's fire alarm pane: 1 puts the load into the water tank cell, command 50 (written less 48)
		setD1("W2=3", "W30=4", "W28=2"); // 联机，货叉原位，有货
		ok(58, new Object[] { "D1", 1 });
		assertEquals(Integer.valueOf(2), plc.get("D1", "DB200,W42"));
		// D1's status text now names 010202, the fire's source cell.
		assertTrue(ok(22, "D1").toString().contains("010202"));
		assertEquals(0, ((List) ok(61, null)).size());
		ok(62, null);
	}

	@Test
	public void stockAndCells() {
		assertEquals("01=4*3; 02=4*3", ((com.solrinix.stock.Stock) ok(23, null)).getPxx());
		assertEquals(12, ((StockCell[]) ok(24, "02")).length);
		StockCell c = new StockCell("020203");
		c.setZyl(1);
		c.setTpbh("P0009");
		// Operation 26 stores the cell as given, and operation 25 reads it back by code.
		ok(26, new Object[] { c, false, false });
		assertEquals("P0009", ((StockCell) ok(25, new StockCell("020203"))).getTpbh());
		Vector row = new Vector<>(Arrays.asList("020101", "P0005", "1"));
		ok(47, new Object[] { "02", new Vector<>(Arrays.asList(row)) });
		assertEquals(1, (int) ((StockCell) ok(25, new StockCell("020101"))).getZyl());
		// Operation 46 gives one row per cell of the line: the code, the pallet, then two more
		// columns. Cell 010101 is empty, so its pallet is null and both columns are "0".
		assertEquals(Arrays.asList("010101", null, "0", "0"), ((List) ok(46, "01")).get(0));
		assertNull(ok(32, "P0009"));
	}

	@Test
	public void settingsAndLogs() throws Exception {
		// Operation 7 returns the levels as [device, level] rows when given null and replaces them
		// when given rows; D1 starts at level 1.
		Vector levels = (Vector) ok(7, null);
		assertTrue(levels.contains(new Vector<>(Arrays.asList("D1", 1))));
		ok(7, new Vector<>(Arrays.asList(new Vector<>(Arrays.asList("D1", 2)))));
		assertTrue(((Vector) ok(7, null)).contains(new Vector<>(Arrays.asList("D1", 2))));
		// Laid out like the arguments of LogHandler.maintainLog: type 'R', this month, a text and
		// a limit of 10.
		Object[] search = { 'R', Calendar.getInstance(), "", 10 };
		ok(11, search);
		ok(12, search);
		assertTrue(Arrays.toString((Object[]) ok(64, search)).contains("99/1"));
		// the stacker's X motor (bits 0-1 of its motor status word) runs, then stops: the run is logged
		Object[] query = { "D1X", new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 60000) };
		assertEquals(0L, ok(13, query));
		plc.set("D1", "DB200,W18", 1);
		// The motor runs for about 1.5 s before it stops, and operation 13 then totals the run as
		// 1.
		Thread.sleep(1500);
		plc.set("D1", "DB200,W18", 0);
		// The log entry is written after the stop, so this polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && ok(13, query).equals(0L); i++)
			Thread.sleep(100);
		assertEquals(1L, ok(13, query));
		assertEquals(0L, ok(13, new Object[] { "D1Y", null, null }));
		// Operation 36 clears D1X's log up to now, so the same query totals 0 again.
		ok(36, new Object[] { "D1X", new Date() });
		assertEquals(0L, ok(13, query));
		Properties ports = new Properties();
		ports.setProperty("SCAN1", "127.0.0.1:" + (base + 611));
		// Operation 14 stores the port map when given properties and returns it when given null.
		ok(14, ports);
		assertEquals("127.0.0.1:" + (base + 611), ((Map) ok(14, null)).get("SCAN1"));
		// The check with operation 18 fails for x until operation 19 sets x as admin's password.
		assertEquals("密码错误", error(18, PwdEncryptor.encyptBySubClass("x".toCharArray())));
		ok(19, new Object[] { "admin", "x" });
		assertNull(ok(18, PwdEncryptor.encyptBySubClass("x".toCharArray())));
		// A change with the wrong old password fails and leaves x in force, as the next check
		// shows.
		assertEquals("原密码错误", error(19, new Object[] { "admin", "y" }));
		assertNull(ok(18, PwdEncryptor.encyptBySubClass("x".toCharArray())));
		// The password file lands in DIR, which shows that the user.dir switch took effect.
		assertTrue(new File(DIR, "wmcs.em").exists());

		// Operation 17 opens a console on the given port; null in the finally block closes it, so
		// a failed assert does not leave it open.
		ok(17, base + 17);
		try (Socket console = new Socket("127.0.0.1", base + 17)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(console.getInputStream()));
			// Gives the server time to attach the connection before the line is printed, so the
			// line is not missed.
			Thread.sleep(300);
			// The timeout makes a missing line fail the read instead of hanging the test.
			console.setSoTimeout(5000);
			System.out.println("console line");
			String line;
			// Other output may come first, so lines are skipped until the printed one arrives or
			// the stream ends.
			do
				line = in.readLine();
			while (line != null && !line.equals("console line"));
			assertEquals("console line", line);
		} finally {
			ok(17, null);
		}
		ok(45, "S1#hello");
		for (int i = 0; i < 50 && !led.shown(1).contains("hello"); i++)
			Thread.sleep(100);
		// Operation 45 is the only step that sends text, and screen 1 must show "hello" within 50
		// × 100 ms = 5 s.
		assertTrue(led.shown(1).toString(), led.shown(1).contains("hello"));
	}

	@Test
	public void interfaceTable() throws Exception {
		// Writes straight into the interface table in Derby, giving cell 01-01-01 in a form that
		// the server rejects below.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + DIR.getPath() + "/db/jkb")) {
			c.createStatement().executeUpdate("INSERT INTO jkb (ZLH, LX, ZT, RKKW, TPH) VALUES (3, 'R', 0, '01-01-01', 'P3')");
		}
		// Catalog 100, operation 50 gives the field mapping, in which field_zlh maps to column
		// ZLH.
		assertEquals("ZLH", ((Map) ok(100, 50, null)).get("field_zlh").toString());
		String fields = "ZLH,LX,ZT,RKKW,TPH";
		// Three rows are listed, the inserted row with ZLH 3 among them.
		assertEquals(3, ((List) ok(100, 51, fields)).size());
		// Operation 52 turns row 1 into instruction number 1 with carrier P0001.
		ok(100, 52, 1);
		assertEquals("P0001", ((Instruction) ((List) ok(4, null)).stream().filter(i -> ((Instruction) i).getNo() == 1)
				.findFirst().get()).getCarrier());
		// Row 3 fails, and the error names its cell code 01-01-01.
		ObjectFromServlet bad = call(100, 52, 3);
		assertEquals("无效入库库位：01-01-01", bad.getReturnedValue());
		Instruction done = inst("入库", "C1", "010201");
		done.setNo(1);
		done.setStatus(Instruction.BUSY);
		// Operation 53 reports instruction 1 back to the table, marked BUSY.
		ok(100, 53, done);
		ok(100, 55, new Integer[] { 1 });
		ok(100, 54, new Integer[] { 2, 3 });
		// After operation 55 on row 1 and operation 54 on rows 2 and 3, no row is listed.
		assertEquals(0, ((List) ok(100, 51, fields)).size());
		Map<String, String> route = new HashMap<>();
		route.put("routeNo", "R2");
		route.put("routeName", "C2-D1");
		// Operation 56 with mode 1 adds the route row; mode 0 queries with the field list and the
		// order clause, and the second row of its result holds R2 and C2-D1.
		ok(100, 56, new Object[] { 1, route });
		route.put("fieldsList", "routeNo,routeName");
		route.put("orderClause", "ORDER BY routeNo");
		assertEquals(Arrays.asList("R2", "C2-D1"), ((List) ok(100, 56, new Object[] { 0, route })).get(1));
	}

	@Test
	public void restartKeepsInstructionsAndStock() throws Exception {
		// A new instruction and a new cell, both expected back after the restart.
		ok(5, inst("入库", "C1", "010402"));
		StockCell c = new StockCell("020402");
		c.setZyl(1);
		c.setTpbh("P0402");
		ok(26, new Object[] { c, false, false });
		// Stopping Jetty writes the state file that is checked next.
		jetty.stop();
		assertTrue(new File(DIR, "store/status.dat").exists());
		startJetty();
		assertTrue(find("C1", "010402") != null);
		assertEquals("P0402", ((StockCell) ok(25, new StockCell("020402"))).getTpbh());
	}

	/** D1's pick telegram (row, column, layer, type) for the job it returns */
	static int pickTelegram(String kwbh) throws InterruptedException {
		// Polls for up to 100 × 100 ms = 10 s for a pick telegram (type 1) to kwbh. W40 then holds
		// the job number, which runJob reports back in W14.
		for (int i = 0; i < 100 && !telegram(kwbh, 1).equals(telegram()); i++)
			Thread.sleep(100);
		assertEquals(telegram(kwbh, 1), telegram());
		return plc.get("D1", "DB200,W40");
	}

	/** the telegram to the cell kwbh: row, column, layer, type */
	static List<Integer> telegram(String kwbh, int type) {
		// For example, 010002 gives row 1, column 0, layer 2.
		return Arrays.asList(Integer.parseInt(kwbh.substring(0, 2)), Integer.parseInt(kwbh.substring(2, 4)),
				Integer.parseInt(kwbh.substring(4)), type);
	}

	/** the telegram D1 wrote last: row, column, layer, type */
	static List<Integer> telegram() {
		List<Integer> v = new java.util.ArrayList<>();
		// Read in the same order that telegram(kwbh, type) builds, so the two lists compare
		// directly.
		for (String i : new String[] { "W34", "W36", "W38", "W42" })
			v.add(plc.get("D1", "DB200," + i));
		return v;
	}

	/** sets D1's PLC items ("W2=3" is DB200,W2), each given the time to reach the server */
	static void setD1(String... sets) throws InterruptedException {
		for (String s : sets) {
			// Each value is held for 150 ms so the server sees every step in order; without the
			// pause, a quick W12=1 followed by W12=2 could reach it as a single change.
			plc.set("D1", "DB200," + s.split("=")[0], Integer.parseInt(s.split("=")[1]));
			Thread.sleep(150);
		}
	}

	/** D1 reports the job, picks the pallet up (put telegram to kwbh), puts it down there and stands by */
	static void runJob(int job, String kwbh) throws InterruptedException {
		// W12 steps through 1 and then 2 with a load on the fork (W28=2), after which D1 must have
		// written a put telegram (type 2) to kwbh.
		setD1("W14=" + job, "W12=1", "W28=2", "W12=2");
		assertEquals(telegram(kwbh, 2), telegram());
		// W8 and W10 report the column and layer taken from kwbh, so 010402 gives 4 and 2; W28
		// going back to 0 and W12 stepping through 3, 5 and 0 end the job.
		setD1("W12=3", "W8=" + kwbh.substring(2, 4), "W10=" + kwbh.substring(4), "W28=0", "W12=5", "W12=0");
	}

	static String wms(String query) throws IOException {
		// Reads the WMS context's page; a query string passes it a command, such as the retrieval
		// in the test below.
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + (base + 80) + "/wms/servlet/server" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void stackerRunsTheStoreInAtItsStationAndAWmsRetrieval() throws Exception {
		setD1("W2=3", "W30=4", "W12=8", "W12=0"); // 联机，货叉原位，待机
		plc.set("G1", "DB305,W20", 1); // G1申请入库
		ok(49, new Object[] { "G1", "P0100" });
		// G1向WMS要入库指令（16），交给D1，D1写取货电报：取G1（010002）处的托盘
		int job = pickTelegram("010002");
		// The request is cleared once the pick telegram is out.
		plc.set("G1", "DB305,W20", 0);
		String kwbh = null;
		// The cell the pallet went to is found through the instruction that carries P0100, and
		// becomes kwbh below.
		for (Object o : (List) ok(4, null))
			if ("P0100".equals(((Instruction) o).getCarrier()))
				kwbh = ((Instruction) o).getTo().getKwbh();
		runJob(job, kwbh);
		// 完成报给MES（3），由它转给WMS（100/1）：托盘入库
		for (int i = 0; i < 50 && !wms("").contains(kwbh + "=P0100"); i++)
			Thread.sleep(100);
		assertTrue(wms("").contains(kwbh + "=P0100"));
		// WMS排入出库，D1取得（21）后写取货电报：取该库位的托盘，放到G1
		wms("?out=" + kwbh + "&to=G1");
		runJob(pickTelegram(kwbh), "010002");
		// Waits for up to 5 s for the pallet to leave the cell.
		for (int i = 0; i < 50 && wms("").contains(kwbh + "=P0100"); i++)
			Thread.sleep(100);
		assertFalse(wms("").contains("P0100 status 0"));
		assertFalse(wms("").contains(kwbh + "=P0100"));
	}

	@Test
	public void errorPaths() {
		assertEquals("Not found device X9", error(1, new Object[] { "X9" }));
		Instruction missing = inst("入库", "C1", "010201");
		missing.setNo(999);
		// Number 999 matches no instruction, so operations 9 and 67 both fail.
		assertTrue(error(9, missing).startsWith("未找到指令"));
		assertEquals("指令不再存在", error(67, missing));
	}
}
