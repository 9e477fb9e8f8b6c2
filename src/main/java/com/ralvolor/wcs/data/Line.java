package com.ralvolor.wcs.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import com.solrinix.xml.Element;

/**
 * A line (area) of the stock XML as the instruction form offers it: its devices (the column
 * elements, in order) with the addresses of each.
 */
public class Line {
    private final String no;
    private String devices;
    private String point;
    private final Map<String, Vector<String>> column = new LinkedHashMap<String, Vector<String>>();

    public Line(String no) {
        this.no = no;
    }

    public String getNo() {
        return no;
    }

    /** The ids of the devices of the line, as the includeDevices attribute lists them. */
    public void setDevices(String devices) {
        this.devices = devices;
    }

    /** The addresses of the line, comma separated (the point attribute). */
    public void setPoint(String point) {
        this.point = point;
    }

    public String getPoint() {
        return point;
    }

    /**
     * Takes the column children of the line element: each device name with its addresses, the
     * column's own point list or else the line's.
     */
    public void setColumn(Element line) {
        column.clear();
        for (Iterator it = line.getChildren("column"); it.hasNext();) {
            Element e = (Element) it.next();
            String points = e.getAttributeValue("point");
            if (points == null) {
                points = point;
            }
            Vector<String> addresses = new Vector<String>();
            if (points != null && points.length() > 0) {
                String[] a = points.split(",");
                for (int i = 0; i < a.length; i++) {
                    addresses.add(a[i].trim());
                }
            }
            column.put(e.getAttributeValue("name"), addresses);
        }
    }

    /** Device name to its addresses, in the order of the XML. */
    public Map<String, Vector<String>> getColumn() {
        return column;
    }

    public String toString() {
        return no;
    }
}
