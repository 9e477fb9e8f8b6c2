/*
 * Checked exception whose message is the given device name.
 */
package com.ralvolor.mcs.server;

public class DeviceNotFoundException extends Exception {

    public DeviceNotFoundException(String name) {
        super(name);
    }
}
