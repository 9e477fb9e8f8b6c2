/*
 * Parses a comma-separated serial configuration field by field into a SerialPortParam; trailing
 * fields that are left out keep their defaults. Any malformed field ends in an
 * IllegalArgumentException that names the whole string.
 */
package com.solrinix.comm;

/**
 * 串口参数串的解析。
 */
public final class SerialPortUtil {
	private SerialPortUtil() {
	}

	/**
	 * 解析"波特率,数据位,停止位,校验[,接收方式[,接收参数]]"，如"9600,8,1,N,terminal,13+10;checkRcvStopDelay=5000"。<br>
	 * 省略的项取9600,8,1,N；停止位为1、2或1.5；校验为N、O、E、M、S；接收方式为length、terminal或duration，
	 * 接收参数以分号分隔（见SerialPortComm.setSerialPortParams）。
	 * 
	 * @throws IllegalArgumentException
	 *             串不合法
	 */
	public static SerialPortParam configFromString(String s) throws IllegalArgumentException {
		SerialPortParam p = new SerialPortParam();
		// The limit of 6 keeps later commas inside the receive parameter:
		// "9600,8,1,N,terminal,a,b" gives a sixth field "a,b".
		String[] f = s.trim().split(",", 6);
		try {
			// An empty input splits into one empty field, which leaves the baud rate at 9600.
			if (f.length > 0 && f[0].length() > 0)
				p.setBaudRate(Integer.parseInt(f[0].trim()));
			if (f.length > 1)
				p.setDataBits(Integer.parseInt(f[1].trim()));
			if (f.length > 2) {
				String sb = f[2].trim();
				// javax.comm: STOPBITS_1=1, STOPBITS_2=2, STOPBITS_1_5=3
				p.setStopBits("1.5".equals(sb) ? 3 : Integer.parseInt(sb));
			}
			if (f.length > 3) {
				// javax.comm: PARITY_NONE=0, ODD=1, EVEN=2, MARK=3, SPACE=4
				int parity = "NOEMS".indexOf(Character.toUpperCase(f[3].trim().charAt(0)));
				if (parity < 0)
					throw new IllegalArgumentException(f[3]);
				p.setParity(parity);
			}
			if (f.length > 4) {
				String m = f[4].trim();
				if (m.equals(SerialPortParam.METHOD_FIX_LENGTH))
					p.setReceiveMethod(SerialPortParam.METHOD_FIX_LENGTH);
				else if (m.equals(SerialPortParam.METHOD_FIX_TERMINAL))
					p.setReceiveMethod(SerialPortParam.METHOD_FIX_TERMINAL);
				else if (m.equals(SerialPortParam.METHOD_FIX_DURATION))
					p.setReceiveMethod(SerialPortParam.METHOD_FIX_DURATION);
				else
					throw new IllegalArgumentException(m);
				p.setMethodParam(f.length > 5 ? f[5].trim() : null);
			}
		} catch (RuntimeException e) {
			// NumberFormatException, index errors and the method's own throws are all rewrapped
			// with the full input.
			throw new IllegalArgumentException("串口参数 " + s + ": " + e.getMessage());
		}
		return p;
	}
}
