/*
 * Builds a Swing edit pane whose body comes from the subclass's jbInit, and places every non-null
 * command button in a bar along the south edge. Clicks route to the abstract handlers (save,
 * connect, closed, send and their "1" variants). When a handler returns true, its numeric code is
 * recorded in commandType and the enclosing window is disposed. The GUI is built once, on the
 * first addNotify or init; addListeners also runs only once, while commandType is reset to cancel
 * on every addNotify. showDefaultDialog binds a MainPaneRoot owner as mpr, which addInputOn needs
 * for hidden-column checks and label text.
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class EditPaneRoot2 extends EditPaneRoot {
    /**
     * These six fields are wired only if they are non-null when initGUI gathers the buttons. The
     * constructor creates only cmdSend among them, so a subclass must assign the others itself,
     * for instance inside jbInit, which runs before the list is gathered.
     */
    public JButton cmdConnect;// 连接
    public JButton cmdClosed;// 通讯关闭
    public JButton cmdSend;// 发送
    public JButton cmdConnect1;// 连接
    public JButton cmdClosed1;// 通讯关闭
    protected JButton cmdSend1;// 发送

    /**
     * 对编辑action来说,返回COMMAND_OK表示用户的动作是保存，否则表示用户取消了本次编辑。
     */
    public static final int COMMAND_OK = 1;
    /**
     * COMMAND_CANCEL is also the value restored on each addNotify and by closeAction. The other
     * handlers set codes 2 to 7, so isActionOk is true only after a successful save.
     */
    public static final int COMMAND_CANCEL = 0;

    /**
     * Set at the very start of initGUI, so the body and button bar are built at most once, whether
     * addNotify or init comes first.
     */
    protected boolean placed;
    protected JButton cmdSave;
    protected JButton cmdClose;
    protected boolean toAdd = true;
    protected Object param = null;

    /**
     * Only the close button and doAtLast read this flag; closing after save or any other command
     * never exits.
     */
    protected boolean exit = false;// 关闭该窗口时是否引起系统退出

    protected int commandType = COMMAND_CANCEL;
    /**
     * addNotify runs each time the pane joins a displayable hierarchy, such as when a dialog is
     * shown again, so this flag stops listeners from being stacked.
     */
    protected boolean addListenersCalled = false;

    /**
     * Set by setMainPane or showDefaultDialog. It must be set before addInputOn is used.
     */
    private MainPaneRoot mpr;// 所属的窗口

    public EditPaneRoot2(Object param, boolean toAdd) {
        super();
        this.setLayout(new BorderLayout());// 先创建layout
        this.param = param;
        this.toAdd = toAdd;

        // Save and close are always created here; a subclass can null them out before the GUI is
        // built to keep them off the bar.
        cmdSave = new ZCButton("确认(S)", ResourceLoader.createImageIcon(null, "ok"));
        cmdSave.setMnemonic('S');

        /* 初始化发送按钮 */
        cmdSend = new ZCButton("发送", ResourceLoader.createImageIcon(null, "send"));
        cmdSend.setDefaultCapable(false);
        cmdSend.setMnemonic('S');

        cmdClose = new ZCButton("关闭(C)", ResourceLoader.createImageIcon(null, "cancel"));
        cmdClose.setDefaultCapable(false);
    }

    public EditPaneRoot2(boolean toAdd) {
        this(null, toAdd);
    }

    public EditPaneRoot2() {
        this(null, true);
    }

    /**
     * initGUI runs before addListeners, so a subclass's listeners can reach the components its
     * jbInit created.
     */
    public void addNotify() {
        super.addNotify();
        if (!this.placed) {
            initGUI();
        }
        if (!addListenersCalled) { // 监听器只添加一次
            addListeners();
            addListenersCalled = true;
        }
        // Each time the pane is shown, the outcome starts as cancel, so a caller reads only the
        // result of the latest showing.
        commandType = COMMAND_CANCEL;
    }

    /**
     * 对所有按钮及其它内部组件添加实际的监听器
     */
    protected void addListeners() {// 子类若要添加特定监听器，先调用super#addListeners，再添加即可
        // 具体代码由派生类来完成
    }

    /**
     * Builds the body first, then the button list, then the bar, so any buttons assigned in jbInit
     * are included.
     */
    private void initGUI() {
        placed = true;

        // 1.先调用jbInit方法创建主面板。
        this.add(jbInit((AbstractButton) cmdSave));

        // 2.再初始化相关按钮。
        List commands = new ArrayList(2);
        if (cmdSave != null) {
            commands.add(cmdSave);
            cmdSave.addActionListener(this);
        }
        if (cmdClose != null) {
            commands.add(cmdClose);
            cmdClose.addActionListener(this);
        }

        /* 连接按钮 */
        if (cmdConnect != null) {
            commands.add(cmdConnect);
            cmdConnect.addActionListener(this);
        }
        if (cmdClosed != null) {
            commands.add(cmdClosed);
            cmdClosed.addActionListener(this);
        }
        if (cmdSend != null) {
            commands.add(cmdSend); // 将发送按钮添加进来
            cmdSend.addActionListener(this);
        }
        if (cmdConnect1 != null) {
            commands.add(cmdConnect1);
            cmdConnect1.addActionListener(this);
        }
        if (cmdClosed1 != null) {
            commands.add(cmdClosed1);
            cmdClosed1.addActionListener(this);
        }
        if (cmdSend1 != null) {
            commands.add(cmdSend1); // 将发送按钮添加进来
            cmdSend1.addActionListener(this);
        }

        // 3.再初始化按钮栏。
        Container buttonsBar = createButtonsBar(commands);
        // An override of createButtonsBar may return null to leave the south edge empty.
        if (buttonsBar != null)
            this.add(buttonsBar, BorderLayout.SOUTH);
    }

    /**
     * 创建按钮栏。
     */
    protected Container createButtonsBar(List commands) {
        // The list holds only components, so it is copied into an exactly sized Component array
        // for the bar factory.
        return ZCFixPanel.getButtonPane(true, (Component[]) (commands.toArray(new Component[commands.size()])));
    }

    /**
     * For every button except close, focus is requested first. This lets a focused input commit
     * its edit when it loses focus, before the handler reads the data. If focus is not granted,
     * the code waits 50 ms on the calling thread and asks once more. The handler runs whether or
     * not the button holds focus yet.
     */
    public synchronized void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == cmdSave) {
            cmdSave.requestFocus();// 先让按钮获得焦点，使输入组件的内容提交
            if (!cmdSave.hasFocus()) {
                try {
                    Thread.sleep(50);
                }catch(InterruptedException ex){}
           cmdSave.requestFocus();
            }

            // A successful save marks the edit as confirmed and closes the window without exiting,
            // whatever exit is set to.
            if (save(cmdSave)) {
                commandType = COMMAND_OK;
                closeParent(false);
            }
        } else if (o == cmdClose) {
            // closeAction may veto; only when it returns true is the window closed, or the system
            // exited if exit is true.
            if (closeAction()) {
                commandType = COMMAND_CANCEL;
                closeParent(exit);
            }
        } 
        
        /*添加的连接按钮 */
        if (o == cmdConnect) {
            cmdConnect.requestFocus();
            if (!cmdConnect.hasFocus()) {
                try { 
                    Thread.sleep(50);
                }catch(InterruptedException ex){}
                cmdConnect.requestFocus();
            }

            if (connect(cmdConnect)) {
                // Codes 2 to 7 distinguish which non-save command closed the window; none of them
                // equals COMMAND_OK.
                commandType = 2;
                closeParent(false);
            }
        }
        if (o == cmdClosed) {
            cmdClosed.requestFocus();
            if (!cmdClosed.hasFocus()) {
                try {
                    Thread.sleep(50);
                }catch(InterruptedException ex){}
                cmdClosed.requestFocus();
            }

            if (closed(cmdClosed)) {
                commandType = 3;
                closeParent(false);
            }
        }
        if (o == cmdSend) {
            cmdSend.requestFocus();
            if (!cmdSend.hasFocus()) {
                try {
                    Thread.sleep(50);
                }catch(InterruptedException ex){}
                cmdSend.requestFocus();
            }

            if (send(cmdSend)) {
                commandType = 4;
                closeParent(false);
            }
        }
        if (o == cmdConnect1) {
            cmdConnect1.requestFocus();
            if (!cmdConnect1.hasFocus()) {
                try {
                    Thread.sleep(50);
                }catch(InterruptedException ex){}
                cmdConnect1.requestFocus();
            }

            if (connect1(cmdConnect1)) {
                commandType = 5;
                closeParent(false);
            }
        }
        if (o == cmdClosed1) {
            cmdClosed1.requestFocus();
            if (!cmdClosed1.hasFocus()) {
                try {
                    Thread.sleep(50);
                }catch(InterruptedException ex){}
                cmdClosed1.requestFocus();
            }

            if (closed1(cmdClosed1)) {
                commandType = 6;
                closeParent(false);
            }
        }
        if (o == cmdSend1) {
            cmdSend1.requestFocus();
            if (!cmdSend1.hasFocus()) {
                try {
                    Thread.sleep(50);
                }catch(InterruptedException ex){}
                cmdSend1.requestFocus();
            }

            if (send1(cmdSend1)) {
                commandType = 7;
                closeParent(false);
            }
        }
    }

    
    public boolean isActionOk() {
        if (commandType == COMMAND_OK) {
            return true;
        }
        return false;
    }

    /**
     * Runs closeAction but ignores its answer, then ends the process if exit is true.
     */
    public void doAtLast() {
        closeAction();
        if (exit) {
            System.exit(0);
        }
    }

    /**
     * @return boolean
     *         按下关闭按钮执行的动作，本方法返回true表示确认关闭，false表示不关闭
     */
    protected boolean closeAction() {
        commandType = COMMAND_CANCEL;
        return true;
    }

    /**
     * 关闭数据界面窗口所引起的连带关闭动作
     */
    private void closeParent(boolean isExit) {
        if (isExit) {// 系统退出
            System.exit(0);
        } else {// 非系统退出,关闭所在的窗口
            // The nearest Window ancestor is the dialog that showWithDialog placed this pane in,
            // so that whole dialog is disposed.
            Window window = (Window) SwingUtilities.getAncestorOfClass(java.awt.Window.class, this);
            window.dispose();
        }
    }

    protected Action[] getOtherCommands() {
        return null;
    }

    /**
     * Replaces param and builds the GUI if needed. Unlike addNotify, it neither adds listeners nor
     * resets commandType, and an already built GUI is not rebuilt for the new data.
     */
    public void init(Object newData) {
        param = newData;
        if (!placed) {// 界面尚未初始化，则初始化。
            initGUI();
        }
    }

    protected abstract Object getNewData();

    protected abstract JPanel jbInit(AbstractButton commandSave);

    /**
     * 保存用户输入的数据，返回true表示保存成功。
     */
    public abstract boolean save(AbstractButton commandSave);

    public abstract boolean connect(AbstractButton commandSave);

    public abstract boolean closed(AbstractButton commandSave);

    public abstract boolean send(AbstractButton commandSave);

    public abstract boolean connect1(AbstractButton commandSave);

    public abstract boolean closed1(AbstractButton commandSave);

    public abstract boolean send1(AbstractButton commandSave);

    /**
     * 显示编辑界面
     *
     * @param owner
     *            Component 父组件
     * @param title
     *            String 窗口标题
     * @param modal
     *            boolean 是否作为模态窗口
     * @param pane
     *            EditPaneRoot2 待显示的面板
     */
    public static void showDefaultDialog(java.awt.Component owner, String title, boolean modal, EditPaneRoot2 pane) {
        // A pane that already has a main pane keeps it; only an unbound pane adopts a MainPaneRoot
        // owner.
        if (owner instanceof MainPaneRoot && pane.mpr == null) { // 如果可能作适应性调整,则作
            pane.setMainPane((MainPaneRoot) owner);
        }
        ZCFixPanel.showWithDialog(owner, title, modal, pane);
    }

    public void setMainPane(MainPaneRoot mpr){
        this.mpr = mpr;
    }

    /**
     * 在指定父组件下显示编辑窗口。
     */
    public void showDialog(java.awt.Component owner, String title, boolean modal) {
        showDefaultDialog(owner, title, modal, this);
    }

    /** 在所属的主窗口下显示编辑窗口 */
    public void showDialog(String title,boolean modal){
        // Uses the bound main pane as owner, so setMainPane or a prior showDefaultDialog with a
        // MainPaneRoot should come first.
        showDefaultDialog(mpr, title, modal, this);
    }

    /**
     * 向容器添加字段标签及输入框。
     *
     * @param isGloballyFilled
     *            是否水平填充
     */
    public boolean addInputOn(ZCFixPanel container, String fieldName, java.awt.Component input, boolean isGloballyFilled) {
        // The input occupies one grid cell.
        return addInputOn(container, fieldName, input, 1, isGloballyFilled);
    }

    /**
     * 向容器添加字段标签及输入框，字段被隐藏时不添加并返回false。
     *
     * @param gridWidth
     *            输入框占用网格的宽度
     * @param isGloballyFilled
     *            是否水平填充
     */
    public boolean addInputOn(ZCFixPanel container, String fieldName, java.awt.Component input, int gridWidth,
            boolean isGloballyFilled) {
        if (mpr == null) throw new IllegalStateException("请先调用#setMainPane方法");

        // Hidden fields add neither label nor input, and the caller gets false, so it can skip
        // related setup.
        if (mpr.isHideColumn(fieldName)) {
            return false;
        }

        // The label text is looked up through the main pane by field name, then the input is added
        // with the requested width and fill.
        container.addComToModel(new JLabel(mpr.getString(fieldName)));
        container.addComToModel(input, gridWidth, isGloballyFilled);
        return true;
    }
}
