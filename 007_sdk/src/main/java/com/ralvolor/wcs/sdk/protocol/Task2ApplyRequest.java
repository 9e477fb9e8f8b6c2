/*
 * Request bean holding a device code and two containers, each with a code, an Integer type and a
 * text type description, exposed through plain getters and setters.
 */
package com.ralvolor.wcs.sdk.protocol;

public class Task2ApplyRequest extends BaseRequest {
    private String deviceCode;
    private String container1Code;
    /**
     * Neither type has a default, unlike the container_type fields elsewhere that start at 0. An
     * unset type stays null.
     */
    private Integer container1Type;
    private String container2Code;
    private Integer container2Type;

    private String container1TypeDesc;
    
    public String getContainer1TypeDesc() {
		return container1TypeDesc;
	}

	public void setContainer1TypeDesc(String container1TypeDesc) {
		this.container1TypeDesc = container1TypeDesc;
	}

	public String getContainer2TypeDesc() {
		return container2TypeDesc;
	}

	public void setContainer2TypeDesc(String container2TypeDesc) {
		this.container2TypeDesc = container2TypeDesc;
	}

	/**
	 * Pairs with container2Code and container2Type. It is declared after its accessors, which Java
	 * allows, and has no initializer.
	 */
	private String container2TypeDesc;
    
    

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getContainer1Code() {
        return container1Code;
    }

    public void setContainer1Code(String container1Code) {
        this.container1Code = container1Code;
    }

    public String getContainer2Code() {
        return container2Code;
    }

    public void setContainer2Code(String container2Code) {
        this.container2Code = container2Code;
    }

    public Integer getContainer1Type() {
        return container1Type;
    }

    public void setContainer1Type(Integer container1Type) {
        this.container1Type = container1Type;
    }

    public Integer getContainer2Type() {
        return container2Type;
    }

    public void setContainer2Type(Integer container2Type) {
        this.container2Type = container2Type;
    }
}
