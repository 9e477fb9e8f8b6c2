package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.List;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	CellStatusChecker 库位状态检测接口;
	static byte[] COMMAND_BYTES;
	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private volatile int 提前传递到输送设备的任务号 = -1;
	/**
	 * 以深货位排号为key，以对应的浅货位排号为val
	 */
	Map<String, String> 深浅货位排号对应关系;
	private Instruction 最近执行的取货准备任务;
	boolean 取货前发取货准备;

	/**
	 * 执行指令前检查目标库位对应的浅货位是否有托盘，有则先安排转移<br>
	 * 返回 null 表示无需预处理，可继续正常执行
	 */
	private Boolean 执行深货位取货任务前预处理(Instruction instruction, boolean forPickup, boolean forRelocation) {
		// With neither flag set the drop address is checked as a put-in; otherwise the pickup
		// address is checked.
		String action = !forPickup && !forRelocation ? "\u5165" : "\u53d6";
		StockCell targetCell = !forPickup && !forRelocation ? 获取放货地址(instruction) : 获取取货地址(instruction);
		StockCell shallowCell = 获取浅货位地址(targetCell);
		if (forRelocation) {
			StockCell fromCell = targetCell;
			StockCell fromShallowCell = shallowCell;
			StockCell to = instruction.getTo();
			StockCell toShallowCell = 获取浅货位地址(to);
			// The shallow-cell lookup returns the same object when a row has no deep-to-shallow
			// mapping, so == here means fromCell is not a deep cell. The equals test means the
			// destination is the deep cell directly behind fromCell.
			if (fromShallowCell == fromCell && toShallowCell.equals(fromCell)) {
				// 浅货位上的托盘要放到其后的深货位
				if (to == toShallowCell) {
					return null;
				}
				// The deep destination is occupied, so the two pallets are swapped through two
				// temporary cells. Move 1 takes shallow to temp B, move 2 takes deep to temp A,
				// move 3 takes temp B to deep, and move 4 takes temp A to shallow.
				if (!库位状态检测接口.检测是否空库位(to)) {
					// 深货位上已有托盘：两个托盘都先转到临时库位，再按顺序放回
					StockCell deepTempCell = null;
					StockCell shallowTempCell = null;
					// This asks for two temporary cells. Index 0 holds the deep pallet and index 1
					// holds the shallow pallet.
					ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
							new Object[] { to.getKwbh(), 获取所有的临时入库库位列表(), 2 });
					if (response.isSuccess()) {
						String[] tempCells = (String[]) response.getReturnedValue();
						if (tempCells.length < 2) {
							debug("\u672a\u627e\u5230\u5b58\u653e\u6df1\u8d27\u4f4d " + to + " \u548c\u6d45\u8d27\u4f4d " + fromCell
									+ " \u4e0a\u4e24\u4e2a\u6258\u76d8\u7684\u4e34\u65f6\u5b58\u653e\u5e93\u4f4d");
						} else {
							deepTempCell = new StockCell(tempCells[0]);
							shallowTempCell = new StockCell(tempCells[1]);
						}
					} else {
						dso.emitError(getID(), "\u83b7\u53d6\u4e34\u65f6\u8f6c\u5165\u6d45\u8d27\u4f4d\u51fa\u9519\uff1a"
								+ response.getReturnedValue());
					}
					// A failed request or fewer than two cells returns false before any job number
					// is drawn or anything is queued.
					if (deepTempCell == null) {
						return false;
					}
					int firstJobNo = instLsnr.generateNextJobNo();
					// Generated moves get negative ids, for example job 15 gives id -20015.
					Instruction firstMove = new Instruction(-firstJobNo - 20000);
					firstMove.setJobNo(firstJobNo);
					firstMove.setCarrierLoc(instruction.getCarrierLoc());
					firstMove.setType("\u8f6c\u5e93");
					firstMove.setProducer(instruction.getProducer());
					firstMove.setFrom(fromCell);
					firstMove.setTo(shallowTempCell);
					firstMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u524d\uff0c\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u4e34\u65f6\u653e\u5230\u4e2d\u8f6c\u5e93\u4f4d"
							+ shallowTempCell);
					firstMove.setCarrier(instruction.getCarrier());
					int secondJobNo = instLsnr.generateNextJobNo();
					Instruction secondMove = new Instruction(-secondJobNo - 20000);
					secondMove.setJobNo(secondJobNo);
					secondMove.setCarrierLoc(instruction.getCarrierLoc());
					secondMove.setType("\u8f6c\u5e93");
					secondMove.setProducer(instruction.getProducer());
					secondMove.setFrom(to);
					secondMove.setTo(deepTempCell);
					secondMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u524d\uff0c\u6df1\u8d27\u4f4d\u6258\u76d8\u4e34\u65f6\u8f6c\u5b58\u5230\u4e2d\u8f6c\u5e93\u4f4d"
							+ deepTempCell);
					// The incoming instruction is reused for move 3, so its from, to and remark
					// are overwritten here.
					Instruction thirdMove = instruction;
					thirdMove.setFrom(shallowTempCell);
					thirdMove.setTo(to);
					thirdMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u65f6\uff0c\u6d45\u8d27\u4f4d " + fromCell
							+ " \u4e0a\u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d" + shallowTempCell + "\u8f6c\u5b58\u5230\u6df1\u8d27\u4f4d");
					int thirdJobNo = instLsnr.generateNextJobNo();
					String[] footprint = instruction.getFootprint() instanceof String[] ? (String[]) instruction.getFootprint()
							: null;
					Instruction fourthMove;
					// A three-element footprint gives the final move its id from element 2, and
					// only elements 0 and 1 are kept. A non-numeric element 2 throws
					// NumberFormatException.
					if (footprint != null && footprint.length == 3) {
						fourthMove = new Instruction(Integer.parseInt(footprint[2]));
						fourthMove.setFootprint(new String[] { footprint[0], footprint[1] });
					} else {
						fourthMove = new Instruction(-thirdJobNo - 20000);
					}
					fourthMove.setJobNo(thirdJobNo);
					fourthMove.setCarrierLoc(instruction.getCarrierLoc());
					fourthMove.setType("\u8f6c\u5e93");
					fourthMove.setProducer(instruction.getProducer());
					fourthMove.setFrom(deepTempCell);
					fourthMove.setTo(fromCell);
					fourthMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u65f6\uff0c\u6df1\u8d27\u4f4d " + to
							+ " \u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d " + deepTempCell + " \u8f6c\u5b58\u5230\u6d45\u8d27\u4f4d");
					// The priorities -5 to -2 follow execution order.
					firstMove.priority = -5;
					secondMove.priority = -4;
					thirdMove.priority = -3;
					fourthMove.priority = -2;
					synchronized (this) {
						// Each insertBeforeFirst puts a move at the head, so inserting in reverse
						// leaves moves 2, 3, 4 in order. Move 1 runs at once as currInst.
						instQueue.insertBeforeFirst(fourthMove);
						instQueue.insertBeforeFirst(thirdMove);
						instQueue.insertBeforeFirst(secondMove);
						currInst = firstMove;
						// Only the three new moves are added. The reused instruction is not added
						// again.
						List instsContainer = analyzer.getInstsContainer(instruction.getProducer());
						instsContainer.add(firstMove);
						instsContainer.add(fourthMove);
						instsContainer.add(secondMove);
						确定执行任务(firstMove, true);
						return true;
					}
				}
			} else if (fromShallowCell == fromCell) {
				targetCell = to;
				shallowCell = toShallowCell;
				action = "\u5165";
			} else if (库位状态检测接口.检测是否空库位(fromShallowCell)) {
				targetCell = to;
				shallowCell = toShallowCell;
				action = "\u5165";
			} else if (fromShallowCell.equals(to)) {
				// 深货位上的托盘要放到其前面有货的浅货位：两个托盘都先转到临时库位，再按顺序放回
				StockCell deepTempCell = null;
				StockCell shallowTempCell = null;
				ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
						new Object[] { fromCell.getKwbh(), 获取所有的临时入库库位列表(), 2 });
				if (response.isSuccess()) {
					String[] tempCells = (String[]) response.getReturnedValue();
					if (tempCells.length < 2) {
						debug("\u672a\u627e\u5230\u5b58\u653e\u6df1\u8d27\u4f4d " + fromCell + " \u548c\u6d45\u8d27\u4f4d " + to
								+ " \u4e0a\u4e24\u4e2a\u6258\u76d8\u7684\u4e34\u65f6\u5b58\u653e\u5e93\u4f4d");
					} else {
						deepTempCell = new StockCell(tempCells[0]);
						shallowTempCell = new StockCell(tempCells[1]);
					}
				} else {
					dso.emitError(getID(), "\u83b7\u53d6\u4e34\u65f6\u8f6c\u5165\u6d45\u8d27\u4f4d\u51fa\u9519\uff1a"
							+ response.getReturnedValue());
				}
				if (deepTempCell == null) {
					return false;
				}
				int firstJobNo = instLsnr.generateNextJobNo();
				Instruction firstMove = new Instruction(-firstJobNo - 20000);
				firstMove.setJobNo(firstJobNo);
				firstMove.setCarrierLoc(instruction.getCarrierLoc());
				firstMove.setType("\u8f6c\u5e93");
				firstMove.setProducer(instruction.getProducer());
				firstMove.setFrom(to);
				firstMove.setTo(shallowTempCell);
				firstMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u524d\uff0c\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u4e34\u65f6\u653e\u5230\u4e2d\u8f6c\u5e93\u4f4d"
						+ shallowTempCell);
				int secondJobNo = instLsnr.generateNextJobNo();
				Instruction secondMove = new Instruction(-secondJobNo - 20000);
				secondMove.setJobNo(secondJobNo);
				secondMove.setCarrierLoc(instruction.getCarrierLoc());
				secondMove.setType("\u8f6c\u5e93");
				secondMove.setProducer(instruction.getProducer());
				secondMove.setFrom(fromCell);
				secondMove.setTo(deepTempCell);
				secondMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u524d\uff0c\u6df1\u8d27\u4f4d\u6258\u76d8\u4e34\u65f6\u8f6c\u5b58\u5230\u4e2d\u8f6c\u5e93\u4f4d"
						+ deepTempCell);
				secondMove.setCarrier(instruction.getCarrier());
				int thirdJobNo = instLsnr.generateNextJobNo();
				String[] footprint = instruction.getFootprint() instanceof String[] ? (String[]) instruction.getFootprint()
						: null;
				Instruction thirdMove;
				if (footprint != null && footprint.length == 3) {
					thirdMove = new Instruction(Integer.parseInt(footprint[2]));
					thirdMove.setFootprint(new String[] { footprint[0], footprint[1] });
				} else {
					thirdMove = new Instruction(-thirdJobNo - 20000);
				}
				thirdMove.setJobNo(thirdJobNo);
				thirdMove.setCarrierLoc(instruction.getCarrierLoc());
				thirdMove.setType("\u8f6c\u5e93");
				thirdMove.setProducer(instruction.getProducer());
				thirdMove.setFrom(shallowTempCell);
				thirdMove.setTo(fromCell);
				thirdMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u65f6\uff0c\u6d45\u8d27\u4f4d " + to
						+ " \u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d " + shallowTempCell + " \u8f6c\u5b58\u5230\u6df1\u8d27\u4f4d");
				Instruction fourthMove = instruction;
				fourthMove.setFrom(deepTempCell);
				fourthMove.setTo(to);
				fourthMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u65f6\uff0c\u6df1\u8d27\u4f4d " + fromCell
						+ " \u4e0a\u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d" + deepTempCell + "\u8f6c\u5b58\u5230\u6d45\u8d27\u4f4d");
				firstMove.priority = -5;
				secondMove.priority = -4;
				thirdMove.priority = -3;
				fourthMove.priority = -2;
				synchronized (this) {
					instQueue.insertBeforeFirst(fourthMove);
					instQueue.insertBeforeFirst(thirdMove);
					instQueue.insertBeforeFirst(secondMove);
					currInst = firstMove;
					List instsContainer = analyzer.getInstsContainer(instruction.getProducer());
					instsContainer.add(firstMove);
					instsContainer.add(thirdMove);
					instsContainer.add(secondMove);
					确定执行任务(firstMove, true);
					return true;
				}
			}
		}
		// The target is deep and its shallow cell holds a pallet, which blocks the fork.
		if (shallowCell != targetCell && !库位状态检测接口.检测是否空库位(shallowCell)) {
			// 浅货位有货时，5分钟内优先尝试先执行队列中的其他指令
			if (instruction.priority > 0 && (instruction.getStartToExecuteTime() == 0L
					|| System.currentTimeMillis() - instruction.getStartToExecuteTime() < 300000L)) {
				if (instruction.getStartToExecuteTime() == 0L) {
					instruction.setStartToExecuteTime(System.currentTimeMillis());
				}
				Instruction nextInst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
				if (nextInst != null) {
					if (instruction.priority > 0) {
						instruction.priority--;
					}
					// The blocked instruction goes back to the head of the queue so it is retried
					// first.
					instQueue.insertBeforeFirst(instruction);
					currInst = nextInst;
					boolean executed = 尝试执行任务(nextInst, true);
					if (debug > 1) {
						debug("\u56e0\u6307\u4ee4 " + instruction
								+ " \u7684\u6267\u884c\u4f1a\u5bfc\u81f4\u6d45\u8d27\u4f4d\u6258\u76d8\u8f6c\u5e93\uff0c\u5148\u6267\u884c\u4e0b\u4e00\u6307\u4ee4 "
								+ nextInst + "\uff1f" + executed);
					}
					return executed;
				}
			}
			// A null result means the shallow pallet could not be moved away, and nothing is
			// executed.
			StockCell tempCell = 尝试临时转走浅货位上托盘(instruction, targetCell, shallowCell, action);
			if (tempCell == null) {
				return false;
			}
			if (debug > 2) {
				debug("\u5c1d\u8bd5\u6267\u884c\u6307\u4ee4 " + instruction
						+ " \u524d\uff0c\u68c0\u6d4b\u5230\u76ee\u6807\u5e93\u4f4d\u7684\u6d45\u8d27\u4f4d\u4e0a\u6709\u8d27\uff0c\u5c1d\u8bd5\u5c06\u6d45\u8d27\u4f4d "
						+ shallowCell + " \u4e0a\u6258\u76d8\u8f6c\u5165\u4e34\u65f6\u5e93\u4f4d " + tempCell);
			}
			return 尝试执行任务(currInst, true);
		}
		return null;
	}

	/**
	 * 下发取货（或火情探测）或放货命令给设备
	 */
	void 确定执行任务(Instruction instruction, boolean pickup) {
		int commandCode;
		if (pickup) {
			// Pickup uses 60 for one instruction type and 49 otherwise. Drop always uses 50.
			commandCode = "\u706b\u60c5\u63a2\u6d4b".equals(instruction.getType()) ? 60 : 49;
		} else {
			commandCode = 50;
		}
		int jobNo = instruction.getJobNo();
		StockCell cell;
		if (60 != commandCode) {
			if (pickup) {
				cell = 获取取货地址(instruction);
				Stacker device = this.device;
				int columnDistance = 0;
				int layerDistance = 0;
				// Distances are measured only when the flag is on and the code is 49. Otherwise
				// they stay 0 and the full pickup is always sent.
				if (取货前发取货准备 && commandCode == 49) {
					columnDistance = Math.abs(转换后的列(cell) - device.getColumn());
					layerDistance = Math.abs(Integer.parseInt(cell.getLayer()) - device.getLayer());
				}
				// The pickup is sent only within 2 columns and 2 layers. For example, the device
				// at column 10 and a cell at column 13 gives distance 3, so code 54 with job
				// number 0 is sent instead.
				if (columnDistance <= 2 && layerDistance <= 2) {
					// This only logs; the send still goes ahead.
					if (jobNo > 0 && jobNo == this.jobNo && instruction.step <= 1) {
						debug("\u4e0b\u53d1\u53d6\u8d27\u4efb\u52a1\u7535\u62a5\u65f6\uff0c\u8bd5\u56fe\u6539\u53d8 " + instruction
								+ " \u4efb\u52a1\u53f7\u3002\u5f53\u524d\u4efb\u52a1\u53f7\u4e3a " + jobNo);
					}
					最近执行任务的取货地址 = cell;
					TransDevice pickupDevice = 当前取货任务的取货设备 = 找到对接输送设备(cell);
					最近执行任务的放货地址 = null;
					当前放货任务的卸货设备 = null;
					// Step values are 1 after the preparation, 2 after pickup is sent and 3 after
					// drop is sent.
					instruction.step = 2;
					if (pickupDevice != null && pickupDevice.palletType != null) {
						byte palletType = pickupDevice.palletType.byteValue();
						if (instruction.palletType != palletType) {
							instruction.palletType = palletType;
						}
					}
				} else {
					// 设备离取货位较远，先下发取货准备
					if (debug > 1) {
						debug("\u6267\u884c\u6307\u4ee4 " + instruction
								+ " \u53d6\u8d27\u524d\uff0c\u5148\u53d1\u53d6\u8d27\u51c6\u5907\u3002\u5f53\u65f6\u8bbe\u5907\u6240\u5728\u5217 "
								+ device.getColumn() + "\uff0c\u8bbe\u5907\u6240\u5728\u5c42 " + device.getLayer());
					}
					commandCode = 54;
					jobNo = 0;
					最近执行的取货准备任务 = null;
					// Step is only raised from 0, so a repeated preparation never lowers a later
					// step.
					if (instruction.step == 0) {
						instruction.step = 1;
					}
				}
			} else {
				cell = 最近执行任务的放货地址 = 获取放货地址(instruction);
				当前放货任务的卸货设备 = 找到对接输送设备(cell);
				instruction.step = 3;
			}
		} else {
			cell = 获取取货地址(instruction);
		}
		// The OPC path returns early, skipping the screen message and the reset below.
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(cell, (byte) commandCode, jobNo);
			return;
		}
		// The static template is cloned so writes never alter it.
		byte[] commandBytes = COMMAND_BYTES.clone();
		write(commandBytes, 2, commandCode);
		writeJobNo(commandBytes, 3, jobNo);
		// This tests template byte 1, not the code just written at index 2. When it matches, both
		// addresses are written, drop at offset 10 and pickup at offset 7.
		if (commandBytes[1] == 50) {
			StockCell dropCell = 最近执行任务的放货地址 = 获取放货地址(instruction);
			当前放货任务的卸货设备 = 找到对接输送设备(dropCell);
			writeAddr(commandBytes, dropCell, 10);
			StockCell pickupCell = 最近执行任务的取货地址 = 获取取货地址(instruction);
			当前取货任务的取货设备 = 找到对接输送设备(pickupCell);
			writeAddr(commandBytes, pickupCell, 7);
		} else {
			writeAddr(commandBytes, cell, 7);
		}
		发送电报(commandBytes, 0);
		if (debug > 2) {
			debug("\u4e0b\u53d1\u4e86\u6267\u884c " + instruction + " \u7684\u8bf7\u6c42\uff0c\u4efb\u52a1\u53f7 " + jobNo);
		}
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(instruction));
		}
		// This is cleared after every telegram send.
		提前传递到输送设备的任务号 = -1;
	}

	/**
	 * 按深浅货位排号对应关系换算出浅货位地址，没有对应关系时返回原库位
	 */
	private StockCell 获取浅货位地址(StockCell cell) {
		if (cell != null && 深浅货位排号对应关系 != null) {
			String line = cell.getLine();
			String shallowLine = 深浅货位排号对应关系.get(line);
			if (shallowLine != null) {
				return new StockCell(shallowLine + cell.getKwbh().substring(line.length()));
			}
		}
		return cell;
	}
}
