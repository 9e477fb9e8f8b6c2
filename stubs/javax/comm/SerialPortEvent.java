/*
 * Stand-in for the javax.comm serial port API (Java Communications API, which no registry serves), with
 * only the members this program calls; the ports themselves are reached through jSerialComm.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	public static final int DATA_AVAILABLE = 1, CTS = 3, DSR = 4, RI = 5, CD = 6, OE = 7, PE = 8, FE = 9, BI = 10;
	private final int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
