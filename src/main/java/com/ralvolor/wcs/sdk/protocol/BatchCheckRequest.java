/*
 * Request bean holding a list of battery numbers and a map from String keys to Integer levels.
 */
package com.ralvolor.wcs.sdk.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchCheckRequest extends BaseRequest {
	/**
	 * Both collections start empty, not null. The setters store the passed reference itself, null
	 * included.
	 */
	private List<String> battery_nos = new ArrayList<>();
	private Map<String, Integer> pallet_levels = new HashMap<>();
	
	public List<String> getBattery_nos() {
		return battery_nos;
	}
	public void setBattery_nos(List<String> battery_nos) {
		this.battery_nos = battery_nos;
	}
	public Map<String, Integer> getPallet_levels() {
		return pallet_levels;
	}
	public void setPallet_levels(Map<String, Integer> pallet_levels) {
		this.pallet_levels = pallet_levels;
	}
}
