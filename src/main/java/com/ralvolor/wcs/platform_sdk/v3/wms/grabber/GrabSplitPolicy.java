/*
 * Value object pairing a material code with a channel policy from ChannelPloicyType and a level,
 * returned in lists by GrabSplitResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import java.io.Serializable;

public class GrabSplitPolicy implements Serializable, Cloneable{

	/**=================================================*/
	private static final long serialVersionUID = 1L;

	/**物料码*/
	private String materialCode;
	/**通道策略，取值见ChannelPloicyType*/
	private String channel;
	/**等级*/
	private String level;

	public GrabSplitPolicy(){
		
	}
	    
	/**
	 * Stores the three strings as given; channel is not checked against the ChannelPloicyType
	 * constants.
	 */
	public GrabSplitPolicy(String materialCode,String channel,String level){
		this.materialCode = materialCode;
		this.channel = channel;
		this.level = level;
	}
	    
	public String getMaterialCode(){
		return materialCode;
	}
	    
	public void setMaterialCode(String materialCode){
		this.materialCode = materialCode;
	}
	    
	public String getChannel(){
		return channel;
	}
	    
	public void setChannel(String channel){
		this.channel = channel;
	}
	    
	public String getLevel(){
		return level;
	}
	    
	public void setLevel(String level){
		this.level = level;
	}
	@Override
	public String toString() {
		// Prints materialCode, channel and level in that order, null fields as null.
		return "GrabSplitPolicy ["
				+ "materialCode="+materialCode+", "		
				+ "channel="+channel+", "		
				+ "level="+level+""		
				+ "]";
	}
}
