/*
 * Binds one Device to a drawn figure. The constructor sets the figure's range and subscribes to
 * the device, so every property event ends in repaint. paint then reads the device's current
 * messages and online flag to choose the fill, lets ShapeMaker draw the outline, and centres the
 * label on top.
 */
package com.solrinix.stock;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.solrinix.graphics.DoublePoint;
import com.solrinix.graphics.ShapeMaker;

/**
 * The figure of a device: a box in the device's bounds, red while the device reports an error,
 * orange while it warns, grey while it is not connected, green otherwise, with its label. It repaints at each change of the
 * device.
 */
public class DeviceMaker extends ShapeMaker implements PropertyChangeListener {
    static final Color NORMAL = new Color(0x99, 0xdd, 0x99);
    static final Color WARNING = Color.orange;
    static final Color ERROR = Color.red;
    static final Color OFFLINE = Color.lightGray;

    private final Device device;
    private final String label;

    public DeviceMaker(Device device, Rectangle bounds, String label) {
        this.device = device;
        // With no label given, the figure shows the device id.
        this.label = label != null ? label : device.getID();
        setRange(bounds);
        device.addPropertyChangeListener(this);
    }

    /** The device id. */
    public String getName() {
        return device.getID();
    }

    public Device getDevice() {
        return device;
    }

    public Shape makeShape(DoublePoint[] points) {
        // Width and height are the differences between the two points, so the second point must
        // lie right of and below the first for a non-empty box.
        return new Rectangle2D.Double(points[0].x, points[0].y, points[1].x - points[0].x, points[1].y - points[0].y);
    }

    Color getStateColor() {
        // Error takes precedence over warning, and warning over the online state. An empty string
        // counts as no message: errorMsg "" with warningMsg "jam" gives orange.
        if (device.getErrorMsg() != null && device.getErrorMsg().length() > 0) {
            return ERROR;
        }
        if (device.getWarningMsg() != null && device.getWarningMsg().length() > 0) {
            return WARNING;
        }
        return device.isOnline() ? NORMAL : OFFLINE;
    }

    public void paint(Graphics2D g) {
        Rectangle r = range;
        // The caller's colour and stroke are saved here and restored below, so other figures are
        // not painted in this state colour or stroke.
        Color fg = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setColor(getStateColor());
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(fg);
        if (isSelected()) {
            g.setStroke(new BasicStroke(2f));
        }
        super.paint(g);
        g.setStroke(oldStroke);
        FontMetrics fm = g.getFontMetrics();
        // Centres the text. The baseline at (height + ascent - descent) / 2 puts the glyphs in the
        // middle: height 40, ascent 12 and descent 3 give r.y + 24.
        g.drawString(label, r.x + (r.width - fm.stringWidth(label)) / 2,
                r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
    }

    public String getToolTipText(Point p) {
        return label;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        repaint();
    }
}
