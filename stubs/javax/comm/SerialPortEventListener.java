/*
 * Stand-in for the javax.comm serial port API (Java Communications API, which no registry serves), with
 * only the members this program calls; the ports themselves are reached through jSerialComm.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent ev);
}
