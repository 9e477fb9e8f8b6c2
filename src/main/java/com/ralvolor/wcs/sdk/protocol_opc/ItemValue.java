/*
 * Bean pairing an OPC item name with its value, both held as strings; unlike the request classes
 * it is not Serializable.
 */
package com.ralvolor.wcs.sdk.protocol_opc;

/**
 * OPC点位及其值
 */
public class ItemValue {
    //点位名称
    private String itemName;
    //点位值
    private String value;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
