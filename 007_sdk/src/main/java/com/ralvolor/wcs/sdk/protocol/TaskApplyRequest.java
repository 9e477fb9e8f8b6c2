/*
 * Carries a request for an empty box or pallet, on top of whatever BaseRequest supplies. Callers
 * fill it through the setters and read it back through the getters, with no logic in between.
 * Three fields start with defaults, so a request that never touches them still holds
 * container_type 0, an empty disable_roadways list and auto_request true.
 */
package com.ralvolor.wcs.sdk.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请取空料箱（托盘）
 */
public class TaskApplyRequest extends BaseRequest {

    private String device_code; //设备编号（所在巷道)
    private String container_code; //料箱（托盘）编号
    private Integer container_type = 0; //是否有料箱（托盘），0-料箱；1-托盘（与取料箱同时有效）
    private String  container_type_desc;// 料框尺寸
    /**
     * The getter returns this same list, not a copy, so adding roadways to it changes the request.
     * Passing null to the setter replaces the default empty list.
     */
    private List<Integer> disable_roadways = new ArrayList<>(); //不取的巷道。可不传
    private Boolean auto_request = true; //表示是否自动请求新料箱。可不传
    public String getContainer_type_desc() {
        return container_type_desc;
    }

    public void setContainer_type_desc(String container_type_desc) {
        this.container_type_desc = container_type_desc;
    }

    public String getDevice_code() {
        return device_code;
    }

    public void setDevice_code(String device_code) {
        this.device_code = device_code;
    }

    public String getContainer_code() {
        return container_code;
    }

    public void setContainer_code(String container_code) {
        this.container_code = container_code;
    }

    public Integer getContainer_type() {
        return container_type;
    }

    public void setContainer_type(Integer container_type) {
        this.container_type = container_type;
    }

    public List<Integer> getDisable_roadways() {
        return disable_roadways;
    }

    public void setDisable_roadways(List<Integer> disable_roadways) {
        this.disable_roadways = disable_roadways;
    }

    public Boolean getAuto_request() {
        return auto_request;
    }

    public void setAuto_request(Boolean auto_request) {
        this.auto_request = auto_request;
    }
}
