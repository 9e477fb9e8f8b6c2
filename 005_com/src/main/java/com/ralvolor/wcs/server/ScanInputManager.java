/*
 * Attaches a Scanner handler to each port and forwards every received code to the shared
 * ScanedCodeReceiver. The handler trims the buffer to its last whitespace-delimited token before
 * forwarding. A null buffer marks the link as lost. The tri-state linked flag picks the connect,
 * recover or lost debug message, which is logged only when owner.debug > 1.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;

class ScanInputManager {
	private final ScanedCodeReceiver codeReceiver;

	public ScanInputManager(ScanedCodeReceiver receiver) {
		this.codeReceiver = receiver;
	}

	/**
	 * catalog stays 0 and operationID stays -1 for scanners added here.
	 */
	public void addScanner(PortComm cs, DeviceFacade owner) {
		Scanner one = new Scanner();
		one.owner = owner;
		owner.安装有托盘扫码器 = true;
		cs.addMessageHandler(one);
	}

	class Scanner implements MessageHandler {
		int catalog;
		int operationID = -1;
		DeviceFacade owner;
		private Boolean linked = null;

		@Override
		public void handleMessage(PortComm source, byte[] codeBuffer, int begin,
				int length) {
			String code;
			int i;
			if (codeBuffer != null) {
				// linked is null before any data arrives, so the first buffer logs the connect
				// message and buffers after a loss log recovery.
				if (linked != Boolean.TRUE) {
					if (linked == Boolean.FALSE) {
						if (owner.debug > 1)
							owner.debug("条码阅读器/称重仪通讯恢复");
					} else {
						if (owner.debug > 1)
							owner.debug("条码阅读器/称重仪通讯建立");
					}
					linked = Boolean.TRUE;
				}
				// Strips trailing bytes at or below 0x20, which covers spaces and control
				// characters.
				while (codeBuffer[begin + length - 1] <= 0x20)
					if (--length == 0)
						break;
				if (length > 1) {
					// Keeps only the last token. Example: " AB\r\n" with begin 0 and length 5
					// trims to length 3, finds the space at index 0, and leaves begin 1, length 2,
					// giving "AB".
					i = begin + length - 2;
					while (codeBuffer[i] > 0x20)
						if (--i < 0)
							break;
					if (i >= begin) {
						i++;
						length -= i - begin;
						begin = i;
					}
				}
				// Codes shorter than two bytes are dropped.
				if (length >= 2) {
					code = new String(codeBuffer, begin, length);
					codeReceiver.processCode(code, catalog, operationID, owner, source);
				}
			} else {
				if (linked != Boolean.FALSE) {
					if (owner.debug > 1)
						owner.debug("条码阅读器/称重仪通讯通讯断开");
					linked = Boolean.FALSE;
				}
			}
		}
	}
}
