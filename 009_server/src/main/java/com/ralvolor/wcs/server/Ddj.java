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

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	CellStatusChecker 库位状态检测接口;
	/** 第0位：暂停发送入库任务取货准备电报 */
	private volatile byte pause=0;
	/** 要求堆垛机卸货的目标设备 */
	private volatile DeviceFacade targetToOffload;
	static final short 工作模式_联机 = 0x33;
	static final short 状态_待机 = 0x30,//堆垛机处于待机状态
		状态_取货中=0x31,状态_取货完成=0x32,
		状态_放货中=0x33,状态_申请卸货=0x34,状态_放货完成=0x35,状态_取货准备=0x36,
		状态_召回=0x37,
		状态_急停=0x38;
	private static final short 报警_超限 = 0x31,报警_满入=0x35,报警_空出=0x36;
	private static final short 报警_浅货位有货=0x40;
	private static final byte 
		COMMAND_STORE = 0x32,COMMAND_RETRIEVE = 0x31,
		COMMAND_OFFLOAD = 0x33,
		COMMAND_CLEAR_WARNING = 0x35,COMMAND_MOVE = 0x36,COMMAND_RESET = 0x37,
		COMMAND_STOP = 0x38,COMMAND_DROP_END=0x3b,COMMAND_FIRE_START=0x3c;
	static byte[] COMMAND_BYTES;
	private static final String[] ERROR;
	private PortComm ports[];
	private final int COMMAND_ID_INDEX=2,COMMAND_JOB_NO_INDEX=COMMAND_ID_INDEX+1;
	private volatile StockCell 最近执行任务的取货地址,最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备,当前放货任务的卸货设备;
	private Motor motorX,motorY,motorZ;
	int cntServeLines = 1;//服务于的巷道数量
	private volatile TransDevice 承接出库托盘设备,入库托盘来自设备;
	private ResendThread resendSupport;
	private volatile byte[] lastSentCommandBytes;
	private volatile Instruction autoBackRetrievalInstruction;
	volatile boolean beOffloading;
	volatile DeviceFacade offloadingTarget;
	private final List<Instruction> 就快要执行的入库任务=new ArrayList<Instruction>();
	private volatile long 最近发送任务电报时间;
	private volatile Boolean linked;
	boolean 允许缩叉到换速点时就传递出库任务=false;
	private volatile int 提前传递到输送设备的任务号=-1;
	boolean 双伸货叉=false;
	final List<Instruction> 待回库指令=new ArrayList<>();
	boolean 自动从管理系统下载任务;
	boolean 反馈放货完成状态;
	private volatile String lastErrMsg;
	volatile long 最近转入待机时间;
	Map<String, String> 深浅货位排号对应关系;
	private volatile long 最近接收心跳时间;
	Map<String,String> 入库转出库的库位;
	StockCell 灭火水箱库位,紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;

	private Map<StockCell, TransDevice> 库位号设备号映射;

	private int 单次自动入空盘个数;
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;
	private long 最近状态改变时间=0L;
	boolean 取货前发取货准备;
	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务";
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";

	public Ddj(String id) {
		super(new Stacker(id));
		instQueue = new Queue<Instruction>();		
	}
	/**
	 * Registers this stacker as handler on every given port; null ports are allowed.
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
		if(!isInstIn){
			isFromSsjHandler =ana.isOutward(inst); 
			// Outward jobs, and jobs whose source and target stackers differ, go to the source
			// conveyor when the source address is that conveyor's preAddr; the second condition
			// below applies only when that holds, and a handed-off job is neither recorded nor
			// queued here.
			if ((isFromSsjHandler ||  ana.getDdjFrom( inst)!=ana.getDdjTo( inst))){ //出库任务，或者起止堆垛机不同的任务
				
				TransDevice clsSsjFrom = ana.getSsjFrom(inst);
				if(clsSsjFrom!=null && inst.getFrom().equals(clsSsjFrom.preAddr))
				if( isFromSsjHandler || ana.getDdjTo( inst)!=this){
					clsSsjFrom.接收任务(inst);
					return;
				}
			}
		}		
		recordLocation(inst);
		// A new instruction must not carry the device's current job number, because checkState
		// compares the device job number with the instruction's to decide whether a pick already
		// happened; a duplicate would make a fresh job look picked up.
		if( jobNo==inst.getJobNo()){
			//与当前任务号相同时，重新生成任务号
			inst.setJobNo(instLsnr.generateNextJobNo());
		}
			synchronized (this) {
				if (getCurrentInst() != null) {													
					// With no device job and the pick finished, the queued job gets priority 0.
					if(jobNo==0 && !isFromSsjHandler && device.getStatus()==状态_取货完成){
						inst.priority=0;
					}
					
					// A job whose pick-ready telegram was already sent loses that readiness and is
					// queued with priority 0.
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
					currInst = inst;
				}
			}
			
			// If the conveyor at the destination is busy, the job is also kept as a
			// ready-to-execute store job.
			if(inst.getTo()!=null){
					DeviceFacade clsSsj=找到对接输送设备(inst.getTo());
					if(clsSsj!=null && !clsSsj.检测是否闲置(inst)){
						putReadyToExecuteStoreJob(inst);
					}
			}
			String gotoDevID=inst.getGotoDevice();
			if(gotoDevID!=null){
				try {
					// The goto device id is swapped for the docked conveyor's id; a failed lookup
					// is logged and the instruction keeps its value.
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
		// The link watchdog starts only after the first heartbeat; 30 s of silence reports the
		// loss once, and a null link state counts as connected so the first loss is also reported.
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
				// Recovery clears the stacker message only when it is the disconnect text, so
				// other alarms stay.
				if("通讯断开"==stacker.getErrorMsg()){
					stacker.setErrorMsg(null);
				}
				linked = true;
			}
		}		
		// Automatic dispatch runs only while online with a status below emergency stop (0x38);
		// otherwise the pending reason is cleared below.
		if(stacker.isOnline() && stacker.getStatus() < 状态_急停){
				 
			Instruction currInst = this.currInst;
			short status = stacker.getStatus();
			String warning = stacker.getErrorMsg();
			if (warning!=null){			
				if (warning.endsWith("满入")){
					// A full-in alarm is handled automatically only for an idle, loaded same-cell
					// transfer whose job number matches the device; it gets a new job number so it
					// can be re-sent.
					if (stacker.isEmpty() || status != 状态_待机 ||isCanceled(currInst)
							||(currInst.getJobNo()!=jobNo)
							|| !analyzer.isTransfer(currInst)
							|| !currInst.getFrom().equals(currInst.getTo()))
						return;
					
					int sn = instLsnr.generateNextJobNo();					
					currInst.setJobNo(sn);
				}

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
				if(targetToOffload!=null){
					尝试卸货();
				}
				if( !isCanceled(currInst) )
					未自动执行原因="不处于待机状态";

				return;
			}

			if(targetToOffload!=null){
				尝试卸货();
				if( !isCanceled(currInst))						
					未自动执行原因="等待处理卸货请求";
				return;
			}


			long dutyperiod=System.currentTimeMillis()-最近发送任务电报时间;
			// At least 6 s must pass between job telegrams; a negative gap, from a clock set back,
			// does not block sending.
			if(dutyperiod<6000 && dutyperiod>=0){//距最近一次发送任务电报不足6秒
				if( !isCanceled(currInst))
					未自动执行原因="离最近一次发送电报间隔太短";
				return;
			}
			dutyperiod=System.currentTimeMillis()-最近转入待机时间;
			// Gives the device 200 ms after entering standby before anything new is sent.
			if (dutyperiod<200 && dutyperiod>=0) {
				//刚转入待机不足200毫秒
				return;
			}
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
				
				int jobNo=this.jobNo;							
				if( !isCanceled(currInst)){
					if (getCurrentInst() == currInst) {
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
							// The standby handler may replace the current instruction; stop so the
							// replaced one is not processed further.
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
				// Bit 0 of pause holds back pick-ready telegrams for store jobs.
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

}
