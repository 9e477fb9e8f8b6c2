/*
 * Request asking which shunt ports are available for a device, material code and container code,
 * with the container's shape attached. All four fields start null under the no-argument
 * constructor and are filled by setters or by the full constructor.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.conveyor;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;
import com.ralvolor.wcs.platform_sdk.v3.wms.task.ContainerShape;

/**
 * 查询可用货台口
 * 
 */
public class QueryShuntPortRequest extends BaseRequest {

	/**=================================================*/
	/** 设备码*/
	private String deviceCode;
	/** 物料码*/
	private String materialCode;
	/** 容器码*/
	private String containerCode;
	/** 容器外形信息*/
	private ContainerShape containerShape;
	
    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public QueryShuntPortRequest(){
	    	
	}
	    
    /**
     * Stores the ContainerShape reference as passed, so later changes to that object show in this
     * request.
     */
    public QueryShuntPortRequest(String deviceCode, String materialCode, String containerCode, ContainerShape containerShape){
		this.deviceCode = deviceCode;
		this.materialCode = materialCode;
		this.containerCode = containerCode;
		this.containerShape = containerShape;
    }
    
	public String getDeviceCode(){
		return deviceCode;
	}
	    
	public void setDeviceCode(String deviceCode){
		this.deviceCode = deviceCode;
	}

	public String getMaterialCode(){
		return materialCode;
	}
	    
	public void setMaterialCode(String materialCode){
		this.materialCode = materialCode;
	}

	public String getContainerCode(){
		return containerCode;
	}
	    
	public void setContainerCode(String containerCode){
		this.containerCode = containerCode;
	}

	public ContainerShape getContainerShape(){
		return containerShape;
	}
	    
	public void setContainerShape(ContainerShape containerShape){
		this.containerShape = containerShape;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// containerShape is printed through its own toString, so this part of the output follows
		// ContainerShape's format.
		return "QueryShuntPortRequest ["
				+ "deviceCode="+deviceCode+", "
				+ "materialCode="+materialCode+", "
				+ "containerCode="+containerCode+", "
				+ "containerShape="+containerShape+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
