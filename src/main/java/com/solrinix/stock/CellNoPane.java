package com.solrinix.stock;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import com.solrinix.util.StringKit;

/**
 * The input of a cell number: a name, then line, column and layer inputs, each with its label.
 * The value is the three parts joined by '-', each zero-padded to its maximum digit count when
 * one is set and the part is a number ("01-002-03").
 */
public class CellNoPane extends JPanel {
    private final JLabel nameLabel;
    private final JComponent[] inputs;
    private short maxLineNo;
    private short maxColumnNo;
    private short maxLayerNo;

    public CellNoPane(String name, String[] labels, JComponent[] inputs) {
        super(new FlowLayout(FlowLayout.LEADING, 4, 0));
        this.inputs = inputs;
        add(nameLabel = new JLabel(name));
        for (int i = 0; i < inputs.length; i++) {
            if (labels != null && i < labels.length && labels[i] != null) {
                JLabel lbl = new JLabel(labels[i]);
                lbl.setLabelFor(inputs[i]);
                add(lbl);
            }
            add(inputs[i]);
        }
    }

    public JLabel getNameLabel() {
        return nameLabel;
    }

    public JComponent getLine() {
        return inputs[0];
    }

    public JComponent getColumn() {
        return inputs[1];
    }

    public JComponent getLayer() {
        return inputs[2];
    }

    /** Digit count of the line number (0: as typed). */
    public void setMaxLineNo(short digits) {
        maxLineNo = digits;
    }

    public void setMaxColumnNo(short digits) {
        maxColumnNo = digits;
    }

    public void setMaxLayerNo(short digits) {
        maxLayerNo = digits;
    }

    public String getValue() {
        return part(getLine(), maxLineNo) + '-' + part(getColumn(), maxColumnNo) + '-' + part(getLayer(), maxLayerNo);
    }

    private static String part(JComponent input, short digits) {
        Object v = input instanceof JComboBox ? ((JComboBox) input).getSelectedItem()
                : input instanceof JTextComponent ? ((JTextComponent) input).getText() : null;
        String s = v == null ? "" : v.toString().trim();
        if (digits > 0 && s.matches("[0-9]+")) {
            s = StringKit.paddingChar(s, digits, '0', true);
        }
        return s;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < inputs.length; i++) {
            inputs[i].setEnabled(enabled);
        }
    }
}
