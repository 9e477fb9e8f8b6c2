/*
 * Sends a container code for loading and unloading information. The code starts null, and the
 * setter stores whatever it is given, an empty string included.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

public class AssembleInfoRequest extends BaseRequest {
    /** 容器编号（为空时，则由 GTM 生成一个托盘编号返回） */
     private String containerCode;

    public String getContainerCode() {
        return containerCode;
    }

    public void setContainerCode(String containerCode) {
        this.containerCode = containerCode;
    }
}
