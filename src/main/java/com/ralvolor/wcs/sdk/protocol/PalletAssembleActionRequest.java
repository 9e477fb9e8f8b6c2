/*
 * Request bean with device and container codes, an Integer container type and its description,
 * Boolean auto and empty flags, and a list of Integers called disable_roadways. Every accessor
 * reads or writes its field directly, with no checks.
 */
package com.ralvolor.wcs.sdk.protocol;

import java.util.ArrayList;
import java.util.List;

public class PalletAssembleActionRequest extends BaseRequest {
    private String deviceCode;
    private String containerCode;
    /**
     * Starts at 0, the same default that EmptyTrayApplyRequest and StockFireRequest use for
     * container_type.
     */
    private Integer container_type= 0;
    private String container_type_desc;
    public Integer getContainer_type() {
		return container_type;
	}
	public void setContainer_type(Integer container_type) {
		this.container_type = container_type;
	}
	public String getContainer_type_desc() {
		return container_type_desc;
	}
	public void setContainer_type_desc(String container_type_desc) {
		this.container_type_desc = container_type_desc;
	}
	/**
	 * auto starts true and empty starts false. Both are Boolean objects, so a setter can still
	 * make them null.
	 */
	private Boolean auto = true;
    private Boolean empty = false;
    /**
     * Starts as an empty list. The setter keeps the caller's list reference instead of copying it.
     */
    private List<Integer> disable_roadways = new ArrayList<>();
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
    public List<Integer> getDisable_roadways() {
        return disable_roadways;
    }
    public void setDisable_roadways(List<Integer> disable_roadways) {
        this.disable_roadways = disable_roadways;
    }
}
