/*
 * Request carrying one device code as a plain string with a getter and setter.
 */
package com.ralvolor.wcs.sdk.protocol_wcs;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

/**
 * 查询设备容器码：按设备代号查询
 */
public class WcsContainerInfoRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;
    //设备代号
    private String deviceCode;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
