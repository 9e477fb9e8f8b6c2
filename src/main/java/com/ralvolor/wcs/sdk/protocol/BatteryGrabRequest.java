/*
 * Request bean naming a device, a source pallet and a destination pallet, plus a list of
 * BatteryGrabInfo entries that starts empty. setBatteryGrabInfos stores the caller's list itself,
 * so later changes to that list show through this request. The three String fields stay null until
 * set.
 */
package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol.bean.BatteryGrabInfo;

import java.util.ArrayList;
import java.util.List;

public class BatteryGrabRequest extends BaseRequest {
	private String device_code;
	private String from_pallet;
	private String to_pallet;
	private List<BatteryGrabInfo> batteryGrabInfos = new ArrayList<>();
	
	public String getFrom_pallet() {
		return from_pallet;
	}
	public void setFrom_pallet(String from_pallet) {
		this.from_pallet = from_pallet;
	}
	public String getTo_pallet() {
		return to_pallet;
	}
	public void setTo_pallet(String to_pallet) {
		this.to_pallet = to_pallet;
	}
	public List<BatteryGrabInfo> getBatteryGrabInfos() {
		return batteryGrabInfos;
	}
	public void setBatteryGrabInfos(List<BatteryGrabInfo> batteryGrabInfos) {
		this.batteryGrabInfos = batteryGrabInfos;
	}
	public String getDevice_code() {
		return device_code;
	}
	public void setDevice_code(String device_code) {
		this.device_code = device_code;
	}
}
