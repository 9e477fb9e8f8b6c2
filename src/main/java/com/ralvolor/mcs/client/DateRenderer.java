package com.ralvolor.mcs.client;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * 表格单元格的日期渲染器，以默认日期格式显示 {@link Date} 值。
 */
public class DateRenderer extends DefaultTableCellRenderer {
    /**
     * Date-only format in the default locale and style, created on the first Date value; the time
     * of day is not shown.
     */
    DateFormat formatter;

    /**
     * Sets the <code>String</code> object for the cell being rendered to
     * <code>value</code>.
     * 
     * @param value
     *            the string value for this cell; if value is
     *            <code>null</code> it sets the text value to an empty string
     * @see JLabel#setText
     * 
     */
    public void setValue(Object value) {
        // Non-Date values show their toString text, and null shows as empty.
        if (!(value instanceof Date)) {
            setText((value == null) ? "" : value.toString());
            return;
        }
        if (formatter == null) {
            formatter = DateFormat.getDateInstance();
        }
        setText(formatter.format(value));
    }
}
