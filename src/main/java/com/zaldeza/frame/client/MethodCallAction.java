package com.zaldeza.frame.client;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

import com.solrinix.swing.ZCAction;

/**
 * An action that calls a public method of the target taking this action: target.method(ZCAction).
 * The values put on the action are there for the method to read.
 */
public class MethodCallAction extends ZCAction {
    private final Object target;
    private final String method;

    public MethodCallAction(String caption, Object target, String method) {
        super(caption);
        this.target = target;
        this.method = method;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            Method m = target.getClass().getMethod(method, ZCAction.class);
            m.invoke(target, this);
        } catch (InvocationTargetException ex) {
            fail(e, ex.getCause());
        } catch (Exception ex) {
            fail(e, ex);
        }
    }

    private void fail(ActionEvent e, Throwable t) {
        t.printStackTrace();
        Component parent = e != null && e.getSource() instanceof Component ? (Component) e.getSource() : null;
        JOptionPane.showMessageDialog(parent, String.valueOf(t), getName(), JOptionPane.ERROR_MESSAGE);
    }
}
