/*
 * Splits a received byte range into consecutive fields, one per Part in the order the Parts were
 * appended, and notifies a field's owner only when its bytes differ from the previous message.
 * Each Part consumes step bytes, and dispatching stops at off1 or after the last Part. lastRcvMsg
 * holds a copy of the last dispatched range and is replaced only when some field changed.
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
	 * Example: with Parts of step 1 and 2 and off0 4, msg[4] and msg[5..6] are compared with
	 * last[0] and last[1..2].
	 */
	void dispatch(byte[] msg, int off0, int off1) {
		byte[] last = lastRcvMsg;
		int length = off1 - off0, step, indexPart, indexByte;
		Part part;
		DeviceFacade owner;
		int start;
		// A null message stands for a zero-filled range of the same length; the stored copy is
		// dropped, but comparison still uses the previous copy captured above.
		if (msg == null) {
			msg = new byte[length];
			if (off0 > 0) {
				off0 = 0;
				off1 = msg.length;
			}
			lastRcvMsg = null;
		}
		List<Part> partTree = traverseTree;
		int partSize = partTree.size();
		boolean allSame = last != null;
		boolean eq;
		for (indexPart = 0, indexByte = off0; indexByte < off1
				&& indexPart < partSize;) {
			part = partTree.get(indexPart++);
			step = part.step;
			start = indexByte;
			indexByte += step;
			if (last != null) {
				eq = true;
				// Offsets into msg are shifted by off0 because the stored copy always starts at
				// index 0.
				for (int i = start + step - 1; i >= start; i--) {
					if (last[i - off0] != msg[i]) {
						eq = false;
						break;
					}
				}
				if (eq) {
					continue;
				}
			}
			allSame = false;
			// The clones below carry the 0/1 marker without altering msg, which later Parts and
			// the stored copy still read.
			byte[] out = msg;
			owner = part.owner;
			if (owner == null) {
				// Value-keyed owners: the owner gets a copy whose byte is 1 when the current value
				// maps to an owner, or 0 when only the previous value did, so the owner sees an
				// on/off change.
				owner = part.getOwnerForValue(new Integer(msg[start] & 0xFF));
				if (owner == null) {
					if (last == null) {
						// With no previous message and no owner for the current value, there is
						// nothing to report.
						continue;
					}
					owner = part.getOwnerForValue(new Integer(last[start
							- off0] & 0xFF));
					if (owner == null)
						continue;
					out = msg.clone();
					out[start] = 0;
				} else {
					out = msg.clone();
					out[start] = 1;
				}
			}
			try {
				owner.设备上报信号发生变化(out, start, step, part.field);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The copy is stored only when a field changed, and its array is reused when the length
		// matches.
		if (!allSame) {
			if (lastRcvMsg == null || lastRcvMsg.length != length) {
				lastRcvMsg = new byte[length];
			}
			System.arraycopy(msg, off0, lastRcvMsg, 0, length);
		}
	}
}
