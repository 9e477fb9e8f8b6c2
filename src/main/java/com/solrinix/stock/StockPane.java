package com.solrinix.stock;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import com.solrinix.client.SecureAccesser;
import com.solrinix.graphics.DeviceDblClickHandler;
import com.solrinix.graphics.DoublePoint;
import com.solrinix.graphics.ShapeMaker;
import com.solrinix.graphics.line.ShapePane;
import com.solrinix.xml.Element;

/**
 * The drawing of the stock and its devices, configured from the client stock XML.
 * <p>
 * Every child of the root whose tag names a device class of this package (stacker: Stacker, agv:
 * Agv, chain: Chain, ...) is a device: one instance per "id", in the order of the XML. A device
 * with "bounds" ("x,y,width,height") is drawn there, labelled by its "name" (else its id). A
 * "line" child with "bounds" is drawn as a row of its "column" children (labelled by showName or
 * name) with the line number "no". The root's "debug"="true" is the debug mode.
 */
public class StockPane extends ShapePane {
    private static final String DEVICE_PACKAGE = "com.solrinix.stock.";
    private static final long TIP_LIFE = 1000L;

    /** Gives the tool tip of a device figure. */
    public DetailMessageFetch messageFetch;
    private boolean debug;
    private DeviceDblClickHandler doubleClickHandler;
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private DeviceMaker tipMaker;
    private String tipText;
    private long tipTime;

    public StockPane() {
        setOpaque(false);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (doubleClickHandler != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    int i = indexAt(e.getPoint());
                    if (i >= 0) {
                        doubleClickHandler.doubleClick(getShapeMaker(i), e.getPoint());
                    }
                }
            }
        });
    }

    /**
     * Builds the drawing from the root element and returns the devices (each once).
     *
     * @throws IllegalArgumentException a device without id, bad bounds
     */
    public Device[] configureFromElement(Element root) throws Exception {
        removeAllShapeMakers();
        devices.clear();
        debug = "true".equals(root.getAttributeValue("debug"));
        Rectangle all = new Rectangle();
        for (Iterator it = root.getChildren(); it.hasNext();) {
            Element e = (Element) it.next();
            Rectangle bounds = parseBounds(e);
            if ("line".equals(e.getTagName())) {
                if (bounds != null) {
                    addShapeMaker(new LineMaker(e, bounds));
                }
                continue;
            }
            Class<? extends Device> c = deviceClass(e);
            if (c == null) {
                continue;
            }
            String id = e.getAttributeValue("id");
            if (id == null || id.length() == 0) {
                throw new IllegalArgumentException("<" + e.getTagName() + ">: 设备没有 id");
            }
            Device device = devices.get(id);
            if (device == null) {
                Constructor<? extends Device> k = c.getConstructor(String.class);
                device = k.newInstance(id);
                devices.put(id, device);
            }
            if (bounds != null) {
                addShapeMaker(new DeviceMaker(device, bounds, e.getAttributeValue("name")));
            }
        }
        for (int i = 0; i < getShapeMakerCnt(); i++) {
            all = all.union(getShapeMaker(i).getRange());
        }
        setPreferredSize(new Dimension(all.x + all.width + 10, all.y + all.height + 10));
        return devices.values().toArray(new Device[devices.size()]);
    }

    /** The device class the element stands for, null when it stands for none. */
    private static Class<? extends Device> deviceClass(Element e) {
        String tag = e.getTagName();
        if (tag == null || tag.length() == 0 || !Character.isLetter(tag.charAt(0))) {
            return null;
        }
        Class<?> c;
        try {
            c = Class.forName(DEVICE_PACKAGE + Character.toUpperCase(tag.charAt(0)) + tag.substring(1));
        } catch (ClassNotFoundException ex) {
            return null;
        }
        if (!Device.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) {
            return null;
        }
        return c.asSubclass(Device.class);
    }

    private static Rectangle parseBounds(Element e) {
        String s = e.getAttributeValue("bounds");
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        String[] a = s.split(",");
        if (a.length != 4) {
            throw new IllegalArgumentException("<" + e.getTagName() + "> bounds=\"" + s + "\": 应为 x,y,宽,高");
        }
        return new Rectangle(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()),
                Integer.parseInt(a[2].trim()), Integer.parseInt(a[3].trim()));
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDoubleClickHandler(DeviceDblClickHandler handler) {
        this.doubleClickHandler = handler;
    }

    /** The device of the id, null when the drawing has none. */
    public Device getDeviceInstance(String id) {
        return devices.get(id);
    }

    /**
     * The tool tip of a device figure comes from messageFetch (asked again after a second), the
     * others' from their figure.
     */
    public String getToolTipText(MouseEvent e) {
        int i = indexAt(e.getPoint());
        ShapeMaker sm = i >= 0 ? getShapeMaker(i) : null;
        if (sm instanceof DeviceMaker && messageFetch != null) {
            long now = System.currentTimeMillis();
            if (sm != tipMaker || now - tipTime > TIP_LIFE) {
                tipMaker = (DeviceMaker) sm;
                tipText = messageFetch.getHTMLFormattedMessageFor(tipMaker);
                // Swing renders a tool tip as HTML only when it starts with <html>
                if (tipText != null && !tipText.regionMatches(true, 0, "<html>", 0, 6)) {
                    tipText = "<html>" + tipText;
                }
                tipTime = now;
            }
            return tipText;
        }
        return super.getToolTipText(e);
    }

    /**
     * The URL of an image named in the stock XML: a URL as such, else a class path resource,
     * else a path relative to the server's address, else a file. Null for no name.
     */
    public static URL getImageURL(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        name = name.trim();
        try {
            if (name.indexOf(':') > 1) {
                return new URL(name);
            }
        } catch (MalformedURLException e) {
            // not a URL: looked up below
        }
        URL url = StockPane.class.getResource(name.startsWith("/") ? name : "/" + name);
        if (url != null) {
            return url;
        }
        try {
            String server = SecureAccesser.getServerURL();
            if (server != null) {
                return new URL(new URL(server), name);
            }
            return new File(name).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** A line of the stock: a row of its columns. */
    static class LineMaker extends ShapeMaker {
        private final String no;
        private final List<String> columns = new ArrayList<String>();

        LineMaker(Element line, Rectangle bounds) {
            no = line.getAttributeValue("no");
            for (Iterator it = line.getChildren("column"); it.hasNext();) {
                Element c = (Element) it.next();
                String label = c.getAttributeValue("showName");
                columns.add(label != null ? label : c.getAttributeValue("name"));
            }
            setRange(bounds);
            setMovable(false);
        }

        public Shape makeShape(DoublePoint[] points) {
            return new Rectangle((int) points[0].x, (int) points[0].y,
                    (int) (points[1].x - points[0].x), (int) (points[1].y - points[0].y));
        }

        public void paint(Graphics2D g) {
            super.paint(g);
            Rectangle r = range;
            FontMetrics fm = g.getFontMetrics();
            int n = columns.size();
            for (int i = 0; i < n; i++) {
                int x = r.x + r.width * i / n;
                int w = r.x + r.width * (i + 1) / n - x;
                if (i > 0) {
                    g.drawLine(x, r.y, x, r.y + r.height);
                }
                String s = columns.get(i);
                if (s != null) {
                    g.drawString(s, x + (w - fm.stringWidth(s)) / 2, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
                }
            }
            if (no != null) {
                g.drawString(no, r.x - fm.stringWidth(no) - 2, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
            }
        }

        public String getToolTipText(Point p) {
            return no;
        }
    }
}
