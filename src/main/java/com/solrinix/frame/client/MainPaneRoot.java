package com.solrinix.frame.client;

import javax.swing.JPanel;

/**
 * The main pane of a screen: it names the fields (labels by field key) and tells which fields it
 * hides; its edit panes lay their inputs out by it.
 */
public abstract class MainPaneRoot extends JPanel {

    /** True when the field is not shown. */
    public abstract boolean isHideColumn(String fieldKey);

    /** The text (label) of a field. */
    public abstract String getString(String fieldKey);
}
