package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

public class AgvCar extends DeviceFacade<Agv> implements MessageHandler
	, MotorStatusChangeObserver	, MessageResender
	 {

	private volatile byte pause = 0;
	private volatile DeviceFacade targetToOffload;
	
	
	static byte[] COMMAND_BYTES;
	
	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
		
	private volatile byte[] lastSentCommandBytes;
	private volatile long 最近发送任务电报时间;
	private long 最近状态改变时间 = 0;
	
	CellStatusChecker 库位状态检测接口;
	List<String> 执行任务顺序 = null;
	private int testStep;
	
	/**
	 * Drains the whole queue to pick one instruction. Canceled entries are dropped. Every other
	 * entry that was taken out but not chosen goes back. Returns null when nothing passes the
	 * checks. The shallow-cell check only applies to instructions with priority above 0.
	 */
	private Instruction 从任务队列中取一条可执行的指令(boolean checkShallowCell) {
		List<Instruction> rejectedChosenInsts = new ArrayList<>(instQueue.size());
		
		Instruction inst = null;
		Instruction chosenInst = null;
		short agv_fromCol = this.device.getColumn(),
				agv_fromLayer = this.device.getLayer();
		
		boolean hasReadyToExecuteStoreJob = hasReadyToExecuteStoreJob();
		String lastInstType = lastFinishedInstruction == null ? null : lastFinishedInstruction.getType();
		
		int lastOutletIndex = -1;
		if (执行任务顺序 != null) {
			// Stays -1 when there is no order list or the last instruction's outlet is not in it.
			lastOutletIndex = 执行任务顺序.indexOf(lastFinishedInstruction == null ? "" : get出入库口(lastFinishedInstruction));
		}
		boolean toLoad, toUnload;
		InstAnalyzer analyzer = this.analyzer;
		while ((inst = (Instruction) instQueue.get()) != null) {
			String cmdCode = inst.getType();
			if (isCanceled(inst)) {
				// Canceled instructions are not added to the rejected list, so they leave the
				// queue for good.
				continue;
			}
			toLoad = analyzer.isOutward(inst);
			toUnload = !toLoad && analyzer.isInward(inst);
			if (!(toLoad || toUnload)) {
				analyzer.getDdjFrom(inst);
				analyzer.getDdjTo(inst);
			}
			
			StockCell fromCell = 获取取货地址(inst);
			if (!toUnload && checkShallowCell && (inst.priority > 0)) {
				StockCell shallowCell = 获取浅货位地址(fromCell);
				// The check only runs when the shallow cell returned is a different object from
				// the cell itself.
				if (fromCell != shallowCell && !库位状态检测接口.检测是否空库位(shallowCell)) {
					//取深货位时，浅货位需为空才能执行
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				if (!toLoad) {
					//非出库指令（入库或移库）放深货位时，浅货位需为空才能执行
					StockCell toCell = 获取放货地址(inst);
					shallowCell = 获取浅货位地址(toCell);
					if (toCell != shallowCell && !库位状态检测接口.检测是否空库位(shallowCell)) {
						rejectedChosenInsts.add(inst);
						continue;
					}
				}
			}
			
			int currOutletIndex = -1;
			if (执行任务顺序 != null) {
				currOutletIndex = 执行任务顺序.indexOf(get出入库口(inst));
			}
			
			if (toLoad) {
				// Bit value 2 pauses outbound work and bit value 1 pauses inbound and move work. A
				// mask of 3 pauses both.
				if ((pause & 2) != 0) {
					rejectedChosenInsts.add(inst);
					continue;
				}
				DeviceFacade ssj = analyzer.getSsjFrom(inst);
				if (!ssj.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob, inst)) {
					if (debug > 5) {
						debug("队列中出库指令" + inst + " 的承接托盘设备 " + ssj + " 不能承接托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				TransDevice td = 找到对接输送设备(获取取货地址(inst));
				
				if ((td != null) && (!td.检测是否允许取走托盘(inst))) {
					if (debug > 5) {
						debug("队列中出库指令" + inst + " 的取货设备 " + td + " 不允许取走托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				// Breaking here leaves the entries not yet examined in the queue, in their
				// original order.
				if (inst.priority <= 0) {
					//优先级不大于0的出库指令，直接选中
					chosenInst = inst;
					break;
				}
			} else {
				if ((pause & 1) != 0) {
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				TransDevice td = 找到对接输送设备(获取放货地址(inst));
				
				if ((td != null) && (!td.检测是否可以承接出库托盘(false, inst))) {
					if (debug > 5) {
						debug("队列中入库指令" + inst + " 的卸货设备 " + td + " 不能承接托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				td = 找到对接输送设备(获取取货地址(inst));
				
				if ((td != null) && (!td.检测是否允许取走托盘(inst))) {
					if (debug > 5) {
						debug("队列中入库指令" + inst + " 的取自设备 " + td + " 不允许取走托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				if (inst.priority <= 0) {
					//优先级不大于0的入库指令，直接选中
					chosenInst = inst;
					break;
				}
				
				int toCol = 转换后的列(fromCell);
				int toLayer = Integer.parseInt(fromCell.getLayer());
				
				if ((toCol == agv_fromCol) && (toLayer == agv_fromLayer)) {
					//取货地址与小车当前所在列、层相同的入库指令，直接选中
					chosenInst = inst;
					break;
				}
			}
			
			// Only the first branch lets a strictly higher priority replace the current choice.
			// With no order list, an instruction wins when its type differs from both the last
			// finished type and the current choice's type.
			if ((chosenInst != null) && (inst.priority >= chosenInst.priority)) {
				if ((执行任务顺序 == null) && (!cmdCode.equals(lastInstType)) && (!chosenInst.getType().equals(cmdCode))) {
					chosenInst = inst;
				} else if (inst.priority == chosenInst.priority) {
					if ((执行任务顺序 == null) || (执行任务顺序.indexOf(get出入库口(chosenInst)) == currOutletIndex)) {
						//同一出入库口内，先接收到的指令优先
						if (chosenInst.getType().equals(cmdCode)) {
							if (chosenInst.getStartToExecuteTime() > inst.getStartToExecuteTime()) {
								chosenInst = inst;
							} else if (debug > 5) {
								debug("队列中指令" + inst + " 的接收任务时间晚于 " + chosenInst);
							}
						} else if (debug > 5) {
							debug("队列中指令" + inst + " 的类型不同于 " + chosenInst);
						}
					} else if (((currOutletIndex - lastOutletIndex == 1)
							|| ((currOutletIndex == 0) && (lastOutletIndex == 执行任务顺序.size() - 1)))) {
						//出入库口循环执行，下一个出入库口的最优先指令
						chosenInst = inst;
					}
				} else if (debug > 6) {
					debug("队列中指令" + inst + " 的优先级低于" + chosenInst);
				}
			} else {
				// The first instruction to pass all checks becomes the initial choice.
				chosenInst = inst;
			}
			
			// The chosen instruction is also added here and filtered out when the list is put
			// back.
			rejectedChosenInsts.add(inst);
		}
		// Reinserting at the head in reverse order restores the original queue order.
		for (int i = rejectedChosenInsts.size() - 1; i >= 0; i--) {
			Instruction currInst = rejectedChosenInsts.get(i);
			if (currInst != chosenInst) {
				//已经选了最优指令，其它指令放回队列
				instQueue.insertBeforeFirst(currInst);
			}
		}
		return chosenInst;
	}
	
	private String get出入库口(Instruction inst) {
		String c = inst.getGotoDevice();
		if (c == null) {
			c = String.valueOf(inst.getProducer());
		}
		return c;
	}
	
	private int 转换后的列(StockCell cell) {
		return (Integer.parseInt(cell.getColumn()));
	}
	
	@Override
	public void reset(Object cellName) {
		Agv device = this.device;
		// With jobNo -1 no telegram is sent. Direction steps TRUE, FALSE, null. Y direction steps
		// FALSE, TRUE, null. The Z value wraps from 16 to 0.
		if (jobNo == -1) {
			device.setDirection(
					device.getDirection() == null ? Boolean.TRUE
					: (device.getDirection() ? Boolean.FALSE : null));
			device.setYDirection(
				device.getYDirection() == null ? Boolean.FALSE
				: (device.getYDirection() ? null : Boolean.TRUE));

			device.setColumn((short)(device.getColumn() + 1));
			short zd = (short)(device.getZDirection() + 1);
			if (zd > 16) {
				zd = 0;
			}
			device.setZDirection(zd);
			return;
		}
		if ((pause & 3) == 3) {
			throw new IllegalStateException("出入库都暂停了");
		}
		if (!device.isOnline()) {
			throw new IllegalStateException("设备未联机");
		}
		if (device.getForkPos() != 132) {
			throw new IllegalStateException("货叉不在原位");
		}
		short status = device.getStatus();
		if (!(status == 48 || status == 50)) {
			throw new IllegalStateException("设备未待机");
		}
		String errorMsg = device.getErrorMsg();
		// Errors with these endings do not block a reset.
		if (!(errorMsg == null || errorMsg.endsWith("地址错") || errorMsg.endsWith("超时")
				|| errorMsg.endsWith("空出"))) {
			throw new IllegalStateException("需要先解警");
		}
		DeviceFacade targetToOffload = this.targetToOffload;
		// With no load or no offload target this sends a recall (55). Otherwise it sends a forced
		// offload (51).
		if (device.isEmpty() || (targetToOffload == null)) {
			StockCell resetCell = null;
			if (cellName instanceof String) {
				String cellNo = (String)cellName;
				resetCell = new StockCell(cellNo);
			}
			if (COMMAND_BYTES == null) {
				writeMessageWithOpc(resetCell, (byte) 55, 0);
				return;
			}
			// The template is cloned so it stays unchanged. Byte 2 holds the command and byte 3
			// starts the job number. Addresses go at offset 7, and also at 10 when byte 1 is 50.
			byte[] messageBytes = COMMAND_BYTES.clone();
			messageBytes[2] = (byte) 55;
			writeJobNo(messageBytes, 3, 0);
			if (resetCell != null) {
				if (messageBytes[1] == 50) {
					writeAddr(messageBytes, resetCell, 10);
					writeAddr(messageBytes, resetCell, 7);
				} else {
					writeAddr(messageBytes, resetCell, 7);
				}
			}
			发送电报(messageBytes, -1);
			// Clearing the marker lets 检测是否闲置 report idle again.
			lastSentCommandBytes = null;
			if (debug > 9) {
				debug("下发了召回请求");
			}
			return;
		}
		if (targetToOffload.jobType != 50) {
			throw new IllegalStateException("必需在设备 " + targetToOffload + " 待机时才能卸货！");
		}
		if (targetToOffload.isRunning()) {
			throw new IllegalStateException("必需在设备 " + targetToOffload + " 静止状态时才能卸货！");
		} 
		if ((targetToOffload instanceof Ssj)
				&& (((Ssj)targetToOffload).device.isAvailAhead())) {
			throw new IllegalStateException("必需在设备 " + targetToOffload + " 前端无货时才能卸货！");
		}
		if (debug > 5) {
			debug("手工强制发送卸货电报");
		}
		sendSimpleCommand((byte) 51, null);
		// The target is only cleared once all preconditions pass and the command is sent.
		this.targetToOffload = null;
	}
	
	private void sendSimpleCommand(byte command, Instruction inst) {
		int jobNo = this.jobNo;
		StockCell fromOrToCell = null;
		if (inst != null) {
			if ((54 == command) || (60 == command)) {
				//这两种命令沿用当前任务号
			} else {
				jobNo = inst.getJobNo();
			}
			// An empty device records the pickup address. A loaded device records the put-down
			// address.
			if (device.isEmpty()) {
				fromOrToCell = 最近执行任务的取货地址 = 获取取货地址(inst);
				if (command == 49) {
					当前取货任务的取货设备 = 找到对接输送设备(fromOrToCell);
					当前放货任务的卸货设备 = null;
				}
			} else {
				fromOrToCell = 最近执行任务的放货地址 = 获取放货地址(inst);
				if (command == 50) {
					当前放货任务的卸货设备 = 找到对接输送设备(fromOrToCell);
				}
			}
		}
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(fromOrToCell, command, jobNo);
			return;
		}
		byte[] messageBytes = COMMAND_BYTES.clone();
		messageBytes[2] = command;
		writeJobNo(messageBytes, 3, jobNo);
		
		if (fromOrToCell != null) {
			if (messageBytes[1] == 50) {
				if ((command == 51) || (command == 50)) {
					writeAddr(messageBytes, fromOrToCell, 10);
					
					//放货、卸货电报中仍写入最近一次的取货地址
					StockCell lastFromCell = 最近执行任务的取货地址;
					if (lastFromCell != null) {
						writeAddr(messageBytes, lastFromCell, 7);
					}
				} else {
					writeAddr(messageBytes, fromOrToCell, 10);
					writeAddr(messageBytes, fromOrToCell, 7);
				}
			} else {
				writeAddr(messageBytes, fromOrToCell, 7);
			}						
		}

		发送电报(messageBytes, 
				(command != 56)
				&& (command == 55)
				&& (command == 53) ? 0 : -1);
	}
	
	private void writeMessageWithOpc(StockCell cell, byte command, int jobNo) {
		ItemGroup itemGroup = getItemGroup();

		try {
			StringBuffer sb = new StringBuffer();
			int[] indexes, values;
			if (cell != null) {
				indexes = itemGroup.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"});
				short[] agvcell_args = convertCellNo(cell);						
				// Subtracting '0' turns character codes into digits. For example, '3' becomes 3
				// and command 49 becomes 1.
				values = new int[]{agvcell_args[0] - '0', agvcell_args[1] - '0'
					, agvcell_args[2] - '0', jobNo, command - '0'};
				
				sb.append(values[0]).append(' ');
				sb.append(values[1]).append(' ');
				sb.append(values[2]).append(' ');
			} else {
				indexes = itemGroup.getIndex(new String[]{"任务号", "任务类型"});
				values = new int[]{jobNo, command - '0'};
			}

			itemGroup.syncWrite(indexes, indexes.length, values);
			
			// In both branches the last two values are the job number and the task type.
			sb.append(values[values.length - 2]);
			sb.append(' ');
			sb.append(values[values.length - 1]);
			String deviceMessage = sb.toString();
			// A clear-warning command does not set the pending marker, so it does not make the
			// device look busy.
			if (53 != command) {
				lastSentCommandBytes = deviceMessage.getBytes();
			}
			
			if (debug > 1) {
				debug("给PLC下发电报 " + deviceMessage);
			}
			switch (command) {
				case 49:
				case 50:
				case 51:
					最近发送任务电报时间 = System.currentTimeMillis();
					break;
			}
			
			最近状态改变时间 = 0;
		} catch (Exception e) {
			debug(e + " when write command " + command);
		}
	}

	@Override
	public void stop() {
		if (jobNo == -1) {
			// With jobNo -1 this steps test fields only. Fork position wraps from 145 back to 129.
			device.setEmpty(!device.isEmpty());
			
			device.setLayer((short)(device.getLayer() + 1));
			short fp = (short)(device.getForkPos() + 1);
			if (fp > 144) fp = 129;
			device.setForkPos(fp);
			
			return;
		}
		sendSimpleCommand((byte) 56, null);
		if (debug > 5) {
			debug("下发了急停请求");
		}
	}

	public void 手动确认放货完成() {
		if (device.getStatus() == 53) {
			sendSimpleCommand((byte) 59, null);
			if (debug > 5) {
				debug("下发了强制放货完成通信请求");
			}
			return;
		}
		
		throw new IllegalStateException("当前状态并不是“放货完成”");
	}
	
	@Override
	public void clearWarning() {
		Agv device = this.device;
		// A positive testStep also takes this local path.
		if ((jobNo == -1) || (testStep > 0)) {
			device.setErrorMsg(null);
			
			short rowIndex = (short)(device.getColumn() - 1);
			// The column is never decremented below 0.
			if (rowIndex >= 0) {
				device.setColumn(rowIndex);
			}

			if (!device.isOnline()) {
				device.setOnline(true);
				device.setMode((short) 13056);
				device.setStatus((short) 48);
				device.setForkPos((short) 132);
			}
			
			return;
		}
		
		if (device.getWarningMsg() != null) {
			device.setWarningMsg(null);
		}
		if (device.getErrorMsg() != null) {
			
			sendSimpleCommand((byte) 53, null);
			
			if (debug > 9) {
				debug("下发了清警请求");
			}
		} else if (lastSentCommandBytes != null) {
			lastSentCommandBytes = null;
		}
	}

	@Override
	public Byte pause(Byte status) {
		byte stat = pause;
		// A null argument only queries the mask. Any other value replaces the whole mask.
		if (status == null) {
			return stat;
		}
		this.pause = status;
		return status;
	}
	
	public boolean 检测是否正在卸货中() {
		if ((device.getForkPos() != 132)
				&& (device.getStatus() == 51)) {
			return true;
		}	
		return false;
	}
	
	public boolean 检测是否正在取货中() {
		if ((device.getForkPos() != 132)
				&& (device.getStatus() == 49)) {
			return true;
		}	
		return false;
	}
	
	public boolean 正执行可中断作业() {
		// Only an empty device can be interrupted.
		if (!device.isEmpty()) {
			return false;
		}
		short status = device.getStatus();
		if ((status == 54) || (status == 53) || 
				(status == 55) || (status == 48)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean 检测是否闲置(Instruction instruction) {
		Agv device = this.device;
		boolean idle = device.isOnline() && (lastSentCommandBytes == null)
				&& (device.getForkPos() == 132);
		if (idle) {
			short status = device.getStatus();
			idle = (status == 48)
					|| (status == 50);
			if (idle) {
				idle = 可下发任务的报警(device.getErrorMsg());
				if (idle) {
					Instruction currInst = this.currInst;
					idle = isCanceled(currInst)
							|| (!Instruction.FULL_IN.equals(currInst.getStatus()));
				}
			}
		}
		return idle;
	}

	@Override
	public boolean isRunning() {
		Agv device = this.device;
		// Every status except 48 and 56 counts as running.
		return !((device.getStatus() == 48)
				|| (device.getStatus() == 56));
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

}
