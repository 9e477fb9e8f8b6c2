/*
 * Runs a small subclass of ZCSecureServlet in Jetty and calls it through RemoteAccesser and
 * SecureAccesser. The subclass answers catalog 1 with the caller's user, operation, argument and
 * HTTP method, returns an exception for catalog 3, throws for any other catalog and refuses one
 * user. The tests check that results, thrown and returned errors, refusals and an unreachable
 * server all reach the client as an ObjectFromServlet.
 */
package com.solrinix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.client.SecureAccesser;

public class ZCSecureServletTest {
	/** catalog 1: echoes the argument with the caller's user; catalog 3 returns an exception; any other catalog fails; user "intruder" is refused */
	public static class EchoServlet extends ZCSecureServlet {
		protected void initialize() {
			// Lets getObject2Applet read the current request through ASService.getCachedRequest.
			cacheRequestInThreadLocal = true;
		}
		protected boolean exceptUser(String user, String ip) {
			// Returning false refuses the caller.
			return !"intruder".equals(user);
		}
		protected Object getObject2Applet(int catalog, int opr, Object param, String user, String ip,
				HttpServletResponse res) throws Exception {
			// An exception that is returned rather than thrown still reaches the client as a
			// failure carrying its message.
			if (catalog == 3) return new IllegalStateException("returned " + opr);
			if (catalog != 1) throw new IllegalArgumentException("invalid catalog " + catalog);
			return user + ":" + opr + ":" + param + ":" + ASService.getCachedRequest().getMethod();
		}
		protected Object login(HttpServletRequest req, int opr, Object param, String user, String ip) {
			return "welcome " + user;
		}
	}

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets Jetty pick a free port, which is read back from the connector.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new EchoServlet());
		File logDir = Files.createTempDirectory("zcs").toFile();
		// The servlet's log path is a fresh temp directory.
		holder.setInitParameter("log.path", logDir.getPath());
		context.addServlet(holder, "/servlet/wcs");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlet/wcs";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void resultComesBack() {
		// SecureAccesser holds the user and the address statically.
		SecureAccesser.setUser("op");
		SecureAccesser.setRootServlet(url);
		ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 7, "x");
		assertTrue(SecureAccesser.isSuccess(ofs, null));
		// The last part shows that the request came as a POST.
		assertEquals("op:7:x:POST", ofs.getReturnedValue());
	}

	@Test
	public void errorComesBack() {
		RemoteAccesser.setUser("op");
		ObjectFromServlet ofs = new RemoteAccesser(url).commitRequestInternal(2, 7, null, true);
		assertFalse(ofs.isSuccess());
		// A thrown exception and a returned one both give a failure and their message.
		assertEquals("invalid catalog 2", ofs.getReturnedValue());
		ofs = new RemoteAccesser(url).commitRequestInternal(3, 7, null, true);
		assertFalse(ofs.isSuccess());
		assertEquals("returned 7", ofs.getReturnedValue());
	}

	@Test
	public void refusedUserGetsError() {
		RemoteAccesser.setUser("intruder");
		ObjectFromServlet ofs = new RemoteAccesser(url).commitRequestInternal(1, 7, null, true);
		assertFalse(ofs.isSuccess());
		// The refusal names the user, yet the login catalog is still answered for that user.
		assertTrue(((String) ofs.getReturnedValue()).startsWith("intruder from "));
		assertEquals("welcome intruder", new RemoteAccesser(url).commitRequestInternal(ZCSecureServlet.LOGIN, 0, null, true).getReturnedValue());
	}

	@Test
	public void requestOfAnOutsideClassIsRefusedUnread() {
		RemoteAccesser.setUser("op");
		// The argument is a Swing list model, and the request fails.
		ObjectFromServlet ofs = new RemoteAccesser(url).commitRequestInternal(1, 7, new javax.swing.DefaultListModel<String>(), true);
		assertFalse(ofs.isSuccess());
	}

	@Test
	public void unreachableServerIsFailure() {
		// Nothing listens on port 1, so the call returns a failure instead of throwing.
		ObjectFromServlet ofs = new RemoteAccesser("http://127.0.0.1:1/none").commitRequestInternal(1, 7, null, true);
		assertFalse(ofs.isSuccess());
	}
}
