/*
 * Response extending BaseResponse with a String-to-Integer map, disable_pallets. The map starts
 * empty, and the setter stores the given map as it is.
 */
package com.ralvolor.wcs.sdk.protocol;

import java.util.HashMap;
import java.util.Map;

public class BatchCheckResponse extends BaseResponse {
	private Map<String, Integer> disable_pallets = new HashMap<>();

	public Map<String, Integer> getDisable_pallets() {
		return disable_pallets;
	}

	public void setDisable_pallets(Map<String, Integer> disable_pallets) {
		this.disable_pallets = disable_pallets;
	}
}
