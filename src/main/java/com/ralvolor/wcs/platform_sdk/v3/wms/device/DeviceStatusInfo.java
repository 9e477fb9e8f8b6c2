/*
 * Empty serializable class with no state of its own.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.device;

import java.io.Serializable;

/**
 * 设备状态（调用方只用到类型本身）
 */
public class DeviceStatusInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
