package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.Map;

/**
 * AGV小车
 * <br>功能：在WCS中代表一台AGV小车，处理小车上报到WCS的各种电报
 *
 */
public class AgvCar extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	
	/**
	 * 是否暂停执行新的作业指令，二进制从右往左数:
	 * <br>第一位：0-可执行入库新作业，1-暂停入库新作业
	 * <br>第二位：0-可执行出库新作业，1-暂停出库新作业
	 */
	private volatile byte pause = 0;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private volatile TransDevice 承接出库托盘设备;
	private volatile TransDevice 入库托盘来自设备;
	private volatile Instruction autoBackRetrievalInstruction;
	private volatile int 提前传递到输送设备的任务号 = -1;
	boolean 双伸货叉 = false;
	/** 库位编号前缀 -> 转出库时使用的出库口 */
	Map<String, String> 入库转出库的库位;
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;

	/**
	 * 设备上报取货任务完成
	 */
	private synchronized void 设备上报取货任务完成() {
		Agv d = device;
		int jobNo = this.jobNo;
		if (!d.isEmpty()) {
			// Job number 0 means the device reported none, so nothing happens.
			if (jobNo == 0) { //设备未上报任务号
				return;
			}
			Instruction current = currInst;
			if (isCanceled(current)) {
				d.setWarningMsg("指令丢失");
				dso.emitError(d.getID(), "取货完成后，当前指令丢失。设备上报的任务号 " + jobNo);
				return;
			}
			if (current.getJobNo() == jobNo) { //当前指令就是正在执行的指令
				if (d.getErrorMsg() == null) { //设备无错误时才继续放货
					尝试放货(current);
				}
			} else { //任务已经被挂起，当前正在执行一个其他任务
				Instruction boundFor = fetchInstruction(jobNo); //获取设备正在执行的指令
				if (boundFor != null) {
					StockCell addr;
					TransDevice conveyor;
					//当前正在执行的是一个火情探测指令，且取出的托盘无需放到对接设备上
					if (current.priority < -1 && boundFor.priority >= -1
							&& (conveyor = 找到对接输送设备(addr = 获取取货地址(boundFor))) == null) {
						//将取出来的正常货物直接放回取出库位
						最近执行任务的放货地址 = addr;
						当前放货任务的卸货设备 = conveyor;
						int matchJobNo = boundFor.getJobNo();
						autoBackRetrievalInstruction = boundFor;
						writeMessageWithOpc(addr, (byte)50, matchJobNo);
						boundFor.step = 3;
						if (debug > 0) {
							debug("取货完成时，因为有火情探测任务 " + current + "，将正常指令 " + boundFor + " 托盘放回取出库位 ");
						}
					} else if (d.getErrorMsg() == null && !"火情探测".equals(boundFor.getType())) { //当前指令是一个可以继续执行的正常指令
						尝试放货(boundFor);
					}
				} else { //设备上报的当前任务未找到
					d.setWarningMsg("任务号不匹配");
					dso.emitError(d.getID(), "取货完成后，当前作业指令 " + current + " 的任务号 " + current.getJobNo() + 
						" 不同于设备上报的任务号 " + jobNo);
				}
			}
		} else {
			d.setWarningMsg("取货完成后上面无货");
			dso.emitError(d.getID(), "上报取货完成信号后，载货台上无托盘！当前指令为 " + currInst);
		}
	}
	
	/**
	 * Agv上报取货完成后，如果要连续放货时的放货工步
	 */
	private void 尝试放货(Instruction boundFor) {
		if (debug > 2) {
			debug("收到取货完成电报后，立即发送指令 " + boundFor + " 的放货电报");
		}
		StockCell addr = 获取放货地址(boundFor);
		TransDevice conveyor = 找到对接输送设备(addr);
		if (conveyor != null) { //要放到对接设备上去
			// A busy conveyor leaves the instruction at its current step with a recorded reason.
			if (!conveyor.检测是否闲置(boundFor)) {
				未自动执行原因 = conveyor + "不处于闲置状态";
				return;
			}
		}
		if (入库转出库的库位 != null && analyzer.isInward(boundFor)) {
			放货前指令转换(boundFor, 入库转出库的库位);
		}
		TransDevice from = 当前取货任务的取货设备;
		sendSimpleCommand((byte)50, boundFor);
		boundFor.step = 3;
	}
	
	/**
	 * 放货前指令转换：目标库位匹配到转出库的库位前缀时，将入库指令改为从该库位整盘出库
	 */
	private void 放货前指令转换(Instruction boundFor, Map<String, String> 入库转出库的库位) {
		// The first matching prefix wins, so overlapping prefixes depend on map iteration order.
		synchronized (boundFor) {
			StockCell addr = boundFor.getTo();
			if (addr != null) {
				String kwbh = addr.getKwbh();
				for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {
					if (kwbh.startsWith(entry.getKey())) {
						String parameter = entry.getValue();
						boundFor.setType("整盘出库");
						boundFor.setFrom(addr);
						boundFor.setTo(null);
						analyzer.changeEntrance(boundFor, parameter);
						break;
					}
				}
			}
		}
	}

	/**
	 * Agv上报放货完成
	 */
	private synchronized void 设备上报放货完成() {
		int jobNo = this.jobNo;
		if (device.isEmpty()) {
			Instruction current = currInst;
			if (提前传递到输送设备的任务号 == jobNo) { //任务号已提前传递到输送设备
				DeviceFacade srtel = 承接出库托盘设备;
				Instruction inst = srtel != null ? srtel.getCurrentInst() : null;
				// The conveyor's instruction is used only when its job number matches; otherwise
				// null is sent.
				inst = inst != null && inst.getJobNo() == jobNo ? inst : null;
				sendSimpleCommand((byte)59, inst);
			} else if (isCanceled(current)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "放货完成后，当前指令丢失。设备上报的任务号 " + jobNo);
			} else if (current.getJobNo() == jobNo) { //当前指令就是正在执行的指令
				sendSimpleCommand((byte)59, current);
				current.step = 6;
			} else { //任务已经被挂起，当前正在执行一个其他任务
				Instruction boundFor = fetchInstruction(jobNo); //获取设备正在执行的指令
				if (boundFor != null) {
					sendSimpleCommand((byte)59, boundFor);
					boundFor.step = 6;
				} else { //设备上报的当前任务未找到
					device.setWarningMsg("任务号不匹配");
					dso.emitError(device.getID(), "放货完成后，当前作业指令 " + current + 
						" 的任务号 " + current.getJobNo() + " 不同于设备上报的任务号 " + jobNo);
				}
			}
		} else {
			device.setWarningMsg("放货完成后上面有货");
			dso.emitError(device.getID(), "上报放货完成信号后，载货台上有托盘！当前指令为 " + currInst);
		}
	}
	
	@Override
	public boolean isOnline() {
		return device.isOnline();
	}
	
	/**
	 * 当前任务空闲时，尝试执行一条自动指令
	 * @param boundFor ，可以被执行的指令
	 * @param allowQueue ，如果这条指令不能执行，是否允许从队列中获取其他指令试一试看能否执行
	 */
	private synchronized boolean 尝试执行任务(Instruction boundFor, boolean allowQueue) {
		// Only the current instruction may be executed.
		if (boundFor != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务" + boundFor + "不是当前任务" + currInst;
			return false;
		}
		// An inbound instruction without a storage cell only gets a destination change and counts
		// as handled.
		if (Instruction.FULL_IN.equals(boundFor.getStatus())) { //没有库位的入库指令
			changeDestination(boundFor, null);
			return true;
		}
		
		boolean outward = analyzer.isOutward(boundFor);
		boolean hasbtp = false;
		if (!outward) {
			hasbtp = analyzer.isTransfer(boundFor);
		}
		boolean empty = device.isEmpty(); //Agv上是否无货
		TransDevice srtel = null;
		boolean ok = true;
		if (outward) { //出库作业指令
			// Bit value 2 pauses outbound work and bit value 1 pauses inbound work, so pause = 3
			// blocks both.
			if ((pause & 2) != 0) { //不能执行出库作业指令
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";
				ok = false;
			}
			if (ok) {
				srtel = analyzer.getSsjFrom(boundFor);
				boolean hasNormal = hasReadyToExecuteStoreJob();
				if (!srtel.检测是否可以承接出库托盘(hasNormal, boundFor)) {
					未自动执行原因 = srtel + "不允许接收出库托盘";
					if (debug > 4) {
						debug("准备执行出库指令 " + boundFor + " 时，承接托盘的" + srtel + "不允许接收出库托盘，执行请求被挂起");
					} 
					ok = false;
				} else if (empty) { //Agv上没货
					StockCell addr = 获取取货地址(boundFor);
					TransDevice conveyor = 找到对接输送设备(addr);
					if (conveyor != null && !conveyor.检测是否允许取走托盘(boundFor)) {
						未自动执行原因 = conveyor + " 未上报托盘可被叉取";
						ok = false;
					}
				}
			}
			if (ok) {
				// The conveyor line picks the actual receiving device, and the entrance is changed
				// to it.
				if (srtel instanceof SsXt) { //由输送线选择一台可承接出库托盘的设备
					TransDevice other = ((SsXt) srtel).获取任意一台可承接出库托盘的设备(this, boundFor);
					if (other == null) {
						未自动执行原因 = "未找到承接出库托盘设备";
						ok = false;
					} else {
						srtel = other;
						analyzer.changeEntrance(boundFor, srtel.getID());
					}
				}
				if (ok && empty) {
					Instruction step1 = 最近执行的取货准备任务;
					// Refuse while a different, still valid pick-preparation instruction finished
					// less than 5000 ms ago and is no longer queued. For example, preparation done
					// at t, retry at t+3000 is refused and retry at t+5000 proceeds. This returns
					// directly and skips the queue fallback.
					if (!isCanceled(step1) && boundFor != step1 && 
							!instQueue.exists(step1) && 
							System.currentTimeMillis() - 最近取货准备完成时间 < 5000) { //取货准备完成不足5秒
						未自动执行原因 = "等待入库托盘到位";
						return false;
					}
				}
				if (ok) {
					// Bind under the device's lock so concurrent cars see a consistent binding.
					synchronized (srtel) {
						if (debug > 6) {
							debug("下发指令执行电报时，限定 " + srtel + " 上同时出入库的作业指令 " + boundFor);
						}
						srtel.boundFor = boundFor; //绑定指令
						承接出库托盘设备 = srtel;
						入库托盘来自设备 = null;
					}
					autoBackRetrievalInstruction = null;
				}
			}
		} else if (!"火情探测".equals(boundFor.getType())) { //入库作业指令、移库作业指令，紧急火情探测指令除外
			// Instructions with priority below -1 ignore the inbound pause.
			if ((pause & 1) != 0 && boundFor.priority >= -1) {
				未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
				ok = false;
			} else if (empty) { //Agv上没货
				StockCell addr = 获取取货地址(boundFor);
				TransDevice conveyor = 找到对接输送设备(addr);
				if (conveyor != null) {
					if (!conveyor.检测是否允许取走托盘(boundFor)) {
						未自动执行原因 = conveyor + " 未上报托盘可被叉取";
						ok = false;
					} else if (conveyor.安装有托盘扫码器) {
						if (conveyor.palletNo == null) {
							if (boundFor.getCarrier() != null) {
								未自动执行原因 = conveyor + " 未扫描到托盘号";
								ok = false;
							}
						} else if (!conveyor.palletNo.equals(boundFor.getCarrier())) {
							未自动执行原因 = conveyor + "托盘号和指令记录的托盘号不同";
							ok = false;
						}
					}
				}
				if (ok && 入库转出库的库位 != null && analyzer.isInward(boundFor)) { //检测转出库后的承接设备
					StockCell to = boundFor.getTo();
					String ykwbh = to.getKwbh();
					for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {
						if (ykwbh.startsWith(entry.getKey())) {
							String parameter = entry.getValue();
							// Check on a clone so the real instruction is only rewritten to
							// whole-pallet outbound when it is put down, not while merely testing
							// the receiving device.
							Instruction intwod = (Instruction)boundFor.clone();
							intwod.setProducer(parameter);
							intwod.setType("整盘出库");
							intwod.setFrom(to);
							intwod.setTo(null);
							srtel = analyzer.getSsjFrom(intwod);
							if (!srtel.检测是否可以承接出库托盘(false, intwod)) {
								未自动执行原因 = srtel + "不允许接收入库托盘";
								ok = false;
							}
							break;
						}
					}
				}
			}
			if (ok) {
				// Convert now only when the Agv already carries the pallet. When it is empty, 尝试放货
				// converts after the pick.
				if (!empty && 入库转出库的库位 != null && analyzer.isInward(boundFor)) { //放货前指令转换
					放货前指令转换(boundFor, 入库转出库的库位);
				} 
				TransDevice conui = 找到对接输送设备(获取放货地址(boundFor));
				if (conui != null) {
					if (!conui.检测是否可以承接出库托盘(false, boundFor)) {
						未自动执行原因 = conui + " 不允许承接入库托盘";
						ok = false;
					}
					承接出库托盘设备 = conui;
				} else {
					承接出库托盘设备 = null;
				}
			}
			if (ok) {
				Instruction step1 = 最近执行的取货准备任务;
				// Same 5000 ms wait as on the outbound path: a recent, different pick preparation
				// blocks this instruction and the queue is not tried.
				if (!isCanceled(step1) && boundFor != step1 && 
						!instQueue.exists(step1) && 
						System.currentTimeMillis() - 最近取货准备完成时间 < 5000) { //取货准备完成不足5秒
					未自动执行原因 = "等待入库托盘到位";
					return false;
				}
				入库托盘来自设备 = hasbtp ? 找到对接输送设备(获取取货地址(boundFor)) : analyzer.getSsjTo(boundFor);
				if (srtel != null) {
					if (debug > 2) {
						debug("下发指令执行电报时，限定 " + srtel + " 上同时出入库的作业指令 " + boundFor);
					}
					srtel.boundFor = boundFor; //绑定指令
				}
			}
		}
		if (ok) {
			// The double-deep pre-step only runs when empty and not urgent. A non-null result is
			// returned as the outcome; null continues normal execution.
			if (empty && 双伸货叉 && boundFor.priority >= -1) {
				Boolean yix = 执行深货位取货任务前预处理(boundFor, outward, hasbtp);
				if (debug > 4) {
					debug("进行了预处理:" + yix);
				}
				if (yix != null) {
					return yix;
				}
			}
			确定执行任务(boundFor, empty);
			return true;
		}
		// A loaded Agv must finish its own pallet, so other queued instructions are never tried.
		if (!allowQueue) {
			return false;
		}
		if (!empty) { //等待循环重试
			return false;
		}
		if (instQueue.size() > 0) { //挑选指令执行
			Instruction next = 从任务队列中取一条可执行的指令(false);
			if (next != null) { //队列中另一条指令可执行
				// Put the blocked instruction back at the queue front and make the chosen one
				// current before retrying it.
				instQueue.insertBeforeFirst(boundFor);
				currInst = next;
				return 尝试执行任务(next, true);
			} else if (debug > 5) {
				debug("尝试执行指令 " + boundFor + " 不能自动执行时，从队列中也未找到能执行的其他指令");
			}
		}
		// Only an instruction that has not started gets a pick-preparation telegram, and only if
		// the Agv is not already at its from column and layer.
		if (boundFor.step == 0) {
			if (srtel != null && !hasReadyToExecuteStoreJob() && !(srtel instanceof SsXt)) {
				//承接设备上一条指令为拣选回库或拣选出库时，不下发取货准备电报
				Instruction s = srtel.lastPassedInstruction;
				if (!isCanceled(s) && ("拣选回库".equals(s.getType()) || "拣选出库".equals(s.getType()))) {
					return false;
				}
            }
			StockCell addr = boundFor.getFrom();
			if (addr != null) {
				// Integer.parseInt throws NumberFormatException if the layer is not numeric.
				if (device.getColumn() != 转换后的列(addr) || device.getLayer() != Integer.parseInt(addr.getLayer())) { 
					//不在指令起始地址，先下发取货准备电报
					sendSimpleCommand((byte)54, boundFor);
					if (debug > 1) {
						debug("为指令 " + boundFor.getNo() + " 下发了取货准备请求");
					}
					最近执行的取货准备任务 = null;
					if (boundFor.step == 0) {
						boundFor.step = 1;
					}
					return true;
				}
			}
		}
		return false;
	}
	
}
