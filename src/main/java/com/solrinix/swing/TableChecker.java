package com.solrinix.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps components (the buttons acting on selected rows) enabled only while the table has a
 * selected row.
 */
public class TableChecker {
    private TableChecker() {
    }

    public static void bindTable(final JTable table, final Component[] components) {
        ListSelectionListener l = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean selected = table.getSelectedRowCount() > 0;
                for (int i = 0; i < components.length; i++) {
                    components[i].setEnabled(selected);
                }
            }
        };
        table.getSelectionModel().addListSelectionListener(l);
        l.valueChanged(null);
    }
}
