/*
 * Static user and password store backed by a serialized file in the working directory. The file
 * holds a timestamp, then a password map, then a rights map, and a layout holding a single
 * byte-array password is also read. checkPassword loads the file into the static maps and returns
 * null on success; the listing methods use it to fill the maps. Each write method rewrites the
 * whole file from the in-memory maps. With no file present, only a built-in default byte sequence
 * is accepted.
 */
package com.ralvolor.mcs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * <p>
 * 权限检测
 */
public class Authorization {
    private Authorization() {
    }

    /**
     * Resolved once at class load from user.dir, so a later working-directory change does not move
     * the file.
     */
    private static File filePasswordStore = new File(new File(System.getProperty("user.dir")), "wmcs.em");

    /**
     * Checks the empty-named user; only a null result from the overload counts as a match.
     */
    public static boolean checkPassword(byte[] encryptedPassword) throws IOException {
        if (checkPassword("", encryptedPassword) == null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Turns the returned exception into a throw; a wrong old password arrives as the
     * RuntimeException.
     */
    public static void changePassword(String old, String nw) throws IOException {
        Exception e = changePassword("", old, nw);
        if (e instanceof IOException) throw (IOException) e;
        if (e != null) throw (RuntimeException) e;
    }

    /**
     * Caches replaced from the file by each successful load in checkPassword and changed by the
     * write methods.
     */
    private static Map<String, byte[]> userPasswordMap = new Hashtable<>();
    private static Map<String, String> userRightStrMap = new HashMap<>();

    /**
     * @return null 表示成功
     */
    public static synchronized String checkPassword(String user, byte[] encryptedPassword) throws IOException {
        // Without a store file the user name is ignored and no maps are loaded.
        if (!filePasswordStore.exists()) {
            return Arrays.equals(new byte[]{(byte) 'a', (byte) 'd', (byte) 'm', (byte) 'i', (byte) 'n'}
                    , encryptedPassword) ? null : "";
        }
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(new FileInputStream(filePasswordStore));
            // Read only to move past the timestamp.
            is.readLong();//timestamp
            Object o = is.readObject();
            // Single-password layout: the bytes are cached under the given user, no rights map
            // exists, and a match returns null.
            if (o instanceof byte[]) {
                byte[] pwdStored = (byte[]) o;
                userPasswordMap.put(user, pwdStored);
                return Arrays.equals(pwdStored, encryptedPassword) ? null : "";
            }
            if (o != null) {
                userPasswordMap = (Map<String, byte[]>) o;
            }
            o = is.readObject();
            if (o != null) {
                userRightStrMap = (Map<String, String>) o;
            }
            byte[] pwdStored = userPasswordMap.get(user);
            if (pwdStored == null) {
                return "";
            }
            if (!Arrays.equals(pwdStored, encryptedPassword)) {
                return "";
            }
            // A match returns the user's stored rights string, which is null when none was stored.
            return userRightStrMap.get(user);
        } catch (ClassNotFoundException e) {
            return "";
        } catch (IOException ex) {
            if (is != null) {
                is.close();
            }
            return "";
        }
    }

    /**
     * Reports failure by return value: null on success, a RuntimeException for a wrong old
     * password, or the IOException.
     */
    public static synchronized Exception changePassword(String user, String old, String nw) {
        ObjectOutputStream os = null;
        try {
            // Verifying the old password also reloads the maps from the file before the change.
            if (checkPassword(user, old.getBytes()) == "") {
                return new RuntimeException("原密码错误");
            }
            Map<String, byte[]> userPasswordMap = Authorization.userPasswordMap;
            userPasswordMap.put(user, nw.getBytes());
            // Opening the stream truncates the file before the new maps are written.
            os = new ObjectOutputStream(new FileOutputStream(filePasswordStore));
            os.writeLong(System.currentTimeMillis());//timestamp
            os.writeObject(userPasswordMap);
            os.writeObject(userRightStrMap);
            os.flush();
            os.close();
            return null;
        } catch (IOException ex) {
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                }
            return ex;
        }
    }

    /**
     * An empty cache triggers a load through a check of the empty user with a null password; only
     * that load matters, not the result.
     */
    public static Vector<String> getUserIdList() throws IOException {
        Map<String, byte[]> userPasswordMap = Authorization.userPasswordMap;
        if (userPasswordMap.isEmpty()) {
            checkPassword("", null);
            userPasswordMap = Authorization.userPasswordMap;
        }
        // Ids are sorted; with no store file the list stays empty.
        Vector<String> ret = new Vector<String>();
        if (userPasswordMap != null) {
            ret.addAll(userPasswordMap.keySet());
            Collections.sort(ret);
        }
        return ret;
    }

    public static Vector<Vector> getUserInfo() throws IOException {
        Map<String, byte[]> userPasswordMap = Authorization.userPasswordMap;
        if (userPasswordMap.isEmpty()) {
            checkPassword("", null);
            userPasswordMap = Authorization.userPasswordMap;
        }
        // Each row is a two-element Vector of user id and rights string, in map order, unsorted.
        Vector<Vector> ret = new Vector<Vector>();
        if (!userPasswordMap.isEmpty()) {
            Map<String, String> userRightStrMap = Authorization.userRightStrMap;
            for (String user : userPasswordMap.keySet()) {
                ret.add(new Vector(java.util.Arrays.asList(user, userRightStrMap.get(user))));
            }
            return ret;
        } else {
            return ret;
        }
    }

    public static synchronized Exception addUser(String user, byte[] password, String rightStr) {
        // The duplicate check sees only users already in the cache from an earlier load or write.
        if (userPasswordMap.containsKey(user)) {
            return new RuntimeException("存在同名用户");
        }
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(new FileOutputStream(filePasswordStore));
            os.writeLong(System.currentTimeMillis());//timestamp
            Map m = userPasswordMap;
            // An empty cache first gets an entry under the empty name.
            if (m.size() == 0) {
                m.put("", "");
            }
            m.put(user, password);
            os.writeObject(m);
            m = userRightStrMap;
            m.put(user, rightStr);
            os.writeObject(m);
            os.flush();
            os.close();
        } catch (IOException ex) {
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                }
            return ex;
        }
        return null;
    }

    /**
     * Updates the cache and rewrites the file; the user need not exist yet, and a failure closes
     * the stream and rethrows.
     */
    public static synchronized void changeUserRightStr(String user, String rightStr) throws IOException {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(new FileOutputStream(filePasswordStore));
            os.writeLong(System.currentTimeMillis());//timestamp
            os.writeObject(userPasswordMap);
            userRightStrMap.put(user, rightStr);
            os.writeObject(userRightStrMap);
            os.flush();
            os.close();
        } catch (IOException ex) {
            if (os != null)
                os.close();
            throw ex;
        }
    }

    /**
     * Stores the new password bytes for any user, existing or not, and rewrites the whole file.
     */
    public static synchronized void changeUserPassword(String user, byte[] password) throws IOException {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(new FileOutputStream(filePasswordStore));
            os.writeLong(System.currentTimeMillis());//timestamp
            userPasswordMap.put(user, password);
            os.writeObject(userPasswordMap);
            os.writeObject(userRightStrMap);
            os.flush();
            os.close();
        } catch (IOException ex) {
            if (os != null)
                os.close();
            throw ex;
        }
    }

    /**
     * Removing an unknown user still rewrites the file unchanged.
     */
    public static synchronized void removeUser(String user) throws IOException {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(new FileOutputStream(filePasswordStore));
            os.writeLong(System.currentTimeMillis());//timestamp
            userPasswordMap.remove(user);
            os.writeObject(userPasswordMap);
            userRightStrMap.remove(user);
            os.writeObject(userRightStrMap);
            os.flush();
            os.close();
        } catch (IOException ex) {
            if (os != null)
                os.close();
            throw ex;
        }
    }
}
