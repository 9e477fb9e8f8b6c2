/*
 * Serializable class with no fields of its own.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.task;

import java.io.Serializable;

/**
 * 容器外形信息（调用方只用到类型本身）
 */
public class ContainerShape implements Serializable {
    private static final long serialVersionUID = 1L;
}
