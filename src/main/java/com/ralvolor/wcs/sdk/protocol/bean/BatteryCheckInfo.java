package com.ralvolor.wcs.sdk.protocol.bean;

/**
 * 电池检测信息（调用方只用到类型本身）
 */
public class BatteryCheckInfo {
}
