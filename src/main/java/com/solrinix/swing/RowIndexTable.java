/*
 * Shows row numbers, counting from 1, beside an orderable table placed in a scroll pane. A list
 * whose size tracks the table model's row count serves as the scroll pane's row header. A model
 * listener tells that list to refresh after every table change. The header is attached only when
 * the table is the viewport's view.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * An orderable table that shows the row numbers (from 1) beside its rows when in a scroll pane.
 */
public class RowIndexTable extends OrderableTable {
    private final JList rowHeader;

    public RowIndexTable(TableModel model) {
        super(model);
        final RowCountModel countModel = new RowCountModel();
        rowHeader = new JList(countModel);
        rowHeader.setFocusable(false);
        rowHeader.setCellRenderer(new ListCellRenderer() {
            private final JLabel label = new JLabel();

            {
                label.setHorizontalAlignment(JLabel.CENTER);
                label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            }

            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                label.setText(String.valueOf(value));
                label.setFont(getFont());
                return label;
            }
        });
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                countModel.changed();
            }
        });
    }

    protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();
        Container p = getParent();
        if (p instanceof JViewport && p.getParent() instanceof JScrollPane) {
            JScrollPane sp = (JScrollPane) p.getParent();
            // Only when this table is the scroll pane's main view, not a header or corner view.
            if (sp.getViewport() == p) {
                // A cell height equal to the table's row height keeps each number level with its
                // row; the width fits five digits plus a small margin.
                rowHeader.setFixedCellHeight(getRowHeight());
                rowHeader.setFixedCellWidth(getFontMetrics(getFont()).stringWidth("00000") + 6);
                sp.setRowHeaderView(rowHeader);
            }
        }
    }

    class RowCountModel extends AbstractListModel {
        /**
         * Last row count reported, kept so changed() can announce removal of the old range.
         */
        private int size;

        public int getSize() {
            return size = getModel().getRowCount();
        }

        public Object getElementAt(int index) {
            return Integer.valueOf(index + 1);
        }

        /**
         * Announces the whole old range as removed and the whole new one as added, e.g. 3 rows to
         * 5: remove 0..2, add 0..4; an empty range sends no event.
         */
        void changed() {
            int old = size;
            int now = getSize();
            if (old > 0) {
                fireIntervalRemoved(this, 0, old - 1);
            }
            if (now > 0) {
                fireIntervalAdded(this, 0, now - 1);
            }
        }
    }
}
