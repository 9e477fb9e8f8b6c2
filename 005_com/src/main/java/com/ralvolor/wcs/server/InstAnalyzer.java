package com.ralvolor.wcs.server;

import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.util.List;

/**
 * Resolves which devices, direction and entrance an instruction involves, and keeps the lookups
 * between platform job numbers, pallet numbers and instruction numbers.
 */
public interface InstAnalyzer extends MessageConstant {
	public Ddj getDdjFrom(Instruction inst);

	public Ddj getDdjTo(Instruction inst);

	public TransDevice getSsjFrom(Instruction inst);

	public TransDevice getSsjTo(Instruction inst);

	public boolean isOutward(Instruction inst);

	public String getEntrance(Instruction inst);

	public boolean isInward(Instruction inst);

	public boolean isTransfer(Instruction inst);

	/**
	 * Takes the device id as a String, while findDeviceByID takes any Object.
	 */
	public Instruction findBy(String deviceID, int status);

	/**
	 * 
	 * @param deviceID
	 *            设备ID
	 * @return 此设备对象的引用
	 */
	public DeviceFacade findDeviceByID(Object deviceID);

	/**
	 * 系统自检方法，避免程序出错。
	 * 
	 * @param cell
	 *            要检查的库位
	 * @throws IllegalAccessException
	 *             当库位检查不通过时
	 */
	public void checkCell(StockCell cell) throws IllegalAccessException;

	/**
	 * 
	 * @param deviceId
	 *            设备标识
	 * @param stati
	 *            指定指令执行状态可变参数列表
	 * @return 未完成任务数
	 */
	public int 未完成任务数(String deviceId, String... stati);

	/**
	 * 获取执行设备未完成指令
	 * 
	 * @param deviceId
	 *            设备标识
	 * @return 未完成指令列表
	 */
	public List<Instruction> getInstsContainer(String deviceId);

	/**
	 * Changes the entrance of an existing instruction; entrancePath uses the same form that
	 * getEntrance returns.
	 */
	public void changeEntrance(Instruction inst, String entrancePath);

	/**
	 * 功能：将平台分配的任务号和托盘号对应存放 参数1 平台任务号 参数2 托盘号
	 */
	public void put任务号和托盘号(int jobId, String palletId);

	/**
	 * 功能：将指令与平台任务号一一对应 参数1 平台任务号 参数2 指令号
	 */
	public void put任务号和指令号(int jobId, int instNo);

	/**
	 * 功能：通过平台任务号取托盘号 参数1 平台任务号
	 */
	public String get托盘号(int key);

	/**
	 * 功能：通过平台任务号取指令号 参数1 平台任务号
	 */
	public Integer get指令号(int key);

	/**
	 * 功能：通过托盘号到堆垛机队列中找到第一个指令号进行查找，获取指定的堆垛机 应用：通过托盘信号移除或更新指令
	 * 
	 * @param palletId
	 *            托盘号
	 * @return 匹配的堆垛机
	 */
	public DeviceFacade findDeviceOwnedPallet(String palletId);

	/**
	 * 功能: 通过托盘号查到堆垛机指令
	 * 
	 * @param palletId
	 *            托盘号
	 * @return 匹配的指令
	 */
	public Instruction findInstructionByPalletNo(String palletId);

	/**
	 * 功能：将平台分配的任务号和托盘信息对存，托盘信息即托盘上的物料信息[多个物料共托] 参数1 平台任务号 参数2
	 * 托盘上的物料信息
	 */
	public void put任务号托盘信息(int jobId, String palletMessage);

	/**
	 * 功能：移除并返回平台任务号对应的托盘信息 参数1 平台任务号
	 */
	public String remove任务号托盘信息(int key);
}
