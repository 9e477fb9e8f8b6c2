package com.solrinix.swing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A table model whose cells are read-only unless their column is made editable, with per-column
 * value classes and removal of several rows at once.
 */
public class RWTableModel extends DefaultTableModel {
    private final Map<Integer, Boolean> editableColumns = new HashMap<Integer, Boolean>();
    private final Map<Integer, Class> columnClasses = new HashMap<Integer, Class>();

    public RWTableModel(Object[] columnNames, int rowCount) {
        super(columnNames, rowCount);
    }

    public RWTableModel(Vector columnNames, int rowCount) {
        super(columnNames, rowCount);
    }

    public RWTableModel(int rowCount, int columnCount) {
        super(rowCount, columnCount);
    }

    /**
     * Replaces the rows (a Vector of row Vectors), keeping the columns: only rows are inserted, so
     * a table keeps its column renderers and widths.
     */
    public void setDataVector(Vector dataVector) {
        setRowCount(0);
        for (Object row : dataVector) {
            addRow((Vector) row);
        }
    }

    public void setCellEditable(int column, boolean editable) {
        editableColumns.put(Integer.valueOf(column), Boolean.valueOf(editable));
    }

    public boolean isCellEditable(int row, int column) {
        return Boolean.TRUE.equals(editableColumns.get(Integer.valueOf(column)));
    }

    public void setColumnClass(int column, Class columnClass) {
        columnClasses.put(Integer.valueOf(column), columnClass);
    }

    public Class getColumnClass(int column) {
        Class c = columnClasses.get(Integer.valueOf(column));
        return c != null ? c : super.getColumnClass(column);
    }

    /** Removes the given rows, in any order. */
    public void removeRows(int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (i < sorted.length - 1 && sorted[i] == sorted[i + 1]) {
                continue;
            }
            removeRow(sorted[i]);
        }
    }
}
