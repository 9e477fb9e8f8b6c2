/*
 * Records one motor's run span from start time to end time.
 */
package com.ralvolor.mcs.server;

/**
 * 电机运行时间效率记录仪
 */
public interface MotorRuntimeRecorder{
    void record(String motorId,long startTime,long endTime);
}
