/*
 * Request bean with device and container codes, a container type, and Boolean auto and empty
 * flags.
 */
package com.ralvolor.wcs.sdk.protocol;

public class PalletDisassembleActionRequest extends BaseRequest {
    private String deviceCode;
    private String containerCode;
	/**
	 * Unlike PalletAssembleActionRequest, the container type here is a String with no default, so
	 * it stays null unless set.
	 */
	private String containerType;
    /**
     * auto starts true and empty starts false.
     */
    private Boolean auto = true;
    private Boolean empty = false;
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
	public String getContainerType() {
		return containerType;
	}
	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
	public Boolean getAuto() {
		return auto;
	}
	public void setAuto(Boolean auto) {
		this.auto = auto;
	}
	public Boolean getEmpty() {
		return empty;
	}
	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}
}
