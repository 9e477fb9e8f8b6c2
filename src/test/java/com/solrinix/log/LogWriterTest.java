/*
 * Writes records through LogWriter and reads them back through the server's LogHandler search. The
 * first test checks level filtering and the daily file that the name pattern yields; the second
 * checks that a search limited to 1 M reads only the end of a longer file.
 */
package com.solrinix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

import com.ralvolor.mcs.server.LogHandler;

public class LogWriterTest {
	@Test
	public void writesTheFileGetLogFileNamesForTheDay() throws Exception {
		File dir = Files.createTempDirectory("logw").toFile();
		// The braces make yyMM a directory and dd the start of the file name, as the assert below
		// builds it.
		LogWriter lw = new LogWriter("Axis", dir, "{yyMM\\dd}agv.log");
		// At level 2 the level-2 record is written and the debug line is left out, as the asserts
		// show.
		lw.setLogLevel(2);
		lw.log("car 1 arrived", 2);
		lw.debug("hidden detail");
		lw.log(new IllegalStateException("boom"), "car 2 failed", 1);
		// Stopped before the file is read.
		lw.stop();
		Calendar today = Calendar.getInstance();
		File f = lw.getLogFile(today);
		assertEquals(new File(new File(dir, String.format("%ty%tm", today, today)), String.format("%tdagv.log", today)), f);
		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text.contains("car 1 arrived"));
		assertFalse(text.contains("hidden detail"));
		// the server's log search (99/64) finds a record with its stack trace lines
		String found = LogHandler.readLog(f, "car 2", System.lineSeparator(), 0)[1];
		assertTrue(found.contains("boom"));
		assertFalse(found.contains("car 1"));
	}

	@Test
	public void logSearchReadsOnlyTheLastMegabytesAsked() throws Exception {
		File dir = Files.createTempDirectory("logh").toFile();
		Calendar month = Calendar.getInstance();
		// 1100 × 1024 = 1,126,400 filler characters, more than 1 M, sit between the early and the
		// late record.
		char[] filler = new char[1100 * 1024];
		Arrays.fill(filler, 'x');
		Files.write(new File(dir, String.format("dev%ty%tm.log", month, month)).toPath(),
				("1 10:00:00\tD1 early\n" + new String(filler) + "\n2 10:00:00\tD1 late\n").getBytes());
		// the server's log search (99/11, 99/12) with the client's default limit of 1 M
		String found = new LogHandler(dir, "dev").maintainLog('R', month, "D1", 1)[1];
		assertTrue(found.contains("D1 late"));
		assertFalse(found.contains("D1 early"));
	}
}
