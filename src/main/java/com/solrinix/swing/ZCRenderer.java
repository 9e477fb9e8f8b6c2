package com.solrinix.swing;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.DefaultListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows coded values by their labels, in tables and in lists. Either a value list with the labels
 * at the same index (a value not listed shows as itself), or a pair of texts for a true and a
 * false value.
 */
public class ZCRenderer extends DefaultTableCellRenderer implements ListCellRenderer {
    private final Object[] values;
    private final Object[] labels;
    private final String trueText;
    private final String falseText;
    private final DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();

    public ZCRenderer(Object[] values, Object[] labels) {
        this.values = values;
        this.labels = labels;
        this.trueText = null;
        this.falseText = null;
    }

    public ZCRenderer(String trueText, String falseText) {
        this.values = null;
        this.labels = null;
        this.trueText = trueText;
        this.falseText = falseText;
    }

    private Object getLabel(Object value) {
        if (values == null) {
            return isTrue(value) ? trueText : falseText;
        }
        for (int i = 0; i < values.length && i < labels.length; i++) {
            if (values[i] == null ? value == null : values[i].equals(value)) {
                return labels[i];
            }
        }
        return value;
    }

    /** TRUE, "true", and numbers or numeric texts other than 0 count as true. */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    protected void setValue(Object value) {
        Object label = getLabel(value);
        setText(label == null ? "" : label.toString());
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        JLabel c = (JLabel) listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        Object label = getLabel(value);
        c.setText(label == null ? "" : label.toString());
        return c;
    }
}
