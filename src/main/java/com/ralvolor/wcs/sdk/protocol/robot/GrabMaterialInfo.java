package com.ralvolor.wcs.sdk.protocol.robot;

/**
 * 本次需要从容器中抓取的物料信息（调用方只用到类型本身）
 */
public class GrabMaterialInfo {
}
