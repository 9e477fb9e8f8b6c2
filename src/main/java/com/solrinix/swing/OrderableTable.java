package com.solrinix.swing;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose rows are ordered by a click on a column header. The rows of the model itself are
 * reordered, so a row index of the table is always the row index of the model. A second click
 * on the same column reverses the order.
 */
public class OrderableTable extends JTable {
    private boolean orderable = true;
    private int visibleRowCount = -1;
    private int sortedColumn = -1;
    private boolean ascending;

    public OrderableTable(TableModel model) {
        super(model);
        getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (!orderable || e.getClickCount() != 1) {
                    return;
                }
                int viewColumn = getTableHeader().columnAtPoint(e.getPoint());
                if (viewColumn >= 0) {
                    sortColumnOnModel(convertColumnIndexToModel(viewColumn));
                }
            }
        });
    }

    public void setOrderable(boolean orderable) {
        this.orderable = orderable;
    }

    /**
     * Orders the rows of the model by the given model column: ascending, or descending when the
     * column was the last one ordered ascending. Only a DefaultTableModel can be reordered.
     */
    public void sortColumnOnModel(final int column) {
        if (!(getModel() instanceof DefaultTableModel)) {
            return;
        }
        endCellEditing();
        ascending = !(sortedColumn == column && ascending);
        sortedColumn = column;
        DefaultTableModel model = (DefaultTableModel) getModel();
        Vector rows = model.getDataVector();
        final int sign = ascending ? 1 : -1;
        Collections.sort(rows, new Comparator() {
            public int compare(Object r1, Object r2) {
                return sign * compareValues(((Vector) r1).get(column), ((Vector) r2).get(column));
            }
        });
        clearSelection();
        model.fireTableDataChanged();
    }

    /** Nulls first; values of one comparable class by their order; others by their text. */
    static int compareValues(Object v1, Object v2) {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
            return ((Comparable) v1).compareTo(v2);
        }
        if (v1 instanceof Number && v2 instanceof Number) {
            return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
        }
        return v1.toString().compareTo(v2.toString());
    }

    /** The scroll pane shows this many rows, and all the columns. */
    public void setVisibleRowCount(int rowCount) {
        this.visibleRowCount = rowCount;
        revalidate();
    }

    public Dimension getPreferredScrollableViewportSize() {
        Dimension d = super.getPreferredScrollableViewportSize();
        if (visibleRowCount > 0) {
            d = new Dimension(getPreferredSize().width, visibleRowCount * getRowHeight());
        }
        return d;
    }

    /** Preferred widths of the first columns, in pixels. */
    public void setColumnWidth(int[] widths) {
        TableColumnModel cm = getColumnModel();
        for (int i = 0; i < widths.length && i < cm.getColumnCount(); i++) {
            cm.getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    public void setColWidth(int[] widths) {
        setColumnWidth(widths);
    }

    /** Ends an edit in progress, keeping the value typed (or dropping it when it is invalid). */
    public void endCellEditing() {
        if (isEditing() && !getCellEditor().stopCellEditing()) {
            getCellEditor().cancelCellEditing();
        }
    }
}
