/*
 * Pairs a material code with an int status code; the status is 0 until set because it is a
 * primitive.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

public class MaterialOnlineReturnInfo {
    private String materialCode;
    private int statusCode;

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
