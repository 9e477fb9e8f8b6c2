package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AgvCar extends DeviceFacade<Agv> implements MessageHandler,MotorStatusChangeObserver,MessageResender{

	/**
	 * Every port gets this object as a message handler. A null port array is allowed and registers
	 * nothing.
	 */
	public AgvCar(String deviceID,PortComm[] ports) {
		this(deviceID);
		this.ports = ports;
		if(ports != null){
			for(int i = 0; i < ports.length; i++){
				ports[i].addMessageHandler(this);
			}
		}
	}

	private final static String[] ERROR = { "急停按钮触发", "需要复位", "后雷达触发避障",
			"前雷达触发避障", "触边条触发", "轮子打滑", "没有动作码", "取箱前有箱", "送箱前无箱",
			"倒料前无箱", "偏离路径", "无法定位", "取箱超时", "倒料超时", "送箱超时"};
	/**
	 * These are character codes stored as short, so '3' is 51. Status values from the device are
	 * compared against them.
	 */
	final static short 工作模式_联机 = '3';
	
	final static short 状态_待机 = '0';
	final static short 状态_取货中 = '1';
	final static short 状态_取货完成 = '2';
	final static short 状态_放货中 = '3';
	final static short 状态_申请卸货 = '4';
	final static short 状态_放货完成 = '5';
	final static short 状态_取货准备 = '6';
	final static short 状态_召回 = '7';
	final static short 状态_急停 = '8';
	
	private final static short 报警_超限 = '1'; 	
    private final static short 报警_满入 = '5'; 	
    private final static short 报警_空出 = '6'; 	
    private final static short 报警_浅货位有货 = '@';     

	private final static byte COMMAND_STORE     = 0x32;
	private final static byte COMMAND_RETRIEVE  = 0x31; 
	private final static byte COMMAND_OFFLOAD   = 0x33;
	private final static byte COMMAND_CLEAR_WARNING = 0x35;
	private final static byte COMMAND_MOVE    = 0x36; 
	private final static byte COMMAND_RESET=0x37;
	private final static byte COMMAND_STOP=0x38;
	private final static byte COMMAND_DROP_END=0x3b;
	private final static byte COMMAND_FIRE_START=0x3c;
	static byte[] COMMAND_BYTES;
	private final int COMMAND_ID_INDEX = 2;
	private final int COMMAND_JOB_NO_INDEX = 3;
	
	/** 指令队列 */
	List<Instruction> insts = new ArrayList<Instruction>(2);
	CellStatusChecker 库位状态检测接口;
	
	private PortComm[] ports;
	private volatile byte pause = 0;
	private volatile DeviceFacade targetToOffload;
	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private Motor motorX;
	private Motor motorY;
	private Motor motorZ;
	int cntServeLines = 1;

	private volatile TransDevice 承接出库托盘设备;
	private volatile TransDevice 入库托盘来自设备; 
	private ResendThread resendSupport;
	private volatile byte[] lastSentCommandBytes;
	private volatile Instruction autoBackRetrievalInstruction;
	volatile boolean beOffloading;
	 volatile DeviceFacade offloadingTarget;
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

	private volatile long 最近发送任务电报时间;
	private volatile Boolean linked;
	boolean 允许缩叉到换速点时就传递出库任务 = false;
	private volatile int 提前传递到输送设备的任务号 = -1;
	boolean 双伸货叉 = false;	
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	/**	 * 是否自动从管理系统下载属于自己的任务	 */	
	boolean 自动从管理系统下载任务;	
	boolean 反馈放货完成状态; //是否用放货完成状态反应放货任务已经完成	
	private volatile String lastErrMsg;
	volatile long 最近转入待机时间;
	
	Map<String,String> 深浅货位排号对应关系;
	private volatile long 最近接收心跳时间;
	Map<String,String> 入库转出库的库位;
	StockCell 灭火水箱库位;
	StockCell 紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;
	private Map<StockCell,TransDevice> 库位号设备号映射 ;
	private int 单次自动入空盘个数;
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;
	private long 最近状态改变时间 = 0;
	boolean 取货前发取货准备;
	
	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务" ;
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";
	int 双工位agv阶段;
	int phase;
	int last_phase;
	int weight1 = 0;
	int weight2 = 0;
	Instruction  curr1;
	Instruction  curr2;
	int weight = 0;
    int agvaddr=0;
    int agvaddr_copy=0;
    LogWriter lw;
    
    
	/**
	 * Both constructors create instQueue here, so 接收任务 can always queue.
	 */
	public AgvCar(String deviceID) {
		super(new Agv(deviceID));
		instQueue = new Queue<Instruction>();
	}

	
	@Override
	public void 接收任务(Instruction currInst){
		if (ignoreInvalid(currInst)) {
			return;
		}
		
		// An instruction that the analyzer classes as both inward and outward counts as not
		// outward here.
		boolean outward = !analyzer.isInward(currInst)&&analyzer.isOutward(currInst);
		
		recordLocation(currInst);

		// When the incoming job number equals this device's current jobNo, instLsnr supplies a new
		// number so the two jobs do not share one.
		if (jobNo == currInst.getJobNo()) {
			currInst.setJobNo(instLsnr.generateNextJobNo());
		}
		
		// Choosing between queueing and becoming the current instruction happens under this lock,
		// so two concurrent calls cannot both become current.
		synchronized (this) {
			if (getCurrentInst() != null) {
				//收到的指令应该进入队列中
				if(jobNo == 0 && !outward && device.getStatus() == 状态_取货完成){
					currInst.priority = 0;
				}
				// This is an identity check. Re-receiving the tracked 取货准备 instruction clears that
				// tracking and its completion time before it is queued.
				if(最近执行的取货准备任务 == currInst){
					最近取货准备完成时间 = 0;
					最近执行的取货准备任务 = null;
					currInst.priority = 0;
				}
				instQueue.put(currInst);
				if (debug > 5) {
					debug("收到指令 " + currInst+"。队列中指令个数="+instQueue.size());
				}
			} else {
				if (debug > 5) {
					debug("收到指令 " + currInst);
				}
				this.currInst = currInst;
			}
		}
		// This runs outside the lock. If the device docked at the destination is busy with
		// something else, the job is also held by putReadyToExecuteStoreJob.
		if (currInst.getTo() != null) {
			DeviceFacade to = 找到对接输送设备(currInst.getTo());
			if(to != null && !to.检测是否闲置(currInst)){
				putReadyToExecuteStoreJob(currInst);
			}
		}
		String gotoDevice = currInst.getGotoDevice();
		if(gotoDevice != null){
			// If the lookup fails, the error is logged and gotoDevice keeps its original value.
			try {				
				DeviceFacade to = 找到对接输送设备(new StockCell(gotoDevice));
				if(to != null){
					currInst.setGotoDevice(to.getID());
				}
			} catch (Exception e) {
				error(e, currInst.toString());
			}
		}
	}

	@Override
	public void checkState() {
		Agv st = device;
	}

	private void 查找组盘任务() {
		// Without a known source device, screen messages go to this AGV's own screenID.
		DeviceFacade iprPoint = 入库托盘来自设备;
		if(iprPoint == null){
			iprPoint = this;
		}
		Agv obj = device;
		String id = obj.getID();
		final ObjectFromServlet reply = RemoteAccesser.
				commitRequest(100, 16, new Object[]{id, palletNo , 0, null, null});
				if(reply.isSuccess()){
					try {
						Instruction inst = (Instruction)reply.getReturnedValue();
						if(inst != null){
							StockCell to = inst.getTo();
							// An instruction with no destination only raises a warning. The error
							// is emitted once per pallet number, tracked in lastPalletNo.
							if(to == null){
								if(palletNo != lastPalletNo){
									if(iprPoint.screenID != null){
										Screen.writeMessage(iprPoint.screenID, palletNo+"入库出错,"+warn未分配可入库位);
									}
									dso.emitError(id, "处理扫入的条码("+palletNo+")时出现错误："+warn未分配可入库位);
									lastPalletNo = palletNo;
								}
								obj.setWarningMsg(warn未分配可入库位);
								return;
							}
							inst.setProducer(id);
							inst.step = 2;
							((JkManager)instLsnr).putInstruction(inst);
							if(iprPoint.screenID != null){
								Screen.writeMessage(iprPoint.screenID, getInstructionInfo(inst));
							}
						} else {							
							// A count of 0 turns off automatic empty-pallet instructions, so a
							// missing assembly task ends with a warning.
							if(单次自动入空盘个数 <= 0){
								if(iprPoint.screenID != null){
									Screen.writeMessage(iprPoint.screenID, "未找到托盘号 "+palletNo+" 对应的入库作业指令");
								} else {
									if(palletNo != lastPalletNo){
										dso.emitError(id, "未找到托盘号 "+palletNo+" 对应的入库作业指令");
										lastPalletNo = palletNo;
									}
								}
								obj.setWarningMsg(wan未找到组盘任务);
								return;
							}
							
							// 未找到组盘任务时，按设定个数自动生成空盘入库指令
							ObjectFromServlet reply2 = RemoteAccesser.
									commitRequest(100, 23, new Object[]{单次自动入空盘个数, id, palletNo , 0});
							if(reply2.isSuccess()){
								Instruction inst2 = (Instruction)reply2.getReturnedValue();
								if(inst2 != null){
									inst2.setProducer(id);
									inst2.setType("入库");
									inst2.setRemark(inst2.getProducer() + "入" +inst2.emptySalvers+ "个空盘");
									try {
										inst2.step = 2;
										((JkManager)instLsnr).putInstruction(inst2);
									} catch (Exception e) {
										// getMessage can be null, in which case the warning falls
										// back to toString.
										String msg = e.getMessage();
										if(msg == null){
											msg = e.toString();
										}
										obj.setWarningMsg(msg);
										if(this.screenID != null){
											Screen.writeMessage(this.screenID, "处理 "+this +"上空盘入库指令出错,"+e.getMessage());
										}
										if (e.getMessage() == null) {
											e.printStackTrace();
										}
									}
								} else {
									// A null returned value means no cell is assigned yet, so the
									// AGV keeps waiting.
									if(screenID != null){
										String msg = this + "上入空盘"
												+ palletNo+",等待分配可入库位";				
										Screen.writeMessage(screenID, msg);
									} else {
										obj.setWarningMsg("等待分配可入库位");
									}
								}
							}
						}
					} catch (Exception e) {
						obj.setWarningMsg(e.getMessage());
						if(iprPoint.screenID != null){
							Screen.writeMessage(iprPoint.screenID, "入库扫码处理出错,"+e.getMessage());
						} else {
							if(palletNo != lastPalletNo){
									dso.emitError(id, "处理托盘条码("+palletNo+")对应的指令时出现错误："+e.getMessage());
									lastPalletNo = palletNo;
								}
						}
					}
				} else {
					String errMsg = (String)reply.getReturnedValue();
					obj.setWarningMsg(errMsg);
					// The error is reported again only when the pallet number or the message text
					// changes.
					if(palletNo != lastPalletNo || !errMsg.equals(lastErrMsg)){
						lastErrMsg = errMsg;
					lastPalletNo = palletNo;
					if(iprPoint.screenID != null){
						Screen.writeMessage(iprPoint.screenID, "自动入库出错,"+errMsg);
					} else {
						dso.emitError(id, "处理扫入的条码("+palletNo+")时出错："+errMsg);
					}
					if(debug > 1)
						debug("处理扫入的条码("+palletNo+")时出错："+errMsg);
					}
				}
	}
	
	/**
	 * A null argument only reads the current value, and a negative one throws. For example,
	 * passing 3 returns 3, and a later null returns 3.
	 */
	public int 设定自动入空盘的个数(Integer 单次自动入空盘个数){
		if(单次自动入空盘个数 != null){
			if(单次自动入空盘个数 < 0){
				throw new IllegalArgumentException("数值不能小于0");
			}
			this.单次自动入空盘个数 = 单次自动入空盘个数;
		} else {
			单次自动入空盘个数 = this.单次自动入空盘个数;
		}
		return 单次自动入空盘个数;
	}
	
	@Override
	public void 定期请求管理系统处理数据() {
		Agv st = device;
		if(st.isOnline() && st.getErrorMsg() == null){
			return;
		}
	}
	
}
