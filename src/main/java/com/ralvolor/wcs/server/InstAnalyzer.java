/*
 * Declares the lookups that instruction handling needs. Given an Instruction, it finds the stacker
 * (Ddj) or conveyor (TransDevice) at the start and at the end, and tells whether the move is
 * inbound, outbound or a transfer. It finds instructions by device, pallet number, MES number,
 * work order, instruction number or job number. It finds devices by instruction ID, pallet, AGV
 * address, name or address. It also keeps a table that links a transport key to a pallet number,
 * and it can check a stock cell.
 */
package com.ralvolor.wcs.server;

import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.util.List;

public interface InstAnalyzer extends MessageConstant {
	Ddj getDdjFrom(Instruction inst);

	Ddj getDdjTo(Instruction inst);

	TransDevice getSsjFrom(Instruction inst);

	TransDevice getSsjTo(Instruction inst);

	boolean isOutward(Instruction inst);

	String getEntrance(Instruction inst);

	boolean isInward(Instruction inst);

	boolean isTransfer(Instruction inst);

	Instruction findBy(String startDevice, int layer);

	DeviceFacade findDeviceByID(Object instructionID);

	/**
	 * The signature allows an IllegalAccessException for a cell that fails the check.
	 */
	void checkCell(StockCell cell) throws IllegalAccessException;

	int 未完成任务数(String startDevice, String... noReachs);

	List<Instruction> getInstsContainer(String deviceID);

	void changeEntrance(Instruction inst, String deviceID);

	/**
	 * This method and get托盘号 share the int transport key as their lookup key.
	 */
	void put任务号和托盘号(int transportKey, String palletNo);

	String get托盘号(int transportKey);

	DeviceFacade findDeviceOwnedPallet(String palletNo);

	Instruction findInstructionByPalletNo(String palletNo);

	DeviceFacade findDeviceByAgvAddress(String agvAddress);

	DeviceFacade findDeviceByName(String name);

	List<Instruction> findInstructionByMesNo(String mesNo);

	Instruction findInstructionByMesNoOne(String mesNo);

	Instruction findInstructionByWorkOrder(String workOrder);

	List<Instruction> findInstructionByMesNoAll(String mesNo);

	String findDeviceIDByAddress(String address);

	Instruction findInstructionByDevice(String deviceID);

	Instruction findInstructionByInstNo(int instNo);

	Instruction findInstructionByJobNo(int jobNo);

	Instruction checkInstructionLockByDevice(String deviceID);

	Integer checkInstructionNumByDevice(String deviceID);

	String findAgvAddressByDevice(String deviceID);

	List findAgvNo();


}
