/*
 * Points the client at a port with nothing listening and checks that starting the platform's timed
 * refresh shows an error dialog naming the refused connection and turns the auto-refresh menu item
 * off. dialog polls the open windows from the test thread, and optionPane digs the JOptionPane out
 * of that dialog.
 */
package com.ralvolor.wcs.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.Test;

import com.solrinix.client.SecureAccesser;
import com.solrinix.xml.RootElementGenerator;

/** The server not reachable: the platform's refresh shows the error and stops, nothing crashes. */
public class ServerUnreachableTest {
	/** Waits for a shown dialog with this title (the dialogs are modal: they are looked for from the test thread). */
	static JDialog dialog(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
			}
			Thread.sleep(100);
		}
		// Returning null after about ten seconds lets the caller fail with its own message.
		return null;
	}

	static JOptionPane optionPane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane) return (JOptionPane) child;
			if (child instanceof Container && optionPane((Container) child) != null) return optionPane((Container) child);
		}
		return null;
	}

	@Test
	public void refreshShowsTheErrorAndStops() throws Exception {
		int port;
		// A port just freed by a closed socket is very likely unused, so connections to it are
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SecureAccesser.setRootServlet("http://127.0.0.1:" + port + "/servlet/wcs");
		JkPlatform platform = new JkPlatform(RootElementGenerator.fromXml(new File("src/main/webapp/WEB-INF/stock-client.xml")));
		JMenu menu = platform.createCzMenu();
		// The auto-refresh check box is the last item of the menu that createCzMenu builds.
		JCheckBoxMenuItem autoRefresh = (JCheckBoxMenuItem) menu.getMenuComponent(menu.getMenuComponentCount() - 1);
		EventQueue.invokeAndWait(platform::startRefreshTimer);

		JDialog d = dialog("定时获取设备状态信息");
		assertNotNull("no error shown", d);
		assertTrue(String.valueOf(optionPane(d.getContentPane()).getMessage()).contains("Connection refused"));
		EventQueue.invokeAndWait(d::dispose);
		// The failure must have stopped the refresh, which shows as the cleared check box.
		assertFalse(autoRefresh.isSelected());
		platform.releaseResource();
	}
}
