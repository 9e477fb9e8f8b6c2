/*
 * Response extending BaseResponse with one String, new_location_no, which is null until set.
 */
package com.ralvolor.wcs.sdk.protocol;

public class LocationPutNontargetResponse extends BaseResponse {
	private String new_location_no;

	public String getNew_location_no() {
		return new_location_no;
	}

	public void setNew_location_no(String new_location_no) {
		this.new_location_no = new_location_no;
	}
}
