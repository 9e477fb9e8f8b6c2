package com.solrinix.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads icons by name from the class path: images/&lt;name&gt;.png or .gif, next to the class of the
 * given object or else at the root.
 */
public class ResourceLoader {
    private static final String[] EXTENSIONS = {".png", ".gif"};

    private ResourceLoader() {
    }

    /** The icon, or null when there is no such image. */
    public static ImageIcon createImageIcon(Object base, String name) {
        Class<?> c = base == null ? ResourceLoader.class : base instanceof Class ? (Class<?>) base : base.getClass();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            URL url = c.getResource("images/" + name + EXTENSIONS[i]);
            if (url == null) {
                url = c.getResource("/images/" + name + EXTENSIONS[i]);
            }
            if (url != null) {
                return new ImageIcon(url);
            }
        }
        return null;
    }
}
