package com.solrinix.comm;

import com.solrinix.log.LogWriter;

import java.io.IOException;

/**
 * A port is configured, opened, closed and reopened in place; handlers and settings survive close
 * and reopen.
 */
public interface PortComm {

	/**
	 * 初始化参数串
	 * 
	 * @param parameterStr
	 * @throws IllegalArgumentException
	 */
	public void setParameter(String parameterStr) throws IllegalArgumentException;

	/**
	 * add a listener
	 * 
	 * @param handler
	 */
	public void addMessageHandler(MessageHandler handler);

	/**
	 * 将指定的消息加入发送队列
	 * 
	 * @param bytes
	 */
	public void sendMessage(byte[] bytes);

	/**
	 * 端口是否已经打开
	 * 
	 * @return
	 */
	public boolean isOpened();

	/**
	 * 打开指定的端口
	 */
	public void open();

	/**
	 * 关闭端口，可重新打开
	 */
	public void close();

	/**
	 * 根据port名称修改port实例，不影响默认配置和已注册的listener
	 * 
	 * @param name
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public void changeConnectionString(String name) throws IOException;

	/**
	 * 设置检测接收中断的时间间隔(毫秒)，0表示不检测
	 * 
	 * @param interval
	 *            大于等于0毫秒
	 */
	public void setCheckRcvStopDelay(int interval);

	/**
	 * 设置写的时间间隔(毫秒)
	 * 
	 * @param interval
	 *            大于等于1毫秒
	 * @throws IllegalArgumentException
	 */
	public void setWriteInterval(int interval);

	/**
	 * 设置debug开关，默认开启
	 * 
	 * @param debug
	 */
	public void setDebug(int debug);

	/**
	 * 获取当前debug开关
	 * 
	 * @return
	 */
	public int getDebug();

	/**
	 * 设置用户日志处理器
	 * 
	 * @param logger
	 */
	public void setLogWriter(LogWriter logger);

	/**
	 * 修改串口参数并重新打开串口通讯
	 * 
	 * @param name
	 */
	public void restart(String name);

	/**
	 * 删除已注册的handler，不存在则忽略
	 * 
	 * @param handler
	 */
	public void removeMessageHandler(MessageHandler handler);
}
