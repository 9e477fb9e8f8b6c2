package com.ralvolor.wcs.sdk.protocol.constant;

/**
 * 拆盘抓手策略
 */
public enum PalletChannelPolicy {

    // 无序
    Disorder,
    // N型
    N,
    // Z型
    Z,
    // U型
    U,

    /**
     * The trailing semicolon only closes the constant list; there are no members.
     */
    ;
}
