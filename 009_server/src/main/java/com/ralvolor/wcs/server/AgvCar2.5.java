package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.List;
import java.util.Map;

public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	/**
	 * 库位状态检测接口
	 */
	CellStatusChecker 库位状态检测接口;
	/**
	 * 最近执行任务的取货地址
	 */
	private volatile StockCell 最近执行任务的取货地址;
	/**
	 * 最近执行任务的放货地址
	 */
	private volatile StockCell 最近执行任务的放货地址;
	/**
	 * 当前取货任务的取货设备
	 */
	private volatile TransDevice 当前取货任务的取货设备;
	/**
	 * 当前放货任务的卸货设备
	 */
	private volatile TransDevice 当前放货任务的卸货设备;
	/**
	 * 提前传递到输送设备的任务号
	 */
	private volatile int 提前传递到输送设备的任务号 = -1;
	/**
	 * 深浅货位排号对应关系
	 */
	Map<String, String> 深浅货位排号对应关系;
	/**
	 * 最近执行的取货准备任务
	 */
	private Instruction 最近执行的取货准备任务;
	/**
	 * 取货前发取货准备
	 */
	boolean 取货前发取货准备;

	/**
	 * 执行深货位取货任务前预处理：浅货位上有托盘时，先安排托盘转库或先执行其他指令
	 * @param isFetching 是否取货
	 * @return 安排转库或其他指令后的执行结果；无法安排时为false；无需预处理时为null
	 */
	private Boolean 执行深货位取货任务前预处理(Instruction inst, boolean execute, boolean isFetching) {
		String actionType = execute || isFetching ? "取" : "入";
		StockCell deepCell = execute || isFetching ? 获取取货地址(inst) : 获取放货地址(inst);
		StockCell shallowCell = 获取浅货位地址(deepCell);
		
		if (isFetching) {
			StockCell startCellOfTask = deepCell;
			StockCell deepCellOfTask = shallowCell;
			StockCell endCellOfTask = inst.getTo();
			StockCell shallowCellOfTask = 获取浅货位地址(endCellOfTask);
			
			// The fetch cell has no partner of its own, but it is the shallow partner of the
			// destination. This is a shallow-to-deep move within one pair.
			if (deepCellOfTask == startCellOfTask && shallowCellOfTask.equals(startCellOfTask)) {
				if (endCellOfTask == shallowCellOfTask) {
					return null;
				}
				// An occupied deep destination needs a four-step swap through two temporary cells.
				if (!库位状态检测接口.检测是否空库位(endCellOfTask)) {//浅货位上托盘放深货位
					StockCell endCellBoundForImmediateTransTask = null;
					StockCell 浅货位转深货位的放货库位 = null;
					ObjectFromServlet result = RemoteAccesser.commitRequest(
							100, 
							29, 
							new Object[]{endCellOfTask.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
					if (result.isSuccess()) {
						String[] resultCellIDs = (String[]) result.getReturnedValue();
						// Two temporary cells are needed. Element 0 receives the deep cell's
						// pallet and element 1 the shallow cell's pallet. With fewer than two, or
						// on a failed request, the method returns false.
						if (resultCellIDs.length < 2) {
							debug("未找到存放深货位 " + endCellOfTask + " 和浅货位 " + startCellOfTask + " 上两个托盘的临时存放库位");
						} else {
							endCellBoundForImmediateTransTask = new StockCell(resultCellIDs[0]);
							浅货位转深货位的放货库位 = new StockCell(resultCellIDs[1]);
						}
					} else {
						dso.emitError(getID(), "获取临时转入浅货位出错：" + result.getReturnedValue());
					}
					if (endCellBoundForImmediateTransTask == null) {
						return false;
					}
					int pageNo = instLsnr.generateNextJobNo();
					// Generated ids are negative and offset by 20000. For example, job number 15
					// gives id -20015.
					Instruction endTransInst = new Instruction(-pageNo - 20000);
					endTransInst.setJobNo(pageNo);
					endTransInst.setCarrierLoc(inst.getCarrierLoc());
					endTransInst.setType("转库");
					endTransInst.setProducer(inst.getProducer());
					endTransInst.setFrom(startCellOfTask);
					endTransInst.setTo(浅货位转深货位的放货库位);
					endTransInst.setRemark("浅货位上托盘放深货位前，浅货位上托盘临时放到中转库位" + 浅货位转深货位的放货库位);
					endTransInst.setCarrier(inst.getCarrier());
					
					int pageNo1 = instLsnr.generateNextJobNo();
					Instruction endBackInst = new Instruction(-pageNo1 - 20000);
					endBackInst.setJobNo(pageNo1);
					endBackInst.setCarrierLoc(inst.getCarrierLoc());
					endBackInst.setType("转库");
					endBackInst.setProducer(inst.getProducer());
					endBackInst.setFrom(endCellOfTask);
					endBackInst.setTo(endCellBoundForImmediateTransTask);
					endBackInst.setRemark("浅货位上托盘放深货位前，深货位托盘临时转存到中转库位" + endCellBoundForImmediateTransTask);
					
					// headInst is the caller's instruction itself, so its original from, to and
					// remark are overwritten here. Only the three new instructions are added to
					// the producer's container below.
					Instruction headInst = inst;
					headInst.setFrom(浅货位转深货位的放货库位);
					headInst.setTo(endCellOfTask);
					headInst.setRemark("浅货位上托盘放深货位时，浅货位 " + startCellOfTask + " 上托盘从中转库位" + 浅货位转深货位的放货库位 + "转存到深货位");
					
					int pageNo2 = instLsnr.generateNextJobNo();
					String[] footprint = inst.getFootprint() instanceof String[] ? (String[]) inst.getFootprint() : null;
					Instruction endRestoreInst;
					// A three-element String[] footprint supplies the restore instruction's id
					// from its third element. Integer.parseInt throws if that element is not
					// numeric. The first two elements are carried over.
					if (footprint != null && footprint.length == 3) {
						endRestoreInst = new Instruction(Integer.parseInt(footprint[2]));
						endRestoreInst.setFootprint(new String[] { footprint[0], footprint[1] });
					} else {
						endRestoreInst = new Instruction(-pageNo2 - 20000);
					}
					endRestoreInst.setJobNo(pageNo2);
					endRestoreInst.setCarrierLoc(inst.getCarrierLoc());
					endRestoreInst.setType("转库");
					endRestoreInst.setProducer(inst.getProducer());
					endRestoreInst.setFrom(endCellBoundForImmediateTransTask);
					endRestoreInst.setTo(startCellOfTask);
					endRestoreInst.setRemark("浅货位上托盘放深货位时，深货位 " + endCellOfTask + " 托盘从中转库位 " + endCellBoundForImmediateTransTask + " 转存到浅货位");
					
					endTransInst.priority = -5;
					endBackInst.priority = -4;
					headInst.priority = -3;
					endRestoreInst.priority = -2;
					
					// Inserts go in reverse because each lands at the head of the queue. The queue
					// ends up as endBackInst, headInst, endRestoreInst, which matches priorities
					// -4, -3, -2. endTransInst (-5) runs at once as currInst.
					synchronized(this) {
						instQueue.insertBeforeFirst(endRestoreInst);
						instQueue.insertBeforeFirst(headInst);
						instQueue.insertBeforeFirst(endBackInst);
						currInst = endTransInst;
						List<Instruction> insts = analyzer.getInstsContainer(inst.getProducer());
						insts.add(endTransInst);
						insts.add(endRestoreInst);
						insts.add(endBackInst);
						
						确定执行任务(endTransInst, true);
						return true;
					}
				}
			} else if (deepCellOfTask == startCellOfTask) {
				deepCell = endCellOfTask;
				shallowCell = shallowCellOfTask;
				actionType = "入";
			} else if (库位状态检测接口.检测是否空库位(deepCellOfTask)) {
				deepCell = endCellOfTask;
				shallowCell = shallowCellOfTask;
				actionType = "入";
			} else if (deepCellOfTask.equals(endCellOfTask)) {//深货位上托盘放浅货位
				StockCell endCellBoundForImmediateTransTask = null;
				StockCell 浅货位转深货位的放货库位 = null;
				ObjectFromServlet result = RemoteAccesser.commitRequest(
						100, 
						29, 
						new Object[]{startCellOfTask.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
				if (result.isSuccess()) {
					String[] resultCellIDs = (String[]) result.getReturnedValue();
					if (resultCellIDs.length < 2) {
						debug("未找到存放深货位 " + startCellOfTask + " 和浅货位 " + endCellOfTask + " 上两个托盘的临时存放库位");
					} else {
						endCellBoundForImmediateTransTask = new StockCell(resultCellIDs[0]);
						浅货位转深货位的放货库位 = new StockCell(resultCellIDs[1]);
					}
				} else {
					dso.emitError(getID(), "获取临时转入浅货位出错：" + result.getReturnedValue());
				}
				if (endCellBoundForImmediateTransTask == null) {
					return false;
				}
				
				int pageNo = instLsnr.generateNextJobNo();
				Instruction endTransInst = new Instruction(-pageNo - 20000);
				endTransInst.setJobNo(pageNo);
				endTransInst.setCarrierLoc(inst.getCarrierLoc());
				endTransInst.setType("转库");
				endTransInst.setProducer(inst.getProducer());
				endTransInst.setFrom(endCellOfTask);
				endTransInst.setTo(浅货位转深货位的放货库位);
				endTransInst.setRemark("深货位上托盘放浅货位前，浅货位上托盘临时放到中转库位" + 浅货位转深货位的放货库位);
				
				int pageNo1 = instLsnr.generateNextJobNo();
				Instruction endBackInst = new Instruction(-pageNo1 - 20000);
				endBackInst.setJobNo(pageNo1);
				endBackInst.setCarrierLoc(inst.getCarrierLoc());
				endBackInst.setType("转库");
				endBackInst.setProducer(inst.getProducer());
				endBackInst.setFrom(startCellOfTask);
				endBackInst.setTo(endCellBoundForImmediateTransTask);
				endBackInst.setRemark("深货位上托盘放浅货位前，深货位托盘临时转存到中转库位" + endCellBoundForImmediateTransTask);
				endBackInst.setCarrier(inst.getCarrier());
				
				int pageNo2 = instLsnr.generateNextJobNo();
				String[] footprint = inst.getFootprint() instanceof String[] ? (String[]) inst.getFootprint() : null;
				Instruction endRestoreInst;
				if (footprint != null && footprint.length == 3) {
					endRestoreInst = new Instruction(Integer.parseInt(footprint[2]));
					endRestoreInst.setFootprint(new String[] { footprint[0], footprint[1] });
				} else {
					endRestoreInst = new Instruction(-pageNo2 - 20000);
				}
				endRestoreInst.setJobNo(pageNo2);
				endRestoreInst.setCarrierLoc(inst.getCarrierLoc());
				endRestoreInst.setType("转库");
				endRestoreInst.setProducer(inst.getProducer());
				endRestoreInst.setFrom(浅货位转深货位的放货库位);
				endRestoreInst.setTo(startCellOfTask);
				endRestoreInst.setRemark("深货位上托盘放浅货位时，浅货位 " + endCellOfTask + " 托盘从中转库位 " + 浅货位转深货位的放货库位 + " 转存到深货位");
				
				Instruction headInst = inst;
				headInst.setFrom(endCellBoundForImmediateTransTask);
				headInst.setTo(endCellOfTask);
				headInst.setRemark("深货位上托盘放浅货位时，深货位 " + startCellOfTask + " 上托盘从中转库位" + endCellBoundForImmediateTransTask + "转存到浅货位");
				
				endTransInst.priority = -5;
				endBackInst.priority = -4;
				endRestoreInst.priority = -3;
				headInst.priority = -2;
				
				// Same reverse insertion, but here the order is endBackInst, endRestoreInst,
				// headInst, matching -4, -3, -2. The deep pallet must come back to the shallow
				// cell last.
				synchronized(this) {
					instQueue.insertBeforeFirst(headInst);
					instQueue.insertBeforeFirst(endRestoreInst);
					instQueue.insertBeforeFirst(endBackInst);
					currInst = endTransInst;
					List<Instruction> insts = analyzer.getInstsContainer(inst.getProducer());
					insts.add(endTransInst);
					insts.add(endRestoreInst);
					insts.add(endBackInst);
					
					确定执行任务(endTransInst, true);
					return true;
				}
			}
		}
		
		// No preprocessing when the cell has no partner (the same object is returned) or the
		// shallow cell is empty.
		if (shallowCell == deepCell || 库位状态检测接口.检测是否空库位(shallowCell)) {
			return null;
		}
		if (inst.priority > 0) {//优先级高时，放回队列，执行其他作业
			// A positive-priority instruction may defer to another for up to 300000 ms (5
			// minutes), counted from its first attempt. Each deferral lowers its priority by one.
			// After that, or at priority 0, the shallow pallet is moved away.
			if (inst.getStartToExecuteTime() == 0 
					|| System.currentTimeMillis() - inst.getStartToExecuteTime() < 300000) {//5分钟以内
				if (inst.getStartToExecuteTime() == 0) {
					inst.setStartToExecuteTime(System.currentTimeMillis());
				}
				Instruction anotherInst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
				if (anotherInst != null) {
					if (inst.priority > 0) {
						inst.priority--;//优先级减一
					}
					instQueue.insertBeforeFirst(inst);
					currInst = anotherInst;
					boolean 执行结果 = 尝试执行任务(anotherInst, true);
					if (debug > 1) {
						debug("因指令 " + inst + " 的执行会导致浅货位托盘转库，先执行下一指令 " + anotherInst + "？" + 执行结果);
					}
					return 执行结果;
				}
			}
		}
		StockCell 临时存放地址 = 尝试临时转走浅货位上托盘(inst, deepCell, shallowCell, actionType);
		if (临时存放地址 == null) {
			return false;
		}
		if (debug > 2) {
			debug("尝试执行指令 " + inst + " 前，检测到目标库位的浅货位上有货，尝试将浅货位 " + shallowCell + " 上托盘转入临时库位 " + 临时存放地址);
		}
		return 尝试执行任务(currInst, true);
	}
	/**
	 * 确定执行任务
	 * @param isFetching 是否取货
	 */
	void 确定执行任务(Instruction inst, boolean isFetching) {
		int command ;
		if (isFetching) {
			if ("火情探测".equals(inst.getType())) {
				command = 60;//火情探测命令
			} else {
				command = 49;
			}
		} else {
			command = 50;
		}
		
		StockCell sentStockCell;
		int pageNo = inst.getJobNo();
		if (60 == command) {
			sentStockCell = 获取取货地址(inst);
		} else {
			if (isFetching) { // 取货，先准备
				sentStockCell = 获取取货地址(inst);
				int signedColDiff = 0, rowDiff = 0;
				if (取货前发取货准备 && command == 49) {//需要准备
					signedColDiff = Math.abs(转换后的列(sentStockCell) - device.getColumn());
					rowDiff = Math.abs(Integer.parseInt(sentStockCell.getLayer()) - device.getLayer());
				}
				// Without preparation both differences stay 0, so this branch is taken. Otherwise
				// preparation is sent only when column or layer differs by more than 2, for
				// example column 5 against 9.
				if (signedColDiff <= 2 && rowDiff <= 2) {//小车和目标货位相距不远，不需要准备
					if (pageNo > 0 
							&& pageNo == this.jobNo 
							&& inst.step <= 1) {
						debug("下发取货任务电报时，试图改变 " + inst + " 任务号。当前任务号为 " + pageNo);
					}
					最近执行任务的取货地址 = sentStockCell;
					TransDevice transDevice = 当前取货任务的取货设备 = 找到对接输送设备(sentStockCell);
					最近执行任务的放货地址 = null;
					当前放货任务的卸货设备 = null;
					// Step 2 means the fetch telegram was sent. Step 3, below, means the put
					// telegram was sent.
					inst.step = 2;
					
					if (transDevice != null) {
						if (transDevice.palletType != null) {
							byte ptype = transDevice.palletType.byteValue();
							if (inst.palletType != ptype) {
								inst.palletType = ptype;
							}
						}
					}
				} else {
					if (debug > 1) {
						debug(new StringBuilder("执行指令 ").append(inst).append(" 取货前，先发取货准备。")
								.append("当时设备所在列 ").append(device.getColumn())
								.append("，设备所在列 ").append(device.getLayer()).toString());
					}
					// The preparation telegram carries job number 0. Step 1 marks preparation, and
					// a step already above 0 is left unchanged.
					command = 54;
					pageNo = 0;
					最近执行的取货准备任务 = null;
					if (inst.step == 0) {
						inst.step = 1;
					}//否则为正在准备过程中
				}
			} else { // 放货，直接
				sentStockCell = 最近执行任务的放货地址 = 获取放货地址(inst);
				当前放货任务的卸货设备 = 找到对接输送设备(sentStockCell);
				inst.step = 3;
			}
		}
		// Without a command template the message goes through OPC and returns early. Logging, the
		// screen update and the reset of 提前传递到输送设备的任务号 are skipped.
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(sentStockCell, (byte)command, pageNo);
			return;
		}
		
		// The template is cloned so the shared static bytes stay unchanged.
		byte[] cmdBytes = (byte[]) COMMAND_BYTES.clone();
		write(cmdBytes, 2, command);
		writeJobNo(cmdBytes, 3, pageNo);
		// In this branch both addresses are written: the put address at offset 10 and the fetch
		// address at offset 7.
		if (cmdBytes[1] == 50) {
			sentStockCell = 最近执行任务的放货地址 = 获取放货地址(inst);
			当前放货任务的卸货设备 = 找到对接输送设备(sentStockCell);
			writeAddr(cmdBytes, sentStockCell, 10);
			
			sentStockCell = 最近执行任务的取货地址 = 获取取货地址(inst);
			当前取货任务的取货设备 = 找到对接输送设备(sentStockCell);
			writeAddr(cmdBytes, sentStockCell, 7);
		} else {
			writeAddr(cmdBytes, sentStockCell, 7);
		}
		
		发送电报(cmdBytes, 0);
		if (debug > 2) {
			debug(new StringBuilder("下发了执行 ").append(inst).append(" 的请求，任务号 ").append(pageNo).toString());
		}
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(inst));
		}
		提前传递到输送设备的任务号 = -1;
	}
	/**
	 * 获取浅货位地址，无对应的浅货位排号时返回原库位
	 */
	private StockCell 获取浅货位地址(StockCell cell) {
		if (cell == null || 深浅货位排号对应关系 == null) {
			return cell;
		}
		String line = cell.getLine();
		String oppoLine = 深浅货位排号对应关系.get(line);
		if (oppoLine == null) {
			return cell;
		}
		// Swaps the row prefix for the mapped one. For example, kwbh "0203005" with line "02"
		// mapped to "01" gives "0103005". The kwbh must start with the line.
		return new StockCell(oppoLine + cell.getKwbh().substring(line.length()));
	}

	static byte[] COMMAND_BYTES;
}
