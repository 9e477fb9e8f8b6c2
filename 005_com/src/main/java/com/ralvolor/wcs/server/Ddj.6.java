/*
 * Ddj drives a Stacker device and reacts to its reports: empty-out, job start, pick completed and
 * put completed. Each handler compares the job number the device reported (jobNo) with currInst,
 * or looks up a queued instruction with fetchInstruction. A completed pick sends command byte 50
 * and sets the instruction's step to 3. A completed put sends byte 59 and sets step 6. The
 * volatile fields hold the devices and cell tied to the current pick and put, shared by the
 * synchronized handlers. Failures set a warning on the device, call dso.emitError, and stop
 * handling.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.Enumeration;
import java.util.Map;

@SuppressWarnings({ "unused" })
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	// In the shown code this is assigned only on the branch where no docking transport device is
	// found for a redirected instruction.
	private volatile StockCell 最近执行任务的放货地址;
	// Cleared only when 堆垛机从本设备取货 returns true after a matched pick.
	private volatile TransDevice 当前取货任务的取货设备;

	private volatile TransDevice 当前放货任务的卸货设备;

	private volatile TransDevice 承接出库托盘设备;
	private volatile TransDevice 入库托盘来自设备;
	private volatile Instruction autoBackRetrievalInstruction;

	// -1 means no job was passed ahead; the put-complete handler compares the reported job number
	// against this value.
	private volatile int 提前传递到输送设备的任务号 = -1;
	
	// When true, an empty-out on a 转库 instruction also errors the first queued 转库 instruction that
	// starts at the same target cell.
	boolean 双伸货叉 = false;

	//空出时是否反馈放货动作完成
	boolean 反馈放货完成状态;
	// Maps key prefixes of a cell's kwbh to an outlet; null disables the conversion done before
	// command 50.
	Map<String, String> 入库转出库的库位;

	/**
	 * 设备上报空出
	 */
	private synchronized void 设备上报空出() {
		Instruction curr = currInst;
		// A cancelled current instruction, or a job number mismatch, makes the report a no-op.
		if (!isCanceled(curr) && jobNo == curr.getJobNo()) {
			// An inward instruction is only logged with the column and layer; its status and the
			// queue are left untouched.
			if (analyzer.isInward(curr)) {
				debug(new StringBuilder("出现错误：执行入库作业指令 ").append(curr).append(" 时，出现空出。此时列层值为 ").append(device.getColumn()).append(",").append(device.getLayer()).toString());
				return;
			}
			// The status is set before the listeners run, so error and updateCellData both see
			// EMPTY_OUT.
			curr.setStatus(Instruction.EMPTY_OUT);
			instLsnr.error(curr);
			instLsnr.updateCellData(curr);
			//双伸货叉转库空出时,一并处理从该目标库位出发的转库指令
			if (双伸货叉 && "转库".equals(curr.getType())) {
				Enumeration<Instruction> all = instQueue.elements();
				StockCell to = curr.getTo();
				while (all.hasMoreElements()) {
					Instruction x = all.nextElement();
					// The loop breaks on the first match, so each report errors at most one
					// follow-on instruction.
					if ("转库".equals(x.getType()) && to.equals(x.getFrom())) {
						x.setStatus(null);
						instLsnr.error(x);
						clearWarning();
						break;
					}
				}
			}
			// The next instruction is fetched whether or not 反馈放货完成状态 is set.
			removeReadyToExecuteStoreJob(curr);
			fetchNext(curr);
			if (反馈放货完成状态) {
				Instruction x;
				// If curr has a target, feedback goes out on a fresh 整盘出库 instruction with the
				// same number that copies from, carrier, producer and emptySalvers; otherwise curr
				// itself is used.
				if (curr.getTo() != null) {
					x = new Instruction(curr.getNo());
					x.emptySalvers = curr.emptySalvers;
					x.setType("整盘出库");
					x.setFrom(curr.getFrom());
					x.setCarrier(curr.getCarrier());
					x.setProducer(curr.getProducer());
				} else {
					x = curr;
				}
				反馈作业指令放货动作完成(x, false);
			}
		}
	}

	/**
	 * 设备上报开始执行任务
	 */
	private void 设备上报开始执行任务(int jobType) {
		if (debug > 7) {
			debug(new StringBuilder("从待机转入运行 ").append(Integer.toHexString(jobType)).append(", 此时上报任务号 ").append(jobNo).toString());
		}
		// The switch holds only a default case, so no job type triggers any action.
		switch (jobType) {
			default:
				break;
		}
	}

	/**
	 * 设备上报取货任务完成
	 */
	@SuppressWarnings("null")
	private synchronized void 设备上报取货任务完成() {
		Stacker d = this.device;
		int 本堆垛机当前任务号 = this.jobNo;

		if (d.isEmpty()) {
			d.setWarningMsg("取货完成后上面无货");
			dso.emitError(d.getID(), new StringBuilder("上报取货完成信号后，载货台上无托盘！当前指令为 ").append(currInst).toString());
			return;
		}
		// Job number 0 only notifies the pick device and returns without a command; the field is
		// not cleared here.
		if (本堆垛机当前任务号 == 0) {
			TransDevice x = 当前取货任务的取货设备;
			if (x != null) {
				x.堆垛机从本设备取货(this, false);
			}
			return;
		}

		Instruction curr = this.currInst;
		if (isCanceled(curr)) {
			d.setWarningMsg("指令丢失");
			dso.emitError(d.getID(), new StringBuilder("取货完成后，当前指令丢失。设备上报的任务号 ").append(本堆垛机当前任务号).toString());
			return;
		}
		
		// If currInst was cancelled, the code above warns and returns. The job-number
		// check here dereferences curr.
		if(curr.getJobNo() == 本堆垛机当前任务号) {
			if (d.getErrorMsg() == null) {
				// An empty-pallet instruction that still scanned a palletNo is sent back to the
				// source device, and no command 50 is sent.
				if(curr.emptySalvers > 0 && palletNo != null) {
					d.setWarningMsg("空托入库确扫描到条码,托盘来自设备" + 入库托盘来自设备);
					将托盘放回取货位置(palletNo, 入库托盘来自设备);
					return;
				}
				d.setWarningMsg(null);
				if (debug > 2) {
					this.debug(new StringBuilder("收到取货完成电报后，立即发送指令 ").append(curr).append(" 的卸货电报").toString()); //信息提示
				}
				// The conversion runs before command 50 so that the command carries the rewritten
				// instruction.
				if (入库转出库的库位 != null && analyzer.isInward(curr)) {
					放货前指令转换(curr, 入库转出库的库位);
				}
				TransDevice x = 当前取货任务的取货设备;
				if(x != null && x.堆垛机从本设备取货(this, false)) {
					当前取货任务的取货设备 = null;
				}
				sendSimpleCommand((byte) 50, curr);
				curr.step = 3;
			}
			return;
		}
			
		Instruction inst = fetchInstruction(本堆垛机当前任务号);
		if (inst == null) {
			d.setWarningMsg("任务号不匹配");
			dso.emitError(d.getID(), new StringBuilder("取货完成后，当前作业指令 ").append(curr).append(" 的任务号 ").append(curr.getJobNo()).append(" 不同于设备上报的任务号 ").append(本堆垛机当前任务号).toString());
			return;
		}
		// For example, with curr.priority -2 and inst.priority 0, if no docking device exists for
		// inst's pick address, command 50 is written straight to that address and inst is kept as
		// autoBackRetrievalInstruction.
		if(curr.priority < -1 && inst.priority >= -1) {
			StockCell dstAddress = 获取取货地址(inst);
			TransDevice 对接设备 = 找到对接输送设备(dstAddress);
			if(对接设备 == null) {
				最近执行任务的放货地址 = dstAddress;
				当前放货任务的卸货设备 = 对接设备;
				int jobNo = inst.getJobNo();
				this.autoBackRetrievalInstruction = inst;
				writeMessageWithOpc(dstAddress, (byte) 50, jobNo);
				inst.step = 3;
				return;
			}
		}
		if (d.getErrorMsg() == null) {
			if (debug > 2) {
				this.debug(new StringBuilder("收到取货完成电报后，立即发送指令 ").append(inst).append(" 的卸货电报").toString()); //信息提示
			}
			if (入库转出库的库位 != null && analyzer.isInward(inst)) {
				放货前指令转换(inst, 入库转出库的库位);
			}
			TransDevice x = 当前取货任务的取货设备;
			if(x != null && x.堆垛机从本设备取货(this, false)) {
				当前取货任务的取货设备 = null;
			}
			sendSimpleCommand((byte) 50, inst);
			inst.step = 3;
		}
	}


	private void 放货前指令转换(Instruction curr, Map<String, String> 入库转出库的库位) {
		// Locking the instruction keeps the type, from, to and entrance changes together for other
		// code that locks the same object.
		synchronized (curr) {
			StockCell to = curr.getTo();
			if(to != null) {
				String kwbh = to.getKwbh();
				for (Map.Entry<String, String> one : 入库转出库的库位.entrySet()) {
					// The first prefix met in the map's iteration order wins.
					if(kwbh.startsWith(one.getKey())) {
						String 出库口 = one.getValue();
						if (analyzer.getDdjTo(curr) != this) {
							curr.setFootprint(null);
						}
						// The former target becomes the source and the target is cleared, turning
						// the job into an outbound one.
						curr.setType("整盘出库");
						curr.setFrom(to);
						curr.setTo(null);
						analyzer.changeEntrance(curr, 出库口);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 设备上报放货完成
	 */
	private synchronized void 设备上报放货完成() {

		int 本堆垛机当前任务号 = this.jobNo;

		if (!device.isEmpty()) {
			device.setWarningMsg("放货完成后上面有货");
			dso.emitError(device.getID(), new StringBuilder("上报放货完成信号后，载货台上有托盘！当前指令为 ").append(currInst).toString());
			return;
		}

		if(本堆垛机当前任务号 == 0) {
			//无任务号时直接确认完成
			sendSimpleCommand((byte) 59, null);
			return;
		}
		Instruction curr = this.currInst;

		// This check comes before the cancellation check; byte 59 goes out with null if the
		// downstream device's current job number differs.
		if(提前传递到输送设备的任务号 == 本堆垛机当前任务号) {
			//任务已提前传递给承接出库托盘的设备,以该设备的当前指令确认完成
			DeviceFacade d = this.承接出库托盘设备;
			Instruction inst = d != null ? d.getCurrentInst() : null;
			sendSimpleCommand((byte) 59, inst != null && inst.getJobNo() == 本堆垛机当前任务号 ? inst : null);
			return;
		}
		
		if (isCanceled(curr)) {
			device.setWarningMsg("指令丢失");
			dso.emitError(device.getID(), new StringBuilder("放货完成后，当前指令丢失。设备上报的任务号 ").append(本堆垛机当前任务号).toString());
			return;
		}else if(curr.getJobNo() == 本堆垛机当前任务号) {
			sendSimpleCommand((byte) 59, curr);
			curr.step = 6;
			return;
		}

		// This fallback covers a reported job number that differs from currInst.
		Instruction inst = fetchInstruction(本堆垛机当前任务号);
		if (inst == null) {
			device.setWarningMsg("任务号不匹配");
			dso.emitError(device.getID(), new StringBuilder("放货完成后，当前作业指令 ").append(curr).append(" 的任务号 ").append(curr.getJobNo()).append(" 不同于设备上报的任务号 ").append(本堆垛机当前任务号).toString());
			return;
		}else {
			sendSimpleCommand((byte) 59, inst);
			inst.step = 6;
		}
		
	}
	

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}
	
}
