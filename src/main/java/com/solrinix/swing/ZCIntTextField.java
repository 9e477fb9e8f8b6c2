package com.solrinix.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field for whole numbers: it takes digits only (and a leading '-' when the minimum is
 * negative); on losing focus a number below the minimum is raised to it and one above the
 * maximum lowered to it.
 */
public class ZCIntTextField extends JTextField {
    private long min;
    private long max;

    public ZCIntTextField(int columns) {
        this(0L, Integer.MAX_VALUE, columns);
    }

    public ZCIntTextField(long min, long max, int columns) {
        super(columns);
        this.min = min;
        this.max = max;
        setDocument(new IntDocument());
        setHorizontalAlignment(TRAILING);
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (e.isTemporary() || getText().length() == 0) {
                    return;
                }
                try {
                    long v = Long.parseLong(getText());
                    if (v < ZCIntTextField.this.min) {
                        setText(String.valueOf(ZCIntTextField.this.min));
                    } else if (v > ZCIntTextField.this.max) {
                        setText(String.valueOf(ZCIntTextField.this.max));
                    }
                } catch (NumberFormatException ex) {
                    setText(String.valueOf(getText().matches("\\d+") ? ZCIntTextField.this.max : ZCIntTextField.this.min));
                }
            }
        });
    }

    public void setMin(long min) {
        this.min = min;
    }

    /**
     * The number typed, or null when the field is empty or the number lies outside min..max.
     */
    public Integer getValue() {
        try {
            long v = Long.parseLong(getText().trim());
            return (v < min || v > max || v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) ? null : Integer.valueOf((int) v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    class IntDocument extends PlainDocument {
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                boolean sign = c == '-' && min < 0 && offs == 0 && i == 0 && !getText(0, getLength()).startsWith("-");
                if (!sign && (c < '0' || c > '9')) {
                    return;
                }
            }
            super.insertString(offs, str, a);
        }
    }
}
