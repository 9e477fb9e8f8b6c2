/*
 * Reports one battery's number, status and channel, plus a text for its leak and smoke detection
 * state. Status and info are free strings with no fixed set of values here. channel_no is an
 * Integer that stays null until set.
 */
package com.ralvolor.wcs.sdk.protocol.bean;

/**
 * 电池信息
 */
public class BatteryInfo {

    private String battery_no; // 电池编号
    private String battery_status; //电池状态
    private Integer channel_no; //通道号
    private String  info; //电池漏液、烟感检测状态

    public String getBattery_no() {
        return battery_no;
    }

    public void setBattery_no(String battery_no) {
        this.battery_no = battery_no;
    }

    public String getBattery_status() {
        return battery_status;
    }

    public void setBattery_status(String battery_status) {
        this.battery_status = battery_status;
    }

    public Integer getChannel_no() {
        return channel_no;
    }

    public void setChannel_no(Integer channel_no) {
        this.channel_no = channel_no;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
