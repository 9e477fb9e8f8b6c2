/*
 * Deprecated response to a request for assembly information, describing a container, its type,
 * lot, product type, assembly policy, key-value base details, material type and a list of
 * AssembleMaterialInfo entries. The policy field defaults to ChannelPloicyType.N, and the details
 * map and materials list start empty, so a response built with the no-argument constructor has
 * non-null collections. The full constructor stores each argument as given, including null
 * collections.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求组盘信息接口。 - 响应
 * 
 */
@Deprecated
public class AssembleInfoResponse extends BaseResponse {

	/**=================================================*/
	/** 容器码*/
	private String containerCode;
	/** 容器类型*/
	private String type;
	/** 批号*/
	private String lot;
	/** 产品类型*/
	private String process;
	/** 组盘策略，取值见ChannelPloicyType*/
	private String policy = ChannelPloicyType.N;
	/** 基础信息: key-value*/
	private Map<String, String> details = new HashMap<>();
	/** 物料类型*/
	private String materialType;
	/** 物料分切条码详细列表*/
	private List<AssembleMaterialInfo> materials = new ArrayList<>();

    public AssembleInfoResponse(){
	    	
	}
	    
    /**
     * Replaces every default, so passing null for policy, details or materials leaves those fields
     * null rather than N or empty.
     */
    public AssembleInfoResponse(String containerCode, String type, String lot, String process, String policy,
			Map<String, String> details, String materialType, List<AssembleMaterialInfo> materials) {
		this.containerCode = containerCode;
		this.type = type;
		this.lot = lot;
		this.process = process;
		this.policy = policy;
		this.details = details;
		this.materialType = materialType;
		this.materials = materials;
	}

	public String getContainerCode(){
		return containerCode;
	}
	    
	public void setContainerCode(String containerCode){
		this.containerCode = containerCode;
	}

	public String getType(){
		return type;
	}
	    
	public void setType(String type){
		this.type = type;
	}

	public String getLot(){
		return lot;
	}
	    
	public void setLot(String lot){
		this.lot = lot;
	}

	public String getProcess(){
		return process;
	}
	    
	public void setProcess(String process){
		this.process = process;
	}

	public String getPolicy(){
		return policy;
	}
	    
	public void setPolicy(String policy){
		this.policy = policy;
	}

	/**
	 * Returns the live map; entries put into it change this response directly.
	 */
	public Map<String, String> getDetails(){
		return details;
	}
	    
	public void setDetails(Map<String, String> details){
		this.details = details;
	}

	public String getMaterialType(){
		return materialType;
	}
	    
	public void setMaterialType(String materialType){
		this.materialType = materialType;
	}

	/**
	 * Returns the live list, so adding entries changes this response directly.
	 */
	public List<AssembleMaterialInfo> getMaterials(){
		return materials;
	}
	    
	public void setMaterials(List<AssembleMaterialInfo> materials){
		this.materials = materials;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// Prints details and materials through their own toString methods, so map entries show as
		// key=value pairs inside braces.
		return "AssembleInfoResponse ["
				+ "containerCode="+containerCode+", "
				+ "type="+type+", "
				+ "lot="+lot+", "
				+ "process="+process+", "
				+ "policy="+policy+", "
				+ "details="+details+", "
				+ "materialType="+materialType+", "
				+ "materials="+materials+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
