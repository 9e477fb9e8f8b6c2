/*
 * Queries container information by a single container code. The code stays null until set and is
 * passed through with no checks.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

/**
 * 查询容器信息
 */
public class ContainerInfoRequest extends BaseRequest {

    /** 容器编号 */
     private String containerCode;

    public String getContainerCode() {
        return containerCode;
    }

    public void setContainerCode(String containerCode) {
        this.containerCode = containerCode;
    }
}
