/*
 * Empty serializable type with no fields or methods.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import java.io.Serializable;

/**
 * 取放的物料信息（调用方只用到类型本身）
 */
public class GrabMaterialInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
