/*
 * Holds serial settings parsed by SerialPortUtil, defaulting to 9600 baud, 8 data bits, 1 stop bit
 * and no parity; the receive method and its parameter stay null unless named.
 */
package com.solrinix.comm;

/**
 * 串口参数：波特率、数据位、停止位、校验（javax.comm的取值），及接收报文的方式和其参数。
 */
public class SerialPortParam {
	/** 按固定长度、结束字节、延时接收报文 */
	public static final Object METHOD_FIX_LENGTH = "length", METHOD_FIX_TERMINAL = "terminal",
			METHOD_FIX_DURATION = "duration";
	/**
	 * Stop bits and parity hold javax.comm codes, so 1.5 stop bits is stored as 3 and parity runs
	 * 0 to 4.
	 */
	private int baudRate = 9600, dataBits = 8, stopBits = 1, parity = 0;
	private Object receiveMethod;
	// 以分号分隔的接收参数，如 "13+10;checkRcvStopDelay=5000"
	private String methodParam;

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public Object getReceiveMethod() {
		return receiveMethod;
	}

	/**
	 * Package-private, so only the parser in this package sets it.
	 */
	void setReceiveMethod(Object receiveMethod) {
		this.receiveMethod = receiveMethod;
	}

	public String getMethodParam() {
		return methodParam;
	}

	void setMethodParam(String methodParam) {
		this.methodParam = methodParam;
	}
}
