/*
 * Request bean carrying a device code and a pallet number. Both are Strings that stay null until
 * their setters run.
 */
package com.ralvolor.wcs.sdk.protocol;

public class PalletCheckRequest extends BaseRequest {
	private String device_code;
	private String pallet_no;

	public String getDevice_code() {
		return device_code;
	}

	public void setDevice_code(String device_code) {
		this.device_code = device_code;
	}

	public String getPallet_no() {
		return pallet_no;
	}

	public void setPallet_no(String pallet_no) {
		this.pallet_no = pallet_no;
	}
}
