/*
 * Returns the new free location for the destination on top of the BaseResponse fields. It stays
 * null until set.
 */
package com.ralvolor.wcs.sdk.protocol;

/**
 * 任务重新分配
 */
public class TaskReallocationResponse extends BaseResponse {

    private String new_location_no; //目的地新可用货位

    public String getNew_location_no() {
        return new_location_no;
    }

    public void setNew_location_no(String new_location_no) {
        this.new_location_no = new_location_no;
    }
}
