package com.solrinix.graphics.line;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import com.solrinix.graphics.ShapeMaker;

/**
 * A pane drawing figures (ShapeMakers) in their order. A press selects the figure under the
 * pointer (the topmost), a click and a double click go to it, the popup trigger shows its context
 * menu and the tool tip is its text at the pointer. With mouse motion enabled a movable figure
 * can be dragged.
 */
public class ShapePane extends JPanel {
    private final List<ShapeMaker> shapeMakers = new ArrayList<ShapeMaker>();
    private int selectedIndex = -1;
    private boolean mouseMotionEnabled;

    public ShapePane() {
        super(null);
        ToolTipManager.sharedInstance().registerComponent(this);
        MouseAdapter ma = new MouseAdapter() {
            private Point dragFrom;

            public void mousePressed(MouseEvent e) {
                int i = indexAt(e.getPoint());
                setSelectedShape(i, e.getX());
                dragFrom = i >= 0 && mouseMotionEnabled && getShapeMaker(i).isMovable() ? e.getPoint() : null;
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                dragFrom = null;
                showPopup(e);
            }

            public void mouseDragged(MouseEvent e) {
                ShapeMaker sm = getSelectedShape();
                if (dragFrom != null && sm != null) {
                    Rectangle r = sm.getRange();
                    repaint(r);
                    r.translate(e.getX() - dragFrom.x, e.getY() - dragFrom.y);
                    dragFrom = e.getPoint();
                    repaint(r);
                }
            }

            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                int i = indexAt(e.getPoint());
                if (i < 0) {
                    return;
                }
                ShapeMaker sm = getShapeMaker(i);
                if (e.getClickCount() == 2) {
                    sm.doubleClick(e.getPoint());
                } else if (e.getClickCount() == 1) {
                    sm.click(e.getPoint());
                }
            }

            private void showPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int i = indexAt(e.getPoint());
                JPopupMenu menu = i >= 0 ? getShapeMaker(i).getContextMenu(e.getPoint()) : null;
                if (menu != null) {
                    menu.show(ShapePane.this, e.getX(), e.getY());
                }
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    public void setMouseMotionEnabled(boolean enabled) {
        this.mouseMotionEnabled = enabled;
    }

    /** Adds the figure on top; this pane becomes its owner. */
    public void addShapeMaker(ShapeMaker sm) {
        sm.setOwner(this);
        shapeMakers.add(sm);
    }

    public void removeAllShapeMakers() {
        shapeMakers.clear();
        selectedIndex = -1;
    }

    public ShapeMaker getShapeMaker(int index) {
        return shapeMakers.get(index);
    }

    public int getShapeMakerCnt() {
        return shapeMakers.size();
    }

    /** The index of the topmost figure containing the point, -1 when none does. */
    protected int indexAt(Point p) {
        for (int i = shapeMakers.size() - 1; i >= 0; i--) {
            if (shapeMakers.get(i).contains(p)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the figure of the index (-1: none), x being the pointer's x. Returns false when the
     * selection stays the same.
     */
    protected boolean setSelectedShape(int index, int x) {
        if (index == selectedIndex) {
            return false;
        }
        if (selectedIndex >= 0 && selectedIndex < shapeMakers.size()) {
            shapeMakers.get(selectedIndex).setSelected(false);
        }
        selectedIndex = index;
        if (index >= 0) {
            shapeMakers.get(index).setSelected(true);
        }
        return true;
    }

    public ShapeMaker getSelectedShape() {
        return selectedIndex >= 0 && selectedIndex < shapeMakers.size() ? shapeMakers.get(selectedIndex) : null;
    }

    public String getToolTipText(MouseEvent e) {
        int i = indexAt(e.getPoint());
        return i >= 0 ? getShapeMaker(i).getToolTipText(e.getPoint()) : null;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (int i = 0; i < shapeMakers.size(); i++) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getForeground());
                g2.setFont(getFont());
                shapeMakers.get(i).paint(g2);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * The screen location for a window (or popup) c to show at the point p of owner, moved so
     * that c stays on owner's screen.
     */
    public static Point getLocationRelativeTo(Component c, Component owner, Point p) {
        Point loc = new Point(p);
        if (owner == null || !owner.isShowing()) {
            return loc;
        }
        SwingUtilities.convertPointToScreen(loc, owner);
        GraphicsConfiguration gc = owner.getGraphicsConfiguration();
        if (gc != null) {
            Rectangle screen = gc.getBounds();
            Dimension size = c.getSize().width > 0 ? c.getSize() : c.getPreferredSize();
            loc.x = Math.max(screen.x, Math.min(loc.x, screen.x + screen.width - size.width));
            loc.y = Math.max(screen.y, Math.min(loc.y, screen.y + screen.height - size.height));
        }
        return loc;
    }
}
