package com.solrinix.graphics;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A figure of a drawing pane: it paints itself in its range, is selected by a click, and may offer
 * a tool tip and a context menu at a point.
 */
public abstract class ShapeMaker {
    /** The area of the figure in its owner. */
    protected Rectangle range = new Rectangle();
    private boolean movable = true;
    private boolean selected;
    private JComponent owner;

    /** The outline through the given points (the corners of the range by default paint). */
    public abstract Shape makeShape(DoublePoint[] points);

    /** Draws the outline of the range. */
    public void paint(Graphics2D g) {
        Shape s = makeShape(new DoublePoint[]{new DoublePoint(range.x, range.y),
                new DoublePoint(range.getMaxX(), range.getMaxY())});
        if (s != null) {
            g.draw(s);
        }
    }

    public Rectangle getRange() {
        return range;
    }

    public void setRange(Rectangle range) {
        this.range = new Rectangle(range);
    }

    public boolean contains(Point p) {
        return range.contains(p);
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isMovable() {
        return movable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            repaint();
        }
    }

    /** Repaints the range in the owner. */
    public void repaint() {
        if (owner != null) {
            owner.repaint(range.x - 1, range.y - 1, range.width + 2, range.height + 2);
        }
    }

    /** A click on the figure selects it. */
    public void click(Point p) {
        setSelected(true);
    }

    public void doubleClick(Point p) {
    }

    /** The menu for a right click at the point; none here. */
    public JPopupMenu getContextMenu(Point p) {
        return null;
    }

    public String getToolTipText(Point p) {
        return null;
    }

    public void setOwner(JComponent owner) {
        this.owner = owner;
    }

    public JComponent getOwner() {
        return owner;
    }
}
