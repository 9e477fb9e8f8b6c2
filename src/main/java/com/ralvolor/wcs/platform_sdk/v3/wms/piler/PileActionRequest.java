/*
 * Request from a robot device reporting a pile action on a material cart: the container it
 * carries, how many, and which phase of inserting or removing has been reached.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.piler;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

public class PileActionRequest extends BaseRequest{
	private static final long serialVersionUID = 1L;
	
	private String deviceCode; 						//=机器人设备编号		
	private String containerCode;     				//=物料车装载物
	/**
	 * Defaults to 0, so an unset quantity reads as zero rather than null, though the four-argument
	 * constructor or the setter can still store null.
	 */
	private Integer containerQuantity = 0;			//=物料车装载数量
	/**
	 * Held as a plain string, so any value is accepted; the expected values are the PileActionType
	 * constants, and insertFinish applies when only the no-argument constructor is used.
	 */
	private String actionType = PileActionType.insertFinish;			//=动作类型 		insertStart:放货开始  removeStart:取货开始  insertFinish：放货完成  removeFinish:取货完成  	
	
	public PileActionRequest() {
		super();
	}
	
	public PileActionRequest(String deviceCode, String containerCode, Integer containerQuantity, String actionType) {
		super();
		this.deviceCode = deviceCode;
		this.containerCode = containerCode;
		this.containerQuantity = containerQuantity;
		this.actionType = actionType;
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

	public Integer getContainerQuantity() {
		return containerQuantity;
	}

	public void setContainerQuantity(Integer containerQuantity) {
		this.containerQuantity = containerQuantity;
	}
	
    public String getActionType(){
    	return actionType;
    }
    public void setActionType(String actionType){
    	this.actionType = actionType;
    }

	@Override
	public String toString() {
		return "PileActionRequest [deviceCode=" + deviceCode + ", containerCode=" + containerCode
				+ ", containerQuantity=" + containerQuantity + ", actionType=" + actionType + "]";
	}
    
}
