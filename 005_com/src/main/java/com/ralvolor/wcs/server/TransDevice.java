/*
 * Acts as the shared logic for conveyor-type devices that pass pallets to or from a downstream
 * Ddj, a neighbouring Fpc or other conveyors, with each concrete device supplied as the generic
 * `T`. Instructions flow through a chain of gate checks. `尝试执行任务` and `尝试递交指令给堆垛机` either hand the
 * instruction on or record a human-readable reason in `未自动执行原因` or `未自动生成任务原因`, and each check
 * overwrites that reason. Handing on goes either to the Ddj (`递交指令给堆垛机`) or to the PLC through the
 * parent `SsXt` (`确定让PLC执行指令`, `发送命令电报`). State shared across threads is kept in volatile fields:
 * the bound instruction, the fork-activity flags and the inbound-request flag. `保存状态到文件` and
 * `从文件中恢复状态` must read and write their objects in exactly the same order. `createHeader`,
 * `appendStatus` and `appendInstrutionsInfo` render that state as HTML table rows.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Concrete subclasses wrap a device of type `T`; the code elsewhere checks `this instanceof Ssj`
 * to enable the auto-confirm inbound path.
 */
abstract public class TransDevice<T extends Device> extends DeviceFacade<T> {
	/**
	 * Must be set before any telegram is sent or empty pallets are requested, and before
	 * `getItemGroup` when no own item group exists, because those paths dereference it without a
	 * null check.
	 */
	private SsXt parent;
	/**
	 * The setters always store exactly one device in a one-element array, and the getters return
	 * that element or null. A null `previous` marks an inbound entry device, as `is入库口设备` and
	 * `尝试执行任务` test.
	 */
	protected DeviceFacade[] previous, nextDevices;// 上下游，不一定要与侧向联成一线
	/**
	 * Serves as the `From` of the scan instruction created in `尝试让堆垛机取托盘扫码`, is excluded as a
	 * target in `检查是否该让堆垛机执行的任务`, and appears in the table caption.
	 */
	StockCell preAddr;// 取货地址
	/**
	 * `clearWarning` sends to this address, so while it is still -1 the telegram carries -1.
	 */
	short address = -1;// 起始地址。
	/**
	 * Compared by identity, not equality, when an instruction is removed manually. `递交指令给堆垛机` only
	 * replaces it when the current value is canceled.
	 */
	volatile Instruction boundFor;// 绑定给它的指令
	/**
	 * These are three-state flags: null means never set and is hidden from the status table. A
	 * FALSE `请求入库` blocks `检测是否允许取走托盘`, and a TRUE one is reset to false as soon as the Ddj
	 * reports picking from this device.
	 */
	volatile Boolean 允许放货, 请求入库;
	/**
	 * Compared with the start time of the Ddj's current instruction; an instruction started at or
	 * after this moment suppresses the pick-and-scan instruction.
	 */
	volatile long 请求入库开始时间;


	/** 绑定的堆垛机出库任务 */
	volatile Instruction 堆垛机绑定出库口任务;

	String 可分配的自动出库区;
	/** 堆垛机正往本设备放货 */
	protected volatile boolean 正在放货 = false;
	/**
	 * Set by `堆垛机从本设备取货`; within five seconds of the Ddj's last standby or telegram it blocks the
	 * scan pick, and it also blocks empty-pallet requests.
	 */
	protected volatile boolean 正在取货 = false;
	protected Pattern 可入库货位排号 = null;
	protected Pattern 可出库货位排号 = null;
	/**
	 * <p>托盘注册点。不跟踪托盘的运动轨迹
	 */
	boolean 托盘注册点 = false;
	boolean 默认入空盘 = false;
	String 巷道号;// 所属巷道号
	// 货物高度。48 以上有效，50 表示高
	volatile int height = 0;
	protected char[] 托盘条码字节序列;
	/**
	 * Only the value 49 makes the barcode render in red in the status table.
	 */
	private int 扫码状态;
	public boolean 应记录有无托盘;
	boolean 空盘自动补给;// 默认不自动补空盘
	boolean 未扫码自动退出;
	/**
	 * Left for subclasses; this class only declares it.
	 */
	protected long 有无货信号最近切换时间;

	public final static String warn未找到匹配托盘号 = "未跟踪到托盘号";
	public final static String warn有任务无托盘 = "有任务但未检测到托盘";
	public final static String warn_入库暂停 = "入库暂停";
	public final static String warn_出库暂停 = "出库暂停";

	protected TransDevice(T device) {
		super(device);
	}

	public void setParent(SsXt parent) {
		this.parent = parent;
	}

	public SsXt getParent() {
		return parent;
	}

	public void setPrevious(DeviceFacade previous) {
		this.previous = new DeviceFacade[] { previous };
	}

	public DeviceFacade getPrevious() {
		return previous != null && previous.length > 0 ? previous[0] : null;
	}

	public void setNext(DeviceFacade next) {
		nextDevices = new DeviceFacade[] { next };
	}

	public DeviceFacade getNext() {
		return nextDevices != null && nextDevices.length > 0 ? nextDevices[0] : null;
	}

	/**
	 * Returns true only when the device holds goods, `jobType` is 50 (the status switch labels it
	 * 待机), no error message exists, and `请求入库` is not FALSE. A null `请求入库` counts as allowed.
	 */
	public boolean 检测是否允许取走托盘(Instruction x) {
		if (isEmpty() || jobType != 50 || device.getErrorMsg() != null
				|| Boolean.FALSE.equals(请求入库) /* 未 请求入库 */) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Both bindings are cleared by identity, so an equal but distinct `Instruction` object stays
	 * bound.
	 */
	public void notifyInstructionRemovedManually(Instruction inst) {
		super.notifyInstructionRemovedManually(inst);
		// 检查是否绑定了这个指令的逻辑
		if (inst == boundFor) {
			if (debug > 5) {
				debug("通知当前指令 " + inst + " 已删除");
			}
			boundFor = null;
		}
		if (堆垛机绑定出库口任务 == inst) {
			堆垛机绑定出库口任务 = null;
		}
	}

	/**
	 * <p>向服务端提交上次完成指令的托盘类型、托盘数量和起始货位编号
	 * */
	public void Bindtplx(String getID) {
		// Acts only for these eight device IDs; for any other ID nothing is sent.
		if ("TSJ1".equals(getID) || "TSJ2".equals(getID) || "TSJ3".equals(getID) || "TSJ4".equals(getID)
				|| "GDHT1".equals(getID) || "GDHT2".equals(getID) || "GDHT3".equals(getID) || "GDHT4".equals(getID)) {
			byte palletType = 0;// 托盘类型
			Instruction inst = lastFinishedInstruction;// 首先取出上一条指令
			if (null != inst) {
				// Pallet type is taken only from a finished 整盘出库 or non-inward instruction;
				// otherwise it stays 0.
				if (inst.getType().equals("整盘出库") || !analyzer.isInward(inst)) {// 如果上一条是整盘出库或非入库任务
					palletType = inst.getPalletType();// 获取托盘类型
				}
			}
			// Pallet type 1 means two pallets are reported and any other type means one. For
			// example, `palletType` 1 gives `tpsl` 2, and 0 gives 1.
			int tpsl = palletType == 1 ? 2 : 1;// 托盘数量1-2
			// With no last finished instruction the location number is sent as null.
			String kwbh = inst != null ? inst.getFrom().getKwbh() : null;// 获取来自货位编号
			RemoteAccesser.commitRequest(100, 42, new Object[] { palletType, tpsl, kwbh });
		}
	}

	/**
	 * 堆垛机通知往此设备放货的状态。
	 */
	public boolean 堆垛机往本设备卸货(Ddj x, boolean 正伸叉卸货) {
		// A null Ddj leaves the flag unchanged; the return value tells the Ddj whether this device
		// is running.
		if (x != null) {
			正在放货 = 正伸叉卸货;
		}
		return isRunning();
	}

	public boolean 堆垛机从本设备取货(Ddj x, boolean 正伸叉取货) {
		if (x != null) {
			正在取货 = 正伸叉取货;
			// The pick consumes the inbound request, so the pallet is not offered to the Ddj
			// again.
			if (Boolean.TRUE.equals(请求入库)) {
				请求入库 = false;
			}
		}
		return isRunning();
	}

	public String 获取堆垛机货叉动作信息() {
		// If both flags are set, picking is reported, because it is tested first.
		return 正在取货 ? "正在取货" : 正在放货 ? "正在放货" : "";
	}

	/**
	 * 没有上游设备即为入库口设备。
	 * */
	public boolean is入库口设备() {
		// Only a null array counts as entry; an array holding a null element does not.
		if (previous == null) {
			return true;
		}
		return false;
	}

	/**
	 * The order of gates matters: a manual pause is checked first, then load on the Ddj, then the
	 * `priority <= 0` fast path. That path skips the duplicate, idle and priority checks, so a
	 * congestion-raised instruction reaches an empty Ddj immediately.
	 */
	protected void 尝试递交指令给堆垛机(Ddj 对接堆垛机, Instruction 输送设备指令) {
		if (对接堆垛机.is人工暂停执行(输送设备指令)) {
			未自动执行原因 = 对接堆垛机 + "被设定暂停入库";
			return;
		}
		if (!对接堆垛机.isEmpty()) {
			未自动执行原因 = 对接堆垛机 + "上有货";
			return;
		} else if (输送设备指令.priority <= 0) {// 堆垛机上无货
			if (debug > 2) {
				debug("状态检测线程传递高优先级的指令 " + 输送设备指令.getJobNo() + " 给 " + 对接堆垛机 + " 执行");
			}
			递交指令给堆垛机(对接堆垛机, 输送设备指令);
			return;
		}
		// 忙的时候不能发送新任务。拣选回库除外
		Instruction 堆垛机当前指令 = 对接堆垛机.currInst;
		Instruction 最近递交指令 = lastPassedInstruction;
		// Prevents sending the same instruction twice while the Ddj still holds it as current or
		// queued.
		if (!isCanceled(最近递交指令) && (堆垛机当前指令 == 最近递交指令 || 对接堆垛机.instQueue.exists(最近递交指令))) {
			if (debug > 2) {
				debug("上次递交给堆垛机的指令 " + 最近递交指令 + " 还在其任务队列中");
			}
			未自动执行原因 = "最近传递指令尚未完成";
			return;// 不能重复发送
		}
		// A busy Ddj still accepts the hand-over while unloading, if its current instruction is
		// canceled or has a larger priority value. It also accepts a 拣选回库 instruction, or one
		// whose Ddj instruction started more than 60000 ms after this one. For example, this
		// instruction started at 0 and the Ddj's at 70000 gives 70000 > 60000, so it is handed
		// over.
		if (!对接堆垛机.检测是否闲置(输送设备指令) //
				&& !对接堆垛机.正执行可中断作业()//
		) {
			if (对接堆垛机.检测是否正在卸货中() //
					&& (isCanceled(堆垛机当前指令) // 已取消
							|| 堆垛机当前指令.priority > 输送设备指令.priority// 本机上的指令优先级更高
							|| "拣选回库".equals(输送设备指令.getType()) // 紧急回库
							|| 堆垛机当前指令.getStartToExecuteTime() - 输送设备指令.getStartToExecuteTime() > 60000// 超过1分种
					) // 卸货中
			) {
				if (debug > 2) {
					debug("状态检测线程传递指令 " + 输送设备指令.getJobNo() + " 给 " + 对接堆垛机);
				}
				递交指令给堆垛机(对接堆垛机, 输送设备指令);
				return;
			} else if (debug > 3) {
				StringBuffer sb = new StringBuffer("#checkState()：对接堆垛机");
				sb.append(对接堆垛机).append(".闲置?").append(对接堆垛机.检测是否闲置(输送设备指令));
				sb.append("\n\t.执行可中断作业?").append(对接堆垛机.正执行可中断作业());
				sb.append("\n\t.卸货中?").append(对接堆垛机.检测是否正在卸货中());
				sb.append("\n\t.上无货?").append(对接堆垛机.isEmpty());
				if (!isCanceled(堆垛机当前指令)) {
					sb.append("\n\t.任务号 ").append(对接堆垛机.jobNo).append(" =?.当前指令 ").append(堆垛机当前指令).append(".任务号")
							.append(堆垛机当前指令);
					sb.append("\n\t.当前指令.优先级 ").append(堆垛机当前指令.priority);
					sb.append(">?本机任务.优先级 ").append(输送设备指令.priority);
				}
				debug(sb.toString());// 只显示状态
			}
			未自动执行原因 = 对接堆垛机 + "当前状态不满足接收任务条件";
			return;
		}
		// Once the PLC reports the job of the Ddj's current inward instruction, or of a transfer
		// ending at this Ddj, the Ddj accepts nothing new until that job completes.
		if (!isCanceled(堆垛机当前指令)) {
			if (堆垛机当前指令.getJobNo() == 对接堆垛机.jobNo // 当前指令已执行
					/** 堆垛机上的任务未执行完 */
					&& (analyzer.isInward(堆垛机当前指令) // 为入库任务
							// 为移库任务且当前机为目标口的堆垛机
							|| analyzer.isTransfer(堆垛机当前指令) && 对接堆垛机 == analyzer.getDdjTo(堆垛机当前指令))) {
				if (debug > 1) {
					debug(对接堆垛机 + "有未能正确执行的入库任务，不能接收新任务");
				}
				// 当前任务未执行完毕时不再接收新任务
				未自动执行原因 = 对接堆垛机 + "有未能正确执行的入库任务";
				return;
			}
			// A smaller priority value wins. If the Ddj's own instruction is better and it can
			// both deliver and pick it up, this instruction yields unless congestion lowers its
			// value. For example, Ddj 1 against conveyor 3 yields, but if congestion sets the
			// conveyor instruction to 0 it is handed over.
			if (堆垛机当前指令.priority < 输送设备指令.priority//
					// 堆垛机未被人工暂停执行当前指令
					&& !对接堆垛机.is人工暂停执行(堆垛机当前指令)
			) {
				TransDevice 承接出库托盘设备 = 对接堆垛机.找到对接输送设备(对接堆垛机.获取放货地址(堆垛机当前指令));
				if (承接出库托盘设备 != null //
						&& 承接出库托盘设备.检测是否可以承接出库托盘(false, 堆垛机当前指令)) {
					TransDevice 取货设备 = 对接堆垛机.找到对接输送设备(对接堆垛机.获取取货地址(堆垛机当前指令));
					if (取货设备 == null || 取货设备.检测是否允许取走托盘(堆垛机当前指令)) {
						if (debug > 4) {
							debug(对接堆垛机 + "当前优先级更高的指令可以执行，不接收本设备的入库指令" + 输送设备指令);
						}
						拥堵后提高指令优先级(输送设备指令);
						if (堆垛机当前指令.priority < 输送设备指令.priority) {
							未自动执行原因 = 对接堆垛机 + "有优先级更高的指令等待执行";
							return;
						}
					}
				}
			}
		}
		if (debug > 2) {
			debug("状态检测线程传递指令 " + 输送设备指令.getJobNo() + " 给待机无货的 " + 对接堆垛机 + " 执行");
		}
		递交指令给堆垛机(对接堆垛机, 输送设备指令);
	}

	private void 递交指令给堆垛机(Ddj 对接堆垛机, Instruction 输送设备指令) {
		// A 拣选回库 instruction at priority 1 is demoted to 2 when handed over.
		if ("拣选回库".equals(输送设备指令.getType()) && 输送设备指令.priority == 1) {
			输送设备指令.priority = 2;// 调整优先级
		}
		输送设备指令.setStatus(Instruction.READY);
		// The start time set here is what the 60000 ms age comparison in `尝试递交指令给堆垛机` reads later.
		输送设备指令.setStartToExecuteTime(System.currentTimeMillis());
		try {
			// Recorded before `接收任务`, so it stays set even when that call throws and the exception
			// is caught below.
			lastPassedInstruction = 输送设备指令;// 记下递交的指令
			对接堆垛机.接收任务(输送设备指令);
			if (isCanceled(boundFor)) {
				// 未绑定有效指令时绑定此指令
				boundFor = 输送设备指令;
			}
			fetchNext(输送设备指令);
			if (screenID != null) {
				Screen.writeMessage(screenID, getInstructionInfo(输送设备指令, false));
			}
		} catch (Exception e) {
			未自动执行原因 = e.toString();
			error(e, "递交指令" + 输送设备指令 + " 给 " + 对接堆垛机);
		}
	}

	/**
	 * Does nothing when `linkedDevices` is null. Otherwise the value drops to 0 only when every
	 * linked device holds goods and this device is not running. An empty array also counts as
	 * full.
	 */
	public void 拥堵后提高指令优先级(Instruction inst) {
		if (linkedDevices != null) {
			boolean full = true;
			for (DeviceFacade x : linkedDevices) {
				if (x.isEmpty() || isRunning()) { // 有一个没有货物或本设备在运行就不提高指令优先级
					full = false;
					break;
				}
			}
			if (full) { // 输送机上的托盘满了
				debug("关联设备上都有托盘，且静止。自动提升指令 " + inst + " 优先级到0");
				inst.priority = 0;
			}
			// The return is reached in the same way whether or not the priority was raised.
			return;
		}
	}

	@Override
	public ItemGroup getItemGroup() {
		// Falls back to the parent's group, which requires `setParent` to have been called.
		return itemGroup != null ? itemGroup : getParent().getItemGroup();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		// The write order is `boundFor`, last finished, last passed, `palletNo`, current
		// instruction, then the queue. `从文件中恢复状态` reads in the same order, so both must change
		// together.
		out.writeObject(boundFor);
		out.writeObject(lastFinishedInstruction);
		out.writeObject(lastPassedInstruction);
		out.writeObject(palletNo);
		// The lock keeps the current instruction and the queue snapshot consistent against other
		// code that also synchronises on this device.
		synchronized (this) {
			Instruction x = currInst;
			// Canceled instructions, or ones the analyzer no longer knows, are written as null.
			// When the current instruction is null, no count or queue follows.
			if (isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo()) == null) {
				x = null;
			}
			out.writeObject(x);
			if (x != null) {
				Queue q = instQueue;
				int cnt = q != null ? q.size() : 0;
				// The count includes entries that are later written as null, so the reader
				// consumes exactly `cnt` objects and drops the nulls.
				out.writeInt(cnt);
				if (cnt > 0) {
					Enumeration<Instruction> elements = q.elements();
					while (elements.hasMoreElements()) {
						x = (Instruction) elements.nextElement();
						if (isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo()) == null) {
							x = null;
						}
						out.writeObject(x);
					}
				}
			}
		}
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Instruction boundFor = (Instruction) in.readObject();
		// Rebinds to the live instruction the analyzer holds for that job number. A canceled
		// stored value leaves the existing binding untouched.
		if (!isCanceled(boundFor)) {
			this.boundFor = analyzer.findBy(null, boundFor.getJobNo());
		}
		lastFinishedInstruction = (Instruction) in.readObject();
		lastPassedInstruction = (Instruction) in.readObject();
		palletNo = (String) in.readObject();
		Instruction curr = (Instruction) in.readObject();
		// The count is present only when the current instruction is non-null, which matches the
		// writer.
		if (curr != null) {
			currInst = curr;
			int cnt = in.readInt();
			if (cnt > 0) {
				Queue q = instQueue;
				if (q == null) {
					q = instQueue = new Queue();
				}
				for (int j = 0; j < cnt; j++) {
					Object one = in.readObject();
					if (one != null) {
						q.put(one);
					}
				}
			}
		}
	}

	/**
	 * <p> 尝试执行一个指令，执行前检查设备状态。
	 *
	 * @param 待执行的指令 要执行的指令
	 * @param 手动         是否手动执行
	 */
	protected void 尝试执行任务(Instruction 待执行的指令, boolean 手动) {
		// The scanned pallet number fills an empty carrier before any check, so later carrier
		// comparisons see it.
		if (palletNo != null) {
			if (待执行的指令.getCarrier() == null || 待执行的指令.getCarrier().equals("")) {
				待执行的指令.setCarrier(palletNo);
			}
		}
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(待执行的指令));
		}
		DeviceFacade 起始设备 = analyzer.getSsjFrom(待执行的指令);
		if (analyzer.isInward(待执行的指令)) {// 入库任务
			DeviceFacade next = getNext();
			if (next instanceof Ddj//
					&& 检查是否该让堆垛机执行的任务(待执行的指令, next)//
			) {
				// The wrong-lane checks apply only to pallets that started on another device. Such
				// pallets pass the checks and then stop at the 会自动执行 reason, so only instructions
				// that start here go to the PLC from this branch.
				if (起始设备 != this) {
					if (analyzer.getDdjTo(待执行的指令) != next) {
						未自动执行原因 = "托盘走错道，不能使用 " + next + " 取货";
						return;
					} else if (analyzer.getSsjTo(待执行的指令) != this) {
						未自动执行原因 = "托盘走错道，不应进入 " + this;
						return;
					}
				}
				if (isEmpty()) {
					未自动执行原因 = "前端未探测到有货";
					return;
				} else if (!next.检测是否闲置(待执行的指令)) {
					未自动执行原因 = next + " 未待机";
					return;
				} else if (!next.isEmpty()) {
					未自动执行原因 = next + " 上面有托盘";
					return;
				}
				if (起始设备 != this) {
					未自动执行原因 = "会自动执行，不需人工处理";
					return;
				}
				确定让PLC执行指令(待执行的指令);
			} else if (next instanceof Fpc) {
				// Blocked only when the source is neither at `jobType` 50 nor holding a TRUE
				// inbound request. This branch never sends anything; it only explains why it is
				// waiting for the Fpc.
				if (起始设备.jobType != 50 && !Boolean.TRUE.equals(请求入库)) {
					未自动执行原因 = 起始设备 + "不在待机状态";
					return;
				} else if (起始设备.isEmpty()) {
					未自动执行原因 = 起始设备 + "上无货";
					return;
				}
				Fpc fpc = (Fpc) next;
				DeviceFacade to = fpc.获取承接托盘的输送机(待执行的指令);
				if (to == null) {
					未自动执行原因 = "未找到闲置的对接小车的入库输送设备";
					return;
				} else if (!to.检测是否闲置(待执行的指令)) {
					if (to.getCurrentInst() != null) {
						未自动执行原因 = to + "上有指令";
						return;
					} else {
						未自动执行原因 = to + "不在待机状态";
						return;
					}
				}
				未自动执行原因 = "等待小车自动执行，不需人工执行";
				return;
			} else if (next != null// 有下级设备
					&& previous == null // 入库口设备
					&& this instanceof Ssj// 输送设备
					&& ((Ssj) this).autoConfirm // 自动入库确认
			) {
				if (palletNo == null) {
					未自动执行原因 = " 未扫描到托盘号";
					return;
				} else if (next.检测是否闲置(null)) {
					TransDevice to = analyzer.getSsjTo(待执行的指令);
					if (to != null) {
						Instruction x;
						if ((!isCanceled(x = to.boundFor) && !x.getType().equals(待执行的指令.getType()))) {
							未自动执行原因 = to + "绑定了不同类型的任务";
							return;
						}
						if ((!isCanceled(x = to.currInst) && !x.getType().equals(待执行的指令.getType()))) {
							未自动执行原因 = to + "有不同类型的任务";
							return;
						}
					}
					if (debug > 2) {
						debug("执行指令调用实际下发入库确认请求");
					}
					reset(50);
					// 不用执行后续操作了
					return;
				}
				// In automatic mode a busy next device leaves the method silently, without setting
				// a reason.
				if (手动) {
					未自动执行原因 = next + "未闲置";
					return;// 乖乖等着
				}
			} else {
				确定让PLC执行指令(待执行的指令);
			}
		} else {// 出库任务
			DeviceFacade pre = getPrevious();
			// Outward work next to an Fpc is never sent from here; the checks only explain why it
			// waits.
			if (pre instanceof Fpc) {
				DeviceFacade from = analyzer.getSsjFrom(待执行的指令);
				if (from.jobType != 50) {
					未自动执行原因 = from + "不在待机状态";
					return;
				} else if (from.isEmpty()) {
					未自动执行原因 = from + "上无货";
					return;
				}
				Fpc fpc = (Fpc) pre;
				DeviceFacade to = fpc.获取承接托盘的输送机(待执行的指令);
				if (to == null) {
					未自动执行原因 = "未找到闲置的出库口设备";
					return;
				} else if (!to.检测是否闲置(待执行的指令)) {
					if (to.getCurrentInst() != null) {
						未自动执行原因 = to + "上有指令";
						return;
					} else {
						未自动执行原因 = to + "不在待机状态";
						return;
					}
				}
				未自动执行原因 = "等待小车自动执行，不需人工执行";
				return;
			} else {
				确定让PLC执行指令(待执行的指令);
			}
		}
	}

	protected void 确定让PLC执行指令(Instruction 待执行的指令) {
		// With a scanner installed, a scanned pallet is required. A null carrier on the
		// instruction passes, but a different carrier blocks execution.
		if (安装有托盘扫码器) {
			if (palletNo == null) {
				未自动执行原因 = " 未扫描到托盘号";
				return;
			}
			String tph = 待执行的指令.getCarrier();
			// 有托盘且跟踪到的托盘号 不匹配
			if (tph != null && !tph.equals(palletNo)) {
				未自动执行原因 = "托盘号不匹配";
				return;
			}
		}
		// The returned telegram is kept and shown as 未执行电报 in the status table.
		最近下发给PLC的电报 = getParent().execImmediataly(this, 待执行的指令);
		最近发送电报时间 = System.currentTimeMillis();
		if (debug > 1) {
			debug("尝试执行任务方法下发了执行指令 " + 待执行的指令 + " 的请求。任务号 " + 待执行的指令.getJobNo());
		}
	}

	protected StringBuffer createHeader() {
		// The table is left open: callers append rows and must close it themselves.
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		if (preAddr != null) {
			sb.append('（').append(preAddr).append('）');
		}
		sb.append("<tr><th>监视项<th>当前值");
		return sb;
	}

	protected void appendShare(StringBuffer sb) {
		appendStatus(sb);
		appendInstrutionsInfo(sb);
	}

	protected void appendStatus(StringBuffer sb) {
		// `jobNo` stays negative until the PLC reports one, so the row is hidden until then.
		if (jobNo >= 0) { // 只有PLC上传后才显示
			sb.append("<tr><td>上报的任务号<td>");
			if (isOnline()) {
				sb.append("<font color=green>");
			}
			sb.append(jobNo);
			if (jobNo != lastJobNo && lastJobNo >= 0) {
				sb.append("(上次为").append(lastJobNo).append(")");
			}
		}
		if (jobType > -1) { // PLC有过上传才显示
			String jobInfo;
			switch (jobType) {
			case 0x30:
			case 0x32:
				jobInfo = "待机";
				break;
			case 0x31:
			case 0x33:
				jobInfo = "执行任务";
				break;
			case 0x34:
				jobInfo = "请求入库";
				break;
			default:
				jobInfo = "未知 " + Integer.toHexString(jobType);
				break;
			}
			sb.append("<tr><td>作业状态<td>").append(jobInfo);
		}
		String tph = palletNo;
		// Pallet source priority: the scanner's `palletNo` first. Otherwise, for a loaded device
		// that is not a registration point, the number tracked from `jobNo` is used, which may be
		// null and then hides the row. A registration point shows 未知.
		if (tph == null && !isEmpty()) {
			tph = "未知";
			if (托盘注册点 == false) {
				tph = analyzer.get托盘号(jobNo);// 根据任务号跟踪到的托盘号
			}
		}
		if (tph != null && tph.length() > 0) {
			sb.append("<tr><td>当前托盘号<td>").append(tph);
			// Identity comparison tells whether the value came from `palletNo` or from tracking.
			if (tph == palletNo) {
				if (安装有托盘扫码器) {
					sb.append("(来自扫码器)");
				} else if (托盘条码字节序列 != null) {
					sb.append("(来自PLC)");
				} else {
					String 任务号对应托盘 = analyzer.get托盘号(jobNo);
					if (任务号对应托盘 != null && !任务号对应托盘.equals(tph)) {
						sb.append("<br>").append("<font color=red>");// 用红色区分
						sb.append(任务号对应托盘).append("(根据任务号跟踪)");
					}
				}
			} else {
				sb.append("(根据任务号跟踪)");
			}
		}
		tph = lastPalletNo;
		if (tph != null && tph.length() > 0) {
			sb.append("<tr><td>上次托盘号<td>").append(tph);
		}
		if (托盘条码字节序列 != null) {
			sb.append("<tr><td>托盘条码值<td>");
			if (扫码状态 == 49) {
				sb.append("<font color=red>");// 用红色区分
			}
			sb.append(new String(托盘条码字节序列));
		}
		// Values below 48 are hidden; 50 shows 高 and any other value at least 48 shows 矮, for
		// example 49 shows 矮.
		if (height >= 48) {
			sb.append("<tr><td>货物高度<td>").append(height == 50 ? "高" : "矮");
		}
		if (isRunning()) {
			String msg = 获取堆垛机货叉动作信息();
			if (msg != null && msg.length() > 0) {
				sb.append("<tr><td colspan=2><font color=red>").append(msg);
			}
		}
	}

	protected void appendInstrutionsInfo(StringBuffer sb) {
		Instruction inst = getCurrentInst();
		if (inst != null) {
			sb.append("<tr><td>当前作业指令<td>");
			if (inst.getProducer() != null) {
				sb.append(inst.getProducer()).append('.');
			}
			sb.append(inst.getJobNo());
			sb.append(' ').append(inst.getType());
			String zltph;
			if ((zltph = inst.getCarrier()) != null && zltph.length() > 0) {
				sb.append("<BR>托盘 ").append(zltph);
			}
			DeviceFacade 来自 = analyzer.getSsjFrom(inst);
			if (来自 != this) {
				sb.append("<tr><td>货物来自<td>").append(来自);
			}
			DeviceFacade 送往 = analyzer.getSsjTo(inst);
			if (送往 != null && 送往 != this) {
				sb.append("<tr><td>货物送往<td>").append(送往);
			} else if (inst.getTo() != null) {
				sb.append("<tr><td>入库库位<td>").append(inst.getTo());
			}
			Queue q = instQueue;
			if (q != null && q.size() > 0) {
				sb.append("<tr><td>队列中指令<td>");
				Enumeration<Instruction> insts = q.elements();
				// Canceled entries are skipped. Six job numbers print for `cnt` 0 to 5, and the
				// seventh live entry prints `,...共 N` instead, where N is the full queue size
				// including canceled entries.
				int max = 5, cnt = 0;
				while (insts.hasMoreElements()) {
					inst = (Instruction) insts.nextElement();
					if (isCanceled(inst)) {
						continue;
					}
					if (cnt > 0) {
						sb.append(',');
					}
					if (cnt > max) {
						sb.append("...共 ").append(q.size());
						break;
					}
					sb.append(inst.getJobNo());
					++cnt;
				}
			}
		}
		if (!isCanceled((inst = boundFor))) {// 只用这一个绑定指令
			sb.append("<tr><td colspan=2>").append("<font color=red>");
			sb.append("绑定了");
			if (inst.emptySalvers > 0) {
				sb.append("空盘");
			}
			sb.append(inst.getType());
			sb.append("任务");
			sb.append(inst.getJobNo());
			if (inst.getCarrier() != null) {
				sb.append(" 托盘号：").append(inst.getCarrier());
			}
			sb.append(')');
		}
		if (!isCanceled((inst = 堆垛机绑定出库口任务))) {
			sb.append("<tr><td colspan=2>绑定了堆垛机出库任务");
			if (inst.getProducer() != null) {
				sb.append(inst.getProducer()).append('.');
			}
			sb.append(inst.getJobNo());
			sb.append("(指令号").append(inst.getNo());
			String tph;
			if ((tph = inst.getCarrier()) != null && tph.length() > 0) {
				if (inst.emptySalvers > 0) {
					sb.append(" 空盘 ");
				} else {
					sb.append(" 托盘 ");
				}
				sb.append(tph);
			}
			sb.append(')');
		}
		if ((inst = super.lastPassedInstruction) != null) {
			sb.append("<tr><td>最近传递指令<td>");
			sb.append(inst.getJobNo()).append("(指令号：").append(inst.getNo()).append(')');
			if (inst.emptySalvers > 0) {
				sb.append(" 空盘数 ").append(inst.emptySalvers);
			}
			sb.append(inst.getType());
			String tph;
			if ((tph = inst.getCarrier()) != null && tph.length() > 0) {
				sb.append(" 托盘 ").append(tph);
			}
		}
		if ((inst = super.lastFinishedInstruction) != null) {
			sb.append("<tr><td>最近完成指令<td>");
			sb.append(inst.getJobNo()).append("(指令号：").append(inst.getNo()).append(')');
			if (inst.emptySalvers > 0) {
				sb.append(" 空盘数 ").append(inst.emptySalvers);
			}
			sb.append(inst.getType());
			String tph;
			if ((tph = inst.getCarrier()) != null && tph.length() > 0) {
				sb.append(" 托盘 ").append(inst.getCarrier());
			}
		}
		// A FALSE inbound request is shown in red when goods are present. A FALSE 允许放货 is shown in
		// red when the device is empty, since those are the cases where the flag contradicts the
		// detected load.
		if (请求入库 != null) {
			sb.append("<tr><td>入库确认<td>");
			if (请求入库) {
				sb.append("是");
			} else if (!isEmpty()) {
				sb.append("<font color=red>").append("否");
			} else {
				sb.append("否");
			}
		}
		if (允许放货 != null) {
			sb.append("<tr><td>允许放货<td>");
			if (允许放货) {
				sb.append("是");
			} else if (isEmpty()) {
				sb.append("<font color=red>").append("否");
			} else {
				sb.append("否");
			}
		}
		if (最近下发给PLC的电报 != null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}
		if (最近发送电报时间 > 0) {
			sb.append("<tr><td>最近发送电报时间<td>").append(super.formatTime(最近发送电报时间));
		}
		if (未自动执行原因 != null) {
			sb.append("<tr><td>未执行任务原因<td>").append(未自动执行原因);
		}
		if (未自动生成任务原因 != null) {
			sb.append("<tr><td>未生成任务原因<td>").append(未自动生成任务原因);
		}
	}

	/**
	 * True when the target differs from `preAddr` and either of two conditions holds. The first is
	 * that the target Ddj is the given device and the target conveyor is this one. The second is a
	 * cross-store move, where the source and target conveyors have different parents.
	 */
	public boolean 检查是否该让堆垛机执行的任务(Instruction curr, DeviceFacade 堆垛机) {
		// 检查是否该让堆垛机执行的任务
		StockCell to = curr.getTo();// 到达位置
		if (to == null) {
			return false;
		}
		Ddj ddjTo = analyzer.getDdjTo(curr);
		boolean 需要堆垛机执行的入库任务 = to != null //
				&& !to.equals(preAddr) //
				&& (ddjTo == 堆垛机 && analyzer.getSsjTo(curr) == this //
						|| ddjTo != null // 跨库
								&& analyzer.getSsjFrom(curr).getParent() != analyzer.getSsjTo(curr).getParent());
		return 需要堆垛机执行的入库任务;
	}

	/**
	 * Throws `IllegalStateException` in any of four cases. The device is empty. The carrier equals
	 * that of the last passed, non-canceled instruction. The carrier differs from the scanned
	 * number. Or a scanner is installed but has not yet scanned. Active unloading is only logged.
	 */
	protected void 下发时机有效性检查(Instruction inst) {
		if (isEmpty()) {
			throw new IllegalStateException(this + "设备静止状态下，前后都无托盘时，不能接收指令");
		}
		String 指令托盘号 = inst.getCarrier();
		Instruction 最近传递指令 = super.lastPassedInstruction;
		if (指令托盘号 != null && !isCanceled(最近传递指令) && 指令托盘号.equals(最近传递指令.getCarrier())) {
			throw new IllegalStateException(最近传递指令.getCarrierLoc() + "上有同托盘的指令" + 最近传递指令.getNo());
		}
		if (指令托盘号 != null) {
			String tph = palletNo;
			if (tph != null) {
				if (!指令托盘号.equals(tph)) {
					throw new IllegalStateException("指令传递的托盘号不同于扫码器记录的托盘号" + tph);
				}
			} else if (安装有托盘扫码器) {
				throw new IllegalStateException("要求在扫码器扫描到托盘条码后再下发");
			}
		}
		if (正在放货) {
			debug("堆垛机往此设备放货时接收到指令 " + inst);
		}
	}

	protected void 尝试让堆垛机取托盘扫码() {
		DeviceFacade next = getNext();
		// Callers must ensure the next device is a Ddj; the cast has no guard.
		Ddj 对接堆垛机 = (Ddj) next;
		Instruction 堆垛机当前指令 = 对接堆垛机.currInst;
		// This local shadows the field and is copied back only when non-null, so a successful path
		// leaves the earlier reason in place.
		String 未自动执行原因 = null;// 只在未执行时显示
		if (对接堆垛机.检测是否闲置(null) && 对接堆垛机.isEmpty()) {
			if (!对接堆垛机.安装有托盘扫码器) {
				未自动执行原因 = 对接堆垛机 + "未安装有扫码器";
			} else if (!isCanceled(lastPassedInstruction) && lastPassedInstruction.step <= 1) {
				未自动执行原因 = "等待上次传递指令放货";
			} else {
				long currentTime = System.currentTimeMillis();
				// The fork flags block only within 5000 ms of the Ddj entering standby or
				// receiving a telegram. For example, standby 3000 ms ago with `正在取货` set blocks,
				// while 6000 ms ago it does not.
				if ((currentTime - 对接堆垛机.最近转入待机时间) < 5000 // 堆垛机最近5秒内才转入待机
						|| (currentTime - 对接堆垛机.最近发送电报时间) < 5000// 最近5秒内发送过电报
				) {
					if (正在放货) {
						未自动执行原因 = "正在放货";
					} else if (正在取货) {
						未自动执行原因 = "正在取货";
					}
				}
			}
			if (未自动执行原因 == null) {
				if (!isCanceled(堆垛机当前指令)//
						// 堆垛机当前指令已执行或在请求入库之后开始才不生成取托盘扫码指令
						&& (堆垛机当前指令.step >= 3
								|| 堆垛机当前指令.getStartToExecuteTime() >= 请求入库开始时间)//
				) {
					未自动执行原因 = 对接堆垛机 + "上有可执行任务";
				} else {
					// Creating the pick-and-scan instruction under the device lock keeps a second
					// caller from creating another while no current instruction exists.
					synchronized (this) {
						Instruction inst = getCurrentInst();
						if (inst == null) {
							inst = new Instruction();
							// 设置起始位置和类型
							inst.setFrom(preAddr);
							inst.setType("入库");
							inst.setProducer(getID());
							recordLocation(inst);
							对接堆垛机.确定执行任务(inst, true);
							if (debug > 1) {
								debug("确定让" + 对接堆垛机 + "取上面托盘扫码");
							}
							if (screenID != null) {
								Screen.writeMessage(screenID, "取盘扫码入库");
							}
						} else {
							未自动执行原因 = "已有当前指令";
						}
					}
				}
			}
		} else if (!对接堆垛机.is取货中()//
				&& 对接堆垛机.jobNo != 0 // 必须同PLC通信过了
				&& 对接堆垛机.最近下发给PLC的电报 == null//
		) {
			未自动执行原因 = 对接堆垛机 + "不处于闲置状态";
		}
		if (未自动执行原因 != null) {
			this.未自动执行原因 = 未自动执行原因;
			if (screenID != null) {
				Screen.writeMessage(screenID, 未自动执行原因);
			}
		}
	}

	/**
	 * 尝试请求入空盘。
	 * */
	public void 尝试请求入空盘(int temp) {
		// Requests are refused while the Ddj forks are active, or while any 入库 instruction is held
		// for this device.
		Instruction x = boundFor;
		boolean 和堆垛机对接的输送设备 = getNext() instanceof Ddj;
		if (getNext() instanceof Ddj) {
			x = lastPassedInstruction;
			if (!isCanceled(x) && 和堆垛机对接的输送设备) {// 对接堆垛机
				未自动生成任务原因 = "上次传递指令尚未完成";
				if (screenID != null) {
					Screen.writeMessage(screenID, "尝试入空盘失败," + 未自动生成任务原因);
				}
			}
			if (正在取货) {// 正在取货时不发起请求
				未自动生成任务原因 = "正在取货";
				return;
			} else if (正在放货) {// 正在放货时不发起请求
				未自动生成任务原因 = "正在放货";
				return;
			}
			if (和堆垛机对接的输送设备) {// 有未完成的入库指令时不发起请求
				String myName = getID();
				List<Instruction> list = analyzer.getInstsContainer(myName);
				if (list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						Instruction inst = list.get(i);
						String type = inst.getType();
						if (type.equals("入库")) {
							未自动生成任务原因 = myName + "有未完成的指令";
							if (screenID != null) {
								Screen.writeMessage(screenID, "尝试入空盘失败," + 未自动生成任务原因);
							}
							return;
						}
					}
				}
			}
		}
		DeviceFacade findDeviceByID = analyzer.findDeviceByID(getID());
		int lastjob = findDeviceByID.lastJobNo;
		// The pallet type comes from the instruction matching the last job number the analyzer's
		// device record holds.
		Instruction inst = fetchInstruction(lastjob);
		byte palletType = 0;// 托盘类型
		if (null != inst) {
			if (inst.getType().equals("整盘出库") || !analyzer.isInward(inst)) {// 如果上一条是整盘出库或非入库任务
				palletType = inst.getPalletType();// 获取托盘类型
			}
		}
		// Pallet type 1 forces a count of 2; otherwise the caller's `temp` is sent, so `temp` 3
		// with type 0 sends 3.
		int tpsl = palletType == 1 ? 2 : temp;// 托盘数量
		String msg = getParent().请求入空盘(this, tpsl);
		// The parent's reply replaces the warning and the generation reason in one assignment.
		device.setWarningMsg(未自动生成任务原因 = msg);
	}

	/**
	 * 尝试请求入空盘。
	 * */
	public void 尝试请求入空盘() {
		Instruction x = boundFor;
		boolean 和堆垛机对接的输送设备 = getNext() instanceof Ddj;
		if (getNext() instanceof Ddj) {
			x = lastPassedInstruction;
			if (!isCanceled(x) && 和堆垛机对接的输送设备) {// 对接堆垛机
				未自动生成任务原因 = "上次传递指令尚未完成";
				if (screenID != null) {
					Screen.writeMessage(screenID, "尝试入空盘失败," + 未自动生成任务原因);
				}
			}
			if (正在取货) {// 正在取货时不发起请求
				未自动生成任务原因 = "正在取货";
				return;
			} else if (正在放货) {// 正在放货时不发起请求
				未自动生成任务原因 = "正在放货";
				return;
			}
			if (和堆垛机对接的输送设备) {// 有未完成的入库指令时不发起请求
				String myName = getID();
				List<Instruction> list = analyzer.getInstsContainer(myName);
				if (list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						Instruction inst = list.get(i);
						String type = inst.getType();
						if (type.equals("入库")) {
							未自动生成任务原因 = myName + "有未完成的指令";
							if (screenID != null) {
								Screen.writeMessage(screenID, "尝试入空盘失败," + 未自动生成任务原因);
							}
							return;
						}
					}
				}
			}
		}
		DeviceFacade findDeviceByID = analyzer.findDeviceByID(getID());
		int lastjob = findDeviceByID.lastJobNo;
		Instruction inst = fetchInstruction(lastjob);
		byte palletType = 0;// 托盘类型
		if (null != inst) {
			if (inst.getType().equals("整盘出库") || !analyzer.isInward(inst)) {// 如果上一条是整盘出库或非入库任务
				palletType = inst.getPalletType();// 获取托盘类型
			}
		}
		// The same as the overload above, except that a non-type-1 pallet sends -1 instead of a
		// caller-given count.
		int tpsl = palletType == 1 ? 2 : -1;// 托盘数量
		String msg = getParent().请求入空盘(this, tpsl);
		device.setWarningMsg(未自动生成任务原因 = msg);
	}

	public boolean 尝试自动补空盘() {
		DeviceFacade next = getNext();
		// The sibling is the first linked device, and both it and this device are checked
		// together.
		TransDevice sible = linkedDevices != null ? (TransDevice) linkedDevices[0] : null;
		// An idle, empty Ddj whose current instruction starts or ends at this device or its
		// sibling blocks replenishment.
		if (next instanceof Ddj && next.isEmpty() && next.检测是否闲置(null)) {
			Instruction curr = next.currInst;
			if (!isCanceled(curr)) {
				DeviceFacade from = analyzer.getSsjFrom(curr);
				if (from == this) {
					未自动生成任务原因 = "有到此设备 " + this + " 的任务";
					return false;// 对接堆垛机有涉及此设备的任务，暂不能自动补空盘
				} else if (from == sible && from != null) {
					未自动生成任务原因 = "有到此设备 " + sible + " 的任务";
					return false;
				}
				DeviceFacade to = analyzer.getSsjTo(curr);
				if (to == this) {
					未自动生成任务原因 = "有到此设备 " + this + " 的任务";
					return false;// 对接堆垛机有涉及此设备的任务，暂不能自动补空盘
				} else if (to == sible && to != null) {
					未自动生成任务原因 = "有到此设备 " + sible + " 的任务";
					return false;
				}
			}
		}
		String myName = getID();
		// `jobType` 50 or -1 counts as standby without fault for both devices.
		if (isEmpty() && (jobType == 50 || jobType == -1)// 设备无货，且待机无故障
				&& (sible == null || sible.isEmpty()// 两台都无货
						&& (isCanceled(sible.boundFor))// 且未绑定指令
						&& (sible.jobType == 50 || sible.jobType == -1))// 且待机无故障
		) {
			boolean found = false;
			List<Instruction> lists3 = analyzer.getInstsContainer(myName);
			if (lists3.size() > 0) {
				for (int i = 0; i < lists3.size(); i++) {
					Instruction inst = lists3.get(i);
					// 去除移库
					if (!analyzer.isTransfer(inst)) {
						found = true;
						未自动生成任务原因 = "有到此设备 " + this + " 的任务";
						break;
					}
				}
			}
			if (!found && sible != null) {
				List<Instruction> lists4 = analyzer.getInstsContainer(sible.getID());
				if (lists4.size() > 0) {
					for (int i = 0; i < lists4.size(); i++) {
						Instruction inst = lists4.get(i);
						// 去除移库
						if (!analyzer.isTransfer(inst)) {
							found = true;
							未自动生成任务原因 = "有到设备 " + sible + " 的任务";
							break;
						}
					}
				}
				if (!found) {
					// Asks for one empty pallet for this lane. The method returns true even when
					// the parent returns a failure message.
					String msg = getParent().请求出空盘(this, 巷道号, 1);
					device.setWarningMsg(未自动执行原因 = msg);
					if (msg != null) {
						if (debug > 2) {
							debug("自动补空盘失败：" + msg);
						}
					}
					return true;
				}
			}
		} else if (sible != null) {
			// Reports the first failing sibling condition in order: goods present, then a bound
			// instruction, and otherwise not in standby.
			if (!sible.isEmpty()) {
				未自动生成任务原因 = sible + "有托盘";
			} else if (!isCanceled(sible.boundFor)) {
				未自动生成任务原因 = sible + "绑定有指令";
			} else {
				未自动生成任务原因 = sible + "未待机";
			}
		}
		return false;
	}

	protected void 下发移动到指定目标站任务(int address) {
		// Each manual move uses a fresh job number from `instLsnr`.
		int jobNo = instLsnr.generateNextJobNo();
		byte command = 49;
		if (debug > 0) {
			debug("手动发送到" + address + "的任务" + jobNo);
		}
		发送命令电报(address, command, jobNo);
	}

	public boolean 处理队列中同托盘号的指令(String 条码阅读器扫描到的托盘号) {
		// 查找同托盘号的指令
		Instruction x = analyzer.findInstructionByPalletNo(条码阅读器扫描到的托盘号);
		// Returns true only when a warning was raised. Finishing or erroring the found instruction
		// returns false.
		if (x != null) {
			// 找到指令当前所在位置
			DeviceFacade ox = analyzer.findDeviceByID(x.getCarrierLoc());
			// An unknown carrier location yields a null `ox`, which also reaches this warning
			// branch.
			if (ox != this//
					&& (!(ox instanceof TransDevice) || ((TransDevice) ox).getParent() != getParent())) {
				// 提示一下，人工处理
				device.setWarningMsg(未自动生成任务原因 = "在" + ox + "上发现有同托盘号的指令");
				return true;
			}
			// 是指令递交的上游设备且其不静止
			else if (((TransDevice) ox).getNext() == this && ox.jobType != 50) {
				// 提示一下，人工处理
				device.setWarningMsg(未自动生成任务原因 = "在" + ox + "上发现有同托盘号的指令");
				return true;
			} else if (ox.isEmpty() && (jobNo == x.getJobNo())) {
				if (debug > 1) {
					debug("自动完成同托盘号 " + 条码阅读器扫描到的托盘号 + " 在队列中的既有指令 " + x + "，设备任务号="
							+ ox.jobNo + "，指令任务号=" + x.getJobNo() + "，本设备任务号=" + jobNo);
				}
				// 记录指令位置
				recordLocation(x);
				instLsnr.finish(x);
			} else {
				if (debug > 1) {
					debug("自动删除同托盘号 " + 条码阅读器扫描到的托盘号 + " 在队列中的既有指令 " + x + "，设备任务号="
							+ ox.jobNo + "，指令任务号=" + x.getJobNo() + "，本设备任务号=" + jobNo);
				}
				x.setStatus(null);
				instLsnr.error(x);
			}
		}
		return false;
	}

	public void clearWarning() {
		// Uses the current `jobNo` and the configured `address`.
		发送命令电报(address, (byte) 0x35, jobNo);
	}

	protected void 发送命令电报(int address, byte command, int jobNo) {
		// Overwrites the same telegram and time fields as `确定让PLC执行指令`, so the status table shows
		// whichever was sent last.
		最近下发给PLC的电报 = getParent().sendSingleByteCommand(this, address, command, jobNo);
		最近发送电报时间 = System.currentTimeMillis();
	}

	/** 显示对接堆垛机正在执行的送往本设备的指令信息 */
	protected void 显示对接堆垛机作业任务信息() {
		DeviceFacade next = getNext();
		if (next instanceof Ddj) {
			Instruction inst = next.currInst;
			// Only an instruction the Ddj is actually executing, per the PLC job number, and that
			// is destined for this device is shown.
			if (!isCanceled(inst) && inst.getJobNo() == next.jobNo//
					&& analyzer.getSsjTo(inst) == this
			) {
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 309, new Object[] { inst.getNo() });
				if (ofs.isSuccess()) {
					String info = (String) ofs.getReturnedValue();
					if (info != null) {
						Screen.writeMessage(screenID, info);
					}
				}
			}
		}
	}
}
