/*
 * Response carrying a list of returned material entries; beyond what BaseResponse holds, the list
 * is its only state.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.material;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class MaterialOnlineResponse  extends BaseResponse{
	private static final long serialVersionUID = 1L;
	/**
	 * Empty by default, so a response made with the no-argument constructor yields an empty list
	 * rather than null; the three-argument constructor replaces it with the given list reference.
	 */
	private List<MaterialOnlineReturnInfo> materials = new ArrayList<MaterialOnlineReturnInfo>();    //=物料列表	
	
	public MaterialOnlineResponse() {
		super();
	}

	// grabQuantity and materialType are accepted but not stored
	public MaterialOnlineResponse(List<MaterialOnlineReturnInfo> materials, Integer grabQuantity, String materialType) {
		super();
		this.materials = materials;
	}

	public List<MaterialOnlineReturnInfo> getMaterials() {
		return materials;
	}

	public void setMaterials(List<MaterialOnlineReturnInfo> materials) {
		this.materials = materials;
	}
	
	
}
