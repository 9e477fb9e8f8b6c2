/*
 * Response carrying one string, locationNew, on top of whatever BaseResponse holds.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.storage;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * @desc: 满库处理响应
 */
public class LocationPutFullResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    /**
     * 提供的换位区名称
     */
    private String locationNew;

    public LocationPutFullResponse() {
    }

    /**
     * Sets locationNew directly; the no-argument constructor leaves it null until setLocationNew
     * is called.
     */
    public LocationPutFullResponse(String locationNew) {
        this.locationNew = locationNew;
    }

    public String getLocationNew() {
        return locationNew;
    }

    public void setLocationNew(String locationNew) {
        this.locationNew = locationNew;
    }

    @Override
    public String toString() {
        // Prints only locationNew, so inherited BaseResponse state does not appear; a null value
        // prints as the text null.
        return "LocationPutFullResponse [locationNew=" + locationNew + "]";
    }
}
