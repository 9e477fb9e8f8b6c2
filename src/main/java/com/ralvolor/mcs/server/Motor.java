/*
 * Tracks a stacker motor's latest status code and when it last changed, notifying an optional
 * observer on each change.
 */
package com.ralvolor.mcs.server;

/**
 * 堆垛机电机
 */
public final class Motor{
    private final String id;
    private int latestStatusCode;
    private long latestStatusChangeTime;
    public MotorStatusChangeObserver statusObserver;

    public Motor(String id){
        this.id=id;
        latestStatusChangeTime=System.currentTimeMillis();
    }

    public void setStatusCode(int code){
        int last=latestStatusCode;
        // Equal codes are ignored; a change passes the old code, the new code and the time the old
        // code began.
        if(code!=last){
            long lastestTime=latestStatusChangeTime;
            latestStatusChangeTime=System.currentTimeMillis();
            latestStatusCode=code;
            if(statusObserver!=null){
                statusObserver.motorStatusChanged(id, last, code, lastestTime);
            }
        }
    }


}
