/*
 * Request bean with a single container code that stays null until set.
 */
package com.ralvolor.wcs.sdk.protocol;

public class ContainerInfoRequest extends BaseRequest {
	private String containerCode;

	public String getContainerCode() {
		return containerCode;
	}

	public void setContainerCode(String containerCode) {
		this.containerCode = containerCode;
	}
}
