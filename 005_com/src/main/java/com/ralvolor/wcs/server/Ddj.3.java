/*
 * Decodes the status telegrams a stacker crane sends over a port link and turns them into device
 * state, alarms and job progress. handleMessage treats a null buffer as loss of the link.
 * Otherwise it parses the fields in a fixed order, notes job-number changes and drops the pending
 * resend. When the crane is online it builds the alarm text, then reports an empty-out or full-in
 * fault, or passes to 无报警下的关键信号处理. That method reacts to the new status compared with the previous
 * one and takes over the pallet from the inbound feeding device. While the fork retracts, it hands
 * outbound instructions to the receiving conveyor.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

/** 堆垛机设备处理程序
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	/**
	 * Alarm texts, looked up by getError with errorCode minus '0'.
	 */
	private static final String[] ERROR;

	/**
	 * Milliseconds at which the status last went to 48 from 51 or 53.
	 */
	volatile long 最近转入待机时间;

	/**
	 * Milliseconds of the last status change; stays 0 until the first change.
	 */
	private long 最近状态改变时间 = 0;

	/** 绑定的设备 */
	private volatile TransDevice 当前取货任务的取货设备, 当前放货任务的卸货设备, 承接出库托盘设备;
	
	/** 入库取货点设备 */
	private volatile TransDevice 入库托盘来自设备;

	/**
	 * Every received telegram deletes 最近下发给PLC的电报 from this resender.
	 */
	private ResendThread resendSupport;

	/** 与设备的通讯是否连通 */
	private volatile Boolean linked;

	/** 是否允许在缩叉到换速开关位置时就立刻传递出库任务，默认不允许 */
	boolean 允许缩叉到换速点时就传递出库任务 = false;

	/** 提前传递到输送设备的任务号 */
	private volatile int 提前传递到输送设备的任务号 = -1;

	/** 等待回库的指令。缩叉时就传递给输送设备的拣选出库指令 */
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();

	/** 最近一次上报的报警信息 */
	private volatile String lastErrMsg;
	
	/** 处理堆垛机上报的状态电报 */
	@Override
	public void handleMessage(PortComm source, byte[] buf, int start, int len) {
		// Only the first null buffer after a live or unknown link raises the alarm and sets the
		// crane offline; later nulls just return.
		if (buf == null) { // 通讯断开
			if (linked == null || linked) {
				linked = Boolean.FALSE;
				String last = device.getErrorMsg();
				String nw = "通讯断开";
				if (last != nw) {
					device.setErrorMsg(nw);
					dso.emitError(getID(), nw);
				}
				device.setOnline(false);
			}
			return;
		}
		// The message is cleared only when the link comes back after a loss; on the very first
		// telegram linked is null, so the message is kept.
		if (linked == Boolean.FALSE) {
			device.setErrorMsg(null);
		}
		linked = Boolean.TRUE;
		if (debug > 6) {
			debug("收到电报：" + toString(buf, start, start + len));
		}

		checkMessage(buf, start, len);

		Stacker v = device;
		// Skips the first byte; the fields then follow in fixed order, ending with an optional
		// 12-byte pallet number.
		start++;
		short version = read(buf, start++);
		// The raw mode byte is moved into the high byte, so 0x33 becomes 0x3300; the crane counts
		// as online only when that byte is '3'.
		v.setMode((short) ((int) read(buf, start++) << 8 & 0xff00));
		boolean lastOnline = v.isOnline();
		v.setOnline(buf[start - 1] == '3');
		int 之前状态 = v.getStatus();
		int status = read(buf, start++);
		if (status == 48 && (之前状态 == 51 || 之前状态 == 53)) {
			最近转入待机时间 = System.currentTimeMillis();
		}
		v.setStatus((short) status);
		
		if (status != 之前状态) {
			最近状态改变时间 = System.currentTimeMillis();
		}

		int lastJobNo = jobNo;
		int newJobNo = getJobNo(buf, start);
		start += 4;
		int errorCode = read(buf, start++);
		// Line, column and layer arrive as ASCII digits, so '4' minus 48 gives 4.
		v.setLine((short) (read(buf, start++) - 48));
		v.setColumn((short) (read(buf, start++) - 48));
		v.setLayer((short) (read(buf, start++) - 48));
		v.updateSignal(1, buf[start++]);
		v.updateSignal(2, buf[start++]);
		status = read(buf, start++);
		// Bits 0-1 give the horizontal direction and bits 2-3 the Y direction. For 6, (6&3)=2
		// gives FALSE and (6&12)=4 gives TRUE; 0 in a pair gives null.
		v.setDirection((status & 3) == 0 ? null : (status & 1) != 0 ? Boolean.TRUE : Boolean.FALSE);
		v.setYDirection((status & 12) == 0 ? null : (status & 4) != 0 ? Boolean.TRUE : Boolean.FALSE);
		// status is reused here as the 8-character width of each position field.
		status = 8;
		v.setHorizonalPos(Integer.parseInt(readNoString(buf, start, status)));
		start += status;
		v.setYPos(Integer.parseInt(readNoString(buf, start, status)));
		start += status;
		v.updateSignal(3, buf[start++]);
		status = read(buf, start++);
		// Bit 1 is the load signal; 0x32 has it set, so the fork is loaded.
		v.setEmpty((status & 2) != 2);
		v.updateSignal(4, (byte) status);
		v.setForkPos(read(buf, start++));
		v.setZDirection(read(buf, start++)); // 货叉的动作状况
		if (version == '2') { // 该版本的电报带托盘号
			String tph = new String(buf, start, 12).trim();
			// A blank pallet field trims to "" and is stored as null.
			palletNo = tph.length() > 0 ? tph : null;
		}

		// 任务号改变
		if (newJobNo != lastJobNo) {
			jobNo = newJobNo;
			设备上报新任务号(newJobNo);
		}

		// 删除待重发的电报
		if (最近下发给PLC的电报 != null) {
			if (resendSupport != null) {
				resendSupport.deleteItem(最近下发给PLC的电报);
			}
			最近下发给PLC的电报 = null;
		}

		// Offline telegrams still update the parsed state but raise no alarms and move no jobs.
		if (!v.isOnline()) { // 非联机模式时，不处理
			return;
		}

		String errMsg = null, m;
		boolean 错误报警改变 = false;
		// Codes below '0', such as a raw 0, skip the lookup.
		if (errorCode >= '0') {
			errMsg = getError(ERROR, errorCode - '0');
			v.setErrorMsg(errMsg);
			if (errMsg != null) {
				switch (errorCode) {
				case '6':
					Instruction i = currInst;
					// If there is no matching current instruction, the last message is kept when
					// it contains the new text, so a cell prefix added earlier survives repeated
					// telegrams.
					if (isCanceled(i) || i.getJobNo() != newJobNo) {
						if (lastErrMsg != null && lastErrMsg.indexOf(errMsg) >= 0) {
							errMsg = lastErrMsg;
							v.setErrorMsg(errMsg);
						}
					} else {
						if (i.getFrom() != null) {
							errMsg = i.getFrom() + errMsg;
						} else {
							errMsg = i.getTo() + errMsg;
						}
					}
					break;
				case '5':
				case '@':
					i = currInst;
					if (isCanceled(i) || i.getJobNo() != newJobNo) {
						if (lastErrMsg != null && lastErrMsg.indexOf(errMsg) >= 0) {
							errMsg = lastErrMsg;
							v.setErrorMsg(errMsg);
						}
					} else {
						// An empty fork blames the source cell, a loaded fork the destination
						// cell.
						StockCell kw = v.isEmpty() ? i.getFrom() : i.getTo();
						errMsg = kw + errMsg;
						v.setErrorMsg(errMsg);
					}
					break;
				case '1':
					v.setErrorMsg(errMsg);
					// 132 is the fork home position. With limit bits 0x11 the text gains ".右端.上端".
					m = v.getForkPos() == 132 ? "叉原位" : "叉非原位";
					errMsg = m + errMsg;
					// 超限开关信号：超出右端限制位(1)、超出左端限制位(2)、超出前端限制位(4)、超出后端限制位(8)、超出上端限制位(0x10)。
					int value = v.getSignalByteValue(3);
					if ((value & 1) != 0) {
						errMsg += ".右端";
					}
					if ((value & 2) != 0) {
						errMsg += ".左端";
					}
					if ((value & 4) != 0) {
						errMsg += ".前端";
					}
					if ((value & 8) != 0) {
						errMsg += ".后端";
					}
					if ((value & 16) != 0) {
						errMsg += ".上端";
					}
					i = currInst;
					if (!isCanceled(i) && i.getJobNo() == newJobNo) {
						errMsg += "，对应指令 " + i;
					}
					errMsg += "，所在列层 " + v.getColumn() + " " + v.getLayer();
					break;
				}
				// Texts ending in 停准 are neither emitted nor stored; others are emitted once per
				// change.
				if (dso != null && !errMsg.endsWith("停准") && !errMsg.equals(lastErrMsg)) {
					if (v.isOnline()) {
						dso.emitError(v.getID(), errMsg);
					}
					错误报警改变 = true;
					lastErrMsg = errMsg;
				}
			} else if (lastErrMsg != null) {
				lastErrMsg = null;
				错误报警改变 = true;
			}

		}

		// Empty-out and full-in faults are reported only when the alarm text changed.
		if (errorCode == '6' && 错误报警改变) {
			设备上报空出();
		} else if ((errorCode == '5' || errorCode == '@') && 错误报警改变) {
			设备上报满入(errorCode == '5');
		} else if (errorCode == 0 || 可忽略的报警(errMsg)) {
			无报警下的关键信号处理(lastOnline, 之前状态);
		}
	}

	private void 无报警下的关键信号处理(boolean lastOnline, int 之前状态) {
		Stacker v = device;
		short status = v.getStatus();
		int value = v.getSignalByteValue(2), forkPos = v.getForkPos();
		// A crane that has just come online empty and idle reports no status, but the pick-up and
		// hand-over checks below still run.
		if (!lastOnline && status != 50 && v.isEmpty() && 检测是否闲置(null)) {
			// 刚转入联机、无货且闲置时，不上报
		} else {
			if (status == 50) { // 刚完成取货动作
				设备上报取货任务完成();
			} else if (status == 53) { // 刚完成放货动作
				// Put-done normally follows 51; any other previous state is flagged, yet
				// completion is still reported.
				if (之前状态 != 51) {
					dso.emitError(getID(), 之前状态 + " 直接转入放货完成");
				}
				设备上报放货完成();
			} else if (status > 48 && status <= 56 && 之前状态 != status) { // 转为运动状态
				设备上报开始执行任务(status);
			} else if (status == 48) { // 待机
				int 本堆垛机当前任务号 = jobNo;
				if (本堆垛机当前任务号 == 0) { // 尚无任务号
					return;
				}
				if (forkPos != 132) {
					dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + 之前状态);
				}
				// A remaining lastErrMsg means the crane reached standby after an alarm was
				// cleared.
				if (lastErrMsg != null) { // 解警后，转待机状态
					if (!检测是否闲置(null)) {
						if (debug > 0) {
							debug("解警后设备上报待机，但未处于闲置状态");
						}
						return;
					}
					Instruction curr = currInst;
					if (v.isEmpty()) { // 解警后，货没信号
						if (!isCanceled(curr)) {
							if (本堆垛机当前任务号 == curr.getJobNo()) {
								if (curr.getType().equals("火情探测")) { // 火情探测
									instLsnr.finish(curr);
									fetchNext(curr);
								} else if (curr.step >= 2) { // 执行任务状态
									执行任务转待机处理(false);
								} else {
									debug("转入待机时，当前指令执行的步骤数 " + curr.step);
								}
							} else {
								// A mismatch is ignored while the instruction has done at most one
								// step and the fork is empty.
								if (curr.step <= 1 && v.isEmpty()) {
									return;
								}
								v.setWarningMsg("解警后任务号不匹配");
								dso.emitError(v.getID(), "解警后当前指令 " + curr + " 的任务号 " + curr.getJobNo() + " 和设备上报的任务号 " + 本堆垛机当前任务号 + " 不匹配");
							}
						}
					} else { // 解警后，有货信号
						if (isCanceled(curr) || 本堆垛机当前任务号 != curr.getJobNo()) {
							v.setWarningMsg("解警后有货");
							dso.emitError(v.getID(), "解警后有货,等待确认人工处理。当前指令为 " + curr);
						}
					}
				} else if (之前状态 > 48) { // 从运动状态转入待机
					if (v.isEmpty()) {
						设备上报转入待机(之前状态);
					} else {
						Instruction curr = currInst;
						if (isCanceled(curr) || 本堆垛机当前任务号 != curr.getJobNo()) {
							v.setWarningMsg("待机后有货");
							dso.emitError(v.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
						}
					}
				} else if (之前状态 == 48) {
					Instruction curr = currInst;
					if (!isCanceled(curr) && 本堆垛机当前任务号 == curr.getJobNo() && curr.getType().equals("火情探测")) { // 火情探测
						instLsnr.finish(curr);
						fetchNext(curr);
					}
				}
			}
		}

		int 本堆垛机当前任务号 = jobNo;
		// At fork home, unless the status is 51, only the inbound pick-up check runs. The
		// hand-over below is then reached with fork 132 only during status 51.
		if (forkPos == 132 && status != 51) {
			TransDevice sjt = 入库托盘来自设备;
			if (sjt != null && sjt.boundFor != null && !v.isEmpty()) {
				Instruction curr = currInst;
				if (curr != null && !analyzer.isOutward(curr)) { // 非出库指令
					if (sjt.boundFor.getNo() == curr.getNo()) {
						sjt.boundFor = null;
						if (debug > 4) {
							debug("从 " + sjt + " 上取到托盘后，清除同时出入库的作业指令 " + curr);
						}
					}
					// The pallet is taken from the feeding device if its job matches, it has none,
					// or it is an inbound-port Sjt or Ssj.
					if (sjt.jobNo == 本堆垛机当前任务号 || sjt.jobNo == 0 || sjt instanceof Sjt && ((Sjt) sjt).入库口设备 || sjt instanceof Ssj && ((Ssj) sjt).入库口) {
						if (sjt.palletNo != null) {
							if (!安装有托盘扫码器) {
								palletNo = sjt.palletNo;
							}
							sjt.palletNo = null;
						}
						if (sjt.堆垛机从本设备取货(this, false) && 当前取货任务的取货设备 == sjt) {
							当前取货任务的取货设备 = null;
						}
						if (sjt.screenID != null) {
							Screen.writeMessage(sjt.screenID, null);
						}
					}
				}
			}
			if (status == 52) {
				尝试卸货();
			}
			return;
		}

		int 当前货叉动作信号 = v.getZDirection();
		// Hand-over runs at put-done, or during 51 while the fork action is not 0x80.
		if (status == 53 || status == 51 && 当前货叉动作信号 != 0x80) {
			Instruction curr = currInst;
			TransDevice out = 承接出库托盘设备;
			if (out == null || isCanceled(curr) || curr.getJobNo() != 本堆垛机当前任务号) {
				return;
			}
			// A receiving device with neither neighbour is interlocked and gets no task.
			if (out.getNext() == null && out.getPrevious() == null) { // 做互锁的不能传任务
				return;
			}

			// 开始伸叉后，通知小车提前做好取货准备
			if ((当前货叉动作信号 == 0x81 || 当前货叉动作信号 == 132) && out.getPrevious() instanceof Fpc) {
				Fpc 小车 = (Fpc) out.getPrevious();
				if (debug > 5) {
					debug("开始伸叉将托盘到" + out + "时，通知小车 " + 小车 + " 做好取货准备。对应指令为 " + curr.getNo());
				}
				小车.putReadyToExecuteJob(this, curr);
			}
			// 缩叉时，将指令传给输送机
			else if ((value & 16) != 0 && v.isEmpty() && !out.isEmpty()) { // 输送机有货
				// Early hand-over happens at the speed-change positions 130 and 136, never to a
				// Gdht.
				if (允许缩叉到换速点时就传递出库任务 && !(out instanceof Gdht) && (forkPos == 130 || forkPos == 136)
				) {
					StockCell c = out.preAddr;
					int to列 = 转换后的列(c);
					int to层 = Integer.parseInt(c.getLayer());
					// The crane's column and layer must equal the receiving device's pre-address.
					if (v.getColumn() == to列 && v.getLayer() == to层) {
						if (debug > 2) {
							debug("缩叉到换速开关位置时，将 " + curr + " 递交给 " + out);
						}
						// The instruction is marked passed at step 7 and given to the conveyor
						// before the unload device is released and the next job fetched. An
						// exception is only logged and can leave these steps half done.
						try {
							instLsnr.updateCellData(curr);
							lastPassedInstruction = curr;
							lastFinishedInstruction = curr;
							curr.step = 7;
							out.接收任务(curr);
							提前传递到输送设备的任务号 = 本堆垛机当前任务号;
							if ("拣选出库".equals(curr.getType())) {
								待回库指令.add(curr);
							}
							TransDevice x = 当前放货任务的卸货设备;
							if (x != null) {
								if (x.堆垛机往本设备卸货(this, false)) {
									当前放货任务的卸货设备 = null;
								}
								if (debug > 3) {
									debug("缩叉到换速开关位置时，通知" + x + "本机完成卸货");
								}
							}
							fetchNext(curr);
							反馈作业指令放货动作完成(curr, false);
						} catch (Exception e) {
							error(e, curr.toString());
						}
					}
				} else if (out instanceof Ssj && ((Ssj) out).堆垛机货叉伸叉方向和本机输送方向相同 || forkPos == 132) {
					// 堆垛机所在列层与承接设备的位置一致时才递交
					StockCell c = out.preAddr;
					int to列 = 转换后的列(c);
					int to层 = Integer.parseInt(c.getLayer());
					if (v.getColumn() == to列 && v.getLayer() == to层) {
						if (debug > 2) {
							debug("缩叉时将 " + curr + " 递交给 " + out);
						}
						try {
							instLsnr.updateCellData(curr);
							lastPassedInstruction = curr;
							lastFinishedInstruction = curr;
							curr.step = 7;
							out.接收任务(curr);
							提前传递到输送设备的任务号 = 本堆垛机当前任务号;
							if ("拣选出库".equals(curr.getType())) {
								待回库指令.add(curr);
							}
							TransDevice x = 当前放货任务的卸货设备;
							if (x != null) {
								if (x.堆垛机往本设备卸货(this, false)) {
									当前放货任务的卸货设备 = null;
								}
								if (debug > 3) {
									debug("开始缩叉时，通知" + x + "本机完成卸货");
								}
							}
							fetchNext(curr);
							反馈作业指令放货动作完成(curr, false);
						} catch (Exception e) {
							error(e, curr.toString());
						}
					}
				}
			}
		}
	}

}
