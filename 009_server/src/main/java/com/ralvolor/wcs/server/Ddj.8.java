package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	private volatile StockCell 最近执行任务的取货地址;     // 用于定位错误
	private volatile StockCell 最近执行任务的放货地址;     // 用于定位错误
	private volatile TransDevice 当前放货任务的卸货设备;
	private volatile TransDevice 入库托盘来自设备;
	private volatile Instruction autoBackRetrievalInstruction;
	/**
	 * -1 means no job has been passed ahead.
	 */
	private volatile int 提前传递到输送设备的任务号 = -1; // 最近一次提前传递给输送设备的任务号
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>(); // 拣选出库指令放货完成后记录在此
	boolean 反馈放货完成状态; // 为true时，放货完成后反馈指令状态
	Map<String, String> 入库转出库的库位; // 键为库位编号前缀

	private void 执行任务转待机处理(boolean 处于简易模式) {
		Stacker stacker = device;
		// 货台上有货时只报警，不执行其它操作
		if (!stacker.isEmpty()) {
			debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
			device.setWarningMsg("待机时上面有货");
			return;
		}
		int 本533任务号 = this.jobNo;
		Instruction instruction = getCurrentInst();
		if (instruction == null) {
			// A missing instruction is expected in simple mode, or when the reported job was
			// passed to the conveyor early.
			if (!处于简易模式 && 提前传递到输送设备的任务号 != 本533任务号) {
				dso.emitError(stacker.getID(), "在列" + stacker.getColumn() + "层" + stacker.getLayer()
				        + " 待机时，当前指令丢失。之前下发任务时记录的起始地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址
				        + "，设备上报的任务号为：" + 本533任务号);
			}
			if (debug > 1)
				debug("转入待机时，指令丢失");
			return;
		}
		if (instruction.getJobNo() != 本533任务号) {
			// A job already handed to the conveyor ahead of time leaves the stacker reporting its
			// number while the current instruction has moved on. This mismatch is expected, so it
			// is not an error.
			if (提前传递到输送设备的任务号 == 本533任务号) {
				if (debug > 1)
					debug("转入待机时，之前任务已经传递到输送设备，任务号为 " + 本533任务号);
				return;
			}
			// Only an instruction past step 1 has acted on the stacker. Earlier mismatches are
			// just logged.
			if (!处于简易模式 && instruction.step > 1) {
				dso.emitError(stacker.getID(), "在列层" + stacker.getColumn() + "，" + stacker.getLayer()
				        + "待机时，当前指令的任务号" + instruction.getJobNo() + "同设备上报的任务号" + 本533任务号 + "不匹配，等待人工处理。"
				        + "之前下发任务时记录的起止地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址);
				stacker.setWarningMsg("任务号不匹配"); // 直接在界面显示此报警
				if (debug > 0)
					debug("待机时，任务号不匹配，等待人工处理任务 " + instruction);
			} else if (debug > 1)
				debug("转入待机时，本机任务号为 " + 本533任务号 + " 同当前指令 " + instruction + " 任务号不同");
			return;
		}
		TransDevice transDevice = 当前放货任务的卸货设备;
		if (transDevice != null && transDevice.堆垛机往本设备卸货(this, false)) {
			当前放货任务的卸货设备 = null;
			if (debug > 3)
				debug("转入待机时，通知" + transDevice + "本机完成卸货");
		}
		// A temporary back-retrieval is requeued and restarted from step 0 rather than finished.
		// Any outbound-port binding that still points at it is cleared so it can be bound again.
		if (autoBackRetrievalInstruction == instruction) {
			if (debug > 1)
				debug("转入待机时，将临时回库指令 " + instruction + " 压入队列");
			// Guards the queue with the same lock that the synchronized execNext uses.
			synchronized (this) {
				instQueue.put(instruction); // 再将任务压入队列
			}
			instruction.setStatus(Instruction.READY);
			instruction.step = 0;
			palletNo = null;
			fetchNext(instruction);
			// 复位输送设备上绑定的出库任务
			if (analyzer.isOutward(instruction)) {
				TransDevice transmitter = analyzer.getSsjTo(instruction);
				if (transmitter != null) {
					if (transmitter.堆垛机绑定出库口任务 == instruction) {
						transmitter.堆垛机绑定出库口任务 = null;
					}
				} else {
					TransDevice ssjFrom = analyzer.getSsjFrom(instruction);
					if (ssjFrom != null) {
						DeviceFacade[] linkedDevices = ssjFrom.linkedDevices;
						for (int i = 0; i < linkedDevices.length; i++) {
							transmitter = (TransDevice) linkedDevices[i];
							if (transmitter.堆垛机绑定出库口任务 == instruction) {
								transmitter.堆垛机绑定出库口任务 = null;
								break;
							}
						}
					}
				}
			}
			if (反馈放货完成状态) {
				反馈作业指令放货动作完成(instruction, true);
			}
			return;
		}
		int column;
		// Falls back to the instruction's own put address when none was recorded at dispatch.
		if (最近执行任务的放货地址 == null)
			最近执行任务的放货地址 = 获取放货地址(instruction);
		column = 转换后的列(最近执行任务的放货地址);
		// getLayer must hold a decimal integer, or parseInt throws NumberFormatException.
		if (stacker.getColumn() != column || stacker.getLayer() != Integer.parseInt(最近执行任务的放货地址.getLayer())) {
			// The reference comparison below only works because this literal is the same object on
			// every call. The error is emitted once, and again only after some other warning has
			// replaced the stored message.
			String 不在卸货处待机 = "不在卸货处待机";
			// 同一报警只上报一次
			if (stacker.getWarningMsg() != 不在卸货处待机) {
				stacker.setWarningMsg(不在卸货处待机);
				String err = "出现错误：待机时，堆垛机所在位置（列 " + stacker.getColumn() + " 层 " + stacker.getLayer()
				        + "） 不是最近执行任务的放货地址" + 最近执行任务的放货地址 + "，等待人工处理";
				debug(err);
				dso.emitError(getID(), err);
			}
			return;
		}
		// Steps below 3 mean no put command was sent, so the stacker cannot have unloaded here.
		if (instruction.step < 3) { // 还没发送过放货命令
			if (debug > 1)
				debug("转入待机时，当前指令 " + instruction + " 并未发送过放货电报");
			stacker.setWarningMsg("未发送放货命令就待机，需要人工确认");
			return;
		}
		if (!analyzer.isOutward(instruction) && analyzer.getDdjTo(instruction) == this) {
			// The source device still reporting this job number with jobType 50 and a pallet
			// present means the pallet may not have been picked. Completing now would lose track
			// of it.
			DeviceFacade ssj = 入库托盘来自设备;
			// 托盘来源设备上仍检测到有货时，等待人工处理
			if (ssj != null && !ssj.isEmpty() && ssj.jobType == 50 && ssj.jobNo == 本533任务号
			        && (ssj instanceof Ssj && ((Ssj) ssj).device.isAvailAhead()
			        || ssj instanceof Sjt && ((Sjt) ssj).device.getLocation() == Boolean.TRUE)) {
				stacker.setWarningMsg(ssj + "上还有货");
				dso.emitError(getID(), "待机时，托盘取自设备 " + ssj + " 上检测到有货，等待人工处理。对应指令为 " + instruction);
				return;
			}
			// Local completion and queue removal come before feedback and hand-over, so the next
			// instruction is already selected.
			任务完成本地处理(instruction);
			removeReadyToExecuteStoreJob(instruction);
			if (反馈放货完成状态) {
				if (debug > 1)
					debug("转入待机时，反馈指令 " + instruction + " 放货动作完成");
				反馈作业指令放货动作完成(instruction, false);
			}
			DeviceFacade transport = 找到对接输送设备(instruction.getTo());
			if (transport instanceof Sjt || transport instanceof Gdht) {
				if (debug > 1)
					debug("待机时，将 " + instruction + " 递交给 " + transport);
				try {
					// Recorded before the hand-over, so it stays set even if 接收任务 throws.
					lastPassedInstruction = instruction;
					transport.接收任务(instruction);
				} catch (Exception except) {
					error(except, "待机传递任务 " + instruction + " 时");
				}
				return;
			}
			// 堆垛机放货的目的站台不是输送设备时，可认为任务完成
			if (debug > 1)
				debug("待机时，执行完成：" + instruction);
			instLsnr.finish(instruction);
		} else {
			DeviceFacade ssjFrom = analyzer.getSsjFrom(instruction);
			// A Gdht without a goods-detect switch cannot report presence, so its checks are
			// skipped.
			if (!(ssjFrom instanceof Gdht) || ((Gdht) ssjFrom).安装有探货开关) {
				if (ssjFrom.isEmpty() && ssjFrom.jobType == 50 && !ssjFrom.isRunning()) {
					dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssjFrom + " 上未检测到有货。需要传递的任务为 " + instruction);
				}
				if (ssjFrom.getCurrentInst() != null) {
					dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssjFrom + " 上有其他任务" + ssjFrom.getCurrentInst()
					        + "，需要传递的任务为 " + instruction);
				}
			}
			任务完成本地处理(instruction);
			// Picking outbound instructions are kept so they can be returned to stock later.
			if ("拣选出库".equals(instruction.getType())) {
				待回库指令.add(instruction);
			}
			if (反馈放货完成状态) {
				if (debug > 1)
					debug("转入待机时，反馈指令 " + instruction + " 放货动作完成");
				反馈作业指令放货动作完成(instruction, false);
			}
			try {
				if (debug > 1)
					debug("待机时，将 " + instruction + " 递交给 " + ssjFrom);
				lastPassedInstruction = instruction;
				ssjFrom.接收任务(instruction);
			} catch (Exception except) {
				error(except, "待机传递任务 " + instruction + " 时");
			}
		}
	}

	private void 任务完成本地处理(Instruction instruction) {
		// 当前指令本地执行完成
		instruction.step = 7;
		this.lastFinishedInstruction = instruction;
		execNext(instruction);
		// 入库转出库货位的出库指令不更新库存
		if (!analyzer.isOutward(instruction) || !is入库转出库货位(instruction.getFrom().getKwbh()))
			instLsnr.updateCellData(instruction);
		if (screenID != null)
			Screen.writeMessage(screenID, getInstructionInfo(instruction, true));
	}

	void 反馈作业指令放货动作完成(Instruction instruction, boolean inboundJob) {
		Instruction instStepFeedback = null;
		if (inboundJob) {
			instStepFeedback = new Instruction(instruction.getNo());
			StockCell from = instruction.getFrom();
			TransDevice transDevice = 找到对接输送设备(from);
			// The address is included only when there is no docking conveyor, or the conveyor
			// tracks pallet presence.
			if (transDevice == null || transDevice.应记录有无托盘) {
				instStepFeedback.setTo(from);
			}
			instStepFeedback.setType("入库");
		} else {
			if ("转库".equals(instruction.getType())) {
				if (analyzer.getDdjTo(instruction) == this) {
					if (analyzer.getDdjFrom(instruction) == this) {
						instStepFeedback = new Instruction(instruction.getNo());
						instStepFeedback.setType("转库");
						StockCell from = instruction.getFrom();
						TransDevice transDevice = 找到对接输送设备(from);
						if (transDevice == null || transDevice.应记录有无托盘) {
							instStepFeedback.setFrom(from);
						}
						StockCell to = instruction.getTo();
						transDevice = 找到对接输送设备(to);
						if (transDevice == null || transDevice.应记录有无托盘) {
							instStepFeedback.setTo(to);
						}
					} else {
						StockCell to = instruction.getTo();
						TransDevice transDevice = 找到对接输送设备(to);
						if (transDevice != null && !transDevice.应记录有无托盘) {
							return;
						}
						instStepFeedback = new Instruction(instruction.getNo());
						instStepFeedback.setType("入库");
						instStepFeedback.setTo(to);
					}
				} else {
					StockCell from = instruction.getFrom();
					TransDevice transDevice = 找到对接输送设备(from);
					if (transDevice != null && !transDevice.应记录有无托盘) {
						return;
					}
					instStepFeedback = new Instruction(instruction.getNo());
					instStepFeedback.setType("整盘出库");
					instStepFeedback.setFrom(from);
				}
			} else {
				// A job number of 0 or less reuses the instruction itself instead of a copy, and
				// then no fields are copied onto it.
				if (instruction.getJobNo() > 0)
					instStepFeedback = new Instruction(instruction.getNo());
				else
					instStepFeedback = instruction;
				StockCell from;
				if ((from = instruction.getFrom()) != null) {
					TransDevice transDevice = 找到对接输送设备(from);
					if (transDevice != null && !transDevice.应记录有无托盘) {
						return;
					}
					if (is入库转出库货位(from.getKwbh())) {
						return;
					}
					if (instStepFeedback != instruction) {
						instStepFeedback.setFrom(from);
					}
				} else {
					StockCell to = instruction.getTo();
					TransDevice transDevice = 找到对接输送设备(to);
					if (transDevice != null && !transDevice.应记录有无托盘) {
						return;
					}
					if (instStepFeedback != instruction)
						instStepFeedback.setTo(to);
				}
				if (instStepFeedback != instruction)
					instStepFeedback.setType(instruction.getType());
			}
		}
		// Carrier, producer, status and empty-pallet data are copied only onto a new copy.
		if (instStepFeedback != null && instStepFeedback != instruction) {
			instStepFeedback.emptySalvers = instruction.emptySalvers;
			instStepFeedback.setCarrier(instruction.getCarrier());
			instStepFeedback.setProducer(instruction.getProducer());
			instStepFeedback.setStatus(instruction.getStatus());
		}
	}

	/**
	 * 判断某一库位是否为入库转出库的库位
	 * 
	 * @param kwbh 库位编号
	 * @return 库位编号以某一配置的前缀开头时为true
	 */
	private boolean is入库转出库货位(String kwbh) {
		// A missing prefix map means no location is treated as an inbound-to-outbound location.
		if (this.入库转出库的库位 == null)
			return false;
		for (Map.Entry<String, String> entry : this.入库转出库的库位.entrySet()) {
			if (kwbh.startsWith(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 接着执行下一条指令，如果没有，则当前指令置空
	 */
	private synchronized void execNext(Instruction current) {
		// A stale caller must not advance the queue, so a mismatched instruction is ignored.
		if (current != this.currInst) {
			if (debug > 0)
				debug("出现错误，尝试执行下一条任务时，当前指令和请求参数传递的指令不同");
			return;
		}
		// Empty queue: the device becomes idle.
		if (instQueue.size() == 0) {
			currInst = null;
			return;
		}
		Instruction instruction = 从任务队列中取一条可执行的指令(false);
		if (instruction != null) {
			currInst = instruction;
			return;
		}
		// The queue holds instructions but none can run yet, so fetching is delegated.
		fetchNext(current);
	}

	List<String> 执行任务顺序 = null;
	private int testStep;
}
