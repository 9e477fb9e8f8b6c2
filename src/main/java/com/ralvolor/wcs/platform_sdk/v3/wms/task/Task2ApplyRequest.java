/*
 * Request naming two containers in one application from a single device. Each container has its
 * own code and ContainerShape, and the request also holds two material codes. All of these are
 * mutable fields on top of BaseRequest. Callers either pass all seven values to the full
 * constructor or start from the empty one and use the setters. No value is checked or defaulted,
 * so a container left unset simply stays null.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.task;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * @desc: 一次任务申请两个容器 请求
 */
public class Task2ApplyRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    /**
     * 设备代码
     */
    private String deviceCode;

    /**
     * 容器代码
     */
    private String container1Code;

    /**
     * 容器类型
     */
    private ContainerShape container1Shap;

    /**
     * 容器代码
     */
    private String container2Code;

    /**
     * 容器类型
     */
    private ContainerShape container2Shap;

    /**
     * 货物ID
     */
    private String material1Code;

    /**
     * 货物ID
     */
    private String material2Code;

    /**
     * Leaves every field null; each one must be set through its setter before the request is
     * filled in.
     */
    public Task2ApplyRequest() {
    }

    /**
     * Order is device code, then container 1 code and shape, then container 2 code and shape, then
     * both material codes; neighbouring Strings or shapes passed in the wrong order still compile.
     */
    public Task2ApplyRequest(String deviceCode, String container1Code, ContainerShape container1Shap, String container2Code, ContainerShape container2Shap, String material1Code, String material2Code) {
        this.deviceCode = deviceCode;
        this.container1Code = container1Code;
        this.container1Shap = container1Shap;
        this.container2Code = container2Code;
        this.container2Shap = container2Shap;
        this.material1Code = material1Code;
        this.material2Code = material2Code;
    }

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

    public ContainerShape getContainer1Shap() {
        return container1Shap;
    }

    public void setContainer1Shap(ContainerShape container1Shap) {
        this.container1Shap = container1Shap;
    }

    public String getContainer2Code() {
        return container2Code;
    }

    public void setContainer2Code(String container2Code) {
        this.container2Code = container2Code;
    }

    public ContainerShape getContainer2Shap() {
        return container2Shap;
    }

    public void setContainer2Shap(ContainerShape container2Shap) {
        this.container2Shap = container2Shap;
    }

    public String getMaterial1Code() {
        return material1Code;
    }

    public void setMaterial1Code(String material1Code) {
        this.material1Code = material1Code;
    }

    public String getMaterial2Code() {
        return material2Code;
    }

    public void setMaterial2Code(String material2Code) {
        this.material2Code = material2Code;
    }

    @Override
    public String toString() {
        // Lists all seven fields in declaration order and none inherited from BaseRequest;
        // ContainerShape values print through their own toString, and null fields print as null.
        return "Task2ApplyRequest [deviceCode=" + deviceCode + ", container1Code=" + container1Code + ", container1Shap=" + container1Shap + ", container2Code=" + container2Code + ", container2Shap=" + container2Shap
                + ", material1Code=" + material1Code + ", material2Code=" + material2Code + "]";
    }
}
