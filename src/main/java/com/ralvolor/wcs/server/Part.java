/*
 * Describes one data or signal field of an electrical device, with a lazily created table that
 * maps a sampled integer value to the device owning that value.
 */
package com.ralvolor.wcs.server;

import java.util.Hashtable;
import java.util.Map;

/**
 * 一个电气设备提供的数据、信号字段
 */
class Part {
    DeviceFacade owner;
    /**
     * 字段的标识
     */
    String field;
    /**
     * 取样步长
     */
    int step = 1;
    /**
     * 取值/DeviceFacade 映像表
     */
    Map<Integer, DeviceFacade> mapValueOwner;

    /**
     * The table is made on the first put, so getOwnerForValue returns null for every value until
     * then.
     */
    void putValueMap(Integer value, DeviceFacade owner) {
        if (mapValueOwner == null) {
            mapValueOwner = new Hashtable<Integer, DeviceFacade>();
        }
        mapValueOwner.put(value, owner);
    }

    DeviceFacade getOwnerForValue(Integer i) {
        return mapValueOwner != null ? mapValueOwner.get(i) : null;
    }

}
