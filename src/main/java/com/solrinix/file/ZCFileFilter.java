package com.solrinix.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter by extension: folders and files of the extension pass.
 */
public class ZCFileFilter extends FileFilter {
    private final String extension;
    private final String description;

    public ZCFileFilter(String extension, String description) {
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    public boolean accept(File f) {
        return f.isDirectory() || extension.equals(getExtension(f));
    }

    public String getDescription() {
        return description + " (*." + extension + ")";
    }

    /** The extension in lower case, without the dot; null when the name has none. */
    public static String getExtension(File f) {
        String name = f.getName();
        int i = name.lastIndexOf('.');
        return (i > 0 && i < name.length() - 1) ? name.substring(i + 1).toLowerCase() : null;
    }
}
