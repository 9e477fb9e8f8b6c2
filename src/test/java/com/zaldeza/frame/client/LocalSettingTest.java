/*
 * Checks that LocalSetting.put stores the value in a serialized Map in the file given by getFile.
 * user.home points at a fresh temp directory during the test, and the saved value is restored
 * afterwards.
 */
package com.zaldeza.frame.client;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class LocalSettingTest {
	/**
	 * JUnit makes a new instance for each test, so this captures the real home before the test
	 * replaces it.
	 */
	private final String home = System.getProperty("user.home");

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void keepsAValuePutInItsFile() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toFile().getPath());
		LocalSetting.put("wcs.platform.bounds2", new Rectangle(10, 20, 300, 400));

		// a later run reads the file back
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(LocalSetting.getFile()));
		try {
			assertEquals(new Rectangle(10, 20, 300, 400), ((Map) in.readObject()).get("wcs.platform.bounds2"));
		} finally {
			in.close();
		}
	}
}
