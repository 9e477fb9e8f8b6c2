/*
 * Describes one robot grab: the device that performs it, where it takes from and where it puts to,
 * each given as a container and a location, and the materials to pick. All values are stored and
 * returned by plain getters and setters with no checks. An unset from or to pair has a meaning of
 * its own, so leaving one null changes what the grab does rather than causing a failure.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

import java.util.ArrayList;
import java.util.List;

public class GrabRequest extends BaseRequest {
    /**
     * 本次抓手任务所属的机器人（移载设备）编号，从一楼开始从左到右按 1-2-3 顺序
     * 排列。 三楼顺序为：左(1)5 中(2)6 右(3)7
     */
    private String deviceCode;
    /** 取物相应的容器编号（为空时，表示机械手空抓取） */
    private String fromContainer;
    /** 取物相应的点位编号，如储位编号（为空时，表示机械手空抓取） */
    private String fromLocation;
    /** 放物相应的容器编号（为空时，表示机械人抓取到手末端） */
    private String toContainer;
    /** 放物相应的点位编号（为空时，表示机械人抓取到手末端） */
    private String toLocation;
    /** 本次需要从容器中抓取的物料信息 */
    private List<GrabMaterialInfo> materials = new ArrayList<>();

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getFromContainer() {
        return fromContainer;
    }

    public void setFromContainer(String fromContainer) {
        this.fromContainer = fromContainer;
    }

    public String getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(String fromLocation) {
        this.fromLocation = fromLocation;
    }

    public String getToContainer() {
        return toContainer;
    }

    public void setToContainer(String toContainer) {
        this.toContainer = toContainer;
    }

    public String getToLocation() {
        return toLocation;
    }

    public void setToLocation(String toLocation) {
        this.toLocation = toLocation;
    }

    /**
     * Returns the list itself, so a caller can add materials to it directly. Calling setMaterials
     * with null removes the default empty list.
     */
    public List<GrabMaterialInfo> getMaterials() {
        return materials;
    }

    public void setMaterials(List<GrabMaterialInfo> materials) {
        this.materials = materials;
    }
}
