/*
 * Checks that MethodCallAction calls the method named by a string on its target and passes the
 * action itself, so the method can read values put on the action.
 */
package com.zaldeza.frame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;

import org.junit.Test;

import com.solrinix.swing.ZCAction;

public class MethodCallActionTest {
	public static class Target {
		ZCAction called;
		Object device;

		public void 称重值设定(ZCAction act) {
			called = act;
			device = act.getValue("挂接设备");
		}
	}

	@Test
	public void callsTheNamedMethodWithTheAction() {
		Target target = new Target();
		// The "(W)" in the label is expected to become mnemonic 'W'.
		MethodCallAction action = new MethodCallAction("称重(W)", target, "称重值设定");
		action.putValue("挂接设备", "SJT1");
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		assertSame(action, target.called);
		assertEquals("SJT1", target.device);
		assertEquals((int) 'W', ((Integer) action.getValue(ZCAction.MNEMONIC_KEY)).intValue());
	}
}
