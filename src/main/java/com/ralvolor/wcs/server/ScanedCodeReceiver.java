/*
 * Receives each trimmed code from ScanInputManager's scanners, together with their catalog,
 * operation ID, owner and port.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.PortComm;

public interface ScanedCodeReceiver {
	void processCode(String code, int catalog, int operationID,
			DeviceFacade owner, PortComm cs);
}
