/*
 * Response pairing a device code with a container code. Each value is stored exactly as its setter
 * receives it and is null until set. Unlike the task classes, these fields use camelCase names.
 */
package com.ralvolor.wcs.sdk.protocol_wcs;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

public class WcsContainerInfoResponse extends BaseResponse {
    //设备代号
    private String deviceCode;
    //容器号
    private String containerCode;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getContainerCode() {
        return containerCode;
    }

    public void setContainerCode(String containerCode) {
        this.containerCode = containerCode;
    }
}
