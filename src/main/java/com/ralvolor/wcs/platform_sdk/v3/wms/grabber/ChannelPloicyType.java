/*
 * Policy string constants, each equal to its own one-letter name.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

/**
 * 通道/组盘策略取值
 */
public interface ChannelPloicyType {
	public static final String N = "N";
	public static final String Z = "Z";
	public static final String U = "U";
}
