/*
 * Stand-in for the browser's applet host (no browser runs applets here).
 * It puts the client applet com.ralvolor.wcs.Main in a JFrame, gives it its parameters through an
 * AppletStub/AppletContext, then calls init() and start() on the event thread, as a browser would.
 * The parameters come from the command line as name=value (servletRoot, servletClass, title, floor,
 * floors, about, showPlatformInApplet, showMenuBarOnStockPane, showFileMenu, frameLocation, frameIcon);
 * servletRoot is the server's web-app root, ending in '/', and is also the applet's code base.
 * Start: mvn -q exec:java -Dexec.mainClass=com.ralvolor.wcs.stubs.AppletHost
 *            -Dexec.args="servletRoot=http://127.0.0.1:8080/ servletClass=servlet/wcs title=WCS"
 * (-Dwmcs.debugMode=true on the mvn command gives control rights without the client XML's @debug).
 */
package com.ralvolor.wcs.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.ralvolor.wcs.Main;

public class AppletHost implements AppletStub, AppletContext {
	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private final Applet applet;
	private final URL codeBase;
	private final JFrame frame;

	public AppletHost(Applet applet, String[] args) throws MalformedURLException {
		for (String arg : args) {
			int p = arg.indexOf('=');
			if (p > 0) params.put(arg.substring(0, p), arg.substring(p + 1));
		}
		this.applet = applet;
		codeBase = new URL(params.getOrDefault("servletRoot", "http://127.0.0.1:8080/"));
		frame = new JFrame(params.getOrDefault("title", "WCS"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.setStub(this);
	}

	/** Shows the host frame and runs init() and start(); call it on the event thread. */
	public void run() {
		frame.setSize(400, 300);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				new AppletHost(new Main(), args).run();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("servletRoot: " + e.getMessage());
			}
		});
	}

	// AppletStub
	public boolean isActive() {
		return frame.isDisplayable();
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showStatus(url.toString());
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
