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
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.ItemGroup;
import java.util.Enumeration;
import java.util.Hashtable;
import com.solrinix.comm.InvalidMessageException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import com.ralvolor.wcs.data.Position;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * AGV小车
 * <br>功能：在WCS中代表一台AGV小车，处理小车上报到WCS的各种电报
 *
 * AGV小车。
 *
 * AGV小车设备
 *
 * Handles telegrams from one dual-station AGV. curr1 is looked up with "0" and curr2 with "1".
 * Each is kept across phases until phase 21/25 finishes it or phase 26 clears both.
 */
@SuppressWarnings("rawtypes")
public class AgvCar extends DeviceFacade<Agv> implements MessageHandler,MotorStatusChangeObserver,MessageResender{

	/**
	 * Builds the Agv through AgvCar(String), then registers this object as message handler on each
	 * port, so every telegram from any port reaches handleMessage; with a null array nothing is
	 * registered and ports stays null.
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

	/**
	 * Alarm texts are indexed two ways: handleMessage passes the ASCII alarm code minus '0' to
	 * getError, so code '2' maps to index 2. processSocket tests bit i of the 16-bit status word
	 * against entry i, so word 5 (bits 0 and 2) yields the first and third texts joined by a
	 * comma.
	 */
	private final static String[] ERROR = { "急停按钮触发", "需要复位", "后雷达触发避障",
			"前雷达触发避障", "触边条触发", "轮子打滑", "没有动作码", "取箱前有箱", "送箱前无箱",
			"倒料前无箱", "偏离路径", "无法定位", "取箱超时", "倒料超时", "送箱超时"};
	/**
	 * Mode value that marks the device online; handleMessage compares the raw mode byte with the
	 * same character '3'.
	 */
	final static short 工作模式_联机 = '3';
	
	/**
	 * Status codes are ASCII digits, so the decimal numbers used elsewhere line up as 48 standby,
	 * 49 picking, 50 pick done, 51 dropping, 52 requesting offload, 53 drop done, 54 pickup
	 * preparation, 55 recall and 56 emergency stop.
	 */
	final static short 状态_待机 = '0';
	final static short 状态_取货中 = '1';
	final static short 状态_取货完成 = '2';
	final static short 状态_放货中 = '3';
	final static short 状态_申请卸货 = '4';
	final static short 状态_放货完成 = '5';
	final static short 状态_取货准备 = '6';
	final static short 状态_召回 = '7';
	final static short 状态_急停 = '8';
	
	/**
	 * Alarm characters that handleMessage checks literally: '1' gets fork, side and position
	 * detail added, '5' and '@' lead to 设备上报满入, and '6' leads to 设备上报空出.
	 */
	private final static short 报警_超限 = '1'; 	
    private final static short 报警_满入 = '5'; 	
    private final static short 报警_空出 = '6'; 	
    private final static short 报警_浅货位有货 = '@';     

	/**
	 * Command codes are ASCII characters too; callers of sendSimpleCommand pass their decimal
	 * values: 49 retrieve, 50 store, 51 offload, 53 clear warning, 54 move, 55 reset, 56 stop, 59
	 * drop end and 60 fire start.
	 */
	private final static byte COMMAND_STORE     = 0x32;
	private final static byte COMMAND_RETRIEVE  = 0x31; 
	private final static byte COMMAND_OFFLOAD   = 0x33;
	private final static byte COMMAND_CLEAR_WARNING = 0x35;
	private final static byte COMMAND_MOVE    = 0x36; 
	private final static byte COMMAND_RESET=0x37;
	private final static byte COMMAND_STOP=0x38;
	private final static byte COMMAND_DROP_END=0x3b;
	private final static byte COMMAND_FIRE_START=0x3c;
	/**
	 * 指令电报模板，为null时通过OPC下发指令
	 */
	static byte[] COMMAND_BYTES;
	/**
	 * Offsets of the command byte and the job number in the telegram template; the sending code
	 * writes to the same positions 2 and 3 directly.
	 */
	private final int COMMAND_ID_INDEX = 2;
	private final int COMMAND_JOB_NO_INDEX = 3;
	
	/** 指令队列 */
	List<Instruction> insts = new ArrayList<Instruction>(2);//执行指令
	/**
	 * Answers whether a cell is empty for every double-deep decision. It is dereferenced without a
	 * null check whenever a shallow cell differs from its deep cell, so it must be set whenever
	 * 深浅货位排号对应关系 maps any line.
	 */
	CellStatusChecker 库位状态检测接口;
	
	/**
	 * Every outgoing telegram is sent to all of these ports in array order.
	 */
	private PortComm[] ports;
	/**
	 * 是否暂停执行新的作业指令，二进制从右往左数:
	 * <br>第一位：0-可执行入库新作业，1-暂停入库新作业
	 * <br>第二位：0-可执行出库新作业，1-暂停出库新作业
	 */
	// 暂停标志，非0时忽略电报重发
	private volatile byte pause = 0;
	/**
	 * Conveyor that a loaded AGV is waiting on before it may offload. 尝试卸货 sets it when that
	 * device is not idle, reset() uses it to force an offload, and 设备上报转入待机 clears it.
	 */
	private volatile DeviceFacade targetToOffload;
	/**
	 * 最近执行的已经调度执行任务的取货库位
	 */
	// 最近执行任务的取货地址，用于待机时的出错提示
	private volatile StockCell 最近执行任务的取货地址;
	/**
	 * 最近执行的已经调度执行任务的放货库位
	 */
	// 最近执行任务的放货地址，用于待机时检查小车所在位置
	private volatile StockCell 最近执行任务的放货地址;
	/**
	 * 最近执行的已经调度执行任务的取货库位对接的输送设备
	 */
	private volatile TransDevice 当前取货任务的取货设备;
	/**
	 * 最近执行的已经调度执行任务的放货库位对接的输送设备
	 */
	private volatile TransDevice 当前放货任务的卸货设备;
	/**
	 * Set through setMotorX, setMotorY and setMotorZ, each of which also registers this object as
	 * the motor's status observer so that motorStatusChanged receives run times.
	 */
	private Motor motorX;
	private Motor motorY;
	private Motor motorZ;
	int cntServeLines = 1;

	/**
	 * Conveyor that takes the pallet off the AGV for the running instruction. 尝试执行任务 chooses it,
	 * and it is read when the fork reaches the speed-change point and when drop done follows an
	 * early handover.
	 */
	private volatile TransDevice 承接出库托盘设备;
	/**
	 * 入库托盘来自的设备，待机时检查其上是否仍有货
	 */
	private volatile TransDevice 入库托盘来自设备; 
	/**
	 * When present, every valid incoming telegram removes lastSentCommandBytes from it, so any
	 * reply counts as the acknowledgement that stops resending.
	 */
	private ResendThread resendSupport;
	/**
	 * Last tracked command, set by 发送电报 with resend count 0 and by OPC writes other than clear
	 * warning. While it is non-null, 检测是否闲置 returns false; handleMessage clears it on the next
	 * reply.
	 */
	private volatile byte[] lastSentCommandBytes;
	/**
	 * 自动回库任务
	 */
	// 送回之前出库托盘时自动下发的指令
	private volatile Instruction autoBackRetrievalInstruction;
	/**
	 * Set by 尝试卸货 after an offload command goes out and cleared in 设备上报转入待机; offloadingTarget
	 * holds the conveyor it went to.
	 */
	volatile boolean beOffloading;
	 volatile DeviceFacade offloadingTarget;
	/**
	 * 即将执行的入库任务
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

	/**
	 * 最近一次发送任务电报的时间点
	 */
	private volatile long 最近发送任务电报时间;
	/**
	 * Null until the first telegram or disconnect, so even the very first disconnect is reported.
	 * It is FALSE after a disconnect, which makes the next telegram clear the disconnect error.
	 */
	private volatile Boolean linked;
	/**
	 * 是否允许在缩叉到换速开关时就传递出库托盘信息给输送设备。
	 */
	boolean 允许缩叉到换速点时就传递出库任务 = false;
	/**
	 * 提前传递到输送设备的任务号，下发执行电报后重置为-1
	 */
	// 已经提前传递到输送设备的指令所属的任务号，-1表示没有
	private volatile int 提前传递到输送设备的任务号 = -1;
	/**
	 * 是否双伸货叉
	 */
	boolean 双伸货叉 = false;	
	/**
	 * 等待回库的指令
	 */
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	/**	 * 是否自动从管理系统下载属于自己的任务	 */	
	boolean 自动从管理系统下载任务;	
	// 是否需要在全部完成（满入和空出）时反馈放货动作完成
	// 是否反馈指令的放货动作完成
	boolean 反馈放货完成状态; //是否用放货完成状态反应放货任务已经完成	
	/**
	 * Shared by alarm handling and pallet-scan errors to suppress repeats; a message is emitted
	 * only when it differs from this value.
	 */
	private volatile String lastErrMsg;//最近一次上报的报警信息
	/**
	 * Set when the status falls to standby from dropping or from drop done.
	 */
	volatile long 最近转入待机时间;
	
	/**
	 * 深货位对应排号对应浅货位排号
	 */
	Map<String,String> 深浅货位排号对应关系;
	private volatile long 最近接收心跳时间;
	/** 库位编号前缀 -> 转出库时使用的出库口 */
	Map<String,String> 入库转出库的库位;
	/**
	 * Drop target used by 处理火灾报警 in mode 1.
	 */
	StockCell 灭火水箱库位;
	/**
	 * 接收烟感处理任务时，有货车辆的紧急卸货地址
	 */
	StockCell 紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;
	/*库位到接驳设备的映射关系，根据库位可以快速查找到接驳设备*/
	private Map<StockCell,TransDevice> 库位号设备号映射 ;
	/**
	 * Number of empty pallets requested per scan when no palletising job exists. 0 disables the
	 * automatic request, and 设定自动入空盘的个数 rejects negative values.
	 */
	private int 单次自动入空盘个数;
	/**
	 * Instruction whose pickup preparation was sent by 尝试执行取货准备, paired with the time the device
	 * returned to standby after it. 尝试执行任务 makes any other instruction wait until 5000 ms have
	 * passed since that time.
	 */
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;
	/**
	 * Time of the last status change seen in handleMessage; it is reset to 0 whenever a command is
	 * sent.
	 */
	private long 最近状态改变时间 = 0;
	/**
	 * 设备离取货库位较远时，是否先发取货准备
	 */
	boolean 取货前发取货准备;
	
	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务" ;
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";
	/**
	 * Phase numbers from processSocket. Before each update last_phase receives the previous
	 * 双工位agv阶段, so last_phase != phase marks the first telegram of a phase. Phase 48 stores 0x8F
	 * instead, and JkManager receives this value.
	 */
	int 双工位agv阶段;
	int phase;
	int last_phase;
	/**
	 * Weights recorded when station 1 and station 2 finish picking, in phases 5 and 9.
	 */
	int weight1 = 0;
	int weight2 = 0;
	//有多条指令分别在2个工位执行，不会同时在1个工位执行？？？
	Instruction  curr1;
	Instruction  curr2;
	/**
	 * Set by phase 101 to the reported value times 10 and reset to 0 after phases 5 and 9, which
	 * refuse to run while it is 0 or less.
	 */
	int weight = 0;
    /**
     * Phase 100 sets both fields. Later phases fall back to agvaddr_copy when agvaddr is 0 and
     * reset agvaddr to 0 after use, so the copy keeps the last address; the copy is also saved to
     * file.
     */
    int agvaddr=0;
    int agvaddr_copy=0;
    /**
     * Needed by logwrite, which processSocket calls first on every telegram.
     */
    LogWriter lw;

	/**
	 * Optional rotation of outlet names; when set, 从任务队列中取一条可执行的指令 prefers the outlet that follows
	 * the one used by the last finished instruction.
	 */
	List<String> 执行任务顺序 = null;
	/**
	 * Any positive value makes clearWarning change only local fields, as it does when jobNo is -1.
	 */
	private int testStep;
    
    
	/**
	 * Wraps a new Agv with the given ID and creates the empty instruction queue; ports stay unset.
	 */
	public AgvCar(String deviceID) {
		super(new Agv(deviceID));
		instQueue = new Queue<Instruction>();
	}

	
	/**
	 * Makes the instruction current when none exists and queues it otherwise; instructions that
	 * ignoreInvalid rejects are dropped before any state changes.
	 */
	@Override
	public void 接收任务(Instruction currInst){
		if (ignoreInvalid(currInst)) {
			return;
		}
		
		boolean outward = !analyzer.isInward(currInst)&&analyzer.isOutward(currInst);
		
		recordLocation(currInst);

		// A newly received instruction may not carry the job number the device is currently
		// reporting, so a fresh number is generated for it in that case.
		if (jobNo == currInst.getJobNo()) {
			currInst.setJobNo(instLsnr.generateNextJobNo());
		}
		
		synchronized (this) {
			if (getCurrentInst() != null) {
				//收到的指令应该进入队列中
				if(jobNo == 0 && !outward && device.getStatus() == 状态_取货完成){
					currInst.priority = 0;
				}
				// An instruction whose pickup preparation already ran is also promoted to priority
				// 0, and the 5-second wait tied to that preparation is disarmed.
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
		// When the destination conveyor is busy, the instruction is listed as a store job about to
		// run, which makes hasReadyToExecuteStoreJob true for outbound checks.
		if (currInst.getTo() != null) {
			DeviceFacade to = 找到对接输送设备(currInst.getTo());
			if(to != null && !to.检测是否闲置(currInst)){
				putReadyToExecuteStoreJob(currInst);
			}
		}
		// gotoDevice is read as a cell number and replaced by the ID of the conveyor at that cell.
		// It stays unchanged when no conveyor matches, and a failure to build the cell is only
		// logged.
		String gotoDevice = currInst.getGotoDevice();
		if(gotoDevice != null){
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
	}

	/**
	 * Asks the management side (request 100/16) for the inbound job of the scanned palletNo and
	 * queues it at step 2 with this AGV as producer. Messages go to the screen of 入库托盘来自设备, or of
	 * this device when that is null. A job without a destination cell only sets a warning, and a
	 * missing job falls back to requesting empty pallets when 单次自动入空盘个数 is positive.
	 */
	private void 查找组盘任务() {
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
							if(to == null){
								// lastPalletNo keeps the same pallet from being reported again,
								// while the warning is refreshed on every call.
								if(!java.util.Objects.equals(palletNo, lastPalletNo)){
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
							// Step 2 is the value 确定执行任务 gives an instruction once its pickup is
							// issued.
							inst.step = 2;
							((JkManager)instLsnr).putInstruction(inst);
							if(iprPoint.screenID != null){
								Screen.writeMessage(iprPoint.screenID, getInstructionInfo(inst));
							}
						} else {							
							if(单次自动入空盘个数 <= 0){
								if(iprPoint.screenID != null){
									Screen.writeMessage(iprPoint.screenID, "未找到托盘号 "+palletNo+" 对应的入库作业指令");
								} else {
									if(!java.util.Objects.equals(palletNo, lastPalletNo)){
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
								// The reply carries one inbound instruction for the empty pallets;
								// its remark records the producer and the emptySalvers count.
								Instruction inst2 = (Instruction)reply2.getReturnedValue();
								if(inst2 != null){
									inst2.setProducer(id);
									inst2.setType("入库");
									inst2.setRemark(inst2.getProducer() + "入" +inst2.emptySalvers+ "个空盘");
									try {
										inst2.step = 2;
										((JkManager)instLsnr).putInstruction(inst2);
									} catch (Exception e) {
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
							if(!java.util.Objects.equals(palletNo, lastPalletNo)){
									dso.emitError(id, "处理托盘条码("+palletNo+")对应的指令时出现错误："+e.getMessage());
									lastPalletNo = palletNo;
								}
						}
					}
				} else {
					// On failure the reply value is the error text. Screen or error output happens
					// only when the pallet number or the text has changed since the last report.
					String errMsg = (String)reply.getReturnedValue();
					obj.setWarningMsg(errMsg);
					if(!java.util.Objects.equals(palletNo, lastPalletNo) || !errMsg.equals(lastErrMsg)){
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
	 * Null only reads the stored count. Any other value must be 0 or more and is stored, so
	 * passing 3 stores and returns 3, and a later null returns 3.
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

	/**
	 * Decodes one framed status telegram. From offset: 0 '(', 1 type, 2 mode, 3 status, 4-7 job
	 * number, 8 alarm, 9-11 line, column and layer, 12-13 signals 1 and 2, 14 direction bits,
	 * 15-22 and 23-30 eight-digit horizontal and Y positions, 31 signal 3, 32 load bits, 33 fork
	 * position, 34 Z direction, and with type 50 a 12-byte pallet number at 35-46.
	 */
	@Override
	public void handleMessage(PortComm comm, byte[] bytes, int offset, int count) {
		// A null array means the link dropped. The error is emitted once per drop, because linked
		// turns false and later null calls skip this block.
		if (bytes == null) {//通讯断开
			if (linked == null || linked) {
				linked = false;
				String msg = device.getErrorMsg(); 
				String errMsg = "通讯断开";
				if (msg != errMsg) {
					device.setErrorMsg(errMsg);
					dso.emitError(getID(), errMsg);
				}
				device.setOnline(false);
			}
			return;
		}
		
		if (linked == Boolean.FALSE) {
			device.setErrorMsg(null);
		}
		
		linked = true;
		
		if (debug > 6) {
			debug("收到电报：" + toString(bytes, offset, offset + count));
		}
		
		// Invalid framing throws before any device field changes.
		checkMessage(bytes, offset, count);
		Agv agv = device;
		int i = 1 + offset;
		short type = read(bytes, i++);

		short mode = read(bytes, i++);
		// The mode character goes into the high byte: '3' (0x33) becomes 0x3300, which is 13056,
		// the value clearWarning writes when it forces the car online.
		agv.setMode((short) (mode << 8 & 0xFF00));
		
		boolean old = agv.isOnline();
		boolean online = mode == '3';
		agv.setOnline(online);
		
		short status = read(bytes, i++);
		short oldStatus = agv.getStatus();
		// Entering standby from dropping or drop done records the standby time. Leaving pickup
		// preparation while a preparation is pending records its finish time for the 5-second wait
		// in 尝试执行任务.
		if (status == 48) {
			if (oldStatus == 51 || oldStatus == 53) {
				最近转入待机时间 = System.currentTimeMillis();
			} else if (oldStatus == 54 && 最近执行的取货准备任务 != null) {
				最近取货准备完成时间 = System.currentTimeMillis();
			}
		}
		agv.setStatus(status);
		if (status != oldStatus) {
			最近状态改变时间 = System.currentTimeMillis();
		}
		
		int old_job_no = jobNo;
		int job_no = getJobNo(bytes, i);
		i += 4;
		
		short error = 0;
		error = read(bytes, i++);
		
		// Each position byte is one ASCII digit, so '7' gives 7.
		agv.setLine((short)(read(bytes, i++) - '0'));
		agv.setColumn((short)(read(bytes, i++) - '0'));
		agv.setLayer((short)(read(bytes, i++) - '0'));
		
		//变量名_0
		agv.updateSignal(1, bytes[i++]);
		
		//变量名_127
		agv.updateSignal(2, bytes[i++]);
		
		int vvv = read(bytes, i++);
		// Bits 0-1 give the X direction and bits 2-3 the Y direction: none set is null, the lower
		// bit of the pair is TRUE, otherwise FALSE. For 6, (6&3)=2 gives FALSE and (6&12)=4 gives
		// TRUE.
		agv.setDirection((vvv & 3) == 0 ? null : ((vvv & 1) != 0 ? Boolean.TRUE : Boolean.FALSE));
		agv.setYDirection((vvv & 12) == 0 ? null : ((vvv & 4) != 0 ? Boolean.TRUE : Boolean.FALSE));
		
		int size = 8;
		// Integer.parseInt throws NumberFormatException if the eight characters are not a number,
		// which ends the handling of this telegram.
		agv.setHorizonalPos(Integer.parseInt(readNoString(bytes, i, size)));
		i += size;
		agv.setYPos(Integer.parseInt(readNoString(bytes, i, size)));
		i += size;

		agv.updateSignal(3, bytes[i++]);
		
		short csInd = read(bytes, i++);
		// Bit 1 of the load byte means loaded; 0x32 has it set, so the car counts as not empty.
		agv.setEmpty((csInd & 2) != 2);
		agv.updateSignal(4, (byte)csInd);

		agv.setForkPos(read(bytes, i++));
		
		agv.setZDirection(read(bytes, i++));
		
		// A pallet field that is blank after trimming leaves palletNo null.
		if (type == 50) {//报文带托盘号
			byte[] bs = new byte[12];
			System.arraycopy(bytes, i, bs, 0, bs.length);
			String pallet_no = new String(bs).trim();
			palletNo = pallet_no.length() > 0 ? pallet_no : null;
		}
		
		// A changed job number triggers 设备上报新任务号 once, and jobNo keeps the new value for the
		// handlers below.
		if (job_no != old_job_no) {
			jobNo = job_no;
			设备上报新任务号(job_no);
		}
		
		// Any valid telegram acknowledges the last tracked command, so it is dropped from
		// resending and 检测是否闲置 can become true again.
		if (lastSentCommandBytes != null) {//收到应答后，不再重发最近发送的指令
			if (resendSupport != null) {
				resendSupport.deleteItem(lastSentCommandBytes);
			}
			lastSentCommandBytes = null;
		}

		// In any mode other than online, the telegram only updates fields; no alarm or status
		// handling runs.
		if (!agv.isOnline()) {
			return;
		}
		
		String err = null;
		boolean sendedErr = false;
		// An alarm byte of '0' or above is a code. getError turns the code minus '0' into text,
		// and a null text with a stored lastErrMsg means the alarm was cleared.
		if (error >= 48) {//有报警码
			err = getError(ERROR, error - 48);
			agv.setErrorMsg(err);
			if (err != null) {
				// For empty-out, the source cell is prefixed when the current instruction matches
				// the reported job; otherwise an earlier, already prefixed message that contains
				// the same text is kept.
				if (error == '6') {
					Instruction inst = currInst;
					if (isCanceled(inst) || inst.getJobNo() != job_no) {
						if (lastErrMsg != null && lastErrMsg.indexOf(err) >= 0) {
							err = lastErrMsg;
							agv.setErrorMsg(err);
						}
					} else {
						if (inst.getFrom() != null) {
							err = inst.getFrom() + err;
						} else {
							err = inst.getTo() + err;
						}
					}
				} else if (error == '5' || error == '@') {
					// For full-in and occupied-shallow alarms, the prefix is the source cell while
					// the car is empty and the destination cell while it is loaded.
					Instruction inst = currInst;
					if (isCanceled(inst) || inst.getJobNo() != job_no) {
						if (lastErrMsg != null && lastErrMsg.indexOf(err) >= 0) {
							err = lastErrMsg;
							agv.setErrorMsg(err);
						}
					} else {
						StockCell ss = agv.isEmpty() ? inst.getFrom() : inst.getTo();
						err = ss + err;
						agv.setErrorMsg(err);
					}
				} else if (error == '1') {
					// For alarm '1' the text is built from the fork position, the set bits of
					// signal 3 (bit 0 right, 1 left, 2 front, 3 rear, 4 top), the matching
					// instruction, and column and layer. A signal 3 value of 5 adds ".右端.前端".
					agv.setErrorMsg(err);
					String forkPos = agv.getForkPos() == 132 ? "叉原位" : "叉非原位";
					
					err = forkPos + err;
					
					byte lr = agv.getSignalByteValue(3);
					if ((lr & 1) != 0) {
						err += ".右端";
					}
					if ((lr & 2) != 0) {
						err += ".左端";
					}
					if ((lr & 4) != 0) {
						err += ".前端";
					}
					if ((lr & 8) != 0) {
						err += ".后端";
					}
					if ((lr & 16) != 0) {
						err += ".上端";
					}
					
					Instruction inst = currInst;
					if (!isCanceled(inst) && inst.getJobNo() == job_no) {
						err += "，对应指令 " + inst;
					}
					
					err = err + "，所在列层 " + agv.getColumn() + " " + agv.getLayer();
				}
				// sendedErr becomes true only when a new text is emitted or a cleared alarm is
				// noticed, so 设备上报空出 and 设备上报满入 run once per alarm even though telegrams keep
				// repeating it.
				if (dso != null && !err.endsWith("停准") && !err.equals(lastErrMsg)) {
					dso.emitError(agv.getID(), err);
					sendedErr = true;
					lastErrMsg = err;
				}
			} else if (lastErrMsg != null) {//报警已解除
				lastErrMsg = null;
				sendedErr = true;
			}
		}
		
		if (error == '6' && sendedErr) {
			设备上报空出();
		} else if ((error == '5' || error == '@') && sendedErr) {
			设备上报满入(error == '5');
		} else if (error == 0 || 可忽略的报警(err)) {
			// With no alarm byte, or one that 可忽略的报警 accepts, normal status processing continues.
			无报警下的关键信号处理(old, oldStatus);
		}
	}
	
	/**
	 * 无报警或报警可忽略时，根据设备状态及货叉位置处理任务进度
	 */
	private void 无报警下的关键信号处理(boolean old, int oldStatus) {
		// Drives instruction progress from status and fork position. old and oldStatus describe
		// the state before the telegram just decoded, and most branches compare the device's job
		// number with currInst before acting.
		Agv agv = device;

		int st = agv.getStatus();
		
		byte lr = agv.getSignalByteValue(2);
		
		short forkPos = agv.getForkPos();
		//刚上线、空车且闲置时，不按状态变化处理
		if (old || st == 50 || !agv.isEmpty() || !检测是否闲置(null)) {
			// Pick done and drop done are handled on every telegram in those states. Other
			// statuses from 49 to 56 are handled only on change, which here covers 49, 51, 52 and
			// 54 to 56 because 50 and 53 are caught first.
			if (st == 50) {//取货完成到原位置
				设备上报取货任务完成();
			} else if (st == 53) {
				if (oldStatus != 51) {
					dso.emitError(getID(), oldStatus + " 直接转入放货完成");
				}
				设备上报放货完成();
			} else if (st > 48 && st <= 56 && oldStatus != st) {
				设备上报开始执行任务(st);
			} else if (st == 48) {
				int job_no = jobNo;
				if (job_no == 0) {//没有要执行的指令
					return;
				}
				if (forkPos != 132) {
					dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + oldStatus);
				}
				// A stored alarm text here means the device went to standby after an alarm, and
				// the device must be idle. If the car is empty with the matching job, a
				// fire-detection instruction finishes and others at step 2 or more complete
				// through 执行任务转待机处理.
				if (lastErrMsg != null) {
					if (!检测是否闲置(null)) {
						if (debug > 0) {
							debug("解警后设备上报待机，但未处于闲置状态");
						}
						return;
					} else {
						Instruction inst = currInst;
						if (!agv.isEmpty()) {//有货+解警上报待机，有问题
							if (!isCanceled(inst) && job_no == inst.getJobNo()) {
								
							} else {
								agv.setWarningMsg("解警后有货");
								dso.emitError(agv.getID(), "解警后有货,等待确认人工处理。当前指令为 " + inst);
							}
						} else {//空车解警
							if (!isCanceled(inst)) {//发生报警前，此车正在执行出入库任务
								if (job_no == inst.getJobNo()) {
									if (inst.getType().equals("火情探测")) {//火情探测动作完成
										instLsnr.finish(inst);
										fetchNext(inst);
									} else {
										if (inst.step < 2) {//还没有取货，无需设备伸叉取货
											debug("转入待机时，当前指令执行的步骤数 " + inst.step);
										} else {
											执行任务转待机处理(false);
										}
									}
								} else {
									// A mismatched job is tolerated while the instruction has not
									// passed step 2 and the car is still empty.
									if (inst.step <= 2 && agv.isEmpty()) {
										return;
									}
									agv.setWarningMsg("解警后任务号不匹配");
									dso.emitError(agv.getID(), "解警后当前指令 " + inst + " 的任务号 " + inst.getJobNo() + " 和设备上报的任务号 " + job_no + " 不匹配");
								}
							}
						}
					}
				} else if (oldStatus > 48) {
					// Coming from a running status, an empty car ends the task through 设备上报转入待机,
					// while a loaded car with a mismatched job needs manual handling.
					if (!agv.isEmpty()) {
						//判断转运车到转入待机状态，而没有设备上报放货完成状态
						Instruction inst = currInst;
						if (isCanceled(inst) || job_no != inst.getJobNo()) {
							agv.setWarningMsg("待机后有货");
							dso.emitError(agv.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
						}
					} else {//若此处检测到叉回原位时，说明前一个放货动作完成，而且任务指令没有工作了
						设备上报转入待机(oldStatus);
					}
				} else if (oldStatus == 48) {
					// Standby following standby only completes a matching fire-detection
					// instruction.
					Instruction inst = currInst;
					if (!isCanceled(inst) && job_no == inst.getJobNo()) {
						if (inst.getType().equals("火情探测")) {
							instLsnr.finish(inst);
							fetchNext(inst);
						}
					}
				}
			}
		}

		int job_no = jobNo;
		TransDevice lift = 入库托盘来自设备;
		// With the fork home and the car not dropping, the pallet has left the source lift, so the
		// lift's bound instruction and matching pallet number are cleared. Status 52 then starts
		// 尝试卸货.
		if (forkPos == 132 && st != 51) {
			if (lift != null && lift.boundFor != null && !agv.isEmpty()) {
				Instruction inst = currInst;
				if (inst == null || analyzer.isOutward(inst)) {
				} else {
					if (lift.boundFor.getNo() == inst.getNo()) {//取托盘后清除待出库指令
						lift.boundFor = null;
						if (debug > 4) {
							debug("从 " + lift + " 上取到托盘后，清除同时出入库的作业指令 " + inst);
						}
					}
					// Lift data is cleared only when the lift carries this job, has no job, or is
					// an inbound-entry Sjt or Ssj.
					if (lift.jobNo == job_no || lift.jobNo <= 0 || lift instanceof Sjt && ((Sjt)lift).入库口设备 || lift instanceof Ssj && ((Ssj)lift).入库口) {
						String pn = lift.palletNo;
						if (pn != null && pn.equals(inst.getCarrier())) {
							if (debug > 2) {
								debug("清除托盘取自设备 " + lift + " 上的托盘号" + pn);
							}
							lift.palletNo = null;							
						}
						if (lift.jobNo <= 0 || lift.检测是否闲置(inst)) {
							if (lift.screenID != null) {
								Screen.writeMessage(lift.screenID, null);
							}
						}
					}
				}
			}//if lift.boundFor != null
			if (st == 52) {
				尝试卸货();
			}
			return;
		}
		
		short qdPos = agv.getZDirection();
		// The rest runs only for drop done, or for dropping while the Z direction is not 128. It
		// then needs a receiving device, the matching instruction past step 3, and a device linked
		// before or after the receiver.
		if (st != 53 && (st != 51 || qdPos == 128)) {
			return;
		}
		
		Instruction inst = getCurrentInst();
		
		final TransDevice out = 承接出库托盘设备;
		if (out == null) {
			return;
		}
		if (isCanceled(inst) || inst.getJobNo() != job_no) {
			return;
		}
		
		if (inst.step <= 3) {
			return;
		}

		if (out.getNext() == null && out.getPrevious() == null) {
			return;
		}
		
		// At Z positions 129 or 132, a preceding Fpc is told to prepare for the pallet and nothing
		// else happens.
		if ((qdPos == 129 || qdPos == 132) && out.getPrevious() instanceof Fpc) {
			Fpc fpc = (Fpc) out.getPrevious();
			if (debug > 5) {
				debug("开始伸叉将托盘到" + out + "时，通知小车 " + fpc + " 做好取货准备。对应指令为 " + inst.getNo());
			}
			fpc.putReadyToExecuteJob(this, inst);
			return;
		}
		// Early handover happens when signal 2 bit 4 is set, the car is empty, the receiver is
		// loaded, the option is on, the fork is at 130 or 136, and the car is at the receiver's
		// column and layer. The instruction then goes to that device at step 7, and 提前传递到输送设备的任务号
		// records its job, so later drop-done and standby reports treat it as passed on.
		if ((lr & 16) != 0 && agv.isEmpty()) {
			
			if (!out.isEmpty() && 允许缩叉到换速点时就传递出库任务) {
				if (out instanceof Gdht) {//灵活换轨设备不提前传递

				} else if (forkPos == 130 || forkPos == 136) {
					StockCell addr = out.preAddr;
					int c = 转换后的列(addr);
					int l = Integer.parseInt(addr.getLayer());
					if (agv.getColumn() == c && agv.getLayer() == l) {//检测当前货叉的位置是否与申请托盘的货位（输送设备）对应
						if (debug > 2) {
							debug("缩叉到换速开关位置时，将 " + inst + " 递交给 " + out); 
						}
						try {
							instLsnr.updateCellData(inst);
							lastPassedInstruction = inst;
							lastFinishedInstruction = inst;
							inst.step = 7;
							out.接收任务(inst);
							if (palletNo != null) {
								palletNo = null;
							}
							提前传递到输送设备的任务号 = job_no;
							
							if ("拣选出库".equals(inst.getType())) {
								待回库指令.add(inst);
							}
							if (screenID != null) {
								Screen.writeMessage(screenID, getInstructionInfo(inst, true));
							}

							TransDevice ss = 当前放货任务的卸货设备;
							if (ss != null && debug > 3) {
								debug("缩叉到换速开关位置时，通知" + ss + "本机完成卸货");
							}
							
							fetchNext(inst);
							
							//放货动作完成
							反馈作业指令放货动作完成(inst, false);
							
						} catch (Exception e) {
							if (e.getMessage() == null) {
								e.printStackTrace();
							} else {
								debug(e.getMessage());
							}
						}//try
					}
				}
			}
		
		}
	}
	
	@Override
	public synchronized void dataChanged(CallbackEvent e) {
		// Only reads the OPC group's cached values; no state changes.
		ItemGroup g = (ItemGroup) e.getSource();
		g.getCachedActiveItems();
		g.getCachedOldValues();
	}

	/**
	 * Runs once per change of the reported job number. With no matching current instruction, a
	 * matching head of 就快要执行的入库任务 is removed because the device has begun it. Otherwise a
	 * fire-detection instruction completes at once, and a READY or FULL_IN one becomes BUSY and is
	 * notified when it has a footprint.
	 */
	private void 设备上报新任务号(int job_no) {
		
		if (debug > 1) {
			debug("上报任务号" + job_no);
		}
		
		Instruction inst = fetchInstruction(job_no);
		
		if (isCanceled(inst)) {
			synchronized (就快要执行的入库任务) {
			if (就快要执行的入库任务.size() > 0 && (inst = 就快要执行的入库任务.get(0)) != null && job_no == inst.getJobNo()) {
				if (debug > 6) {
					debug("上报任务号" + job_no + "时，剔除即将入库任务" + inst);
				}
				就快要执行的入库任务.remove(0);
			} else {
				if (job_no > 0 && debug > 4) {
					debug("上报任务号" + job_no + "时，" + (inst != null ? "不匹配当前指令 " + inst + " 的任务号" + inst.getJobNo() : "当前无指令"));
				}
			}
			}
		} else {
			if (inst.getType().equals("火情探测")) {
				if (debug > 1) {
					debug("上报新任务号时，自动完成火情探测任务 " + inst);
				}
				instLsnr.finish(inst);
				fetchNext(inst);
				return;
			}
			Object status = inst.getStatus();
			if (Instruction.READY.equals(status) || Instruction.FULL_IN.equals(status)) {
				inst.setStatus(Instruction.BUSY);
				if (debug > 6) {
					debug("上报任务号" + job_no + "时，更改当前指令 " + inst + " 的状态");
				}
				if (inst.getFootprint() != null) {
					instLsnr.notifyInstuctionStatus(inst);
				}
			} else {
				if (debug > 6) {
					debug("上报任务号" + job_no + "时，未修改指令状态。已经是 " + status);
				}
			}
		}
	}
	/**
	 * The flag is true for alarm '5' and false for '@'. Only a current instruction with the
	 * reported job that is not yet FULL_IN is handled; otherwise the mismatch is reported.
	 */
	private void 设备上报满入(boolean 接上入下 ) {
		Instruction runningInst = getCurrentInst(); //本设备上报的任务号必须跟当前指令的任务号一致。
		if( !isCanceled(runningInst)  &&  jobNo == runningInst.getJobNo()
				&& !Instruction.FULL_IN.equals(runningInst.getStatus()) ){
			if( !接上入下 ) {
				synchronized( this ) {
					// Loaded car with an occupied shallow cell in front of the deep destination:
					// two temporary cells are requested (request 100/29 with count 2), and without
					// them the instruction becomes FULL_IN.
					if( !device.isEmpty() ) {
						//放货时浅货位有货：深、浅货位上的两个托盘都临时转到中转库位
						StockCell 目标地址 = 获取放货地址(runningInst);
						StockCell 深货位托盘中转库位 = null;
						StockCell 浅货位托盘中转库位 = null;
						StockCell 放货地址浅货位 = 获取浅货位地址(目标地址);
						// 获取浅货位地址 returns the same object when no shallow line is mapped, so
						// identity here means the destination is not a deep cell.
						if( 放货地址浅货位==目标地址 ) {
							debug("上报浅货位有货时，入库库位 "+目标地址+" 不是深库位");
							return;
						}
						ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
								new Object[] { 目标地址.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2) });
						if( response.isSuccess() ){
							String[] cells = (String[])response.getReturnedValue();
							if( cells.length<2 ) {
								debug("未找到存放深货位 "+目标地址+" 和浅货位 "+放货地址浅货位+" 上两个托盘的临时存放库位");
							}else {
								深货位托盘中转库位 = new StockCell(cells[0]);
								浅货位托盘中转库位 = new StockCell(cells[1]);
							}
						}else {
							dso.emitError(getID(), "获取临时转入浅货位出错："+response.getReturnedValue());
						}
						if( 深货位托盘中转库位==null ) {
							runningInst.setStatus(Instruction.FULL_IN);
							instLsnr.error(runningInst);
							return;
						}
						dso.emitError(getID(), "执行指令"+runningInst+"的放货操作时，检测到浅货位 "+放货地址浅货位+" 有货");
						clearWarning();
						Instruction outInst = null; //浅货位托盘转走指令
						Instruction inInst = null; //浅货位托盘转回指令
						Instruction 已有转出指令 = null;
						//车上托盘先临时放到中转库位
						int 转出序号 = instLsnr.generateNextJobNo();
						// The carried pallet first goes to the deep temporary cell under the
						// running job number, so the device's report still matches. The running
						// instruction then gets a new job number and restarts at step 0 from that
						// cell. Numbers are -(n)-30000, so job 12 gives -30012.
						Instruction 深货位托盘转出指令 = new Instruction(-转出序号-30000);
						深货位托盘转出指令.setJobNo(runningInst.getJobNo());
						深货位托盘转出指令.setCarrierLoc(runningInst.getCarrierLoc());
						深货位托盘转出指令.setType("转库");
						深货位托盘转出指令.setProducer(runningInst.getProducer());
						深货位托盘转出指令.setCarrier(runningInst.getCarrier());
						深货位托盘转出指令.setFrom(最近执行任务的取货地址!=null ? 最近执行任务的取货地址 : 目标地址);
						深货位托盘转出指令.setTo(深货位托盘中转库位);
						深货位托盘转出指令.setRemark("放货时浅库位有货后，本来要入深货位"+runningInst.getTo()+"的托盘临时放到中转库位"+深货位托盘中转库位);
						深货位托盘转出指令.step = runningInst.step;
						//当前指令改为从中转库位重新入深货位
						int 新任务号 = instLsnr.generateNextJobNo();
						runningInst.setStatus(Instruction.READY);
						runningInst.setJobNo(新任务号);
						runningInst.setFrom(深货位托盘中转库位);
						runningInst.step = 0;
						if( runningInst.getFootprint()!=null && runningInst.getTo()==目标地址 ) {
							"拣选回库".equals(runningInst.getType());
						}
						if( 已有转出指令==null ) {
							int outJobNo = instLsnr.generateNextJobNo();
							outInst = new Instruction(-outJobNo-30000);
							outInst.setJobNo(outJobNo);
							outInst.setCarrierLoc(runningInst.getCarrierLoc());
							outInst.setType("转库");
							outInst.setProducer(runningInst.getProducer());
							outInst.setFrom(放货地址浅货位);
							outInst.setTo(浅货位托盘中转库位);
							outInst.setRemark(runningInst.getTo()+"放货时浅库位"+放货地址浅货位+"有货后，浅货位上托盘临时放到中转库位"+浅货位托盘中转库位);
							int inJobNo = instLsnr.generateNextJobNo();
							inInst = new Instruction(-inJobNo-30000);
							inInst.setJobNo(inJobNo);
							inInst.setCarrierLoc(runningInst.getCarrierLoc());
							inInst.setType("转库");
							inInst.setProducer(runningInst.getProducer());
							inInst.setFrom(浅货位托盘中转库位);
							inInst.setTo(放货地址浅货位);
							inInst.setRemark(runningInst.getTo()+"放货时浅库位 "+放货地址浅货位+" 上托盘从中转库位"+浅货位托盘中转库位+"转回");
						}
						// insertBeforeFirst puts each item ahead of the previous one, so inserting
						// back, running and out in that order leaves out, running, back at the
						// head, behind the deep-pallet move that becomes current. Priorities -5 to
						// -2 follow the same order.
						synchronized( this ) {
							if( 已有转出指令==null ) {
								inInst.priority = -2;
								instQueue.insertBeforeFirst(inInst);
								analyzer.getInstsContainer(inInst.getProducer()).add(inInst);
							}
							runningInst.priority = -3;
							instQueue.insertBeforeFirst(runningInst);
							if( 已有转出指令==null ) {
								outInst.priority = -4;
								instQueue.insertBeforeFirst(outInst);
								analyzer.getInstsContainer(outInst.getProducer()).add(outInst);
							}else {
								已有转出指令.priority = -4;
								instQueue.insertBeforeFirst(已有转出指令);
								analyzer.getInstsContainer(已有转出指令.getProducer()).add(已有转出指令);
							}
							深货位托盘转出指令.priority = -5;
							currInst = 深货位托盘转出指令;
							analyzer.getInstsContainer(深货位托盘转出指令.getProducer()).add(深货位托盘转出指令);
						}
						return;
					}
					//取货时浅货位有货
					StockCell 取货地址 = 获取取货地址(runningInst);
					// Empty car with an occupied shallow cell in front of the pickup cell: the
					// shallow cell is first recorded as occupied through a temporary inbound
					// update.
					StockCell 取货地址浅货位 = 获取浅货位地址(取货地址);
					Instruction tmpInst = new Instruction(0);
					tmpInst.setType("入库");
					tmpInst.setTo(取货地址浅货位);
					instLsnr.updateCellData(tmpInst);
					// A positive-priority instruction yields to another executable queued one. It
					// is requeued with its priority raised by 1, up to Integer.MAX_VALUE, which
					// puts it later because lower values are chosen first.
					if( runningInst.priority > 0 ) {
						synchronized( this ) {
							Instruction newInst =  instQueue.size()>0 ? 从任务队列中取一条可执行的指令(true) : null;
							if( newInst!=null ) {//有可以插空执行的
								currInst = newInst; //切换当前指令
								instQueue.put(runningInst); //该指令加回队列
								if( runningInst.priority < Integer.MAX_VALUE ) {
									runningInst.priority++; //因为发生了插队，所以该指令优先级需往后排
								}
								clearWarning(); //清除告警
								return;
							}
						}
					}
					//没找到可插空的指令,继续执行当前指令。
					dso.emitError(getID(), "执行指令"+runningInst+"的取货操作时，检测到浅货位 "+取货地址浅货位+" 有货");
					// Otherwise the shallow pallet is moved away first; a null temporary cell
					// leaves the alarm and warning in place.
					StockCell temporaryPos =this.尝试临时转走浅货位上托盘(runningInst, 取货地址, 取货地址浅货位,"取");
					if( temporaryPos==null ) {
						return;
					}
					clearWarning(); //清除告警
					return;
				}
			}
			// Plain full-in: inbound cell data is updated and the instruction is reported as
			// FULL_IN.
			if( !analyzer.isOutward(runningInst) ) {
				instLsnr.updateCellData(runningInst);
			}
			runningInst.setStatus(Instruction.FULL_IN);
			instLsnr.error(runningInst);
			// An instruction with a source is reported as a new inbound instruction to its
			// destination with status FULL_IN; one without a source is reported as itself.
			if( 反馈放货完成状态 ) {
				Instruction feedbackInst;
				if( runningInst.getFrom()!=null ) {
					feedbackInst = new Instruction(runningInst.getNo());
					feedbackInst.setType("入库");
					feedbackInst.setTo(runningInst.getTo());
					feedbackInst.setStatus(Instruction.FULL_IN);
				}else {
					feedbackInst = runningInst;
				}
				反馈作业指令放货动作完成(feedbackInst, false);
			}
			//车上有托盘且源库位没有接驳设备时，将托盘转回源库位
			if( analyzer.isTransfer(runningInst) && !isEmpty()
					&& 找到对接输送设备(runningInst.getFrom())==null ) {
				if( debug>0 ) {
					debug("执行 "+runningInst+" 时上报满入，自动将托盘转回到出库库位");
				}
				// The destination swaps back to the source, and the original destination goes to
				// changeDestination, so a queued double-deep transfer from that cell is
				// redirected.
				StockCell 原目标地址 = runningInst.getTo();
				runningInst.setTo(runningInst.getFrom());
				changeDestination(runningInst, 原目标地址);
			}
		}else{
			dso.emitError(getID(),
					  接上入下?"满入":"浅库位有货时设备上报的任务号 "+jobNo
				     +(runningInst!=null? 
				      "不同于当前指令 "+runningInst+" 的任务号"+runningInst.getJobNo()
				      : ""));
		}
		
	}
	/**
	 * Rebuilds the cell-to-conveyor map from both preAddr fields of every linked device. A later
	 * device with the same cell replaces an earlier one, and an entry that is not a TransDevice
	 * fails the cast and is logged.
	 */
	@Override
	public void setLinkedDevices( DeviceFacade[] devices ){
		super.setLinkedDevices(devices);	
		库位号设备号映射 = new Hashtable<>();
		TransDevice deviceInstance = null;
		for (DeviceFacade dev : devices) {
			try {
				if( dev!=null ) {
					deviceInstance = ((TransDevice) dev);
					
					if(deviceInstance.preAddr!=null) {
						库位号设备号映射.put(deviceInstance.preAddr, deviceInstance);
					}
					if(deviceInstance.preAddr2!=null) {
						库位号设备号映射.put(deviceInstance.preAddr2, deviceInstance);
					}
				}
			} catch (Exception e) {
				debug(dev+".preAddr="+(deviceInstance!=null?deviceInstance.preAddr:null));
			}			
		}
	
	}
	/**
	 * A null map or a null cell yields null, meaning no conveyor at that cell.
	 */
	TransDevice 找到对接输送设备( StockCell target ){
		return 库位号设备号映射!=null&&target!=null?库位号设备号映射.get(target):null;
	}
	/**
	 * 尝试将深货位前浅货位上的托盘临时转到中转库位
	 * @param runningInst 当前指令
	 * @param pickupPos 深货位
	 * @param dropPos 浅货位
	 * @param actionName 取或放
	 * @return 浅货位上的托盘临时放到的货位地址
	 */
	private StockCell 尝试临时转走浅货位上托盘(Instruction runningInst, StockCell pickupPos, StockCell dropPos, String actionName /*取或放*/ ) {
		// Requests one temporary cell (request 100/29 without a count) and builds out and back
		// transfers numbered -(n)-10000, so job 7 gives -10007. Back and running are inserted at
		// the head, leaving running first and then back, and the out transfer becomes current;
		// running gets priority -1 for transfers and -3 otherwise.
		StockCell temporaryPos=null;
		ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
				new Object[] { pickupPos.getKwbh(), 获取所有的临时入库库位列表() });
		if( response.isSuccess() ){
			String[] cells = (String[])response.getReturnedValue();
			if( cells.length<1 ) {
				debug("未找到存放浅货位 "+dropPos+" 上托盘的临时存放库位");
			}else {
				temporaryPos = new StockCell(cells[0]);
			}
		}else {
			dso.emitError(getID(), "获取临时转入浅货位出错："+response.getReturnedValue());
		}
		if(temporaryPos==null) {
			device.setWarningMsg("找不到浅货位上托盘临时存放地址");

			if( debug>0 ) {
				debug("尝试执行指令 "+runningInst+" 前，检测到目标库位的浅货位上有货，尝试转走浅货位 "+dropPos+" 上托盘前，未找到临时中转库位");
			}  
			return null;
		}
		clearWarning();
		Instruction outInst = null; //浅货位托盘转走指令
		Instruction inInst = null; //还拿原来的托盘回浅货位
		
		if( outInst == null ) {
			int jobNo = instLsnr.generateNextJobNo();
			outInst = new Instruction(-jobNo-10000);
			outInst.setJobNo(jobNo);
			outInst.setCarrierLoc(runningInst.getCarrierLoc());
			outInst.setType("转库");
			outInst.setProducer(runningInst.getProducer());
			outInst.setFrom(dropPos);
			outInst.setTo(temporaryPos);
			outInst.setRemark(actionName+"深货位 "+pickupPos+" 上托盘时，浅货位 "+dropPos+" 上托盘临时放入中转库位 "+temporaryPos);
			int jobNo2 = instLsnr.generateNextJobNo();
			inInst = new Instruction(-jobNo2-10000);
			inInst.setJobNo(jobNo2);
			inInst.setCarrierLoc(runningInst.getCarrierLoc());
			inInst.setType("转库");
			inInst.setProducer(runningInst.getProducer());
			inInst.setFrom(temporaryPos);
			inInst.setTo(dropPos);
			inInst.setRemark(actionName+"深货位 "+pickupPos+" 上托盘时，浅货位 "+dropPos+" 上托盘从中转库位 "+temporaryPos+" 转回");
		}
		synchronized( this ) {
			if(inInst!=null) { //必须优先于outInst添加到队列
				inInst.priority = -2;
				instQueue.insertBeforeFirst(inInst);
				analyzer.getInstsContainer(inInst.getProducer()).add(inInst);
			}
			runningInst.setStatus(Instruction.READY);  //重新设为就绪
			runningInst.priority = analyzer.isTransfer(runningInst)?-1:-3;
			instQueue.insertBeforeFirst(runningInst); //当前指令加回队列
			if(outInst!=null) { //设为当前指令，最先执行
				outInst.priority = -4;
				currInst = outInst;
				analyzer.getInstsContainer(outInst.getProducer()).add(outInst);
			}
		}
		return temporaryPos;
	}
	
	/**
	 * Handles alarm '6' for the current, matching, non-inbound instruction: marks it EMPTY_OUT,
	 * updates cell data and moves on with fetchNext.
	 */
	private synchronized void 设备上报空出() {
		Instruction runningInst = this.currInst;
		if( !isCanceled(runningInst)  &&  jobNo == runningInst.getJobNo() ){
			if( analyzer.isInward(runningInst) ) {
				debug("出现错误：执行入库作业指令 "+runningInst+" 时，出现空出。此时列层值为 "+device.getColumn()+","+device.getLayer());
				return;
			}
			runningInst.setStatus(Instruction.EMPTY_OUT); 
			instLsnr.error(runningInst);
			instLsnr.updateCellData(runningInst);
			//双伸情形下，若队列中有源库位是当前转库指令目标库位的转库指令，将其重新调度
			if( 双伸货叉 && "转库".equals(runningInst.getType()) ) {
				boolean needResetStatus=false;
				Enumeration instQueueItr = instQueue.elements();
				StockCell currInstDestCell=runningInst.getTo();
				while( instQueueItr.hasMoreElements() ){
					Instruction inst = (Instruction)instQueueItr.nextElement();
					if( !"转库".equals(inst.getType()) ) continue;  //只处理源库位是当前指令目标库位的转库指令
					if( currInstDestCell.equals(inst.getFrom()) ) {
						needResetStatus = true;
						inst.setStatus(null); //重调度
						instLsnr.error(inst);
						break; //只处理找到的第一条
					}
				}
				if( needResetStatus ) {
					clearWarning(); //清告警
				}
			}
			removeReadyToExecuteStoreJob(runningInst);
			fetchNext(runningInst);
			// Feedback for an instruction with a destination uses a 整盘出库 copy that carries only
			// source, carrier, producer and emptySalvers.
			if( 反馈放货完成状态 ) {
				if(runningInst.getTo()!=null) {
					Instruction tmp = new Instruction(runningInst.getNo());
					tmp.emptySalvers=runningInst.emptySalvers;
					tmp.setType("整盘出库");
					tmp.setFrom(runningInst.getFrom());
					tmp.setCarrier(runningInst.getCarrier());
					tmp.setProducer(runningInst.getProducer());
					runningInst = tmp;
				}
				反馈作业指令放货动作完成(runningInst, false);
			}
		}
	}
	/**
	 * The argument is the new status passed by 无报警下的关键信号处理. Only recall (0x37) and emergency stop
	 * (0x38) write a screen message with position and fork state.
	 */
	private void 设备上报开始执行任务(int jobNo) {
		if( debug>7 ) {
			debug("从待机转入运行 "+Integer.toHexString(jobNo)+", 此时上报任务号 "+this.jobNo);
		}
		switch( jobNo ){
			case 0x37:
				if( screenID != null ){
					Screen.writeMessage(screenID, "召回,起始列 "+device.getColumn()+",起始层 "+device.getLayer());
				}
				break;
			case 0x38:
				if( screenID != null ){
					Screen.writeMessage(screenID, "急停,列层 "+device.getColumn()+"，"+device.getLayer()+"叉"+(device.getForkPos()==0x84?"在":"不在")+"原位");				
				}
				break;
		}
	}

	/**
	 * 设备上报取货任务完成
	 */
	private synchronized void 设备上报取货任务完成() {
		// Runs on pick-done telegrams while loaded and with a reported job. A matching current
		// instruction drops at once when no alarm is set, and a suspended one is fetched by its
		// job number.
		Agv d = device;
		int jobNo = this.jobNo;
		if (!d.isEmpty()) {
			if (jobNo == 0) { //设备未上报任务号
				return;
			}
			Instruction current = currInst;
			if (isCanceled(current)) {
				d.setWarningMsg("指令丢失");
				dso.emitError(d.getID(), "取货完成后，当前指令丢失。设备上报的任务号 " + jobNo);
				return;
			}
			if (current.getJobNo() == jobNo) { //当前指令就是正在执行的指令
				if (d.getErrorMsg() == null) { //设备无错误时才继续放货
					尝试放货(current);
				}
			} else { //任务已经被挂起，当前正在执行一个其他任务
				Instruction boundFor = fetchInstruction(jobNo); //获取设备正在执行的指令
				if (boundFor != null) {
					StockCell addr;
					TransDevice conveyor;
					//当前正在执行的是一个火情探测指令，且取出的托盘无需放到对接设备上
					if (current.priority < -1 && boundFor.priority >= -1
							&& (conveyor = 找到对接输送设备(addr = 获取取货地址(boundFor))) == null) {
						//将取出来的正常货物直接放回取出库位
						最近执行任务的放货地址 = addr;
						当前放货任务的卸货设备 = conveyor;
						int matchJobNo = boundFor.getJobNo();
						// autoBackRetrievalInstruction makes 获取放货地址 return the instruction's
						// source. The store command goes out over OPC directly with the suspended
						// job number.
						autoBackRetrievalInstruction = boundFor;
						writeMessageWithOpc(addr, (byte)50, matchJobNo);
						boundFor.step = 3;
						if (debug > 0) {
							debug("取货完成时，因为有火情探测任务 " + current + "，将正常指令 " + boundFor + " 托盘放回取出库位 ");
						}
					} else if (d.getErrorMsg() == null && !"火情探测".equals(boundFor.getType())) { //当前指令是一个可以继续执行的正常指令
						尝试放货(boundFor);
					}
				} else { //设备上报的当前任务未找到
					d.setWarningMsg("任务号不匹配");
					dso.emitError(d.getID(), "取货完成后，当前作业指令 " + current + " 的任务号 " + current.getJobNo() + 
						" 不同于设备上报的任务号 " + jobNo);
				}
			}
		} else {
			d.setWarningMsg("取货完成后上面无货");
			dso.emitError(d.getID(), "上报取货完成信号后，载货台上无托盘！当前指令为 " + currInst);
		}
	}
	
	/**
	 * Agv上报取货完成后，如果要连续放货时的放货工步
	 */
	private void 尝试放货(Instruction boundFor) {
		// Sends store (50) for the instruction and sets step 3, unless the conveyor at the drop
		// cell is not idle, in which case the reason is left in 未自动执行原因.
		if (debug > 2) {
			debug("收到取货完成电报后，立即发送指令 " + boundFor + " 的放货电报");
		}
		StockCell addr = 获取放货地址(boundFor);
		TransDevice conveyor = 找到对接输送设备(addr);
		if (conveyor != null) { //要放到对接设备上去
			if (!conveyor.检测是否闲置(boundFor)) {
				未自动执行原因 = conveyor + "不处于闲置状态";
				return;
			}
		}
		if (入库转出库的库位 != null && analyzer.isInward(boundFor)) {
			放货前指令转换(boundFor, 入库转出库的库位);
		}
		sendSimpleCommand((byte)50, boundFor);
		boundFor.step = 3;
	}
	
	/**
	 * 放货前指令转换：目标库位匹配到转出库的库位前缀时，将入库指令改为从该库位整盘出库
	 */
	private void 放货前指令转换(Instruction boundFor, Map<String, String> 入库转出库的库位) {
		// Converts an inbound instruction whose destination matches a configured prefix into a
		// 整盘出库 from that cell with the mapped entrance, and only the first matching entry applies.
		// With prefix "01" mapped to "P1", destination "0103005" becomes the source and P1 the
		// entrance.
		synchronized (boundFor) {
			StockCell addr = boundFor.getTo();
			if (addr != null) {
				String kwbh = addr.getKwbh();
				for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {
					if (kwbh.startsWith(entry.getKey())) {
						String parameter = entry.getValue();
						boundFor.setType("整盘出库");
						boundFor.setFrom(addr);
						boundFor.setTo(null);
						analyzer.changeEntrance(boundFor, parameter);
						break;
					}
				}
			}
		}
	}

	/**
	 * Agv上报放货完成
	 */
	private synchronized void 设备上报放货完成() {
		// Drop-done telegram; the car must be empty. An early-handover job gets drop end (59) with
		// the receiver's instruction when its job matches, or with none otherwise. In other cases
		// the current or suspended instruction gets drop end and step 6.
		int jobNo = this.jobNo;
		if (device.isEmpty()) {
			Instruction current = currInst;
			if (提前传递到输送设备的任务号 == jobNo) { //任务号已提前传递到输送设备
				DeviceFacade srtel = 承接出库托盘设备;
				Instruction inst = srtel != null ? srtel.getCurrentInst() : null;
				inst = inst != null && inst.getJobNo() == jobNo ? inst : null;
				sendSimpleCommand((byte)59, inst);
			} else if (isCanceled(current)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "放货完成后，当前指令丢失。设备上报的任务号 " + jobNo);
			} else if (current.getJobNo() == jobNo) { //当前指令就是正在执行的指令
				sendSimpleCommand((byte)59, current);
				current.step = 6;
			} else { //任务已经被挂起，当前正在执行一个其他任务
				Instruction boundFor = fetchInstruction(jobNo); //获取设备正在执行的指令
				if (boundFor != null) {
					sendSimpleCommand((byte)59, boundFor);
					boundFor.step = 6;
				} else { //设备上报的当前任务未找到
					device.setWarningMsg("任务号不匹配");
					dso.emitError(device.getID(), "放货完成后，当前作业指令 " + current + 
						" 的任务号 " + current.getJobNo() + " 不同于设备上报的任务号 " + jobNo);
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
	 * 当前任务空闲时，尝试执行一条自动指令
	 * @param boundFor ，可以被执行的指令
	 * @param allowQueue ，如果这条指令不能执行，是否允许从队列中获取其他指令试一试看能否执行
	 */
	private synchronized boolean 尝试执行任务(Instruction boundFor, boolean allowQueue) {
		// Returns true when a command was issued or the instruction was rerouted, and leaves the
		// reason for refusal in 未自动执行原因. With allowQueue, an empty car may try another queued
		// instruction, and an instruction at step 0 may get a pickup-preparation move instead.
		if (boundFor != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务" + boundFor + "不是当前任务" + currInst;
			return false;
		}
		if (Instruction.FULL_IN.equals(boundFor.getStatus())) { //没有库位的入库指令
			changeDestination(boundFor, null);
			return true;
		}
		
		boolean outward = analyzer.isOutward(boundFor);
		boolean hasbtp = false;
		if (!outward) {
			hasbtp = analyzer.isTransfer(boundFor);
		}
		boolean empty = device.isEmpty(); //Agv上是否无货
		TransDevice srtel = null;
		boolean ok = true;
		if (outward) { //出库作业指令
			// pause bit value 2 stops outbound work, and bit value 1 stops inbound work and
			// transfers.
			if ((pause & 2) != 0) { //不能执行出库作业指令
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";
				ok = false;
			}
			if (ok) {
				srtel = analyzer.getSsjFrom(boundFor);
				boolean hasNormal = hasReadyToExecuteStoreJob();
				if (!srtel.检测是否可以承接出库托盘(hasNormal, boundFor)) {
					未自动执行原因 = srtel + "不允许接收出库托盘";
					if (debug > 4) {
						debug("准备执行出库指令 " + boundFor + " 时，承接托盘的" + srtel + "不允许接收出库托盘，执行请求被挂起");
					} 
					ok = false;
				} else if (empty) { //Agv上没货
					StockCell addr = 获取取货地址(boundFor);
					TransDevice conveyor = 找到对接输送设备(addr);
					if (conveyor != null && !conveyor.检测是否允许取走托盘(boundFor)) {
						未自动执行原因 = conveyor + " 未上报托盘可被叉取";
						ok = false;
					}
				}
			}
			if (ok) {
				if (srtel instanceof SsXt) { //由输送线选择一台可承接出库托盘的设备
					TransDevice other = ((SsXt) srtel).获取任意一台可承接出库托盘的设备(this, boundFor);
					if (other == null) {
						未自动执行原因 = "未找到承接出库托盘设备";
						ok = false;
					} else {
						srtel = other;
						analyzer.changeEntrance(boundFor, srtel.getID());
					}
				}
				// Another instruction's preparation finished less than 5000 ms ago and that
				// instruction is neither this one nor queued, so the car waits without trying the
				// queue.
				if (ok && empty) {
					Instruction step1 = 最近执行的取货准备任务;
					if (!isCanceled(step1) && boundFor != step1 && 
							!instQueue.exists(step1) && 
							System.currentTimeMillis() - 最近取货准备完成时间 < 5000) { //取货准备完成不足5秒
						未自动执行原因 = "等待入库托盘到位";
						return false;
					}
				}
				if (ok) {
					// The instruction is bound to the receiving device and 入库托盘来自设备 is cleared
					// under that device's lock.
					synchronized (srtel) {
						if (debug > 6) {
							debug("下发指令执行电报时，限定 " + srtel + " 上同时出入库的作业指令 " + boundFor);
						}
						srtel.boundFor = boundFor; //绑定指令
						承接出库托盘设备 = srtel;
						入库托盘来自设备 = null;
					}
					autoBackRetrievalInstruction = null;
				}
			}
		} else if (!"火情探测".equals(boundFor.getType())) { //入库作业指令、移库作业指令，紧急火情探测指令除外
			// Generated instructions with priority below -1 still run while inbound work is
			// paused.
			if ((pause & 1) != 0 && boundFor.priority >= -1) {
				未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
				ok = false;
			} else if (empty) { //Agv上没货
				StockCell addr = 获取取货地址(boundFor);
				TransDevice conveyor = 找到对接输送设备(addr);
				if (conveyor != null) {
					if (!conveyor.检测是否允许取走托盘(boundFor)) {
						未自动执行原因 = conveyor + " 未上报托盘可被叉取";
						ok = false;
					} else if (conveyor.安装有托盘扫码器) {
						if (conveyor.palletNo == null) {
							if (boundFor.getCarrier() != null) {
								未自动执行原因 = conveyor + " 未扫描到托盘号";
								ok = false;
							}
						} else if (!conveyor.palletNo.equals(boundFor.getCarrier())) {
							未自动执行原因 = conveyor + "托盘号和指令记录的托盘号不同";
							ok = false;
						}
					}
				}
				// Checks whether the outbound device would take the pallet once the instruction is
				// converted; a clone is used so the instruction itself stays inbound at this
				// point.
				if (ok && 入库转出库的库位 != null && analyzer.isInward(boundFor)) { //检测转出库后的承接设备
					StockCell to = boundFor.getTo();
					String ykwbh = to.getKwbh();
					for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {
						if (ykwbh.startsWith(entry.getKey())) {
							String parameter = entry.getValue();
							Instruction intwod = (Instruction)boundFor.clone();
							intwod.setProducer(parameter);
							intwod.setType("整盘出库");
							intwod.setFrom(to);
							intwod.setTo(null);
							srtel = analyzer.getSsjFrom(intwod);
							if (!srtel.检测是否可以承接出库托盘(false, intwod)) {
								未自动执行原因 = srtel + "不允许接收入库托盘";
								ok = false;
							}
							break;
						}
					}
				}
			}
			if (ok) {
				if (!empty && 入库转出库的库位 != null && analyzer.isInward(boundFor)) { //放货前指令转换
					放货前指令转换(boundFor, 入库转出库的库位);
				} 
				TransDevice conui = 找到对接输送设备(获取放货地址(boundFor));
				if (conui != null) {
					if (!conui.检测是否可以承接出库托盘(false, boundFor)) {
						未自动执行原因 = conui + " 不允许承接入库托盘";
						ok = false;
					}
					// Set even when the check fails, which also sets ok to false.
					承接出库托盘设备 = conui;
				} else {
					承接出库托盘设备 = null;
				}
			}
			if (ok) {
				Instruction step1 = 最近执行的取货准备任务;
				if (!isCanceled(step1) && boundFor != step1 && 
						!instQueue.exists(step1) && 
						System.currentTimeMillis() - 最近取货准备完成时间 < 5000) { //取货准备完成不足5秒
					未自动执行原因 = "等待入库托盘到位";
					return false;
				}
				// The source device is the conveyor at the pickup cell for transfers, and
				// otherwise the analyzer's receiving device.
				入库托盘来自设备 = hasbtp ? 找到对接输送设备(获取取货地址(boundFor)) : analyzer.getSsjTo(boundFor);
				if (srtel != null) {
					if (debug > 2) {
						debug("下发指令执行电报时，限定 " + srtel + " 上同时出入库的作业指令 " + boundFor);
					}
					srtel.boundFor = boundFor; //绑定指令
				}
			}
		}
		if (ok) {
			// The second and third arguments are the outbound and transfer flags, so inside the
			// call putIn is true for plain inbound instructions and deep is true for transfers.
			if (empty && 双伸货叉 && boundFor.priority >= -1) {
				Boolean yix = 执行深货位取货任务前预处理(boundFor, outward, hasbtp);
				if (debug > 4) {
					debug("进行了预处理:" + yix);
				}
				if (yix != null) {
					return yix;
				}
			}
			确定执行任务(boundFor, empty);
			return true;
		}
		if (!allowQueue) {
			return false;
		}
		// A loaded car never swaps instructions here; the caller retries later.
		if (!empty) { //等待循环重试
			return false;
		}
		// The refused instruction goes back to the queue head, and the chosen one is tried
		// recursively with the same fallback.
		if (instQueue.size() > 0) { //挑选指令执行
			Instruction next = 从任务队列中取一条可执行的指令(false);
			if (next != null) { //队列中另一条指令可执行
				instQueue.insertBeforeFirst(boundFor);
				currInst = next;
				return 尝试执行任务(next, true);
			} else if (debug > 5) {
				debug("尝试执行指令 " + boundFor + " 不能自动执行时，从队列中也未找到能执行的其他指令");
			}
		}
		// A fresh instruction away from its source column and layer gets a move (54) and step 1.
		// This does not arm the 5-second wait, which only 尝试执行取货准备 does, and it is skipped when
		// the receiving device last passed a picking instruction.
		if (boundFor.step == 0) {
			if (srtel != null && !hasReadyToExecuteStoreJob() && !(srtel instanceof SsXt)) {
				//承接设备上一条指令为拣选回库或拣选出库时，不下发取货准备电报
				Instruction s = srtel.lastPassedInstruction;
				if (!isCanceled(s) && ("拣选回库".equals(s.getType()) || "拣选出库".equals(s.getType()))) {
					return false;
				}
            }
			StockCell addr = boundFor.getFrom();
			if (addr != null) {
				if (device.getColumn() != 转换后的列(addr) || device.getLayer() != Integer.parseInt(addr.getLayer())) { 
					//不在指令起始地址，先下发取货准备电报
					sendSimpleCommand((byte)54, boundFor);
					if (debug > 1) {
						debug("为指令 " + boundFor.getNo() + " 下发了取货准备请求");
					}
					最近执行的取货准备任务 = null;
					if (boundFor.step == 0) {
						boundFor.step = 1;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 执行深货位取货任务前预处理
	 * @return 返回true或false表示已做了预处理（是否成功调度了任务），返回null表示没有处理，可以继续处理
	 */
	private Boolean 执行深货位取货任务前预处理(Instruction boundFor, boolean empty, boolean deep) {
		// Returns null when nothing needs doing, and true or false when it rescheduled or failed.
		// For transfers, the pickup and destination cells are compared with their shallow cells to
		// decide which shallow neighbour must be cleared.
		boolean putIn = !empty && !deep;
		String direction = putIn ? "入" : "取";
		StockCell cell = putIn ? 获取放货地址(boundFor) : 获取取货地址(boundFor);
		StockCell shallowCell = 获取浅货位地址(cell);
		
		if (deep) {
			StockCell currentPickupCell = cell;
			StockCell currentShallowCell = shallowCell;
			
			StockCell to = boundFor.getTo();
			StockCell toShallowCell = 获取浅货位地址(to);
			
			// The source is a shallow cell (the same object) whose deep cell is the destination.
			// If the deep cell holds a pallet, both pallets go through two temporary cells.
			if (currentShallowCell == currentPickupCell && toShallowCell.equals(currentPickupCell)) {
				// 浅货位上托盘要放到其对应的深货位
				if (to == toShallowCell) {
					return null;
				}
				if (!库位状态检测接口.检测是否空库位(to)) {
					// 深货位上有托盘，先把两个托盘都放到临时存放库位上再交换
					StockCell tmpStorage = null, tmpStorage2 = null;

					ObjectFromServlet of = RemoteAccesser.commitRequest(100, 29,
							new Object[]{to.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
					if (of.isSuccess()) {
						String[] pair = (String[])of.getReturnedValue();
						if (pair.length < 2) {
							debug("未找到存放深货位 "+to+" 和浅货位 "+currentPickupCell+" 上两个托盘的临时存放库位");
						} else {
							tmpStorage = new StockCell(pair[0]);
							tmpStorage2 = new StockCell(pair[1]);
						}
					} else {
						dso.emitError(getID(), "获取临时转入浅货位出错："+of.getReturnedValue());
					}
					
					if (tmpStorage == null) {
						return false;
					}
					
					// Four steps numbered -(n)-20000: the shallow pallet to the second temporary
					// cell (-5, current), the deep pallet to the first (-4), the original
					// instruction from the second temporary cell into the deep cell (-3), and the
					// first temporary cell back to the shallow cell (-2).
					int jobNo = instLsnr.generateNextJobNo();
					Instruction newInst = new Instruction(-jobNo-20000);
					newInst.setJobNo(jobNo);
					newInst.setCarrierLoc(boundFor.getCarrierLoc());
					newInst.setType("转库");
					newInst.setProducer(boundFor.getProducer());
					newInst.setFrom(currentPickupCell);
					newInst.setTo(tmpStorage2);
					newInst.setRemark("浅货位上托盘放深货位前，浅货位上托盘临时放到中转库位"+tmpStorage2);
					newInst.setCarrier(boundFor.getCarrier());
					
					jobNo = instLsnr.generateNextJobNo();
					Instruction newInst2 = new Instruction(-jobNo-20000);
					newInst2.setJobNo(jobNo);
					newInst2.setCarrierLoc(boundFor.getCarrierLoc());
					newInst2.setType("转库");
					newInst2.setProducer(boundFor.getProducer());
					newInst2.setFrom(to);
					newInst2.setTo(tmpStorage);
					newInst2.setRemark("浅货位上托盘放深货位前，深货位托盘临时转存到中转库位"+tmpStorage);
					
					Instruction newInst3 = boundFor;
					newInst3.setFrom(tmpStorage2);
					newInst3.setTo(to);
					newInst3.setRemark("浅货位上托盘放深货位时，浅货位 "+currentPickupCell+" 上托盘从中转库位"+tmpStorage2+"转存到深货位");
					
					jobNo = instLsnr.generateNextJobNo();
					Instruction newInst4 = null;
					// A three-string footprint moves to the last step: its third string becomes
					// that step's instruction number and the first two become its footprint.
					Object foot = boundFor.getFootprint();
					if (foot instanceof String[]) {
						String[] arr = (String[])foot;
						if (arr.length == 3) {
							newInst4 = new Instruction(Integer.parseInt(arr[2]));
							newInst4.setFootprint(new String[] {arr[0], arr[1]});
						}
					}
					if (newInst4 == null) {
						newInst4 = new Instruction(-jobNo-20000);
					}
					newInst4.setJobNo(jobNo);
					newInst4.setCarrierLoc(boundFor.getCarrierLoc());
					newInst4.setType("转库");
					newInst4.setProducer(boundFor.getProducer());
					newInst4.setFrom(tmpStorage);
					newInst4.setTo(currentPickupCell);
					newInst4.setRemark("浅货位上托盘放深货位时，深货位 "+to+" 托盘从中转库位 "+tmpStorage+" 转存到浅货位");
					
					newInst.priority = -5;
					newInst2.priority = -4;
					newInst3.priority = -3;
					newInst4.priority = -2;
					// Inserting the -2, -3 and -4 steps in that order at the head leaves them in
					// priority order behind the current step.
					synchronized (this) {
						instQueue.insertBeforeFirst(newInst4);
						instQueue.insertBeforeFirst(newInst3);
						instQueue.insertBeforeFirst(newInst2);
						currInst = newInst;
						List lst = analyzer.getInstsContainer(boundFor.getProducer());
						lst.add(newInst);
						lst.add(newInst4);
						lst.add(newInst2);
						
						确定执行任务(newInst, true);
						return true;
					}
				}
			} else if (currentShallowCell == currentPickupCell) {
				// A shallow source, like a deep source with an empty shallow cell, is checked
				// against its destination instead.
				cell = to;
				shallowCell = toShallowCell;
				direction = "入";
			} else if (库位状态检测接口.检测是否空库位(currentShallowCell)) {
				// 浅货位上没有托盘，按放货处理
				cell = to;
				shallowCell = toShallowCell;
				direction = "入";
			} else if (currentShallowCell.equals(to)) {
				// 深货位上托盘要放到其对应的浅货位，浅货位上有托盘，先把两个托盘都放到临时存放库位上再交换
				StockCell tmpStorage = null, tmpStorage2 = null;

				// A deep source whose own occupied shallow cell is the destination uses the same
				// two-cell exchange with the roles reversed.
				ObjectFromServlet of = RemoteAccesser.commitRequest(100, 29,
						new Object[]{currentPickupCell.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
				if (of.isSuccess()) {
					String[] pair = (String[])of.getReturnedValue();
					if (pair.length < 2) {
						debug("未找到存放深货位 "+currentPickupCell+" 和浅货位 "+to+" 上两个托盘的临时存放库位");
					} else {
						tmpStorage = new StockCell(pair[0]);
						tmpStorage2 = new StockCell(pair[1]);
					}
				} else {
					dso.emitError(getID(), "获取临时转入浅货位出错："+of.getReturnedValue());
				}
				
				if (tmpStorage == null) {
					return false;
				}
				
				int jobNo = instLsnr.generateNextJobNo();
				Instruction newInst = new Instruction(-jobNo-20000);
				newInst.setJobNo(jobNo);
				newInst.setCarrierLoc(boundFor.getCarrierLoc());
				newInst.setType("转库");
				newInst.setProducer(boundFor.getProducer());
				newInst.setFrom(to);
				newInst.setTo(tmpStorage2);
				newInst.setRemark("深货位上托盘放浅货位前，浅货位上托盘临时放到中转库位"+tmpStorage2);
				
				jobNo = instLsnr.generateNextJobNo();
				Instruction newInst2 = new Instruction(-jobNo-20000);
				newInst2.setJobNo(jobNo);
				newInst2.setCarrierLoc(boundFor.getCarrierLoc());
				newInst2.setType("转库");
				newInst2.setProducer(boundFor.getProducer());
				newInst2.setFrom(currentPickupCell);
				newInst2.setTo(tmpStorage);
				newInst2.setRemark("深货位上托盘放浅货位前，深货位托盘临时转存到中转库位"+tmpStorage);
				newInst2.setCarrier(boundFor.getCarrier());
				
				jobNo = instLsnr.generateNextJobNo();
				Instruction newInst3 = null;
				Object foot = boundFor.getFootprint();
				if (foot instanceof String[]) {
					String[] arr = (String[])foot;
					if (arr.length == 3) {
						newInst3 = new Instruction(Integer.parseInt(arr[2]));
						newInst3.setFootprint(new String[] {arr[0], arr[1]});
					}
				}
				if (newInst3 == null) {
					newInst3 = new Instruction(-jobNo-20000);
				}
				newInst3.setJobNo(jobNo);
				newInst3.setCarrierLoc(boundFor.getCarrierLoc());
				newInst3.setType("转库");
				newInst3.setProducer(boundFor.getProducer());
				newInst3.setFrom(tmpStorage2);
				newInst3.setTo(currentPickupCell);
				newInst3.setRemark("深货位上托盘放浅货位时，浅货位 "+to+" 托盘从中转库位 "+tmpStorage2+" 转存到深货位");
				
				Instruction newInst4 = boundFor;
				newInst4.setFrom(tmpStorage);
				newInst4.setTo(to);
				newInst4.setRemark("深货位上托盘放浅货位时，深货位 "+currentPickupCell+" 上托盘从中转库位"+tmpStorage+"转存到浅货位");
				
				newInst.priority = -5;
				newInst2.priority = -4;
				newInst3.priority = -3;
				newInst4.priority = -2;
				synchronized (this) {
					instQueue.insertBeforeFirst(newInst4);
					instQueue.insertBeforeFirst(newInst3);
					instQueue.insertBeforeFirst(newInst2);
					currInst = newInst;
					List lst = analyzer.getInstsContainer(boundFor.getProducer());
					lst.add(newInst);
					lst.add(newInst3);
					lst.add(newInst2);
					
					确定执行任务(newInst, true);
					return true;
				}
			}
		}
		
		// 找到浅货位
		// 看这个浅货位上是否有货
		if (shallowCell != cell && 库位状态检测接口.检测是否空库位(shallowCell) == false) {
			// 尝试等待最多5分钟，先执行队列中其他可执行的指令，看是否浅货位托盘能自己转走
			if (boundFor.priority > 0
					&& (boundFor.getStartToExecuteTime() == 0 || System.currentTimeMillis()-boundFor.getStartToExecuteTime() < 300000L)) {
				// Occupied shallow cell: a positive-priority instruction may wait up to 300000 ms
				// (5 minutes) from its first attempt while other executable instructions run. Its
				// priority drops by 1 each time, so it comes up sooner.
				if (boundFor.getStartToExecuteTime() == 0) {
					boundFor.setStartToExecuteTime(System.currentTimeMillis());
				}
				Instruction inst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
				if (inst != null) {
					if (boundFor.priority > 0) {
						boundFor.priority--;
					}
					instQueue.insertBeforeFirst(boundFor);
					currInst = inst;
					boolean r = 尝试执行任务(inst, true);
					if (debug > 1) {
						debug("因指令 "+boundFor+" 的执行会导致浅货位托盘转库，先执行下一指令 "+inst+"？"+r);
					}
					return r;
				}
			}

			// 将浅货位上托盘转到临时库位
			StockCell tmpStorage = 尝试临时转走浅货位上托盘(boundFor, cell, shallowCell, direction);
			// After the shallow pallet's out transfer is set up, that transfer is current and is
			// tried at once.
			if (tmpStorage == null) {
				return false;
			}
			if (debug > 2) {
				debug("尝试执行指令 "+boundFor+" 前，检测到目标库位的浅货位上有货，尝试将浅货位 "+shallowCell+" 上托盘转入临时库位 "+tmpStorage);
			}
			return 尝试执行任务(currInst, true);
		}
		return null;
	}
	
	/**
	 * Issues the pickup or store telegram. A pickup uses 0x31, or 0x3C for fire detection, and a
	 * store uses 0x32.
	 */
	void 确定执行任务(Instruction target, boolean pickup) {
		int cmd = 0;
		if (pickup) {
			cmd = "火情探测".equals(target.getType()) ? 0x3C : 0x31;
		} else {
			cmd = 0x32;
		}

		int tmpJobNo = target.getJobNo();
		StockCell cell = null, cell2 = null;
		if (0x3C == cmd) {
			cell = 获取取货地址(target);
		} else {
			if (pickup) {// 取货
				cell = 获取取货地址(target);
				Agv agv = device;
				int diffCol = 0;
				int diffLayer = 0;
				if (取货前发取货准备 && cmd == 0x31) {
					diffCol = Math.abs(转换后的列(cell)-agv.getColumn());
					diffLayer = Math.abs(Integer.parseInt(cell.getLayer())-agv.getLayer());
				}
				// With 取货前发取货准备 set, a pickup more than two columns or layers away becomes a move
				// (0x36) with job 0 and step 1. A car at column 3 with a cell at column 7 differs
				// by 4 and so moves first.
				if (diffCol > 2 || diffLayer > 2) {
					// 设备离取货库位较远，先发取货准备
					if (debug > 1) {
						debug("执行指令 "+target+" 取货前，先发取货准备。当时设备所在列 "+agv.getColumn()+"，设备所在列 "+agv.getLayer());
					}
					cmd = 0x36;
					tmpJobNo = 0;
					最近执行的取货准备任务 = null;
					// 只有step为0时才更新step属性
					if (target.step == 0) {
						target.step = 1;
					}
				} else {
					if (tmpJobNo > 0 && tmpJobNo == jobNo && target.step <= 1) {
						debug("下发取货任务电报时，试图改变 "+target+" 任务号。当前任务号为 "+tmpJobNo);
					}
					// A pickup records its cell and conveyor, clears the drop data, sets step 2
					// and copies the conveyor's pallet type into the instruction.
					最近执行任务的取货地址 = cell;
					TransDevice 设备 = 当前取货任务的取货设备 = 找到对接输送设备(cell);
					最近执行任务的放货地址 = null;
					当前放货任务的卸货设备 = null;
					target.step = 2;
					// 用对接输送设备上的托盘类型更新指令的托盘类型
					if (设备 != null && 设备.palletType != null) {
						byte tmp = 设备.palletType.byteValue();
						if (target.palletType != tmp) {
							target.palletType = tmp;
						}
					}
				}
			} else {// 放货
				cell = 最近执行任务的放货地址 = 获取放货地址(target);
				当前放货任务的卸货设备 = 找到对接输送设备(cell);
				target.step = 3;
			}
		}
		
		// Without a template the command goes through OPC. With a template, byte 1 equal to 0x32
		// marks a telegram that carries both cells, the drop cell at 10-12 and the pickup cell at
		// 7-9; otherwise one cell goes at 7-9.
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(cell, (byte)cmd, tmpJobNo);
		} else {
			byte[] buf = COMMAND_BYTES.clone();
			write(buf, 2, cmd);
			writeJobNo(buf, 3, tmpJobNo);
			
			if (buf[1] == 0x32) {
				cell2 = 最近执行任务的放货地址 = 获取放货地址(target);
				当前放货任务的卸货设备 = 找到对接输送设备(cell2);
				writeAddr(buf, cell2, 10);
				cell = 最近执行任务的取货地址 = 获取取货地址(target);
				当前取货任务的取货设备 = 找到对接输送设备(cell);
				writeAddr(buf, cell, 7);
			} else {
				writeAddr(buf, cell, 7);
			}
			发送电报(buf, 0);
			if (debug > 2) {
				debug("下发了执行 "+target+" 的请求，任务号 "+tmpJobNo);
			}

			if (screenID != null) {
				Screen.writeMessage(screenID, getInstructionInfo(target));
			}
			// Only the template path resets the early-handover job number.
			提前传递到输送设备的任务号 = -1;
		}
	}
	
	/**
	 * Swaps the line prefix using 深浅货位排号对应关系: with "2" mapped to "1", cell "2050301" in line "2"
	 * becomes "1050301". Without a mapping the same object comes back, and callers compare by
	 * identity to tell deep cells from others.
	 */
	private StockCell 获取浅货位地址(StockCell cell) {
		StockCell shallowCell = null;
		if (cell != null && 深浅货位排号对应关系 != null) {
			String line = cell.getLine();
			String shallowLine = 深浅货位排号对应关系.get(line);
			if (shallowLine != null) {
				shallowCell = new StockCell(shallowLine+cell.getKwbh().substring(line.length()));
			}
		}
		return shallowCell != null ? shallowCell : cell;
	}

	/**
	 * Manual re-run of the current instruction, where every refusal is an IllegalStateException
	 * carrying the reason. A negative jobNo skips the online, fork, standby and conveyor-content
	 * checks.
	 */
	@Override
	public synchronized void 再次执行任务(Instruction currInst) {
		Agv device = this.device;
		if (!device.isOnline() && jobNo >= 0) {
			throw new IllegalStateException(this + " 未联机");
		}

		if (analyzer.isOutward(currInst)) {
			if ((pause & 2) != 0) {
				throw new IllegalStateException(this + " 已暂停出库");
			}
		} else {
			if ((pause & 1) != 0) {
				throw new IllegalStateException(this + " 已暂停入库");
			}
		}

		if (device.getForkPos() != 0x84 && jobNo >= 0) {
			throw new IllegalStateException(this + " 货叉不在原位");
		}

		String errorMsg = device.getErrorMsg();
		if (errorMsg != null) {
			// With an alarm set, clear warning (0x35) is always sent, and only alarms that
			// 可下发任务的报警 accepts let the re-run continue.
			sendSimpleCommand((byte) 0x35, null);
			if (!可下发任务的报警(errorMsg)) {
				throw new IllegalStateException(this + " 等待解警");
			}
		}

		final short status = device.getStatus();
		if (status != 0x30 && status != 0x32) {
			// Status 0x34, requesting offload, is served by 尝试卸货 instead of a new command.
			if (status == 0x34) {
				if (!尝试卸货()) {
					throw new IllegalStateException(targetToOffload + " 未待机");
				}
				return;
			}

			if (jobNo >= 0) {
				throw new IllegalStateException(this + " 未待机");
			}
		}

		if (device.getWarningMsg() != null) {
			throw new IllegalStateException("请在确认警告信息后点击清警按钮解除");
		}

		DeviceFacade searchedDevice = 找到对接输送设备(获取放货地址(currInst));
		if (searchedDevice != null && !searchedDevice.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), currInst)) {
			throw new IllegalStateException(searchedDevice + " 不允许承接托盘或者最终要抵达的出库口未闲置");
		}

		// Only the device's current instruction may run. A different one is queued if its job
		// still exists, and a current instruction missing from the job list is dropped through
		// fetchNext. With no current instruction, the argument becomes current if the analyzer
		// still finds it by entrance and job.
		Instruction instOnDev = getCurrentInst();
		if (instOnDev == null || instOnDev.getNo() != currInst.getNo()) {
			if (instOnDev != null || currInst != analyzer.findBy(analyzer.getEntrance(currInst), currInst.getJobNo())) {
				String msg;
				if (instOnDev == null) {
					msg = "指令不存在了";
				} else {
					Instruction inst = analyzer.findBy(analyzer.getEntrance(instOnDev), instOnDev.getJobNo());

					if (inst == null) {
						// 如果当前设备指令所在的任务不存在于任务列表中
						debug("再次执行" + currInst + "(任务号 " + currInst.getJobNo() + ", 状态为 " + currInst.getStatus() + ", step值 " + currInst.step + ")"
								+ "时，设备当前指令 " + instOnDev + "(任务号 " + instOnDev.getJobNo() + ", 状态为 " + instOnDev.getStatus() + ", step值 " + instOnDev.step
								+ ")在任务列表中不存在。当时设备任务号是" + jobNo);
						fetchNext(instOnDev);
					} else {
						if (!instQueue.exists(currInst)) {
							instQueue.put(currInst);
						}
					}
					msg = "只允许执行 " + this + " 的当前执行指令。指令号为：" + instOnDev.getNo() + ", 任务号 " + instOnDev.getJobNo();
					if (!Instruction.READY.equals(instOnDev.getStatus())) {
						msg += ", 状态为 " + instOnDev.getStatus();
					}
				}
				throw new IllegalStateException(msg);
			}
			instOnDev = currInst;
			this.currInst = currInst;
		}

		if (Instruction.FULL_IN.equals(instOnDev.getStatus())) {
			changeDestination(instOnDev, null);
			return;
		}

		String msg = null;
		if (device.isEmpty()) {
			// Empty car: no new pickup after a drop step (3 or more), and the pickup conveyor must
			// hold the pallet and allow it to be taken, with job or pallet number agreeing.
			if (currInst.step >= 3) {
				msg = "之前已经做了卸货操作，不可以再次执行取货。";
			} else {
				TransDevice transDev = 找到对接输送设备(获取取货地址(currInst));
				if (transDev != null) {
					if (transDev.isEmpty() && !(transDev instanceof Gdht && !((Gdht) transDev).安装有探货开关) && jobNo >= 0) {
						msg = transDev + "上未检测有托盘";
					} else if (transDev.jobNo == currInst.getJobNo() || transDev.jobNo <= 0) {
						if (!transDev.检测是否允许取走托盘(currInst)) {
							msg = transDev + "未被允许取走上面的托盘";
						}
					} else if (!transDev.安装有托盘扫码器) {
						if (!analyzer.isTransfer(currInst)) {
							msg = transDev + "的任务号不同于待执行指令的任务号";
						}
					} else if (currInst.getCarrier() != null && !currInst.getCarrier().equals(transDev.palletNo)) {
						msg = transDev + "的托盘号" + transDev.palletNo + "不同于待执行指令的记录的托盘号" + currInst.getCarrier();
					}
				}
			}
		} else {
			// Loaded car: refused while the pickup conveyor still holds this job's pallet.
			DeviceFacade transDev = 找到对接输送设备(获取取货地址(currInst));
			if (transDev != null && !transDev.isEmpty() && transDev.jobNo == currInst.getJobNo()) {
				msg = transDev + "上有选定指令对应的托盘";
			} else if (currInst.step <= 1) {
				dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
			}
		}

		if (msg != null) {
			throw new IllegalStateException(msg);
		}

		// An unanswered telegram would keep 检测是否闲置 false, so it is dropped before the forced
		// attempt.
		if (lastSentCommandBytes != null) {
			lastSentCommandBytes = null;
		}

		if (!尝试执行任务(currInst, false)) {
			if (未自动执行原因 != null) {
				throw new IllegalStateException(未自动执行原因);
			} else {
				throw new RuntimeException(this + " 不满足执行任务的强制条件");
			}
		}
	}

	/**
	 * For the auto-back instruction the car picks at the receiving conveyor's cell and drops at
	 * the instruction's source, reversing the outbound trip.
	 */
	StockCell 获取取货地址(Instruction currInst) {
		if (autoBackRetrievalInstruction == currInst) {
			return analyzer.getSsjFrom(currInst).preAddr;
		}
		return currInst.getFrom();
	}

	StockCell 获取放货地址(Instruction currInst) {
		if (autoBackRetrievalInstruction == currInst) {
			return currInst.getFrom();
		}
		return currInst.getTo();
	}

	private short[] convertCellNo(StockCell address) {
		short lineNo = Short.parseShort(address.getLineNo());
		short colNo = Short.parseShort(address.getColumn());
		short layerNo = Short.parseShort(address.getLayer());
		return new short[]{(short) (lineNo + 0x30), (short) (colNo + 0x30), (short) (layerNo + 0x30)};
	}

	/**
	 * Re-sends an instruction as a store with a new job number while the car is online, inbound
	 * work is not paused and the status is standby, unless the loading device is busy.
	 */
	public void changeDestination(final Instruction instruction, StockCell backAddr) {
		if (!isOnline()) {
			if (debug > 0) {
				debug("准备执行双重入库指令时，设备未联机");
			}
			return;
		}

		if ((pause & 1) != 0) {
			if (debug > 4) {
				debug("暂停状态下，双重入库指令执行请求被挂起。");
			}
			return; // 入库动作被暂停的期间不允许双重入库
		}

		if (device.getStatus() == 0x30) {
			if (debug > 2) {
				debug("双重入库" + instruction);
			}
			instruction.setJobNo(instLsnr.generateNextJobNo());
			TransDevice loadingDevice = 获取卸货设备(instruction);
			if (loadingDevice != null && !loadingDevice.检测是否闲置(instruction)) {
				if (debug > 1) {
					debug("双重入库" + instruction + " 时，承接托盘设备 " + loadingDevice + " 未闲置");
				}
			} else {
				sendSimpleCommand((byte) 0x32, instruction);
			}
		}

		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(instruction));
		}

		// With double-deep forks, the first queued transfer leaving backAddr now leaves from the
		// new destination, or it is reset for rescheduling when its source and destination are
		// equal.
		if (backAddr != null && 双伸货叉 && "转库".equals(instruction.getType())) {
			Instruction backInst;

			final Enumeration tasks = instQueue.elements();
			while (tasks.hasMoreElements()) {
				backInst = (Instruction) tasks.nextElement();
				if ("转库".equals(backInst.getType()) && backAddr.equals(backInst.getFrom())) {
					if (!backInst.getFrom().equals(backInst.getTo())) {
						backInst.setFrom(instruction.getTo());
					} else {
						backInst.setStatus(null);
						instLsnr.error(backInst);
					}
					return;
				}
			}
		}
	}

	/**
	 * The fork must be home. Only prior statuses 0x33 to 0x35 reach 执行任务转待机处理; 0x36 and anything
	 * from 0x37 up are passed over, and the rest are only logged.
	 */
	private void 设备上报转入待机(final int reportedStatus) {
		if (debug > 1) {
			debug("从“" + Integer.toHexString(reportedStatus) + "”->“待机”");
		}

		if (device.getForkPos() != 0x84) {
			debug("出现严重错误：转入待机时，货叉不在原位");
			return;
		}

		if (reportedStatus != 0x36 && reportedStatus < 0x37) {
			if (0x35 != reportedStatus && 0x34 != reportedStatus && 0x33 != reportedStatus && reportedStatus != 0x3F) {
				debug("待机前状态：" + Integer.toHexString(reportedStatus));
			} else {
				执行任务转待机处理(false);
			}
		}

		beOffloading = false;
		targetToOffload = null;
	}

	/**
	 * Sends a move (0x36) for the head of 就快要执行的入库任务 so the car waits near the pickup. It needs a
	 * non-empty list, standby, an empty car and inbound work not paused; canceled heads are
	 * removed and the next entry is tried.
	 */
	private void 尝试执行取货准备() {
		final List list = 就快要执行的入库任务;
		final Instruction instruction = (Instruction) list.get(0);
		if (isCanceled(instruction)) {
			if (list.size() > 0) {
				list.remove(0);
				if (list.size() > 0) {
					尝试执行取货准备();
				}
			}
			return;
		}

		final Agv device = this.device;
		if (device.getStatus() != 0x30 || !device.isEmpty() || (pause & 1) != 0) {
			if (debug > 4) {
				debug("入库准备请求被挂起，指令号＝" + instruction.getNo());
			}
			return;
		}

		StockCell to;
		StockCell col;
		// With double-deep forks and an occupied shallow cell in front of the destination, the
		// move targets that shallow cell instead of the pickup cell.
		if (!双伸货叉 || (col = 获取浅货位地址(to = instruction.getTo())) == to || 库位状态检测接口.检测是否空库位(col)) {
			col = 获取取货地址(instruction);
		}

		// Instruction number 0 is taken off the list first, and no move is sent while its pickup
		// conveyor is empty and stopped.
		if (instruction.getNo() == 0) {
			list.remove(instruction);

			final DeviceFacade pickUpDevice = 找到对接输送设备(col);
			if (pickUpDevice != null && pickUpDevice.isEmpty() && !pickUpDevice.isRunning()) {
				return;
			}

		}

		if (device.getColumn() == 转换后的列(col) && device.getLayer() == Integer.parseInt(col.getLayer())) {
			return; // 车子已在该位置
		}

		if (instruction.getTo() != null) {
			TransDevice loadingDevice;
			if (null != (loadingDevice = 获取卸货设备(instruction)) && !loadingDevice.检测是否可以承接出库托盘(true, instruction)) {
				return;
			}
		}

		// Recording the instruction arms the 5-second wait in 尝试执行任务 once the car returns from
		// preparation to standby.
		最近执行的取货准备任务 = instruction;
		sendSimpleCommand((byte) 0x36, instruction);
		list.remove(instruction);
		if (debug > 1) {
			debug("下发了入库指令 " + instruction + " 的取货准备请求");
		}
	}

	/**
	 * AGV小车转入待机时的处理
	 * @param ignoreLost 是否可以忽略指令丢失情况
	 */
	private void 执行任务转待机处理(boolean ignoreLost) {
		// Completes the current instruction when the car returns empty to standby at the drop
		// cell. Loaded cars, missing or mismatched instructions, and wrong positions set warnings
		// instead.
		Agv device = this.device;
		if (!device.isEmpty()) {
			debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
			this.device.setWarningMsg("待机时上面有货");
			return;
		}
		
		int jobNo = this.jobNo;
		Instruction currentInst = getCurrentInst();
		if (currentInst == null) {
			// 指令丢失时报错
			if (!ignoreLost && (提前传递到输送设备的任务号 != jobNo)) {
				// Not reported when the job went to a conveyor early, since the instruction was
				// passed on then.
				dso.emitError(device.getID(), "在列" + device.getColumn() + "层" + device.getLayer()
						+ " 待机时，当前指令丢失。之前下发任务时记录的起始地址为："
						+ this.最近执行任务的取货地址 + "，" + this.最近执行任务的放货地址 + "，设备上报的任务号为：" + jobNo);
			}
			if (debug > 1) {
				debug("转入待机时，指令丢失");
			}
			return;
		}
		
		if (currentInst.getJobNo() != jobNo) {
			if(提前传递到输送设备的任务号 == jobNo) {
				if (debug > 1) {
					debug("转入待机时，之前任务已经传递到输送设备，任务号为 " + jobNo);
				}
				return;
			}
			if (!ignoreLost && currentInst.step > 1) {
				dso.emitError(device.getID(),
						"在列层" + device.getColumn() + "，" + device.getLayer() + "待机时，当前指令的任务号" + currentInst.getJobNo()
								+ "同设备上报的任务号" + jobNo + "不匹配，等待人工处理。之前下发任务时记录的起止地址为："
								+ this.最近执行任务的取货地址 + "，" + this.最近执行任务的放货地址);
				this.device.setWarningMsg("任务号不匹配");
				if (debug > 0) {
					debug("待机时，任务号不匹配，等待人工处理任务 " + currentInst);
				}
			} else {
				if (debug > 1) {
					debug("转入待机时，本机任务号为 " + jobNo + " 同当前指令 " + currentInst + " 任务号不同");
				}
			}
			return;
		}
		
		// An auto-back instruction is requeued as READY at step 0 and the pallet number is
		// cleared. The outlet binding 堆垛机绑定出库口任务 is released on the receiving device or on the
		// linked device that holds it.
		if(autoBackRetrievalInstruction == currentInst) {
			if(debug > 1) {
				debug("转入待机时，将临时回库指令 " + currentInst+ " 压入队列");
			}
			synchronized(this) {
				instQueue.put(currentInst);
			}
			currentInst.setStatus(Instruction.READY);
			currentInst.step = 0;
			this.palletNo = null;
			fetchNext(currentInst);

			// 临时回库指令重新排队，取消输送设备上绑定的该指令
			if (analyzer.isOutward(currentInst)) {
				TransDevice linkedTrans = analyzer.getSsjTo(currentInst);
				if (linkedTrans != null) {
					if (linkedTrans.堆垛机绑定出库口任务 == currentInst) {
						linkedTrans.堆垛机绑定出库口任务 = null;
					}
				} else if ((linkedTrans = analyzer.getSsjFrom(currentInst)) != null) {
					for (DeviceFacade dc : linkedTrans.linkedDevices) {
						TransDevice td1 = (TransDevice) dc;
						if (td1.堆垛机绑定出库口任务 == currentInst) {
							td1.堆垛机绑定出库口任务 = null;
							break;
						}
					}
				}
			}
			// 对自动生成的临时回库指令进行回调
			if (反馈放货完成状态)
				反馈作业指令放货动作完成(currentInst, true);
			return;
		}

		if (最近执行任务的放货地址 == null) {
			最近执行任务的放货地址 = 获取放货地址(currentInst);
		}

		// The position check uses the recorded drop cell, falling back to the instruction's
		// destination.
		int column = 转换后的列(最近执行任务的放货地址);
		int layer = Integer.parseInt(最近执行任务的放货地址.getLayer());

		if (device.getColumn() == column && device.getLayer() == layer) {
			// 待机时检查是否发送过放货命令
			if (currentInst.step < 3) {
				if (debug > 1) {
					debug("转入待机时，当前指令 " + currentInst + " 并未发送过放货电报");
				}
				this.device.setWarningMsg("未发送放货命令就待机，需要人工确认");
				return;
			}
			
			if (true) {
				DeviceFacade linked = 入库托盘来自设备; // 本设备上任务的上游设备
				if(linked != null && !linked.isEmpty() && linked.jobType == 50
						&& linked.jobNo == jobNo) {
					// A source conveyor that still holds this job's pallet means the pickup did
					// not take it, so completion is held.
					if(linked instanceof Ssj && ((Ssj) linked).device.isAvailAhead()) {
						// 托盘来源设备上仍有货时，不能继续执行
						this.device.setWarningMsg(linked + "上还有货");
						dso.emitError(getID(), "待机时，托盘取自设备 " + linked + " 上检测到有货，等待人工处理。对应指令为 " + currentInst);
						return;
					} else if(linked instanceof Sjt 
							&& ((Sjt) linked).device.getLocation() == Boolean.TRUE) {
						this.device.setWarningMsg(linked + "上还有货");
						dso.emitError(getID(), "待机时，托盘取自设备 " + linked + " 上检测到有货，等待人工处理。对应指令为 " + currentInst);
						return;
					}
				}

				// Local completion, removal from the pending store jobs and feedback all come
				// before the instruction is passed on.
				任务完成本地处理(currentInst);
				removeReadyToExecuteStoreJob(currentInst);

				// 对指令进行回调
				if (反馈放货完成状态) {
					if (debug > 1) {
						debug("转入待机时，反馈指令 " + currentInst + " 放货动作完成");
					}
					反馈作业指令放货动作完成(currentInst, false);
				}

				// 目标对接设备为Sjt或Gdht时将任务递交给它，否则直接完成
				DeviceFacade linked2 = 找到对接输送设备(currentInst.getTo());
				// Sjt and Gdht receivers take over the instruction; any other destination finishes
				// it here.
				if (linked2 instanceof Sjt || linked2 instanceof Gdht) {
					if(debug > 1) {
						debug("待机时，将 " + currentInst + " 递交给 " + linked2);
					}
					try {
						lastPassedInstruction = currentInst;
						linked2.接收任务(currentInst);
					} catch (Exception e) {
						error(e, "待机传递任务 " + currentInst + " 时");
					}
				} else {
					if(debug > 1) {
						debug("待机时，执行完成：" + currentInst);
					}
					instLsnr.finish(currentInst);
				}
			} else {
				DeviceFacade linked = analyzer.getSsjFrom(currentInst);
				if (!(linked instanceof Gdht) || ((Gdht) linked).安装有探货开关) {
					if (linked.isEmpty() && linked.jobType == 50 && !linked.isRunning()) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + linked + " 上未检测到有货。需要传递的任务为 " + currentInst);
					}
					if (linked.getCurrentInst() != null) {
						dso.emitError(getID(),
								"待机时，承接出库托盘的设备 " + linked + " 上有其他任务" + linked.getCurrentInst() + "，需要传递的任务为 " + currentInst);
					}
				}
				任务完成本地处理(currentInst);
				// 拣选出库指令记入待回库指令
				if ("拣选出库".equals(currentInst.getType())) {
					待回库指令.add(currentInst);
				}
				// 对出库指令也进行回调
				if (反馈放货完成状态) {
					if (debug > 1) {
						debug("转入待机时，反馈指令 " + currentInst + " 放货动作完成");
					}
					反馈作业指令放货动作完成(currentInst, false);
				}
				// 递交指令到承接出库托盘的设备
				try {
					if(debug > 1) {
						debug("待机时，将 " + currentInst + " 递交给 " + linked);
					}
					lastPassedInstruction = currentInst;
					linked.接收任务(currentInst);
				} catch (Exception e) {
					error(e, "待机传递任务 " + currentInst + " 时");
				}
			}
		} else {
			// The warning text is a single literal, so the identity check emits the error only
			// once while that warning stays set.
			String oldMsg = "不在卸货处待机";
			if (device.getWarningMsg() != oldMsg) {
				device.setWarningMsg(oldMsg);
				String msg = "出现错误：待机时，堆垛机所在位置（列 " + device.getColumn() + " 层 " + device.getLayer() + "） 不是最近执行任务的放货地址"
						+ this.最近执行任务的放货地址 + "，等待人工处理";
				debug(msg);
				dso.emitError(getID(), msg);	
			}
		}
	}
	
	/**
	 * 任务完成后的本地处理：标记步骤、执行下一条指令、更新库位数据并输出到屏幕。
	 * @param lastFinishedInstruction
	 */
	private void 任务完成本地处理(Instruction lastFinishedInstruction) {
		// Marks step 7, moves to the next instruction and updates cell data, skipping outbound
		// instructions whose source is an inbound-to-outbound cell.
		lastFinishedInstruction.step = 7;
		this.lastFinishedInstruction = lastFinishedInstruction;
		execNext(lastFinishedInstruction);
		
		if(!analyzer.isOutward(lastFinishedInstruction)
				|| !is入库转出库货位(lastFinishedInstruction.getFrom().getKwbh())) { 
			instLsnr.updateCellData(lastFinishedInstruction);
		}
		
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(lastFinishedInstruction, true));
		}
	}

	/**
	 * 反馈作业指令放货动作完成，由本程序根据指令取放地址来确定是否需要反馈。
	 * 
	 * @param inst
	 * @param 入库转出库
	 */
	void 反馈作业指令放货动作完成(Instruction inst, boolean 入库转出库) {
		// Builds the feedback instruction. For inbound-to-outbound, it is an inbound to the source
		// cell when that cell has no conveyor or one that records pallet presence. Otherwise
		// transfers get nothing, neither do cells whose conveyor does not record presence, and the
		// rest use a copy, or the instruction itself when its job number is 0 or less.
		Instruction feedbackInst = null;
		StockCell from2;
		TransDevice transDevice;
		if (入库转出库) {
			feedbackInst = new Instruction(inst.getNo());
			// 起始地址没有对接输送设备或对接设备需记录有无托盘时，以起始地址作为终点
			if ((transDevice = 找到对接输送设备(from2 = inst.getFrom())) == null || transDevice.应记录有无托盘) {
				feedbackInst.setTo(from2);
			}
			feedbackInst.setType("入库");
		} else {
			if("转库".equals(inst.getType())) { // 转库指令时，不报回任何库位信息
				return;
			}

			// 有任务号时新建指令反馈指令号，否则直接使用原指令
			if(inst.getJobNo() > 0) {
				feedbackInst = new Instruction(inst.getNo());
			} else {
				feedbackInst = inst;
			}
			// 根据对接输送设备决定是否填写指令的起始或终点地址
			if ((from2 = inst.getFrom()) != null) {				
				if((transDevice = 找到对接输送设备(from2)) != null && !transDevice.应记录有无托盘) {
					return;
				}
				
				// 入库转出库的货位不回调
				if (is入库转出库货位(from2.getKwbh())) {
					return;
				}
				
				if (feedbackInst != inst) {
					feedbackInst.setFrom(from2);
				}
			} else {
				StockCell to;
				if ((transDevice = 找到对接输送设备(to = inst.getTo())) != null && !transDevice.应记录有无托盘) {
					return;
				}
				if (feedbackInst != inst) {
					feedbackInst.setTo(to);
				}
			}
			if (feedbackInst != inst) {
				feedbackInst.setType(inst.getType());
			}	
		}
		
		// 新建的指令需要复制原指令的一些属性
		if (feedbackInst != null && feedbackInst != inst) {
			feedbackInst.emptySalvers = inst.emptySalvers;
			feedbackInst.setCarrier(inst.getCarrier());
			feedbackInst.setProducer(inst.getProducer());
			feedbackInst.setStatus(inst.getStatus());
		}
	}

	/**
	 * True when the cell number starts with any configured prefix; with no map it is false.
	 */
	private boolean is入库转出库货位(String kwbh) {
		if(入库转出库的库位 == null) {
			return false;
		}
		for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {
			if (kwbh.startsWith(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 当前指令完成后，从任务队列中取一条可执行的指令作为当前指令，队列为空时清空当前指令。
	 * 
	 * @param instruction 已完成的指令
	 */
	private synchronized void execNext(Instruction instruction) {
		// 检查当前指令和参数指令是不是一个指令
		if (instruction != currInst) {
			// 出错：不在一个指令
			if (debug > 0) {
				debug("出现错误，尝试执行下一条任务时，当前指令和请求参数传递的指令不同");
			}
			return;
		}
		
		// Runs only when the finished instruction is still current. An empty queue clears the
		// current instruction; otherwise a chosen queued one replaces it, or fetchNext runs.
		if (instQueue.size() == 0) {
			currInst = null;
			return;
		}
		Instruction inst = 从任务队列中取一条可执行的指令(false);
		if (inst != null) {
			// 队列中找到可执行的任务，取而代之
			currInst = inst;
		} else {
			// 队列中未找到可执行的任务，取下一条指令
			fetchNext(instruction);
		}
	}
	
	/**
	 * Drains instQueue with get() until it returns null and keeps every live instruction it passes
	 * over in a list. Afterwards it returns them in reverse with insertBeforeFirst, which restores
	 * their order minus the chosen one; canceled instructions are dropped.
	 */
	private Instruction 从任务队列中取一条可执行的指令(boolean checkShallowCell) {
		List<Instruction> rejectedChosenInsts = new ArrayList<>(instQueue.size());
		
		Instruction inst = null;
		Instruction chosenInst = null;
		short agv_fromCol = this.device.getColumn(),
				agv_fromLayer = this.device.getLayer();
		
		boolean hasReadyToExecuteStoreJob = hasReadyToExecuteStoreJob();
		String lastInstType = lastFinishedInstruction == null ? null : lastFinishedInstruction.getType();
		
		int lastOutletIndex = -1;
		if (执行任务顺序 != null) {
			lastOutletIndex = 执行任务顺序.indexOf(lastFinishedInstruction == null ? "" : get出入库口(lastFinishedInstruction));
		}
		boolean toLoad, toUnload;
		InstAnalyzer analyzer = this.analyzer;
		while ((inst = instQueue.get()) != null) {
			String cmdCode = inst.getType();
			if (isCanceled(inst)) {
				continue;
			}
			toLoad = analyzer.isOutward(inst);
			toUnload = !toLoad && analyzer.isInward(inst);
			if (!(toLoad || toUnload)) {
				analyzer.getDdjFrom(inst);
				analyzer.getDdjTo(inst);
			}
			
			StockCell fromCell = 获取取货地址(inst);
			// Only with checkShallowCell, for non-inbound instructions with priority above 0, an
			// occupied shallow cell in front of the pickup or the deep destination rejects the
			// instruction.
			if (!toUnload && checkShallowCell && (inst.priority > 0)) {
				StockCell shallowCell = 获取浅货位地址(fromCell);
				if (fromCell != shallowCell && !库位状态检测接口.检测是否空库位(shallowCell)) {
					//取深货位时，浅货位需为空才能执行
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				if (!toLoad) {
					//非出库指令（入库或移库）放深货位时，浅货位需为空才能执行
					StockCell toCell = 获取放货地址(inst);
					shallowCell = 获取浅货位地址(toCell);
					if (toCell != shallowCell && !库位状态检测接口.检测是否空库位(shallowCell)) {
						rejectedChosenInsts.add(inst);
						continue;
					}
				}
			}
			
			int currOutletIndex = -1;
			if (执行任务顺序 != null) {
				currOutletIndex = 执行任务顺序.indexOf(get出入库口(inst));
			}
			
			if (toLoad) {
				if ((pause & 2) != 0) {
					rejectedChosenInsts.add(inst);
					continue;
				}
				DeviceFacade ssj = analyzer.getSsjFrom(inst);
				if (!ssj.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob, inst)) {
					if (debug > 5) {
						debug("队列中出库指令" + inst + " 的承接托盘设备 " + ssj + " 不能承接托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				TransDevice td = 找到对接输送设备(获取取货地址(inst));
				
				if ((td != null) && (!td.检测是否允许取走托盘(inst))) {
					if (debug > 5) {
						debug("队列中出库指令" + inst + " 的取货设备 " + td + " 不允许取走托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				// Priority 0 or less is taken at once, in queue order.
				if (inst.priority <= 0) {
					//优先级不大于0的出库指令，直接选中
					chosenInst = inst;
					break;
				}
			} else {
				if ((pause & 1) != 0) {
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				TransDevice td = 找到对接输送设备(获取放货地址(inst));
				
				if ((td != null) && (!td.检测是否可以承接出库托盘(false, inst))) {
					if (debug > 5) {
						debug("队列中入库指令" + inst + " 的卸货设备 " + td + " 不能承接托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				td = 找到对接输送设备(获取取货地址(inst));
				
				if ((td != null) && (!td.检测是否允许取走托盘(inst))) {
					if (debug > 5) {
						debug("队列中入库指令" + inst + " 的取自设备 " + td + " 不允许取走托盘");
					}
					rejectedChosenInsts.add(inst);
					continue;
				}
				
				if (inst.priority <= 0) {
					//优先级不大于0的入库指令，直接选中
					chosenInst = inst;
					break;
				}
				
				int toCol = 转换后的列(fromCell);
				int toLayer = Integer.parseInt(fromCell.getLayer());
				
				// An inbound instruction whose pickup is at the car's column and layer is taken at
				// once.
				if ((toCol == agv_fromCol) && (toLayer == agv_fromLayer)) {
					//取货地址与小车当前所在列、层相同的入库指令，直接选中
					chosenInst = inst;
					break;
				}
			}
			
			// Lower priority values win. Without an outlet order, a type that differs from both
			// the last finished one and the current choice wins. At equal priority, the same
			// outlet prefers the earlier start time, and the outlet right after the last one takes
			// over; with order [A,B,C] and last C, index 0 follows index 2.
			if ((chosenInst != null) && (inst.priority >= chosenInst.priority)) {
				if ((执行任务顺序 == null) && (!cmdCode.equals(lastInstType)) && (!chosenInst.getType().equals(cmdCode))) {
					chosenInst = inst;
				} else if (inst.priority == chosenInst.priority) {
					if ((执行任务顺序 == null) || (执行任务顺序.indexOf(get出入库口(chosenInst)) == currOutletIndex)) {
						//同一出入库口内，先接收到的指令优先
						if (chosenInst.getType().equals(cmdCode)) {
							if (chosenInst.getStartToExecuteTime() > inst.getStartToExecuteTime()) {
								chosenInst = inst;
							} else if (debug > 5) {
								debug("队列中指令" + inst + " 的接收任务时间晚于 " + chosenInst);
							}
						} else if (debug > 5) {
							debug("队列中指令" + inst + " 的类型不同于 " + chosenInst);
						}
					} else if (((currOutletIndex - lastOutletIndex == 1)
							|| ((currOutletIndex == 0) && (lastOutletIndex == 执行任务顺序.size() - 1)))) {
						//出入库口循环执行，下一个出入库口的最优先指令
						chosenInst = inst;
					}
				} else if (debug > 6) {
					debug("队列中指令" + inst + " 的优先级低于" + chosenInst);
				}
			} else {
				chosenInst = inst;
			}
			
			rejectedChosenInsts.add(inst);
		}
		for (int i = rejectedChosenInsts.size() - 1; i >= 0; i--) {
			Instruction currInst = rejectedChosenInsts.get(i);
			if (currInst != chosenInst) {
				//已经选了最优指令，其它指令放回队列
				instQueue.insertBeforeFirst(currInst);
			}
		}
		return chosenInst;
	}
	
	/**
	 * The outlet key is gotoDevice, or the producer as text.
	 */
	private String get出入库口(Instruction inst) {
		String c = inst.getGotoDevice();
		if (c == null) {
			c = String.valueOf(inst.getProducer());
		}
		return c;
	}
	
	/**
	 * Column digits are parsed as decimal; a non-numeric column throws NumberFormatException.
	 */
	private int 转换后的列(StockCell cell) {
		return (Integer.parseInt(cell.getColumn()));
	}
	
	/**
	 * With jobNo -1 it only steps local fields: X direction cycles null, TRUE, FALSE, Y direction
	 * cycles null, FALSE, TRUE, the column rises by 1, and the Z direction wraps after 16 to 0.
	 * Otherwise it sends a recall (55), or a forced offload (51) when a loaded car waits on
	 * targetToOffload.
	 */
	@Override
	public void reset(Object cellName) {
		Agv device = this.device;
		if (jobNo == -1) {
			device.setDirection(
					device.getDirection() == null ? Boolean.TRUE
					: (device.getDirection() ? Boolean.FALSE : null));
			device.setYDirection(
				device.getYDirection() == null ? Boolean.FALSE
				: (device.getYDirection() ? null : Boolean.TRUE));

			device.setColumn((short)(device.getColumn() + 1));
			short zd = (short)(device.getZDirection() + 1);
			if (zd > 16) {
				zd = 0;
			}
			device.setZDirection(zd);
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
		if (!(status == 48 || status == 50)) {
			throw new IllegalStateException("设备未待机");
		}
		String errorMsg = device.getErrorMsg();
		// Alarms ending in 地址错, 超时 or 空出 do not block the reset.
		if (!(errorMsg == null || errorMsg.endsWith("地址错") || errorMsg.endsWith("超时")
				|| errorMsg.endsWith("空出"))) {
			throw new IllegalStateException("需要先解警");
		}
		DeviceFacade targetToOffload = this.targetToOffload;
		if (device.isEmpty() || (targetToOffload == null)) {
			StockCell resetCell = null;
			if (cellName instanceof String) {
				String cellNo = (String)cellName;
				resetCell = new StockCell(cellNo);
			}
			if (COMMAND_BYTES == null) {
				writeMessageWithOpc(resetCell, (byte) 55, 0);
				return;
			}
			byte[] messageBytes = COMMAND_BYTES.clone();
			messageBytes[2] = (byte) 55;
			writeJobNo(messageBytes, 3, 0);
			// Same address layout as in 确定执行任务; resend count -1 keeps the recall untracked.
			if (resetCell != null) {
				if (messageBytes[1] == 50) {
					writeAddr(messageBytes, resetCell, 10);
					writeAddr(messageBytes, resetCell, 7);
				} else {
					writeAddr(messageBytes, resetCell, 7);
				}
			}
			发送电报(messageBytes, -1);
			lastSentCommandBytes = null;
			if (debug > 9) {
				debug("下发了召回请求");
			}
			return;
		}
		if (targetToOffload.jobType != 50) {
			throw new IllegalStateException("必需在设备 " + targetToOffload + " 待机时才能卸货！");
		}
		if (targetToOffload.isRunning()) {
			throw new IllegalStateException("必需在设备 " + targetToOffload + " 静止状态时才能卸货！");
		} 
		if ((targetToOffload instanceof Ssj)
				&& (((Ssj)targetToOffload).device.isAvailAhead())) {
			throw new IllegalStateException("必需在设备 " + targetToOffload + " 前端无货时才能卸货！");
		}
		if (debug > 5) {
			debug("手工强制发送卸货电报");
		}
		sendSimpleCommand((byte) 51, null);
		this.targetToOffload = null;
	}
	
	/**
	 * Builds and sends a command for an instruction or for none. Commands 54 and 60 keep the
	 * device's job number and others use the instruction's; the cell is the pickup when empty and
	 * the drop when loaded, and that cell is recorded.
	 */
	private void sendSimpleCommand(byte command, Instruction inst) {
		int jobNo = this.jobNo;
		StockCell fromOrToCell = null;
		if (inst != null) {
			if ((54 == command) || (60 == command)) {
				//这两种命令沿用当前任务号
			} else {
				jobNo = inst.getJobNo();
			}
			if (device.isEmpty()) {
				fromOrToCell = 最近执行任务的取货地址 = 获取取货地址(inst);
				if (command == 49) {
					当前取货任务的取货设备 = 找到对接输送设备(fromOrToCell);
					当前放货任务的卸货设备 = null;
				}
			} else {
				fromOrToCell = 最近执行任务的放货地址 = 获取放货地址(inst);
				if (command == 50) {
					当前放货任务的卸货设备 = 找到对接输送设备(fromOrToCell);
				}
			}
		}
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(fromOrToCell, command, jobNo);
			return;
		}
		byte[] messageBytes = COMMAND_BYTES.clone();
		messageBytes[2] = command;
		writeJobNo(messageBytes, 3, jobNo);
		
		if (fromOrToCell != null) {
			// In two-cell templates, store and offload put the drop cell at 10 and the last pickup
			// cell at 7, while other commands write the one cell in both places.
			if (messageBytes[1] == 50) {
				if ((command == 51) || (command == 50)) {
					writeAddr(messageBytes, fromOrToCell, 10);
					
					//放货、卸货电报中仍写入最近一次的取货地址
					StockCell lastFromCell = 最近执行任务的取货地址;
					if (lastFromCell != null) {
						writeAddr(messageBytes, lastFromCell, 7);
					}
				} else {
					writeAddr(messageBytes, fromOrToCell, 10);
					writeAddr(messageBytes, fromOrToCell, 7);
				}
			} else {
				writeAddr(messageBytes, fromOrToCell, 7);
			}						
		}

		// Stop, reset and clear warning are sent with -1, so they are not tracked for resend or
		// for idle checks.
		发送电报(messageBytes, 
				(command != 56)
				&& (command != 55)
				&& (command != 53) ? 0 : -1);
	}
	
	/**
	 * OPC variant: writes the line, column, layer, job and type items, or only job and type when
	 * there is no cell. Digits are stored as numbers, so command 50 becomes type 2 and 60 becomes
	 * 12. The value text becomes lastSentCommandBytes except for clear warning, and write failures
	 * are only logged.
	 */
	private void writeMessageWithOpc(StockCell cell, byte command, int jobNo) {
		ItemGroup itemGroup = getItemGroup();

		try {
			StringBuffer sb = new StringBuffer();
			int[] indexes, values;
			if (cell != null) {
				indexes = itemGroup.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"});
				short[] agvcell_args = convertCellNo(cell);						
				values = new int[]{agvcell_args[0] - '0', agvcell_args[1] - '0'
					, agvcell_args[2] - '0', jobNo, command - '0'};
				
				sb.append(values[0]).append(' ');
				sb.append(values[1]).append(' ');
				sb.append(values[2]).append(' ');
			} else {
				indexes = itemGroup.getIndex(new String[]{"任务号", "任务类型"});
				values = new int[]{jobNo, command - '0'};
			}

			itemGroup.syncWrite(indexes, indexes.length, values);
			
			sb.append(values[values.length - 2]);
			sb.append(' ');
			sb.append(values[values.length - 1]);
			String deviceMessage = sb.toString();
			if (53 != command) {
				lastSentCommandBytes = deviceMessage.getBytes();
			}
			
			if (debug > 1) {
				debug("给PLC下发电报 " + deviceMessage);
			}
			switch (command) {
				case 49:
				case 50:
				case 51:
					最近发送任务电报时间 = System.currentTimeMillis();
					break;
			}
			
			最近状态改变时间 = 0;
		} catch (Exception e) {
			debug(e + " when write command " + command);
		}
	}

	/**
	 * With jobNo -1 it flips the empty flag, raises the layer and steps the fork position,
	 * wrapping past 144 to 129; otherwise it sends stop (56).
	 */
	@Override
	public void stop() {
		if (jobNo == -1) {
			device.setEmpty(!device.isEmpty());
			
			device.setLayer((short)(device.getLayer() + 1));
			short fp = (short)(device.getForkPos() + 1);
			if (fp > 144) fp = 129;
			device.setForkPos(fp);
			
			return;
		}
		sendSimpleCommand((byte) 56, null);
		if (debug > 5) {
			debug("下发了急停请求");
		}
	}

	/**
	 * Drop end (59) may be forced only while the device reports drop done.
	 */
	public void 手动确认放货完成() {
		if (device.getStatus() == 53) {
			sendSimpleCommand((byte) 59, null);
			if (debug > 5) {
				debug("下发了强制放货完成通信请求");
			}
			return;
		}
		
		throw new IllegalStateException("当前状态并不是“放货完成”");
	}
	
	/**
	 * With jobNo -1 or testStep above 0, only local fields change: the alarm clears, the column
	 * drops by 1 if it stays at 0 or more, and an offline car is set online in standby with the
	 * fork home. Otherwise a stored alarm gets clear warning (53), and without one a pending
	 * tracked command is dropped.
	 */
	@Override
	public void clearWarning() {
		Agv device = this.device;
		if ((jobNo == -1) || (testStep > 0)) {
			device.setErrorMsg(null);
			
			short rowIndex = (short)(device.getColumn() - 1);
			if (rowIndex >= 0) {
				device.setColumn(rowIndex);
			}

			if (!device.isOnline()) {
				device.setOnline(true);
				device.setMode((short) 13056);
				device.setStatus((short) 48);
				device.setForkPos((short) 132);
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
		} else if (lastSentCommandBytes != null) {
			lastSentCommandBytes = null;
		}
	}

	/**
	 * Null reads the flags; any other value replaces them and is returned. Bit value 1 pauses
	 * inbound work and transfers, 2 pauses outbound work, and any non-zero value makes resend skip
	 * resending.
	 */
	@Override
	public Byte pause(Byte status) {
		byte stat = pause;
		if (status == null) {
			return stat;
		}
		this.pause = status;
		return status;
	}
	
	/**
	 * Fork away from home while the status is dropping.
	 */
	public boolean 检测是否正在卸货中() {
		if ((device.getForkPos() != 132)
				&& (device.getStatus() == 51)) {
			return true;
		}	
		return false;
	}
	
	/**
	 * Fork away from home while the status is picking.
	 */
	public boolean 检测是否正在取货中() {
		if ((device.getForkPos() != 132)
				&& (device.getStatus() == 49)) {
			return true;
		}	
		return false;
	}
	
	/**
	 * Empty car in preparation, drop done, recall or standby.
	 */
	public boolean 正执行可中断作业() {
		if (!device.isEmpty()) {
			return false;
		}
		short status = device.getStatus();
		if ((status == 54) || (status == 53) || 
				(status == 55) || (status == 48)) {
			return true;
		}
		return false;
	}

	/**
	 * Idle means online, no unanswered command, fork home, standby or pick done, an acceptable
	 * alarm, and no current FULL_IN instruction.
	 */
	@Override
	public boolean 检测是否闲置(Instruction instruction) {
		Agv device = this.device;
		boolean idle = device.isOnline() && (lastSentCommandBytes == null)
				&& (device.getForkPos() == 132);
		if (idle) {
			short status = device.getStatus();
			idle = (status == 48)
					|| (status == 50);
			if (idle) {
				idle = 可下发任务的报警(device.getErrorMsg());
				if (idle) {
					Instruction currInst = this.currInst;
					idle = isCanceled(currInst)
							|| (!Instruction.FULL_IN.equals(currInst.getStatus()));
				}
			}
		}
		return idle;
	}

	/**
	 * Running is any status other than standby and emergency stop.
	 */
	@Override
	public boolean isRunning() {
		Agv device = this.device;
		return !((device.getStatus() == 48)
				|| (device.getStatus() == 56));
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	/**
	 * 申请卸货（有货时）或取货（无货时）
	 */
	public synchronized boolean 尝试卸货(){
		// Loaded car: sends offload (51) when the unloading device is idle; otherwise remembers
		// that device in targetToOffload and sends an Fpc to its offload position. With no
		// unloading device the command is still sent but false is returned. Empty car: sends the
		// same command to pick from the source conveyor when allowed. Without a matching
		// instruction it returns false.
		Instruction workingInst = fetchInstruction(jobNo);
		if(workingInst == null){
			if(targetToOffload!=null)
				targetToOffload = null;
			if(debug>1)
				debug("申请卸货时，指令丢失");
			return false;
		}
		if(!isEmpty()){
			if(workingInst.step<5)
				workingInst.step = 5;
			TransDevice trans = 获取卸货设备(workingInst);
			if(trans!=null){
				// Kept so the unloading device is looked up again if the instruction's destination
				// object changes meanwhile.
				StockCell targetAddr = workingInst.getTo(); 
				if(trans.检测是否闲置(workingInst)){
					sendSimpleCommand((byte) 51, workingInst);
					if(workingInst.getTo() != targetAddr){
						trans = 获取卸货设备(workingInst);
					}
					targetToOffload = null;
					offloadingTarget = trans;
					beOffloading = true;
					workingInst.step = 5;
					if(debug>2)
						debug(workingInst+" 成功申请卸货");
					return true;
				}
				if(debug>1)
					debug(workingInst+" 申请卸货到 "+trans+" 失败");
				if(workingInst.getTo() != targetAddr){
					trans = 获取卸货设备(workingInst);
				}	
				if(trans instanceof Fpc){
					((Fpc)trans).gotoOffloadPosition(workingInst);
				}
				targetToOffload = trans;
				offloadingTarget = null;
				return false;
			}else{
				if(debug>1)
					debug(workingInst+" 申请卸货到 "+workingInst.getTo()+" 失败");
				targetToOffload = trans;
				offloadingTarget = null;
				sendSimpleCommand((byte) 51, workingInst);
				return false;
			}
		}else{
			TransDevice trans = 找到对接输送设备(workingInst.getFrom());
			if(trans == null || trans.检测是否允许取走托盘(workingInst)){
				sendSimpleCommand((byte) 51, workingInst);
				if(workingInst.step == 3)
					workingInst.step = 4;
				targetToOffload = null;
				if(debug>2)
					debug(workingInst+" 成功申请取货");
				return true;
			}else{
				if(debug>0)
					debug(workingInst+" 从 "+trans+" 申请取货失败");
				targetToOffload = trans;
				return false;
			}
		}
	}
	
	/**
	 * Outbound instructions unload to the analyzer's receiving device, and others to the conveyor
	 * at their destination cell.
	 */
	private TransDevice 获取卸货设备(Instruction instruction) {
		TransDevice 对接设备;
		if(analyzer.isOutward(instruction)){
			对接设备 = analyzer.getSsjFrom(instruction);
		}else{
			对接设备 = 找到对接输送设备(instruction.getTo());
		}
		return 对接设备;
	}

	/**
	 * The frame must start with 0x28 and end with 0x29. Otherwise the exception carries the length
	 * up to and including the first 0x29, or the whole count; count 10 with 0x29 at index 4 gives
	 * 5.
	 */
	private void checkMessage(byte[] y,int start,int count) throws InvalidMessageException{
		if(y[start]!=(byte)0x28 || y[start+count-1]!=(byte)0x29){
			if(debug>5)
				debug("连接的串口上报的电报不正确 "+new String(y,start,count));
			for (int j = 0; j < count; j++) {
				if(0x29 == y[j+start]){
					throw new InvalidMessageException(j+1);
				}
			}
			throw new InvalidMessageException(count);
		}
	}
	
	/**
	 * Writes three ASCII bytes at pos, pos+1 and pos+2.
	 */
	private void writeAddr(byte[] telegram, StockCell addr, int pos) {
		short[] y = convertCellNo(addr);
		for (int j = 0; j < y.length; j++) {
			write(telegram, j+pos,y[j]);
		} 
	}

	/**
	 * Sends to every port, and the first failure skips the remaining ports and all bookkeeping.
	 * Count 0 tracks the telegram as lastSentCommandBytes, a positive count reports a resend, and
	 * a negative one does neither. Pickup, store and offload record the send time used by the
	 * 6-second guard in 送回之前出库托盘.
	 */
	private void 发送电报(byte[] bytes,int resendCount){
		for (int j = 0; j < ports.length; j++) {
			try {
				ports[j].sendMessage(bytes);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		if(resendCount==0){
			lastSentCommandBytes = bytes;
		}else if(resendCount>0){
			dso.emitError(getID(), resendCount + " 次重发电报 "+toString(bytes,0,bytes.length));
		}
		if(debug>3)
			debug("下发电报 "+toString(bytes,0,bytes.length));
		// 任务类电报记录发送时间
		switch(bytes[2]){
		case 49:
		case 50:
		case 51:
			最近发送任务电报时间=System.currentTimeMillis();
		}	
		最近状态改变时间 = 0;
	}
	
	/**
	 * Resends are dropped while any pause bit is set.
	 */
	@Override
	public void resend(byte[] previousCommand,int index) {
		if(pause != 0){
			debug("堆垛机暂停了，电报重发被忽略");
			return;
		}
		发送电报(previousCommand, index);
	}

	/**
	 * Registers this object as the motor's observer; a null motor throws NullPointerException.
	 */
	void setMotorX(Motor motorX) {
		this.motorX = motorX;
		this.motorX.statusObserver = this;
	}
	void setMotorY(Motor motorY) {
		this.motorY = motorY;
		this.motorY.statusObserver = this;
	}
	void setMotorZ(Motor motorZ) {
		this.motorZ = motorZ;
		this.motorZ.statusObserver = this;
	}

	/**
	 * Only a start from status 0 is logged, together with its running time.
	 */
	@Override
	public void motorStatusChanged(String id, int newStatus, int oldStatus,long runningTime) {
		if(newStatus!=0 && oldStatus == 0){
			runtimeLogger.record(id, runningTime,System.currentTimeMillis());
		}
	}

	/**
	 * Removes canceled entries while scanning and returns true at the first live one; once all are
	 * removed the list is empty and the result is false.
	 */
	public boolean hasReadyToExecuteStoreJob(){
		synchronized (就快要执行的入库任务) {
			for (int i = 0; i < 就快要执行的入库任务.size(); i++) {
				if(!isCanceled(就快要执行的入库任务.get(i))){
					return true;
				}else{
					就快要执行的入库任务.remove(i--);
				}
			}
			return !就快要执行的入库任务.isEmpty();
		}
	}

	/**
	 * Adds the instruction once; entries equal to it are not added again.
	 */
	public void putReadyToExecuteStoreJob(Instruction newOne) {
		synchronized (就快要执行的入库任务) {
			if(就快要执行的入库任务.indexOf(newOne)<0)
				就快要执行的入库任务.add(newOne);
		}
	}
	
	void removeReadyToExecuteStoreJob(Instruction item) {
		synchronized (就快要执行的入库任务) {
			就快要执行的入库任务.remove(item);
		}
	}
	
	/**
	 * HTML table with the dual-station phase as text plus both station instructions; phases
	 * without a text show 未知.
	 */
	@Override
	public String 获取详细状态信息(){
		StringBuffer buf = new StringBuffer("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		String msg="未知";
		if(phase == 1){
			msg="开始上报任务";
		}else if(phase == 2){
			msg="上报车辆id";
		}else if(phase == 3){
			msg="到达取货点1";
		}else if(phase == 5){
			msg="到达取货点1取货完毕";
		}else if(phase == 7){
			msg="到达取货点2";
		}else if(phase == 9){
			msg="到达取货点2取货完毕";
		}else if(phase == 11){
			msg="到达倒料点1";
		}else if(phase == 13){
			msg="到达倒料点1倒料完毕";
		}else if(phase == 15){
			msg="到达倒料点2";
		}else if(phase == 17){
			msg="到达倒料点2倒料完毕";
		}else if(phase == 19){
			msg="到达送箱点1";
		}else if(phase == 21){
			msg="到达送箱点1送箱完毕";
		}else if(phase == 23){
			msg="到达送箱点2";
		}else if(phase == 25){
			msg="到达送箱点2送箱完毕";
		}else if(phase == 26){
			msg="任务完毕"; 
		}else if(phase == 48){
			msg="请求删除任务"; 
		}else if(phase == 255){
			msg="任务删除确认"; 
		}else if(phase == 100){
			msg="上报位置点"; 
		}else if(phase == 101){
			msg="上报称重信息"; 
		}
		buf.append("<tr><td>当前状态<td>").append(msg);
		if(curr1!=null){
			buf.append("<tr><td>指令1-agv编号<td>").append(curr1.getAgvJobNO());
			buf.append("<tr><td>指令1-任务号<td>").append(curr1.getJobNo());
			buf.append("<tr><td>指令1-mes指令号<td>").append(curr1.getMesNO());
			buf.append("<tr><td>指令1-取料点<td>").append(curr1.getStartAddr());
			buf.append("<tr><td>指令1-倒料点<td>").append(curr1.getPutDevice());
			buf.append("<tr><td>指令1-放箱点<td>").append(curr1.getGotoDevice());
			buf.append("<tr><td>指令1-物料数量<td>").append(curr1.getQty());
			buf.append("<tr><td>指令1-物料重量<td>").append(curr1.getWeight());
		}
		if(curr2!=null){
			buf.append("<tr><td>指令2-agv编号<td>").append(curr2.getAgvJobNO());
			buf.append("<tr><td>指令2-任务号<td>").append(curr2.getJobNo());
			buf.append("<tr><td>指令2-mes指令号<td>").append(curr2.getMesNO());
			buf.append("<tr><td>指令2-取料点<td>").append(curr2.getStartAddr());
			buf.append("<tr><td>指令2-倒料点<td>").append(curr2.getPutDevice());
			buf.append("<tr><td>指令2-放箱点<td>").append(curr2.getGotoDevice());
			buf.append("<tr><td>指令2-物料数量<td>").append(curr2.getQty());
			buf.append("<tr><td>指令2-物料重量<td>").append(curr2.getWeight());			
		}
		return buf.toString();
	}
	
	/**
	 * Comma list of quoted cells in use: queued destinations, sources of queued instructions with
	 * priority below -1, the current destination, and the source, or destination, of pending
	 * return instructions that have a status, for example "'A','B'". Returns null when there are
	 * none.
	 */
	private String 获取所有的临时入库库位列表(){
		Instruction tmp = getCurrentInst();
		StockCell toaddr;
		StockCell fromaddr;
		StringBuffer strbuf = new StringBuffer();
		for (Enumeration en = instQueue.elements(); en.hasMoreElements();) {
			Instruction queued = (Instruction) en.nextElement();
			toaddr = queued.getTo();
			if(toaddr!=null){
				if(strbuf.length()>0){
					strbuf.append(',');
				}
				strbuf.append('\'').append(toaddr).append('\'');
				if(queued.priority<-1){
					fromaddr = queued.getFrom();
					if(fromaddr!=null){
						strbuf.append(',');
						strbuf.append('\'').append(fromaddr).append('\'');
					}
				}
			}
		}
		if(tmp!=null && (toaddr=tmp.getTo())!=null){
			if(strbuf.length()>0){
				strbuf.append(',');
			}
			strbuf.append('\'').append(toaddr).append('\'');
		}
		for (Instruction inst : 待回库指令) {
			if(inst.getStatus()!=null){
				fromaddr = inst.getFrom();
				if(fromaddr == null){
					fromaddr = inst.getTo();
				}
				if(fromaddr!=null){
					if(strbuf.length()>0){
						strbuf.append(',');
					}
					strbuf.append('\'').append(fromaddr).append('\'');
				}
			}
		}
		if(strbuf.length()>0){
			return strbuf.toString();
		}
		return null;
	}
	
	/**
	 * Sends the empty car to fetch a pallet back from the outbound conveyor. It requires idle and
	 * no task command in the last 6000 ms, and pushes the current instruction back to the queue
	 * head.
	 */
	synchronized void 送回之前出库托盘(Instruction currInst) {
		if(!device.isEmpty())
			throw new IllegalStateException(this+"上有货");
		if(!检测是否闲置(currInst))
			throw new IllegalStateException(this+"未处于闲置状态");
		if(System.currentTimeMillis()-最近发送任务电报时间<6000)
			throw new IllegalStateException(this+"离最近一次发送给设备的电报后6秒内操作");
		Instruction currentInst = getCurrentInst();
		if(currentInst!=null){
			instQueue.insertBeforeFirst(currentInst);
		}
		this.currInst = currInst;
		recordLocation(currInst);
		// Setting autoBackRetrievalInstruction first makes 确定执行任务 resolve the pickup to the
		// conveyor's cell.
		autoBackRetrievalInstruction = currInst;
		确定执行任务(currInst, true);
	}
	
	/**
	 * Writes the auto-back instruction, format number 1, agvaddr_copy, pause and the
	 * early-handover job number; 从文件中恢复状态 reads them back in this order.
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeObject(autoBackRetrievalInstruction);
		out.writeInt(0x1);
		out.writeInt(agvaddr_copy);
		out.writeByte(pause);
		out.writeInt(提前传递到输送设备的任务号);
	}
	
	/**
	 * agvaddr_copy is read whatever the format number is; pause and the handover job number are
	 * read only when it is above 0.
	 */
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(in);
		autoBackRetrievalInstruction = (Instruction) in.readObject();
		int version = in.readInt();
		agvaddr_copy = in.readInt();
		if(version > 0){
			pause = in.readByte();
			提前传递到输送设备的任务号 = in.readInt();
		}
	}
	
	/**
	 * 
	 * @param mode 1送往灭火水箱库位，2强制执行当前任务
	 */
	void 处理火灾报警(int mode) {
		// The car must be loaded, online, with the fork home, in standby or pick done. Mode 1
		// stores the pallet at 灭火水箱库位, creating an inbound instruction numbered 10000 when none is
		// current; mode 2 runs the current instruction with queue fallback.
		Agv agv = device;
		if(agv.isEmpty()){
			throw new IllegalStateException("并未检测到货物");
		}else if(!agv.isOnline()){
			throw new IllegalStateException("设备未联机");
		}else if(agv.getForkPos()!=132){
			throw new IllegalStateException("货叉不在原位");
		}
		short status = agv.getStatus();
		if(status!=48 && status != 50){
			throw new IllegalStateException("设备未待机");
		}
		
		Instruction inst = getCurrentInst();
		if(mode == 1){
			if(inst == null){
				inst = new Instruction();
				inst.setType("入库");
				inst.setJobNo(instLsnr.generateNextJobNo());
				inst.setNo(10000);
			}
			inst.setTo(灭火水箱库位);
			sendSimpleCommand((byte) 50, inst);
		}else if(mode == 2){
			if(inst == null)
				throw new IllegalStateException("指令丢失，无法确定放货库位");
			if(!尝试执行任务(inst, true)){
				throw new IllegalStateException(this +" 不满足执行任务的强制条件");
			}
		}
	}
	
	/**
	 * 设备处于这些报警时，仍允许下发任务：无报警、地址错，或无货时的烟感报警
	 */
	private boolean 可下发任务的报警(String message) {
		// Smoke alarms block nothing while the car is empty, and 地址错 never blocks.
		return message==null || message.endsWith("地址错") || 
				(message.indexOf("烟")>=0&&isEmpty());
	}
	
	/**
	 * 可忽略的报警：无报警、地址错或烟感报警
	 */
	private boolean 可忽略的报警(String message) {
		// Smoke alarms are ignored whether or not the car is loaded.
		return message==null || message.endsWith("地址错") || message.indexOf("烟")>=0;
	}

	/**
	 * Makes the fire instruction current and pushes any previous one to the queue head. Online and
	 * loaded, it stores to 紧急卸货地址 under the device's job, skipped when that cell is null; online
	 * and empty, it sends fire start (60) at the pickup cell with the instruction's job.
	 */
	public synchronized void 接收烟感处理任务(Instruction newInstr) {
		recordLocation(newInstr);
		Instruction currentInst = getCurrentInst();
		Agv agv = device;
		if(currentInst!=null){
			instQueue.insertBeforeFirst(currentInst);
			this.currInst = newInstr;
		}else{
			this.currInst = newInstr;
		}
		if(debug>0)
			debug("接收到火情探测任务后,当前指令变更为:"+currInst+"，之前为："+currentInst);
		if(agv.isOnline()){
			if(!agv.isEmpty()){
				StockCell addr = 紧急卸货地址;
				if(addr!=null){
					writeMessageWithOpc(addr, (byte) 50, jobNo);
				}
			}else{
				writeMessageWithOpc(获取取货地址(newInstr), (byte) 60,newInstr.getJobNo());
			}
		}
	}
	
	/**
	 * 判断AGV是否被停车的自定义规范
	 */
	public boolean is人工暂停执行(Instruction currInst) {
		return true;
	}

	/**
	 * Each array element holds one byte, and fields are big-endian pairs: 12-13 message serial,
	 * 16-17 phase, 18-19 parameter, 26-27 MES number; data[16]=0 and data[17]=5 give phase 5.
	 * Phase 103 only updates the alarm text, and other phases look up the instructions for the MES
	 * number and update station flags.
	 */
	public synchronized void processSocket(int[] data){
		logwrite(data);
		// Each set bit i of the parameter adds ERROR[i]; if only bits beyond the table are set,
		// the number itself is stored.
		if((data[16]*256+data[17]) == 103){//phase=103,状态标志：车况
		  if((data[18]*256+data[19]) != 0){
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<ERROR.length;i++)
					if(((data[18]*256+data[19])&(1<<i))>0)
						sb.append(","+ERROR[i]);
				device.setErrorMsg(sb.length() > 0 ? sb.substring(1) : String.valueOf(data[18]*256+data[19]));
			} else
				device.setErrorMsg(null);
			return;
		}

		
		// Phases that clear this flag are handled locally; the rest ask JkManager for the next AGV
		// action with the message serial.
		boolean commandJK = true;//下发jk流程
		int mesNo = data[26]*256+data[27];
		int msgSn = data[12]*256+data[13];

		phase = data[16]*256+data[17];
		last_phase = 双工位agv阶段;
		双工位agv阶段 = phase;

		device.setOnline(true);
		// insts is replaced on every telegram by the instructions found for the MES number.
		insts = analyzer.findInstructionByMesNo(Integer.toString(mesNo));
		
		/* 根据agv返回的mesNo来设置所执行的指令中的agvdevice */ 
		if(phase != 2 && phase != 26 && !insts.isEmpty() && (insts.get(0).getAgvDevice() == null || "0".equals(insts.get(0).getAgvDevice())))
			for(Instruction inst : insts){
				inst.setAgvDevice(device.getID());
			}

		// Phase 2 assigns this AGV to every listed instruction and sends nothing.
		if(phase==2) {
			commandJK = false;
			for(Instruction inst : insts)
				inst.setAgvDevice(device.getID()); 
		}else if(phase==3) {//请求取货地址（满料位）
			// Phase 3: station 1 has reached a pickup point. The device at the AGV address is
			// flagged ready, and a u81eau52a8u7f13u5b58u7ebf device is handled locally.
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getStartAddr", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_full);
				 ssj.agv正在执行的指令 = curr1;
				 ssj.双工位满料位agv就绪 = true;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 commandJK = false;
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				 伸出缓存线.agv正在执行的指令 = curr1;
				 伸出缓存线.agv_phase = phase;
				 伸出缓存线.agv取货就绪_出满箱 = true;
			 }
			agvaddr = 0;
		} else if(phase==101) {//重量
			// The reported value times 10, so 25 becomes 250.
			weight = (data[18]*256+data[19])*10;
		} else if(phase==100) {//agv地址
			agvaddr = data[18]*256+data[19];
			agvaddr_copy = agvaddr;
		} else if(phase==5) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(weight<=0){
				debug("重量参数有误weight="+weight);
				return;
			}
			weight1 = weight;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getStartAddr", "0");
			}
			if(curr1==null) {
				debug("agv地址对应指令未找到agvaddr="+agvaddr);
				return;
			}
			curr1.setWeight((double)weight);
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_full);
				ssj.双工位满料位agv取货完成 = true;
				ssj.agv正在执行的指令 = curr1;
				ssj.双工位满料位agv就绪 = false;
					if(!insts.isEmpty() && insts.get(0).getFootprint() != null) {
						instLsnr.notifyInstuctionsStatus(insts);
					}
				}
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货完成_出满箱 = true;
			 }
			 weight = 0;
			 agvaddr = 0;
	
		} else if(phase==7) {
			// Phase 7 does for station 2 what phase 3 does for station 1, but only for Ssj
			// devices.
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getStartAddr", "1");
			}
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_full);
				ssj.agv正在执行的指令 = curr2;
				ssj.双工位满料位agv就绪 = true;
			 }
			 agvaddr = 0;
		} else if(phase==9) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(weight<=0){
				debug("重量参数有误weight="+weight);
				return;
			}
			weight2 = weight;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getStartAddr", "1");
			}
			if(curr2==null) {
				debug("agv地址对应指令未找到agvaddr="+agvaddr);
				return;
			}
			curr2.setWeight((double)weight);
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_full);
				ssj.双工位满料位agv取货完成 = true;
				ssj.agv正在执行的指令 = curr2;
				ssj.双工位满料位agv就绪 = false;
			}
			 if(!insts.isEmpty() && insts.get(0).getFootprint() != null) {
				 instLsnr.notifyInstuctionsStatus(insts);
			 }
			 weight = 0;
			 agvaddr = 0;
				
		} else if(phase==11) {
			// Phase 11: station 1 has reached the dump point, flagged on an Ssj or on a
			// u6e05u6d17u50a8u6599u4ed3, which is handled locally.
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			Ssj ssj = null;
			 u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				 ssj.双工位倒料位agv就绪 = true;
			 }
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 commandJK = false;
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				 u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr1;
				 u6e05u6d17u50a8u6599u4ed.双工位倒料位agv就绪 = true;
				 u6e05u6d17u50a8u6599u4ed.agv_phase = phase;
			}  
			agvaddr = 0;
		} else if(phase==13) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			if(curr1==null) {
				debug("agv地址对应指令未找到agvaddr="+agvaddr);
				return;
			}
			Ssj ssj = null;
			u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				ssj.agv正在执行的指令 = curr1;
				ssj.双工位倒料位agv倒料完成 = true;
				// last_phase != phase limits the quantity telegram to the first report of phase
				// 13.
				if (last_phase != phase)
					ssj.发送命令电报(curr1.getQty(), -1, "倒料数量");
			}  
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr1;
				u6e05u6d17u50a8u6599u4ed.双工位倒料位agv倒料完成 = true;
				if (last_phase != phase) {
					u6e05u6d17u50a8u6599u4ed.发送命令电报(1, -1, "储料仓开始称重");
				 	u6e05u6d17u50a8u6599u4ed.发送命令电报(curr1.getQty(), -1, "储料仓倒料数量"); 
				}
			}
			 agvaddr = 0;
		} else if(phase==15) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				ssj.双工位倒料位agv就绪 = true;
			 }
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 commandJK = false;
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				 u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr2;
				 u6e05u6d17u50a8u6599u4ed.双工位倒料位agv就绪 = true;
				 u6e05u6d17u50a8u6599u4ed.agv_phase = phase;
			 }
			agvaddr = 0;
		} else if(phase==17) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			if(curr2==null) {
				debug("agv地址对应指令未找到agvaddr="+agvaddr);
				return;
			}
			Ssj ssj = null;
			 u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				ssj.agv正在执行的指令 = curr2;
				ssj.双工位倒料位agv倒料完成 = true;
				if (last_phase != phase) 
					ssj.发送命令电报(curr2.getQty(), -1, "倒料数量");
			}   
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr2;
				u6e05u6d17u50a8u6599u4ed.双工位倒料位agv倒料完成 = true;
				if (last_phase != phase) {
					u6e05u6d17u50a8u6599u4ed.发送命令电报(1, -1, "储料仓开始称重");
				 	u6e05u6d17u50a8u6599u4ed.发送命令电报(curr2.getQty(), -1, "储料仓倒料数量");
				}
			}
			 agvaddr = 0;
		} else if(phase==19) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			commandJK = false;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getGotoDevice", "0");
			}
			Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 ssj.agv正在执行的指令 = curr1;
				 device.setPosition(ssj.p_empty);
				ssj.双工位空料位agv就绪 = true;
				ssj.agv_phase = phase;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				 伸出缓存线.agv正在执行的指令 = curr1;
				 伸出缓存线.agv_phase = phase;
				 伸出缓存线.agv放货就绪_出满箱 = true;
			 }
			agvaddr = 0;
		
		} else if(phase==21) {
			// Phase 21 finishes curr1 on an Ssj and clears it, so a later phase looks up a new
			// instruction; a u81eau52a8u7f13u5b58u7ebf device keeps curr1.
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getGotoDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_empty);
				if(curr1==null) {
					debug("agv地址对应指令未找到agvaddr="+agvaddr);
					return;
				}
				curr1.setStatus(Instruction.FINISHED);
				ssj.双工位空料位agv放货完成 = true;
				curr1 = null;
				ssj.agv正在执行的指令 = curr1;
			}
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货完成_出满箱 = true;
				
			 }
			agvaddr = 0;
		} else if(phase==23) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			commandJK = false;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getGotoDevice", "1");
			}
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 ssj.agv正在执行的指令 = curr2;
				device.setPosition(ssj.p_empty);
				ssj.双工位空料位agv就绪 = true;
				ssj.agv_phase = phase;
			}
			agvaddr = 0;
		} else if(phase==25) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getGotoDevice", "1");
			}
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_empty);
				if(curr2==null) {
					debug("agv地址对应指令未找到agvaddr="+agvaddr);
					return;
				}
				curr2.setStatus(Instruction.FINISHED);
				ssj.双工位空料位agv放货完成 = true;
				curr2 = null;
				ssj.agv正在执行的指令 = curr2;
			 }
			agvaddr = 0;
		} else if(phase==26) {
			if(!insts.isEmpty() && insts.get(0).getFootprint() != null) {
			    instLsnr.notifyInstuctionsStatus(insts);
			}
			for(int k=0;k<insts.size();k++)
				((JkManager)instLsnr).delInstruction(insts.get(k), true, "双工位agv指令" + (last_phase != 255 ? "自动完成后删除" : "手工删除"));
			insts.clear();
			curr1 = null;
			curr2 = null;
			weight = 0;
			agvaddr = 0;
			device.setOnline(false);
			device.setPosition(new Position());
		} else if(phase==48) {//AGV错误
			if(curr1!=null)
				curr1.setStatus(Instruction.AGVERR);
			if(curr2!=null)
				curr2.setStatus(Instruction.AGVERR);
			双工位agv阶段 = 0x8F;//143
			if(last_phase == 3 || last_phase == 7){
				DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr_copy));
				if(devFacade instanceof Ssj)
					((Ssj)devFacade).双工位满料位agv就绪 = false;
			}
		} else if(phase==255) {//手工删除指令
			
		}else if(phase==10) {
			// Phases 10, 12, 14 and 16 report station 1 on a u81eau52a8u7f13u5b58u7ebf; the first
			// three are handled locally and phase 16 is forwarded.
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货就绪_入满箱 = true;
			 }
			agvaddr = 0;
		} else if(phase==12) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货完成_入满箱 = true;
				
			 }
			agvaddr = 0;
		} else if(phase==14) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货就绪_入满箱 = true;
			}
			agvaddr = 0;
		} else if(phase==16) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货完成_入满箱 = true;
			}
			agvaddr = 0;
		} else if(phase==33) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货就绪_入满箱 = true;
			 }
			agvaddr = 0;
		
		} else if(phase==35) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货完成_入满箱 = true;
				
			 }
			agvaddr = 0;
		
		} else if(phase==37) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货就绪_入满箱 = true;
			}
			agvaddr = 0;
		} else if(phase==39) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货完成_入满箱 = true;
			}
			agvaddr = 0;
		
		} 
		// Forwards 双工位agv阶段, which phase 48 has set to 0x8F.
		if(commandJK) 
			((JkManager)instLsnr).下发AGV动作指令(双工位agv阶段,msgSn);
	}
	/**
	 * 获得agv指令
	 * @param methodName 取车辆id的Instruction方法名
	 * @param isDown 取下or放货
	 * @return
	 */
	Instruction getExcuteInstruction(String methodName,String isDown) {
		// Calls the named getter by reflection and matches its value against agvaddr as decimal
		// text, so address 12 matches a getter returning "12". With one instruction the station
		// flag is ignored; with several, the first match whose getIsDownAgv equals isDown wins.
		// Reflection failures are printed and give null.
		Class classType = Instruction.class;
		Instruction inst=null;
		try {
			Method idMethod = classType.getMethod(methodName);
			if(insts.size()==1){
				if(Integer.toString(agvaddr).equals(idMethod.invoke(insts.get(0), null))){
					inst=insts.get(0);
				}
			}else if(insts.size()>1){
				for(int i=0;i<insts.size();i++){
					if(Integer.toString(agvaddr).equals(idMethod.invoke(insts.get(i), null))){
						if(isDown.equals(insts.get(i).getIsDownAgv())){
							inst=insts.get(i);
							break;
						}
					}
				}
			}
		} catch (NoSuchMethodException  | SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return inst;
	}

	/**
	 * Only the hex text is logged, with each field printed as two-digit hex per byte, so bytes 0
	 * and 13 print as "000D". The status-code field repeats the parameter bytes.
	 */
	public void logwrite(int[] msg){
		// 十进制形式只拼接不输出，仅记录十六进制形式
		String decimal="十进制接收：";
		String hex="十六进制接收：";
		decimal+="index:"+(msg[12]*256+msg[13]);
		hex+="index:"+hexToString(msg[12])+hexToString(msg[13]);
		decimal+="/phase:"+(msg[16]*256+msg[17]);
		hex+="/phase:"+hexToString(msg[16])+hexToString(msg[17]);
		decimal+="/可变参数:"+(msg[18]*256+msg[19]);
		hex+="/可变参数:"+hexToString(msg[18])+hexToString(msg[19]);
		decimal+="/车id:"+msg[20];
		hex+="/车id:"+hexToString(msg[20]);
		decimal+="/车辆状态码:"+(msg[18]*256+msg[19]);
		hex+="/车辆状态码:"+hexToString(msg[18])+hexToString(msg[19]);
		decimal+="/ikey:"+(msg[26]*256+msg[27]);
		hex+="/ikey:"+hexToString(msg[26])+hexToString(msg[27]);
		debug(hex);
		lw.log("进入到设备对象中，设备id--"+this.toString().concat("  ").concat(hex), 3);
	}
	/**
	 * 16进制变String
	 * @param b
	 * @return
	 */
	String hexToString(int b){
		// Two uppercase hex digits for 0-255, so 10 gives "0A".
		String string="";
		string=b<16?"0"+Integer.toHexString(b):Integer.toHexString(b);
		string=string.toUpperCase();
		return string;
	}
	/**
	 * byte[]转hex 0B0D0F
	 * @param b
	 * @return
	 */
	public static String Bytes2HexStringring(byte[] b) {
        // Masks each byte with 0xFF so negative bytes print as two digits: {11, -1} gives "0BFF".
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }
	/**
	 * byte[]转hex 0B0D0F
	 * @param b
	 * @return
	 */
	public static String Bytes2HexString(byte[] b) {
        // Produces the same output as Bytes2HexStringring.
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }
	/**
	 * 整形二位转十六进制高八位
	 * @param sreceive,需要转的HEX
	 * @return
	 */
    public static int IntToHexHigh(int sreceive){
		// Keeps bits 8-15, so 0x1234 gives 0x12.
		return (sreceive & 0xff00) >>8;
	}

	/**
	 * 整形二位转十六进制低八位
	 * @param sreceive,需要转的HEX
	 * @return
	 */
	public static int IntToHexLow(int sreceive){
		// Keeps bits 0-7, so 0x1234 gives 0x34.
		return sreceive & 0xff;
	}
}
