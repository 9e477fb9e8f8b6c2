/*
 * Drives one stacker crane, over serial ports or an OPC item group. It accepts Instructions,
 * queues them, turns them into command telegrams, and moves each instruction forward as status
 * reports come back. Incoming data enters through handleMessage (serial) or dataChanged (OPC);
 * both update the wrapped Stacker and then call 无报警下的关键信号处理, which dispatches pick-complete,
 * drop-complete, standby and early hand-over handling. The periodic checkState, helped by 尝试执行任务,
 * decides whether the current instruction, a queued one or a pickup-preparation move may be sent.
 * currInst, instQueue, jobNo, the last pick and drop cells and devices, lastSentCommandBytes and
 * several timestamps are shared by both paths, and many methods synchronize on this. An
 * Instruction's step field records progress: 1 after a preparation move, 2 after the pick command,
 * 3 after the drop command, 5 while offloading, 6 after drop-end confirmation, and 7 once finished
 * locally.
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
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import java.util.Enumeration;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import java.util.Hashtable;
import com.solrinix.comm.InvalidMessageException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 表示一台堆垛机，带有一个货叉，可升降，可上下料的设备
 *
 * 堆垛机包装类。
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	/**
	 * Answers whether a cell is empty during double-deep checks. Every call site is reached only
	 * after 获取浅货位地址 has returned a cell different from its argument, so this must be set wherever
	 * 深浅货位排号对应关系 maps a row; no call checks it for null.
	 */
	CellStatusChecker 库位状态检测接口;
	/** 第0位：暂停发送入库任务取货准备电报 */
	// 设备暂停
	private volatile byte pause=0;// 标记暂停状态：位1为暂停入库，位2为暂停出库
	/** 要求堆垛机卸货的目标设备 */
	private volatile DeviceFacade targetToOffload;
	/**
	 * A mode byte of 51 (0x33) is the only value that handleMessage and dataChanged treat as
	 * online; the mode is stored shifted into the high byte, so online mode reads back as 0x3300.
	 */
	static final short 工作模式_联机 = 0x33;
	/**
	 * These codes are 48 to 56 in decimal, and the rest of the class compares status against the
	 * decimal literals: 48 standby, 49 picking, 50 pick complete, 51 dropping, 52 offload
	 * requested, 53 drop complete, 54 pickup preparation, 55 recall, 56 emergency stop. checkState
	 * schedules work only while status is below 56.
	 */
	static final short 状态_待机 = 0x30,//堆垛机处于待机状态
		状态_取货中=0x31,状态_取货完成=0x32,
		状态_放货中=0x33,状态_申请卸货=0x34,状态_放货完成=0x35,状态_取货准备=0x36,
		状态_召回=0x37,
		状态_急停=0x38;
	/**
	 * The raw error byte minus 48 indexes ERROR. 0x31 (49) gives index 1 货物超限, 0x35 (53) gives
	 * index 5 满入, and 0x36 (54) gives index 6 空出; handleMessage and dataChanged branch on the
	 * decimal values 49, 53 and 54.
	 */
	private static final short 报警_超限 = 0x31,报警_满入=0x35,报警_空出=0x36;
	/**
	 * 0x40 is 64, and 64 − 48 = 16 indexes 浅库位有货. The handlers pass it to 设备上报满入 with false, to
	 * tell it apart from a genuine full-in (53).
	 */
	private static final short 报警_浅货位有货=0x40;
	/**
	 * Command codes written into byte 2 of a telegram, or as 任务类型 (minus 48) over OPC. The methods
	 * pass the decimal values: 49 pick, 50 drop, 51 offload or pick request, 53 clear warning, 54
	 * preparation move, 55 recall, 56 stop, 59 drop-end confirmation, 60 fire detection.
	 */
	private static final byte 
		COMMAND_STORE = 0x32,COMMAND_RETRIEVE = 0x31,
		COMMAND_OFFLOAD = 0x33,
		COMMAND_CLEAR_WARNING = 0x35,COMMAND_MOVE = 0x36,COMMAND_RESET = 0x37,
		COMMAND_STOP = 0x38,COMMAND_DROP_END=0x3b,COMMAND_FIRE_START=0x3c;
	/**
	 * Template telegram, cloned for every send. When it is null, every command goes through
	 * writeMessageWithOpc instead. A byte 1 equal to 50 selects the layout that carries a drop
	 * address at offset 10 and a pick address at offset 7; any other value carries one address at
	 * offset 7.
	 */
	static byte[] COMMAND_BYTES;
	/** 错误代码 */
	private static final String[] ERROR;
	/**
	 * 发送电报 sends each telegram to every port in this array. The two-argument constructor registers
	 * this object as the message handler on each port.
	 */
	private PortComm ports[];
	/**
	 * Positions of the command byte and the job number in a telegram; the send methods write these
	 * positions as the literals 2 and 3.
	 */
	private final int COMMAND_ID_INDEX=2,COMMAND_JOB_NO_INDEX=COMMAND_ID_INDEX+1;
	// 最近执行任务的取货地址: Volatile because it is read by the full-in handler as the source of the relocation move.
	// 最近执行任务的放货地址: 最近执行的放货目的地
	// 最近执行任务的取货地址: 用于定位错误
	// 最近执行任务的放货地址: 用于定位错误
	private volatile StockCell 最近执行任务的取货地址,最近执行任务的放货地址;
	/**
	 * Conveyors docked at the pick and drop cell of the running command. They are set when a
	 * command goes out and told the stacker is working on them (true) while the fork is extended.
	 * They are told it has finished (false) once the fork is home, and then cleared to null.
	 */
	private volatile TransDevice 当前取货任务的取货设备,当前放货任务的卸货设备;
	// motorX: X 轴行走电机
	// motorY: Y 轴电机
	// motorZ: Z 轴货叉电机
	private Motor motorX,motorY,motorZ;
	int cntServeLines = 1;//服务于的巷道数量
	// 承接出库托盘设备: 承接出库托盘的设备
	// 入库托盘来自设备: 入库托盘来自的设备
	// 承接出库托盘设备: 承接放货任务的放货目的设备
	// 入库托盘来自设备: 用于记录取货设备，这样取货时才可以将任务转交给相应的设备
	private volatile TransDevice 承接出库托盘设备,入库托盘来自设备;
	/**
	 * handleMessage removes lastSentCommandBytes from this resender whenever a status telegram
	 * arrives, so that a command the device has answered is not sent again.
	 */
	private ResendThread resendSupport;
	/** 最近一次发送的命令字节，状态或模式变化时清空 */
	private volatile byte[] lastSentCommandBytes;//最后下发的指令字节数组
	// 取货完成后需将托盘放回取出库位的指令
	// 自动回退的出库指令
	private volatile Instruction autoBackRetrievalInstruction;//自动倒库指令
	/**
	 * Set true when 尝试卸货 successfully sends an offload command; set false by 设备上报转入待机 when the
	 * device reports standby.
	 */
	volatile boolean beOffloading;
	/**
	 * Device the pallet is being offloaded onto. Set when an offload command is accepted in 尝试卸货;
	 * cleared whenever an offload request cannot be sent.
	 */
	volatile DeviceFacade offloadingTarget;
	/** 就快要执行的入库任务列表 ，即任务已经下发，但堆垛机还未上报执行新任务。 */
	// 可下发的放货作业
	private final List<Instruction> 就快要执行的入库任务=new ArrayList<Instruction>();
	/**
	 * Updated only when command 49, 50 or 51 is sent. checkState sends nothing within 6 s of it,
	 * 定期请求管理系统处理数据 waits 5 s, and 送回之前出库托盘 refuses within 6 s.
	 */
	private volatile long 最近发送任务电报时间;	//向设备发出任务，存入或取出
	/**
	 * Three states: null before any report, TRUE after a valid telegram, FALSE after a disconnect.
	 * Because both null and TRUE count as "not yet reported down", the first disconnect is
	 * announced even if no telegram ever arrived.
	 */
	private volatile Boolean linked;
	/** 是否允许缩叉到换速点时就把出库任务传递给承接设备 */
	boolean 允许缩叉到换速点时就传递出库任务=false;
	/** 缩叉到换速点时提前传递到输送设备的任务号 */
	// -1 means no job has been passed ahead.
	private volatile int 提前传递到输送设备的任务号=-1; // 最近一次提前传递给输送设备的任务号
	/**
	 * 是否为双伸货叉堆垛机
	 */
	boolean 双伸货叉=false;
	/** 提前传递后待回库的拣选出库指令 */
	final List<Instruction> 待回库指令=new ArrayList<>(); // 拣选出库指令放货完成后记录在此
	/**
	 * When false, 定期请求管理系统处理数据 still handles a scanned pallet on the fork but then returns without
	 * asking the server for a new instruction.
	 */
	boolean 自动从管理系统下载任务;
	/**
	 * Read by 设备上报满入, 设备上报空出 and 执行任务转待机处理 to decide whether to call 反馈作业指令放货动作完成.
	 */
	boolean 反馈放货完成状态; // 为true时，放货完成后反馈指令状态
	/** 上一次上报的报警信息。重复的不再上报 */
	private volatile String lastErrMsg;
	/** 最近转入待机的时间 */
	volatile long 最近转入待机时间;
	/**
	 * 以深货位排号为key，以对应的浅货位排号为val
	 */
	Map<String, String> 深浅货位排号对应关系;
	/** 最近接收到设备心跳的时间 */
	private volatile long 最近接收心跳时间;
	/**
	 * 入库转出库的库位，其中键为库位编号前缀，值为转为整盘出库后的出口
	 */
	Map<String,String> 入库转出库的库位; // 键为库位编号前缀
	// 紧急卸货地址: 火情探测任务不能放回取货地址时使用的卸货地址
	StockCell 灭火水箱库位,紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;

	/**
	 * Filled by setLinkedDevices from each linked device's preAddr and preAddr2. 找到对接输送设备 looks up
	 * cells here, so before setLinkedDevices runs every lookup returns null, and every cell is
	 * treated as a storage cell without a conveyor.
	 */
	private Map<StockCell, TransDevice> 库位号设备号映射;

	/**
	 * Zero means no automatic empty-pallet inbound. When a scanned pallet has no inbound
	 * instruction, 查找组盘任务 asks the server for an empty-pallet instruction for this many pallets
	 * only when the value is above 0.
	 */
	private int 单次自动入空盘个数;
	/** 最近一次执行的取货准备任务 */
	// 最近执行的取货准备指令
	private Instruction 最近执行的取货准备任务;
	/** 最近取货准备完成的时间 */
	private long 最近取货准备完成时间;
	/** 最近状态改变的时间 */
	private long 最近状态改变时间=0L;
	/**
	 * When true, 确定执行任务 measures the column and layer distance to the pick cell. It sends a
	 * preparation move (54) instead of the pick when either distance exceeds 2.
	 */
	boolean 取货前发取货准备;
	/**
	 * These warning texts, each with its leading space, are also written inline as identical
	 * literals in 查找组盘任务 and 定期请求管理系统处理数据.
	 */
	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务";
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";

	/**
	 * Optional list of entrance ids, as returned by get出入库口. When set, 从任务队列中取一条可执行的指令 uses it at
	 * equal priority to rotate round-robin between entrances, starting after the entrance of the
	 * last finished instruction.
	 */
	List<String> 执行任务顺序 = null;
	/**
	 * When above 0, clearWarning takes the simulated-device path: it resets local state and sends
	 * no telegram.
	 */
	private int testStep;

    static {
        // 报警代码对应的报警文字，下标即报警代码
        String[] ss = new String[41];
        // Index 0 is left null and corresponds to error byte 48; indexes 1 to 40 correspond to
        // error bytes 49 to 88.
        ss[1] = "货物超限";
        ss[2] = "未停准";
        ss[3] = "与输送通讯故障";
        ss[4] = "传送地址错";
        ss[5] = "满入";
        ss[6] = "空出";
        ss[7] = "行走变频报警";
        ss[8] = "升降变频报警";
        ss[9] = "货叉变频报警";
        ss[10] = "行走超时";
        ss[11] = "升降超时";
        ss[12] = "货叉超时";
        ss[13] = "水平测距出错";
        ss[14] = "垂直测距出错";
        ss[15] = "放货异常";
        ss[16] = "浅库位有货";
        ss[17] = "检测到烟雾";
        ss[18] = "货叉数据出错";
        ss[19] = "货叉左超限";
        ss[20] = "货叉右超限";
        ss[21] = "货叉伸缩过头";
        ss[22] = "低位上升过头";
        ss[23] = "高位下降过头";
        ss[24] = "松绳保护触发";
        ss[25] = "急停触发";
        ss[26] = "安全门打开";
        ss[27] = "左侧温度过高";
        ss[28] = "右侧温度过高";
        ss[29] = "执行烟感探测";
        ss[30] = "完成确认超时";
        ss[31] = "对接信号故障";
        ss[32] = "对接安全故障";
        ss[33] = "行走超速";
        ss[34] = "升降超速";
        ss[35] = "减速开关异常";
        ss[36] = "防撞开关被触碰";
        ss[37] = "防撞激光被遮挡";
        ss[38] = "高物禁入低货位";
        ss[39] = "自动任务超时";
        ss[40] = "未知";
        ERROR = ss;
    }

	/**
	 * Wraps a new Stacker and creates an empty instruction queue. ports stays null, which only
	 * suits the OPC path, where COMMAND_BYTES is null and 发送电报 is never reached.
	 */
	public Ddj(String id) {
		super(new Stacker(id));
		instQueue = new Queue<Instruction>();		
	}
	/**
	 * Registers this object as message handler on each port so that handleMessage receives its
	 * telegrams; a null array registers nothing.
	 */
	public Ddj(String id,PortComm ports[]) {
		this(id);
		this.ports = ports; 
		if(ports!=null)
		for (int i = 0; i < ports.length; i++) {
			ports[i].addMessageHandler(this);
		}		
	}
	
	@Override
	public void 接收任务(Instruction inst) {
		if (ignoreInvalid( inst))
			return;
		InstAnalyzer ana = analyzer;
		boolean isInstIn=ana.isInward(inst);
		boolean isFromSsjHandler = false;
		// Only non-inward instructions can be handed on to a conveyor instead of being queued
		// here.
		if(!isInstIn){
			isFromSsjHandler =ana.isOutward(inst); 
			if ((isFromSsjHandler ||  ana.getDdjFrom( inst)!=ana.getDdjTo( inst))){ //出库任务，或者起止堆垛机不同的任务
				
				// An outward instruction, or one whose destination stacker is another, goes to the
				// conveyor from analyzer.getSsjFrom when its from cell is that conveyor's preAddr.
				// The method then returns, so this stacker neither queues it nor records its
				// location.
				TransDevice clsSsjFrom = ana.getSsjFrom(inst);
				if(clsSsjFrom!=null && inst.getFrom().equals(clsSsjFrom.preAddr))
				if( isFromSsjHandler || ana.getDdjTo( inst)!=this){
					clsSsjFrom.接收任务(inst);
					return;
				}
			}
		}		
		recordLocation(inst);
		// If the device is still reporting the same job number, for example 15 for a finished task
		// while a new instruction also carries 15, the new one is renumbered. Otherwise 设备上报新任务号
		// and checkState could mistake the old report for the new instruction.
		if( jobNo==inst.getJobNo()){
			//与当前任务号相同时，重新生成任务号
			inst.setJobNo(instLsnr.generateNextJobNo());
		}
			// currInst and instQueue are read by checkState, the telegram handlers and the
			// execution methods under this same lock, so the queue-or-make-current choice has to
			// be atomic.
			synchronized (this) {
				if (getCurrentInst() != null) {													
					// With the device at pick-complete (50) and no job reported, the newcomer gets
					// priority 0. 从任务队列中取一条可执行的指令 stops scanning at the first executable
					// instruction whose priority is 0 or less, so this one is chosen as soon as
					// its checks pass.
					if(jobNo==0 && !isFromSsjHandler && device.getStatus()==状态_取货完成){
						inst.priority=0;
					}
					
					// When this instruction was the target of the last preparation move, the
					// record is cleared and its priority set to 0. Clearing it also removes the
					// 5-second wait that 尝试执行任务 applies to other instructions while a prepared
					// pallet arrives.
					if(最近执行的取货准备任务==inst){
						最近取货准备完成时间=0;
						最近执行的取货准备任务=null;
						inst.priority=0;						
					}					
					instQueue.put(inst);
					if (debug > 5)
						debug("收到指令 " + inst + "。队列中指令个数=" + instQueue.size());
				} else {
					if (debug > 5)
						debug("收到指令 " + inst);
					// With no current instruction the newcomer becomes current directly, and the
					// next checkState tick tries to execute it.
					currInst = inst;
				}
			}
			
			// When the destination cell docks at a conveyor that is not idle, the instruction
			// joins 就快要执行的入库任务. That list drives 尝试执行取货准备 from checkState while the fork is empty.
			if(inst.getTo()!=null){
					DeviceFacade clsSsj=找到对接输送设备(inst.getTo());
					if(clsSsj!=null && !clsSsj.检测是否闲置(inst)){
						putReadyToExecuteStoreJob(inst);
					}
			}
			// A gotoDevice value naming a cell is replaced by the id of the conveyor docked there.
			// Any exception, for example from building the StockCell, is logged, and the value is
			// kept unchanged.
			String gotoDevID=inst.getGotoDevice();
			if(gotoDevID!=null){
				try {
					DeviceFacade clsSsj=找到对接输送设备(new StockCell(gotoDevID));
					if(clsSsj!=null){
						inst.setGotoDevice(clsSsj.getID());
					}
				} catch (Exception e) {
					error(e,inst.toString());
				}
			}
	}

	
	@Override
	public void checkState() {
		Stacker stacker = device;	
		// Heartbeat supervision only starts once dataChanged has received a Heartbeat item.
		// Example: last heartbeat at t, tick at t + 30 000 ms gives a difference ≥ 30 s, so the
		// link is reported down once (linked turns false); the next fresh heartbeat reports
		// recovery once.
		if (最近接收心跳时间>0) {
			if (System.currentTimeMillis()-最近接收心跳时间 >= 30l*1000)
			{
				if (linked == null || linked==true) {
					String errMsg = "通讯断开";
					if( debug>1)					
						debug(errMsg);
					
					dso.emitError(getID(), errMsg);
					linked = false;
					stacker.setErrorMsg(errMsg);
				}
			} else if (linked==Boolean.FALSE) {
				dso.emitError(getID(), "通讯恢复");
				// Only the disconnect text set above is cleared on recovery; any other error
				// message stays in place.
				if("通讯断开"==stacker.getErrorMsg()){
					stacker.setErrorMsg(null);
				}
				linked = true;
			}
		}		
		// At emergency stop (56) or above, or when offline, no scheduling happens, and only the
		// stale 未自动执行原因 is cleared at the end.
		if(stacker.isOnline() && stacker.getStatus() < 状态_急停){
				 
			Instruction currInst = this.currInst;
			short status = stacker.getStatus();
			String warning = stacker.getErrorMsg();
			if (warning!=null){			
				// A 满入 alarm continues only when the fork is loaded, the device is in standby, and
				// the current instruction is an unfinished transfer with equal from and to whose
				// job number the device reports. In that case it gets a fresh job number; every
				// other case returns here.
				if (warning.endsWith("满入")){
					if (stacker.isEmpty() || status != 状态_待机 ||isCanceled(currInst)
							||(currInst.getJobNo()!=jobNo)
							|| !analyzer.isTransfer(currInst)
							|| !currInst.getFrom().equals(currInst.getTo()))
						return;
					
					int sn = instLsnr.generateNextJobNo();					
					currInst.setJobNo(sn);
				}

				// Any alarm with a loaded fork stops here, including the 满入 case just renumbered.
				// With an empty fork, only alarms accepted by 可下发任务的报警 let scheduling go on.
				if(warning!=null && !stacker.isEmpty()){
					if( !isCanceled(currInst))	
						未自动执行原因="有报警";
					return;
				}
				if (!可下发任务的报警(warning)){			
					if( !isCanceled(currInst))	
						未自动执行原因="有禁止下发任务的报警";
					return;
				}
			}
					
			// While working, with the fork extended (not at 132), the conveyor being dropped onto
			// or picked from is told each tick that the stacker is on it. When a drop is under way
			// and the fork is home, the pick source is released instead.
			if (status != 状态_待机 && status != 状态_取货完成) {
				if(stacker.getForkPos()!=132){
					if(status == 状态_放货中){
						TransDevice setter = 当前放货任务的卸货设备;
						if(setter!=null)
							setter.堆垛机往本设备卸货(this, true);
					}else if(status == 状态_取货中){
						TransDevice setter = 当前取货任务的取货设备;
						if(setter!=null)
							setter.堆垛机从本设备取货(this, true);
					}
				}else if(status == 状态_放货中){
					TransDevice setter = 当前取货任务的取货设备;
					if(setter!=null && setter.堆垛机从本设备取货(this, false)){
						当前取货任务的取货设备=null;
					}
				}
				// An outstanding offload request is retried on every tick, even while the stacker
				// is still working.
				if(targetToOffload!=null){
					尝试卸货();
				}
				if( !isCanceled(currInst) )
					未自动执行原因="不处于待机状态";

				return;
			}

			// In standby or pick-complete, an outstanding offload request comes before any other
			// command.
			if(targetToOffload!=null){
				尝试卸货();
				if( !isCanceled(currInst))						
					未自动执行原因="等待处理卸货请求";
				return;
			}


			long dutyperiod=System.currentTimeMillis()-最近发送任务电报时间;
			// Both bounds are checked, so a send time in the future (clock set back) does not
			// block forever. Example: telegram sent at 10 000 ms, tick at 14 000 ms gives 4 000 <
			// 6 000, so the tick waits.
			if(dutyperiod<6000 && dutyperiod>=0){//距最近一次发送任务电报不足6秒
				if( !isCanceled(currInst))
					未自动执行原因="离最近一次发送电报间隔太短";
				return;
			}
			// 最近转入待机时间 is stamped when the status goes from 51 or 53 to standby; the 200 ms settle
			// avoids acting on a standby whose other signals may not yet be updated.
			dutyperiod=System.currentTimeMillis()-最近转入待机时间;
			if (dutyperiod<200 && dutyperiod>=0) {
				//刚转入待机不足200毫秒
				return;
			}
			// With the fork home, whichever docked conveyor is still flagged gets its release: the
			// drop target when the fork is empty, the pick source when it is loaded. After that
			// the reference is cleared.
			if (stacker.getForkPos()==132){
				if(stacker.isEmpty()){
					TransDevice setter = 当前放货任务的卸货设备;
					if(setter!=null){
						setter.堆垛机往本设备卸货(this,false);
						当前放货任务的卸货设备=null;
						if(debug>3)
							debug("待机货叉原位时，通知"+setter+"本机完成卸货");
					}
				}else{
					TransDevice setter = 当前取货任务的取货设备;
					if(setter!=null){
						setter.堆垛机从本设备取货(this,false);
						当前取货任务的取货设备=null;
					}
				}
			}
				
			boolean hasExecuted=false;
			synchronized (this) {							
				// When the stacker is not idle, the reason records why: an unanswered telegram, a
				// 满入 instruction waiting for a person, or simply a busy device. Pick-complete (50)
				// can also fail the idle check without recording a reason.
				if(!检测是否闲置(null)){
					if(lastSentCommandBytes!=null){
						未自动执行原因="最近发送电报未被执行";
					}else{
						if( !isCanceled(currInst)){
							if (Instruction.FULL_IN.equals(currInst.getStatus())) {												
								未自动执行原因 = "等待人工处理满入指令";
							} else if (status != 状态_取货完成) {
								未自动执行原因 = "设备不处于闲置状态";
							}
						}
					}
					return;
				}
				
				// A local copy of the reported job number, so all comparisons below use one value
				// even if a telegram updates the field meanwhile.
				int jobNo=this.jobNo;							
				if( !isCanceled(currInst)){
					if (getCurrentInst() == currInst) {
						// Loaded fork: a drop is attempted only when the device reports this
						// instruction's number (or 0), the pick was sent (step ≥ 2), and no
						// warning is pending. 尝试执行任务 sees a loaded fork and sends the drop.
						if (!stacker.isEmpty()){
							if (jobNo!=currInst.getJobNo() && jobNo!=0){
								未自动执行原因="有货时任务号不同，等待人工处理";
								return;
							}
							if(currInst.step<2 ){
								未自动执行原因="之前未执行取货操作，等待人工处理";
								return;
							}
							if(stacker.getWarningMsg()!=null ){												
								if( !isCanceled(currInst))
									未自动执行原因="未清警";
								return;
							}
							if (debug > 4) {
								debug("checkState方法尝试执行放货任务，对应指令为 " + currInst);
							}
							hasExecuted=尝试执行任务(currInst,true);				
						}else if (currInst.getJobNo()!=jobNo) {
							if(currInst.step<=2){
								if (currInst.priority>=-1 && stacker.getWarningMsg()!=null) {
									if( !isCanceled(currInst))														
										未自动执行原因="未清警";
									return;
								}
								hasExecuted = 尝试执行任务(currInst,true);
							}else{												
								未自动执行原因="已尝试执行放货操作，等待人工确认是否需要再次取货";
							}
						}else if(currInst.step>2){
							if(debug>2)
								debug("checkState方法调用转待机处理程序。对应指令为 " + currInst + ", step=" + currInst.step);
							执行任务转待机处理(false);
							if (currInst!=this.currInst) {
								return;
							}
						}
						else if( 最近状态改变时间>最近发送任务电报时间){
							未自动执行原因="取货前任务号已相同，等待人工处理";
						}else{
							if(currInst.priority>=-1 && stacker.getWarningMsg()!=null ){												
								if( !isCanceled(currInst))
									未自动执行原因="未清警";
								return;
							}
							dso.emitError(getID(), "自动再次执行取货操作，对应指令为 " + currInst);
							hasExecuted = 尝试执行任务(currInst,true);
						}
					}
				}else{
					未自动执行原因="无任务";
				}
			}
							
			if (!hasExecuted && stacker.isEmpty() ){								
				if ( stacker.getWarningMsg() != null){
					if( !isCanceled(currInst))
						未自动执行原因="未清警";
					return;
				}
				// Bit 0 of pause holds back inbound work, so preparation moves for upcoming store
				// jobs run only while that bit is clear.
				if (hasReadyToExecuteStoreJob() && (pause&1)!=1){
					if(debug>6)
						debug("检测时钟尝试下发入库取货准备请求");										
					尝试执行取货准备();
				}
			}else if(hasExecuted && 未自动执行原因!=null){
				未自动执行原因=null;
			}
			return;
		}
		if(未自动执行原因!=null){
			未自动执行原因=null;
		}

	}
	/**
	 * Asks the server (request 100/16) for the inbound instruction matching the scanned palletNo.
	 * A result with a destination is marked step 2 and put through JkManager; a result without one
	 * sets a warning. When nothing matches and 单次自动入空盘个数 > 0, a second request (100/23) asks for
	 * an empty-pallet inbound. Messages go to the source device's screen when it has one,
	 * otherwise out through dso, at most once per pallet number via lastPalletNo.
	 */
	private void 查找组盘任务(){
		ObjectFromServlet ofs;
		// Messages go to the screen of the device the inbound pallet came from; without one, this
		// stacker stands in.
		DeviceFacade target=入库托盘来自设备;
		if(target==null){
			target=this;
		}
		Stacker device=this.device;
		String id=device.getID();
		ofs=RemoteAccesser.commitRequest(100,16,
				new Object[]{id,palletNo,0,null,null});
		if(ofs.isSuccess()){
			try{
				Instruction ded=(Instruction)ofs.getReturnedValue();
				if(ded!=null){
					// The server found an instruction but assigned no destination cell.
					if(ded.getTo()==null){
						// Repeated polls for the same pallet raise the error once; lastPalletNo
						// remembers the last pallet reported.
						if(!java.util.Objects.equals(palletNo, Ddj.this.lastPalletNo)){
							if(target.screenID!=null){
								Screen.writeMessage(target.screenID,palletNo+"入库出错, 未分配可入空库位");
							}
							dso.emitError(id,"处理扫入的条码("+palletNo+")时出现错误： 未分配可入空库位");
							Ddj.this.lastPalletNo=palletNo;
						}
						device.setWarningMsg(" 未分配可入空库位");
						return;
					}
					ded.setProducer(id);
					// Step 2 means the pick is already done. checkState's loaded-fork path
					// requires step ≥ 2, so it goes straight on to the drop.
					ded.step=2;
					JkManager jkm=(JkManager)instLsnr;
					jkm.putInstruction(ded);
					if(target.screenID!=null){
						Screen.writeMessage(target.screenID,getInstructionInfo(ded));
					}
				}else{
					// With automatic empty-pallet inbound off, the missing instruction is only
					// reported.
					if(this.单次自动入空盘个数<=0){
						if(target.screenID!=null){
							Screen.writeMessage(target.screenID,"未找到托盘号 "+palletNo+" 对应的入库作业指令");
						}else if(!java.util.Objects.equals(palletNo, Ddj.this.lastPalletNo)){
							dso.emitError(id,"未找到托盘号 "+palletNo+" 对应的入库作业指令");
							Ddj.this.lastPalletNo=palletNo;
						}
						device.setWarningMsg(" 未找到组盘任务");
						return;
					}
					ofs=RemoteAccesser.commitRequest(100,23,
							new Object[]{this.单次自动入空盘个数,id,palletNo,0});
					// A failed empty-pallet request is not reported; the next poll tries again.
					if(!ofs.isSuccess()) return;
					ded=(Instruction)ofs.getReturnedValue();
					if(ded==null){
						if(screenID!=null){
							String msg=this+"上入空盘"+palletNo+",等待分配可入库位";
							Screen.writeMessage(screenID, msg);
						}else{
							this.device.setWarningMsg("等待分配可入库位");
						}
						return;
					}
					ded.setProducer(id);
					ded.setType("入库");
					ded.setRemark(ded.getProducer()+"入"+ded.emptySalvers+"个空盘");
					try{
						JkManager jkm=(JkManager)instLsnr;
						ded.step=2;
						jkm.putInstruction(ded);
					}catch(Exception e){
						// An exception without a message shows its toString and prints its stack
						// trace.
						String msg=e.getMessage()!=null?e.getMessage():e.toString();
						this.device.setWarningMsg(msg);
						if(screenID!=null){
							msg="处理 "+this+"上空盘入库指令出错,"+msg;
							Screen.writeMessage(screenID,msg);
						}
						if(e.getMessage()==null){
							e.printStackTrace();
						}
					}
				}
			}catch(Exception e){
				device.setWarningMsg(e.getMessage());
				if(target.screenID!=null){
					Screen.writeMessage(target.screenID,"入库扫码处理出错,"+e.getMessage());
				}else{
					String msg="处理托盘条码("+palletNo+")对应的指令时出现错误："+e.getMessage();
					if(!java.util.Objects.equals(palletNo, Ddj.this.lastPalletNo)){
						dso.emitError(id,msg);
						Ddj.this.lastPalletNo=palletNo;
					}
				}
			}
		}else{
			// On failure the returned value is the error text. It is reported again only when the
			// pallet number or the text differs from the last report.
			String errMsg=(String)ofs.getReturnedValue();
			device.setWarningMsg(errMsg);
			if(!java.util.Objects.equals(palletNo, Ddj.this.lastPalletNo)||!errMsg.equals(lastErrMsg)){
				lastErrMsg=errMsg;
				Ddj.this.lastPalletNo=palletNo;
				if(target.screenID!=null){
					Screen.writeMessage(target.screenID,"自动入库出错,"+errMsg);
				}else{
					dso.emitError(id,"处理扫入的条码("+palletNo+")时出错："+errMsg);
				}
				if(debug>1) debug("处理扫入的条码("+palletNo+")时出错："+errMsg);
			}
		}
	}
	/**
	 * 设定单次自动入空盘的个数
	 * @param qty 入空盘的个数,不能小于0;传入null表示不改变当前值,仅返回当前值
	 * @exception IllegalArgumentException 当qty!=null且qty<0时抛出异常
	 * @return 当前设定的单次自动入空盘的个数
	 */
	public int 设定自动入空盘的个数(Integer qty){
		if(qty!=null){
			if(qty<0) throw new IllegalArgumentException("数值不能小于0");
			this.单次自动入空盘个数=qty;
		}else{
			qty=this.单次自动入空盘个数;
		}
		return (int)qty;//0表示不自动入空盘
	}
	/**
	 * Periodic server poll. First, a loaded fork at pick-complete with a scanner, no reported job
	 * and no instruction triggers the pallet lookup. Then, if downloading is enabled and the
	 * stacker is empty and idle with nothing paused, it builds exclusion lists of instruction
	 * numbers and source cells already held locally, requests the next instruction (100/21), and
	 * puts it through JkManager.
	 */
	@Override
	public void 定期请求管理系统处理数据() {
		Stacker device=this.device;
		if(!device.isOnline()) return;
		if(device.getErrorMsg()!=null) return;
		short status=device.getStatus();
		// Emergency stop (56) and above.
		if(status>=56) return;
		boolean isNotEmpty=!device.isEmpty();
		if(targetToOffload!=null&&isNotEmpty) return;
		// A loaded fork at pick-complete (50) with no reported job and no instruction means a
		// pallet is on the fork without a task. It is looked up by scanned pallet number, once 5 s
		// have passed since the last task telegram and 200 ms since standby.
		if(isNotEmpty&&status==50&&安装有托盘扫码器&&jobNo==0
				&&isCanceled(currInst)) {
			if(System.currentTimeMillis()-最近发送任务电报时间>=5000
				&&System.currentTimeMillis()-最近转入待机时间>=200){
				if(palletNo!=null){
					查找组盘任务();
				}else{
					device.setWarningMsg(" 未扫描到托盘号");
				}
			}
		}
		if(!自动从管理系统下载任务) return;
		if(debug>7) debug("定期请求管理系统处理数据");
		//当且仅当空闲时才查找未完成的指令
		StringBuffer exclPgks=null,exclKwbhs=null;
		// Download only runs with an empty fork and either standby (48) or an offload in progress
		// (fork out in 51), and only while neither pause bit (value 3) is set.
		if((isNotEmpty||(status!=48&&!检测是否正在卸货中()))||(pause&3)!=0) return;//机器有货，或者没货有任务在做
		Instruction currentInst=getCurrentInst();
		List<String> exclPlts=null;
		// Numbers of the current and queued non-inward instructions are collected only for
		// positive numbers whose priority is not MAX_VALUE. Locally generated relocations carry
		// negative numbers, so they never appear. Source cells are collected as a comma-separated
		// list of single-quoted cell numbers.
		if(!isCanceled(currentInst)){
			exclPgks=new StringBuffer();
			Queue instQueue=this.instQueue;
			if(!analyzer.isInward(currentInst)&&currentInst.priority!=Integer.MAX_VALUE&&currentInst.getNo()>0){
				exclPgks.append(currentInst.getNo());
			}
			if(currentInst.getFrom()!=null){
				exclKwbhs=new StringBuffer();
				exclKwbhs.append('\'').append(currentInst.getFrom().getKwbh()).append('\'');
			}
			if(instQueue.size()>0){
				Enumeration queued=instQueue.elements();
				while(queued.hasMoreElements()){
					Instruction task=(Instruction)queued.nextElement();
					if(!analyzer.isInward(task)&&task.priority!=Integer.MAX_VALUE&&task.getNo()>0){
						if(exclPgks.length()>0) exclPgks.append(',');
						exclPgks.append(task.getNo());
					}
					if(task.getFrom()!=null){
						if(exclKwbhs==null) exclKwbhs=new StringBuffer();
						else exclKwbhs.append(',');
						exclKwbhs.append('\'').append(task.getFrom().getKwbh()).append('\'');
					}
				}
			}
			if(debug>7&&exclPgks.length()>0)
				debug("提取管理系统指令的条件.非这些指令号="+exclPgks);
		}
		// Canceled return-to-stock entries are pruned; the index is stepped back after each
		// removal so the next entry is not skipped. Each remaining entry contributes its to cell,
		// or its from cell when to is null.
		List<Instruction> pendingInsts=this.待回库指令;
		if(pendingInsts.size()>0){
			for(int i=0;i<pendingInsts.size();i++){
				Instruction task=pendingInsts.get(i);
				if(isCanceled(task)) pendingInsts.remove(i--);
				else{
					if(exclKwbhs==null) exclKwbhs=new StringBuffer();
					else exclKwbhs.append(',');
					exclKwbhs.append('\'').append((task.getTo()!=null?task.getTo():task.getFrom()).getKwbh()).append('\'');
				}
			}
		}
		// Arguments: device id, pallet list, instruction numbers, quoted cell list (null when
		// empty), and the current pause byte.
		ObjectFromServlet ofs=RemoteAccesser.commitRequest(100,21,
				new Object[]{getID(),exclPlts!=null&&exclPlts.size()>0?exclPlts.toArray():null,exclPgks!=null?exclPgks.toString():null,
					(exclKwbhs==null||exclKwbhs.length()==0)?null:exclKwbhs.toString(),pause});
		if(ofs.isSuccess()){
			Instruction ded=(Instruction)ofs.getReturnedValue();
			if(ded!=null){
				try{
					JkManager jkm=(JkManager)instLsnr;
					if(debug>5) debug("尝试让本设备接收新任务"+ded);
					jkm.putInstruction(ded);
				}catch(Exception e){
					if(screenID!=null){
						Screen.writeMessage(screenID,e.getMessage());
					}
					if(debug>1){
						debug("处理自动下载的指令 "+ded+" 出错,"+e.getMessage());
						if(e.getMessage()==null) e.printStackTrace();
					}
					return;
				}
			}else{
				if(debug>7) {
					debug("定期请求管理系统处理数据，未获取到任何可执行的指令");
				}
			}
		}else if(debug>0){
			String s="获取可执行的出库任务报错,"+ofs.getReturnedValue();
			if(screenID!=null) {
				Screen.writeMessage(screenID, s);
			}
			debug(s);
		}
	}
	/**
	 * Parses a serial status telegram. Offsets from `from`: +1 type, +2 mode, +3 status, +4 to +7
	 * job number, +8 error, +9/+10/+11 row, column and layer as ASCII digits, +12/+13 signal
	 * bytes, +14 direction bits, +15 and +23 two eight-character positions, +31 overrun bits, +32
	 * load bits, +33 fork position, +34 fork direction, and for type 50 a 12-byte pallet number at
	 * +35. After updating the Stacker it reports alarms and hands transitions to 无报警下的关键信号处理.
	 */
	@Override
	public void handleMessage(PortComm comm, byte[] b, int from, int msgLen) {
		Stacker device=this.device;
		// A null buffer signals a lost link. It is handled once per outage: the error is set and
		// emitted, and the device goes offline.
		if(b==null){
			if(linked==null||linked.booleanValue()){
				linked=Boolean.FALSE;
				String err=device.getErrorMsg();
				String linkErr="通讯断开";
				if(err!=linkErr){
					device.setErrorMsg(linkErr);
					dso.emitError(getID(),linkErr);
				}
				device.setOnline(false);
			}
			return;
		}
		// The first telegram after an outage clears the disconnect error; the error byte below
		// sets a new error if one is reported.
		if(linked==Boolean.FALSE){
			device.setErrorMsg(null);
		}
		linked=Boolean.TRUE;
		if(debug>6) debug("收到电报："+toString(b,from,from+msgLen));
		// checkMessage throws InvalidMessageException when the frame is not enclosed in '(' and
		// ')', so the rest of the telegram is not parsed.
		checkMessage(b,from,msgLen);
		int i=from+1;
		short msgType=read(b,i++);
		short sost=read(b,i++);
		// The mode goes into the high byte, so mode 51 is stored as 0x3300 (13056), the same value
		// clearWarning's test path sets.
		device.setMode((short)((sost<<8)&0xff00));
		boolean isOnline=device.isOnline();
		device.setOnline(sost==51);
		short status=read(b,i++);
		short oldsts=device.getStatus();
		// Entering standby from 51 or 53 starts checkState's 200 ms settle. Entering it from 54
		// while a preparation is recorded starts 尝试执行任务's 5 s wait for the prepared pallet.
		if(status==48){
			if(oldsts==51||oldsts==53){
				最近转入待机时间=System.currentTimeMillis();
			}else if(oldsts==54&&最近执行的取货准备任务!=null) {
				最近取货准备完成时间=System.currentTimeMillis();
			}
		}
		device.setStatus(status);
		if(status!=oldsts) 最近状态改变时间=System.currentTimeMillis();
		int jobNo=this.jobNo;
		int no=getJobNo(b,i);
		i+=4;
		short err=read(b,i++);
		// Row, column and layer are single ASCII digits, for example '3' (51) − 48 = 3.
		int line=read(b,i++)-48;
		int column=read(b,i++)-48;
		int layer=read(b,i++)-48;
		device.setLine((short)line);
		device.setColumn((short)column);
		device.setLayer((short)layer);
		device.updateSignal(1,b[i++]);
		device.updateSignal(2,b[i++]);
		short direction=read(b,i++);
		// Bits 0–1 give horizontal travel and bits 2–3 vertical travel: no bit set means null,
		// otherwise the lower bit decides TRUE or FALSE. Example: 6 (0b0110) gives horizontal bits
		// 2, so FALSE, and vertical bits 4, so TRUE.
		device.setDirection((direction&3)==0?null:(direction&1)!=0?Boolean.TRUE:Boolean.FALSE);
		device.setYDirection((direction&0xc)==0?null:(direction&4)!=0?Boolean.TRUE:Boolean.FALSE);
		// Both positions are eight characters long and parsed with Integer.parseInt.
		int len=8;
		String x=readNoString(b,i,len);
		device.setHorizonalPos(Integer.parseInt(x));
		i+=len;
		x=readNoString(b,i,len);
		device.setYPos(Integer.parseInt(x));
		i+=len;
		byte sigs=b[i++];
		device.updateSignal(3,sigs);
		short loadSigs=read(b,i++);
		// Bit 1 (value 2) of the load byte set means a pallet is on the fork.
		device.setEmpty((loadSigs&2)!=2);
		device.updateSignal(4,(byte)loadSigs);
		device.setForkPos(read(b,i++));
		device.setZDirection(read(b,i++));
		if(msgType==50){//此类电报带12字节托盘号
			String plt=new String(b,i,12).trim();
			palletNo=plt.length()>0?plt:null;
		}
		// A changed job number is stored before 设备上报新任务号 runs; that method marks the matching
		// instruction BUSY or drops it from the upcoming store jobs.
		if(no!=jobNo){
			this.jobNo=no;
			设备上报新任务号(no);
		}
		// Any reply ends the pending command. 检测是否闲置 requires lastSentCommandBytes to be null, so
		// clearing it here lets the next command go out.
		if(lastSentCommandBytes!=null){
			if(resendSupport!=null) resendSupport.deleteItem(lastSentCommandBytes);
			lastSentCommandBytes=null;
		}
		// Telegrams in a non-online mode update the state but trigger no alarm or transition
		// handling.
		if(!device.isOnline()){
			return;
		}
		boolean postError=false;
		String errText=null;
		// Only error bytes of 48 and above are translated; for lower values the error message is
		// left as it was and errText stays null.
		if(err>=48){
			errText=getError(ERROR,err-48);
			device.setErrorMsg(errText);
			if(errText!=null){
				// Empty-out (54): the text gets the instruction's from cell, or its to cell, in
				// front when the reported job matches. Otherwise the last message is reused if it
				// already contains this text, so a repeat is not emitted again.
				if(err==54){
					Instruction task=this.currInst;
					if(!isCanceled(task)&&task.getJobNo()==no){
						if(task.getFrom()!=null){
							errText=task.getFrom()+errText;
						}else{
							errText=task.getTo()+errText;
						}
					}else if(lastErrMsg!=null&&lastErrMsg.indexOf(errText)>=0){//最近输出的异常信息已包含本次报警
						errText=lastErrMsg;
						device.setErrorMsg(errText);
					}
				}else if(err==53||err==64){
					Instruction task=this.currInst;
					StockCell loc;
					if(isCanceled(task)||task.getJobNo()!=no){
						if(lastErrMsg!=null&&lastErrMsg.indexOf(errText)>=0){//最近输出的异常信息已包含本次报警
							errText=lastErrMsg;
							device.setErrorMsg(errText);
						}
					}else{
						loc=device.isEmpty()?task.getFrom():task.getTo();
						errText=loc+errText;
						device.setErrorMsg(errText);
					}
				}else if(err==49){
					device.setErrorMsg(errText);
					errText=((device.getForkPos()==132)?"叉原位":"叉非原位")+errText;
					byte timp=device.getSignalByteValue(3);
					if((timp&1)!=0) errText+=".右端";
					if((timp&2)!=0) errText+=".左端";
					if((timp&4)!=0) errText+=".前端";
					if((timp&8)!=0) errText+=".后端";
					if((timp&0x10)!=0) errText+=".上端";
					Instruction task=this.currInst;
					if(!isCanceled(task)&&task.getJobNo()==no) errText+="，对应指令 "+task;
					errText+="，所在列层 "+device.getColumn()+" "+device.getLayer();
				}
				// Texts ending in 停准 are never emitted. Other texts are emitted only when they
				// differ from the last one, and postError records that a new report went out.
				if(dso!=null&&!errText.endsWith("停准")&&!errText.equals(lastErrMsg)){
					dso.emitError(device.getID(),errText);
					postError=true;
					lastErrMsg=errText;
				}
			}else if(lastErrMsg!=null){
				lastErrMsg=null;
				postError=true;
			}
		}
		// Empty-out, full-in and shallow-occupied are handled only when newly reported. Transition
		// handling runs only when there is no alarm or 可忽略的报警 accepts it; a null errText (error
		// byte below 48) passes that test.
		if(err==54&&postError){
			设备上报空出();
		}else if((err!=53&&err!=64)||!postError){
			if(err==0||可忽略的报警(errText)){
				无报警下的关键信号处理(isOnline,oldsts);
			}
		}else{
			// true for full-in (53), false for shallow-occupied (64).
			设备上报满入(err==53);
		}
	}

    /**
     * OPC counterpart of handleMessage, synchronized so that a batch of item changes is applied as
     * a whole. Items owned by another facade are forwarded with their old and new values. The rest
     * update the Stacker by alias, and afterwards transition handling runs when a key item changed
     * and any alarm is ignorable.
     */
    @Override
    public synchronized void dataChanged(CallbackEvent event) {
        ItemGroup subject = (ItemGroup) event.getSource();
        Item items[] = subject.getCachedActiveItems();
        // Old values run parallel to items; the jobType item uses its old value as the previous
        // status.
        Variant[] valueObjects = subject.getCachedOldValues();

        Stacker device = this.device;

        boolean wasOnline = device.isOnline();
        boolean canApplySignal = false;

        // Starts as the current status and is replaced by the old jobType value if that item is in
        // this batch; it is passed on as the previous status.
        short jobType = device.getStatus();

        for(int i = 0, len = event.getCntItems(); i < len; ++i){
            Item item = items[i];
            String itemPath = item.getAlias();
            Variant valueObject = item.getValue();
            int v = valueObject.iValue;

            if (debug >= 4 && "Heartbeat" != itemPath)
                debug("." + itemPath + ".value=" + v);

            DeviceFacade facade = (DeviceFacade) item.getOwner();

            if(facade != this && facade instanceof DeviceFacade){
                facade.adviseData(itemPath, valueObjects[i], valueObject);
                 continue;
            }

            if("Heartbeat" == itemPath) {
                最近接收心跳时间 = System.currentTimeMillis();
            }else if("hPos" == itemPath) {
                device.setHorizonalPos(v);
            }else if("vPos" == itemPath) {
                device.setYPos(v);
            }else if("行走开关信号" == itemPath){
                device.updateSignal(1, (byte)v);
            }else if("载货台开关信号" == itemPath){
                device.updateSignal(2, (byte)v);
            }else if("行走和升降动作信号" == itemPath){
                Boolean moving;
                if((v & 0x3) == 0)
                    moving = null;
                else if((v & 0x01) != 0)
                    moving = Boolean.TRUE;
                else
                    moving = Boolean.FALSE;
                device.setDirection(moving);

                if((v & 0xc) == 0)
                    moving = null;
                else if((v & 0x4) != 0)
                    moving = Boolean.TRUE;
                else
                    moving = Boolean.FALSE;
                device.setYDirection(moving);
            }else if ("载货台超限信号" == itemPath) {
                device.updateSignal(3, (byte) v);
            }else if ("货叉探货信号" == itemPath) {
                // 第 2 位为 1 表示货叉有货
                device.setEmpty((v & 0x2) != 0x2);
                device.updateSignal(4, (byte) v);
                canApplySignal = true;
            }else if ("货叉位置信号" == itemPath) {
                // Fork positions below 128 get 128 added so they match the serial encoding; 4
                // becomes 132, the value the idle checks require.
                if(v < 128)
                    v += 128;
                device.setForkPos((short) v);
                canApplySignal = true;
            }else if ("货叉动作信号" == itemPath) {
                // Fork motion below 128 is halved and then offset: 2 → 129, 8 → 132.
                if(v < 128 )
                    v = (v >> 1) + 128;
                device.setZDirection((short) v);
                canApplySignal = true;
            }else if ("column" == itemPath) {
                // Adding and then removing '0' leaves the column equal to v; negative values are
                // ignored.
                if(v >= 0){
                    v += '0';
                    device.setColumn((short) (v - '0'));
                }
            }else if ("layer" == itemPath) {
                if(v >= 0){
                    v += '0';
                    device.setLayer((short) (v - '0'));
                }
            }else if ("jobNo" == itemPath) {
                // The job number is stored even when 0, but only a non-zero number is reported.
                jobNo = v;
                if(v != 0)
                    设备上报新任务号( v);
            }else if ("jobType" == itemPath) {
                // Raw digits below 48 are shifted into the ASCII range so they compare with the
                // status constants; 0 becomes 48, standby.
                if (v < '0')
                    v += '0';
                final short mappedJobType = (short) v;

                // jobType becomes the previous status, taken from the old value mapped the same way. It
                // is compared with the new status below and passed on to key-signal handling.
                jobType = (short) (valueObjects[i].iValue < '0' ? valueObjects[i].iValue + '0' : valueObjects[i].iValue);

                // Same standby timing as the serial path: from 51 or 53 starts the 200 ms settle,
                // and from 54 with a preparation pending starts the 5 s wait.
                if (mappedJobType == 0x30) {
                    if (jobType == 51
                            || jobType == 53)
                        最近转入待机时间 = System.currentTimeMillis();
                    else if (最近执行的取货准备任务 != null
                            && jobType == 54)
                        最近取货准备完成时间 = System.currentTimeMillis();
                }

                device.setStatus((short) v);

                canApplySignal = true;

                // 状态变化时，清空上次的命令字节
                if(mappedJobType != jobType){
                    最近状态改变时间 = System.currentTimeMillis();
                    lastSentCommandBytes = null;
                }

                // A fire-detection instruction reaching pick-complete with a loaded fork is sent
                // straight back to the last pick cell, or to 紧急卸货地址 if that cell docks a conveyor.
                // The return skips the rest of the batch and the final transition handling.
                if(mappedJobType == 50
                   && !device.isEmpty()) {
                    Instruction inst = currInst;
                    if(!isCanceled(inst) && inst.getType().equals("火情探测")){
                        // 放回最近的取货地址；该地址对接输送设备时，改放到紧急卸货地址
                        StockCell address = 最近执行任务的取货地址;
                        if(address == null || 找到对接输送设备(address) != null)
                            address = 紧急卸货地址;
                        if(address != null) {
                            writeMessageWithOpc(address, (byte) 50, jobNo);
                            return;
                        }
                    }
                }
            }else if ("error" == itemPath) {
                // ASCII error codes are turned into indexes; values already below 48 are used as
                // indexes directly.
                if(v >= '0')
                    v -= '0';
                String errMsg = getError(ERROR, v);

                device.setErrorMsg(errMsg);
                if(errMsg != null){
                    // Shifted back to the ASCII code so the branches compare with 54, 53 and 64.
                    v += '0';

                    // Unlike the serial path, 设备上报空出 runs on every report of 54, whether or not
                    // the text changed.
                    if(v == 54) {
                        Instruction inst = currInst;
                        if(!isCanceled(inst) && inst.getJobNo() == jobNo){
                            final StockCell from = inst.getFrom();
                            if(from != null)
                                errMsg = from + errMsg;
                            else
                                errMsg = inst.getTo() + errMsg;
                        }else if(lastErrMsg != null && lastErrMsg.indexOf(errMsg) >= 0) {
                            errMsg = lastErrMsg;
                            device.setErrorMsg(errMsg);
                        }

                        设备上报空出 ();
                    }else if(v == 53 || v == 64){
                        Instruction inst = currInst;
                        if(isCanceled(inst) || inst.getJobNo() != jobNo){
                            if(lastErrMsg != null && lastErrMsg.indexOf(errMsg) >= 0) {
                                errMsg = lastErrMsg;
                                device.setErrorMsg(errMsg);
                            }
                        }else{
                            StockCell cell;
                            if(device.isEmpty())
                                cell = inst.getFrom();
                            else
                                cell = inst.getTo();
                            errMsg = cell + errMsg;
                            device.setErrorMsg(errMsg);
                        }
                        // Called on every report of 53 or 64, with true only for 53.
                        设备上报满入 (v == 53);
                    }else {
                        /* 附加位置和测距信息 */
                        errMsg += " 列 " + device.getColumn() + " 层 " + device.getLayer()
                                + " 水平测距 " + device.getHorizonalPos() + " 垂直测距 " + device.getYPos();
                    }

                    // Only a changed text is emitted.
                    if(dso != null && !errMsg.equals(lastErrMsg)) {
                        dso.emitError(device.getID(), errMsg);
                        lastErrMsg = errMsg;
                    }
                }else if(lastErrMsg != null)
                    lastErrMsg = null;
                canApplySignal = true;
            }else if("mode" == itemPath){
                if(v < '0')
                    v = v + '0';

                // Same encoding as the serial path: high byte, and online only at 51. The pending
                // command is dropped on any mode change.
                device.setMode((short)((v << 8) & 0xff00));
                device.setOnline(51 == v);

                canApplySignal = true;
                lastSentCommandBytes = null;
            }else if("motorStatus" == itemPath){
                // Three 2-bit fields: bits 0–1 X, 2–3 Y, 4–5 Z. Example: 25 (0b011001) gives X =
                // 1, Y = 2, Z = 1.
                motorX.setStatusCode(v & 0x3);
                motorY.setStatusCode((v >> 2) & 0x3);
                motorZ.setStatusCode((v >> 4) & 0x3);
            }
        }

        // Runs only when a key item changed in this batch, the device is online, and the alarm is
        // null, an address error or smoke.
        if(canApplySignal && device.isOnline() && 可忽略的报警(device.getErrorMsg())){
            无报警下的关键信号处理(wasOnline, jobType);
        }
    }

    /**
     * Matches a reported job number. A fire-detection instruction finishes immediately. A READY or
     * FULL_IN instruction becomes BUSY and is announced if it has a footprint. With no live
     * instruction, the head of 就快要执行的入库任务 is dropped when it carries this number.
     */
    private void 设备上报新任务号(final int jobno) {
        if (debug > 1)
            debug("上报任务号" + jobno);
        Instruction inst = fetchInstruction(jobno);

        if(!isCanceled(inst)) {
            if(inst.getType().equals("火情探测")){
                if(debug > 1)
                    debug("上报新任务号时，自动完成火情探测任务 " + inst);
                instLsnr.finish(inst);
                fetchNext(inst);
                return;
            }

            // 就绪或满入的指令改为执行中
            Object status = inst.getStatus();
            if(!Instruction.READY.equals(status)
                && !Instruction.FULL_IN.equals(status)) {
                if(debug > 6)
                    debug("上报任务号" + jobno + "时，未修改指令状态。已经是 " + status);
            }else {
                inst.setStatus(Instruction.BUSY);
                if(debug > 6)
                    debug("上报任务号" + jobno + "时，更改当前指令 " + inst + " 的状态");
                if(inst.getFootprint() != null) {
                    instLsnr.notifyInstuctionStatus(inst);
                }
            }
        } else synchronized(就快要执行的入库任务) {
          if(就快要执行的入库任务.size() > 0
                && (inst=就快要执行的入库任务.get(0)) != null
                && jobno == inst.getJobNo() ) {
            if(debug > 6)
                debug("上报任务号" + jobno + "时，剔除即将入库任务" + inst);
            就快要执行的入库任务.remove(0);
          }else if(jobno > 0 && debug > 4) {
            debug("上报任务号" + jobno + "时，" + (inst != null ? "不匹配当前指令 " + inst + " 的任务号" + inst.getJobNo() : "当前无指令"));
          }
        }
    }

    /**
     * Acts on status transitions. The first block dispatches pick-complete, drop-complete, other
     * work states and standby reconciliation, comparing the new status with the previous one. The
     * second block acts on the fork position: with the fork home it clears the source conveyor's
     * pallet data and follows up offload requests; during a drop it may hand the instruction on
     * early.
     */
    private void 无报警下的关键信号处理(final boolean wasOnline, final int jobType) {
        Stacker device = this.device;

        final short zDirection = device.getZDirection();
        final short forkPos = device.getForkPos();
        final byte signal = device.getSignalByteValue(2);
        final short jobTypeCode = device.getStatus();

        Instruction inst;

        // The dispatch block is skipped only when the device has just come online while empty,
        // idle and not at pick-complete.
        if(wasOnline || jobTypeCode == 50
                || !device.isEmpty()
                || !检测是否闲置(null)) {
            final int jobNo = this.jobNo;
            // Dispatch reacts only to transitions, so a repeated report of the same status does
            // nothing.
            if (jobTypeCode == 50 && jobType != jobTypeCode) {
                设备上报取货任务完成();
            }else if(jobTypeCode == 53 && jobType != jobTypeCode) {
                // Drop-complete normally follows dropping (51); any other previous status is
                // reported before continuing.
                if (jobType != 51)
                    dso.emitError(getID(), jobType + " 直接转入放货完成");
                设备上报放货完成();
            }else if(jobTypeCode > 48 && jobTypeCode <= 56 && jobType != jobTypeCode){
                设备上报开始执行任务(jobTypeCode);
            }else if(jobTypeCode == 48) {
                // A standby report with job number 0 has nothing to reconcile.
                if(jobNo == 0)
                    return;

                if(forkPos != 132)
                    dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + jobType);
                // Standby after an alarm: an empty fork with a matching instruction resumes
                // normally, a mismatch sets a warning, and a loaded fork without a matching
                // instruction waits for a person.
                if(lastErrMsg != null) {
                    if(!检测是否闲置(null)) {
                        if (debug > 0)
                            debug("解警后设备上报待机，但未处于闲置状态");
                        return;
                    }
                    final Instruction currInst = this.currInst;
                    if(device.isEmpty()) {
                        if(!isCanceled(currInst) && jobNo == currInst.getJobNo()){
                            if(currInst.getType().equals("火情探测")) {
                                instLsnr.finish(currInst);
                                fetchNext(currInst);
                            }else if(currInst.step >= 2)
                                执行任务转待机处理(false);
                            else
                                debug("转入待机时，当前指令执行的步骤数 " + currInst.step);
                        } else if(!isCanceled(currInst)) {
                            // A current instruction with another number that has not passed step 2
                            // is waiting to be sent, so it is not a mismatch.
                            if(currInst.step <= 2 && device.isEmpty()) {
                                return;
                            }

                            device.setWarningMsg("解警后任务号不匹配");
                            dso.emitError(device.getID(), "解警后当前指令 " + currInst + " 的任务号 " + currInst.getJobNo() + " 和设备上报的任务号 " + jobNo + " 不匹配");
                        }
                    } else if(isCanceled(currInst) || jobNo != currInst.getJobNo()){
                        device.setWarningMsg("解警后有货");
                        dso.emitError(device.getID(), "解警后有货,等待确认人工处理。当前指令为 " + currInst);
                    }
                }else if(jobType > 48) {
                    if(device.isEmpty()) {
                        设备上报转入待机(jobType);
                    }else  {
                        final Instruction currInst = this.currInst;
                        if(isCanceled(currInst) || jobNo != currInst.getJobNo()) {
                            device.setWarningMsg("待机后有货");
                            dso.emitError(device.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
                        }
                    }
                }else if (jobType == 48) {
                    final Instruction currInst = this.currInst;
                    if(!isCanceled(currInst) && jobNo == currInst.getJobNo() && currInst.getType().equals("火情探测")) {
                        instLsnr.finish(currInst);
                        fetchNext(currInst);
                    }
                }
            }
        }

        final int jobNo = this.jobNo;
        // With the fork home while not dropping, a pallet taken from the source conveyor is now on
        // the fork, so that conveyor's binding, pallet number and flags can be released.
        if(forkPos == 132
                && jobTypeCode != 51) {
            // 货叉收回且载有入库托盘时，清理托盘来源设备上的托盘号和任务
            TransDevice src = 入库托盘来自设备;
            if(src != null && src.boundFor != null && !device.isEmpty()){
                Instruction dst = currInst;

                if(dst != null && !analyzer.isOutward(dst)) {
                    // The source conveyor's bound instruction is released only when it is the same
                    // instruction, compared by number.
                    if (src.boundFor.getNo() == dst.getNo()) {
                        src.boundFor = null;
                        if (debug > 4)
                            debug("从 " + src + " 上取到托盘后，清除同时出入库的作业指令 " + dst);
                    }

                    // Release only when the conveyor's job matches, it has none, or it is an entry
                    // device (Sjt 入库口设备 or Ssj 入库口).
                    if (src.jobNo == jobNo || src.jobNo <= 0
                            || src instanceof Sjt && ((Sjt) src).入库口设备 || src instanceof Ssj && ((Ssj) src).入库口) {
                        String palletNo = src.palletNo;
                        // The pallet number is cleared only when it equals the instruction's
                        // carrier.
                        if (palletNo != null && palletNo.equals(dst.getCarrier())) {
                            if (debug > 2)
                                debug("清除托盘取自设备 " + src + " 上的托盘号" + palletNo);
                            src.palletNo = null;
                        }
                        if ((src.jobNo <= 0 || src.检测是否闲置(dst))) {
                            if (src.堆垛机从本设备取货(this, false)
                                    && 当前取货任务的取货设备 == src)
                                当前取货任务的取货设备 = null;

                            if (src.screenID != null)
                                Screen.writeMessage(src.screenID, null);
                        }

                    }
                }
            }

            // 52 means an offload was requested, so the offload is attempted as soon as the fork
            // is home.
            if(jobTypeCode == 52)
                尝试卸货();
        }else if(jobTypeCode == 53
                    || jobTypeCode == 51 && zDirection != 128) {
            inst = getCurrentInst();
            TransDevice target = 承接出库托盘设备;

            if(target == null || isCanceled(inst) || inst.getJobNo() != jobNo) {
                return;
            }

            if (inst.step <= 3){
                return;
            }
            // A receiving device that is chained to no other device never gets an early hand-over.
            if(target.getNext() == null && target.getPrevious() == null) {
                return;
            }

            // Fork at 129 or 132 with a shuttle (Fpc) in front of the receiver: the shuttle is
            // told to prepare, and nothing is passed yet.
            if((zDirection == 129
                    || zDirection == 132)
                    && target.getPrevious() instanceof Fpc) {
                Fpc fpc = (Fpc) target.getPrevious();
                if(debug > 5)
                    debug("开始伸叉将托盘到" + target + "时，通知小车 " + fpc + " 做好取货准备。对应指令为 " + inst.getNo());
                fpc.putReadyToExecuteJob(this, inst);
                return;
            }
            // Early pass needs all of: bit 4 of signal byte 2, an empty fork, a pallet detected on
            // the target, the option enabled, a target that is not Gdht, the fork at 130 or 136,
            // and the stacker at the target's preAddr column and layer.
            if((signal & 0x10) != 0
                    && device.isEmpty()
                    && !target.isEmpty()
                    && 允许缩叉到换速点时就传递出库任务
                    && !(target instanceof Gdht)
                    && (forkPos == 130 || forkPos == 136)

            ){
                StockCell from = target.preAddr;
                int targetLoc = 转换后的列(from);
                int targetLayer = Integer.parseInt(from.getLayer());

                if(device.getColumn() == targetLoc && device.getLayer() == targetLayer){
                    if(debug > 2)
                        debug("缩叉到换速开关位置时，将 " + inst + " 递交给 " + target);
                    try {
                        // Cell data, the finished records and step 7 are set before handing over.
                        // 接收任务 may throw, and then the remaining steps are skipped and the
                        // exception is only logged.
                        instLsnr.updateCellData(inst);
                        lastPassedInstruction = inst;
                        lastFinishedInstruction = inst;
                        inst.step = 7;
                        target.接收任务(inst);
                        // 上面的语句可能抛出异常

                        if(palletNo != null)
                            palletNo = null;

                        // Recording the number lets 设备上报放货完成 confirm with 59 and lets 执行任务转待机处理
                        // accept the later standby with a number that no longer matches currInst.
                        提前传递到输送设备的任务号 = jobNo;

                        // 拣选出库 instructions are kept so their cells are excluded in downloads and
                        // temporary-cell requests.
                        if("拣选出库".equals(inst.getType()))
                            待回库指令.add(inst);
                        if(screenID != null)
                            Screen.writeMessage(screenID, getInstructionInfo(inst, true));

                        final TransDevice 卸货设备 = this.当前放货任务的卸货设备;
                        if(卸货设备 != null) {
                            if(卸货设备.堆垛机往本设备卸货(this, false)){
                                当前放货任务的卸货设备 = null;
                            }
                            if(debug > 3)
                                debug("缩叉到换速开关位置时，通知" + 卸货设备 + "本机完成卸货");
                        }

                        fetchNext(inst);

                        反馈作业指令放货动作完成(inst, false);
                    }catch(Exception ex){
                        if(ex.getMessage() == null)
                            ex.printStackTrace();
                        else
                            debug(ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Handles full-in (cannotStoreNow true, code 53) and shallow-occupied (false, code 64).
     * Shallow-occupied builds relocation sequences; full-in marks the instruction FULL_IN, reports
     * it, and for transfers without a conveyor at the source sends the pallet back.
     */
    private void 设备上报满入(boolean cannotStoreNow)
    {
        Instruction i = getCurrentInst();
        // An alarm that does not match the current, not-yet-full-in instruction is only reported.
        if(isCanceled(i) || jobNo != i.getJobNo() || Instruction.FULL_IN.equals(i.getStatus()))
        {
            if(cannotStoreNow)
            {
                dso.emitError(getID(), "满入");
                return;
            } else
            {
                dso.emitError(getID(), (new StringBuilder("浅库位有货时设备上报的任务号 ")).append(jobNo).append(i != null ?(new StringBuilder()).append("不同于当前指令 ").append(i).append(" 的任务号").append(i.getJobNo()).toString() : "").toString());
                return;
            }
        }
        if(!cannotStoreNow)
            synchronized(this)
            {
                // Loaded fork, drop target's shallow cell occupied. Two temporary cells are
                // requested. ddj2zz (−5) becomes current and takes the fork pallet to the deep
                // temporary cell; the queue then holds qj2zz (−4, shallow to temp), i (−3, rerun
                // from the deep temp), zz2qj (−2, temp back to shallow).
                if(!device.isEmpty())
                {
                    // 放货时浅货位有货：货叉上的托盘和浅货位上的托盘都先转到中转库位，之后再重新执行原指令
                    StockCell ddj_to = 获取放货地址(i);
                    StockCell zz_deep = null;
                    StockCell zz_qianjia = null;
                    StockCell qianjia = 获取浅货位地址(ddj_to);
                    // 获取浅货位地址 returns its argument itself when the row has no shallow partner, so
                    // identity here means the target is not a deep cell.
                    if (qianjia == ddj_to) {
                        debug("上报浅货位有货时，入库库位 "+ddj_to+" 不是深库位");
                        return;
                    }
                    ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29, new Object[]{
                            ddj_to.getKwbh(), 获取所有的临时入库库位列表(), 2});
                    if(response.isSuccess()){
                        String respInfo[] = (String[])response.getReturnedValue();
                        if(respInfo.length < 2){
                            debug("未找到存放深货位 "+ddj_to+" 和浅货位 "+qianjia+" 上两个托盘的临时存放库位");
                        }
                        else{
                            zz_deep = new StockCell(respInfo[0]);
                            zz_qianjia = new StockCell(respInfo[1]);
                        }
                    }
                    else{
                        dso.emitError(getID(), "获取临时转入浅货位出错："+response.getReturnedValue());
                    }
                    if(zz_deep == null){
                        i.setStatus(Instruction.FULL_IN);
                        instLsnr.error(i);
                        return;
                    }
                    dso.emitError(getID(),  "执行指令"+i+"的放货操作时，检测到浅货位 "+qianjia+" 有货");
                    clearWarning();
                    Instruction qj2zz = null;
                    Instruction zz2qj = null;
                    Instruction qj2ddj = null;
                    int taskNo = instLsnr.generateNextJobNo();
                    // Local instruction numbers are −(job)−30000, for example job 120 gives
                    // −30120; the download filter's getNo() > 0 test leaves them out.
                    Instruction ddj2zz = new Instruction(-taskNo - 30000);
                    // It keeps i's job number because the device is executing it under that
                    // number.
                    ddj2zz.setJobNo(i.getJobNo());
                    ddj2zz.setCarrierLoc(i.getCarrierLoc());
                    ddj2zz.setType("转库");
                    ddj2zz.setProducer(i.getProducer());
                    ddj2zz.setCarrier(i.getCarrier());
                    ddj2zz.setFrom(最近执行任务的取货地址 != null ? 最近执行任务的取货地址 : ddj_to);
                    ddj2zz.setTo(zz_deep);
                    ddj2zz.setRemark((new StringBuilder()).append("放货时浅库位有货后，本来要入深货位").append(i.getTo()).append("的托盘临时放到中转库位").append(zz_deep).toString());
                    ddj2zz.step = i.step;
                    int rcpNo = instLsnr.generateNextJobNo();
                    // The original instruction restarts from the deep temporary cell with a new
                    // job number and step 0.
                    i.setStatus(Instruction.READY);
                    i.setJobNo(rcpNo);
                    i.setFrom(zz_deep);
                    i.step = 0;
                    if((i.getFootprint() != null) && (i.getTo() == ddj_to))
                        "拣选回库".equals(i.getType());
                    if(qj2ddj == null)
                    {
                        rcpNo = instLsnr.generateNextJobNo();
                        qj2zz = new Instruction(-rcpNo - 30000);
                        qj2zz.setJobNo(rcpNo);
                        qj2zz.setCarrierLoc(i.getCarrierLoc());
                        qj2zz.setType("转库");
                        qj2zz.setProducer(i.getProducer());
                        qj2zz.setFrom(qianjia);
                        qj2zz.setTo(zz_qianjia);
                        qj2zz.setRemark(i.getTo() + "放货时浅库位" + qianjia + "有货后，浅货位上托盘临时放到中转库位" + zz_qianjia);
                        taskNo = instLsnr.generateNextJobNo();
                        zz2qj = new Instruction(-taskNo - 30000);
                        zz2qj.setJobNo(taskNo);
                        zz2qj.setCarrierLoc(i.getCarrierLoc());
                        zz2qj.setType("转库");
                        zz2qj.setProducer(i.getProducer());
                        zz2qj.setFrom(zz_qianjia);
                        zz2qj.setTo(qianjia);
                        zz2qj.setRemark(i.getTo() + "放货时浅库位 " + qianjia + " 上托盘从中转库位" + zz_qianjia + "转回");
                    }
                    // insertBeforeFirst puts each call ahead of the previous one, so the
                    // insertions run in reverse order: zz2qj, then i, then qj2zz.
                    synchronized(this){
                        if (qj2ddj == null) {
                            zz2qj.priority = -2;
                            instQueue.insertBeforeFirst(zz2qj);
                            analyzer.getInstsContainer(zz2qj.getProducer()).add(zz2qj);
                        }
                        i.priority = -3;
                        instQueue.insertBeforeFirst(i);
                        if (qj2ddj == null) {
                            qj2zz.priority = -4;
                            instQueue.insertBeforeFirst(qj2zz);
                            analyzer.getInstsContainer(qj2zz.getProducer()).add(qj2zz);
                        } else {
                            qj2ddj.priority = -4;
                            instQueue.insertBeforeFirst(qj2ddj);
                            analyzer.getInstsContainer(qj2ddj.getProducer()).add(qj2ddj);
                        }
                        ddj2zz.priority = -5;
                        currInst = ddj2zz;
                        analyzer.getInstsContainer(ddj2zz.getProducer()).add(ddj2zz);
                    }
                    return;
                }
                // Empty fork, pick cell's shallow occupied. The shallow cell is reported through
                // updateCellData as the destination of an inbound instruction numbered 0.
                StockCell fetchAddr = 获取取货地址(i);
                StockCell qianjia = 获取浅货位地址(fetchAddr);
                Instruction rkInst = new Instruction(0);
                rkInst.setType("入库");
                rkInst.setTo(qianjia);
                instLsnr.updateCellData(rkInst);
                // An instruction with positive priority first makes way for another executable
                // queued instruction (shallow checks on); it is requeued with priority one higher,
                // capped at Integer.MAX_VALUE.
                if(i.priority > 0)
                {
                    synchronized(this)
                    {
                        Instruction rcp = instQueue.size() <= 0 ? null : 从任务队列中取一条可执行的指令(true);
                        if(rcp != null)
                        {
                            currInst = rcp;
                            instQueue.put(i);
                            if(i.priority < 0x7fffffff)
                                i.priority++;
                            clearWarning();
                            return;
                        }
                    }
                }
                // Otherwise the blocking shallow pallet is moved to a temporary cell first.
                dso.emitError(getID(), (new StringBuilder("执行指令")).append(i).append("的取货操作时，检测到浅货位 ").append(qianjia).append(" 有货").toString());
                if(尝试临时转走浅货位上托盘(i, fetchAddr, qianjia, "取") == null)
                    return;
                clearWarning();
                return;
            }
        // Genuine full-in: cell data is updated unless the instruction is outward, and it is
        // marked FULL_IN and reported.
        if(!analyzer.isOutward(i))
        	instLsnr.updateCellData(i);
        i.setStatus(Instruction.FULL_IN);
        instLsnr.error(i);
        if(反馈放货完成状态)
        {
            // Feedback uses a stripped inbound copy holding only number, destination and status
            // whenever the instruction has a from cell.
            Instruction tmp = i;
            if(i.getFrom() != null)
            {
                tmp = new Instruction(i.getNo());
                tmp.setType("入库");
                tmp.setTo(i.getTo());
                tmp.setStatus(Instruction.FULL_IN);
            }
            反馈作业指令放货动作完成(tmp, false);
        }
        // A loaded transfer whose source has no conveyor goes back to its from cell.
        // changeDestination gets the original destination so double-deep transfers that start
        // there can be adjusted.
        if(analyzer.isTransfer(i) && !isEmpty() && 找到对接输送设备(i.getFrom()) == null)
        {
            if(debug > 0)
                debug((new StringBuilder("执行 ")).append(i).append(" 时上报满入，自动将托盘转回到出库库位").toString());
            StockCell stockcell = i.getTo();
            i.setTo(i.getFrom());
            changeDestination(i, stockcell);
        }
    }

    /**
     * Rebuilds the cell-to-conveyor map from both dock cells of every linked device. A
     * non-TransDevice entry throws ClassCastException, which is logged, and that entry is skipped.
     */
    @Override
    public void setLinkedDevices(DeviceFacade facades[])
    {
        super.setLinkedDevices(facades);
        库位号设备号映射 = new Hashtable(); 
        TransDevice dc = null;
        DeviceFacade all[] = facades;
        int i = all.length;
        for(int j = 0; j < i; j++)
        {
            DeviceFacade df = all[j];
            try
            {
                if(df != null)
                {
                    dc  = (TransDevice)df; 
                    if(dc.preAddr != null)
                    	库位号设备号映射.put(dc.preAddr, dc);
                    if(dc.preAddr2 != null)
                    	库位号设备号映射.put(dc.preAddr2, dc);
                }
            }
            catch(Exception e)
            {
                debug(df + ": " + e);
            }
        }
    }
    
    /**
     * 返回与指定库位对接的输送设备，没有时返回 null。
     */
    TransDevice 找到对接输送设备(StockCell fetchAddr){
        TransDevice obj = null;
        if(库位号设备号映射 != null && fetchAddr != null)
            obj = 库位号设备号映射.get(fetchAddr);
        return obj;
    }
    
    /**
     * Requests one temporary cell (100/29), excluding the cells listed by 获取所有的临时入库库位列表. It
     * creates lml2lml (shallow to temp, −4, becomes current) and trim (temp back to shallow, −2),
     * and requeues rcp ahead of trim. It returns the temporary cell, or null when none is found or
     * the move is not allowed.
     */
    private StockCell 尝试临时转走浅货位上托盘(Instruction rcp,StockCell taskFromAddr, StockCell qianjia, String flag)
    {
    	StockCell  zz_destination = null;
        ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29, new Object[] {
        		taskFromAddr.getKwbh(), 获取所有的临时入库库位列表()
        });
        if(response.isSuccess()){
        	String respInfo[] = (String[])response.getReturnedValue();
            if(respInfo.length < 1)
                debug((new StringBuilder("未找到存放浅货位 ")).append(qianjia).append(" 上托盘的临时存放库位").toString());
            else
            	zz_destination = new StockCell(respInfo[0]);
        }
        else{
            dso.emitError(
                    getID(),
                    (new StringBuilder("获取临时转入浅货位出错：")).append(response.getReturnedValue()).toString());
        }
        if(zz_destination == null)
        {
            device.setWarningMsg("找不到浅货位上托盘临时存放地址");
            if(debug > 0)
                debug((new StringBuilder("尝试执行指令 ")).append(rcp).append(" 前，检测到目标库位的浅货位上有货，尝试转走浅货位 ").append(qianjia).append(" 上托盘前，未找到临时中转库位").toString());
            return null;
        } else
        {
            clearWarning();
            Instruction trim = null,lml2lml = null;

            //目标堆垛机为本机，或出库输送机可以承接出库托盘时，才安排中转
            if(rcp.getTo() != null && analyzer.getDdjTo(rcp) == this || 
            		analyzer.getSsjFrom(rcp).检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(),rcp)){
            	
                if(lml2lml == null)
                {
                    int rcpNo = instLsnr.generateNextJobNo();
                    // Local numbers are −(job)−10000, for example job 45 gives −10045.
                    lml2lml = new Instruction(-rcpNo - 10000);
                    lml2lml.setJobNo(rcpNo);
                    lml2lml.setCarrierLoc(rcp.getCarrierLoc());
                    lml2lml.setType("转库");
                    lml2lml.setProducer(rcp.getProducer());
                    lml2lml.setFrom(qianjia);
                    lml2lml.setTo(zz_destination);
                    lml2lml.setRemark((new StringBuilder(String.valueOf(flag))).append("深货位 ").append(taskFromAddr).append(" 上托盘时，浅货位 ").append(qianjia).append(" 上托盘临时放入中转库位 ").append(zz_destination).toString());
                    rcpNo = instLsnr.generateNextJobNo();
                    
                    trim = new Instruction(-rcpNo - 10000);
                    trim.setJobNo(rcpNo);
                    trim.setCarrierLoc(rcp.getCarrierLoc());
                    trim.setType("转库");
                    trim.setProducer(rcp.getProducer());
                    trim.setFrom(zz_destination);
                    trim.setTo(qianjia);
                    trim.setRemark((new StringBuilder(String.valueOf(flag))).append("深货位 ").append(taskFromAddr).append(" 上托盘时，浅货位 ").append(qianjia).append(" 上托盘从中转库位 ").append(zz_destination).append(" 转回").toString());
                }
            	// After these insertions the queue starts with rcp, then trim; lml2lml runs first
            	// as current.
            	synchronized(this){
            		if (trim != null) {
						trim.priority = -2;
						instQueue.insertBeforeFirst(trim);
						analyzer.getInstsContainer(trim.getProducer()).add(trim);
					}
            		rcp.setStatus(Instruction.READY);
            		// At −1 a transfer still meets the warning and pause checks that apply to
            		// priority ≥ −1; at −3 other instructions skip those checks.
            		rcp.priority = (analyzer.isTransfer(rcp) ? -1 : -3);
            		instQueue.insertBeforeFirst(rcp);
            		if (lml2lml != null) {
						lml2lml.priority = -4;
						currInst = lml2lml;
						// 将中转任务加到所有者指令集合
						analyzer.getInstsContainer(lml2lml.getProducer()).add(lml2lml);
					}
            	}
                return zz_destination;
            } else
            {
                return null;
            }
        }
    }

    /**
     * Handles empty-out for the matching current instruction: marks it EMPTY_OUT, reports it,
     * updates cell data, drops it from the upcoming store jobs, and moves on with fetchNext.
     */
    private synchronized void 设备上报空出()
    {
        Instruction i = currInst;
        if(isCanceled(i) || jobNo != i.getJobNo())
            return;
        // Empty-out during an inbound instruction is only logged.
        if(analyzer.isInward(i))
        {
            debug((new StringBuilder("出现错误：执行入库作业指令 ")).append(i).append(" 时，出现空出。此时列层值为 ").append(device.getColumn()).append(",").append(device.getLayer()).toString());
            return;
        }
        i.setStatus(Instruction.EMPTY_OUT);
        instLsnr.error(i);
        instLsnr.updateCellData(i);
        // For double-deep transfers, the first queued 转库 that starts at this instruction's
        // destination gets a null status and is reported through instLsnr.error.
        if(双伸货叉 && "转库".equals(i.getType()))
        {
            for(Enumeration enm = instQueue.elements(); enm.hasMoreElements();)
            {
                Instruction tmp = (Instruction)enm.nextElement();
                if("转库".equals(tmp.getType()) && i.getTo().equals(tmp.getFrom()))
                {
                    tmp.setStatus(null);
                    instLsnr.error(tmp);
                    clearWarning();
                    break;
                }
            }

        }
        removeReadyToExecuteStoreJob(i);
        fetchNext(i);
        if(反馈放货完成状态)
        {
            // With a destination, feedback uses a 整盘出库 copy that keeps only the source, carrier,
            // producer and empty-pallet count.
            Instruction tmp = i;
            if(i.getTo() != null)
            {
                tmp = new Instruction(i.getNo());
                tmp.emptySalvers = i.emptySalvers;
                tmp.setType("整盘出库");
                tmp.setFrom(i.getFrom());
                tmp.setCarrier(i.getCarrier());
                tmp.setProducer(i.getProducer());
            }
            反馈作业指令放货动作完成(tmp, false);
        }
    }

    /**
     * Only recall (55) and emergency stop (56) produce a screen message.
     */
    private void 设备上报开始执行任务(int status)
    {
        if(debug > 7)
            debug((new StringBuilder("从待机转入运行 ")).append(Integer.toHexString(status)).append(", 此时上报任务号 ").append(jobNo).toString());
        switch(status)
        {
        case 55: 
            if(screenID != null)
                Screen.writeMessage(screenID, (new StringBuilder("召回,起始列 ")).append(device.getColumn()).append(",起始层 ").append(device.getLayer()).toString());
            break;

        case 56: 
            if(screenID != null)
                Screen.writeMessage(screenID, (new StringBuilder("急停,列层 ")).append(device.getColumn()).append("，").append(device.getLayer()).append("叉").append(device.getForkPos() != 132 ? "不在" : "在").append("原位").toString());
            break;
        }
    }
	
	// 说明取货任务完成
	private synchronized void 设备上报取货任务完成() {
		// Runs on the transition into pick-complete (50). With a pallet on the fork it sends the
		// drop for the instruction the device reports. The reported number decides whether that is
		// the current one, another one found by fetchInstruction, or nothing.
		Stacker device = this.device;
		int jobNo = this.jobNo;

		if(!device.isEmpty()) {		
			// With no reported job, only the pick source is released.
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
					// When the current instruction is a temporary one (priority < −1) but the
					// device picked a normal one whose pick cell has no conveyor, that pallet is
					// dropped back into its pick cell. Marking it as autoBackRetrievalInstruction
					// makes 获取放货地址 return its from cell.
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

	/**
	 * Sends the drop only when no conveyor is at the drop cell or that conveyor is idle. It
	 * converts inbound instructions for configured cells first, releases the pick source, and sets
	 * step 3.
	 */
	private void 尝试放货(Instruction instc) {
		if(debug > 2) {
			debug("收到取货完成电报后，立即发送指令 "+instc +" 的放货电报");
		}
		StockCell to = 获取放货地址(instc);
		TransDevice target = 找到对接输送设备(to);  
		if(target == null || target.检测是否闲置(instc)) {	
			if(入库转出库的库位 != null && analyzer.isInward(instc)) {
				放货前指令转换(instc, 入库转出库的库位);
			}
			TransDevice source = 当前取货任务的取货设备;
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
	 * Turns an inbound instruction whose destination starts with a configured prefix into 整盘出库
	 * from that cell, via the mapped entrance. The first matching entry in map iteration order
	 * wins. The footprint is dropped when the destination stacker is another.
	 */
	private void 放货前指令转换(Instruction instc, Map<String, String> convert) {
		synchronized(instc) {
			StockCell to = instc.getTo();
			if(to != null) {
				String kwbh = to.getKwbh();
				for(Map.Entry<String, String> ent : convert.entrySet()) {
					if(kwbh.startsWith(ent.getKey())) {
						String entrance = ent.getValue();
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
		// Runs on the transition into drop-complete (53). It confirms with 59, using the receiving
		// device's instruction for an early-passed job (null if the numbers differ), otherwise the
		// current or the fetched instruction, which then reaches step 6.
		int jobNo = this.jobNo;

		if(device.isEmpty()) {
			Instruction curr = this.currInst;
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
		// Only the current instruction may be executed; otherwise the reason records the mismatch.
		if(inst != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务"+inst+"不是当前任务" + currInst;
			return false;
		}
		
		String status = (String)inst.getStatus();
		// A FULL_IN instruction gets a fresh job number and a new drop through changeDestination.
		if(Instruction.FULL_IN.equals(status)) {
			changeDestination(inst, null);
			return true;
		}
		
		// A transfer to another stacker counts as outward here; a transfer within this stacker is
		// flagged so its pallet source is taken from the pick cell.
		boolean 是出库作业 = analyzer.isOutward(inst);
		boolean 是整盘出库 = false;
		if(!是出库作业 && analyzer.isTransfer(inst)) {
			if(analyzer.getDdjTo(inst) != this) {
				是出库作业 = true;
			} else {
				是整盘出库 = true;
			}
		}
		
		boolean canExecute = true;
		// An empty fork means the next command is a pick; a loaded fork means a drop.
		boolean isQuiet = this.device.isEmpty();
		
		
		TransDevice inductorTo = null;
		
		if(是出库作业) {
			// Bit 1 (value 2) of pause holds back outward work.
			if((pause & 2) != 0) {
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";
				canExecute = false;
			}
			if(canExecute) {
				TransDevice ssjXt;
				ssjXt = inductorTo = analyzer.getSsjFrom(inst);
				// The receiving conveyor must accept the pallet, and with an empty fork the
				// conveyor at the pick cell must allow its pallet to be taken.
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
				// For an SsXt group, any member that can take the pallet is chosen and the
				// instruction's entrance is switched to it.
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
			
				// Waits up to 5 s after a preparation for another instruction. Example:
				// preparation done at 1 000 ms, now 4 000 ms gives 3 000 < 5 000, so it returns
				// false without trying other instructions.
				if(canExecute && isQuiet) {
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
				}
				
				if(canExecute) {
					// The binding is set under the receiver's lock; the receiver is remembered,
					// and the inbound source is cleared.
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
			// The inbound pause only holds back ordinary instructions (priority ≥ −1); relocations
			// still run.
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
					// For inbound cells that become outbound, the exit conveyor must be able to
					// take the pallet; a 整盘出库 clone is used for the check.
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
				// With a loaded fork the conversion is applied before the drop is sent.
				if(!isQuiet && 入库转出库的库位 != null && analyzer.isInward(inst)) {
					放货前指令转换(inst, 入库转出库的库位);					
				}
				
				// The drop conveyor is remembered even when it refuses the pallet.
				TransDevice commuter = 找到对接输送设备(获取放货地址(inst));
				if(commuter == null) {
					承接出库托盘设备 = null;
				} else {
					if(!commuter.检测是否可以承接出库托盘(false, inst)) {
						未自动执行原因 = commuter+" 不允许承接入库托盘";
						canExecute = false;
					}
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
					
					// The pallet's source is the conveyor at the pick cell for an in-stacker
					// transfer; otherwise it comes from analyzer.getSsjTo.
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
			// The double-deep pre-check runs only for ordinary picks. Its null result means
			// nothing blocks and the command is sent below.
			if(isQuiet && 双伸货叉 && inst.priority >= -1) {
				Boolean result = 执行深货位取货任务前预处理(inst, 是出库作业, 是整盘出库);
				if(debug > 4) {
					debug("进行了预处理:"+result);
				}
				if(result != null) {
					return result;
				}
			} 
			确定执行任务(inst, isQuiet);
			return true;
		} else {
			// Manual calls (not silent) and loaded forks never fall back to other instructions.
			if(!isSilent) {
				return false;
			} else {
				if(!isQuiet) {
					return false;
				}
				
				// The blocked instruction goes back to the queue front, and another executable one
				// is tried recursively as current.
				if(instQueue.size() > 0) {
					Instruction instc = 从任务队列中取一条可执行的指令(false);
					if(instc != null) {
						instQueue.insertBeforeFirst(inst);
						currInst = instc;
						return 尝试执行任务(instc, true);	
					} else if(debug > 5) {
						debug("尝试执行指令 "+inst+" 不能自动执行时，从队列中也未找到能执行的其他指令");
					}
				}
				
				// For an instruction never started, the stacker can still move toward its pick
				// cell with a preparation move (54), unless an upcoming pick-type hand-over on the
				// receiver suggests waiting.
				if(inst.step == 0) {					
					if(inductorTo != null) {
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

	/**
	 * 执行指令前检查目标库位对应的浅货位是否有托盘，有则先安排转移<br>
	 * 返回 null 表示无需预处理，可继续正常执行
	 */
	private Boolean 执行深货位取货任务前预处理(Instruction instruction, boolean forPickup, boolean forRelocation) {
		// Store-side text and drop cell for ordinary inbound; pick-side text and pick cell for
		// outward and in-stacker transfers; the text is passed on as the flag in relocation
		// remarks.
		String action = !forPickup && !forRelocation ? "\u5165" : "\u53d6";
		StockCell targetCell = !forPickup && !forRelocation ? 获取放货地址(instruction) : 获取取货地址(instruction);
		StockCell shallowCell = 获取浅货位地址(targetCell);
		// In-stacker transfers can involve two pairs of cells: the source's pair and the
		// destination's pair.
		if (forRelocation) {
			StockCell fromCell = targetCell;
			StockCell fromShallowCell = shallowCell;
			StockCell to = instruction.getTo();
			StockCell toShallowCell = 获取浅货位地址(to);
			// Moving a shallow pallet into the deep cell behind it. If the deep cell is occupied,
			// four moves are made: shallow to temp (−5, sent now), deep to deep temp (−4), this
			// instruction from temp to deep (−3), deep temp to the former shallow cell (−2).
			if (fromShallowCell == fromCell && toShallowCell.equals(fromCell)) {
				// 浅货位上的托盘要放到其后的深货位
				if (to == toShallowCell) {
					return null;
				}
				if (!库位状态检测接口.检测是否空库位(to)) {
					// 深货位上已有托盘：两个托盘都先转到临时库位，再按顺序放回
					StockCell deepTempCell = null;
					StockCell shallowTempCell = null;
					ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
							new Object[] { to.getKwbh(), 获取所有的临时入库库位列表(), 2 });
					if (response.isSuccess()) {
						String[] tempCells = (String[]) response.getReturnedValue();
						if (tempCells.length < 2) {
							debug("\u672a\u627e\u5230\u5b58\u653e\u6df1\u8d27\u4f4d " + to + " \u548c\u6d45\u8d27\u4f4d " + fromCell
									+ " \u4e0a\u4e24\u4e2a\u6258\u76d8\u7684\u4e34\u65f6\u5b58\u653e\u5e93\u4f4d");
						} else {
							deepTempCell = new StockCell(tempCells[0]);
							shallowTempCell = new StockCell(tempCells[1]);
						}
					} else {
						dso.emitError(getID(), "\u83b7\u53d6\u4e34\u65f6\u8f6c\u5165\u6d45\u8d27\u4f4d\u51fa\u9519\uff1a"
								+ response.getReturnedValue());
					}
					if (deepTempCell == null) {
						return false;
					}
					int firstJobNo = instLsnr.generateNextJobNo();
					Instruction firstMove = new Instruction(-firstJobNo - 20000);
					firstMove.setJobNo(firstJobNo);
					firstMove.setCarrierLoc(instruction.getCarrierLoc());
					firstMove.setType("\u8f6c\u5e93");
					firstMove.setProducer(instruction.getProducer());
					firstMove.setFrom(fromCell);
					firstMove.setTo(shallowTempCell);
					firstMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u524d\uff0c\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u4e34\u65f6\u653e\u5230\u4e2d\u8f6c\u5e93\u4f4d"
							+ shallowTempCell);
					firstMove.setCarrier(instruction.getCarrier());
					int secondJobNo = instLsnr.generateNextJobNo();
					Instruction secondMove = new Instruction(-secondJobNo - 20000);
					secondMove.setJobNo(secondJobNo);
					secondMove.setCarrierLoc(instruction.getCarrierLoc());
					secondMove.setType("\u8f6c\u5e93");
					secondMove.setProducer(instruction.getProducer());
					secondMove.setFrom(to);
					secondMove.setTo(deepTempCell);
					secondMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u524d\uff0c\u6df1\u8d27\u4f4d\u6258\u76d8\u4e34\u65f6\u8f6c\u5b58\u5230\u4e2d\u8f6c\u5e93\u4f4d"
							+ deepTempCell);
					Instruction thirdMove = instruction;
					thirdMove.setFrom(shallowTempCell);
					thirdMove.setTo(to);
					thirdMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u65f6\uff0c\u6d45\u8d27\u4f4d " + fromCell
							+ " \u4e0a\u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d" + shallowTempCell + "\u8f6c\u5b58\u5230\u6df1\u8d27\u4f4d");
					int thirdJobNo = instLsnr.generateNextJobNo();
					String[] footprint = instruction.getFootprint() instanceof String[] ? (String[]) instruction.getFootprint()
							: null;
					Instruction fourthMove;
					// A footprint of exactly three strings gives the final move an instruction
					// number from the third and keeps the first two as its footprint.
					if (footprint != null && footprint.length == 3) {
						fourthMove = new Instruction(Integer.parseInt(footprint[2]));
						fourthMove.setFootprint(new String[] { footprint[0], footprint[1] });
					} else {
						fourthMove = new Instruction(-thirdJobNo - 20000);
					}
					fourthMove.setJobNo(thirdJobNo);
					fourthMove.setCarrierLoc(instruction.getCarrierLoc());
					fourthMove.setType("\u8f6c\u5e93");
					fourthMove.setProducer(instruction.getProducer());
					fourthMove.setFrom(deepTempCell);
					fourthMove.setTo(fromCell);
					fourthMove.setRemark("\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6df1\u8d27\u4f4d\u65f6\uff0c\u6df1\u8d27\u4f4d " + to
							+ " \u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d " + deepTempCell + " \u8f6c\u5b58\u5230\u6d45\u8d27\u4f4d");
					firstMove.priority = -5;
					secondMove.priority = -4;
					thirdMove.priority = -3;
					fourthMove.priority = -2;
					// The queue front becomes secondMove, thirdMove, fourthMove, and firstMove is
					// sent at once as a pick.
					synchronized (this) {
						instQueue.insertBeforeFirst(fourthMove);
						instQueue.insertBeforeFirst(thirdMove);
						instQueue.insertBeforeFirst(secondMove);
						currInst = firstMove;
						List instsContainer = analyzer.getInstsContainer(instruction.getProducer());
						instsContainer.add(firstMove);
						instsContainer.add(fourthMove);
						instsContainer.add(secondMove);
						确定执行任务(firstMove, true);
						return true;
					}
				}
			} else if (fromShallowCell == fromCell) {
				targetCell = to;
				shallowCell = toShallowCell;
				action = "\u5165";
			} else if (库位状态检测接口.检测是否空库位(fromShallowCell)) {
				targetCell = to;
				shallowCell = toShallowCell;
				action = "\u5165";
			} else if (fromShallowCell.equals(to)) {
				// 深货位上的托盘要放到其前面有货的浅货位：两个托盘都先转到临时库位，再按顺序放回
				StockCell deepTempCell = null;
				StockCell shallowTempCell = null;
				ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
						new Object[] { fromCell.getKwbh(), 获取所有的临时入库库位列表(), 2 });
				if (response.isSuccess()) {
					String[] tempCells = (String[]) response.getReturnedValue();
					if (tempCells.length < 2) {
						debug("\u672a\u627e\u5230\u5b58\u653e\u6df1\u8d27\u4f4d " + fromCell + " \u548c\u6d45\u8d27\u4f4d " + to
								+ " \u4e0a\u4e24\u4e2a\u6258\u76d8\u7684\u4e34\u65f6\u5b58\u653e\u5e93\u4f4d");
					} else {
						deepTempCell = new StockCell(tempCells[0]);
						shallowTempCell = new StockCell(tempCells[1]);
					}
				} else {
					dso.emitError(getID(), "\u83b7\u53d6\u4e34\u65f6\u8f6c\u5165\u6d45\u8d27\u4f4d\u51fa\u9519\uff1a"
							+ response.getReturnedValue());
				}
				if (deepTempCell == null) {
					return false;
				}
				int firstJobNo = instLsnr.generateNextJobNo();
				Instruction firstMove = new Instruction(-firstJobNo - 20000);
				firstMove.setJobNo(firstJobNo);
				firstMove.setCarrierLoc(instruction.getCarrierLoc());
				firstMove.setType("\u8f6c\u5e93");
				firstMove.setProducer(instruction.getProducer());
				firstMove.setFrom(to);
				firstMove.setTo(shallowTempCell);
				firstMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u524d\uff0c\u6d45\u8d27\u4f4d\u4e0a\u6258\u76d8\u4e34\u65f6\u653e\u5230\u4e2d\u8f6c\u5e93\u4f4d"
						+ shallowTempCell);
				int secondJobNo = instLsnr.generateNextJobNo();
				Instruction secondMove = new Instruction(-secondJobNo - 20000);
				secondMove.setJobNo(secondJobNo);
				secondMove.setCarrierLoc(instruction.getCarrierLoc());
				secondMove.setType("\u8f6c\u5e93");
				secondMove.setProducer(instruction.getProducer());
				secondMove.setFrom(fromCell);
				secondMove.setTo(deepTempCell);
				secondMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u524d\uff0c\u6df1\u8d27\u4f4d\u6258\u76d8\u4e34\u65f6\u8f6c\u5b58\u5230\u4e2d\u8f6c\u5e93\u4f4d"
						+ deepTempCell);
				secondMove.setCarrier(instruction.getCarrier());
				int thirdJobNo = instLsnr.generateNextJobNo();
				String[] footprint = instruction.getFootprint() instanceof String[] ? (String[]) instruction.getFootprint()
						: null;
				Instruction thirdMove;
				if (footprint != null && footprint.length == 3) {
					thirdMove = new Instruction(Integer.parseInt(footprint[2]));
					thirdMove.setFootprint(new String[] { footprint[0], footprint[1] });
				} else {
					thirdMove = new Instruction(-thirdJobNo - 20000);
				}
				thirdMove.setJobNo(thirdJobNo);
				thirdMove.setCarrierLoc(instruction.getCarrierLoc());
				thirdMove.setType("\u8f6c\u5e93");
				thirdMove.setProducer(instruction.getProducer());
				thirdMove.setFrom(shallowTempCell);
				thirdMove.setTo(fromCell);
				thirdMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u65f6\uff0c\u6d45\u8d27\u4f4d " + to
						+ " \u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d " + shallowTempCell + " \u8f6c\u5b58\u5230\u6df1\u8d27\u4f4d");
				Instruction fourthMove = instruction;
				fourthMove.setFrom(deepTempCell);
				fourthMove.setTo(to);
				fourthMove.setRemark("\u6df1\u8d27\u4f4d\u4e0a\u6258\u76d8\u653e\u6d45\u8d27\u4f4d\u65f6\uff0c\u6df1\u8d27\u4f4d " + fromCell
						+ " \u4e0a\u6258\u76d8\u4ece\u4e2d\u8f6c\u5e93\u4f4d" + deepTempCell + "\u8f6c\u5b58\u5230\u6d45\u8d27\u4f4d");
				firstMove.priority = -5;
				secondMove.priority = -4;
				thirdMove.priority = -3;
				fourthMove.priority = -2;
				synchronized (this) {
					instQueue.insertBeforeFirst(fourthMove);
					instQueue.insertBeforeFirst(thirdMove);
					instQueue.insertBeforeFirst(secondMove);
					currInst = firstMove;
					List instsContainer = analyzer.getInstsContainer(instruction.getProducer());
					instsContainer.add(firstMove);
					instsContainer.add(thirdMove);
					instsContainer.add(secondMove);
					确定执行任务(firstMove, true);
					return true;
				}
			}
		}
		// A distinct, occupied shallow cell: for up to 300 000 ms (5 minutes) after the first
		// attempt, a positive-priority instruction gives way to another queued one, losing one
		// priority step each time. After that window it relocates the shallow pallet.
		if (shallowCell != targetCell && !库位状态检测接口.检测是否空库位(shallowCell)) {
			// 浅货位有货时，5分钟内优先尝试先执行队列中的其他指令
			if (instruction.priority > 0 && (instruction.getStartToExecuteTime() == 0L
					|| System.currentTimeMillis() - instruction.getStartToExecuteTime() < 300000L)) {
				if (instruction.getStartToExecuteTime() == 0L) {
					instruction.setStartToExecuteTime(System.currentTimeMillis());
				}
				Instruction nextInst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
				if (nextInst != null) {
					if (instruction.priority > 0) {
						instruction.priority--;
					}
					instQueue.insertBeforeFirst(instruction);
					currInst = nextInst;
					boolean executed = 尝试执行任务(nextInst, true);
					if (debug > 1) {
						debug("\u56e0\u6307\u4ee4 " + instruction
								+ " \u7684\u6267\u884c\u4f1a\u5bfc\u81f4\u6d45\u8d27\u4f4d\u6258\u76d8\u8f6c\u5e93\uff0c\u5148\u6267\u884c\u4e0b\u4e00\u6307\u4ee4 "
								+ nextInst + "\uff1f" + executed);
					}
					return executed;
				}
			}
			StockCell tempCell = 尝试临时转走浅货位上托盘(instruction, targetCell, shallowCell, action);
			if (tempCell == null) {
				return false;
			}
			if (debug > 2) {
				debug("\u5c1d\u8bd5\u6267\u884c\u6307\u4ee4 " + instruction
						+ " \u524d\uff0c\u68c0\u6d4b\u5230\u76ee\u6807\u5e93\u4f4d\u7684\u6d45\u8d27\u4f4d\u4e0a\u6709\u8d27\uff0c\u5c1d\u8bd5\u5c06\u6d45\u8d27\u4f4d "
						+ shallowCell + " \u4e0a\u6258\u76d8\u8f6c\u5165\u4e34\u65f6\u5e93\u4f4d " + tempCell);
			}
			// The new current is the relocation (priority −4), so the recursive call skips this
			// pre-check.
			return 尝试执行任务(currInst, true);
		}
		return null;
	}

	/**
	 * 下发取货（或火情探测）或放货命令给设备
	 */
	void 确定执行任务(Instruction instruction, boolean pickup) {
		// Chooses the command code: 60 for fire detection, 49 for a pick, 50 for a drop. For a
		// pick it decides between the pick itself and a preparation move, records the pick or drop
		// cell and conveyor, and advances step. It then sends the command by OPC or serial
		// telegram.
		int commandCode;
		if (pickup) {
			// Fire detection only needs the pick cell; none of the cell or device records are
			// updated.
			commandCode = "\u706b\u60c5\u63a2\u6d4b".equals(instruction.getType()) ? 60 : 49;
		} else {
			commandCode = 50;
		}
		int jobNo = instruction.getJobNo();
		StockCell cell;
		if (60 != commandCode) {
			if (pickup) {
				cell = 获取取货地址(instruction);
				Stacker device = this.device;
				int columnDistance = 0;
				int layerDistance = 0;
				// Example with the option on: stacker at column 3, pick at column 7 gives distance
				// 4 > 2, so a preparation move (54) with job number 0 is sent instead. With the
				// option off both distances stay 0.
				if (取货前发取货准备 && commandCode == 49) {
					columnDistance = Math.abs(转换后的列(cell) - device.getColumn());
					layerDistance = Math.abs(Integer.parseInt(cell.getLayer()) - device.getLayer());
				}
				if (columnDistance <= 2 && layerDistance <= 2) {
					// Only logged: the device already reports this job although the pick has not
					// been sent.
					if (jobNo > 0 && jobNo == this.jobNo && instruction.step <= 1) {
						debug("\u4e0b\u53d1\u53d6\u8d27\u4efb\u52a1\u7535\u62a5\u65f6\uff0c\u8bd5\u56fe\u6539\u53d8 " + instruction
								+ " \u4efb\u52a1\u53f7\u3002\u5f53\u524d\u4efb\u52a1\u53f7\u4e3a " + jobNo);
					}
					最近执行任务的取货地址 = cell;
					TransDevice pickupDevice = 当前取货任务的取货设备 = 找到对接输送设备(cell);
					最近执行任务的放货地址 = null;
					当前放货任务的卸货设备 = null;
					instruction.step = 2;
					// The pick conveyor's pallet type overrides the instruction's.
					if (pickupDevice != null && pickupDevice.palletType != null) {
						byte palletType = pickupDevice.palletType.byteValue();
						if (instruction.palletType != palletType) {
							instruction.palletType = palletType;
						}
					}
				} else {
					// 设备离取货位较远，先下发取货准备
					if (debug > 1) {
						debug("\u6267\u884c\u6307\u4ee4 " + instruction
								+ " \u53d6\u8d27\u524d\uff0c\u5148\u53d1\u53d6\u8d27\u51c6\u5907\u3002\u5f53\u65f6\u8bbe\u5907\u6240\u5728\u5217 "
								+ device.getColumn() + "\uff0c\u8bbe\u5907\u6240\u5728\u5c42 " + device.getLayer());
					}
					commandCode = 54;
					jobNo = 0;
					最近执行的取货准备任务 = null;
					if (instruction.step == 0) {
						instruction.step = 1;
					}
				}
			} else {
				cell = 最近执行任务的放货地址 = 获取放货地址(instruction);
				当前放货任务的卸货设备 = 找到对接输送设备(cell);
				instruction.step = 3;
			}
		} else {
			cell = 获取取货地址(instruction);
		}
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(cell, (byte) commandCode, jobNo);
			return;
		}
		byte[] commandBytes = COMMAND_BYTES.clone();
		write(commandBytes, 2, commandCode);
		writeJobNo(commandBytes, 3, jobNo);
		// In the two-address layout both cells are recomputed and their conveyors recorded,
		// whatever the command.
		if (commandBytes[1] == 50) {
			StockCell dropCell = 最近执行任务的放货地址 = 获取放货地址(instruction);
			当前放货任务的卸货设备 = 找到对接输送设备(dropCell);
			writeAddr(commandBytes, dropCell, 10);
			StockCell pickupCell = 最近执行任务的取货地址 = 获取取货地址(instruction);
			当前取货任务的取货设备 = 找到对接输送设备(pickupCell);
			writeAddr(commandBytes, pickupCell, 7);
		} else {
			writeAddr(commandBytes, cell, 7);
		}
		发送电报(commandBytes, 0);
		if (debug > 2) {
			debug("\u4e0b\u53d1\u4e86\u6267\u884c " + instruction + " \u7684\u8bf7\u6c42\uff0c\u4efb\u52a1\u53f7 " + jobNo);
		}
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(instruction));
		}
		// A new command ends any early-pass record.
		提前传递到输送设备的任务号 = -1;
	}

	/**
	 * 按深浅货位排号对应关系换算出浅货位地址，没有对应关系时返回原库位
	 */
	private StockCell 获取浅货位地址(StockCell cell) {
		// Example: mapping "02"→"01" and cell number "020305" with row "02" give "01" + "0305".
		// When there is no mapping the same object is returned, and callers use identity to detect
		// that.
		if (cell != null && 深浅货位排号对应关系 != null) {
			String line = cell.getLine();
			String shallowLine = 深浅货位排号对应关系.get(line);
			if (shallowLine != null) {
				return new StockCell(shallowLine + cell.getKwbh().substring(line.length()));
			}
		}
		return cell;
	}

    /**
     * Manual retry of an instruction; every refusal is thrown as IllegalStateException with its
     * reason. A negative device job number skips the online, fork, standby and pallet checks. An
     * active error triggers a clear-warning command (53) before the check.
     */
    @Override
    public synchronized void 再次执行任务(Instruction 再次执行的任务)
    {
        Stacker dev = device;
        if (!dev.isOnline() && jobNo >= 0)
            throw new IllegalStateException(this + " 未联机");

        if (analyzer.isOutward(再次执行的任务) || analyzer.isTransfer(再次执行的任务) && analyzer.getDdjTo(再次执行的任务) != this)
        {
            if ((pause & 2) != 0)
                throw new IllegalStateException(this + " 已暂停出库");
        }
        else if ((pause & 1) != 0)
            throw new IllegalStateException(this + " 已暂停入库");


        if (dev.getForkPos() != 132 && jobNo >= 0)
            throw new IllegalStateException(this + " 货叉不在原位");

        String error = dev.getErrorMsg();
        if (error != null)
        {
            sendSimpleCommand((byte) 53, null);

            if (!可下发任务的报警(error))
                throw new IllegalStateException(this + " 等待解警");
        }

        short status = dev.getStatus();
        if (status != 48 && status != 50)
        {
            // An offload request (52) is retried instead of executing.
            if (status == 52)
            {
                if (!尝试卸货())
                    throw new IllegalStateException(targetToOffload + " 未待机");
                else
                    return;
            }

            if (jobNo >= 0)
                throw new IllegalStateException(this + " 未待机");
        }

        if (dev.getWarningMsg() != null)
            throw new IllegalStateException("请在确认警告信息后点击清警按钮解除");

        DeviceFacade 卸货设备 = 找到对接输送设备(获取放货地址(再次执行的任务));
        if (null != 卸货设备 && !卸货设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), 再次执行的任务))
            throw new IllegalStateException(卸货设备 + " 不允许承接托盘或者最终要抵达的出库口未闲置");

        // Only the current instruction may be retried, except when there is none and the analyzer
        // still holds this one under its entrance and job number.
        Instruction 当前指令 = getCurrentInst();
        if (当前指令 == null || 当前指令.getNo() != 再次执行的任务.getNo())
        {
            boolean isReloading = 当前指令 == null && 再次执行的任务 == analyzer.findBy(analyzer.getEntrance(再次执行的任务), 再次执行的任务.getJobNo());
            if (isReloading)
            {
                当前指令 = 再次执行的任务;
                currInst = 再次执行的任务;
            }
            else
            {
                String msg;
                if (当前指令 != null)
                {
                    // A current instruction the analyzer no longer knows is skipped with
                    // fetchNext; otherwise the requested one is queued if absent. Both cases still
                    // refuse here.
                    if (analyzer.findBy(analyzer.getEntrance(当前指令), 当前指令.getJobNo()) == null)
                    {
                        StringBuilder msgb = new StringBuilder();
                        msgb.append("再次执行").append(再次执行的任务).append("(任务号 ").append(再次执行的任务.getJobNo()).append(", 状态为 ").append(再次执行的任务.getStatus()).append(", step值 ").append(再次执行的任务.step).append(")时，");
                        msgb.append("设备当前指令 ").append(当前指令).append("(任务号 ").append(当前指令.getJobNo()).append(", 状态为 ").append(当前指令.getStatus()).append(", step值 ").append(当前指令.step).append(")");
                        msgb.append("在任务列表中不存在。当时设备任务号是").append(jobNo);
                        debug(msgb.toString());

                        fetchNext(当前指令);
                    }//再次执行的任务还不在系统列表中时，将其放入系统列表
                    else if (!instQueue.exists(再次执行的任务))
                        instQueue.put(再次执行的任务);

                    msg = "只允许执行 " + this + " 的当前执行指令。指令号为：" + 当前指令.getNo() + ", 任务号 " + 当前指令.getJobNo();
                    if (!Instruction.READY.equals(当前指令.getStatus()))
                        msg += ", 状态为 " + 当前指令.getStatus();
                }
                else
                    msg = "指令不存在了";

                throw new IllegalStateException(msg);
            }
        }

        if (Instruction.FULL_IN.equals(当前指令.getStatus()))
        {
            changeDestination(当前指令, null);
            return;
        }

        String 不能动的原因 = null;

        // With an empty fork, the pick side is checked; with a loaded fork, the source conveyor
        // must not still hold this job's pallet.
        if (dev.isEmpty())//当前空货叉的条件检测逻辑
        {
            if (再次执行的任务.step >= 3)
                不能动的原因 = "之前已经做了卸货操作，不可以再次执行取货。";
            else
            {
                TransDevice 取货设备 = 找到对接输送设备(获取取货地址(再次执行的任务));
                if (null != 取货设备)
                {
                    if (取货设备.isEmpty() && (!(取货设备 instanceof Gdht) || ((Gdht) 取货设备).安装有探货开关) && jobNo >= 0)
                        不能动的原因 = 取货设备 + "上未检测有托盘";
                    else if (取货设备.jobNo != 再次执行的任务.getJobNo() && 取货设备.jobNo > 0)
                    {
                        if (取货设备.安装有托盘扫码器)
                        {
                            if (再次执行的任务.getCarrier() != null && !再次执行的任务.getCarrier().equals(取货设备.palletNo))
                                不能动的原因 = 取货设备 + "的托盘号" + 取货设备.palletNo + "不同于待执行指令的记录的托盘号" + 再次执行的任务.getCarrier();
                        }
                        else if (!analyzer.isTransfer(再次执行的任务))
                            不能动的原因 = 取货设备 + "的任务号不同于待执行指令的任务号";
                    }
                    else if (!取货设备.检测是否允许取走托盘(再次执行的任务))
                        不能动的原因 = 取货设备 + "未被允许取走上面的托盘";
                }
            }
        }
        else
        {
            DeviceFacade 放货设备 = 找到对接输送设备(获取取货地址(再次执行的任务));
            if (null != 放货设备 && !放货设备.isEmpty() && 放货设备.jobNo == 再次执行的任务.getJobNo())
                不能动的原因 = 放货设备 + "上有选定指令对应的托盘";
            else if (再次执行的任务.step <= 1)
                dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
        }

        if (不能动的原因 != null)
            throw new IllegalStateException(不能动的原因);

        // An unanswered command is discarded so the retry replaces it.
        if (lastSentCommandBytes != null)
            lastSentCommandBytes = null;

        // Not silent, so no other instruction is tried, and any refusal becomes an exception.
        if (!尝试执行任务(再次执行的任务, false))
        {
            if (未自动执行原因 != null)
                throw new IllegalStateException(未自动执行原因);
            else
                throw new RuntimeException(this + " 不满足执行任务的强制条件");
        }
    }


    /**
     * 获取堆垛机的取货地址。
     * @param inst 处理的指令
     * @return 如果堆垛机不对接库位则返回输送机库位，否则返回库位
     */
    StockCell 获取取货地址(Instruction inst)
    {
        // An auto-return instruction picks from the receiving conveyor's dock. Without a from
        // cell, or for a transfer from another stacker, the pick is at the feeding conveyor's
        // dock.
        if (autoBackRetrievalInstruction == inst)
            return analyzer.getSsjFrom(inst).preAddr;

        StockCell fAddr = inst.getFrom();
        if (fAddr == null || analyzer.isTransfer(inst) && analyzer.getDdjFrom(inst) != this)
            fAddr = analyzer.getSsjTo(inst).preAddr;

        return fAddr;
    }

    /**
     * 获取堆垛机取货后的放货地址。
     * @param inst 处理的指令
     * @return 如果堆垛机不对接库位则返回输送机库位，否则返回库位
     */
    StockCell 获取放货地址(Instruction inst)
    {
        // An auto-return instruction drops back into its from cell. Without a destination, or for
        // a transfer to another stacker, the drop is at the receiving conveyor's preAddr, which
        // must be configured.
        if (autoBackRetrievalInstruction == inst)  return inst.getFrom();

        StockCell toAddr = inst.getTo();
        if (toAddr == null || analyzer.isTransfer(inst) && analyzer.getDdjTo(inst) != this)
        {
            TransDevice 输送设备 = analyzer.getSsjFrom(inst);
            if (null == (toAddr = 输送设备.preAddr))
                throw new RuntimeException("未配置设备 " + 输送设备 + " 的preAddr属性值");
        }

        return toAddr;
    }

    /**
     * 将库位的排、列、层转换成用于命令字节数组的参数
     * @param addr 库位
     */
    private short[] convertCellNo(StockCell addr)
    {
        // Each part becomes an ASCII digit: row 2 → 50 ('2'). Values above 9 go past '9', for
        // example 12 → 60.
        short line = Short.parseShort(addr.getLineNo());
        short column = Short.parseShort(addr.getColumn());
        short layer = Short.parseShort(addr.getLayer());
        return new short[]{(short) (0x30 + line), (short) (0x30 + column), (short) (0x30 + layer)};
    }

    /**
     * 执行双重入库：重新分配任务号并下发命令；双伸货叉转库时调整相关的转库指令
     */
    public void changeDestination(Instruction inst, StockCell 特定库位) {
        // Sends the pallet on the fork again under a new job number. The drop goes out only in
        // standby and only if the receiving conveyor is idle. For double-deep transfers, a queued
        // transfer starting at 特定库位 is re-pointed to this instruction's destination, or marked
        // failed when its from and to are equal.
        if (!isOnline())
        {
            if (debug > 0) debug("准备执行双重入库指令时，设备未联机");
            return;
        }

        if ((pause & 1) != 0)
        {
            if (debug > 4) debug("暂停状态下，双重入库指令执行请求被挂起。");
            return;
        }

        if (device.getStatus() == 48)
        {
            if (debug > 2) debug("双重入库" + inst);

            inst.setJobNo(instLsnr.generateNextJobNo());

            TransDevice 卸货设备 = 获取卸货设备(inst);
            if (null != 卸货设备 && !卸货设备.检测是否闲置(inst))
            {
                if (debug > 1) debug("双重入库" + inst + " 时，承接托盘设备 " + 卸货设备 + " 未闲置");
            }
            else
                sendSimpleCommand((byte) 50, inst);
        }

        if (screenID != null)
            Screen.writeMessage(screenID, getInstructionInfo(inst));

        if (特定库位 != null && 双伸货叉 && "转库".equals(inst.getType()))
        {//将以特定库位为起点的转库指令改为从当前指令的目标库位取货，或将起点终点相同的转库指令置为错误
            Enumeration is = instQueue.elements();
            while (is.hasMoreElements())
            {
                Instruction i = (Instruction) is.nextElement();
                if ("转库".equals(i.getType()) && 特定库位.equals(i.getFrom()))
                {
                    // Only the first matching transfer is changed, then the method returns.
                    if (!i.getFrom().equals(i.getTo()))
                        i.setFrom(inst.getTo());
                    else
                    {
                        i.setStatus(null);
                        instLsnr.error(i);
                    }
                    return;
                }
            }
        }
    }

    private void 设备上报转入待机(int status)
    {
        if (debug > 1) debug("从“" + Integer.toHexString(status) + "”->“待机”");

        // With the fork out, the offload state below stays as it is.
        if (device.getForkPos() != 132)
        {//货叉不在原位置
            debug("出现严重错误：转入待机时，货叉不在原位");
            return;
        }

        // Only a previous status below 55 other than 54, or 63, is examined, and only 51, 52, 53 or
        // 63 run the finish handling; every path that passes the fork check still clears the
        // offload state below.
        if (status != 54 && (status < 55 || status == 63))
        {
            if (status == 53 || status == 52 || status == 51 || status == 63)
                执行任务转待机处理(false);
            else
                debug("待机前状态：" + Integer.toHexString(status));
        }
        beOffloading = false;
        targetToOffload = null;
    }

    /**
     * Sends a preparation move for the head of 就快要执行的入库任务, removing canceled heads recursively. It
     * reads element 0 without a size check, so callers must first confirm a live entry with
     * hasReadyToExecuteStoreJob, as checkState does.
     */
    private void 尝试执行取货准备()
    {
        List<Instruction> todo = 就快要执行的入库任务;
        Instruction inst = todo.get(0);
        if (isCanceled(inst))
        {
            if (todo.size() > 0)
            {
                todo.remove(0);
                if (todo.size() > 0)
                    尝试执行取货准备();
            }
            return;
        }

        Stacker dev = device;
        // Only from standby with an empty fork and inbound not paused.
        if (dev.getStatus() == 48 && dev.isEmpty()
                && (pause & 1) == 0)
        {
            //双伸货叉时，若目标库位的浅货位不同于目标库位且不空，则以浅货位为准备地址
            StockCell 入库地址;
            StockCell 取货地址;
            // With double-deep forks, an occupied shallow partner of the destination becomes the
            // preparation spot; otherwise the pick address is used.
            if (!双伸货叉 || (取货地址 = 获取浅货位地址(入库地址 = inst.getTo())) == 入库地址
                    || 库位状态检测接口.检测是否空库位(取货地址))
                取货地址 = 获取取货地址(inst);

            // An instruction numbered 0 leaves the list; no move is sent while its source conveyor
            // is empty and still.
            if (inst.getNo() == 0)//指令号为0时从待执行列表中移除
            {//对接设备上无货且未运行时不下发堆垛机动作
                todo.remove(inst);

                DeviceFacade 取货设备 = 找到对接输送设备(取货地址);
                if (null != 取货设备 && 取货设备.isEmpty() && !取货设备.isRunning())
                    return;
            }

            // A move is sent only when the stacker is not already at that column and layer, and
            // only if the drop-side conveyor can accept the pallet.
            if (dev.getColumn() != 转换后的列(取货地址) || dev.getLayer() != Integer.parseInt(取货地址.getLayer()))//不在取货地址
            {
                if (inst.getTo() != null)
                {
                    TransDevice 卸货设备 = 获取卸货设备(inst);
                    if (null != 卸货设备 && !卸货设备.检测是否可以承接出库托盘(true, inst))
                        return;
                }

                最近执行的取货准备任务 = inst;
                sendSimpleCommand((byte) 54, inst);

                todo.remove(inst);

                if (debug > 1) debug("下发了入库指令 " + inst + " 的取货准备请求");
            }
        }
        else
        {
            if (debug > 4) debug("入库准备请求被挂起，指令号＝" + inst.getNo());
        }
    }

	/**
	 * Finishes the current instruction when standby follows a drop. It checks the fork, the job
	 * number, the position at the drop cell and the step, then completes locally and hands the
	 * instruction to the next device. 处于简易模式 suppresses the error reports for lost or mismatched
	 * instructions.
	 */
	private void 执行任务转待机处理(boolean 处于简易模式) {
		Stacker stacker = device;
		// 货台上有货时只报警，不执行其它操作
		if (!stacker.isEmpty()) {
			debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
			device.setWarningMsg("待机时上面有货");
			return;
		}
		int 本533任务号 = this.jobNo;
		Instruction instruction = getCurrentInst();
		if (instruction == null) {
			// A number passed on early is expected here and is not reported.
			if (!处于简易模式 && 提前传递到输送设备的任务号 != 本533任务号) {
				dso.emitError(stacker.getID(), "在列" + stacker.getColumn() + "层" + stacker.getLayer()
				        + " 待机时，当前指令丢失。之前下发任务时记录的起始地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址
				        + "，设备上报的任务号为：" + 本533任务号);
			}
			if (debug > 1)
				debug("转入待机时，指令丢失");
			return;
		}
		if (instruction.getJobNo() != 本533任务号) {
			if (提前传递到输送设备的任务号 == 本533任务号) {
				if (debug > 1)
					debug("转入待机时，之前任务已经传递到输送设备，任务号为 " + 本533任务号);
				return;
			}
			if (!处于简易模式 && instruction.step > 1) {
				dso.emitError(stacker.getID(), "在列层" + stacker.getColumn() + "，" + stacker.getLayer()
				        + "待机时，当前指令的任务号" + instruction.getJobNo() + "同设备上报的任务号" + 本533任务号 + "不匹配，等待人工处理。"
				        + "之前下发任务时记录的起止地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址);
				stacker.setWarningMsg("任务号不匹配"); // 直接在界面显示此报警
				if (debug > 0)
					debug("待机时，任务号不匹配，等待人工处理任务 " + instruction);
			} else if (debug > 1)
				debug("转入待机时，本机任务号为 " + 本533任务号 + " 同当前指令 " + instruction + " 任务号不同");
			return;
		}
		TransDevice transDevice = 当前放货任务的卸货设备;
		if (transDevice != null && transDevice.堆垛机往本设备卸货(this, false)) {
			当前放货任务的卸货设备 = null;
			if (debug > 3)
				debug("转入待机时，通知" + transDevice + "本机完成卸货");
		}
		// A returned pallet puts its instruction back in the queue as READY at step 0, clears the
		// pallet number, and unbinds it from any outbound conveyor.
		if (autoBackRetrievalInstruction == instruction) {
			if (debug > 1)
				debug("转入待机时，将临时回库指令 " + instruction + " 压入队列");
			synchronized (this) {
				instQueue.put(instruction); // 再将任务压入队列
			}
			instruction.setStatus(Instruction.READY);
			instruction.step = 0;
			palletNo = null;
			fetchNext(instruction);
			// 复位输送设备上绑定的出库任务
			if (analyzer.isOutward(instruction)) {
				TransDevice transmitter = analyzer.getSsjTo(instruction);
				if (transmitter != null) {
					if (transmitter.堆垛机绑定出库口任务 == instruction) {
						transmitter.堆垛机绑定出库口任务 = null;
					}
				} else {
					TransDevice ssjFrom = analyzer.getSsjFrom(instruction);
					if (ssjFrom != null) {
						DeviceFacade[] linkedDevices = ssjFrom.linkedDevices;
						for (int i = 0; i < linkedDevices.length; i++) {
							transmitter = (TransDevice) linkedDevices[i];
							if (transmitter.堆垛机绑定出库口任务 == instruction) {
								transmitter.堆垛机绑定出库口任务 = null;
								break;
							}
						}
					}
				}
			}
			if (反馈放货完成状态) {
				反馈作业指令放货动作完成(instruction, true);
			}
			return;
		}
		// The stacker must stand at the drop cell's column and layer; the warning is set and
		// emitted only once while it persists.
		int column;
		if (最近执行任务的放货地址 == null)
			最近执行任务的放货地址 = 获取放货地址(instruction);
		column = 转换后的列(最近执行任务的放货地址);
		if (stacker.getColumn() != column || stacker.getLayer() != Integer.parseInt(最近执行任务的放货地址.getLayer())) {
			String 不在卸货处待机 = "不在卸货处待机";
			// 同一报警只上报一次
			if (stacker.getWarningMsg() != 不在卸货处待机) {
				stacker.setWarningMsg(不在卸货处待机);
				String err = "出现错误：待机时，堆垛机所在位置（列 " + stacker.getColumn() + " 层 " + stacker.getLayer()
				        + "） 不是最近执行任务的放货地址" + 最近执行任务的放货地址 + "，等待人工处理";
				debug(err);
				dso.emitError(getID(), err);
			}
			return;
		}
		// Steps below 3 mean no drop command was ever sent for this instruction.
		if (instruction.step < 3) { // 还没发送过放货命令
			if (debug > 1)
				debug("转入待机时，当前指令 " + instruction + " 并未发送过放货电报");
			stacker.setWarningMsg("未发送放货命令就待机，需要人工确认");
			return;
		}
		// Inbound to this stacker: if the source conveyor still shows the pallet under this job, a
		// person must check. Otherwise the instruction completes locally and goes to a Sjt or Gdht
		// at the destination, or is finished.
		if (!analyzer.isOutward(instruction) && analyzer.getDdjTo(instruction) == this) {
			DeviceFacade ssj = 入库托盘来自设备;
			// 托盘来源设备上仍检测到有货时，等待人工处理
			if (ssj != null && !ssj.isEmpty() && ssj.jobType == 50 && ssj.jobNo == 本533任务号
			        && (ssj instanceof Ssj && ((Ssj) ssj).device.isAvailAhead()
			        || ssj instanceof Sjt && ((Sjt) ssj).device.getLocation() == Boolean.TRUE)) {
				stacker.setWarningMsg(ssj + "上还有货");
				dso.emitError(getID(), "待机时，托盘取自设备 " + ssj + " 上检测到有货，等待人工处理。对应指令为 " + instruction);
				return;
			}
			任务完成本地处理(instruction);
			removeReadyToExecuteStoreJob(instruction);
			if (反馈放货完成状态) {
				if (debug > 1)
					debug("转入待机时，反馈指令 " + instruction + " 放货动作完成");
				反馈作业指令放货动作完成(instruction, false);
			}
			DeviceFacade transport = 找到对接输送设备(instruction.getTo());
			if (transport instanceof Sjt || transport instanceof Gdht) {
				if (debug > 1)
					debug("待机时，将 " + instruction + " 递交给 " + transport);
				try {
					lastPassedInstruction = instruction;
					transport.接收任务(instruction);
				} catch (Exception except) {
					error(except, "待机传递任务 " + instruction + " 时");
				}
				return;
			}
			// 堆垛机放货的目的站台不是输送设备时，可认为任务完成
			if (debug > 1)
				debug("待机时，执行完成：" + instruction);
			instLsnr.finish(instruction);
		} else {
			DeviceFacade ssjFrom = analyzer.getSsjFrom(instruction);
			if (!(ssjFrom instanceof Gdht) || ((Gdht) ssjFrom).安装有探货开关) {
				if (ssjFrom.isEmpty() && ssjFrom.jobType == 50 && !ssjFrom.isRunning()) {
					dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssjFrom + " 上未检测到有货。需要传递的任务为 " + instruction);
				}
				if (ssjFrom.getCurrentInst() != null) {
					dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssjFrom + " 上有其他任务" + ssjFrom.getCurrentInst()
					        + "，需要传递的任务为 " + instruction);
				}
			}
			任务完成本地处理(instruction);
			if ("拣选出库".equals(instruction.getType())) {
				待回库指令.add(instruction);
			}
			if (反馈放货完成状态) {
				if (debug > 1)
					debug("转入待机时，反馈指令 " + instruction + " 放货动作完成");
				反馈作业指令放货动作完成(instruction, false);
			}
			try {
				if (debug > 1)
					debug("待机时，将 " + instruction + " 递交给 " + ssjFrom);
				lastPassedInstruction = instruction;
				ssjFrom.接收任务(instruction);
			} catch (Exception except) {
				error(except, "待机传递任务 " + instruction + " 时");
			}
		}
	}

	/**
	 * Step 7 and execNext make the next instruction current before cell data and the screen are
	 * updated. Outward instructions from inbound-to-outbound cells do not update cell data.
	 */
	private void 任务完成本地处理(Instruction instruction) {
		// 当前指令本地执行完成
		instruction.step = 7;
		this.lastFinishedInstruction = instruction;
		execNext(instruction);
		// 入库转出库货位的出库指令不更新库存
		if (!analyzer.isOutward(instruction) || !is入库转出库货位(instruction.getFrom().getKwbh()))
			instLsnr.updateCellData(instruction);
		if (screenID != null)
			Screen.writeMessage(screenID, getInstructionInfo(instruction, true));
	}

	/**
	 * Builds instStepFeedback: an inbound copy for returned pallets, a transfer, inbound or 整盘出库
	 * copy for 转库, or a copy of the type for others. Cells that dock a conveyor whose 应记录有无托盘 is
	 * false are left out, or end the method early.
	 */
	void 反馈作业指令放货动作完成(Instruction instruction, boolean inboundJob) {
		Instruction instStepFeedback = null;
		if (inboundJob) {
			instStepFeedback = new Instruction(instruction.getNo());
			StockCell from = instruction.getFrom();
			TransDevice transDevice = 找到对接输送设备(from);
			if (transDevice == null || transDevice.应记录有无托盘) {
				instStepFeedback.setTo(from);
			}
			instStepFeedback.setType("入库");
		} else {
			if ("转库".equals(instruction.getType())) {
				if (analyzer.getDdjTo(instruction) == this) {
					if (analyzer.getDdjFrom(instruction) == this) {
						instStepFeedback = new Instruction(instruction.getNo());
						instStepFeedback.setType("转库");
						StockCell from = instruction.getFrom();
						TransDevice transDevice = 找到对接输送设备(from);
						if (transDevice == null || transDevice.应记录有无托盘) {
							instStepFeedback.setFrom(from);
						}
						StockCell to = instruction.getTo();
						transDevice = 找到对接输送设备(to);
						if (transDevice == null || transDevice.应记录有无托盘) {
							instStepFeedback.setTo(to);
						}
					} else {
						StockCell to = instruction.getTo();
						TransDevice transDevice = 找到对接输送设备(to);
						if (transDevice != null && !transDevice.应记录有无托盘) {
							return;
						}
						instStepFeedback = new Instruction(instruction.getNo());
						instStepFeedback.setType("入库");
						instStepFeedback.setTo(to);
					}
				} else {
					StockCell from = instruction.getFrom();
					TransDevice transDevice = 找到对接输送设备(from);
					if (transDevice != null && !transDevice.应记录有无托盘) {
						return;
					}
					instStepFeedback = new Instruction(instruction.getNo());
					instStepFeedback.setType("整盘出库");
					instStepFeedback.setFrom(from);
				}
			} else {
				// Instructions with job number 0 or below are used as they are instead of being
				// copied, and are left unmodified.
				if (instruction.getJobNo() > 0)
					instStepFeedback = new Instruction(instruction.getNo());
				else
					instStepFeedback = instruction;
				StockCell from;
				if ((from = instruction.getFrom()) != null) {
					TransDevice transDevice = 找到对接输送设备(from);
					if (transDevice != null && !transDevice.应记录有无托盘) {
						return;
					}
					if (is入库转出库货位(from.getKwbh())) {
						return;
					}
					if (instStepFeedback != instruction) {
						instStepFeedback.setFrom(from);
					}
				} else {
					StockCell to = instruction.getTo();
					TransDevice transDevice = 找到对接输送设备(to);
					if (transDevice != null && !transDevice.应记录有无托盘) {
						return;
					}
					if (instStepFeedback != instruction)
						instStepFeedback.setTo(to);
				}
				if (instStepFeedback != instruction)
					instStepFeedback.setType(instruction.getType());
			}
		}
		if (instStepFeedback != null && instStepFeedback != instruction) {
			instStepFeedback.emptySalvers = instruction.emptySalvers;
			instStepFeedback.setCarrier(instruction.getCarrier());
			instStepFeedback.setProducer(instruction.getProducer());
			instStepFeedback.setStatus(instruction.getStatus());
		}
	}

	/**
	 * 判断某一库位是否为入库转出库的库位
	 * 
	 * @param kwbh 库位编号
	 * @return 库位编号以某一配置的前缀开头时为true
	 */
	private boolean is入库转出库货位(String kwbh) {
		if (this.入库转出库的库位 == null)
			return false;
		for (Map.Entry<String, String> entry : this.入库转出库的库位.entrySet()) {
			if (kwbh.startsWith(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 接着执行下一条指令，如果没有，则当前指令置空
	 */
	private synchronized void execNext(Instruction current) {
		if (current != this.currInst) {
			if (debug > 0)
				debug("出现错误，尝试执行下一条任务时，当前指令和请求参数传递的指令不同");
			return;
		}
		if (instQueue.size() == 0) {
			currInst = null;
			return;
		}
		// A non-empty queue with nothing executable goes to fetchNext.
		Instruction instruction = 从任务队列中取一条可执行的指令(false);
		if (instruction != null) {
			currInst = instruction;
			return;
		}
		fetchNext(current);
	}

    /**
     * Drains the queue with get(), then puts back everything except the choice. A canceled
     * instruction is not put back, so it leaves the queue here. The first executable instruction
     * with priority ≤ 0, or an inbound one at the stacker's current column and layer, wins at
     * once. Otherwise the smallest priority value wins, with ties broken by type alternation,
     * round-robin entrances, then earlier start time. The flag enables shallow-cell checks for
     * positive-priority picks.
     */
    private Instruction 从任务队列中取一条可执行的指令(boolean 云库已开启_判断下一取货口的浅货位是否为空的逻辑) {
        Queue instQueue = this.instQueue;
        List list = new ArrayList(instQueue.size());
        Instruction choice = null;
        Instruction inst = null;

        Stacker device = this.device;
        short liehao = device.getColumn();
        short cenghao = device.getLayer();
        boolean hasNewJob = hasReadyToExecuteStoreJob();
        Instruction last = lastFinishedInstruction;
        String lastType = last != null ? last.getType() : null; // last instruction's type
        int lastIndex = -1; // 上次执行指令的出入库口的索引
        List 执行任务顺序 = this.执行任务顺序;
        if (执行任务顺序 != null) {
            lastIndex = 执行任务顺序.indexOf(last != null
                    ? get出入库口(last) : "");
        }
        InstAnalyzer analyzer = this.analyzer;

        while ((inst = (Instruction) instQueue.get()) != null) {
            if (isCanceled(inst)) {
                continue;
            }
            boolean outward = analyzer.isOutward(inst);
            boolean inward = !outward && analyzer.isInward(inst);
            // A transfer between two stackers counts as outward on its source stacker and inward
            // on its destination.
            if (!(outward | inward)) {
                Ddj v1 = analyzer.getDdjFrom(inst);
                Ddj v2 = analyzer.getDdjTo(inst);
                if (v1 != v2) {
                    if (v1 == this) {
                        outward = true;
                    } else if (v2 == this) {
                        inward = true;
                    }
                }
            }
            StockCell from = 获取取货地址(inst);
            if (!inward && 云库已开启_判断下一取货口的浅货位是否为空的逻辑 && inst.priority > 0) {
                StockCell shiftCell = 获取浅货位地址(from);
                if (from != shiftCell && !库位状态检测接口.检测是否空库位(shiftCell)) {
                    list.add(inst); // 取货口浅货位有货时不执行
                    continue;
                }
                if (!outward) {
                    StockCell to = 获取放货地址(inst);
                    StockCell shiftToCell = 获取浅货位地址(to);
                    if (to != shiftToCell && !库位状态检测接口.检测是否空库位(shiftToCell)) {
                        list.add(inst); // 放货口浅货位有货时不执行
                        continue;
                    }
                }
            }
            String type = inst.getType();
            int index = -1; // index of the priorty
            if (执行任务顺序 != null) {
                index = 执行任务顺序.indexOf(get出入库口(inst));
            }
            if (outward) {
                if ((pause & 2) != 0) { // 出库指令未恢复
                    list.add(inst);
                    continue;
                }
                DeviceFacade target = analyzer.getSsjFrom(inst);
                if (!target.检测是否可以承接出库托盘(hasNewJob, inst)) {
                    if (debug > 5) {
                        debug("队列中出库指令" + inst + " 的承接托盘设备 " + target + " 不能承接托盘");
                    }
                    list.add(inst);
                    continue;
                }
                TransDevice trans = 找到对接输送设备(获取取货地址(inst));
                if (trans != null && !trans.检测是否允许取走托盘(inst)) {
                    if (debug > 5) {
                        debug("队列中出库指令" + inst + " 的取货设备 " + trans + " 不允许取走托盘");
                    }
                    list.add(inst);
                    continue;
                }
                if (inst.priority <= 0) {
                    choice = inst;
                    break;
                }
            } else {
                if ((pause & 1) != 0) { // 入库指令未恢复
                    list.add(inst);
                    continue;
                }
                TransDevice trans = 找到对接输送设备(获取放货地址(inst));
                if (trans != null && !trans.检测是否可以承接出库托盘(false, inst)) {
                    if (debug > 5) {
                        debug("队列中入库指令" + inst + " 的卸货设备 " + trans + " 不能承接托盘");
                    }
                    list.add(inst);
                    continue;
                }
                trans = 找到对接输送设备(获取取货地址(inst));
                if (trans != null && !trans.检测是否允许取走托盘(inst)) {
                    if (debug > 5) {
                        debug("队列中入库指令" + inst + " 的取自设备 " + trans + " 不允许取走托盘");
                    }
                    list.add(inst);
                    continue;
                }
                if (inst.priority <= 0) {
                    choice = inst;
                    break;
                }
                int liehao1 = 转换后的列(from);
                int cengHao1 = Integer.parseInt(from.getLayer());
                if (liehao1 == liehao && cengHao1 == cenghao) { // 移库路途最近优先
                    choice = inst;
                    break;
                }
            }
            // Without an order list, a candidate whose type differs from both the last finished
            // type and the choice's type replaces the choice. Round-robin example: order [A, B, C]
            // with the last finished from B (index 1): a C candidate (index 2) replaces an A
            // choice at equal priority; after C, wrapping to A (0) is preferred.
            if (choice != null && inst.priority >= choice.priority) {
                if (执行任务顺序 == null && !type.equals(lastType)
                        && !choice.getType().equals(type)) {
                    choice = inst;
                } else if (inst.priority == choice.priority) {
                    if (执行任务顺序 != null && 执行任务顺序.indexOf(get出入库口(choice)) != index) {
                        if (index - lastIndex == 1 // Assure the round-robin left shift, not right shift
                                || index == 0 && lastIndex == 执行任务顺序.size() - 1) {
                            choice = inst;
                        }
                    } else if (choice.getType().equals(type)) {
                        if (choice.getStartToExecuteTime() > inst.getStartToExecuteTime()) {
                            choice = inst;
                        } 
                        else if (debug > 5) {
                            debug("队列中指令" + inst + " 的接收任务时间晚于 " + choice);
                        }
                    } 
                   else if (debug > 5) {
                            debug("队列中指令" + inst + " 的类型不同于 " + choice);
                    }
                } else if (debug > 6) {
                    debug("队列中指令" + inst + " 的优先级低于" + choice);
                }
            } else {
                choice = inst;
            }
            list.add(inst);
        }
        // Reinserting from the end with insertBeforeFirst restores the original order ahead of
        // anything queued meanwhile.
        for (int i = list.size() - 1; i >= 0; i--) {
            Instruction tmp = (Instruction) list.get(i);
            if (tmp != choice) {
                instQueue.insertBeforeFirst(tmp);
            }
        }
        return choice;
    }

    private String get出入库口(Instruction instruction) {
        String producer = instruction.getGotoDevice();
        if (producer == null) {
            producer =String.valueOf( instruction.getProducer());
        }
        return producer;
    }

    private int 转换后的列(StockCell from) {
        int liehaoHouChuli1 = Integer.parseInt(from.getColumn());
        return liehaoHouChuli1;
    }

    /**
     * With job number −1 the simulated stacker cycles its directions, column and fork motion.
     * Otherwise, with a loaded fork and an offload target that is waiting (50), still, and clear
     * ahead, it forces the offload (51). In all other cases it sends a recall (55), optionally to
     * the cell given as a String.
     */
    @Override
    public void reset(Object maker) {
        Stacker device = this.device;
        if (jobNo == -1) { // reset fake stacker
            device.setDirection(device.getDirection() == null ? Boolean.TRUE
                    : (device.getDirection().booleanValue() ? Boolean.FALSE : null));
            device.setYDirection(device.getYDirection() == null ? Boolean.FALSE
                    : (!device.getYDirection().booleanValue() ? Boolean.TRUE : null));
            device.setColumn((short) (device.getColumn() + 1));
            short s = (short) (device.getZDirection() + 1);
            if (s > 16) {
                s = 0;
            }
            device.setZDirection(s);
            return;
        }
        if ((pause & 3) == 3) {
            throw new IllegalStateException("出入库都暂停了");
        }
        if (!device.isOnline()) {
            throw new IllegalStateException("设备未联机");
        }
        if (device.getForkPos() != 132) {
            throw new IllegalStateException("货叉不在原位");
        }
        short status = device.getStatus();
        if (status != 48 && status != 50) {
            throw new IllegalStateException("设备未待机");
        }
        String errorMsg = device.getErrorMsg();
        // Only address, timeout and empty-out errors allow a reset without clearing first.
        if (errorMsg != null && !errorMsg.endsWith("地址错") && !errorMsg.endsWith("超时")
                && !errorMsg.endsWith("空出")) {
            throw new IllegalStateException("需要先解警");
        } // 待机状态才能复位(回初始位置,并回机)
        DeviceFacade target = targetToOffload;
        if (!device.isEmpty() && target != null) {
            if (target.jobType != 50) { // 50 待机
                throw new IllegalStateException("必需在设备 " + target + " 待机时才能卸货！");
            }
            if (target.isRunning()) {
                throw new IllegalStateException("必需在设备 " + target + " 静止状态时才能卸货！");
            }
            if (target instanceof Ssj && ((Ssj) targetToOffload).device.isAvailAhead()) {
                throw new IllegalStateException("必需在设备 " + target + " 前端无货时才能卸货！");
            }
            if (debug > 5) {
                debug("手工强制发送卸货电报");
            }
            sendSimpleCommand((byte) 51, null);
            targetToOffload = null;
            return;
        }
        StockCell cell = null;
        if (maker instanceof String) {
            String str = (String) maker;
            cell = new StockCell(str);
        }
        if (COMMAND_BYTES == null) { // use generic OPC api
            writeMessageWithOpc(cell, (byte) 55, 0);
            return;
        }
        byte[] msg = COMMAND_BYTES.clone();
        msg[2] = 55;
        writeJobNo(msg, 3, 0);
        if (cell != null) { // 如果地址号码不为空
            // In the two-address layout the recall cell fills both address slots.
            if (msg[1] == 50) {
                writeAddr(msg, cell, 10);
                writeAddr(msg, cell, 7);
            } else {
                writeAddr(msg, cell, 7);
            }
        }
        // Count −1 keeps the recall from being recorded as pending.
        发送电报(msg, -1);
        lastSentCommandBytes = null; // 下次发报文，无论如何会重发
        if (debug > 9) {
            debug("下发了召回请求");
        }
    }

    /**
     * Writes the OPC items 排, 列, 层, 任务号 and 任务类型 (the last two only when there is no cell), with
     * the ASCII offset removed. Example: row 2, column 5, layer 3, job 17, command 50 gives values
     * {2, 5, 3, 17, 2} and text "2 5 3 17 2". That text becomes the pending command unless the
     * command is 53.
     */
    private void writeMessageWithOpc(StockCell cell, byte command, int jobNo) {
        ItemGroup ig = getItemGroup();
        try {
            StringBuffer sb = new StringBuffer();
            int[] indexes;
            int[] values;
            if (cell != null) {
                indexes = ig.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"});
                short[] addrNos = convertCellNo(cell);
                values = new int[]{addrNos[0] - 48, addrNos[1] - 48, addrNos[2] - 48,
                    jobNo, command - 48};
                sb.append(values[0]).append(' ');
                sb.append(values[1]).append(' ');
                sb.append(values[2]).append(' ');
            } else {
                indexes = ig.getIndex(new String[]{"任务号", "任务类型"});
                values = new int[]{jobNo, command - 48};
            }
            ig.syncWrite(indexes, indexes.length, values);
            sb.append(values[values.length - 2]);
            sb.append(' ');
            sb.append(values[values.length - 1]);
            String msg = sb.toString();
            if (53 != command) {
                lastSentCommandBytes = msg.getBytes();
            }
            if (debug > 1) {
                debug("给PLC下发电报 " + msg);
            }
            // Commands 49, 50 and 51 restart checkState's 6-second gap, and resetting 最近状态改变时间
            // keeps checkState from treating an earlier status change as a reply.
            if (command == 49 || command == 50 || command == 51) {
                最近发送任务电报时间 = System.currentTimeMillis();
            }
            最近状态改变时间 = 0;
        } catch (Exception ex) {
            debug(ex + " when write command " + command);
            throw new IllegalStateException("给PLC下发电报失败：" + command, ex);
        }
    }

    /**
     * With job number −1 the simulated stacker toggles its load and steps its layer and fork
     * position (cycling 129 to 144). Otherwise it sends stop (56), which is not recorded as
     * pending.
     */
    @Override
    public void stop() {
        if (jobNo == -1) { // reset fake stacker
            device.setEmpty(!device.isEmpty());
            device.setLayer((short) (device.getLayer() + 1));
            short s = (short) (device.getForkPos() + 1);
            if (s > 144) {
                s = 129;
            }
            device.setForkPos(s);
            return;
        }
        sendSimpleCommand((byte) 56, null);
        if (debug > 5) {
            debug("下发了急停请求");
        }
    }

    /**
     * Confirms drop-complete with 59 under the device's own job number; outside status 53 it
     * refuses.
     */
    public void 手动确认放货完成() {
        if (device.getStatus() == 53) { // 放货完成
            sendSimpleCommand((byte) 59, null);
            if (debug > 5) {
                debug("下发了强制放货完成通信请求");
            }
        } else {
            throw new IllegalStateException("当前状态并不是“放货完成”");
        }
    }

    /**
     * The test path is taken when the job number is −1 or testStep > 0: it clears the error and,
     * when offline, fakes online standby with the fork at 132. Otherwise the local warning is
     * cleared, an active error sends 53, and with no error any pending command is dropped.
     */
    @Override
    public void clearWarning() {
        Stacker device = this.device;
        if (jobNo == -1 || testStep > 0) { // just for test
            device.setErrorMsg(null);
            short j = (short) (device.getColumn() - 1);
            if (j >= 0) {
                device.setColumn(j);
            }
            if (!device.isOnline()) {
                device.setOnline(true);
                device.setMode((short) 13056);
                device.setStatus((short) 48);
                device.setForkPos((short) 0x84);
            }
            return;
        }
        if (device.getWarningMsg() != null) {
            device.setWarningMsg(null);
        }
        if (device.getErrorMsg() != null) {
            sendSimpleCommand((byte) 53, null);
            if (debug > 9) {
                debug("下发了清警请求");
            }
        } else {
            if (lastSentCommandBytes != null) {
                lastSentCommandBytes = null; // 下次发报文，无论如何会重发
            }
        }
    }

    /**
     *
     * @param pauseCmd null to query
     * @return previous pause command
     */
    @Override
    public Byte pause(Byte pauseCmd) {
        // Bit 0 (1) pauses inbound, bit 1 (2) pauses outbound, 3 pauses both; a null argument only
        // reads the value.
        byte prevCmd = pause;
        if (pauseCmd == null) {
            return prevCmd; // query
        }
        return pause = pauseCmd;
    }

    /**
     * Fork out while dropping (51).
     */
    public boolean 检测是否正在卸货中() {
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
     * Interruptible only with an empty fork in preparation, drop-complete, recall or standby.
     */
    public boolean 正执行可中断作业() {
        if (!device.isEmpty()) {
            return false;
        }
        short stat = device.getStatus();
        if (stat == 54 || stat == 53 || stat == 55 || stat == 48) {
            return true;
        }
        return false;
    }

    @Override
    public boolean 检测是否闲置(Instruction inst) {
        // Idle requires all of: online, no unanswered command, fork at 132, standby or
        // pick-complete, an alarm accepted by 可下发任务的报警, and no FULL_IN current instruction.
        Stacker device = this.device;
        boolean idle = device.isOnline() && (lastSentCommandBytes == null)
                && device.getForkPos() == 132; // 货叉是否在原位
        if (idle) {
            short stat = device.getStatus();
            idle = stat == 48 || stat == 50;
            if (idle) {
                idle = 可下发任务的报警(device.getErrorMsg());
                if (idle) {
                    Instruction currInst = this.currInst;
                    idle = isCanceled(currInst) || !Instruction.FULL_IN.equals(currInst.getStatus());
                }
            }
        }
        return idle;
    }

    @Override
    public boolean isRunning() {
        // Only standby (48) and emergency stop (56) count as not running.
        Stacker dev = device;
        if (dev.getStatus() == 48 || dev.getStatus() == 56) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return device.isEmpty();
    }

	/**
	 * Preparation (54) and fire detection (60) keep the device's reported job number; other
	 * commands with a task use the task's. The address comes from the pick side when the fork is
	 * empty and the drop side when loaded. Example: task job 42, command 50, loaded fork: drop
	 * cell at offset 10, last pick cell at 7.
	 */
	private void sendSimpleCommand(byte command, Instruction task) {
		int taskNo = this.jobNo;
		StockCell addr = null;
		if (task != null) { 
			if (54 != command && 60 != command)
				taskNo = task.getJobNo();
			if (device.isEmpty()) {
				// 取货任务
				addr = 最近执行任务的取货地址 = 获取取货地址(task);
				if (command == 49) {
					当前取货任务的取货设备 = 找到对接输送设备(addr);
					当前放货任务的卸货设备 = null;
				}
			} else {
				addr = 最近执行任务的放货地址 = 获取放货地址(task);
				if (command == 50) { 
					当前放货任务的卸货设备 = 找到对接输送设备(addr);
				}
			}
		}
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr, command, taskNo);
			return;
		}
		byte[] busData = COMMAND_BYTES.clone();
		busData[2] = command;
		writeJobNo(busData, 3, taskNo);
		if (addr != null)
			if (busData[1] == 50) {  
				if (command == 51 || command == 50) {
					writeAddr(busData, addr, 10);
					StockCell pickAddr = 最近执行任务的取货地址;
					if (pickAddr != null)
						writeAddr(busData, pickAddr, 7);
				} else {
					writeAddr(busData, addr, 10);
					writeAddr(busData, addr, 7);
				}
			} else
				writeAddr(busData, addr, 7);
		// Stop, recall and clear-warning (56, 55, 53) are sent with count −1, so they are not
		// recorded as pending; all others with 0.
		发送电报(busData, command != 56 && command != 55 && command != 53 ? 0 : -1); 
	}

	/**
	 * 申请卸货；设备上无货时申请取货
	 */
	public synchronized boolean 尝试卸货() {
		// With a loaded fork it asks the receiving device to take the pallet and sends 51 once it
		// is idle. Otherwise it keeps the target for checkState to retry, moving a shuttle (Fpc)
		// into position. With an empty fork, 51 acts as a pick request from the conveyor at the
		// from cell. Returns true only when 51 was sent for a known device.
		Instruction task = fetchInstruction(jobNo);	//设备当前的作业指令
		if (task == null) {
			if (targetToOffload != null)
				targetToOffload = null;
			if (debug > 1)
				debug("申请卸货时，指令丢失");
			return false;
		}
		TransDevice ssj = null;
		if (!isEmpty()) {
			if (task.step <= 4)
				task.step = 5;
			ssj = 获取卸货设备(task);
			// With no receiving device, 51 is still sent, but the call returns false.
			if (ssj == null) {
				if (debug > 1)
					debug(task + " 申请卸货到 " + task.getTo() + " 失败");
				targetToOffload = ssj;
				offloadingTarget = null;
				sendSimpleCommand((byte) 51, task);
				return false;
			}
			StockCell to = task.getTo();
			if (!ssj.检测是否闲置(task)) {
				if (debug > 1)
					debug(task + " 申请卸货到 " + ssj + " 失败");
				if (task.getTo() != to)
					ssj = 获取卸货设备(task);
				if (ssj instanceof Fpc)
					((Fpc) ssj).gotoOffloadPosition(task);
				targetToOffload = ssj;
				offloadingTarget = null;
				return false;
			}
			sendSimpleCommand((byte) 51, task);
			if (task.getTo() != to)
				ssj = 获取卸货设备(task);
			targetToOffload = null;
			offloadingTarget = ssj;
			beOffloading = true;
			task.step = 5;
			if (debug > 2)
				debug(task + " 成功申请卸货");
		} else {
			ssj = 找到对接输送设备(task.getFrom());
			if (ssj != null && !ssj.检测是否允许取走托盘(task)) {
				if (debug > 0)
					debug(task + " 从 " + ssj + " 申请取货失败");
				targetToOffload = ssj;
				return false;
			}
			sendSimpleCommand((byte) 51, task);
			if (task.step == 3) {
				task.step = 4;
			}
			targetToOffload = null;
			if (debug > 2)
				debug(task + " 成功申请取货");
		}
		return true;
	}

	/**
	 * Outward instructions and transfers to another stacker unload onto the conveyor from
	 * analyzer.getSsjFrom; otherwise onto the conveyor at the destination cell, or null when none.
	 */
	private TransDevice 获取卸货设备(Instruction in) {
		if (analyzer.isOutward(in)) {
			return analyzer.getSsjFrom(in);
		}
		if (analyzer.isTransfer(in) && analyzer.getDdjTo(in) != this) {
			return analyzer.getSsjFrom(in);
		}
		return 找到对接输送设备(in.getTo());
	}

	
	/**
	 * Accepts a frame with '(' first and ')' last. Otherwise it throws with the byte count up to
	 * and including the first ')', or the full length when there is none. Example: length 10 with
	 * ')' at the fourth byte gives 4.
	 */
	private void checkMessage(byte[] response, int offset, int len) throws InvalidMessageException  
	{
		if (response[offset] == '(' && response[offset + len - 1] == ')')
			return;
		if (debug > 5)
			debug("连接的串口上报的电报不正确 " + new String(response, offset, len));
		int i = 0;
		for (; i < len; i++)
			if (')' == response[i + offset]) {
				i++;
				break;
			}
		throw new InvalidMessageException(i);
	}

	private void writeAddr(byte[] busData, StockCell addr, int beginIndex) {
		short[] shorts = convertCellNo(addr);
		for (int i = 0; i < shorts.length; i++)
			write(busData, beginIndex + i, shorts[i]);
	}

	/**
	 * Sends the bytes to every port. On an exception it prints the stack trace and returns before
	 * any bookkeeping. Count 0 records the bytes as pending, and a positive count reports a
	 * resend.
	 */
	private void 发送电报(byte[] bytes, int count) { 
		try {
			for (int i = 0; i < ports.length; i++)
				ports[i].sendMessage(bytes);
		} catch (Exception e) { 
			e.printStackTrace();
			return;
		}
		if (count == 0)
			lastSentCommandBytes = bytes;
		else if (count > 0) {
			dso.emitError(getID(), (count) + " 次重发电报 " + toString(bytes, 0, bytes.length));
		}
		if (debug > 3)
			debug("下发电报 " + toString(bytes, 0, bytes.length));
		byte commandClass = bytes[2];
		if (49 == commandClass || 50 == commandClass || 51 == commandClass)
			this.最近发送任务电报时间 = System.currentTimeMillis();
		最近状态改变时间 = 0;
	}

	/**
	 * Resending stops while either pause bit is set.
	 */
	@Override
	public void resend(byte[] message, int count) {
		if (0 != pause) {	//暂停时不重发
			debug("堆垛机暂停了，电报重发被忽略");
			return;
		}
		发送电报(message, count);
	}

	void setMotorX(Motor x) {
		motorX = x;
		motorX.statusObserver = this;
	}

	void setMotorY(Motor y) {
		motorY = y;
		motorY.statusObserver = this;
	}

	void setMotorZ(Motor z) {
		motorZ = z;
		motorZ.statusObserver = this;
	}

	/**
	 * Records a motor's run time only when it leaves status 0.
	 */
	@Override
	public void motorStatusChanged(String dev, int newStatus, int oldStatus, long duration) {
		if (newStatus != 0 && oldStatus == 0)
			runtimeLogger.record(dev, duration, System.currentTimeMillis()); 
	}

    /**
     * Prunes canceled entries from the front and returns true at the first live one.
     */
    public boolean hasReadyToExecuteStoreJob() {
    	synchronized(就快要执行的入库任务) {
    		List<Instruction>  jobs = 就快要执行的入库任务;
			int i = 0;
			for ( ; i < jobs.size(); i++) 
				if (!isCanceled(jobs.get(i)) ) {
					return true;
				} else {
					jobs.remove(i);
					i--;
				}
			return !jobs.isEmpty();
    	} 
	}

	/**
	 * The same instruction is never listed twice.
	 */
	public void putReadyToExecuteStoreJob(Instruction in) {
		synchronized(就快要执行的入库任务) { 
			if (就快要执行的入库任务.indexOf(in) < 0) {  
				就快要执行的入库任务.add(in);
			}
		}
	}

	void removeReadyToExecuteStoreJob(Instruction in) {
		synchronized(就快要执行的入库任务) {
			就快要执行的入库任务.remove(in);
		}
	}
	  

	/**
	 * Builds an HTML table for the status page. The queue row shows at most six job numbers and
	 * then the total.
	 */
	@Override
	public String 获取详细状态信息() { 
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID()); 
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		if (jobType >= 48) {
			sb.append("<tr><td>当前作业状态<td>").append(jobType == 48 || jobType == 50 ? "待机" : "正执行任务");
		}
		if (jobNo >= 0) {
			sb.append("<tr><td>上报的任务号<td>").append(jobNo);
			if (jobNo != lastJobNo && lastJobNo >= 0)
				sb.append("(上次为").append(lastJobNo).append(")");
		}
		Instruction in = this.currInst;
		if (!isCanceled(in)) {
			sb.append("<tr><td>当前作业指令<td>");
			if (in.getProducer() != null) {
				sb.append(in.getProducer()).append('.');
			}
			sb.append(in.getJobNo());
			sb.append(' ');
			if (in.emptySalvers > 0)
				sb.append("空托盘");
			sb.append(in.getType());
			String carrier = in.getCarrier();
			if (carrier != null) {
				sb.append(" 托盘号 ").append(carrier);
			}
			
			sb.append("<BR>");
			if (in.getFrom() != null) {
				sb.append(in.getFrom());
			} else {
				TransDevice ssj = 找到对接输送设备(获取取货地址(in));
				if (ssj != null)
					sb.append(ssj);
			}
			if (in.getTo() != null) {
				sb.append("->").append(in.getTo());
			} else {
				sb.append("->").append(获取卸货设备(in));
			}
			if (in.getGotoDevice() != null)
				sb.append("->").append(in.getGotoDevice());
		}
		Queue queue = this.instQueue;
		if (queue.size() > 0) {
			sb.append("<tr><td>队列中指令<td>");
			Enumeration inss = queue.elements();
			int i = 0; 
			for (; inss.hasMoreElements();) {
				Instruction ins = (Instruction) inss.nextElement();
				if (!isCanceled(ins)) {
					if (i > 0)
						sb.append(',');
					if (i > 5) {
						sb.append("...共 ").append(queue.size());
						break;
					}
					sb.append(ins.getJobNo());
					i++;
				}
			}
		}
		String joinedPalletNos = this.palletNo;
		if (joinedPalletNos != null && joinedPalletNos.length() > 0) {
			sb.append("<tr><td>托盘号<td>").append(joinedPalletNos);
			if (安装有托盘扫码器)
				sb.append("(来自扫码器)");
		}
		if (lastSentCommandBytes != null)
			sb.append("<tr><td>未执行电报<td>").append(new String(lastSentCommandBytes));
		if (最近发送任务电报时间 > 0)
			sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送任务电报时间));
		if (hasReadyToExecuteStoreJob())
			sb.append("<tr><td>待执行入库指令数<td>").append(就快要执行的入库任务.size());
		if (未自动执行原因 != null) {
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		}
		return sb.toString();
	}

	/**
	 * Lists, single-quoted and comma-separated, the destinations of queued instructions (plus the
	 * sources of relocations below −1), the current destination, and the from or to of pending
	 * return-to-stock instructions. Returns null when empty; relocation requests (100/29) pass it
	 * along.
	 */
	private String 获取所有的临时入库库位列表() {
	    Instruction current = getCurrentInst();
	    StringBuffer sb = new StringBuffer();
	    for (Enumeration elements = instQueue.elements(); elements.hasMoreElements();) { 
	      Instruction queued = (Instruction) elements.nextElement();
	      StockCell addr = queued.getTo();
	      if (addr != null) { 
	        if (sb.length() > 0) {
	        	sb.append(',');
	        }
	        sb.append('\'').append(addr).append('\'');
	        if (queued.priority < -1) {
	          addr = queued.getFrom();
	          if (addr != null) {
	        	sb.append(',');
	            sb.append('\'').append(addr).append('\'');
	          }
	        } 
	      } 
	    } 
	    if (current != null) {
	      StockCell addr = current.getTo();
	      if (addr != null) {
	        if (sb.length() > 0) {
	        	sb.append(',');
	        }
	        sb.append('\'').append(addr).append('\'');
	      } 
	    }	
	    for (Instruction back : 待回库指令) { 
	      if (back.getStatus() != null) {
		      StockCell addr = back.getFrom();
		      if (addr == null)
		    	  addr = back.getTo();
		      if (addr != null) { 
		    	if (sb.length() > 0)
		    		sb.append(',');
		        sb.append('\'').append(addr).append('\'');
		      } 
	      } 
	    } 
    	return sb.length() > 0 ? sb.toString() : null;
	}
  
	/**
	 * Requires an empty, idle stacker at least 6 s after the last task telegram. The current
	 * instruction goes back to the queue front, and the returned instruction's pick is sent at
	 * once as the auto-return instruction.
	 */
	synchronized void 送回之前出库托盘(Instruction in) {
		if (!device.isEmpty())
			throw new IllegalStateException(this + "上有货");
		if (!检测是否闲置(in))
			throw new IllegalStateException(this + "未处于闲置状态");
		if (System.currentTimeMillis() - 最近发送任务电报时间 < 6000)
			throw new IllegalStateException(this + "离最近一次发送给设备的电报后6秒内操作");
		// 把当前指令放回队列头部
		Instruction old = getCurrentInst();
		if (old != null) {
			instQueue.insertBeforeFirst(old);
		}
		this.currInst = in;
		recordLocation(in);
		this.autoBackRetrievalInstruction = in;
		确定执行任务(in, true); 
	}
 
	/**
	 * Writes a version int (1) before pause and the early-pass number; restore reads those two
	 * only when that int is above 0, so both must keep this order.
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeObject(autoBackRetrievalInstruction);
		out.writeInt(1);
		out.writeByte(pause);
		out.writeInt(提前传递到输送设备的任务号);	}
	
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(in);
		autoBackRetrievalInstruction = (Instruction) in.readObject();
		if (in.readInt() > 0) {
			pause = in.readByte();
			提前传递到输送设备的任务号 = in.readInt();
		}
	}

	/**
	 * Requires a loaded, online stacker in standby or pick-complete with the fork home. Action 1
	 * drops at 灭火水箱库位, creating an inbound instruction numbered 10000 if none exists. Action 2
	 * forces the current instruction through 尝试执行任务.
	 */
	void 处理火灾报警(int action) {
		Stacker device = this.device;
		if (device.isEmpty()) {
			throw new IllegalStateException("并未检测到货物");
		}
		if (!device.isOnline()) {
			throw new IllegalStateException("设备未联机");
		}
		if(device.getForkPos() != 132) {
			throw new IllegalStateException("货叉不在原位");
		}
		short status = device.getStatus();
		if (status != 48 && status != 50) {
			throw new IllegalStateException("设备未待机");
		}
		 
		Instruction in = getCurrentInst();
		if (action == 1) { // 放货至灭火水箱库位
			if (in == null) {
				// 无当前指令时新建一条入库指令
				in = new Instruction();
				in.setType("入库");
				in.setJobNo(instLsnr.generateNextJobNo());
				in.setNo(10000);
			}
			in.setTo(灭火水箱库位);
			sendSimpleCommand((byte) 50, in);
		} else if (action == 2) { // 强制执行当前指令
			if (in == null) {
				throw new IllegalStateException("指令丢失，无法确定放货库位");
			}
			if (!尝试执行任务(in, true)) {
				throw new IllegalStateException(this + " 不满足执行任务的强制条件");
			}
		}
	}
	
	/**
	 * Tasks may still be sent with no alarm, an address error, or smoke detected while the fork is
	 * empty.
	 */
	private boolean 可下发任务的报警(String defect) {
		return defect == null || defect.endsWith("地址错") || (defect.indexOf("烟") >= 0 && isEmpty());
	}
	
	/**
	 * For signal handling, smoke is ignorable even with a loaded fork.
	 */
	private boolean 可忽略的报警(String defect) {
		return defect == null || defect.endsWith("地址错") || defect.indexOf("烟") >= 0;
	}

	/**
	 * Makes the fire-detection instruction current, pushing the old one to the queue front. When
	 * online, a loaded fork drops at 紧急卸货地址 under the device's job number, and an empty fork sends
	 * 60 at the pick cell.
	 */
	public synchronized void 接收烟感处理任务(Instruction in) {
		recordLocation(in);
		Instruction oldInst = getCurrentInst();
		Stacker device = this.device;
		if(oldInst != null) {
			instQueue.insertBeforeFirst(oldInst);
			this.currInst = in;
		} else {
			this.currInst = in;
		}
		if(debug>0) {
			debug("接收到火情探测任务后,当前指令变更为:"+currInst+"，之前为："+oldInst);
		}
		if (device.isOnline()) {
			if (!device.isEmpty()) {
				if (紧急卸货地址 != null)
					writeMessageWithOpc(紧急卸货地址, (byte) 50, jobNo);
			} else {
				writeMessageWithOpc(获取取货地址(in), (byte) 60, in.getJobNo());
			}  
		}
	}
  
	/**
	 * An instruction counts as outward when it starts on this stacker and ends elsewhere or
	 * nowhere; the matching pause bit decides.
	 */
	public boolean is人工暂停执行(Instruction in) {
		InstAnalyzer analyzer = this.analyzer;
		if (in.getFrom() != null && analyzer.getDdjFrom(in) == this && (in.getTo() == null || analyzer.getDdjTo(in) != this)) {
			if ((pause & 2) != 0)
				return true; 
		} else { 
			if ((pause &1) != 0)
				return true;
		}
		return false;
	}
}
