/*
 * Stand-in for the javax.comm serial port API (Java Communications API, which no registry serves), with
 * only the members this program calls; the ports themselves are reached through jSerialComm.
 */
package javax.comm;

/** Thrown when no port of this name. */
public class NoSuchPortException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchPortException(String message) {
		super(message);
	}
}
