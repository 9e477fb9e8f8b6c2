/*
 * Request for a pile check that pairs a robot device and the container it holds with a pile
 * device, that device's container and its loaded quantity. The robot fields and the pile fields
 * are independent strings, and nothing here checks that they refer to related equipment.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.piler;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

public class PileCheckRequest extends BaseRequest{
	private static final long serialVersionUID = 1L;
	
	private String deviceCode; 						//=机器人设备编号	
	private String containerCode;     				//=装载物编号	
	private String pileDeviceCode; 					//=推包机设备编号	
	private String pileContainerCode;  				//=推包机装载物编号	
	/**
	 * Defaults to 0, so an unset quantity reads as zero; the five-argument constructor copies
	 * whatever it is given over this default, null included.
	 */
	private Integer pileContainerQuantity = 0;		//=推包机装载数量	
	
	public PileCheckRequest() {
		super();
	}
	
	/**
	 * Sets every field in one step, in the order robot device, robot container, pile device, pile
	 * container, pile quantity; swapping the two device strings would still compile, since both
	 * are String.
	 */
	public PileCheckRequest(String deviceCode, String containerCode, String pileDeviceCode, String pileContainerCode,
			Integer pileContainerQuantity) {
		super();
		this.deviceCode = deviceCode;
		this.containerCode = containerCode;
		this.pileDeviceCode = pileDeviceCode;
		this.pileContainerCode = pileContainerCode;
		this.pileContainerQuantity = pileContainerQuantity;
	}

	public String getDeviceCode(){
    	return deviceCode;
    }
    public void setDeviceCode(String deviceCode){
    	this.deviceCode = deviceCode;
    }
    
    public String getContainerCode() {
		return containerCode;
	}

	public void setContainerCode(String containerCode) {
		this.containerCode = containerCode;
	}

	public String getPileDeviceCode() {
		return pileDeviceCode;
	}

	public void setPileDeviceCode(String pileDeviceCode) {
		this.pileDeviceCode = pileDeviceCode;
	}

	public String getPileContainerCode() {
		return pileContainerCode;
	}

	public void setPileContainerCode(String pileContainerCode) {
		this.pileContainerCode = pileContainerCode;
	}

	public Integer getPileContainerQuantity() {
		return pileContainerQuantity;
	}

	public void setPileContainerQuantity(Integer pileContainerQuantity) {
		this.pileContainerQuantity = pileContainerQuantity;
	}

	@Override
	public String toString() {
		return "PileCheckRequest [deviceCode=" + deviceCode + ", containerCode=" + containerCode + ", pileDeviceCode="
				+ pileDeviceCode + ", pileContainerCode=" + pileContainerCode + ", pileContainerQuantity="
				+ pileContainerQuantity + "]";
	}
    
}
