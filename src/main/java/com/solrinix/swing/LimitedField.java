/*
 * Caps a text field at a set number of characters: its document cuts each insertion to the room
 * left.
 */
package com.solrinix.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes at most a given number of characters.
 */
public class LimitedField extends JTextField {

    public LimitedField(int maxLength) {
        // The visible width in columns equals the cap.
        this(maxLength, maxLength);
    }

    public LimitedField(int maxLength, int columns) {
        super(new LimitedDocument(maxLength), null, columns);
    }

    static class LimitedDocument extends PlainDocument {
        private final int maxLength;

        LimitedDocument(int maxLength) {
            this.maxLength = maxLength;
        }

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            int room = maxLength - getLength();
            if (room <= 0) {
                return;
            }
            // Example: cap 5, length 3, inserting "abcd" gives room 2, so only "ab" goes in; at
            // room 0 or less nothing is inserted.
            super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
        }
    }
}
