package com.solrinix.swing;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box where, with the input text switched on, the keys typed in quick succession make a
 * prefix that selects the first item starting with it; the prefix is shown as the tool tip.
 */
public class IndexComboBox extends JComboBox {
    private static final long TYPE_PAUSE = 1000L;

    public IndexComboBox(Object[] items) {
        super(items);
    }

    public void setShowInputTextOnePopupMenu(boolean show) {
        setKeySelectionManager(show ? new PrefixSelection() : null);
        if (!show) {
            setToolTipText(null);
        }
    }

    class PrefixSelection implements KeySelectionManager {
        private final StringBuilder typed = new StringBuilder();
        private long lastTime;

        public int selectionForKey(char aKey, ComboBoxModel model) {
            long now = System.currentTimeMillis();
            if (now - lastTime > TYPE_PAUSE) {
                typed.setLength(0);
            }
            lastTime = now;
            typed.append(Character.toLowerCase(aKey));
            String prefix = typed.toString();
            setToolTipText(prefix);
            for (int i = 0; i < model.getSize(); i++) {
                Object o = model.getElementAt(i);
                if (o != null && o.toString().toLowerCase().startsWith(prefix)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
