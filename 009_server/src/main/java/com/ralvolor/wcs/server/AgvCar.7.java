package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AGV小车设备
 */
public class AgvCar extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	/**
	 * 最近执行任务的取货地址，用于待机时的出错提示
	 */
	private volatile StockCell 最近执行任务的取货地址;
	/**
	 * 最近执行任务的放货地址，用于待机时检查小车所在位置
	 */
	private volatile StockCell 最近执行任务的放货地址;

	/**
	 * 入库托盘来自的设备，待机时检查其上是否仍有货
	 */
	private volatile TransDevice 入库托盘来自设备;
	
	/**
	 * 自动回库任务
	 */
	private volatile Instruction autoBackRetrievalInstruction;
	/**
	 * 已经提前传递到输送设备的指令所属的任务号，-1表示没有
	 */
	private volatile int 提前传递到输送设备的任务号 = -1;

	final List<Instruction> 待回库指令 = new ArrayList<>();
	
	/**
	 * 是否反馈指令的放货动作完成
	 */
	boolean 反馈放货完成状态;

	Map<String, String> 入库转出库的库位;

	/**
	 * AGV小车转入待机时的处理
	 * @param ignoreLost 是否可以忽略指令丢失情况
	 */
	private void 执行任务转待机处理(boolean ignoreLost) {
		Agv device = this.device;
		if (!device.isEmpty()) {
			debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
			this.device.setWarningMsg("待机时上面有货");
			return;
		}
		
		int jobNo = this.jobNo;
		Instruction currentInst = getCurrentInst();
		if (currentInst == null) {
			// 指令丢失时报错
			if (!ignoreLost && (提前传递到输送设备的任务号 != jobNo)) {
				dso.emitError(device.getID(), "在列" + device.getColumn() + "层" + device.getLayer()
						+ " 待机时，当前指令丢失。之前下发任务时记录的起始地址为："
						+ this.最近执行任务的取货地址 + "，" + this.最近执行任务的放货地址 + "，设备上报的任务号为：" + jobNo);
			}
			if (debug > 1) {
				debug("转入待机时，指令丢失");
			}
			return;
		}
		
		if (currentInst.getJobNo() != jobNo) {
			if(提前传递到输送设备的任务号 == jobNo) {
				if (debug > 1) {
					debug("转入待机时，之前任务已经传递到输送设备，任务号为 " + jobNo);
				}
				return;
			}
			// A mismatch counts as an error only once the instruction got past step 1; before that
			// it is only logged.
			if (!ignoreLost && currentInst.step > 1) {
				dso.emitError(device.getID(),
						"在列层" + device.getColumn() + "，" + device.getLayer() + "待机时，当前指令的任务号" + currentInst.getJobNo()
								+ "同设备上报的任务号" + jobNo + "不匹配，等待人工处理。之前下发任务时记录的起止地址为："
								+ this.最近执行任务的取货地址 + "，" + this.最近执行任务的放货地址);
				this.device.setWarningMsg("任务号不匹配");
				if (debug > 0) {
					debug("待机时，任务号不匹配，等待人工处理任务 " + currentInst);
				}
			} else {
				if (debug > 1) {
					debug("转入待机时，本机任务号为 " + jobNo + " 同当前指令 " + currentInst + " 任务号不同");
				}
			}
			return;
		}
		
		if(autoBackRetrievalInstruction == currentInst) {
			if(debug > 1) {
				debug("转入待机时，将临时回库指令 " + currentInst+ " 压入队列");
			}
			// The queue is guarded by this object's lock, the same lock execNext holds.
			synchronized(this) {
				instQueue.put(currentInst);
			}
			// Reset to READY and step 0 and clear the pallet number, so the return-to-stock
			// instruction runs again from the start.
			currentInst.setStatus(Instruction.READY);
			currentInst.step = 0;
			this.palletNo = null;
			fetchNext(currentInst);

			// 临时回库指令重新排队，取消输送设备上绑定的该指令
			if (analyzer.isOutward(currentInst)) {
				TransDevice linkedTrans = analyzer.getSsjTo(currentInst);
				if (linkedTrans != null) {
					// Clears the outlet binding only if it still points at this instruction,
					// leaving any newer binding in place.
					if (linkedTrans.堆垛机绑定出库口任务 == currentInst) {
						linkedTrans.堆垛机绑定出库口任务 = null;
					}
				} else if ((linkedTrans = analyzer.getSsjFrom(currentInst)) != null) {
					for (DeviceFacade dc : linkedTrans.linkedDevices) {
						TransDevice td1 = (TransDevice) dc;
						if (td1.堆垛机绑定出库口任务 == currentInst) {
							td1.堆垛机绑定出库口任务 = null;
							break;
						}
					}
				}
			}
			// 对自动生成的临时回库指令进行回调
			if (反馈放货完成状态)
				反馈作业指令放货动作完成(currentInst, true);
			return;
		}

		if (最近执行任务的放货地址 == null) {
			最近执行任务的放货地址 = 获取放货地址(currentInst);
		}

		int column = 转换后的列(最近执行任务的放货地址);
		// Throws NumberFormatException if the layer is not a plain integer.
		int layer = Integer.parseInt(最近执行任务的放货地址.getLayer());

		if (device.getColumn() == column && device.getLayer() == layer) {
			// 待机时检查是否发送过放货命令
			if (currentInst.step < 3) {
				if (debug > 1) {
					debug("转入待机时，当前指令 " + currentInst + " 并未发送过放货电报");
				}
				this.device.setWarningMsg("未发送放货命令就待机，需要人工确认");
				return;
			}
			
			if (true) {
				DeviceFacade linked = 入库托盘来自设备; // 本设备上任务的上游设备
				// Job type 50 with this job number means the source device still holds this job's
				// pallet.
				if(linked != null && !linked.isEmpty() && linked.jobType == 50
						&& linked.jobNo == jobNo) {
					if(linked instanceof Ssj && ((Ssj) linked).device.isAvailAhead()) {
						// 托盘来源设备上仍有货时，不能继续执行
						this.device.setWarningMsg(linked + "上还有货");
						dso.emitError(getID(), "待机时，托盘取自设备 " + linked + " 上检测到有货，等待人工处理。对应指令为 " + currentInst);
						return;
					} else if(linked instanceof Sjt 
							&& ((Sjt) linked).device.getLocation() == Boolean.TRUE) {
						this.device.setWarningMsg(linked + "上还有货");
						dso.emitError(getID(), "待机时，托盘取自设备 " + linked + " 上检测到有货，等待人工处理。对应指令为 " + currentInst);
						return;
					}
				}

				任务完成本地处理(currentInst);
				removeReadyToExecuteStoreJob(currentInst);

				// 对指令进行回调
				if (反馈放货完成状态) {
					if (debug > 1) {
						debug("转入待机时，反馈指令 " + currentInst + " 放货动作完成");
					}
					反馈作业指令放货动作完成(currentInst, false);
				}

				// 目标对接设备为Sjt或Gdht时将任务递交给它，否则直接完成
				DeviceFacade linked2 = 找到对接输送设备(currentInst.getTo());
				if (linked2 instanceof Sjt || linked2 instanceof Gdht) {
					if(debug > 1) {
						debug("待机时，将 " + currentInst + " 递交给 " + linked2);
					}
					try {
						// Recorded before the hand-off, so it is set even if 接收任务 throws.
						lastPassedInstruction = currentInst;
						linked2.接收任务(currentInst);
					} catch (Exception e) {
						error(e, "待机传递任务 " + currentInst + " 时");
					}
				} else {
					if(debug > 1) {
						debug("待机时，执行完成：" + currentInst);
					}
					instLsnr.finish(currentInst);
				}
			} else {
				DeviceFacade linked = analyzer.getSsjFrom(currentInst);
				if (!(linked instanceof Gdht) || ((Gdht) linked).安装有探货开关) {
					if (linked.isEmpty() && linked.jobType == 50 && !linked.isRunning()) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + linked + " 上未检测到有货。需要传递的任务为 " + currentInst);
					}
					if (linked.getCurrentInst() != null) {
						dso.emitError(getID(),
								"待机时，承接出库托盘的设备 " + linked + " 上有其他任务" + linked.getCurrentInst() + "，需要传递的任务为 " + currentInst);
					}
				}
				任务完成本地处理(currentInst);
				// 拣选出库指令记入待回库指令
				if ("拣选出库".equals(currentInst.getType())) {
					// Only 拣选出库 instructions are collected here for returning to stock.
					待回库指令.add(currentInst);
				}
				// 对出库指令也进行回调
				if (反馈放货完成状态) {
					if (debug > 1) {
						debug("转入待机时，反馈指令 " + currentInst + " 放货动作完成");
					}
					反馈作业指令放货动作完成(currentInst, false);
				}
				// 递交指令到承接出库托盘的设备
				try {
					if(debug > 1) {
						debug("待机时，将 " + currentInst + " 递交给 " + linked);
					}
					lastPassedInstruction = currentInst;
					linked.接收任务(currentInst);
				} catch (Exception e) {
					error(e, "待机传递任务 " + currentInst + " 时");
				}
			}
		} else {
			String oldMsg = "不在卸货处待机";
			// Only raises the error when the warning is not already this message, so a car idling
			// off its drop cell reports once, not on every standby event.
			if (device.getWarningMsg() != oldMsg) {
				device.setWarningMsg(oldMsg);
				String msg = "出现错误：待机时，堆垛机所在位置（列 " + device.getColumn() + " 层 " + device.getLayer() + "） 不是最近执行任务的放货地址"
						+ this.最近执行任务的放货地址 + "，等待人工处理";
				debug(msg);
				dso.emitError(getID(), msg);	
			}
		}
	}
	
	/**
	 * 任务完成后的本地处理：标记步骤、执行下一条指令、更新库位数据并输出到屏幕。
	 * @param lastFinishedInstruction
	 */
	private void 任务完成本地处理(Instruction lastFinishedInstruction) {
		// Step 7 marks the instruction done. execNext runs only while it is still the current
		// instruction.
		lastFinishedInstruction.step = 7;
		this.lastFinishedInstruction = lastFinishedInstruction;
		execNext(lastFinishedInstruction);
		
		// Cell data is not updated for an outward instruction that starts from an
		// inbound-to-outbound cell.
		if(!analyzer.isOutward(lastFinishedInstruction)
				|| !is入库转出库货位(lastFinishedInstruction.getFrom().getKwbh())) { 
			instLsnr.updateCellData(lastFinishedInstruction);
		}
		
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(lastFinishedInstruction, true));
		}
	}

	/**
	 * 反馈作业指令放货动作完成，由本程序根据指令取放地址来确定是否需要反馈。
	 * 
	 * @param inst
	 * @param 入库转出库
	 */
	void 反馈作业指令放货动作完成(Instruction inst, boolean 入库转出库) {
		Instruction feedbackInst = null;
		StockCell from2;
		TransDevice transDevice;
		if (入库转出库) {
			// The inbound-to-outbound case is reported as a new 入库 instruction, with the start
			// cell as its destination.
			feedbackInst = new Instruction(inst.getNo());
			// 起始地址没有对接输送设备或对接设备需记录有无托盘时，以起始地址作为终点
			if ((transDevice = 找到对接输送设备(from2 = inst.getFrom())) == null || transDevice.应记录有无托盘) {
				feedbackInst.setTo(from2);
			}
			feedbackInst.setType("入库");
		} else {
			if("转库".equals(inst.getType())) { // 转库指令时，不报回任何库位信息
				return;
			}

			// 有任务号时新建指令反馈指令号，否则直接使用原指令
			if(inst.getJobNo() > 0) {
				feedbackInst = new Instruction(inst.getNo());
			} else {
				feedbackInst = inst;
			}
			// 根据对接输送设备决定是否填写指令的起始或终点地址
			if ((from2 = inst.getFrom()) != null) {				
				// No feedback when the docked conveyor exists and does not record pallet presence.
				if((transDevice = 找到对接输送设备(from2)) != null && !transDevice.应记录有无托盘) {
					return;
				}
				
				// 入库转出库的货位不回调
				if (is入库转出库货位(from2.getKwbh())) {
					return;
				}
				
				if (feedbackInst != inst) {
					feedbackInst.setFrom(from2);
				}
			} else {
				StockCell to;
				if ((transDevice = 找到对接输送设备(to = inst.getTo())) != null && !transDevice.应记录有无托盘) {
					return;
				}
				if (feedbackInst != inst) {
					feedbackInst.setTo(to);
				}
			}
			if (feedbackInst != inst) {
				feedbackInst.setType(inst.getType());
			}	
		}
		
		// 新建的指令需要复制原指令的一些属性
		if (feedbackInst != null && feedbackInst != inst) {
			feedbackInst.emptySalvers = inst.emptySalvers;
			feedbackInst.setCarrier(inst.getCarrier());
			feedbackInst.setProducer(inst.getProducer());
			feedbackInst.setStatus(inst.getStatus());
		}
	}

	/**
	 * Matches by key prefix. A null or empty map never matches.
	 */
	private boolean is入库转出库货位(String kwbh) {
		if(入库转出库的库位 == null) {
			return false;
		}
		for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {
			if (kwbh.startsWith(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 当前指令完成后，从任务队列中取一条可执行的指令作为当前指令，队列为空时清空当前指令。
	 * 
	 * @param instruction 已完成的指令
	 */
	private synchronized void execNext(Instruction instruction) {
		// 检查当前指令和参数指令是不是一个指令
		if (instruction != currInst) {
			// 出错：不在一个指令
			if (debug > 0) {
				debug("出现错误，尝试执行下一条任务时，当前指令和请求参数传递的指令不同");
			}
			return;
		}
		
		// An empty queue leaves the car with no current instruction.
		if (instQueue.size() == 0) {
			currInst = null;
			return;
		}
		Instruction inst = 从任务队列中取一条可执行的指令(false);
		if (inst != null) {
			// 队列中找到可执行的任务，取而代之
			currInst = inst;
		} else {
			// 队列中未找到可执行的任务，取下一条指令
			fetchNext(instruction);
		}
	}

	List<String> 执行任务顺序 = null;
	private int testStep;

}
