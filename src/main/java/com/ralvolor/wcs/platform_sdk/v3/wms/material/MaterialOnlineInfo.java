/*
 * Holds one material entry, a material code paired with a channel, carried inside the material
 * online request's list.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.material;

import java.io.Serializable;

public class MaterialOnlineInfo implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;
	
	private String materialCode;    //=物料编号	
	private String channel;    	//=通道	

	public MaterialOnlineInfo(){
	}
	
	/**
	 * Stores both values as given, nulls included; the no-argument constructor leaves both fields
	 * null for the setters to fill.
	 */
	public MaterialOnlineInfo(String materialCode, String channel){
		super();
		this.materialCode = materialCode;
		this.channel = channel;
	}
	
	public String getMaterialCode(){
		return this.materialCode;
	}
	public void setMaterialCode(String value){
		this.materialCode = value;
	}
	
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	@Override
	public String toString() {
		return "MaterialOnlineInfo [materialCode=" + materialCode + ", channel=" + channel + "]";
	}

	
}
