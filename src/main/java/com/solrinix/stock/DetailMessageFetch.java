package com.solrinix.stock;

/**
 * Gives the details of a device, as HTML, for the tool tip of its figure.
 */
public interface DetailMessageFetch {
    String getHTMLFormattedMessageFor(DeviceMaker deviceMaker);
}
