/*
 * Registers a screen for C1 against a local LedScreen stub, writes a two-part message, and polls
 * until screen 1 shows it split at the comma into two lines. The test then opens screen 1 directly
 * through LedBX4K and expects true.
 */
package com.ralvolor.wcs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.ralvolor.wcs.stubs.LedScreen;

/** LED屏：设备写到屏上的文字按行显示；开屏命令等到屏的应答 */
public class ScreenTest {
	@Test
	public void messageIsShownLineByLineAndTheScreenAnswersOpen() throws Exception {
		LedScreen screen = LedScreen.start(0);
		try {
			Screen.addInstance("C1", "1", screen.getPort() + ",192,64,2", 0, "127.0.0.1", null, null);
			Screen.writeMessage("C1", "托盘P0001,入库010101");
			for (int i = 0; i < 60 && screen.shown(1).isEmpty(); i++)
				Thread.sleep(50);
			assertEquals(Arrays.asList("托盘P0001", "入库010101"), screen.shown(1));
			assertTrue(new LedBX4K("127.0.0.1", screen.getPort()).open(1));
		} finally {
			// addInstance is static, so release runs in finally to drop the registration whether
			// the test passes or not.
			Screen.release();
		}
	}
}
