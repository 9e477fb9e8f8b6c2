package com.solrinix.swing;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action whose name may carry its mnemonic, as in "刷新(R)".
 */
public abstract class ZCAction extends AbstractAction {

    public ZCAction() {
        super();
    }

    public ZCAction(String name) {
        super(name);
        int mnemonic = getMnemonic(name);
        if (mnemonic != 0) {
            setMnemonic(mnemonic);
        }
    }

    public String getName() {
        return (String) getValue(Action.NAME);
    }

    public void setIcon(Icon icon) {
        putValue(Action.SMALL_ICON, icon);
    }

    public void setMnemonic(int mnemonic) {
        putValue(Action.MNEMONIC_KEY, Integer.valueOf(mnemonic));
    }

    /**
     * The key code of the character inside the last "(X)" of the text; 0 when there is none.
     * "执行(G)" gives 'G', "定点作业(G)..." too.
     */
    public static int getMnemonic(String text) {
        if (text == null) {
            return 0;
        }
        char c = 0;
        int close = text.lastIndexOf(')');
        int open = close >= 2 ? text.lastIndexOf('(', close - 2) : -1;
        if (open >= 0 && close == open + 2) {
            c = text.charAt(open + 1);
        }
        if (c >= 'a' && c <= 'z') {
            c = Character.toUpperCase(c);
        }
        return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ? c : 0;
    }
}
