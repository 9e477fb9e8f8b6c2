/*
 * Request bean pairing a device code and a container code with a target device code and a target
 * container code. All four are Strings with no defaults.
 */
package com.ralvolor.wcs.sdk.protocol;

public class PalletAssembleCheckRequest extends BaseRequest {
    private String deviceCode;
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
    
    public String getTargetDeviceCode() {
		return targetDeviceCode;
	}
	public void setTargetDeviceCode(String targetDeviceCode) {
		this.targetDeviceCode = targetDeviceCode;
	}
	public String getTargetContainerCode() {
		return targetContainerCode;
	}
	public void setTargetContainerCode(String targetContainerCode) {
		this.targetContainerCode = targetContainerCode;
	}

	/**
	 * Both target fields are declared after their accessors and stay null unless set. Code reading
	 * them must allow for null.
	 */
	private String targetDeviceCode;
    private String targetContainerCode;
}
