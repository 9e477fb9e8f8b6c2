/*
 * Shows one stacker's live state in a Swing panel. It listens for property changes on the Stacker
 * and turns each named change into text, colour or an icon on the mode, status, column, layer,
 * fork and error labels, using statusPainters to map values to display text and colour. Callers
 * inject optional actions through the setters and then call endSetting, which builds the grid with
 * a button for each action that is set. A click on the panel itself fetches a detail text from the
 * server into a popup. A click on the column, layer, fork or error label fetches the signal word
 * and lists the bits described by signalMap as on/off markers.
 */
package com.ralvolor.wcs.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.graphics.line.ShapePane;
import com.solrinix.stock.Stacker;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.xml.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The value labels are created once as fields and updated in place by
 * notifyStackerPropertyChanged; jbInit only lays them out.
 */
class StackerPane extends JComponent implements PropertyChangeListener {
    private final JLabel lblColumn = new JLabel();
    private final JLabel lblLayer = new JLabel();
    private final JLabel lblMode = new JLabel();
    private final JLabel lblStatus = new JLabel();
    private final JLabel lblErrMsg = new JLabel();
    private final JLabel lblForkPos = new JLabel();

    /**
     * A one-pixel dark gray line under each value label. One shared instance serves all panes.
     */
    private final static Border underLineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.darkGray);

    private final Stacker device;
    /**
     * Keys are either property values (mode, status, fork position) or the title keys
     * "titleStatus", "titlePosition", "titleFork" and "titleError"; values are StatusPainter with
     * text and paintColor.
     */
    private final Map statusPainters;
    private Action actionStop;
    private Action actionReset;
    private Action actionFinished;
    private Action actionClearWarning;
    /**
     * Its "bit" children carry "name" and "index" attributes; an empty name leaves a blank cell.
     */
    private final Element signalMap;
    private Action actionFireAlarm;

    /**
     * 表示当前面板是否显示标签。
     */
    boolean showLabelComponent = true;

    public StackerPane(Stacker d, Map statusPainters, Element signalMap) {
        this.device = d;
        this.statusPainters = statusPainters;
        this.signalMap = signalMap;
        this.setOpaque(false);

        // The titled border shows the device ID.
        setBorder(new TitledBorder(String.valueOf(d.getID())));

        MouseAdapter ma = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only single clicks act; double clicks do nothing here.
                if (e.getClickCount() == 1) {// 单击时弹出详细信息
                    Point p = e.getPoint();
                    if (e.getSource() == StackerPane.this) {// 点击面板本身显示设备详细信息，点击标签显示信号
                        JPopupMenu contextMenu = new JPopupMenu(device.getID());
                        // 向服务器请求设备详细信息
                        ObjectFromServlet ofs = JkPlatform.commitRequest(22, device.getID());
                        String msg = (String) ofs.getReturnedValue();
                        JLabel lblDetail = new JLabel();
                        lblDetail.setBackground(SystemColor.info);
                        lblDetail.setText("<html>" + msg);
                        Dimension ps = lblDetail.getPreferredSize();
                        Dimension nw = ps.getSize();
                        // Example: a preferred size of 500x300 becomes 400x300. Because that
                        // differs from the preferred size, the text goes into a scroll pane with a
                        // 400x300 viewport; 300x200 is shown directly.
                        if (ps.width > 400 || ps.height > 400) {// 太大则只显示指定大小
                            nw.setSize(Math.min(400, ps.width), Math.min(400, ps.height));
                        }
                        if (!ps.equals(nw)) {// 不同,则采用可滚动模式
                            JScrollPane c = new JScrollPane(lblDetail);
                            contextMenu.add(c);
                            c.getViewport().setPreferredSize(nw);
                        } else {
                            contextMenu.add(lblDetail);
                        }
                        contextMenu.pack();
                        ShapePane.getLocationRelativeTo(contextMenu, StackerPane.this, p);
                        // The popup is offset one pixel from the click point.
                        contextMenu.show(StackerPane.this, p.x + 1, p.y + 1);
                    } else {
                        // Label clicks land here with the clicked label as the popup anchor.
                        showSignalMessage(e.getComponent(), p.x, p.y);
                    }
                }
            }
        };
        // lblMode and lblStatus get no listener, so only these four labels and the panel respond
        // to clicks.
        lblErrMsg.addMouseListener(ma);
        lblForkPos.addMouseListener(ma);
        lblColumn.addMouseListener(ma);
        lblLayer.addMouseListener(ma);
        this.addMouseListener(ma);

        // Added in the constructor, so updates can arrive before endSetting has laid out the
        // labels; they only set label text, colour and icons.
        d.addPropertyChangeListener(this);
    }

    public void setActionStop(Action action) {
        this.actionStop = action;
    }

    public void setActionReset(Action action) {
        this.actionReset = action;
    }

    public void setActionFinished(Action action) {
        this.actionFinished = action;
    }
    
    public void setActionFireAlarm(Action action) {
    	this.actionFireAlarm = action;
    }

    public void setActionClearWarning(Action action) {
        this.actionClearWarning = action;
    }

    /**
     * Call once, after all setters and showLabelComponent are final; the layout reads them only at
     * this point.
     */
    public void endSetting() {
        jbInit();
    }

    /**
     * 需在数据设置完成后再调用该方法。
     */
    private void jbInit() {
        this.setLayout(new BorderLayout());
        // add components to control panel
        ZCFixPanel cp = new ZCFixPanel();
        cp.setComponentInsets(new Insets(1, 1, 1, 1));

        JLabel lblCaption = null;// 标签栏
        // The red stop button, when set, sits on its own first row above the status row.
        if (actionStop != null) {
            JButton cmdStop = new ZCButton(actionStop);
            cmdStop.setFocusPainted(false);
            cmdStop.setBackground(Color.red);
            cmdStop.setDefaultCapable(false);
            cmdStop.setMargin(cp.getComponentInsets());
            cp.addComToModel(cmdStop, 1, 1, 2, 1);
            cp.newLine();
        }

        // Each row is an optional caption followed by two values, or by one value spanning two
        // cells.
        if (showLabelComponent) {
            StatusPainter sp = getStatusPainter("titleStatus");
            lblCaption = new JLabel(sp.text);
            cp.addComToModel(lblCaption);
        }
        cp.addComToModel(lblMode, true);
        cp.addComToModel(lblStatus, true);
        cp.newLine();

        if (showLabelComponent) {
            StatusPainter sp = getStatusPainter("titlePosition");
            lblCaption = new JLabel(sp.text);
            cp.addComToModel(lblCaption);
        }
        cp.addComToModel(lblColumn, true);
        cp.addComToModel(lblLayer, true);
        cp.newLine();

        if (showLabelComponent) {
            StatusPainter sp = getStatusPainter("titleFork");
            lblCaption = new JLabel(sp.text);
            cp.addComToModel(lblCaption);
        }
        cp.addComToModel(lblForkPos, 2, true);// 因需要占两格
        cp.newLine();

        if (showLabelComponent) {
            StatusPainter sp = getStatusPainter("titleError");
            lblCaption = new JLabel(sp.text);
            cp.addComToModel(lblCaption);
        }
        cp.addComToModel(lblErrMsg, 2, true);// 因需要占两格
        // The yellow clear-warning button, when set, gets its own row below the error text.
        if (actionClearWarning != null) {
        	cp.newLine();
            JButton cmdClear = new ZCButton(actionClearWarning);
            cmdClear.setFocusPainted(false);
            cmdClear.setBackground(Color.yellow);
            cmdClear.setDefaultCapable(false);
            cmdClear.setMargin(cp.getComponentInsets());
            cp.addComToModel(cmdClear, true);
        } else {
        	cp.newLine(1);
        }

        if (actionReset != null) {
            JButton cmdReset = new ZCButton(actionReset);
            cmdReset.setBackground(Color.green);
            cmdReset.setFocusPainted(false);
            cmdReset.setDefaultCapable(false);
            cp.addComToModel(cmdReset, 2, true);
            cp.newLine();
        }
        
        // The fire-alarm and finished buttons share one row: with both set they take 1 and 2
        // cells; alone, either takes 3.
        if (actionFireAlarm != null) {
        	JButton cmdReset = new ZCButton(actionFireAlarm);
        	cmdReset.setBackground(Color.RED);
        	cmdReset.setFocusPainted(false);
        	cmdReset.setDefaultCapable(false);
        	cp.addComToModel(cmdReset, (actionFinished != null) ? 1 : 3,true);
        }

        if (actionFinished != null) {
            JButton cmdFinish = new ZCButton(actionFinished);
            cmdFinish.setBackground(Color.yellow);
            cmdFinish.setFocusPainted(false);
            cmdFinish.setDefaultCapable(false);
            cp.addComToModel(cmdFinish, (actionFireAlarm != null) ? 2 : 3,true);
        }
        cp.newLine();

        // The last caption built, the error caption, sets the sizes. Example: a 60x18 caption
        // gives 120x18 for the wide fork and error labels and 60x18 for the four half labels; with
        // no captions, 80x20 gives 160x20 and 80x20.
        Dimension lblPrefSize = (lblCaption != null) ? lblCaption.getPreferredSize() : new Dimension(80, 20);
        lblPrefSize.width *= 2;
        final Dimension halfSize = new Dimension(lblPrefSize.width / 2, lblPrefSize.height);
        lblColumn.setPreferredSize(halfSize);
        lblLayer.setPreferredSize(halfSize);
        lblMode.setPreferredSize(halfSize);
        lblStatus.setPreferredSize(halfSize);
        lblColumn.setMinimumSize(halfSize);
        lblLayer.setMinimumSize(halfSize);
        lblMode.setMinimumSize(halfSize);
        lblStatus.setMinimumSize(halfSize);

        lblErrMsg.setPreferredSize(lblPrefSize);
        lblForkPos.setPreferredSize(lblPrefSize);
        lblErrMsg.setMinimumSize(lblPrefSize);
        lblForkPos.setMinimumSize(lblPrefSize);

        lblErrMsg.setBorder(underLineBorder);
        lblColumn.setBorder(underLineBorder);
        lblLayer.setBorder(underLineBorder);
        lblMode.setBorder(underLineBorder);
        lblStatus.setBorder(underLineBorder);
        lblForkPos.setBorder(underLineBorder);// lblForkPos占两格的空间。
        lblErrMsg.setForeground(Color.red);
        lblColumn.setHorizontalAlignment(SwingConstants.CENTER);
        lblMode.setHorizontalAlignment(SwingConstants.CENTER);
        lblLayer.setHorizontalAlignment(SwingConstants.CENTER);
        lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
        lblForkPos.setHorizontalAlignment(SwingConstants.CENTER);

        // The grid panel is made transparent to match this component's own setOpaque(false).
        cp.getSubPane().setOpaque(false);
        this.add(cp.getSubPane());
    }

    //同时设置自身及子组件的透明度
    public void setOpache(boolean b) {
        super.setOpaque(b);
        Component[] children = this.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JComponent) {
                ((JComponent) children[i]).setOpaque(b);
            }
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        notifyStackerPropertyChanged((Stacker) e.getSource(), e.getPropertyName(), e.getNewValue());
    }

    /**
     * 根据堆垛机属性的变化更新显示。
     */
    private void notifyStackerPropertyChanged(Stacker device, String property, Object newValue) {
        // Names are compared by reference, so the firing code must pass the identical string
        // constants; literals are interned, which makes them match.
        if ("column" == property) {
            // A negative column or layer is shown as blank text.
            lblColumn.setText((((Number) newValue).intValue() < 0) ? "" : newValue.toString());
        } else if ("layer" == property) {
            lblLayer.setText((((Number) newValue).intValue() < 0) ? "" : newValue.toString());
        } else if ("mode" == property) {
            // A value with no painter is shown through toString in the label's current colour.
            StatusPainter sp = getStatusPainter(newValue);
            if (sp != null) {
                lblMode.setForeground(sp.paintColor);
                lblMode.setText(sp.text);
            } else {
                lblMode.setText(newValue.toString());
            }
        } else if ("status" == property) {
            StatusPainter sp = getStatusPainter(newValue);
            if (sp != null) {
                lblStatus.setForeground(sp.paintColor);
                lblStatus.setText(sp.text);
            } else {
                lblStatus.setText(newValue.toString());
            }
        } else if ("errorMsg" == property) {
            // A null message shows a single space. The fire-alarm action is enabled only while the
            // message contains "烟".
            String msg = (newValue == null) ? " " : newValue.toString();
            lblErrMsg.setText(msg);
            if (actionFireAlarm != null) actionFireAlarm.setEnabled(msg != null && msg.indexOf("烟") >= 0);
        } else if ("forkPos" == property) {
            StatusPainter sp = getStatusPainter(newValue);
            if (sp != null) {
                lblForkPos.setForeground(sp.paintColor);
                lblForkPos.setText(sp.text);
            } else {
                lblForkPos.setText(newValue.toString());
            }
        } else if ("direction" == property) {
            // The direction Boolean selects the arrow icon on the column label; null removes it.
            Boolean v = (Boolean) newValue;
            lblColumn.setIcon((v == null) ? null : getIcon(v.booleanValue() ? "forward" : "backward"));
        } else if ("yDirection" == property) {
            Boolean v = (Boolean) newValue;
            lblLayer.setIcon((v == null) ? null : getIcon(v.booleanValue() ? "up" : "down"));
        } else if ("zDirection" == property) {
            // Only the low four bits count. 1 and 2 put the fork_right or fork_left icon after the
            // text; 4 and 8 put fork_left or fork_right before it; 0 clears the icon; any other
            // value leaves the label unchanged.
            int v = ((Number) newValue).byteValue() & 0x0F;
            switch (v) {
            case 0:
                lblForkPos.setIcon(null);
                break;
            case 1:
            case 2:
                lblForkPos.setHorizontalTextPosition(SwingConstants.LEADING);
                lblForkPos.setIcon(getIcon((v == 1) ? "fork_right" : "fork_left"));
                break;
            case 4:
            case 8:
                lblForkPos.setHorizontalTextPosition(SwingConstants.TRAILING);
                lblForkPos.setIcon(getIcon((v == 4) ? "fork_left" : "fork_right"));
                break;
            }
        }
    }

    private StatusPainter getStatusPainter(Object status) {
        return (StatusPainter) statusPainters.get(status);
    }

    /**
     * Icons are looked up by name from the UIManager defaults, so they must be registered there
     * first.
     */
    private Icon getIcon(String name) {
        return UIManager.getIcon(name);
    }

    /**
     * this method should be invoked in the event thread.
     */
    private void showSignalMessage(Component trigger, int x, int y) {
        // Request 99/31 with the device ID; on failure no popup is shown.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 31, device.getID());
        if (!ofs.isSuccess()) return;

        long signalValue = (Long) ofs.getReturnedValue();

        Element signalMap = this.signalMap;
        List<Element> bitElements = new ArrayList<Element>();
        signalMap.storeChildren("bit", bitElements);

        int n = bitElements.size();
        // Bits are laid out column-major, 7 rows per column. Example: 10 bits give ceil(10/7) = 2
        // columns; row 0 holds bits 0 and 7, and row 3 holds bit 3, then stops at index 10.
        int columnCount = (int) Math.ceil(n / 7d);

        StringBuffer html = new StringBuffer("<html><table border=0>");
        html.append("<caption style=\"color:blue;text-decoration:underline;\">").append(device.getID()).append("上各开关信号");
        for (int row = 0; row < 7; row++) {
            html.append("<tr>");
            for (int c = 0; c < columnCount; c++) {
                html.append("<td>");
                int i = c * 7 + row;
                if (i >= n) break;
                Element e = bitElements.get(i);
                String name = e.getAttributeValue("name");
                if (name.length() == 0) {
                    html.append("&nbsp;");
                } else {
                    int index = Integer.parseInt(e.getAttributeValue("index"));
                    long bitOnValue = 1L << index;// 之所以不用(1<<index)是为了防止int(32bit)不够用
                    // For index 63, 1L << 63 is negative, so the AND is never greater than zero;
                    // the bit is then on exactly when signalValue is negative, since its sign bit
                    // is set.
                    boolean on = (bitOnValue & signalValue) > 0 || (bitOnValue < 0 && signalValue < 0);
                    if (on) {
                        html.append("<font color=green>●</font>");
                    } else {
                        html.append("<font color=gray>○</font>");
                    }
                    html.append(name);
                }
            }
        }

        // The popup is anchored to the clicked label, one pixel from the click point.
        JPopupMenu msgPop = new JPopupMenu();
        msgPop.add(new JLabel(html.toString()));
        msgPop.show(trigger, x + 1, y + 1);
    }
}
