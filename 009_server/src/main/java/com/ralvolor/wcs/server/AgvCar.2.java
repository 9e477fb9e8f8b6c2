package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

public class AgvCar extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

	
	private volatile TransDevice 入库托盘来自设备;
	
	
	private volatile TransDevice 当前放货任务的卸货设备;
	
	
	private volatile TransDevice 承接出库托盘设备;
	
	private ResendThread resendSupport;
	private volatile byte[] lastSentCommandBytes;
	
	private volatile Boolean linked; 
	
	/**
	 * 是否允许在缩叉到换速开关时就传递出库托盘信息给输送设备。
	 */
	boolean 允许缩叉到换速点时就传递出库任务 = false;
	
	private volatile int 提前传递到输送设备的任务号 = -1;
	
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	
	private volatile String lastErrMsg;//最近一次上报的报警信息

	volatile long 最近转入待机时间;

	private Instruction 最近执行的取货准备任务;

	private long 最近取货准备完成时间;

	private long 最近状态改变时间 = 0L;

	@Override
	public void handleMessage(PortComm comm, byte[] bytes, int offset, int count) {
		if (bytes == null) {//通讯断开
			// A null state counts as connected, so the first disconnect is reported once and
			// repeats are skipped.
			if (linked == null || linked) {
				linked = false;
				String msg = device.getErrorMsg(); 
				String errMsg = "通讯断开";
				if (msg != errMsg) {
					device.setErrorMsg(errMsg);
					dso.emitError(getID(), errMsg);
				}
				device.setOnline(false);
			}
			return;
		}
		
		// On reconnect after a disconnect, the disconnect message is cleared.
		if (linked == Boolean.FALSE) {
			device.setErrorMsg(null);
		}
		
		linked = true;
		
		if (debug > 6) {
			debug("收到电报：" + toString(bytes, offset, offset + count));
		}
		
		checkMessage(bytes, offset, count);
		Agv agv = device;
		int i = 1 + offset;
		short type = read(bytes, i++);

		short mode = read(bytes, i++);
		// The mode byte goes into the high byte; a mode of '3' (0x33) is stored as 0x3300.
		agv.setMode((short) (mode << 8 & 0xFF00));
		
		boolean old = agv.isOnline();
		// The device counts as online only while the mode byte is the character '3'.
		boolean online = mode == '3';
		agv.setOnline(online);
		
		short status = read(bytes, i++);
		short oldStatus = agv.getStatus();
		// Status 48 is standby. Coming from 51 or 53 records the standby time. Coming from 54
		// while a pickup-prepare instruction is remembered records when that preparation finished.
		if (status == 48) {
			if (oldStatus == 51 || oldStatus == 53) {
				最近转入待机时间 = System.currentTimeMillis();
			} else if (oldStatus == 54 && 最近执行的取货准备任务 != null) {
				最近取货准备完成时间 = System.currentTimeMillis();
			}
		}
		agv.setStatus(status);
		if (status != oldStatus) {
			最近状态改变时间 = System.currentTimeMillis();
		}
		
		int old_job_no = jobNo;
		int job_no = getJobNo(bytes, i);
		i += 4;
		
		short error = 0;
		error = read(bytes, i++);
		
		// Row, column and layer arrive as ASCII digits; '7' becomes 7.
		agv.setLine((short)(read(bytes, i++) - '0'));
		agv.setColumn((short)(read(bytes, i++) - '0'));
		agv.setLayer((short)(read(bytes, i++) - '0'));
		
		//变量名_0
		agv.updateSignal(1, bytes[i++]);
		
		//变量名_127
		agv.updateSignal(2, bytes[i++]);
		
		int vvv = read(bytes, i++);
		// Bits 0-1 give the direction: neither bit set gives null, bit 0 gives TRUE, otherwise
		// FALSE. Bits 2-3 work the same way for the Y direction.
		agv.setDirection((vvv & 3) == 0 ? null : ((vvv & 1) != 0 ? Boolean.TRUE : Boolean.FALSE));
		agv.setYDirection((vvv & 12) == 0 ? null : ((vvv & 4) != 0 ? Boolean.TRUE : Boolean.FALSE));
		
		// Each position is an 8-character numeric field. Integer.parseInt throws on any non-digit
		// text.
		int size = 8;
		agv.setHorizonalPos(Integer.parseInt(readNoString(bytes, i, size)));
		i += size;
		agv.setYPos(Integer.parseInt(readNoString(bytes, i, size)));
		i += size;

		agv.updateSignal(3, bytes[i++]);
		
		short csInd = read(bytes, i++);
		// Bit 1 set means loaded; for example, 0x02 gives not empty.
		agv.setEmpty((csInd & 2) != 2);
		agv.updateSignal(4, (byte)csInd);

		agv.setForkPos(read(bytes, i++));
		
		agv.setZDirection(read(bytes, i++));
		
		// Type 50 ('2') carries a 12-byte pallet field; a blank field clears palletNo.
		if (type == 50) {//报文带托盘号
			byte[] bs = new byte[12];
			System.arraycopy(bytes, i, bs, 0, bs.length);
			String pallet_no = new String(bs).trim();
			palletNo = pallet_no.length() > 0 ? pallet_no : null;
		}
		
		if (job_no != old_job_no) {
			jobNo = job_no;
			设备上报新任务号(job_no);
		}
		
		// Any reply stops the resend of the last command. This runs before the online check, so an
		// offline device still stops the resending.
		if (lastSentCommandBytes != null) {//收到应答后，不再重发最近发送的指令
			if (resendSupport != null) {
				resendSupport.deleteItem(lastSentCommandBytes);
			}
			lastSentCommandBytes = null;
		}

		// Offline devices get no alarm or task-progress handling.
		if (!agv.isOnline()) {
			return;
		}
		
		String err = null;
		boolean sendedErr = false;
		// Alarm codes are ASCII characters starting at '0', so the table index is error - 48. For
		// example, '5' gives index 5.
		if (error >= 48) {//有报警码
			err = getError(ERROR, error - 48);
			agv.setErrorMsg(err);
			if (err != null) {
				if (error == '6') {
					Instruction inst = currInst;
					// The location is added only when the current instruction matches the reported
					// job. Otherwise an earlier message that already contains this alarm text is
					// reused, so the same alarm is not emitted again with a different prefix.
					if (isCanceled(inst) || inst.getJobNo() != job_no) {
						if (lastErrMsg != null && lastErrMsg.indexOf(err) >= 0) {
							err = lastErrMsg;
							agv.setErrorMsg(err);
						}
					} else {
						if (inst.getFrom() != null) {
							err = inst.getFrom() + err;
						} else {
							err = inst.getTo() + err;
						}
					}
				} else if (error == '5' || error == '@') {
					Instruction inst = currInst;
					if (isCanceled(inst) || inst.getJobNo() != job_no) {
						if (lastErrMsg != null && lastErrMsg.indexOf(err) >= 0) {
							err = lastErrMsg;
							agv.setErrorMsg(err);
						}
					} else {
						// An empty fork means the alarm happened at the source cell; a loaded fork
						// means it happened at the target cell.
						StockCell ss = agv.isEmpty() ? inst.getFrom() : inst.getTo();
						err = ss + err;
						agv.setErrorMsg(err);
					}
				} else if (error == '1') {
					agv.setErrorMsg(err);
					String forkPos = agv.getForkPos() == 132 ? "叉原位" : "叉非原位";
					
					err = forkPos + err;
					
					byte lr = agv.getSignalByteValue(3);
					if ((lr & 1) != 0) {
						err += ".右端";
					}
					if ((lr & 2) != 0) {
						err += ".左端";
					}
					if ((lr & 4) != 0) {
						err += ".前端";
					}
					if ((lr & 8) != 0) {
						err += ".后端";
					}
					if ((lr & 16) != 0) {
						err += ".上端";
					}
					
					Instruction inst = currInst;
					if (!isCanceled(inst) && inst.getJobNo() == job_no) {
						err += "，对应指令 " + inst;
					}
					
					err = err + "，所在列层 " + agv.getColumn() + " " + agv.getLayer();
				}
				// Texts ending in "停准" are never emitted, and a text equal to the last one is not
				// emitted twice.
				if (dso != null && !err.endsWith("停准") && !err.equals(lastErrMsg)) {
					dso.emitError(agv.getID(), err);
					sendedErr = true;
					lastErrMsg = err;
				}
			} else if (lastErrMsg != null) {//报警已解除
				lastErrMsg = null;
				sendedErr = true;
			}
		}
		
		// Empty-out and full-in are handled only when the alarm was emitted in this message. '5'
		// passes true and '@' passes false.
		if (error == '6' && sendedErr) {
			设备上报空出();
		} else if ((error == '5' || error == '@') && sendedErr) {
			设备上报满入(error == '5');
		} else if (error == 0 || 可忽略的报警(err)) {
			无报警下的关键信号处理(old, oldStatus);
		}
	}
	
	/**
	 * 无报警或报警可忽略时，根据设备状态及货叉位置处理任务进度
	 */
	private void 无报警下的关键信号处理(boolean old, int oldStatus) {
		Agv agv = device;

		int st = agv.getStatus();
		
		byte lr = agv.getSignalByteValue(2);
		
		short forkPos = agv.getForkPos();
		//刚上线、空车且闲置时，不按状态变化处理
		if (old || st == 50 || !agv.isEmpty() || !检测是否闲置(null)) {
			if (st == 50) {//取货完成到原位置
				设备上报取货任务完成();
			} else if (st == 53) {
				if (oldStatus != 51) {
					dso.emitError(getID(), oldStatus + " 直接转入放货完成");
				}
				设备上报放货完成();
			} else if (st > 48 && st <= 56 && oldStatus != st) {
				设备上报开始执行任务(st);
			} else if (st == 48) {
				int job_no = jobNo;
				if (job_no == 0) {//没有要执行的指令
					return;
				}
				if (forkPos != 132) {
					dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + oldStatus);
				}
				if (lastErrMsg != null) {
					if (!检测是否闲置(null)) {
						if (debug > 0) {
							debug("解警后设备上报待机，但未处于闲置状态");
						}
						return;
					} else {
						Instruction inst = currInst;
						if (!agv.isEmpty()) {//有货+解警上报待机，有问题
							if (!isCanceled(inst) && job_no == inst.getJobNo()) {
								
							} else {
								agv.setWarningMsg("解警后有货");
								dso.emitError(agv.getID(), "解警后有货,等待确认人工处理。当前指令为 " + inst);
							}
						} else {//空车解警
							if (!isCanceled(inst)) {//发生报警前，此车正在执行出入库任务
								if (job_no == inst.getJobNo()) {
									if (inst.getType().equals("火情探测")) {//火情探测动作完成
										instLsnr.finish(inst);
										fetchNext(inst);
									} else {
										// Below step 2 no pickup has happened, so nothing needs to
										// be finished.
										if (inst.step < 2) {//还没有取货，无需设备伸叉取货
											debug("转入待机时，当前指令执行的步骤数 " + inst.step);
										} else {
											执行任务转待机处理(false);
										}
									}
								} else {
									if (inst.step <= 2 && agv.isEmpty()) {
										return;
									}
									agv.setWarningMsg("解警后任务号不匹配");
									dso.emitError(agv.getID(), "解警后当前指令 " + inst + " 的任务号 " + inst.getJobNo() + " 和设备上报的任务号 " + job_no + " 不匹配");
								}
							}
						}
					}
				} else if (oldStatus > 48) {
					if (!agv.isEmpty()) {
						//判断转运车到转入待机状态，而没有设备上报放货完成状态
						Instruction inst = currInst;
						if (isCanceled(inst) || job_no != inst.getJobNo()) {
							agv.setWarningMsg("待机后有货");
							dso.emitError(agv.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
						}
					} else {//若此处检测到叉回原位时，说明前一个放货动作完成，而且任务指令没有工作了
						设备上报转入待机(oldStatus);
					}
				} else if (oldStatus == 48) {
					Instruction inst = currInst;
					if (!isCanceled(inst) && job_no == inst.getJobNo()) {
						if (inst.getType().equals("火情探测")) {
							instLsnr.finish(inst);
							fetchNext(inst);
						}
					}
				}
			}
		}

		int job_no = jobNo;
		TransDevice lift = 入库托盘来自设备;
		// With the fork at home (132) outside status 51, the source device's bound instruction and
		// pallet are cleared once the pallet is on the fork. This branch always returns here.
		if (forkPos == 132 && st != 51) {
			if (lift != null && lift.boundFor != null && !agv.isEmpty()) {
				Instruction inst = currInst;
				if (inst == null || analyzer.isOutward(inst)) {
				} else {
					if (lift.boundFor.getNo() == inst.getNo()) {//取托盘后清除待出库指令
						lift.boundFor = null;
						if (debug > 4) {
							debug("从 " + lift + " 上取到托盘后，清除同时出入库的作业指令 " + inst);
						}
					}
					if (lift.jobNo == job_no || lift.jobNo <= 0 || lift instanceof Sjt && ((Sjt)lift).入库口设备 || lift instanceof Ssj && ((Ssj)lift).入库口) {
						String pn = lift.palletNo;
						if (pn != null && pn.equals(inst.getCarrier())) {
							if (debug > 2) {
								debug("清除托盘取自设备 " + lift + " 上的托盘号" + pn);
							}
							lift.palletNo = null;							
						}
						if (lift.jobNo <= 0 || lift.检测是否闲置(inst)) {
							if (lift.screenID != null) {
								Screen.writeMessage(lift.screenID, null);
							}
						}
					}
				}
			}//if lift.boundFor != null
			if (st == 52) {
				尝试卸货();
			}
			return;
		}
		
		short qdPos = agv.getZDirection();
		// Only status 53, or status 51 with a Z direction other than 128, goes on to the hand-off
		// logic.
		if (st != 53 && (st != 51 || qdPos == 128)) {
			return;
		}
		
		Instruction inst = getCurrentInst();
		
		final TransDevice out = 承接出库托盘设备;
		if (out == null) {
			return;
		}
		if (isCanceled(inst) || inst.getJobNo() != job_no) {
			return;
		}
		
		if (inst.step <= 3) {
			return;
		}

		if (out.getNext() == null && out.getPrevious() == null) {
			return;
		}
		
		// While the fork extends toward a device fed by an Fpc, that car is told to prepare for
		// pickup.
		if ((qdPos == 129 || qdPos == 132) && out.getPrevious() instanceof Fpc) {
			Fpc fpc = (Fpc) out.getPrevious();
			if (debug > 5) {
				debug("开始伸叉将托盘到" + out + "时，通知小车 " + fpc + " 做好取货准备。对应指令为 " + inst.getNo());
			}
			fpc.putReadyToExecuteJob(this, inst);
			return;
		}
		// Bit 4 of signal 2 on an empty fork allows the early hand-off to the receiving device.
		if ((lr & 16) != 0 && agv.isEmpty()) {
			
			if (!out.isEmpty() && 允许缩叉到换速点时就传递出库任务) {
				if (out instanceof Gdht) {//灵活换轨设备不提前传递

				} else if (forkPos == 130 || forkPos == 136) {
					StockCell addr = out.preAddr;
					int c = 转换后的列(addr);
					int l = Integer.parseInt(addr.getLayer());
					if (agv.getColumn() == c && agv.getLayer() == l) {//检测当前货叉的位置是否与申请托盘的货位（输送设备）对应
						if (debug > 2) {
							debug("缩叉到换速开关位置时，将 " + inst + " 递交给 " + out); 
						}
						try {
							instLsnr.updateCellData(inst);
							lastPassedInstruction = inst;
							lastFinishedInstruction = inst;
							// Step 7 is set before the receiving device takes the instruction.
							inst.step = 7;
							out.接收任务(inst);
							if (palletNo != null) {
								palletNo = null;
							}
							// Remembers which job was already handed on early.
							提前传递到输送设备的任务号 = job_no;
							
							if ("拣选出库".equals(inst.getType())) {
								待回库指令.add(inst);
							}
							if (screenID != null) {
								Screen.writeMessage(screenID, getInstructionInfo(inst, true));
							}

							TransDevice ss = 当前放货任务的卸货设备;
							if (ss != null && debug > 3) {
								debug("缩叉到换速开关位置时，通知" + ss + "本机完成卸货");
							}
							
							fetchNext(inst);
							
							//放货动作完成
							反馈作业指令放货动作完成(inst, false);
							
						} catch (Exception e) {
							if (e.getMessage() == null) {
								e.printStackTrace();
							} else {
								debug(e.getMessage());
							}
						}//try
					}
				}
			}
		
		}
	}
	
	@Override
	public synchronized void dataChanged(CallbackEvent e) {
		ItemGroup g = (ItemGroup) e.getSource();
		g.getCachedActiveItems();
		g.getCachedOldValues();
		Agv agv = device;
	}

	private void 设备上报新任务号(int job_no) {
		
		if (debug > 1) {
			debug("上报任务号" + job_no);
		}
		
		Instruction inst = fetchInstruction(job_no);
		
		if (isCanceled(inst)) {
			// If the current instruction is cancelled, a matching head of the pending inbound list
			// is dropped.
			if (就快要执行的入库任务.size() > 0 && (inst = 就快要执行的入库任务.get(0)) != null && job_no == inst.getJobNo()) {
				if (debug > 6) {
					debug("上报任务号" + job_no + "时，剔除即将入库任务" + inst);
				}
				就快要执行的入库任务.remove(0);
			} else {
				if (job_no > 0 && debug > 4) {
					debug("上报任务号" + job_no + "时，" + (inst != null ? "不匹配当前指令 " + inst + " 的任务号" + inst.getJobNo() : "当前无指令"));
				}
			}
		} else {
			if (inst.getType().equals("火情探测")) {
				if (debug > 1) {
					debug("上报新任务号时，自动完成火情探测任务 " + inst);
				}
				instLsnr.finish(inst);
				fetchNext(inst);
				return;
			}
			Object status = inst.getStatus();
			// Only READY or FULL_IN become BUSY; other statuses are left as they are.
			if (Instruction.READY.equals(status) || Instruction.FULL_IN.equals(status)) {
				inst.setStatus(Instruction.BUSY);
				if (debug > 6) {
					debug("上报任务号" + job_no + "时，更改当前指令 " + inst + " 的状态");
				}
				if (inst.getFootprint() != null) {
					instLsnr.notifyInstuctionStatus(inst);
				}
			} else {
				if (debug > 6) {
					debug("上报任务号" + job_no + "时，未修改指令状态。已经是 " + status);
				}
			}
		}
	}

}//class
