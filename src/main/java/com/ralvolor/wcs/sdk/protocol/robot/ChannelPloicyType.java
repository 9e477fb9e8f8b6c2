package com.ralvolor.wcs.sdk.protocol.robot;

/**
 * Offers only N, Z and U; unlike PalletChannelPolicy it has no Disorder option.
 */
public enum ChannelPloicyType {
    N,  // N 型抓手路径
    Z,  // Z 型抓手路径
    U  // U 型抓手路径
}
