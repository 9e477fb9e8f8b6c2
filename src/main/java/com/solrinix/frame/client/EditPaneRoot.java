package com.solrinix.frame.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.util.ResourceLoader;

/**
 * An edit pane: the subclass builds the input panel (jbInit), reads its data (getNewData) and
 * saves it (save). Below the input panel stands a bar with the confirm and close buttons (and the
 * other commands). The pane is laid out once, when first shown or initialised; confirming closes
 * the window once save succeeds.
 */
public abstract class EditPaneRoot extends JPanel implements ActionListener {
    public static final int COMMAND_OK = 1;
    public static final int COMMAND_CANCEL = 0;

    protected AbstractButton cmdSave;
    protected AbstractButton cmdClose;
    /** The data being edited, given to init. */
    protected Object param;
    protected boolean placed;
    /** Closing the pane ends the program. */
    protected boolean exit;
    protected int commandType = COMMAND_CANCEL;
    private boolean addListenersCalled;
    private MainPaneRoot mpr;

    public EditPaneRoot() {
        super(new BorderLayout());
        cmdSave = new ZCButton("确认(S)", ResourceLoader.createImageIcon(null, "ok"));
        cmdSave.setMnemonic(KeyEvent.VK_S);
        cmdClose = new ZCButton("关闭(C)", ResourceLoader.createImageIcon(null, "cancel"));
    }

    public void addNotify() {
        super.addNotify();
        if (!placed) {
            initGUI();
        }
        if (!addListenersCalled) {
            addListeners();
            addListenersCalled = true;
        }
        commandType = COMMAND_CANCEL;
    }

    /** Called once, when the pane is first shown, to add the listeners of the inputs. */
    protected void addListeners() {
    }

    private void initGUI() {
        placed = true;
        add(jbInit(cmdSave));
        List<Component> buttons = new ArrayList<Component>(2);
        if (cmdSave != null) {
            buttons.add(cmdSave);
            cmdSave.addActionListener(this);
        }
        Action[] others = getOtherCommands();
        if (others != null) {
            for (int i = 0; i < others.length; i++) {
                buttons.add(new ZCButton(others[i]));
            }
        }
        if (cmdClose != null) {
            buttons.add(cmdClose);
            cmdClose.addActionListener(this);
        }
        Container bar = createButtonsBar(buttons);
        if (bar != null) {
            add(bar, BorderLayout.SOUTH);
        }
    }

    /** The bar holding the buttons, in list order. */
    protected Container createButtonsBar(List buttons) {
        return ZCFixPanel.getButtonPane(true, (Component[]) buttons.toArray(new Component[buttons.size()]));
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == cmdSave) {
            // focus first, so that an input being edited commits its text
            cmdSave.requestFocusInWindow();
            if (save(cmdSave)) {
                commandType = COMMAND_OK;
                closeParent(false);
            }
        } else if (src == cmdClose) {
            if (closeAction()) {
                commandType = COMMAND_CANCEL;
                closeParent(exit);
            }
        }
    }

    private void closeParent(boolean exit) {
        if (exit) {
            System.exit(0);
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.dispose();
        }
    }

    /** True when the pane was closed by a successful confirm. */
    public boolean isActionOk() {
        return commandType == COMMAND_OK;
    }

    /** Called when the window of the pane is closed. */
    public void doAtLast() {
        closeAction();
        if (exit) {
            System.exit(0);
        }
    }

    /** May refuse the close by returning false. */
    protected boolean closeAction() {
        commandType = COMMAND_CANCEL;
        return true;
    }

    /** Further commands for the button bar; none here. */
    protected Action[] getOtherCommands() {
        return null;
    }

    /** Sets the data to edit, laying the pane out first if not done yet. */
    public void init(Object param) {
        this.param = param;
        if (!placed) {
            initGUI();
        }
    }

    protected abstract JPanel jbInit(AbstractButton cmdSave);

    protected abstract Object getNewData();

    /** Saves the data; true closes the pane. */
    public abstract boolean save(AbstractButton cmdSave);

    public void setMainPane(MainPaneRoot mpr) {
        this.mpr = mpr;
    }

    public void showDialog(Component parent, String title, boolean modal) {
        if (parent instanceof MainPaneRoot && mpr == null) {
            setMainPane((MainPaneRoot) parent);
        }
        ZCFixPanel.showWithDialog(parent, title, modal, this);
    }

    public void showDialog(String title, boolean modal) {
        showDialog(mpr, title, modal);
    }

    public boolean addInputOn(ZCFixPanel mainPane, String fieldKey, Component com, boolean fill) {
        return addInputOn(mainPane, fieldKey, com, 1, fill);
    }

    /**
     * Adds a label (the main pane's text for the field) and the input to the form, unless the main
     * pane hides the field.
     */
    public boolean addInputOn(ZCFixPanel mainPane, String fieldKey, Component com, int gridWidth, boolean fill) {
        if (mpr == null) {
            throw new IllegalStateException("请先调用#setMainPane方法");
        }
        if (mpr.isHideColumn(fieldKey)) {
            return false;
        }
        mainPane.addComToModel(new JLabel(mpr.getString(fieldKey)));
        mainPane.addComToModel(com, gridWidth, fill);
        return true;
    }
}
