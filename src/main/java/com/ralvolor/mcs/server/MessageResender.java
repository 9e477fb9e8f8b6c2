/*
 * Sends a message's first length bytes again to an external device.
 */
package com.ralvolor.mcs.server;

/**
 * 向外部设备重发消息
 */
public interface MessageResender {
    public void resend(byte[] message, int length);
}
