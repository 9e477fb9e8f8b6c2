package com.solrinix.swing;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A text field holding a date in a given pattern.
 */
public class ZCDateTextField extends JTextField {
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_LONG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private SimpleDateFormat format = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

    public ZCDateTextField() {
        super(DEFAULT_LONG_DATE_FORMAT.length());
        format.setLenient(false);
    }

    /** The date shown is rewritten in the new pattern. */
    public void setDatePattern(String pattern) {
        Date date = getDate();
        format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        if (date != null) {
            setDate(date);
        }
    }

    public void setDate(Date date) {
        setText(date == null ? "" : format.format(date));
    }

    /** The date typed, or null when the field is empty or does not match the pattern. */
    public Date getDate() {
        String s = getText().trim();
        if (s.length() == 0) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        format.parse(s, pos);
        if (pos.getIndex() != s.length()) {
            return null;
        }
        try {
            return format.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
