package com.zaldeza.frame.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * F1 help for the components of a container (of every window when the container is null): the
 * tool tip of the component under the mouse, or else of the focused one, is shown in a message;
 * without one, the text about the program ("system.about").
 */
public class AWTEventExtend implements AWTEventListener {
    private final Container container;
    private Component underMouse;

    public AWTEventExtend(Container container) {
        this.container = container;
    }

    public void eventDispatched(AWTEvent event) {
        if (!(event.getSource() instanceof Component)) {
            return;
        }
        Component src = (Component) event.getSource();
        if (container != null && !SwingUtilities.isDescendingFrom(src, container)) {
            return;
        }
        if (event.getID() == MouseEvent.MOUSE_ENTERED) {
            underMouse = src;
        } else if (event.getID() == MouseEvent.MOUSE_EXITED && underMouse == src) {
            underMouse = null;
        } else if (event.getID() == KeyEvent.KEY_PRESSED && ((KeyEvent) event).getKeyCode() == KeyEvent.VK_F1) {
            ((KeyEvent) event).consume();
            String help = helpOf(underMouse);
            if (help == null) {
                help = helpOf(src);
            }
            if (help == null) {
                help = UIManager.getString("system.about");
            }
            JOptionPane.showMessageDialog(src, help, "帮助", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private static String helpOf(Component c) {
        for (; c != null; c = c.getParent()) {
            if (c instanceof JComponent) {
                String tip = ((JComponent) c).getToolTipText();
                if (tip != null && tip.length() > 0) {
                    return tip;
                }
            }
        }
        return null;
    }
}
