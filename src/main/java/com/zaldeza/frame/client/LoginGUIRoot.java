package com.zaldeza.frame.client;

import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * The look of the client's windows.
 */
public class LoginGUIRoot {
    private LoginGUIRoot() {
    }

    /**
     * The system's look and feel (the default one when it cannot be set); tool tips stay up long
     * enough to read the device details.
     */
    public static void setUI() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.err.println("界面风格无法设置：" + e);
        }
        ToolTipManager.sharedInstance().setDismissDelay(60000);
    }
}
