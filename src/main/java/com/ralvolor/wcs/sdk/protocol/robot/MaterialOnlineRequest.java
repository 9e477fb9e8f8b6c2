/*
 * Carries a material code and the coordinate where the material sits. The lengths stated on the
 * fields are not enforced here, and both setters store any string, null included.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

public class MaterialOnlineRequest extends BaseRequest {

    /** 物料编号，长度=5 */
     private String materialCode;
     /** 物料坐标，长度=4，如==E401 */
     private String location;

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
