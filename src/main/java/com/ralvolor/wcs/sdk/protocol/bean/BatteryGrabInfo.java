/*
 * Describes one battery to move by its number and by the channel it leaves and the channel it
 * enters. The channels are Integer rather than int, so either can be null when unset, and nothing
 * here checks their range.
 */
package com.ralvolor.wcs.sdk.protocol.bean;

/**
 * 电池抓取信息
 */
public class BatteryGrabInfo {

    private String battery_no; // 电池编号
    private Integer from_channel_no; //起点通道号
    private Integer to_channel_no; //终点通道号

    public String getBattery_no() {
        return battery_no;
    }

    public void setBattery_no(String battery_no) {
        this.battery_no = battery_no;
    }

    public Integer getFrom_channel_no() {
        return from_channel_no;
    }

    public void setFrom_channel_no(Integer from_channel_no) {
        this.from_channel_no = from_channel_no;
    }

    public Integer getTo_channel_no() {
        return to_channel_no;
    }

    public void setTo_channel_no(Integer to_channel_no) {
        this.to_channel_no = to_channel_no;
    }
}
