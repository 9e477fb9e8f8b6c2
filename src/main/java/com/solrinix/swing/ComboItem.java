package com.solrinix.swing;

/**
 * An entry of a combo box: the id is the value, the label is what is shown.
 */
public class ComboItem {
    private final Object id;
    private final String label;

    public ComboItem(Object id, String label) {
        this.id = id;
        this.label = label;
    }

    public Object getId() {
        return id;
    }

    public String toString() {
        return label != null ? label : String.valueOf(id);
    }
}
