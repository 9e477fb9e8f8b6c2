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
 * AGV设备的控制门面。
 *
 * AGV小车
 *
 * AGV与wcs通信
 *
 * This class handles status reports from a dual-station AGV. curr1 and curr2 hold the instructions
 * for the first and second station.
 */
@SuppressWarnings("unchecked")
public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver , MessageResender {

	/**当前agv正在执行的指令,在双工位需要两条*/
	List<Instruction> insts = new ArrayList<>(2);	
	
	/** 库位状态检测接口 */
	CellStatusChecker 库位状态检测接口;
	
	/**
	 * Bit flags: value 1 suspends inward and other non-outward work, value 2 suspends outward
	 * work, and 3 suspends both, which reset refuses. Any nonzero value also makes resend drop
	 * retransmissions. The value is written by pause and persisted by 保存状态到文件.
	 */
	private volatile  byte pause = 0;
	
	/**
	 * Set by 尝试卸货 to the device that was not ready to take or give a pallet, so reset can later
	 * force an offload command to it while the fork is loaded; cleared when the AGV reaches
	 * standby and after a successful request.
	 */
	private volatile DeviceFacade targetToOffload;
	
	/** 错误码对应的中文描述 */
	private static final String[] ERROR = new String[] {"急停按钮触发","需要复位","后雷达触发避障","前雷达触发避障","触边条触发","轮子打滑","没有动作码","取箱前有箱","送箱前无箱","倒料前无箱","偏离路径","无法定位","取箱超时","倒料超时","送箱超时"};

	/**
	 * The status values are ASCII digit bytes as they appear in the status frame. Most handlers
	 * compare with the same literals, so 0x30 is 状态_待机, 0x32 is 状态_取货完成, 0x33 is 状态_放货中, 0x34 is
	 * 状态_申请卸货 and 0x35 is 状态_放货完成.
	 */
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

	/**
	 * handleMessage compares the alarm byte with these same literals: 0x35 full-in, 0x36 empty-out
	 * and 0x40 shallow cell occupied, the last two getting cell-specific error texts.
	 */
	private static final short 报警_超限 = 0x31;
	private static final short 报警_满入 = 0x35;
    private static final short 报警_空出  = 0x36;
    private static final short 报警_浅货位有货= 0x40;
	
	
	////////// 以下用于发送agv机器人的命令字
    private static final byte	COMMAND_STORE		= 0x32;
    /**
     * The senders use decimal literals for these bytes: 49 is COMMAND_RETRIEVE, 50 COMMAND_STORE,
     * 51 COMMAND_OFFLOAD, 53 COMMAND_CLEAR_WARNING, 54 COMMAND_MOVE (sent as the pick-prepare
     * request), 55 COMMAND_RESET, 56 COMMAND_STOP, 59 COMMAND_DROP_END and 60 COMMAND_FIRE_START.
     */
    private static final byte	COMMAND_RETRIEVE	= 0x31;
    private static final byte	COMMAND_OFFLOAD	= 0x33;
    private static final byte	COMMAND_CLEAR_WARNING	= 0x35;

	private static final byte	COMMAND_MOVE		= 0x36;
	private static final byte	COMMAND_RESET		= 0x37;
	private static final byte	COMMAND_STOP		= 0x38;
	private static final byte	COMMAND_DROP_END		= 0x3B;
	private static final byte	COMMAND_FIRE_START		= 0x3C;

	/**
	 * Template for outgoing frames, cloned before each send: index 2 holds the command, the job
	 * number is written from index 3, and cell addresses go at 7 and, when byte 1 equals 0x32,
	 * also at 10. When null every sender falls back to writeMessageWithOpc.
	 */
	static byte[] COMMAND_BYTES;

	/**
	 * Each outgoing frame is written to every port in this array; the constructor registers this
	 * object as message handler on each of them.
	 */
	private PortComm[] ports;
	
	private final int COMMAND_ID_INDEX = 2 ;
	private final int COMMAND_JOB_NO_INDEX = 3 ;
	
	/** 最近执行取货的库位 */
	private volatile StockCell 最近执行任务的取货地址;
	/** 最近执行放货的库位 */
	// 最近执行任务的放货地址，待机时用于判断设备所在位置是否为放货地址。
	private volatile StockCell 最近执行任务的放货地址;

	/**
	 * Conveyor devices docked at the most recent pick and put cells, refreshed by 确定执行任务 and
	 * sendSimpleCommand whenever a pick or put address is chosen.
	 */
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	
	/**
	 * Each setter also registers this object as the motor's status observer so motorStatusChanged
	 * can log run times.
	 */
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
	// 入库托盘来自的输送设备。
	private volatile TransDevice 入库托盘来自设备;

	/**
	 * When present, the arrival of any status frame removes the pending lastSentCommandBytes entry
	 * from it.
	 */
	private ResendThread resendSupport;// 支持小车重发的线程管理对象
	// 最近一次发送的命令电报内容
	// 上次下发的电报，以便重发之用
	private volatile byte[] lastSentCommandBytes;// 最后一次发给小车的调度指令内容
	
    /**
     * 火情探测任务插队时，被放回其取货库位的正常指令
     */
    // 临时回库指令。
    private volatile Instruction autoBackRetrievalInstruction;
    
    /**
     * True only between a successful offload request in 尝试卸货 and the next transition to standby.
     */
    volatile boolean beOffloading;
    
	/**
	 * The device the pallet is being offloaded onto, set by 尝试卸货 and cleared when the request
	 * cannot be granted.
	 */
	volatile DeviceFacade offloadingTarget;
	
    // 移除时只移除索引0的任务
    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<>();
    
    /** 最近发送任务电报的时间 */
    // 最近一次发送任务电报时间
    private volatile long 最近发送任务电报时间;
    
	/**
	 * Null until the first frame or disconnect; the three-valued state lets the first disconnect
	 * be reported and makes the first frame after a disconnect clear the "通讯断开" error.
	 */
	private volatile Boolean linked;


	// 是否允许缩叉到换速点时就把出库任务转给停靠点的输送设备
	boolean 允许缩叉到换速点时就传递出库任务 = false;

	// -1 means no job was handed to a conveyor ahead of time; it is compared with the job number reported on put completion.
	// 已提前传递到输送设备的任务号。
	private volatile int 提前传递到输送设备的任务号 = -1;// 缩叉到换速点时提前传递给输送设备的任务号

	/**
	 * Enables the deep/shallow pre-processing in 尝试执行任务 and the queued-transfer adjustments in
	 * 设备上报空出 and changeDestination.
	 */
	boolean 双伸货叉 = false;
	/**
	 * Picking instructions handed on to conveyors; while their status is not null their cells are
	 * added to the exclusion list sent when asking for temporary cells.
	 */
	final List<Instruction> 待回库指令 = new ArrayList<>();
	
	boolean 自动从管理系统下载任务;
	
	/**
	 * When true, full-in and empty-out also send put-completed feedback.
	 */
	// 是否反馈放货完成状态。
	boolean 反馈放货完成状态;
	
	/**
	 * Compared with each new alarm text so an unchanged alarm is emitted only once; also used to
	 * detect that an alarm has been cleared.
	 */
	private volatile String lastErrMsg;// 上一次上报的故障消息，若故障解除，消息置为null
	/**
	 * Set when the status changes to standby from 0x33 or 0x35.
	 */
	volatile long 最近转入待机时间;
	/**
	 * Maps a line number string to the line of its paired shallow cell; 获取浅货位地址 uses it, and a
	 * missing entry means the cell has no partner.
	 */
	Map<String, String> 深浅货位排号对应关系;
	private volatile long 最近接收心跳时间;
	/**
	 * Cell-number prefix to entrance ID; an inward instruction whose destination starts with a key
	 * is converted into a whole-pallet outbound one before the put.
	 */
	Map<String, String> 入库转出库的库位;
	StockCell 灭火水箱库位;
	StockCell 紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;
	
	// 库位号到对接输送设备的映射
	private Map<StockCell, TransDevice> 库位号设备号映射;
	/**
	 * When positive and no assembly job matches a scanned pallet, 查找组盘任务 asks for an empty-pallet
	 * inward instruction for this many pallets.
	 */
	private int 单次自动入空盘个数;
	/**
	 * Together with 最近取货准备完成时间 this makes other instructions wait up to 5000 ms after a
	 * pick-prepare has finished, so the pallet the prepare was for can arrive.
	 */
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;
	private long 最近状态改变时间 = 0;
	/**
	 * When set, a fetch to a cell more than two columns or layers away is preceded by a
	 * pick-prepare command.
	 */
	boolean 取货前发取货准备;

	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务";
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";

	/**
	 * Phase last handled by processSocket and passed to the manager when an action is requested;
	 * phase 48 replaces it with 143.
	 */
	int 双工位agv阶段;
	int phase; //双工位
	/**
	 * Previous phase, so one-shot actions such as sending a dump quantity run only on the first
	 * report of a phase.
	 */
	int last_phase; //双工位
	int weight1 = 0;//记录第一个报斗重量
	int weight2 = 0;//记录第二个报斗重量
	Instruction curr1;
	Instruction curr2;
	/**
	 * Weight from phase 101, stored ten times the reported value and consumed by phases 5 and 9.
	 */
	int weight = 0;
	/**
	 * Location code read at phase 100; each location phase uses it and resets it to 0, falling
	 * back to agvaddr_copy when it is already 0.
	 */
	int agvaddr = 0; //agv地址
	/**
	 * Survives the resets of agvaddr and is persisted with the saved state.
	 */
	int agvaddr_copy = 0;//agvaddr的副本
	LogWriter lw;

	/**
	 * Ordered list of entrance IDs; when set, equal-priority queue candidates are chosen by
	 * rotating through it after the last finished instruction's entrance.
	 */
	List<String> 执行任务顺序 = null;
	/**
	 * A positive value makes clearWarning run its simulation branch.
	 */
	private int testStep;
	
	/**
	 * Wraps a new Agv model with the given ID and starts with an empty instruction queue.
	 */
	public AgvCar2(String id) {
		super(new Agv(id));
		this.instQueue = new Queue<>();
	}

	/**
	 * Registers this object as the handler for every port so their frames arrive in handleMessage;
	 * a null array is accepted.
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
	
	/**
	 * Takes an instruction either as the current one, when none is current, or into instQueue.
	 * Afterwards it marks it as a ready store job when its destination conveyor is busy, and
	 * rewrites gotoDevice from a cell number to the docked device ID.
	 */
	@Override
	public void 接收任务(Instruction currInst) {
		if (ignoreInvalid(currInst)) {
			return;
		}
		
		InstAnalyzer analyzer = this.analyzer;
		// True for an instruction that the analyzer classifies as outward but not as inward.
		final boolean 是输送线的9er入库指令 = !analyzer.isInward(currInst) && analyzer.isOutward(currInst);
		this.recordLocation(currInst);
		// A job number equal to the one the device is reporting is replaced so that later frames
		// cannot be matched to the new instruction by mistake.
		if(jobNo == currInst.getJobNo()) {
			currInst.setJobNo(this.instLsnr.generateNextJobNo());
		}
		synchronized (this) {
			if(this.getCurrentInst() !=null) {
				// With the device reporting job 0 and pick complete, the new instruction gets
				// priority 0, which the queue selector takes at once instead of comparing it
				// further.
				if (jobNo ==0 && !是输送线的9er入库指令&& device.getStatus() == 状态_取货完成) {
					currInst.priority = 0;
				}
				// The instruction whose pick-prepare has just been sent jumps the queue with
				// priority 0, and the prepare bookkeeping is cleared so the 5000 ms wait no longer
				// holds back other work.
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
		// A destination conveyor that is not idle puts the instruction on the ready list, which
		// hasReadyToExecuteStoreJob reports to devices deciding whether to accept outbound
		// pallets.
		if (currInst.getTo() != null) {
			DeviceFacade device = 找到对接输送设备(currInst.getTo());
			if (device != null && (!device.检测是否闲置(currInst))) {
				this.putReadyToExecuteStoreJob(currInst);
			}
		}
		
		// gotoDevice may carry a cell number; when a conveyor is docked at that cell the field is
		// replaced by the device ID, and a value that cannot be parsed is only logged.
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
    }

	
	/**
	 * Looks up the inward job for the scanned palletNo through remote request 16. Several outcomes
	 * follow: with a destination the instruction is given step 2 and passed to the manager;
	 * without one a warning is set; with no instruction an empty-pallet request is tried when
	 * 单次自动入空盘个数 is positive. Errors are emitted once per pallet number.
	 */
	private void 查找组盘任务() {
		// Messages go to the screen of the device the pallet came from when known, otherwise to
		// this AGV's screen.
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

					if (inst.getTo() == null) { // 没有找到可分配的货位
						// Comparing with lastPalletNo keeps the same pallet's error from being
						// emitted on every scan; the warning is still set each time.
						if (!java.util.Objects.equals(palletNo, lastPalletNo)) {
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

					// Step 2 is the value 确定执行任务 sets after a fetch command.
					inst.step = 2;

					((JkManager) instLsnr).putInstruction(inst);

					if (tempDevice.screenID != null) {
						Screen.writeMessage(tempDevice.screenID, getInstructionInfo(inst));
					}
				} else {
					// With a count of 0 or less, no automatic empty-pallet job is requested and
					// only the missing-job warning is shown.
					if (this.单次自动入空盘个数 <= 0) {
						
						if (tempDevice.screenID != null) {
							Screen.writeMessage(tempDevice.screenID,"未找到托盘号 "
									+ palletNo + " 对应的入库作业指令");
						} else {
							if (!java.util.Objects.equals(palletNo, lastPalletNo)) {
								dso.emitError(id, "未找到托盘号 "
										+ palletNo + " 对应的入库作业指令");
								lastPalletNo = palletNo;
							}
						}
						device.setWarningMsg(wan未找到组盘任务);
						return;
					}
					
					// Leaving block m on a missing cell or a failed submission skips the rest
					// without throwing.
					m:{
						
						// Request 23 carries the pallet count, device ID and pallet number; a null
						// result means no cell is free yet.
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
					if (!java.util.Objects.equals(palletNo, lastPalletNo)) {
								dso.emitError(id, "处理托盘条码("+palletNo+")对应的指令时出现错误："+exception.getMessage());
								lastPalletNo = palletNo;
					}
				}
			}
		} else {
			// On failure the returned value is the error text, which is shown when either the
			// pallet or the text differs from the last report.
			String error = (String) servlet.getReturnedValue();
	
			device.setWarningMsg(error);
			if (!java.util.Objects.equals(palletNo, lastPalletNo) || !error.equals(lastErrMsg) ) {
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
			// Negative counts are rejected before assignment; a null argument only reads the
			// current value.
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

    /**
     * Decodes one status frame and updates the model, the job number and the alarm text before
     * dispatching. Relative to from the layout is: '(' at 0, signal9d 1, mode 2, status 3, job
     * 4–7, alarm 8, line/column/layer 9–11, signals 12–13, direction 14, horizontal position
     * 15–22, vertical position 23–30, signal3 31, load flags 32, fork position 33, Z direction 34,
     * and a 12-byte pallet number from 35 when signal9d is 0x32.
     */
    @Override
    public void handleMessage(PortComm src, byte[] buffer, int from, int len) {
        // A null buffer is a disconnect; only the first one after a live link sets the error and
        // takes the device offline, so repeated nulls stay quiet.
        if (buffer == null) {// 设备断开连接，抛出通讯断开事件
            if (linked == null || linked) {
                linked = Boolean.FALSE;
                if (device.getErrorMsg() != "通讯断开") {
                    device.setErrorMsg("通讯断开");
                    dso.emitError(getID(), "通讯断开");
                }
                device.setOnline(false);
            }
            return;
        }
        // The first frame after a disconnect clears the error text set by that disconnect.
        if (linked == Boolean.FALSE) device.setErrorMsg(null);
        linked = Boolean.TRUE;
        String msg;
        if (debug > 6) {
            msg = "收到电报：" + toString(buffer, from, from + len);
            debug(msg);
        }
        // Frames not enclosed in '(' and ')' are rejected here, before any field is read.
        checkMessage(buffer, from, len);
        final Agv device = this.device;
        // Skips the '(' already checked.
        from++;// 首字节不解析
        final short signal9d = read(buffer, from++);
        final short mode = read(buffer, from++);
        // The mode byte is kept in the high byte, so mode 0x33 is stored as 0x3300, the value
        // clearWarning's simulation also sets.
        device.setMode((short) ((mode << 8) & 0xff00));
        final boolean online = device.isOnline();
        // Only mode 0x33 (工作模式_联机) counts as online; the previous online value is passed on so a
        // device that has just come online is not treated as finishing a task.
        device.setOnline(mode == 0x33);// 小车模式为联机就是在线
        final short status = read(buffer, from++);// 小车状态
        final short oldStatus = device.getStatus();
        // A move to standby from 0x33 or 0x35 records the standby time; from 0x36 with a prepare
        // pending it records the prepare completion time used by the 5000 ms wait.
        if (status == 0x30) {
            if (oldStatus == 0x33 || oldStatus == 0x35) {
                最近转入待机时间 = System.currentTimeMillis();
            } else if (oldStatus == 0x36
                    && 最近执行的取货准备任务 != null) {
                // 从取货准备转为待机，记取货准备完成时间
                最近取货准备完成时间 = System.currentTimeMillis();
            }
        }
        device.setStatus(status);
        // The change time is stored only on a real change; the send routines reset it to 0.
        if (status != oldStatus) {// 记录状态改变时间
            最近状态改变时间 = System.currentTimeMillis();
        }
        int oJobNo = this.jobNo;
        // The job number occupies four bytes starting at from, hence the skip of 4 below.
        final int jobNo = getJobNo(buffer, from);// 任务号
        from += 4;
        final short error = read(buffer, from++);// 故障码
        // Line, column and layer arrive as ASCII digits, so '7' (0x37) becomes 7; larger values
        // follow the same offset.
        device.setLine((short) (read(buffer, from++) - 0x30));
        device.setColumn((short) (read(buffer, from++) - 0x30));
        device.setLayer((short) (read(buffer, from++) - 0x30));

        device.updateSignal(1, buffer[from++]);
        device.updateSignal(2, buffer[from++]);
        // 方向码：低2位为水平方向，第3-4位为垂直方向
        final short dirCode = read(buffer, from++);
        // Bits 0–1 give the horizontal direction and bits 2–3 the vertical one: zero means none,
        // otherwise the lower bit decides. For dirCode 0x06 the horizontal direction is FALSE
        // (bits 0–1 equal 2) and the vertical TRUE (bit 2 set).
        device.setDirection((dirCode & 0x3) == 0 ? null : (dirCode & 1) != 0 ? Boolean.TRUE : Boolean.FALSE);
        device.setYDirection((dirCode & 0xc) == 0 ? null : (dirCode & 4) != 0 ? Boolean.TRUE : Boolean.FALSE);
        // 货叉行走位置
        device.setHorizonalPos(Integer.parseInt(readNoString(buffer, from, 8)));
        from += 8;
        // 货叉垂直位置
        device.setYPos(Integer.parseInt(readNoString(buffer, from, 8)));
        from += 8;
        device.updateSignal(3, buffer[from++]);
        short signal10 = read(buffer, from++);// 第2位为货叉有货标记
        // The fork counts as loaded when bit value 2 is set, so 0x32 means loaded and 0x30 empty.
        device.setEmpty((signal10 & 2) != 2);
        device.updateSignal(4, (byte) signal10);

        device.setForkPos(read(buffer, from++));// 货叉实际位置
        device.setZDirection(read(buffer, from++));// 货叉Z轴方向
        // Trailing spaces are trimmed and a blank number becomes null.
        if (signal9d == 0x32) {// 尾部有托盘号
            String tray = new String(buffer, from, 12).trim();
            palletNo = tray.length() > 0 ? tray : null;
        }

        // A changed job number is processed before the alarms, so the matching instruction may
        // already be BUSY when they are checked.
        if (jobNo != oJobNo) {
            this.jobNo = jobNo;
            设备上报新任务号(jobNo);
        }

        // Any frame counts as the answer to the last command: the pending copy and its resend
        // entry are dropped, which lets 检测是否闲置 report idle again.
        if (lastSentCommandBytes != null) {// 若有下发后没响应的指令字，则清掉
            if (resendSupport != null) {
                resendSupport.deleteItem(lastSentCommandBytes);
            }
            lastSentCommandBytes = null;
        }
        // Offline frames update the model only; no alarm or state handling follows.
        if (!device.isOnline()) { // 小车设备脱机
            return;
        }

        String order = null;// 故障描述
        boolean notified = false;// 本次是否通知了故障变化
        // Alarm bytes from 0x30 upwards index ERROR by their offset, so 0x33 selects the fourth
        // text; a null text from getError is treated as the alarm clearing.
        if (error >= 0x30) {// 报警
            order = getError(ERROR, error - 0x30);
            device.setErrorMsg(order);
            if (order != null) {
                // For empty-out the text is prefixed with the source cell (or destination) of the
                // matching instruction; otherwise the previous text is kept when it already
                // contains this alarm.
                if (error == 0x36) {// 空出
                    Instruction ins = currInst;
                    if (isCanceled(ins) || ins.getJobNo() != jobNo) {
                        // 任务号和当前指令不一致时沿用包含该故障的上一次故障描述
                        if (lastErrMsg != null &&
                                lastErrMsg.indexOf(order) >= 0) {
                            order = lastErrMsg;
                            device.setErrorMsg(order);
                        }
                    } else {
                        if (ins.getFrom() != null) {
                            order = ins.getFrom() + order;
                        } else {
                            order = ins.getTo() + order;
                        }
                    }
                } else if (error == 0x35 || error == 0x40) {// 满入
                    Instruction ins = currInst;
                    if (isCanceled(ins) || ins.getJobNo() != jobNo) {
                        // 任务号和当前指令不一致时沿用包含该故障的上一次故障描述
                        if (lastErrMsg != null &&
                                lastErrMsg.indexOf(order) >= 0) {
                            order = lastErrMsg;
                            device.setErrorMsg(order);
                        }
                    } else {
                        StockCell cell;
                        if (device.isEmpty()) {
                            cell = ins.getFrom();
                        } else {
                            cell = ins.getTo();
                        }
                        order = cell + order;
                        device.setErrorMsg(order);
                    }
                } else if (error == 0x31) {
                    device.setErrorMsg(order);
                    String mayTray;
                    if (device.getForkPos() == 0x84) {// 货叉在原位
                        mayTray = "叉原位";
                    } else {
                        mayTray = "叉非原位";
                    }
                    mayTray += order;
                    byte signal3 = device.getSignalByteValue(3);
                    if ((signal3 & 1) != 0) mayTray += ".右端";
                    if ((signal3 & 2) != 0) mayTray += ".左端";
                    if ((signal3 & 4) != 0) mayTray += ".前端";
                    if ((signal3 & 8) != 0) mayTray += ".后端";
                    if ((signal3 & 16) != 0) mayTray += ".上端";
                    Instruction ins = currInst;
                    if (!isCanceled(ins) && ins.getJobNo() == jobNo) {
                        mayTray += "，对应指令 " + ins;
                    }
                    order = mayTray + "，所在列层 " + device.getColumn() + " " + device.getLayer();
                }
                // Texts ending in "停准" and repeats of the last text are not emitted; notified
                // marks that this frame reported a change.
                if (dso != null && !order.endsWith("停准") && !order.equals(lastErrMsg)) {
                    // 停准故障和重复的故障描述不通知
                    dso.emitError(device.getID(), order);
                    notified = true;
                    lastErrMsg = order;
                }
            } else if (lastErrMsg != null) {// 故障解除
                lastErrMsg = null;
                notified = true;
            }
        }
        // Empty-out is handled only on a new notification. Full-in and shallow-occupied go to
        // 设备上报满入 only when notified, while a repeated one falls into the branch below and is
        // processed only if ignorable. Every other alarm except code 0 blocks state handling
        // unless 可忽略的报警 accepts its text.
        if (error == 0x36 && notified) {// 空出
            设备上报空出();
        } else if (error != 0x35 && error != 0x40 || !notified) {
            if (error == 0 || 可忽略的报警(order)) {// 小车无故障或者是可忽略的故障时
                无报警下的关键信号处理(online, oldStatus);
            }
        } else {// 满入
            设备上报满入(error == 0x35);
        }
    }

    
    /**
     * Handles status transitions when there is no blocking alarm, then does the fork-position
     * follow-up. At home it frees the source conveyor or starts an offload request; with the fork
     * out while putting it can alert the next cart or hand the job to the receiving conveyor
     * early.
     */
    private void 无报警下的关键信号处理(boolean online, int oldStatus) {
        final Agv device = this.device;
        final short status = device.getStatus();
        final byte v2 = device.getSignalByteValue(2);
        final short signal4 = device.getForkPos();

        int jobNo;
        // Just online, unloaded and idle: the reported state is taken as it is without completing
        // anything.
        if (!online && status != 0x32 && device.isEmpty()
                && 检测是否闲置(null)) {
            // 刚上线、货叉无货且闲置时不处理状态转换
        } else if (status == 0x32) {// 取货完成
            设备上报取货任务完成();
        } else if (status == 0x35) {// 放货完成
            // A put-complete that did not come from 0x33 is still processed but reported as an
            // error.
            if (oldStatus != 0x33) {
                dso.emitError(getID(), oldStatus + " 直接转入放货完成");
            }
            设备上报放货完成();
        } else if (status > 0x30 // 执行任务
                && status <= 0x38 && oldStatus != status) {
            // Only entries into 0x37 and 0x38 show anything, on the screen.
            设备上报开始执行任务(status);
        } else if (status == 0x30) {// 小车处于待机状态
            jobNo = this.jobNo;
            // Job 0 in standby means there is nothing to finish.
            if (jobNo == 0) {
                return;
            }
            if (signal4 != 0x84) {// 货叉不在原位
                dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + oldStatus);
            }
            // After an alarm clears, an empty fork with the matching job finishes a fire-detection
            // task or completes the task from step 2 on, while a loaded fork without a matching
            // job is left for manual handling.
            if (lastErrMsg != null) { // 故障解除后上报待机
                if (!检测是否闲置(null)) {
                    if (debug > 0)
                        debug("解警后设备上报待机，但未处于闲置状态");
                    return;
                }
                Instruction ins = currInst;
                if (device.isEmpty()) {// 空
                    if (!isCanceled(ins)) {
                        if (jobNo == ins.getJobNo()) {
                            if (ins.getType().equals("火情探测")) {
                                instLsnr.finish(ins);
                                fetchNext(ins);
                            } else if (ins.step >= 2) {
                                执行任务转待机处理(false);
                            } else {
                                debug("转入待机时，当前指令执行的步骤数 " + ins.step);
                            }
                        } else {
                            // A job mismatch during steps 0–2 with an empty fork is not treated as
                            // a fault.
                            if (ins.step <= 2 && device.isEmpty()) {
                                return;
                            }
                            device.setWarningMsg("解警后任务号不匹配");
                            dso.emitError(device.getID(), "解警后当前指令 " + ins + " 的任务号 "
                                    + ins.getJobNo() + " 和设备上报的任务号 " + jobNo + " 不匹配");
                        }
                    }
                } else {
                    if (isCanceled(ins) || jobNo != ins.getJobNo()) {
                        device.setWarningMsg("解警后有货");
                        dso.emitError(device.getID(), "解警后有货,等待确认人工处理。当前指令为 " + ins);
                    }
                }
            } else if (oldStatus > 0x30) {// 上报待机，之前在执行任务
                if (!device.isEmpty()) {
                    Instruction ins = currInst;
                    if (isCanceled(ins) || jobNo != ins.getJobNo()) {
                        device.setWarningMsg("待机后有货");
                        dso.emitError(device.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
                    }
                } else {
                    设备上报转入待机(oldStatus);
                }
            } else if (oldStatus == 0x30) {// 一直处于待机
                Instruction ins = currInst;
                if (!isCanceled(ins) && jobNo == ins.getJobNo()
                        && ins.getType().equals("火情探测")) {
                    instLsnr.finish(ins);
                    fetchNext(ins);
                }
            }
        }

        jobNo = this.jobNo;
        // Fork at home (0x84) and not in 状态_放货中: the pallet has left its source conveyor, so that
        // device's bindings can be released.
        if (signal4 == 0x84 // 在原位
                && status != 0x33) {
            TransDevice destAdapter = 入库托盘来自设备;
            final Instruction ins = currInst;
            // Nothing to release when the source is unknown or unbound, the fork is empty or there
            // is no instruction; outward instructions are skipped as well.
            if (destAdapter == null
                    || destAdapter.boundFor == null
                    || device.isEmpty()
                    || ins == null) {
                // 来源设备未绑定指令，或小车无货
            } else if (analyzer.isOutward(ins)) {
                // 出库指令不处理
            } else {
                // 入库指令执行中
                if (destAdapter.boundFor.getNo() == ins.getNo()) {
                    // The source's boundFor reservation is dropped once the pallet for that
                    // instruction is on the fork.
                    destAdapter.boundFor = null;
                    if (debug > 4)
                        debug("从 " + destAdapter + " 上取到托盘后，清除同时出入库的作业指令 " + ins);
                }
                // The source is cleaned up when it holds this job, holds no job, or is a Sjt or
                // Ssj flagged as an inward entry.
                if (destAdapter.jobNo == jobNo
                        || destAdapter.jobNo <= 0
                        || destAdapter instanceof Sjt
                        && ((Sjt) destAdapter).入库口设备
                        || destAdapter instanceof Ssj
                        && ((Ssj) destAdapter).入库口) {
                    String tray = destAdapter.palletNo;
                    // The pallet number is cleared only when it is the instruction's carrier, so a
                    // following pallet already scanned is kept.
                    if (tray != null && tray.equals(ins.getCarrier())) {
                        if (debug > 2)
                            debug("清除托盘取自设备 " + destAdapter + " 上的托盘号" + tray);
                        destAdapter.palletNo = null;
                    }
                    // The source's screen is cleared once it has no job or is idle.
                    if (destAdapter.jobNo <= 0
                            || destAdapter.检测是否闲置(ins)) {
                        if (destAdapter.screenID != null) {
                            Screen.writeMessage(destAdapter.screenID, null);
                        }
                    }
                }
            }
            // 状态_申请卸货 with the fork home triggers the offload request.
            if (status == 0x34) {
                尝试卸货();
            }
        } else {
            // Fork out of home, or at home while putting.
            short direction = device.getZDirection();
            // Put complete, or putting with the Z direction not 0x80: the pallet is going onto the
            // receiving conveyor.
            if (status == 0x35 // 放货完成
                    || status == 0x33 && direction != 0x80
            ) {
                Instruction ins = getCurrentInst();
                TransDevice destAdapter = 承接出库托盘设备;
                if (destAdapter == null
                        || isCanceled(ins)
                        || ins.getJobNo() != jobNo) {
                    // 没有承接出库托盘的设备或任务号不匹配
                    return;
                }
                // Before step 4 the put has not been granted, so nothing is handed on.
                if (ins.step <= 3)
                    return;
                // A receiving device with no neighbours on either side needs no early notice.
                if (destAdapter.getNext() == null
                        && destAdapter.getPrevious() == null) {
                    return;
                }
                // For Z direction 0x81 or 0x84 with a Fpc before the receiver, that cart is told
                // to prepare for this instruction instead of handing over now.
                if ((direction == 0x81
                        || direction == 0x84)
                        && destAdapter.getPrevious() instanceof Fpc) {
                    // 伸叉时通知承接设备前面的小车做好取货准备
                    Fpc car = (Fpc) destAdapter.getPrevious();
                    if (debug > 5) {
                        debug("开始伸叉将托盘到" + destAdapter + "时，通知小车 " + car
                                + " 做好取货准备。对应指令为 " + ins.getNo());
                    }
                    car.putReadyToExecuteJob(this, ins);
                    return;
                }
                // Early hand-over needs bit 0x10 of signal 2, an empty fork, a loaded receiver
                // that is not Gdht, the feature flag and fork position 0x82 or 0x88, which the
                // code's comment calls the speed-change point.
                if ((v2 & 0x10) != 0
                        && device.isEmpty()
                        && !destAdapter.isEmpty()
                        && 允许缩叉到换速点时就传递出库任务
                        && !(destAdapter instanceof Gdht)
                        && (signal4 == (short) 0x82 || signal4 == (short) 0x88)
                ) {
                    // 缩叉到换速位置直接把任务传给输送设备
                    StockCell cell = destAdapter.preAddr;
                    int col = 转换后的列(cell);
                    int layer = Integer.parseInt(cell.getLayer());
                    // The AGV must stand at the receiver's docking cell; with 转换后的列 a cell in
                    // column 12, layer 3 matches only device column 12 and layer 3.
                    if (device.getColumn() == col && device.getLayer() == layer) {
                        if (debug > 2)
                            debug("缩叉到换速开关位置时，将 " + ins + " 递交给 "
                                    + destAdapter);
                        try {
                            // Cell data is updated and step 7 set before the receiver takes the
                            // job, and the job number is recorded so the later put-complete and
                            // standby frames for it are recognised as already handed on.
                            instLsnr.updateCellData(ins);
                            lastPassedInstruction = ins;
                            lastFinishedInstruction = ins;
                            ins.step = 7;
                            destAdapter.接收任务(ins);
                            if (palletNo != null)
                                palletNo = null;
                            提前传递到输送设备的任务号 = jobNo;
                            if ("拣选出库".equals(ins.getType())) {
                                待回库指令.add(ins);
                            }
                            if (screenID != null) {
                                Screen.writeMessage(screenID, getInstructionInfo(ins, true));
                            }
                            TransDevice preparedDevice = 当前放货任务的卸货设备;
                            if (preparedDevice != null) {
                                if (debug > 3)
                                    debug("缩叉到换速开关位置时，通知" + preparedDevice + "本机完成卸货");
                            }
                            fetchNext(ins);
                            反馈作业指令放货动作完成(ins, false);
                        } catch (Exception e) {
                            if (e.getMessage() == null) {
                                e.printStackTrace();
                            } else {
                                debug(e.getMessage());
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public synchronized void dataChanged(CallbackEvent event) {
        ItemGroup group = (ItemGroup) event.getSource();
        group.getCachedActiveItems();
        group.getCachedOldValues();
    }

    /**
     * 设备上报新任务号
     * 
     * @param jobNo 新任务号
     */
    private void 设备上报新任务号(int jobNo) {
        if (debug > 1) {
            debug("上报任务号" + jobNo);
        }
        // Matches a newly reported job number to an instruction. An unknown job may be a
        // pick-prepare for the head of the ready list, which is then dropped; a fire-detection
        // task is finished at once; otherwise a READY or FULL_IN instruction becomes BUSY and is
        // reported when it has a footprint.
        Instruction ins = fetchInstruction(jobNo);
        if (isCanceled(ins)) {
            // Only index 0 is compared, so a prepare job further down the list is not matched
            // here.
            synchronized (就快要执行的入库任务) {
            if (就快要执行的入库任务.size() > 0) {
                ins = 就快要执行的入库任务.get(0);
                if (ins != null && jobNo == ins.getJobNo()) {
                    if (debug > 6)
                        debug("上报任务号" + jobNo + "时，剔除即将入库任务" + ins);
                    就快要执行的入库任务.remove(0);
                    return;
                }
            }
            }
            if (jobNo > 0 && debug > 4)
                debug("上报任务号" + jobNo + "时，"
                        + (ins != null ? "不匹配当前指令 " + ins + " 的任务号" + ins.getJobNo()
                                : "当前无指令"));
            return;
        }
        // Fire detection needs no further device feedback once the device reports its job.
        if (ins.getType().equals("火情探测")) {
            if (debug > 1) {
                debug("上报新任务号时，自动完成火情探测任务 " + ins);
            }
            instLsnr.finish(ins);
            fetchNext(ins);
            return;
        }
        Object status = ins.getStatus();
        // Any other status is left unchanged, so repeated reports do not reset progress.
        if (Instruction.READY.equals(status) || Instruction.FULL_IN.equals(status)) {
            ins.setStatus(Instruction.BUSY);
            if (debug > 6)
                debug("上报任务号" + jobNo + "时，更改当前指令 " + ins + " 的状态");
            if (ins.getFootprint() != null) {
                instLsnr.notifyInstuctionStatus(ins);
            }
        } else {
            if (debug > 6)
                debug("上报任务号" + jobNo + "时，未修改指令状态。已经是 " + status);
        }
    }

    private void 设备上报满入(boolean fullIn) {
        // Reaction to full-in (argument true) or shallow-occupied (false) alarms. For a shallow
        // cell blocking a put it builds a four-instruction relocation; for one blocking a pick it
        // marks the shallow cell occupied and defers or relocates. A real full-in marks the
        // instruction FULL_IN, reports it and may send a transfer back to its source; every
        // shallow-occupied path returns before that part.
        Instruction currentInst = getCurrentInst();
        if (isCanceled(currentInst) || jobNo != currentInst.getJobNo()
                || Instruction.FULL_IN.equals(currentInst.getStatus())) {
            dso.emitError(getID(), fullIn ? "满入"
                    : "浅库位有货时设备上报的任务号 " + jobNo + (currentInst != null ? "不同于当前指令 " + currentInst + " 的任务号" + currentInst.getJobNo() : ""));
        } else {
            // All shallow-occupied paths return inside this block, so the code after it runs only
            // for full-in.
            if (!fullIn) {
                synchronized (this) {
                    if (!device.isEmpty()) {
                        Instruction inst = currentInst;
                        StockCell cell = 获取放货地址(inst);
                        StockCell cell1 = null;
                        StockCell cell2 = null;
                        StockCell shallowCell = 获取浅货位地址(cell);
                        // An identical reference means the destination has no shallow partner, so
                        // there is nothing to relocate.
                        if (shallowCell == cell) {
                            debug("上报浅货位有货时，入库库位 " + cell + " 不是深库位");
                            return;
                        }

                        // 获取两个临时中转库位：一个存放车上托盘，一个存放浅货位上托盘
                        ObjectFromServlet cmdRtn = RemoteAccesser.commitRequest(
                                100,
                                29,
                                new Object[] { cell.getKwbh(), 获取所有的临时入库库位列表(), 2 });
                        // Request 29 is sent with the deep cell's number, the cells already in use
                        // and the count 2, returning at least two temporary cells or fewer when
                        // none are free.
                        if (cmdRtn.isSuccess()) {
                            String[] temPutInLocs = (String[]) cmdRtn.getReturnedValue();
                            if (temPutInLocs.length < 2) {
                                debug("未找到存放深货位 " + cell + " 和浅货位 " + shallowCell + " 上两个托盘的临时存放库位");
                            } else {
                                cell1 = new StockCell(temPutInLocs[0]);
                                cell2 = new StockCell(temPutInLocs[1]);
                            }
                        } else
                            dso.emitError(getID(), "获取临时转入浅货位出错：" + cmdRtn.getReturnedValue());

                        // Without temporary cells the alarm is treated as a plain full-in.
                        if (cell1 == null) {// 未获取到临时转走的库位时，按满入处理
                            inst.setStatus(Instruction.FULL_IN);
                            instLsnr.error(inst);
                            return;
                        }

                        dso.emitError(getID(), "执行指令" + inst + "的放货操作时，检测到浅货位 " + shallowCell + " 有货");
                        clearWarning();
                        // 车上托盘先放到中转库位，浅货位上托盘也转到中转库位，
                        // 然后原指令从中转库位入深货位，最后浅货位上托盘从中转库位转回
                        Instruction dumyInst1 = null, dumyInst2 = null, dumyInst3 = null, dumyInst4 = null;
                        int dumyInstJobNo = instLsnr.generateNextJobNo();
                        // Generated numbers are negative and offset by 30000, so job 12 gives
                        // instruction -30012; the other relocation builders use offsets 10000 and
                        // 20000.
                        dumyInst1 = new Instruction(-dumyInstJobNo - 30000);
                        // dumyInst1 keeps the original job number because the device already
                        // carries the pallet under that job.
                        dumyInst1.setJobNo(inst.getJobNo());
                        dumyInst1.setCarrierLoc(inst.getCarrierLoc());
                        dumyInst1.setType("转库");
                        dumyInst1.setProducer(inst.getProducer());
                        dumyInst1.setCarrier(inst.getCarrier());
                        dumyInst1.setFrom(最近执行任务的取货地址 != null ? 最近执行任务的取货地址 : cell);
                        dumyInst1.setTo(cell1);
                        dumyInst1.setRemark("放货时浅库位有货后，本来要入深货位" + inst.getTo() + "的托盘临时放到中转库位" + cell1);
                        dumyInst1.step = inst.step;

                        int dumyInstJobNo1 = instLsnr.generateNextJobNo();
                        int dumyInstJobNo2 = dumyInstJobNo1;
                        // The original instruction restarts from cell1 with a fresh job number and
                        // step 0.
                        inst.setStatus(Instruction.READY);
                        inst.setJobNo(dumyInstJobNo2);
                        inst.setFrom(cell1);
                        inst.step = 0;

                        if (inst.getFootprint() != null && inst.getTo() == cell) {
                            "拣选回库".equals(inst.getType());
                        }

                        if (dumyInst2 == null) {
                            dumyInstJobNo = instLsnr.generateNextJobNo();
                            dumyInst3 = new Instruction(-dumyInstJobNo - 30000);
                            dumyInst3.setJobNo(dumyInstJobNo);
                            dumyInst3.setCarrierLoc(inst.getCarrierLoc());
                            dumyInst3.setType("转库");
                            dumyInst3.setProducer(inst.getProducer());
                            dumyInst3.setFrom(shallowCell);
                            dumyInst3.setTo(cell2);
                            dumyInst3.setRemark(inst.getTo() + "放货时浅库位" + shallowCell + "有货后，浅货位上托盘临时放到中转库位" + cell2);

                            // 浅货位上托盘从中转库位转回
                            dumyInstJobNo = instLsnr.generateNextJobNo();
                            dumyInst4 = new Instruction(-dumyInstJobNo - 30000);
                            dumyInst4.setJobNo(dumyInstJobNo);
                            dumyInst4.setCarrierLoc(inst.getCarrierLoc());
                            dumyInst4.setType("转库");
                            dumyInst4.setProducer(inst.getProducer());
                            dumyInst4.setFrom(cell2);
                            dumyInst4.setTo(shallowCell);
                            dumyInst4.setRemark(inst.getTo() + "放货时浅库位 " + shallowCell + " 上托盘从中转库位" + cell2 + "转回");
                        }

                        // Each insert goes to the head, so after the three inserts the queue
                        // starts dumyInst3, original, dumyInst4, and dumyInst1 is current; the
                        // priorities -5 to -2 match that order.
                        synchronized (this) {
                            if (dumyInst2 == null) {
                                dumyInst4.priority = -2;
                                instQueue.insertBeforeFirst(dumyInst4);
                                analyzer.getInstsContainer(dumyInst4.getProducer()).add(dumyInst4);
                            }

                            inst.priority = -3;
                            instQueue.insertBeforeFirst(inst);

                            if (dumyInst2 == null) {
                                dumyInst3.priority = -4;
                                instQueue.insertBeforeFirst(dumyInst3);
                                analyzer.getInstsContainer(dumyInst3.getProducer()).add(dumyInst3);
                            } else {
                                dumyInst2.priority = -4;
                                instQueue.insertBeforeFirst(dumyInst2);
                                analyzer.getInstsContainer(dumyInst2.getProducer()).add(dumyInst2);
                            }

                            dumyInst1.priority = -5;
                            currInst = dumyInst1;
                            analyzer.getInstsContainer(dumyInst1.getProducer()).add(dumyInst1);
                            return;
                        }
                    } else {
                        // Pick side: the deep cell could not be picked because its shallow partner
                        // is occupied.
                        StockCell shallowCell = 获取取货地址(currentInst);
                        StockCell shallowCell1 = 获取浅货位地址(shallowCell);

                        // 将浅货位标记为有货
                        Instruction dumyInst1 = new Instruction(0);
                        dumyInst1.setType("入库");
                        dumyInst1.setTo(shallowCell1);
                        instLsnr.updateCellData(dumyInst1);

                        // A positive-priority instruction gives way to another executable one and
                        // goes back to the queue with its priority raised by one, stopping at
                        // Integer.MAX_VALUE.
                        if (currentInst.priority > 0) {// 先执行队列中其他可执行的指令
                            synchronized (this) {
                                Instruction inst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true)
                                        : null;
                                if (inst != null) {
                                    currInst = inst;
                                    // 将指令放还到指令队列
                                    instQueue.put(currentInst);
                                    if (currentInst.priority < Integer.MAX_VALUE)
                                        currentInst.priority++;
                                    clearWarning();
                                    return;
                                }
                            }
                        }
                        dso.emitError(getID(), "执行指令" + currentInst + "的取货操作时，检测到浅货位 " + shallowCell1 + " 有货");
                        if (尝试临时转走浅货位上托盘(currentInst, shallowCell, shallowCell1, "取") == null)
                            return;
                        clearWarning();
                        return;
                    }
                }
            }

            // 清除原有有货状态，向系统返回满入状态
            if (!analyzer.isOutward(currentInst))
                instLsnr.updateCellData(currentInst);
            // Destination occupancy is cleared first for non-outward instructions, then the
            // instruction is marked FULL_IN and reported as an error.
            currentInst.setStatus(Instruction.FULL_IN);
            instLsnr.error(currentInst);
            // With a source cell, the feedback instruction is a new inward one carrying the same
            // number, the destination and FULL_IN.
            if (反馈放货完成状态) {
                Instruction inst = currentInst;
                if (currentInst.getFrom() != null) {
                    inst = new Instruction(currentInst.getNo());
                    inst.setType("入库");
                    inst.setTo(currentInst.getTo());
                    inst.setStatus(Instruction.FULL_IN);
                }
                反馈作业指令放货动作完成(inst, false);
            }
            // 输送完检测到满入，自动向源头回退
            if (analyzer.isTransfer(currentInst) && !isEmpty()
                    // 起点不是对接的输送设备
                    && 找到对接输送设备(currentInst.getFrom()) == null) {
                if (debug > 0) {
                    debug("执行 " + currentInst + " 时上报满入，自动将托盘转回到出库库位");
                }
                // A loaded transfer whose source is not a docked conveyor gets its source as the
                // new destination, and changeDestination receives the original destination to fix
                // queued transfers.
                StockCell stockCell = currentInst.getTo();
                currentInst.setTo(currentInst.getFrom());
                changeDestination(currentInst, stockCell);
            }
        }
    }

    /**
     * 如果转运设备设置了浅货位对应的设备地址，则建立库位号与该转运设备对象的映射
     */
    @Override
    public void setLinkedDevices(DeviceFacade[] linkedDevices) {
        super.setLinkedDevices(linkedDevices);
        库位号设备号映射 = new Hashtable<>();
        TransDevice linkedDevice = null;
        // Both docking cells of each device map to it, so either cell finds the same conveyor; a
        // device that cannot be cast is only logged.
        for (DeviceFacade device : linkedDevices)
            try {
                // 如果转运设备设置了浅货位对应的设备地址，则建立库位号与该转运设备对象的映射
                if (device != null) {
                    linkedDevice = (TransDevice) device;
                    if (linkedDevice.preAddr != null)
                        库位号设备号映射.put(linkedDevice.preAddr, linkedDevice);
                    if (linkedDevice.preAddr2 != null)
                        库位号设备号映射.put(linkedDevice.preAddr2, linkedDevice);
                }
            } catch (Exception e) {
                debug(device + ".preAddr=" + linkedDevice.preAddr);
            }
    }

    /**
     * Null before setLinkedDevices and for a null cell, so callers treat null as "no conveyor
     * here".
     */
    TransDevice 找到对接输送设备(StockCell cell) {
        if (库位号设备号映射 == null || cell == null)
            return null;
        return 库位号设备号映射.get(cell);
    }

    /**
     * Frees a shallow cell by asking for one temporary cell and building a pair of transfers:
     * shallow to temporary and back. The pair runs around the interrupted instruction, which is
     * requeued. It returns the temporary cell, or null with a warning when none is available.
     */
    private StockCell 尝试临时转走浅货位上托盘(Instruction inst, StockCell stockCell, StockCell shallowCell,
            String op) {
        StockCell temPutInLoc = null;
        // Request 29 without a count; only the first returned cell is used.
        ObjectFromServlet cmdRtn = RemoteAccesser.commitRequest(
                100,
                29,
                new Object[] { stockCell.getKwbh(), 获取所有的临时入库库位列表(), });
        if (cmdRtn.isSuccess()) {
            String[] temPutInLocs = (String[]) cmdRtn.getReturnedValue();
            if (temPutInLocs.length < 1)
                debug("未找到存放浅货位 " + shallowCell + " 上托盘的临时存放库位");
            else
                temPutInLoc = new StockCell(temPutInLocs[0]);
        } else
            dso.emitError(getID(), "获取临时转入浅货位出错：" + cmdRtn.getReturnedValue());
        if (temPutInLoc == null) {
            device.setWarningMsg("找不到浅货位上托盘临时存放地址");
            if (debug > 0)
                debug("尝试执行指令 " + inst + " 前，检测到目标库位的浅货位上有货，尝试转走浅货位 " + shallowCell + " 上托盘前，未找到临时中转库位");
            return null;
        }
        clearWarning();
        // Both instructions are always built here.
        Instruction dumyInst1 = null, dumyInst2 = null;
        if (dumyInst1 == null) {
            // 插入指令转走此浅货位上的货。
            int dumyInstJobNo = instLsnr.generateNextJobNo();
            dumyInst1 = new Instruction(-dumyInstJobNo - 10000);
            dumyInst1.setJobNo(dumyInstJobNo);
            dumyInst1.setCarrierLoc(inst.getCarrierLoc());
            dumyInst1.setType("转库");
            dumyInst1.setProducer(inst.getProducer());
            dumyInst1.setFrom(shallowCell);
            dumyInst1.setTo(temPutInLoc);
            dumyInst1.setRemark(op + "深货位 " + stockCell + " 上托盘时，浅货位 " + shallowCell + " 上托盘临时放入中转库位 " + temPutInLoc);

            // 生成将托盘从中转库位转回浅货位的指令
            dumyInstJobNo = instLsnr.generateNextJobNo();
            dumyInst2 = new Instruction(-dumyInstJobNo - 10000);
            dumyInst2.setJobNo(dumyInstJobNo);
            dumyInst2.setCarrierLoc(inst.getCarrierLoc());
            dumyInst2.setType("转库");
            dumyInst2.setProducer(inst.getProducer());
            dumyInst2.setFrom(temPutInLoc);
            dumyInst2.setTo(shallowCell);
            dumyInst2.setRemark(op + "深货位 " + stockCell + " 上托盘时，浅货位 " + shallowCell + " 上托盘从中转库位 "
                    + temPutInLoc + " 转回");
        }

        // After the inserts the queue starts with the interrupted instruction and then the return
        // transfer, while the outgoing transfer (priority -4) becomes current. A transfer being
        // interrupted gets -1, other work -3.
        synchronized (this) {
            if (dumyInst2 != null) {
                dumyInst2.priority = -2;
                instQueue.insertBeforeFirst(dumyInst2);
                analyzer.getInstsContainer(dumyInst2.getProducer()).add(dumyInst2);
            }
            // 将流程中断的指令放到指令队列的头部。
            inst.setStatus(Instruction.READY);
            // Priorities below -1 skip the pause check and the deep-cell pre-processing in 尝试执行任务.
            inst.priority = analyzer.isTransfer(inst) ? -1
                    : -3;
            instQueue.insertBeforeFirst(inst);
            if (dumyInst1 != null) {
                dumyInst1.priority = -4;
                currInst = dumyInst1;
                analyzer.getInstsContainer(dumyInst1.getProducer()).add(dumyInst1);
            }
        }
        return temPutInLoc;
    }

    /**
     * 设备上报空出
     */
    private synchronized void 设备上报空出() {
        // Handles an empty-out alarm for the current instruction only; a mismatched job number is
        // ignored.
        Instruction currInst = this.currInst;
        if (isCanceled(currInst) || jobNo != currInst.getJobNo())
            return;

        // Inward instructions cannot come out empty, so this is only logged.
        if (analyzer.isInward(currInst)) {
            debug("出现错误：执行入库作业指令 " + currInst + " 时，出现空出。此时列层值为 " + device.getColumn() + "," + device.getLayer());
            return;
        }

        // The instruction is marked EMPTY_OUT, reported and its cell data updated before the queue
        // moves on.
        currInst.setStatus(Instruction.EMPTY_OUT);
        instLsnr.error(currInst);
        instLsnr.updateCellData(currInst);
        // With double-deep forks, the queued transfer that would pick from this instruction's
        // destination is cancelled, since nothing will be there; only the first match is
        // cancelled.
        if (双伸货叉 && "转库".equals(currInst.getType())) {
            Enumeration enumeration = instQueue.elements();
            Instruction nextInst;
            while (enumeration.hasMoreElements())
                if ("转库"
                        .equals((nextInst = (Instruction) enumeration
                                .nextElement()).getType())
                        // 要从本指令目的地址取托盘的转库指令
                        && currInst.getTo().equals(nextInst.getFrom())) {
                    nextInst.setStatus(null);
                    instLsnr.error(nextInst);
                    clearWarning();
                    break;
                }
        }
        removeReadyToExecuteStoreJob(currInst);
        fetchNext(currInst);

        if (反馈放货完成状态) {
            Instruction inst = currInst;
            if (currInst.getTo() != null) {
                inst = new Instruction(currInst.getNo());
                inst.emptySalvers = currInst.emptySalvers;
                inst.setType("整盘出库");
                inst.setFrom(currInst.getFrom());
                inst.setCarrier(currInst.getCarrier());
                inst.setProducer(currInst.getProducer());
            }
            反馈作业指令放货动作完成(inst, false);
        }
    }

    /**
     * 设备从待机转入运行，召回或急停时在屏幕上显示设备位置
     * 
     * @param command
     */
    private void 设备上报开始执行任务(int command) {
        if (debug > 7)
            debug("从待机转入运行 " + Integer.toHexString(command) + ", 此时上报任务号 " + jobNo);

        // Only recall (0x37) and emergency stop (0x38) display something.
        switch (command) {
            case 0x37: // 0x37=55
                if (screenID != null)
                    Screen.writeMessage(
                            screenID,
                            "召回,起始列 " + device.getColumn() + ",起始层 " + device.getLayer());
                break;
            case 0x38: // 0x38=56
                if (screenID != null)
                    Screen.writeMessage(
                            screenID,
                            "急停,列层 " + device.getColumn() + "，" + device.getLayer() + "叉"
                                    + (device.getForkPos() == 0x84 ? "在" : "不在") +
                                    "原位");
                break;
        }
    }

	/**
	 * Responds to pick complete by sending the put for the current instruction or the one matching
	 * the reported job. When a higher-priority inserted task is current, it instead sends a normal
	 * instruction's pallet back to where it was taken from.
	 */
	private synchronized void 设备上报取货任务完成() {
		final Agv device = this.device;

		int jobNo = this.jobNo;
		// An empty fork after pick complete is a fault and only raises a warning.
		if (!device.isEmpty()) {

			// Job 0 cannot be matched to any instruction.
			if (jobNo == 0)
				return;
			final Instruction currInst = this.currInst;

			if (isCanceled(currInst)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "取货完成后，当前指令丢失。设备上报的任务号 " + jobNo);

			} else {
				// No put is sent while an error is present; the alarm must clear first.
				if (currInst.getJobNo() == jobNo) {

					if (device.getErrorMsg() == null) {
						尝试放货(currInst);
					}
				} else {
					Instruction impl = fetchInstruction(jobNo);

					if (impl != null) {
						//火情探测任务插队时，把正常指令的托盘放回其取货库位
						if (currInst.priority < -1 && impl.priority >= -1) {
							// Current priority below -1 means an inserted task is waiting, so a
							// normal pallet still on the fork goes back to its pick cell unless a
							// conveyor is docked there.
							StockCell 放货地址 = 获取取货地址(impl);
							TransDevice 卸货设备 = 找到对接输送设备(放货地址);
							if (卸货设备 == null) {
								this.最近执行任务的放货地址 = 放货地址;
								this.当前放货任务的卸货设备 = 卸货设备;
								int jobNo1 = impl.getJobNo();
								autoBackRetrievalInstruction = impl;
								// autoBackRetrievalInstruction makes 获取放货地址 return the
								// instruction's source, which is where this put goes; the command
								// is written through OPC with the instruction's job number.
								writeMessageWithOpc(放货地址, (byte) 50, jobNo1);
								impl.step = 3;
								if (debug > 0)
									debug("取货完成时，因为有火情探测任务 " + currInst + "，将正常指令 " + impl + " 托盘放回取出库位 ");
								return;
							}
						}

						// Fire-detection instructions never get a put command.
						if (device.getErrorMsg() == null && !"火情探测".equals(impl.getType())) {
							//只有在没有其他异常，且不是火情探测的指令时，才进行放货的操作
							尝试放货(impl);
						}

					} else {
						device.setWarningMsg("任务号不匹配");

						dso.emitError(device.getID(), "取货完成后，当前作业指令 " + currInst + " 的任务号 " + currInst.getJobNo() + " 不同于设备上报的任务号 "
								+ jobNo);
					}
				}
			}

		} else {
			device.setWarningMsg("取货完成后上面无货");
			dso.emitError(device.getID(), "上报取货完成信号后，载货台上无托盘！当前指令为 " + currInst);
		}
	}

	/**
	 * Sends the put command for an instruction whose pallet is on the fork. A docked destination
	 * that is not idle stops it and records the reason; inward instructions matching a conversion
	 * prefix are rewritten first. Step 3 marks the put as sent.
	 */
	private void 尝试放货(Instruction impl) {

		if (debug > 2)
			debug("收到取货完成电报后，立即发送指令 " + impl + " 的放货电报");

		TransDevice 卸货设备 = 找到对接输送设备(获取放货地址(impl));

		if (卸货设备 != null && !卸货设备.检测是否闲置(impl)) {
			未自动执行原因 = 卸货设备 + "不处于闲置状态";
			return;
		}

		if (入库转出库的库位 != null && analyzer.isInward(impl)) {
			放货前指令转换(impl, 入库转出库的库位);
		}


		// The command uses the instruction's job number and, since the fork is loaded, its put
		// address.
		sendSimpleCommand((byte) 50, impl);

		impl.step = 3;
	}

	/**
	 * Rewrites an inward instruction into a whole-pallet outbound one when its destination number
	 * starts with a configured prefix. With key "A" and destination "A0102", the destination
	 * becomes the source, the destination is cleared and the entrance switches to the mapped ID;
	 * only the first matching entry in map iteration order is applied.
	 */
	private void 放货前指令转换(Instruction impl, Map<String, String> 入库转出库的库位) {

		synchronized (impl) {
			StockCell to = impl.getTo();
			if (to != null) {
				String kwbh = to.getKwbh();

				for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {

					if (kwbh.startsWith(entry.getKey())) {
						String newDest = entry.getValue();

						impl.setType("整盘出库");
						impl.setFrom(to);
						impl.setTo(null);
						analyzer.changeEntrance(impl, newDest);
						break;
					}
				}
			}
		}
	}

	/**
	 * Answers put complete with command 59. An unloaded fork is required; a job already handed on
	 * uses the receiver's instruction when it matches; otherwise the current or looked-up
	 * instruction is used and set to step 6.
	 */
	private synchronized void 设备上报放货完成() {
		int jobNo = this.jobNo;
		if (!device.isEmpty()) {
			device.setWarningMsg("放货完成后上面有货");
			dso.emitError(device.getID(), "上报放货完成信号后，载货台上有托盘！当前指令为 " + currInst);

		} else if (提前传递到输送设备的任务号 == jobNo) {
			// Job handed on early: 59 goes with the receiver's current instruction if it has this
			// job, or without one, in which case sendSimpleCommand uses the reported job number.
			Instruction currentInstructionOnFront = null;

			DeviceFacade<?> 承接入库托盘设备 = this.承接出库托盘设备;

			if (承接入库托盘设备 != null)
				currentInstructionOnFront = 承接入库托盘设备.getCurrentInst();

			if (currentInstructionOnFront != null && currentInstructionOnFront.getJobNo() == jobNo) {
				sendSimpleCommand((byte) 59, currentInstructionOnFront);// 本站放货完成信号
			} else {
				sendSimpleCommand((byte) 59, null);// 本站放货完成信号
			}

		} else {
			Instruction currInst = this.currInst;

			if (isCanceled(currInst)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "放货完成后，当前指令丢失。设备上报的任务号 " + jobNo);

			} else {
				// Step 6 marks the put as acknowledged; completion follows when the device reports
				// standby.
				if (currInst.getJobNo() == jobNo) {

					sendSimpleCommand((byte) 59, currInst);// 本站放货完成信号

					currInst.step = 6;

				} else {
					Instruction impl = fetchInstruction(jobNo);
					if (impl != null) {
						sendSimpleCommand((byte) 59, impl);// 本站放货完成信号

						impl.step = 6;

					} else {
						device.setWarningMsg("任务号不匹配");

						dso.emitError(device.getID(), "放货完成后，当前作业指令 " + currInst + " 的任务号 " + currInst.getJobNo() + " 不同于设备上报的任务号 "
								+ jobNo);
					}
				}
			}
		}
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	/**
	 * Checks whether the current instruction may start and, if so, reserves devices and sends the
	 * command. It returns true when a command was sent or a prepare issued. When checks fail and
	 * actionTriggered is true with an empty fork, it tries another queued instruction and may send
	 * a pick-prepare.
	 */
	private synchronized boolean 尝试执行任务(Instruction impl, boolean actionTriggered) {
		// Only the current instruction may be started; a mismatch is recorded as the reason
		// without throwing.
		if (impl != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务" + impl + "不是当前任务" + currInst;
			return false;
		}
		// FULL_IN instructions are redirected instead of restarted.
		if (Instruction.FULL_IN.equals(impl.getStatus())) {
			changeDestination(impl, null);
			return true;
		}

		boolean 满足记录要求 = true;

		boolean outward = analyzer.isOutward(impl);

		boolean 中转 = !outward && analyzer.isTransfer(impl);

		boolean 自己为空 = device.isEmpty();

		TransDevice 承接出库托盘设备 = null;

		TransDevice 卸货设备;

		if (outward) {
			// Bit value 2 of pause suspends outward work.
			if ((pause & 2) != 0) {
				满足记录要求 = false;
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";

			}

			if (满足记录要求) {
				// The receiving device must accept an outbound pallet, given whether store jobs
				// are waiting; an empty fork also needs the pick conveyor's permission.
				承接出库托盘设备 = analyzer.getSsjFrom(impl);

				if (!承接出库托盘设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), impl)) {
					满足记录要求 = false;
					未自动执行原因 = 承接出库托盘设备 + "不允许接收出库托盘";

					if (debug > 4) {
						debug("准备执行出库指令 " + impl + " 时，承接托盘的" + 承接出库托盘设备 + "不允许接收出库托盘，执行请求被挂起");
					}

				} else if (自己为空) {
					卸货设备 = 找到对接输送设备(获取取货地址(impl));
					if (卸货设备 != null) {
						if (!卸货设备.检测是否允许取走托盘(impl)) {
							满足记录要求 = false;
							未自动执行原因 = 卸货设备 + " 未上报托盘可被叉取";
						}
					}
				}
			}

			if (满足记录要求) {
				//若承接出库托盘设备为SsXt,改由它决定实际承接的设备
				if (承接出库托盘设备 instanceof SsXt) {
					// A SsXt picks an actual receiver among its devices, and the entrance is
					// changed to that device's ID.
					TransDevice 任意可接托盘设备 = ((SsXt) 承接出库托盘设备).获取任意一台可承接出库托盘的设备(this, impl);
					if (任意可接托盘设备 == null) {
						满足记录要求 = false;
						未自动执行原因 = "未找到承接出库托盘设备";
					} else {
						承接出库托盘设备 = 任意可接托盘设备;
						analyzer.changeEntrance(impl, 承接出库托盘设备.getID());
					}
				}
				if (满足记录要求 && 自己为空) {
					// If a different prepare finished less than 5000 ms ago and its instruction is
					// no longer queued, this one waits; finished at t, a try at t+3000 returns
					// false and one at t+6000 proceeds.
					Instruction lastExecutedGetInst = 最近执行的取货准备任务;
					if (!isCanceled(lastExecutedGetInst) && impl != lastExecutedGetInst
							&& !instQueue.exists(lastExecutedGetInst)
							&& System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
						满足记录要求 = false;
						未自动执行原因 = "等待入库托盘到位";
						return false;
					}
				}

			}

			if (满足记录要求) {
				// The receiver is bound to this instruction and remembered; outward work has no
				// inward source device.
				synchronized (承接出库托盘设备) {
					if (debug > 6)
						debug("下发指令执行电报时，限定 " + 承接出库托盘设备 + " 上同时出入库的作业指令 " + impl);
					承接出库托盘设备.boundFor = impl;
					this.承接出库托盘设备 = 承接出库托盘设备;
					入库托盘来自设备 = null;
				}
				// A new outward start ends any temporary return-to-cell handling.
				autoBackRetrievalInstruction = null;
			}

		} else if (!"火情探测".equals(impl.getType())) {

			// Bit value 1 suspends non-outward work, except generated instructions with priority
			// below -1 so relocations can still complete.
			if ((pause & 1) != 0 && impl.priority >= -1) {
				满足记录要求 = false;
				未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
			}
			if (满足记录要求) {

				if (自己为空) {
					// The pick conveyor must allow removal and, with a scanner, report the
					// instruction's pallet number: a missing scan blocks only when the instruction
					// names a carrier, while a different number always blocks.
					卸货设备 = 找到对接输送设备(获取取货地址(impl));
					if (卸货设备 != null) {
						if (!卸货设备.检测是否允许取走托盘(impl)) {
							满足记录要求 = false;
							未自动执行原因 = 卸货设备 + " 未上报托盘可被叉取";

						} else if (卸货设备.安装有托盘扫码器) {
							if (卸货设备.palletNo == null) {
								if (impl.getCarrier() != null) {
									满足记录要求 = false;
									未自动执行原因 = 卸货设备 + " 未扫描到托盘号";
								}
							} else if (!卸货设备.palletNo.equals(impl.getCarrier())) {
								满足记录要求 = false;
								未自动执行原因 = 卸货设备 + "托盘号和指令记录的托盘号不同";
							}
						}
					}

					//入库转出库时，按转换后的出库指令检查承接设备
					if (满足记录要求 && 入库转出库的库位 != null && analyzer.isInward(impl)) {
						// For a conversion prefix, a clone shaped as the converted outbound
						// instruction is checked against its receiver before anything is changed.
						StockCell to = impl.getTo();
						String kwbh = to.getKwbh();

						for (Map.Entry<String, String> entry : 入库转出库的库位.entrySet()) {

							if (kwbh.startsWith(entry.getKey())) {
								String newDest = entry.getValue();
								Instruction clone = (Instruction) impl.clone();
								clone.setProducer(newDest);
								clone.setType("整盘出库");
								clone.setFrom(to);
								clone.setTo(null);
								承接出库托盘设备 = analyzer.getSsjFrom(clone);
								if (!承接出库托盘设备.检测是否可以承接出库托盘(false, clone)) {
									满足记录要求 = false;
									未自动执行原因 = 承接出库托盘设备 + "不允许接收入库托盘";
								}

								break;
							}
						}
					}
				}
			}
			if (满足记录要求) {
				// A loaded fork is converted now; an empty one is converted when the put is sent.
				if (!自己为空 && 入库转出库的库位 != null && analyzer.isInward(impl)) {
					放货前指令转换(impl, 入库转出库的库位);
				}

				// The conveyor at the put cell must accept the pallet and becomes the bound
				// receiver; without one the field is cleared.
				卸货设备 = 找到对接输送设备(获取放货地址(impl));
				if (卸货设备 != null) {
					if (!卸货设备.检测是否可以承接出库托盘(false, impl)) {
						满足记录要求 = false;
						未自动执行原因 = 卸货设备 + " 不允许承接入库托盘";

					}
					this.承接出库托盘设备 = 卸货设备;
				} else {
					this.承接出库托盘设备 = null;
				}
			}
			if (满足记录要求) {
				Instruction lastExecutedGetInst = 最近执行的取货准备任务;
				if (!isCanceled(lastExecutedGetInst) && impl != lastExecutedGetInst
						&& !instQueue.exists(lastExecutedGetInst)
						&& System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
					满足记录要求 = false;
					未自动执行原因 = "等待入库托盘到位";

					return false;
				}

				// A transfer's pallet source is the conveyor at its pick cell; other work takes
				// the analyzer's inward device.
				入库托盘来自设备 = 中转 ? 找到对接输送设备(获取取货地址(impl)) : analyzer.getSsjTo(impl);

				if (承接出库托盘设备 != null) {
					if (debug > 2)
						debug("下发指令执行电报时，限定 " + 承接出库托盘设备 + " 上同时出入库的作业指令 " + impl);
					承接出库托盘设备.boundFor = impl;
				}

			}
		}
		if (满足记录要求) {
			//双伸货叉且载货台为空时先做深货位预处理，结果不为null则直接返回该结果
			if (自己为空 && 双伸货叉 && impl.priority >= -1) {
				// Double-deep pre-processing runs only with an empty fork and priority -1 or
				// higher; a non-null result replaces the normal dispatch.
				Boolean tryRet = 执行深货位取货任务前预处理(impl, outward, 中转);
				if (debug > 4)
					debug("进行了预处理:" + tryRet);
				if (tryRet != null) {
					return tryRet;
				}
			}

			确定执行任务(impl, 自己为空);

			return true;

		} else {
			// Manual calls (actionTriggered false) and a loaded fork stop here without
			// alternatives.
			if (!actionTriggered)
				return false;

			if (!自己为空)
				return false;

			// Another executable queued instruction becomes current, this one goes back to the
			// head and the check repeats for the new one.
			if (instQueue.size() > 0) {
				Instruction anotherImpl = 从任务队列中取一条可执行的指令(false);
				if (anotherImpl != null) {
					instQueue.insertBeforeFirst(impl);
					this.currInst = anotherImpl;
					return 尝试执行任务(anotherImpl, true);

				} else if (debug > 5) {
					debug("尝试执行指令 " + impl + " 不能自动执行时，从队列中也未找到能执行的其他指令");
				}
			}
			// Only an unstarted instruction gets a pick-prepare, and not while the receiver's last
			// passed instruction is a picking type with no ready store job.
			if (impl.step == 0) {

				if (承接出库托盘设备 != null && !hasReadyToExecuteStoreJob() && !(承接出库托盘设备 instanceof SsXt)) {
					Instruction lastImpl = 承接出库托盘设备.lastPassedInstruction;
					if (!isCanceled(lastImpl)) {
						if ("拣选回库".equals(lastImpl.getType()) || "拣选出库".equals(lastImpl.getType())) {
							return false;
						}
					}
				}

				StockCell source = impl.getFrom();

				if (source != null) {
					//车不在取货位所在的列层时，先下发取货准备请求
					final Agv device = this.device;

					// Away from the pick cell's column or layer, command 54 moves the AGV there
					// and step 1 records it.
					if (device.getColumn() != 转换后的列(source) || device.getLayer() != Integer.parseInt(source.getLayer())) {
						sendSimpleCommand((byte) 54, impl);

						if (debug > 1)
							debug("为指令 " + impl.getNo() + " 下发了取货准备请求");

						最近执行的取货准备任务 = null;
						if (impl.step == 0)
							impl.step = 1;

						return true;
					}
				}
			}

			return false;
		}

	}

	/**
	 * 执行深货位取货任务前预处理：浅货位上有托盘时，先安排托盘转库或先执行其他指令
	 * @param isFetching 是否取货
	 * @return 安排转库或其他指令后的执行结果；无法安排时为false；无需预处理时为null
	 */
	private Boolean 执行深货位取货任务前预处理(Instruction inst, boolean execute, boolean isFetching) {
		// Outward and transfer jobs pick from a deep cell; otherwise the destination is checked.
		String actionType = execute || isFetching ? "取" : "入";
		StockCell deepCell = execute || isFetching ? 获取取货地址(inst) : 获取放货地址(inst);
		StockCell shallowCell = 获取浅货位地址(deepCell);
		
		// For a transfer, deepCellOfTask holds the partner of the start cell and shallowCellOfTask
		// that of the end cell.
		if (isFetching) {
			StockCell startCellOfTask = deepCell;
			StockCell deepCellOfTask = shallowCell;
			StockCell endCellOfTask = inst.getTo();
			StockCell shallowCellOfTask = 获取浅货位地址(endCellOfTask);
			
			// Case start without a partner whose end's partner is the start: moving a shallow
			// pallet into the deep cell behind it; with the deep cell full both pallets need
			// temporary cells.
			if (deepCellOfTask == startCellOfTask && shallowCellOfTask.equals(startCellOfTask)) {
				if (endCellOfTask == shallowCellOfTask) {
					return null;
				}
				// An empty deep end cell falls through to the general check below.
				if (!库位状态检测接口.检测是否空库位(endCellOfTask)) {//浅货位上托盘放深货位
					StockCell endCellBoundForImmediateTransTask = null;
					StockCell 浅货位转深货位的放货库位 = null;
					// Request 29 asks for two temporary cells, excluding those already in use.
					ObjectFromServlet result = RemoteAccesser.commitRequest(
							100, 
							29, 
							new Object[]{endCellOfTask.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
					if (result.isSuccess()) {
						String[] resultCellIDs = (String[]) result.getReturnedValue();
						if (resultCellIDs.length < 2) {
							debug("未找到存放深货位 " + endCellOfTask + " 和浅货位 " + startCellOfTask + " 上两个托盘的临时存放库位");
						} else {
							endCellBoundForImmediateTransTask = new StockCell(resultCellIDs[0]);
							浅货位转深货位的放货库位 = new StockCell(resultCellIDs[1]);
						}
					} else {
						dso.emitError(getID(), "获取临时转入浅货位出错：" + result.getReturnedValue());
					}
					if (endCellBoundForImmediateTransTask == null) {
						return false;
					}
					// Plan numbers are negative with offset 20000, so job 40 gives -20040.
					int pageNo = instLsnr.generateNextJobNo();
					Instruction endTransInst = new Instruction(-pageNo - 20000);
					endTransInst.setJobNo(pageNo);
					endTransInst.setCarrierLoc(inst.getCarrierLoc());
					endTransInst.setType("转库");
					endTransInst.setProducer(inst.getProducer());
					endTransInst.setFrom(startCellOfTask);
					endTransInst.setTo(浅货位转深货位的放货库位);
					endTransInst.setRemark("浅货位上托盘放深货位前，浅货位上托盘临时放到中转库位" + 浅货位转深货位的放货库位);
					endTransInst.setCarrier(inst.getCarrier());
					
					int pageNo1 = instLsnr.generateNextJobNo();
					Instruction endBackInst = new Instruction(-pageNo1 - 20000);
					endBackInst.setJobNo(pageNo1);
					endBackInst.setCarrierLoc(inst.getCarrierLoc());
					endBackInst.setType("转库");
					endBackInst.setProducer(inst.getProducer());
					endBackInst.setFrom(endCellOfTask);
					endBackInst.setTo(endCellBoundForImmediateTransTask);
					endBackInst.setRemark("浅货位上托盘放深货位前，深货位托盘临时转存到中转库位" + endCellBoundForImmediateTransTask);
					
					// The original instruction becomes the middle step: from its temporary cell
					// into the deep cell.
					Instruction headInst = inst;
					headInst.setFrom(浅货位转深货位的放货库位);
					headInst.setTo(endCellOfTask);
					headInst.setRemark("浅货位上托盘放深货位时，浅货位 " + startCellOfTask + " 上托盘从中转库位" + 浅货位转深货位的放货库位 + "转存到深货位");
					
					int pageNo2 = instLsnr.generateNextJobNo();
					// A three-element footprint gives the restore step its number (element 2) and
					// a footprint of the first two elements, so the restore is reported under that
					// number.
					String[] footprint = inst.getFootprint() instanceof String[] ? (String[]) inst.getFootprint() : null;
					Instruction endRestoreInst;
					if (footprint != null && footprint.length == 3) {
						endRestoreInst = new Instruction(Integer.parseInt(footprint[2]));
						endRestoreInst.setFootprint(new String[] { footprint[0], footprint[1] });
					} else {
						endRestoreInst = new Instruction(-pageNo2 - 20000);
					}
					endRestoreInst.setJobNo(pageNo2);
					endRestoreInst.setCarrierLoc(inst.getCarrierLoc());
					endRestoreInst.setType("转库");
					endRestoreInst.setProducer(inst.getProducer());
					endRestoreInst.setFrom(endCellBoundForImmediateTransTask);
					endRestoreInst.setTo(startCellOfTask);
					endRestoreInst.setRemark("浅货位上托盘放深货位时，深货位 " + endCellOfTask + " 托盘从中转库位 " + endCellBoundForImmediateTransTask + " 转存到浅货位");
					
					// After the three head inserts the queue starts endBackInst, headInst,
					// endRestoreInst, and endTransInst runs at once: shallow to temp2, deep to
					// temp1, temp2 to deep, temp1 to shallow.
					endTransInst.priority = -5;
					endBackInst.priority = -4;
					headInst.priority = -3;
					endRestoreInst.priority = -2;
					
					synchronized(this) {
						instQueue.insertBeforeFirst(endRestoreInst);
						instQueue.insertBeforeFirst(headInst);
						instQueue.insertBeforeFirst(endBackInst);
						currInst = endTransInst;
						List<Instruction> insts = analyzer.getInstsContainer(inst.getProducer());
						insts.add(endTransInst);
						insts.add(endRestoreInst);
						insts.add(endBackInst);
						
						确定执行任务(endTransInst, true);
						return true;
					}
				}
			} else if (deepCellOfTask == startCellOfTask) {
				// Other cases with no partner for the start cell, or an empty partner, switch the
				// check to the destination side.
				deepCell = endCellOfTask;
				shallowCell = shallowCellOfTask;
				actionType = "入";
			} else if (库位状态检测接口.检测是否空库位(deepCellOfTask)) {
				deepCell = endCellOfTask;
				shallowCell = shallowCellOfTask;
				actionType = "入";
			} else if (deepCellOfTask.equals(endCellOfTask)) {//深货位上托盘放浅货位
				// Case deep start moving to its own occupied shallow partner: both pallets go to
				// temporary cells first.
				StockCell endCellBoundForImmediateTransTask = null;
				StockCell 浅货位转深货位的放货库位 = null;
				ObjectFromServlet result = RemoteAccesser.commitRequest(
						100, 
						29, 
						new Object[]{startCellOfTask.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
				if (result.isSuccess()) {
					String[] resultCellIDs = (String[]) result.getReturnedValue();
					if (resultCellIDs.length < 2) {
						debug("未找到存放深货位 " + startCellOfTask + " 和浅货位 " + endCellOfTask + " 上两个托盘的临时存放库位");
					} else {
						endCellBoundForImmediateTransTask = new StockCell(resultCellIDs[0]);
						浅货位转深货位的放货库位 = new StockCell(resultCellIDs[1]);
					}
				} else {
					dso.emitError(getID(), "获取临时转入浅货位出错：" + result.getReturnedValue());
				}
				if (endCellBoundForImmediateTransTask == null) {
					return false;
				}
				
				int pageNo = instLsnr.generateNextJobNo();
				Instruction endTransInst = new Instruction(-pageNo - 20000);
				endTransInst.setJobNo(pageNo);
				endTransInst.setCarrierLoc(inst.getCarrierLoc());
				endTransInst.setType("转库");
				endTransInst.setProducer(inst.getProducer());
				endTransInst.setFrom(endCellOfTask);
				endTransInst.setTo(浅货位转深货位的放货库位);
				endTransInst.setRemark("深货位上托盘放浅货位前，浅货位上托盘临时放到中转库位" + 浅货位转深货位的放货库位);
				
				int pageNo1 = instLsnr.generateNextJobNo();
				Instruction endBackInst = new Instruction(-pageNo1 - 20000);
				endBackInst.setJobNo(pageNo1);
				endBackInst.setCarrierLoc(inst.getCarrierLoc());
				endBackInst.setType("转库");
				endBackInst.setProducer(inst.getProducer());
				endBackInst.setFrom(startCellOfTask);
				endBackInst.setTo(endCellBoundForImmediateTransTask);
				endBackInst.setRemark("深货位上托盘放浅货位前，深货位托盘临时转存到中转库位" + endCellBoundForImmediateTransTask);
				endBackInst.setCarrier(inst.getCarrier());
				
				int pageNo2 = instLsnr.generateNextJobNo();
				String[] footprint = inst.getFootprint() instanceof String[] ? (String[]) inst.getFootprint() : null;
				Instruction endRestoreInst;
				if (footprint != null && footprint.length == 3) {
					endRestoreInst = new Instruction(Integer.parseInt(footprint[2]));
					endRestoreInst.setFootprint(new String[] { footprint[0], footprint[1] });
				} else {
					endRestoreInst = new Instruction(-pageNo2 - 20000);
				}
				endRestoreInst.setJobNo(pageNo2);
				endRestoreInst.setCarrierLoc(inst.getCarrierLoc());
				endRestoreInst.setType("转库");
				endRestoreInst.setProducer(inst.getProducer());
				endRestoreInst.setFrom(浅货位转深货位的放货库位);
				endRestoreInst.setTo(startCellOfTask);
				endRestoreInst.setRemark("深货位上托盘放浅货位时，浅货位 " + endCellOfTask + " 托盘从中转库位 " + 浅货位转深货位的放货库位 + " 转存到深货位");
				
				Instruction headInst = inst;
				headInst.setFrom(endCellBoundForImmediateTransTask);
				headInst.setTo(endCellOfTask);
				headInst.setRemark("深货位上托盘放浅货位时，深货位 " + startCellOfTask + " 上托盘从中转库位" + endCellBoundForImmediateTransTask + "转存到浅货位");
				
				// Queue after the inserts: endBackInst, endRestoreInst, headInst, with
				// endTransInst current: shallow to temp2, deep to temp1, temp2 back to deep, temp1
				// to shallow.
				endTransInst.priority = -5;
				endBackInst.priority = -4;
				endRestoreInst.priority = -3;
				headInst.priority = -2;
				
				synchronized(this) {
					instQueue.insertBeforeFirst(headInst);
					instQueue.insertBeforeFirst(endRestoreInst);
					instQueue.insertBeforeFirst(endBackInst);
					currInst = endTransInst;
					List<Instruction> insts = analyzer.getInstsContainer(inst.getProducer());
					insts.add(endTransInst);
					insts.add(endRestoreInst);
					insts.add(endBackInst);
					
					确定执行任务(endTransInst, true);
					return true;
				}
			}
		}
		
		// Identical references mean no partner; an empty partner needs no work either.
		if (shallowCell == deepCell || 库位状态检测接口.检测是否空库位(shallowCell)) {
			return null;
		}
		if (inst.priority > 0) {//优先级高时，放回队列，执行其他作业
			if (inst.getStartToExecuteTime() == 0 
					|| System.currentTimeMillis() - inst.getStartToExecuteTime() < 300000) {//5分钟以内
				// Positive priorities may defer for up to 300000 ms (5 minutes) from the first
				// deferral, losing one priority point each time another instruction runs first.
				if (inst.getStartToExecuteTime() == 0) {
					inst.setStartToExecuteTime(System.currentTimeMillis());
				}
				Instruction anotherInst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
				if (anotherInst != null) {
					if (inst.priority > 0) {
						inst.priority--;//优先级减一
					}
					instQueue.insertBeforeFirst(inst);
					currInst = anotherInst;
					boolean 执行结果 = 尝试执行任务(anotherInst, true);
					if (debug > 1) {
						debug("因指令 " + inst + " 的执行会导致浅货位托盘转库，先执行下一指令 " + anotherInst + "？" + 执行结果);
					}
					return 执行结果;
				}
			}
		}
		// Otherwise the shallow pallet is relocated; the relocation becomes current with priority
		// -4 and is dispatched without further pre-processing.
		StockCell 临时存放地址 = 尝试临时转走浅货位上托盘(inst, deepCell, shallowCell, actionType);
		if (临时存放地址 == null) {
			return false;
		}
		if (debug > 2) {
			debug("尝试执行指令 " + inst + " 前，检测到目标库位的浅货位上有货，尝试将浅货位 " + shallowCell + " 上托盘转入临时库位 " + 临时存放地址);
		}
		return 尝试执行任务(currInst, true);
	}
	/**
	 * 确定执行任务
	 * @param isFetching 是否取货
	 */
	void 确定执行任务(Instruction inst, boolean isFetching) {
		int command ;
		// 60 is fire detection, 49 fetch and 50 put.
		if (isFetching) {
			if ("火情探测".equals(inst.getType())) {
				command = 60;//火情探测命令
			} else {
				command = 49;
			}
		} else {
			command = 50;
		}
		
		StockCell sentStockCell;
		int pageNo = inst.getJobNo();
		if (60 == command) {
			sentStockCell = 获取取货地址(inst);
		} else {
			if (isFetching) { // 取货，先准备
				sentStockCell = 获取取货地址(inst);
				int signedColDiff = 0, rowDiff = 0;
				// The distances are absolute: device column 3 and cell column 7 give 4, above 2,
				// so a prepare is sent first.
				if (取货前发取货准备 && command == 49) {//需要准备
					signedColDiff = Math.abs(转换后的列(sentStockCell) - device.getColumn());
					rowDiff = Math.abs(Integer.parseInt(sentStockCell.getLayer()) - device.getLayer());
				}
				// Without pre-prepare both differences stay 0, so the fetch is always sent
				// directly.
				if (signedColDiff <= 2 && rowDiff <= 2) {//小车和目标货位相距不远，不需要准备
					if (pageNo > 0 
							&& pageNo == this.jobNo 
							&& inst.step <= 1) {
						debug("下发取货任务电报时，试图改变 " + inst + " 任务号。当前任务号为 " + pageNo);
					}
					// A fetch clears the put records so standby and offload handling do not use an
					// old put cell.
					最近执行任务的取货地址 = sentStockCell;
					TransDevice transDevice = 当前取货任务的取货设备 = 找到对接输送设备(sentStockCell);
					最近执行任务的放货地址 = null;
					当前放货任务的卸货设备 = null;
					inst.step = 2;
					
					// The pick conveyor's pallet type is copied to the instruction.
					if (transDevice != null) {
						if (transDevice.palletType != null) {
							byte ptype = transDevice.palletType.byteValue();
							if (inst.palletType != ptype) {
								inst.palletType = ptype;
							}
						}
					}
				} else {
					if (debug > 1) {
						debug(new StringBuilder("执行指令 ").append(inst).append(" 取货前，先发取货准备。")
								.append("当时设备所在列 ").append(device.getColumn())
								.append("，设备所在列 ").append(device.getLayer()).toString());
					}
					// A prepare is sent with job 0; step is raised to 1 only from 0 so a repeated
					// prepare does not move it back.
					command = 54;
					pageNo = 0;
					最近执行的取货准备任务 = null;
					if (inst.step == 0) {
						inst.step = 1;
					}//否则为正在准备过程中
				}
			} else { // 放货，直接
				// A put records the put cell and its docked device, which standby handling later
				// checks against the AGV position.
				sentStockCell = 最近执行任务的放货地址 = 获取放货地址(inst);
				当前放货任务的卸货设备 = 找到对接输送设备(sentStockCell);
				inst.step = 3;
			}
		}
		// Without a frame template the command goes out as OPC writes and none of the frame
		// bookkeeping below runs.
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(sentStockCell, (byte)command, pageNo);
			return;
		}
		
		// Cloning keeps the shared template unchanged.
		byte[] cmdBytes = COMMAND_BYTES.clone();
		write(cmdBytes, 2, command);
		writeJobNo(cmdBytes, 3, pageNo);
		// Two-address frames carry put at offset 10 and pick at 7 for every command, so both
		// address records are refreshed here.
		if (cmdBytes[1] == 50) {
			sentStockCell = 最近执行任务的放货地址 = 获取放货地址(inst);
			当前放货任务的卸货设备 = 找到对接输送设备(sentStockCell);
			writeAddr(cmdBytes, sentStockCell, 10);
			
			sentStockCell = 最近执行任务的取货地址 = 获取取货地址(inst);
			当前取货任务的取货设备 = 找到对接输送设备(sentStockCell);
			writeAddr(cmdBytes, sentStockCell, 7);
		} else {
			writeAddr(cmdBytes, sentStockCell, 7);
		}
		
		发送电报(cmdBytes, 0);
		if (debug > 2) {
			debug(new StringBuilder("下发了执行 ").append(inst).append(" 的请求，任务号 ").append(pageNo).toString());
		}
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(inst));
		}
		// A new command clears any early hand-over mark.
		提前传递到输送设备的任务号 = -1;
	}
	/**
	 * 获取浅货位地址，无对应的浅货位排号时返回原库位
	 */
	private StockCell 获取浅货位地址(StockCell cell) {
		if (cell == null || 深浅货位排号对应关系 == null) {
			return cell;
		}
		String line = cell.getLine();
		String oppoLine = 深浅货位排号对应关系.get(line);
		if (oppoLine == null) {
			return cell;
		}
		// The remainder after the line prefix is kept unchanged.
		return new StockCell(oppoLine + cell.getKwbh().substring(line.length()));
	}

  /**
   * 再次执行
   */
  @Override
  public synchronized void 再次执行任务(Instruction instruction) {
    // Manual restart: every failed precondition throws IllegalStateException with its reason. A
    // negative jobNo skips the online, fork and standby checks.
    Agv agv = device;
    // 首先判断是否处于联机状态
    if (!agv.isOnline() && jobNo >= 0) {
      throw new IllegalStateException(this + " 未联机");
    }
    // 再次执行时按任务方向检测暂停标志
    final boolean 出库任务 = analyzer.isOutward(instruction);
    if (出库任务) {
      if ((pause & 2) != 0) {
        throw new IllegalStateException(this + " 已暂停出库");
      }
    }
    else if ((pause & 1) != 0) {
      throw new IllegalStateException(this + " 已暂停入库");
    }
    // 须在货叉在原位的状态下，才能进行可执行程序的检测
    if (agv.getForkPos() != 132 && jobNo >= 0) {
      throw new IllegalStateException(this + " 货叉不在原位");
    }
    // 在 匹配是否允许执行下一流程的车辆状态 之前，先做错误的解除
    String 错误消息 = agv.getErrorMsg();
    // An active error first gets a clear command; only address and smoke alarms let the restart go
    // on.
    if (错误消息 != null) {
      sendSimpleCommand((byte) 53, null);
      // 部分报警允许下发任务，其余的须等待解警
      if (!可下发任务的报警(错误消息)) {
        throw new IllegalStateException(this + " 等待解警");
      }
    }
    // Status 0x30 and 0x32 may restart; 0x34 turns into an offload request.
    short 顶层状态 = agv.getStatus();
    if (顶层状态 != 48 && 顶层状态 != 50) {
      if (顶层状态 == 52) {
        if (!尝试卸货()) {
          throw new IllegalStateException(targetToOffload + " 未待机");
        }
        return;
      }
      if (jobNo >= 0) {
        throw new IllegalStateException(this + " 未待机");
      }
    }
    if (agv.getWarningMsg() != null) {
      throw new IllegalStateException("请在确认警告信息后点击清警按钮解除");
    }
    final StockCell 放货地址 = 获取放货地址(instruction);
    // 检测放货地址对接的输送设备是否允许承接托盘
    final DeviceFacade<?> 当前对接输送设备 = 找到对接输送设备(放货地址);
    // The conveyor at the put cell must accept the pallet.
    if (当前对接输送设备 != null) {
      if (!当前对接输送设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), instruction)) {
        throw new IllegalStateException(当前对接输送设备 + " 不允许承接托盘或者最终要抵达的出库口未闲置");
      }
    }
    // A current instruction differing from the requested one makes the request fail. When the
    // current is no longer in the task list it is dropped; otherwise the requested one is queued
    // if absent.
    Instruction 当前执行指令 = getCurrentInst();
    // 设备当前指令与再次执行的指令不一致
    if (当前执行指令 == null || 当前执行指令.getNo() != instruction.getNo()) {
      // With no current instruction, one that the analyzer still finds under its entrance and job
      // becomes current.
      if (当前执行指令 == null && instruction == analyzer.findBy(analyzer.getEntrance(instruction), instruction.getJobNo())) {
        当前执行指令 = instruction;
        this.currInst = instruction;
      }
      else {
        // 设备的当前指令已不在任务列表中时，丢掉该指令；
        // 否则将再次执行的指令放回队列
        String error;
        if (当前执行指令 != null) {
          if (analyzer.findBy(analyzer.getEntrance(当前执行指令), 当前执行指令.getJobNo()) == null) {
            debug("再次执行" + instruction + "(任务号 " + instruction.getJobNo()
                + ", 状态为 " + instruction.getStatus() + ", step值 " + instruction.step
                + ")时，设备当前指令 " + 当前执行指令 + "(任务号 " + 当前执行指令.getJobNo()
                + ", 状态为 " + 当前执行指令.getStatus() + ", step值 " + 当前执行指令.step
                + ")在任务列表中不存在。当时设备任务号是" + jobNo);
            fetchNext(当前执行指令);
          }
          else if (!instQueue.exists(instruction)) {
            instQueue.put(instruction);
          }
          error = "只允许执行 " + this + " 的当前执行指令。指令号为：" + 当前执行指令.getNo()
              + ", 任务号 " + 当前执行指令.getJobNo();
          if (!Instruction.READY.equals(当前执行指令.getStatus())) {
            error += ", 状态为 " + 当前执行指令.getStatus();
          }
        }
        else {
          error = "指令不存在了";
        }
        throw new IllegalStateException(error);
      }
    }
    // 此时车载上的任务，必须是对应再次下发的指令
    final Instruction curr = 当前执行指令;
    // FULL_IN instructions are redirected rather than restarted.
    if (Instruction.FULL_IN.equals(curr.getStatus())) {
      changeDestination(curr, null);
      return;
    }
    String errorMsg = null;
    // Empty fork: a pick must not follow a put already sent (step 3+), and the pick conveyor must
    // hold a pallet whose job or scanned carrier matches; transfers tolerate a job mismatch.
    if (agv.isEmpty()) {
      // 取货位置
      if (instruction.step >= 3) {
        errorMsg = "之前已经做了卸货操作，不可以再次执行取货。";
      }
      else {
        final StockCell 取货地址 = 获取取货地址(instruction);
        final TransDevice 取货设备 = 找到对接输送设备(取货地址);
        if (取货设备 != null) {
          // 在取货位置，检测托盘传感器；未安装探货开关的岛钛机不做此判断
          if (取货设备.isEmpty() && (!(取货设备 instanceof Gdht) || ((Gdht) 取货设备).安装有探货开关)
              && jobNo >= 0) {
            errorMsg = 取货设备 + "上未检测有托盘";
          }
          // 所选指令分配小车的任务未执行
          else if (取货设备.jobNo != instruction.getJobNo() && 取货设备.jobNo > 0) {
            // 托盘的任务号不一致，则可以去判断托盘号，一致则可以执行
            if (取货设备.安装有托盘扫码器) {
              if (instruction.getCarrier() != null
                  && !instruction.getCarrier().equals(取货设备.palletNo)) {
                errorMsg = 取货设备 + "的托盘号" + 取货设备.palletNo
                    + "不同于待执行指令的记录的托盘号" + instruction.getCarrier();
              }
            }
            // 对于转库，允许任务号不一致
            else if (!analyzer.isTransfer(instruction)) {
              errorMsg = 取货设备 + "的任务号不同于待执行指令的任务号";
            }
          }
          else if (!取货设备.检测是否允许取走托盘(instruction)) {
            errorMsg = 取货设备 + "未被允许取走上面的托盘";
          }
        }
      }
    }
    else {
      // Loaded fork: if the source still holds this job's pallet the fork has something else; step
      // 1 or less is only reported.
      final StockCell 取货地址 = 获取取货地址(instruction);
      final DeviceFacade<?> 取货设备 = 找到对接输送设备(取货地址);
      if (取货设备 != null && !取货设备.isEmpty() && 取货设备.jobNo == instruction.getJobNo()) {
        errorMsg = 取货设备 + "上有选定指令对应的托盘";
      }
      else if (instruction.step <= 1) {
        dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
      }
    }
    if (errorMsg != null) {
      throw new IllegalStateException(errorMsg);
    }
    // A pending command is discarded so the idle check does not block the restart.
    if (lastSentCommandBytes != null) {
      lastSentCommandBytes = null;
    }
    // Failures report the recorded reason when there is one.
    if (!尝试执行任务(instruction, false)) {
      if (未自动执行原因 != null) {
        throw new IllegalStateException(未自动执行原因);
      }
      throw new RuntimeException(this + " 不满足执行任务的强制条件");
    }
  }

  /**
   * 取货地址。自动转移回库的指令从其预放库位取货。
   *
   * @param instruction 当前的指令
   * @return 取货地址
   */
  StockCell 获取取货地址(Instruction instruction) {
    if (autoBackRetrievalInstruction == instruction) {
      return analyzer.getSsjFrom(instruction).preAddr;
    }
    return instruction.getFrom();
  }

  /**
   * 放货地址。自动转移回库的指令放回其源地址。
   *
   * @param instruction 当前的指令
   * @return 放货地址
   */
  StockCell 获取放货地址(Instruction instruction) {
    if (autoBackRetrievalInstruction == instruction) {
      return instruction.getFrom();
    }
    return instruction.getTo();
  }


  private short[] convertCellNo(StockCell cell) {
    short line = Short.parseShort(cell.getLineNo());
    short column = Short.parseShort(cell.getColumn());
    short layer = Short.parseShort(cell.getLayer());
    return new short[]{(short) (0x30 + line), (short) (0x30 + column), (short) (0x30 + layer)};
  }

  /**
   * 更改目的地址
   *
   * @param instruction 入库指令
   * @param cell        变更的货位
   */
  public void changeDestination(Instruction instruction, StockCell cell) {
    // 首先判断是否处于联机状态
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
      return;
    }
    // Resends the put with a fresh job number when the AGV is in standby (48) and the put device
    // is absent or idle; otherwise it only refreshes the screen.
    final Agv agv = device;
    if (agv.getStatus() == 48) {
      if (debug > 2) {
        debug("双重入库" + instruction);
      }
      instruction.setJobNo(instLsnr.generateNextJobNo());
      final TransDevice 装卸设备 = 获取卸货设备(instruction);
      if (装卸设备 == null || 装卸设备.检测是否闲置(instruction)) {
        sendSimpleCommand((byte) 50, instruction);
      }
      else if (debug > 1) {
        debug("双重入库" + instruction + " 时，承接托盘设备 " + 装卸设备 + " 未闲置");
      }
    }
    if (screenID != null) {
      Screen.writeMessage(screenID, getInstructionInfo(instruction));
    }
    // 在双伸货叉的场景中，找到对应的浅层任务，转移至当前的主指令的库位中
    if (cell != null && 双伸货叉 && "转库".equals(instruction.getType())) {
      // With double-deep forks the queued transfer that picks from the old destination now picks
      // from this instruction's new destination, or is cancelled if its source equals its
      // destination; only the first match changes.
      final Enumeration keys = instQueue.elements();
      while (keys.hasMoreElements()) {
        final Instruction 指令 = (Instruction) keys.nextElement();
        // 转库
        if (!"转库".equals(指令.getType()) || !cell.equals(指令.getFrom())) {
          continue;
        }
        // 源地址与目的地址不同时，改为从当前指令的目的地址取货
        if (!指令.getFrom().equals(指令.getTo())) {
          指令.setFrom(instruction.getTo());
        }
        else {
          指令.setStatus(null);
          instLsnr.error(指令);
        }
        break;
      }
    }
  }

  /**
   * 设备上报转入待机时的处理。
   *
   * @param 初始状态 转入待机前的设备状态
   */
  private void 设备上报转入待机(int 初始状态) {
    // Runs when a working state ends in standby with an empty fork. The fork must be home, and
    // only previous states 51, 52 and 53 complete the task; the offload flags are cleared in every
    // case that passes the fork check.
    if (debug > 1) {
      debug("从“" + Integer.toHexString(初始状态) + "”->“待机”");
    }
    if (device.getForkPos() != 132) {
      debug("出现严重错误：转入待机时，货叉不在原位");
      return;
    }
    if (初始状态 != 54 && 初始状态 < 55) {
      switch (初始状态) {
        case 53:
        case 52:
        case 51:
        case 63:
          执行任务转待机处理(false);
          break;
        default:
          debug("待机前状态：" + Integer.toHexString(初始状态));
          break;
      }
    }
    this.beOffloading = false;
    targetToOffload = null;
  }

  private void 尝试执行取货准备() {
    final List 待执行列表 = 就快要执行的入库任务;
    // Sends a pick-prepare for the first entry of the ready store list. Cancelled entries are
    // dropped one by one; nothing is sent unless the AGV is in standby, empty and inward work is
    // not paused.
    final Instruction 将要执行的入库指令 = (Instruction) 待执行列表.get(0);
    if (isCanceled(将要执行的入库指令)) {
      if (待执行列表.size() > 0) {
        待执行列表.remove(0);
        if (待执行列表.size() > 0) {
          尝试执行取货准备();
        }
      }
      return;
    }
    final Agv agv = device;
    if (agv.getStatus() == 48 && agv.isEmpty()
        && (pause & 1) == 0) {
      // With double-deep forks an occupied shallow partner of the destination becomes the target,
      // otherwise the instruction's pick cell.
      final StockCell 原始取货地址 = 将要执行的入库指令.getTo();
      StockCell 实际取货地址;
      // 双伸货叉时，浅货位非空则以浅货位为准，否则取指令的取货地址
      if (!双伸货叉 || (实际取货地址 = 获取浅货位地址(原始取货地址)) == 原始取货地址 ||
          库位状态检测接口.检测是否空库位(实际取货地址)) {
        实际取货地址 = 获取取货地址(将要执行的入库指令);
      }
      // Number 0 entries are taken off the list, and nothing is sent when the conveyor at the
      // target is empty and stopped.
      if (将要执行的入库指令.getNo() == 0) {
        待执行列表.remove(将要执行的入库指令);
        final DeviceFacade<?> 放货地址对接设备 = 找到对接输送设备(实际取货地址);
        if (放货地址对接设备 != null && 放货地址对接设备.isEmpty() && !放货地址对接设备.isRunning()) {
          return;
        }
      }
      // 小车已处在要执行取货准备的位置时，不再下发任务
      if (agv.getColumn() == 转换后的列(实际取货地址) && agv.getLayer() == Integer.parseInt(实际取货地址.getLayer())) {
        // No prepare when the AGV already stands at the target column and layer.
        return;
      }
      // 卸货设备不能承接托盘时，不下发取货准备
      if (将要执行的入库指令.getTo() != null) {
        final TransDevice 托盘运输设备 = 获取卸货设备(将要执行的入库指令);
        if (托盘运输设备 != null && !托盘运输设备.检测是否可以承接出库托盘(true, 将要执行的入库指令)) {
          return;
        }
      }
      // The prepare is remembered so 接收任务 can prioritise this instruction and the 5000 ms wait can
      // apply.
      最近执行的取货准备任务 = 将要执行的入库指令;
      sendSimpleCommand((byte) 54, 将要执行的入库指令);
      待执行列表.remove(将要执行的入库指令);
      if (debug > 1) {
        debug("下发了入库指令 " + 将要执行的入库指令 + " 的取货准备请求");
      }
    }
    else if (debug > 4) {
      debug("入库准备请求被挂起，指令号＝" + 将要执行的入库指令.getNo());
    }
  }

	// --------------------------------------------------------
	private void 执行任务转待机处理(boolean fromErrorHandler) {
		Agv d = device;
		// A pallet still on the fork needs an operator.
		if (!d.isEmpty()) {
			debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
			d.setWarningMsg("待机时上面有货");
			return;
		}
		Instruction currInst;
		int jobNo = this.jobNo;
		currInst = getCurrentInst();
		if (currInst == null) {
			// A missing instruction is reported unless this job was already handed on or the call
			// comes from error handling.
			if (!fromErrorHandler && 提前传递到输送设备的任务号 != jobNo) {
				dso.emitError(d.getID(), "在列" + d.getColumn() + "层" + d.getLayer() + " 待机时，当前指令丢失。之前下发任务时记录的起始地址为：" + 最近执行任务的取货地址 + "，"
						+ 最近执行任务的放货地址 + "，设备上报的任务号为：" + jobNo);
			}
			if (debug > 1)debug("转入待机时，指令丢失");
			return;
		}
		// 当前指令的任务号同设备上报的任务号不一致
		if (currInst.getJobNo() != jobNo) {
			// A mismatch caused by an early hand-over needs nothing further.
			if (提前传递到输送设备的任务号 == jobNo) {
				if (debug > 1)debug("转入待机时，之前任务已经传递到输送设备，任务号为 " + jobNo);
				return;
			}
			// Mismatch after step 1 is a warning to resolve manually; earlier steps are just
			// logged.
			if (!fromErrorHandler && currInst.step > 1) {
				dso.emitError(d.getID(), "在列层" + d.getColumn() + "，" + d.getLayer() + "待机时，当前指令的任务号" + currInst.getJobNo() + "同设备上报的任务号"
						+ jobNo + "不匹配，等待人工处理。" + "之前下发任务时记录的起止地址为：" + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址);
				d.setWarningMsg("任务号不匹配");
				if (debug > 0) {
					debug("待机时，任务号不匹配，等待人工处理任务 " + currInst);
				}
			} else {
				if (debug > 1)debug("转入待机时，本机任务号为 " + jobNo + " 同当前指令 " + currInst + " 任务号不同");
				return;
			}
		} else if (autoBackRetrievalInstruction == currInst) {
			// 临时回库指令重新压入队列
			if (debug > 1)debug("转入待机时，将临时回库指令 " + currInst + " 压入队列");
			// A temporary return is requeued as READY with step 0 so the interrupted job can
			// restart from its pick cell.
			synchronized (this) {
				instQueue.put(currInst);
			}
			currInst.setStatus(Instruction.READY);
			currInst.step = 0;
			palletNo = null;
			fetchNext(currInst);
			boolean isOut = analyzer.isOutward(currInst);
			if (isOut) {
				// 释放输送设备绑定的出库口任务
				TransDevice sjt = analyzer.getSsjTo(currInst);
				// Bindings of the instruction on its inward device, or on any device linked to its
				// outward device, are released so they can take other jobs.
				if (sjt != null) {
					if (sjt.堆垛机绑定出库口任务 == currInst)
						sjt.堆垛机绑定出库口任务 = null;
				} else if ((sjt = analyzer.getSsjFrom(currInst)) != null) {
					DeviceFacade[] lds = sjt.linkedDevices;
					for (int i = 0; i < lds.length; i++) {
						TransDevice tmpSjt = (TransDevice) lds[i];
						if (tmpSjt.堆垛机绑定出库口任务 == currInst) {
							tmpSjt.堆垛机绑定出库口任务 = null;
							break;
						}
					}
				}
			}
			if (反馈放货完成状态) {
				反馈作业指令放货动作完成(currInst, true);
			}
			return;
		} else {
			// Without a recorded put cell the instruction's own put address is used.
			if (最近执行任务的放货地址 == null) {
				最近执行任务的放货地址 = 获取放货地址(currInst);
			}

			// Standby must happen at the put cell's column and layer; the warning is set and
			// emitted once while it stays unchanged.
			int column = 转换后的列(最近执行任务的放货地址);
			int layer = Integer.parseInt(最近执行任务的放货地址.getLayer());
			// 如果不在放货地址处待机，需要报警待人工处理
			if (d.getColumn() != column || d.getLayer() != layer) {
				String 不在卸货处待机 = "不在卸货处待机";
				if (d.getWarningMsg() != 不在卸货处待机) {
					d.setWarningMsg(不在卸货处待机);
					String msg = "出现错误：待机时，堆垛机所在位置（列 " + d.getColumn() + " 层 " + d.getLayer() + "） 不是最近执行任务的放货地址" + 最近执行任务的放货地址 + "，等待人工处理";
					debug(msg);
					dso.emitError(getID(), msg);
				}
				return;
			}
			// Standby before step 3 means no put was ever sent.
			if (currInst.step < 3) {
				if (debug > 1)debug("转入待机时，当前指令 " + currInst + " 并未发送过放货电报");
				d.setWarningMsg("未发送放货命令就待机，需要人工确认");
				return;
			}
			if (true) {
				// 检测入库托盘来自的设备上是否还有货
				DeviceFacade ssj = 入库托盘来自设备;
				// A source conveyor still loaded with job type 50 and this job number, with its
				// front or location sensor set, means the pallet was not taken.
				if (ssj != null && !ssj.isEmpty() && ssj.jobType == 50 && ssj.jobNo == jobNo && // 设备上的任务与堆垛机上的任务相同
						((ssj instanceof Ssj && ((Ssj) ssj).device.isAvailAhead())
								|| (ssj instanceof Sjt && ((Sjt) ssj).device.getLocation() == Boolean.TRUE))) {
					d.setWarningMsg(ssj + "上还有货");
					dso.emitError(getID(), "待机时，托盘取自设备 " + ssj + " 上检测到有货，等待人工处理。对应指令为 " + currInst);
					return;
				}
				// Local completion switches the current instruction before the job is handed to a
				// Sjt or Gdht docked at the destination or reported finished.
				任务完成本地处理(currInst);
				removeReadyToExecuteStoreJob(currInst);
				if (反馈放货完成状态) {
					if (debug > 1)debug("转入待机时，反馈指令 " + currInst + " 放货动作完成");
					反馈作业指令放货动作完成(currInst, false);
				}
				// 将任务传给与放货点对接的升降台或滚道（如果有），否则直接报告任务执行完成
				DeviceFacade transDevice = 找到对接输送设备(currInst.getTo());
				if ((transDevice instanceof Sjt || transDevice instanceof Gdht)) {
					if (debug > 1)debug("待机时，将 " + currInst + " 递交给 " + transDevice);
					try {
						lastPassedInstruction = currInst;
						transDevice.接收任务(currInst);
					} catch (Exception e) {
						error(e, "待机传递任务 " + currInst + " 时");
					}
				} else {
					// 否则，认为任务执行完成。
					if (debug > 1)debug("待机时，执行完成：" + currInst);
					super.instLsnr.finish(currInst);
				}
			} else {
				DeviceFacade ssj = analyzer.getSsjFrom(currInst);
				if (!(ssj instanceof Gdht) || ((Gdht) ssj).安装有探货开关) {
					if (ssj.isEmpty()&&ssj.jobType==50&&!ssj.isRunning()) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssj + " 上未检测到有货。需要传递的任务为 " + currInst);
					}
					if (ssj.getCurrentInst() != null) {
						dso.emitError(getID(), "待机时，承接出库托盘的设备 " + ssj + " 上有其他任务" + ssj.getCurrentInst() + "，需要传递的任务为 " + currInst);
					}
				}
				任务完成本地处理(currInst);
				if ("拣选出库".equals(currInst.getType())) {
					待回库指令.add(currInst);
				}
				if (反馈放货完成状态) {
					if (debug > 1)debug("转入待机时，反馈指令 " + currInst + " 放货动作完成");
					反馈作业指令放货动作完成(currInst, false);
				}
				try {
					if (debug > 1)debug("待机时，将 " + currInst + " 递交给 " + ssj);
					lastPassedInstruction = currInst;
					ssj.接收任务(currInst);
				} catch (Exception e) {
					error(e, "待机传递任务 " + currInst + " 时");
				}
			}
		}
	}

	/**
	 * Marks an instruction done (step 7), moves to the next queued one and updates cell data. The
	 * update is skipped for an outward instruction whose source is a conversion cell.
	 */
	private void 任务完成本地处理(Instruction currInst) {
		currInst.step = 7;
		// 应重新记录最后一个完成的指令
		super.lastFinishedInstruction = currInst;
		execNext(currInst);
		if (!analyzer.isOutward(currInst) || !is入库转出库货位(currInst.getFrom().getKwbh()))
			super.instLsnr.updateCellData(currInst);
		// 更新界面显示
		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(currInst, true));
		}
	}

	/**
	 * 根据作业指令组装放货动作完成的指令。
	 * 对接输送设备不记录有无托盘时，不组装。
	 * @param instruction  任务指令
	 * @param isTemp       是否为临时回库指令
	 */
	void 反馈作业指令放货动作完成(Instruction instruction, boolean isTemp) {
		// Assembles the instruction that reports a put action. A temporary return becomes an
		// inward one to its source; non-transfer work is copied under the same number when its job
		// number is positive. Cells at conveyors not recording pallets, and conversion cells,
		// produce no report; transfers produce none here.
		Instruction finalInstruction = null;
		if (isTemp) {
			finalInstruction = new Instruction(instruction.getNo());
			StockCell cell = instruction.getFrom();
			// 对接输送设备不记录有无托盘时，不设置目的地址
			TransDevice device = 找到对接输送设备(cell);
			if (device==null||device.应记录有无托盘)
				finalInstruction.setTo(cell);
			finalInstruction.setType("入库");
		} else if (!"转库".equals(instruction.getType())) {
			if (instruction.getJobNo() > 0) {
				finalInstruction = new Instruction(instruction.getNo());
			} else
				finalInstruction = instruction;
			StockCell cell;
			if ((cell = instruction.getFrom()) != null) {
				// 对接输送设备不记录有无托盘时，不用反馈
				TransDevice device = 找到对接输送设备(cell);
				if (device!=null&&!device.应记录有无托盘)
					return;
				if (is入库转出库货位(cell.getKwbh()))
					return;
				if (finalInstruction != instruction)
					finalInstruction.setFrom(cell);
			} else {
				cell = instruction.getTo();
				// 对接输送设备不记录有无托盘时，不用反馈
				TransDevice device = 找到对接输送设备(cell);
				if (device!=null&&!device.应记录有无托盘)
					return;
				if (finalInstruction != instruction)
					finalInstruction.setTo(cell);
			}
			if (finalInstruction != instruction) {
				finalInstruction.setType(instruction.getType());
			}
		}
		if (finalInstruction != null && finalInstruction != instruction) {
			finalInstruction.emptySalvers = instruction.emptySalvers;
			finalInstruction.setCarrier(instruction.getCarrier()); 
			finalInstruction.setProducer(instruction.getProducer());
			finalInstruction.setStatus(instruction.getStatus());
		}
	}

	private boolean is入库转出库货位(String kwbh) {
		if (入库转出库的库位 == null)
			return false;
		for (Map.Entry<String, String> aisleEntry : 入库转出库的库位.entrySet()) {
			if (kwbh.startsWith(aisleEntry.getKey()))
				return true;
		}
		return false;
	}

	/**
	 * 当前指令完成后，切换到下一条可执行的指令。
	 */
	private synchronized void execNext(Instruction finishedInstruction) {
		// Moves on only when the finished instruction is still current; an empty queue leaves no
		// current instruction.
		if (finishedInstruction != currInst) {
			if (debug > 0) {
				debug("出现错误，尝试执行下一条任务时，当前指令和请求参数传递的指令不同");
			}
			return;
		}
		if (instQueue.size() == 0) {
			currInst = null;
			return;
		}
		Instruction inst;
		// With nothing executable the finished instruction is passed to fetchNext.
		if ((inst = 从任务队列中取一条可执行的指令(false)) != null) {
			currInst = inst;
		} else {
			fetchNext(finishedInstruction);
		}
	}

	/**
	 * 从任务队列中取出当前要执行的指令，其余未选中的指令放回队列
	 */
	private Instruction 从任务队列中取一条可执行的指令(boolean 检测浅货位) {
		// Drains the queue with get() and picks one instruction. Blocked ones and losing
		// candidates go back in their original order; cancelled ones are dropped. With 检测浅货位,
		// positive-priority work whose shallow cell is occupied is skipped.
		Queue queue = instQueue;
		// 本轮从队列中取出的指令，最后除选中的指令外都放回队列
		List<Instruction> 可能的执行指令 = new ArrayList<Instruction>(queue.size());
		// Ties between equal priorities are broken by entrance rotation, by alternating types, or
		// by the earlier start time.
		Instruction inst = null;

		Agv agv = this.device;
		short col = agv.getColumn();
		short layer = agv.getLayer();
		// Whether store jobs are waiting, passed to receivers deciding whether to accept outbound
		// pallets.
		boolean canHaddle = hasReadyToExecuteStoreJob();

		Instruction last = lastFinishedInstruction;
		String lastType = last != null ? last.getType() : null;

		List<String> order = 执行任务顺序;
		int lastCallingIdx = -1;

		// With an entrance order, the last finished instruction's entrance index is the point the
		// rotation continues from.
		if (order != null) {
			//获取最后一次执行的指令是从那个口叫出来的
			lastCallingIdx = order.indexOf(last != null ? get出入库口(last) : "");
		}
		InstAnalyzer analyzer = this.analyzer;
		Instruction ins;
		boolean 出库, 入库;
		while ((ins = (Instruction) queue.get()) != null) {
			// Cancelled instructions are not put back, so they leave the queue here.
			if (isCanceled(ins))
				continue;
			出库 = analyzer.isOutward(ins);
			入库 = !出库 && analyzer.isInward(ins);
			if (!(出库 | 入库)) {
				analyzer.getDdjFrom(ins);
				analyzer.getDdjTo(ins);
			}
			StockCell fromCell = 获取取货地址(ins);
			// For positive priorities, a pick cell (and for transfers also a put cell) with an
			// occupied shallow partner is skipped for now.
			if (!入库 && 检测浅货位 && ins.priority > 0) {

				StockCell shallowCell = 获取浅货位地址(fromCell);
				// 浅货位不空时暂不执行
				if (fromCell != shallowCell
						&& !库位状态检测接口.检测是否空库位(shallowCell)) {
					可能的执行指令.add(ins);
					continue;
				}
				if (!出库) {
					StockCell toCell = 获取放货地址(ins);
					StockCell shallowCell2 = 获取浅货位地址(toCell);
					if (toCell != shallowCell2
							&& !库位状态检测接口.检测是否空库位(shallowCell2)) {
						可能的执行指令.add(ins);
						continue;
					}
				}
			}

			String callingPoint = ins.getType();
			int callingIdx = -1;

			if (order != null) {
				callingIdx = order.indexOf(get出入库口(ins));
			}

			// Outward candidates need outward work not paused, a receiver that accepts and a pick
			// conveyor that allows removal; priority 0 or below is taken immediately.
			if (出库) { // 出库作业
				if ((pause & 2) != 0) {// 出库已经暂停
					可能的执行指令.add(ins);
					continue;
				}

				DeviceFacade ssj = analyzer.getSsjFrom(ins);
				if (!ssj.检测是否可以承接出库托盘(canHaddle, ins)) {
					if (debug > 5)
						debug("队列中出库指令" + ins + " 的承接托盘设备 " + ssj + " 不能承接托盘");
					可能的执行指令.add(ins);
					continue;
				}
				TransDevice td = 找到对接输送设备(获取取货地址(ins));
				if (td != null && !td.检测是否允许取走托盘(ins)) {
					if (debug > 5)
						debug("队列中出库指令" + ins + " 的取货设备 " + td + " 不允许取走托盘");
					可能的执行指令.add(ins);
					continue;
				}
				// Breaking leaves the rest of the queue in place; only the instructions already
				// drained are reinserted.
				if (ins.priority <= 0) {
					inst = ins;
					break;
				}

			} else { // 其余作业
				if ((pause & 1) != 0) {// 入库已经暂停
					可能的执行指令.add(ins);
					continue;
				}
				TransDevice td = 找到对接输送设备(获取放货地址(ins));
				if (td != null && !td.检测是否可以承接出库托盘(false, ins)) {
					if (debug > 5)
						debug("队列中入库指令" + ins + " 的卸货设备 " + td + " 不能承接托盘");
					可能的执行指令.add(ins);
					continue;
				}
				td = 找到对接输送设备(获取取货地址(ins));
				if (td != null && !td.检测是否允许取走托盘(ins)) {
					if (debug > 5)
						debug("队列中入库指令" + ins + " 的取自设备 " + td + " 不允许取走托盘");
					可能的执行指令.add(ins);
					continue;
				}
				// Other work needs inward not paused and docked devices that accept and release;
				// priority 0 or below, or a pick cell at the AGV's current column and layer, is
				// taken immediately.
				if (ins.priority <= 0) {
					inst = ins;
					break;
				}
				StockCell p = fromCell;
				int column = 转换后的列(p);

				int 层 = Integer.parseInt(p.getLayer());

				if (column == col && 层 == layer) { //取货库位与小车当前所在的列、层相同
					inst = ins;
					break;
				}
			}

			// A lower priority value always replaces the candidate. Ties and higher values are
			// replaced only as described below.
			if (inst != null && ins.priority >= inst.priority) {
				// Without an entrance order, a type different from both the last finished type and
				// the candidate's takes over, which alternates work types.
				if (order == null && !callingPoint.equals(lastType) && !inst.getType().equals(callingPoint)) {
					inst = ins;
				} else if (ins.priority == inst.priority) {
					// 不同出入库口，按设置的出入库口顺序操作
					if (order != null && order.indexOf(get出入库口(inst)) != callingIdx) {

						// With an order, equal priorities prefer the entrance right after the last
						// one, wrapping from the end to index 0: with order [A,B,C] and last C, an
						// A instruction wins.
						if (callingIdx - lastCallingIdx == 1
								|| (callingIdx == 0
								&& lastCallingIdx == order.size() - 1)) {
							inst = ins;
						}
					} else if (inst.getType().equals(callingPoint)) {
						//同类型指令，按指令接收时间顺序执行
						if (inst.getStartToExecuteTime() > ins
								.getStartToExecuteTime()) {
							inst = ins;
						} else if (debug > 5)
							debug("队列中指令" + ins + " 的接收任务时间晚于 "
									+ inst);
					} else if (debug > 5)
						debug("队列中指令" + ins + " 的类型不同于 " + inst);
				} else if (debug > 6) {
					debug("队列中指令" + ins + " 的优先级低于" + inst);
				}
			} else {
				inst = ins;
			}
			可能的执行指令.add(ins);
		}
		// 把没有执行的指令放回到队列中去
		for (int i = 可能的执行指令.size() - 1; i >= 0; i--) {
			// Reinserting at the head from the end backwards restores the drained order: drained
			// [A,B,C] with B chosen gives back [A,C].
			Instruction ins2 = 可能的执行指令.get(i);
			if (ins2 != inst)
				queue.insertBeforeFirst(ins2);
		}

		return inst;
	}

	/**
	 * gotoDevice when set, otherwise the producer as text.
	 */
	private String get出入库口(Instruction ins) {
		String point = ins.getGotoDevice();
		if (point == null)
			point = ins.getProducer() + "";
		return point;
	}

	/**
	 * Only the column digits of the cell are used.
	 */
	private int 转换后的列(StockCell p) {
		return Integer.parseInt(p.getColumn());
	}

	@Override
	public void reset(Object par) {
		Agv dev = device;
		if (jobNo == -1) {
			dev.setDirection(dev.getDirection() == null ? Boolean.TRUE
					: dev.getDirection() ? Boolean.FALSE : null);
			dev.setYDirection(dev.getYDirection() == null ? Boolean.FALSE
					: dev.getYDirection() ? null : Boolean.TRUE);
			dev.setColumn((short) (dev.getColumn() + 1));
			short ff = (short) (dev.getZDirection() + 1);
			if (ff > 16)
				ff = 0;
			dev.setZDirection(ff);
			return;
		}
		// Recall needs at least one direction not paused, online, fork home and status 0x30 or
		// 0x32.
		if ((pause & 3) == 3) {
			throw new IllegalStateException("出入库都暂停了");
		}
		if (!dev.isOnline())
			throw new IllegalStateException("设备未联机");

		if (dev.getForkPos() != 132)
			throw new IllegalStateException("货叉不在原位");

		short st = dev.getStatus();
		if (st != 0x30 && st != 0x32) {
			throw new IllegalStateException("设备未待机");
		}

		// Errors ending in "地址错", "超时" or "空出" do not block a recall.
		String errMsg = dev.getErrorMsg();
		if (errMsg != null && !errMsg.endsWith("地址错") && !errMsg.endsWith("超时")
				&& !errMsg.endsWith("空出")) {
			throw new IllegalStateException("需要先解警");
		}

		// A loaded fork with a pending offload target gets a forced offload (0x33) instead,
		// provided that device has job type 0x32, is stopped and, for a Ssj, has nothing at its
		// front.
		DeviceFacade df = targetToOffload;
		if (!device.isEmpty() && df != null) {
			if (df.jobType != 0x32)
				throw new IllegalStateException("必需在设备 " + df + " 待机时才能卸货！");
			else if (df.isRunning())
				throw new IllegalStateException("必需在设备 " + df + " 静止状态时才能卸货！");
			else if (df instanceof Ssj && ((Ssj) targetToOffload).device.isAvailAhead())
				throw new IllegalStateException("必需在设备 " + df + " 前端无货时才能卸货！");
			if (debug > 5)
				debug("手工强制发送卸货电报");
			sendSimpleCommand((byte) 0x33, null);
			targetToOffload = null;
			return;
		}

		StockCell cell = null;
		if (par instanceof String) {
			String str = (String) par;
			cell = new StockCell(str);
		}
		char type = 55;
		int jobNum = 0;
		// With no frame template, the recall goes through OPC with job 0.
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(cell, (byte) type, jobNum);
			return;
		}
		byte[] bts = COMMAND_BYTES.clone();
		bts[2] = (byte) type;
		writeJobNo(bts, 3, jobNum);
		if (cell != null) {
			// Two-address frames get the same cell at both offsets.
			if (bts[1] == 0x32) {
				writeAddr(bts, cell, 7 + 3);
				writeAddr(bts, cell, 7);
			} else
				writeAddr(bts, cell, 7);
		}
		// Resend code -1 keeps the recall out of the pending record, and any earlier pending
		// command is cleared too.
		发送电报(bts, -1);
		lastSentCommandBytes = null;
		if (debug > 9)
			debug("下发了召回请求");
	}

	/**
	 * 通过 OPC 写入命令电报
	 *
	 * @param cell 目标库位，可为空
	 * @param type 命令类型
	 * @param n 任务号
	 */
	private void writeMessageWithOpc(StockCell cell, byte type, int n) {
		ItemGroup group = getItemGroup();
		try {
			StringBuffer sb = new StringBuffer();
			int[] idxes;
			int[] vec = null;
			// Digits from convertCellNo are shifted back, and the type becomes its offset from
			// 0x30: 50 gives 2, 54 gives 6, 60 gives 12.
			if (cell != null) {
				idxes = group.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"
				});
				short[] numbers = convertCellNo(cell);
				vec = new int[]{numbers[0] - 0x30, numbers[1] - 0x30,
						numbers[2] - 0x30,n, type - 0x30
				};
				sb.append(vec[0]).append(' ');
				sb.append(vec[1]).append(' ');
				sb.append(vec[2]).append(' ');
			} else {
				idxes = group.getIndex(new String[]{"任务号", "任务类型"
				});
				vec = new int[]{n, type - 0x30};
			}

			// One synchronous write for all selected items, in the order of idxes.
			group.syncWrite(idxes, idxes.length, vec);
			sb.append(vec[vec.length - 2]);
			sb.append(' ');
			sb.append(vec[vec.length - 1]);
			String str = sb.toString();
			// The text of the write is stored as pending, except for clear (0x35), so the idle
			// check waits for the next frame.
			if (0x35!=type)
				lastSentCommandBytes = str.getBytes();
			if (debug > 1) {
				debug("给PLC下发电报 " + str);
			}
			// Fetch, put and offload commands update the last task-telegram time used by the 6000
			// ms guard in 送回之前出库托盘.
			if(type == 0x31  || type == 0x32  || type == 0x33) {
				最近发送任务电报时间 = System.currentTimeMillis();
			}
			最近状态改变时间 = 0;
		} catch (Exception e) {
			debug(e + " when write command " + type);
		}
	}


	@Override
	public void stop() {
		// Job -1 toggles the load flag, raises the layer and steps the fork position from 129 to
		// 144 and back to 129, for testing.
		if (jobNo == -1) {
			device.setEmpty(!device.isEmpty());
			device.setLayer((short) (device.getLayer() + 1));
			short ff = (short) (device.getForkPos() + 1);
			if (ff > 144)
				ff = 129;
			device.setForkPos(ff);
			return;
		}

		// Emergency stop is sent without being kept for resending.
		sendSimpleCommand((byte) 0x38, null);
		if (debug > 5)
			debug("下发了急停请求");
	}

	/**
	 * 设备状态为“放货完成”时，下发强制放货完成命令
	 *
	 * @throws IllegalStateException 当前状态不是“放货完成”
	 */
	public void 手动确认放货完成() {
		// Only valid in status 0x35; command 0x3B is sent without an instruction, so the reported
		// job is used.
		if (device.getStatus() == 0x35) {
			sendSimpleCommand((byte) 0x3B, null);
			if (debug > 5)
				debug("下发了强制放货完成通信请求");
		} else
			throw new IllegalStateException("当前状态并不是“放货完成”");
	}

	@Override
	public void clearWarning() {
		Agv dev = device;
		// Job -1 or a positive testStep clears the error, lowers the column by one down to 0 and
		// forces an offline model online, in standby, fork home.
		if (jobNo == -1 || testStep > 0) {
			dev.setErrorMsg(null);
			short x = (short) (dev.getColumn() - 1);
			if (x >= 0)
				dev.setColumn(x);

			if (!dev.isOnline()) {
				dev.setOnline(true);
				dev.setMode((short) 0x3300);
				dev.setStatus((short) 0x30);
				dev.setForkPos((short) 0x84);
			}
			return;
		}
		if (dev.getWarningMsg() != null)
			dev.setWarningMsg(null);

		// An error is cleared on the device with 0x35; without one only the local pending command
		// is discarded.
		if (dev.getErrorMsg() != null) {
			// 发送清警电报
			sendSimpleCommand((byte) 0x35, null);
			if (debug > 9)
				debug("下发了清警请求");
		} else if (lastSentCommandBytes != null) {
			lastSentCommandBytes = null;
		}
	}

	@Override
	public Byte pause(Byte action) {
		byte cp = pause;
		// A null argument returns the current flags; otherwise the new flags are stored and
		// returned.
		if (action != null) {
			pause = action;
		} else
			return cp;
		return action;
	}

	public boolean 检测是否正在卸货中() {
		if (device.getForkPos() != 0x84) {
			if (device.getStatus() == 0x33)
				return true;
		}
		return false;
	}

	public boolean 检测是否正在取货中() {
		if (device.getForkPos() != 0x84) {
			if (device.getStatus() == 0x31)
				return true;
		}
		return false;
	}

	/**
	 * Interruptible means an empty fork in status 0x30, 0x35, 0x36 or 0x37.
	 */
	public boolean 正执行可中断作业() {
		Agv dev = device;
		if (!dev.isEmpty())
			return false;
		short st = dev.getStatus();
		if (st != 0x36 && st != 0x35 && st != 0x37 && st != 0x30)
			return false;
		return true;
	}

	@Override
	public boolean 检测是否闲置(Instruction instruction) {
		Agv dev = device;
		// Idle needs online, no pending command, fork home (132 = 0x84), status 0x30 or 0x32, an
		// address or smoke alarm or none, and no FULL_IN current instruction.
		boolean 闲置 = dev.isOnline() && lastSentCommandBytes == null
				&& dev.getForkPos() == 132;
		if (闲置) {
			short st = dev.getStatus();
			闲置 = st == 0x30 || st == 0x32;
			if (闲置) {
				闲置 = 可下发任务的报警(dev.getErrorMsg());
				if (闲置) {
					Instruction inst = currInst;
					闲置 = isCanceled(inst)
							|| !Instruction.FULL_IN.equals(inst.getStatus());
				}
			}
		}
		return 闲置;
	}

	@Override
	public boolean isRunning() {

		Agv dev = device;
		// Only standby (0x30) and 0x38 count as not running.
		if (dev.getStatus() != 0x30 && dev.getStatus() != 0x38) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	/**
	 * Sends a command with one or two cell addresses derived from the instruction, by frame or by
	 * OPC. The job number comes from the instruction except for 0x36 and 0x3C, which keep the
	 * device's current job. An empty fork addresses the pick cell and a loaded one the put cell,
	 * updating the matching records.
	 */
	private void sendSimpleCommand(byte cmd, Instruction inst) {
		int jobNum = jobNo;
		StockCell addr1 = null;
		if (inst != null) {
			// 0x36、0x3C 命令沿用当前任务号
			if (0x36 != cmd && 0x3C != cmd) {
				jobNum = inst.getJobNo();
			}
			if (device.isEmpty()) {
				addr1 = 最近执行任务的取货地址 = 获取取货地址(inst);
				if (cmd == 0x31) {
					当前取货任务的取货设备 = 找到对接输送设备(addr1);
					当前放货任务的卸货设备 = null;
				}
			} else {
				addr1 = 最近执行任务的放货地址 = 获取放货地址(inst);
				if (cmd == 0x32)
					当前放货任务的卸货设备 = 找到对接输送设备(addr1);
			}
		}
		// OPC path: addr1 may be null, in which case only job and type are written.
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr1, cmd, jobNum);
			return;
		}
		byte[] bts = COMMAND_BYTES.clone();
		bts[2] = cmd;
		writeJobNo(bts, 3, jobNum);
		if (addr1 != null) {
			// Two-address frames: for 0x32 and 0x33 the put cell goes at 10 and the recorded pick
			// cell at 7; other commands write the same cell at both.
			if (bts[1] == 0x32) {
				if (cmd == 0x33 || cmd == 0x32) {
					writeAddr(bts, addr1, 7 + 3);
					addr1 = 最近执行任务的取货地址;
					if (addr1 != null)
						writeAddr(bts, addr1, 7);
				} else {
					writeAddr(bts, addr1, 7 + 3);
					writeAddr(bts, addr1, 7);
				}
			} else
				writeAddr(bts, addr1, 7);
		}
		// Clear (0x35), recall (0x37) and stop (0x38) are sent with -1 so they are not remembered
		// as pending; all others with 0.
		发送电报(bts, cmd != 0x38 && cmd != 0x37 && cmd != 0x35 ? 0 : -1);
	}
	
	public synchronized boolean 尝试卸货() {
		// Answers an offload request (状态_申请卸货) for the instruction of the reported job. An empty
		// fork gets permission to pick when the pick conveyor allows it; a loaded fork gets it
		// when the receiving device is idle, otherwise a Fpc receiver is sent to its offload
		// position. Command 51 grants the request.
		Instruction instruction = fetchInstruction(jobNo);
		if( instruction == null ) {
			if( targetToOffload != null )
				targetToOffload = null;
			if( debug > 1 )
				debug("申请卸货时，指令丢失");
			return false;
		}
		TransDevice ssiTo = null;
		// Step 3 advances to 4 once the pick is granted.
		if( isEmpty() ) {
			TransDevice ssi = 找到对接输送设备(instruction.getFrom());//取货地址
			if( ssi != null && !ssi.检测是否允许取走托盘(instruction)) {
				if( debug > 0 )
					debug(instruction + " 从 " + ssi + " 申请取货失败");
				targetToOffload = ssi;
				return false;
			}
			sendSimpleCommand((byte) 51, instruction);
			if( instruction.step == 3 ) {
				instruction.step = 4;
			}
			targetToOffload = null;
			if( debug > 2 )
				debug(instruction + " 成功申请取货");
		}
		else {
			// Loaded: step is raised to 5 before checking the receiver.
			if( instruction.step <= 4 ) {
				instruction.step = 5;
			}
			ssiTo = 获取卸货设备(instruction);
			// Without a receiving device the request is still granted (51) but reported as failed.
			if( ssiTo == null ) {
				if( debug > 1 )
					debug(instruction + " 申请卸货到 " + instruction.getTo() + " 失败");
				targetToOffload = ssiTo;
				offloadingTarget = null;
				sendSimpleCommand((byte) 51, instruction);
				return false;
			}			
			StockCell toTemp = instruction.getTo();
			// A receiver that is not idle is remembered in targetToOffload so reset can force the
			// offload later.
			if( !ssiTo.检测是否闲置(instruction) ) {//输送设备准备不好
				if( debug > 1 )
					debug(instruction + " 申请卸货到 " + ssiTo + " 失败");
				//FPC移动到卸货位置
				if( instruction.getTo() != toTemp ) {
					ssiTo = 获取卸货设备(instruction);
				}
				if( ssiTo instanceof Fpc ) {
					((Fpc) ssiTo).gotoOffloadPosition(instruction);
				}
				targetToOffload = ssiTo;
				offloadingTarget = null;
				return false;
			}
			// Success records the receiver and sets beOffloading until the next standby.
			sendSimpleCommand((byte) 51, instruction);
			if( instruction.getTo() != toTemp ) {
				ssiTo = 获取卸货设备(instruction);
			}
			targetToOffload = null;
			offloadingTarget = ssiTo;
			beOffloading = true;
			instruction.step = 5;
			if( debug > 2 )
				debug(instruction + " 成功申请卸货");
		}
		
		return true;
	}
	
	/**
	 * Outward work unloads at the analyzer's outward device, other work at the conveyor docked at
	 * the destination.
	 */
	private TransDevice 获取卸货设备(Instruction instruction) {
		TransDevice ssiTo;
		if( analyzer.isOutward(instruction) ) {	//卸货至出站口
			ssiTo = analyzer.getSsjFrom(instruction);
		}
		else {
			ssiTo = 找到对接输送设备(instruction.getTo());//卸货地址
		}
		return ssiTo;
	}

	private void checkMessage(byte[] data, int begin, int len)
		throws InvalidMessageException {
		if( data[begin] != '(' || data[begin+len-1] != ')' ) {
			if( debug > 5 ) {
				debug("连接的串口上报的电报不正确 " + new String(data, begin, len));
			}
			// The exception carries how many bytes end with the first ')'; for "ab)(..." that is
			// 3, or len when there is none.
			int idx = 0;
			for(; idx < len; idx++)
				if( ')' == data[idx+begin] ) {
					idx++;
					break;
				}
			
			throw new InvalidMessageException(idx);
		}
	}

	/**
	 * Writes the three bytes of convertCellNo at offset, offset+1 and offset+2.
	 */
	private void writeAddr(byte[] cmd, StockCell locNo, int offset) {
		short[] address = convertCellNo(locNo);
		for(int i = 0; i < address.length; i++)
			write(cmd, i+offset, address[i]);
	}
	
	/**
	 * Writes a frame to every port. On an exception it stops without updating any record. Resend
	 * mode 0 keeps the frame as pending, a positive value reports that many resends, and -1
	 * records nothing.
	 */
	private void 发送电报(byte[] cmd, int resending) {
	
		try {
			for(int i = 0; i < ports.length; i++) {
				ports[i].sendMessage(cmd);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
		if( resending == 0 )
			lastSentCommandBytes = cmd;
		else if( resending > 0 )
			dso.emitError(getID(), resending +" 次重发电报 "+toString(cmd, 0, cmd.length));
		if( debug > 3 )
			debug("下发电报 "+toString(cmd, 0, cmd.length));
		// Byte 2 holds the command; 49, 50 and 51 update the last task-telegram time.
		byte cmdType = cmd[2];
		if( cmdType == 49 
				|| cmdType == 50
				|| cmdType == 51 ) {//任务
			最近发送任务电报时间 = System.currentTimeMillis();
		}
		最近状态改变时间 = 0L;
	}

	
	/**
	 * Resends are dropped while any pause bit is set; otherwise the frame goes out with its resend
	 * count.
	 */
	@Override
	public void resend(byte[] msg, int sendCount) {
		//堆垛机暂停时，电报重发要忽略
		if( pause != 0 ) {
			debug("堆垛机暂停了，电报重发被忽略");
			return;
		}
		
		发送电报(msg, sendCount);
	}
	
	/**
	 * Each motor reports status changes back here.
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
	 * A change from a nonzero status to 0 records the run from changeTime to now.
	 */
	@Override
	public void motorStatusChanged(String motorID, int oldStatus, int newStatus,
									long changeTime) {
		//电机停止时记录运行时间
		if( oldStatus != 0 && newStatus == 0 ) {
			runtimeLogger.record(motorID, changeTime, System.currentTimeMillis());
		}
	}
	
	/**
	 * Removes cancelled entries from the front as it goes and returns true at the first live one;
	 * an all-cancelled list ends empty and gives false.
	 */
	public boolean hasReadyToExecuteStoreJob() {
		synchronized(就快要执行的入库任务) {
			List<Instruction> list = 就快要执行的入库任务;
			for(int i = 0; i < list.size(); i++) {
				if( !isCanceled(list.get(i)) )
					return true;
				else
					list.remove(i--);
			}
			return !list.isEmpty();
		}
	}
	
	/**
	 * Adds only instructions not already listed.
	 */
	public void putReadyToExecuteStoreJob(Instruction inst) {
		synchronized(就快要执行的入库任务) {
			if( 就快要执行的入库任务.indexOf(inst) < 0 ) {
				就快要执行的入库任务.add(inst);
			}
		}
	}
	
	void removeReadyToExecuteStoreJob(Instruction inst) {
		synchronized(就快要执行的入库任务) {
			就快要执行的入库任务.remove(inst);
		}
	}
	
	/**
	 * Builds an HTML table with the dual-station phase text and, for each of curr1 and curr2, its
	 * fields; phases without a text show "未知".
	 */
	@Override
	public String 获取详细状态信息() {
		StringBuffer buf = new StringBuffer("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		String phaseDesc = "未知";
		if( phase == 1 )
			phaseDesc = "开始上报任务";
		else if( phase == 2 )
			phaseDesc = "上报车辆id";
		else if( phase == 3 )
			phaseDesc = "到达取货点1";
		else if( phase == 5 )
			phaseDesc = "到达取货点1取货完毕";
		else if( phase == 7 )
			phaseDesc = "到达取货点2";
		else if( phase == 9 )
			phaseDesc = "到达取货点2取货完毕";
		else if( phase == 11 )
			phaseDesc = "到达倒料点1";
		else if( phase == 13 )
			phaseDesc = "到达倒料点1倒料完毕";
		else if( phase == 15 )
			phaseDesc = "到达倒料点2";
		else if( phase == 17 )
			phaseDesc = "到达倒料点2倒料完毕";
		else if( phase == 19 )
			phaseDesc = "到达送箱点1";
		else if( phase == 21 )
			phaseDesc = "到达送箱点1送箱完毕";
		else if( phase == 23 )
			phaseDesc = "到达送箱点2";
		else if( phase == 25 )
			phaseDesc = "到达送箱点2送箱完毕";
		else if( phase == 26 )
			phaseDesc = "任务完毕";
		else if( phase == 48 )
			phaseDesc = "请求删除任务";
		else if( phase == 255 )
			phaseDesc = "任务删除确认";
		else if( phase == 100 )
			phaseDesc = "上报位置点";
		else if( phase == 101 )
			phaseDesc = "上报称重信息";
		buf.append("<tr><td>当前状态<td>").append(phaseDesc);
		
		if( curr1 != null ) {
			buf.append("<tr><td>指令1-agv编号<td>").append(curr1.getAgvJobNO());
			buf.append("<tr><td>指令1-任务号<td>").append(curr1.getJobNo());
			buf.append("<tr><td>指令1-mes指令号<td>").append(curr1.getMesNO());
			buf.append("<tr><td>指令1-取料点<td>").append(curr1.getStartAddr());
			buf.append("<tr><td>指令1-倒料点<td>").append(curr1.getPutDevice());
			buf.append("<tr><td>指令1-放箱点<td>").append(curr1.getGotoDevice());
			buf.append("<tr><td>指令1-物料数量<td>").append(curr1.getQty());
			buf.append("<tr><td>指令1-物料重量<td>").append(curr1.getWeight());
		}
		if( curr2 != null ) {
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
	 * Collects the cells to exclude when asking for temporary cells, as a quoted comma list such
	 * as 'A','B', or null when there are none. It includes destinations of queued instructions,
	 * sources of generated ones with priority below -1, and cells of picking instructions waiting
	 * to return.
	 */
	private String 获取所有的临时入库库位列表() {
		Instruction inst = getCurrentInst();
		StringBuffer addresses = new StringBuffer();
		StockCell address;
		for(Enumeration e = instQueue.elements(); e.hasMoreElements(); ) {
			inst = (Instruction) e.nextElement();
			if( (address = inst.getTo()) != null ) {
				if( addresses.length() > 0 )
					addresses.append(',');
				addresses.append('\'').append(address).append('\'');
				
				if( inst.priority < -1 && (address = inst.getFrom()) != null ) {
					addresses.append(',');
					addresses.append('\'').append(address).append('\'');
				}
			}
		}
		if( inst != null && (address = inst.getTo()) != null ) {
			if( addresses.length() > 0 )
				addresses.append(',');
			addresses.append('\'').append(address).append('\'');
		}
		// Waiting picking instructions with a status contribute their source, or their destination
		// when the source is null.
		for(Instruction i : 待回库指令) {
			if( i.getStatus() != null ) {
				if( (address = i.getFrom()) != null ||
						(address = i.getTo()) != null ) {
					if( addresses.length() > 0 )
						addresses.append(',');
					addresses.append('\'').append(address).append('\'');
				}
			}
		}
		if( addresses.length() > 0 )
			return addresses.toString();
		return null;
	}
	
	/**
	 * Sends a previously retrieved pallet back to its pick cell. It requires an empty, idle AGV
	 * and at least 6000 ms since the last task telegram. The current instruction goes back to the
	 * queue head and the given one becomes current and is marked as the temporary return.
	 */
	synchronized void 送回之前出库托盘(Instruction inst) {
		if( !device.isEmpty() )
			throw new IllegalStateException(this + "上有货");
		if( !检测是否闲置(inst) )
			throw new IllegalStateException(this + "未处于闲置状态");
		if( System.currentTimeMillis() - 最近发送任务电报时间 < 6000L )
			throw new IllegalStateException(this + "离最近一次发送给设备的电报后6秒内操作");
		Instruction curr = getCurrentInst();
		if( curr != null )
			instQueue.insertBeforeFirst(curr);
		this.currInst = inst;
		recordLocation(inst);
		autoBackRetrievalInstruction = inst;
		确定执行任务(inst, true);
	}
	
	/**
	 * Order must match 从文件中恢复状态: base state, return instruction, version 1, agvaddr_copy, pause,
	 * then the early hand-over job number.
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeObject(autoBackRetrievalInstruction);
		out.writeInt(1);
		out.writeInt(agvaddr_copy);
		out.writeByte(pause);
		out.writeInt(提前传递到输送设备的任务号);
	}
	
	
	/**
	 * Streams with version 0 stop after agvaddr_copy, leaving pause and the hand-over job number
	 * at their current values.
	 */
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException,
	ClassNotFoundException {
		super.从文件中恢复状态(in);
		autoBackRetrievalInstruction = (Instruction) in.readObject();
		int version = in.readInt();
		agvaddr_copy = in.readInt();
		if( version > 0 ) {
			pause = in.readByte();
			提前传递到输送设备的任务号 = in.readInt();
		}
	}
	
	/**
	 * Reacts to a fire alarm on a loaded AGV that is online, fork home, in 0x30 or 0x32. Position
	 * 1 puts the pallet into 灭火水箱库位, creating an inward instruction numbered 10000 with a new job
	 * number if none is current; position 2 restarts the current instruction. Other positions do
	 * nothing.
	 */
	void 处理火灾报警(int pos) {
		Agv agv = device;
		if( agv.isEmpty() ) {
			throw new IllegalStateException("并未检测到货物");
		}
		if( !agv.isOnline() ) {
			throw new IllegalStateException("设备未联机");
		}
		if( agv.getForkPos() != 132 ) {
			throw new IllegalStateException("货叉不在原位");
		}
		short deviceStatus = agv.getStatus();
		if( deviceStatus != 48 && deviceStatus != 50 ) {
			throw new IllegalStateException("设备未待机");
		}
		
		Instruction inst = getCurrentInst();
		if( pos == 1 ) {
			if( inst == null ) {
				inst = new Instruction();
				inst.setType("入库");
				inst.setJobNo(instLsnr.generateNextJobNo());
				inst.setNo(10000);
			}
			inst.setTo(灭火水箱库位);
			sendSimpleCommand((byte) 50, inst);
		}
		else if( pos == 2 ) {
			if( inst == null )
				throw new IllegalStateException("指令丢失，无法确定放货库位");
			if( !尝试执行任务(inst, true) ) {
				throw new IllegalStateException(this+" 不满足执行任务的强制条件");
			}
		}
	}
	
	/**
	 * Alarms that still allow new work: none, texts ending in "地址错", or smoke texts while the fork
	 * is empty.
	 */
	private boolean 可下发任务的报警(String alarmDesc) {
		if (alarmDesc == null || alarmDesc.endsWith("地址错")) {
			return true;
		}
		if( alarmDesc.indexOf("烟") >= 0 && isEmpty() ) {
			return true;
		}
		return false;
	}
	/**
	 * Alarms that do not block state handling in handleMessage: none, "地址错" texts and any smoke
	 * text.
	 */
	private boolean 可忽略的报警(String alarmDesc) {
		if (alarmDesc == null || alarmDesc.endsWith("地址错") || alarmDesc.indexOf("烟") >= 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Makes a fire-detection instruction current, putting the previous one back at the queue head.
	 * When online, a loaded AGV is sent to 紧急卸货地址 under the reported job, and an empty one gets
	 * command 60 at the instruction's pick cell, both through OPC.
	 */
	public synchronized void 接收烟感处理任务(Instruction inst) {
		recordLocation(inst);
		Instruction preInst = getCurrentInst();
		final Agv agv = device;
		if( preInst != null ) {
			instQueue.insertBeforeFirst(preInst);
			this.currInst = inst;
		} else {
			this.currInst = inst;
		}
		if( debug > 0 )
			debug("接收到火情探测任务后,当前指令变更为:" + this.currInst + "，之前为：" + preInst);
		//执行烟感处理指令
		if( agv.isOnline() ) {
			if( !agv.isEmpty() ) {
				StockCell toStock = 紧急卸货地址;
				if( toStock != null ) {
					writeMessageWithOpc(toStock, (byte) 50, jobNo);
				}
			} else {
				StockCell stock = 获取取货地址(inst);
				writeMessageWithOpc(stock, (byte) 60, inst.getJobNo());
			}
		}
	}
	
	public boolean is人工暂停执行(Instruction inst) {
		return true;
	}
	
	/**
	 * Handles one dual-station report given as an int array of bytes, where pairs are read
	 * big-endian: [12,13] scan code, [16,17] phase, [18,19] parameter, [26,27] message number. It
	 * runs under the object lock, updates the linked devices for each phase and finally asks the
	 * manager for the next AGV action unless the phase clears the request flag.
	 */
	public void processSocket(int[] d) {
		synchronized(this) {
			logwrite(d);
			// Phase 103 reports alarms as a bit mask over ERROR: a parameter of 5 sets bits 0 and
			// 2 and gives "急停按钮触发,后雷达触发避障"; nonzero values with no matching bit are stored as the
			// number itself.
			if(d[16]*256 + d[17] == 103 ){//错误
				if(d[18]*256+d[19] !=0){				
					StringBuffer sb = new StringBuffer();
					for(int i = 0 ; i < ERROR.length ; i++){
						if((((d[18]*256+d[19])&(1<<i))) > 0){
							sb.append("," + ERROR[i]);
						}
					}
					this.device.setErrorMsg(sb.length() > 0 ? sb.substring(1) : String.valueOf(d[18]*256+d[19]));
				}else{
					this.device.setErrorMsg(null);
				}
			}else{
				boolean isRequestAGVAction = true;//true:需要请求上位机对AGV下命令。
				// Each field is two bytes, high byte first: bytes 0x01, 0x02 give 258.
				int scanCode = d[12]*256 + d[13];//报文中的扫描二维码
				/** agv当前到达的点位*/
				phase = d[16]*256 + d[17];
				int msgNo = d[26]*256 + d[27];
				// The previous phase is kept before overwriting, so repeated reports of the same
				// phase can be recognised.
				last_phase = 双工位agv阶段;//记录上一个阶段
				双工位agv阶段 = phase;
				device.setOnline(true);
				// The instruction list is looked up by message number.
				insts = analyzer.findInstructionByMesNo(Integer.toString(msgNo));
				if(phase!=2&&phase!=26&&!insts.isEmpty()){
					if(insts.get(0).getAgvDevice()==null||"0".equals(insts.get(0).getAgvDevice())){
						for(Instruction inst:insts){
							inst.setAgvDevice(device.getID());
						}
					}
				}
				// Phase 2 only assigns this AGV to the instructions and asks for no action.
				if(phase == 2 ){//AGV到起点
					isRequestAGVAction = false;
					for(Instruction inst:insts){
						inst.setAgvDevice(device.getID());
					}
				}else if(phase == 3 ){//AGV到满料点
					// Each location phase takes the code read at phase 100, falling back to the
					// backup when already reset, and gives up on values below 1.
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getStartAddr", "0");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位满料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_full);
						((Ssj)ssj).agv正在执行的指令 = curr1;
					}
					agvaddr = 0;
				}else if(phase == 101 ){//称重	
					// Stored ten times the reported value, so 123 becomes 1230.
					weight=((d[18]*256+d[19])*10)	;//扩大十倍
				}else if(phase == 100 ){//扫码
					// The scanned location code is kept both as current value and as the backup
					// used after resets.
					agvaddr = d[18]*256+d[19];//扫描二维码
					agvaddr_copy = agvaddr;//备份
				}else if(phase == 5 ){//取货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					// Pickup completion needs a positive weight from an earlier phase 101, which
					// is written to the instruction and then reset.
					if(weight <= 0){
						debug("重量参数有误weight="+weight);
						return;
					}else{
						weight1 = weight;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1== null){
						curr1 = this.getExcuteInstruction("getStartAddr", "0");
					}
					if(curr1 == null){
						debug("未找到与agv地址匹配的指令agvaddr="+agvaddr);
						return;
					}
					curr1.setWeight(weight);//指令的重量
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位满料位agv取货完成 = true;
						((Ssj)ssj).agv正在执行的指令 = curr1;
						device.setPosition(((Ssj)ssj).p_full);
						((Ssj)ssj).双工位满料位agv就绪 = false;
					}
					//上传指令状态
					if(!insts.isEmpty()&&insts.get(0).getFootprint()!=null){
						// Instruction states are reported only when the first instruction has a
						// footprint.
						this.instLsnr.notifyInstuctionsStatus(insts);
					}
					weight = 0;
					agvaddr = 0;
				}else if(phase == 7 ){//到达第二个满料点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getStartAddr", "1");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).agv正在执行的指令 = curr2;
						((Ssj)ssj).双工位满料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_full);
					}
					agvaddr = 0;
				}else if(phase == 9 ){//取货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(weight <= 0){
						debug("重量参数有误weight="+weight);
						return;
					}else{
						weight2 = weight;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getStartAddr", "1");
					}
					if(curr2 == null){
						debug("未找到与agv地址匹配的指令agvaddr="+agvaddr);
						return;
					}
					curr2.setWeight(weight);//指令的重量
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位满料位agv取货完成 = true;
						((Ssj)ssj).agv正在执行的指令 = curr2;
						device.setPosition(((Ssj)ssj).p_full);
						((Ssj)ssj).双工位满料位agv就绪 = false;
					}
					//上传指令状态
					if(!insts.isEmpty()&&insts.get(0).getFootprint()!=null){
						this.instLsnr.notifyInstuctionsStatus(insts);
					}
					weight = 0;
					agvaddr = 0;
				}else if(phase == 11 ){//到达第一个倒料点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getPutDevice","0");
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_pull);
					}
					// Phases 11 and 15 at this device ask for no action and pass the phase to it,
					// along with the instruction.
					if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						isRequestAGVAction = false;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr1;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv_phase = phase;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
					}
					agvaddr = 0;
				}else if(phase == 13 ){//第一个倒料位开始倒料或者已经倒料
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getPutDevice","0");
					}
					if(curr1 == null){
						debug("未找到与agv地址匹配的指令agvaddr="+agvaddr);
						return;
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_pull);
						((Ssj)ssj).agv正在执行的指令 = curr1;
						((Ssj)ssj).双工位倒料位agv倒料完成 = true;
						// The dump quantity is sent only on the first report of phase 13; repeated
						// reports skip it.
						if(last_phase != phase) {
							((Ssj)ssj).发送命令电报(curr1.getQty(),-1,"倒料数量");
						}
					}
					if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr1;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv倒料完成 = true;
						// This device gets a weigh-start command and then the quantity, once per
						// phase.
						if(last_phase != phase) {
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(1,-1,"储料仓开始称重");
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(curr1.getQty(),-1,"储料仓倒料数量");
						}
					}
					
					agvaddr = 0;
				}else if(phase == 15 ){//到达第二个倒料点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getPutDevice","1");
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_pull);
					}
					if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						isRequestAGVAction = false;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr2;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv_phase = phase;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
					}
					agvaddr = 0;
				}else if(phase == 17 ){//第二个倒料位开始倒料或者已经倒料
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getPutDevice","1");
					}
					if(curr2 == null){
						debug("未找到与agv地址匹配的指令agvaddr="+agvaddr);
						return;
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_pull);
						((Ssj)ssj).agv正在执行的指令 = curr2;
						((Ssj)ssj).双工位倒料位agv倒料完成 = true;
						if(last_phase != phase) {
							((Ssj)ssj).发送命令电报(curr2.getQty(),-1,"倒料数量");
						}
					}if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr2;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv倒料完成 = true;
						if(last_phase != phase) {
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(1,-1,"储料仓开始称重");
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(curr2.getQty(),-1,"储料仓倒料数量");
						}
					}
					agvaddr = 0;
				}else if(phase == 19 ){//到达空斗点
					isRequestAGVAction = false;
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getGotoDevice","0");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).agv正在执行的指令 = curr1;
						device.setPosition(((Ssj)ssj).p_empty);
						((Ssj)ssj).双工位空料位agv就绪 = true;
						((Ssj)ssj).agv_phase = phase;
					}
					agvaddr = 0;
				}else if(phase == 21 ){//空斗位放货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getGotoDevice","0");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_empty);
						if(curr1 == null){
							debug("未找到与agv地址匹配的指令agvaddr="+agvaddr);
							return;
						}
						// Phases 21 and 25 finish the station's instruction and clear it from the
						// AGV and the device.
						curr1.setStatus(Instruction.FINISHED);//点位放货完成，指令终止
						((Ssj)ssj).双工位空料位agv放货完成 = true;
						curr1 = null;
						((Ssj)ssj).agv正在执行的指令 = curr1;
					}
					agvaddr = 0;
				}else if(phase == 23 ){//到达空斗点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					isRequestAGVAction = false;
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getGotoDevice","1");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).agv正在执行的指令 = curr2;
						device.setPosition(((Ssj)ssj).p_empty);
						((Ssj)ssj).双工位空料位agv就绪 = true;
						((Ssj)ssj).agv_phase = phase;
					}
					agvaddr = 0;
				}else if(phase == 25 ){//空斗位放货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getGotoDevice","1");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_empty);
						if(curr2 == null){
							debug("未找到与agv地址匹配的指令agvaddr="+agvaddr);
							return;
						}
						curr2.setStatus(Instruction.FINISHED);//点位放货完成，指令终止
						((Ssj)ssj).双工位空料位agv放货完成 = true;
						curr2 = null;
						((Ssj)ssj).agv正在执行的指令 = curr2;
					}
					agvaddr = 0;
				}else if(phase == 26 ){//双工位任务结束
					// Phase 26 ends the round: states are reported, each instruction is deleted
					// with a reason depending on whether the previous phase was 0xFF, and all
					// dual-station state is reset with the AGV marked offline.
					if(!insts.isEmpty()&&insts.get(0).getFootprint()!=null){
						this.instLsnr.notifyInstuctionsStatus(insts);
					}
					for(int i = 0; i < insts.size(); i++){
						//下发移除消息
						((JkManager)instLsnr).delInstruction(insts.get(i),true,"双工位agv指令"+(last_phase == 0XFF?"手工删除":"自动完成后删除"));
					}
					
					insts.clear();
					curr1 = null;
					curr2 = null;
					weight = 0;
					agvaddr = 0;
					device.setOnline(false);
					device.setPosition(new Position());
				}else if(phase == 48 ){//AGV上报异常
					if(curr1 != null) {
						curr1.setStatus(Instruction.AGVERR);
					}
					if(curr2 != null) {
						curr2.setStatus(Instruction.AGVERR);
					}
					// Phase 48 marks both instructions AGVERR and replaces the phase sent to the
					// manager with 143; an AGV stopped at a pickup point also clears that device's
					// ready flag.
					双工位agv阶段 = 143;
					if(last_phase == 3 || last_phase == 7){//在取货点时满料位agv就绪为true，此处复位
						DeviceFacade ssj = null;
						ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr_copy));
						if(ssj instanceof Ssj){									
							((Ssj)ssj).双工位满料位agv就绪 = false;
						}
					}
				}
				// The action request carries the possibly replaced phase and the scan code.
				if(isRequestAGVAction == true){
					((JkManager)instLsnr).下发AGV动作指令(双工位agv阶段, scanCode);
				}
			}
		}
	}

	/**
	 * 通过反射调用指令的指定方法，查找与本车地址匹配的指令；
	 * 多条指令时还需与isDownAgv一致。
	 */
	Instruction getExcuteInstruction(String methodName,String isDownAgv) {
		// Finds the instruction whose getter (named by methodName, called through reflection)
		// returns this AGV's location code as text. With several instructions isDownAgv must also
		// match, "0" for the first station and "1" for the second. Reflection failures are printed
		// and give null.
		Instruction result = null;
		Class cls = Instruction.class;
		Method method;
		try {
			method = cls.getMethod(methodName, null);
			// A single instruction matches on the location code alone.
			if (insts.size() == 1) {
				if (Integer.toString(this.agvaddr).equals(
						method.invoke(this.insts.get(0), null)))
					result = insts.get(0);
			} else if (insts.size() > 1) {
				for (int i=0;i<insts.size();i++) {
					if (Integer.toString(this.agvaddr).equals(
							method.invoke(this.insts.get(i), null))&& isDownAgv.equals(insts.get(i).getIsDownAgv())) {
						return insts.get(i);
					}
				}
			}

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		

		return result;

	}

	/**
	 * 将报文中的主要字段打印到日志中
	 */
	public void logwrite(int[] Bytes) {
		// Formats index, phase, parameter, car ID and key from the report in decimal and in hex;
		// only the hex line is written, to debug and to lw at level 3.
		String s1;

		String hex_title = "十六进制接收：";
		String dec_title = "十进制接收：";
		String s = dec_title;

		s = dec_title + "index:"
				+ (int) (Bytes[12] * 256 + Bytes[13]);
		s1 = hex_title + "index:" + hexToString(Bytes[12])
				+ hexToString(Bytes[13]);
		s +="/phase:" + (int) (Bytes[16] * 256 + Bytes[17]);
		s1 +="/phase:" + hexToString(Bytes[16])
				+ hexToString(Bytes[17]);
		s += "/可变参数:" + ((int) (Bytes[18] * 256 + Bytes[19]));
		s1 += "/可变参数:" + hexToString(Bytes[18])
				+ hexToString(Bytes[19]);
		s += "/车id:" + Bytes[20];
		s1 += "/车id:" + hexToString(Bytes[20]);
		
		s += "/车辆状态码:"+ (int) (Bytes[18] * 256 + Bytes[19]);
		s1 += "/车辆状态码:"+ hexToString(Bytes[18])
				+ hexToString(Bytes[19]);
		s += "/ikey:"
				+ ((int) (Bytes[26] * 256 + Bytes[27]));
		s1 += "/ikey:"
				+ hexToString(Bytes[26]) + hexToString(Bytes[27]);
		this.debug(s1);
		lw.log("进入到设备对象中，设备id--" + toString().concat("  ").concat(s1),
				3);
	}

	/**
	 * Values below 16 get a leading zero, so 10 gives "0A"; the result is upper case.
	 */
	String hexToString(int b) {
		String str = "";
		if (b < 16) {
			str = "0" + Integer.toHexString(b);
		} else {
			str = Integer.toHexString(b);
		}
		return str.toUpperCase();
	}

	
	/**
	 * 将byte字符转换成十六进制的形式。
	 * 
	 * */
	public static String Bytes2HexStringring(byte[] b) {
		// Masking with 0xFF keeps negative bytes positive, so -1 gives "FF"; each byte becomes two
		// upper-case hex digits.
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
	 * 将报文以大写的十六进制字符方式输出。
	 * 
	 * */
	public static String Bytes2HexString(byte[] b) {
		// Same conversion: bytes 0x0A and 0xFF give "0AFF".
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
	 * 将16位的十进制数转换成16进制中的高8位
	 */

	public static int IntToHexHigh(int n) {
		// Keeps bits 8–15 shifted down: 0x1234 gives 0x12 (18).
		return (n & 0XFF00) >> 8;
	}

	/**
	 * 将16位的十进制数转换成16进制中的低8位
	 */
	public static int IntToHexLow(int n) {
		// Keeps bits 0–7: 0x1234 gives 0x34 (52).
		return n & 0X00FF;

	}
}
