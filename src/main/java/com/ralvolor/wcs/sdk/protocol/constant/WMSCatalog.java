/*
 * Holds the single catalog code, 999, that marks interface data.
 */
package com.ralvolor.wcs.sdk.protocol.constant;

/**
 * 接口数据分类
 */
public interface WMSCatalog {

    int WCS_INTERFACE_CATALOG = 999; //接口数据
}
