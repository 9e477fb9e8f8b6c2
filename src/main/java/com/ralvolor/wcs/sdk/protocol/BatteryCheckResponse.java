/*
 * Response extending BaseResponse with a list of BatteryCheckInfo entries that starts empty. The
 * field is package-private, so code in the same package can reach it without the accessors.
 */
package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol.bean.BatteryCheckInfo;

import java.util.ArrayList;
import java.util.List;

public class BatteryCheckResponse extends BaseResponse {
	List<BatteryCheckInfo> batteryCheckInfos = new ArrayList<>();

	public List<BatteryCheckInfo> getBatteryCheckInfos() {
		return batteryCheckInfos;
	}

	public void setBatteryCheckInfos(List<BatteryCheckInfo> batteryCheckInfos) {
		this.batteryCheckInfos = batteryCheckInfos;
	}
}
