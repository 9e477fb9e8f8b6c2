package com.solrinix.frame.client;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import com.solrinix.swing.ZCAction;

/**
 * Closes the window of the button or menu item, as its close box would.
 */
public class CloseAction extends ZCAction {

    public CloseAction() {
        super("关闭(C)");
    }

    public void actionPerformed(ActionEvent e) {
        Component c = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        // a menu item sits in a popup; its window is the one of the menu that opened it
        while (c != null && c.getParent() instanceof JPopupMenu) {
            c = ((JPopupMenu) c.getParent()).getInvoker();
        }
        Window w = c == null ? null : c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        if (w != null) {
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        }
    }
}
