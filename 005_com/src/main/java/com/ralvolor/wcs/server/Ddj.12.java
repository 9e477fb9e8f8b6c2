/*
 * Runs one stacker crane on top of DeviceFacade. It builds an HTML status summary, gathers the
 * stock cells that the current, queued and pending-return instructions touch, and decides whether
 * an instruction may run from the pause bits and the readiness of the conveyors on either side. It
 * also handles the inbound pre-check, returning an earlier retrieved pallet, fire and smoke jobs,
 * and trimming pallet barcodes. Its methods share currInst, instQueue and the time of the last
 * task telegram, which gates new telegrams to 6 s and 3 s gaps. Entry points that swap the current
 * instruction push the old one back to the head of the queue so that it runs next. Persistence
 * appends two values after the superclass state, and restore must read them in the same order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	/**
	 * Asked by 取待入托盘前处理 whether a shallow slot is empty before it tries to move the pallet on that
	 * slot out of the way.
	 */
	CellStatusChecker 库位状态检测接口;
	/**
	 * 堆垛机的暂停标志。
	 * <ul>
	 * <li>【位0】（&1）置位时表示暂停执行入库任务。
	 * <li>【位1】（&2）置位时表示暂停执行出库任务。
	 * </ul>
	 */
	private volatile byte pause = 0;
	protected char[] 托盘条码字节序列;
	/**
	 * Conveyor that an inbound pallet came from; the status page shows it as the source when an
	 * instruction has neither a from cell nor a docking conveyor at its pickup address.
	 */
	private volatile TransDevice 入库托盘来自设备;
	/**
	 * Set by 送回之前出库托盘 and written to and read from the state file; nothing else in this class
	 * reads it.
	 */
	private volatile Instruction autoBackRetrievalInstruction;
	/**
	 * Only its size is shown here, on the status page when hasReadyToExecuteStoreJob reports true.
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
	/**
	 * 最近一次发送任务电报的时间。
	 */
	private volatile long 最近发送任务电报时间;
	/**
	 * -1表示已重置
	 */
	private volatile int 提前传递到输送设备的任务号 = -1;
	/**
	 * Scanned by get所有的临时入库库位列表; an entry counts only when its status is non-null, and it
	 * contributes its from cell, or its to cell when the from cell is null.
	 */
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	/**
	 * 本堆垛机对应的灭火水箱库位地址
	 */
	StockCell 灭火水箱库位;
	/**
	 * 本堆垛机的紧急卸货地址
	 */
	StockCell 紧急卸货地址;
	/**
	 * 最近一次未自动执行任务的原因
	 */
	private volatile String 未自动执行原因;
	/**
	 * Stays at zero or above, because 设定自动入空盘的个数 rejects negative values.
	 */
	private int 单次自动入空盘个数;

	/**
	 * 返回供显示的详细状态信息（HTML表格行）。
	 */
	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = createHeader();
		// Job types below 0x30 produce no activity row; 0x30 and 0x32 show as standby, and any
		// other value shows as running a task.
		if (jobType >= 0x30) {//没有初始化的设备就不必给用户乱显示了
			sb.append("<tr><td>当前作业状态<td>").append(jobType != 0x30 && jobType != 0x32 ? "正执行任务" : "待机");
		}

		if (jobNo >= 0) {
			sb.append("<tr><td>上报的任务号<td>").append(jobNo);
			// A negative lastJobNo means there is no earlier job to compare, so the "上次为" note is
			// left out.
			if (jobNo != lastJobNo && lastJobNo >= 0) {
				sb.append("(上次为").append(lastJobNo).append(")");
			}
		}
		// inst is reused below as the loop and scratch variable for the queue, the last passed and
		// the last finished instructions, so curr keeps the current one.
		Instruction curr = currInst, inst = curr;
		if (!isCanceled(inst)) {
			sb.append("<tr><td>当前作业指令<td>");
			if (curr.getProducer() != null) {
				sb.append(curr.getProducer()).append('.');
			}
			sb.append(curr.getJobNo());
			sb.append(' ');

			if (curr.emptySalvers > 0) {
				sb.append("空托盘");
			}
			sb.append(curr.getType());
			String tph = curr.getCarrier();
			if (tph != null)
			{
				sb.append(" 托盘号 ").append(tph);
			}

			sb.append("<BR>");
			if (curr.getFrom() != null)
			{
				sb.append(curr.getFrom());
			} else {
				// With no explicit source cell, the source falls back to the docking conveyor at
				// the pickup address, then to the recorded source conveyor; if both are null,
				// nothing is printed before the arrow.
				DeviceFacade from = 找到对接输送设备(获取取货地址(curr));
				if (from != null) {
					sb.append(from);
				} else if (入库托盘来自设备 != null) {
					sb.append(入库托盘来自设备);
				}
			}

			if (curr.getTo() != null)
			{
				sb.append("->").append(curr.getTo());
			} else {
				sb.append("->").append(获取卸货设备(curr));
			}
			if (curr.getGotoDevice() != null)
			{
				sb.append("->").append(curr.getGotoDevice());
			}
		}

		// The source conveyor is shown on its own row only while the crane carries a load.
		if (入库托盘来自设备 != null && !device.isEmpty())
		{
			sb.append("<tr><td>托盘来自设备<td>").append(入库托盘来自设备);
		}

		String tph = palletNo;
		if (tph != null && tph.length() > 0) {
			sb.append("<tr><td>托盘号<td>").append(tph);
			if (安装有托盘扫码器) {
				sb.append("(来自扫码器)");
			}
		}

		//队列中待执行的指令
		Queue q = instQueue;

		// Canceled entries are skipped and never counted, but the "...共" total uses q.size(), so
		// it includes canceled entries.
		if (q.size() > 0) {
			sb.append("<tr><td>队列中指令<td>");
			Enumeration<Instruction> insts = q.elements();
			int max = 5;
			int cnt = 0;
			while (insts.hasMoreElements()) {
				inst = insts.nextElement();
				if (isCanceled(inst)) {
					continue;
				}
				if (cnt > 0) {
					sb.append(',');
				}
				// With max 5, job numbers are printed while cnt runs from 0 to 5, so at most six
				// appear; the seventh live entry adds a comma and then "...共 N" instead of its
				// number.
				if (cnt > max) {
					sb.append("...共 ").append(q.size());
					break;
				}
				sb.append(inst.getJobNo());
				cnt++;
			}
		}

		//最近传递的指令
		if ((inst = super.lastPassedInstruction) != null)
		{
			sb.append("<tr><td>最近传递指令<td>");
			sb.append(inst.getJobNo()).append("(指令号：").append(inst.getNo()).append(')');

			if (inst.emptySalvers > 0)
			{
				sb.append(" 空盘数 ").append(inst.emptySalvers);
			}
			sb.append(inst.getType());
			if ((tph = inst.getCarrier()) != null && tph.length() > 0) {
				sb.append(" 托盘 ").append(tph);
			}
		}

		//最近完成的指令
		if ((inst = super.lastFinishedInstruction) != null)
		{
			sb.append("<tr><td>最近完成指令<td>");
			sb.append(inst.getJobNo()).append("(指令号：").append(inst.getNo()).append(')');

			if (inst.emptySalvers > 0)
			{
				sb.append(" 空盘数 ").append(inst.emptySalvers);
			}
			sb.append(inst.getType());
			if ((tph = inst.getCarrier()) != null && tph.length() > 0) {
				sb.append(" 托盘 ").append(inst.getCarrier());
			}
		}

		if (hasReadyToExecuteStoreJob()) {
			sb.append("<tr><td>待执行入库指令数<td>").append(就快要执行的入库任务.size());
		}

		if (最近下发给PLC的电报 != null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}

		if (最近发送任务电报时间 > 0) {
			sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送任务电报时间));
		}
		if (未自动执行原因 != null) {
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		}
		if (未自动生成任务原因 != null) {
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		}

		return sb.toString();
	}

	/**
	 * 返回队列中指令、当前指令及待回库指令所涉及的库位。
	 *
	 * @return 以单引号括起、逗号分隔的库位列表，如 'A02','A06'；没有时返回null。
	 */
	private String get所有的临时入库库位列表() {
		Instruction inst = getCurrentInst();
		StringBuffer result = new StringBuffer();

		StockCell 入库库位;
		Enumeration<Instruction> x = instQueue.elements();
		while (x.hasMoreElements()) {
			Instruction queued = x.nextElement();
			if ((入库库位 = queued.getTo()) != null) {
				if (result.length() > 0) {
					result.append(',');
				}
				result.append('\'').append(入库库位).append('\'');
				// A queued instruction with priority below -1 also adds its from cell, but only
				// when it has a to cell; queued instructions without a to cell add nothing.
				if (queued.priority < -1 && (入库库位 = queued.getFrom()) != null) {
					result.append(',');
					result.append('\'').append(入库库位).append('\'');
				}
			}
		}
		if (inst != null && (入库库位 = inst.getTo()) != null) {
			if (result.length() > 0) {
				result.append(',');
			}
			result.append('\'').append(入库库位).append('\'');
		}

		for (Instruction one : 待回库指令) {
			if (one.getStatus() != null && ((入库库位 = one.getFrom()) != null || (入库库位 = one.getTo()) != null)) {
				if (result.length() > 0) {
					result.append(',');
				}
				result.append('\'').append(入库库位).append('\'');
			}
		}
		// Example result: 'A02','A06'. An empty buffer returns null rather than an empty string.
		return result.length() > 0 ? result.toString() : null;
	}

	/**
	 * 返回系统内所有还有等待操作的库位列表。
	 *
	 * @return 包含等待进行取出、放入操作的全部库位信息，一个对象一个库位，也可能为空的列表，永不返回null值。
	 */
	private List<StockCell> get所有操作库位列表() {
		// The capacity covers one cell per queued instruction plus one, and the list grows if both
		// cells are present.
		ArrayList<StockCell> all = new ArrayList<StockCell>(instQueue.size() + 1);

		Instruction inst = getCurrentInst();
		if (inst != null) {
			StockCell 库位 = inst.getFrom();
			if (库位 != null) {
				all.add(库位);
			}
			库位 = inst.getTo();
			if (库位 != null) {
				all.add(库位);
			}
		}
		if (instQueue.size() > 0) {
			Enumeration<Instruction> x = instQueue.elements();
			while (x.hasMoreElements()) {
				inst = x.nextElement();
				// Queued instructions that have never run are left out, while the current
				// instruction is always included.
				if (inst.getStatus() == null) {//还未执行过
					continue;
				}
				StockCell 库位;
				if ((库位 = inst.getTo()) != null) {
					all.add(库位);
				}
				if ((库位 = inst.getFrom()) != null) {
					all.add(库位);
				}
			}
		}
		return all;
	}

	/**
	 * 找寻从指定库位取出托盘的作业指令，先查当前指令，再查队列中未取消的指令。
	 *
	 * @param target 待提取作业指令的库位地址，调用之前请保证其值非空。
	 * @return 操作指定出库地址的指令或者null。
	 */
	Instruction get操作指定库位的取出指令(StockCell target) {
		Instruction inst = getCurrentInst();

		// Quick exit: an empty queue and no current source cell mean no instruction can match.
		if (instQueue.size() == 0 && (inst == null || inst.getFrom() == null)) {
			return null;
		}
		StockCell 出库库位;
		//先判断当前指令
		if (inst != null && (出库库位 = inst.getFrom()) != null && 出库库位.equals(target))//这里不用isCanceled(curr)
		{
			return inst;
		}

		Enumeration<Instruction> x = instQueue.elements();
		while (x.hasMoreElements()) {
			inst = x.nextElement();
			// Queued instructions are checked for cancellation, unlike the current one above, and
			// the first match in queue order wins.
			if (isCanceled(inst) || (出库库位 = inst.getFrom()) == null || !出库库位.equals(target)) {
				continue;
			}
			return inst;
		}

		return null;
	}

	/**
	 * 取待入托盘前的处理流程：请求分配入库库位，若其浅货位上有托盘则尝试先转走。
	 *
	 * @param curr 缺乏预计入目的库位的入库作业指令。
	 * @return 仅当需先转走浅货位上托盘且已找到转入库位时返回true。
	 */
	private boolean 取待入托盘前处理(Instruction curr) {
		// The conveyor that triggered the request is looked up from the carrier location and then
		// used for screen messages and warnings.
		DeviceFacade trigger = analyzer.findDeviceByID(curr.getCarrierLoc());
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16,
				new Object[]{trigger.getID(), null, height, null, null, null});

		// On success the reply is an Instruction whose to cell is the proposed inbound cell; on
		// failure the returned value is only logged and shown on the screen.
		if (ofs.isSuccess()) {
			Instruction x = (Instruction) ofs.getReturnedValue();
			// No cell was assigned: the reason goes to the trigger's screen if it has a screen ID,
			// otherwise to the device warning, and the method reports false.
			if (x.getTo() == null) {//未分配到入库库位
				String msg = ("未找到可入空库位");
				未自动执行原因 = (msg);
				if (debug > 0) {
					debug(new StringBuilder("未找到 ").append(curr).append(" 可入空库位").toString());
				}
				if (trigger.screenID != null) {
					Screen.writeMessage(trigger.screenID, msg);
				} else {
					trigger.getDevice().setWarningMsg(msg);
				}
				return false;
			}

			StockCell 浅货位地址;
			// A different shallow cell is detected by reference inequality with the to cell. The
			// branch runs only when that shallow cell holds a pallet and no current or started
			// queued instruction already uses it.
			if ((浅货位地址 = 获取浅货位地址(x.getTo())) != x.getTo()//存在浅货位
					&& !库位状态检测接口.检测是否空库位(浅货位地址)
					&& get所有操作库位列表().indexOf(浅货位地址) < 0) {
				// Producer and carrier location are set on the reply instruction x, not on curr,
				// before it is passed to 尝试临时转走浅货位上托盘.
				x.setProducer(trigger.getID());
				x.setCarrierLoc(getID());
				StockCell 新库位 = 尝试临时转走浅货位上托盘(x, x.getTo(), 浅货位地址, "新入库");
				// A null result means the shallow pallet cannot be moved. A cell different from
				// the to cell means the caller must wait for that move. When the result equals the
				// to cell, no new reason is recorded.
				if (新库位 == null) {
					未自动执行原因 = (new StringBuilder("浅货位 ").append(浅货位地址).append(" 上托盘无法直接转入新库位").toString());
					if (debug > 0) {
						debug(new StringBuilder("预计入新盘到库位").append(x.getTo()).append("前，").append(未自动执行原因).toString());
					}
				} else if (新库位 != x.getTo()) {
					未自动执行原因 = new StringBuilder("等待先转走浅货位,").append(浅货位地址).append("上托盘到").append(新库位).toString();
					if (debug > 1) {
						debug(new StringBuilder("预计入新盘到库位").append(x.getTo()).append("前，等待浅货位 ").append(浅货位地址).append(" 上托盘先转到").append(新库位).append("后执行 ").append(curr).toString());
					}
				}

				if (trigger.screenID != null) {
					Screen.writeMessage(trigger.screenID, 未自动执行原因);
				}
				// Returns true whenever a move target was found, including when it equals the to
				// cell.
				if (新库位 != null) {
					return true;
				}
				return false;
			} else {
				String msg = new StringBuilder("预计入库库位 ").append(x.getTo()).toString();
				if (debug > 1) {
					debug(curr + msg);
				}
				if (trigger.screenID != null) {
					Screen.writeMessage(trigger.screenID, msg);
				}
			}
		} else {
			if (debug > 0) {
				debug(new StringBuilder("确定执行任务 ").append(curr).append(" 出错：").append((Object) ofs.getReturnedValue()).toString());
			}
			if (trigger.screenID != null) {
				Screen.writeMessage(trigger.screenID, String.valueOf((Object) ofs.getReturnedValue()));
			}
		}
		return false;
	}

	/**
	 * 将之前出库的托盘送回：把当前指令放回队列首位，改为执行给定的出库指令。
	 *
	 * @param 出库指令,待还回的出库托盘对应的指令。
	 */
	synchronized void 送回之前出库托盘(Instruction 出库指令) {
		// Preconditions, checked in order: empty, idle for this instruction, and at least 6000 ms
		// since the last task telegram; each failure throws IllegalStateException and changes
		// nothing.
		Stacker d = device;
		if (!d.isEmpty()) {
			throw new IllegalStateException(this + "上有货");
		}
		if (!检测是否闲置(出库指令)) {
			throw new IllegalStateException(this + "未处于闲置状态");
		}
		if (System.currentTimeMillis() - 最近发送任务电报时间 < 6000) {
			throw new IllegalStateException(this + "离最近一次发送给设备的电报后6秒内操作");
		}
		Instruction curr = getCurrentInst();
		if (curr != null) {
			// The interrupted instruction is put back at the head of the queue, so it resumes
			// right after the returned pallet is handled.
			instQueue.insertBeforeFirst(curr);
		}
		// currInst is switched before recordLocation and 确定执行任务 run, so both see the returned
		// instruction as current.
		currInst = 出库指令;
		recordLocation(出库指令);
		autoBackRetrievalInstruction = 出库指令;
		确定执行任务(出库指令, true);
	}

	/**
	 * 保存状态到文件。
	 *
	 * @param os 文件输出流。
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// The read order in 从文件中恢复状态 must match: superclass state, then the instruction object,
		// then the int.
		super.保存状态到文件(os);
		os.writeObject(autoBackRetrievalInstruction);
		os.writeInt(提前传递到输送设备的任务号);
	}

	/**
	 * 从文件中恢复状态。
	 *
	 * @param is 文件输入流。
	 */
	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(is);
		autoBackRetrievalInstruction = (Instruction) is.readObject();
		提前传递到输送设备的任务号 = is.readInt();
	}

	/**
	 * 根据输入的参数处理火灾报警。
	 *
	 * @param 处理方式, 1表示将货物放至灭火水箱库位，2表示按当前指令强制尝试执行任务。
	 */
	void 处理火灾报警(int 处理方式) {
		Stacker d = device;

		if (d.isEmpty()) {
			throw new IllegalStateException("并未检测到货物");
		}
		if (!d.isOnline()) {
			throw new IllegalStateException("设备未联机");
		}

		// Only fork position 0x84 is accepted; any other value throws before anything is sent.
		if (d.getForkPos() != 0x84) {
			throw new IllegalStateException("货叉不在原位");
		}

		// Only statuses 0x30 and 0x32 pass, the same values the status page shows as standby.
		short status = d.getStatus();
		if (status != 0x30 && status != 0x32) {
			throw new IllegalStateException("设备未待机");
		}

		Instruction curr = getCurrentInst();
		// Mode 1 uses the current instruction, or builds a new inbound one with a generated job
		// number and number 10000, and aims it at 灭火水箱库位. Mode 2 forces the current instruction.
		// Any other mode does nothing after the checks.
		if (处理方式 == 1) {
			if (curr == null) {
				curr = new Instruction();
				curr.setType("入库");
				curr.setJobNo(instLsnr.generateNextJobNo());
				curr.setNo(10000);
			}
			curr.setTo(灭火水箱库位);
			sendSimpleCommand((byte) 0x32, curr);
		} else if (处理方式 == 2) {
			if (curr == null) {
				throw new IllegalStateException("指令丢失，无法确定放货库位");
			}
			if (!尝试执行任务(curr, true)) {
				throw new IllegalStateException(this + " 不满足执行任务的强制条件");
			}
		}
	}

	/**
	 * 判定当前的报警下是否仍可下发任务。
	 *
	 * @param 报警信息 当前的报警信息
	 * @return 无报警、地址错报警或设备空载时的烟感报警返回true。
	 */
	private boolean 可下发任务的报警(String 报警信息) {
		// && binds tighter than ||, so a smoke alarm allows tasks only while the crane is empty.
		// Example: "烟感" with a load returns false, and any text ending in "地址错" returns true.
		if (报警信息 == null || 报警信息.endsWith("地址错") || 报警信息.indexOf("烟") >= 0 && isEmpty()) {
			return true;
		}
		return false;
	}

	private boolean 可忽略的报警(String 报警信息) {
		// Same test as 可下发任务的报警 but without the empty-crane condition, so any smoke alarm is
		// ignorable.
		if (报警信息 == null || 报警信息.endsWith("地址错") || 报警信息.indexOf("烟") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 接收烟感处理任务：将其设为当前指令，联机时有货则发往紧急卸货地址，无货则发往取货地址。
	 *
	 * @param 新指令 烟感处理任务指令。
	 */
	public synchronized void 接收烟感处理任务(Instruction 新指令) {
		recordLocation(新指令);
		Instruction 当前指令 = getCurrentInst();
		Stacker d = device;

		// Both branches install the new instruction; only a non-null current instruction is first
		// pushed to the head of the queue.
		if (当前指令 != null) {
			instQueue.insertBeforeFirst(当前指令);
			currInst = 新指令;
		} else {
			currInst = 新指令;
		}
		if (debug > 0) {
			debug(new StringBuilder("接收到火情探测任务后,当前指令变更为:").append(currInst).append("，之前为：").append(当前指令).toString());
		}
		// Nothing is sent while offline. Online and loaded, the load goes to 紧急卸货地址 under the
		// crane's reported jobNo; online and empty, the crane is sent to the new instruction's
		// pickup address under its job number.
		if (d.isOnline()) {
			StockCell addr = null;
			if (!d.isEmpty())
			{
				addr = 紧急卸货地址;
				writeMessageWithOpc(addr, (byte) 0x32, this.jobNo);
			} else {
				addr = 获取取货地址(新指令);
				writeMessageWithOpc(addr, (byte) 0x3C, 新指令.getJobNo());
			}
		}
	}

	/**
	 * 指令当前时刻是否被人工手动暂停执行。
	 *
	 * @param 指令
	 * @return 是否已被人工暂停执行。
	 */
	public boolean is人工暂停执行(Instruction 指令) {
		// An instruction counts as inbound when it has no source, when its source stacker is
		// another crane, or when its target stacker is this crane; only the remaining case is
		// outbound and checks bit 1.
		InstAnalyzer analyzer = this.analyzer;
		//指令是否出库
		if (指令.getFrom() == null || analyzer.getDdjFrom(指令) != this
				|| 指令.getTo() != null && analyzer.getDdjTo(指令) == this) {
			//按入库判定
			if ((pause & 1) != 0) {
				return true;
			}
			return false;
		}
		if ((pause & 2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 去掉条码首尾的非字母数字字符，得到托盘号。
	 *
	 * @param 托盘条码字节序列，读取的托盘条码。
	 * @return 托盘号，没有有效字符时返回null。
	 */
	public String readPalletNo(char[] 托盘条码字节序列) {
		// Example: "#AB1#" moves staPos to 1; endPos stops at index 3 and is bumped to 4, an
		// exclusive end, giving new String(arr, 1, 3) = "AB1".
		int staPos = 0;
		int endPos = 托盘条码字节序列.length - 1;

		for (; staPos <= endPos; staPos++) {
			char c = 托盘条码字节序列[staPos];
			if (Character.isLetterOrDigit(c)) {
				break;
			}
		}

		for (; endPos > staPos; endPos--) {
			char c = 托盘条码字节序列[endPos];
			if (Character.isLetterOrDigit(c)) {
				endPos++;
				break;
			}
		}
		// A sequence with no letters or digits leaves endPos not above staPos and yields null.
		return endPos <= staPos ? null : new String(托盘条码字节序列, staPos, endPos - staPos);
	}

	/**
	 * 判定指定的任务是否可以执行：检查暂停标志，以及承接、卸货和取自设备的状态。
	 *
	 * @param x 需判定的作业指令。
	 * @return 该指令是否可执行。
	 */
	public boolean 判定指令是否可以执行(Instruction x) {
		boolean 出库任务 = analyzer.isOutward(x);
		boolean 入库任务 = !出库任务 && analyzer.isInward(x);

		// When the analyzer calls the instruction neither outward nor inward, a move between two
		// different stackers is treated as outbound for the source crane and inbound for the
		// target crane. Any other instruction falls through to the inbound checks.
		if (!(出库任务 | 入库任务)) {
			Ddj from = analyzer.getDdjFrom(x);
			Ddj to = analyzer.getDdjTo(x);
			if (from != to) {
				if (from == this) {
					出库任务 = true;
				} else if (to == this) {
					入库任务 = true;
				}
			}
		}

		// Outbound work needs pause bit 1 clear and the receiving conveyor to accept the pallet;
		// inbound work needs bit 0 clear and, when the drop address has a docking conveyor, that
		// conveyor to accept it.
		if (出库任务) {
			if ((pause & 2) != 0) {//暂停出库
				return false;
			}
			DeviceFacade ssjFrom = analyzer.getSsjFrom(x);
			if (!ssjFrom.检测是否可以承接出库托盘(true, x)) {
				if (debug > 5) {
					debug(x + " 的承接托盘设备 " + ssjFrom + " 不能承接托盘");
				}
				return false;
			}
		} else {
			if ((pause & 1) != 0) {//暂停入库
				return false;
			}
			TransDevice 卸货设备 = 找到对接输送设备(获取放货地址(x));
			if (卸货设备 != null && !卸货设备.检测是否可以承接出库托盘(false, x)) {
				if (debug > 5) {
					debug(x + " 的卸货设备 " + 卸货设备 + " 不能承接托盘");
				}
				return false;
			}
		}

		// For both directions, a docking conveyor at the pickup address must also allow the pallet
		// to be taken.
		TransDevice 取自设备 = 找到对接输送设备(获取取货地址(x));
		if (取自设备 != null && !取自设备.检测是否允许取走托盘(x)) {
			if (debug > 5) {
				debug(x + " 的取自设备 " + 取自设备 + " 不允许取走托盘");
			}
			return false;
		}

		return true;
	}

	/**
	 * 设定或读取单次自动入空盘的个数。
	 *
	 * @param 待入空盘个数 新的个数，不能小于0；为null时仅读取当前设定值。
	 * @return 当前的设定值。
	 */
	public int 设定自动入空盘的个数(Integer 待入空盘个数) {
		// A null argument only reads the setting; a non-null value is range-checked and stored;
		// both paths return the resulting count.
		if (待入空盘个数 != null) {
			if (待入空盘个数 < 0) {
				throw new IllegalArgumentException("数值不能小于0");
			}
			单次自动入空盘个数 = 待入空盘个数;
		} else {
			待入空盘个数 = 单次自动入空盘个数;
		}
		return 待入空盘个数;
	}

	/**
	 * 判定本设备当前是否处于取货动作中。
	 *
	 * @return 设备状态为0x31时返回true。
	 */
	public boolean is取货中() {
		// Only status 0x31 counts as picking up.
		if (device.getStatus() == 0x31) {
			return true;
		}
		return false;
	}

	/**
	 * 将托盘放回其来自的输送设备。
	 *
	 * @param palletNo          托盘号。
	 * @param 入库托盘来自设备 托盘来自的输送设备，可以为null。
	 */
	private void 将托盘放回取货位置(String palletNo, TransDevice 入库托盘来自设备) {
		if (入库托盘来自设备 != null) {
			// The conveyor's boundFor instruction is preferred and its current instruction is the
			// fallback; either goes to the acceptance check.
			Instruction inst = 入库托盘来自设备.boundFor;
			if (inst == null) {
				inst = 入库托盘来自设备.getCurrentInst();
			}
			// If the conveyor does not accept the pallet, nothing is sent and the case is only
			// logged at debug level above 2.
			if (入库托盘来自设备.检测是否可以承接出库托盘(false, inst)) {
				//距上次发送任务电报超过3秒才再次发送
				if (System.currentTimeMillis() - 最近发送任务电报时间 > 3000) {
					StockCell addr = 入库托盘来自设备.preAddr;
					// The pallet goes back to the conveyor's preAddr with job number 0. This runs
					// only when more than 3000 ms have passed since the last task telegram, so
					// repeated calls within that time send nothing.
					writeMessageWithOpc(addr, (byte) 0x32, 0);

					if (debug > 1) {
						debug(new StringBuilder("将托盘 ").append(palletNo).append("放回").append(入库托盘来自设备).toString());
					}
				}
			} else if (debug > 2) {
				debug(new StringBuilder("尝试将托盘 ").append(palletNo).append(" 放回").append(入库托盘来自设备).append("时，此设备未上报允许承接出库托盘").toString());
			}
		}
	}
}
