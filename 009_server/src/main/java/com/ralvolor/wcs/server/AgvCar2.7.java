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

public class AgvCar2 extends DeviceFacade<Agv>  implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	/**
	 * 已提前传递到输送设备的任务号。
	 */
	private volatile int 提前传递到输送设备的任务号 = -1;

	final List<Instruction> 待回库指令 = new ArrayList<>();

	/**
	 * 最近执行任务的放货地址，待机时用于判断设备所在位置是否为放货地址。
	 */
	private volatile StockCell 最近执行任务的放货地址;
	private volatile StockCell 最近执行任务的取货地址;
	/**
	 * 入库托盘来自的输送设备。
	 */
	private volatile TransDevice 入库托盘来自设备;
	/**
	 * 临时回库指令。
	 */
	private volatile Instruction autoBackRetrievalInstruction;
	/**
	 * 是否反馈放货完成状态。
	 */
	boolean 反馈放货完成状态;
	Map<String, String> 入库转出库的库位;

	// --------------------------------------------------------
	private void 执行任务转待机处理(boolean fromErrorHandler) {
		Agv d = device;
		// Standby handling assumes the pallet has been put down; with a load on board nothing is
		// changed and only a warning is set.
		if (!d.isEmpty()) {
			debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
			d.setWarningMsg("待机时上面有货");
			return;
		}
		Instruction currInst;
		int jobNo = this.jobNo;
		currInst = getCurrentInst();
		if (currInst == null) {
			// A job number equal to the one already passed ahead to the conveyor means the
			// instruction left this device on purpose, so no error is raised.
			if (!fromErrorHandler && 提前传递到输送设备的任务号 != jobNo) {
				dso.emitError(d.getID(), "在列" + d.getColumn() + "层" + d.getLayer() + " 待机时，当前指令丢失。之前下发任务时记录的起始地址为：" + 最近执行任务的取货地址 + "，"
						+ 最近执行任务的放货地址 + "，设备上报的任务号为：" + jobNo);
			}
			if (debug > 1)debug("转入待机时，指令丢失");
			return;
		}
		// 当前指令的任务号同设备上报的任务号不一致
		if (currInst.getJobNo() != jobNo) {
			// The device still reports a job that was already handed on to the conveyor; nothing
			// is left to do here.
			if (提前传递到输送设备的任务号 == jobNo) {
				if (debug > 1)debug("转入待机时，之前任务已经传递到输送设备，任务号为 " + jobNo);
				return;
			}
			// A mismatch is only raised for manual handling when not called from error handling
			// and the instruction has gone beyond step 1; otherwise it is ignored.
			if (!fromErrorHandler && currInst.step > 1) {
				dso.emitError(d.getID(), "在列层" + d.getColumn() + "，" + d.getLayer() + "待机时，当前指令的任务号" + currInst.getJobNo() + "同设备上报的任务号"
						+ jobNo + "不匹配，等待人工处理。" + "之前下发任务时记录的起止地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址);
				d.setWarningMsg("任务号不匹配");
				if (debug > 0) {
					debug("待机时，任务号不匹配，等待人工处理任务 " + currInst);
				}
			} else {
				if (debug > 1)debug("转入待机时，本机任务号为 " + jobNo + " 同当前指令 " + currInst + " 任务号不同");
				return;
			}
		} else if (autoBackRetrievalInstruction == currInst) {
			// 临时回库指令重新压入队列
			if (debug > 1)debug("转入待机时，将临时回库指令 " + currInst + " 压入队列");
			// The queue is changed under this object's lock, the same lock that execNext holds.
			synchronized (this) {
				instQueue.put(currInst);
			}
			currInst.setStatus(Instruction.READY);
			// READY status and step 0 let the temporary return instruction be run again from the
			// start.
			currInst.step = 0;
			palletNo = null;
			fetchNext(currInst);
			boolean isOut = analyzer.isOutward(currInst);
			if (isOut) {
				// 释放输送设备绑定的出库口任务
				TransDevice sjt = analyzer.getSsjTo(currInst);
				if (sjt != null) {
					if (sjt.堆垛机绑定出库口任务 == currInst)
						sjt.堆垛机绑定出库口任务 = null;
				} else if ((sjt = analyzer.getSsjFrom(currInst)) != null) {
					DeviceFacade[] lds = sjt.linkedDevices;
					// Only the first linked device bound to this instruction is released.
					for (int i = 0; i < lds.length; i++) {
						TransDevice tmpSjt = (TransDevice) lds[i];
						if (tmpSjt.堆垛机绑定出库口任务 == currInst) {
							tmpSjt.堆垛机绑定出库口任务 = null;
							break;
						}
					}
				}
			}
			if (反馈放货完成状态) {
				反馈作业指令放货动作完成(currInst, true);
			}
			return;
		} else {
			if (最近执行任务的放货地址 == null) {
				最近执行任务的放货地址 = 获取放货地址(currInst);
			}

			int column = 转换后的列(最近执行任务的放货地址);
			int layer = Integer.parseInt(最近执行任务的放货地址.getLayer());
			// 如果不在放货地址处待机，需要报警待人工处理
			if (d.getColumn() != column || d.getLayer() != layer) {
				String 不在卸货处待机 = "不在卸货处待机";
				// The same string literal is stored each time, so this identity check sees a
				// repeat and the error is reported only once while the device stays away from the
				// drop-off location.
				if (d.getWarningMsg() != 不在卸货处待机) {
					d.setWarningMsg(不在卸货处待机);
					String msg = "出现错误：待机时，堆垛机所在位置（列 " + d.getColumn() + " 层 " + d.getLayer() + "） 不是最近执行任务的放货地址" + 最近执行任务的放货地址 + "，等待人工处理";
					debug(msg);
					dso.emitError(getID(), msg);
				}
				return;
			}
			// Below step 3 the put-down telegram was never sent, so finishing the instruction here
			// would be premature.
			if (currInst.step < 3) {
				if (debug > 1)debug("转入待机时，当前指令 " + currInst + " 并未发送过放货电报");
				d.setWarningMsg("未发送放货命令就待机，需要人工确认");
				return;
			}
			if (true) {
				// 检测入库托盘来自的设备上是否还有货
				DeviceFacade ssj = 入库托盘来自设备;
				// The instruction is only held back when the source device still holds a pallet
				// for the same job number.
				if (ssj != null && !ssj.isEmpty() && ssj.jobType == 50 && ssj.jobNo == jobNo && // 设备上的任务与堆垛机上的任务相同
						((ssj instanceof Ssj && ((Ssj) ssj).device.isAvailAhead())
								|| (ssj instanceof Sjt && ((Sjt) ssj).device.getLocation() == Boolean.TRUE))) {
					d.setWarningMsg(ssj + "上还有货");
					dso.emitError(getID(), "待机时，托盘取自设备 " + ssj + " 上检测到有货，等待人工处理。对应指令为 " + currInst);
					return;
				}
				任务完成本地处理(currInst);
				removeReadyToExecuteStoreJob(currInst);
				if (反馈放货完成状态) {
					if (debug > 1)debug("转入待机时，反馈指令 " + currInst + " 放货动作完成");
					反馈作业指令放货动作完成(currInst, false);
				}
				// 将任务传给与放货点对接的升降台或滚道（如果有），否则直接报告任务执行完成
				DeviceFacade transDevice = 找到对接输送设备(currInst.getTo());
				if ((transDevice instanceof Sjt || transDevice instanceof Gdht)) {
					if (debug > 1)debug("待机时，将 " + currInst + " 递交给 " + transDevice);
					try {
						// This is recorded before the hand-off, so it stays set even if the
						// receiving device throws.
						lastPassedInstruction = currInst;
						transDevice.接收任务(currInst);
					} catch (Exception e) {
						error(e, "待机传递任务 " + currInst + " 时");
					}
				} else {
					// 否则，认为任务执行完成。
					if (debug > 1)debug("待机时，执行完成：" + currInst);
					super.instLsnr.finish(currInst);
				}
			} else {
				DeviceFacade ssj = analyzer.getSsjFrom(currInst);
				// Checks run unless the source is a Gdht with no goods detection switch.
				if (!(ssj instanceof Gdht) || ((Gdht) ssj).安装有探货开关) {
					if (ssj.isEmpty()&&ssj.jobType==50&&!ssj.isRunning()) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssj + " 上未检测到有货。需要传递的任务为 " + currInst);
					}
					if (ssj.getCurrentInst() != null) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssj + " 上有其他任务" + ssj.getCurrentInst() + "，需要传递的任务为 " + currInst);
					}
				}
				任务完成本地处理(currInst);
				if ("拣选出库".equals(currInst.getType())) {
					// Picking outbound instructions are kept for a later return to stock.
					待回库指令.add(currInst);
				}
				if (反馈放货完成状态) {
					if (debug > 1)debug("转入待机时，反馈指令 " + currInst + " 放货动作完成");
					反馈作业指令放货动作完成(currInst, false);
				}
				try {
					if (debug > 1)debug("待机时，将 " + currInst + " 递交给 " + ssj);
					lastPassedInstruction = currInst;
					ssj.接收任务(currInst);
				} catch (Exception e) {
					error(e, "待机传递任务 " + currInst + " 时");
				}
			}
		}
	}

	private void 任务完成本地处理(Instruction currInst) {
		// Step 7 marks the instruction as finished on this device.
		currInst.step = 7;
		// 应重新记录最后一个完成的指令
		super.lastFinishedInstruction = currInst;
		execNext(currInst);
		// Cell data is updated except for outward instructions whose source is an
		// inbound-to-outbound location.
		if (!analyzer.isOutward(currInst) || !is入库转出库货位(currInst.getFrom().getKwbh()))
			super.instLsnr.updateCellData(currInst);
		// 更新界面显示
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(currInst, true));
		}
	}

	/**
	 * 根据作业指令组装放货动作完成的指令。
	 * 对接输送设备不记录有无托盘时，不组装。
	 * @param instruction  任务指令
	 * @param isTemp       是否为临时回库指令
	 */
	void 反馈作业指令放货动作完成(Instruction instruction, boolean isTemp) {
		Instruction finalInstruction = null;
		if (isTemp) {
			finalInstruction = new Instruction(instruction.getNo());
			StockCell cell = instruction.getFrom();
			// 对接输送设备不记录有无托盘时，不设置目的地址
			TransDevice device = 找到对接输送设备(cell);
			if (device==null||device.应记录有无托盘)
				finalInstruction.setTo(cell);
			finalInstruction.setType("入库");
		} else if (!"转库".equals(instruction.getType())) {
			// Without a positive job number the instruction itself is reused and its fields are
			// not copied.
			if (instruction.getJobNo() > 0) {
				finalInstruction = new Instruction(instruction.getNo());
			} else
				finalInstruction = instruction;
			StockCell cell;
			if ((cell = instruction.getFrom()) != null) {
				// 对接输送设备不记录有无托盘时，不用反馈
				TransDevice device = 找到对接输送设备(cell);
				if (device!=null&&!device.应记录有无托盘)
					return;
				if (is入库转出库货位(cell.getKwbh()))
					return;
				if (finalInstruction != instruction)
					finalInstruction.setFrom(cell);
			} else {
				cell = instruction.getTo();
				// 对接输送设备不记录有无托盘时，不用反馈
				TransDevice device = 找到对接输送设备(cell);
				if (device!=null&&!device.应记录有无托盘)
					return;
				if (finalInstruction != instruction)
					finalInstruction.setTo(cell);
			}
			if (finalInstruction != instruction) {
				finalInstruction.setType(instruction.getType());
			}
		}
		if (finalInstruction != null && finalInstruction != instruction) {
			finalInstruction.emptySalvers = instruction.emptySalvers;
			finalInstruction.setCarrier(instruction.getCarrier()); 
			finalInstruction.setProducer(instruction.getProducer());
			finalInstruction.setStatus(instruction.getStatus());
		}
	}

	private boolean is入库转出库货位(String kwbh) {
		if (入库转出库的库位 == null)
			return false;
		for (Map.Entry<String, String> aisleEntry : 入库转出库的库位.entrySet()) {
			// Keys are matched as prefixes of the location code, and the values are not used.
			if (kwbh.startsWith(aisleEntry.getKey()))
				return true;
		}
		return false;
	}

	/**
	 * 当前指令完成后，切换到下一条可执行的指令。
	 */
	private synchronized void execNext(Instruction finishedInstruction) {
		// The next instruction is chosen only when the finished one is still the current one.
		if (finishedInstruction != currInst) {
			if (debug > 0) {
				debug("出现错误，尝试执行下一条任务时，当前指令和请求参数传递的指令不同");
			}
			return;
		}
		if (instQueue.size() == 0) {
			currInst = null;
			return;
		}
		Instruction inst;
		if ((inst = 从任务队列中取一条可执行的指令(false)) != null) {
			currInst = inst;
		} else {
			// When no queued instruction can run yet, fetching falls back to the finished
			// instruction.
			fetchNext(finishedInstruction);
		}
	}

	List<String> 执行任务顺序 = null;
	private int testStep;
}
