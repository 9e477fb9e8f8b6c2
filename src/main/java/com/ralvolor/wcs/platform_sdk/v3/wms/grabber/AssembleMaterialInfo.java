/*
 * Serializable class that declares no fields.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import java.io.Serializable;

/**
 * 组盘物料信息（调用方只用到类型本身）
 */
public class AssembleMaterialInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
