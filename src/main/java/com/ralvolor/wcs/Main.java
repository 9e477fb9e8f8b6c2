/*
 * Shows a monitoring platform in a Swing applet, either inside the page's own frame or in a
 * separate JFrame, with the platform built from a servlet's reply. On the first start(), applet
 * parameters and locally saved settings give the servlet address and the floor, and createPlatform
 * fetches the platform once. showPlatform then puts it in a scroll pane, installs its menu bar and
 * fits the window to the usable screen area. A shared window listener stops the platform's refresh
 * timer while the window is closed or iconified, restarts it when shown, and saves window bounds
 * per floor. The floor switch action puts a platform for the next listed floor into the same
 * viewport and rebuilds the menus.
 */
package com.ralvolor.wcs;

import com.zaldeza.frame.client.AWTEventExtend;
import com.zaldeza.frame.client.LocalSetting;
import com.zaldeza.frame.client.LoginGUIRoot;
import com.ralvolor.wcs.client.JkPlatform;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.swing.TableCellSearch;
import com.solrinix.swing.ZCAction;
import com.solrinix.xml.Element;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.security.AccessControlException;

import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public final class Main extends JApplet {
    /**
     * Null until the first start(); later starts reuse it without asking the server again, and
     * SwitchFloorA replaces it.
     */
    private JkPlatform platform = null;

    /**
     * Only a missing parameter falls back to def; any value the page supplies is returned
     * unchanged.
     */
    public String getParameter(String key, String def) {
        return (getParameter(key) != null ? getParameter(key) : def);
    }

    /**
     * A single instance registered with the Toolkit, so it receives mouse and key events from
     * every window in the JVM, not only this applet.
     */
    private final AWTEventListener F1Hanlder = new AWTEventExtend((Container) null);

    /**
     * The "floor" parameter, possibly replaced by the saved choice; null when that parameter is
     * absent, which makes the bounds key end in "null".
     */
    private String floor;
    /**
     * Null when the "floors" parameter is absent, and then the File menu gets no floor switch
     * item.
     */
    private String[] floors;
    /**
     * One shared instance, so showPlatform can remove it before adding it and a reused frame never
     * holds it twice.
     */
    private final WindowLnr windowLnr = new WindowLnr();

    static {
        // Runs once at class load, before any instance sends a request through SecureAccesser.
        SecureAccesser.setUser("");
    }

    @Override
    public void init() {
        LoginGUIRoot.setUI();
        TableCellSearch.installActionMap(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        try {
            // Removing first keeps a re-initialised applet from registering the listener twice;
            // without AWT event permission both calls throw AccessControlException, which is
            // ignored so the applet still starts.
            Toolkit.getDefaultToolkit().removeAWTEventListener(F1Hanlder);
            Toolkit.getDefaultToolkit().addAWTEventListener(F1Hanlder, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        } catch (AccessControlException e) {
        }
    }

    @Override
    public void destroy() {
        try {
            // Same permission case as in init; the platform is still released when the removal
            // fails.
            Toolkit.getDefaultToolkit().removeAWTEventListener(F1Hanlder);
        } catch (AccessControlException e) {
        }
        if (platform != null) platform.releaseResource();
    }

    @Override
    public void start() {
        showStatus(getParameter("title", "WCS"));
        // The server is asked only on the first start; later starts just show the existing
        // platform again.
        if (platform == null) {
            String servletRoot = getParameter("servletRoot", getCodeBase().toString());
            String servletClass = getParameter("servletClass", "servlet/wcs");
            // The root and class parameters are joined with no separator added.
            SecureAccesser.setRootServlet(servletRoot + servletClass);
            UIManager.put("system.about", getParameter("about", "WCS"));
            floor = getParameter("floor");
            String tmp = getParameter("floors");
            // The saved floor is consulted only when a floors list is configured.
            if (tmp != null) {
                floors = tmp.split(",");
                tmp = LocalSetting.getString("wcs.platform.floor");
                if (tmp != null) {
                    // A saved floor overrides the floor parameter only when that parameter is
                    // present; without it the saved choice is cleared and the platform starts with
                    // a null floor.
                    if (floor != null) {
                        floor = tmp;
                    } else {
                        LocalSetting.put("wcs.platform.floor", null);
                    }
                }
            }
            platform = createPlatform(floor);
        }
        if (platform != null) {
            showPlatform(platform, getKey());
        }
    }

    /**
     * Uses the floor current at call time; WindowLnr calls it on close, so after a floor switch
     * the bounds are saved under the new floor's key.
     */
    private String getKey() {
        return "wcs.platform.bounds" + floor;
    }

    JkPlatform createPlatform(String floor) {
        // Request code 99 with argument 0 and the floor; on success the reply is an array whose
        // first entry is the Element the platform is built from.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 0, floor);
        if (ofs.isSuccess()) {
            Element ele = (Element) ((Object[]) ofs.getReturnedValue())[0];
            return new JkPlatform(ele);
        }
        // On failure the server's returned value is appended to the message, and after the dialog
        // the JVM is exited.
        JOptionPane.showMessageDialog(this, "未成功启动监控服务。启动或重新启动服务后再次进入。\n" +
                ofs.getReturnedValue(), "错误", JOptionPane.ERROR_MESSAGE);
        System.exit(0);
        return null;
    }

    void showPlatform(JkPlatform platform, String lastFrameBoundsKey) {
        // Only the exact value "true" keeps the platform in the host frame; anything else, or no
        // value, opens a separate JFrame.
        boolean isApplet = "true".equals(getParameter("showPlatformInApplet"));
        JScrollPane scrollPane = new JScrollPane(platform);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        String title = getParameter("title", "WCS");
        JMenuBar menuBar = platform.getMenubar();
        Frame frame = JOptionPane.getFrameForComponent(this);
        Frame frameA = null;
        if (isApplet) {
            frameA = frame;
            // Menu and content setup are skipped when the platform is already the applet's content
            // pane.
            if (getContentPane() != platform) {
                if (menuBar != null) installMenubar(frameA, menuBar);
                if (frameA instanceof JFrame) {
                    ((JFrame) frameA).setContentPane(scrollPane);
                } else {
                    setContentPane(scrollPane);
                }

                Dimension dimension = getPreferredSize();
                // Reports the applet's preferred size to the page script; when the bridge is
                // unavailable this silently does nothing.
                callScriptFunctionInHTML("notifyAppletStarted", new Object[]{new Integer(dimension.width), new Integer(dimension.height)});
            }
            JOptionPane.setRootFrame(frameA);
            platform.startRefreshTimer();
            String loc = getParameter("frameLocation");
            if (loc != null) {
                // Expects "x,y" with optional spaces: " 40 , 60" gives p = 4, x = 40 and y = 60. A
                // value starting with a comma gives p = 0 and is ignored.
                int p = loc.indexOf(',');
                if (p > 0) {
                    frame.setLocation(Integer.parseInt(loc.substring(0, p).trim()), Integer.parseInt(loc.substring(p + 1).trim()));
                }
            }
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        } else {
            // The host frame is hidden and iconified, and the new JFrame becomes the root frame
            // that dialogs and the floor switch use.
            frame.setVisible(false);
            frame.setState(Frame.ICONIFIED);
            frameA = new JFrame(title);
            JOptionPane.setRootFrame(frameA);
            ((JFrame) frameA).setContentPane(scrollPane);
            if (menuBar != null) {
                // installMenubar fills the bar with the File, createCzMenu and createHelpMenu
                // menus; the lines below then place it on the stock pane or on the new frame.
                installMenubar(frame, menuBar);
                String value = getParameter("showMenuBarOnStockPane");
                if ("true".equals(value)) {
                    menuBar.setSize(menuBar.getPreferredSize());
                    platform.add(menuBar, JLayeredPane.POPUP_LAYER);
                } else {
                    ((JFrame) frameA).setJMenuBar(menuBar);
                }
            }
            ((JFrame) frameA).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
        String frameIcon = getParameter("frameIcon");
        if (frameIcon != null) {
            // The icon path is resolved against the applet's code base.
            Image image = getImage(getCodeBase(), frameIcon);
            if (image != null) frameA.setIconImage(image);
        }
        frameA.pack();
        frameA.removeWindowListener(windowLnr);
        frameA.addWindowListener(windowLnr);
        // A saved location is reused only when the saved height exceeds 100, so very small saved
        // bounds are ignored; the size still comes from pack().
        Rectangle bounds = (Rectangle) LocalSetting.get(lastFrameBoundsKey);
        if (bounds != null && bounds.getHeight() > 100d) {
            frameA.setLocation(bounds.getLocation());
        }
        frameA.setVisible(true);
        frameA.setTitle(title);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension dim = toolkit.getScreenSize();
        Insets is = toolkit.getScreenInsets(frameA.getGraphicsConfiguration());
        // Screen minus its insets: a 1920x1080 screen with a 40 pixel bottom inset gives (0, 0,
        // 1920, 1040).
        Rectangle validBounds = new Rectangle(is.left, is.top,
                dim.width - is.left - is.right, dim.height - is.top - is.bottom);
        bounds = frameA.getBounds();
        boolean verticalOutofScreen = validBounds.height < bounds.height;
        boolean horizontalOutofScreen = validBounds.width < bounds.width;
        // Only the overflowing axis is maximized; a frame that fits gets its packed bounds as
        // maximized bounds, so maximizing never grows it past them.
        if (verticalOutofScreen) {
            if (horizontalOutofScreen) {
                frameA.setExtendedState(Frame.MAXIMIZED_BOTH);
            } else {
                frameA.setExtendedState(Frame.MAXIMIZED_VERT);
            }
        } else if (horizontalOutofScreen) {
            frameA.setExtendedState(Frame.MAXIMIZED_HORIZ);
        } else {
            frameA.setMaximizedBounds(bounds);
        }
        // Measured again after the state change; a frame still larger than the usable area is
        // returned to normal state and sized explicitly.
        verticalOutofScreen = frameA.getHeight() > validBounds.getHeight();
        horizontalOutofScreen = frameA.getWidth() > validBounds.getWidth();
        if (verticalOutofScreen || horizontalOutofScreen) {
            frameA.setExtendedState(Frame.NORMAL);
            // newBounds is the same object as validBounds, so it starts at the usable origin and
            // size. Example: a 1200x1300 frame in a 1920x1040 area overflows only vertically, so
            // width becomes min(1228, 1920) = 1228 and height 1040, giving (0, 0, 1228, 1040).
            Rectangle newBounds = validBounds;
            if (!verticalOutofScreen) {
                newBounds.height = (int) Math.min(frameA.getHeight() + 28, validBounds.getHeight());
            }
            if (!horizontalOutofScreen) {
                newBounds.width = (int) Math.min(frameA.getWidth() + 28, validBounds.getWidth());
                if (verticalOutofScreen) {
                    newBounds.height = (int) validBounds.getHeight();
                }
            }
            frameA.setBounds(newBounds);
            // A frame sized this way is made resizable so the user can still adjust it.
            if (!frameA.isResizable()) {
                frameA.setResizable(true);
            }
        }
    }

    @Override
    public void stop() {
        // The timer is halted while the applet is stopped; showPlatform in the next start()
        // restarts it.
        if (platform != null) platform.stopRefreshTimer();
    }

    @Override
    public void requestFocus() {
        if (platform != null) platform.requestFocus();
        showStatus(getParameter("title", "WCS"));
    }

    protected boolean callScriptFunctionInHTML(String functionName, Object[] parameters) {
        try {
            // Reflection keeps the code free of a compile-time link to JSObject; the class is
            // looked up through the bootstrap loader without being initialised. Any failure,
            // including an absent class or a script error, returns false.
            Class paraType = new Object[0].getClass();
            Class clazz = Class.forName("netscape.javascript.JSObject", false, null);
            Method met = clazz.getMethod("getWindow", new Class[]{Applet.class});
            Object ret = met.invoke(null, new Object[]{this});
            met = clazz.getMethod("call", new Class[]{String.class, paraType});
            ret = met.invoke(ret, new Object[]{functionName, parameters});
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private void installMenubar(Frame frame, JMenuBar menuBar) {
        // The File menu is shown unless the parameter is exactly "false".
        boolean showFileMenu = (!"false".equals(getParameter("showFileMenu")));
        int firstIndex = 0;
        if (showFileMenu) {
            firstIndex = 1;
            // A File menu is built only for an empty bar; otherwise the bar's existing first menu
            // is the one kept.
            if (menuBar.getMenuCount() == 0) {
                JMenu fileMenu = JkPlatform.createMenu("文件(F)");
                if (floors != null) {
                    fileMenu.add(new SwitchFloorA()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
                }
                fileMenu.add(new CloseAction());
                menuBar.add(fileMenu);
            }
        }
        // Drops everything after the kept first menu, or every menu when the File menu is hidden,
        // so repeated calls don't pile up extra menus.
        while (menuBar.getMenuCount() > firstIndex) {
            menuBar.remove(firstIndex);
        }
        menuBar.add(platform.createCzMenu());
        menuBar.add(platform.createHelpMenu());
        String value = getParameter("showMenuBarOnStockPane");
        // On the stock pane the bar floats in the platform's popup layer instead of belonging to a
        // frame.
        if ("true".equals(value)) {
            menuBar.setSize(menuBar.getPreferredSize());
            platform.add(menuBar, JLayeredPane.POPUP_LAYER);
        } else if ("true".equals(getParameter("showPlatformInApplet"))) {
            if (frame instanceof JFrame) {
                // With a JFrame host in applet mode, the first menu of the applet's own bar is
                // carried onto the new bar before it replaces the frame's bar.
                JMenuBar jmb = getJMenuBar();
                if (jmb != null && jmb != menuBar) {
                    if (jmb.getMenuCount() > 0) menuBar.add(jmb.getMenu(0));
                }
                ((JFrame) frame).setJMenuBar(menuBar);
            } else {
                // An AWT-only frame cannot hold a JMenuBar, so the menus are copied into its
                // existing AWT bar; with no AWT bar, the Swing bar goes on the applet.
                MenuBar mb = frame.getMenuBar();
                if (mb != null) {
                    addMenusOnMenuBar(menuBar, mb);
                } else {
                    setJMenuBar(menuBar);
                }
            }
        } else if (frame instanceof JFrame) {
            ((JFrame) frame).setJMenuBar(menuBar);
        }
    }

    /**
     * Ties the refresh timer to window visibility and saves bounds on close; it finds the platform
     * through the window's content, so one instance serves whichever frame shows it.
     */
    class WindowLnr extends WindowAdapter {
        public void windowClosed(WindowEvent e) {
            // Closed and closing are handled alike, so the timer stops and bounds are saved on
            // either event, possibly twice.
            windowClosing(e);
        }

        public void windowClosing(WindowEvent e) {
            getPlatform(e).stopRefreshTimer();
            LocalSetting.put(getKey(), e.getWindow().getBounds());
        }

        public void windowOpened(WindowEvent e) {
            Window window = e.getWindow();
            // Only the root frame may stay visible; any other window reporting open is hidden, and
            // the timer starts either way.
            if (window != JOptionPane.getRootFrame()) window.setVisible(false);
            getPlatform(e).startRefreshTimer();
        }

        public void windowIconified(WindowEvent e) {
            getPlatform(e).stopRefreshTimer();
        }

        public void windowDeiconified(WindowEvent e) {
            getPlatform(e).startRefreshTimer();
        }

        JkPlatform getPlatform(WindowEvent e) {
            Window window = e.getWindow();
            // A window that is not a JFrame falls back to the applet's content pane; the platform
            // is then unwrapped from the scroll pane's viewport, or taken as the pane itself.
            Container contentPane = getContentPane();
            if (window instanceof JFrame) {
                contentPane = ((JFrame) window).getContentPane();
            }
            JkPlatform platform;
            if (contentPane instanceof JScrollPane) {
                platform = (JkPlatform) ((JScrollPane) contentPane).getViewport().getView();
            } else {
                platform = (JkPlatform) contentPane;
            }
            return platform;
        }
    }

    private void addMenusOnMenuBar(JMenuBar menuBar, MenuBar mb) {
        // Removes index 1 once per menu beyond the first: with 4 menus it runs 3 times, leaving
        // only menu 0.
        for (int i = mb.getMenuCount() - 1; i > 0; i--) {
            mb.remove(1);
        }
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            // Only each item's text and its first listener are carried to the AWT copies.
            Menu menu1 = new Menu(menu.getText());
            for (int j = 0; j < menu.getMenuComponentCount(); j++) {
                Component cmp = menu.getMenuComponent(j);
                // JMenu is tested first because it is also a JMenuItem, and JCheckBoxMenuItem is
                // tested before JMenuItem for the same reason.
                if (cmp instanceof JMenu) {
                    JMenu menu30 = (JMenu) cmp;
                    Menu menu2 = new Menu(menu30.getText());
                    menu1.add(menu2);
                    for (int k = 0; k < menu30.getMenuComponentCount(); k++) {
                        cmp = menu30.getMenuComponent(k);
                        // Only one submenu level is walked; a deeper JMenu here counts as a plain
                        // item. Items without listeners are skipped, and the first listener is
                        // moved off the Swing item, not shared.
                        if (cmp instanceof JMenuItem) {
                            JMenuItem item = (JMenuItem) cmp;
                            ActionListener[] als = item.getActionListeners();
                            if (als.length > 0) {
                                MenuItem mi = new MenuItem(item.getText());
                                menu2.add(mi);
                                mi.addActionListener(als[0]);
                                item.removeActionListener(als[0]);
                            }
                        } else if (cmp instanceof JPopupMenu.Separator) {
                            menu2.addSeparator();
                        }
                    }
                } else if (cmp instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) cmp;
                    ItemListener[] als = item.getItemListeners();
                    if (als.length > 0) {
                        // The AWT checkbox starts in the Swing item's selected state and takes
                        // over its first item listener.
                        CheckboxMenuItem checkboxMenuItem = new CheckboxMenuItem(item.getText(), item.isSelected());
                        checkboxMenuItem.addItemListener(als[0]);
                        item.removeItemListener(als[0]);
                        menu1.add(checkboxMenuItem);
                    }
                } else if (cmp instanceof JMenuItem) {
                    JMenuItem item = (JMenuItem) cmp;
                    ActionListener[] als = item.getActionListeners();
                    if (als.length > 0) {
                        MenuItem mi = new MenuItem(item.getText());
                        // Unlike in submenus, top-level items keep their listener on the Swing
                        // item too, so it is shared.
                        mi.addActionListener(als[0]);
                        menu1.add(mi);
                    }
                } else if (cmp instanceof JPopupMenu.Separator) {
                    menu1.addSeparator();
                }
            }
            mb.add(menu1);
        }
    }

    /**
     * Added to the File menu with F2 only when a floors list exists.
     */
    class SwitchFloorA extends ZCAction {
        SwitchFloorA() {
            super("楼层切换(L)");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JkPlatform oldPlatform = platform;
            // The old platform is released before the new one is requested; if that request fails
            // the JVM exits.
            oldPlatform.releaseResource();
            String oldFloor = floor;
            // Advances to the next floor in the list, wrapping at the end. Example: floors "1,2,3"
            // and current "3" give "1". A floor not in the list, or a null floor, is kept
            // and its platform rebuilt.
            for (int i = 0; i < floors.length; i++) {
                if (floors[i].equals(oldFloor)) {
                    floor = floors[(i + 1 < floors.length) ? i + 1 : 0];
                    break;
                }
            }
            // Saved so the next start opens on this floor when the page also gives a floor
            // parameter.
            LocalSetting.put("wcs.platform.floor", floor);
            // The root frame set in showPlatform: the separate JFrame, or the host frame in applet
            // mode.
            Frame frame = JOptionPane.getRootFrame();
            // Invalidated before the swap and validated after it, so layout is recomputed with the
            // new platform.
            frame.invalidate();
            platform = createPlatform(floor);
            // The new platform replaces the old one in the same scroll pane viewport, so the
            // window and its listener stay in place.
            JViewport viewport = (JViewport) oldPlatform.getParent();
            if (viewport != null) {
                viewport.setView(platform);
            }
            JMenuBar menuBar = platform.getMenubar();
            if (menuBar != null) {
                // In applet mode installMenubar does all the placement; otherwise placement is
                // repeated here as in showPlatform.
                if ("true".equals(getParameter("showPlatformInApplet"))) {
                    installMenubar(frame, menuBar);

                } else {
                    installMenubar(frame, menuBar);
                    String value = getParameter("showMenuBarOnStockPane");
                    if ("true".equals(value)) {
                        menuBar.setSize(menuBar.getPreferredSize());
                        platform.add(menuBar, JLayeredPane.POPUP_LAYER);
                    } else {
                        if (frame instanceof JFrame) {
                            ((JFrame) frame).setJMenuBar(menuBar);
                        }
                    }
                }
            }
            frame.validate();
            // Polling resumes for the new platform, which the window listener now finds through
            // the viewport.
            platform.startRefreshTimer();
        }
    }
}
