/*
 * Stand-in for the javax.comm serial port API (Java Communications API, which no registry serves), with
 * only the members this program calls; the ports themselves are reached through jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

/** An opened serial port; events reach the one listener as SerialPortEvents. */
public class SerialPort {
	public static final int DATABITS_8 = 8, STOPBITS_1 = 1, PARITY_NONE = 0;
	/**
	 * These two stop-bit constants are private in this stub, while javax.comm declares STOPBITS_2
	 * and STOPBITS_1_5 as public constants of SerialPort.
	 */
	private static final int STOPBITS_2 = 2, STOPBITS_1_5 = 3;
	private final com.fazecast.jSerialComm.SerialPort port;
	private boolean notifyData, notifyFraming, notifyOverrun;
	private int receiveThreshold;
	private boolean listening;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		int sb = stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: stopBits == STOPBITS_1_5 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
						: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		// javax.comm and jSerialComm number the parities alike (none, odd, even, mark, space)
		if (!port.setComPortParameters(baudRate, dataBits, sb, parity))
			throw new UnsupportedCommOperationException(baudRate + "," + dataBits + "," + stopBits + "," + parity);
	}

	public int getBaudRate() {
		return port.getBaudRate();
	}

	public int getDataBits() {
		return port.getNumDataBits();
	}

	public int getStopBits() {
		int sb = port.getNumStopBits();
		return sb == com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS ? STOPBITS_2
				: sb == com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS ? STOPBITS_1_5 : STOPBITS_1;
	}

	public int getParity() {
		return port.getParity();
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyData = enable;
	}

	public void notifyOnFramingError(boolean enable) {
		notifyFraming = enable;
	}

	public void notifyOnOverrunError(boolean enable) {
		notifyOverrun = enable;
	}

	/** DATA_AVAILABLE is reported once at least threshold bytes are waiting. */
	public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException {
		receiveThreshold = threshold;
	}

	public void disableReceiveThreshold() {
		receiveThreshold = 0;
	}

	/**
	 * Only data-available, framing-error and overrun events ever reach the listener in this stub;
	 * javax.comm can also report line-state events such as CTS, DSR, ring indicator and break.
	 */
	public synchronized void addEventListener(final SerialPortEventListener listener) throws TooManyListenersException {
		if (listening)
			throw new TooManyListenersException();
		listening = true;
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE
						| com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FRAMING_ERROR
						| com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_SOFTWARE_OVERRUN_ERROR;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent e) {
				int type = e.getEventType();
				if (type == com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
					// The receive threshold here only holds back DATA_AVAILABLE events, whereas in
					// javax.comm it sets how many bytes a read waits for.
					if (notifyData && port.bytesAvailable() >= Math.max(receiveThreshold, 1))
						listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
				} else if (type == com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FRAMING_ERROR) {
					if (notifyFraming)
						listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.FE));
				} else if (notifyOverrun) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.OE));
				}
			}
		});
	}

	public synchronized void removeEventListener() {
		port.removeDataListener();
		listening = false;
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void close() {
		port.closePort();
		CommPortIdentifier.release(port.getSystemPortName());
	}
}
