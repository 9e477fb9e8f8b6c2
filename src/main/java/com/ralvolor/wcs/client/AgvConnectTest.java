/*
 * Shows one shared panel with three text fields (an address, a port and a remark) above the
 * inherited button bar, and turns each of the six communication buttons into one
 * SecureAccesser.commitRequest call. Connect sends the three field texts. The other five each send
 * a fixed string with their own second numeric argument. Every handler reports success or failure
 * in a message dialog and returns false, so the base class never closes the window after them.
 */
package com.ralvolor.wcs.client;

import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.xml.Element;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class AgvConnectTest extends EditPaneRoot1 implements ItemListener {
    /**
     * 窗口唯一实例；实现单例模式
     */
    private static AgvConnectTest singleton;
    /**
     * Taken from the argument of the first getInstance call and may be null.
     */
    private final Element stockRoot;
    /**
     * The three fields are created in jbInit, which initGUI runs before any button gets its
     * listener, so they are non-null whenever a button handler reads them.
     */
    private JTextComponent txtIP;
    private JTextComponent txtPORT;
    private JTextComponent txtRemark;

    /**
     * @param stockRoot 库位信息表根节点,可以为null
     */
    private AgvConnectTest(Element stockRoot) {
        super();
        this.stockRoot = stockRoot;
    }

    /**
     * 获取此面板的唯一实例
     */
    public static AgvConnectTest getInstance(Element dist) {
        // Only the first call builds the panel; later calls return that same instance and ignore
        // their argument until release clears it.
        if (singleton == null) singleton = new AgvConnectTest(dist);
        return singleton;
    }

    /**
     * 关闭所在窗口并释放实例。
     */
    public static void release() {
        // The panel must be inside a window here. Disposing the window and clearing the field lets
        // the next getInstance build a fresh panel.
        if (singleton != null) {
            // 获取所在窗口
            Window w = SwingUtilities.getWindowAncestor(singleton);
            w.dispose();
            singleton = null;
        }
    }

    @Override
    protected Object getNewData() {
        return null;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

    }

    @Override
    protected JPanel jbInit(AbstractButton doingCmd) {
        ZCFixPanel mainPane = new ZCFixPanel();
        String fldKey;
        JLabel lbl;


        fldKey = "IP";
        mainPane.addComToModel(lbl = new JLabel(fldKey));
        // setLabelFor ties each label to its field, so the mnemonic that ZCAction.getMnemonic
        // takes from the label text moves focus to that field.
        lbl.setLabelFor(txtIP = new JTextField("127.0.0.1", 30));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(fldKey));
        mainPane.addComToModel(txtIP, true);
        mainPane.newLine();

        fldKey = "PORT";
        mainPane.addComToModel(lbl = new JLabel(fldKey));
        lbl.setLabelFor(txtPORT = new JTextField("60000", 30));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(fldKey));
        mainPane.addComToModel(txtPORT, true);
        mainPane.newLine();


        fldKey = "说明(M)";
        mainPane.addComToModel(lbl = new JLabel(fldKey));
        lbl.setLabelFor(txtRemark = new JTextField("1234567880", 30));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(fldKey));
        mainPane.addComToModel(txtRemark, true);
        mainPane.newLine();

        // Hides the inherited confirm button. Since save returns false, pressing it could never
        // close the window anyway.
        cmdSave.hide();
        return mainPane.getSubPane();
    }

    @Override
    public boolean save(AbstractButton doingCmd) {
        // Never succeeds, so actionPerformed never records COMMAND_OK for this panel and
        // isActionOk stays false.
        return false;
    }


    @Override
    public boolean connect(AbstractButton doingCmd) {
        // The texts are sent as they are, without parsing, in one Object array in the order
        // address, port, remark.
        String ip = txtIP.getText();
        String port = txtPORT.getText();
        String remark = txtRemark.getText();
        if (SecureAccesser.isSuccess(
                SecureAccesser.commitRequest(99, 80, new Object[]{ip, port, remark}), this))
            ZCFixPanel.showMessageDialog(this, "连接成功");
        else
            ZCFixPanel.showMessageDialog(this, "连接失败");
        // Returning false whatever the outcome keeps the window open, because actionPerformed only
        // sets a command type and closes the parent on true.
        return false;
    }

    @Override
    public boolean closed(AbstractButton doingCmd) {
        // Closed, send, connect1, closed1 and send1 all follow this pattern, with second numeric
        // arguments 81 to 85 in that order; only the sent string and the dialog text differ.
        String data = "333";
        if (SecureAccesser.isSuccess(
                SecureAccesser.commitRequest(99, 81, data), this))
            ZCFixPanel.showMessageDialog(this, "关闭成功");
        else
            ZCFixPanel.showMessageDialog(this, "关闭失败");
        return false;
    }

    @Override
    public boolean send(AbstractButton doingCmd) {
        String data = "333";
        if (SecureAccesser.isSuccess(
                SecureAccesser.commitRequest(99, 82, data), this))
            ZCFixPanel.showMessageDialog(this, "发送成功");
        else
            ZCFixPanel.showMessageDialog(this, "发送失败");
        return false;
    }


    @Override
    public boolean connect1(AbstractButton doingCmd) {
        String data = "444";
        if (SecureAccesser.isSuccess(
                SecureAccesser.commitRequest(99, 83, data), this))
            ZCFixPanel.showMessageDialog(this, "服务连接成功");
        else
            ZCFixPanel.showMessageDialog(this, "服务连接失败");
        return false;
    }

    @Override
    public boolean closed1(AbstractButton doingCmd) {
        String data = "555";
        if (SecureAccesser.isSuccess(
                SecureAccesser.commitRequest(99, 84, data), this))
            ZCFixPanel.showMessageDialog(this, "服务关闭成功");
        else
            ZCFixPanel.showMessageDialog(this, "服务关闭失败");
        return false;
    }

    @Override
    public boolean send1(AbstractButton doingCmd) {
        String data = "333";
        if (SecureAccesser.isSuccess(
                SecureAccesser.commitRequest(99, 85, data), this))
            ZCFixPanel.showMessageDialog(this, "服务发送成功");
        else
            ZCFixPanel.showMessageDialog(this, "服务发送失败");
        return false;
    }
}
