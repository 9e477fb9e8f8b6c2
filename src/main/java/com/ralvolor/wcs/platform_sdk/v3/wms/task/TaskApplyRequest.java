/*
 * Request for one container from one device, made up of a device code, a container code with its
 * ContainerShape, and a material code. These are mutable fields over BaseRequest. Its layout
 * matches Task2ApplyRequest, but with one container instead of two. Values come either from the
 * four-argument constructor or from setters after the empty one, with no checks or defaults.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.task;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * @desc: 任务申请 请求
 */
public class TaskApplyRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    /**
     * 申请设备编号
     */
    private String deviceCode;

    /**
     * 容器代码
     */
    private String containerCode;

    /**
     * 容器类型
     */
    private ContainerShape containerShap;

    /**
     * 货物ID
     */
    private String materialCode;

    public TaskApplyRequest() {
    }

    /**
     * Parameter order is device, container code, shape, material; three of the four are Strings,
     * so swapping two of them still compiles.
     */
    public TaskApplyRequest(String deviceCode, String containerCode, ContainerShape containerShap, String materialCode) {
        this.deviceCode = deviceCode;
        this.containerCode = containerCode;
        this.containerShap = containerShap;
        this.materialCode = materialCode;
    }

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

    public ContainerShape getContainerShap() {
        return containerShap;
    }

    public void setContainerShap(ContainerShape containerShap) {
        this.containerShap = containerShap;
    }

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }

    @Override
    public String toString() {
        // Shows all four fields but nothing inherited from BaseRequest; unset fields print as
        // null.
        return "TaskApplyRequest [deviceCode=" + deviceCode + ", containerCode=" + containerCode + ", containerShap=" + containerShap + ", materialCode=" + materialCode + "]";
    }
}
