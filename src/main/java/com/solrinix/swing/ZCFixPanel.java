package com.solrinix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.solrinix.frame.client.EditPaneRoot;

/**
 * A form panel filled row by row: each addComToModel puts a component in the next cell of the
 * current row, newLine starts the next row. The static helpers show messages and dialogs.
 */
public class ZCFixPanel extends JPanel {
    private final GridBagConstraints gbc = new GridBagConstraints();
    private int row;
    private int column;
    private JPanel subPane;

    public ZCFixPanel() {
        super(new GridBagLayout());
        setOpaque(false);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 2, 2, 2);
    }

    public void setComponentInsets(Insets insets) {
        gbc.insets = (Insets) insets.clone();
    }

    public Insets getComponentInsets() {
        return (Insets) gbc.insets.clone();
    }

    public void addComToModel(Component c) {
        addComToModel(c, 1, 1, GridBagConstraints.NONE);
    }

    /** fill: stretch the component over the width of its cell. */
    public void addComToModel(Component c, boolean fill) {
        addComToModel(c, 1, fill);
    }

    public void addComToModel(Component c, int gridWidth) {
        addComToModel(c, gridWidth, 1, GridBagConstraints.NONE);
    }

    public void addComToModel(Component c, int gridWidth, boolean fill) {
        addComToModel(c, gridWidth, 1, fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE);
    }

    /**
     * fill is one of GridBagConstraints' NONE, BOTH, HORIZONTAL, VERTICAL; a component filling a
     * direction takes the free room of that direction.
     */
    public void addComToModel(Component c, int gridWidth, int gridHeight, int fill) {
        place(c, column, row, gridWidth, gridHeight, fill);
        column += gridWidth;
    }

    /**
     * Puts the component at the given cell of the panel; the next component follows it on the
     * row gridY.
     */
    public void addComToModel(Component c, int gridX, int gridY, int gridWidth, int gridHeight) {
        place(c, gridX, gridY, gridWidth, gridHeight, GridBagConstraints.HORIZONTAL);
        row = gridY;
        column = gridX + gridWidth;
    }

    private void place(Component c, int x, int y, int w, int h, int fill) {
        GridBagConstraints cons = (GridBagConstraints) gbc.clone();
        cons.gridx = x;
        cons.gridy = y;
        cons.gridwidth = w;
        cons.gridheight = h;
        cons.fill = fill;
        cons.weightx = (fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH) ? 1.0 : 0.0;
        cons.weighty = (fill == GridBagConstraints.VERTICAL || fill == GridBagConstraints.BOTH) ? 1.0 : 0.0;
        add(c, cons);
    }

    public void newLine() {
        newLine(0);
    }

    /** Starts the next row, leaving the first indent cells of it empty. */
    public void newLine(int indent) {
        row++;
        column = indent;
    }

    /** This panel inside a pane with a margin, to be put into a window or another panel. */
    public JPanel getSubPane() {
        if (subPane == null) {
            subPane = new JPanel(new BorderLayout());
            subPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            subPane.add(this);
        }
        return subPane;
    }

    public static void showMessageDialog(Component parent, String message) {
        showMessageDialog(parent, message, JOptionPane.INFORMATION_MESSAGE);
    }

    /** type: a JOptionPane message type, e.g. ERROR_MESSAGE (0) or INFORMATION_MESSAGE (1). */
    public static void showMessageDialog(Component parent, String message, int type) {
        JOptionPane.showMessageDialog(parent, message, "提示", type);
    }

    /** Asks a yes/no question; true for yes. */
    public static boolean isSure(Component parent, String question) {
        return JOptionPane.showConfirmDialog(parent, question, "确认", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * A dialog owned by the window of parent (or by the root frame when parent is null or not in
     * a window), disposed on close.
     */
    public static JDialog createDialog(Component parent, String title, boolean modal) {
        Window owner = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        JDialog d;
        if (owner instanceof Frame) {
            d = new JDialog((Frame) owner, title, modal);
        } else if (owner instanceof Dialog) {
            d = new JDialog((Dialog) owner, title, modal);
        } else {
            d = new JDialog(JOptionPane.getRootFrame(), title, modal);
        }
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        return d;
    }

    /**
     * Shows the component in a dialog centred on parent. Closing the window of an edit pane lets
     * the pane finish (doAtLast).
     */
    public static void showWithDialog(Component parent, String title, boolean modal, final Component content) {
        JDialog d = createDialog(parent, title, modal);
        d.getContentPane().add(content);
        if (content instanceof EditPaneRoot) {
            d.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    ((EditPaneRoot) content).doAtLast();
                }
            });
        }
        d.pack();
        d.setLocationRelativeTo(parent != null ? parent : d.getOwner());
        d.setVisible(true);
    }

    public static JPanel getButtonPane(Component[] components) {
        return getButtonPane(false, components);
    }

    /**
     * A right-aligned row of the components; sameSize gives them all the size of the largest.
     */
    public static JPanel getButtonPane(boolean sameSize, Component[] components) {
        JPanel pane = new JPanel(sameSize ? new ButtonLayout(FlowLayout.TRAILING, 5, 5)
                : new FlowLayout(FlowLayout.TRAILING, 5, 5));
        for (int i = 0; i < components.length; i++) {
            pane.add(components[i]);
        }
        return pane;
    }
}
