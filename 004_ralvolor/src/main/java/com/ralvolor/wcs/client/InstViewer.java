/*
 * Shows warehouse instructions fetched from the server in a Swing table, refreshed on a
 * low-priority background thread while the component sits in a shown hierarchy. Ancestor events
 * start and stop that thread, and run() calls loadData every REFRESH_DELAY milliseconds unless the
 * busy flag is set. loadData turns each returned Instruction into one row and keeps the same list
 * in instructionsInTable, so a table row index is also the list index that the popup actions use.
 * Actions set busy while they read the selection and send requests, then clear it, which may
 * trigger a catch-up reload.
 */
package com.ralvolor.wcs.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * 指令查询和显示
 */
public class InstViewer extends JComponent implements Runnable, AncestorListener {
    /**
     * Column order is fixed here and loadData appends cell values in exactly this order, so adding
     * or moving a column means changing both places; the model starts with zero rows.
     */
    private final RWTableModel tableModel = new RWTableModel(new Object[]{"出入库口", "指令号", "任务号",
            "类型", "起始", "目的", "指令执行状态", "AGV执行步骤", "托盘号", "优先级", "数量",
            "agv编号", "agv任务号", "mes指令", "是否高度检测", "高度", "RFID编号", "任务机台",
            "等待时长", "说明"}, 0);
    private final OrderableTable table = new RowIndexTable(tableModel);
    /**
     * With the order above these lookups resolve to 6 and 7, the columns that get code-to-text
     * renderers below.
     */
    private final int indexStatus = tableModel.findColumn("指令执行状态");  //用于设置渲染器
    private final int indexAgvPhase = tableModel.findColumn("AGV执行步骤");

    /**
     * 表格中所存储的指令对象。由于操作时需要得到指令的实例，所以创建表格时例进行缓存。
     */
    private LinkedList instructionsInTable;
    private Thread refreshThread;
    /**
     * Volatile because it is written on the event thread and read by the refresh thread in run()
     * and loadData.
     */
    private transient volatile boolean busy; //主要用于暂定周期刷新

    /**
     * Used both as the sleep between refresh ticks and as the age after which data counts as
     * stale.
     */
    private final int REFRESH_DELAY = 5000; //表格刷新间隔

    /**
     * Created on the first configure menu and reused, so its checked state is reset each time the
     * menu is shown.
     */
    private JCheckBoxMenuItem mnAutoRefresh;    //刷新数据间隔配置

    /**
     * Static, so it applies to every viewer; while false every control item in the table context
     * menu is disabled, but the header configure menu stays available.
     */
    static boolean authorizedToCtrl = false;    //是否拥有控制的权限，若没有，仅能够查看
    private final Element stockRoot;    //仓储配置内容，用于提取相关的信息

    public InstViewer(Element stockRoot) {
        super.setLayout(new BorderLayout());

        this.stockRoot = stockRoot;

        //标记执行状态
        table.getColumnModel().getColumn(indexStatus).setCellRenderer(
                new ZCRenderer(
                        new Object[]{Instruction.READY, Instruction.BUSY, Instruction.FINISHED, Instruction.CHECKERR, Instruction.RFIDERR, Instruction.AGVERR},
                        new Object[]{"等待执行", "执行中", "完成", "高度检测失败", "RFID检测失败", "AGV执行失败"}));

        // Keys are strings, so a phase value is translated only when getAgvPhase returns a
        // matching string such as "15".
        table.getColumnModel().getColumn(indexAgvPhase).setCellRenderer(
                new ZCRenderer(
                        new Object[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "26", "30", "50", "51", "70", "255"},
                        new Object[]{"开始任务", "上报车号", "到达取货点", "下料请求打开通气", "取货完毕",
                                "下料完成关闭通气", "高度检测就绪", "RFID检测", "高度检测完毕", "上料完成请求关闭通气", "到达任务起点",
                                "12未定义", "到达送货点", "上料请求打开通气", "放货完毕", "任务完毕", "请求删除任务", "进入区域", "离开区域", "AGV手动", "任务删除确认"}));


        // Collects entrance names and display names in two parallel lists from every line/column
        // element of the stock configuration; a column without showName displays its name, e.g.
        // name "A1" with no showName shows "A1".
        List name = new ArrayList();
        List showName = new ArrayList();
        Iterator lines = stockRoot.getChildren("line");
        while (lines.hasNext()) {
            Element line = (Element) lines.next();
            Iterator columns = line.getChildren("column");
            while (columns.hasNext()) {
                Element column = (Element) columns.next();
                name.add(column.getAttributeValue("name"));
                showName.add(column.getAttributeValue("showName") == null ? column.getAttributeValue("name") : column.getAttributeValue("showName"));
            }
        }
        table.getColumnModel().getColumn(tableModel.findColumn("出入库口")).setCellRenderer(
                new ZCRenderer(name.toArray(), showName.toArray()));

        // Sorting stays off so a view row always equals a model row, which the
        // instructionsInTable.get(selectedRow) calls depend on.
        table.setOrderable(false);
        // Columns 1 and 8 are the instruction number and the pallet number under the column order
        // above.
        tableModel.setColumnClass(1, Number.class);
        tableModel.setColumnClass(8, Number.class);

        // The returned count is discarded.
        stockRoot.getChildrenCount("entrances");

        // One listener serves both the table and its header; mouseReleased tells them apart by
        // event source.
        MouseListener mouseListener = new MouseHandler();
        table.addMouseListener(mouseListener);
        table.getTableHeader().addMouseListener(mouseListener);

        table.setVisibleRowCount(20);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll);
        // Registering itself makes being added to or removed from a shown hierarchy start or stop
        // the refresh thread.
        addAncestorListener(this);
    }

    public void ancestorAdded(AncestorEvent event) {
        startRefresh();
    }

    /**
     * The null check returns when a thread is already recorded, so repeated ancestorAdded events
     * do not start a second refresh thread.
     */
    public synchronized void startRefresh() {
        if (refreshThread != null) {
            return;
        }
        refreshThread = new Thread(this, "InstViewerRefresh");
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.start();
    }

    public void ancestorRemoved(AncestorEvent event) {
        stopRefresh();
    }

    /**
     * Interrupting ends run(): during sleep it throws InterruptedException and returns, during
     * loadData the isInterrupted check discards the result. Clearing the field lets startRefresh
     * create a new thread, and setBusy(false) releases any pause left by an open menu.
     */
    public void stopRefresh() {
        try {
            refreshThread.interrupt();
        } catch (Exception e) {
        }
        refreshThread = null;
        setBusy(false);
    }

    /**
     * 设置忙标志位，用于在做重要更新时暂停
     *
     * @param yes yes
     */
    void setBusy(boolean yes) {
        // Only the busy-to-idle transition can reload, and only when the last successful load is
        // older than REFRESH_DELAY; e.g. a menu held open for 8 seconds reloads at once instead of
        // waiting for the next tick.
        boolean last = busy;
        busy = yes;
        if (last && !yes) {
            //忙转变为不忙时，若上次加载时间过久，则刷新表格
            if (System.currentTimeMillis() - lastLoadTime > REFRESH_DELAY) {
                // Passing true routes the table update through invokeLater, whichever thread calls
                // setBusy.
                loadData(true);
            }
        }
    }

    public void ancestorMoved(AncestorEvent event) {
    }

    public void run() {
        while (true) {
            try {
                if (!busy) {
                    //执行进行服务端刷新
                    final long now = System.currentTimeMillis();
                    // The second condition reloads if the clock went backwards. Manual loads also
                    // move lastLoadTime, so a manual refresh at 3000 ms makes a tick at 5000 ms
                    // skip (2000 < 5000) and the tick at 10000 ms reload.
                    if (now - lastLoadTime >= REFRESH_DELAY || now < lastLoadTime) {
                        loadData(true);
                    }
                }
                Thread.sleep(REFRESH_DELAY);
            } catch (InterruptedException ex) {
                return;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Volatile because both the refresh thread and the event thread write it inside loadData.
     */
    private volatile long lastLoadTime;    //这是一个单独的线程，需考虑指令一致性问题

    public void loadData(final boolean auto) {
        // The request is sent before the interrupt and busy checks, so a discarded result still
        // costs a server call.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(99, 4, getName());

        // Drops the result if stopRefresh interrupted this thread or if an automatic load finds
        // busy set meanwhile; manual loads ignore busy.
        if (Thread.currentThread().isInterrupted() || (auto && busy)) {
            return;
        }
        if (ofs.isSuccess()) {
            // Only a successful request moves the timestamp, so after a failure the next tick
            // tries again.
            lastLoadTime = System.currentTimeMillis();
            final LinkedList loaded = (LinkedList) ofs.getReturnedValue();

            if (loaded != null) {
                //更新表格
                Iterator iter = loaded.iterator();
                final Vector rows = new Vector(loaded.size());
                //不要每次都创建对象实例
                StringBuffer delayStr = new StringBuffer();
                while (iter.hasNext()) {
                    Instruction item = (Instruction) iter.next();
                    Vector row = new Vector();
                    row.add(item.getProducer());
                    row.add(item.getNo());
                    row.add(item.getJobNo());
                    row.add(item.getType());
                    // Start and destination are shown only for these three types; others get null,
                    // which also makes a double-click on the destination column do nothing for
                    // them.
                    if ("AGV单工".equals(item.getType())
                            || "上料请求".equals(item.getType())
                            || "下料请求".equals(item.getType())) {
                        row.add(item.getStartAddr());
                        row.add(item.getGotoDevice());
                    } else {
                        row.add(null);
                        row.add(null);
                    }
                    row.add(item.getStatus());
                    row.add(item.getAgvPhase());
                    row.add(item.getCarrier());
                    // Priority is capped for display, e.g. 300 shows as 255 and 40 stays 40.
                    row.add((item.priority > 255 ? 255 : item.priority));
                    row.add(item.getQty());
                    row.add(item.getAgvDevice());
                    row.add(item.getAgvJobNO());
                    row.add(item.getMesNO());
                    row.add(item.getIsDownAgv());
                    row.add(item.getHeight());
                    row.add(item.getLpxx());
                    row.add(item.getTemno());
                    // A positive start time means the instruction is executing; elapsed time is
                    // shown, e.g. 3,720,000 ms is 62 minutes and shows "1小时2分".
                    long start = item.getStartToExecuteTime();
                    if (start > 0) { //正在执行任务
                        delayStr.setLength(0);
                        long delay = System.currentTimeMillis() - start;
                        forInterval(delay, delayStr);
                        row.add(delayStr.toString());
                    } else {
                        row.add(null);
                    }
                    row.add(item.getRemark());
                    rows.add(row);
                }
                // Automatic loads run on the refresh thread, so Swing state is touched only
                // through invokeLater; comparing with the current data vector skips setDataVector
                // when nothing changed, which keeps the selection.
                if (auto) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The list and the rows are swapped in the same runnable so row
                            // indexes and list indexes stay aligned.
                            instructionsInTable = loaded;
                            if (!table.isEnabled()) {
                                table.setEnabled(true);
                            }
                            if (!rows.equals(tableModel.getDataVector())) {
                                tableModel.setDataVector(rows);
                            }
                        }
                    });
                } else {
                    instructionsInTable = loaded;
                    if (!table.isEnabled()) {
                        table.setEnabled(true);
                    }
                    tableModel.setDataVector(rows);
                }
            } else {
                // A null list empties and disables the table; the next non-null load enables it
                // again.
                Runnable clear = new Runnable() {
                    public void run() {
                        instructionsInTable = null;
                        tableModel.setRowCount(0);
                        table.setEnabled(false);
                    }
                };
                if (auto) {
                    SwingUtilities.invokeLater(clear);
                } else {
                    clear.run();
                }
            }
        } else {
            // Failed automatic loads stay silent and are retried on the next tick; failed manual
            // loads go to SecureAccesser.isSuccess with this component.
            if (!auto) {
                SecureAccesser.isSuccess(ofs, this);
            }
        }
    }

    /**
     * Converts milliseconds to whole minutes, truncating, then appends months of 30 days, days,
     * hours and minutes, skipping zero parts; e.g. 90,061,000 ms is 1501 minutes and gives
     * "1天1小时1分", 60 minutes gives "1小时", and under one minute gives "约1分".
     */
    private static void forInterval(long delay, StringBuffer delayStr) {
        delay = delay / 1000 / 60;
        if (delay >= 1) {
            int hours = 0;
            int minutes = 0;
            int days = 0;
            final int oneHour = 60;
            if (delay >= oneHour) {
                final int oneDay = oneHour * 24;
                if (delay >= oneDay) {
                    // 43,200 minutes.
                    final int oneMonth = oneDay * 30;
                    if (delay >= oneMonth) {
                        int months = (int) (delay / oneMonth);
                        delay -= months * oneMonth;
                        delayStr.append(months).append("月");
                    }
                    days = (int) (delay / oneDay);
                    delay -= days * oneDay;
                    if (days > 0) {
                        delayStr.append(days).append("天");
                    }
                }
                hours = (int) (delay / oneHour);
                delay -= hours * oneHour;
                if (hours > 0) {
                    delayStr.append(hours).append("小时");
                }
            }
            // What remains after removing months, days and hours, always below 60 here.
            minutes = (int) delay;
            if (minutes >= 1) {
                delayStr.append(delay).append("分");
            }
        } else {
            delayStr.append("约1分");
        }
    }

    /**
     * 返回当前选定的指令对象
     *
     * @return 当前选定的指令
     */
    Instruction createOnSelected() {
        // Relies on view rows equal to list indexes; with no selection getSelectedRow is -1 and
        // LinkedList.get throws IndexOutOfBoundsException, so callers need a selected row.
        return (Instruction) instructionsInTable.get(table.getSelectedRow());
    }

    /**
     * 鼠标监听器
     */
    class MouseHandler extends MouseAdapter {
        /**
         * A double-click on the type or start column sends the whole instruction, on the
         * destination or AGV-step column it sends that cell's value, and on other columns it does
         * nothing; a non-empty reply string is shown in a popup at the click point.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                int selectedColumn = table.getSelectedColumn();
                String msg = null;
                ObjectFromServlet ofs;
                if (selectedColumn == 4 || selectedColumn == 3) {
                    Instruction target = (Instruction) instructionsInTable.get(table.getSelectedRow());
                    // The boolean is true when the type column was clicked and false for the start
                    // column.
                    ofs = SecureAccesser.commitRequest(99, 63, new Object[]{target, selectedColumn == 3});
                    msg = (String) ofs.getReturnedValue();
                } else if (selectedColumn == 5) {  //点击目的
                    Object sbid = table.getValueAt(table.getSelectedRow(), selectedColumn);

                    if (sbid != null) {
                        ofs = SecureAccesser.commitRequest(99, 22, sbid);
                        msg = (String) ofs.getReturnedValue();
                    } else {
                        return;
                    }
                } else if (selectedColumn == 7) {
                    Object sbid = table.getValueAt(table.getSelectedRow(), selectedColumn);

                    if (sbid != null) {
                        ofs = SecureAccesser.commitRequest(99, 22, sbid);
                        msg = (String) ofs.getReturnedValue();
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // A null or empty reply shows no popup.
                if (msg != null && msg.length() > 0) {
                    //弹出显示说明信息
                    JPopupMenu pop = new JPopupMenu();
                    JLabel lblDetail = new JLabel();
                    lblDetail.setBackground(SystemColor.info);
                    // The "<html>" prefix makes the label render the reply as HTML, so any markup
                    // in it is applied.
                    lblDetail.setText(new StringBuilder("<html>").append(msg).toString());
                    //设置大小
                    Dimension ps = lblDetail.getPreferredSize();
                    final Dimension nw = ps.getSize();
                    // Caps the popup at 600x400; e.g. a 900x150 label becomes a 600x150 viewport
                    // in a scroll pane, while a 300x100 label is unchanged and added directly.
                    if (ps.width > 600 || ps.height > 400) {
                        nw.setSize(Math.min(600, ps.width), Math.min(400, ps.height));
                    }
                    if (!ps.equals(nw)) {
                        //使用滚动条来控制宽度
                        JScrollPane c = new JScrollPane(lblDetail);
                        pop.add(c);
                        c.getViewport().setPreferredSize(nw);
                    } else {
                        //提示信息大小合适，不用将其放进滚动窗格
                        pop.add(lblDetail);
                    }
                    pop.pack();
                    pop.show(table, e.getX(), e.getY());
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int selectedRow = -1;
                // rowAtPoint returns -1 below the last row, so such a click on the table shows
                // nothing; only events from the header reach the configure menu.
                if (e.getSource() == table && (selectedRow = table.rowAtPoint(e.getPoint())) >= 0) {
                    //表格中右键菜单
                    setBusy(true);
                    // Right-clicking an unselected row moves the selection there, while
                    // right-clicking inside an existing multi-selection keeps it, so the multi-row
                    // actions act on all selected rows.
                    if (!table.isRowSelected(selectedRow)) {
                        //修改当前选中
                        table.changeSelection(selectedRow, table.columnAtPoint(e.getPoint()), false, false);
                    }
                    //创建菜单
                    JPopupMenu pop = new JPopupMenu();
                    Element entrancesElement = stockRoot.getChild("entrances");
                    if (entrancesElement != null) {
                        //本地缓存所有的入库口
                        List<Element> entrances = new ArrayList<>();
                        entrancesElement.storeChildren("entrance", entrances);
                        int n = entrances.size();
                        // The change-entrance item appears only with more than one configured
                        // entrance, and entrances with a null or empty name are left out of its
                        // choices.
                        if (n > 1) {
                            List<String> entrancesName = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) {
                                String x = entrances.get(i).getAttributeValue("name");
                                if (x != null && x.length() > 0) {
                                    entrancesName.add(x);
                                }
                            }

                            pop.add(new ChangeEntranceAction(entrancesName.toArray(new String[0]))).setEnabled(authorizedToCtrl);
                            pop.addSeparator();
                        }
                    }
                    pop.add(new PriorityAction()).setEnabled(authorizedToCtrl);
                    pop.add(new UpdateAction()).setEnabled(authorizedToCtrl);
                    pop.add(new ReExecuteAction()).setEnabled(authorizedToCtrl);
                    pop.addSeparator();
                    pop.add(new ConfirmFinishAction()).setEnabled(authorizedToCtrl);
                    pop.add(new CancelAction()).setEnabled(authorizedToCtrl);
                    pop.add(new ForceDeleteAction()).setEnabled(authorizedToCtrl);
                    //弹起
                    pop.show(table, e.getX(), e.getY());

                    // Only cancelling resets busy here; the other two callbacks are left empty.
                    pop.addPopupMenuListener(new PopupMenuListener() {
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                        }

                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        }

                        public void popupMenuCanceled(PopupMenuEvent e) {
                            setBusy(false);
                        }
                    });
                } else if (e.getSource() != table) {
                    //不论是否由权限操作，均打开配置表格相关的菜单
                    showConfigureMenu(e);
                }
            }

        }

        /**
         * 显示配置菜单项
         *
         * @param e 触发事件
         */
        void showConfigureMenu(MouseEvent e) {
            // Offers an immediate refresh and an auto-refresh checkbox regardless of
            // authorizedToCtrl.
            JPopupMenu pop = new JPopupMenu();
            pop.add(new RefreshNowAction());
            if (mnAutoRefresh == null) {
                mnAutoRefresh = new JCheckBoxMenuItem(new AutoRefreshAction());
            }
            // The check mark shows whether a refresh thread is recorded at the moment the menu
            // opens.
            mnAutoRefresh.setSelected(refreshThread != null);
            pop.add(mnAutoRefresh);
            pop.show((Component) e.getSource(), e.getX(), e.getY());
        }
    }

    /**
     * 立即刷新表格
     */
    class RefreshNowAction extends ZCAction {
        RefreshNowAction() {
            super("立即刷新");
        }

        public void actionPerformed(ActionEvent e) {
            // false makes the load ignore busy, update the table directly and report failures.
            loadData(false);
        }
    }

    /**
     * 转置是否周期刷新指令表格
     */
    class AutoRefreshAction extends ZCAction {
        AutoRefreshAction() {
            putValue(NAME, "自动刷新");
        }

        public void actionPerformed(ActionEvent e) {
            if (refreshThread != null) {
                stopRefresh();
            } else {
                startRefresh();
                // Loads at once so the table is current without waiting for the first tick.
                loadData(false);//立即刷新
            }
        }
    }

    /**
     * 修改指令
     */
    class UpdateAction extends ZCAction {
        UpdateAction() {
            super("修改");
        }

        public void actionPerformed(ActionEvent e) {
            // Busy stays set while the edit panel is open, pausing automatic reloads.
            setBusy(true);
            if (table.getSelectedRow() < 0) {
                //说明没有选中任何数据
                setBusy(false);
                return;
            }
            Instruction target = (Instruction) instructionsInTable.get(table.getSelectedRow());
            if ("拣选回库".equals(target.getType())) {
                ZCFixPanel.showMessageDialog(InstViewer.this, "不能修改拣选回库指令");
                setBusy(false);
                return;
            }

            // If the panel from getInstance is already shown in a window, that window is disposed
            // before init loads the selected instruction into it and it is shown again.
            InstCreator instCreator = InstCreator.getInstance(stockRoot, "1");
            Window root = SwingUtilities.getWindowAncestor(instCreator);
            if (root != null && root.isShowing()) {
                root.dispose();//关闭已打开的窗口
            }
            instCreator.init(target, "1");
            ZCFixPanel.showWithDialog(InstViewer.this, getName(), true, instCreator);
            setBusy(false);
        }
    }

    /**
     * 取消指令
     */
    class CancelAction extends ZCAction {
        CancelAction() {
            super(UIManager.getString("OptionPane.cancelButtonText"));
        }

        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            if (ZCFixPanel.isSure(table, "确定取消选中的指令吗？")) {
                final int[] selectedRows = table.getSelectedRows();
                // Goes from the highest selected index down so removing a row never shifts the
                // indexes still to process; e.g. selected {2,5} removes 5 then 2. The loop stops
                // at the first failed request, leaving the rows not yet processed in place.
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    row = selectedRows[i];
                    Instruction target = (Instruction) instructionsInTable.get(row);
                    boolean ok = JkPlatform.commitRequest(10, target, InstViewer.this);
                    if (!ok) {
                        break;
                    }
                    // Table model and list are cut at the same index so they stay aligned.
                    tableModel.removeRow(row);
                    instructionsInTable.remove(row);
                }
            }
            setBusy(false);
        }
    }

    /**
     * Same flow as cancelling, including the prompt text, but with a different request code.
     */
    class ForceDeleteAction extends ZCAction {
        ForceDeleteAction() {
            super("强制删除");
        }

        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            if (ZCFixPanel.isSure(table, "确定取消选中的指令吗？")) {
                final int[] selectedRows = table.getSelectedRows();
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    row = selectedRows[i];
                    Instruction target = (Instruction) instructionsInTable.get(row);
                    boolean ok = JkPlatform.commitRequest(66, target, InstViewer.this);
                    if (!ok) {
                        break;
                    }
                    tableModel.removeRow(row);
                    instructionsInTable.remove(row);
                }
            }
            setBusy(false);
        }
    }


    /**
     * 确认完成指令
     */
    class ConfirmFinishAction extends ZCAction {
        ConfirmFinishAction() {
            super("确认完成");
        }

        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            // Only the lowest selected row is used, and the table reloads after the request
            // whatever its outcome.
            Instruction target = (Instruction) instructionsInTable.get(row);
            if (ZCFixPanel.isSure(table, "确定已经人工执行完成选中的指令吗？")) {
                JkPlatform.commitRequest(9, target, InstViewer.this);
                loadData(false);
            }
            setBusy(false);
        }
    }

    /**
     * 优先执行
     */
    class PriorityAction extends ZCAction {
        PriorityAction() {
            super("优先执行");
        }

        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            if (ZCFixPanel.isSure(InstViewer.this, "确定要将选定指令放到执行队列的最前面吗？")) {
                // Only the lowest selected row is sent, and the success message appears only when
                // the request returns true.
                Instruction target = (Instruction) instructionsInTable.get(row);

                if (JkPlatform.commitRequest(21, target, InstViewer.this)) {
                    ZCFixPanel.showMessageDialog(InstViewer.this, "成功将选定指令放到执行队列的最前面");
                }
            }

            setBusy(false);
        }
    }

    /**
     * 重新执行
     */
    class ReExecuteAction extends ZCAction {
        ReExecuteAction() {
            super("再次执行");
        }

        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }

            Instruction target = (Instruction) instructionsInTable.get(row);
            // Reloads only when the request returned true.
            boolean ok = JkPlatform.commitRequest(16, target, InstViewer.this);
            if (ok) {
                loadData(false);
            }
            setBusy(false);
        }
    }

    /**
     * 改变入库口
     */
    class ChangeEntranceAction extends ZCAction {
        /**
         * Entrance names are captured when the context menu is built.
         */
        final String[] entrances;

        ChangeEntranceAction(String[] entrances) {
            super("改出入库口");
            this.entrances = entrances;
        }

        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            Instruction target = (Instruction) instructionsInTable.get(row);
            String old = target.getProducer();
            // The dialog preselects the row's current entrance and returns null when cancelled.
            String nw = (String) JOptionPane.showInputDialog(InstViewer.this,
                    "可选出入库口列表",
                    "请选择新的出入库口",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    entrances,
                    target.getProducer()
            );
            // The comparison uses the lowest selected row, so choosing that row's current entrance
            // changes none of the selected rows.
            if (nw != null && !nw.equals(old)) {
                // Instructions are collected before sending because loadData(false) inside the
                // loop replaces instructionsInTable, after which the old indexes could point at
                // other instructions.
                final int[] selectedRows = table.getSelectedRows();
                final Instruction[] targets = new Instruction[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    targets[i] = (Instruction) instructionsInTable.get(selectedRows[i]);
                }
                for (int i = 0; i < selectedRows.length; i++) {
                    target = targets[i];
                    boolean ok = JkPlatform.commitRequest(60, new Object[]{target, nw}, InstViewer.this);
                    if (!ok) {
                        break;
                    }
                    // The table reloads after each successful change, and the loop stops at the
                    // first failure.
                    loadData(false);
                }
            }
            setBusy(false);
        }
    }
}
