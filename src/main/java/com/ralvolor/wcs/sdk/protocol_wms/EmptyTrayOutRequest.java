/*
 * Request asking for an empty tray to be sent out. It names the device, the tray's barcode, a
 * container type that defaults to 0 with an optional text description, and a list of roadway
 * numbers to exclude.
 */
package com.ralvolor.wcs.sdk.protocol_wms;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

import java.util.ArrayList;
import java.util.List;

public class EmptyTrayOutRequest extends BaseRequest {

    /**
     * 设备号
     */
    private String device_code;

    /**
     * 空托盘条码
     */
    private String container_code;

    public String getContainer_type_desc() {
        return container_type_desc;
    }

    public void setContainer_type_desc(String container_type_desc) {
        this.container_type_desc = container_type_desc;
    }

    /**
     * 容器类型
     */
    private Integer container_type = 0;

    private String container_type_desc;

    /**
     * 禁用的巷道
     */
    private List<Integer> disable_roadways = new ArrayList<>();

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

    /**
     * Returns the stored list itself, so callers can add roadways to it directly; it starts empty
     * rather than null.
     */
    public List<Integer> getDisable_roadways() {
        return disable_roadways;
    }

    /**
     * Replaces the list reference; passing null makes getDisable_roadways return null.
     */
    public void setDisable_roadways(List<Integer> disable_roadways) {
        this.disable_roadways = disable_roadways;
    }

}
