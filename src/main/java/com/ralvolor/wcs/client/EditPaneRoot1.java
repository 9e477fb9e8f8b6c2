/*
 * Builds a dialog-style edit pane with a button bar along its south edge: confirm, close, and six
 * communication buttons, each routed to an abstract method that a subclass fills in. The layout is
 * built once, on the first addNotify or init call: jbInit supplies the centre panel, then each
 * non-null button is wired to actionPerformed and put in the bar. When a handler returns true, a
 * command type from 1 to 7 is recorded and the enclosing window is disposed. The main pane set by
 * setMainPane or showDefaultDialog is required by addInputOn and by the two-argument showDialog.
 */
package com.ralvolor.wcs.client;

import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.util.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 带有连接、关闭、发送等按钮的编辑面板
 */
public abstract class EditPaneRoot1 extends EditPaneRoot {
    /**主面板中的按钮窗口的选项按钮：确定*/
    public static final int COMMAND_OK = 1;
    /**主面板中的按钮窗口的选项按钮：“取消”*/
    public static final int COMMAND_CANCEL = 0;
    /**程序运行初始化标志位，表示是否整体布局。
     * 只要界面没有整个变动，都不应该再执行初始化程序（否则影响效率）。*/
    protected boolean placed;
    /**确定按钮。子类可以采用protected不发布*/
    protected JButton cmdSave;
    /**代表窗口的选项按钮：关闭、退出、取消。子类可以采用protected不发布*/
    protected JButton cmdClose;
    /**是否是添加的标志，子类可以采用protected不发布*/
    protected boolean toAdd = true;
    /**原始的记录信息。子类可以采用protected不发布*/
    protected Object param = null;
    /**是否退出程序的标志，子类可以采用protected不发布*/
    protected boolean exit = false;
    /**界面返回状态, 0代表“关闭”、“取消”; 1代表“确定”; 2~7对应其他各按钮*/
    protected int commandType = 0;
    /**实现addListeners方法调用的标志。子类可以采用protected不发布*/
    protected boolean addListenersCalled = false;

    /**
     * Any button set to null before initGUI runs is left out of the bar and gets no listener.
     */
    public JButton cmdConnect;
    public JButton cmdClosed;
    public JButton cmdSend;

    public JButton cmdConnect1;
    public JButton cmdClosed1;
    protected JButton cmdSend1;


    /**
     * Supplies captions and hidden-field checks to addInputOn and acts as the dialog parent for
     * showDialog(String, boolean); it is null until setMainPane runs.
     */
    private MainPaneRoot mpr;

    /**
     * Only creates the buttons, each with an icon loaded by name. The layout stays empty until
     * initGUI, so a subclass's jbInit runs after its own constructor has finished.
     */
    public EditPaneRoot1(Object param, boolean toAdd) {
        super();
        this.setLayout(new java.awt.BorderLayout());
        this.param = param;
        this.toAdd = toAdd;

        this.cmdSave = new ZCButton("确认(S)",
                ResourceLoader.createImageIcon(null, "ok"));
        this.cmdSave.setMnemonic(KeyEvent.VK_S);

        this.cmdClose = new ZCButton("关闭(C)",
                ResourceLoader.createImageIcon(null, "cancel"));
        // Default-capable is switched off here and on the six buttons below, so cmdSave is the
        // only one of the eight left as a candidate for the window's default button.
        this.cmdClose.setDefaultCapable(false);

        this.cmdConnect = new ZCButton("连接",
                ResourceLoader.createImageIcon(null, "connect"));
        this.cmdConnect.setDefaultCapable(false);

        this.cmdClosed = new ZCButton("关闭",
                ResourceLoader.createImageIcon(null, "closed"));
        this.cmdClosed.setDefaultCapable(false);

        this.cmdSend = new ZCButton("发送",
                ResourceLoader.createImageIcon(null, "send"));
        this.cmdSend.setDefaultCapable(false);

        this.cmdConnect1 = new ZCButton("连接1",
                ResourceLoader.createImageIcon(null, "connect1"));
        this.cmdConnect1.setDefaultCapable(false);

        this.cmdClosed1 = new ZCButton("关闭1",
                ResourceLoader.createImageIcon(null, "closed1"));
        this.cmdClosed1.setDefaultCapable(false);

        this.cmdSend1 = new ZCButton("发送1",
                ResourceLoader.createImageIcon(null, "send1"));
        this.cmdSend1.setDefaultCapable(false);

    }

    public EditPaneRoot1(boolean toAdd) {
        this(null, toAdd);
    }

    /**子类应当提供默认构造方法（或者不提供构造方法）。
     *默认改本构造方法。*/
    public EditPaneRoot1() {
        this(null, true);
    }

    /**
     * 添加到上级控件中一定调用。直接调用了addListeners方法。
     */
    @Override
    public void addNotify() {
        // super.addNotify runs first. The two flags make layout building and addListeners happen
        // once, even if the pane is removed and added again. commandType, however, is reset to
        // cancel on every add, so a result from an earlier showing is not reported again.
        super.addNotify();
        if (!placed) { //初始化GUI
            initGUI();
        }
        if (!addListenersCalled) {
            this.addListeners();
            addListenersCalled = true;
        }
        commandType = COMMAND_CANCEL; //重新操作
    }

    /**
     * 可以在子类中设置各控件的监听器.
     * addNotify自动调用该方法一次。
     */
    @Override
    protected void addListeners() {
    }

    /**
     * 初始化整个GUI界面。被addNotify和init方法调用。
     * 首先调用jbInit()方法。参数是自动生成的“确定”按钮
     * 自动生成按钮条（createButtonsBar()）并增加到界面布局（“确定”按钮始终在按钮条中）。
     * 实现对按钮动作的监听（实现ActionListener接口并设置监听器）。
     */
    private void initGUI() {
        // Set before jbInit runs, so a re-entrant addNotify or init during layout building sees it
        // and does not build a second time.
        placed = true;

        // jbInit receives cmdSave and may change it (AgvConnectTest hides it). Because add is
        // called without a constraint, the returned panel goes to the BorderLayout centre.
        add(this.jbInit(this.cmdSave));

        // The bar order follows these checks: confirm, close, connect, closed, send, connect1,
        // closed1, send1.
        List<Component> buttonList = new ArrayList<>(2);
        if (this.cmdSave != null) {
            buttonList.add(this.cmdSave);
            this.cmdSave.addActionListener(this);
        }

        if (this.cmdClose != null) {
            buttonList.add(this.cmdClose);
            this.cmdClose.addActionListener(this);
        }


        if (this.cmdConnect != null) {
            buttonList.add(this.cmdConnect);
            this.cmdConnect.addActionListener(this);
        }

        if (this.cmdClosed != null) {
            buttonList.add(this.cmdClosed);
            this.cmdClosed.addActionListener(this);
        }

        if (this.cmdSend != null) {
            buttonList.add(this.cmdSend);
            this.cmdSend.addActionListener(this);
        }

        if (this.cmdConnect1 != null) {
            buttonList.add(this.cmdConnect1);
            this.cmdConnect1.addActionListener(this);
        }

        if (this.cmdClosed1 != null) {
            buttonList.add(this.cmdClosed1);
            this.cmdClosed1.addActionListener(this);
        }

        if (this.cmdSend1 != null) {
            buttonList.add(this.cmdSend1);
            this.cmdSend1.addActionListener(this);
        }

        // A null bar, possible from an override of createButtonsBar, leaves the south edge empty.
        Container buttonBar = createButtonsBar(buttonList);
        if (buttonBar != null) {
            add(buttonBar, BorderLayout.SOUTH);
        }
    }

    /**生成缺省按钮条（选项条）。
     * 该方法可被重定义。*/
    @Override
    protected Container createButtonsBar(List buttonList) {
        // The raw list must hold only Components, or copying into the Component array throws
        // ArrayStoreException.
        return ZCFixPanel.getButtonPane(true,
                (Component[]) buttonList.toArray(
                        new Component[buttonList.size()]));
    }

    /**
     * 根据事件来源的按钮,对不同指令进行不同处理
     */
    @Override
    public synchronized void actionPerformed(ActionEvent e) {
        // Each event has a single source, so at most one branch below runs. A handler that returns
        // true sets commandType to its button's number, written as sums of COMMAND_OK: connect 2,
        // closed 3, send 4, connect1 5, closed1 6, send1 7.
        Object src = e.getSource(); //按钮
        if (src == this.cmdSave) { //保存
            // Focus is requested for the button and tried again after a 50 ms pause on the event
            // thread; the action runs whether or not the button holds focus yet.
            this.cmdSave.requestFocus();
            if (!this.cmdSave.hasFocus()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                this.cmdSave.requestFocus();
            }

            if (save(this.cmdSave)) { //如果成功退出
                commandType = COMMAND_OK;
                closeParent(false);
            }

        } else if (src == this.cmdClose) { //关闭
            // closeAction can veto the close by returning false. On true the window is disposed,
            // or the program ends if exit is set.
            if (closeAction()) {
                commandType = COMMAND_CANCEL;
                closeParent(exit);
            }
        }

        // Same focus request and 50 ms retry as for cmdSave before the handler is called; the
        // other five communication branches repeat this step.
        if (src == this.cmdConnect) { //连接
            this.cmdConnect.requestFocus();
            if (!this.cmdConnect.hasFocus()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                this.cmdConnect.requestFocus();
            }

            if (connect(this.cmdConnect)) { //如果成功退出
                commandType = COMMAND_OK + COMMAND_OK;
                closeParent(false);
            }

        }

        if (src == this.cmdClosed) { //关闭
            this.cmdClosed.requestFocus();
            if (!this.cmdClosed.hasFocus()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                this.cmdClosed.requestFocus();
            }

            if (closed(this.cmdClosed)) { //如果成功退出
                commandType = COMMAND_OK + COMMAND_OK + COMMAND_OK;
                closeParent(false);
            }

        }


        if (src == this.cmdSend) { //发送
            this.cmdSend.requestFocus();
            if (!this.cmdSend.hasFocus()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                this.cmdSend.requestFocus();
            }

            if (send(this.cmdSend)) { //如果成功退出
                commandType = COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK;
                closeParent(false);
            }

        }

        if (src == this.cmdConnect1) { //连接1
            this.cmdConnect1.requestFocus();
            if (!this.cmdConnect1.hasFocus()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                this.cmdConnect1.requestFocus();
            }

            if (connect1(this.cmdConnect1)) { //如果成功退出
                commandType = COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK;
                closeParent(false);
            }

        }

        if (src == this.cmdClosed1) { //关闭1
            this.cmdClosed1.requestFocus();
            if (!this.cmdClosed1.hasFocus()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                this.cmdClosed1.requestFocus();
            }

            if (closed1(this.cmdClosed1)) { //如果成功退出
                commandType = COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK;
                closeParent(false);
            }

        }

        if (src == this.cmdSend1) { //发送1
            this.cmdSend1.requestFocus();
            if (!this.cmdSend1.hasFocus()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                this.cmdSend1.requestFocus();
            }

            if (send1(this.cmdSend1)) { //如果成功退出
                commandType = COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK + COMMAND_OK;
                closeParent(false);
            }

        }
    }


    /**操作完毕后，上级窗口试图获得是否确定的返回值。
     *只有用户选择“确定”并保存成功时返回true，否则返回false*/
    @Override
    public boolean isActionOk() {
        // Only type 1, set after a successful save, yields true. Cancel (0) and the communication
        // results 2 to 7 all yield false, even though they also close the window.
        if (commandType == COMMAND_OK)
            return true;
        else
            return false;
    }


    /**
     *关闭窗口时调用closeAction，需要退出时结束程序
     */
    @Override
    public void doAtLast() {
        // The base closeAction resets commandType to cancel, so isActionOk returns false once this
        // has run, even after a successful save. If exit is set, System.exit then ends the JVM
        // with status 0.
        closeAction();
        if (exit) {
            System.exit(0);
        }
    }

    /**将界面返回状态设为“取消”，并允许关闭*/
    @Override
    protected boolean closeAction() {
        commandType = COMMAND_CANCEL;
        return true;
    }

    /**
     * With exit false, the pane must be inside a Window, because the nearest such ancestor is
     * disposed directly.
     */
    private void closeParent(boolean exit) {
        if (exit) {
            System.exit(0);
        } else {
            Window w = (Window) SwingUtilities.
                    getAncestorOfClass(Window.class, this);
            w.dispose();
        }
    }

    /**
     * 其他动作，此处没有
     */
    @Override
    protected Action[] getOtherCommands() {
        return null;
    }

    /**
     * 设置参数，界面未布局时初始化GUI。*/
    @Override
    public void init(Object param) {
        // param is stored first, so jbInit can read the new value when this call is the one that
        // builds the layout. Once the layout is built, later param changes rebuild nothing.
        this.param = param;
        if (!placed) { //初始化GUI
            initGUI();
        }
    }

    /**
     * 取窗口的数据
     *
     * @return 界面的各组件所提供的数据
     */
    @Override
    protected abstract Object getNewData();

    /**
     * 窗口的内容，界面布局，组件，事件
     */
    @Override
    protected abstract JPanel jbInit(AbstractButton doingCmd);



    /**
     *保存，返回true时关闭窗口
     */
    @Override
    public abstract boolean save(AbstractButton doingCmd);

    /**
     * 连接
     */
    public abstract boolean connect(AbstractButton doingCmd);

    /**
     * 断开连接
     */
    public abstract boolean closed(AbstractButton doingCmd);

    /**
     * 发送
     */
    public abstract boolean send(AbstractButton doingCmd);

    /**
     * 连接2
     */
    public abstract boolean connect1(AbstractButton doingCmd);

    /**
     * 断开连接2
     */
    public abstract boolean closed1(AbstractButton doingCmd);

    /**
     * 发送2
     */
    public abstract boolean send1(AbstractButton doingCmd);


    /**
     * 显示新的类似对话框的窗口
     * 如果第一个参数是 MainPaneRoot的实例，则会自动调用
     * {@link #setMainPane}方法
     */
    public static void showDefaultDialog(Component parentComponent,
                                         String title, boolean modal, EditPaneRoot1 pane) {
        // A main pane that is already set is kept; a MainPaneRoot parent is only taken over when
        // none is set yet.
        if (parentComponent instanceof MainPaneRoot && pane.mpr == null)
            pane.setMainPane((MainPaneRoot) parentComponent);
        ZCFixPanel.showWithDialog(parentComponent, title, modal, pane);
    }


    @Override
    public void setMainPane(MainPaneRoot mpr) {
        this.mpr = mpr;
    }

    @Override
    public void showDialog(Component parentComponent, String title, boolean modal) {
        showDefaultDialog(parentComponent, title, modal, this);
    }

    /**
     * 显示类似对话框的窗口
     */
    @Override
    public void showDialog(String title, boolean modal) {
        // The dialog parent is the stored main pane, which stays null unless setMainPane, or an
        // earlier showDefaultDialog with a MainPaneRoot parent, has set it.
        showDefaultDialog(mpr, title, modal, this);
    }

    /**
     * @see #addInputOn(com.solrinix.swing.ZCFixPanel, String, Component, int, boolean)
     */
    @Override
    public boolean addInputOn(ZCFixPanel mainPane, String fieldKey,
                              Component com, boolean fixSize) {
        // Delegates to the five-argument form with fill fixed at 1.
        return addInputOn(mainPane, fieldKey, com, 1, fixSize);
    }

    /**
     * 增加一行输入，并加上字段提示列。
     * 字段提示文字由主窗口提供，主窗口隐藏该字段时不添加
     *
     * @param mainPane 要嵌入的窗口
     * @param fieldKey 字段代码
     * @param com      控件
     * @param fill     填充方式
     * @return 是否真正加上
     * @see ZCFixPanel#addComToModel(Component, boolean)
     */
    @Override
    public boolean addInputOn(ZCFixPanel mainPane, String fieldKey,
                              Component com, int fill, boolean fixSize) {
        // The caption text comes from the main pane, looked up with the same key used for the
        // hidden-field check.
        if (mpr == null)
            throw new IllegalStateException("请先调用#setMainPane方法");
        if (mpr.isHideColumn(fieldKey))
            return false;
        mainPane.addComToModel(new JLabel(mpr.getString(fieldKey)));
        mainPane.addComToModel(com, fill, fixSize);
        return true;
    }

}
