package com.solrinix.file;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * File helpers for the client's screens.
 */
public class FileUtil {
    private FileUtil() {
    }

    /**
     * Lets the user choose where to save the text (the suggested file preselected), asks before
     * overwriting, and writes it. Returns the file written, or null when the user cancels.
     */
    public static File saveFile(Component parent, FileFilter filter, File suggested, String content) throws IOException {
        JFileChooser fc = new JFileChooser();
        if (filter != null) {
            fc.setFileFilter(filter);
        }
        if (suggested != null) {
            fc.setSelectedFile(suggested);
        }
        for (;;) {
            if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File f = fc.getSelectedFile();
            if (f.exists() && JOptionPane.showConfirmDialog(parent, "文件 " + f + " 已存在，是否覆盖？", "确认",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                continue;
            }
            Writer w = new OutputStreamWriter(new FileOutputStream(f));
            try {
                w.write(content == null ? "" : content);
            } finally {
                w.close();
            }
            return f;
        }
    }
}
