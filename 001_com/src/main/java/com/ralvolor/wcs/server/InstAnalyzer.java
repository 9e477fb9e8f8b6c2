package com.ralvolor.wcs.server;

import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.util.List;

public interface InstAnalyzer extends MessageConstant
{

	/**
	 * 前端解析入库任务 转出设备
	 * 
	 * @param inst
	 */
	public abstract Ddj getDdjFrom(Instruction inst);

	/**
	 * 前端解析入库任务 转入设备
	 * 
	 * @param inst
	 */
	public Ddj getDdjTo(Instruction inst);

	/**
	 * 获取转出转入设备
	 * 
	 * @param inst
	 */
	public abstract TransDevice getSsjFrom(Instruction inst);

	/**
	 * 获取转出转入设备
	 * 
	 * @param inst
	 */
	public abstract TransDevice getSsjTo(Instruction inst);

	/**
	 * 判断此任务是否为入库。
	 * 
	 * @param inst
	 */
	public abstract boolean isInward(Instruction inst);

	/**
	 * 判断此任务是否为移库。
	 * 
	 * @param inst
	 */
	public abstract boolean isTransfer(Instruction inst);

	/**
	 * 出入口观察者
	 * 
	 * @param instruction
	 * @param device
	 */
	public void changeEntrance(Instruction instruction, String device);

	/**
	 * 根据MES工单号寻找指令
	 * 
	 * @param mesNo
	 * @return 指令
	 */
	public List<Instruction> findInstructionByMesNo(String mesNo);

	/**
	 * 根据MES工单号寻找单个指令
	 * 
	 * @param mesNo
	 * @return 指令
	 */
	public Instruction findInstructionByMesNoOne(String mesNo);

	/**
	 * 根据工单号寻找单个指令
	 * 
	 * @param workOrder
	 * @return 指令
	 */
	public Instruction findInstructionByWorkOrder(String workOrder);

	/**
	 * 根据MES工单号寻找指令
	 * 
	 * @param mesNo
	 * @return 指令
	 */
	public List<Instruction> findInstructionByMesNoAll(String mesNo);

	/**
	 * 通过设备ID查找指令
	 * 
	 * @param deviceId
	 */
	public Instruction findInstructionByDevice(String deviceId);

	/**
	 * 通过设备ID查找AGV地址
	 * 
	 * @param deviceId
	 */
	public String findAgvAddressByDevice(String deviceId);

	/**
	 * 通过地址找到设备ID
	 * 
	 * @param address
	 */
	public String findDeviceIDByAddress(String address);

	/**
	 * 通过托盘号查找指令
	 * 
	 * @param palletNo
	 */
	public Instruction findInstructionByPalletNo(String palletNo);

	/**
	 * 根据任务号获取托盘号
	 * 
	 * @param taskNo
	 */
	public String get托盘号(int taskNo);

	/**
	 * 通过AGVAddress(设备ID)查找设备
	 * 
	 * @param designatedDeviceID
	 */
	public DeviceFacade findDeviceByAgvAddress(String designatedDeviceID);

	/**
	 * 通过托盘号查找设备
	 * 
	 * @param palletNo
	 */
	public DeviceFacade findDeviceOwnedPallet(String palletNo);

	/**
	 * 通过设备ID查找设备
	 * 
	 * @param deviceID
	 */
	public DeviceFacade findDeviceByID(Object deviceID);

	/**
	 * 通过设备名称查找设备
	 * 
	 * @param deviceId
	 */
	public DeviceFacade findDeviceByName(String deviceId);

	/**
	 * 获取正在进行的指令
	 * 
	 * @param deviceId
	 * @param status
	 */
	public Instruction findBy(String deviceId, int status);

	/**
	 * 出入口设备。
	 * 
	 * @param inst
	 */
	public abstract String getEntrance(Instruction inst);

	/**
	 * 是否出库指令。
	 * 
	 * @param inst
	 */
	public abstract boolean isOutward(Instruction inst);

	/**
	 * 查找此设备下容纳的指令
	 * 
	 * @param deviceID
	 */
	public List<Instruction> getInstsContainer(String deviceID);

	/**
	 * 此设备下未完成的任务数
	 * 
	 * @param deviceId
	 * @param status
	 */
	int 未完成任务数(String deviceId, String... status);

	/**
	 * 检查库位
	 */
	void checkCell(StockCell src) throws IllegalAccessException;

	/**
	 * 保存任务号与托盘号的对应关系
	 */
	void put任务号和托盘号(int taskNo, String 入库托盘条码);

}
