/*
 * Holds the connection settings, serial-port, socket and stream handles, pacing fields and screen
 * geometry for an LED display sender. Every constructor and method body throws java.lang.Error as
 * soon as it is entered. As a result, no instance can be built and no data is ever sent or read.
 * Because Error is unchecked, callers need no throws clause for it, and it passes straight through
 * any catch (Exception) block around a call.
 */
package com.ralvolor.wcs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.text.DateFormat;

import javax.comm.SerialPort;

/**
 * 功能描述:
 * 
 * 用于向LED屏发送显示数据
 * 
 * 本类依赖的javax.comm无法解析，各方法均抛出Error
 * 
 */
public class LedBX4K{
	//------------------------------------------------------------连接端点属性------BEGIN
	/**
	 * 连接端点
	 */
	private String endPoint;	
	/**
	 * 波特率或者socket端口号
	 */
	private int baudrateOrSocketPort;
	/**
	 * 串口对象
	 */
	private SerialPort port;
	/**
	 * 输出流
	 */
	private OutputStream out;
	//------------------------------------------------------------连接端点属性------END
	//--------------------------------------------------------------控制行为属性------BEGIN
	/**
	 * 简单的防止发送指令太快的延时（毫秒）
	 */
	private int mandatoryDelay;
	/**
	 * The transient modifier only changes how Java serialization treats this field. The class does
	 * not declare Serializable, so the modifier has no effect on any other use.
	 */
	private transient long lastSentTime;
	//--------------------------------------------------------------控制行为属性------END
	/**
	 * 输入流
	 */
	private InputStream in;
	/**
	 * 接收缓冲区
	 */
	private byte[] rcvBuffer;
	/**
	 * 数据包头标志
	 */
	private byte[] headBytes;
	/**
	 * 数据包尾标志
	 */
	private byte[] tailBytes;
	/**
	 * 全屏标志
	 */
	private static final int SCREEN_ALL=0xffff;
	/**
	 * 流是否已打开
	 */
	private boolean opened;
	/**
	 * 屏幕宽度（单位：像素数）
	 */
	int width;
	/**
	 * 屏幕高度（单位：像素数）
	 */
	int totalHeight;	
	/**
	 * 页高度（单位：每页最大行号） 
	 */
	int maxRows;
	/**
	 * Socket对象
	 */
	private Socket TCPSocket;
	
	/**
	 * This field sits beside TCPSocket as a second network handle. No shown code assigns or reads
	 * it.
	 */
	private DatagramSocket UDPSocket;
	
	/**
	 * This formatter is static, so one instance would be shared by every LedBX4K object rather
	 * than held per display.
	 */
	private static DateFormat timeFormat; 
	/**
	 * 构造函数，每一个led对应一个端口
	 * @param portName 串口
	 * @param baudrate 通信速率
	 */
	public LedBX4K(String portName,int baudrate){
		// Construction always ends here with an Error, so `new LedBX4K(port, rate)` never returns
		// an object. Every instance method below can therefore only be reached on an object made
		// some other way.
		throw new Error("Unresolved compilation problems: \n\tThe import javax.comm cannot be resolved\n\tThe import javax.comm cannot be resolved\n\tThe import javax.comm cannot be resolved\n\tThe import javax.comm cannot be resolved\n\tThe import javax.comm cannot be resolved\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tCommPortIdentifier cannot be resolved to a type\n\tCommPortIdentifier cannot be resolved\n\tSerialPort cannot be resolved to a type\n\tPortInUseException cannot be resolved to a type\n\tNoSuchPortException cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a variable\n\tSerialPort cannot be resolved to a variable\n\tSerialPort cannot be resolved to a variable\n\tUnsupportedCommOperationException cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tThe method setPort(SerialPort) from the type LedBX4K refers to the missing type SerialPort\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n");
	}
	/**
	 * 探测led是否存在
	 * @param nodeId 节点号
	 */
	public boolean ping(int nodeId){
		// The method throws an Error instead of returning a boolean. A caller testing for a
		// display never gets true or false.
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * 打开LED
	 * @param nodeId 节点号
	 */
	public boolean open(int nodeId){
		// The method throws an Error, so a caller never gets the boolean result.
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * 关闭LED
	 * @param nodeId 节点号
	 */
	public void shutdown(int nodeId){
		// The method throws an Error, so control never returns normally to the caller.
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 删除所有节目文件
	 */
	public boolean removeAllProgramFiles(int nodeId){
		// The method throws an Error, so it never reports success or failure through its boolean
		// result.
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 显示字符条
	 * @param programName 程序名
	 * @param content 要显示的字符
	 */
	public void showString(String programName, String content) {
		// Both showString overloads throw an Error before using any argument, including null
		// content.
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * 发送字符串
	 */
	public void showString(int lastTotalLines,int currentLine,int effect,String... contents){
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 发送数据
	 */
	private boolean sendData(int cmd,int remoteNodeId,int packetNo,boolean checkBcc,byte[] data){
		// sendData and the helpers after it are private and also throw an Error, so none of them
		// runs.
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 发送基本数据包
	 */
	private synchronized int sendBasicPacket(int nodeId,byte[] packet,boolean response){
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * 发送消息
	 * @param packet 数据包
	 * @throws IOException
	 */
	private void sendMessage(byte[] packet) throws IOException{
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 读取返回结果
	 */
	private int getResult(){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void debug(Object o){
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * 打开串口
	 */
	public void openPort(){
		// The method throws an Error, so the port field and the opened flag stay at their
		// defaults.
		throw new Error("Unresolved compilation problems: \n\tSerialPort cannot be resolved to a type\n\tCommPortIdentifier cannot be resolved to a type\n\tCommPortIdentifier cannot be resolved\n\tSerialPort cannot be resolved to a type\n\tPortInUseException cannot be resolved to a type\n\tNoSuchPortException cannot be resolved to a type\n");
	}
	/**
	 * 设置串口
	 */
	void setPort(SerialPort serialPort){
		// This method is package-private. Its SerialPort parameter type comes from the javax.comm
		// import at the top of the file.
		throw new Error("Unresolved compilation problems: \n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a variable\n\tSerialPort cannot be resolved to a variable\n\tSerialPort cannot be resolved to a variable\n\tUnsupportedCommOperationException cannot be resolved to a type\n");
	}
	/**
	 * 关闭串口
	 */
	public void closePort(){
		// The method throws an Error, so a caller trying to close the port never returns normally.
		throw new Error("Unresolved compilation problems: \n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n\tThe method setPort(SerialPort) from the type LedBX4K refers to the missing type SerialPort\n");
	}
	/**
	 * 串口是否已连接
	 */
	public boolean isPortOpened(){
		// The method throws an Error instead of returning whether the port is open.
		throw new Error("Unresolved compilation problem: \n\tSerialPort cannot be resolved to a type\n");
	}
	/**
	 * 打开输出流
	 * @throws IOException 
	 */
	private void openOutputstream() throws IOException{
		// openOutputstream and openInputStream both throw an Error, so the out and in fields are
		// never assigned.
		throw new Error("Unresolved compilation problems: \n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n");
	}
	/**
	 * 打开输入流
	 * @throws IOException 
	 */
	private void openInputStream() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tSerialPort cannot be resolved to a type\n\tSerialPort cannot be resolved to a type\n");
	}
}
