package com.solrinix.swing;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of {@link ComboItem}s that shows the labels and answers the id of the selected item.
 */
public class ZCComboBox extends JComboBox {

    public ZCComboBox(Vector items) {
        super(items);
        setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, labelOf(value), index, isSelected, cellHasFocus);
            }
        });
    }

    /**
     * The id of the selected ComboItem (or the selected value itself when it is no ComboItem).
     */
    public Object getSelectedItem() {
        Object o = super.getSelectedItem();
        return o instanceof ComboItem ? ((ComboItem) o).getId() : o;
    }

    /** The current value painted by the UI is the id, so it is shown by its item's label. */
    private Object labelOf(Object value) {
        if (value instanceof ComboItem || value == null) {
            return value;
        }
        for (int i = 0; i < getItemCount(); i++) {
            Object o = getItemAt(i);
            if (o instanceof ComboItem && value.equals(((ComboItem) o).getId())) {
                return o;
            }
        }
        return value;
    }
}
