/*
 * Drives one conveyor device from PLC signals. It keeps the Chain's front and back occupancy,
 * direction, online flag and status code current through two entry points: 设备上报信号发生变化 for raw
 * telegram bytes and adviseData for named variant values. It then reacts to transitions such as
 * front-to-empty, back-to-empty, entering standby (0x32) or starting execution (0x33). Those
 * handlers pass the current Instruction, pallet number and height to neighbouring devices that
 * report the same job number, or finish the instruction through instLsnr when this device is its
 * end point. The periodic checkState and 定期请求管理系统处理数据 retry execution, clear stale warnings, and
 * ask the remote service through RemoteAccesser for an inbound job when a scanned pallet waits at
 * an entrance.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.InstructionListener;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * 水平输送机
 */
public class Ssj extends TransDevice<Chain> {
	
	/**报警信息，索引为报警值减去'0'**/
	static final String ERROR[] = {
		null, "水平运行超时", "升降超时", "水平运行变频器报警", "升降变频器报警", "左超限",
		"右超限", "超高", "超高2", "超高3", "未停准", "前超限", "后超限", "光电开关异常",
		"超重", "方向错误", "拔塞钉失败", "上升极限", "下降极限", null, "急停", "未知" };
	
	int line;
	/**
	 * When true, standby with a matching pallet sends command 0x33 directly instead of finishing a
	 * synthetic instruction, an entrance sends entry confirmation through reset(50), and the
	 * height is left out of the inbound lookup request.
	 */
	boolean autoConfirm = false;
	/**PLC上报请求入空盘**/
	boolean 电气上报入空托盘 = false;
	/**
	 * Mirrors the "色标" signal from adviseData: true only while its value is exactly 1.
	 */
	boolean 色标 = false;
	/**内嵌升降台**/
	Sjt 内嵌移载机 = null;
	/**变为无货的时间**/
	protected volatile long becomeEmptyTime = -1;
	boolean 入库口设备 = false;
	/**
	 * When false, a device that is executing and moving may still accept an outbound pallet, and
	 * the check in 检测是否可以承接出库托盘 looks at the previous device. It also decides whether boundFor is
	 * released after an outbound hand-over.
	 */
	boolean 出入库共用 = true;
	/**是入库口**/
	boolean 入库口 = false;
	boolean 中间特殊设备 = false;
	/**服务多个出库区**/
	boolean 服务多个出库区;
	int 小车对准坐标;
	/**靠货架一侧是后端**/
	boolean 靠货架一侧是后端 = false;
	boolean 未找到任务时自动托盘退回;
	/**回收空盘的叠盘机地址**/
	StockCell 回收空盘的叠盘机地址;
	/**空盘直接出口**/
	DeviceFacade 空盘直出口;
	/**
	 * When true and the device is online, an outbound instruction received next to a Ddj is
	 * finished at once. 尝试执行任务 also sends no execution telegram for inbound work in that case.
	 */
	boolean PLC自动出库;
	boolean 堆垛机货叉伸叉方向和本机输送方向相同;
	/**正转运行了一次**/
	private boolean 正转运行了一次 = true;
	
	/**
	 * Warnings are compared by reference throughout, so they must always be set from these
	 * constants and not from equal strings built at run time.
	 */
	public static final String warn前端有货未上报请求入库 = "未请求入库";
	public static final String warn无货未上报允许放货 = "未允许放货";
	
	/**前端照到托盘开始时间**/
	protected long 前端照到托盘开始时间;
	/**接到任务就立即完成**/
	boolean 接到任务就完成 = false;
	/**
	 * Selects the mode in which the pallet number is looked up from the reported job number
	 * through analyzer, rather than scanned or registered here.
	 */
	boolean 注册托盘抵达点 = false;
	/**扫码后通知堆垛机做好取货准备**/
	boolean 扫码后发取货准备;
	/**接收到入库指令就通知堆垛机做好准备**/
	boolean 收到指令就通知堆垛机做好入库准备;
	/**
	 * Remembers the last remote error text so the same error for the same pallet is reported only
	 * once.
	 */
	private volatile String lastErrMsg;

	/**构造输送设备
	 * @param id 设备编号
	 */
	public Ssj(String id) {
		// The Chain owns the sensor, direction, online and warning state that the rest of the
		// class reads through device.
		super(new Chain(id));
		// Each conveyor has its own queue. 接收任务 and 设备上报转入待机 push a displaced current instruction
		// back to its front.
		this.instQueue = new Queue<Instruction>();
	}
	
	@Override
	public void 设备上报信号发生变化(byte[] allItems, int offset, int len, String alias){
		// Aliases are matched by reference with ==, so callers must pass the same literal strings
		// used here.
		if("jobNo" == alias){
			// When the byte just before the job-number field is zero, the field is ignored and
			// jobNo keeps its previous value.
			if(offset > 0 && allItems[offset - 1] == 0) {
				return;
			}
			int old = jobNo;
			int newJobNo = DeviceFacade.getJobNo(allItems, offset);
			// Only a change is handled. lastJobNo keeps the old value so 设备上报新任务号 can tell a new
			// job from a repeat, and a new job number of 0 is stored but never reported.
			if(old != newJobNo){
				jobNo = newJobNo;
				lastJobNo = old;
				if(newJobNo != 0){
					设备上报新任务号(newJobNo);					
				}
			}
			return;
		}
		int nwVal = read(allItems, offset);
		// A zero value in any other field is treated as loss of data. If a status was known, the
		// device goes offline, its status becomes 0 and the empty timer is cleared; the field
		// itself is not processed.
		if(nwVal == 0) {
			if(jobType != 0) {
				this.becomeEmptyTime = -1;
				jobType = 0;
				device.setOnline(false);
			}
			return;
		}
		if(debug >= 10) {
			debug("信号 " + alias + " 当前值＝" + Integer.toHexString(nwVal));
		}
		Chain d = device;
		if("avail" == alias) {//有货
			// The status byte sits just before the occupancy byte. Transitions are only acted on
			// when the status is above 49 ('1'). Below that, the flags are copied without
			// triggering hand-over logic.
			int status = read(allItems, offset - 1);//状态字节紧邻前端有货字节
			if(status > 49) {
				boolean oldAvailAhead = d.isAvailAhead();
				boolean oldAvailBack = d.isAvailBack();
				// Bit 0 is the front sensor and bit 3 is the back sensor, so a value of 0x09 marks
				// both ends occupied.
				d.setAvailAhead((nwVal & 1) != 0);//B0位:前端有货
				d.setAvailBack((nwVal & 8) != 0);//B3位:后端有货
				boolean newAvailAhead = d.isAvailAhead();
				boolean newAvailBack = d.isAvailBack();
				// The byte after the occupancy byte gives the direction. Bit 0 maps to TRUE
				// (inward), bit 1 to FALSE (outward), and neither bit maps to null (stationary).
				int direct = read(allItems, offset + 1);
				Boolean direction = (direct & 1) != 0 ? Boolean.TRUE :
					((direct & 2) != 0 ? Boolean.FALSE : null);
				// Only one transition is handled per telegram. A front end going empty takes
				// precedence over the back end going empty, and the "有任务但未检测到托盘" warning is
				// cleared only when neither end went empty.
				if(oldAvailAhead && !newAvailAhead) {
					前端有货到无货信号处理(direction, newAvailBack, this.jobNo);
				} else if(oldAvailBack && !newAvailBack) {
					后端有货到无货信号处理(direction, newAvailAhead, this.jobNo);
				} else if(d.getWarningMsg() == "有任务但未检测到托盘"
						&& (newAvailAhead | newAvailBack || this.isCanceled(this.currInst))) {
					d.setWarningMsg(null);
				}
				// The rising edge is timed so that checkState can return an unscanned pallet after
				// 5 seconds.
				if(!oldAvailAhead && newAvailAhead) {
					前端照到托盘开始时间 = System.currentTimeMillis();
				}
			} else {
				d.setAvailAhead((nwVal & 1) != 0);
				d.setAvailBack((nwVal & 8) != 0);
			}
			// Mask 9 covers bits 0 and 3. Any occupancy cancels the empty timer that checkState
			// uses for its 15-second timeout.
			if((nwVal & 9) != 0) {
				this.becomeEmptyTime = -1;
			}
		} else if("move" == alias) {//移动(正转/反转)
			// Bit 0 means inward. Outward (bit 1) is only applied when the inward bit is clear, so
			// a value of 3 leaves the outward flag as it was.
			d.setInward((nwVal & 1) != 0);
			if((nwVal & 1) == 0)
				d.setOutward((nwVal & 2) != 0);
		} else if("status" == alias) {//状态
			// Status 0x34 is a store request. It is recorded as standby 0x32 plus 请求入库 TRUE, and
			// the online flag and transition handling are skipped.
			if(nwVal == 0x34) {
				jobType = 0x32;
				this.请求入库 = Boolean.TRUE;
				return;
			}
			d.setOnline(nwVal > 49);
			int lastStatus = jobType;
			this.jobType = (short)nwVal;
			// Transition table for this path: 0x32 after 0x31, 0x33 or 0 means entering standby,
			// with occupancy read from the following byte. 0x33 after 0x32 means execution
			// started. 0x32 after 0x30 means going online. Unlike adviseData, a previous status of
			// 0 also counts as entering standby.
			if(nwVal == 0x32 && (lastStatus == 0x31 || lastStatus == 0x33 || lastStatus == 0)) {
				int avail = read(allItems, offset + 1);
				设备上报转入待机((avail & 1) == 1, (avail & 8) == 8, this.jobNo);
			} else if(nwVal == 0x33 && lastStatus == 0x32) {
				设备上报开始执行任务();
			} else if(lastStatus == 0x30 && nwVal == 0x32) {
				设备切换到联机();
			}
		} else if("error" == alias) {//报警
			// The alarm byte is a character. For example, '5' gives index 5, "左超限", and '0' gives
			// null, which clears the error. Only values above '0' are emitted and shown on the
			// screen.
			int index = nwVal - '0';
			d.setErrorMsg(getError(ERROR, index));
			if(nwVal > 48) {
				dso.emitError(d.getID(),d.getErrorMsg());
				if(this.screenID != null) {
					Screen.writeMessage(this.screenID, d.getErrorMsg());
				}
			}
		} else if("heightType" == alias){
			// The height is kept as the raw character code, and later code compares it with '0'
			// (48). A reset to '0' while a pallet number is still held is only logged.
			this.height = nwVal;
			if(nwVal == '0' && palletNo != null) {
				debug("在没有传递完托盘的情况下，高度值被PLC复位了。此时是否反向运转？"
						+ Boolean.FALSE.equals(d.getDirection()) + "，上报的任务号为"
						+ this.jobNo + "，前端有货？" + d.isAvailAhead() + "，后端有货？" + d.isAvailBack());
			}
		} else if("store" == alias)
		{
			// 0x31 means the confirm button is pressed. Any other value clears the request.
			this.请求入库 = nwVal == 0x31;
			if(debug > 5)
				debug("回库确认按下？" + this.请求入库);
			if(请求入库) {
				设备上报入库确认();
			}
		}
	}
	
	@Override
	protected void adviseData(String alias, Variant oldValue, Variant value) {
		Chain d = device;
		// The variant path carries plain integers, and most signals test only bit 0.
		int nwVal = value.iValue;
		if(debug >= 10) {
			if(debug >= 10) {
				debug("信号 " + alias + " 当前值＝" + nwVal);
			}
		}
		// A front-sensor change updates the Chain. Occupancy cancels the empty timer, and leaving
		// the front clears the "未请求入库" warning.
		if("前有货" == alias) {
			boolean old = d.isAvailAhead(),
				nw = (nwVal & 1) == 1;
			if(old != nw) {
				d.setAvailAhead(nw);
				if(nw && this.becomeEmptyTime > 0){
					this.becomeEmptyTime = -1;
				}
			}
			if(!nw && d.getWarningMsg() == warn前端有货未上报请求入库) {
				d.setWarningMsg(null);
			}
			// The rising edge records the time for the no-scan timeout. The falling edge runs the
			// front-empty hand-over with the current chain direction and back occupancy.
			if(!old && nw) {
				前端照到托盘开始时间 = System.currentTimeMillis();
			} else if(old && !nw) {
				前端有货到无货信号处理(d.getDirection(), d.isAvailBack(), this.jobNo);
			}
		} else if("后有货" == alias) {
			boolean old = d.isAvailBack(),
				nw = (nwVal & 1) == 1;
			if(old != nw) {
				d.setAvailBack((nwVal & 1) == 1);
				if(nw && this.becomeEmptyTime > 0){
					this.becomeEmptyTime = -1;
				}
			}
			// The back end emptying while the chain is stationary clears 正转运行了一次. This lets the
			// 允许放货 handler tell a real release from a disturbed pallet.
			if(!nw && d.getDirection()==null && this.正转运行了一次) {
				正转运行了一次 = false;
			}
			if(old && !nw) {
				后端有货到无货信号处理(d.getDirection(), d.isAvailAhead(), this.jobNo);
			}
		} else if("正转" == alias) {
			boolean yes = (nwVal & 1) == 1;
			d.setInward(yes);
			// Inward motion with a front address lets an idle, empty Ddj downstream prepare for a
			// pickup. A bare 入库 instruction whose from address is preAddr is passed to it.
			if(yes && this.preAddr != null) {
				//通知对接的堆垛机做好取货准备
				DeviceFacade next = this.getNext();
				if(next instanceof Ddj && next.isEmpty() && next.检测是否闲置(null)) {
					Instruction inst = new Instruction();
					inst.setType("入库");
					inst.setFrom(preAddr);
					((Ddj)next).putReadyToExecuteStoreJob(inst);
				}
			}
			if(yes) {
				正转运行了一次 = true;
			}
		} else if("反转" == alias) {
			boolean yes = (nwVal & 1) == 1;
			d.setOutward(yes);
			if(yes) {
				正转运行了一次 = false;
			}
		} else if("请求入库" == alias) {
			// A store request also forces the standby status 0x32, so 检测是否闲置 and 常规检查 see the
			// device as waiting.
			this.请求入库 = (nwVal & 1) == 1 ? Boolean.TRUE : Boolean.FALSE;
			if(this.请求入库) {
				this.jobType = 0x32;
				if(d.getWarningMsg() == warn前端有货未上报请求入库) {
					d.setWarningMsg(null);
				}
			}
		} else if("允许放货" == alias) {
			boolean yes = (nwVal & 1) == 1;
			if(yes && d.getWarningMsg() == warn无货未上报允许放货) {
				d.setWarningMsg(null);
			}
			// A rising 允许放货 is ignored while it was FALSE and no inward run has happened since the
			// last reset. The flag then stays FALSE.
			if(yes && !正转运行了一次 && Boolean.FALSE.equals(允许放货)) {
				debug("未入库运行过PLC就上报允许放货，判定是人员误碰导致托盘移位");
				return;
			}
			允许放货 = yes ? Boolean.TRUE : Boolean.FALSE;
			// A falling 允许放货 is treated as the start of execution.
			if(!yes) {
				设备上报开始执行任务();
			}
		} else if("jobNo" == alias) {
			// Unlike the byte path, every job-number report is passed on, even when unchanged or
			// zero.
			lastJobNo = jobNo;
			jobNo = nwVal;
			if(nwVal != 0 && d.isOnline()) {}
			设备上报新任务号(nwVal);
		} else if("jobType" == alias) {
			// Values below 0x30 are shifted so that numeric and character encodings agree. For
			// example, 2 becomes 0x32.
			if(nwVal < 0x30){
				nwVal += 0x30;
			}
			d.setOnline(nwVal > 49);
			int lastStatus = jobType;
			this.jobType = (short)nwVal;
			// Same transitions as the byte path, except that status 0 does not lead to standby.
			// Entering 0x34 sets the store request and leaving 0x34 clears it.
			if(nwVal == 0x32 && (lastStatus == 0x31 || lastStatus == 0x33)) {
				设备上报转入待机(d.isAvailAhead(), d.isAvailBack(), this.jobNo);
			} else if(nwVal == 0x33 && lastStatus == 0x32) {
				设备上报开始执行任务();
			} else if(lastStatus == 0x30 && nwVal == 0x32) {
				设备切换到联机();
			} else if(nwVal == 0x34) {
				this.请求入库 = Boolean.TRUE;
			} else if(lastStatus == 0x34) {
				this.请求入库 = Boolean.FALSE;
			}
		} else if("height" == alias) {
			// 0 maps to 600 and 1 maps to 1000. Any other value leaves height unchanged.
			if(nwVal == 0) {
				this.height = 600;
			} else if(nwVal == 1) {
				this.height = 1000;
			}
		} else if("error" == alias) {
			String msg = getError(ERROR, nwVal);
			// With 默认入空盘, any alarm starting with "超高" is swallowed and height becomes 50 ('2').
			// Other alarms set height to 0. 定期请求管理系统处理数据 later maps these to 2 and 1 empty
			// pallets.
			if(this.默认入空盘) {
				if(msg != null && msg.startsWith("超高")) {//高度错误
					this.height = 50;
					msg = null;
				} else {
					this.height = 0;
				}
			}
			d.setErrorMsg(msg);
			if(msg != null) {
				dso.emitError(d.getID(), msg);
			}
		} else if("请求入空盘" == alias) {
			if(nwVal == 1) {
				this.电气上报入空托盘 = true;
			} else {
				this.电气上报入空托盘 = false;
			}
		} else if("色标" == alias) {
			if(nwVal == 1) {
				this.色标 = true;
			} else {
				this.色标 = false;
			}
		} else {
			// Unrecognised aliases fall through to the superclass handler.
			super.adviseData(alias, oldValue, value);
		}
	}
	
	/**
	 * Only acts when the next device is an Fpc and the current instruction is an active inward
	 * one. It clears the Fpc's 执行了一次取货准备 flag while the Fpc is in standby (50) and empty, so that
	 * the Fpc can prepare again.
	 */
	private void 设备上报入库确认() {
		DeviceFacade next = this.getNext();
		if(next instanceof Fpc && !this.isCanceled(this.currInst)
				&& analyzer.isInward(currInst)//不能是出库
				&& !Boolean.FALSE.equals(请求入库)
				) {
			Fpc fpc = (Fpc)this.getNext();
			if(fpc.jobType == 50 && fpc.isEmpty() && fpc.执行了一次取货准备) {
				fpc.执行了一次取货准备 = false;
			}
		}
	}
	
	/**
	 * Job numbers count as real only between 1 and 49999. A registration point records the
	 * job-to-pallet mapping. An arrival point looks the pallet up. Other devices with traceJob
	 * promote the matching instruction.
	 */
	protected void 设备上报新任务号(int newJobNo){
		if(debug > (this.注册托盘抵达点 ? 1 : 2)) debug("上报任务号" + newJobNo);
		// Any job-number report discards the remembered last telegram.
		最近下发给PLC的电报 = null;
		if(this.托盘注册点) {
			// The mapping is recorded only while the device is loaded, in standby or later
			// (jobType 50 or above), and lastJobNo is not negative.
			if(newJobNo > 0 && newJobNo < 50000 && !this.isEmpty() && this.jobType >= 50 && lastJobNo >= 0) {
				analyzer.put任务号和托盘号(newJobNo, this.palletNo);
				if(debug > 1) {
					debug("上报新任务号 " + newJobNo + " 时，记录对应的托盘号 " + this.palletNo );
				}
			}
			return;
		}
		if(this.注册托盘抵达点) {
			if(newJobNo > 0 && newJobNo < 50000) {
				String no = analyzer.get托盘号(newJobNo);
				if(debug > 1) {
					debug("上报新任务号 " + newJobNo + "时，查找对应的托盘号为 " + no + "，之前为 " + palletNo + "，之前任务号 " + lastJobNo);
				}
				// With no mapping, the pallet is cleared only when the previous job was a
				// different positive number, for example 12 changing to 15. With a mapping, the
				// pallet is set when lastJobNo is not negative or no pallet is known yet.
				if(no == null) {
					if(this.lastJobNo > 0 && this.lastJobNo != newJobNo) {
						this.通知扫到条码(null, null);
					}
				} else {
					if(this.lastJobNo >= 0 || palletNo == null) {
						this.通知扫到条码(no, null);
					}
				}
			} else if(this.palletNo != null && this.lastJobNo >= 0 && this.lastJobNo != newJobNo) {
				if(debug > 1) {
					debug("上报新任务号 " + newJobNo + "，清除当前记录的托盘号" + palletNo);
				}
				this.通知扫到条码(null, null);
			}
			if(this.palletNo == null && this.device.getWarningMsg() == null) {
				device.setWarningMsg("未跟踪到托盘号");
			}
			return;
		}
		if(!this.traceJob) return;
		//当执行中状态出现时，修改任务为执行中
		Instruction inst = fetchInstruction(newJobNo);
		// Only READY instructions become BUSY. The listener is notified only when the instruction
		// has a footprint.
		if(inst != null && Instruction.READY.equals(inst.getStatus())) {
			if(debug > 2) debug("上报任务号时，修改指令" + inst + "的状态为执行中");
			inst.setStatus(Instruction.BUSY);
			if(this.screenID != null && !"拣选回库".equals(inst.getType())) {
				Screen.writeMessage(this.screenID, getInstructionInfo(inst));
			}
			if(inst.getFootprint() != null)
				this.instLsnr.notifyInstuctionStatus(inst);
		} else {
			if(this.screenID != null) {
				// Otherwise the screen shows, once, any text stored for this job by 执行出库任务转待机信号处理.
				String msg = analyzer.remove任务号托盘信息(newJobNo);
				if(msg != null) {
					Screen.writeMessage(this.screenID, msg);		
				}
			}
		}
	}
	
	/**
	 * Runs on the 0x30 to 0x32 transition. Only arrival points act, and only when the device is
	 * loaded and its job number is positive.
	 */
	protected void 设备切换到联机(){
		if(debug > 6) {
			debug("上报联机");
		}
		最近下发给PLC的电报 = null;
		if(this.注册托盘抵达点) {
			final int 任务号 = this.jobNo;
			if(!this.device.isEmpty() && 任务号 > 0){
				//检测当前任务号和到达点托盘一致，则提前完成
				if(this.jobType == 0x32) {//待机
					String no = analyzer.get托盘号(任务号);
					if(no != null && no.equals(palletNo)){
						if(autoConfirm) {
							发送命令电报(address, (byte)0x33, this.jobNo);
						} else {
							Instruction 提前完成指令 = new Instruction(0);
							提前完成指令.setProducer(getID());
							提前完成指令.setCarrier(no);
							提前完成指令.setJobNo(任务号);
							this.instLsnr.finish(提前完成指令);
						}
					}
				}
				String wm = device.getWarningMsg();
				if(this.palletNo == null) {
					if(wm == null) {
						device.setWarningMsg("未跟踪到托盘号");
					}
				} else if("未跟踪到托盘号" == wm) {
					device.setWarningMsg(null);
				}
			}
		}
	}
	
	/**尝试发送执行指令
	 * @param 待执行的指令 
	 * @param 手动 */
	@Override
	protected void 尝试执行任务(Instruction 待执行的指令, boolean 手动) {
		// An instruction without a carrier takes the pallet number held here.
		if(palletNo != null && (待执行的指令.getCarrier() == null || 待执行的指令.getCarrier().equals("")) ) {
			待执行的指令.setCarrier(palletNo);
		}
		if(this.screenID != null) {
			Screen.writeMessage(this.screenID, getInstructionInfo(待执行的指令));
		}
		// Inward work into a Ddj only validates. Each failed check throws when 手动 is true and
		// returns silently otherwise. Even when all checks pass, a manual call is refused, because
		// the hand-over to the Ddj is made by checkState through 尝试递交指令给堆垛机.
		if(analyzer.isInward(待执行的指令)) {
			//检测有货标识和对接的堆垛机是否准备好
			DeviceFacade next = this.getNext();
			if(next instanceof Ddj) {
				if(analyzer.getDdjTo(待执行的指令) != next) {
					if(手动) {
						throw new IllegalStateException("托盘走错道，不能使用 " + next + " 放货");
					} else {
						return;
					}
				}
				if(analyzer.getSsjTo(待执行的指令) != this) {
					if(手动) {
						throw new IllegalStateException("托盘走错道，不应进入 " + this);
					} else {
						return;
					}
				}
				if(!this.device.isAvailAhead()) {
					if(手动) {
						throw new IllegalStateException("前端未探测到有货");
					} else {
						return;
					}
				}
				if(!next.检测是否闲置(待执行的指令)) {
					if(手动) {
						throw new IllegalStateException(next + " 未待机");
					} else {
						return;
					}
				}
				if(!next.isEmpty()) {
					if(手动) {
						throw new IllegalStateException(next + " 上面有托盘");
					} else {
						return;
					}
				}
				if(手动) {
					throw new UnsupportedOperationException("会自动执行，不需人工处理");
				} else {
					return;
				}
			} else if(next instanceof Fpc) {
				DeviceFacade from = this.analyzer.getSsjFrom(待执行的指令);
				if(from.jobType != 50) {
					if(手动) {
						throw new IllegalStateException(from + "不在待机状态");
					} else {
						return;
					}
				}
				if(from.isEmpty()) {
					if(手动) {
						throw new IllegalStateException(from + "上无货");
					} else {
						return;
					}
				}
				Fpc fpc = (Fpc)next;
				DeviceFacade to = fpc.获取承接托盘的输送机(待执行的指令);
				if(to == null) {
					if(手动) {
						throw new IllegalStateException("未找到闲置的对接小车的入库输送设备");
					} else {
						return;
					}
				}
				if(!to.检测是否闲置(待执行的指令)) {
					if(to.getCurrentInst() != null) {
						if(手动) {
							throw new IllegalStateException(to + "上有指令");
						} else {
							return;
						}
					} else {
						if(手动) {
							throw new IllegalStateException(to + "不在待机状态");
						} else {
							return;
						}
					} 
				}
				if(手动) {
					throw new UnsupportedOperationException("等待小车自动执行，不需人工执行");
				}
			} else {
				// An entrance with autoConfirm and no previous device sends entry confirmation,
				// reset(50), once the next device is idle. Otherwise, unless PLC自动出库 is set, the
				// execution telegram is sent and its time is stored for the 5-second throttle in
				// checkState.
				if(next != null && autoConfirm && this.previous == null) {//入口设备自动发送入库确认请求
					if(next.检测是否闲置(null)) {
						if(debug > 2) debug("执行指令调用实际下发入库确认请求");
						reset(50);
					}
				} else if(!this.PLC自动出库) {
					最近下发给PLC的电报 = this.getParent().execImmediataly(this, 待执行的指令);
					最近发送电报时间 = System.currentTimeMillis();
					if(debug > 2) {
						debug("下发了执行指令 " + 待执行的指令 + " 的请求。任务号 " + 待执行的指令.getJobNo());
					}
				}
			}
		} else {//出库
			// Outbound work from an Fpc runs the same source and receiver checks. Outbound work
			// from anything else sends the execution telegram directly and refreshes the screen.
			DeviceFacade pre = this.getPrevious();
			if(pre instanceof Fpc) {
				DeviceFacade from = this.analyzer.getSsjFrom(待执行的指令);
				if(from.jobType != 50) {
					if(手动) {
						throw new IllegalStateException(from + "不在待机状态");
					} else {
						return;
					}
				}
				if(from.isEmpty()) {
					if(手动) {
						throw new IllegalStateException(from + "上无货");
					} else {
						return;
					}
				}
				Fpc fpc = (Fpc)pre;
				DeviceFacade to = fpc.获取承接托盘的输送机(待执行的指令);
				if(to == null) {
					if(手动) {
						throw new IllegalStateException("未找到闲置的出库口设备");
					} else {
						return;
					}
				}
				if(!to.检测是否闲置(待执行的指令)) {
					if(to.getCurrentInst() != null) {
						if(手动) {
							throw new IllegalStateException(to + "上有指令");
						}
					} else {
						if(手动) {
							throw new IllegalStateException(to + "不在待机状态");
						} 
					}
				}
				if(手动) {
					throw new UnsupportedOperationException("等待小车自动执行，不需人工执行");
				}
			} else {
				最近下发给PLC的电报 = this.getParent().execImmediataly(this, 待执行的指令);
				最近发送电报时间 = System.currentTimeMillis();
				if(debug > 2) {
					debug("下发了执行指令 " + 待执行的指令 + " 的请求。任务号 " + 待执行的指令.getJobNo());
				}
				if(this.screenID != null) {
					Screen.writeMessage(this.screenID, getInstructionInfo(待执行的指令, true));
				}
			}
		}	
	}
	
	@Override
	public synchronized void 再次执行任务(Instruction inst) {
		Chain d = device;
		if(!d.isOnline()) {
			throw new IllegalStateException(this + " 未联机");
		}
		if(jobType != 50) {
			throw new IllegalStateException(this + " 未待机");
		}
		if(d.isEmpty()) {
			throw new IllegalStateException(this + " 没有托盘");
		}
		Instruction curr = this.getCurrentInst();
		// Another instruction is only accepted when there is no current one and it is the
		// analyzer's instruction for its own producer and job number. It then becomes currInst.
		if(curr == null || curr.getNo() != inst.getNo()) {
			if(curr != null || inst != analyzer.findBy(inst.getProducer(), inst.getJobNo())) {
				throw new IllegalStateException("只允许执行 " + this + " 的当前执行指令，指令号为："
					+ (curr != null ? curr.getNo() : 0));
			}
			curr = inst;
			this.currInst = inst;//允许重新执行任务列表中同任务号的指令
		}
		// Only the instruction's source conveyor may issue it.
		if(this.analyzer.getSsjFrom(curr) != this) {
			throw new IllegalArgumentException(this + " 是中间输送机，不能下发任务");
		}
		String 条码阅读器扫描到的托盘号 = this.palletNo;
		// A scanned pallet that differs from a non-empty carrier on the instruction aborts the
		// call.
		if(条码阅读器扫描到的托盘号 != null) {
			String 指令传递的托盘号 = curr.getCarrier();
			if(指令传递的托盘号 != null && 指令传递的托盘号.length() > 0 && !条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) {
				throw new RuntimeException("当前作业指令记录的托盘号 " + 指令传递的托盘号
					+ " 不同于扫码器扫描的托盘号 " + 条码阅读器扫描到的托盘号);
			}
		}
		//验证任务是否适合执行
		DeviceFacade next = this.getNext();
		// Inward work with a Ddj next is passed straight to the Ddj, unless that Ddj is unloading
		// onto this device. Everything else goes through 尝试执行任务 in manual mode.
		if(next instanceof Ddj && analyzer.isInward(curr)
			&& curr != null) {
			Ddj ddj = (Ddj)next;
			if(ddj.offloadingTarget == this && ddj.beOffloading) {
				throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令");
			}
			lastPassedInstruction = curr;
			ddj.接收任务(curr);
		} else {
			尝试执行任务(curr, true);
		}
	}
	
	@Override
	public synchronized void 接收任务(Instruction inst) {
		// Receives an instruction, either from the manager or from a neighbour. sentFrom, the
		// carrier location, is non-null when another device passed it on, and several checks only
		// throw when it is null.
		if(ignoreInvalid(inst)) {
			return;
		}
		// In this mode every instruction is finished on receipt. The job-to-instruction mapping,
		// and the job-to-pallet mapping for registration points, are still stored.
		if(接到任务就完成) {
			recordLocation(inst);
			this.lastFinishedInstruction = inst;
			instLsnr.finish(inst);
			//记录任务号
			if(this.托盘注册点 && inst.getCarrier() != null && this.jobNo > 0) {
				analyzer.put任务号和托盘号(this.jobNo, inst.getCarrier());
				if(debug > 1) {
					debug("接收指令 " + inst + " 时，记录对应的托盘号。指令编号为：" + this.jobNo);
				}
			}
			analyzer.put任务号和指令号(inst.getJobNo(), inst.getNo());
			return;
		}
		Chain d = device;
		DeviceFacade next = this.getNext();
		// When a Ddj is next and the instruction is not coming from a Ddj, an instruction whose
		// target Ddj differs from the next one is dropped with an error and only its location is
		// recorded.
		if(next instanceof Ddj && inst.getTo() != null && !(this.analyzer.findDeviceByID(inst.getCarrierLoc()) instanceof Ddj)) {
			if(this.getNext() != analyzer.getDdjTo(inst)) {
				debug("next " + next + " != getDdjTo(" + inst + ") " + analyzer.getDdjTo(inst));
				dso.emitError(this.getID(), "忽略接收到走错道的托盘任务：" + inst);
				recordLocation(inst);//保存位置
				return;
			}
		}
		String sentFrom = (String)inst.getCarrierLoc();
		// An entrance (no previous device) refuses a fresh 入库 instruction while it is empty and
		// stationary.
		if(previous == null && jobNo >= 0 && sentFrom == null
			&& d.isEmpty()
			&& d.getDirection()==null
			&& "入库".equals(inst.getType())
			) {
			throw new IllegalStateException(this + "设备静止状态下，前后都无托盘时，不能接收入库指令");
		}
		Instruction curr = this.getCurrentInst();
		// A second instruction is only allowed from a neighbour. The current one is then pushed to
		// the queue front, so it runs again after the new one.
		if(curr != null) {
			if(sentFrom == null) {
			   throw new IllegalStateException(this + "不能接收多条指令");
			}
			instQueue.insertBeforeFirst(curr);
			this.currInst = null;
		}
		this.currInst = inst;
		recordLocation(inst);//保存位置
		if(debug > 5) debug("收到指令：" + inst + (curr == null ? "" : "，当前指令为" + curr));
		if(this.screenID != null) {
			Screen.writeMessage(this.screenID, getInstructionInfo(inst, false));
		}
		DeviceFacade pre = this.getPrevious();
		// Inward work, or a transfer that ends here, is finished at once when its target is this
		// device's front address and the job number matches or is 0.
		if(analyzer.isInward(inst) || (analyzer.isTransfer(inst) && analyzer.getSsjTo(inst) == this)) {
			StockCell toCell = inst.getTo();
			if(this.preAddr != null && preAddr.equals(toCell)
					&& (jobNo == inst.getJobNo() || jobNo == 0)) {
				if(debug > 6) {
					debug("收到的指令的目的地址正好是本机的前端位置，直接标示完成");
				}
				if(this.screenID != null) {
					Screen.writeMessage(this.screenID, getInstructionInfo(inst, true));
				}
				this.lastFinishedInstruction = inst;
				instLsnr.finish(inst);
				fetchNext(inst);
				return;//到达
			}
			// When the target is not the end conveyor's own front address, the target Ddj is told
			// in advance to prepare.
			if(this.收到指令就通知堆垛机做好入库准备) {
				//通知堆垛机准备好取出递交来的托盘
				TransDevice 托盘最终抵达输送设备 = this.analyzer.getSsjTo(inst);
				if(!inst.getTo().equals(托盘最终抵达输送设备.preAddr)) {
					Ddj ddj = this.analyzer.getDdjTo(inst);
					ddj.putReadyToExecuteStoreJob(inst);
					if(debug > 2) {
						debug("告知堆垛机将有入库作业指令 " + inst + " 要执行");
					}
				}
			}
		} else if(next instanceof Ddj) {
			// When the outbound source is this device's front position, the device must be loaded
			// and its Ddj must not be unloading onto it. These rules throw only for instructions
			// not passed on by a neighbour.
			if(preAddr != null && preAddr.equals(inst.getFrom())) {
				if(d.isEmpty()) {
					if(sentFrom == null) {
						throw new IllegalStateException(this + "上无托盘，不能接收出库库位为前端位置的指令");
					}
					debug("接收来自 " + sentFrom + " 传递过来的出库指令时，本设备未检测到有货");
				}
				Ddj ddj = (Ddj)next;
				if(ddj.offloadingTarget == this && ddj.beOffloading) {
					if(sentFrom == null) {
						throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令");
					}
					debug("接收来自 " + sentFrom + " 传递过来的出库指令时，" + ddj + " 正在往此设备卸货");
				}
			}
			// This check reassigns pre. When pre itself is not an Fpc, pre becomes pre's previous
			// device. The else branch therefore always holds an Fpc, either one or two steps back.
			if(!(pre instanceof Fpc)
				&& (pre == null || !((pre = ((TransDevice)pre).getPrevious()) instanceof Fpc))) {
				if(d.isOnline() && PLC自动出库) {
					if(d.isEmpty()) {
						debug("接收送入到此输送机的出库任务时，未检测到有托盘");
						Thread.dumpStack();
					}
					this.lastFinishedInstruction = inst;
					instLsnr.finish(inst);
					if(isCanceled(inst)) {
						fetchNext(inst);
					}
				}
			} else {
				Fpc fpc = (Fpc)pre;
				fpc.putReadyToExecuteJob(this, inst);
			}
		} else if(jobNo == inst.getJobNo() && analyzer.getSsjTo(inst) == this/*出库*/ && jobType == 0x32) {
			if(d.isAvailBack()) {
				debug("设备待机且后端有货状态下，收到出库作业指令时，自动完成：" + inst);
				if(this.screenID != null) {
					Screen.writeMessage(this.screenID, getInstructionInfo(inst, true));
				}
				this.lastFinishedInstruction = inst;
				instLsnr.finish(inst);
				if(isCanceled(inst)) {
					fetchNext(inst);
				}
			} else if(pre != null && inst.getJobNo() == pre.jobNo) {
				if(debug > 1) {
					debug("直接将新接收到的指令" + inst + "递交给" + pre);
				}
				lastPassedInstruction = inst;
				pre.接收任务(inst);
				fetchNext(inst);
			}
			
			// After that, an Fpc downstream is prepared for picking instructions or instructions
			// with a status, unless the store request is FALSE.
			if(inst.getStatus() != null
					|| "拣选出库".equals(inst.getType())
					|| "拣选回库".equals(inst.getType())) {
				next = this.getNext();
				if(next instanceof Fpc && !Boolean.FALSE.equals(请求入库)) {
					((Fpc)next).putReadyToExecuteJob(this, inst);
				}
			}
		}
	}

	@Override
	public boolean 检测是否闲置(Instruction forTarget) {
		if(Boolean.TRUE.equals(请求入库)) return false;
		if(this.jobType != 50)
			return false;
		Chain d = device;
		boolean ok = d.isEmpty()
			&& d.getErrorMsg() == null
			&& d.getDirection() == null;//链条静止
		if(ok) {
			Instruction x = this.getCurrentInst();
			if(x != null) {
				if(debug > 8) debug("#检测是否闲置.curr=" + x);
				ok = false;
			} else if(!this.isCanceled(x = this.boundFor)
				&& (forTarget == null || x.getNo() != forTarget.getNo())) {
				if((forTarget == null || !analyzer.isOutward(forTarget)) && !analyzer.isOutward(x)) {
					//堆垛机正在取绑定指令的托盘时，仍视为闲置
					DeviceFacade next = this.getNext();
					if(next instanceof Ddj && next.getCurrentInst() == x && ((Ddj)next).检测是否正在取货中()) {
						return ok;
					}
				}
				if(debug > 8) {
					debug("#检测是否闲置.boundFor=" + x);
				}
				ok = false;
			}
			Sjt 内嵌升降台 = null;
			if(ok && this.请求入库 != null && (内嵌升降台 = this.内嵌移载机) != null) {
				ok = 内嵌升降台.检测是否闲置(forTarget);
			}
		}
		return ok;
	}

	@Override
	public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x) {
		Chain d = device;
		boolean ok = d.isOnline()
			&& d.getErrorMsg() == null;
		if(ok) {
			if(d.isEmpty()) {//无货
				ok = this.jobType == 50 && this.getCurrentInst() == null && !Boolean.FALSE.equals(允许放货)
					|| this.jobType == 51 
					&& d.getDirection() != null
					&& !出入库共用;
				if(!ok && debug > 8) debug("#检测是否可以承接出库托盘.currInst=" + this.currInst);
			} else if(this.jobType == 51 && d.getDirection() != null) {//有货且转入执行中状态
				DeviceFacade pre = this.getPrevious();
				if(pre instanceof Fpc) {
					ok = true;
				} else if(!出入库共用) {
					ok = pre != null && (pre.isEmpty() || pre.jobType == 51 && pre.jobNo == this.jobNo);
				} else {
					ok = false;
				}
			} else {
				ok = false;
			}
			// A bound instruction that ends here blocks every other outbound instruction.
			if(ok && !this.isCanceled(this.boundFor) && x != null && this.boundFor.getNo() != x.getNo() && analyzer.getSsjTo(boundFor) == this) {
				ok = false;//限定了同时出入库的作业指令
			}
			// Congestion check for prioritised outbound work when several outbound areas are
			// served. With no known end conveyor, each linked device must be an Ssj. The first one
			// whose area list contains the producer, whose outlet binding is free or the same job,
			// and which requests store or is idle, allows it.
			if(ok && x != null && this.服务多个出库区 && x.priority > 0 && analyzer.isOutward(x) && this.getParent().启用拥堵预防) {
				TransDevice 出库口设备 = analyzer.getSsjTo(x);
				if(出库口设备 == null) {
					ok = false;
					DeviceFacade[] linkedDevices = this.linkedDevices;
					if(linkedDevices != null) {
						String entrance = x.getProducer();
						for(int i = 0; i < linkedDevices.length; i++) {
							Ssj 出库口输送机 = (Ssj)linkedDevices[i];
							if(出库口输送机.可分配的自动出库区 != null 
								&& 出库口输送机.可分配的自动出库区.indexOf(entrance) >= 0
								&& (isCanceled(出库口输送机.堆垛机绑定出库口任务)
									|| !analyzer.isOutward(出库口输送机.堆垛机绑定出库口任务)
									|| 出库口输送机.堆垛机绑定出库口任务.getNo() == x.getNo())
								&& (Boolean.TRUE.equals(出库口输送机.请求入库)
									|| 出库口输送机.检测是否闲置(x))
								) {
								ok = true;
								break;//可以交给它
							}
						}
					} else {
						ok = true;
					}
				} else if(!isCanceled(出库口设备.堆垛机绑定出库口任务) 
					&& analyzer.isOutward(出库口设备.堆垛机绑定出库口任务)
					&& 出库口设备.堆垛机绑定出库口任务.getNo() != x.getNo()) {
					ok = false;
				} else {
					ok = Boolean.TRUE.equals(出库口设备.请求入库);
					if(!ok) {
						ok = 出库口设备.检测是否闲置(x);
					}
				}
			}
		}
		return ok;
	}
	
	@Override
	public boolean isRunning() {
		// A moving chain counts as running even if the superclass does not think so.
		if(super.isRunning())
			return true;
		Chain d = device;
		if(d.getDirection() != null)
			return true;
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}
	
	@Override
	public boolean is入库口设备() {
		return 入库口;
	}

	@Override
	public boolean isOnline() {
		return this.device.isOnline();
	}
	
	/**
	 * Clearing the timer stops checkState from returning a pallet that has already left.
	 */
	private void 前端有货到无货信号处理(Boolean 此时链条运转方向, boolean 此时后端有货, int 任务号) {
		if(debug > 6) {
			debug("前端有货->无货" + (此时链条运转方向 == null ? "" : 此时链条运转方向.booleanValue() ? "，入库运行" : "出库运行"));
		}
		this.前端照到托盘开始时间 = 0;
		DeviceFacade[] nextDevices = this.nextDevices;
		String tph = this.palletNo;
		// While executing, the pallet number and height follow the pallet to the first non-Ddj
		// next device with the same job that is loaded or past standby. An autoConfirm Sjt with no
		// active instruction also takes them, unless the chain runs outward.
		if(jobType == 51 && nextDevices != null) {
			//托盘号随托盘传递到同任务号的后续设备
			for(DeviceFacade next : nextDevices) {
				if(!(next instanceof Ddj) && next.jobNo == this.jobNo) {
					if(!next.isEmpty() || next.jobType > 50){
						if(tph != null) {
							next.palletNo = tph;
							this.palletNo = null;
							materialType = null;
							if(debug > 2) debug("执行任务期间前端有货到无货时，将托盘号" + tph + "传递到" + next);
						}
						if(this.height > '0' && next instanceof Sjt) {
							if(debug > 2) debug("执行任务期间前端有货到无货时，将货物高度" + (char)this.height + "传递到" + next);
							((Sjt)next).height = this.height;
						}
						break;
					}
					if(next instanceof Sjt && this.autoConfirm && this.isCanceled(this.currInst) && !Boolean.FALSE.equals(device.getDirection())) {
						if(tph != null) {
							next.palletNo = tph;
							this.palletNo = null;
							materialType = null;
							if(debug > 2) debug("执行任务期间前端有货到无货时将托盘号"+tph+"传递到"+next+"。此时收到的高度类型值="+(char)height + ",入库运转？" + Boolean.TRUE.equals(device.getDirection()));
						}
						if(this.height > '0') {
							if(debug > 2) debug("执行任务期间前端有货到无货时将货物高度"+(char)this.height+"传递到"+next);
							((Sjt)next).height = this.height;
						}
						break;
					}
					if(debug > 4) {
						debug("前端有货->无货，" + next + " .jobNo " + next.jobNo + " == this.jobNo "
							+ jobNo +", " + next + " .有货="
							+ !next.isEmpty() + ", " + next + ".jobType=" + Integer.toHexString(next.jobType));
					}
				}
			}
		}
		// The empty timer starts only when both ends are clear.
		if(!此时后端有货) {
			this.becomeEmptyTime = System.currentTimeMillis();
		}
		if(tph != null) {
			// With no job number, an active inward instruction for this pallet is passed to the
			// linked device whose front address is the target or whose next device is the target
			// Ddj. Without linked devices, a negative-numbered instruction is cancelled; otherwise
			// only its location is cleared.
			if(jobNo == 0) {//无任务号
				Instruction curr = getCurrentInst();
				if(curr != null
						&& tph.equals(curr.getCarrier())
						&& analyzer.isInward(curr)) {
					if(this.linkedDevices != null) {
						for(DeviceFacade facade : linkedDevices){
							TransDevice x = (TransDevice)facade;
							if(x.preAddr != null && x.preAddr.equals(curr.getTo())) {
								lastPassedInstruction = curr;
								x.接收任务(curr);
								break;
							}
							Ddj 入库堆垛机 = analyzer.getDdjTo(curr);
							if(入库堆垛机 != null && 入库堆垛机 == x.getNext()) {
								lastPassedInstruction = curr;
								x.接收任务(curr);
								break;
							}							
						}
					} else {
						if(curr.getNo() < 0) {
							curr.setStatus(null);
							instLsnr.error(curr);
						} else {
							curr.setCarrierLoc(null);
						}
					}
					fetchNext(curr);
				}
			}
			if(debug > 1) {
				debug("前端有货到无货时，清除托盘号 " + tph);
			}
			// Whatever happened above, this device no longer holds the pallet number, material
			// type or height.
			tph = null;
			this.palletNo = null;
			materialType = null;
		}
		if(height != 0) {
			height = 0;
		}
		// Instruction hand-over follows only while executing or with an embedded Sjt, and only
		// when jobs are traced.
		if(jobType != 51 && 内嵌移载机 == null) {
			return;
		}
		if(!traceJob) {
			return;
		}
		if(任务号 != 0) {
			Instruction curr = fetchInstruction(任务号);
			if(curr == null) {
				if(debug > 1) {
					debug("作业执行时，前端有货到无货，未找到任务号 " + 任务号 + " 的作业指令");
				}
				return;
			}
			// The end conveyor keeps the instruction, so it can be finished there on standby.
			if(this == analyzer.getSsjTo(curr)) {
				return;
			}
			if(nextDevices == null) {
				return;
			}
			// The first next non-Ddj device with the same job that is not in standby and has not
			// already finished this instruction receives it. A failure is logged, and fetchNext
			// still moves this device on.
			for(DeviceFacade df : nextDevices) {
				if(!(df instanceof Ddj) && df.jobNo == 任务号 && df.jobType != 50
					&& df.lastFinishedInstruction != curr) {
					if(debug > 1) {
						debug("作业执行时，前端有货到无货时，将" + curr + "递交给" + df);
					}
					try {
						lastPassedInstruction = curr;
						df.接收任务(curr);
						if(this.boundFor == curr) {
							boundFor = null;
						}
					} catch(Exception ex) {
						error(ex, curr.toString());
					}
					fetchNext(curr);
					return;
				}
			}
		}
	}
	
	private void 后端有货到无货信号处理(Boolean 此时链条运转方向, boolean 此时前端有货, int 任务号) {
		if(debug > 6) {
			debug("后端有货->无货" + (此时链条运转方向 == null ? "" : 此时链条运转方向.booleanValue() ? "，入库运行" : "出库运行"));
		}
		DeviceFacade[] ps = this.previous;
		// Reverse counterpart for outbound runs. The pallet number is given to every loaded
		// previous device with the same job, but only when the front end is also clear and the
		// device is executing.
		if(!此时前端有货 && jobType == 51) {
			if(ps != null) {
				String tph = this.palletNo;
				if(tph != null) {
					for(DeviceFacade df : ps) {
						if(df.jobNo == this.jobNo && !df.isEmpty()) {
							df.palletNo = tph;
							this.palletNo = null;
							materialType = null;
							if(debug > 2) debug("后端有货到无货时，将托盘号" + tph + "传递到" + df);
						}
					}
				}
			}
		}
		if(!此时前端有货) {
			this.becomeEmptyTime = System.currentTimeMillis();
		}
		if(!this.traceJob)return;
		Instruction curr;
		// Hand-over needs a job number, execution (51), previous devices and a matching
		// instruction.
		if(任务号 == 0
			|| jobType != 51
			|| ps == null
			|| (curr = this.fetchInstruction(任务号)) == null
			) return;
		if(this == analyzer.getSsjTo(curr)) {
			return;//出库口
		}
		// The first previous device with the same job that is not in standby, has not already been
		// passed this instruction, and traces jobs receives it. boundFor is released after a
		// successful hand-over.
		for(DeviceFacade df : ps) {
			if(df.jobNo == 任务号
				&& df.jobType != 50
				&& curr != df.lastPassedInstruction
				&& df.traceJob) {
				if(debug > 1) {
					debug("出库作业期间，后端有货到无货时，将" + curr + "递交给" + df);
				}
				try {
					lastPassedInstruction = curr;
					df.接收任务(curr);
					fetchNext(curr);
					if(this.boundFor == curr) {
						boundFor = null;
					}
				} catch(Exception ex) {
					error(ex, curr.toString());
				}
				break;
			}
		}
	}

	/**转入待机处理。***/
	void 设备上报转入待机(boolean 此时前端有货, boolean 此时后端有货, final int 任务号) {
		// Handles entering standby with the occupancy at that moment. Arrival points and
		// registration points return early; other devices need traceJob.
		if(debug > 6) {
			debug("->待机");
		}
		// At an arrival point, a loaded device with a positive job takes the analyzer's pallet for
		// that job if it holds none. When the pallets agree, it confirms or finishes early as in
		// 设备切换到联机. A missing mapping raises "未跟踪到托盘号".
		if(this.注册托盘抵达点) {
			if((此时前端有货 | 此时后端有货) && 任务号 > 0) {
				String no = analyzer.get托盘号(任务号);
				if(no != null) {
					if(palletNo == null) {
						if(debug > 1) debug("转入待机时，获取任务号 " + 任务号 + " 对应托盘号 " + no);
						palletNo = no;
					}
					if(no.equals(palletNo)){
						if(autoConfirm) {
							发送命令电报(address, (byte)0x33, this.jobNo);
						} else {
							Instruction 提前完成指令 = new Instruction(0);
							提前完成指令.setProducer(getID());
							提前完成指令.setCarrier(no);
							提前完成指令.setJobNo(任务号);
							this.instLsnr.finish(提前完成指令);
						}
					}
					if("未跟踪到托盘号" == device.getWarningMsg()) {
						device.setWarningMsg(null);
					}
				} else {
					device.setWarningMsg("未跟踪到托盘号");
				}
			}
			return;
		}
		if(this.托盘注册点) {
			return;
		}
		if(!traceJob)return;
		Object myName = this.getID();
		final String tph = this.palletNo;
		Instruction curr = this.getCurrentInst();
		// The instruction is chosen by the reported job number. Job 0 falls back to the current
		// instruction.
		Instruction 执行的指令 = 任务号 != 0 ? this.fetchInstruction(任务号) : curr;
		boolean deviceOfEntrance = this.getPrevious() == null;
		// A differing job number is only logged, and never at an entrance.
		if(任务号 != 0
				&& curr != null
				&& curr.getJobNo() != 任务号
				&& !deviceOfEntrance
				&& (lastFinishedInstruction == null && curr.emptySalvers == 0
					|| lastFinishedInstruction != null && !"整盘出库".equals(lastFinishedInstruction.getType())
				)
			) {
			debug("出现问题：待机时，设备上报的任务号 " + 任务号 + " 不同于当前作业指令 " + curr + " 的任务号 " + curr.getJobNo());
		}
		if(!(此时前端有货 | 此时后端有货) && !autoConfirm && this.screenID != null) {
			Screen.writeMessage(screenID, null);
		}
		// With no matching instruction and nothing on the conveyor, a bound instruction with this
		// job is dropped, because the pallet is gone.
		if(执行的指令 == null) {
			if(!(此时前端有货 | 此时后端有货) && !autoConfirm) {
				if(!isCanceled(this.boundFor)
					&& this.boundFor.getJobNo() == 任务号) {
					boundFor = null;//无货表示已除去
				}
				return;
			}
			Sjt embeded = 内嵌移载机;
			// An embedded Sjt with the same job takes the pallet number and any height above '0',
			// and handles the job itself.
			if(embeded != null && embeded.jobNo == 任务号) {//移载机处理
				if(tph != null && embeded.palletNo == null) {
					if(debug > 2) {
						debug("转入待机时传递托盘号 " + tph + " 到移载机" + embeded.toString());
					}
					embeded.palletNo = tph;
					this.palletNo = null;
					materialType = null;
				}
				if(height > 48) {
					if(debug > 2) {
						debug("转入待机时将货物高度 " + (char)height + "传递移载机" + embeded);
					}
					embeded.height = this.height;
				}
				return;
			}
			Instruction foundInstruction = null;
			// The instruction last passed on is taken back when its job matches. It is dropped if
			// a Ddj now holds it. Recovery is refused when it was cancelled or this device is its
			// source.
			if(lastPassedInstruction != null && lastPassedInstruction.getJobNo() == 任务号) {
				foundInstruction = lastPassedInstruction;
				if(isCanceled(foundInstruction)) {
					dso.emitError(myName, "待机时，指令 " + foundInstruction + " 已作废");
					return;
				}
				Object x = foundInstruction.getCarrierLoc();
				DeviceFacade 正执行设备 = analyzer.findDeviceByID(x);
				if(正执行设备 instanceof Ddj) {
					foundInstruction = null;
				} else if(analyzer.getSsjFrom(foundInstruction) == this) {
					dso.emitError(myName, "待机时有货！之前已经将指令 " + foundInstruction
						+ "传递到" + foundInstruction.getCarrierLoc());
					return;
				}
				if(foundInstruction != null) {
					debug("出现错误：待机时有货，系统自动取回之前有无货信号切换时传递的指令" + foundInstruction);
				}
			} else if(任务号 != 0 && (previous != null || nextDevices != null)) {
				//从任务列表中查找同任务号的指令
				foundInstruction = analyzer.findBy(null, 任务号);
				if(foundInstruction != null) {
					Object x = foundInstruction.getCarrierLoc();
					DeviceFacade 正执行设备 = analyzer.findDeviceByID(x);
					if(正执行设备 instanceof Ddj) {
						foundInstruction = null;
					} else {
						dso.emitError(myName, "待机时，从任务列表中读入同一任务号（"
							+ 任务号 + "）的指令作为当前指令 " + foundInstruction);
						if(analyzer.getSsjFrom(foundInstruction) == this) {
							if(!正执行设备.isEmpty()
								|| 正执行设备.jobType == 51 && 正执行设备.jobNo == 任务号
								) {
								dso.emitError(myName, "待机时试图要从任务列表中找入库口任务，此时任务已经传到 "
									+ foundInstruction.getCarrierLoc());
								return;
							}
						} else if(analyzer.getSsjTo(foundInstruction) == this) {//出库
							DeviceFacade df = analyzer.findDeviceByID(x);
							if(df instanceof TransDevice) {
								TransDevice sx = (TransDevice)df;
								if(sx.boundFor == foundInstruction) {
									sx.boundFor = null;
									if(debug > 3) debug(" 清除 " + df + " 上的绑定指令 " + foundInstruction);
								}
							}
						}
					}
				}
			}
			if(foundInstruction != null) {
				// The recovered instruction becomes current under the lock, and any previous
				// current instruction goes back to the queue front.
				synchronized(this) {
					recordLocation(foundInstruction);
					if(curr != null) {
						this.instQueue.insertBeforeFirst(curr);
					}
					执行的指令 = foundInstruction;
					this.currInst = foundInstruction;
					if(this.screenID != null) {
						Screen.writeMessage(this.screenID, this.getInstructionInfo(执行的指令, true));
					}
				}
			}
		}
		
		if(执行的指令 == null) {
			if(任务号 != 0 && debug > 0 && !deviceOfEntrance) {
				debug("转入待机后，未找到匹配任务号 " + 任务号 + " 的指令");
			}
			if(!isCanceled(this.boundFor)
				&& this.boundFor.getJobNo() == 任务号) {
				this.boundFor = null;
			}
			if(curr == null) {
				return;
			}
			执行的指令 = curr;
		}
		
		// Nothing moves on when the job numbers differ, or when a loaded source device without an
		// embedded Sjt does not feed a Ddj. An autoConfirm entrance still passes inward work to a
		// next Ssj with the same job.
		if((执行的指令.getJobNo() != 任务号 && 任务号 != 0 || 此时前端有货
			&& !(getNext() instanceof Ddj)
			&& analyzer.getSsjFrom(执行的指令) == this
			&& 内嵌移载机 == null)
				) {
			if(analyzer.isInward(执行的指令) && autoConfirm && previous == null) {
				DeviceFacade next = this.getNext();
				if(next instanceof Ssj && next.jobNo == 任务号) {
					if(debug > 1) {
						debug("转入待机后，机械手码垛入库口将指令" + 执行的指令 + "递交给" + next);
					}
					lastPassedInstruction = 执行的指令;
					next.接收任务(执行的指令);
					fetchNext(执行的指令);
					return;
				}
			}
			if(debug > 1) debug(String.format("转入待机时，当前指令 %s 任务号 %d 和设备任务号 %d 不同", 执行的指令, 执行的指令.getJobNo(), 任务号));
			return;
		}
		// The rest of the work depends on the instruction's direction.
		if(analyzer.isInward(执行的指令)) {
			if(!此时前端有货 && !此时后端有货 && preAddr != null) {
				dso.emitError(myName, "转入待机时，设备探货开关未探到货。指令为 " + 执行的指令
					+ "，任务号相同？" + (任务号 == 执行的指令.getJobNo())
					+ "，链条是否静止？" + (device.getDirection()==null));
			}
			执行入库任务转待机信号处理(执行的指令);
		} else if(analyzer.isOutward(执行的指令)) {
			执行出库任务转待机信号处理(执行的指令);
		} else {
			执行转库任务转待机信号处理(执行的指令);
		}
	}
	
	private void 执行入库任务转待机信号处理(Instruction 入库指令) {
		if(debug > 6) {
			debug("->执行入库任务转待机");
		}
		// Inward work whose target is this front address ends here.
		if(this.preAddr != null && preAddr.equals(入库指令.getTo())) {
			if(debug > 3) {
				debug("转入待机时，执行完成：" + 入库指令);
			}
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, this.getInstructionInfo(入库指令, true));
			}
			this.lastFinishedInstruction = 入库指令;
			instLsnr.finish(入库指令);
			fetchNext(入库指令);
			return;
		}
		DeviceFacade[] nexts = this.nextDevices;
		if(nexts != null) {
			// The scan stops at the first Ddj among the next devices. A candidate needs the same
			// job, or must be the only next device, in standby, with no active instruction, and
			// must not have been passed this instruction already.
			for(int i = 0; i < nexts.length; i++) {
				DeviceFacade df = nexts[i];
				if(df instanceof Ddj) {
					return;
				}
				if((df.jobNo == this.jobNo
					|| nexts.length == 1
					&& df.jobType == 50
					&& isCanceled(df.currInst))
					&& df.lastPassedInstruction != 入库指令) {
					if(debug > 1) {
						debug("转入待机时，将" + 入库指令 + "递交给" + df);
					}
					try {
						lastPassedInstruction = 入库指令;
						df.接收任务(入库指令);
						fetchNext(入库指令);
					} catch(Exception e) {
						error(e, 入库指令.toString());
					}
					return;
				}
			}
		}
		DeviceFacade df = this.内嵌移载机;
		// As a last resort, a loaded embedded Sjt takes the instruction.
		if(df != null && !df.isEmpty() && df.lastPassedInstruction != 入库指令) {
			try {
				lastPassedInstruction = 入库指令;
				df.接收任务(入库指令);
				if(debug > 1) {
					debug("转入待机时，将" + 入库指令 + "递交给内嵌移载机" + df);
				}
				fetchNext(入库指令);
			} catch(Exception e) {
				error(e, 入库指令.toString());
			}
		} else if(debug > 0) {
			debug("转入待机时，未找到入库任务号为" + 入库指令.getJobNo()
				+ "的承接设备，此时设备未检测到货物?" + isEmpty());
		}
	}
	
	private void 执行出库任务转待机信号处理(Instruction 出库指令) {
		// Outbound work ends here. Its target is set to this front address, the outlet binding is
		// released, and an Fpc downstream is prepared unless the instruction is cancelled or the
		// store request is FALSE.
		if(this == analyzer.getSsjTo(出库指令)) {
			if(堆垛机绑定出库口任务 == 出库指令) {
				堆垛机绑定出库口任务 = null;
			}
			if(debug > 3) {
				debug("转入待机时，执行完成：" + 出库指令);
			}
			if(preAddr != null) {
				出库指令.setTo(preAddr);
			}
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, getInstructionInfo(出库指令, true));
			}
			lastFinishedInstruction = 出库指令;
			instLsnr.finish(出库指令);
			if(isCanceled(出库指令)) {
				fetchNext(出库指令);
			} else {
				DeviceFacade next = this.getNext();
				if(next instanceof Fpc && !Boolean.FALSE.equals(请求入库)) {
					Fpc fpc = (Fpc)next;
					fpc.putReadyToExecuteJob(this, 出库指令);
				}
			}
			return;
		}
		DeviceFacade[] ps = this.previous;
		// With no neighbours at all, the instruction is finished, and its text is stored under
		// this job for the screen message in 设备上报新任务号.
		if(ps == null && (ps = this.nextDevices) == null) {
			if(debug > 1) {
				debug("转入待机时，执行完成：" + 出库指令);
			}
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, getInstructionInfo(出库指令, true));
			}
			lastFinishedInstruction = 出库指令;
			instLsnr.finish(出库指令);
			analyzer.put任务号托盘信息(this.jobNo, getInstructionInfo(出库指令));
			if(isCanceled(出库指令)) {
				fetchNext(出库指令);
			}
			return;
		}
		// Previous devices are tried first, or the next devices when there are no previous ones.
		// The first non-Ddj with the same job that is executing or loaded receives the
		// instruction.
		for(DeviceFacade df : ps) {
			if(!(df instanceof Ddj)
				&& df.jobNo == this.jobNo
				&& (df.jobType == 51 || !df.isEmpty())
				&& df.lastPassedInstruction != 出库指令) {
				if(debug > 1) {
					debug("转入待机时，将" + 出库指令 + "递交给" + df);
				}
				try {
					lastPassedInstruction = 出库指令;
					df.接收任务(出库指令);
					fetchNext(出库指令);
					// A shared device keeps its binding for 拣选出库 so the pallet can come back.
					// Otherwise the binding is dropped so new work can be assigned.
					if(this.boundFor == 出库指令
						&& (!出入库共用 || !"拣选出库".equals(出库指令.getType()))) {
						if(debug > 5)debug("待机时，清除限定同时出入库的作业指令 " + 出库指令);
						boundFor = null;//解除后可立即分配新任务
					}
				} catch(Exception e) {
					error(e, 出库指令.toString());
				}
				return;
			}
		}
		DeviceFacade df = this.内嵌移载机;
		if(df != null && !df.isEmpty() && df.lastPassedInstruction != 出库指令) {
			try {
				lastPassedInstruction = 出库指令;
				df.接收任务(出库指令);
				if(debug > 1) {
					debug("转入待机时，将" + 出库指令 + "递交给内嵌移载机" + df);
				}
				fetchNext(出库指令);
			} catch(Exception e) {
				error(e, 出库指令.toString());
			}
			return;
		}
		if(debug > 0) debug("转入待机时，未找到出库任务号为" + 出库指令.getJobNo()
			+ "的承接设备，此时设备未检测到货物?" + isEmpty());
	}
	
	private void 执行转库任务转待机信号处理(Instruction 执行的指令) {
		// A transfer tries, in order: finishing here when the target is this front address, then
		// the next devices, then the previous devices (reverse transfer), then the embedded Sjt.
		if(preAddr != null && preAddr.equals(执行的指令.getTo())) {
			if(debug > 3) {
				debug("转库->待机时，执行完成：" + 执行的指令);
			}
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, getInstructionInfo(执行的指令, true));
			}
			lastFinishedInstruction = 执行的指令;
			instLsnr.finish(执行的指令);
			fetchNext(执行的指令);
			return;
		}
		DeviceFacade[] nexts = this.nextDevices;
		if(nexts != null) {
			for(int i = 0; i < nexts.length; i++) {
				DeviceFacade df = nexts[i];
				if(df instanceof Ddj) {
					analyzer.getDdjTo(执行的指令);
				} else if(df.jobNo == this.jobNo
					&& (df.jobType == 51 || !df.isEmpty())
					&& df.lastPassedInstruction != 执行的指令) {
					if(debug > 5) {
						debug("转库->待机时，将" + 执行的指令 + "递交给" + df);
					}
					try {
						lastPassedInstruction = 执行的指令;
						df.接收任务(执行的指令);
						String palletNo = this.palletNo;
					} catch(Exception e) {
						error(e, 执行的指令.toString());
					}
					fetchNext(执行的指令);
					return;
				}
			}
		}
		DeviceFacade[] previous = this.previous;
		if(previous != null) {//逆向倒库
			for(int i = 0; i < previous.length; i++) {
				DeviceFacade df = previous[i];
				if(df.jobNo == this.jobNo
					&& (df.jobType == 51 || !df.isEmpty())
					&& df.lastPassedInstruction != 执行的指令) {
					if(debug > 5) {
						debug("转库->待机时，将" + 执行的指令 + "递交给" + df);
					}
					try {
						lastPassedInstruction = 执行的指令;
						df.接收任务(执行的指令);
						if(this.boundFor == 执行的指令) {
							if(debug > 5) {
								debug("转入待机时，清除限定同时出入库的作业指令 " + 执行的指令);
							}
							boundFor = null;
						}
					} catch(Exception e) {
						error(e, 执行的指令.toString());
					}
					fetchNext(执行的指令);
					return;
				}
			}
		}
		DeviceFacade df = 内嵌移载机;
		if(df != null && !df.isEmpty() && df.lastPassedInstruction != 执行的指令) {
			try {
				lastPassedInstruction = 执行的指令;
				df.接收任务(执行的指令);
				if(debug > 5) {
					debug("转入待机时，将" + 执行的指令 + "递交给内嵌移载机" + df);
				}
				fetchNext(执行的指令);
			} catch(Exception e) {
				error(e, 执行的指令.toString());
			}
		} else if(debug > 0) {
			dso.emitError(this.getID(),  "转入待机时，未找到转库任务号为" + 执行的指令.getJobNo()
				+ "的承接设备，此时设备未检测到货物?" + isEmpty());
		}
	}
	
	/**开始执行任务**/
	protected void 设备上报开始执行任务(){
		if(debug > 6){
			debug("待机->执行任务");
		}
		// Only arrival points act, by discarding the remembered telegram.
		if(this.注册托盘抵达点) {
			最近下发给PLC的电报 = null;
		}
	}
	@Override
	public void reset(Object argument) {
		// Manual or automatic command entry. The device must be online and in standby (50), and
		// most branches also need a pallet present.
		Chain d = device;
		if(!d.isOnline()) {
			throw new IllegalStateException(this + "未联机");
		}
		if(jobType != 50) {
			throw new IllegalStateException(this + "不处于待机状态");
		}
		// At a registration point the scanned pallet is registered, or the registration is cleared
		// when no pallet is known. An error message is thrown.
		if(this.托盘注册点) {
			if(this.isEmpty()) {
				throw new IllegalStateException("上面未检测到托盘");
			}
			String 条码阅读器扫描到的托盘号 = this.palletNo;
			if(条码阅读器扫描到的托盘号 != null) {
				String msg = 托盘注册点处理(条码阅读器扫描到的托盘号, false);
				if(msg != null) {
					throw new RuntimeException(msg);
				}
			} else {//清除
				托盘注册点处理(null, false);
			}
			return;
		}
		if(argument instanceof String) {
			String strArg = (String)argument;
			// The character after "ckp#" is passed on as a digit, so "ckp#3" gives 3.
			if(strArg.startsWith("ckp#")) {
				int temp = (strArg.charAt(4) - '0');
				String msg = this.getParent().请求出空盘(this, null, temp);
				if(msg != null) {
					throw new RuntimeException(msg);
				}
				if(debug > 1) {
					debug("手动请求出空盘");
				}
				return;
			} else if("请求入库".equals(strArg)) {
				if(!d.isAvailAhead()) {
					throw new IllegalStateException("前端未检测到有货时不能进行改操作");
				}
				if(this.正在取货) {
					this.正在取货 = false;
				}
				if(this.正在放货) {
					this.正在放货 = false;
				}
				if(d.getWarningMsg() == warn前端有货未上报请求入库) {
					d.setWarningMsg(null);
				}
				if(Boolean.FALSE == this.请求入库) {
					this.请求入库 = Boolean.TRUE;
					return;
				}
				throw new IllegalStateException("已经是请求入库状态");
			} else if("允许放货".equals(strArg)) {
				if(d.isEmpty()) {//清除告警信号
					if(this.正在取货) {
						this.正在取货 = false;
					}
					if(this.正在放货) {
						this.正在放货 = false;
					}
					if(d.getWarningMsg() == warn无货未上报允许放货) {
						d.setWarningMsg(null);
					}
					if(Boolean.FALSE == this.允许放货) {
						this.允许放货 = Boolean.TRUE;
						return;
					}
					throw new IllegalStateException("已经是允许放货状态");
				}
				throw new IllegalStateException("检测有货时不能进行改操作");
			}
		}
		if(d.isEmpty()) {
			throw new IllegalStateException(this + "未检测到有货");
		}
		// A conveyor between a previous device and a Ddj can only send its current outbound
		// instruction back through the Ddj.
		if(this.getNext() instanceof Ddj && this.getPrevious() != null) {
			Instruction curr = this.getCurrentInst();
			if(curr != null && analyzer.isOutward(curr)) {//带出库任务的状态下，重新送回此位置
				Ddj ddj = (Ddj)this.getNext();
				ddj.送回之前出库托盘(curr);
				if(this.boundFor == curr) {
					this.boundFor = null;
				}
				fetchNext(curr);
				return;
			}
			throw new IllegalStateException(this + "上并没有待执行的出库任务");
		}
		Instruction curr = this.getCurrentInst();
		// A store request without an argument refuses when an instruction is already current or
		// bound. Otherwise it creates a stacker-recovery instruction, or asks the parent for an
		// empty-pallet inbound job.
		if(Boolean.TRUE.equals(this.请求入库) && argument == null) {
			if(curr != null
				|| !this.isCanceled(this.boundFor) && this.boundFor == this.lastPassedInstruction) {
				if(curr != null) {
					throw new IllegalStateException("已生成任务 " + curr.getJobNo() + "，请等待系统自动执行");
				}
				if(!isCanceled(boundFor)) {
					throw new IllegalStateException("已绑定要执行的任务 " + boundFor.getJobNo());
				}
			} else {
				if(this.回收空盘的叠盘机地址 != null) {
					this.生成空盘入叠盘机指令(this.palletNo, "空盘手工入叠盘机");
					return;
				} else if(this.getParent().单次自动入空盘个数 > 0) {
					//自动向立库请求放盘指令
					this.getParent().请求入空盘(this, -1); 
					return;
				}
			}
		} else if(Boolean.FALSE.equals(this.请求入库)
			&& (this.回收空盘的叠盘机地址 != null 
			|| this.空盘直出口 != null) ) {
			if(!isCanceled(boundFor)) {
				throw new IllegalStateException("已绑定要执行的任务 " + boundFor.getJobNo());
			}
			if(this.回收空盘的叠盘机地址 != null) {
				if(生成空盘入叠盘机指令(this.palletNo, "空盘手工强制入叠盘机")) {
					this.请求入库 = Boolean.TRUE;
				}
				return;
			}
		}
		this.getParent();
		byte command;
		// Command derivation. A Number is cut to a byte, so reset(51) sends 0x33. A String goes
		// through Integer.decode, so "0x32" gives 50. Anything else, or a decode failure, gives
		// 0x32 when the back is occupied and 0x33 otherwise.
		if(argument instanceof Number) {
			command = ((Number)argument).byteValue();
		} else {
			try {
				if(argument instanceof String) {
					command = Integer.decode((String)argument).byteValue();
				} else {
					command = (byte)(d.isAvailBack() ? 0x32 : 0x33);
				}
			} catch(Exception e) {
				command = (byte)(d.isAvailBack() ? 0x32 : 0x33);
			}
		}
		// The current instruction's job number is used. When it equals the job the PLC already
		// reports, a fresh number is generated and stored on the instruction. Without an
		// instruction, the reported job is reused.
		int jobNo = 0;
		if(curr != null) {
			jobNo = curr.getJobNo();
			if(jobNo == this.jobNo) {
				jobNo = this.instLsnr.generateNextJobNo();
				curr.setJobNo(jobNo);
			}
		} else {
			jobNo = this.jobNo;
		}
		final int 目标站 = this.address;
		发送命令电报(目标站, command, jobNo);
		if(debug > 4) {
			debug("调用了reset操作。command＝" + (char)command + "目标站=" + 目标站 + ",jobNo=" + jobNo);
		}
		//记录任务号
		if(!this.isEmpty() && this.palletNo != null && jobNo > 0) {
			analyzer.put任务号和托盘号(jobNo, this.palletNo);
			if(debug > 1) {
				debug("调用reset后，记录任务号：" + jobNo + " 对应的托盘号 " + this.palletNo );
			}
		}
	}
	
	@Override
	public void 通知扫到条码(String 托盘号, Boolean 手动) {
		super.通知扫到条码(托盘号, 手动);
		// A job number of -1 makes a scan count as the front being occupied.
		if(this.jobNo == -1) {
			this.device.setAvailAhead(true);
		}
		if(托盘号 != null) {
			String msg = this.device.getWarningMsg();
			if(msg != null && (msg == " 未扫描到托盘号" || "未跟踪到托盘号" == msg)) {
				device.setWarningMsg(null);
			}
			// An automatic scan cancels the empty timer. Only scans that are not manual can notify
			// a Ddj.
			if(Boolean.FALSE.equals(手动) && this.becomeEmptyTime > 0) {
				this.becomeEmptyTime = -1;
			}
			Ddj x;
			// When enabled, an idle, empty Ddj next to this device is told to prepare, using an 入库
			// instruction whose from and to are this front address.
			if(Boolean.FALSE.equals(手动)
				&& this.扫码后发取货准备
				&& preAddr != null
				&& this.getNext() instanceof Ddj
				&& (x = (Ddj)this.getNext()).检测是否闲置(null)
				&& x.isEmpty()) {//通知堆垛机做好取货准备
				Instruction inst = new Instruction();
				inst.setType("入库");
				inst.setFrom(preAddr);
				inst.setTo(preAddr);
				((Ddj)x).putReadyToExecuteStoreJob(inst);
				if(debug > 1) {
					debug("自动扫托盘条码后，通知" + x + "做好取货准备");
				}
			} else if(this.注册托盘抵达点) {
				// At an arrival point, a loaded device in standby is started with reset(51), which
				// sends command 0x33.
				if(!this.isEmpty() && this.jobType == 50) {
					reset(51);
				}
			} else if(Boolean.TRUE.equals(手动) && this.jobNo > 0 && !this.托盘注册点){
				analyzer.put任务号和托盘号(this.jobNo, 托盘号);
				if(debug > 1) {
					debug("手动设置托盘号时，记录任务号 " + this.jobNo + " 对应的托盘号 " +  this.palletNo);
				}
			}
		}
	}
	
	private boolean 生成空盘入叠盘机指令(String 托盘号, String 备注) {
		Instruction 空托盘入叠盘机指令 = new Instruction();
		int jobNo = this.instLsnr.generateNextJobNo();
		// Generated instructions are numbered -job-10000, so job 25 becomes -10025. 处理绑定指令
		// recognises them by a number below -10000.
		空托盘入叠盘机指令.setNo(-jobNo - 10000);
		空托盘入叠盘机指令.setType("入库");
		空托盘入叠盘机指令.setTo(this.回收空盘的叠盘机地址);
		空托盘入叠盘机指令.setProducer(this.getID());
		空托盘入叠盘机指令.setCarrier(托盘号);
		空托盘入叠盘机指令.emptySalvers = 1;
		空托盘入叠盘机指令.setRemark(备注);
		try {
			((JkManager)instLsnr).putInstruction(空托盘入叠盘机指令);
			this.boundFor = 空托盘入叠盘机指令;
		} catch (Exception e) {
			final String msg = 备注 + "出错：" + e.getMessage();
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, msg);
			}
			// The warning and error are only raised when the message differs from the current
			// warning.
			if(!msg.equals(device.getWarningMsg())) {
				debug(msg);
				device.setWarningMsg(msg);
				dso.emitError(getID(), msg);
			}
			return false;
		}
		return true;		
	}

	
	@Override
	public String 获取详细状态信息() {
		// Builds the shared HTML status table and adds a material-code row when one is known.
		StringBuffer sb = super.createHeader();
		appendShare(sb);
		if(materialType != null) {
			sb.append("<tr><td>材料代码<td>");
			sb.append(materialType);
		}
		return sb.toString();
	}
	
	@Override
	public void checkState() {
		// Periodic check. After 常规检查 passes and 5 seconds have elapsed since the last telegram, it
		// handles an empty device, a waiting unscanned pallet and lost instructions, then tries to
		// pass the current instruction on.
		Chain d = device;
		if(!常规检查()) {
			return;
		}
		long 间隔时间 = System.currentTimeMillis() - 最近发送电报时间;
		// A negative interval, meaning the clock moved back, is not throttled.
		if(间隔时间 < 5000 && 间隔时间 >= 0) {
			未自动执行原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		Instruction 输送设备指令 = this.getCurrentInst();
		if(输送设备指令 != null 
			&& " 未找到组盘任务" == d.getWarningMsg()
			) {
			d.setWarningMsg(null);
		}
		if(d.isEmpty()) {
			String msg = null;
			// With becomeEmptyTime at -1, the interval is huge, so the checks below also require a
			// positive timestamp where it matters.
			long interval = System.currentTimeMillis() - becomeEmptyTime;
			// After 15 seconds empty in standby, a bound inward instruction from this device is
			// dropped. Then the current instruction is traced to another loaded device with the
			// same job, unless the embedded Sjt still holds the pallet.
			if(interval >= 15000) {
				if(becomeEmptyTime > 0 && !isCanceled(boundFor) && boundFor != 输送设备指令
					&& analyzer.isInward(boundFor) && analyzer.getSsjFrom(boundFor) == this) {
					msg = "待机期间" + interval + "毫秒内未探测到有货，清除绑定入库指令 " + boundFor;
					if(debug > 1) {
						debug(msg);
					}
					boundFor = null;
					dso.emitError(getID(), msg);
				}
				if(输送设备指令 != null) {
					Sjt embeded = 内嵌移载机;
					if(embeded != null && !embeded.isEmpty()) {
						return;
					}
					int jobNo = 输送设备指令.getJobNo();
					//查找有同任务号托盘的其他设备
					DeviceFacade 所在设备 = null;
					Collection<TransDevice> allSibles = getParent().getSubDevices().values();
					for(TransDevice df : allSibles) {
						if(df != this && df.jobNo == jobNo && !df.isEmpty()) {
							所在设备 = df;
							break;
						}
					}
					if(所在设备 == null) {
						// A 整盘出库 with no pallet anywhere is finished. When both this device and
						// the end conveyor have scanners, other work is cancelled after one hour
						// (3600000 ms). Otherwise a warning may be shown.
						if("整盘出库".equals(输送设备指令.getType())) {
							if(debug > 0) {
								dso.emitError(d.getID(), "有任务未检测到托盘且待机时，直接完成指令" + 输送设备指令);
							}
							InstructionListener instLsnr = this.instLsnr;
							lastFinishedInstruction = 输送设备指令;
							instLsnr.finish(输送设备指令);
						} else if(安装有托盘扫码器 && analyzer.getSsjTo(输送设备指令).安装有托盘扫码器) {
							long wait = System.currentTimeMillis() - 输送设备指令.getStartToExecuteTime();
							if(wait > 3600000) {
								if(debug > 0) {
									debug("输送线未检测任务号" + jobNo + "对应的托盘，直接作废指令" + 输送设备指令);
								}
								输送设备指令.setStatus(null);
								this.instLsnr.error(输送设备指令);
							} else if(getParent().有任务无托盘需提示) {
								d.setWarningMsg("有任务但未检测到托盘");
							}
						} else if(getParent().有任务无托盘需提示) {
							d.setWarningMsg("有任务但未检测到托盘");
						}
					} else if(所在设备 != analyzer.getSsjFrom(输送设备指令)) {
						if(debug > 0) {
							dso.emitError(d.getID(), "有任务未检测到托盘且待机时，传递指令" + 输送设备指令
								+ "到同任务号的有货设备" + 所在设备);
						}
						lastPassedInstruction = 输送设备指令;
						所在设备.接收任务(输送设备指令);
						fetchNext(输送设备指令);
					} else if(所在设备 == this && "入库".equals(输送设备指令.getType())) {
						if(debug > 1) {
							msg = "待机期间" + interval + "毫秒内未探测到有货，作废未自动跟踪到后续设备的指令 " + 输送设备指令;
							debug(msg);
						}
						输送设备指令.setStatus(null);
						this.instLsnr.error(输送设备指令);
					}
				}
			}
			// An empty device whose 允许放货 is FALSE shows its warning, unless a message was produced
			// above.
			if(Boolean.FALSE.equals(允许放货) && msg == null) {
				d.setWarningMsg(warn无货未上报允许放货);
			}
			if(becomeEmptyTime <= 0) {
				becomeEmptyTime = System.currentTimeMillis();
			}
			未自动执行原因 = "未检测到托盘";
			return;
		}
		String 条码阅读器扫描到的托盘号 = this.palletNo;
		if(this.托盘注册点 && 条码阅读器扫描到的托盘号 != null) {
			if(!入库口) {
				未自动执行原因 = "托盘注册点不是入库口";
				return;
			}
		}
		// A pallet on the front only, with no instruction and no scan, is returned with reset(51)
		// after 5 seconds. This needs 未扫码自动退出 and nothing current or bound.
		if(输送设备指令 == null 
			&& d.isAvailAhead() 
			&& !d.isAvailBack()) {
			if(条码阅读器扫描到的托盘号 == null 
				&& 安装有托盘扫码器
				) {
				if(未扫码自动退出
					&& isCanceled(this.boundFor)
					&& isCanceled(this.currInst)
					&& this.前端照到托盘开始时间 > 0
					&& System.currentTimeMillis() - this.前端照到托盘开始时间 > 5000
					) {
					String msg = " 未扫描到托盘号";
					if(debug > 2) {
						debug(msg + "时自动退出托盘");
					}
					if(screenID != null) {
						Screen.writeMessage(this.screenID, msg + ",自动退出托盘");
					}
					reset(51);
				}
				未自动执行原因 = " 未扫描到托盘号";
				return;
			}
			//从任务列表中找回可能丢失的指令
			Instruction 队列中任务 = this.analyzer.findBy(null, this.jobNo);
			if(队列中任务 != null
				&& this.analyzer.getSsjTo(队列中任务) == this
				&& 队列中任务 != lastPassedInstruction
				) {
				DeviceFacade 正执行设备 = this.analyzer.findDeviceByID(队列中任务.getCarrierLoc());
				if((正执行设备 instanceof TransDevice)
					&& ((TransDevice)正执行设备).getParent() == this.getParent()
					) {
					if(debug > 0) {
						debug("待机有货时，当前指令丢失，将任务列表中匹配任务号 " + jobNo + " 的指令 " + 队列中任务 + " 作为当前指令");
					}
					输送设备指令 = 队列中任务;
					this.接收任务(队列中任务);
				}
			}
		}
		if(isCanceled(输送设备指令)) {
			if(d.getWarningMsg() == "托盘号不匹配") {
				d.setWarningMsg(null);
			}
			未自动执行原因 = "没有需要执行的任务";
			return;
		}
		DeviceFacade next = this.getNext();
		Ddj 对接堆垛机 = (next instanceof Ddj) ? (Ddj)next : null;
		String 指令传递的托盘号 = 输送设备指令.getCarrier();
		// A scanned pallet must equal a non-empty instruction carrier. An empty carrier simply
		// takes the scanned value.
		if(条码阅读器扫描到的托盘号 != null) {
			if(指令传递的托盘号 != null && 指令传递的托盘号.length() > 0) {
				if(!条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) {
					String msg = "托盘号不匹配";
					if(d.getWarningMsg() != msg) {
						if(this.screenID != null)
							Screen.writeMessage(this.screenID, msg);
						d.setWarningMsg(msg);
						if(debug > 0)
							debug("记录的托盘号 " + 条码阅读器扫描到的托盘号 + " 不同于当前指令记录的托盘号 " + 指令传递的托盘号);
					}
					未自动执行原因 = msg;
					return;
				} else {
					if(d.getWarningMsg() == "托盘号不匹配")
						d.setWarningMsg(null);
				}
			} else if(!条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) {
				输送设备指令.setCarrier(条码阅读器扫描到的托盘号);
			}
		}
		// Work for the next Ddj is handed over only when the job matches or this is an entrance,
		// the request is not FALSE, and the shelf-facing end is occupied. The shelf-facing end is
		// the back when 靠货架一侧是后端 is set, and the front otherwise.
		if(对接堆垛机 != null) {
			boolean 需要堆垛机执行的入库任务 = this.检查是否该让堆垛机执行的任务(输送设备指令, 对接堆垛机);
			if(需要堆垛机执行的入库任务) {
				if((this.jobNo == 输送设备指令.getJobNo() || 入库口) 
					&& !Boolean.FALSE.equals(请求入库)
					&& ((d.isAvailAhead() && !靠货架一侧是后端)
						|| (d.isAvailBack() && 靠货架一侧是后端)
						)
					) {
					未自动执行原因 = "尝试递交给堆垛机";
					尝试递交指令给堆垛机(对接堆垛机, 输送设备指令);
					return;
				}
				if(需要堆垛机执行的入库任务) {
					if(debug > 6) {
						StringBuffer sb = new StringBuffer("#checkState()：本设备");
						sb.append(".任务号 ").append(this.jobNo).append("=?");
						sb.append(输送设备指令).append(".任务号 ").append(输送设备指令.getJobNo());
						if(this.请求入库 != null)
							sb.append("\n\t.请求入库?").append(this.请求入库);
						sb.append("\n\t.前端有货?").append(d.isAvailAhead());
						sb.append("\n\t.后端有货?").append(d.isAvailBack());
						sb.append("\n\t.靠货架一侧是后端?").append(靠货架一侧是后端);
						debug(sb.toString());
					}
					未自动执行原因 = 对接堆垛机 + "不满足传递任务条件";
					return;
				}
			}
		}
		// An Fpc on either side schedules the work, so nothing is sent from here.
		if((next instanceof Fpc)
			|| (getPrevious() instanceof Fpc)) {
			未自动执行原因 = "等待小车调度";
			if(debug > 9) {
				debug("等待小车调度执行设备上的当前指令 " + 输送设备指令);
			}
		} else if(Boolean.FALSE.equals(请求入库)) {
			未自动执行原因 = "未请求入库";
			if(d.getWarningMsg() == null) {
				d.setWarningMsg(未自动执行原因);
			}
			return;
		} else if(this.analyzer.getSsjFrom(输送设备指令) == this
			&& (d.isAvailAhead()
				|| !analyzer.isInward(输送设备指令) && !靠货架一侧是后端)
			) {
			// Within 60 seconds of a telegram for the same job, a retry only happens while the
			// store request is TRUE.
			if(this.jobNo == 输送设备指令.getJobNo() && 间隔时间 <= 60000) {
				if(Boolean.TRUE.equals(请求入库)) {
					if(debug > 1) {
						debug("状态检测线程在设备请求入库且任务号相同相同情况下尝试执行当前指令" + 输送设备指令);
					}
					尝试执行任务(输送设备指令, false);
				} else {
					未自动执行原因 = "设备已接收指令";
				}
			} else {
				if(debug > 2) debug("状态检测线程尝试执行当前指令" + 输送设备指令);
				尝试执行任务(输送设备指令, false);
			}
		} else {
			未自动执行原因 = "中间设备";
			if(debug > 5) {
				if(this.analyzer.getSsjFrom(输送设备指令) == this) {
					debug(".前端有货?" + d.isAvailAhead() + " || curr 不是入库指令？" + !analyzer.isInward(输送设备指令));
				} else if(analyzer.getSsjTo(输送设备指令) == this) {
					debug(".jobNo "+jobNo+" == curr.jobNo "+ 输送设备指令.getJobNo() +" ?");
				} else if(next instanceof Ddj) {
					debug(analyzer.getDdjTo(输送设备指令)+" == "+next+" && "+analyzer.getSsjTo(输送设备指令)+" == "+this+" && "+jobNo+" == "+ 输送设备指令.getJobNo());
				}
			}
		}
	}
	
	/**
	 * Clears warnings that no longer apply, then reports whether automatic work may continue. The
	 * embedded Sjt counts as carrying a pallet.
	 */
	protected boolean 常规检查() {
		Chain d = device;
		String msg = d.getWarningMsg();
		//根据当前状态清除过时的告警
		if(msg != null) {
			boolean 设备上有托盘 = !d.isEmpty();
			if(!设备上有托盘) {
				Sjt embeded = this.内嵌移载机;
				if(embeded != null && !embeded.isEmpty()) {
					设备上有托盘 = true;
				}	
			}
			if(msg == "有任务但未检测到托盘") {
				if(设备上有托盘 || this.isCanceled(this.currInst)) {
					d.setWarningMsg(null);
				}
			} else if(warn无货未上报允许放货 == msg) {
				if(设备上有托盘) {
					d.setWarningMsg(null);
				}
			} else if(msg == warn前端有货未上报请求入库) {
				if(!d.isAvailAhead()) {
					d.setWarningMsg(null);
				}
			} else if(!设备上有托盘
				&& this.jobType > 0
				&& "通讯断开" != msg
				&& "入库暂停" != msg
				&& "出库暂停" != msg
				) {
				d.setWarningMsg(null);
			}
		}
		if(!d.isOnline()) {
			this.未自动执行原因 = "未联机";
			return false;
		}
		// Standby is needed unless a store request is active, and a moving chain always blocks.
		if(jobType != 50 && !Boolean.TRUE.equals(请求入库) || isRunning()) {
			this.未自动执行原因 =  "未待机";
			return false;
		}
		if(d.getErrorMsg() != null) {
			this.未自动执行原因 =  "有报警";
			return false;
		}
		String 条码阅读器扫描到的托盘号 = this.palletNo;
		if(条码阅读器扫描到的托盘号 == null) {
			if(this.安装有托盘扫码器 && msg == null && !d.isEmpty()) {
				d.setWarningMsg(" 未扫描到托盘号");
			}
		} else if(msg == " 未扫描到托盘号"){
			d.setWarningMsg(null);
		}
		return true;
	}

	/**定期向管理系统提交数据**/
	@Override
	public void 定期请求管理系统处理数据() {
		// Periodic inbound request. It needs no FALSE store request, no alarm, 5 seconds since the
		// last telegram and no binding, and it records why no task was created.
		this.未自动生成任务原因 = null;
		Chain d = device;
		if(Boolean.FALSE.equals(请求入库)) {
			未自动执行原因 = "未接收到请求入库信号";
			return;
		}
		if(d.getErrorMsg() != null) {
			return;
		}
		long 间隔时间 = System.currentTimeMillis() - 最近发送电报时间;
		if(间隔时间 < 5000  && 间隔时间 >= 0) {
			return;
		}
		if(!isCanceled(this.boundFor)) {
			未自动生成任务原因 =  "已绑定指令";
			return;
		}
		String myName = getID();
		// For these three device IDs, a loaded device with a positive job shows the remote text
		// for that job's instruction number.
		if((myName.equals("LS5") || myName.equals("LS9") || myName.equals("GS5"))
			&& !d.isEmpty() && this.jobNo > 0) {
			Integer no = analyzer.get指令号(jobNo);
			if(no != null) {
				ObjectFromServlet ofs = com.solrinix.client.RemoteAccesser.commitRequest(100, 309, new Object[] { no });
				if(ofs.isSuccess()) {
					String info = (String)ofs.getReturnedValue();
					Screen.writeMessage(this.screenID, info);
				}
			}
		}
		final String 托盘号 = this.palletNo;
		Instruction curr = this.getCurrentInst();
		if(curr != null){
			if(托盘号 != null && 托盘号.equals(curr.getCarrier())) {//托盘号相同
				未自动生成任务原因 = "已生成同托盘号的当前指令";
			} else {
				未自动生成任务原因 =  "已有其他托盘号的当前指令";
			}
			return;
		}
		// Only entrances with a front pallet and no current instruction ask for inbound work.
		if(!入库口) {
			return;
		}
		if(!d.isAvailAhead()) {//无货时不提交数据
			return;
		}
		
		String msg;
		// With no scanned pallet, the warning is shown, and an empty-pallet inbound request may be
		// made instead.
		if(托盘号 == null) {
			msg = " 未扫描到托盘号";
			if(!this.isRunning()) {
				if(msg != null && screenID != null) {
					Screen.writeMessage(this.screenID, msg);
				}
				if(安装有托盘扫码器) {
					d.setWarningMsg(msg);
				}
			}
			if(this.getParent().单次自动入空盘个数 > 0) {
				//自动向立库请求放盘指令
				msg = this.getParent().请求入空盘(this, -1);
				未自动生成任务原因 = msg;
				d.setWarningMsg(msg);
			} else {
				未自动生成任务原因 = msg;
			}
			return;
		}
		
		String deviceID = this.getID();
		// The height is left out (null) for autoConfirm devices.
		Object param = new Object[] { deviceID, 托盘号,
			this.autoConfirm ? null : this.height};
		ObjectFromServlet ofs = com.solrinix.client.RemoteAccesser.commitRequest(100, 16, param);
		// A failed lookup is shown and stored as a warning, and lastPalletNo remembers the pallet.
		if(!ofs.isSuccess()) {
			this.未自动生成任务原因 = (String)ofs.getReturnedValue();
			msg = "检查托盘 " + 托盘号 + " 数据出错,"
				+ 未自动生成任务原因;
			if(screenID != null) {
				Screen.writeMessage(this.screenID, msg);
			}
			d.setWarningMsg(msg);
			dso.emitError(deviceID, msg);
			lastPalletNo = 托盘号;
			return;
		}
		Instruction 组盘任务 = (Instruction)ofs.getReturnedValue();
		// No task for the pallet leads to empty-pallet requests. With 默认入空盘, a height of '0' or
		// lower asks for 1 and anything higher asks for 2.
		if(组盘任务 == null) {
			msg = null;
			if(this.getParent().单次自动入空盘个数 > 0) {
				//自动向立库请求放盘指令
				msg = this.getParent().请求入空盘(this, -1);
				未自动生成任务原因 = msg;
				d.setWarningMsg(msg);
			} else if(默认入空盘) {
				msg = this.getParent().请求入空盘(this,
					height <= 48 ? 1 : 2);
				未自动生成任务原因 = msg;
				d.setWarningMsg(msg);
			} else {
				未自动生成任务原因 = " 未找到组盘任务";
			}
			return;
		}
		// Without autoConfirm, a task with a target is queued with this device as producer and
		// carrier location. A task without a target raises the no-free-location warning once.
		if(!autoConfirm) {
			if(组盘任务.getTo() != null) {
				组盘任务.setProducer(deviceID);
				JkManager jm = (JkManager)instLsnr;
				try{
					组盘任务.setCarrierLoc(deviceID);
					jm.putInstruction(组盘任务);
				} catch(Exception e) {
					error(e, 组盘任务.toString());	
					if(this.screenID != null) {
						Screen.writeMessage(screenID, "入库扫码处理出错,"
							+ e.getMessage());
					}
					this.未自动生成任务原因 = e.getMessage();
					d.setWarningMsg(未自动生成任务原因);
				}
			} else if(d.getWarningMsg() != " 未分配可入空库位") {
				if(this.screenID != null) {
					Screen.writeMessage(screenID, "托盘 "
							+ 托盘号 + " 扫码处理,"
							+ " 未分配可入空库位");
				}
				msg = "处理扫入的条码(" + palletNo + ")时出现错误："
					+ " 未分配可入空库位";
				if(height > 0) {
					msg += "，检测货物高度类型 "
						+ (height == 50 || height == 2 ? "高货物" : "矮货物");
				}
				dso.emitError(deviceID, msg);
				this.未自动生成任务原因 = " 未分配可入空库位";
				d.setWarningMsg(" 未分配可入空库位");
			}
			return;
		}
		// With autoConfirm, entry confirmation is sent through reset(50), command byte 0x32, once
		// the next device is idle.
		if(getNext().检测是否闲置(null)) {
			if(debug > 3) {
				debug("前端有货时自动发入库确认请求");
			}
			if(最近下发给PLC的电报 != null && debug > 0) {
				debug("发送入库确认电报前的上次未执行电报为" + new String(最近下发给PLC的电报));
			}
			reset(50);
		}		
	}

	/**处理入库确认请求**/
	private boolean 处理入库确认请求() {
		// Order of preference: the bound instruction, then a picking follow-up for the last
		// finished instruction, then an empty-pallet direct exit, then a remote inbound lookup. A
		// return of false means no pallet number or no linked devices.
		if(debug > 2)debug("处理入库确认请求");
		if(!isCanceled(this.boundFor)) {
			处理绑定指令();
			return true;
		}
		Instruction inst = this.lastFinishedInstruction;
		//最近完成的是拣选回库或整盘出库指令
		if(inst != null && inst.getFootprint() instanceof String[] 
			&& "ckzl".equals(((String[])inst.getFootprint())[1])
			&& ("拣选回库".equals(inst.getType())
				|| "整盘出库".equals(inst.getType())
				)) {
			最近出库任务确认回库处理(inst);
			return true;
		}
		Chain d = this.device;
		if(!isRunning() && d.isAvailAhead()) {
			String 托盘号 = this.palletNo;
			if(this.空盘直出口 != null) {
				// An empty-pallet exit creates an outbound instruction only when this device is in
				// standby, loaded, has nothing current or bound, and the next device is idle. The
				// pallet number falls back to the last finished instruction's carrier.
				if(jobType == 50
					&& !this.isEmpty() 
					&& this.isCanceled(this.currInst)
					&& (this.isCanceled(this.boundFor) || this.boundFor != this.lastPassedInstruction)) {
					if(!this.getNext().检测是否闲置(null)) {
						return true;
					}
					if(托盘号 == null) {
						if(inst != null) {
							托盘号 = inst.getCarrier();
						}
					}
					//自动生成出库指令
					this.生成空盘直接出库指令(托盘号, this + " 上托盘直送出库口", 空盘自动补给 ? 2 : 99);
				}
				return true;
			} else if(托盘号 == null) {
				if(debug > 2) {
					debug(".palletNo = null");
				}
				return false;
			}
			DeviceFacade[] devices = this.linkedDevices;
			if(devices == null) {
				if(debug > 2) {
					debug(".linkedDevices = null");
				}
				return false;
			}
			final String deviceID = this.getID();
			String 要排除的巷道号列表 = "";
			//排除对接设备都不闲置的巷道
			for(int i = devices.length - 1; i >= 0; i--){
				DeviceFacade x = devices[i];
				TransDevice sx = (TransDevice)x;
				if(devices.length == 1
					|| x.检测是否闲置(null)
					|| sx.previous != null
						&& sx.previous[0].检测是否闲置(null)
					) {
					continue;//不需要排除
				}
				String 巷道号 = null;
				if(x instanceof Ssj) {
					巷道号 = ((Ssj)x).巷道号;
				} else if(x instanceof Sjt) {
					巷道号 = ((Sjt)x).巷道号;
				}
				if(巷道号 != null) {
					if(要排除的巷道号列表.length() > 0) {
						要排除的巷道号列表 += "," + 巷道号;
					} else {
						要排除的巷道号列表 = 巷道号;
					}
				}
				if(debug > 2) {
					debug(x + ".检测是否闲置(null)=" + x.检测是否闲置(null));
				}
			}
			Object param = new Object[] { deviceID, 托盘号,
				this.height, 0, 要排除的巷道号列表 };
			ObjectFromServlet ofs = com.solrinix.client.RemoteAccesser.commitRequest(100, 16, param);
			if(ofs.isSuccess()) {
				try{
					inst = (Instruction)ofs.getReturnedValue();
					if(inst == null) {
						if(this.screenID != null) {
							Screen.writeMessage(this.screenID,
									"未找到托盘号 " + 托盘号 + " 对应的入库作业指令");
						} else if(托盘号 != lastPalletNo) {
							dso.emitError(deviceID, "未找到托盘号 " + 托盘号 + " 对应的入库作业指令");
							lastPalletNo = 托盘号;
						}
						d.setWarningMsg(" 未找到组盘任务");
						return true;
					}
					if(inst.getTo() != null) {
						if(" 未找到组盘任务" == d.getWarningMsg()) {
							d.setWarningMsg(null);
						} else if(" 未分配可入空库位" == d.getWarningMsg()) {
							d.setWarningMsg(null);
						}
						//找到对接目标堆垛机的设备
						TransDevice x = null;
						Ddj ddj = analyzer.getDdjTo(inst);
						// The linked device feeding the target Ddj is chosen. When none matches,
						// the loop ends on the first array entry.
						for(int i = devices.length - 1; i >= 0; i--){
							x = (TransDevice)devices[i];
							if(x.getNext() == ddj) {
								break;
							}
						}
						int jobNo = this.jobNo;
						// A new job number is generated only for a different pallet, and the
						// mapping is stored for tracking.
						if(this.lastPalletNo != 托盘号) {
							jobNo = this.instLsnr.generateNextJobNo();
							this.lastPalletNo = 托盘号;
						}
						this.getParent().execImmediataly(this, this, x, jobNo, 49);
						最近发送电报时间 = System.currentTimeMillis();
						analyzer.put任务号和托盘号(jobNo, 托盘号);
						if(debug > 1) {
							debug("上报入库确认信号后，发送托盘 " + 托盘号 + " 的移出指令，目标站：" + x + "，任务号：" + jobNo);
						}
						return true;
					}
					if(托盘号 != lastPalletNo) {
						if(this.screenID != null) {
							Screen.writeMessage(this.screenID, 托盘号
								+ "入库出错," + " 未分配可入空库位");
						}
						dso.emitError(deviceID, "处理托盘条码(" + 托盘号 + ")对应的指令时出错："
							+ " 未分配可入空库位");
						lastPalletNo = 托盘号;
					}
					d.setWarningMsg(" 未分配可入空库位");
					return true;
				} catch(Exception ex) {
					if(screenID != null) {
						Screen.writeMessage(screenID, "入库扫码处理出错,"+ex.getMessage());
						return true;
					}
					if(托盘号 != lastPalletNo) {
						dso.emitError(deviceID, "处理托盘条码(" + 托盘号
							+ ")对应的指令时出现错误：" + ex.getMessage());
						lastPalletNo = 托盘号;
					}
					return true;
				}
			} else {
				String errMsg = (String)ofs.getReturnedValue();
				// An error is reported only when the pallet or the message differs from the last
				// report.
				if(托盘号 != lastPalletNo || !errMsg.equals(lastErrMsg)) {
					lastErrMsg = errMsg;
					lastPalletNo = 托盘号;
					if(this.screenID != null) {
						Screen.writeMessage(this.screenID, "自动入库出错," + errMsg);
					} else {
						dso.emitError(deviceID, "处理托盘(" + 托盘号
								+ ")入库确认请求时出错："
								+ errMsg);	
					}
					if(this.debug > 1) {
						debug("处理托盘(" + 托盘号
								+ ")入库确认请求时出错："
								+ errMsg);
					}
				}
				return true;
			}
		} else {
			if(debug > 2) {
				this.debug("正在运行或者前端未检测到托盘");
			}
			return true;
		}
	}
	
	private String 托盘注册点处理(String 条码阅读器扫描到的托盘号, boolean 自动调用) {
		if(debug > 1) {
			debug((自动调用 ? "自动" : "手工") + "注册托盘 " + 条码阅读器扫描到的托盘号);
		}
		// A null pallet clears the registration with command 0x31 and job 0.
		if(条码阅读器扫描到的托盘号 == null) {
			发送命令电报(address, (byte)0x31, 0);
			return null;
		}
		Object param = new Object[] { this.getID(), 条码阅读器扫描到的托盘号};
		ObjectFromServlet ofs = com.solrinix.client.RemoteAccesser
			.commitRequest(100, 36, param);
		if(ofs.isSuccess()) {
			// A returned station string is parsed as a PLC address and sent command 0x31 with a
			// fresh job. With no station and not at an entrance, the pallet is sent back with 0x32
			// and job -1.
			String 目标站 = (String)ofs.getReturnedValue();
			int jobNo;
			if(目标站 != null) {
				int address = Integer.parseInt(目标站);
				jobNo = instLsnr.generateNextJobNo();
				发送命令电报(address, (byte)0x31, jobNo);
				if(debug > 1) {
					debug("发送到 " + 目标站 + " 的执行任务电报，任务号："
						+ jobNo +"，托盘号：" + 条码阅读器扫描到的托盘号);
				}
			} else if(!入库口) {//未确定目标站时退出
				发送命令电报(this.address, (byte)0x32, -1);
				if(debug > 1) {
					debug("WMS注册托盘 " + 条码阅读器扫描到的托盘号 + " 未能确定目标站，直接退出");
				}
			}
			if(!this.入库口) {
				lastPalletNo = 条码阅读器扫描到的托盘号;
			}
			return null;
		} else if(debug > 0) {
			debug("注册托盘 " + 条码阅读器扫描到的托盘号 + " 失败：" + ofs.getReturnedValue());
		}
		// The failure text is the returned value turned into a string, which is "null" when the
		// value is null.
		return "" + ofs.getReturnedValue();
	}
	
	private void 最近出库任务确认回库处理(Instruction 出库) {
		// The remote answer is an Object[] whose first element TRUE means material is left on the
		// pallet.
		ObjectFromServlet ofs = com.solrinix.client.RemoteAccesser.commitRequest(100, 28, 出库.getNo());
		if(ofs.isSuccess()) {
			Instruction curr = this.getCurrentInst();
			Object[] ret = (Object[])ofs.getReturnedValue();
			if(ret != null && Boolean.TRUE.equals(ret[0])) {
				//有余料需要回库
				if(curr == null) {
					if(debug > 2) {
						debug("最近出库完成指令" + 出库 + "确认有余料需要回库");
					}
					if(出库.getFrom() != null) {
						出库.setTo(出库.getFrom());
					} else if(出库.getTo() == null) {
						debug("最近完成指令 " + 出库 + " 的出入库位都是null");
						lastFinishedInstruction = null;//清除
						return;
					}
					出库.setFrom(null);
					出库.setRemark("部分拣料回库,之前判定为整盘出库");
					出库.setType("拣选回库");
					出库.setStatus(Instruction.READY);
					try {
						((JkManager)instLsnr).putInstruction(出库);
						curr = 出库;
						this.analyzer.getDdjTo(出库).待回库指令.add(出库);
					} catch(Exception e) {
						出库.setStatus(null);
						instLsnr.error(出库);
						String msg = "自动发送回库任务失败：" + e.getMessage();
						if(!msg.equals(device.getWarningMsg())) {
							error(e, 出库.toString());
							device.setWarningMsg(msg);
						}
						return;
					}
				} else {
					if(this.screenID != null) {
						Screen.writeMessage(screenID, null);
					}
				}
				// Returning work gets priority 1.
				if(curr != null) {
					curr.priority = 1;
				}
			} else {//空盘
				// For an empty pallet, an earlier 拣选回库 is cancelled. The pallet is then sent to a
				// refill conveyor, to the direct exit, or to the recovery stacker.
				if(curr != null) {
					if(!"拣选回库".equals(curr.getType())) {
						if(debug > 4) {
							debug("检查是空盘时，最近完成指令 = " + 出库 + ",当前指令=" + curr);
						}
						return;
					}
					//作废之前生成的拣选回库指令
					curr.setStatus(null);
					instLsnr.error(curr);
					this.fetchNext(curr);
					analyzer.getDdjTo(出库).待回库指令.remove(出库);
				}
				if(!isCanceled(this.boundFor) && this.boundFor == lastPassedInstruction) {
					return;
				}
				if(debug > 2) {
					debug("最近出库完成指令" + 出库 + "确认回空盘");
				}
				//空盘送补给口、直接出库或入叠盘机
				if(this.空盘直出口 != null) {
					if(!this.空盘自动补给) {
						// Without 空盘自动补给 here, the first idle Ssj sibling with it set receives the
						// empty pallet.
						for(TransDevice<?> x : this.getParent().getSubDevices().values()) {
							if(x instanceof Ssj) {
								if(((Ssj)x).空盘自动补给
									&& x.检测是否闲置(null)
									&& this.生成空盘送补给口指令(出库.getCarrier(), "全拣后空盘送入" + x, x)) {
									lastFinishedInstruction = null;
									return;
								}
							}
						}
					}
					if(!this.生成空盘直接出库指令(出库.getCarrier(), "全拣后空盘直接出库", 1)) {
						return;
					}
				} else if(this.回收空盘的叠盘机地址 != null) {
					if(!this.生成空盘入叠盘机指令(出库.getCarrier(), "全拣后空盘入叠盘机")) {
						return;
					}
				}
			}
			// Clearing the finished instruction stops the same follow-up from running twice.
			lastFinishedInstruction = null;
		} else {//出错处理
			String msg = (String)ofs.getReturnedValue();
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, "出库确认出错,"+msg);
			}
			// The pallet and warning are refreshed, and the error emitted, only when either one
			// changed.
			if(this.palletNo != 出库.getCarrier() || !msg.equals(device.getWarningMsg())) {
				this.palletNo = 出库.getCarrier();
				device.setWarningMsg(msg);
				dso.emitError(this.getID(), "通知管理系统托盘 "
					+ palletNo + " 回库确认信息（指令号" + 出库.getNo() + "）时出错："+msg);
			}
		}
	}
	
	/**堆垛机空闲时，向管理系统申请将绑定的空盘出库指令改为本设备托盘的指令
	 */
	private void 处理绑定指令() {
		final Instruction curr = this.boundFor;
		// Only a generated empty-pallet outbound binding qualifies (number below -10000). The
		// device must be in standby with the front occupied and stopped.
		if(curr.getNo() < -10000
			&& curr.emptySalvers > 0
			&& this.analyzer.isOutward(curr)//出库
			&& this.jobType == 0x32
			&& device.isAvailAhead()
			) {
			if(this.isRunning())
				return;
			DeviceFacade next = this.getNext();
			if(!(next instanceof Ddj) || !next.检测是否闲置(null)
				|| this.analyzer.findDeviceByID(curr.getCarrierLoc()) != next
				)
				return;
			Ddj 执行绑定任务的堆垛机 = (Ddj)next;
			// Waits 5 seconds after the Ddj entered standby and 5 seconds after the binding
			// started.
			if(System.currentTimeMillis() - 执行绑定任务的堆垛机.最近转入待机时间 < 5000
				|| System.currentTimeMillis() - curr.getStartToExecuteTime() < 5000) {
				return;
			}
			int height = this.height;
			int 托盘数 = curr.emptySalvers;
			String 托盘来自设备ID = this.getID();
			final ObjectFromServlet ofs = com.solrinix.client.RemoteAccesser.commitRequest(100, 23, new Object[]{托盘数, 托盘来自设备ID, curr.getCarrier(), height, null});
			if(ofs.isSuccess()) {
				Instruction nw = (Instruction)ofs.getReturnedValue();
				if(nw != null && nw.getTo() != null) {
					TransDevice df = this.analyzer.getSsjTo(curr);
					if(df == null) {
						df = this.analyzer.getSsjFrom(curr);
					}
					SsXt x = df.getParent();
					// The pallets no longer expected are taken off arrivingEmptyPallets, floored
					// at 0. For example, 3 arriving minus 2 gives 1, and 1 minus 2 gives 0.
					if(x != null && x.空盘抵达设备 == df) {
						x.arrivingEmptyPallets -= 托盘数;
						if(x.arrivingEmptyPallets < 0)
							x.arrivingEmptyPallets = 0;
					}
					// The bound object is rewritten in place with the new number, type, footprint,
					// target and remark, so every holder of it sees the replacement.
					this.analyzer.changeEntrance(curr, 托盘来自设备ID);
					curr.setNo(nw.getNo());
					curr.setType(nw.getType());
					curr.setFootprint(nw.getFootprint());
					curr.setTo(nw.getTo());
					curr.setFrom(null);
					curr.setRemark(nw.getRemark());
					curr.feedbackURL = nw.feedbackURL;
				}
			}
		}
	}
	
	private boolean 生成空盘送补给口指令(String 托盘号, String 备注, TransDevice 接收空盘设备) {
		// Creates an 入库 instruction to the receiving device's front address at priority 99,
		// numbered -job-10000, and binds it here.
		Instruction 空盘指令 = new Instruction();
		int jobNo = this.instLsnr.generateNextJobNo();
		空盘指令.setNo(-jobNo - 10000);
		空盘指令.setType("入库");
		空盘指令.setTo(接收空盘设备.preAddr);
		空盘指令.setProducer(this.getID());
		空盘指令.emptySalvers = 1;
		空盘指令.setCarrier(托盘号);
		空盘指令.priority = 99;
		空盘指令.setRemark(备注);
		try {
			((JkManager)instLsnr).putInstruction(空盘指令);
			this.boundFor = 空盘指令;
			return true;
		} catch (Exception e) {
			String msg = 备注 + "出错,"+e.getMessage();
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, msg);
			}
			debug(msg);
			dso.emitError(this.getID(), msg);
			return false;
		}
	}
	
	/**生成空盘到直接出库口的指令
	 * @param 托盘号
	 * @param 备注
	 * @param 托盘数
	 */
	private boolean 生成空盘直接出库指令(String 托盘号, String 备注, int 托盘数) {
		// Creates a 整盘出库 from this front address, produced by the exit device, with the given
		// pallet count at priority 2. On success it binds the instruction and clears the warning.
		Instruction 空盘直出指令 = new Instruction();
		int jobNo = instLsnr.generateNextJobNo();
		空盘直出指令.setNo(-jobNo - 10000);
		空盘直出指令.setType("整盘出库");
		空盘直出指令.setFrom(preAddr);
		空盘直出指令.setProducer(this.空盘直出口.getID());
		空盘直出指令.emptySalvers = (short)托盘数;
		空盘直出指令.setCarrier(托盘号);
		空盘直出指令.priority = 2;
		空盘直出指令.setRemark(备注);
		try {
			((JkManager)instLsnr).putInstruction(空盘直出指令);
			boundFor = 空盘直出指令;
			device.setWarningMsg(null);
			return true;
		} catch (Exception e) {
			String msg = 备注 + "出错,"+e.getMessage();
			if(this.screenID != null) {
				Screen.writeMessage(this.screenID, msg);
			}
			if(!msg.equals(device.getWarningMsg())) {
				debug(msg);
				device.setWarningMsg(msg);
				dso.emitError(this.getID(), msg);	
			}
			return false;
		}
	}
	
	@Override
	public boolean 检测是否允许取走托盘(Instruction 取货指令) {
		// A pallet may be taken only in standby, with no alarm, from the shelf-facing end, and
		// unless the store request is FALSE.
		if(this.jobType == 50
			&&  device.getErrorMsg() == null
			&& (device.isAvailAhead() && !this.靠货架一侧是后端
				|| device.isAvailBack() && this.靠货架一侧是后端
					)
			&& !Boolean.FALSE.equals(请求入库)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Height, a format version of 1, then the material type, all after the superclass state.
		// The read order in 从文件中恢复状态 must match.
		super.保存状态到文件(os);
		os.writeInt(this.height);
		os.writeInt(1);//版本
		os.writeObject(this.materialType);
	}
	
	@Override
	public void 从文件中恢复状态(ObjectInputStream is)
		throws IOException, ClassNotFoundException
	{
		super.从文件中恢复状态(is);
		this.height = is.readInt();
		int version = is.readInt();
		// Material type is read only for versions above 0.
		if(version > 0) {
			materialType = (String)is.readObject();
		}
	}

}
