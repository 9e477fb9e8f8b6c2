/*
 * Adds a program-wide search key for tables: a key dispatcher on the focus manager catches the
 * chosen keystroke, finds the table holding focus, and asks for a text with the last one as
 * default. It then selects the next cell whose text contains that text, ignoring case. Cells are
 * scanned row by row in wrap-around order, starting after the selected cell.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A key that searches the focused table for a text: the next cell after the selected one whose
 * text contains it (ignoring case) is selected; the search wraps round at the end.
 */
public class TableCellSearch implements KeyEventDispatcher {
    private static TableCellSearch installed;
    private final KeyStroke keyStroke;
    private String lastText;

    private TableCellSearch(KeyStroke keyStroke) {
        this.keyStroke = keyStroke;
    }

    /** Installs the search on the given key for every table of the program. */
    public static synchronized void installActionMap(KeyStroke keyStroke) {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Only one dispatcher is active; installing again replaces the previous key.
        if (installed != null) {
            kfm.removeKeyEventDispatcher(installed);
        }
        installed = new TableCellSearch(keyStroke);
        kfm.addKeyEventDispatcher(installed);
    }

    public boolean dispatchKeyEvent(KeyEvent e) {
        if (!keyStroke.equals(KeyStroke.getKeyStrokeForEvent(e))) {
            return false;
        }
        Component focused = e.getComponent();
        JTable table = focused instanceof JTable ? (JTable) focused
                : (JTable) SwingUtilities.getAncestorOfClass(JTable.class, focused);
        if (table == null) {
            // Outside a table the key passes on to normal handling.
            return false;
        }
        String text = (String) JOptionPane.showInputDialog(table, "查找内容", "查找",
                JOptionPane.QUESTION_MESSAGE, null, null, lastText);
        if (text != null && text.length() > 0) {
            lastText = text;
            if (!search(table, text)) {
                JOptionPane.showMessageDialog(table, "未找到 " + text);
            }
        }
        // The keystroke is consumed even when the dialog is cancelled, so it reaches no other
        // component.
        return true;
    }

    static boolean search(JTable table, String text) {
        int rows = table.getRowCount();
        int cols = table.getColumnCount();
        if (rows == 0 || cols == 0) {
            return false;
        }
        String wanted = text.toLowerCase();
        // Cells are numbered row * cols + col; scanning starts one past the selected cell, or at
        // cell 0 when nothing is selected (row -1 becomes 0, column -1 stays -1). Example: 4
        // columns, selected (1,2) gives start 7, cell (1,3).
        int start = Math.max(table.getSelectedRow(), 0) * cols + Math.max(table.getSelectedColumn(), -1) + 1;
        for (int k = 0; k < rows * cols; k++) {
            int i = (start + k) % (rows * cols);
            Object v = table.getValueAt(i / cols, i % cols);
            if (v != null && v.toString().toLowerCase().contains(wanted)) {
                table.changeSelection(i / cols, i % cols, false, false);
                return true;
            }
        }
        return false;
    }
}
