package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.Map;

public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	/**
	 * Bit value 2 holds outward instructions; bit value 1 holds the others unless their priority
	 * is below -1.
	 */
	private volatile byte pause = 0;

	private volatile StockCell 最近执行任务的放货地址;

	private volatile TransDevice 当前取货任务的取货设备;

	private volatile TransDevice 当前放货任务的卸货设备;

	private volatile TransDevice 承接出库托盘设备;

	private volatile TransDevice 入库托盘来自设备;

	/**
	 * 火情探测任务插队时，被放回其取货库位的正常指令
	 */
	private volatile Instruction autoBackRetrievalInstruction;

	/**
	 * -1 means no job was handed to a conveyor ahead of time; it is compared with the job number
	 * reported on put completion.
	 */
	private volatile int 提前传递到输送设备的任务号 = -1;

	boolean 双伸货叉 = false;

	Map<String, String> 入库转出库的库位;

	private Instruction 最近执行的取货准备任务;

	private long 最近取货准备完成时间;

	/**
	 * The job number 0 is ignored; a report with an empty carrier is an error.
	 */
	private synchronized void 设备上报取货任务完成() {
		final Agv device = this.device;

		int jobNo = this.jobNo;
		if (!device.isEmpty()) {

			if (jobNo == 0)
				return;
			final Instruction currInst = this.currInst;

			if (isCanceled(currInst)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "取货完成后，当前指令丢失。设备上报的任务号 " + jobNo);

			} else {
				if (currInst.getJobNo() == jobNo) {

					if (device.getErrorMsg() == null) {
						尝试放货(currInst);
					}
				} else {
					Instruction impl = fetchInstruction(jobNo);

					if (impl != null) {
						//火情探测任务插队时，把正常指令的托盘放回其取货库位
						if (currInst.priority < -1 && impl.priority >= -1) {
							StockCell 放货地址 = 获取取货地址(impl);
							TransDevice 卸货设备 = 找到对接输送设备(放货地址);
							if (卸货设备 == null) {
								this.最近执行任务的放货地址 = 放货地址;
								this.当前放货任务的卸货设备 = 卸货设备;
								int jobNo1 = impl.getJobNo();
								autoBackRetrievalInstruction = impl;
								writeMessageWithOpc(放货地址, (byte) 50, jobNo1);
								impl.step = 3;
								if (debug > 0)
									debug("取货完成时，因为有火情探测任务 " + currInst + "，将正常指令 " + impl + " 托盘放回取出库位 ");
								return;
							}
						}

						// A fire-detection instruction never gets a put telegram here, and any
						// recorded error also blocks the put.
						if (device.getErrorMsg() == null && !"火情探测".equals(impl.getType())) {
							//只有在没有其他异常，且不是火情探测的指令时，才进行放货的操作
							尝试放货(impl);
						}

					} else {
						device.setWarningMsg("任务号不匹配");

						dso.emitError(device.getID(), "取货完成后，当前作业指令 " + currInst + " 的任务号 " + currInst.getJobNo() + " 不同于设备上报的任务号 "
								+ jobNo);
					}
				}
			}

		} else {
			device.setWarningMsg("取货完成后上面无货");
			dso.emitError(device.getID(), "上报取货完成信号后，载货台上无托盘！当前指令为 " + currInst);
		}
	}

	/**
	 * Nothing is sent while the unload device is busy; the reason is kept instead. Any
	 * inward-to-outward conversion is done before the put telegram (50), then step becomes 3.
	 */
	private void 尝试放货(Instruction impl) {

		if (debug > 2)
			debug("收到取货完成电报后，立即发送指令 " + impl + " 的放货电报");

		TransDevice 卸货设备 = 找到对接输送设备(获取放货地址(impl));

		if (卸货设备 != null && !卸货设备.检测是否闲置(impl)) {
			未自动执行原因 = 卸货设备 + "不处于闲置状态";
			return;
		}

		if (入库转出库的库位 != null && analyzer.isInward(impl)) {
			放货前指令转换(impl, 入库转出库的库位);
		}

		TransDevice device1 = 当前取货任务的取货设备;

		sendSimpleCommand((byte) 50, impl);

		impl.step = 3;
	}

	/**
	 * Locks impl so type, from and to change together. The old destination becomes the source, and
	 * the first matching prefix in map iteration order wins.
	 */
	private void 放货前指令转换(Instruction impl, Map<String, String> 入库转出库的库位) {

		synchronized (impl) {
			StockCell to = impl.getTo();
			if (to != null) {
				String kwbh = to.getKwbh();

				for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {

					if (kwbh.startsWith(entry.getKey())) {
						String newDest = entry.getValue();

						impl.setType("整盘出库");
						impl.setFrom(to);
						impl.setTo(null);
						analyzer.changeEntrance(impl, newDest);
						break;
					}
				}
			}
		}
	}

	/**
	 * Order matters: a loaded carrier is an error first, then a handed-ahead job, then the current
	 * instruction, then a lookup by job number.
	 */
	private synchronized void 设备上报放货完成() {
		int jobNo = this.jobNo;
		if (!device.isEmpty()) {
			device.setWarningMsg("放货完成后上面有货");
			dso.emitError(device.getID(), "上报放货完成信号后，载货台上有托盘！当前指令为 " + currInst);

		} else if (提前传递到输送设备的任务号 == jobNo) {
			Instruction currentInstructionOnFront = null;

			DeviceFacade<?> 承接入库托盘设备 = this.承接出库托盘设备;

			if (承接入库托盘设备 != null)
				currentInstructionOnFront = 承接入库托盘设备.getCurrentInst();

			// The front device's instruction is passed only when its job number matches; otherwise
			// 59 goes without one.
			if (currentInstructionOnFront != null && currentInstructionOnFront.getJobNo() == jobNo) {
				sendSimpleCommand((byte) 59, currentInstructionOnFront);// 本站放货完成信号
			} else {
				sendSimpleCommand((byte) 59, null);// 本站放货完成信号
			}

		} else {
			Instruction currInst = this.currInst;

			if (isCanceled(currInst)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "放货完成后，当前指令丢失。设备上报的任务号 " + jobNo);

			} else {
				if (currInst.getJobNo() == jobNo) {

					sendSimpleCommand((byte) 59, currInst);// 本站放货完成信号

					currInst.step = 6;

				} else {
					Instruction impl = fetchInstruction(jobNo);
					if (impl != null) {
						sendSimpleCommand((byte) 59, impl);// 本站放货完成信号

						impl.step = 6;

					} else {
						device.setWarningMsg("任务号不匹配");

						dso.emitError(device.getID(), "放货完成后，当前作业指令 " + currInst + " 的任务号 " + currInst.getJobNo() + " 不同于设备上报的任务号 "
								+ jobNo);
					}
				}
			}
		}
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	/**
	 * Requires impl to be currInst. False means suspended, with the reason left in 未自动执行原因.
	 */
	private synchronized boolean 尝试执行任务(Instruction impl, boolean actionTriggered) {
		if (impl != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务" + impl + "不是当前任务" + currInst;
			return false;
		}
		if (Instruction.FULL_IN.equals(impl.getStatus())) {
			changeDestination(impl, null);
			return true;
		}

		boolean 满足记录要求 = true;

		boolean outward = analyzer.isOutward(impl);

		boolean 中转 = !outward && analyzer.isTransfer(impl);

		boolean 自己为空 = device.isEmpty();

		TransDevice 承接出库托盘设备 = null;

		TransDevice 卸货设备;

		if (outward) {
			if ((pause & 2) != 0) {
				满足记录要求 = false;
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";

			}

			if (满足记录要求) {
				承接出库托盘设备 = analyzer.getSsjFrom(impl);

				if (!承接出库托盘设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), impl)) {
					满足记录要求 = false;
					未自动执行原因 = 承接出库托盘设备 + "不允许接收出库托盘";

					if (debug > 4) {
						debug("准备执行出库指令 " + impl + " 时，承接托盘的" + 承接出库托盘设备 + "不允许接收出库托盘，执行请求被挂起");
					}

				} else if (自己为空) {
					卸货设备 = 找到对接输送设备(获取取货地址(impl));
					if (卸货设备 != null) {
						if (!卸货设备.检测是否允许取走托盘(impl)) {
							满足记录要求 = false;
							未自动执行原因 = 卸货设备 + " 未上报托盘可被叉取";
						}
					}
				}
			}

			if (满足记录要求) {
				//若承接出库托盘设备为SsXt,改由它决定实际承接的设备
				if (承接出库托盘设备 instanceof SsXt) {
					TransDevice 任意可接托盘设备 = ((SsXt) 承接出库托盘设备).获取任意一台可承接出库托盘的设备(this, impl);
					if (任意可接托盘设备 == null) {
						满足记录要求 = false;
						未自动执行原因 = "未找到承接出库托盘设备";
					} else {
						承接出库托盘设备 = 任意可接托盘设备;
						analyzer.changeEntrance(impl, 承接出库托盘设备.getID());
					}
				}
				if (满足记录要求 && 自己为空) {
					Instruction lastExecutedGetInst = 最近执行的取货准备任务;
					// If a different pick-prepare instruction finished under 5000 ms ago and has
					// left the queue uncanceled, wait for its pallet. Example: finished at t, now
					// t+3000 gives false; from t+5000 on it proceeds. This returns early, so the
					// queue fallback below is skipped.
					if (!isCanceled(lastExecutedGetInst) && impl != lastExecutedGetInst
							&& !instQueue.exists(lastExecutedGetInst)
							&& System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
						满足记录要求 = false;
						未自动执行原因 = "等待入库托盘到位";
						return false;
					}
				}

			}

			if (满足记录要求) {
				synchronized (承接出库托盘设备) {
					if (debug > 6)
						debug("下发指令执行电报时，限定 " + 承接出库托盘设备 + " 上同时出入库的作业指令 " + impl);
					承接出库托盘设备.boundFor = impl;
					this.承接出库托盘设备 = 承接出库托盘设备;
					入库托盘来自设备 = null;
				}
				autoBackRetrievalInstruction = null;
			}

		} else if (!"火情探测".equals(impl.getType())) {

			if ((pause & 1) != 0 && impl.priority >= -1) {
				满足记录要求 = false;
				未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
			}
			if (满足记录要求) {

				if (自己为空) {
					卸货设备 = 找到对接输送设备(获取取货地址(impl));
					if (卸货设备 != null) {
						if (!卸货设备.检测是否允许取走托盘(impl)) {
							满足记录要求 = false;
							未自动执行原因 = 卸货设备 + " 未上报托盘可被叉取";

						} else if (卸货设备.安装有托盘扫码器) {
							if (卸货设备.palletNo == null) {
								if (impl.getCarrier() != null) {
									满足记录要求 = false;
									未自动执行原因 = 卸货设备 + " 未扫描到托盘号";
								}
							} else if (!卸货设备.palletNo.equals(impl.getCarrier())) {
								满足记录要求 = false;
								未自动执行原因 = 卸货设备 + "托盘号和指令记录的托盘号不同";
							}
						}
					}

					//入库转出库时，按转换后的出库指令检查承接设备
					if (满足记录要求 && 入库转出库的库位 != null && analyzer.isInward(impl)) {
						StockCell to = impl.getTo();
						String kwbh = to.getKwbh();

						for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {

							if (kwbh.startsWith(entry.getKey())) {
								String newDest = entry.getValue();
								// Check against a converted clone so impl stays inward until the
								// put. The real conversion happens in 尝试放货, or at 347 when the
								// carrier is already loaded.
								Instruction clone = (Instruction) impl.clone();
								clone.setProducer(newDest);
								clone.setType("整盘出库");
								clone.setFrom(to);
								clone.setTo(null);
								承接出库托盘设备 = analyzer.getSsjFrom(clone);
								if (!承接出库托盘设备.检测是否可以承接出库托盘(false, clone)) {
									满足记录要求 = false;
									未自动执行原因 = 承接出库托盘设备 + "不允许接收入库托盘";
								}

								break;
							}
						}
					}
				}
			}
			if (满足记录要求) {
				if (!自己为空 && 入库转出库的库位 != null && analyzer.isInward(impl)) {
					放货前指令转换(impl, 入库转出库的库位);
				}

				卸货设备 = 找到对接输送设备(获取放货地址(impl));
				if (卸货设备 != null) {
					if (!卸货设备.检测是否可以承接出库托盘(false, impl)) {
						满足记录要求 = false;
						未自动执行原因 = 卸货设备 + " 不允许承接入库托盘";

					}
					this.承接出库托盘设备 = 卸货设备;
				} else {
					this.承接出库托盘设备 = null;
				}
			}
			if (满足记录要求) {
				Instruction lastExecutedGetInst = 最近执行的取货准备任务;
				if (!isCanceled(lastExecutedGetInst) && impl != lastExecutedGetInst
						&& !instQueue.exists(lastExecutedGetInst)
						&& System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
					满足记录要求 = false;
					未自动执行原因 = "等待入库托盘到位";

					return false;
				}

				入库托盘来自设备 = 中转 ? 找到对接输送设备(获取取货地址(impl)) : analyzer.getSsjTo(impl);

				if (承接出库托盘设备 != null) {
					if (debug > 2)
						debug("下发指令执行电报时，限定 " + 承接出库托盘设备 + " 上同时出入库的作业指令 " + impl);
					承接出库托盘设备.boundFor = impl;
				}

			}
		}
		if (满足记录要求) {
			//双伸货叉且载货台为空时先做深货位预处理，结果不为null则直接返回该结果
			if (自己为空 && 双伸货叉 && impl.priority >= -1) {
				Boolean tryRet = 执行深货位取货任务前预处理(impl, outward, 中转);
				if (debug > 4)
					debug("进行了预处理:" + tryRet);
				if (tryRet != null) {
					return tryRet;
				}
			}

			确定执行任务(impl, 自己为空);

			return true;

		} else {
			if (!actionTriggered)
				return false;

			if (!自己为空)
				return false;

			// Fallback only when triggered by an action and the carrier is empty. impl goes back
			// to the queue head and another instruction becomes current, tried recursively.
			if (instQueue.size() > 0) {
				Instruction anotherImpl = 从任务队列中取一条可执行的指令(false);
				if (anotherImpl != null) {
					instQueue.insertBeforeFirst(impl);
					this.currInst = anotherImpl;
					return 尝试执行任务(anotherImpl, true);

				} else if (debug > 5) {
					debug("尝试执行指令 " + impl + " 不能自动执行时，从队列中也未找到能执行的其他指令");
				}
			}
			// Only an untouched instruction (step 0) gets a pick-prepare telegram (54), and only
			// when the carrier is off the source column or layer. It then moves to step 1 and
			// counts as executed.
			if (impl.step == 0) {

				if (承接出库托盘设备 != null && !hasReadyToExecuteStoreJob() && !(承接出库托盘设备 instanceof SsXt)) {
					Instruction lastImpl = 承接出库托盘设备.lastPassedInstruction;
					if (!isCanceled(lastImpl)) {
						if ("拣选回库".equals(lastImpl.getType()) || "拣选出库".equals(lastImpl.getType())) {
							return false;
						}
					}
				}

				StockCell source = impl.getFrom();

				if (source != null) {
					//车不在取货位所在的列层时，先下发取货准备请求
					final Agv device = this.device;

					// The layer is parsed from text, so a non-numeric layer throws
					// NumberFormatException.
					if (device.getColumn() != 转换后的列(source) || device.getLayer() != Integer.parseInt(source.getLayer())) {
						sendSimpleCommand((byte) 54, impl);

						if (debug > 1)
							debug("为指令 " + impl.getNo() + " 下发了取货准备请求");

						最近执行的取货准备任务 = null;
						if (impl.step == 0)
							impl.step = 1;

						return true;
					}
				}
			}

			return false;
		}

	}

}
