/*
 * Response that adds one string, preTaskCode, to what BaseResponse already carries.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.storage;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * @desc: 取货无目标库位响应
 */
public class LocationTakeNontargetResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    /**
     * 上游任务号
     */
    private String preTaskCode;

    public LocationTakeNontargetResponse() {
    }

    /**
     * Sets preTaskCode at construction; the no-argument constructor leaves it null until
     * setPreTaskCode is called.
     */
    public LocationTakeNontargetResponse(String preTaskCode) {
        this.preTaskCode = preTaskCode;
    }

    public String getPreTaskCode() {
        return preTaskCode;
    }

    public void setPreTaskCode(String preTaskCode) {
        this.preTaskCode = preTaskCode;
    }

    @Override
    public String toString() {
        // Prints only preTaskCode, leaving out inherited BaseResponse state; a null code prints as
        // null.
        return "LocationTakeNontargetResponse [preTaskCode=" + preTaskCode + "]";
    }
}
