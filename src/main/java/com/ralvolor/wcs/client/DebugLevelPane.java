/*
 * Shows a two-column table of device or system codes and their debug levels, filled from the
 * caller's row vector; only the level column is editable, as integers. Save sends the model's
 * whole data vector through JkPlatform.commitRequest with code 7 and returns whether
 * SecureAccesser judges the reply a success.
 */
package com.ralvolor.wcs.client;

import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;

/**
 * 调度模块调试等级设置的界面
 */

public class DebugLevelPane extends EditPaneRoot {

    RWTableModel tm = new RWTableModel(
        new Object[]{"设备/系统代号", "调试级别"}, 2);

    OrderableTable table = new OrderableTable(tm);


    public DebugLevelPane(Vector tblMess) {
        super();
        tm.setDataVector(tblMess);
        table.sortColumnOnModel(0);

        tm.setCellEditable(1, true);
        tm.setColumnClass(1, Integer.class);
        // Shows at least 5 and at most 15 rows: 3 rows give 5, 8 give 8, and 20 give 15 with the
        // rest reached by scrolling.
        table.setVisibleRowCount(Math.min(15, Math.max(5, tm.getRowCount())));
    }

    @Override
    public boolean save(AbstractButton doingCmd) {
        return SecureAccesser.isSuccess(
            JkPlatform.commitRequest(7, getNewData()), this);
    }

    @Override
    protected JPanel jbInit(AbstractButton doingCmd) {
        JPanel ret = new JPanel(new BorderLayout());
        Border raisedbev = BorderFactory.createRaisedBevelBorder();
        ret.setBorder(raisedbev);

        JLabel lb = new JLabel("提示：“调试级别”的数值越大，调试输出内容越丰富");
        ret.add(lb, BorderLayout.NORTH);

        ret.add(new JScrollPane(table));

        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setFont(table.getFont().deriveFont((float) 14));
        int height = table.getPreferredSize().height;
        // Keeps the table at least 50 pixels high even when it has few or no rows.
        if (height < 50)  //表格的最小高度
            table.setPreferredSize(new Dimension(
                table.getPreferredSize().width, height = 50));

        return ret;
    }

    @Override
    protected Object getNewData() {
        // Cell editing is ended before the vector is read, so an edit that is still open is
        // handled first.
        table.endCellEditing();
        return tm.getDataVector();
    }

}
