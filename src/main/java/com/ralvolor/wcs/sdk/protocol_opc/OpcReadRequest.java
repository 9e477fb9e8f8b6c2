/*
 * Request listing the item names to read. The list starts empty, and setItemNames stores the
 * caller's list itself rather than a copy.
 */
package com.ralvolor.wcs.sdk.protocol_opc;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取OPC点位：要读的点位名称
 */
public class OpcReadRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;

    List<String> itemNames = new ArrayList<>();

    public List<String> getItemNames() {
        return itemNames;
    }

    public void setItemNames(List<String> itemNames) {
        this.itemNames = itemNames;
    }
}
