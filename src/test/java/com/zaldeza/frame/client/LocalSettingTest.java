package com.zaldeza.frame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class LocalSettingTest {
	private final String home = System.getProperty("user.home");

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void keepsValuesInTheUsersHomeAcrossRuns() throws Exception {
		File home1 = Files.createTempDirectory("home1").toFile();
		File home2 = Files.createTempDirectory("home2").toFile();
		System.setProperty("user.home", home1.getPath());
		LocalSetting.put("wcs.platform.bounds2", new Rectangle(10, 20, 300, 400));
		LocalSetting.put("wxzd.wmcs.JkbViewer.autoRefreshInterval", Integer.valueOf(30));

		// another home has its own settings; coming back reads the first home's file again
		System.setProperty("user.home", home2.getPath());
		assertNull(LocalSetting.get("wcs.platform.bounds2"));
		System.setProperty("user.home", home1.getPath());
		assertEquals(new Rectangle(10, 20, 300, 400), LocalSetting.get("wcs.platform.bounds2"));
		assertEquals(Integer.valueOf(30), LocalSetting.getInteger("wxzd.wmcs.JkbViewer.autoRefreshInterval"));

		LocalSetting.put("wcs.platform.bounds2", null);
		System.setProperty("user.home", home2.getPath());
		LocalSetting.get("wcs.platform.bounds2");
		System.setProperty("user.home", home1.getPath());
		assertNull(LocalSetting.get("wcs.platform.bounds2"));
	}
}
