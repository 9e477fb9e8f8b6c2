/*
 * Builds the main control panel of a Swing client from a configuration Element: a StockPane device
 * diagram, an optional instruction viewer and an optional logo, all stacked in this layered pane.
 * It polls the server for device states through SecureAccesser and copies each reply into the
 * local Device objects. It also builds the operation and help menus, whose actions send numbered
 * requests to the same server. Actions that need operator authorization are collected in one list
 * and enabled from the static InstViewer.authorizedToCtrl flag. Callers construct the panel, call
 * createCzMenu and createHelpMenu, then start the refresh timer, and call releaseResource when
 * done.
 */
package com.ralvolor.wcs.client;

import com.zaldeza.frame.client.LocalSetting;
import com.zaldeza.frame.client.MethodCallAction;
import com.zaldeza.security.PwdEncryptor;
import com.ralvolor.mcs.client.RefreshTimer;
import com.ralvolor.mcs.client.RemoteConsoleA;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.ShowAboutAction;
import com.solrinix.graphics.DeviceDblClickHandler;
import com.solrinix.graphics.ShapeMaker;
import com.solrinix.image.ImageMaker;
import com.solrinix.stock.DetailMessageFetch;
import com.solrinix.stock.Device;
import com.solrinix.stock.DeviceMaker;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.util.ResourceLoader;
import com.solrinix.util.StringKit;
import com.solrinix.xml.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Serves three roles at once: actionPerformed is the periodic refresh step,
 * getHTMLFormattedMessageFor supplies detail text for diagram shapes, and doubleClick reacts to
 * double-clicks on device shapes.
 */
public class JkPlatform extends JLayeredPane implements ActionListener, DetailMessageFetch, DeviceDblClickHandler {
	/**
	 * Created after jbInit with this panel, which implements ActionListener, as its argument;
	 * start/stopRefreshTimer lock on it while toggling it.
	 */
	private final RefreshTimer refreshTimer;
	/**
	 * Set for the span of one refresh so a refresh that arrives while another is still running is
	 * dropped instead of running twice.
	 */
	private boolean busyToRefresh = false;
	/**
	 * Stays null unless the "InstructionViewBounds" attribute is non-empty and yields valid
	 * bounds; start/stopRefreshTimer check for null before using it.
	 */
	private InstViewer instViewer;
	private final JMenuBar menuBar;
	/**
	 * Stays null until createCzMenu runs, so the timer methods skip the checkbox sync if the menu
	 * was never built.
	 */
	private JCheckBoxMenuItem mnAutoRefresh;
	/**
	 * Device objects from the StockPane configuration; their order defines the ID array sent in
	 * each refresh and is matched index by index against the reply. Null when configuration
	 * failed.
	 */
	private Device[] devices;
	/**
	 * Every action whose enabled state follows the authorization flag; doubleClick also searches
	 * it in insertion order for a device-bound action.
	 */
	private final List<Action> lstAthourizedActions = new LinkedList<>();
	private final Element stockRoot;

	/**
	 * Stops polling and the instruction viewer refresh, then releases the shared InstCreator; call
	 * when the panel is discarded.
	 */
	public void releaseResource() {
		stopRefreshTimer();
		InstCreator.release();
	}

	/**
	 * Sets the authorization flag, creates the menu bar, builds the components, then creates the
	 * timer and the per-device back actions. configureRecedableDevices stores ResetA objects in
	 * UIManager, so it runs before anything looks up those keys.
	 */
	public JkPlatform(Element stockRoot) {
		this.stockRoot = stockRoot;
		String tmp = this.stockRoot.getAttributeValue("debug");

		// Authorization is granted when debug="true", when shouldAuthourizedToControl="false", or
		// when the system property wmcs.debugMode is "true". Here the flag is only raised, never
		// lowered; otherwise it keeps whatever value it already had.
		if (!"true".equals(tmp)) {
			tmp = this.stockRoot.getAttributeValue("shouldAuthourizedToControl");

			if ("false".equals(tmp) || "true".equals(System.getProperty("wmcs.debugMode"))) {
				InstViewer.authorizedToCtrl = true;
			}
		} else {
			InstViewer.authorizedToCtrl = true;
		}

		// The bar is created unless the attribute is exactly "false", so a missing attribute still
		// gives a bar; getMenubar then returns null only for "false".
		if (!"false".equals(stockRoot.getAttributeValue("显示菜单条"))) {
			this.menuBar = new JMenuBar();
		} else {
			this.menuBar = null;

		}

		jbInit();
		refreshTimer = new RefreshTimer(this);
		configureRecedableDevices(stockRoot.getChildren());
		tmp = stockRoot.getAttributeValue("background");

		// Color.decode accepts forms such as "#FF0000" or "0xFF0000"; an unparsable value is
		// ignored and the pane keeps its default, non-opaque look.
		if ((tmp != null) && (tmp.length() > 0)) {
			try {
				setOpaque(true);
				setBackground(Color.decode(tmp));
			} catch (NumberFormatException ignored) {
			}
		}
	}

	/**
	 * Places the StockPane at its configured location, adds the instruction viewer when bounds are
	 * given, and sets the preferred size to the union of both. The logo is added afterwards and is
	 * not part of that preferred size.
	 */
	private void jbInit() {
		StockPane stockpane = new StockPane();
		stockpane.messageFetch = this;
		// On a configuration failure the method stops here, leaving devices null; actionPerformed
		// then returns at once on each tick and nothing else is added.
		try {
			this.devices = stockpane.configureFromElement(this.stockRoot);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// Mouse-motion tracking on the diagram follows the StockPane's debug mode.
		stockpane.setMouseMotionEnabled(stockpane.isDebug());
		stockpane.setSize(stockpane.getPreferredSize());
		// The StockPane is sized before its location is resolved, because "center", "left" and
		// "top" use the target's width or height.
		Point position = convertLocation(this.stockRoot.getAttributeValue("location"), this, stockpane);
		if (position != null) {
			stockpane.setLocation(position);
		}
		add(stockpane, JLayeredPane.FRAME_CONTENT_LAYER);
		Rectangle rectangle = stockpane.getBounds();
		Element stackersPaneElement = this.stockRoot.getChild("stackersPane");
		JComponent radarpane = null;
		String zhiling = this.stockRoot.getAttributeValue("InstructionViewBounds");
		// Treats a null or empty attribute the same: no embedded viewer is made, and createCzMenu
		// offers a separate viewer dialog instead only when the attribute is exactly empty.
		if ((zhiling != null) && (!"".equals(zhiling))) {
			this.instViewer = createInstViewPane();
			this.instViewer.setBorder(BorderFactory.createTitledBorder("当前作业指令浏览"));
			// The bounds are resolved against this panel. If they are invalid the viewer is built
			// but never added, and the preferred size ignores it.
			Rectangle bounds = convertBounds(zhiling, radarpane != null ? radarpane : this, this.instViewer);
			if (bounds != null) {
				this.instViewer.setBounds(bounds);
				add(this.instViewer, JLayeredPane.DEFAULT_LAYER);
				rectangle = rectangle.union(bounds);
			}
		}
		// Example: diagram bounds 0,0,800,600 and viewer bounds 0,600,800,200 give a preferred
		// size of 800x800.
		setPreferredSize(rectangle.getSize());
		// The logo bounds are resolved against the StockPane.
		Element logoArea = this.stockRoot.getChild("logoArea");
		if (logoArea != null) {
			URL imageurl = StockPane.getImageURL(logoArea.getAttributeValue("image"));
			ImageMaker imagemaker = new ImageMaker(imageurl);
			imagemaker.loadImage();
			JLabel lb = new JLabel();
			lb.setIcon(new ImageIcon(imageurl));
			lb.setBounds(convertBounds(logoArea.getAttributeValue("bounds"), stockpane, null));
			add(lb, JLayeredPane.DEFAULT_LAYER);
		}
		stockpane.setDoubleClickHandler(this);
	}

	/**
	 * Parses "x,y", where each part is either a number or a keyword resolved against base and
	 * target. Returns null when there is no comma.
	 */
	private static Point convertLocation(String location, Component base, Component target) {
		int i = (location != null) ? location.indexOf(',') : -1;

		if (i >= 0) {
			int x = Integer.MIN_VALUE;
			int y = Integer.MIN_VALUE;
			String left = location.substring(0, i).trim();
			String right = location.substring(i + 1).trim();
			// X rules: a number is used as is; "center" centres within base, e.g. base width 800
			// and target width 200 give 300; "right" puts the target just right of base, "left"
			// just left of it, and any other word uses base's x.
			if (!StringKit.notNumber(left)) {
				x = Integer.parseInt(left);
			} else if ("center".equals(left)) {
				x = (base.getWidth() - target.getWidth()) / 2;
			} else if ("right".equals(left)) {
				x = base.getX() + base.getWidth();
			} else if ("left".equals(left)) {
				x = base.getX() - target.getWidth();
			} else {
				x = base.getX();
			}

			// Y mirrors X: "bottom" puts the target just below base, "top" just above it, "center"
			// centres vertically, and any other word uses base's y.
			if (!StringKit.notNumber(right)) {
				y = Integer.parseInt(right);
			} else if ("center".equals(right)) {
				y = (base.getHeight() - target.getHeight()) / 2;
			} else if ("bottom".equals(right)) {
				y = base.getY() + base.getHeight();
			} else if ("top".equals(right)) {
				y = base.getY() - target.getHeight();
			} else {
				y = base.getY();
			}

			return new Point(x, y);
		}
		return null;
	}

	/**
	 * Parses "x,y,width,height"; x and y go through convertLocation, so the same keywords apply.
	 * Fewer than four comma-separated fields yield null.
	 */
	private static Rectangle convertBounds(String aBounds, Component base, Component target) {
		if (aBounds == null) {
			return null;
		}
		int i = aBounds.indexOf(',');
		if (i < 0) {
			return null;
		}
		// i now points at the second comma, so the text before it is exactly the "x,y" part; for
		// "center,10,prefer,200" that is "center,10".
		i = aBounds.indexOf(',', i + 1);
		if (i < 0) {
			return null;
		}
		Point p = convertLocation(aBounds.substring(0, i), base, target);
		if (p == null) {
			return null;
		}

		Rectangle r = null;
		// j is the third comma; width sits between i and j and height after j. With
		// "center,10,prefer,200", width is the target's preferred width and height is 200.
		int j = aBounds.indexOf(',', i + 1);
		if (j >= 0) {
			int width = Integer.MIN_VALUE;
			int height = Integer.MIN_VALUE;
			String strWidth = aBounds.substring(i + 1, j).trim();
			String strHeight = aBounds.substring(j + 1).trim();
			if (!StringKit.notNumber(strWidth)) {
				width = Integer.parseInt(strWidth);
			} else if ("prefer".equals(strWidth)) {
				width = target.getPreferredSize().width;
			} else {
				width = base.getWidth();
			}

			if (!StringKit.notNumber(strHeight)) {
				height = Integer.parseInt(strHeight);
			} else if ("prefer".equals(strHeight)) {
				height = target.getPreferredSize().height;
			} else {
				height = base.getHeight();
			}

			if ((width != Integer.MIN_VALUE) && (height != Integer.MIN_VALUE)) {
				r = new Rectangle(p.x, p.y, width, height);
			}
		}
		return r;
	}

	/**
	 * The action is enabled from the flag's value at registration time; later flag changes reach
	 * it only through code that walks lstAthourizedActions.
	 */
	private void addAuthourizedAction(Action action) {
		this.lstAthourizedActions.add(action);
		action.setEnabled(InstViewer.authorizedToCtrl);
	}

	/**
	 * Picks a mnemonic from the character after '&', or failing that from the character after the
	 * last '(' placed before a closing ')'.
	 */
	public static JMenu createMenu(String aName) {
		JMenu menu = new JMenu(aName);
		int i;
		// A '&' as the last character is ignored, since there would be no following character.
		if ((aName != null) && ((i = aName.indexOf('&')) != -1) && (i != aName.length() - 1)) {
			menu.setMnemonic(aName.charAt(i + 1));
		} else {
			// Example "操作(O)": ')' is at index 4, searching for '(' from index 2 finds index 2, so
			// the mnemonic is 'O'.
			if ((aName != null) && ((i = aName.lastIndexOf(')')) >= 2) && ((i = aName.lastIndexOf('(', i - 2)) != -1)) {
				menu.setMnemonic(aName.charAt(i + 1));
			}
		}

		return menu;
	}

	/**
	 * Builds the operation menu from the configuration, one group per feature. Items are added
	 * only when their element or attribute exists, and groups are split by separators.
	 */
	public JMenu createCzMenu() {
		JMenu menu = createMenu("操作(O)");
		int j = 0;
		int i;
		JMenuItem mnItem;
		JMenu subMenu;
		Element element;
		List<Element> lstStackers = new ArrayList<>(2);
		this.stockRoot.storeChildren("stacker", lstStackers);
		String temp = this.stockRoot.getAttributeValue("HasInterfaceWithERP");
		// Compares with the empty string only, so a null attribute value does not add this item.
		if ("".equals(temp)) {
			menu.add(new JkglA()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		}

		// The viewer dialog is offered only when there are "line" children and the attribute is
		// exactly empty, i.e. when no embedded viewer was built.
		if ((this.stockRoot.getChildrenCount("line") > 0) && ("".equals(this.stockRoot.getAttributeValue("InstructionViewBounds")))) {
			menu.add(new ViewInstA()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		}

		// j holds the item count after the last separator; a separator is added only if items were
		// appended since, so empty groups never leave double or trailing separators.
		if (menu.getItemCount() > j) {
			menu.addSeparator();
			j = menu.getItemCount();
		}

		// Each conveyor setting item is a MethodCallAction naming a public method of this class
		// (rkpsd, ckpsd, 出库堵塞预防); its parameters travel as action values that the method reads
		// back.
		element = this.stockRoot.getChild("有自动入空盘功能");
		if (element != null) {
			mnItem = menu.add(new MethodCallAction("自动入空托盘设定 ...", this, "rkpsd"));
			mnItem.getAction().putValue("输送系统ID", element.getAttributeValue("输送系统ID"));

			addAuthourizedAction(mnItem.getAction());
		}
		element = this.stockRoot.getChild("有自动出空盘功能");
		if (element != null) {
			mnItem = menu.add(new MethodCallAction("自动出空托盘设定 ...", this, "ckpsd"));
			mnItem.getAction().putValue("输送系统ID", element.getAttributeValue("输送系统ID"));
			mnItem.getAction().putValue("空盘抵达设备", element.getAttributeValue("空盘抵达设备"));
			addAuthourizedAction(mnItem.getAction());
		}
		element = this.stockRoot.getChild("有禁止出库堵塞预防功能");
		if (element != null) {
			mnItem = menu.add(new MethodCallAction("出库堵塞预防 ...", this, "出库堵塞预防"));
			mnItem.getAction().putValue("输送系统ID", element.getAttributeValue("输送系统ID"));
			addAuthourizedAction(mnItem.getAction());
		}
		if (menu.getItemCount() > j) {
			menu.addSeparator();
			j = menu.getItemCount();
		}

		// One weighing item per "称重器" child. Its "挂接设备" value also lets doubleClick trigger it
		// from the diagram.
		for (Iterator iter = this.stockRoot.getChildren("称重器"); iter.hasNext();) {

			element = (Element) iter.next();
			mnItem = menu.add(new MethodCallAction(element.getAttributeValue("name"), this, "称重值设定"));
			mnItem.getAction().putValue("挂接设备", element.getAttributeValue("挂接设备"));
			addAuthourizedAction(mnItem.getAction());
		}

		if (menu.getItemCount() > j) {
			menu.addSeparator();
			j = menu.getItemCount();
		}
		// A reader element without "挂接设备" becomes a submenu of its nested reader elements; one
		// with it becomes a single item. Both carry the device and barcode rule to 托盘号设定.
		for (Iterator iter = this.stockRoot.getChildren("托盘条码阅读器"); iter.hasNext();) {
			element = (Element) iter.next();
			String str1 = element.getAttributeValue("name");
			String str2 = element.getAttributeValue("挂接设备");

			if (str2 == null) {
				menu.add(subMenu = new JMenu(str1));
				for (Iterator subIter = element.getChildren("托盘条码阅读器"); subIter.hasNext();) {
					Element el = (Element) subIter.next();
					str1 = el.getAttributeValue("name");
					str2 = el.getAttributeValue("挂接设备");
					mnItem = subMenu.add(new MethodCallAction(str1, this, "托盘号设定"));
					mnItem.getAction().putValue("挂接设备", str2);
					mnItem.getAction().putValue("条码规则", el.getAttributeValue("条码规则"));
					addAuthourizedAction(mnItem.getAction());
				}
			} else {
				mnItem = menu.add(new MethodCallAction(str1, this, "托盘号设定"));
				mnItem.getAction().putValue("挂接设备", str2);
				mnItem.getAction().putValue("条码规则", element.getAttributeValue("条码规则"));
				addAuthourizedAction(mnItem.getAction());
			}
		}

		if (menu.getItemCount() > j) {
			menu.addSeparator();
			j = menu.getItemCount();
		}
		// These third-party info items are not registered as authorized, so they stay enabled
		// whatever the authorization state.
		for (Iterator iter = this.stockRoot.getChildren("第三方设备"); iter.hasNext();) {
			element = (Element) iter.next();
			MethodCallAction act = new MethodCallAction(element.getAttributeValue("name"), this, "显示第三方设备信息");
			mnItem = menu.add(act);
			mnItem.getAction().putValue("设备号", element.getAttributeValue("设备号"));
		}
		if (menu.getItemCount() > j) {
			menu.addSeparator();
			j = menu.getItemCount();
		}

		// Builds one pause item per stacker, skipping copies, and joins their IDs with commas.
		// Example: stackers S1 and S2 plus a copy give items S1 and S2 and an "全部" item for
		// "S1,S2".
		i = lstStackers.size();
		if (i > 0) {
			subMenu = new JMenu("堆垛机暂停/恢复");
			StringBuffer allName = new StringBuffer();
			for (int k = 0; k < i; k++) {
				element = lstStackers.get(k);

				String temp2 = element.getAttributeValue("isCopy");
				if ("true".equals(temp2))
					continue;
				String str = element.getAttributeValue("id");
				subMenu.add(new PauseA(str));
				if (allName.length() > 0) {
					allName.append(',');
				}
				allName.append(str);
			}
			if (subMenu.getItemCount() > 0) {
				if (subMenu.getItemCount() > 1) {
					// The combined item is added only when at least two real stackers exist; with
					// one, its own item already covers it.
					subMenu.add(new PauseA(allName.toString(), "全部")).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
				}
				menu.add(subMenu);
			}
		}

		if (menu.getItemCount() > j) {
			menu.addSeparator();
			j = menu.getItemCount();
		}

		temp = this.stockRoot.getAttributeValue("CellStatusViewEnabled");

		if ("true".equals(temp)) {
			menu.add(new CellStatusViewA()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		}

		if (menu.getItemCount() > j) {
			menu.addSeparator();
			j = menu.getItemCount();
		}

		menu.add(new ViewLogA("程序执行日志(M)...", 64)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		menu.add(new ViewLogA("指令执行日志(L)...", 11)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
		menu.add(new ViewLogA("设备报警日志(M)...", 12)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));

		menu.add(new MethodCallAction("查看未完成状态反馈的指令信息 ...", this, "fkzt"));

		if (this.stockRoot.getChildrenCount("runtimeRecordMotors") > 0) {
			menu.add(new MotorRuntimeLogA());
		}

		temp = this.stockRoot.getAttributeValue("debug");

		// The port configuration item appears only in debug mode with PortConfigEnabled="true";
		// the connect/disconnect item appears in both branches.
		if (!"true".equals(temp)) {
			menu.addSeparator();

			menu.add(new DeviceConnectA());
		} else {
			menu.addSeparator();

			temp = this.stockRoot.getAttributeValue("PortConfigEnabled");
			if ("true".equals(temp)) {
				menu.add(new PortConfigA());
			}

			menu.add(new DeviceConnectA());
		}

		menu.add(new ChangeRefreshDelayA());
		// Stored in a field so start/stopRefreshTimer can keep its check mark in step with the
		// timer.
		this.mnAutoRefresh = new JCheckBoxMenuItem(new AutoRefreshA());

		menu.add(this.mnAutoRefresh);
		return menu;
	}

	private JComponent createStackersPane(Element stackerrootElem, StockPane stockPane) {
		String str = stackerrootElem.getAttributeValue("direction");
		boolean isVertical = "vertical".equals(str);
		String layout = stackerrootElem.getAttributeValue("layout");
		boolean isCenter = "center".equals(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 1;
		if (isVertical) {
			constraints.fill = GridBagConstraints.VERTICAL;
			constraints.weighty = 1.0D;
		} else {
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0D;
		}

		if (isCenter) {
			constraints.anchor = GridBagConstraints.CENTER;
		} else {
			constraints.anchor = isVertical ? GridBagConstraints.NORTH : GridBagConstraints.WEST;
		}

		GridBagLayout layoutmanager = new GridBagLayout();
		JComponent panel = new JPanel(layoutmanager);
		panel.setOpaque(false);

		Map<Object, StatusPainter> mapStatusPainters = null;
		Element signalMapElem = null;
		List<Element> tempList = new ArrayList<>(2);

		List<Element> lstStackerElems = new ArrayList<>();
		Element child;
		StackerPane stackerPane;
		Stacker stacker;

		this.stockRoot.storeChildren("stacker", lstStackerElems);

		String showLabelComponent = stackerrootElem.getAttributeValue("showLabelComponent");
		boolean showLabel = !"false".equals(showLabelComponent);
		int c = lstStackerElems.size();

		// with more than 9 stackers the panes are laid out in two rows
		int breakIndex = c / 2;
		int wrapCount = 0;
		if ((c > 9) && ((breakIndex * 2) < c)) {
			breakIndex--;
			constraints.gridx = 2;
		}

		for (int k = 0; k < c; k++) {
			child = lstStackerElems.get(k);

			String str2 = child.getAttributeValue("isCopy");
			if ("true".equals(str2)) {
				continue;
			}

			tempList.clear();
			child.storeChildren("statusPainter", tempList);
			if (tempList.size() > 0) {
				mapStatusPainters = createStatusPainters(tempList.iterator());
			}

			Element signalMap = child.getChild("signalMap");

			if (signalMap == null) {
				signalMap = signalMapElem;
			} else {
				signalMapElem = signalMap;
			}
			stacker = (Stacker) stockPane.getDeviceInstance(child.getAttributeValue("id"));

			stackerPane = new StackerPane(stacker, mapStatusPainters, signalMap);

			stackerPane.showLabelComponent = showLabel;
			str = child.getAttributeValue("stopEnabled");
			if ("true".equals(str)) {
				stackerPane.setActionStop(new StopA(stacker.getID(), "急停"));
			}

			str = child.getAttributeValue("resetEnabled");
			if (!"false".equals(str)) {
				ResetA act = new ResetA(stacker.getID(), "召回", child, null);
				addAuthourizedAction(act);
				stackerPane.setActionReset(act);
			}

			str = child.getAttributeValue("clearWarningEnabled");
			if ("true".equals(str)) {
				stackerPane.setActionClearWarning(new ClearA(stacker.getID(), "清警"));
			}

			str = child.getAttributeValue("dropEndConfirmEnabled");
			if (!"false".equals(str)) {
				stackerPane.setActionFinished(new FinishedA(stacker.getID(), "放货完成确认"));
			}

			str = child.getAttributeValue("有烟雾处理功能");
			if ("true".equals(str)) {
				stackerPane.setActionFireAlarm(new FireAlarmA(stacker.getID(), "烟雾处理"));
			}

			stackerPane.endSetting();
			panel.add(stackerPane, constraints);
			if (isVertical) {
				constraints.gridy++;
			} else {
				if ((c > 9) && (k >= breakIndex) && (wrapCount == 0)) {
					constraints.gridx = 0;
					constraints.gridy++;
					wrapCount++;
				}
				constraints.gridx++;
			}
		}

		return panel;
	}

	private JComponent createStackerSignalsPane(Element s, StockPane s0) {
		return null;
	}

	private Map<Object, StatusPainter> createStatusPainters(Iterator<?> lstStatusPainters) {
		Map<Object, StatusPainter> mapStatusPainters = new HashMap<>();
		if (lstStatusPainters == null) {
			return null;
		}
		while (lstStatusPainters.hasNext()) {
			Element el = (Element) lstStatusPainters.next();
			String key = el.getAttributeValue("code");

			StatusPainter statusPainter = new StatusPainter(el.getAttributeValue("text"), el.getAttributeValue("color"));

			Integer keyi;
			try {
				keyi = Integer.decode(key).intValue();

				mapStatusPainters.put(keyi, statusPainter);
			} catch (Exception e) {
				mapStatusPainters.put(key, statusPainter);
			}
		}
		return mapStatusPainters;
	}

	private InstViewer createInstViewPane() {
		return new InstViewer(this.stockRoot);
	}

	/**
	 * Builds the help menu. The remote console and the debug-level item are registered as
	 * authorized; the thread-status and about items are not.
	 */
	public JMenu createHelpMenu() {
		JMenu menu = createMenu("帮助(H)");

		menu.add(new ChangeDebugLevelA());

		RemoteConsoleA remoteConsoleA = new RemoteConsoleA(99, 17);
		menu.add(remoteConsoleA).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		addAuthourizedAction(remoteConsoleA);

		menu.add(new MethodCallAction("关键线程状态 ...", this, "viewThreadStatus"));

		String temp = this.stockRoot.getAttributeValue("hasScreens");
		if ("true".equals(temp)) {
			menu.addSeparator();
			menu.add(new ScreenInfoSetA());
		}

		menu.addSeparator();
		menu.add(new ShowAboutAction());
		return menu;
	}

	/**
	 * One refresh tick. It sends all device IDs with request code 1 and copies the returned Device
	 * array into the local objects. On failure it stops the timer and shows the error, but only if
	 * the timer was running.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (this.busyToRefresh) {
			System.err.println("上次刷新请求未完成，本次刷新请求被忽略");
			return;
		}
		// devices is null when StockPane configuration failed, so ticks are no-ops then.
		if (this.devices == null) {
			return;
		}
		this.busyToRefresh = true;
		try {
			Object[] arg = new Object[this.devices.length];
			for (int i = 0; i < this.devices.length; i++) {
				arg[i] = this.devices[i].getID();
			}
			ObjectFromServlet rv = commitRequest(1, arg);
			// A failed request while the timer is already disabled is silently dropped, which also
			// covers a tick that was queued before a stop.
			if (rv.isSuccess()) {
				Device[] devs = (Device[]) rv.getReturnedValue();
				if (devs != null) {
					refreshDeviceStatus(this.devices, devs);
				} else {
					System.err.println("读取设备状态返回 NULL");
				}
			} else if (this.refreshTimer.isEnabled()) {
				// The dialog must be shown on the event dispatch thread, so a tick from another
				// thread hands the stop and the dialog to invokeLater.
				if (EventQueue.isDispatchThread()) {
					stopRefreshTimer();
					showError(rv);
				} else {
					final ObjectFromServlet rv2 = rv;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JkPlatform.this.stopRefreshTimer();
							JkPlatform.this.showError(rv2);
						}
					});
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Cleared in finally so that an exception cannot leave later ticks permanently
			// ignored.
			this.busyToRefresh = false;
		}
	}

	/**
	 * Copies state position by position, so the server reply must list devices in the same order
	 * as the request. Errors are caught per entry: a short reply or a null entry logs that
	 * device's ID and moves on to the next.
	 */
	private void refreshDeviceStatus(Device[] oldDevStatus, Device[] newDevStatus) {
		Device oldStatus = null, newStatus = null;
		for (int i = 0; i < oldDevStatus.length; i++) {
			try {
				oldStatus = oldDevStatus[i];
				newStatus = newDevStatus[i];
				// Only objects of the exact same runtime class are copied; a mismatch is logged
				// and that entry keeps its old state.
				if (oldStatus.getClass() == newStatus.getClass()) {
					oldStatus.copyFieldFrom(newStatus);
				} else {
					System.err.println(oldStatus.getID() + ".class != " + newStatus.getID() + ".class");
				}
			} catch (Exception e) {
				System.err.println(oldStatus.getID());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the error with three choices. Closing the dialog without choosing leaves the timer
	 * stopped and does nothing else.
	 */
	private void showError(ObjectFromServlet rv) {
		String[] options = { "最小化窗口", "关闭退出", "重试" };
		int i = JOptionPane.showOptionDialog(this, rv.getReturnedValue(), "定时获取设备状态信息", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		// Index 2 (retry) restarts polling, index 0 iconifies the enclosing Frame (state 1 is
		// Frame.ICONIFIED), and index 1 ends the JVM.
		if (i == 2) {
			startRefreshTimer();
		} else if (i == 0) {
			Window w = SwingUtilities.getWindowAncestor(this);
			if ((w instanceof Frame)) {
				((Frame) w).setState(1);
			}
		} else if (i == 1) {
			System.exit(0);
		}
	}

	/**
	 * Every request in this class except JkglA's goes through service 99 with a numeric request
	 * code; the reply carries a success flag and a returned value.
	 */
	static ObjectFromServlet commitRequest(int requestCode, Object arg) {
		return SecureAccesser.commitRequest(99, requestCode, arg);
	}

	/**
	 * Sends the request and returns whether it succeeded, letting SecureAccesser.isSuccess handle
	 * a failure with parentPane as the dialog parent.
	 */
	static boolean commitRequest(int requestCode, Object arg, Component parentPane) {
		ObjectFromServlet rv = commitRequest(requestCode, arg);
		return SecureAccesser.isSuccess(rv, parentPane);
	}

	/**
	 * Enables the timer under its own lock, then syncs the menu check mark and the instruction
	 * viewer.
	 */
	public void startRefreshTimer() {
		synchronized (this.refreshTimer) {
			this.refreshTimer.setEnabled(true);
		}
		if (this.mnAutoRefresh != null) {
			this.mnAutoRefresh.setSelected(true);
		}
		if (this.instViewer != null) {
			this.instViewer.startRefresh();
		}
	}

	/**
	 * Mirror of startRefreshTimer; AutoRefreshA, showError and releaseResource call it.
	 */
	public void stopRefreshTimer() {
		synchronized (this.refreshTimer) {
			this.refreshTimer.setEnabled(false);
		}
		if (this.mnAutoRefresh != null) {
			this.mnAutoRefresh.setSelected(false);
		}
		if (this.instViewer != null) {
			this.instViewer.stopRefresh();
		}
	}

	public JMenuBar getMenubar() {
		return this.menuBar;
	}

	/**
	 * For each configured device with a "recedable" child, stores a ResetA under "<id>.backAction"
	 * in UIManager so other code can fetch it by device ID. An empty or missing text falls back to
	 * "回退(T)".
	 */
	private void configureRecedableDevices(Iterator<?> iter) {
		while (iter.hasNext()) {
			Element deviceCfg = (Element) iter.next();
			Element recedableCfg = deviceCfg.getChild("recedable");
			if (recedableCfg == null) {
				continue;
			}
			String deviceName = deviceCfg.getAttributeValue("id");
			String backActionText = recedableCfg.getAttributeValue("text");
			if ((backActionText == null) || (backActionText.length() == 0)) {
				backActionText = "回退(T)";
			}
			// This ResetA is not added to the authorized list, and it sends the "argument"
			// attribute unless resetArgument children ask for a choice.
			UIManager.put(deviceName + ".backAction", new ResetA(deviceName, backActionText, deviceCfg, recedableCfg.getAttributeValue("argument")));
		}
	}

	/**
	 * Toggles polling from the menu; the check box itself is updated inside
	 * start/stopRefreshTimer.
	 */
	class AutoRefreshA extends ZCAction {
		AutoRefreshA() {
			super("定时刷新(U)");
		}

		public void actionPerformed(ActionEvent e) {
			if (JkPlatform.this.refreshTimer.isEnabled()) {
				JkPlatform.this.stopRefreshTimer();
			} else {
				JkPlatform.this.startRefreshTimer();
			}
		}
	}

	class ChangeRefreshDelayA extends ZCAction {
		ChangeRefreshDelayA() {
			super("调整刷新间隔时间(L)");
		}

		public void actionPerformed(ActionEvent e) {
			// The field accepts values from 10 to 10000 and shows 4 columns; the current delay is
			// prefilled.
			ZCIntTextField txtRefreshDelay = new ZCIntTextField(10L, 10000L, 4);

			txtRefreshDelay.setText(String.valueOf(JkPlatform.this.refreshTimer.getRefreshDelay()));
			Component root = JOptionPane.getRootFrame();
			int rv = JOptionPane.showConfirmDialog(root, txtRefreshDelay, getName(), 2);

			if (rv == 0) {
				Integer rt = txtRefreshDelay.getValue();
				// Only OK (0) with a value of at least 10 changes the delay; cancel or an empty
				// field leaves it unchanged.
				if ((rt != null) && (rt.intValue() >= 10)) {
					JkPlatform.this.refreshTimer.setRefreshDelay(rt.intValue());
				}
			}
		}
	}

	/**
	 * Fetches the debug-level list with request 7 and shows it in a non-modal DebugLevelPane.
	 */
	class ChangeDebugLevelA extends ZCAction {
		ChangeDebugLevelA() {
			super("更改调试输出级别(D)");
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			ObjectFromServlet rv = JkPlatform.commitRequest(7, null);

			if (SecureAccesser.isSuccess(rv, JkPlatform.this)) {
				ZCFixPanel.showWithDialog(null, getName(), false, new DebugLevelPane((Vector) rv.getReturnedValue()));
			}
		}
	}

	/**
	 * The device ID is stored under "ActionCommandKey", the key behind Action.ACTION_COMMAND_KEY,
	 * and sent with request 20 when triggered.
	 */
	class ClearA extends ZCAction {
		ClearA(Object deviceID, String txt) {
			super(txt);
			putValue("ActionCommandKey", deviceID);
			setIcon((Icon) UIManager.get("clear"));
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			JkPlatform.commitRequest(20, getValue("ActionCommandKey"), null);
		}
	}

	/**
	 * Sends the stored device ID with request 44.
	 */
	class FinishedA extends ZCAction {
		FinishedA(Object deviceID, String txt) {
			super(txt);
			putValue("ActionCommandKey", deviceID);
			setIcon(UIManager.getIcon("finished"));
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			JkPlatform.commitRequest(44, getValue("ActionCommandKey"), null);
		}
	}

	/**
	 * Sends request 3 with the device ID and an argument. The argument comes either from a
	 * radio-button choice built from "resetArgument" children or, when there are none, from
	 * singleArgument, which may be null.
	 */
	class ResetA extends ZCAction {
		Element deviceConfigElement;
		String singleArgument;

		ResetA(Object deviceID, String txt, Element deviceConfigElement, String singleArgument) {
			super(txt);
			putValue("ActionCommandKey", deviceID);
			setIcon(UIManager.getIcon("reset"));
			this.deviceConfigElement = deviceConfigElement;
			this.singleArgument = singleArgument;
		}

		public void actionPerformed(ActionEvent e) {
			Object deviceID = getValue("ActionCommandKey");
			String arg = null;
			Iterator iter = this.deviceConfigElement.getChildren("resetArgument");

			// The last choice is remembered per device in LocalSetting under
			// "<id>.callback.direction" and preselected next time.
			if ((iter != null) && (iter.hasNext())) {
				String priorSelectedArg = (String) LocalSetting.get(deviceID + ".callback.direction");

				ZCFixPanel panel = new ZCFixPanel();
				ButtonGroup group = new ButtonGroup();
				AbstractButton item = null;

				while (iter.hasNext()) {
					Element ele = (Element) iter.next();
					item = new JRadioButton(ele.getAttributeValue("caption"));
					panel.addComToModel(item);
					item.setActionCommand(ele.getAttributeValue("id"));
					item.setMnemonic(getMnemonic(item.getText()));
					group.add(item);
				}

				// Selects the first button whose command matches the stored choice; prev prevents
				// a second match from also being selected.
				Enumeration buttons = group.getElements();
				boolean prev = false;
				while (buttons.hasMoreElements()) {
					item = (AbstractButton) buttons.nextElement();
					if ((!prev) && (item.getActionCommand().equals(priorSelectedArg))) {
						item.setSelected(true);
						prev = true;
					}
				}

				// With no stored match, item still holds the last enumerated button, so that one
				// is selected and there is always a selection to read.
				if (!prev) {
					item.setSelected(true);
				}
				panel.newLine();
				Component parent = (Component) e.getSource();
				// Option type 2 is OK_CANCEL; any result other than OK (0), including closing the
				// dialog, sends nothing and keeps the stored choice.
				int rv = JOptionPane.showConfirmDialog(parent, panel, getName(), 2);

				if (rv != 0) {
					return;
				}
				arg = group.getSelection().getActionCommand();
				LocalSetting.put(deviceID + ".callback.direction", arg);
			} else {
				arg = this.singleArgument;
			}
			JkPlatform.commitRequest(3, new Object[] { deviceID, arg }, null);
		}
	}

	/**
	 * Sends the stored device ID with request 6; registered as authorized.
	 */
	class StopA extends ZCAction {
		StopA(Object deviceID, String txt) {
			super(txt);
			putValue("ActionCommandKey", deviceID);
			setIcon(UIManager.getIcon("stop"));
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			JkPlatform.commitRequest(6, getValue("ActionCommandKey"), null);
		}
	}

	/**
	 * Queries the connection state with request 33 and a null argument, then asks to switch it.
	 * Example: if the reply is true, the prompt offers "断开" and request 33 is sent with FALSE.
	 */
	class DeviceConnectA extends ZCAction {
		DeviceConnectA() {
			super("设备通讯连接建立/断开(T)...");
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			ObjectFromServlet rv = JkPlatform.commitRequest(33, null);
			if (SecureAccesser.isSuccess(rv, null)) {
				boolean connected = ((Boolean) rv.getReturnedValue()).booleanValue();
				String operation = connected ? "断开" : "建立";

				// The success message appears only when the user confirms and the second request
				// succeeds; isSure runs first, so declining sends nothing.
				if (ZCFixPanel.isSure(JkPlatform.this, "是否" + operation + "同设备之间的通讯连接") && SecureAccesser.isSuccess(JkPlatform.commitRequest(33, !connected ? Boolean.TRUE : Boolean.FALSE), JkPlatform.this)) {
					ZCFixPanel.showMessageDialog(null, "操作成功");
				}
			}
		}
	}

	/**
	 * The dialog and its CellStatusPane are built on first use and reused, so later openings show
	 * the data loaded at creation.
	 */
	class CellStatusViewA extends ZCAction {
		private JDialog dialog;

		CellStatusViewA() {
			super("库位状态(Z)...");
		}

		public void actionPerformed(ActionEvent e) {
			if (this.dialog == null) {
				this.dialog = createDialog();
			}
			this.dialog.setVisible(true);
		}

		private JDialog createDialog() {
			JDialog dialog = ZCFixPanel.createDialog(null, getName(), false);
			CellStatusPane pnXps = new CellStatusPane("true".equals(JkPlatform.this.stockRoot.getAttributeValue("revertPaintColumns")));
			pnXps.loadData(null);
			dialog.getContentPane().add(pnXps);
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getParent());
			return dialog;
		}
	}

	/**
	 * The operation number is passed unchanged to LogPane; the dialog opens only if
	 * showLogOfCurrentMonth returns true.
	 */
	class ViewLogA extends ZCAction {
		private final int operation;

		ViewLogA(String caption, int operation) {
			super(caption);
			this.operation = operation;
		}

		public void actionPerformed(ActionEvent e) {
			LogPane pnLog = new LogPane(this.operation);
			if (pnLog.showLogOfCurrentMonth()) {
				ZCFixPanel.showWithDialog(null, getName(), false, pnLog);
			}
		}
	}

	/**
	 * Acts both as the menu action and as the listener of its own two buttons, dispatching on the
	 * event source. The widgets are built once, so entered dates and the selected motor persist
	 * between openings.
	 */
	class MotorRuntimeLogA extends ZCAction {
		ZCDateTextField txtFromTimeInput;
		ZCDateTextField txtToTimeInput;
		JButton cmdQuery;
		JButton cmdRemove;
		JComboBox cbMotor;

		MotorRuntimeLogA() {
			super("电机工作时间记录(R)...");
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == this.cmdQuery) {
				query();
				return;
			}
			if (e.getSource() == this.cmdRemove) {
				remove();
				return;
			}
			if (this.txtFromTimeInput == null) {
				this.txtFromTimeInput = new ZCDateTextField();
				this.txtToTimeInput = new ZCDateTextField();
				this.txtFromTimeInput.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
				this.txtToTimeInput.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
				this.txtToTimeInput.setDate(new Date());
				this.cmdQuery = new ZCButton("统计");
				this.cmdRemove = new ZCButton("删除");

				this.cmdQuery.setIcon(ResourceLoader.createImageIcon(null, "query"));
				this.cmdRemove.setIcon(ResourceLoader.createImageIcon(null, "del"));

				this.cmdQuery.addActionListener(this);
				this.cmdRemove.addActionListener(this);

				// Motor choices come from the children of "runtimeRecordMotors", pairing each id
				// with its label.
				Vector v = new Vector();
				for (Iterator iter = JkPlatform.this.stockRoot.getChild("runtimeRecordMotors").getChildren(); iter.hasNext();) {
					Element ele = (Element) iter.next();
					v.add(new ComboItem(ele.getAttributeValue("id"), ele.getAttributeValue("label")));
				}

				this.cbMotor = new ZCComboBox(v);
			}

			// A new panel is built each time, but it reuses the same widgets, which move into the
			// new dialog.
			ZCFixPanel panel = new ZCFixPanel();
			panel.addComToModel(new JLabel("电机标识"));
			panel.addComToModel(this.cbMotor);
			panel.newLine();
			panel.addComToModel(new JLabel("起始时间"));
			panel.addComToModel(this.txtFromTimeInput);
			panel.newLine();
			panel.addComToModel(new JLabel("截至时间"));
			panel.addComToModel(this.txtToTimeInput);
			panel.newLine(1);
			panel.addComToModel(this.cmdQuery);
			panel.addComToModel(this.cmdRemove);
			ZCFixPanel.showWithDialog(JkPlatform.this, getName(), true, panel);
		}

		/**
		 * Sends the selected motor and the time range with request 13; the reply is a total in
		 * seconds split into days, hours, minutes and seconds.
		 */
		private void query() {
			Object motorLabel = this.cbMotor.getSelectedItem();
			Date fromTime = this.txtFromTimeInput.getDate();
			Date toTime = this.txtToTimeInput.getDate();
			ObjectFromServlet rv = JkPlatform.commitRequest(13, new Object[] { motorLabel, fromTime, toTime });

			if (SecureAccesser.isSuccess(rv, null)) {
				Long sum = (Long) rv.getReturnedValue();
				String msg;
				// Example: 90061 gives d=1, h=(90061-86400)/3600=1, m=(90061-90000)/60=1,
				// s=90061-90000-60=1, i.e. "共计1 天 1 小时 1 分 1 秒". Zero parts are left out; zero or
				// less reports no records.
				if (sum.longValue() > 0L) {
					int d = (int) (sum.longValue() >= 86400L ? sum.longValue() / 86400L : 0L);
					int h = (int) (sum.longValue() >= 3600L ? (sum.longValue() - d * 86400) / 3600L : 0L);
					int m = (int) (sum.longValue() >= 60L ? (sum.longValue() - (d * 24 + h) * 3600) / 60L : 0L);
					int s = (int) (sum.longValue() - (d * 24 + h) * 3600 - m * 60);

					msg = "共计";
					if (d > 0) {
						msg = msg + d + " 天 ";
					}
					if (h > 0) {
						msg = msg + h + " 小时 ";
					}
					if (m > 0) {
						msg = msg + m + " 分 ";
					}
					if (s > 0)
						msg = msg + s + " 秒";
				} else {
					msg = "没有运行记录";
				}
				ZCFixPanel.showMessageDialog(this.cmdQuery, msg);
			}
		}

		/**
		 * Deletes the selected motor's records older than the end time with request 36, after
		 * confirmation.
		 */
		private void remove() {
			Object motorLabel = this.cbMotor.getSelectedItem();
			Date toTime = this.txtToTimeInput.getDate();
			if (ZCFixPanel.isSure(this.cmdRemove, "确定要删除早于 " + this.txtToTimeInput.getText() + "  的日志？") && SecureAccesser.isSuccess(JkPlatform.commitRequest(36, new Object[] { motorLabel, toTime }), JkPlatform.this)) {
				ZCFixPanel.showMessageDialog(this.cmdRemove, "成功删除");
			}
		}
	}

	/**
	 * deviceID holds one stacker ID or several joined by commas; the caption defaults to the ID.
	 */
	class PauseA extends ZCAction {
		String deviceID;

		PauseA(String deviceID) {
			super(deviceID);
			JkPlatform.this.addAuthourizedAction(this);
			this.deviceID = deviceID;
		}

		PauseA(String deviceID, String caption) {
			super(caption);
			JkPlatform.this.addAuthourizedAction(this);
			this.deviceID = deviceID;
		}

		/**
		 * Reads the pause state of the first listed stacker only with request 28 and a null flag,
		 * then sends the chosen flag to every listed stacker. Bit 0 of the flag is inbound, bit 1
		 * is outbound.
		 */
		public void actionPerformed(ActionEvent e) {
			String[] stackerIDs = this.deviceID.split(",");
			ObjectFromServlet rv = JkPlatform.commitRequest(28, new Object[] { stackerIDs[0], null });
			if (SecureAccesser.isSuccess(rv, JkPlatform.this)) {
				// bit 0: inbound work paused, bit 1: outbound work paused
				byte s0 = ((Byte) rv.getReturnedValue()).byteValue();
				ZCFixPanel panel = new ZCFixPanel();
				JCheckBox cbInHandlePause = new JCheckBox("暂停入库作业");
				JCheckBox cbInHandleBack = new JCheckBox("继续入库作业");
				// For each direction, only the box that changes its state is enabled: "pause" when
				// running, "continue" when paused.
				cbInHandlePause.setEnabled((s0 & 0x1) == 0);
				cbInHandleBack.setEnabled((s0 & 0x1) != 0);
				JCheckBox cbOutHandlePasue = new JCheckBox("暂停出库作业");
				JCheckBox cbOutHandleBack = new JCheckBox("继续出库作业");
				cbOutHandlePasue.setEnabled((s0 & 0x2) == 0);
				cbOutHandleBack.setEnabled((s0 & 0x2) != 0);
				panel.addComToModel(cbInHandlePause);
				panel.addComToModel(cbInHandleBack);
				panel.newLine();
				panel.addComToModel(cbOutHandlePasue);
				panel.addComToModel(cbOutHandleBack);
				int reply = JOptionPane.showConfirmDialog(JkPlatform.this, panel.getSubPane(), this.deviceID, 2);
				if (reply != 0)
					return;
				byte flag = 0;

				// A bit is set when pause is ticked, or when the direction is paused and continue
				// is not ticked. Example: s0=1 and only outbound pause ticked gives passFirst=true
				// and passSecond=true, so flag=3.
				boolean passFirst = (cbInHandlePause.isSelected()) || ((cbInHandleBack.isEnabled()) && (!cbInHandleBack.isSelected()));
				if (passFirst) {
					flag = 1;
				}
				boolean passSecond = (cbOutHandlePasue.isSelected()) || ((cbOutHandleBack.isEnabled()) && (!cbOutHandleBack.isSelected()));
				if (passSecond) {
					flag += 2;
				}
				// Each stacker gets its own request; a failure for one does not stop the loop.
				for (int i = 0; i < stackerIDs.length; i++) {
					JkPlatform.commitRequest(28, new Object[] { stackerIDs[i], Byte.valueOf(flag) }, JkPlatform.this);
				}
			}
		}
	}

	/**
	 * Reads the empty-pallet count with request 42 and argument [system ID, null], then writes the
	 * edited value back with the same code.
	 */
	public void rkpsd(ZCAction act) {
		Object[] arg = { act.getValue("输送系统ID"), null };
		ObjectFromServlet rv = commitRequest(42, arg);
		if (SecureAccesser.isSuccess(rv, this)) {
			String sn = rv.getReturnedValue().toString();
			// Cancel (null) sends nothing; a non-numeric entry shows an error message and arg[1]
			// stays null when the request is sent.
			sn = JOptionPane.showInputDialog("请确定从空盘入库口每次入库的空托盘数。\n0表示关闭自动入空托盘功能。", sn);
			if (sn != null) {
				try {
					arg[1] = Integer.valueOf(sn);
				} catch (Exception e) {
					ZCFixPanel.showMessageDialog(this, "无效数字 " + sn);
				}
				commitRequest(42, arg, this);
			}
		}
	}

	/**
	 * Request 41 returns an int array: index 0 prefills the count to reserve and index 1 prefills
	 * the correction field. The write sends the system ID, the arrival device and both numbers.
	 */
	public void ckpsd(ZCAction act) {
		Object[] arg = { act.getValue("输送系统ID"), act.getValue("空盘抵达设备"), null, null };
		ObjectFromServlet rv = commitRequest(41, arg);
		if (SecureAccesser.isSuccess(rv, this)) {
			int[] snes = (int[]) rv.getReturnedValue();
			String msg = "<HTML>请输入自动预留出库到补盘工位的空托盘个数。<BR>0表示不自动出空托盘。";
			ZCFixPanel panel = new ZCFixPanel();
			panel.addComToModel(new JLabel("修正当前抵达托盘数"));
			JTextField txtRectify = new JTextField(String.valueOf(snes[1]), 3);
			panel.addComToModel(txtRectify);
			panel.newLine();
			panel.addComToModel(new JLabel(msg), 3);
			String sn = JOptionPane.showInputDialog(this, panel, String.valueOf(snes[0]));
			if (sn == null)
				return;
			String rectifyString = txtRectify.getText();
			try {
				// Blank fields are sent as 0.
				arg[2] = sn.length() > 0 ? Integer.valueOf(sn) : Integer.valueOf(0);
				arg[3] = rectifyString.length() > 0 ? Integer.valueOf(rectifyString) : Integer.valueOf(0);
			} catch (Exception e) {
				ZCFixPanel.showMessageDialog(this, "无效数字");
			}
			commitRequest(41, arg, this);
		}
	}

	/**
	 * Reads the current Boolean setting with request 43, offers 启用/禁用 with the current state
	 * preselected, and writes true only when 启用 is chosen.
	 */
	public void 出库堵塞预防(ZCAction act) {
		Object[] arg = { act.getValue("输送系统ID"), null };
		ObjectFromServlet rv = commitRequest(43, arg);
		if (SecureAccesser.isSuccess(rv, this)) {
			Boolean sn = (Boolean) rv.getReturnedValue();
			String[] boolTexts = { "启用", "禁用" };
			Object ans = JOptionPane.showInputDialog(this, "", act.getName(), 3, null, boolTexts, boolTexts[(Boolean.TRUE.equals(sn) ? 0 : 1)]);

			if (ans != null) {
				arg[1] = Boolean.valueOf(boolTexts[0].equals(ans));
				commitRequest(43, arg, this);
			}
		}
	}

	/**
	 * The entered text is sent unparsed with request 48 together with the device from the action.
	 */
	public void 称重值设定(ZCAction act) {
		String ans = JOptionPane.showInputDialog(this, "输入称上显示的重量数值（不用很准确）。\n重启服务后，该数值不会保留。", act.getName(), 3);
		if (ans != null) {
			commitRequest(48, new Object[] { act.getValue("挂接设备"), ans }, this);
		}
	}

	/**
	 * Opens a non-modal PalletInput for the action's device and barcode rule.
	 */
	public void 托盘号设定(ZCAction act) {
		String str = (String) act.getValue("挂接设备");
		String instruction = (String) act.getValue("条码规则");
		ZCFixPanel.showWithDialog(this, act.getName(), false, new PalletInput(str, instruction));
	}

	/**
	 * Request 22 returns HTML for the device number, shown read-only in a scrolling text pane.
	 */
	public void 显示第三方设备信息(ZCAction act) {
		String deviceNO = (String) act.getValue("设备号");
		ObjectFromServlet rv = commitRequest(22, deviceNO);
		String ans = (String) rv.getReturnedValue();
		JPanel panel = new JPanel(new BorderLayout());
		JTextPane txtStatus = new JTextPane();
		txtStatus.setContentType("text/html");
		txtStatus.setText(ans);
		txtStatus.setEditable(false);
		JScrollPane sp = new JScrollPane(txtStatus);
		panel.add(sp);
		ZCFixPanel.showWithDialog(this, act.getName(), false, panel);
	}

	/**
	 * Edits the pallet code of one device. jbInit reads the current value with request 49 and
	 * keeps it; save sends the device, the new value and the earlier value with the same code.
	 */
	class PalletInput extends EditPaneRoot {
		private final String 设备ID;
		private final JTextField txtCode = new LimitedField(14, 20);
		private String 修改前值;

		private final String 托盘输入规则;

		PalletInput(String 设备ID, String 托盘输入规则) {
			this.设备ID = 设备ID;
			this.托盘输入规则 = 托盘输入规则;
		}

		protected Object getNewData() {
			return null;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ObjectFromServlet rv = JkPlatform.commitRequest(49, new Object[] { this.设备ID, null });
			String rt = (String) rv.getReturnedValue();
			修改前值 = rt;
			txtCode.setText(rt);
			ZCFixPanel panel = new ZCFixPanel();
			panel.addComToModel(new JLabel("托盘号"));
			panel.addComToModel(txtCode);
			return panel.getSubPane();
		}

		/**
		 * The code is trimmed and upper-cased before checking. An empty code skips the rule check
		 * and is sent as is.
		 */
		public boolean save(AbstractButton cmdSave) {
			String sn = this.txtCode.getText().trim().toUpperCase();
			String rule = this.托盘输入规则;
			// When the code fails the rule, the text between the first '[' and the last '}' is
			// replaced by the code, and the result is checked again against the rule.
			if ((rule != null) && (sn.length() > 0) && (!sn.matches(rule))) {
				int i0 = rule.indexOf('[');
				int i1 = rule.lastIndexOf('}');
				if ((i0 <= 0) || (i0 >= i1)) {
					ZCFixPanel.showMessageDialog(this, "不合规则的托盘条号 " + sn);
					txtCode.requestFocus();
					return false;
				}
				// Example: rule "P[0-9]{5}" and code "12345" give "P" + "12345" + "" = "P12345",
				// which matches and is sent. A rule that starts with '[' or has no '}' after '['
				// rejects at once.
				String tmp = rule.substring(0, i0) + sn + rule.substring(i1 + 1);
				if (!tmp.matches(rule)) {
					ZCFixPanel.showMessageDialog(this, "不合规则的托盘号 " + tmp);
					txtCode.requestFocus();
					return false;
				}
				sn = tmp;
			}
			boolean ans = JkPlatform.commitRequest(49, new Object[] { this.设备ID, sn, 修改前值 }, this);

			txtCode.selectAll();
			txtCode.requestFocus();
			return ans;
		}
	}

	/**
	 * Not registered as authorized. The option index is mapped to the value sent with request 58:
	 * 0 becomes 1 and 1 becomes 2.
	 */
	class FireAlarmA extends ZCAction {
		String 设备ID;

		FireAlarmA(String 设备ID, String caption) {
			super(caption);
			this.设备ID = 设备ID;
		}

		public void actionPerformed(ActionEvent e) {
			Component source = (Component) e.getSource();
			String[] sns = { "送水箱灭火", "继续放到入库货位", "取消处理" };
			String title = getName();
			String msg = "确定实际情况后，选择如何处理载货台上托盘";
			int sn = JOptionPane.showOptionDialog(source, msg, title, 1, 3, null, sns, sns[0]);
			// Index 2 (cancel) or -1 from closing the dialog returns without a request.
			switch (sn) {
			case 0:
				sn = 1;
				break;
			case 1:
				sn = 2;
				break;
			default:
				return;
			}
			JkPlatform.commitRequest(58, new Object[] { this.设备ID, Integer.valueOf(sn) }, source);
		}
	}

	/**
	 * Runs the first enabled authorized action whose "挂接设备" equals the clicked device's name, such
	 * as a weighing or pallet-code item. The event's source is the shape and its command is the
	 * device ID.
	 */
	public void doubleClick(ShapeMaker shap, Point p) {
		if (!(shap instanceof DeviceMaker)) {
			return;
		}
		String deviceID = ((DeviceMaker) shap).getName();

		for (Action action : this.lstAthourizedActions) {
			if ((!action.isEnabled()) || (!deviceID.equals(action.getValue("挂接设备")))) {
				continue;
			}
			action.actionPerformed(new ActionEvent(shap, ActionEvent.ACTION_PERFORMED, deviceID));

			break;
		}
	}

	/**
	 * Lists pending feedback items from request 61 in a table. Only authorized users get the two
	 * interrupt options, which send request 62 with null or TRUE.
	 */
	public void fkzt(ZCAction act) {
		ObjectFromServlet rv = commitRequest(61, null);
		if (SecureAccesser.isSuccess(rv, this)) {
			RWTableModel tm = new RWTableModel(new String[] { "反馈信息描述", "请求反馈时间", "等待时长" }, 0);
			OrderableTable tbl = new OrderableTable(tm);
			tbl.setColumnWidth(new int[] { 400, 100, 80 });
			List<NotifyObject> lstNotifies = (List<NotifyObject>) rv.getReturnedValue();
			for (NotifyObject notify : lstNotifies) {
				tm.addRow(new Object[] { notify.toString(), new Date(notify.getCreatetTime()), notify.getDelay() });
			}
			// Rows shown = list size + 2, capped at 20; e.g. 5 items show 7 rows and 30 items show
			// 20.
			tbl.setVisibleRowCount(Math.min(lstNotifies.size() + 2, 20));
			JScrollPane sp = new JScrollPane(tbl);
			String[] options = InstViewer.authorizedToCtrl ? new String[] { "继续等待", "中断重试", "中断接续" } : new String[] { "继续等待" };
			int ans = JOptionPane.showOptionDialog(this, sp, act.getName(), 1, 1, null, options, options[0]);
			ObjectFromServlet rv2;
			if (ans == 1) {
				rv2 = commitRequest(62, null);
			} else if (ans == 2) {
				rv2 = commitRequest(62, Boolean.TRUE);
			} else {
				return;
			}
			// Message type 1 is INFORMATION_MESSAGE on success and 0 is ERROR_MESSAGE, showing the
			// server's text on failure.
			ZCFixPanel.showMessageDialog(this, rv2.isSuccess() ? "操作成功" : (String) rv2.getReturnedValue(), rv2.isSuccess() ? 1 : 0);
		}
	}

	/**
	 * Builds the viewer dialog once and reuses it.
	 */
	class ViewInstA extends ZCAction {
		private JDialog dialog;

		ViewInstA() {
			super("指令浏览(V)...");
		}

		public void actionPerformed(ActionEvent e) {
			if (this.dialog == null) {
				this.dialog = createDialog();
			}
			this.dialog.setVisible(true);
		}

		private JDialog createDialog() {
			JDialog dialog = ZCFixPanel.createDialog(null, getName(), false);

			dialog.getContentPane().add(JkPlatform.this.createInstViewPane());

			// Restores the last bounds saved under "wxzd.wmcs.instViewer.bounds"; without them the
			// dialog is packed and centred.
			Rectangle r = (Rectangle) LocalSetting.get("wxzd.wmcs.instViewer.bounds");
			if (r == null) {
				dialog.pack();
				dialog.setLocationRelativeTo(dialog.getParent());
			} else {
				dialog.setLocation(r.getLocation());
				dialog.setSize(r.getSize());
			}
			// Bounds are saved only on windowClosed, which fires when the window is disposed, not
			// when it is merely hidden.
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					LocalSetting.put("wxzd.wmcs.instViewer.bounds", ((Window) e.getSource()).getBounds());
				}
			});
			return dialog;
		}
	}

	/**
	 * Opens the screen message editor; registered as authorized.
	 */
	class ScreenInfoSetA extends ZCAction {
		ScreenInfoSetA() {
			super("给LED发送信息...");
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			new SreenInfoSetPane().showDialog(getName(), false);
		}
	}

	class SreenInfoSetPane extends EditPaneRoot {
		private final JTextArea txtMessage = new JTextArea(10, 80);

		protected Object getNewData() {
			return null;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel panel = new JPanel(new BorderLayout(10, 10));
			panel.add(new JLabel("<html>#字符前输入屏名称，后面输入显示内容。<br>屏上各行信息之间用逗号分开，<br>每个屏的显示数据单独输入一行。"), "First");
			panel.add(new JScrollPane(this.txtMessage));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			return panel;
		}

		/**
		 * Sends the trimmed text with request 45 and then selects it for the next entry; empty
		 * text sends nothing. It returns false in both cases.
		 */
		public boolean save(AbstractButton cmdSave) {
			String sn = this.txtMessage.getText().trim();
			if (sn.length() == 0) {
				return false;
			}
			JkPlatform.commitRequest(45, sn, this);
			this.txtMessage.selectAll();
			this.txtMessage.requestFocus();
			return false;
		}
	}

	/**
	 * Shows the shared AgvConnectTest pane in a dialog created once. It saves and restores its
	 * location under the same LocalSetting key as ExecInstA, so the two share one saved position.
	 */
	class AgvConnectA extends ZCAction {
		private JDialog d;

		AgvConnectA() {
			super("agv连接测试...");
			addAuthourizedAction(this);
			setIcon(UIManager.getIcon("run"));
		}

		public void actionPerformed(ActionEvent e) {
			AgvConnectTest p = AgvConnectTest.getInstance(stockRoot);

			if (this.d == null) {
				this.d = ZCFixPanel.createDialog(null, getName(), false);
				this.d.setContentPane(p);
				this.d.pack();

				Point loc = (Point) LocalSetting.get("wxzd.wmcs.instCreator.location");
				if (loc == null) {
					this.d.setLocationRelativeTo(this.d.getParent());
				} else {
					this.d.setLocation(loc);
				}
				this.d.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						LocalSetting.put("wxzd.wmcs.instCreator.location", e.getWindow().getLocation());
					}
				});
			} else if (p.getParent() != this.d) {
				// getInstance may return a pane now placed elsewhere, so it is moved back into
				// this dialog before init.
				this.d.setContentPane(p);
			}
			p.init(null);
			this.d.setVisible(true);
		}
	}

	/**
	 * Sends request 70 with the single argument 1.
	 */
	class Qxsl extends ZCAction {
		Qxsl() {
			super("天津指令测试");
			JkPlatform.this.addAuthourizedAction(this);
			setIcon(UIManager.getIcon("run"));
		}

		public void actionPerformed(ActionEvent e) {
			System.out.println("天津指令测试");
			JkPlatform.commitRequest(70, new Object[] { 1 });
		}
	}

	/**
	 * Sends request 70 with the single argument 2.
	 */
	class Qxxl extends ZCAction {
		Qxxl() {
			super("清洗下料");
			JkPlatform.this.addAuthourizedAction(this);
			setIcon(UIManager.getIcon("run"));
		}

		public void actionPerformed(ActionEvent e) {
			System.out.println("清洗下料");
			JkPlatform.commitRequest(70, new Object[] { 2 });
		}
	}

	/**
	 * Shows the shared InstCreator pane with the argument "0" and re-initialises it on each
	 * opening; releaseResource releases that shared instance.
	 */
	class ExecInstA extends ZCAction {
		private JDialog d;

		ExecInstA() {
			super("定点作业(G)...");
			JkPlatform.this.addAuthourizedAction(this);
			setIcon(UIManager.getIcon("run"));
		}

		public void actionPerformed(ActionEvent e) {
			InstCreator p = InstCreator.getInstance(JkPlatform.this.stockRoot, "0");

			if (this.d == null) {
				this.d = ZCFixPanel.createDialog(null, getName(), false);
				this.d.setContentPane(p);
				this.d.pack();

				Point loc = (Point) LocalSetting.get("wxzd.wmcs.instCreator.location");
				if (loc == null) {
					this.d.setLocationRelativeTo(this.d.getParent());
				} else {
					this.d.setLocation(loc);
				}
				this.d.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						LocalSetting.put("wxzd.wmcs.instCreator.location", e.getWindow().getLocation());
					}
				});
			} else if (p.getParent() != this.d) {
				this.d.setContentPane(p);
			}
			p.init(null, "0");
			this.d.setVisible(true);
		}
	}

	private class JkglA extends ZCAction {
		private JDialog viewerDialog;

		private JkglA() {
			super("接口管理(K)");
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			if (this.viewerDialog == null) {
				// Unlike the other actions, this one uses service 100 with request 50; the
				// returned map is fetched once, when the dialog is first built.
				ObjectFromServlet rv = SecureAccesser.commitRequest(100, 50, null);
				if (!SecureAccesser.isSuccess(rv, JkPlatform.this)) {
					return;
				}
				this.viewerDialog = ZCFixPanel.createDialog(JkPlatform.this, getName(), false);

				JkbViewer viewer = new JkbViewer((Map) rv.getReturnedValue());
				this.viewerDialog.setContentPane(viewer);
				this.viewerDialog.pack();

				Point loc = (Point) LocalSetting.get("wxzd.wmcs.JkglDialog.location");
				if (loc == null) {
					this.viewerDialog.setLocationRelativeTo(this.viewerDialog.getParent());
				} else {
					this.viewerDialog.setLocation(loc);
				}

				Dimension d = (Dimension) LocalSetting.get("wxzd.wmcs.JkglDialog.size");
				if (d != null) {
					this.viewerDialog.setSize(d);
				}
				this.viewerDialog.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						Window w = (Window) e.getSource();
						LocalSetting.put("wxzd.wmcs.JkglDialog.location", w.getLocation());
						LocalSetting.put("wxzd.wmcs.JkglDialog.size", w.getSize());
					}
				});

				// Value 2 is DISPOSE_ON_CLOSE, which makes windowClosed fire so that the location
				// and size are saved.
				this.viewerDialog.setDefaultCloseOperation(2);
			}
			this.viewerDialog.setVisible(true);
		}
	}

	private class CheckA extends ZCAction {
		private CheckA() {
			super("授权控制(R)");
		}

		public void actionPerformed(ActionEvent ev) {
			if (InstViewer.authorizedToCtrl) {
				for (Action action : JkPlatform.this.lstAthourizedActions) {
					action.setEnabled(false);
				}
				InstViewer.authorizedToCtrl = false;
				InstCreator.release();
			} else {
				JPasswordField txtPassword = new JPasswordField(10);
				int rv = JOptionPane.showConfirmDialog(JkPlatform.this, txtPassword, "输入授权密码", 2, 3);


				if (rv == 0) {
					if (txtPassword.getDocument().getLength() == 0) {
						actionPerformed(ev);
					} else {
						if (JkPlatform.commitRequest(18, PwdEncryptor.encyptBySubClass(txtPassword.getPassword()), JkPlatform.this)) {
							for (Action action : JkPlatform.this.lstAthourizedActions) {
								action.setEnabled(true);
							}
							InstViewer.authorizedToCtrl = true;
						} else {
							actionPerformed(ev);
						}
					}
				}
			}
		}
	}

	/**
	 * Request 22 with the device's ID returns the HTML detail text; it is wired in through
	 * stockpane.messageFetch in jbInit.
	 */
	public String getHTMLFormattedMessageFor(DeviceMaker devMK) {
		ObjectFromServlet rv = commitRequest(22, devMK.getDevice().getID());
		return (String) rv.getReturnedValue();
	}

	/**
	 * Shows the text from request 65 in a non-modal dialog; the refresh button re-sends the
	 * request and replaces the text.
	 */
	public void viewThreadStatus(ZCAction ev) {
		final ObjectFromServlet rv = commitRequest(65, null);
		final JTextArea txtContent = new JTextArea(30, 100);
		txtContent.setEditable(false);
		txtContent.setMargin(new Insets(5, 5, 5, 5));
		txtContent.setText((String) rv.getReturnedValue());
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JScrollPane(txtContent));
		panel.add("Last", new JButton(new AbstractAction("刷新(R)") {
			public void actionPerformed(ActionEvent e) {
				ObjectFromServlet rv = JkPlatform.commitRequest(65, null);
				txtContent.setText((String) rv.getReturnedValue());
			}
		}));
		ZCFixPanel.showWithDialog(this, ev.getName(), false, panel);
	}

	/**
	 * Debug-only item that loads the port table with request 14 and edits it in a modal
	 * PortConfigPane.
	 */
	class PortConfigA extends ZCAction {
		PortConfigA() {
			super("设备通信连接配置(P)...");
			JkPlatform.this.addAuthourizedAction(this);
		}

		public void actionPerformed(ActionEvent e) {
			ObjectFromServlet rv = JkPlatform.commitRequest(14, null);
			if (SecureAccesser.isSuccess(rv, JkPlatform.this))
				ZCFixPanel.showWithDialog(null, getName(), true, new PortConfigPane((Hashtable) rv.getReturnedValue()));
		}
	}
}
