package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender { 
	private volatile byte pause = 0;

	// 最近执行的取货准备指令
	private Instruction 最近执行的取货准备任务;
	// 最近取货准备完成的时间
	private long 最近取货准备完成时间;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	// 承接放货任务的放货目的设备
	private volatile TransDevice 承接出库托盘设备; 
	// 用于记录取货设备，这样取货时才可以将任务转交给相应的设备
	private volatile TransDevice 入库托盘来自设备; 
	// 最近执行的放货目的地
	private volatile StockCell 最近执行任务的放货地址;
	// 取货完成后需将托盘放回取出库位的指令
	private volatile Instruction autoBackRetrievalInstruction;
	private volatile int 提前传递到输送设备的任务号 = -1;
	/**
	 * 是否为双伸货叉堆垛机
	 */
	boolean 双伸货叉 = false; 
	/**
	 * 入库转出库的库位，其中键为库位编号前缀，值为转为整盘出库后的出口
	 */	
	Map<String, String> 入库转出库的库位;
	
	// 说明取货任务完成
	private synchronized void 设备上报取货任务完成() {
		// Fields are read once so every check below works on the same device and job number, even
		// if another thread updates them mid-call.
		Stacker device = this.device;
		int jobNo = this.jobNo;

		if(!device.isEmpty()) {		
			// Job number 0 matches no instruction. Only the source conveyor is told the pallet was
			// taken, and no put telegram is sent.
			if(jobNo == 0) {
				TransDevice source = 当前取货任务的取货设备;
				if(source != null)
					source.堆垛机从本设备取货(this, false);
				return;
			}
			
			Instruction curr = this.currInst;
			if(isCanceled(curr)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "取货完成后，当前指令丢失。设备上报的任务号 " + jobNo);
			} else if(curr.getJobNo() == jobNo) {
				if(device.getErrorMsg() == null) {
					尝试放货(curr);
				}
			} else {				
				Instruction instc = fetchInstruction(jobNo);
				if(instc != null) {
					StockCell to;
					TransDevice target;
					// If the current instruction has priority below -1 and the reported one is
					// normal (>= -1), the pallet goes back to the cell it was taken from. This
					// only happens when that cell has no docking conveyor. It sends code 50 to the
					// pick cell and keeps the instruction as autoBackRetrievalInstruction.
					if(curr.priority < -1 && instc.priority >= -1
							&& (target = 找到对接输送设备(to = 获取取货地址(instc))) == null) {
						最近执行任务的放货地址 = to;
						当前放货任务的卸货设备 =  target;
						int job = instc.getJobNo();
						autoBackRetrievalInstruction = instc;
						writeMessageWithOpc(to, (byte) 50, job);
						instc.step = 3;
						if(debug > 0) {
							debug("取货完成时，因为有火情探测任务 "+curr +"，将正常指令 "+instc +" 托盘放回取出库位 ");
						}
					} else if(device.getErrorMsg() == null && (!"火情探测".equals(instc.getType()))) {
							尝试放货(instc);
					}
				} else {
					device.setWarningMsg("任务号不匹配");
					dso.emitError(device.getID(), "取货完成后，当前作业指令 " + curr + " 的任务号 " + curr.getJobNo() + " 不同于设备上报的任务号 " + jobNo);
				}
			}
		} else {
			device.setWarningMsg("取货完成后上面无货");
			dso.emitError(device.getID(), "上报取货完成信号后，载货台上无托盘！当前指令为 " + currInst);
		}
	}

	private void 尝试放货(Instruction instc) {
		if(debug > 2) {
			debug("收到取货完成电报后，立即发送指令 "+instc +" 的放货电报");
		}
		StockCell to = 获取放货地址(instc);
		TransDevice target = 找到对接输送设备(to);  
		// A null target means a plain stock cell, so the put goes ahead. Otherwise the put waits
		// until the conveyor is idle, and step stays unchanged.
		if(target == null || target.检测是否闲置(instc)) {	
			if(入库转出库的库位 != null && analyzer.isInward(instc)) {
				放货前指令转换(instc, 入库转出库的库位);
			}
			TransDevice source = 当前取货任务的取货设备;
			// The source is cleared only if it accepted the notification; otherwise a later call
			// retries it.
			if(source != null && source.堆垛机从本设备取货(this, false)) {
				当前取货任务的取货设备 = null;
			}
			sendSimpleCommand((byte) 50, instc);
			instc.step = 3;
		} else {
			未自动执行原因 = target+"不处于闲置状态";	
		}
	}

	
	/**
	 * Turns an inward instruction into a whole-pallet outward one from its destination cell to the
	 * mapped exit. The first prefix match in the map's iteration order wins. The destination cell
	 * number must be non-null.
	 */
	private void 放货前指令转换(Instruction instc, Map<String, String> convert) {
		synchronized(instc) {
			StockCell to = instc.getTo();
			if(to != null) {
				String kwbh = to.getKwbh();
				for(Map.Entry<String, String> ent : convert.entrySet()) {
					if(kwbh.startsWith(ent.getKey())) {
						String entrance = ent.getValue();
						// The footprint is dropped when the analyzer assigns the destination to
						// another stacker.
						if(analyzer.getDdjTo(instc) != this) {
							instc.setFootprint(null);
						}

						instc.setType("整盘出库");
						instc.setFrom(to);
						instc.setTo(null);
						analyzer.changeEntrance(instc, entrance);
						break;
					}
				}
			}
		}
	}


	// 说明放货完成
	private synchronized void 设备上报放货完成() {
		int jobNo = this.jobNo;

		if(device.isEmpty()) {
			Instruction curr = this.currInst;
			// For a job handed to the conveyor early, the completion ack carries that conveyor's
			// instruction only if its job number matches, else null. No step is set here.
			if(提前传递到输送设备的任务号 == jobNo) {
				DeviceFacade<?> 载托设备 = 承接出库托盘设备;
				Instruction instc = 载托设备  == null ? null : 载托设备.getCurrentInst();
				if(instc == null || instc.getJobNo() != jobNo) {
					instc = null;
				}
				sendSimpleCommand((byte) 59, instc);
			} else {
				if(isCanceled(curr)) {
					device.setWarningMsg("指令丢失");
					dso.emitError(device.getID(), "放货完成后，当前指令丢失。设备上报的任务号 " + jobNo);
				} else if(curr.getJobNo() == jobNo) {
					sendSimpleCommand((byte) 59, curr);
					curr.step = 6;
				} else {
					Instruction instc = fetchInstruction(jobNo);
					if(instc != null) {
						sendSimpleCommand((byte) 59, instc);
						instc.step = 6;
					} else {
						device.setWarningMsg("任务号不匹配");
						dso.emitError(device.getID(), "放货完成后，当前作业指令 " + curr + " 的任务号 " + curr.getJobNo() + " 不同于设备上报的任务号 " + jobNo);
					}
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
	 * 尝试执行当前指令
	 * @param inst 当前指令
	 * @param isSilent 为 true 时，不能执行则尝试队列中的其他指令或下发取货准备电报
	 * @return true 表示已处理该指令，false 表示未执行
	 */
	private synchronized boolean 尝试执行任务(Instruction inst, boolean isSilent) {
		// Precondition: inst must already be currInst.
		if(inst != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务"+inst+"不是当前任务" + currInst;
			return false;
		}
		
		String status = inst.getStatus();
		// A full-destination status is resolved by rerouting, and counts as handled.
		if(Instruction.FULL_IN.equals(status)) {
			changeDestination(inst, null);
			return true;
		}
		
		boolean 是出库作业 = analyzer.isOutward(inst);
		boolean 是整盘出库 = false;
		// A transfer to another stacker is treated as outward; one within this stacker as
		// whole-pallet outward.
		if(!是出库作业 && analyzer.isTransfer(inst)) {
			if(analyzer.getDdjTo(inst) != this) {
				是出库作业 = true;
			} else {
				是整盘出库 = true;
			}
		}
		
		boolean canExecute = true;
		// An empty carrier means the pick has not happened yet, so pick-side checks apply only
		// then.
		boolean isQuiet = this.device.isEmpty();
		
		
		TransDevice inductorTo = null;
		
		if(是出库作业) {
			// Bit 2 of pause stops outward work. Bit 1 stops other work only for priority >= -1.
			if((pause & 2) != 0) {
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";
				canExecute = false;
			}
			if(canExecute) {
				TransDevice ssjXt;
				ssjXt = inductorTo = analyzer.getSsjFrom(inst);
				if(!ssjXt.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), inst)) {
					未自动执行原因 = ssjXt+"不允许接收出库托盘";
					if(debug > 4) {
						debug("准备执行出库指令 "+inst+" 时，承接托盘的" + ssjXt+"不允许接收出库托盘，执行请求被挂起");
					}
					canExecute = false;
				} else if(isQuiet) {
					TransDevice target = 找到对接输送设备(获取取货地址(inst));
					if(target != null) {
						if(!target.检测是否允许取走托盘(inst)) {
							未自动执行原因 = target+" 未上报托盘可被叉取";
							canExecute = false;
						}
					}
				}
			}
			
			if(canExecute) {
				if(inductorTo instanceof SsXt) {
					TransDevice commuter = ((SsXt)inductorTo).获取任意一台可承接出库托盘的设备(this, inst);
					if(commuter != null) {
						inductorTo = commuter;
						analyzer.changeEntrance(inst, inductorTo.getID());
					} else {
						未自动执行原因 = "未找到承接出库托盘设备";						
						canExecute = false;
					}
				}
			
				if(canExecute && isQuiet) {
					Instruction lastStkCmd = this.最近执行的取货准备任务;
					// 刚为其他指令完成取货准备时，等待其托盘到位
					if(!isCanceled(lastStkCmd) && 
						inst != lastStkCmd && !instQueue.exists(lastStkCmd)) {
						// Within 5000 ms of another instruction's pick preparation, this returns
						// at once without trying other queued instructions.
						long span = System.currentTimeMillis() - 最近取货准备完成时间;
						if(span < 5000) {
							未自动执行原因 = "等待入库托盘到位";		
							return false;
						}
					}
				}
				
				if(canExecute) {
					synchronized(inductorTo) {
						if(debug > 6) {
							debug("下发指令执行电报时，限定 "+inductorTo+" 上同时出入库的作业指令 "+inst);
						}
						inductorTo.boundFor = inst;
						承接出库托盘设备 = inductorTo;
						入库托盘来自设备 = null;
					}
					autoBackRetrievalInstruction = null;
				}
			}
		} else if(!"火情探测".equals(inst.getType())) {
			if((pause & 1) != 0 && inst.priority >= -1) {
				未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
				canExecute = false;
			} else if(isQuiet) {
				TransDevice source= 找到对接输送设备(获取取货地址(inst));
				if(source != null) {
					if(!source.检测是否允许取走托盘(inst)) {
						未自动执行原因 = source+" 未上报托盘可被叉取";
						canExecute = false;
					} else if(isSilent && (!source.is入库口设备()) && source.jobNo > 0 && source.jobNo != inst.getJobNo() && 
							(!analyzer.isTransfer(inst) || analyzer.getDdjTo(inst) == this && analyzer.getDdjFrom(inst) != this)) {
						未自动执行原因 = source+"任务号和待执行指令任务号不同";
						if(debug > 0) {
							debug(source + " 上托盘对应任务号 "+source.jobNo+" 不同于本机当前指令 "+inst+" 的任务号 "+inst.getJobNo()+"，等待人工再次执行");
						}
						canExecute = false;
					} else if(source.安装有托盘扫码器) {
						// A missing scan blocks only when the instruction records a carrier.
						if(source.palletNo == null) {
							if(inst.getCarrier() != null) {
								未自动执行原因 = source+" 未扫描到托盘号";
								canExecute = false;
							}
						} else {
							if(!source.palletNo.equals(inst.getCarrier())) {
								未自动执行原因 = source+"托盘号和指令记录的托盘号不同";
								canExecute = false;
							}
						}						
					}
				}
				if(canExecute) {
					if(入库转出库的库位 != null && analyzer.isInward(inst)) {
						StockCell to = inst.getTo();
						String kwbh = to.getKwbh();
						for(Map.Entry<String, String> ent : 入库转出库的库位.entrySet()) {
							if(kwbh.startsWith(ent.getKey())) {
								String entrance = ent.getValue();
								Instruction visual = (Instruction)inst.clone();
								visual.setProducer(entrance);
								visual.setType("整盘出库");
								visual.setFrom(to);
								visual.setTo(null);
								inductorTo = analyzer.getSsjFrom(visual);
								if(!inductorTo.检测是否可以承接出库托盘(false, visual)) {
									未自动执行原因 = inductorTo+"不允许接收入库托盘";
									canExecute = false;	
								}
								break;
							}
						}
					}
				}
			}
			if(canExecute) {
				if(!isQuiet && 入库转出库的库位 != null && analyzer.isInward(inst)) {
					放货前指令转换(inst, 入库转出库的库位);					
				}
				
				TransDevice commuter = 找到对接输送设备(获取放货地址(inst));
				if(commuter == null) {
					承接出库托盘设备 = null;
				} else {
					if(!commuter.检测是否可以承接出库托盘(false, inst)) {
						未自动执行原因 = commuter+" 不允许承接入库托盘";
						canExecute = false;
					}
					// Set even when acceptance fails.
					承接出库托盘设备 = commuter;
				}				

				if(canExecute) {
					Instruction lastStkCmd = this.最近执行的取货准备任务;
					// 刚为其他指令完成取货准备时，等待其托盘到位
					if(!isCanceled(lastStkCmd) && 
						inst != lastStkCmd && !instQueue.exists(lastStkCmd)) {
						long span = System.currentTimeMillis() - 最近取货准备完成时间;
						if(span < 5000) {
							未自动执行原因 = "等待入库托盘到位";		
							return false;
						}
					}
					
					入库托盘来自设备 = 是整盘出库 ? 找到对接输送设备(获取取货地址(inst)) : analyzer.getSsjTo(inst);
					
					if(inductorTo != null) {
						if(debug > 2) {
							debug("下发指令执行电报时，限定 "+inductorTo+" 上同时出入库的作业指令 "+inst);
						}
						inductorTo.boundFor = inst;
					}
				}
			}
		}

		if(canExecute) {
			if(isQuiet && 双伸货叉 && inst.priority >= -1) {
				Boolean result = 执行深货位取货任务前预处理(inst, 是出库作业, 是整盘出库);
				if(debug > 4) {
					debug("进行了预处理:"+result);
				}
				// A non-null pre-processing result decides the call; null falls through to normal
				// execution.
				if(result != null) {
					return result;
				}
			} 
			确定执行任务(inst, isQuiet);
			return true;
		} else {
			if(!isSilent) {
				return false;
			} else {
				if(!isQuiet) {
					return false;
				}
				
				if(instQueue.size() > 0) {
					Instruction instc = 从任务队列中取一条可执行的指令(false);
					if(instc != null) {
						// inst goes back to the queue head before switching currInst, so it is not
						// lost.
						instQueue.insertBeforeFirst(inst);
						currInst = instc;
						return 尝试执行任务(instc, true);	
					} else if(debug > 5) {
						debug("尝试执行指令 "+inst+" 不能自动执行时，从队列中也未找到能执行的其他指令");
					}
				}
				
				if(inst.step == 0) {					
					if(inductorTo != null) {
						// Without a ready store job, pick-preparation waits while the last pallet
						// through was a picking one.
						if(!hasReadyToExecuteStoreJob()) {
							if((!(inductorTo instanceof SsXt))) {
								Instruction on = inductorTo.lastPassedInstruction;
								if(!isCanceled(on)) {
									if("拣选回库".equals(on.getType()) || "拣选出库".equals(on.getType())) {
										return false;
									} 
								}
							}
						}
					}
					
					StockCell from = inst.getFrom();
					if(from != null) {
						Stacker state = this.device;
						if(state.getColumn() != 转换后的列(from) || 
								state.getLayer() != Integer.parseInt(from.getLayer())) {
							// Code 54 is sent only when the stacker is away from the pick column
							// or layer. Step moves 0→1 once.
							sendSimpleCommand((byte) 54, inst);
							if(debug > 1) {
								debug("为指令 "+inst.getNo()+" 下发了取货准备请求");
							}
							最近执行的取货准备任务 = null;
							if(inst.step == 0) {
								inst.step = 1;
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
