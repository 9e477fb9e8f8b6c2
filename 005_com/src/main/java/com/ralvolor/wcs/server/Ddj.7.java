/*
 * Decides whether the stacker's current instruction can run now and, if it can, binds the devices
 * involved and dispatches it. The single synchronized method checks that the instruction is still
 * the current one, sorts it into outbound, transfer or inbound, and applies the pause bits. It
 * then checks the pick-up and drop-off conveyors, runs double-deep pre-processing, and finally
 * calls 确定执行任务. When the instruction is blocked on an automatic call, another runnable instruction
 * takes its place, the blocked one returns to the queue head, and the method recurses. If nothing
 * else can run, it may send a pick-preparation command instead.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.Map;

/**
 * 堆垛机设备：判定指令当前能否执行，绑定承接出库托盘的设备，下发或推迟作业。
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	/**
	 * 当前的暂停状态，标志位： 0x3 全部暂停 0x2 出库作业暂停 0x1 入库作业暂停
	 */
	private volatile byte pause = 0;

	/**
	 * 承接出库托盘的输送设备
	 */
	private volatile TransDevice 承接出库托盘设备;
	/**
	 * 入库托盘来自的输送设备
	 */
	private volatile TransDevice 入库托盘来自设备;

	/**
	 * Cleared whenever an outbound instruction passes all checks and reaches the binding step.
	 */
	private volatile Instruction autoBackRetrievalInstruction;
	/** 是否为双伸货叉堆垛机 */
	boolean 双伸货叉 = false;
	/** 放货前进行指令转换所用的入库转出库库位 */
	Map<String, String> 入库转出库的库位;
	/** 指令不能自动执行时的原因 */
	private volatile String 未自动执行原因;
	
	/** 最近执行过的取货准备任务 */
	private Instruction 最近执行的取货准备任务;

	/**
	 * Compared with System.currentTimeMillis(); for 5000 ms after this time, a different
	 * instruction that needs a pick-up waits, provided the recent pick-preparation instruction has
	 * left the queue and is not canceled.
	 */
	private long 最近取货准备完成时间;
	
	/**
	 * 尝试执行当前指令
	 * 
	 * @param curr 要执行的指令，须为当前指令
	 * @param 自动调用 是否为自动调用
	 * @return true: curr 已被执行或处理, false: 未执行
	 */
	private synchronized boolean 尝试执行任务(Instruction curr, boolean 自动调用) {
		// Identity comparison; a stale caller gets false, and neither the queue nor currInst is
		// touched.
		if (curr != currInst) {
			未自动执行原因 = new StringBuilder("出现严重错误：尝试执行的任务").append(curr).append("不是当前任务")
					.append(currInst).toString();
			return false;
		}
		if (Instruction.FULL_IN.equals(curr.getStatus())) {
			// An instruction already in FULL_IN status is only redirected and counts as handled.
			changeDestination(curr, null);
			return true;
		}
		boolean outward = analyzer.isOutward(curr);
		boolean transfer = !outward && analyzer.isTransfer(curr);
		// A transfer whose destination stacker is another machine is handled as outbound here, so
		// the outlet checks below apply to it.
		if (transfer && analyzer.getDdjTo(curr) != this) {
			// 转移作业的目的堆垛机不是本机时，对本机而言按出库作业处理
			outward = true;
			transfer = false;
		}
		// An empty stacker must pick up first, so the pick-up point is checked; a loaded one only
		// needs its drop-off point.
		boolean 取货任务 = device.isEmpty();
		boolean 当前指令可执行 = true;
		// This local shadows the field of the same name; the field is updated only when a device
		// is bound, for inbound work or before dispatch.
		TransDevice 承接出库托盘设备 = null;
		TransDevice 需要绑定出库任务的巷道设备 = null;
		TransDevice 需要绑定的出库任务的库口设备 = null;
		if (outward) {
			// Bit 0x2 blocks outbound work unless the producer is "火情"; with pause = 0x3, both
			// directions are blocked.
			if ((pause & 0x2) != 0 && !"火情".equals(curr.getProducer())) {
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";
				当前指令可执行 = false;
			}
			/* 出库作业，检测去处是否可以承接托盘 */
			if (当前指令可执行) {
				承接出库托盘设备 = analyzer.getSsjFrom(curr);
				if (!承接出库托盘设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), curr)) {
					未自动执行原因 = 承接出库托盘设备 + "不允许接收出库托盘";
					if (debug > 4) {
						debug(new StringBuilder("准备执行出库指令 ").append(curr).append(" 时，承接托盘的")
								.append(承接出库托盘设备).append("不允许接收出库托盘，执行请求被挂起").toString());
					}
					当前指令可执行 = false;
				} else if (取货任务) {
					TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(curr));
					if (取货点设备 != null && !取货点设备.检测是否允许取走托盘(curr)) {
						未自动执行原因 = 取货点设备 + " 未上报托盘可被叉取";
						当前指令可执行 = false;
					}
				}
			}
			if (当前指令可执行) {
				/* 判断接收出库托盘的设备是否准备就绪 */
				if (承接出库托盘设备 instanceof SsXt) {
					// A SsXt group is resolved to one concrete device, and the instruction's
					// entrance is rewritten to that device's ID.
					TransDevice 具体的承接出库托盘的设备 = ((SsXt) 承接出库托盘设备).获取任意一台可承接出库托盘的设备(this, curr);
					if (具体的承接出库托盘的设备 == null) {
						当前指令可执行 = false;
					} else {
						承接出库托盘设备 = 具体的承接出库托盘的设备;
						analyzer.changeEntrance(curr, 承接出库托盘设备.getID());
					}
				}
				if (当前指令可执行 && 取货任务 && !isCanceled(最近执行的取货准备任务) && curr != 最近执行的取货准备任务
						&& System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
					if (!instQueue.exists(最近执行的取货准备任务)) {
						未自动执行原因 = "等待入库托盘到位";
						return false;
					}
				}
				if (当前指令可执行) {
					// Locking the receiving device keeps outlet selection on it serialized between
					// stackers.
					synchronized (承接出库托盘设备) {
						需要绑定出库任务的巷道设备 = 承接出库托盘设备;
						if (承接出库托盘设备 instanceof Ssj) {
							TransDevice 最终要抵达的出库口设备;
							/*
							 * 指令未指定出库口，且承接设备服务多个出库区时，自行选择出库口
							 */
							if ((最终要抵达的出库口设备 = analyzer.getSsjTo(curr)) == null && ((Ssj) 承接出库托盘设备).服务多个出库区
									&& 承接出库托盘设备.getPrevious() instanceof Fpc) {
								/*
								 * 选一个可分配本指令出库区的出库口：已绑定本指令的优先，否则取离取货点最近的
								 */
								DeviceFacade[] linkedDevices = 承接出库托盘设备.linkedDevices;
								int 取货点所在列 = ((Ssj) 承接出库托盘设备).line;
								for (int i = 0; i < linkedDevices.length; i++) {
									Ssj 出库口输送机 = (Ssj) linkedDevices[i];
									String 可分配的自动出库区 = 出库口输送机.可分配的自动出库区;
									if (可分配的自动出库区 != null && 可分配的自动出库区.indexOf(curr.getProducer()) >= 0
											&& (Boolean.TRUE.equals(出库口输送机.请求入库)
													|| 出库口输送机.检测是否闲置(curr))) {
										if (!isCanceled(出库口输送机.堆垛机绑定出库口任务)
												&& analyzer.isOutward(出库口输送机.堆垛机绑定出库口任务)) {
											/*
											 * 此出库口输送机已绑定了出库任务，仅当绑定的是本指令时选用
											 */
											if (出库口输送机.堆垛机绑定出库口任务.getNo() == curr.getNo()) {
												最终要抵达的出库口设备 = 出库口输送机;
												break;
											}
										} else if (最终要抵达的出库口设备 == null || Math.abs(((Ssj) 最终要抵达的出库口设备).line - 取货点所在列) > Math
												.abs(出库口输送机.line - 取货点所在列)) {
											最终要抵达的出库口设备 = 出库口输送机;
										}
									}
								}
							}
							if (最终要抵达的出库口设备 != null) {
								需要绑定的出库任务的库口设备 = 最终要抵达的出库口设备;
							}
						}
					}
					autoBackRetrievalInstruction = null;
				}
			}
		} else {
			// Bit 0x1 holds inbound and transfer instructions with priority >= -1; lower
			// priorities still run.
			if ((pause & 0x1) != 0 && curr.priority >= -1) {
				未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
				当前指令可执行 = false;
			} else if (取货任务) {
				/* 入库作业，检测取货点是否允许取走托盘 */
				TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(curr));
				if (取货点设备 != null) {
					if (!取货点设备.检测是否允许取走托盘(curr)) {
						未自动执行原因 = 取货点设备 + " 未上报托盘可被叉取";
						当前指令可执行 = false;
					} else if (自动调用 && !取货点设备.is入库口设备() && 取货点设备.jobNo > 0 && 取货点设备.jobNo != curr.getJobNo()
							&& (!analyzer.isTransfer(curr) || analyzer.getDdjTo(curr) == this && analyzer.getDdjFrom(curr) != this)) {
						未自动执行原因 = 取货点设备 + "任务号和待执行指令任务号不同";
						device.setWarningMsg(未自动执行原因);
						if (debug > 0) {
							debug(取货点设备 + " 上托盘对应任务号 " + 取货点设备.jobNo + " 不同于本机当前指令 " + curr + " 的任务号 " + curr.getJobNo()
									+ "，等待人工再次执行");
						}
						当前指令可执行 = false;
					}
				}
				if (当前指令可执行) {
					Instruction 最近执行的取货准备任务 = this.最近执行的取货准备任务;
					if (!isCanceled(最近执行的取货准备任务) && curr != 最近执行的取货准备任务) {
						if (!instQueue.exists(最近执行的取货准备任务)) {
							if (System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
								未自动执行原因 = "等待入库托盘到位";
								return false;
							}
						}
					}
				}
			}
			if (当前指令可执行) {
				/* 同时检测卸货点是否准备就绪 */
				TransDevice 卸货点设备 = 找到对接输送设备(获取放货地址(curr));
				if (卸货点设备 != null) {
					if (!卸货点设备.检测是否可以承接出库托盘(false, curr)) {
						未自动执行原因 = 卸货点设备 + " 不允许承接托盘";
						当前指令可执行 = false;
					}
					if (当前指令可执行 && !取货任务 && 入库转出库的库位 != null && analyzer.isInward(curr)) {
						// 放货前按入库转出库的库位转换指令
						放货前指令转换(curr, 入库转出库的库位);
					}
				}
				if (当前指令可执行) {
					/* 记录入库托盘来自的设备 */
					TransDevice x = !transfer ? analyzer.getSsjTo(curr) : 找到对接输送设备(获取取货地址(curr));
					if (x != null || transfer) {
						入库托盘来自设备 = x;
					}
					this.承接出库托盘设备 = 卸货点设备;
				}
			}
		}
		if (当前指令可执行) {
			/* 双伸货叉取货前先进行预处理 */
			if (取货任务 && 双伸货叉 && curr.priority >= -1) {
				// The result has three states: null means no pre-processing, so dispatch
				// continues; TRUE is returned as handled; FALSE means no shallow slot was found.
				Boolean 进行了预处理 = 执行深货位取货任务前预处理(curr, outward, transfer);
				if (debug > 4) {
					debug("进行了预处理:" + 进行了预处理);
				}
				if (进行了预处理 != null) {
					if (Boolean.FALSE.equals(进行了预处理)) {
						int sizeBefore = instQueue.size();
						if (sizeBefore > 0) {
							Instruction prefer = 从任务队列中取一条可执行的指令(true);
							if (prefer != null) {
								/* 当前指令放回队首，之后仍需执行 */
								instQueue.insertBeforeFirst(curr);
								currInst = prefer;
								return 尝试执行任务(prefer, true);
							} else {
								device.setWarningMsg("找不到当前指令的可转入浅货位库位");
							}
						} else {
							device.setWarningMsg("找不到可转入浅货位，且无其他指令可执行");
						}
					}
					return 进行了预处理;
				}
			}
			if (当前指令可执行) {
				if (需要绑定出库任务的巷道设备 != null) {
					if (debug > 1) {
						debug(new StringBuilder("下发指令执行电报时，限定 ").append(需要绑定出库任务的巷道设备)
								.append(" 上同时出入库的作业指令 ").append(curr).toString());
					}
					// boundFor ties the conveyor to this instruction for the moment the execute
					// telegram is sent.
					需要绑定出库任务的巷道设备.boundFor = curr;
					this.承接出库托盘设备 = 需要绑定出库任务的巷道设备;
				}
				if (需要绑定的出库任务的库口设备 != null) {
					需要绑定的出库任务的库口设备.堆垛机绑定出库口任务 = curr;
				}
				确定执行任务(curr, 取货任务);
				return true;
			}
		} else {
			// Manual requests report failure directly and never swap in other instructions.
			if (!自动调用) {
				return false;//手动下发无法执行时，无需处理转浅货位情况
			}
		}
		/*
		 * 当前指令不可执行时，尝试改为执行队列中的其他指令
		 */
		int sizeBefore = instQueue.size();
		if (sizeBefore > 0) {
			Instruction prefer = 从任务队列中取一条可执行的指令(false);
			if (prefer != null) {
				/* 当前指令放回队首，之后仍需执行 */
				instQueue.insertBeforeFirst(curr);
				currInst = prefer;
				return 尝试执行任务(prefer, true);
			}
		}
		// A pick-preparation command goes out only when no store job is ready, the instruction is
		// unprepared (step 0), and the receiving device is neither SsXt nor Gdht.
		if (!hasReadyToExecuteStoreJob() && 承接出库托盘设备 != null && curr.step == 0 && !(承接出库托盘设备 instanceof SsXt)
				&& !(承接出库托盘设备 instanceof Gdht)) {
			// 没有待执行的入库作业时，先为出库指令下发“取货准备”命令
			Instruction latest = 承接出库托盘设备.lastPassedInstruction;
			if (isCanceled(latest) || !"拣选回库".equals(latest.getType()) && !"拣选出库".equals(latest.getType())) {
				// 承接设备最近通过的是拣选回库或拣选出库指令时，不下发取货准备
				StockCell from = curr.getFrom();
				Stacker d = device;
				// Sent only when the stacker is not already at the source cell's converted column
				// and layer.
				if (d.getColumn() != 转换后的列(from) || d.getLayer() != Integer.parseInt(from.getLayer())) {
					/* 下发取货准备命令 */
					sendSimpleCommand((byte) 0x36, curr);
					if (debug > 3) {
						debug("为出库指令 " + curr.getNo() + " 下发了取货准备请求");
					}
					最近执行的取货准备任务 = null;
					// Step 1 marks preparation as sent, so the step == 0 guard stops it from being
					// sent again.
					if (curr.step == 0) {
						curr.step = 1;// 标记已下发取货准备
					}
					return false;
				}
			}
		}
		return false;
	}
}
