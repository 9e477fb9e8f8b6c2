package com.solrinix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

import com.ralvolor.mcs.server.LogHandler;

public class LogWriterTest {
	@Test
	public void writesTheFileGetLogFileNamesForTheDay() throws Exception {
		File dir = Files.createTempDirectory("logw").toFile();
		LogWriter lw = new LogWriter("Axis", dir, "{yyMM\\dd}agv.log");
		lw.setLogLevel(2);
		lw.log("car 1 arrived", 2);
		lw.debug("hidden detail");
		lw.log(new IllegalStateException("boom"), "car 2 failed", 1);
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
}
