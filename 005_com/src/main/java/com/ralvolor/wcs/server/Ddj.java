/*
 * Runs a stacker crane facade that accepts routing instructions and, on each periodic checkState
 * call, decides whether to send the crane its next job. 接收任务 hands an instruction back to its
 * feeding conveyor when it starts at that conveyor's pre-address and does not end at this crane.
 * Otherwise it stores the instruction as current or queues it, under the object lock. checkState
 * reads the Stacker's online flag, status, fork position, errors and heartbeat time, tells the
 * pickup and unloading conveyors when the forks return home, and records in 未自动执行原因 why no job was
 * sent. Both methods share currInst, instQueue and jobNo, and change them while synchronized on
 * this.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//巷道堆垛机
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	//库位状态检测接口
	CellStatusChecker 库位状态检测接口;
	//任务暂停标识。位1暂停入库任务，位2暂停出库任务
	private volatile byte pause = 0;
	//正在处理的托盘条码信息字节序列
	protected char[] 托盘条码字节序列;
	//待卸货设备
	private volatile DeviceFacade targetToOffload;
	//报警信息，按报警编号索引（编号0未使用）
	private static final String[] ERROR={null,"货物超限","未停准","堆垛机与输送系统通讯故障","传送地址错","满入","空出","行走变频报警","升降变频报警","货叉变频报警",
			"行走超时","升降超时","货叉超时","水平测距出错","垂直测距出错","放货异常","浅库位有货","检测到烟雾","货叉数据出错","货叉左超限","货叉右超限","货叉伸缩过头","低位上升过头",
			"高位下降过头","松绳保护触发","急停触发","安全门打开","左侧温度过高","右侧温度过高","执行烟感探测","完成确认超时","对接信号故障","对接安全故障","行走超速","升降超速","未知"};
	static final short 工作模式_联机=0x33;
	/**
	 * checkState treats any status at or above 状态_急停 (0x38) as needing manual intervention and
	 * does nothing more.
	 */
	static final short 状态_待机=0x30;
	static final short 状态_取货中=0x31;
	static final short 状态_取货完成=0x32;
	static final short 状态_放货中=0x33;
	static final short 状态_申请卸货=0x34;
	static final short 状态_放货完成=0x35;
	static final short 状态_取货准备=0x36;;
	static final short 状态_召回=0x37;
	static final short 状态_急停=0x38;
	//1#报警
	private static final short 报警_超限=0x31;
	//5#报警
	private static final short 报警_满入=0x35;
	//6#报警
	private static final short 报警_空出=0x36;
	private static final short 报警_浅货位有货=0x40;
	private static final byte COMMAND_STORE=0x32;
	private static final byte COMMAND_RETRIEVE=0x31;
	private static final byte COMMAND_OFFLOAD=0x33;
	private static final byte COMMAND_CLEAR_WARNING=0x35;
	private static final byte COMMAND_MOVE=0x36;
	private static final byte COMMAND_RESET=0x37;
	private static final byte COMMAND_STOP=0x38;
	private static final byte COMMAND_DROP_END=';';
	private static final byte COMMAND_FIRE_START=0x3C;
	static byte[] COMMAND_BYTES;
	//通讯端口
	private PortComm[] ports;
	//指令标识下标
	private final int COMMAND_ID_INDEX=2;
	//任务号下标
	private final int COMMAND_JOB_NO_INDEX=3;
	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	/**
	 * checkState notifies these conveyors while forks move and clears them once the forks are back
	 * home.
	 */
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private Motor motorX;
	private Motor motorY;
	private Motor motorZ;
	int cntServeLines=1;
	private volatile TransDevice 承接出库托盘设备;
	private volatile TransDevice 入库托盘来自设备;
	private ResendThread resendSupport;
	private volatile Instruction autoBackRetrievalInstruction;
	volatile boolean beOffloading;
	volatile DeviceFacade offloadingTarget;
	private final List<Instruction> 就快要执行的入库任务=new ArrayList<>();
	/**
	 * checkState sends nothing until at least 6000 ms have passed since this time.
	 */
	private volatile long 最近发送任务电报时间;
	/**
	 * null means no link state has been decided yet, so the first heartbeat check sets it without
	 * emitting a recovery event.
	 */
	private volatile Boolean linked;
	//是否允许缩叉到换速点时就传递出库任务
	boolean 允许缩叉到换速点时就传递出库任务=false;
	//收到出库到(浅)库位入库缩叉到换速点时，提前传到下游的出库任务号。（仅当堆垛机巡航时，其他时候为-1)
	//本属性值保证一个任务号只会被提前传递一次
	private volatile int 提前传递到输送设备的任务号=-1;
	//是否双伸货叉堆垛机
	boolean 双伸货叉=false;
	//待回库指令
	final List<Instruction> 待回库指令=new ArrayList<>();
	//是否自动从管理系统下载任务
	boolean 自动从管理系统下载任务;
	//是否反馈放货完成状态(对于有存距功能的设备反馈放货完成)
	boolean 反馈放货完成状态;
	private volatile String lastErrMsg;
	/**
	 * checkState waits 200 ms after this time and blocks a reverse transfer for one minute after
	 * it.
	 */
	volatile long 最近转入待机时间;
	Map<String,String> 深浅货位排号对应关系;
	/**
	 * Stays 0 until a heartbeat arrives; while it is 0, checkState performs no link check.
	 */
	private volatile long 最近接收心跳时间;
	Map<String,String> 入库转出库的库位;
	StockCell 灭火水箱库位;
	StockCell 紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走=false;
	private Map<StockCell,TransDevice> 库位号设备号映射;
	private volatile String 未自动执行原因;
	private int 单次自动入空盘个数;
	//最近状态改变的时间
	private long 最近状态改变时间=0;
	//最近执行的取货准备任务
	private Instruction 最近执行的取货准备任务;
	boolean 取托盘前需发取货准备=false;
	//取货准备完成时间。为0说明尚未完成
	private long 最近取货准备完成时间;
	private boolean lastOnlineUpdated;

	public Ddj(String id){
		super(new Stacker(id));
		// Each crane gets its own queue; currInst starts empty.
		this.instQueue=new Queue<>();
	}

	/**
	 * The ports array may be null; otherwise this object is registered as message handler on every
	 * port.
	 */
	public Ddj(String id,PortComm[] ports){
		this(id);
		this.ports=ports;
		if(ports!=null){
			for(int i=0;i<ports.length;i++){
				ports[i].addMessageHandler(this);
			}
		}
	}

	@Override
	public void 接收任务(Instruction 新指令) {
		if(ignoreInvalid(新指令))return;
		// outward is only evaluated for non-inbound instructions, so the two flags are never both
		// true.
		boolean inward=analyzer.isInward(新指令),outward=!inward&&analyzer.isOutward(新指令);
		TransDevice Ssj;
		// Passes the instruction to the conveyor when it is not inbound, starts at the conveyor's
		// pre-address, and either leaves the warehouse or targets another crane.
		if(!inward&&(Ssj=analyzer.getSsjFrom(新指令))!=null&&新指令.getFrom().equals(Ssj.preAddr)&&(outward||analyzer.getDdjTo(新指令)!=this)){
			// Refuses to hand back the instruction that conveyor just passed here, which would
			// otherwise bounce between the two devices.
			if(Ssj.lastPassedInstruction==新指令){
				debug("试图传回 "+Ssj+" 递交到本设备的指令 "+新指令);
			}else{
				Ssj.接收任务(新指令);
			}
			return;
		}
		recordLocation(新指令);
		//任务号与本设备当前任务号相同时，生成一个新任务号
		if(jobNo==新指令.getJobNo()){
			新指令.setJobNo(instLsnr.generateNextJobNo());
		}
		synchronized(this){
			//处理任务的顺序情况
			Instruction 当前指令 = getCurrentInst();
			if(当前指令!=null){
				// With the crane holding no job (jobNo 0) and a non-outbound instruction, the new
				// one preempts: the old current instruction is put back at the head of the queue.
				if (jobNo==0&&!outward) {
					instQueue.insertBeforeFirst(当前指令);
					if(debug>1)debug("收到指令 "+新指令+"，并将其作为当前指令（之前为 "+当前指令+"）");
					currInst=新指令;
				} else {
					// If the instruction is the one last used for pickup preparation, that
					// preparation state is reset and its priority set to 0 before queuing.
					if(最近执行的取货准备任务==新指令) {
						最近取货准备完成时间=0;
						最近执行的取货准备任务=null;
						新指令.priority=0;
					}
					instQueue.put(新指令);
					if(debug>1)debug("收到指令 "+新指令+"。队列中指令个数="+instQueue.size());
				}
			}else{
				currInst=新指令;
				if(debug>1)debug("收到指令 "+新指令);
			}
		}
		if(新指令.getTo()!=null){
			DeviceFacade x=找到对接输送设备(新指令.getTo());
			if(x!=null&&!x.检测是否闲置(新指令)) {//去向对接设备不闲置时，登记为待执行的入库任务
				putReadyToExecuteStoreJob(新指令);
			}
		}
		// The goto address is rewritten to the docking conveyor's ID when one is found; any
		// exception is logged and the address is left unchanged.
		String gotoAddr=新指令.getGotoDevice();
		if (gotoAddr != null) {
			try {
				DeviceFacade 对接设备 = 找到对接输送设备(new StockCell(gotoAddr));
				if(对接设备!=null)
					新指令.setGotoDevice(对接设备.getID());
			} catch (Exception e) {
				error(e, 新指令+"");
			}
		}
	}

	@Override
	public void checkState() {
		Stacker d=device;
		// Example: a heartbeat last seen 31 s ago emits 通讯断开 once and sets linked false; the next
		// fresh heartbeat emits 通讯恢复.
		if(最近接收心跳时间>0){
			if(System.currentTimeMillis()-最近接收心跳时间>=30000){
				if(linked==null||linked){
					String msg="通讯断开";
					if(debug>1)debug(msg);
					dso.emitError(getID(),msg);
					linked=false;
					d.setErrorMsg(msg);
				}
			}else if(linked==Boolean.FALSE){
				dso.emitError(getID(),"通讯恢复");
				// Compares by reference, so the error message is cleared only when it is the
				// string stored above.
				if("通讯断开"==d.getErrorMsg())
					d.setErrorMsg(null);
				linked=true;
			}
			else if(linked==null){
				linked=true;
			}
		}
		if(!d.isOnline() || d.getStatus()>=状态_急停){//全部需要人工介入的情况
			if (未自动执行原因 != null) 未自动执行原因=null;
			return;
		}
		Instruction curr=currInst;
		short status=d.getStatus();
		String errorMsg=d.getErrorMsg();
		// An error blocks dispatch while the crane carries goods; when empty, only errors accepted
		// by 可下发任务的报警 let the check continue.
		if (errorMsg != null) {
			if (errorMsg != null && !d.isEmpty()) {
				if(!isCanceled(curr))未自动执行原因="有报警";
				return;
			} else if(!可下发任务的报警(errorMsg)) {
				if(!isCanceled(curr))未自动执行原因="有禁止下发任务的报警";
				return;
			}
		}
		// Fork position 132 is home; while the forks are out, the conveyor involved is told the
		// transfer is in progress (true).
		if(status!=状态_待机&&status!=状态_取货完成) {
			//货叉位置132为货叉原位
			if(d.getForkPos()!=132){
				if(status==状态_放货中){
					TransDevice x=当前放货任务的卸货设备;
					if(x!=null)x.堆垛机往本设备卸货(this,true);
				}else if(status==状态_取货中){
					TransDevice x=当前取货任务的取货设备;
					if(x!=null)x.堆垛机从本设备取货(this,true);
				}
			}else if(status==状态_放货中){
				TransDevice x=当前取货任务的取货设备;
				if(x!=null&&x.堆垛机从本设备取货(this,false)){
					当前取货任务的取货设备=null;
				}
			}
			if(targetToOffload!=null)尝试卸货();
			if(!isCanceled(curr)) 未自动执行原因 = "不处于待机状态";
			return;
		}
		if(targetToOffload!=null) {
			尝试卸货();
			if(!isCanceled(curr)) 未自动执行原因 = "等待处理卸货请求";
			return;
		}
		// A negative interval, from the clock moving back, does not block sending.
		long 间隔时间 = System.currentTimeMillis() - 最近发送任务电报时间;
		if (间隔时间 < 6000 && 间隔时间 >= 0) {
			if(!isCanceled(curr)) 未自动执行原因 = "离最近一次发送电报间隔太短";
			return;
		}
		间隔时间 = System.currentTimeMillis() - 最近转入待机时间;
		if (间隔时间 < 200 && 间隔时间 >= 0) return;
		// In standby with forks home, an empty crane means the unload finished and a loaded crane
		// means the pickup finished, so the matching conveyor is told (false) and cleared.
		if(d.getForkPos()==132) {
			if(d.isEmpty()){
				TransDevice x=当前放货任务的卸货设备;
				if(x!=null){
					x.堆垛机往本设备卸货(this,false);
					当前放货任务的卸货设备=null;
					if(debug>3)debug("待机货叉原位时，通知"+x+"本机完成卸货");
				}
			}else{
				TransDevice x=当前取货任务的取货设备;
				if(x!=null){
					x.堆垛机从本设备取货(this,false);
					当前取货任务的取货设备=null;
				}
			}
		}
		if(!检测是否闲置(null)) {
			if(最近下发给PLC的电报!=null){
				未自动执行原因="最近发送电报未被执行";
			}else if(!isCanceled(curr)){
				if(Instruction.FULL_IN.equals(curr.getStatus())){//"满入"指令
					if(debug>1)debug("未闲置情况下尝试自动处理满入指令：更换库位");
					changeDestination(curr, null);
				}else if(status!=状态_取货完成)
					未自动执行原因 = "设备不处于闲置状态";
			}
			return;
		}
		boolean 下发执行任务请求=false;
		synchronized (this) {
			int 本堆垛机当前任务号=jobNo;
			String tph=palletNo;
			if(!isCanceled(curr)){
				Instruction curr2=getCurrentInst();
				// The current instruction changed since it was read, so nothing is done this tick.
				if(curr2!=curr){
				}else if(!d.isEmpty()){
					//堆垛机原本带货，但却来到此指令
					if(本堆垛机当前任务号!=curr.getJobNo()){
						if(本堆垛机当前任务号!=0) {
							set未自动执行任务原因("有货时任务号不同，等待人工处理");
							return;
						}
						else if(tph==null||tph.equals(curr.getCarrier())||tph.length()==10) {
							if (tph == null && 安装有托盘扫码器 && 入库托盘来自设备 != null) {
								set未自动执行任务原因(" 未扫描到托盘号");
								return;
							}
						}else{
							// The crane carries a pallet whose number matches another instruction,
							// so that instruction is fetched and made current, with the old one
							// queued first.
							Instruction found=analyzer.findInstructionByPalletNo(tph);
							if(found!=null){
								if(fetchInstruction(found.getJobNo())!=null)
									synchronized (this) {
										instQueue.insertBeforeFirst(curr);
										currInst=found;
									}
								else
									set未自动执行任务原因("在"+found.getCarrierLoc()+" 上存在同托盘号任务");
							}else
								set未自动执行任务原因("等待查找组盘任务");
							return;
						}
					}
					if(curr.step<1){
						set未自动执行任务原因("之前未执行取货操作，等待人工处理");
						return;
					}
					// An empty-pallet job with a scanned barcode means a real pallet was picked,
					// so it is returned to where it came from.
					if (curr.emptySalvers > 0&&palletNo != null) {
						d.setWarningMsg("空托入库确扫描到条码,托盘来自设备" + 入库托盘来自设备);
						将托盘放回取货位置(palletNo, 入库托盘来自设备);
						return;
					}
					if(Instruction.FULL_IN.equals(curr.getStatus())){//"满入"指令，更换库位
						if(debug>1)debug("闲置情况下尝试自动处理满入指令：更换库位");
						set未自动执行任务原因(null);
						changeDestination(curr, null);
						下发执行任务请求=true;
					}else {
						if (debug > 1) debug("checkState方法尝试执行放货任务，对应指令为 " + curr);
						set未自动执行任务原因(null);
						下发执行任务请求 = 尝试执行任务(curr, true);
					}
				} else if(curr.getJobNo() != 本堆垛机当前任务号) {
					// A new job starts only if step is at most 1; a transfer reversing the last
					// finished transfer waits until the crane has been in standby for one minute.
					if(curr.step<=1){
						if(analyzer.isTransfer(curr)
								&&analyzer.isTransfer(lastFinishedInstruction)
								&&curr.getFrom().equals(lastFinishedInstruction.getTo())
								&&curr.getTo().equals(lastFinishedInstruction.getFrom())
								&&间隔时间<1*60*1000){
							未自动执行原因="转回指令需待机1分钟后执行";
						}else
							下发执行任务请求 = 尝试执行任务(curr, true);
					}else
						set未自动执行任务原因("已尝试执行放货操作，等待人工确认是否需要再次取货");
				} else if (curr.step > 2) {
					if(debug>1)debug("checkState方法调用转待机处理程序。对应指令为 "+curr+", step="+curr.step);
					执行任务转待机处理(false);
					if(curr!=currInst) return;
				} else if(最近状态改变时间>最近发送任务电报时间){
					set未自动执行任务原因("取货前任务号已经相同，等待人工处理");
				}else{
					if(curr.priority>=-1&&d.getWarningMsg()!=null){
						未自动执行原因="未清警";
						return;
					}
					if(debug> 0)debug("自动再次执行取货操作，对应指令为 "+curr);
					set未自动执行任务原因(null);
					下发执行任务请求 = 尝试执行任务(curr, true);
				}
			}else {
				if (!d.isEmpty() && 本堆垛机当前任务号 == 0 && 安装有托盘扫码器 && 入库托盘来自设备 != null) {
					set未自动执行任务原因(tph != null ? "等待查找组盘任务" : " 未扫描到托盘号");
					return;
				}
				if (d.isEmpty() && d.getWarningMsg() != null) d.setWarningMsg(null);
			}
		}
		// An empty crane with no dispatch tries pickup preparation for waiting store jobs unless
		// inbound work is paused (pause bit value 1).
		if(!下发执行任务请求&&d.isEmpty()){
			if(d.getWarningMsg()!=null) {
				未自动执行原因="未清警";
				return;
			}
			if(hasReadyToExecuteStoreJob()&&(pause&1)==0) {
				if(debug>6)debug("检测时钟尝试下发入库取货准备请求");
				尝试执行取货准备();
			}
		}else if(下发执行任务请求&&未自动执行原因!=null)未自动执行原因=null;
		else if(未自动执行原因!=null&&isCanceled(curr))未自动执行原因="没有任务";
	}

}
