/*
 * Describes one field of a dispatched message: it is step bytes wide and is reported under field.
 * The report goes to a fixed owner, or, when owner is null, to the owner mapped from the field's
 * first byte value (0–255).
 */
package com.ralvolor.wcs.server;

import java.util.Hashtable;
import java.util.Map;

class Part {
	String field;
	int step = 1;
	DeviceFacade owner;
	Map<Integer, DeviceFacade> mapValueOwner;

	void putValueMap(Integer value, DeviceFacade owner) {
		if (mapValueOwner == null)
			mapValueOwner = new Hashtable<Integer, DeviceFacade>();
		mapValueOwner.put(value, owner);
	}

	DeviceFacade getOwnerForValue(Integer value) {
		return (mapValueOwner != null ? mapValueOwner.get(value) : null);
	}
}
