/*
 * Keeps per-user settings in a lazily loaded static map that is read once from a serialized file
 * under the user's home and rewritten whole after each change. get and put synchronize on the
 * class, so load runs under that lock when reached through them, and getString and getInteger go
 * through get. An unreadable file leaves an empty map, and a failed save only prints to standard
 * error, so the value still holds in memory for this run.
 */
package com.zaldeza.frame.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of this computer's user kept across runs (window places, last choices): a map of keys
 * to serializable values, written at each change to .wcs/local-setting.dat under the user's home.
 */
public class LocalSetting {
    /**
     * Null until the first load; afterwards it is the one cache that get and put share.
     */
    private static Map<String, Object> values;

    private LocalSetting() {
    }

    static File getFile() {
        return new File(new File(System.getProperty("user.home"), ".wcs"), "local-setting.dat");
    }

    private static Map<String, Object> load() {
        if (values != null) {
            return values;
        }
        File f = getFile();
        values = new HashMap<String, Object>();
        if (f.isFile()) {
            try {
                FileInputStream fin = new FileInputStream(f);
                try {
                    ObjectInputStream in = new ObjectInputStream(fin);
                    // The stored map is merged in; if the file holds something other than a map,
                    // the cast fails and is reported below like any other read error.
                    values.putAll((Map<String, Object>) in.readObject());
                } finally {
                    fin.close();
                }
            } catch (Exception e) {
                System.err.println("本地设置 " + f + " 无法读取：" + e);
            }
        }
        return values;
    }

    public static synchronized Object get(String key) {
        return load().get(key);
    }

    public static String getString(String key) {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    public static Integer getInteger(String key) {
        Object o = get(key);
        // A stored Integer or a missing key is returned as is; any other value is parsed from its
        // text, so " 42 " gives 42 and "abc" gives null.
        if (o instanceof Integer || o == null) {
            return (Integer) o;
        }
        try {
            return Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Keeps the value (a serializable one) under the key; null removes the key. */
    public static synchronized void put(String key, Object value) {
        Map<String, Object> m = load();
        if (value == null) {
            // Removing an absent key changes nothing, so the file is not rewritten.
            if (m.remove(key) == null) {
                return;
            }
        } else {
            if (!(value instanceof Serializable)) {
                throw new IllegalArgumentException(key + ": " + value.getClass().getName() + " is not serializable");
            }
            m.put(key, value);
        }
        File f = getFile();
        try {
            f.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
            try {
                // The map is written as a HashMap copy, the type that load reads back.
                out.writeObject(new HashMap<String, Object>(m));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println("本地设置 " + f + " 无法保存：" + e);
        }
    }
}
