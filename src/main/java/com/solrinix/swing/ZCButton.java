package com.solrinix.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that takes its mnemonic from its text, as ZCAction does.
 */
public class ZCButton extends JButton {

    public ZCButton(String text) {
        this(text, null);
    }

    public ZCButton(String text, Icon icon) {
        super(text, icon);
        int mnemonic = ZCAction.getMnemonic(text);
        if (mnemonic != 0) {
            setMnemonic(mnemonic);
        }
    }

    public ZCButton(Action action) {
        super(action);
    }
}
