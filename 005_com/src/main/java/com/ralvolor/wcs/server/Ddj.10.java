/*
 * Drives one stacker crane. When the crane reports standby, 执行任务转待机处理 checks that it is empty,
 * that its reported job number matches the current instruction and that it stands at the drop
 * cell; it then finishes an inbound job or hands an outbound job to the receiving conveyor, and
 * moves on to the next instruction. 反馈作业指令放货动作完成 reports the drop to the management system through
 * RemoteAccesser. 从任务队列中取一条可执行的指令 drains the queue, sets aside jobs that are paused or blocked by
 * neighbouring devices, picks one by priority, type and time, and puts the rest back in order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	/**
	 * Called by 忽略不能执行的深货位任务, so it must be set before the selector runs with 限定浅货位库位 true.
	 */
	CellStatusChecker 库位状态检测接口;
	/**
	 * 暂停标志：位1置位时暂停入库任务，位2置位时暂停出库任务
	 */
	private volatile byte pause = 0;
	private volatile StockCell 最近执行任务的取货地址;
	/**
	 * Standby compares the crane position with this cell; it is filled from the current
	 * instruction when still null.
	 */
	private volatile StockCell 最近执行任务的放货地址;
	/**
	 * Notified at standby and cleared only once it accepts, so a refused notification is repeated
	 * on the next standby.
	 */
	private volatile TransDevice 当前放货任务的卸货设备;
	private volatile TransDevice 承接出库托盘设备;
	private volatile TransDevice 入库托盘来自设备;


	/**
	 * When the current instruction is this one, standby requeues it as READY instead of finishing
	 * it.
	 */
	private volatile Instruction autoBackRetrievalInstruction;
	/** 传递到输送设备上时记录的任务号 */
	private volatile int 提前传递到输送设备的任务号 = -1;

	/**
	 * Gets each "拣选出库" instruction after it is handed to the receiving device.
	 */
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	/**
	 * When true, standby reports the drop through 反馈作业指令放货动作完成.
	 */
	boolean 反馈放货完成状态;
	/**
	 * 入库转出库任务的库位，键为库位编号前缀
	 */
	Map<String, String> 入库转出库的库位;

	/**
	 * 因切换到联机触发 suppresses error reports for a lost or mismatched instruction when standby comes
	 * from switching online.
	 */
	private void 执行任务转待机处理(boolean 因切换到联机触发) {
		Stacker d = device;
		if (!d.isEmpty()) {
			debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
			device.setWarningMsg("待机时上面有货");
			return;
		}
		int 本堆垛机当前任务号 = this.jobNo;

		Instruction curr = getCurrentInst();
		if (curr == null) {
			if (!因切换到联机触发 && 提前传递到输送设备的任务号 != 本堆垛机当前任务号) {
				dso.emitError(d.getID(), "在列" + d.getColumn() + "层" + d.getLayer() + " 待机时，当前指令丢失。之前下发任务时记录的起始地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址 + "，设备上报的任务号为：" + 本堆垛机当前任务号);
			}
			return;
		} else if (curr.getJobNo() != 本堆垛机当前任务号) {
			if (提前传递到输送设备的任务号 == 本堆垛机当前任务号) {
				return;
			}
			if (!因切换到联机触发) {
				dso.emitError(d.getID(),
						"在列层" + d.getColumn() + "，" + d.getLayer() + "待机时，当前指令的任务号" + curr.getJobNo() + "同设备上报的任务号" + 本堆垛机当前任务号
								+ "不匹配，等待人工处理。" + "之前下发任务时记录的起止地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址);
				device.setWarningMsg("任务号不匹配");
				if (debug > 0)
					debug("待机时，任务号不匹配，等待人工处理任务 " + curr);
			}
			return;
		}
		TransDevice x = 当前放货任务的卸货设备;
		if (x != null) {
			if (x.堆垛机往本设备卸货(this, false)) {
				当前放货任务的卸货设备 = null;
				if (debug > 3)
					debug("转入待机时，通知" + x + "本机完成卸货");
			}
		}
		// Auto-back retrieval: the instruction goes back to the queue with step 0 and no pallet,
		// and any outlet binding to it is released so the outlet can take another job.
		if (this.autoBackRetrievalInstruction == curr) {
			synchronized (this) {
				this.instQueue.put(curr);
			}
			curr.setStatus(Instruction.READY);
			curr.step = 0;
			palletNo = null;

			fetchNext(curr);
			if (analyzer.isOutward(curr)) {
				TransDevice 出库口设备 = analyzer.getSsjTo(curr);
				if (出库口设备 != null) {
					if (出库口设备.堆垛机绑定出库口任务 == curr) {
						出库口设备.堆垛机绑定出库口任务 = null;
					}
				} else {
					// With no target conveyor, the linked devices of the source are searched and
					// only the first one bound to this instruction is released.
					if ((出库口设备 = analyzer.getSsjFrom(curr)) != null) {
						TransDevice 出库口输送机 = null;
						DeviceFacade[] linkedDevices = 出库口设备.linkedDevices;
						for (int i = 0; i < linkedDevices.length; i++) {
							出库口输送机 = (TransDevice) linkedDevices[i];
							if (出库口输送机.堆垛机绑定出库口任务 == curr) {
								出库口输送机.堆垛机绑定出库口任务 = null;
								break;
							}
						}
					}
				}
			}
			// The true flag reports an 入库 back to the instruction's from cell.
			if (反馈放货完成状态) {
				反馈作业指令放货动作完成(curr, true);
			}
			return;
		}else if (最近执行任务的放货地址 == null) {
			最近执行任务的放货地址 = 获取放货地址(curr);
		} 
		int 设备所在列 = d.getColumn();
		int 载货台所在层 = d.getLayer();
		
		// Standby counts as valid only at the drop cell's converted column and layer.
		int 放货地址所在列 = 转换后的列(最近执行任务的放货地址);
		int 放货地址所在层 = Integer.parseInt(最近执行任务的放货地址.getLayer());
		if (设备所在列 != 放货地址所在列 || 载货台所在层 != 放货地址所在层) {
			device.setWarningMsg("不在卸货处待机");
			dso.emitError(getID(), "出现错误：待机时，堆垛机不在卸货位置，等待人工处理");
			return;
		} else if (curr.step < 2) {
			device.setWarningMsg("未发送放货命令就待机，需要人工确认");
			return;
		} else {
			boolean 入库任务 = !analyzer.isOutward(curr) && analyzer.getDdjTo(curr) == this;

			if (入库任务) {
				DeviceFacade 托盘来自设备 = this.入库托盘来自设备;
				if (托盘来自设备 != null) {
					// && binds tighter than ||, so the check is (Ssj with isAvailAhead) or any
					// Sjt; a load left on the source device blocks standby.
					if (!托盘来自设备.isEmpty() && 托盘来自设备.jobType == 50 && 托盘来自设备.jobNo == 本堆垛机当前任务号) {
						if (托盘来自设备 instanceof Ssj && ((Ssj) 托盘来自设备).device.isAvailAhead() || 托盘来自设备 instanceof Sjt) {
							device.setWarningMsg(托盘来自设备 + "上还有货");
							dso.emitError(getID(), "待机时，托盘取自设备 " + 托盘来自设备 + " 上检测到有货，等待人工处理");
							return;
						}
					}
				}
			}

			// Advances currInst before the feedback and finishing below.
			execNext(curr);
			
			if (反馈放货完成状态) {
				反馈作业指令放货动作完成(curr, false);
			}

			if (入库任务) {
				// Step 7 is set before updateCellData and finish so both see the finished state.
				curr.step = 7;
				this.instLsnr.updateCellData(curr);
				lastFinishedInstruction = curr;
				removeReadyToExecuteStoreJob(curr);
				if (debug > 1)
					debug("待机时，执行完成：" + curr);
				this.instLsnr.finish(curr);
			} else {
				DeviceFacade receiver = analyzer.getSsjFrom(curr);
				// A Gdht without 安装有探货开关 skips the load checks; the other checks only report
				// errors and the hand-over still goes ahead.
				if (!(receiver instanceof Gdht) || ((Gdht) receiver).安装有探货开关) {
					if (receiver.isEmpty() && receiver.jobType == 50 && !receiver.isRunning()) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + receiver + " 上未检测到有货。需要传递的任务为 " + curr);
					}

					if (receiver.getCurrentInst() != null) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + receiver + " 上有其他任务" + receiver.getCurrentInst() + "，需要传递的任务为 " + curr);
					}
				}
				if (debug > 1)
					debug("待机时，将 " + curr + " 递交给 " + receiver);
				// A failing hand-over is only logged; step 7 and lastFinishedInstruction are
				// already set.
				try {
					curr.step = 7;
					this.instLsnr.updateCellData(curr);
					lastPassedInstruction = curr;
					lastFinishedInstruction = curr;
					receiver.接收任务(curr);
					if ("拣选出库".equals(curr.getType())) {
						待回库指令.add(curr);
					}
				} catch (Exception ex) {
					error(ex, curr.toString());
				}
			}
		}
	}

	/**
	 * 反馈作业指令放货动作完成
	 * @param is对应有入库任务 托盘被送回原库位
	 */
	void 反馈作业指令放货动作完成(Instruction curr, boolean is对应有入库任务) {
		// Builds the instruction to report; a cell is filled in only when it has no docking
		// conveyor or that conveyor has 应记录有无托盘, and the method returns without reporting when no
		// side qualifies.
		Instruction x = null;
		StockCell target;
		TransDevice df;
		if (is对应有入库任务) {
			x = new Instruction(curr.getNo());
			if ((df = 找到对接输送设备(target = curr.getFrom())) == null || df.应记录有无托盘) x.setTo(target);
			x.setType("入库");
		} else if("转库".equals(curr.getType())) {
			// For 转库: both ends on this crane reports 转库; only the destination reports 入库; only
			// the source reports 整盘出库.
			if (analyzer.getDdjTo(curr) == this) {
				if (analyzer.getDdjFrom(curr) == this) {
					x = new Instruction(curr.getNo());
					x.setType("转库");
					if ((df = 找到对接输送设备(target = curr.getFrom())) == null || df.应记录有无托盘) x.setFrom(target);
					if ((df = 找到对接输送设备(target = curr.getTo())) == null || df.应记录有无托盘) x.setTo(target);
				} else if ((df = 找到对接输送设备(target = curr.getTo())) == null || df.应记录有无托盘) {
					x = new Instruction(curr.getNo());
					x.setType("入库");
					x.setTo(target);
				} else {
					return;
				}
			} else {
				if ((df = 找到对接输送设备(target = curr.getFrom())) == null || df.应记录有无托盘) {
					x = new Instruction(curr.getNo());
					x.setType("整盘出库");
					x.setFrom(target);
				} else {
					return;
				}
			}
		} else {
			// A positive job number gets a fresh copy; otherwise curr itself is sent and its
			// fields are left unchanged.
			if (curr.getJobNo() > 0){
				x = new Instruction(curr.getNo());
			} else {
				x = curr;
			}
			if ((target = curr.getFrom()) != null) {
				if ((df = 找到对接输送设备(target)) != null && !df.应记录有无托盘) return;
				// Source cells matching a 入库转出库的库位 prefix are not reported.
				if(is入库转出库货位(target.getKwbh())) return ; 
				if (x != curr) x.setFrom(target);
			} else if ((df = 找到对接输送设备(target = curr.getTo())) == null || df.应记录有无托盘) {
				if (x != curr) x.setTo(target);
			} else {
				return;
			}

			if (x != curr) {
				x.setType(curr.getType());
			}
		}

		ObjectFromServlet ofs;
		if (x != null) {
			if (x != curr) {
				x.emptySalvers = curr.emptySalvers;
				x.setCarrier(curr.getCarrier());
				x.setProducer(curr.getProducer());
				x.setStatus(curr.getStatus());
			}
			// A failed commit is only logged when debug > 0 and is not retried.
			ofs = RemoteAccesser.commitRequest(100, 0x20, x);
			if (!ofs.isSuccess() && debug > 0) {
				debug("给管理系统反馈 " + x + " 放货完成状态出错 " + ofs.getReturnedValue());
			}
		}
	}

	  /**
	   * Matches on key prefix only; map values are unused and a null map matches nothing.
	   */
	  private boolean is入库转出库货位(final String kwbh) {
		  if (入库转出库的库位 == null) return false;
		  for (Map.Entry<String, String> one : 入库转出库的库位.entrySet()) {
			if (kwbh.startsWith(one.getKey())) {
				return true;
			}
		}
		  
		return false;
	}

	/**
	 * Ignores a curr that is no longer currInst; an empty queue clears currInst, otherwise
	 * fetchNext is the fallback when no job is eligible.
	 */
	private synchronized void execNext(Instruction curr) {
		if (curr != currInst) {
			if (debug > 0) {
				debug("出现错误，尝试执行下一条任务时，当前指令和请求参数传递的指令不同");
			}
			return;
		}
	
		int 队列中任务数;
		if ((队列中任务数 = instQueue.size()) == 0) {
			currInst = null;
			return;
		} else {
			Instruction next = 从任务队列中取一条可执行的指令(false);
			if(next != null) currInst = next;
			else fetchNext(curr);
		}
	}

	private Instruction 从任务队列中取一条可执行的指令(boolean 限定浅货位库位) {
		 //寻找一条可执行指令时，有些任务会取出放回，所以初始容量为未执行队列的数量
		List<Instruction> dequeques = new ArrayList<>(instQueue.size());
		Instruction prefer = null, x = null;
		Stacker d = device;
		int 设备所在列 = d.getColumn();
		int 载货台所在层 = d.getLayer();
		// Computed once, before the queue is drained.
		boolean 有待执行的入库任务 = hasReadyToExecuteStoreJob();
		String 上次执行任务类型 = lastFinishedInstruction != null ? lastFinishedInstruction.getType() : null;
		
		while ((x = instQueue.get()) != null) {
			// Cancelled instructions are dropped and not requeued.
			if (isCanceled(x)) continue;
			boolean 出库任务 = analyzer.isOutward(x);
			boolean 入库任务 = !出库任务 && analyzer.isInward(x);
			if (出库任务 | 入库任务) {
			} else {
				// A job that is neither inward nor outward takes its direction from which end is
				// this crane; with this crane at both ends it stays neither and goes through the
				// inbound checks.
				Ddj from = analyzer.getDdjFrom(x), to = analyzer.getDdjTo(x);
				if (from != to) {
					if (from == this) {
						// 托盘来自本设备，任务为出库
						出库任务 = true;
					} else if (to == this) {
						入库任务 = true;
					}
				}
			}
			String 任务类型 = x.getType();
			if (debug > 5)
				debug("检查队列中指令 " + x);
			StockCell fetchAddr = 获取取货地址(x);
			// With the shallow limit, prioritised non-inbound jobs are screened for blocked deep
			// cells before the pause checks.
			if (!入库任务 && 限定浅货位库位 && x.priority > 0 && 忽略不能执行的深货位任务(x, 出库任务, fetchAddr)) {
				dequeques.add(x);
				if (debug > 5)
					debug("忽略不能执行的深货位任务 " + x);
				continue;
			}
			if (出库任务) {

				if ((pause & 2) != 0) {
					dequeques.add(x);
					if (debug > 5)
						debug("暂停出库时，忽略执行出库任务 " + x);
					continue;
				}
				DeviceFacade ssjFrom = analyzer.getSsjFrom(x);
				if (!ssjFrom.检测是否可以承接出库托盘(有待执行的入库任务, x)) {
					if (debug > (限定浅货位库位 ? 1 : 5))
						debug("队列中出库指令" + x + " 的承接托盘设备 " + ssjFrom + " 不能承接托盘");
					dequeques.add(x);
					continue;
				}
			} else {
				if ((pause & 1) != 0) {

					dequeques.add(x);
					if (debug > 5)
						debug("暂停入库时，忽略执行入库任务 " + x);
					continue;
				}
				TransDevice 卸货设备 = 找到对接输送设备(获取放货地址(x));
				if (卸货设备 != null && !卸货设备.检测是否可以承接出库托盘(false, x)) {
					if (debug > 5)
						debug("队列中入库指令" + x + " 的卸货设备 " + 卸货设备 + " 不能承接托盘");
					dequeques.add(x);
					continue;
				}
			}
			if (fetchAddr != null) {
				TransDevice 取自设备 = 找到对接输送设备(fetchAddr);
				if (取自设备 != null && !取自设备.检测是否允许取走托盘(x)) {
					if (debug > 5)
						debug("队列中指令" + x + " 的取自设备 " + 取自设备 + " 不允许取走托盘");
					dequeques.add(x);
					continue;
				}
				if (限定浅货位库位 && 忽略不能执行的深货位任务(x, 出库任务, fetchAddr)) {
					dequeques.add(x);
					if (debug > 5)
						debug("忽略不能执行的深货位任务 " + x);
					continue;
				} else if (入库任务) {
					int 取货地址列 = 转换后的列(fetchAddr);
					int 取货地址层 = Integer.parseInt(fetchAddr.getLayer());
					// For example, crane at column 5 layer 3 and fetch cell at column 5 layer 3:
					// taken at once without comparing priorities.
					if (取货地址列 == 设备所在列 && 取货地址层 == 载货台所在层) {
						// 取货地址就在堆垛机当前位置的入库任务立即执行
						prefer = x;
						break;
					}
				}
			}
			if (x.priority <= 0) {
				// 优先级不大于0的指令立即执行
				prefer = x;
				break;
			}
			if (prefer == null) {// 未设置最优指令时,设定为本次
				prefer = x;
			} else if (x.priority < prefer.priority) {// 优先级数值更小的指令更优先
				prefer = x;
			} else if (!任务类型.equals(上次执行任务类型) && !prefer.getType().equals(任务类型)) {
				prefer = x;
			} else if (x.priority == prefer.priority) {
				// At equal priority and type, the earlier start-to-execute time wins.
				if (prefer.getType().equals(任务类型) && prefer.getStartToExecuteTime() > x.getStartToExecuteTime()) {
					// 同类型指令，时间前后起作用
					prefer = x;
				} else if (prefer.getType().equals(任务类型)) {
					if (debug > 5)
						debug("队列中指令" + x + " 的接收任务时间晚于 " + prefer);
				} else if (debug > 5) {
					debug("队列中指令" + x + " 的类型不同于 " + prefer);
				}
			} else if (debug > 6)
				debug("队列中指令" + x + " 的优先级低于" + prefer);
			// Every examined instruction is kept, including any that becomes prefer; prefer is
			// skipped on requeue.
			dequeques.add(x);
		}
		
		
		// Reverse order with insertBeforeFirst keeps the original order: set aside A, B, C;
		// inserting C, B, then A leaves A, B, C at the head.
		for (int i = dequeques.size() - 1; i >= 0; i--) {
			x = dequeques.get(i);
			if (x != prefer)
				instQueue.insertBeforeFirst(x);
		}

		if (debug > 5)
			debug("返回优先执行指令 " + prefer);
		return prefer;
	}

	/**
	 * A cell that is its own shallow cell is shallow; a deep fetch cell, or for non-outbound jobs
	 * a deep drop cell, is blocked while its shallow cell is not empty.
	 */
	private boolean 忽略不能执行的深货位任务(Instruction x, boolean 出库任务, StockCell fetchAddr) {
		StockCell 浅货位地址 = 获取浅货位地址(fetchAddr);
		if (fetchAddr != 浅货位地址) {
			if (!库位状态检测接口.检测是否空库位(浅货位地址))
				return true;
		}

		if (!出库任务) {
			StockCell 放货地址 = 获取放货地址(x);
			浅货位地址 = 获取浅货位地址(放货地址);
			if (放货地址 != 浅货位地址) {
				if (!库位状态检测接口.检测是否空库位(浅货位地址))
					return true;
			}
		}
		return false;
	}
}
