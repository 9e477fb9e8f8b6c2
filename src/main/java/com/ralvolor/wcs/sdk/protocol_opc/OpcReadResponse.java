/*
 * Holds the item values from an OPC read; WcsOpcHttpClient.readOpc fills it by parsing the JSON
 * reply with JsonUtl.format.
 */
package com.ralvolor.wcs.sdk.protocol_opc;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class OpcReadResponse extends BaseResponse {

    /**
     * Starts as an empty list, so getList is non-null unless setList is given null.
     */
    List<ItemValue> list = new ArrayList<>();

    public List<ItemValue> getList() {
        return list;
    }

    public void setList(List<ItemValue> list) {
        this.list = list;
    }
}
