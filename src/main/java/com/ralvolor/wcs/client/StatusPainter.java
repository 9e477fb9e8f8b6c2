package com.ralvolor.wcs.client;

import java.awt.Color;

/**
 * How a device state is shown: its text and colour (the statusPainter elements of the stock XML).
 */
public class StatusPainter {
    final String text;
    final Color paintColor;

    /**
     * color: a number Color.decode takes ("#FF0000", "0xff0000"); otherwise black.
     */
    public StatusPainter(String text, String color) {
        this.text = text;
        this.paintColor = toColor(color);
    }

    static Color toColor(String color) {
        if (color == null || color.trim().length() == 0) {
            return Color.black;
        }
        try {
            return Color.decode(color.trim());
        } catch (NumberFormatException e) {
            return Color.black;
        }
    }
}
