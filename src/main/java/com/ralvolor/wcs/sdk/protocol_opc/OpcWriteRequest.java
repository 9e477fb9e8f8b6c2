/*
 * Request holding the item/value pairs to write. The list starts empty, getList returns the live
 * list, and setList stores the given one.
 */
package com.ralvolor.wcs.sdk.protocol_opc;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 写入OPC点位：点位及要写的值
 */
public class OpcWriteRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;

    List<ItemValue> list = new ArrayList<>();

    public List<ItemValue> getList() {
        return list;
    }

    public void setList(List<ItemValue> list) {
        this.list = list;
    }
}
