package com.ralvolor.wcs.sdk.protocol.constant;

/**
 * 拆盘抓手策略
 */
public enum PalletSplitPolicy {

    // 全部拆盘
    SplitAll,
    // 不全部拆盘
    NotSplitALl,

    /**
     * The trailing semicolon only closes the constant list; there are no members.
     */
    ;
}
