/*
 * Abstract base for one device controlled through a PLC group. It owns the device's pending
 * instruction queue and its current instruction, receives OPC value changes, encodes and decodes
 * job numbers in PLC byte arrays, tracks the scanned pallet and reports to MES over HTTP.
 * Instructions enter through 接收任务 or 接收任务1 and are reordered by insertBeforeAll or
 * fetchInstruction. They leave through getCurrentInst and fetchNext, which drop entries that are
 * canceled or bound to another device. The queue and current instruction are shared state guarded
 * by the instance lock, and the queue is created lazily, so code must handle both null and empty.
 * 保存状态到文件 and 从文件中恢复状态 must write and read the same sequence of objects.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.mcs.server.InstructionListener;
import com.ralvolor.mcs.server.MotorRuntimeRecorder;
import com.ralvolor.mcs.server.TCPOutputStream;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.CallbackListener;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Device;
import com.solrinix.stock.DeviceStatusObserver;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 设备的外观类
 */
public abstract class DeviceFacade<T extends Device> implements CallbackListener {
	/**
	 * Copied into debug when each facade is constructed, so changing it later affects only facades
	 * created afterwards.
	 */
	public static int defaultDebug = 0;
	
	/**
	 * 调试级别，默认取defaultDebug
	 */
	protected int debug = defaultDebug;
	
	/**
	 * 此组PLC所控的设备
	 */
	protected T device;
	
	/**
	 * 指令队列
	 */
	@SuppressWarnings("rawtypes")
	protected Queue<Instruction> instQueue;
	
	/**
	 * 执行中的指令
	 */
	protected Instruction currInst;
	
	/**
	 * Dereferenced without a null check in insertBeforeAll, getInstructionInfo, 通知扫到条码 and
	 * 保存状态到文件, so it must be set before those paths run.
	 */
	protected InstAnalyzer analyzer;
	
	/**
	 * 设备向系统发通知专用
	 */
	protected InstructionListener instLsnr;

	/**
	 * 设备状态监听器，从而可以将状态告诉客户端
	 */
	protected DeviceStatusObserver dso;
	
	MotorRuntimeRecorder runtimeLogger;
	
	/**
	 * 记录PLC的作业状态
	 */
	volatile short jobType;
	
	/**
	 * 作业号
	 */
	protected int jobNo = -1;
	
	/**
	 * Previous job number. It is shown next to jobNo in the status table only when the two differ
	 * and this one is non-negative; -1 means none.
	 */
	protected int lastJobNo = -1;
	
	/**
	 * 本组设备对应的OPC组
	 */
	protected ItemGroup itemGroup;
	
	/**
	 * 关联的设备们
	 */
	protected DeviceFacade[] linkedDevices;
	
	/**
	 * 最后一个执行完毕的指令
	 */
	protected volatile Instruction lastFinishedInstruction;
	
	/**
	 * Persisted and restored alongside lastFinishedInstruction, in the same stream order.
	 */
	protected volatile Instruction lastPassedInstruction;
	
	/**
	 * 托盘条形码
	 */
	protected String screenID;
	
	boolean traceJob = true;
	
	/**
	 * 上一个托盘号
	 */
	String lastPalletNo;
	
	/**
	 * 当前托盘号
	 */
	volatile String palletNo;

	/**
	 * When null, any barcode passes the format check in 通知扫到条码; otherwise the whole barcode must
	 * match.
	 */
	Pattern 有效托盘号规则;
	
	/**
	 * 输出日志
	 */
	LogWriter logger;
	
	/**
	 * 是否安装有托盘扫码器
	 */
	@SuppressWarnings("unused")
	boolean 安装有托盘扫码器 = false;
	
	/** 材料的类型（一般由当前运行的指令带入） */
	protected volatile String materialType;
	
	/** 通讯断开告警 */
	public static final String warn_通讯断开 = "通讯断开";
	
	volatile String 未自动执行原因;
	volatile String 未自动生成任务原因;
	
	/** 自动补盘闲置检查设备 */
	public DeviceFacade[] 自动补盘闲置检查设备;
	
	/**
	 * 最近向MES请求任务时间
	 */
	protected volatile long 最近向MES请求任务时间;
	
	/**
	 * 最近向MES请求失败时间
	 */
	protected volatile long 最近向MES请求失败时间;
	
	/**
	 * Shared by all facades; SimpleDateFormat is not thread-safe, which is why formatTime formats
	 * while holding a lock on this instance.
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat("M-d H:mm:ss");
	
	/**
	 * 构建设备外观
	 * @param device 所控的设备
	 */
	protected DeviceFacade(T device) {
		// The device must be non-null, because toString, getID and every queue filter call
		// device.getID().
		this.device = device;
	}
	
	/**
	 * 检测是否可以承接出库托盘 <br>
	 * 默认实现是调用检测设备是否闲置方法<br>
	 * @param 是否搜索邻近设备 是否需要考虑本设备邻近的设备
	 * @param 指令 用以检测本设备的条件
	 * @return 检测是否闲置
	 */
	public boolean 检测是否可以承接出库托盘(boolean 是否搜索邻近设备, Instruction 指令) {
		// By default, being able to take an outbound pallet is the same as being idle; the
		// neighbour flag has no effect here.
		return 检测是否闲置(指令);
	}
	
	/**
	 * 将任务调序到指令队列最前列<br>
	 * 注意不要影响自身的优先级而导致影响其它调序<br>
	 */
	@SuppressWarnings("unchecked")
	public synchronized void insertBeforeAll(Instruction 指令) 
	{
		// getCurrentInst may already replace a canceled or foreign current instruction with the
		// next valid queued one before the reorder begins.
		Instruction 当前指令 = getCurrentInst();
		// With nothing current, the requested instruction becomes current directly, but only if
		// the analyzer still maps its producer and job number to this very object and it is not
		// canceled. Because 当前指令 is then that same instruction, the same-number check further down
		// ends the call with IllegalStateException after this assignment.
		if(当前指令 == null) {
			//确保这个指令在本设备上
			if( 指令 != analyzer.findBy(指令.getProducer(), 指令.getJobNo())
				|| isCanceled(指令)
				) {
				throw new RuntimeException("不能让 " + this + " 执行不在本设备上的指令");
			}
			当前指令 = 指令;
			currInst = 指令;
		} 
		
		Instruction 现在执行的指令 = null;
		Instruction 优先指令 = null;
		if(instQueue == null) {
			instQueue = new Queue<Instruction>();
		}
		// Drains entries from the queue head into a list until one with the requested number
		// appears. Canceled entries are dropped for good, and entries after the match stay in the
		// queue.
		List<Instruction> toOrderInsts = new ArrayList<Instruction>(instQueue.size());
		while ( (现在执行的指令=instQueue.get()) != null ) {
			if(isCanceled(现在执行的指令))
				continue;
			
			//先清空队列到一个临时List中
			toOrderInsts.add(现在执行的指令);
			
			//记录要优先执行的指令
			if(现在执行的指令.getNo() == 指令.getNo() ) {
				优先指令 = 现在执行的指令;
				break;
			}
		}
		
		//倒着将有效指令插回队列
		for(int 剩下指令索引 = toOrderInsts.size() - 1; 剩下指令索引 >= 0; 剩下指令索引--) {
			Instruction 剩下指令 = toOrderInsts.get(剩下指令索引);
			if(剩下指令 != 优先指令 || 优先指令.priority < -1) {
				instQueue.insertBeforeFirst(剩下指令);
			}
		}
		
		// The instruction is not in the queue. It may still be moved if the analyzer knows this
		// exact object and it is not canceled.
		if(优先指令 == null) {
			//队列中没有该指令
			if( 指令 != analyzer.findBy(指令.getProducer(), 指令.getJobNo())
					|| isCanceled(指令)
					) {
				throw new IllegalStateException("队列中未发现该任务");
			}
			优先指令 = 指令;
		}
			
		// Priority -1 marks a manually promoted instruction; values below -1 are internally fixed
		// orders and must not change.
		if(优先指令.priority > -1)
			优先指令.priority = -1;
		else if (优先指令.priority < -1) {
			//避免将本来靠后的任务调到前面去
			throw new RuntimeException("内部设定的优先顺序不能改变");
		}
		
		if(当前指令.getNo() == 指令.getNo()) {
			//本来就是最前面的任务，不用操作
			throw new IllegalStateException("已经是最前面的任务了");
		}
			
		// The current instruction is swapped out only if the device reports idle and has not
		// reported the current job's number, meaning the PLC has not started it. Otherwise the
		// target waits at the queue head and runs next.
		if(检测是否闲置(指令)
			&& jobNo != 当前指令.getJobNo()
			){
			//当前指令还没执行
			instQueue.insertBeforeFirst(当前指令);
			currInst = 优先指令;
		}else {
			//当前指令已经执行
			instQueue.insertBeforeFirst(优先指令);
			if(debug > 0)
				debug("因当前设备未待机或当前指令"
							+ "已经执行，稍后优先执行指令 "
							+ 优先指令.getNo());
		}
		if(debug > 5)
			debug("调整执行顺序后，队列中指令，" 
						+ toString(instQueue) 
						+ ", 当前指令 "+ currInst.getNo());
	}
	
	/**
	 * 接收指令
	 * @param 指令
	 */
	@SuppressWarnings("unchecked")
	public synchronized void 接收任务(Instruction 指令) {
		// Canceled or duplicate instructions are dropped silently. recordLocation then binds the
		// instruction to this device so that the queue filters accept it.
		if(ignoreInvalid(指令))
			return;
		
		if(debug > 2) debug("收到指令"+指令);
		recordLocation(指令);
		// getCurrentInst may itself promote a queued instruction. The new one becomes current only
		// when nothing valid remains; otherwise it is appended to the tail.
		if(getCurrentInst()== null) {
			currInst = 指令;
		}else {
			if(instQueue == null) {
				instQueue = new Queue<Instruction>();
			}
			
			instQueue.put(指令);
			if(debug > 3) debug("\t新指令入列，当前指令"+ currInst
									+ "，队列中指令数："
									+ instQueue.size());
		}
	}

	/**
	 * 接收指令，新指令的托盘与当前托盘匹配时优先执行
	 * @param 指令
	 */
	@SuppressWarnings("unchecked")
	public synchronized void 接收任务1(Instruction 指令) {
		if(ignoreInvalid(指令))
			return;

		if(debug > 2) debug("收到指令"+指令);
		recordLocation(指令);
		
		Instruction 现在执行的指令 = getCurrentInst();
		if(现在执行的指令 == null) {
			currInst = 指令;
		}else {
			if(instQueue == null) {
				instQueue = new Queue<Instruction>();
			}

			// The new instruction preempts only when a pallet scanner is flagged as installed
			// (false by default) and the scanned pallet equals the new instruction's carrier. In
			// that case the current instruction moves to the queue head and runs right after.
			if(安装有托盘扫码器
				&& palletNo != null
				&& palletNo.equals(指令.getCarrier())) {
				//任务中的托盘与当前托盘匹配，则优先执行该任务
				if(debug > 0) debug("接收的新指令 " + 指令 
									+ " 匹配当前托盘号，将当前指令 " + 现在执行的指令
									+ " 插到指令队列最前面");
				instQueue.insertBeforeFirst(现在执行的指令);
				this.currInst = 指令;
				
			}else {
				instQueue.put(指令);
				if(debug > 3) debug("\t新指令入列，当前指令"+ currInst
						+ "，队列中指令数："
						+ instQueue.size());
			}
		}
	}

	/**
	 * 检查指令是否已取消或重复
	 * @param 指令
	 * @return 应忽略返回true
	 */
	protected boolean ignoreInvalid(Instruction 指令) {
		// A duplicate is the very object that is current, or one the queue reports as already
		// present.
		if(isCanceled(指令))
			return true;
		
		//重复指令
		if((指令 == currInst
			|| instQueue != null && instQueue.exists(指令)
			)
			){
			if(debug > 1) debug("收到重复指令，系统已将其丢弃");
			return true;
		}
		
		return false;
	}
	
	/**
	 * 将指令与其执行设备绑定
	 * @param inst
	 */
	protected void recordLocation(Instruction inst) {
		// fetchNext, getCurrentInst and fetchInstruction accept only instructions whose carrier
		// location equals this device's ID, so this binding must happen before queueing.
		inst.setCarrierLoc(getID());
	}
	
	/**
	 * 根据PLC返回的状态值取出故障描述
	 * @param PLC描述 故障描述数组
	 * @param err 错误码
	 * @return 错误详述文字
	 */
	public static String getError(final String[] PLC描述, int err) {
		// Clamps the code into the array's range: negative codes map to entry 0 and codes past the
		// end map to the last entry, e.g. err 9 with 4 entries gives entry 3. The array must not
		// be empty.
		return PLC描述[Math.min(Math.max(err, 0), PLC描述.length - 1)];
	}
	
	public T getDevice() {
		return device;
	}
	
	/**
	 * 指令是否已取消
	 * @param instruction
	 * @return 指令为空或状态为空时返回true
	 */
	protected boolean isCanceled(Instruction instruction) {
		// A null status is the cancellation marker used throughout this class.
		return instruction == null 
				|| instruction.getStatus() == null
				;
	}
	
	/**
	 * 是否和管理系统链接
	 */
	public boolean isOnline() {
		return false;
	}
		
	/**
	 * 检查设备是否允许接受新指令，即是否闲置
	 * @param 指令 用以检测本设备的条件
	 * @return 是否闲置
	 */
	public boolean 检测是否闲置(Instruction 指令) {
		// The base default always reports busy. Without an override, the swap in insertBeforeAll,
		// checkOffloadable, 检测是否可以承接出库托盘 and linkedDevicesOnIdle with linked devices all come out
		// negative.
		return false;
	}
	
	/**
	 * 设备是否正在执行任务
	 * @return 设备是否正在执行任务
	 */
	public boolean isRunning(){
		return false;
	}
	
	/**
	 * 检测设备是否空闲态
	 * @return 是否空闲态
	 */
	public boolean isEmpty() {
		return false;
	}
	
	/**
	 * 清除当前工作状态 清理未完成的指令队列
	 */
	public synchronized void reset(Object obj) {
		// Holding the lock keeps receive and fetch calls out mid-reset. The queue is set to null
		// rather than emptied, so the next receive recreates it lazily.
		if(currInst != null){
			debug("系统复位时，强行删除当前指令"+ currInst);
			currInst = null;
		}
			
		if(instQueue != null){
			debug("系统复位时，强行清除指令队列，入列的指令个数为："
					+ instQueue.size());
			instQueue = null;
		}
	}
	
	/**
	 * 停止作业
	 */
	public void stop() {
		throw new UnsupportedOperationException("暂未实现");
	}
	
	/**
	 * 清除设备告警
	 */
	public void clearWarning() {
		throw new UnsupportedOperationException("暂未实现");
	}
	
	/**
	 * 暂停或启动指令执行
	 */
	protected Byte pause(Byte needPausedBit){
		throw new UnsupportedOperationException("暂未实现");
	}
	
	/**
	 * 获取下一个指令
	 * @param 当前指令 需确定是哪个指令时，提供
	 */
	@SuppressWarnings("unchecked")
	protected synchronized Instruction fetchNext(Instruction 当前指令) {
		// Advances only if the caller's instruction is still current; otherwise the existing
		// current instruction is returned untouched. Canceled entries and entries bound to another
		// device are discarded during the search, and the result may be null.
		if(当前指令 == this.currInst) {
			Instruction 下一个指令 = null;
			if(instQueue != null) {
				//跳过已取消或不在本设备上的指令
				while( (下一个指令 = instQueue.get()) != null ){
					if(下一个指令.getStatus() != null
						&&device.getID().equals(下一个指令.getCarrierLoc()))
						break;
				}
			}
			//可能为空
			currInst = 下一个指令;
		}
		return currInst;
	}

	/**
	 * 输出错误及堆栈
	 * @param ex
	 */
	public void error(Throwable ex, String msg) {
		// With a logger present, the message also goes to System.err, but only when System.out has
		// been redirected away from its initial stream. The stack trace is printed only for
		// exceptions that have no message.
		msg = toString().concat(" ").concat(msg);
		if(logger != null){
			logger.log(ex, msg, 1);
			if(TCPOutputStream.initialSystemOut != null
					&& TCPOutputStream.initialSystemOut != System.out) {
				System.err.println(msg);
				String eMsg = ex.getMessage();
				if(eMsg == null)
					ex.printStackTrace();
			}
		}else {
			System.err.println(msg);
			String eMsg = ex.getMessage();
			if(eMsg == null)
				ex.printStackTrace();
		}
	}
	
	/**
	 * 输出调试信息
	 * @param msg
	 */
	public void debug(String msg) {
		// Logs at level 2, where errors use 1. It echoes to the console only when System.out has
		// been replaced, or when there is no logger.
		msg = toString().concat(" ").concat(msg);
		if(logger != null){
			logger.log(msg, 2);
			if(TCPOutputStream.initialSystemOut != null
						&& TCPOutputStream.initialSystemOut != System.out)
				System.out.println(msg);
		}else {
			System.out.println(msg);
		}
	}
	
	public String toString() {
		// Uses the device ID, so every log line written by debug and error is prefixed with it.
		return String.valueOf(device.getID());
	}
	
	public String getID() {
		return device.getID();
	}
	
	/*-----------------------以下为调试有关的方法-----------------------*/
	
	public void setDebug(int debug){
		this.debug = debug;
	}
	
	public int getDebug(){
		return debug;
	}
	
	/**-------------------以下为OPC有关的方法----------------------*/
	public ItemGroup getItemGroup() {
		return itemGroup;
	}
	
	public void setItemGroup(ItemGroup itemGroup) {
		// Unregisters from the previous group first, so this facade never receives callbacks from
		// two groups; passing null simply detaches it.
		if(this.itemGroup != null)
			this.itemGroup.removeCallbackListener(this);
		
		this.itemGroup = itemGroup;
		if(itemGroup != null)
			itemGroup.addCallbackListener(this);
	}
	
	/**
	 * OPC数据变化时，逐项交给adviseData处理
	 * @param evt
	 */
    public void dataChanged(CallbackEvent evt) {
    	// The cached item and old-value arrays are indexed in parallel, and only the first
    	// getCntItems entries belong to this event. Each item is handled on its own, so an
    	// exception from one item is logged and the remaining items are still processed.
    	ItemGroup itemGrp = (ItemGroup)evt.getSource();
    	Item[] fiveItems = itemGrp.getCachedActiveItems();
    	Variant[] oldValues = itemGrp.getCachedOldValues();
    	
    	for(int i = 0, len = evt.getCntItems(); i < len; i++) {
    		Item changedItem = fiveItems[i];
    		if(changedItem == null)
    			continue;
    		
    		try {
	    		String alias = changedItem.getAlias();
	    		Variant oldVar = oldValues[i];
				Variant newVar = changedItem.getValue();
	    		adviseData(alias, oldVar, newVar);
    		}catch(Exception ex) {
    			error(ex, ".dataChanged "+ changedItem.getAlias());
    		}
    	}
    }
	
    /**
     * Subclass hook that receives each changed item by alias; the default ignores it.
     */
    protected void adviseData(String alias, Variant oldVar, Variant newVar){}
    
    /**
     * Drops the group alias, so a subclass that overrides only the three-argument form still
     * receives these calls.
     */
    protected void adviseData(String itemGroupAlias, 
									String alias, 
									Variant oldVar, 
									Variant newVar){adviseData(alias, oldVar, newVar);}
    
	/**
	 * 向设备写数据时使用<br>
	 * 组织通信字，即命令串
	 * @param commandArr 通信字byte数组
	 * @param offset 偏移量
	 * @param datum 值
	 */
	protected void write(byte[] commandArr, int offset, int datum) {
		// Keeps only the low 8 bits, e.g. 300 is stored as 44.
		commandArr[offset] = (byte) datum;
	}
	
	protected void write(byte[] target, byte[] datum) {
		// Copies datum into the start of target, which must be at least as long as datum.
		for(int idx = 0; idx < datum.length; idx++){
			target[idx] = datum[idx];
		}
	}
	
	/**
	 * 取出通讯字中的作业号
	 * @param commandBytes 由OPC读上来的PLC字节数组
	 * @param offset 作业号起始偏移量
	 */
	public static int getJobNo(byte[] commandBytes, int offset) {
		// Reads four ASCII bytes through readNoString and parses the result as decimal, e.g.
		// '0','0','4','2' gives 42.
		int jobNo = Integer.parseInt(readNoString(commandBytes, offset, 4), 10);
		
		return jobNo;
	}
	
	/**
	 * 从传来的数组的指定索引开始，写入指令号。<br>
	 * PS.指令号为String类型<br>
	 * @param commandBytes 通讯数据包(自己提供足够大的数据包)
	 * @param no 指令号
	 */
	protected int writeJobNo(byte[] commandBytes, int offset, int no) {
		// Always occupies four bytes and returns 4 so the caller can advance its offset. Numbers
		// with more than four digits keep only their last four digits.
		final int len = 4;
		writeNoString(commandBytes, offset, Integer.toString(no, 10), len);
		
		return len;
	}
	
	/**
	 * 将号码字符串右对齐写入指定区域
	 * @param commandBytes PLC字节数组
	 */
	protected static void writeNoString(byte[] commandBytes, int offset, String noStr, int len) {
		//从后面开始写为最右
		for(int from = offset+len-1, to = noStr.length()-1;
			from >= offset && to >= 0;
			from--) {
			// Right-aligns by copying from the last character backwards. Bytes to the left of a
			// short number are not touched, so the caller must pre-fill them. Example: offset 0,
			// len 4 and "12" set bytes 2 and 3 to '1' and '2'.
			char ch = noStr.charAt(to--);
			commandBytes[from] = (byte) ch;
		}
	}

	/**
	 * 读取通信字中的值
	 * @param comm PLC返回的通信字
	 * @param offset
	 * @return
	 */
	protected short read(byte[] comm, int offset) {
		// Masks to an unsigned value, so byte -1 reads as 255.
		return (short) (comm[offset] & 0xFF);
	}
	
	/**
	 * 从4个byte中读取int值
	 * 作用是避免java处理负byte向int扩展时为FF
	 * @param comm
	 * @param offset
	 * @return
	 */
	protected int readInt(byte[] comm, int offset) {
		// Big-endian. Masking each shifted byte stops sign extension, e.g. bytes
		// 0x00,0x00,0x01,0xFF give 511.
		return ((comm[offset] << 24) & 0xFF000000)
			| ((comm[offset + 1] << 16) & 0x00FF0000 )
			| ((comm[offset + 2] << 8) & 0x0000FF00)
			| (comm[offset + 3] & 0x000000ff);
	}
	
	/**
	 * 读取通信字中的一个字节作为字符
	 * @param comm
	 * @param offset
	 * @return
	 */
	protected static char readChar(byte[] comm, int offset) {
		// A plain cast without masking, so bytes above 0x7F become chars near 0xFFFF.
		return (char) (comm[offset]);
	}
	
	/**
	 * 读取PLC返回的号码字符串，去掉前导零
	 * @param commandBytes PLC返回的字节数组
	 * @param offset 起始位
	 * @param len 位长度
	 * @return 读到数据
	 */
	protected static String readNoString(byte[] commandBytes, int offset, int len) {
		// Skips '0's and any non-digit bytes until the first digit from 1 to 9. After that, every
		// non-digit byte is written as '0'. Examples: "0012" gives "12", "1A05" gives "1005", and
		// input with no nonzero digit gives "0".
		StringBuffer 读回的值 = null;
		boolean 前方全部为零 = true;
		for(int idx = 0; idx < len; idx++) {
			char val = (char) commandBytes[offset + idx];
			// '0' falls outside this range. While leading it is skipped; afterwards it takes the
			// replacement branch, which writes '0' unchanged.
			if(val > '0' && val <= '9') {
				if(前方全部为零) {
					前方全部为零 = false;
				}
			}else {
				if(前方全部为零)
					continue;
				
				//其它符号，例如字母，会替换为零
				val = '0';
			}
			if(读回的值 == null) {
				//构造长度为余下部分的length
				读回的值 = new StringBuffer(len - idx);
			}
			读回的值.append(val);
		}
		
		if(前方全部为零)
			return "0";
		
		return 读回的值.toString();
	}
	
	/**
	 * 设备状态有变化时通过该方法通知Facade，供其进行操作
	 * @param signal 信号含义
	 */
	public void 设备上报信号发生变化(byte[] commandBytes, int offset, int len, String signal) {
	}
	
	/** 
	 * 当前正执行的指令
	 * @return
	 */
	public synchronized Instruction getCurrentInst() {
		// If the current instruction is canceled or bound to another device, the next valid queued
		// one replaces it, and invalid entries met on the way are discarded. With nothing valid
		// left, current becomes null. The diagnostics above debug level 5 report when more than
		// one entry was consumed.
		Instruction inst = currInst;
		if(isCanceled(inst)
			|| !device.getID().equals(inst.getCarrierLoc())
			) {
			if(inst != null && debug > 5) {
				debug("获取当前指令时，currInst("
									+ inst + ")正执行设备是 " 
									+ inst.getCarrierLoc()
									+ ", 状态是 "
									+ inst.getStatus()
					);
				Thread.dumpStack();
			}
			
			if(instQueue != null) {
				int size = instQueue.size();
				if(size > 0) {
					while( (inst = instQueue.get()) != null ){
						if(inst.getStatus() != null
							&& device.getID().equals(inst.getCarrierLoc())
							)
						{
							break;
						}
					}
					if(size - 1 != instQueue.size() && debug > 5) {
						debug("出现错误：提取队列中下一个任务时，"
							+ "队列中任务个数递减不止1个，"
							+ "为 " + (size-instQueue.size())
						);
						Thread.dumpStack();
					}
					if(debug > 5) debug("警告：获取当前指令方法返回了队列中指令 "+ inst);
					
					//可以是空指令
					currInst = inst;
				}else{
					inst = null;
					currInst = null;
				}
			}else {
				inst = null;
				currInst = null;
			}
		}
			
		return inst;
	}

	/**
	 * 利用Byte转换成ASCII字符，当值不是可显字符时使用16进制输出
	 * @param commBytes
	 * @param len
	 * @return 返回信字符串
	 */
	public String toString(byte[] commBytes, int offset, int len) {
		// Stops before index len, so len is an end index rather than a count. Bytes at or below
		// space, which as signed values include everything from 0x80 up, print as hex; other bytes
		// print as characters. Each byte is preceded by a space.
		StringBuffer hexString = new StringBuffer();
		if (commBytes == null) 
			return null;
		
		for (int i = offset; i < len; i++) {
			hexString.append(' ');
			if (commBytes[i] <= ' '){
				hexString.append(Integer.toHexString(commBytes[i] & 0xFF));
			}else{
				hexString.append((char)commBytes[i]);
			}
		}
		
		return hexString.toString();
	}
	
	/**
	 * 获取指令描述
	 * @param instruction 指令
	 * @return 指令描述
	 */
	protected String getInstructionInfo(Instruction instruction){
		return getInstructionInfo(instruction, false);
	}
	
	/**
	 * 获取指令描述
	 * @param instruction 指令
	 * @param finished 是否追加“完成”
	 * @return
	 */
	protected String getInstructionInfo(Instruction instruction, boolean finished){
		// A non-empty remark replaces the whole generated text, including the 完成 suffix. Otherwise
		// an outbound whole-pallet instruction from a cell whose getKwbh is A01, with carrier P7
		// and job 12, yields "A01出库  托盘号P7,任务号 12".
		StringBuffer noteSb = new StringBuffer();
		String remark = instruction.getRemark();
		if(remark != null && remark.length() > 0){
			noteSb.append(remark);
		}else{
			
			// The analyzer decides the kind. Anything that is neither outward nor a transfer is
			// described as inbound or return, and a missing destination just omits the location.
			if(analyzer.isOutward(instruction)){
				//出库指令
				noteSb.append(instruction.getFrom().getKwbh());
				if("整盘出库".equals(instruction.getType())){
					noteSb.append("出库");
				}
				else
					noteSb.append("拣选");
			}
			else if(analyzer.isTransfer(instruction))
			{
				//转库指令
				noteSb.append(instruction.getFrom().getKwbh()).append("转");
				noteSb.append(instruction.getTo().getKwbh());
			}
			else{
				//入库回库指令
				StockCell to = instruction.getTo();
				if(to != null)
					noteSb.append(instruction.getTo().getKwbh());
				if("入库".equals(instruction.getType()))
					noteSb.append("入库");
				else
					noteSb.append("回库");
			}
			
			if(finished)
				noteSb.append("完成");
			
			String carrier = instruction.getCarrier();
			if(carrier != null && carrier.length() > 0){
				noteSb.append("  托盘号");
				noteSb.append(instruction.getCarrier());
			}
			
			noteSb.append(",任务号 ").append(instruction.getJobNo());

		}
		return noteSb.toString();
	}
	
	/**
	 * 将指令转为拣选回库指令，以便托盘返回
	 * @param instruction 原指令
	 */
	protected void convertToSendBackType(Instruction instruction){
		// Canceled instructions are left as they are. The job number is shifted by 5001, e.g. 120
		// becomes 5121. refillStoreInfo runs while from and to still hold their original values,
		// before the destination is set back to the source.
		if(isCanceled(instruction))
			return;
		instruction.setType("拣选回库");
		instruction.setStatus(Instruction.READY);
		instruction.setJobNo(instruction.getJobNo()+ 5001);
		
		instLsnr.refillStoreInfo(instruction);
		//目的地设为原来的来源
		instruction.setTo(instruction.getFrom());
		instruction.setFrom(null);
	}
	
	/**
	 * 切换与管理系统的联机状态，未实现
	 */
	public void switchOnline(boolean onLine) {
		throw new UnsupportedOperationException("暂未实现");
	}
	
	/**
	 * 再次执行指令，默认不支持
	 * @param instruction
	 */
	public synchronized void 再次执行任务(Instruction instruction) {
		throw new UnsupportedOperationException(this + " 不支持重新执行指令");
	}
	
	/**
	 * 状态信息<br>
	 * @returns 以表格方式呈现的最新状态
	 */
	public String 获取详细状态信息() {
		// Builds HTML rows without closing tags. jobType values from 0x30 up are shown: 0x30 and
		// 0x32 mean standby, and any other such value means running. The getCurrentInst call below
		// can advance the current instruction as a side effect.
		StringBuffer stateText = new StringBuffer("<table border=1>");
		

		stateText.append("<caption>").append(getID());
		//列名
		stateText.append("<tr bgcolor=gray><th>监视项<th>当前值");
		
		//当前作业状态
		if(jobType >= 0x30){
			stateText.append("<tr><td>当前作业状态<td>")
					.append(jobType != 0x30
							&& jobType != 0x32
							? "正执行任务" : "待机");
		}
		
		//任务号
		if(jobNo >= 0){
			stateText.append("<tr><td>上报的任务号<td>").append(jobNo);
			if(jobNo != lastJobNo && lastJobNo >= 0){
				stateText.append("(上次为").append(lastJobNo).append(")");
			}
		}
			
		//当前作业指令
		String stnName = null;
		Instruction inst = getCurrentInst();
		if(inst != null){
			stateText.append("<tr><td>当前作业指令<td>");
			stateText.append(inst.getJobNo());
			
			//队列中指令
			Queue<Instruction> instQueue = this.instQueue; 
			if(instQueue != null){
				if(instQueue.size() > 0){
					stateText.append("<tr><td>队列中指令<td>");
					// Lists at most six job numbers. A seventh valid entry triggers the "...共 N"
					// tail, where N is the full queue size, canceled entries included.
					int showedNoteCount = 0; //显示指令个数
					Enumeration<Instruction> instEnum = 
											instQueue.elements();
					while(instEnum.hasMoreElements()){
						Instruction listedInstr = instEnum.nextElement();
						if(!isCanceled(listedInstr)){
							if(showedNoteCount > 0){
								stateText.append(',');
							}
							if(showedNoteCount > 5){
								stateText.append("...共 ").append(instQueue.size());
								break;
							}
							
							stateText.append(listedInstr.getJobNo());
							showedNoteCount++;
						}
					}
				}
			}
			// stnName is still null here, so the pallet row shows the current instruction's
			// carrier.
			if(stnName == null)
				stnName = inst.getCarrier();
		}
		
		//当前托盘码
		if(stnName != null && stnName.length() > 0){
			stateText.append("<tr><td>托盘号<td>").append(stnName);
		}
		
		return stateText.toString();
	}
	
	public void setLinkedDevices(DeviceFacade[] linkedDevices) {
		this.linkedDevices = linkedDevices;
	}
	
	/**
	 * 链接的设备们是否都闲置
	 * @return
	 */
	protected boolean linkedDevicesOnIdle() {
		// A null or empty array counts as idle. Each linked device is asked with a null
		// instruction, and the first busy one ends the check.
		if(linkedDevices != null) {
			for(int idx = 0; idx < linkedDevices.length; idx++) {
				if(!linkedDevices[idx].检测是否闲置(null))
					return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * 指令队列中指令号
	 */
	@SuppressWarnings("rawtypes")
	static String toString(Queue queue) {
		// Joins instruction numbers from getNo, not job numbers, with commas for debug output.
		StringBuffer sb = new StringBuffer();
		Enumeration enumera = queue.elements();
		while(enumera.hasMoreElements()) {
			if(sb.length() > 0)
				sb.append(',');
			sb.append(((Instruction)enumera.nextElement()).getNo());
		}
		
		return sb.toString();
	}
	
	/**
	 * 将整数数组以逗号分隔追加到sb
	 * @param slotAddrs 地址数组
	 */
	public static StringBuffer appendArray(StringBuffer sb, int[] slotAddrs) {
        // Example: [3,5] appends "3,5"; an empty array leaves sb unchanged.
        boolean firstAppended = true;
        for(int addr : slotAddrs){
        	if(firstAppended){
        		sb.append(addr);
        		firstAppended = false;
        	}else{
        		sb.append(',').append(addr);
        	}
        }
		return sb;
	}

	/**
	 * 取得指定作业号的指令，并将其设为当前指令
	 * @param targetNo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected synchronized Instruction fetchInstruction(int targetNo) 
	{
		// Rejects job numbers outside 1 to 49999 without touching any state.
		if(targetNo < 1||targetNo >= 50000)
			return null;
		
		// An invalid current instruction is dropped first, so the search below starts from the
		// queue.
		Instruction inst = currInst;
		if(isCanceled(inst)
			|| !device.getID().equals(inst.getCarrierLoc())
			) {
			inst = null;
			currInst = null;
		}
		
		if(inst == null || inst.getJobNo() != targetNo) 
		{//目标指令不在当前指令
			
			if(instQueue != null && instQueue.size() > 0) {
				//在指令队列中查找目标指令
				inst = null;
				Instruction inst2 = null;
				// Rotates the queue: valid entries that do not match go back to the tail, and
				// canceled or foreign ones are dropped. The first re-queued entry is remembered;
				// meeting it again means a full lap found nothing. Example: queue A,B with target
				// 9 absent re-queues A and B, meets A again, and ends with null and the order A,B
				// kept.
				while( (inst2 = instQueue.get()) != null ){
					if(inst2.getStatus() != null
							&& device.getID().equals(inst2.getCarrierLoc())
							)
					{
						if(inst2.getJobNo() == targetNo) {
							inst = inst2;
							break;
						}
						
						//放回指令队列尾部
						instQueue.put(inst2);
						if(inst == null) {
							//记录第一个放回的指令
							inst = inst2;
						}else if(inst == inst2){
							//第二次遇到，说明队列中没有目标指令
							inst = null;
							break;
						}
					}
				}
			}
			
			// On a match, the old current instruction goes back to the queue head so it runs right
			// after the target.
			if(inst != null
				&& inst != currInst
				) {
				//目标指令先于当前指令执行
				if(currInst != null) {
					instQueue.insertBeforeFirst(currInst);
				}
				currInst = inst;
			}
		}
		if(currInst == null)
			return null;
			
		// Returns null when the target was not found and the current instruction stayed in place.
		if(currInst.getJobNo() != targetNo) {
			//当前指令不是要找的指令
			return null;
		}
		
		return currInst;
	}
	
	/**
	 * 在列的指令已删除<br>
	 * 删除的是当前指令时，提取下一个指令<br>
	 */
	public void notifyInstructionRemovedManually(Instruction 指令) {
		// The identity check is repeated inside the lock because the current instruction may
		// change between the two checks.
		if(指令 == currInst){
			//当前指令被删除了
			if(debug > 5) debug("通知当前指令 "+ 指令 +" 已删除");
			synchronized (this) {
				if(指令 == currInst)
					fetchNext(指令);
			}
		}else if(instQueue != null && instQueue.size() > 0) {
			//指令队列中指令被删除了
			synchronized (this) {
				if(instQueue != null && instQueue.remove(指令)){
					if(debug > 5) debug("通知队列中指令 "+ 指令 +" 已删除");
				}
			}
		}
	}
	
	/**
	 * 检查设备状态
	 */
	public void checkState() {
		//由设备实现
	}
	
	/**
	 * 定期请求管理系统处理数据
	 */
	public void 定期请求管理系统处理数据() {
		//由设备实现
	}
	
	/**
	 * 定期上报库存到Mes
	 */
	public void 定期上报Mes库存() {
		//由部分设备实现
	}

	public void 保存状态到文件(ObjectOutputStream stream) throws IOException {
		// The write order is a fixed format that 从文件中恢复状态 reads back: a null placeholder, last
		// finished, last passed, pallet number and current instruction. Only when the current
		// instruction is non-null do a count and that many queue entries follow.
		stream.writeObject(null);
		stream.writeObject(lastFinishedInstruction);
		stream.writeObject(lastPassedInstruction);

		stream.writeObject(palletNo);

		synchronized (this) {
			Instruction inst = currInst;
			// Entries that are canceled or no longer known to the analyzer are written as null.
			// This keeps the count equal to the number of objects written, and the reader skips
			// the nulls.
			if(isCanceled(inst)
			|| analyzer.findBy(inst.getProducer(), inst.getJobNo()) == null) {
				inst = null;
			}
			
			stream.writeObject(inst);
			if(inst != null) {
				Queue<Instruction> instQueue = this.instQueue;
				int instCnt = instQueue != null ? instQueue.size() : 0;
				
				stream.writeInt(instCnt);
				if(instCnt > 0) {
					Enumeration<Instruction> instEnum = instQueue.elements();
					while(instEnum.hasMoreElements()) {
						inst = instEnum.nextElement();
						//队列中已经无效的指令保存为空
						if(isCanceled(inst)
								|| analyzer.findBy(inst.getProducer(), inst.getJobNo()) == null) {
							inst = null;
						}
						stream.writeObject(inst);
					}
				}
			}
		}
	}

	/**
	 * 从状态文件中恢复状态
	 * @param stream 状态文件输入流
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void 从文件中恢复状态(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Reads and discards the placeholder that 保存状态到文件 writes first.
		stream.readObject();
		lastFinishedInstruction = (Instruction) stream.readObject();
		lastPassedInstruction = (Instruction) stream.readObject();
		
		palletNo = (String) stream.readObject();
		
		Instruction inst = (Instruction) stream.readObject();
		// A null current instruction means no count follows, which matches the writer. Restored
		// entries are appended to any existing queue, and null placeholders are skipped.
		if(inst != null) {
			currInst = inst;
			int instCnt = stream.readInt();
			if(instCnt > 0) {
				Queue instQueue = this.instQueue;
				if(instQueue == null) {
					this.instQueue = (instQueue = new Queue<Instruction>());
				}
				
				for(int i = 0; i < instCnt; i++) {
					Object inst2 = stream.readObject();
					if(inst2 != null) {
						instQueue.put(inst2);
					}
				}
			}
			
		}
	}

	/**
	 * 检测设备是否空闲且可以移载
	 */
	public boolean checkOffloadable(Instruction 移载指令) {
		// By default, offloadable means idle.
		return 检测是否闲置(移载指令);
	}

	/**
	 * 通知控制程序扫到条码
	 * @param 条码 扫到的条码值
	 * @param 扫码不正确人为修正 为TRUE时表示人为修正，校验失败时抛出异常
	 */
	public void 通知扫到条码(String 条码, Boolean 扫码不正确人为修正) {
		// The previous pallet is remembered only when it exists and differs from the new barcode.
		if(条码 != lastPalletNo) {
			//修改当前托盘号前，记录下前一托盘号
			if(palletNo != null
				&&!palletNo.equals(条码)) {
				lastPalletNo = palletNo;
			}
				
			//有作业号时校验新扫到的条码
			if(jobNo >= 0
				&& 条码 != null
				&& !条码.equals(lastPalletNo)){
				String 错误信息 = null;
				if(有效托盘号规则 != null && !有效托盘号规则.matcher(条码).matches()) {
					错误信息 = "非法托盘号 " + 条码;
					if(!Boolean.TRUE.equals(扫码不正确人为修正))
						palletNo = null;
				}else if(Boolean.TRUE.equals(扫码不正确人为修正)) {
					//人为修正时，检查其它设备上是否已有相同托盘
					DeviceFacade 拥有托盘的设备 = analyzer.findDeviceOwnedPallet(条码);
					if(拥有托盘的设备 != null
						&& 拥有托盘的设备 != this
						&& 拥有托盘的设备.jobNo != jobNo) {
						错误信息 = "设备 " + 拥有托盘的设备 + " 上有相同托盘 " + 条码;
					}
				}
				// Manual corrections fail with an exception to the caller. Scanner input instead
				// raises a device warning and returns without storing the barcode.
				if(错误信息 != null) {
					if(Boolean.TRUE.equals(扫码不正确人为修正))
						throw new IllegalArgumentException(错误信息);
					device.setWarningMsg(错误信息);
					return;
				}
				// A newly accepted pallet clears the material type carried from the previous
				// instruction.
				materialType = null;
			}
		}
		
		palletNo = 条码;
		if(debug > 1) debug("当前托盘号被设定为"+ palletNo);
	}

	/**
	 * 通过反射，设置本类或设备字段的值
	 * @param name java代码中字段名称
	 * @param value 字段值
	 */
	public void setFieldValue(String name, String value) {
		// Searches this facade's class chain first, then the device's. A name found in neither
		// ends in RuntimeException.
		Class cls = null;
		Field field = null;
		Object object = null;
		try {
			object = this;
			cls = this.getClass();
			
			field = getDeclareField(cls, name);
		} catch (SecurityException e) {
			error(e,"");
		} catch (NoSuchFieldException e) {
			try {
				object = device;
				cls = device.getClass();
				field = getDeclareField(cls, name);
			} catch (SecurityException e2) {
				error(e2,"");
			} catch (NoSuchFieldException e2) {
			}
		}
		if(field == null)
			throw new RuntimeException("Not declare field " + name);
		
		Class type = field.getType();
		// Private fields are made writable. An empty string sets a Boolean or String field to
		// null. boolean parsing yields false for anything other than "true" in any letter case.
		// Parse failures surface as RuntimeException carrying the original exception text.
		field.setAccessible(true);
		try {
			if(type.equals(int.class))
				field.setInt(object, Integer.parseInt(value));
			else if(type.equals(boolean.class))
				field.setBoolean(object, Boolean.valueOf(value));
			else if(type.equals(Boolean.class))
				field.set(object, "".equals(value)? null : Boolean.valueOf(value));
			else if(type.equals(short.class))
				field.set(object, Short.parseShort(value));
			else if(type.equals(byte.class))
				field.set(object, Byte.parseByte(value));
			else if(type.equals(long.class))
				field.set(object, Long.parseLong(value));
			else if(type.equals(String.class))
				field.set(object, "".equals(value)? null : value);
			else
				throw new RuntimeException("Not support field type " + type);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	private static Field getDeclareField(Class cls, String name) throws NoSuchFieldException {
		// Walks up the superclasses until Object, so inherited private fields are found too.
		if(cls.equals(Object.class))
			throw new NoSuchFieldException(name);
		
		try{
			return  cls.getDeclaredField(name);
		}catch(NoSuchFieldException e) {
			return getDeclareField(cls.getSuperclass(), name);
		}
	}
	
	
	/**
	 * 格式输出时间戳
	 * @param dateTime 时间戳
	 * @return 格式化的时间
	 */
	public String formatTime(long dateTime) {
		synchronized (dateFormat) {
			return dateFormat.format(new Date(dateTime));
		}
	}

	public Instruction getLastestFinishedInstruction() {
		return lastFinishedInstruction;
	}

	/**
	 * 下发MES工单任务
	 */
	public void 下发MES工单任务(Instruction instruction) {
		//具体设备实现
	}
	/**
	 * 下发开机动作
	 */
	public void 下发开机动作(String 执行) {
		//具体设备实现
	}
	/**
	 * 下发设备报工启动停止
	 */
	public void 下发设备报工启动停止(String 执行) {
		//具体设备实现
	}
	/**
	 * 下发排产物料信息
	 */
	public void 下发物料信息(String 物料, String 任务号) {
		//具体设备实现
	}
	/**
	 * 订单完成时同步设备状态
	 */
	public void 订单完成() {
		//具体设备实现
	}
	/**
	 * 订单完成时同步设备状态
	 */
	public void 订单完成(String 订单号) {
		//具体设备实现
	}
	/**
	 * 订单完成时同步设备状态
	 */
	public void 订单完成(String 订单号,String 新订单号) {
		//具体设备实现
	}
	
	/**
	 * MES下发强制完成订单时同步设备状态
	 */
	public void MES强制订单完成(String 订单号,String 执行结果) {
		//具体设备实现
	}
	
	/**
	 * 任务完成
	 */
	public void 任务完成()
	{
		//具体设备实现
	}
	/**
	 * 下发MES指令
	 */
	public void 下发MES指令(Instruction instruction)
	{
		
	}
	
	/**
	 * 上报设备状态到mes
	 * @param 功能位置代码
	 * @param 设备状态代码
	 * @param 上报信息
	 * @param 反馈信息
	 */
	public void dataChangedToMes(String 功能位置代码, String 设备状态代码,String 上报信息,String 反馈信息){
		
		// Calls MES service 1 with the location code, status code, message, the current time as
		// yyyy-MM-dd HH:mm:ss and the feedback text. A reply counts as success when
		// result.codetype is "1". Failures are only logged, and any exception is caught here, so
		// callers never see an error.
		try {
			Date 时间 = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			String 反馈时间 = formatter.format( 时间 );
			
			//功能位置代码，设备状态代码，上报信息，反馈时间，反馈信息
			String 返回结果 = HttpClientUtil.callMesService(1, new Object[] {功能位置代码, 设备状态代码, 上报信息, 反馈时间, 反馈信息});
			System.out.println(返回结果);
			
			if(!"".equals(返回结果) && null != 返回结果 && !"{}".equals(返回结果)){
				//解析返回结果
				JSONObject 返回的json对象 = JSON.parseObject(返回结果);
				JSONObject json对象 = 返回的json对象.getJSONObject("result");
				if(null != json对象 ){
					if("1".equals(json对象.getString("codetype"))){
						System.out.println("反馈设备状态成功");
						debug(功能位置代码+"反馈设备状态成功");
					}
					else{
						System.out.println(json对象.getString("desc"));
						debug(功能位置代码+"反馈设备状态失败："+json对象.getString("desc"));
					}
				}else if(返回的json对象.getString("desc") != null){
					System.out.println(返回的json对象.getString("desc"));
					debug(功能位置代码+"反馈设备状态失败："+返回的json对象.getString("desc"));
				}
			
			}else{
				System.out.println(功能位置代码+"：反馈设备状态调用mes服务失败");
				debug(功能位置代码+"：反馈设备状态调用mes服务失败");
			}
		} catch (Exception e) {
			debug("反馈设备状态调用mes服务失败");
			e.printStackTrace();
		}
	}
	
	/**
	 * 定时上报设备状态到mes
	 * @param 工序代码
	 * @param 功能位置代码
	 * @return 上报成功返回true
	 */
	public boolean deviceStatusToMes(String 工序代码,String 功能位置代码){
		
		try {
			//工序代码，功能位置
			String 返回结果 = HttpClientUtil.callMesService(9, new Object[] {工序代码,功能位置代码});
			System.out.println(返回结果);
			
			if(!"".equals(返回结果) && null != 返回结果 && !"{}".equals(返回结果)){
				//解析返回结果
				JSONObject 返回的json对象 = JSON.parseObject(返回结果);
				JSONObject json对象 = 返回的json对象.getJSONObject("result");
				if(null != json对象 ){
					if("1".equals(json对象.getString("codetype"))){
						System.out.println("定时反馈设备状态成功");
						debug(工序代码+"定时反馈设备状态成功");
						return true;
					}
					else{
						System.out.println(json对象.getString("desc"));
						debug(工序代码+"定时反馈设备状态失败："+json对象.getString("desc"));
					}
				}else if(返回的json对象.getString("desc") != null){
					System.out.println(返回的json对象.getString("desc"));
					debug(工序代码+"定时反馈设备状态失败："+返回的json对象.getString("desc"));
				}
			
			}else{
				System.out.println(工序代码+"：定时反馈设备状态调用mes服务失败");
				debug(工序代码+"：定时反馈设备状态调用mes服务失败");
			}
		} catch (Exception e) {
			debug("定时反馈设备状态调用mes服务失败");
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * 指令有足迹时，通知指令状态
	 * @param instruction
	 */
	public void 反馈mes任务状态(Instruction instruction)
	{
		// Only instructions with a footprint are reported, wrapped in a one-element list; instLsnr
		// must be set.
		if(instruction.getFootprint() != null)
		{
			List<Instruction> instructions = new ArrayList<Instruction>();
			instructions.add(instruction);
			instLsnr.notifyInstuctionsStatus(instructions);
		}
	}
	
	/**
	 * 处理MES返回信息
	 * @return codetype为"1"时返回true
	 */
	public boolean recvMesMessage(String string , String 任务操作类型, String param){
		
		System.out.println(string);
		
		Device device = this.device;
		
		try {
			// Empty, null or "{}" replies count as failure. Exceptions are reported to the status
			// observer, so dso must be set.
			if("".equals(string) || null == string || "{}".equals(string)){
				System.out.println(device.getID() + "：" + 任务操作类型 + "请求调用mes服务失败");
				debug(device.getID() + "：" + 任务操作类型 + "请求调用mes服务失败");
				return false;
			}
			//解析返回结果
			JSONObject 返回的json对象 = JSON.parseObject(string);
			JSONObject json对象 = 返回的json对象.getJSONObject("result");
			if(null == json对象){
				if(返回的json对象.getString("desc") != null){
					System.out.println(返回的json对象.getString("desc"));
					debug(device.getID() + 任务操作类型 + "请求失败：" + 返回的json对象.getString("desc"));
				}
				return false;
			}
			String mesReturn = json对象.getString("codetype");
			JSON.toJSONString(json对象.getJSONArray("resultinst"));
			if(!"1".equals(mesReturn)){
				return false;
			}
			debug(device.getID() + 任务操作类型 + "请求成功" + json对象.getString("desc"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dso.emitError(device.getID(), "处理" + 任务操作类型 + "请求时出现错误："+ e.getMessage());
			return false;
		}
	}
	
	/**
	 * 处理MES返回信息
	 * @return 调用成功时返回codetype（如人工物料确认的结果），失败时返回空串
	 */
	public String recvMesMessage1(String string , String 任务操作类型, String param){
		
		System.out.println(string);
		
		Device device = this.device;
		
		try {
			// Returns the raw codetype so callers can compare its value themselves. Every failure
			// path returns an empty string, never null.
			if("".equals(string) || null == string || "{}".equals(string)){
				debug(device.getID() + "：" + 任务操作类型 + "请求调用mes服务失败");
				return "";
			}
			//解析返回结果
			JSONObject 返回的json对象 = JSON.parseObject(string);
			JSONObject json对象 = 返回的json对象.getJSONObject("result");
			if(null == json对象 || json对象.getString("codetype") == null){
				debug(device.getID() + 任务操作类型 + "请求失败：" + 返回的json对象.getString("desc"));
				return "";
			}
			debug(device.getID() + 任务操作类型 + "请求返回" + json对象.getString("codetype") + json对象.getString("desc"));
			return json对象.getString("codetype");
		} catch (Exception e) {
			e.printStackTrace();
			dso.emitError(device.getID(), "处理" + 任务操作类型 + "请求时出现错误："+ e.getMessage());
			return "";
		}
	}
	
	/**
	 * PLC中一个字的ASCII码转成字符，0（无字符）转成空串
	 */
	public String stringToascii(int ascii){
		// Example: 65 gives "A", and 0 gives an empty string.
		return ascii == 0 ? "" : String.valueOf((char) ascii);
	}
	
	/**
	 * 字符转成其ASCII码（十进制数字串），按字写给PLC
	 */
	public String asciiToString(String 字符){
		// Example: "A" gives "65". Only the first character is used, and an empty string throws.
		return String.valueOf((int) 字符.charAt(0));
	}
}
