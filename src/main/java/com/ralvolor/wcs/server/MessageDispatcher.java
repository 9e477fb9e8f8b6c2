/*
 * Routes a received byte range to per-field handlers. appendPart registers Parts in order, each
 * covering step bytes, and dispatch walks them across the range. The owner device is called only
 * for slices that differ from the previous range, which is cached in lastRcvMsg.
 */
package com.ralvolor.wcs.server;

import java.util.ArrayList;
import java.util.List;

class MessageDispatcher {
	private final List<Part> traverseTree = new ArrayList<Part>();
	private byte[] lastRcvMsg;

	void appendPart(Part part) {
		traverseTree.add(part);
	}

	/**
	 * A null entireMsg is replaced by zero bytes of the same length and the range rebased to 0.
	 */
	void dispatch(byte[] entireMsg, int fromIndex, int toIndex) {
		byte[] lastMsg = this.lastRcvMsg;
		int mbLen = toIndex - fromIndex;
		if (entireMsg == null) {
			entireMsg = new byte[mbLen];
			if (fromIndex > 0) {
				fromIndex = 0;
				toIndex = entireMsg.length;
			}
			lastRcvMsg = null;
		}
		final byte[] rcvValues = new byte[mbLen];
		System.arraycopy(entireMsg, fromIndex, rcvValues, 0, mbLen);
		final List<Part> notice = this.traverseTree;
		final int len = notice.size();
		boolean same = lastMsg != null;
		int step = 0;
		for (int i = 0, j = fromIndex; j < toIndex && i < len; j += step) {
			Part adt = notice.get(i++);
			step = adt.step;
			if (lastMsg != null) {
				boolean sameStep = true;
				for (int m = j + step - 1; m >= j; m--) {
					if (lastMsg[m - fromIndex] != entireMsg[m]) {
						sameStep = false;
						break;
					}
				}
				if (sameStep)
					continue;
			}
			same = false;
			// A part with no fixed owner is resolved from the slice's first byte, and a match
			// rewrites that byte in the caller's array to 1. Otherwise the previous value's owner,
			// if any, is called with the byte set to 0.
			DeviceFacade dev = adt.owner;
			if (dev == null) {
				dev = adt.getOwnerForValue(new Integer(entireMsg[j] & 0xff));
				if (dev != null) entireMsg[j] = 1;
				else {
					if (lastMsg != null) {
						final Integer lastValue = new Integer(lastMsg[j - fromIndex] & 0xff);
						dev = adt.getOwnerForValue(lastValue);
					}
					if (dev == null) continue;
					else entireMsg[j] = 0;
				}
			}
			try {
				dev.设备上报信号发生变化(entireMsg, j, step, adt.field);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The snapshot is kept unchanged only when a previous one existed and every part matched.
		if (same)
			return;
		if (lastRcvMsg == null || lastRcvMsg.length != mbLen)
			lastRcvMsg = new byte[mbLen];
		System.arraycopy(rcvValues, 0, lastRcvMsg, 0, mbLen);
	}
}
