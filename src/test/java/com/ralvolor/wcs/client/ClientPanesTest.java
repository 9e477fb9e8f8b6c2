package com.ralvolor.wcs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvolor.wcs.stubs.AgvController;
import com.ralvolor.wcs.stubs.AgvHttpService;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Chain;
import com.solrinix.stock.DeviceMaker;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.stock.StockPane;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.xml.Element;
import com.sun.net.httpserver.HttpServer;

import com.ralvolor.wcs.stubs.PlcGateway;

/**
 * The client's panes against the server of the shipped web.xml in an embedded Jetty (working
 * directory: the project root), the stand-ins of the PLC gateway and the AGV controllers on the ports of
 * stock-server.xml; under Xvfb.
 */
public class ClientPanesTest {
	/**
	 * Started once in start and stopped in stop; shared by every test.
	 */
	private static Server server;
	private static PlcGateway plc;
	private static AgvController agvTwo, agvOne;
	private static HttpServer agvHttp, agvHttp2;
	private static Element stockRoot;

	@BeforeClass
	public static void start() throws Exception {
		plc = new PlcGateway(9501, 0);
		// the start of the server waits until it reaches the AGV controllers
		agvTwo = new AgvController(9701, 2);
		agvOne = new AgvController(9702, 1);
		// the AGV HTTP services that take the AGV orders of the instructions
		agvHttp = new AgvHttpService(List.of("M2")).start(9801);
		agvHttp2 = new AgvHttpService(List.of("M1", "X1")).start(9802);
		// With port 0, Jetty picks a free port, which is read back below from its first connector.
		server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// the web app loads the project's classes itself, as under jetty:run: its statics are not the client's
		app.setExtraClasspath(new File(JkPlatform.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		server.setHandler(app);
		server.start();
		SecureAccesser.setRootServlet("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlet/wcs");
		// Catalog 99, op 0 returns an array whose first item is the Element tree passed to every
		// JkPlatform and InstCreator below.
		stockRoot = (Element) ((Object[]) commit(99, 0, null))[0];
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		plc.close();
		agvTwo.close();
		agvOne.close();
		agvHttp.stop(0);
		agvHttp2.stop(0);
	}

	/**
	 * Sends one request and fails the test, using the returned value as the message, when the
	 * server reports no success; otherwise it returns that value.
	 */
	static Object commit(int catalog, int op, Object arg) {
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, op, arg);
		assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
		return ofs.getReturnedValue();
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && p.test((T) child)) return (T) child;
			if (child instanceof Container) {
				T t = find((Container) child, type, p);
				if (t != null) return t;
			}
		}
		return null;
	}

	static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The shown dialog (the panes' dialogs are modal: the action runs later on the event thread). */
	static JDialog shown(Runnable action) throws InterruptedException {
		// The action is queued rather than run here, since a modal dialog blocks its caller until
		// it closes; the test thread then polls every 100 ms, for about ten seconds, for any
		// showing JDialog.
		EventQueue.invokeLater(action);
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	static void close(JDialog d, String buttonText) throws Exception {
		EventQueue.invokeAndWait(() -> button(d, buttonText).doClick());
		// Waits up to about ten seconds for the dialog to hide after the click.
		for (int i = 0; i < 100 && d.isShowing(); i++)
			Thread.sleep(100);
		assertFalse(d.isShowing());
		EventQueue.invokeAndWait(() -> {}); // the action goes on after its dialog: let it end
	}

	@Test(timeout = 60000)
	public void platformShowsTheDevicesAndFollowsThePlc() throws Exception {
		JkPlatform platform = new JkPlatform(stockRoot);
		StockPane stock = find(platform, StockPane.class, s -> true);
		Chain c1 = (Chain) stock.getDeviceInstance("C1");
		plc.set("SS1", "DB301,W18", 1); // C1 线体开机状态
		// Calls the platform's action handler directly with no event, up to 50 times 100 ms apart,
		// until C1 reports online.
		for (int i = 0; i < 50 && !c1.isOnline(); i++) {
			platform.actionPerformed(null);
			Thread.sleep(100);
		}
		assertTrue(c1.isOnline());
		DeviceMaker maker = null;
		// Scans the shape makers by index until it reaches the one whose device is C1.
		for (int i = 0; maker == null; i++)
			if (stock.getShapeMaker(i) instanceof DeviceMaker && ((DeviceMaker) stock.getShapeMaker(i)).getDevice() == c1)
				maker = (DeviceMaker) stock.getShapeMaker(i);
		// The device's HTML message must show the value set above next to its label.
		assertTrue(platform.getHTMLFormattedMessageFor(maker).contains("线体开机状态<td>true"));
	}

	/**
	 * Returns the instruction with this number from the server's list (catalog 99, op 4), or null
	 * when it is gone, which the delete check relies on.
	 */
	static Instruction onServer(int no) {
		for (Object o : (List<?>) commit(99, 4, null))
			if (((Instruction) o).getNo() == no) return (Instruction) o;
		return null;
	}

	/** An item of the row menu that a right click on the instruction's row opens. */
	static JMenuItem rowMenuItem(InstViewer viewer, int no, String text) throws Exception {
		// Everything runs in one event-thread task: reload the table, right-click the
		// instruction's row, then take the item from the popup that the menu selection manager now
		// has open.
		JTable table = find(viewer, JTable.class, t -> true);
		JMenuItem[] item = new JMenuItem[1];
		EventQueue.invokeAndWait(() -> {
			viewer.loadData(false);
			for (int r = 0; r < table.getRowCount(); r++)
				if (Integer.valueOf(no).equals(table.getValueAt(r, 1))) {
					Rectangle cell = table.getCellRect(r, 1, true);
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
				}
			// path[0] is the popup just opened; if no row matched, the path is empty and this
			// fails.
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			item[0] = find((JPopupMenu) path[0], JMenuItem.class, m -> text.equals(m.getText()));
		});
		return item[0];
	}

	@Test(timeout = 60000)
	public void instructionViewerChangesTheEntranceAndForceDeletes() throws Exception {
		Instruction inst = new Instruction();
		inst.setType("入库");
		inst.setProducer("C1");
		inst.setStartAddr("C2");
		inst.setWeight(0D);
		// Catalog 99, op 5 stores the instruction and returns the number used to find it below.
		int no = (Integer) commit(99, 5, inst);
		JkPlatform platform = new JkPlatform(stockRoot);
		InstViewer viewer = find(platform, InstViewer.class, v -> true);
		viewer.removeAncestorListener(viewer); // no timed reload: it would clear the row selection
		JFrame frame = new JFrame();
		frame.add(platform);
		frame.pack();
		frame.setVisible(true);
		try {
			// The row menu's dialog sets the entrance: C2 is chosen in its combo box and
			// confirmed, and the server must then have C2 as the producer.
			JMenuItem change = rowMenuItem(viewer, no, "改出入库口");
			JDialog d = shown(change::doClick);
			EventQueue.invokeAndWait(() -> find(d, JComboBox.class, c -> true).setSelectedItem("C2"));
			close(d, UIManager.getString("OptionPane.okButtonText"));
			assertEquals("C2", onServer(no).getProducer());

			JMenuItem delete = rowMenuItem(viewer, no, "强制删除");
			// Force delete asks for confirmation; after Yes, the instruction must be gone from the
			// server.
			close(shown(delete::doClick), UIManager.getString("OptionPane.yesButtonText"));
			assertEquals(null, onServer(no));
		} finally {
			frame.dispose();
		}
	}

	@Test(timeout = 60000)
	public void instructionCreatorOpensAnInstructionToEdit() throws Exception {
		Instruction inst = new Instruction();
		inst.setType("入库");
		inst.setProducer("C2"); // an entrance of stock-client.xml
		inst.setFrom(new StockCell("02-U10-401")); // 区域-设备-地址, as InstCreator writes it
		inst.setWeight(0D);
		InstCreator creator = InstCreator.getInstance(stockRoot, "1");
		JDialog d = shown(() -> { // as InstViewer's 修改 opens it
			creator.init(inst, "1");
			ZCFixPanel.showWithDialog(null, "修改", true, creator);
		});
		// The dialog must show the instruction's type as the selected button.
		assertTrue(find(d, AbstractButton.class, b -> "入库".equals(b.getActionCommand())).isSelected());
		close(d, "关闭(C)");
	}

	@Test(timeout = 60000)
	public void cellStatusPaneChangesACell() {
		CellStatusPane pane = new CellStatusPane(false);
		StockCell cell = new StockCell("010203");
		pane.updateCell(null, cell);
		// The cell's current state decides the direction, so the test flips it either way and
		// works whatever state an earlier run left.
		boolean wasEmpty = cell.getZyl() == 0;
		EditPaneRoot editor = pane.getCellEditor(null, cell);
		find(editor, JCheckBox.class, b -> "空货位".equals(b.getText())).setSelected(!wasEmpty);
		assertTrue(editor.save(null));
		StockCell again = new StockCell("010203");
		pane.updateCell(null, again);
		// The cell, read again, must have the flipped value: 1 if it was empty, 0 otherwise.
		assertEquals(wasEmpty ? 1f : 0f, again.getZyl(), 0f);
	}

	@Test(timeout = 60000)
	public void logPanesShowTheServersLogs() {
		// Ops 64, 11 and 12 each open one log pane for the current month; only the op 64 pane is
		// checked for content, which must include "99/64".
		for (int op : new int[] {64, 11, 12}) {
			LogPane pane = new LogPane(op);
			pane.init(null);
			assertTrue(pane.showLogOfCurrentMonth());
			if (op == 64) assertTrue(find(pane, JTextArea.class, t -> true).getText().contains("99/64"));
		}
	}

	@Test(timeout = 60000)
	@SuppressWarnings("unchecked")
	public void debugLevelAndPortConfigPanesSave() {
		DebugLevelPane levels = new DebugLevelPane((Vector) commit(99, 7, null));
		levels.init(null);
		JTable table = find(levels, JTable.class, t -> true);
		// Raises the first row's level by one through the table model, saves, then reads the
		// levels back and finds the same code with the new level.
		Object code = table.getModel().getValueAt(0, 0);
		int level = (Integer) table.getModel().getValueAt(0, 1) + 1;
		table.getModel().setValueAt(level, 0, 1);
		assertTrue(levels.save(null));
		for (Vector<Object> row : (Vector<Vector<Object>>) commit(99, 7, null))
			if (code.equals(row.get(0))) assertEquals(level, row.get(1));

		PortConfigPane ports = new PortConfigPane((Hashtable) commit(99, 14, null));
		ports.init(null);
		// The port configuration is saved unchanged; only the save's success is checked.
		assertTrue(ports.save(null));
	}

	@Test(timeout = 60000)
	public void deviceMenusPauseTheStackerAndSetThePallet() throws Exception {
		JkPlatform platform = new JkPlatform(stockRoot);
		JMenu menu = platform.createCzMenu();
		JMenu pause = (JMenu) find(menu.getPopupMenu(), JMenuItem.class, m -> "堆垛机暂停/恢复".equals(m.getText()));
		// The bit with value 2 in D1's status byte decides which check box to tick; after OK, the
		// server's byte must differ from before in that bit alone, so 0 becomes 2 and 3 becomes 1.
		byte before = (Byte) commit(99, 28, new Object[] {"D1", null});
		JDialog d = shown(() -> pause.getItem(0).doClick());
		String box = (before & 2) == 0 ? "暂停出库作业" : "继续出库作业";
		EventQueue.invokeAndWait(() -> ((JCheckBox) button(d, box)).setSelected(true));
		close(d, UIManager.getString("OptionPane.okButtonText"));
		assertEquals(before ^ 2, (byte) commit(99, 28, new Object[] {"D1", null}));

		// A random pallet number from P1000 to P9999 keeps a rerun from passing on the previous
		// run's value.
		String pallet = "P" + (1000 + (int) (Math.random() * 9000));
		JDialog p = shown(() -> find(menu.getPopupMenu(), JMenuItem.class, m -> "托盘号 C1".equals(m.getText())).doClick());
		EventQueue.invokeAndWait(() -> find(p, JTextField.class, t -> true).setText(pallet));
		close(p, "确认(S)");
		// Catalog 99, op 49 with a null value reads C1's pallet number back.
		assertEquals(pallet, commit(99, 49, new Object[] {"C1", null}));
	}

	@Test(timeout = 60000)
	public void agvResponsePaneAnswersAClickWhileAnInputHoldsTheFocus() throws Exception {
		// The pane goes into a shown frame, so a text field can hold the focus while the button is
		// clicked.
		AgvResponsePane pane = AgvResponsePane.getInstance(stockRoot);
		JFrame f = new JFrame();
		EventQueue.invokeAndWait(() -> {
			f.add(pane);
			f.pack();
			f.setVisible(true);
		});
		try { // 字段为空：发送提示输入整数
			close(shown(() -> button(pane, "发送").doClick()), UIManager.getString("OptionPane.okButtonText"));
		} finally {
			EventQueue.invokeAndWait(f::dispose);
		}
	}

	@Test(timeout = 60000)
	public void interfaceViewerMarksARowFinished() throws Exception {
		int zlh;
		// The row is written straight into the Derby table under the next ZLH, the highest plus
		// one (MAX over an empty table reads as 0, giving 1), with status 0.
		try (Connection c = DriverManager.getConnection("jdbc:derby:target/wcs/db/jkb")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT MAX(ZLH) FROM jkb");
			rs.next();
			zlh = rs.getInt(1) + 1;
			PreparedStatement ps = c.prepareStatement("INSERT INTO jkb (ZLH, LX, ZT, RKKW, TPH) VALUES (?, 'R', 0, 'A01-01-01', ?)");
			ps.setInt(1, zlh);
			ps.setString(2, "P" + zlh);
			ps.executeUpdate();
		}
		JkbViewer viewer = new JkbViewer((Map) commit(100, 50, null));
		JTable table = find(viewer, JTable.class, t -> true);
		EventQueue.invokeAndWait(() -> {
			button(viewer, "立即刷新(R)").doClick();
			// The new row is found by its ZLH in column 0, compared as text, and selected alone.
			for (int r = 0; r < table.getRowCount(); r++)
				if (String.valueOf(zlh).equals(table.getValueAt(r, 0))) table.setRowSelectionInterval(r, r);
		});
		assertEquals(1, table.getSelectedRowCount());
		close(shown(() -> button(viewer, "标示完成(W)").doClick()), UIManager.getString("OptionPane.yesButtonText"));
		try (Connection c = DriverManager.getConnection("jdbc:derby:target/wcs/db/jkb")) {
			PreparedStatement ps = c.prepareStatement("SELECT ZT FROM jkb WHERE ZLH = ?");
			ps.setInt(1, zlh);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}
}
