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

/**
 * AGV设备的控制门面。
 */
public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver , MessageResender {

	List<Instruction> insts = new ArrayList<>(2);	
	
	/** 库位状态检测接口 */
	CellStatusChecker 库位状态检测接口;
	
	private volatile  byte pause = 0;
	
	private volatile DeviceFacade targetToOffload;
	
	/** 错误码对应的中文描述 */
	private static final String[] ERROR = new String[] {"急停按钮触发","需要复位","后雷达触发避障","前雷达触发避障","触边条触发","轮子打滑","没有动作码","取箱前有箱","送箱前无箱","倒料前无箱","偏离路径","无法定位","取箱超时","倒料超时","送箱超时"};

	static final short 工作模式_联机= 0x33; // '3'
	static final short 状态_待机= 0x30; // '0'
	static final short 状态_取货中= 0x31; // '1'
	static final short 状态_取货完成= 0x32; // '2'
	static final short 状态_放货中= 0x33;	// '3'
	static final short 状态_申请卸货 = 0x34;	//'4'
	static final short 状态_放货完成 = 0x35; //'5'
	static final short 状态_取货准备 = 0x36;	// '6'	申请取货，准备取货
	static final short 状态_召回 = 0x37;	// '7'
	static final short 状态_急停 = 0x38;	// '8'

	private static final short 报警_超限 = 0x31;
	private static final short 报警_满入 = 0x35;
    private static final short 报警_空出  = 0x36;
    private static final short 报警_浅货位有货= 0x40;
	
	
	////////// 以下用于发送agv机器人的命令字
    private static final byte	COMMAND_STORE		= 0x32;
    private static final byte	COMMAND_RETRIEVE	= 0x31;
    private static final byte	COMMAND_OFFLOAD	= 0x33;
    private static final byte	COMMAND_CLEAR_WARNING	= 0x35;

	private static final byte	COMMAND_MOVE		= 0x36;
	private static final byte	COMMAND_RESET		= 0x37;
	private static final byte	COMMAND_STOP		= 0x38;
	private static final byte	COMMAND_DROP_END		= 0x3B;
	private static final byte	COMMAND_FIRE_START		= 0x3C;

	static byte[] COMMAND_BYTES;

	private PortComm[] ports;
	
	private final int COMMAND_ID_INDEX = 2 ;
	private final int COMMAND_JOB_NO_INDEX = 3 ;
	
	/** 最近执行取货的库位 */
	private volatile StockCell 最近执行任务的取货地址;
	/** 最近执行放货的库位 */
	private volatile StockCell 最近执行任务的放货地址;

	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	
	private Motor motorX;
	private Motor motorY;
	private Motor motorZ;
	
	int cntServeLines = 1;
	
	
	/**
	 * 承接出库任务带上的出库托盘的设备。
	 */
	private volatile TransDevice 承接出库托盘设备;


	/**
	 * 入库托盘是从哪个设备放到AGV上的。
	 */
	private volatile TransDevice 入库托盘来自设备;

	private ResendThread resendSupport;
	private volatile byte[] lastSentCommandBytes;
	
    private volatile Instruction autoBackRetrievalInstruction;
    
    volatile boolean beOffloading;
    
	volatile DeviceFacade offloadingTarget;
	
    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<>();
    
    /** 最近发送任务电报的时间 */
    private volatile long 最近发送任务电报时间;
    
	private volatile Boolean linked;


	boolean 允许缩叉到换速点时就传递出库任务 = false;

	private volatile int 提前传递到输送设备的任务号 = -1;

	boolean 双伸货叉 = false;
	final List<Instruction> 待回库指令 = new ArrayList<>();
	
	boolean 自动从管理系统下载任务;
	
	boolean 反馈放货完成状态;
	
	private volatile String lastErrMsg;
	volatile long 最近转入待机时间;
	Map<String, String> 深浅货位排号对应关系;
	private volatile long 最近接收心跳时间;
	Map<String, String> 入库转出库的库位;
	StockCell 灭火水箱库位;
	StockCell 紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;
	
	private Map<StockCell, TransDevice> 库位号设备号映射;
	private int 单次自动入空盘个数;
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;
	private long 最近状态改变时间 = 0;
	boolean 取货前发取货准备;

	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务";
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";

	int 双工位agv阶段;
	int phase;
	int last_phase;
	int weight1 = 0;
	int weight2 = 0;
	Instruction curr1;
	Instruction curr2;
	int weight = 0;
	int agvaddr = 0;
	int agvaddr_copy = 0;
	LogWriter lw;
	
	public AgvCar2(String id) {
		super(new Agv(id));
		this.instQueue = new Queue<>();
	}

	/**
	 * The handler is registered on every port. A null array is allowed, but each element must be
	 * non-null.
	 */
	public AgvCar2(String id, PortComm[] ports) {
		this(id);
		this.ports=ports;
		if(ports!=null) {
			for (int i = 0; i < ports.length; i++) {
				ports[i].addMessageHandler(this);
			}
		}
	}
	
	@Override
	public void 接收任务(Instruction currInst) {
		if (ignoreInvalid(currInst)) {
			return;
		}
		
		InstAnalyzer analyzer = this.analyzer;
		// True only when the analyzer reports the instruction as outward and not inward. Such
		// instructions are never lowered to priority 0 in the branch below.
		final boolean 是输送线的9er入库指令 = !analyzer.isInward(currInst) && analyzer.isOutward(currInst);
		this.recordLocation(currInst);
		// An instruction that arrives with the same job number as jobNo is given a new one from
		// instLsnr, so it does not reuse that number.
		if(jobNo == currInst.getJobNo()) {
			currInst.setJobNo(this.instLsnr.generateNextJobNo());
		}
		// The check for a current instruction and the choice between queueing and taking it over
		// happen under one lock on this object. Two callers therefore cannot both become the
		// current instruction.
		synchronized (this) {
			if(this.getCurrentInst() !=null) {
				// When jobNo is 0 and the AGV reports pick-up complete, a queued instruction goes
				// to priority 0.
				if (jobNo ==0 && !是输送线的9er入库指令&& device.getStatus() == 状态_取货完成) {
					currInst.priority = 0;
				}
				// If the pick-up preparation instruction comes back, its tracking and the
				// preparation-done time are cleared before it is queued at priority 0.
				if(最近执行的取货准备任务==currInst ) {
					最近取货准备完成时间 =0;
					最近执行的取货准备任务 = null;
					currInst.priority = 0;
				}
				this.instQueue.put(currInst);
				if (this.debug >5 ){
					this.debug("收到指令 "+currInst+"。队列中指令个数="+this.instQueue.size());
				}
			}else {
				if (this.debug >5 ){
					this.debug("收到指令 "+currInst);
				}
				this.currInst = currInst;
			}
		}
		// When the docking conveyor for the destination is busy with something other than this
		// instruction, the instruction is recorded as a store job that is about to run.
		if (currInst.getTo() != null) {
			DeviceFacade device = 找到对接输送设备(currInst.getTo());
			if (device != null && (!device.检测是否闲置(currInst))) {
				this.putReadyToExecuteStoreJob(currInst);
			}
		}
		
		// The escape target comes in as a location string and is replaced by the ID of its docking
		// device. A failed lookup is only logged, and the instruction stays accepted.
		String escape = currInst.getGotoDevice();
		if (escape != null) {
			try {
				DeviceFacade device = 找到对接输送设备(new StockCell(escape));
				if (device != null) {
					currInst.setGotoDevice(device.getID());
				}
			}catch(Exception e) {
				this.error(e,currInst.toString());
			}
		}
	}
    

	@Override
	public void checkState() {
		Agv device = this.device;
    }

	
	private void 查找组盘任务() {
		// Screen messages go to the device that handed the pallet over. This object is used when
		// that device is unknown.
		DeviceFacade tempDevice = 入库托盘来自设备 != null ? 入库托盘来自设备 : this;// for update instruction

		Agv device = this.device;
		String id = device.getID();
		Object[] params = new Object[5];
		params[0] = id;
		params[1] = palletNo;
		params[2] = 0;
		ObjectFromServlet servlet = RemoteAccesser.commitRequest(100, 16, params);
		if (servlet.isSuccess()) {
			try {
				Instruction inst = (Instruction) servlet.getReturnedValue();
				if (inst != null) {

					// The error is reported only when palletNo differs from lastPalletNo, so
					// rescanning the same pallet does not repeat it. The warning text is still set
					// on every call.
					if (inst.getTo() == null) { // 没有找到可分配的货位
						if (palletNo != lastPalletNo) {
									if (tempDevice.screenID != null) {
										Screen.writeMessage(tempDevice.screenID,palletNo + "入库出错," + warn未分配可入库位); 
									}
									dso.emitError(id, "处理扫入的条码("+palletNo+")时出现错误："+warn未分配可入库位);
									lastPalletNo = palletNo;
						}
						device.setWarningMsg(warn未分配可入库位);
						return;
					}
					
					inst.setProducer(id);

					// The step is set to 2 before the instruction is handed to the manager.
					inst.step = 2;

					((JkManager) instLsnr).putInstruction(inst);

					if (tempDevice.screenID != null) {
						Screen.writeMessage(tempDevice.screenID, getInstructionInfo(inst));
					}
				} else {
					// A count of 0 or less turns off automatic empty-pallet inbound. An unmatched
					// pallet then only produces a warning.
					if (this.单次自动入空盘个数 <= 0) {
						
						if (tempDevice.screenID != null) {
							Screen.writeMessage(tempDevice.screenID,"未找到托盘号 "
									+ palletNo + " 对应的入库作业指令");
						} else {
							if (palletNo != lastPalletNo) {
								dso.emitError(id, "未找到托盘号 "
										+ palletNo + " 对应的入库作业指令");
								lastPalletNo = palletNo;
							}
						}
						device.setWarningMsg(wan未找到组盘任务);
						return;
					}
					
					// Each "break m" leaves this block, so one failure ends the empty-pallet
					// attempt without touching the outer handlers.
					m:{
						
						servlet = RemoteAccesser.commitRequest(100, 23, new Object[] { 单次自动入空盘个数,id,palletNo,0 });
						if (servlet.isSuccess()) {
							inst = (Instruction) servlet.getReturnedValue();
							if (inst == null) {
								String warn = "等待分配可入库位";
								if (screenID != null) {
									warn = this + "上入空盘"+ palletNo +","+ warn ;
									Screen.writeMessage(screenID,warn );
								}else {
									device.setWarningMsg(warn);
								}
								break m;
							}
							inst.setProducer(id);
							inst.setType("入库");
							inst.setRemark(inst.getProducer() + "入" +inst.emptySalvers + "个空盘");
							try {
								JkManager manager = (JkManager)instLsnr;
								inst.step = 2;
								manager.putInstruction(inst);
							} catch(Exception exception) {
								// getMessage() may be null, so toString() is used as the warning.
								// The stack trace is printed only in that case.
								String error = exception.getMessage() != null ? exception.getMessage() : exception.toString();
								device.setWarningMsg(error);
								if (screenID != null) {
									error = "处理 "+this+"上空盘入库指令出错,"+exception.getMessage();
									Screen.writeMessage(screenID, error);
								}
								if(exception.getMessage() ==null) {
									exception.printStackTrace();
								}
								break m;
							}
					}
				}
					
				}
			} catch(Exception exception) {
				device.setWarningMsg(exception.getMessage());
				if (tempDevice.screenID != null) {
					Screen.writeMessage(tempDevice.screenID,"入库扫码处理出错,"+exception.getMessage());
				} else {
					if (palletNo != lastPalletNo) {
								dso.emitError(id, "处理托盘条码("+palletNo+")对应的指令时出现错误："+exception.getMessage());
								lastPalletNo = palletNo;
					}
				}
			}
		} else {
			String error = (String) servlet.getReturnedValue();
	
			device.setWarningMsg(error);
			// Repeats are suppressed unless either the pallet or the error text has changed.
			if (palletNo != lastPalletNo || !error.equals(lastErrMsg) ) {
						lastErrMsg = error;
						lastPalletNo = palletNo;
						if (tempDevice.screenID != null) {
							Screen.writeMessage(tempDevice.screenID, "自动入库出错," + error);
						} else {
							dso.emitError(id, "处理扫入的条码("+palletNo+")时出错："+error);
						}
	
						if (this.debug>1) {
							this.debug("处理扫入的条码("+palletNo+")时出错："+error);
						}
			}
		}
	}
	/**
	 * 设定单次自动入空盘的个数；参数为null时只返回当前值
	 * @param n
	 * @return
	 */
	public int 设定自动入空盘的个数(Integer n) {
		final Integer getInt;
		if(null != n) {
			if(n < 0) {
				throw new IllegalArgumentException("数值不能小于0");
			}
			this.单次自动入空盘个数 = n;
			getInt = this.单次自动入空盘个数;
		}else {
			getInt = this.单次自动入空盘个数;
		}
		return getInt;
	}

	
	@Override
	public void 定期请求管理系统处理数据() {
		Agv device = this.device;
		if (device.isOnline() && device.getErrorMsg() == null) {
			return;
		}
	}
	
}
