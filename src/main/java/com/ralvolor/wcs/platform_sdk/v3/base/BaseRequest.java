/*
 * Holds the fields every WCS request carries: a system code, a house code and a string map of
 * extra parameters. WcsHttpClient serializes it with JsonUtl to form the request body, and task
 * requests extend it with their own fields.
 */
package com.ralvolor.wcs.platform_sdk.v3.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *  WcsService标准请求数据
 *
 */
public class BaseRequest implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /** 系统编号 */
    private String systemCode;
    /** 库区编号 */
    private String houseCode;
    /** 参数key=value组 */
    private Map<String, String> parameters = new HashMap<>();

    public BaseRequest() {
    }

    public BaseRequest(String systemCode, String houseCode, Map<String, String> parameters)
    {
        super();
        this.systemCode = systemCode;
        this.houseCode = houseCode;
        // Stores the caller's map itself, not a copy, and stores null if null is passed.
        this.parameters = parameters;
    }

    public String getSystemCode()
    {
        return systemCode;
    }
    public void setSystemCode(String systemCode)
    {
        this.systemCode = systemCode;
    }
    public String getHouseCode()
    {
        return houseCode;
    }
    public void setHouseCode(String houseCode)
    {
        this.houseCode = houseCode;
    }
    /**
     * Returns the live map, so entries put into the result go straight into this request.
     */
    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters)
    {
        this.parameters = parameters;
    }

    @Override
    public String toString()
    {
        return "BaseRequest [systemCode=" + systemCode + ", houseCode="
                + houseCode + ", parameters=" + parameters + "]";
    }
}
