/*
 * Runs a listener repeatedly on a background thread. setEnabled(true) starts a new RefreshTask,
 * which calls the listener with a null event and then sleeps refreshDelay milliseconds.
 * setEnabled(false) interrupts that thread, and the loop ends during the sleep or when it next
 * reads the shared enabled flag.
 */
package com.ralvolor.mcs.client;

import java.awt.event.ActionListener;

/**
 * 在后台线程中按固定间隔反复触发指定的动作。
 */
public class RefreshTimer {
    private Thread refreshTask;

    private boolean enabled = false;

    private int refreshDelay = 500;

    private final ActionListener action;

    public RefreshTimer(ActionListener lsnr) {
        this.action = lsnr;
    }

    public void setEnabled(boolean b) {
        if (this.enabled != b) {
            this.enabled = b;
            if (b) {
                refreshTask = new RefreshTask();
                refreshTask.start();
            } else {
                refreshTask.interrupt();
                refreshTask = null;
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRefreshDelay(int delay) {
        refreshDelay = delay;
    }

    public int getRefreshDelay() {
        return refreshDelay;
    }

    class RefreshTask extends Thread {
        RefreshTask() {
            super("RefreshTask");
        }

        public void run() {
            while (enabled) {
                try {
                    // Exceptions from the listener are only printed, so one failing call does not
                    // stop later refreshes.
                    action.actionPerformed(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // refreshDelay is read on every pass, so a new delay applies from the next
                    // sleep.
                    sleep(refreshDelay);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }
}
