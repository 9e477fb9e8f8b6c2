/*
 * Opens an information dialog showing the UIManager text under "system.about", titled with
 * getName().
 */
package com.solrinix.frame.client;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import com.solrinix.swing.ZCAction;

/**
 * Shows the text about the program, kept in UIManager under "system.about".
 */
public class ShowAboutAction extends ZCAction {

    public ShowAboutAction() {
        super("关于(A)...");
    }

    public void actionPerformed(ActionEvent e) {
        // A source that is not a Component leaves the parent null, and the dialog then uses the
        // default frame.
        Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        JOptionPane.showMessageDialog(parent == null ? null : JOptionPane.getFrameForComponent(parent),
                UIManager.getString("system.about"), getName(), JOptionPane.INFORMATION_MESSAGE);
    }
}
