/*
 * Callback for motor status changes, given old and new codes and the previous change time.
 */
package com.ralvolor.mcs.server;

public interface MotorStatusChangeObserver{
    void motorStatusChanged(String motorId,int oldStatusCode, int newStatusCode, long lastChangeTime);
}
