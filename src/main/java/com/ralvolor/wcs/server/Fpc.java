/*
 * Drives one transfer cart through its Allocator facade. adviseData turns PLC signal changes into
 * facade state and reacts to two transitions: loaded-to-empty hands the current instruction on,
 * and executing-to-standby reports completion to the management system. checkState is the periodic
 * scheduler; in standby, once no telegram is unanswered and five seconds have passed since the
 * last send, a loaded cart unloads through 执行放货任务. Every send stores lastSentCommandBytes and
 * 最近发送电报时间, the pair that gates the next send. The partner cart, the first linked device, shares
 * pickup-preparation lists and can make this cart yield.
 */
package com.ralvolor.wcs.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Allocator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Fpc extends TransDevice<Allocator> {

	// 最近发送的电报，收到响应前不为null
	private volatile byte[] lastSentCommandBytes;
	/**
	 * Time of the last telegram send; checkState drops an unanswered telegram after 10 s and keeps
	 * 5 s between sends based on it.
	 */
	private volatile long 最近发送电报时间;
	/**
	 * Instructions announced for pickup preparation; putReadyToExecuteJob, hasReadyToExecuteJob
	 * and removeReadyToExecuteJob lock the list itself, and the partner cart adds entries here
	 * too.
	 */
	private final List<Instruction> prepareToExecuteJobs = new ArrayList<Instruction>();
	/**
	 * Only read by the status page, which flags a loaded cart whose height is above 48.
	 */
	volatile int height = 0;
	private volatile boolean 让步执行请求;
	/**
	 * Conveyor the current pallet was picked from; set when a pick telegram is sent and required
	 * by 执行放货任务 before it adopts an instruction found by job number.
	 */
	private volatile Ssj 托盘取自设备;
	/**
	 * Conveyor the pallet is delivered to; when it changes, the old target's boundFor is cleared
	 * if it pointed at the same instruction, and its ID is persisted by 保存状态到文件.
	 */
	private volatile Ssj 托盘送往设备;
	private volatile Ssj 取货准备抵达的输送机;
	/**
	 * Planned stop column, -1 for none; it indexes 列位置索引, so any value used there must be 0 to 19.
	 */
	private volatile int 预计要停靠的列 = -1;
	/**
	 * Sent as the only parameter of management function 18 when requesting a new task.
	 */
	volatile int 所属线号 = 0;
	// 执行过一次取货准备工作
	volatile boolean 执行了一次取货准备 = false;
	int 同轨道小车最佳间距;
	// 小车当前位置
	volatile int 当前位置;
	// 小车刚刚分配任务时的目标停靠位置
	volatile int 预计停靠位置;
	// 各列号对应的位置索引
	int[] 列位置索引 = new int[20];
	/**
	 * Why the last unload attempt was skipped; cleared when an unload telegram is sent and shown
	 * on the status page only while loaded.
	 */
	volatile String 不执行放货原因 = null;
	/**
	 * Maps a target location code (getKwbh) to an outbound entrance; while null, no inbound
	 * instruction is converted.
	 */
	Map<String, String> 入库转出库的库位;
	
	/**
	 * Wraps a new Allocator with the same name and gives the cart its own instruction queue.
	 */
	public Fpc(String name) {
		super(new Allocator(name));
		instQueue = new Queue<Instruction>();
	}
	
	protected void notifyToIdle(Boolean direction) {	
	}	

	@Override
	protected void adviseData(String name, Variant oldValue, Variant newValue) {
		Allocator facade = device;
		int nv = newValue.iValue;
		boolean previousEmpty, currentEmpty;

		if (debug >= 10) {
			if (debug >= 10)
				debug("信号 " + name + " 当前值＝" + nv);
		}

		// The cart counts as loaded when bit 0x1 or 0x8 is set, e.g. nv = 0x8 is loaded and nv =
		// 0x6 is empty.
		if ("探货信号" == name) {
			facade.updateSignal(0, (byte) nv);

			// The old value is read before setEmpty so the loaded-to-empty edge can be seen; the
			// handover runs only on that edge and only while the chain has a direction.
			previousEmpty = facade.isEmpty();
			currentEmpty = (nv & 0x9) == 0;
			facade.setEmpty(currentEmpty);
			if (!previousEmpty && currentEmpty && facade.getYDirection() != null) {
				有货到无货信号处理();
			}
		} else if (("前进" == name)) {
			// Bit 0 set means moving that way; clearing either signal sets the direction to null,
			// which 检测是否闲置 requires.
			facade.setDirection((nv & 0x1) == 1 ?  Boolean.TRUE : null);
		} else if ("后退" == name) {
			facade.setDirection((nv & 0x1) == 1 ? Boolean.FALSE : null);
		} else if ("链条正转" == name) {
			facade.setYDirection((nv & 0x1) == 1 ? Boolean.TRUE : null);
		} else if ("链条反转" == name) {
			facade.setYDirection((nv & 0x1) == 1 ? Boolean.FALSE : null);
		} else if ("jobNo" == name) {
			jobNo = nv;
			if(nv!=0 && facade.isOnline()) {
			}
			设备上报新任务号(nv);
		} else if ("jobType" == name) {
			if (debug >= 10)
				if (debug >= 10)
					debug("jobType信号 当前值＝" + nv);

			// Raw status values below '0' are shifted into ASCII digits, so 2 becomes '2' and 3
			// becomes '3'; values at or above '0' pass unchanged.
			nv = nv < '0' ? nv + '0' : nv;

			// Online means any status above '1', such as '2' standby, '3' or '4'.
			facade.setOnline(nv > '1');
			int oldJobType = this.jobType;
			this.jobType = (short) nv;
			// Only a change from an executing status ('1' or '3') to standby '2' reports the
			// finished job.
			if (nv == '2' && (oldJobType == '1' || oldJobType == '3')) {
				设备上报转入待机((facade.isEmpty() == false));
			}
		} else if ("行程开关信号" == name) {
			facade.updateSignal(1, (byte) nv);
		} else if ("error" == name) {
			// The code indexes the ERROR table; a non-null message is stored on the facade and
			// also emitted for this device.
			String errorMsg = getError(ERROR, nv);
			facade.setErrorMsg(errorMsg);
			if (errorMsg != null) {
				dso.emitError(facade.getID(), errorMsg);
			}
		} else
			super.adviseData(name, oldValue, newValue);
	}

	@Override
	public void 设备上报信号发生变化(byte[] buffer, int storeNo, int slaveNo, String deviceID) {
	}

	@Override
	protected void 设备上报新任务号(int jobNo2) {
		// After the superclass handling, a loaded cart whose delivery conveyor is followed by a
		// Ddj passes the instruction for this job number to that stacker through
		// putReadyToExecuteStoreJob.
		super.设备上报新任务号(jobNo2);

		if (debug > 3)
			debug("上报任务号" + jobNo2);
		// 根据任务号找到指令
		Instruction inst = fetchInstruction(jobNo2);
		if (inst != null && 托盘送往设备 != null && !isEmpty()) {
			if (托盘送往设备.getNext() instanceof Ddj) {
				((Ddj) 托盘送往设备.getNext()).putReadyToExecuteStoreJob(inst);
			}
		}
	}

	private void 设备上报转入待机(boolean hasPack) {
		// Reports the job as done through interface 100, function 19, with status "2"; a failure
		// is only logged and nothing is retried here.
		boolean success = RemoteAccesser.commitRequest(100, // 接口代号 固定100
				19, // 函数ID
				new Object[] { jobNo, "2" }) // 参数
				.isSuccess();
		if (!success)
			debug("完成RGV任务报错,任务号：" + jobNo);
		else
			debug(getID() + "请求管理系统完成RGV任务成功,任务号：" + jobNo);
	}

	private void 有货到无货信号处理() {
		// The pallet number goes to the first linked device that reports the same job number and
		// is loaded; if none matches, the cart keeps it.
		String pn = this.palletNo;
		if (pn != null) {
			DeviceFacade[] linkedDevices = this.linkedDevices;
			for (DeviceFacade d : linkedDevices == null ? new DeviceFacade[0] : linkedDevices) {
				if (d.jobNo == jobNo && !d.isEmpty()) {
					d.palletNo = pn;
					this.palletNo = null;
					if (debug > 5) {
						debug("有货到无货后，传递托盘号 " + pn + " 到 " + d);
					}
					break;
				}
			}
		}
		Instruction inst = fetchInstruction(jobNo);
		if (inst == null) {
			if (debug > 5) {
				debug("有货到无货时，无指令");
			}
			return;
		}
		// The remembered target wins; otherwise it is recomputed, which gives null for outbound
		// instructions and ends the handover.
		DeviceFacade tgtSsj = this.托盘送往设备;
		if (tgtSsj == null) {
			tgtSsj = 获取承接托盘的输送机(inst);
			if (tgtSsj == null) {
				return;
			}
		}
		boolean oblatedJobIsForOutward = analyzer.isOutward(inst);


		if (!oblatedJobIsForOutward) {
			// Inbound: a cart that is its own target passes straight to getNext; a target with the
			// same job that is loaded or running gets the instruction; otherwise the instruction
			// returns to the source if the source still shows the job and goods.
			if (tgtSsj == this) {
				DeviceFacade next = this.getNext();
				if (debug > 5) {
					debug("有货到无货时，将" + inst + "递交给" + next);
				}
				// Recording lastPassedInstruction keeps 执行取货任务 from picking this same instruction
				// back up from a pickup point.
				this.lastPassedInstruction = inst;
				next.接收任务(inst);
				this.fetchNext(inst);
			} else if (tgtSsj.jobNo == jobNo) {
				// If the target is neither loaded nor running, nothing is passed and the
				// instruction stays with this cart.
				if (!tgtSsj.isEmpty() || tgtSsj.isRunning()) {
					if (debug > 5) {
						debug("有货到无货时，将" + inst + "递交给" + tgtSsj);
					}
					this.lastPassedInstruction = inst;
					tgtSsj.接收任务(inst);
					this.fetchNext(inst);
				}
			} else {
				// 托盘仍在取货点上时，将指令传回取货点
				DeviceFacade src = analyzer.getSsjFrom(inst);
				if (src.jobNo == jobNo && !src.isEmpty()) {
					if (debug > 3) {
						debug("有货到无货时，将" + inst + "传回到" + src);
					}
					src.接收任务(inst);
					this.fetchNext(inst);
				} else if (debug > 1) {
					debug("有货到无货时，出现异常：" + src + ".任务号 " + src.jobNo + " == this.jobNo "
							+ jobNo + " && (" + src + ".有货?" + !src.isEmpty() + " || " + src
							+ ".任务类型 " + Integer.toHexString(src.jobType) + " == 0x33)"
							+ " 本车当前指令：" + inst);
				}
			}
		} else {
			if (debug > 5) {
				debug("出库，有货到无货时");
			}
			if (tgtSsj == this) {
				return;
			}
			// For an outbound target with linked devices, the job number is checked on
			// linkedDevices[0], while the goods check and the handover use the target itself.
			if (tgtSsj.linkedDevices != null) { // 承接设备有关联设备
				if (debug > 5) {
					debug("出库，有货到无货时，指令送往设备" + tgtSsj.linkedDevices[0]);
				}
				if (!tgtSsj.isEmpty() && tgtSsj.linkedDevices[0].jobNo == jobNo) {
					if (debug > 5) {
						debug("有货到无货时，将" + inst + "递交给" + tgtSsj);
					}
					this.lastPassedInstruction = inst;
					tgtSsj.接收任务(inst);
					this.fetchNext(inst);
				}
			} else if (tgtSsj.jobNo == jobNo) { // 下一站只有单独一个设备
				if (!tgtSsj.isEmpty() || tgtSsj.isRunning()) {
					if (debug > 5) {
						debug("有货到无货时，将" + inst + "递交给" + tgtSsj);
					}
					this.lastPassedInstruction = inst;
					tgtSsj.接收任务(inst);
					this.fetchNext(inst);
				}
			} else if (debug > 1) {
				debug("有货到无货。此时" + tgtSsj + "的任务号 " + tgtSsj.jobNo + "不等于本小车上的任务号 " + jobNo + " 本车当前指令：" + inst);
			}
		}
	}

	/**
	 * Idle means standby '2', no goods, no travel direction and no unanswered telegram; the
	 * instruction argument is not consulted.
	 */
	@Override
	public boolean 检测是否闲置(Instruction currInst2) {
		Allocator facade = this.device;
		if (this.jobType == '2' && facade.isEmpty() && facade.getDirection() == null
				&& this.lastSentCommandBytes == null) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		return this.device.isEmpty();
	}

	/**
	 * Takes an outbound pallet only in standby while empty, and only if its bound instruction is
	 * canceled or has the same number as inst2.
	 */
	@Override
	public boolean 检测是否可以承接出库托盘(boolean outbound, Instruction inst2) {
		boolean ret = this.jobType == '2' && this.isEmpty();
		if (ret) {
			ret = isCanceled(boundFor) || (inst2 != null && boundFor.getNo() == inst2.getNo());
		}
		return ret;
	}

	private void 放货前指令转换(Instruction inst) {
		// Locks the instruction while rewriting it: an inbound instruction whose target code is
		// mapped becomes a whole-pallet outbound from that same cell, with no destination, through
		// the mapped entrance. Without a target cell nothing changes.
		synchronized (inst) {
			StockCell target = inst.getTo();
			if(target==null) {
				return;
			}
			String outbound = 入库转出库的库位.get(target.getKwbh());
			if (outbound != null) {
				inst.setType("整盘出库");
				inst.setFrom(target);
				inst.setTo(null);
				analyzer.changeEntrance(inst, outbound);
			}
		}
	}

	TransDevice 获取承接托盘的输送机(Instruction inst2) {
		// Outbound instructions get null; every other instruction gets analyzer.getSsjTo,
		// including those whose target is listed in 入库转出库的库位.
		boolean outward = analyzer.isOutward(inst2);
		inst2.getProducer();
		if (!outward && 入库转出库的库位 != null) {
			StockCell target = inst2.getTo();
			if(target!=null) {
				String tgtKwbh = target.getKwbh();
				String strategyEntrance = 入库转出库的库位.get(tgtKwbh);
				if (strategyEntrance != null) {
					outward = false;
				}				
			}
		}

		return outward ? null : analyzer.getSsjTo(inst2);
	}
	
	/**
	 * Sends only when 检测是否闲置 holds, so a second call while the first telegram is unanswered sends
	 * nothing.
	 */
	public synchronized void gotoOffloadPosition(Instruction inst) {
		if(检测是否闲置(null)) {
			this.lastSentCommandBytes = this.getParent().sendSingleByteCommand(this, address,
					(byte) 0x32,
					this.instLsnr.generateNextJobNo());
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 1)
				debug("下发了运行到取货位置的请求");
		}
	}

	/**
	 * 接收指令，同一时间只能持有一条
	 * @param currInst
	 */
	@Override
	public synchronized void 接收任务(Instruction currInst) {
		// Instructions rejected by ignoreInvalid are dropped silently; a second instruction while
		// one is held throws, so callers must wait until the current one is passed on.
		if(this.ignoreInvalid(currInst)) {
			return;
		}
		if (debug > 5) {
			debug("收到指令" + currInst);
		}
		this.recordLocation(currInst);
		if(this.getCurrentInst()==null) {
			this.currInst = currInst;
			analyzer.getSsjTo(currInst);
		} else {
			throw new IllegalStateException("不能接收多条任务");
		}
	}

	/**
	 * 获取详细状态信息
	 */
	@Override
	public String 获取详细状态信息() {
		// Builds an HTML table for the monitoring page; a job number of -1 also raises the
		// facade's line value by one on each call.
		if (this.jobNo == -1) {
			device.setLine((short) (device.getLine() + 1));
		}
		StringBuffer stb = new StringBuffer("<table border=1>");
		stb.append("<caption>").append(getID());

		stb.append("<tr><th>监视项<th>当前值");

		if (this.jobNo >= 0) {
			stb.append("<tr><td>上报的任务号<td>");
			if (isOnline()) {
				stb.append("<font color=green>");
			}
			stb.append(this.jobNo);
			if (this.jobNo != lastJobNo && lastJobNo >= 0) {
				stb.append("(上次为").append(lastJobNo).append(")");
			}
		} 

		String jobTypeDesc = null;
		// '0' and '2' show as standby, '1' and '3' as executing, '4' as entry confirmation,
		// anything else in hex.
		switch (jobType) {
		case '0':
			jobTypeDesc = "待机";
			break;
		case '1':
			jobTypeDesc = "执行任务";
			break;
		case '2':
			jobTypeDesc = "待机";
			break;
		case '3':
			jobTypeDesc = "执行任务";
			break;
		case '4':
			jobTypeDesc = "入库确认";
			break;
		default:
			jobTypeDesc = "未知 " + Integer.toHexString(jobType);

		}
		stb.append("<tr><td>作业状态<td>").append(jobTypeDesc);
		int b = device.getSignalByteValue(2) & 0xFF;
		// Level stop shows yes when bit 0x80 or 0x10 of signal byte 2 is set, e.g. 0x10 gives yes
		// and 0x60 gives no.
		stb.append("<tr><td>水平停准<td>").append((b & 0x90) != 0 ? "是" : "否");
		stb.append("<tr><td>所在列<td>").append(device.getLine());
		String palletNo = this.palletNo;
		Instruction currInst = getCurrentInst();
		if (currInst != null) {
			stb.append("<tr><td>当前作业指令<td>");
			if (currInst.getProducer() != null) {
				stb.append(currInst.getProducer()).append('.');
			}
			stb.append(currInst.getJobNo());
			if (this.isEmpty()) {
				stb.append("<font color=red>未检测有货</font>");			
			}
			// Without a pallet number on the cart, the current instruction's carrier is shown
			// instead.
			if (palletNo == null) {
				palletNo = currInst.getCarrier();
			}
		}
		if (palletNo != null && palletNo.length() > 0) {
			stb.append("<tr><td>托盘号<td>").append(palletNo);
		}

		// Bound-job rows fall back to the analyzer's source and the instruction's producer when
		// the cart has not recorded its own.
		if (!isCanceled(boundFor)) {
			stb.append("<tr><td>绑定任务<td>").append(boundFor.getJobNo());
			stb.append("<tr><td>托盘取自<td>").append(
					托盘取自设备 == null ? analyzer.getSsjFrom(boundFor) : 托盘取自设备);
			stb.append("<tr><td>托盘送往<td>").append(
					托盘送往设备 == null ? (Object) boundFor.getProducer() : (Object) 托盘送往设备);
		}
		if (height > 48 && !isEmpty()) {
			stb.append("<tr><td colspan=2>不是空盘");
		}
		if (执行了一次取货准备) {
			stb.append("<tr><td colspan=2>执行了一次取货准备");
		}
		if (取货准备抵达的输送机 != null) {
			stb.append("<tr><td>要停靠设备<td>").append(取货准备抵达的输送机);
		}
		if (this.lastSentCommandBytes != null) {
			stb.append("<tr><td colspan=2><font color=red>最近发送的电报尚未响应");
		}
		if(!this.isEmpty() && 不执行放货原因!=null) {
			stb.append("<tr><td colspan=2><font color=red>").append(不执行放货原因);
		}
		return stb.toString();
	}

	/**
	 * Runs only in standby '2'. An unanswered telegram blocks each call until 10 s have passed; it
	 * is then dropped and the next call goes on. Sends need 5 s between them: sent at t, a call at
	 * t+3 s returns and one at t+6 s proceeds; a negative interval after a clock change does not
	 * block. A loaded cart then tries to unload.
	 */
	@Override
	public synchronized void checkState() {
		System.out.println("66666666666666666666666666666");
		// 仅当小车在待机时才调度
		if (this.jobType != '2') {
			return;
		}
		if (this.lastSentCommandBytes != null) {
			if (System.currentTimeMillis() - 最近发送电报时间 > 10 * 1000) {
				// 任何指令都不能持续超过10秒
				this.lastSentCommandBytes = null;
			}
			return;
		}
		long interval = System.currentTimeMillis() - 最近发送电报时间; 
		if(interval < 5*1000 && interval >= 0) {
			// 最近一次发送电报间隔时间小于5秒
			if(!isEmpty()) {
				不执行放货原因 = "离最近一次发送电报间隔时间小于5秒";
			}
			return;
		}
		// The partner cart is the first linked device and must be an Fpc.
		Fpc parentOfPrevious = linkedDevices!=null? (Fpc)linkedDevices[0]:null;
		if (isEmpty()) {
			Instruction currInst = getCurrentInst();
			if (currInst != null) {
				if (debug > 0)
					debug("有指令 " + this.currInst + " 但未探测到有货");
				return;
			}
		} else {
			执行放货任务(parentOfPrevious);
		}
	}

	/**
	 * 定期请求管理系统，处理数据
	 */
	@Override
	public void 定期请求管理系统处理数据() {
		// Runs only in standby. With a job number held, it asks function 23 about it and, on the
		// string "true", reports status "2" through function 19; then it requests a task for 所属线号
		// through function 18.
		SsXt xt = this.getParent();
		ItemGroup itemGroup = this.getItemGroup();
		int status = jobType;
		int x = 0;
		int y = 0;
		int temp = 0;
		if (status == '2') {// RGV待机
			
			if(jobNo!=0) {
			ObjectFromServlet smr = RemoteAccesser.commitRequest(100, // 接口代号 固定100
					23, // 函数ID
					jobNo); // 参数
			if (smr.isSuccess()) {
				if ("true".equals(smr.getReturnedValue())) {
					RemoteAccesser.commitRequest(100, // 接口代号 固定100
							19, // 函数ID
							new Object[] { jobNo, "2" }); // 参数
				}
			}
			}
			// 根据所属线号，请求任务
			ObjectFromServlet tr = RemoteAccesser.commitRequest(100, // 接口代号 固定100
					18, // 函数ID
					new Object[] {所属线号}); // 参数
			if (tr.isSuccess()) {
				// The reply is parsed before the try block, so malformed text throws out of this
				// method; missing STARTPOS, STOPPOS or JOBNO fields become 0.
				JsonObject jsonObj = Json.parse(tr.getReturnedValue().toString()).asObject();
				x = jsonObj.getInt("STARTPOS", 0);
				y = jsonObj.getInt("STOPPOS", 0);
				temp = jsonObj.getInt("JOBNO", 0);
				try {
					// The three values are written in one synchronous call to the items 起始站, 目标站
					// and 任务号, in that order.
					int indices[] = itemGroup.getIndex(new String[] {"起始站", "目标站", "任务号"});
					debug(getID() +"下发了任务为索引："+indices+" 长度："+indices.length+" 值:" + x + "," + y + "," + temp);
					itemGroup.syncWrite(indices, indices.length, 
							new int[] {x, y, temp });
					
					// 更新RGV指令状态
					if(jobNo!=lastJobNo && jobType!='2') {
					boolean success = RemoteAccesser.commitRequest(100, // 接口代号 固定100
							19, // 函数ID
							new Object[] { jobNo, "1" }) // 参数
							.isSuccess();
					if (success)
						debug(getID() + "请求管理系统更新RGV指令状态成功！指令编号：" + jobNo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void 取货准备(Fpc anotherFpc) {
		// Drops instructions whose status is null, decrementing i so the shifted element is not
		// skipped; for the rest it looks up target and source and remembers the first source
		// found.
		List<Instruction> list = this.prepareToExecuteJobs;
		String selfName = getID();
		int myLine = device.getLine();
		int anotherFpcLine = 0, anotherFpcStopPos = 0;
		Ssj nextMarkedSsj = null;
		if(anotherFpc!=null) {
			anotherFpcLine = anotherFpc.device.getLine();
			anotherFpcStopPos = anotherFpc.预计要停靠的列;
		}
		for (int i = 0; i < list.size(); i++) {
			Instruction inst = list.get(i);
			if (inst.getStatus() == null) {
				list.remove(i);
				i--;
				continue;
			}
			
			Ssj ssj = (Ssj) 获取承接托盘的输送机(inst);
			if (ssj == null) {
				continue;
			}

			Ssj src = (Ssj) analyzer.getSsjFrom(inst);
			if (nextMarkedSsj == null) {
				nextMarkedSsj = src;
				if(analyzer.isOutward(inst)) {			
				}
			}
		}
	}

	/**
	 * 执行取货任务
	 * @param catchableSystemArea 各可能的取货点
	 * @param anotherMachine 另一辆小车
	 * @return 任务是否已递交到取货设备上立即执行
	 */
	private boolean 执行取货任务(DeviceFacade[] catchableSystemArea, Fpc anotherMachine) {
		// With a live bound instruction it only re-checks and re-sends that one; otherwise it
		// scans the candidate pickup points and picks one. Returns true only when a pick telegram
		// was sent.
		Instruction bounded = boundFor;
		if (!isCanceled(bounded)) {
			Ssj pickingFrom = 托盘取自设备;
			if (pickingFrom == null) {
				pickingFrom = (Ssj) analyzer.getSsjFrom(bounded);
			}
			Instruction currInst1 = pickingFrom.getCurrentInst();
			// The source no longer holds the bound instruction; if the analyzer cannot find its
			// job number at all, its status becomes null, which 取货准备 treats as removable.
			if (currInst1 != bounded) {
				if (debug > 0)
					debug("出现错误：绑定指令 " + bounded + " 不同于对应托盘在取货设备 " + pickingFrom
							+ " 上的当前指令 " + currInst1);
				if (analyzer.findBy(null, bounded.getJobNo()) == null) {
					bounded.setStatus(null);
				}
				return false;
			}
			if (!检测取货点是否可取货(bounded, pickingFrom, false)) {
				return false;
			}
			Ssj ssj = (Ssj) 获取承接托盘的输送机(bounded);
			if (ssj == null) {
				if (debug > 1) {
					debug("警告：未能找到承接绑定指令 " + bounded.getJobNo() + " 对应托盘的设备。绑定时设定的承接设备是 "
							+ 托盘送往设备);
				}
				return false;
			}
			// For a target with linked devices, idleness is checked on the first linked device as
			// the unloading station; otherwise on the target.
			if (ssj.linkedDevices != null) {
				DeviceFacade unloadingStation = ssj.linkedDevices[0];
				if (!unloadingStation.检测是否闲置(currInst1)) {
					if (debug > 2) {
						debug("承接绑定指令 " + bounded.getJobNo() + " 对应托盘的" + unloadingStation
								+ "不处于闲置状态。绑定前是可以承接的。");
					}
					return false;
				}
			} else if (!ssj.检测是否闲置(currInst1)) {
				if (debug > 2) {
					debug("承接绑定指令 " + bounded.getJobNo() + " 对应托盘的" + ssj
							+ "不处于闲置状态。绑定前是可以承接的。");
				}
				return false;
			}
			if (anotherMachine != null && 检查是否会干涉(device.getLine(), 预计要停靠的列, "绑定任务取货",
					anotherMachine, anotherMachine.device.getLine(), anotherMachine.预计停靠位置)) {
				if (debug > 8) {
					debug("因干涉导致不能执行当前绑定指令 " + currInst1 + " 的取货操作");
				}
				return false;
			}

			/** 递交任务至底层电气，并立即执行。此时不再检测是否已递交给底层电气 */
			int jobNo2 = currInst1.getJobNo();
			// A new number is drawn when the instruction number equals what the source or this
			// cart reports, so the telegram never reuses a number already being reported.
			if (jobNo2 == pickingFrom.jobNo || jobNo2 == this.jobNo) {
				currInst1.setJobNo(jobNo2 = instLsnr.generateNextJobNo());
			}

			// 递交给底层电气设备
			this.lastSentCommandBytes = this.getParent().execImmediataly(this, this, pickingFrom,
					jobNo2, 1);
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 2) {
				debug("下发了从 " + pickingFrom + " 上取托盘的电报（对应当前绑定指令），任务号 " + jobNo2);
			}
			if (托盘取自设备 == null) {
				托盘取自设备 = pickingFrom;
			}
			if (托盘送往设备 != ssj) {
				if ((托盘送往设备 != null) && (托盘送往设备.boundFor == currInst1)) {
					托盘送往设备.boundFor = null;
				}
				托盘送往设备 = ssj;
			}
			ssj.boundFor = currInst1;
			// Requires 预计要停靠的列 to be 0 to 19, since 列位置索引 has 20 entries.
			预计停靠位置 = this.列位置索引[this.预计要停靠的列];
			return true;
		}

		// 未有绑定任务
		String selfName = getID();
		Ssj kqhDev2 = null, kqhDev3 = null;
		int myLine = device.getLine();

		for (int i = 0; i < catchableSystemArea.length; i++) {
			// A candidate needs an instruction other than lastPassedInstruction, must pass
			// 检测取货点是否可取货, needs an idle target or first linked device, and must not be bound by
			// the partner.
			Ssj ssj = (Ssj) catchableSystemArea[i];
			if (debug > 12) {
				debug("检查取货点" + ssj);
			}
			Instruction currInst = ssj.getCurrentInst();
			if (currInst == null) {
				if (debug > 12)
					debug("可能的取货点" + ssj + "上无指令");
				continue;
			}
			if (currInst == this.lastPassedInstruction) {
				// 上一作业指令不再执行
				if (debug > 8) {
					debug("不能把取货点" + ssj + "上的指令往回传");
				}
				continue;
			}

			if (!检测取货点是否可取货(currInst, ssj, false)) {
				if (debug > 6) {
					debug("取货点上有任务" + currInst + "但不满足取货条件（待机无报警且按了入库确认）");
				}
				continue;
			}
			Ssj ssj2 = (Ssj) 获取承接托盘的输送机(currInst);
			if (ssj2 == null) {
				if (debug > 6) {
					debug("未找到承接任务" + currInst + "对应托盘的输送机");
				}
				continue;
			}
			if (ssj2.linkedDevices != null) {
				DeviceFacade device = ssj2.linkedDevices[0];

				if (!device.检测是否闲置(currInst)) {
					if (debug > 2) {
						debug("尝试执行任务" + currInst + "，但卸货点" + device
								+ (device.jobType == '2' ? "未闲置" : "不处于待机状态"));
					}
					continue;
				}
			} else if (!ssj2.检测是否闲置(currInst)) {
				if (debug > 6) {
					debug("尝试执行任务" + currInst + "，但卸货点" + ssj2
							+ (ssj2.jobType == '2' ? "未闲置" : "不处于待机状态"));
				}
				continue;
			}
			if (anotherMachine != null && anotherMachine.boundFor == currInst) {
				// 另一辆小车已绑定该指令
				continue;
			}
			if (anotherMachine != null && !检查是否可以让小车取货("取货", anotherMachine, ssj, ssj2)) {
				if (debug > 8) {
					debug("考虑到执行效率，本车不执行 " + ssj + " 到 " + ssj2 + " 的任务");
				}
				continue;
			}

			// The first candidate is kept; a later one replaces it only if outbound with a lower
			// priority value, or equal priority and type and started over 2 s earlier. E.g. kept
			// start 10000 ms, candidate 7500 ms: -2500 < -2000, so it replaces; candidate 8500 ms:
			// -1500, the first stays.
			if (kqhDev2 == null) {
				kqhDev2 = ssj;
				kqhDev3 = ssj2;
			} else {
				if (analyzer.isOutward(currInst)) {
					Instruction firsted = kqhDev2.getCurrentInst();
					int priority3 = currInst.priority;
					if (priority3 < firsted.priority) {
						kqhDev2 = ssj;
						kqhDev3 = ssj2;
					} else if (priority3 == firsted.priority
							&& currInst.getType().equals(firsted.getType())) {
						// 先到先服务原则
						long time = currInst.getStartToExecuteTime();
						long time2 = firsted.getStartToExecuteTime();
						if ((time - time2) < -2000) {
							kqhDev2 = ssj;
							kqhDev3 = ssj2;
						}
					}
				}
			}
		}
		if (kqhDev2 != null) {
			Instruction currInst = kqhDev2.getCurrentInst();
			int jobNo2 = currInst.getJobNo();
			if (jobNo2 == kqhDev2.jobNo || jobNo2 == this.jobNo) {
				currInst.setJobNo(jobNo2 = instLsnr.generateNextJobNo());
			}
			// 直接递交给底层电气设备
			this.lastSentCommandBytes = this.getParent().execImmediataly(this, this, kqhDev2,
					jobNo2, 1);
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 1) {
				debug("下发了从 " + kqhDev2 + " 上取托盘的电报，任务号为 " + jobNo2);
			}
			// Binds the instruction to this cart and its target, records the source and removes it
			// from both carts' preparation lists.
			this.boundFor = currInst;
			if (托盘送往设备 != kqhDev3) {
				if ((托盘送往设备 != null) && (托盘送往设备.boundFor == currInst)) {
					托盘送往设备.boundFor = null;
				}
				托盘送往设备 = kqhDev3;
			}
			kqhDev3.boundFor = currInst;
			托盘取自设备 = kqhDev2;
			预计停靠位置 = this.列位置索引[this.预计要停靠的列];
			this.removeReadyToExecuteJob(currInst);
			if (anotherMachine != null) {
				anotherMachine.removeReadyToExecuteJob(currInst);
			}
			取货准备抵达的输送机 = null;
		}

		return kqhDev2 != null;
	}

	private boolean 检查是否可以让小车取货(String actionName, Fpc anotherMachine, Ssj src, Ssj dest) {
		// Reads the partner's state but returns true in every case, so no candidate is dropped
		// here.
		int myLine0 = device.getLine();
		int anotherMachine2 = anotherMachine.device.getLine();
		int stopPos = anotherMachine.预计要停靠的列;
		if (anotherMachine.jobType >= '2' && anotherMachine.device.getErrorMsg() == null) {
			String selfName = getID();
		}
		return true;
	}
	
	private boolean 检查是否会干涉(int modifiedLine, int modifiedStopPos, String actionName,
			Fpc anotherMachine, int anotherLine, int anotherStopPos) {
		// Both position checks and the fall-through return false, so this never reports
		// interference.
		if (this.当前位置 < anotherMachine.当前位置 - 100 && modifiedStopPos < anotherStopPos) {
			return false;
		}
		if (this.当前位置 > anotherMachine.当前位置 + 100 && modifiedStopPos > anotherStopPos) {
			return false;
		}
		return false;
	}

	private int 计算取放过程总共要行走的距离(int fromLine, int fromColumn, int toLine) {
		// Distance from fromLine via fromColumn to toLine. E.g. (10, 6, 2) gives 8; (10, 6, 8)
		// gives 4 down plus 2 back, 6; (3, 6, 9) gives 6; (3, 6, 4) gives 3 up plus 2 back, 5.
		int distance;
		if (fromLine >= fromColumn) {
			if (fromColumn >= toLine) {
				distance = fromLine - toLine;
			} else {
				distance = (fromLine - fromColumn) + (toLine - fromColumn);
			}
		} else if (fromColumn <= toLine) {
			distance = toLine - fromLine;
		} else {
			distance = (fromColumn - fromLine) + (fromColumn - toLine);
		}
		return distance;
	}
	
	private boolean 检测取货点是否可取货(Instruction inst2, Ssj ssj2, boolean removeToo) {
		// When 需要按入库确认才能入库 is set, 请求入库 must be exactly Boolean.TRUE, so null counts as
		// unconfirmed; goods are checked last.
		if (ssj2.jobType != '2') {// 不在待机状态，不下发
			return false;
		}
		if (ssj2.device.getErrorMsg() != null) {// 有报警时，不下发
			return false;
		}
		// 入库任务上要确认完成
		if (ssj2.需要按入库确认才能入库 && !Boolean.TRUE.equals(ssj2.请求入库)) {

			if (debug > 6) {
				debug(ssj2 + "上无入库确认信号，" + this + "不下发电报");
			}
			return false;
		}

		if (ssj2.isEmpty()) {
			if (debug > 0)
				debug("出现错误：" + inst2 + " 对应托盘在取货设备 " + ssj2 + " 上未检测到有货");
			return false;
		}
		return true;
	}

	private int 因相邻输送机太近需要递减(int tgtLine) {
		// Columns 4 and 5 drop by two, columns 3, 7, 9, 12, 13, 15 and 17 by one, others stay;
		// e.g. 5 gives 3, 12 gives 11, 6 stays 6.
		if (tgtLine == 5 || tgtLine == 4) {
			tgtLine -= 2;
		} else if (tgtLine == 3 || tgtLine == 7 || tgtLine == 9 || tgtLine == 12 || tgtLine == 13
				|| tgtLine == 15 || tgtLine == 17) {
			tgtLine -= 1;
		}
		return tgtLine;
	}

	private int 因相邻输送机太近需要递增(int tgtLine) {
		// Columns 2 and 3 rise by two, columns 4, 6, 8, 11, 12, 14 and 16 by one, others stay;
		// e.g. 3 gives 5, 11 gives 12, 5 stays 5.
		if (tgtLine == 2 || tgtLine == 3) {
			tgtLine += 2;
		} else if (tgtLine == 4 || tgtLine == 6 || tgtLine == 8 || tgtLine == 11 || tgtLine == 12
				|| tgtLine == 14 || tgtLine == 16) {
			tgtLine += 1;
		}
		return tgtLine;
	}

	/**
	 * 执行放货任务
	 * @param fpc 另一辆小车
	 * @return 任务是否已递交到放货设备上立即执行
	 */
	private boolean 执行放货任务(Fpc fpc) {
		// Without a held instruction it searches by this cart's job number and adopts the result
		// only if the device at its carrier location reports the same job and is the remembered
		// source; the carrier location then moves to this cart.
		Instruction currInst = getCurrentInst();
		if(currInst==null) {
			if (debug > 7) {
				debug("有货无指令 ，根据任务号从总任务列表汇总查找，托盘取自设备：" + 托盘取自设备);
			}
			Instruction inst = analyzer.findBy(null, jobNo);
			if(inst!=null) {
				if (debug > 7) {
					debug("有货无指令 ，找到有相同任务的指令");
				}
				DeviceFacade current = analyzer.findDeviceByID(inst.getCarrierLoc());
				if(current!=null) {
					if (debug > 7) {
						debug("找到有相同任务"+current.jobNo+"的指令的设备为："+current);
					}
					if(current.jobNo == jobNo && current == 托盘取自设备) {
						if (debug > 7) {
							debug("有货无指令 ，找到有相同任务的指令的设备"+current);
						}
						synchronized (this) {
							this.currInst = inst;
							currInst = inst;
							this.currInst.setCarrierLoc(getID());
						}
					}
				}
			}
		}
		if (currInst == null) {
			不执行放货原因  = "有货无指令";
			return false;
		}
		// Inbound instructions are checked for conversion to outbound before the target is
		// computed.
		if (入库转出库的库位 != null) { // 将部分入库指令转为出库指令
			if (analyzer.isInward(currInst)) {
				放货前指令转换(currInst);
			}
		}

		Ssj ssj = (Ssj) 获取承接托盘的输送机(currInst);
		if (ssj == null) {
			不执行放货原因  = "未找到闲置出库口";
			return false;
		}
		TransDevice targetCanBeUsedFirstTransDevice = null;
		if (托盘送往设备 != ssj) {
			if ((托盘送往设备 != null) && (托盘送往设备.boundFor == currInst)) {
				托盘送往设备.boundFor = null;
			}
			托盘送往设备 = ssj;
		}
		// targetCanBeUsedFirstTransDevice is null here, so the target is bound to the instruction
		// on every path reaching this.
		if (ssj != targetCanBeUsedFirstTransDevice) {
			ssj.boundFor = currInst;
		}
		if (this.预计要停靠的列 >= 0) {
			预计停靠位置 = this.列位置索引[this.预计要停靠的列];
		}
		取货准备抵达的输送机 = null;
		// sameJobNo is captured before any renumbering because it drives the yield check below.
		int jobNo3 = currInst.getJobNo();
		boolean sameJobNo = jobNo3 == this.jobNo;
		if (jobNo3 == this.jobNo || ssj.jobNo == this.jobNo) {
			currInst.setJobNo(jobNo3 = instLsnr.generateNextJobNo());
		}
		// The braceless inner if is the body of the outer one: the cart yields only if the partner
		// is in standby, with no unanswered telegram and no alarm, and still has live preparation
		// jobs.
		if (sameJobNo && fpc!=null) {
			if (fpc.jobType == '2' 
					&& fpc.lastSentCommandBytes == null
					&& fpc.getDevice().getErrorMsg()==null)
			if (fpc.hasReadyToExecuteJob()) {
				不执行放货原因  = "尝试让"+fpc+"扫描是否有任务可以执行";
				if (debug > 3)
					debug(不执行放货原因);
				return false;
			}
		}
		/** 递交任务至底层电气，并立即执行。此时不再检测是否已递交给底层电气 */
		this.lastSentCommandBytes = this.getParent().execImmediataly(this, this, ssj,
				jobNo3, 2);
		最近发送电报时间 = System.currentTimeMillis();
		if (debug > 1 ) {
			debug("下发了卸托盘到 " + ssj + " 的电报");
		}
		不执行放货原因 =null;
		return true;
	}
	
	@Override
	public void reset(Object command) {
		Allocator facade = this.device;
		if (!facade.isOnline()) {
			throw new IllegalStateException(this + "未联机");
		}
		DeviceFacade nextTransDevice = getNext();
		if(nextTransDevice instanceof Ddj) {
			Ddj d = (Ddj)nextTransDevice;
			if(d.offloadingTarget == this && d.beOffloading) {
				throw new IllegalStateException("堆垛机正在往此设备卸货");
			}
		}
		SsXt xt2 = this.getParent();
		int storeNo2 = address;

		byte cmd;
		if(command instanceof Number) {
			cmd = ((Number) command).byteValue();
		} else {
			try {
				if(command instanceof String) {
					cmd = Integer.decode((String)command).byteValue();
				} else {
					if (this.jobType == '2') {
						cmd = facade.getLine() == 1 ? (byte) '2' : (byte) '3';
					} else {
						throw new IllegalStateException("设备不处于待机状态时不允许");
					}
				}
			} catch (NumberFormatException e2) {
				// A decode failure sends '6'.
				cmd = '6';
			}
		}

		this.lastSentCommandBytes = xt2.sendSingleByteCommand(this, storeNo2, cmd,
				this.instLsnr.generateNextJobNo());
		最近发送电报时间 = System.currentTimeMillis();
		if (debug > 7) {
			debug("调用了reset操作。command＝" + (char) cmd);
		}
	}
	
	/**
	 * Every path ends in IllegalStateException whose message gives the reason. The checked device
	 * is the target's previous device when that is an Ssj, else the target. If it is idle,
	 * lastSentCommandBytes is cleared first so checkState need not wait out the 10 s timeout.
	 */
	@Override
	public void 再次执行任务(Instruction instToAgain) {
		if(this.isEmpty()) {
			DeviceFacade src = this.analyzer.getSsjFrom(instToAgain);
			// An empty cart also requires the pickup conveyor to be in standby.
			if(src.jobType!='2') {
				throw new IllegalStateException(src+"不在待机状态");
			}
			TransDevice targetTransDevice = this.获取承接托盘的输送机(instToAgain);
			if (targetTransDevice == null) {
				throw new IllegalStateException("出库通道堵塞");
			}
			TransDevice cachedTransDevice = (TransDevice) targetTransDevice.getPrevious();
			if(cachedTransDevice instanceof Ssj == false) {
				cachedTransDevice = targetTransDevice;
			}
			boolean idleForCache = cachedTransDevice.检测是否闲置(instToAgain);
			if(!idleForCache) {
				if (!cachedTransDevice.isEmpty()) {
					throw new IllegalStateException(cachedTransDevice+"上有货");
				}
				if (cachedTransDevice.jobType!='2') {
					throw new IllegalStateException(cachedTransDevice+"不在待机状态");
				} 
				// A device bound to this instruction or a canceled one passes this check but still
				// reaches the generic failure below.
				if (cachedTransDevice.boundFor==instToAgain || isCanceled(cachedTransDevice.boundFor)) {
				} else {
					throw new IllegalStateException(cachedTransDevice+"安排执行另一条作业指令 "+cachedTransDevice.boundFor.getJobNo());
				}
				
				throw new IllegalStateException(cachedTransDevice+"不满足作业执行条件");
			}
			if (this.linkedDevices!=null) {
				Fpc anotherMachine = (Fpc)this.linkedDevices[0];
			}
		} else {
			TransDevice targetTransDevice = this.获取承接托盘的输送机(instToAgain);
			if (targetTransDevice == null) {
				throw new IllegalStateException("出库通道堵塞");
			}
			TransDevice cachedTransDevice = (TransDevice) targetTransDevice.getPrevious();
			
			if (cachedTransDevice == null) {
				cachedTransDevice = targetTransDevice;
			} else if(cachedTransDevice instanceof Ssj == false) {
				cachedTransDevice = targetTransDevice;
			}
			boolean idleForTarget = cachedTransDevice.检测是否闲置(instToAgain);
			if (idleForTarget) {
				this.lastSentCommandBytes = null;
				throw new IllegalStateException("无需手工再次执行，等待自动调度");
			}
			if (!cachedTransDevice.isEmpty()) {
				throw new IllegalStateException(cachedTransDevice+"上有货");
			}
			if (cachedTransDevice.jobType!='2') {
				throw new IllegalStateException(cachedTransDevice+"不在待机状态");
			} 
			
			if (cachedTransDevice.boundFor==instToAgain || isCanceled(cachedTransDevice.boundFor)) {
			} else {
				throw new IllegalStateException(cachedTransDevice+"安排执行另一条作业指令 "+cachedTransDevice.boundFor.getJobNo());
			}
			
			throw new IllegalStateException(cachedTransDevice+"不满足作业执行条件");
		}
		this.lastSentCommandBytes = null;
		throw new IllegalStateException("无需手工再次执行，等待自动调度");
	}
	/**
	 * 有无打算执行，但尚未执行完毕的取货准备动作
	 */
	public boolean hasReadyToExecuteJob() {
		// Canceled entries are removed on the way and the first live one returns true; reaching
		// the end means all were canceled and removed, so the result there is false.
		synchronized(this.prepareToExecuteJobs) {
			final List<Instruction> lis = this.prepareToExecuteJobs;
			for (int i = 0; i < lis.size(); i++) {
				boolean canceled = this.isCanceled(lis.get(i));
				if (canceled == false) {
					return true;
				}
				lis.remove(i);
				i--;
			}
			return !lis.isEmpty(); 
		}
	}

	public void putReadyToExecuteJob(DeviceFacade dev2prepareToAllot, Instruction inst) {
		// Adds the instruction to the partner's list when the partner exists without alarm, and to
		// this cart's list; indexOf keeps duplicates out. A new entry resets 执行了一次取货准备 to re-arm
		// preparation. Each list is locked separately.
		Fpc anotherMachine = this.linkedDevices!=null? (Fpc)this.linkedDevices[0]:null;
		if(anotherMachine!=null && anotherMachine.device.getErrorMsg()==null) {
			// 避免频繁触发取货准备动作
			synchronized(anotherMachine.prepareToExecuteJobs) {
			int idx = anotherMachine.prepareToExecuteJobs.indexOf(inst);
			if (idx < 0) { 
				anotherMachine.prepareToExecuteJobs.add(inst);
				if (debug > 3) {
					debug(dev2prepareToAllot + " 通知准备接货，对应作业指令为 " + inst);
				}
				// 尝试进行取货准备
				anotherMachine.执行了一次取货准备 = false;
			}
			}
		} else if(debug>1) {
			debug("因为设备 "+anotherMachine+" 有故障报警，不接收取货准备请求");
		}
		synchronized(this.prepareToExecuteJobs) {
			// 避免频繁触发取货准备动作
			boolean toBeAdded = this.prepareToExecuteJobs.indexOf(inst) < 0; 
			if (toBeAdded) { 
				this.prepareToExecuteJobs.add(inst);
				// 尝试进行取货准备
				this.执行了一次取货准备 = false;
			}
			if (debug > 3) {
				debug(dev2prepareToAllot + " 通知准备接货，对应作业指令为 " + inst);
			}
		}
	}

	void removeReadyToExecuteJob(Instruction selectedInst) {
		synchronized(this.prepareToExecuteJobs) {
			// Removes the first equal entry under the list's lock; an absent entry is ignored.
			this.prepareToExecuteJobs.remove(selectedInst);
		}	
	}
	
	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		// Writes the target conveyor's ID, or null, after the superclass state; 从文件中恢复状态 must read
		// it back in the same order.
		super.保存状态到文件(oos);
		DeviceFacade d = 托盘送往设备;
		oos.writeObject(d == null ? null : d.getID());
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(ois);
		String dev = (String)ois.readObject();
		if(dev != null) {
			// A null ID leaves the current target unchanged; otherwise the device is looked up by
			// ID and must be an Ssj.
			托盘送往设备 = (Ssj) analyzer.findDeviceByID(dev);
		}
	}
	
	/**
	 * Error texts indexed by the reported error code and passed to getError; slot 0 has no text,
	 * codes 1 to 19 do.
	 */
	private static final String[] ERROR = new String[20];

	static {
		ERROR[1] = "行走运行超时";
		ERROR[2] = "链条运行超时";
		ERROR[3] = "行走变频器报警";
		ERROR[4] = "链条变频器报警";
		ERROR[5] = "左超限";
		ERROR[6] = "右超限";
		ERROR[7] = "超高";
		ERROR[8] = "超高2";
		ERROR[9] = "超高3";
		ERROR[10] = "未停准";
		ERROR[11] = "前超限";
		ERROR[12] = "后超限";
		ERROR[13] = "光电开关异常";
		ERROR[14] = "超重";
		ERROR[15] = "编码器数据异常";
		ERROR[16] = "导向升降运行超时";
		ERROR[17] = "导向未停准";
		ERROR[18] = "地址错";
		ERROR[19] = "未知";
	}
}
