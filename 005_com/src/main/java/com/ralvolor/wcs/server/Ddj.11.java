/*
 * Drives a stacker crane (Stacker) by sending command telegrams to its PLC, either through an OPC
 * item group when COMMAND_BYTES is null or by cloning that byte template and sending it on every
 * port. A sent telegram may be kept in 最近下发给PLC的电报, and while it is set 检测是否闲置 reports the crane
 * as busy; clearWarning and the recall path in reset clear it. When jobNo is -1, reset, stop and
 * clearWarning only change the Stacker model's fields and send nothing. 尝试卸货 checks the docked
 * conveyor before each pick or drop command. Upcoming inbound instructions are kept in a list
 * locked on itself.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler,
		MotorStatusChangeObserver, MessageResender {
	/**
	 * Bit field: reset refuses work only when both low bits are set (value 3), while resend drops
	 * retries for any nonzero value.
	 */
	private volatile byte pause = 0;
	/**
	 * Set by 尝试卸货 when the conveyor it wanted was not ready; reset uses it to force an offload
	 * while the crane is loaded.
	 */
	private volatile DeviceFacade targetToOffload;
	/**
	 * Telegram template; each command clones it, so the shared template is never written to.
	 */
	static byte[] COMMAND_BYTES;
	private PortComm[] ports;
	/**
	 * 最近一次下发任务所用的取货、放货地址及对接的输送设备
	 */
	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private Motor motorX, motorY, motorZ;
	/**
	 * Set to true by 尝试卸货 once an offload command has been sent.
	 */
	volatile boolean beOffloading;
	volatile DeviceFacade offloadingTarget;
	/**
	 * Guarded by synchronizing on the list itself, in all three accessors at the end of the class.
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
	/**
	 * Updated only when command 49, 50 or 51 is sent.
	 */
	private volatile long 最近发送任务电报时间;
	private volatile String 未自动执行原因;
	private long 最近状态改变时间 = 0L;

	@Override
	public void reset(Object argument) {
		Stacker d = device;
		// Simulation mode: each call steps the direction fields through a cycle, for example null
		// to TRUE to FALSE to null.
		if (jobNo == -1) {
			d.setDirection(d.getDirection() == null ? Boolean.TRUE
					: d.getDirection().booleanValue() ? Boolean.FALSE : null);
			d.setYDirection(d.getYDirection() == null ? Boolean.FALSE
					: !d.getYDirection().booleanValue() ? Boolean.TRUE : null);
			d.setColumn((short) (d.getColumn() + 1));
			// Z direction runs from 0 to 16 and wraps, so 16 becomes 17 and then 0.
			short nw = (short) (d.getZDirection() + 1);
			if (nw > 16)
				nw = 0;
			d.setZDirection(nw);
			return;
		}

		// Checks run in this order, and the first one that fails throws; the messages name the
		// cause.
		if ((pause & 3) == 3)
			throw new IllegalStateException("出入库都暂停了");
		if (!d.isOnline())
			throw new IllegalStateException("设备未联机");
		if (d.getForkPos() != 132)
			throw new IllegalStateException("货叉不在原位");
		short status = d.getStatus();
		if (status != 48 && status != 50)
			throw new IllegalStateException("设备未待机");
		String errorMsg = d.getErrorMsg();
		// An active error is let through only if its text ends with one of these three suffixes.
		if (errorMsg != null && !errorMsg.endsWith("地址错")
				&& !errorMsg.endsWith("超时") && !errorMsg.endsWith("空出"))
			throw new IllegalStateException("需要先解警");
		// 堆垛机载货且有待卸货的目标设备时，手工强制卸货；否则下发召回命令
		DeviceFacade target = targetToOffload;
		// The crane is loaded and an earlier offload attempt left a target, so the offload is
		// forced by hand instead of recalling.
		if (!device.isEmpty() && target != null) {
			if (target.jobType != 50)
				throw new IllegalStateException("必需在设备 " + target
						+ " 待机时才能卸货！");
			else if (target.isRunning())
				throw new IllegalStateException("必需在设备 " + target
						+ " 静止状态时才能卸货！");
			else if (target instanceof Ssj) {
				Chain ssj = ((Ssj) targetToOffload).device;
				if (ssj.isAvailAhead())
					throw new IllegalStateException("必需在设备 " + target
							+ " 前端无货时才能卸货！");
			}
			if (debug > 5)
				debug("手工强制发送卸货电报");
			sendSimpleCommand((byte) 51, null);
			// Cleared so that a second reset falls through to the recall branch.
			targetToOffload = null;
		} else {
			StockCell addr = null;
			// 参数为召回的具体地址
			if (argument instanceof String) {
				String callbackAddr = (String) argument;
				addr = new StockCell(callbackAddr);
			}
			// The recall uses command 55 with job number 0. A String argument adds a recall
			// address.
			byte commandID = 55;
			int jobNo = 0;
			if (COMMAND_BYTES == null)
				writeMessageWithOpc(addr, commandID, jobNo);
			else {
				byte[] cmdBytes = COMMAND_BYTES.clone();
				cmdBytes[2] = commandID;
				writeJobNo(cmdBytes, 3, jobNo);
				if (addr != null) {
					// When template byte 1 is 50, the address fills both address blocks (offsets
					// 10 and 7); otherwise only the block at 7.
					if (cmdBytes[1] == 50) {
						writeAddr(cmdBytes, addr, 10);
						writeAddr(cmdBytes, addr, 7);
					} else
						writeAddr(cmdBytes, addr, 7);
				}
				// Sent with times -1, so 发送电报 does not record it; the pending telegram is then
				// cleared explicitly, which lets 检测是否闲置 pass again.
				发送电报(cmdBytes, -1);
				最近下发给PLC的电报 = null;
				if (debug > 9)
					debug("下发了召回请求");
			}
		}
	}

	/**
	 * Writes the command as named OPC items: five (row, column, layer, job, type) with an address,
	 * or two without. Each address part and the command are reduced by 48, so command 55 is
	 * written as 7.
	 */
	private void writeMessageWithOpc(StockCell addr, byte commandID, int jobNo) {
		ItemGroup ig = getItemGroup();
		try {
			StringBuffer cmdBytes = new StringBuffer();
			int[] indexItems;
			int[] itemValues;
			if (addr != null) {
				indexItems = ig.getIndex(new String[] { "排", "列", "层", "任务号",
						"任务类型" });
				short[] addrBytes = convertCellNo(addr);
				itemValues = new int[] { addrBytes[0] - 48,
						addrBytes[1] - 48, addrBytes[2] - 48, jobNo,
						commandID - 48 };
				cmdBytes.append(itemValues[0]).append(' ');
				cmdBytes.append(itemValues[1]).append(' ');
				cmdBytes.append(itemValues[2]).append(' ');
			} else {
				indexItems = ig.getIndex(new String[] { "任务号", "任务类型" });
				itemValues = new int[] { jobNo, commandID - 48 };
			}
			ig.syncWrite(indexItems, indexItems.length, itemValues);
			// The last two values are always the job number and the command type, so the log text
			// reads like "r c l job type" or "job type".
			cmdBytes.append(itemValues[itemValues.length - 2]);
			cmdBytes.append(' ');
			cmdBytes.append(itemValues[itemValues.length - 1]);
			String cmdStr = cmdBytes.toString();
			// Command 53 is never kept as pending, so sending it does not make 检测是否闲置 fail.
			if (53 != commandID) {
				最近下发给PLC的电报 = cmdStr.getBytes();
			}
			if (debug > 1)
				debug("给PLC下发电报 " + cmdStr);

			byte commandType = commandID;
			if (commandType == 49 || commandType == 50 || commandType == 51) {
				最近发送任务电报时间 = System.currentTimeMillis();
			}
			最近状态改变时间 = 0;
			
		} catch (Exception ex) {
			// Any OPC failure is logged and rethrown with the cause, so callers never see a
			// half-recorded send.
			debug(ex + " when write command " + commandID);
			throw new IllegalStateException("给PLC下发电报失败：" + commandID, ex);
		}
	}

	@Override
	public void stop() {
		// 当没有具体的任务号时，也就没有具体的指令地址，调试范围之内直接操作相关属性完事
		if (jobNo == -1) {
			device.setEmpty(!device.isEmpty());
			device.setLayer((short) (device.getLayer() + 1));
			short nw = (short) (device.getForkPos() + 1);
			if (nw > 144)
				nw = 129;
			device.setForkPos(nw);
		} else {
			// Command 56 is sent with times -1 inside sendSimpleCommand, so it never becomes the
			// pending telegram.
			sendSimpleCommand((byte) 56, null);
			if (debug > 5)
				debug("下发了急停请求");
		}
	}

	public void 手动确认放货完成() {
		// Allowed only while the status is 53; any other status throws.
		if (device.getStatus() == 53) {
			sendSimpleCommand((byte) 59, null);
			if (debug > 5)
				debug("下发了强制放货完成通信请求");
		} else
			throw new IllegalStateException("当前状态并不是“放货完成”");
	}

	@Override
	public void clearWarning() {
		Stacker d = device;
		// Simulation: clears the error, lowers the column but not below 0, and gives an offline
		// model the online, status-48, fork-132 values that reset's checks accept.
		if (jobNo == -1) {
			d.setErrorMsg(null);
			short nw = (short) (d.getColumn() - 1);
			if (nw >= 0)
				d.setColumn(nw);
			if (!d.isOnline()) {
				d.setOnline(true);
				d.setMode((short) 0x3300);
				d.setStatus((short) 48);
				d.setForkPos((short) 132);
			}
			return;
		}

		// A warning is cleared only locally. An error needs command 53 to the PLC. With no error,
		// just the pending telegram is dropped.
		if (d.getWarningMsg() != null)
			device.setWarningMsg(null);
		if (d.getErrorMsg() != null) {
			sendSimpleCommand((byte) 53, null);
			if (debug > 9)
				debug("下发了清警请求");
		}else if(最近下发给PLC的电报 != null) { 
			最近下发给PLC的电报 = null;
		}
	}

	@Override
	public Byte pause(Byte type) {
		// With null the current value is returned unchanged. Otherwise the new value is stored and
		// returned.
		byte old = pause;
		if (type == null)
			return old;
		pause = type;
		return type;
	}

	public boolean 检测是否正在卸货中() {
		// The fork is away from position 132 while the status is 51.
		if (device.getForkPos() != 132 && device.getStatus() == 51) {
			return true;
		}

		return false;
	}

	public boolean 检测是否正在取货中() {
		if (device.getForkPos() != 132 && device.getStatus() == 49) {
			return true;
		}

		return false;
	}

	/**
	 * 堆垛机空载且处于可中断的状态时返回true
	 */
	public boolean 正执行可中断作业() {
		if (!device.isEmpty())
			return false;
		short status = device.getStatus();
		if (status == 54 || status == 53 || status == 55 || status == 48)
			return true;
		return false;
	}

	@Override
	public boolean 检测是否闲置(Instruction forTarget) {
		Stacker d = device;
		// Idle means online, no pending telegram, fork at 132, status 48 or 50, an error 可下发任务的报警
		// allows, and a current instruction that is canceled or not FULL_IN.
		boolean ok = d.isOnline() && 最近下发给PLC的电报 == null
				&& d.getForkPos() == 132;
		if (ok) {
			short status = d.getStatus();
			ok = status == 48 || status == 50;
			if (ok) {
				String errorMsg = d.getErrorMsg();
				ok = 可下发任务的报警(errorMsg);
				if (ok) {
					Instruction curr = currInst;
					// The status of curr is read only when isCanceled(curr) is false.
					ok = isCanceled(curr) || !Instruction.FULL_IN.equals(curr.getStatus());
				}
			}
		}
		return ok;
	}

	@Override
	public boolean isRunning() {
		Stacker d = device;
		// Every status other than 48 and 56 counts as running.
		if (d.getStatus() != 48 && d.getStatus() != 56)
			return true;
		return false;
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	/**
	 * 给PLC发送指定的命令字
	 * 
	 * @param commandID
	 *            命令字
	 * @param an
	 *            相关的指令，如果有的话
	 */
	private void sendSimpleCommand(byte commandID, Instruction an) {
		// Commands 54 and 60 keep the facade's own job number even when an instruction is given.
		int jobNo = this.jobNo;
		StockCell addr;
		if (an != null) {
			if (54 == commandID || 60 == commandID)
				;
			else
				jobNo = an.getJobNo();
			// An empty crane (except for command 59) gets the pickup address, and a loaded one
			// gets the drop address. Each address is remembered for later telegrams.
			if (device.isEmpty() && commandID != 59) {
				addr = 最近执行任务的取货地址 = 获取取货地址(an);
				if (commandID == 49) {
					当前取货任务的取货设备 = 找到对接输送设备(addr);
					当前放货任务的卸货设备 = null;
				}
			} else {
				addr = 最近执行任务的放货地址 = 获取放货地址(an);
				if (commandID == 50) 当前放货任务的卸货设备 = 找到对接输送设备(addr);
			}
		} else {
			addr = null;
		}

		if (COMMAND_BYTES == null)
			writeMessageWithOpc(addr, commandID, jobNo);
		else {
			byte[] cmdBytes = COMMAND_BYTES.clone();
			cmdBytes[2] = commandID;
			writeJobNo(cmdBytes, 3, jobNo);
			if (addr != null) {
				// With template byte 1 equal to 50, commands 50 and 51 put the drop address at 10
				// and the last pickup address at 7; other commands put the same address in both
				// blocks.
				if (cmdBytes[1] == 50) {
					if (commandID == 51 || commandID == 50) {
						writeAddr(cmdBytes, addr, 10);
						addr = 最近执行任务的取货地址;
						if (addr != null)
							writeAddr(cmdBytes, addr, 7);
					} else {
						writeAddr(cmdBytes, addr, 10);
						writeAddr(cmdBytes, addr, 7);
					}
				} else
					writeAddr(cmdBytes, addr, 7);
			}
			// Commands 56, 55 and 53 go out with -1 and are not recorded. All others use 0 and
			// become the pending telegram until cleared.
			发送电报(cmdBytes, commandID != 56 && commandID != 55
					&& commandID != 53 ? 0 : -1);
		}
	}

	/**
	 * 向对接的输送设备申请作业
	 */
	public synchronized boolean 尝试卸货() {
		// Synchronized so that two callers cannot both send command 51 for the same crane.
		Instruction an = getCurrentInst();
		if (an == null) {
			if (this.targetToOffload != null)
				this.targetToOffload = null;
			未自动执行原因 = "申请卸货时，指令丢失";
			return false;
		}

		TransDevice targetToOffload = null;
		if (!isEmpty()) {
			targetToOffload = 获取卸货设备(an);
			// A loaded crane means the instruction has reached at least step 5.
			if (an.step <= 4)
				an.step = 5;
			// With no conveyor found, command 51 is still sent, and false is returned.
			if (targetToOffload == null) {
				if (debug > 1)
					debug(an + " 申请卸货到 " + an.getTo() + " 失败");
				this.targetToOffload = targetToOffload;
				offloadingTarget = null;
				sendSimpleCommand((byte) 51, an);
				return false;
			}
			StockCell to = an.getTo();
			// Before and after the conveyor calls, an.getTo() is compared by reference, so a
			// destination swapped during them picks a new conveyor.
			if (!targetToOffload.检测是否闲置(an)) {
				if (debug > 1)
					debug(an + " 申请卸货到 " + targetToOffload + " 失败");
				if (an.getTo() != to)
					targetToOffload = 获取卸货设备(an);
				if (targetToOffload instanceof Fpc) {
					((Fpc) targetToOffload).gotoOffloadPosition(an);
				}
				this.targetToOffload = targetToOffload;
				offloadingTarget = null;
				未自动执行原因 = targetToOffload + "不处于闲置状态";
				return false;
			}
			sendSimpleCommand((byte) 51, an);
			if (an.getTo() != to)
				targetToOffload = 获取卸货设备(an);

			this.targetToOffload = null;
			offloadingTarget = targetToOffload;
			beOffloading = true;
			an.step = 5;
			if (debug > 2)
				debug(an + " 成功申请卸货");
		} else {
			// Empty crane: picking up. If no conveyor docks at the source, command 51 is sent
			// without any check.
			targetToOffload = 找到对接输送设备(an.getFrom());
			if (targetToOffload != null) {
				if (!targetToOffload.检测是否允许取走托盘(an)) {
					if (debug > 1)
						debug(an + " 从 " + targetToOffload + " 申请取货失败");
					this.targetToOffload = targetToOffload;
					未自动执行原因 = targetToOffload + "不允许取走托盘";
					return false;
				}
			}
			sendSimpleCommand((byte) 51, an);
			// Only step 2 advances to 3, so a later step is never moved back.
			if (an.step == 2)
				an.step = 3;

			this.targetToOffload = null;
			if (debug > 2)
				debug(an + " 成功申请取货");
		}
		未自动执行原因 = null;
		return true;
	}

	private TransDevice 获取卸货设备(Instruction an) {
		TransDevice targetToOffload;
		// Outward jobs, and transfers that end at another stacker, unload to the conveyor from
		// getSsjFrom; all others unload to the conveyor at the destination cell.
		if (analyzer.isOutward(an))
			targetToOffload = analyzer.getSsjFrom(an);
		else if (analyzer.isTransfer(an) && analyzer.getDdjTo(an) != this)
			targetToOffload = analyzer.getSsjFrom(an);
		else
			targetToOffload = 找到对接输送设备(an.getTo());
		return targetToOffload;
	}

	private void checkMessage(byte[] msgBytes, int begin, int length)
			throws InvalidMessageException {
		// 电报须以'('开头、以')'结尾
		if (msgBytes[begin] != '(' || msgBytes[begin + length - 1] != ')') {
			if (debug > 5)
				debug("连接的串口上报的电报不正确 " + new String(msgBytes, begin, length));
			int i;
			for (i = 0; i < length; i++) {
				if (')' == msgBytes[i + begin]) {
					i++;
					break;
				}
			}
			throw new InvalidMessageException(i);
		}
	}

	private void writeAddr(byte[] cmdBytes, StockCell target, int blockIndex) {
		// The address elements go into consecutive bytes starting at blockIndex.
		short[] addr = convertCellNo(target);
		for (int index = 0; index < addr.length; index++) {
			write(cmdBytes, blockIndex + index, addr[index]);
		}
	}

	private void 发送电报(byte[] cmdBytes, int times) {
		// On the first port that fails, the send stops. The telegram is then neither recorded nor
		// timestamped, and later ports are skipped.
		for (int i = 0; i < ports.length; i++) {
			try {
				ports[i].sendMessage(cmdBytes);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// times 0 records the telegram as pending, a positive count reports a resend error, and a
		// negative value does neither.
		if (times == 0)
			最近下发给PLC的电报 = cmdBytes;
		else if (times > 0) {
			dso.emitError(
					getID(),
					new StringBuilder(times + "").append(" 次重发电报 ")
							.append(toString(cmdBytes, 0, cmdBytes.length))
							.toString());
		}
		if (debug > 3)
			debug(new StringBuilder("下发电报 ").append(
					toString(cmdBytes, 0, cmdBytes.length)).toString());
		byte commandType = cmdBytes[2];
		if (commandType == 49 || commandType == 50 || commandType == 51) {
			最近发送任务电报时间 = System.currentTimeMillis();
		}
		最近状态改变时间 = 0;
	}

	@Override
	public void resend(byte[] content, int times) {
		// Any nonzero pause suppresses resends.
		if (pause != 0) {
			debug("堆垛机暂停了，电报重发被忽略");
			return;
		}
		发送电报(content, times);
	}

	void setMotorX(Motor m) {
		motorX = m;
		// Each motor setter registers this facade as the motor's status observer.
		m.statusObserver = this;
	}

	void setMotorY(Motor m) {
		motorY = m;
		m.statusObserver = this;
	}

	void setMotorZ(Motor m) {
		motorZ = m;
		m.statusObserver = this;
	}

	@Override
	public void motorStatusChanged(String id, int oldStatus, int newStatus,
			long oldStatusRecordTime) {
		// Runtime is logged only when a motor goes from a nonzero status to 0, covering the span
		// from oldStatusRecordTime until now.
		if (oldStatus != 0 && newStatus == 0) {
			runtimeLogger.record(id, oldStatusRecordTime,
					System.currentTimeMillis());
		}
	}

	public boolean hasReadyToExecuteStoreJob() {
		synchronized (就快要执行的入库任务) {
			List<Instruction> jobs = 就快要执行的入库任务;
			// Canceled entries are removed while scanning; i-- keeps the next entry from being
			// skipped. The method returns true at the first live entry.
			for (int i = 0; i < jobs.size(); i++) {
				if (!isCanceled(jobs.get(i)))
					return true;
				jobs.remove(i--);
			}
			return !jobs.isEmpty();
		}
	}

	public void putReadyToExecuteStoreJob(Instruction inst) {
		synchronized (就快要执行的入库任务) {
			// Entries already present by equals() are not added again.
			if (就快要执行的入库任务.indexOf(inst) < 0)
				就快要执行的入库任务.add(inst);
		}
	}

	void removeReadyToExecuteStoreJob(Instruction target) {
		synchronized (就快要执行的入库任务) {
			就快要执行的入库任务.remove(target);
		}
	}
}
