package com.zaldeza.security;

/**
 * The form in which a password travels to the server. The server (Authorization) keeps the
 * password as the bytes of its text and compares the bytes sent with them, so the form is that
 * same byte sequence.
 */
public class PwdEncryptor {
    private PwdEncryptor() {
    }

    public static byte[] encyptBySubClass(char[] password) {
        return new String(password).getBytes();
    }
}
