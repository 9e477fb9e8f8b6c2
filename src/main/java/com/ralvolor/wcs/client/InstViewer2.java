/*
 * Shows the server's instruction list in a Swing table and lets an operator act on the selected
 * instructions. A low-priority background thread, started from ancestorAdded and stopped from
 * ancestorRemoved, calls loadData every REFRESH_DELAY milliseconds unless the busy flag is set.
 * loadData turns each Instruction into a 15-cell row and keeps the loaded list in
 * instructionsInTable, so table row i is instruction i. Right-clicking a row opens actions that
 * send selected instructions to the server and then remove rows or reload; right-clicking the
 * header offers manual and automatic refresh. Each action sets busy first and clears it at the
 * end, and clearing it reloads the data if the last load is older than the refresh interval.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class InstViewer2 extends JComponent implements Runnable, AncestorListener {
    /**
     * Fifteen columns filled in the same order by loadData; the column indices used elsewhere (1,
     * 3, 4, 5, 7, 8) count from here, so inserting a column shifts all of them.
     */
    private final RWTableModel tableModel = new RWTableModel(new Object[]{
            "叫料设备", "指令号", "任务号", "类型", "下out", "上in", "上out", "下in", "执行状态","agv编号",
            "agv任务号","mes指令","下发","运行时长", "说明"
    }, 0);
    private final OrderableTable table = new RowIndexTable(tableModel);

    /**
     * Looked up by name so the status renderer follows the column if the header array is
     * reordered.
     */
    private final int
            indexStatus = tableModel.findColumn("执行状态");
    /**
     * Parallel to the table rows: the actions use table row indices directly as positions in this
     * list. It is null when the server returns no list, and it is replaced on every successful
     * load.
     */
    private LinkedList instructionsInTable;
    /**
     * Null means automatic refresh is off; showConfigureMenu uses this to tick the auto-refresh
     * item.
     */
    private Thread refreshThread;
    /**
     * While true, the refresh thread skips its load so the rows and selection do not change under
     * an open menu or dialog.
     */
    private transient volatile boolean busy; //是否有菜单等正在显示
    private final int REFRESH_DELAY = 5000; //自动刷新间隔
    private JCheckBoxMenuItem mnAutoRefresh;
    /**
     * Shared by all viewers; each control item in the row context menu is enabled or disabled from
     * it when the menu is built.
     */
    static boolean authorizedToCtrl = false;
    /**
     * Configuration element read for "line"/"column" children (display names) and the "entrances"
     * child (entrance choices).
     */
    private final Element stockRoot;

    public InstViewer2(Element stockRoot) {
        super.setLayout(new BorderLayout());
        this.stockRoot = stockRoot;
        // Maps the three Instruction status constants to display text; any other status value is
        // left to the renderer's default handling.
        table.getColumnModel().getColumn(indexStatus)
                .setCellRenderer(new ZCRenderer(
                        new Object[]{Instruction.READY, Instruction.BUSY, Instruction.FINISHED},
                        new Object[]{"等待执行", "执行中","完成"}));
        // Two lists filled in step so that the name at index k is shown as the display text at
        // index k.
        List columnNameList = new ArrayList(),
                columnDisplayList = new ArrayList();
        Iterator iterator = stockRoot.getChildren("line"),
                iterator2;
        Element line, e;
        while (iterator.hasNext()) {
            line = (Element) iterator.next();
            iterator2 = line.getChildren("column");
            while (iterator2.hasNext()) {
                e = (Element) iterator2.next();
                columnNameList.add(e.getAttributeValue("name"));
                // Falls back to the raw name when no showName is given, so every name has a
                // display text.
                columnDisplayList.add(e.getAttributeValue("showName") == null ?
                        e.getAttributeValue("name") : e.getAttributeValue("showName"));
            }
        }
        // findColumn returns -1 when the model has no column with that header, in which case no
        // entrance renderer is installed.
        int entranceColumn = tableModel.findColumn("出入库口");
        if (entranceColumn >= 0) {
            table.getColumnModel().getColumn(entranceColumn)
                    .setCellRenderer(new ZCRenderer(columnNameList.toArray(),
                            columnDisplayList.toArray()));
        }

        table.setOrderable(false);
        // Column 1 is "指令号" and column 8 is "执行状态"; declaring them numeric lets the table treat
        // their values as numbers.
        tableModel.setColumnClass(1, Number.class);
        tableModel.setColumnClass(8, Number.class);
        stockRoot.getChildrenCount("entrances");
        MouseHandler mouseHandler = new MouseHandler();
        // The same handler is registered on the header; mouseReleased tells the two apart by event
        // source.
        table.addMouseListener(mouseHandler);
        table.getTableHeader().addMouseListener(mouseHandler);
        table.setVisibleRowCount(20);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane);
        // Ties the refresh thread to the component's ancestry, so it runs only while the viewer
        // has a parent hierarchy.
        addAncestorListener(this);
    }

    /**
     * 开启刷新线程
     *
     * @param ancestorEvent the ancestor event
     */
    @Override
    public void ancestorAdded(AncestorEvent ancestorEvent) {
        startRefresh();
    }
    /**
     * 开启刷新线程
     */
    public synchronized void startRefresh() {
        // Synchronized with a null check so repeated ancestorAdded events never start a second
        // thread.
        if (refreshThread != null) return;
        refreshThread = new Thread(this, "InstViewerRefresh");
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.start();
    }

    /**
     * 停止刷新
     *
     * @param ancestorEvent the ancestor event
     */
    @Override
    public void ancestorRemoved(AncestorEvent ancestorEvent) {
        stopRefresh();
    }

    /**
     * 停止刷新
     */
    public void stopRefresh() {
        try {
            // When no thread is running, the resulting exception is swallowed, so calling stop
            // twice does nothing harmful.
            this.refreshThread.interrupt();
        } catch (Exception ignored) {
        }
        this.refreshThread = null;
        // Clearing busy here may itself trigger one immediate reload if the data is stale.
        setBusy(false);
    }

    /**
     * Sets busy.
     *
     * @param busy the busy
     */
    void setBusy(boolean busy) {
        // A reload happens only on the true-to-false transition. Example: a menu was open for 8 s
        // and the last load was 8000 ms ago, which is more than 5000, so loadData runs straight
        // away instead of waiting up to another full sleep.
        boolean old = this.busy;
        this.busy = busy;
        if (old && !busy && System.currentTimeMillis() - lastLoadTime > REFRESH_DELAY) {
            // Passes true so the table update is posted to the event thread rather than applied in
            // place.
            loadData(true);
        }
    }

    @Override
    public void ancestorMoved(AncestorEvent ancestorEvent) {
    }

    /**
     * Written by loadData on whichever thread loads and read by the refresh thread and setBusy,
     * hence volatile.
     */
    private volatile long lastLoadTime; //最后一次刷新的时间

    /**
     * 刷新线程
     */
    public void run() {
        while (true) {
            try {
                if (!busy) {
                    final long now = System.currentTimeMillis();
                    // The second test catches a system clock set backwards. Without it, now minus
                    // lastLoadTime stays negative and loading would stop until the clock caught
                    // up.
                    if (now - lastLoadTime >= REFRESH_DELAY || now < lastLoadTime) {
                        loadData(true);
                    }
                }
                // Sleeps a full interval even after loading, so loads are at least about
                // REFRESH_DELAY apart.
                Thread.sleep(REFRESH_DELAY);
            } catch (InterruptedException ignored) {
                // stopRefresh interrupts the sleep; breaking here is the only way the loop ends.
                break;
            } catch (Throwable t) {
                // Other failures are printed and the loop continues, so one bad response does not
                // end automatic refresh.
                t.printStackTrace();
            }
        }
    }

    /**
     * 从服务器端载入数据
     *
     * @param invokedByTimer the invoked by timer
     */
    public void loadData(boolean invokedByTimer) {
        // Blocking server call; it runs on the refresh thread for timer loads but on the event
        // thread for menu and action loads.
        ObjectFromServlet response = SecureAccesser.commitRequest(99, 4, getName());
        // If stopRefresh interrupted this thread during the request, the result is dropped so a
        // stopped viewer does not update its table.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (response.isSuccess()) {
            // Only a successful response resets the refresh timer; after a failure the next timer
            // tick tries again.
            lastLoadTime = System.currentTimeMillis();
            // Rows are built on the calling thread; only the assignment to the table and list
            // happens on the event thread.
            final LinkedList loaded = (LinkedList) response.getReturnedValue();
            Iterator iterator;
            if (loaded != null) {
                iterator = loaded.iterator();
                final Vector rows = new Vector(loaded.size());
                Vector row;
                // One buffer is reused for every row's duration text and cleared before each use.
                StringBuffer buffer = new StringBuffer();
                while (iterator.hasNext()) {
                    Instruction inst = (Instruction) iterator.next();
                    row = new Vector();
                    row.add(inst.getProducer());
                    row.add(inst.getNo());
                    row.add(inst.getJobNo());
                    row.add(inst.getType());
                    row.add(inst.getFzzOutAddr());
                    row.add(inst.getZzInAddr());
                    row.add(inst.getZzOutAddr());//上OUT口
                    row.add(inst.getFzzInAddr()); //下IN口
                    row.add(inst.getStatus()); //状态
                    row.add(inst.getAgvDevice()); //agv设备
                    row.add(inst.getAgvJobNO()); //agv任务号
                    row.add(inst.getMesNO());
                    row.add(inst.getIsDownAgv());

                    long execStart = inst.getStartToExecuteTime();
                    // A start time of 0 or less means the instruction has not started executing,
                    // so the duration cell stays empty.
                    if (execStart > 0) {
                        buffer.setLength(0);
                        forInterval(System.currentTimeMillis() - execStart, buffer);
                        row.add(buffer.toString());
                    } else {
                        row.add(null);
                    }
                    row.add(inst.getRemark());

                    rows.add(row);
                }
                if (invokedByTimer) {
                    // The list and the rows are swapped in together inside the same event-thread
                    // task, so the row indices and the instruction positions stay aligned.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            instructionsInTable = loaded;
                            if (!table.isEnabled()) table.setEnabled(true);
                            // Skips setDataVector when the rows are unchanged, so a refresh that
                            // changes nothing does not reset the model under the user.
                            if (!tableModel.getDataVector().equals(rows)) {
                                tableModel.setDataVector(rows);
                            }
                        }
                    });
                } else {
                    // Non-timer callers are actions already on the event thread, so the update is
                    // applied directly and always replaces the rows.
                    instructionsInTable = loaded;
                    if (!table.isEnabled()) table.setEnabled(true);
                    tableModel.setDataVector(rows);
                }
                return;
            }
            //指令列表为空
            if (invokedByTimer) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        instructionsInTable = null;
                        tableModel.setRowCount(0);
                        table.setEnabled(false);
                    }
                });
            } else {
                instructionsInTable = null;
                tableModel.setRowCount(0);
                table.setEnabled(false);
            }
        } else {
            // A failed timer load is silent; only user-requested loads report the failure through
            // SecureAccesser.isSuccess.
            if (!invokedByTimer) {
                SecureAccesser.isSuccess(response, this);
            }
        }
    }

    /**
     * For interval.
     *
     * @param interval the interval
     * @param buffer   the buffer
     */
    private static void forInterval(final long interval, StringBuffer buffer) {
        // Works in whole minutes and drops the seconds. Example: 93,780,000 ms gives 1563 minutes,
        // which formats as "1天2小时3分".
        int minutes = (int) (interval / 1000 / 60);
        if (minutes >= 1) {
            int hours = 0, days = 0, months = 0;
            if (minutes >= 60) {
                // A month is counted as 30 days, 43200 minutes. Example: 64800 minutes gives "1月"
                // and leaves 21600 minutes, which gives "15天" and no hours or minutes.
                final int minutesPerHour = 60, minutesPerDay = minutesPerHour * 24, minutesPerMonth = minutesPerDay * 30;
                if (minutes >= minutesPerMonth) {
                    months = (minutes / minutesPerMonth);
                    minutes -= months * minutesPerMonth;
                    buffer.append(months).append("月");
                }
                if (minutes >= minutesPerDay) {
                    days = (minutes / minutesPerDay);
                    minutes -= days * minutesPerDay;
                    if (days > 0) buffer.append(days).append("天");
                }
                hours = (minutes / minutesPerHour);
                minutes -= hours * minutesPerHour;
                // Zero-valued parts are left out, so exactly 120 minutes gives only "2小时".
                if (hours > 0) buffer.append(hours).append("小时");
            }
            if (minutes >= 1) {
                buffer.append(minutes).append("分");
            }
        } else {
            // Anything under one minute, including zero or negative differences, shows this fixed
            // text.
            buffer.append("约1分");
        }
    }

    /**
     * 选中行对应的指令
     *
     * @return the instruction
     */
    Instruction createOnSelected() {
        // Requires a selected row and a loaded list; otherwise the index is -1 or the list is null
        // and the call throws.
        return (Instruction) this.instructionsInTable.get(InstViewer2.this.table.getSelectedRow());
    }

    /**
     * Handles double-clicks on cells, context menus on rows, and the configuration menu on the
     * header.
     */
    class MouseHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                final int selectedColumn = table.getSelectedColumn();
                ObjectFromServlet response = null;
                // Columns 3 ("类型") and 4 ("下out") send the instruction itself, with a flag telling
                // which of the two was clicked.
                if (selectedColumn == 4  || selectedColumn == 3) {
                    final Instruction ret = (Instruction) instructionsInTable.get(table.getSelectedRow());
                    response = SecureAccesser.commitRequest(99, 63, new Object[]{ret, selectedColumn == 3});

                } else if (selectedColumn == 5 || selectedColumn == 7) {
                    //查看地址
                    Object addr = table.getValueAt(table.getSelectedRow(), selectedColumn);
                    if (addr == null) return;
                    // Columns 5 ("上in") and 7 ("下in") send the address value from the clicked
                    // cell; an empty cell sends nothing.
                    response = SecureAccesser.commitRequest(99, 22, addr);
                } else {
                    return;
                }
                // The response is expected to be a String, which is shown as HTML. A null or empty
                // string shows no popup.
                String msg = (String) response.getReturnedValue();
                System.out.println("msg:" + msg);
                if (msg != null && msg.length() > 0) {
                    JPopupMenu popUpMenu = new JPopupMenu();
                    JLabel lbContent = new JLabel();
                    lbContent.setBackground(SystemColor.info);
                    lbContent.setText("<html>" + msg);
                    Dimension size = lbContent.getPreferredSize();
                    Dimension maxDimension = size.getSize();
                    // The popup is capped at 600 by 400. Example: a label of 800x300 gives a cap
                    // of 600x300, which differs from the preferred size, so the label is wrapped
                    // in a scroll pane with that viewport size.
                    if (size.width > 600 || size.height > 400) {
                        maxDimension.setSize(Math.min(600, size.width), Math.min(400, size.height));
                    }
                    if (size.equals(maxDimension)) {
                        popUpMenu.add(lbContent);
                    } else {
                        JScrollPane scroller = new JScrollPane(lbContent);
                        popUpMenu.add(scroller);
                        scroller.getViewport().setPreferredSize(maxDimension);
                    }
                    popUpMenu.pack();
                    popUpMenu.show(table, e.getX(), e.getY());
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int i = -1;
                // The assignment inside the condition records the row under the pointer; clicks
                // below the last row give -1 and show no menu.
                if (e.getSource() == table
                        && (i = table.rowAtPoint(e.getPoint())) >= 0) {
                    // Holds off the timer refresh while the menu is open. The chosen action, or
                    // popupMenuCanceled, clears the flag again.
                    setBusy(true);
                    // Keeps an existing multi-selection when the click lands inside it, because
                    // cancel, delete and entrance changes act on all selected rows.
                    if (!table.isRowSelected(i)) {
                        table.changeSelection(i, table.columnAtPoint(e.getPoint()), false, false);
                    }
                    JPopupMenu menu = new JPopupMenu();
                    Element entranceList = stockRoot.getChild("entrances");
                    if (entranceList != null) {
                        List entranceElements = new ArrayList();
                        entranceList.storeChildren("entrance", entranceElements);
                        int entranceSize = entranceElements.size();
                        // The entrance item appears only when there is more than one entrance to
                        // choose from; entrance names that are missing or empty are not offered.
                        if (entranceSize > 1) {
                            List entrances = new ArrayList(entranceSize);
                            Element ele;
                            String name;
                            for (int j = 0; j < entranceSize; j++) {
                                ele = (Element) entranceElements.get(j);
                                name = ele.getAttributeValue("name");
                                if (name != null && name.length() > 0) {
                                    entrances.add(name);
                                }
                            }
                            JMenuItem changeEntrance = menu.add(new ChangeEntranceAction(
                                    (String[]) entrances.toArray(new String[0])));
                            changeEntrance.setEnabled(authorizedToCtrl);
                            menu.addSeparator();
                        }
                    }
                    JMenuItem item = menu.add(new ModifyPriorityAction()); //修改优先级
                    item.setEnabled(authorizedToCtrl);
                    item = menu.add(new ReExecuteAction());
                    item.setEnabled(authorizedToCtrl);
                    menu.addSeparator();
                    item = menu.add(new CancelAction());
                    item.setEnabled(authorizedToCtrl);
                    item = menu.add(new ForceDeleteAction());
                    item.setEnabled(authorizedToCtrl);
                    menu.show(table, e.getX(), e.getY());

                    // A cancelled menu runs no action, so this listener is the only path that
                    // clears busy in that case.
                    menu.addPopupMenuListener(new PopupMenuListener() {
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                        }

                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        }

                        public void popupMenuCanceled(PopupMenuEvent e) {
                            setBusy(false);
                        }
                    });
                } else if (e.getSource() != table) {
                    // Reached from header clicks only; a table click outside any row shows
                    // nothing.
                    showConfigureMenu(e);
                }
            }
        }

        /**
         * Show configure menu.
         *
         * @param e the e
         */
        void showConfigureMenu(MouseEvent e) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new RefreshAction());
            // The checkbox item is created once and reused, and its tick is set again each time
            // from whether the refresh thread exists.
            if (mnAutoRefresh == null) {
                mnAutoRefresh = new JCheckBoxMenuItem(new AutoRefreshAction());
            }
            mnAutoRefresh.setSelected(refreshThread != null);
            menu.add(mnAutoRefresh);
            menu.show((Component) e.getSource(), e.getX(), e.getY());
        }
    }

    /**
     * The type Refresh action.
     */
    class RefreshAction extends ZCAction {
        /**
         * Instantiates a new Refresh action.
         */
        RefreshAction() {
            super("立即刷新");
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            // Loads on the event thread and reports failures to the user.
            loadData(false);
        }
    }

    /**
     * 自动刷新
     */
    class AutoRefreshAction extends ZCAction {
        /**
         * Instantiates a new Auto refresh action.
         */
        AutoRefreshAction() {
            putValue(Action.NAME, "自动刷新");
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            // Toggles refresh: stopping interrupts the thread, while starting also loads at once
            // instead of waiting for the first timer tick.
            if (refreshThread != null) {
                stopRefresh();
            } else {
                startRefresh();
                loadData(false);
            }
        }
    }

    /**
     * 修改
     */
    class ModifyAction extends ZCAction {
        /**
         * Instantiates a new Modify action.
         */
        ModifyAction() {
            super("修改");
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            // Set before the selection check so that no refresh can slip in between reading the
            // selection and reading instructionsInTable.
            setBusy(true);
            if (table.getSelectedRow() < 0) {
                setBusy(false);
                return;
            }
            final Instruction inst = (Instruction) instructionsInTable.get(table.getSelectedRow());
            // Instructions of type "拣选回库" cannot be edited here; a message is shown instead.
            if ("拣选回库".equals(inst.getType())) {
                ZCFixPanel.showMessageDialog(InstViewer2.this, "不能修改拣选回库指令");
                setBusy(false);
                return;
            }
            // InstCreator is obtained through getInstance and may be shared, so a window still
            // showing it is disposed before it is filled with this instruction.
            InstCreator instCreator = InstCreator.getInstance(stockRoot, "1");
            Window wnd = SwingUtilities.getWindowAncestor(instCreator);
            if (wnd != null && wnd.isShowing()) {
                wnd.dispose();
            }
            instCreator.init(inst, "1");
            ZCFixPanel.showWithDialog(InstViewer2.this, getName(), true, instCreator);
            setBusy(false);
        }
    }

    /**
     * 取消指令
     */
    class CancelAction extends ZCAction {
        /**
         * Instantiates a new Cancel action.
         */
        CancelAction() {
            super(UIManager.getString("OptionPane.cancelButtonText"));
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            if (table.getSelectedRow() < 0) {
                setBusy(false);
                return;
            }
            if (ZCFixPanel.isSure(table, "确定取消选中的指令吗？")) {
                int[] indices = table.getSelectedRows();
                // Works from the highest selected index down, so removing row n does not shift the
                // lower rows still to be processed. Example: selected {1,3} removes 3 and then 1.
                for (int i = indices.length - 1; i >= 0; i--) {
                    int n = indices[i];
                    if (JkPlatform.commitRequest(10, (Instruction)
                            instructionsInTable.get(n), InstViewer2.this)) {
                        tableModel.removeRow(n);
                        instructionsInTable.remove(n);
                    } else {
                        // Stops at the first failed request and leaves that row and all lower ones
                        // in place.
                        break;
                    }
                }
            }
            setBusy(false);
        }
    }

    class ForceDeleteAction extends ZCAction {
        ForceDeleteAction() {
            super("强制删除");
        }

        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            if (table.getSelectedRow() < 0) {
                setBusy(false);
                return;
            }
            if (ZCFixPanel.isSure(table, "确定强制删除选中的指令吗？")) {
                int[] indices = table.getSelectedRows();
                Instruction inst;
                for (int i = indices.length - 1; i >= 0; i--) {
                    int n = indices[i];
                    inst = (Instruction) instructionsInTable.get(n);
                    // For these five types, an instruction whose isstop value is "1" blocks the
                    // whole action with a message. Rows deleted earlier in the loop stay deleted.
                    if ("专机".equals(inst.getType()) || "清洗".equals(inst.getType())  || "刻字".equals(inst.getType())
                            || "包装".equals(inst.getType()) || "码盘".equals(inst.getType())) {
                        if("1".equals(inst.getIsstop())){
                            ZCFixPanel.showMessageDialog(InstViewer2.this, "工单已报工暂停不能手工删除，请在一体机开工后操作");
                            setBusy(false);
                            return;
                        }
                    }
                    // Same pattern as cancelling: removal from highest to lowest index, keeping
                    // the table and the list in step, and stopping at the first failure.
                    if (JkPlatform.commitRequest(66, inst, InstViewer2.this)) {
                        tableModel.removeRow(n);
                        instructionsInTable.remove(n);
                    } else {
                        break;
                    }
                }
            }
            setBusy(false);
        }
    }

    /**
     * The type Confirm finish action.
     */
    class ConfirmFinishAction extends ZCAction {
        /**
         * Instantiates a new Confirm finish action.
         */
        ConfirmFinishAction() {
            super("确认完成");
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            Instruction inst = (Instruction) instructionsInTable.get(row);
            if (ZCFixPanel.isSure(table, "确定已经人工执行完成选中的指令吗？")) {
                // Reloads whatever the request returned, so the table shows the server's current
                // state either way.
                JkPlatform.commitRequest(9, inst, InstViewer2.this);
                loadData(false);
            }
            setBusy(false);
        }
    }

    /**
     * The type Prioritize action.
     */
    class PrioritizeAction extends ZCAction {
        /**
         * Instantiates a new Prioritize action.
         */
        PrioritizeAction() {
            super("优先执行");
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0 || !ZCFixPanel.isSure(InstViewer2.this,
                    "确定要将选定指令放到执行队列的最前面吗？")) {
                setBusy(false);
                return;
            }
            // The server is asked to move the instruction to the front of the execution queue;
            // only success is confirmed in a message.
            if (JkPlatform.commitRequest(21,
                    (Instruction) instructionsInTable.get(row), InstViewer2.this)) {
                ZCFixPanel.showMessageDialog(InstViewer2.this, "成功将选定指令放到执行队列的最前面");
            }
            setBusy(false);
        }
    }

    /**
     * 修改优先级
     */
    class ModifyPriorityAction extends ZCAction {
        /**
         * Instantiates a new Modify priority action.
         */
        ModifyPriorityAction() {
            super("修改优先级");
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0 || !ZCFixPanel.isSure(InstViewer2.this,
                    "确定要将选定指令优先执行吗？")) {
                setBusy(false);
                return;
            }
            // Same flow as PrioritizeAction but with request 67; only the first selected row is
            // sent.
            if (JkPlatform.commitRequest(67,
                    (Instruction) instructionsInTable.get(row), InstViewer2.this)) {
                ZCFixPanel.showMessageDialog(InstViewer2.this, "成功将选定指令优先执行");
            }
            setBusy(false);
        }
    }

    /**
     * The type Re execute action.
     */
    class ReExecuteAction extends ZCAction {
        /**
         * Instantiates a new Re execute action.
         */
        ReExecuteAction() {
            super("再次执行");
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            // Reloads only when the request succeeds; on failure the table is left as it was.
            if (JkPlatform.commitRequest(16,
                    (Instruction) instructionsInTable.get(row), InstViewer2.this)) {
                loadData(false);
            }
            setBusy(false);
        }
    }

    /**
     * The type Change entrance action.
     */
    class ChangeEntranceAction extends ZCAction {
        /**
         * The Entrances.
         */
        final String[] entrances;

        /**
         * Instantiates a new Change entrance action.
         *
         * @param entrances the entrances
         */
        ChangeEntranceAction(String[] entrances) {
            super("改出入库口");
            // Built from the entrance names collected in mouseReleased; this array is the full
            // list offered in the dialog.
            this.entrances = entrances;
        }

        /**
         * On action.
         *
         * @param e the e
         */
        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            int row = table.getSelectedRow();
            if (row < 0) {
                setBusy(false);
                return;
            }
            Instruction inst = (Instruction) instructionsInTable.get(row);
            // Only the first selected row's entrance is compared with the choice, and the dialog
            // opens with it preselected.
            String currentEntrance = inst.getProducer();
            String nextEntrance = (String) JOptionPane.showInputDialog(
                    InstViewer2.this,
                    "可选出入库口列表",
                    "请选择新的出入库口",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    entrances,
                    inst.getProducer());
            // A cancelled dialog returns null, and picking the current entrance changes nothing.
            if (nextEntrance != null && !nextEntrance.equals(currentEntrance)) {
                int[] rows = table.getSelectedRows();
                Instruction[] selected = new Instruction[rows.length];
                // The selected instructions are copied before any request is sent, because each
                // successful request calls loadData, which replaces instructionsInTable and can
                // change the rows.
                for (int j = 0; j < rows.length; j++) {
                    selected[j] = (Instruction) instructionsInTable.get(rows[j]);
                }
                for (int j = 0; j < rows.length; j++) {
                    inst = selected[j];
                    if (JkPlatform.commitRequest(60, new Object[]{inst, nextEntrance},
                            InstViewer2.this)) {
                        loadData(false);
                    } else {
                        // Stops at the first failed request, so later selected instructions keep
                        // their old entrance.
                        break;
                    }
                }
            }
            setBusy(false);
        }
    }
}
