/*
 * Stand-in for the javax.comm serial port API (Java Communications API, which no registry serves), with
 * only the members this program calls; the ports themselves are reached through jSerialComm.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** A serial port of this machine, as jSerialComm lists it (by system name such as COM3 or ttyS0, or by path). */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;
	// port name -> owning application, for the ports opened in this program
	private static final Map<String, String> owners = new HashMap<String, String>();
	private final com.fazecast.jSerialComm.SerialPort port;

	private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ids.add(new CommPortIdentifier(p));
		return ids.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			if (name.equals(p.getSystemPortName()) || name.equals(p.getSystemPortPath()))
				return new CommPortIdentifier(p);
		throw new NoSuchPortException(name);
	}

	public String getName() {
		return port.getSystemPortName();
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public boolean isCurrentlyOwned() {
		synchronized (owners) {
			return owners.containsKey(getName());
		}
	}

	public String getCurrentOwner() {
		synchronized (owners) {
			return owners.get(getName());
		}
	}

	/** Opens the port for appName; timeout is the milliseconds to wait for it. */
	public SerialPort open(String appName, int timeout) throws PortInUseException {
		synchronized (owners) {
			if (owners.containsKey(getName()))
				throw new PortInUseException(getName() + " owned by " + owners.get(getName()));
			port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
			if (!port.openPort(timeout))
				throw new PortInUseException(getName() + " cannot be opened");
			owners.put(getName(), appName);
		}
		return new SerialPort(port);
	}

	static void release(String name) {
		synchronized (owners) {
			owners.remove(name);
		}
	}
}
