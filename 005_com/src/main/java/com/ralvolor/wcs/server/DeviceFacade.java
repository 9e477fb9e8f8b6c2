/*
 * Base class for a device or station wrapper. It holds one current instruction and a queue that is
 * created when first needed. It accepts new instructions, reorders them, and moves to the next
 * live one as work finishes. It takes OPC data-change callbacks from its registered item group and
 * passes each changed item to adviseData. Helpers encode and decode fixed-width ASCII job numbers
 * and raw bytes of PLC telegrams, handle pallet scans, build an HTML status table, and save or
 * restore instruction state on a stream. Instruction-state methods lock this facade, and an
 * instruction counts as live only while its status is non-null and its carrier location equals the
 * device ID.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.InstructionListener;
import com.ralvolor.mcs.server.MotorRuntimeRecorder;
import com.ralvolor.mcs.server.TCPOutputStream;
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
 * DeviceFacade 实现站台和设备的相同之处
 */
public abstract class DeviceFacade<T extends Device>
	implements CallbackListener
{
	public final static String warn_通讯断开 = "通讯断开";
	public final static String warn未找到组盘任务 = " 未找到组盘任务";
	/**
	 * 0--忽略调试信息
	 * 1--要记录那些影响业务正常的错误信息
	 * 2--要记录详细状态信息
	 */
	public static int defaultDebug = 0;

	/**
	 *  0--忽略调试信息
	 *  1--要记录那些影响业务正常的错误信息
	 *  2--要记录详细状态信息
	 * 
	 */
	protected int debug = defaultDebug;
	
	/**
	 * Its ID names this facade in logs and is compared with each instruction's carrier location to
	 * decide whether the instruction still belongs here.
	 */
	protected T device;
	
	/**
	 * 排队等待执行的指令
	 */
	protected Queue<Instruction> instQueue;
	
	/**
	 * 当前指令
	 */
	protected Instruction currInst;
	
	/**
	 * Looks up instructions by producer and job number to confirm they are still registered, and
	 * classifies them as outward or transfer. It must be set before insertBeforeAll,
	 * getInstructionInfo or state saving run.
	 */
	protected InstAnalyzer analyzer;
	
	/**
	 * In this class it is used only by convertToSendBackType, which calls it before swapping the
	 * source and target cells.
	 */
	protected InstructionListener instLsnr;

	protected DeviceStatusObserver dso;
    MotorRuntimeRecorder runtimeLogger;
    
	/**
	 * 设备当前的作业状态，48 或 50 表示待机
	 */
	volatile short jobType;
	
	/**
	 * Job number last reported by the device, where -1 means none. insertBeforeAll compares it
	 * with the current instruction's job number, and the status table and pallet-scan checks use
	 * it only when it is non-negative.
	 */
	protected int jobNo = -1;
	
	/**
	 * 上次上报的作业号
	 */
	protected int lastJobNo = -1;
	
	protected ItemGroup itemGroup;
	
	/**
	 * 与本设备紧密相关的设备
	 */
	protected DeviceFacade[] linkedDevices;

	/**
	 * Written to and read from the recovery stream together with lastPassedInstruction and
	 * palletNo.
	 */
	protected volatile Instruction lastFinishedInstruction;

	/**
	 * 记录刚刚放行的任务
	 */
	protected volatile Instruction lastPassedInstruction;
	
	protected String screenID;
	
	boolean traceJob=true;
	
	String lastPalletNo;
	volatile String palletNo;
	/**
	 * 最近一次通知扫到条码的时间
	 */
	protected long 扫码开始时间;
	/**
	 * When set, a scanned pallet number must match this pattern as a whole, or the scan is
	 * rejected.
	 */
	Pattern 有效托盘号规则;
	LogWriter logger;
	
	boolean 安装有托盘扫码器=false;
	
	protected volatile String materialType;
	
	volatile int height = 0;
	
	public final static String warn未分配可入库位 = " 未分配可入空库位";
	/**
	 * 通知扫到条码 clears the device warning only when it is this same String instance, because it
	 * compares by reference.
	 */
	public final static String warn未扫描到托盘条码 = " 未扫描到托盘号";
	public final static String warn_托盘号不匹配 = "托盘号不匹配";
	
	volatile String 未自动执行原因;
	/**
	 * 无法自动生成任务的原因
	 */
	volatile String 未自动生成任务原因;
	
	protected volatile byte[] 最近下发给PLC的电报;
	protected volatile long 最近发送电报时间;
	public DeviceFacade[] 自动补盘闲置检查设备;
	
	/**
	 * Only stores the device; the queue, item group and logger stay null until assigned.
	 */
	protected DeviceFacade(T dev)
	{
		this.device = dev;
	}
	
	/**
	 * Delegates to 检测是否闲置 and does not use hasStoreJob here.
	 */
	public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x)
	{
		return 检测是否闲置(x);
	}
	
	/**
	 * 把指定指令调整到最前面执行
	 */
	public synchronized void insertBeforeAll(Instruction inst)
	{
		// Resolving the current instruction may pull the next live entry off the queue, so the
		// search below runs on what remains.
		Instruction current = getCurrentInst();
		if(current == null)
		{
			// With nothing current, inst must be the exact object the analyzer holds for its
			// producer and job number, and not canceled; it then becomes current.
			if(inst != analyzer.findBy(inst.getProducer(), inst.getJobNo()) || isCanceled(inst))
			{
				throw new RuntimeException("不能让 " + this + " 执行不在本设备上的指令");
			}
			current = currInst = inst;
		}
		
		Instruction an;
		Instruction found = null;
		if(instQueue != null)
		{
			// Dequeues entries up to and including the one with the same number and drops canceled
			// ones; if the number is absent, the whole queue is drained into taken.
			List<Instruction> taken = new ArrayList<Instruction>(instQueue.size());
			while((an = instQueue.get()) != null)
			{
				if(isCanceled(an)) continue;
				taken.add(an);
				if(an.getNo() == inst.getNo())
				{
					found = an;
					break;
				}
			}
			// 其余取出的指令按原顺序放回队首
			for(int i = taken.size() - 1; i >= 0; i--)
			{
				an = taken.get(i);
				// Pushing to the front in reverse order restores the original order. The found
				// entry is left out unless its priority is below -1, in which case it goes back
				// and the check below throws. Example: queue A,B,C with target B gives taken A,B;
				// only A is pushed back, leaving A,C.
				if(an != found || found.priority < -1) instQueue.insertBeforeFirst(an);
			}
		}
		else if(current != null && inst.getNo() == current.getNo())
		{
			found = current;
		}
		
		// If the number is not in the queue, the code falls back to the analyzer's registered
		// instance under the same checks as above.
		if(found == null)
		{
			if(inst != analyzer.findBy(inst.getProducer(), inst.getJobNo()) || isCanceled(inst))
			{
				throw new IllegalStateException("队列中未发现该任务");
			}
			found = inst;
		}
		
		// Lowers any priority above -1 to -1; a priority already below -1 makes the call throw.
		if(found.priority > -1)
		{
			found.priority = -1;
		}
		else if(found.priority < -1)
		{
			throw new RuntimeException("内部设定的优先顺序不能改变");
		}
		
		// Also throws when current was just set from inst above, because inst is then already the
		// one executing.
		if(current.getNo() == inst.getNo())
		{
			throw new IllegalStateException("已经是最前面的任务了");
		}
		
		if(instQueue == null)
		{
			instQueue = new Queue<Instruction>();
		}
		// Swaps only when the device is idle for inst and has not yet reported the current job;
		// the old current goes back to the queue head. Otherwise the current one keeps running and
		// found waits at the head.
		if(检测是否闲置(inst) && jobNo != current.getJobNo())
		{
			instQueue.insertBeforeFirst(current);
			currInst = found;
		}
		else
		{
			instQueue.insertBeforeFirst(found);
			if(debug > 0)
			{
				debug("因当前设备未待机或当前指令已经执行，稍后优先执行指令 " + found.getNo());
			}
		}
		
		if(debug > 5)
		{
			debug("调整执行顺序后，队列中指令，" + toString(instQueue) + ", 当前指令 " + currInst.getNo());
		}
	}
	
	/**
	 * Duplicates and canceled instructions are dropped first; each accepted one is stamped with
	 * this device as carrier location before it becomes current or is queued.
	 */
	public synchronized void 接收任务(Instruction inst)
	{
		if(ignoreInvalid(inst)) return;
		
		if(debug > 1)
		{
			debug("收到指令" + inst);
		}
		recordLocation(inst);
		
		// getCurrentInst may promote a queued entry, so a new instruction becomes current only
		// when nothing live is left.
		if(getCurrentInst() == null)
		{
			currInst = inst;
		}
		else
		{
			if(instQueue == null)
			{
				instQueue = new Queue<Instruction>();
			}
			instQueue.put(inst);
			if(debug > 1)
			{
				debug("\t新指令入列，当前指令" + currInst + "，队列中指令数：" + instQueue.size());
			}
		}
	}
	
	/**
	 * 已撤销或重复的指令应忽略
	 */
	protected boolean ignoreInvalid(Instruction nw)
	{
		// Returning true makes 接收任务 discard the instruction without queuing it.
		if(isCanceled(nw)) return true;
		
		// A duplicate is the same object already current, or one the queue's exists check reports
		// as present.
		if(nw != currInst && (instQueue == null || !instQueue.exists(nw)))
		{
			return false;
		}
		
		if(debug > 4)
		{
			debug("收到重复指令，系统已将其丢弃");
		}
		return true;
	}
	
	protected void recordLocation(Instruction an)
	{
		an.setCarrierLoc(getID());
	}
	
	/**
	 * Clamps the code into the array bounds, so the array must not be empty. Example: with 5
	 * messages, code 9 reads index 4 and code -3 reads index 0.
	 */
	public static String getError(String[] errors, int errorCode)
	{
		return errors[Math.min(Math.max(errorCode, 0), errors.length - 1)];
	}
	
	public T getDevice()
	{
		return device;
	}
	
	/**
	 * 即使在线，也不等于可以接收任务
	 */
	public boolean isOnline()
	{
		return false;
	}

	/**
	 * 检测本设备是否闲置
	 * 回传
	 *    true 完全闲置，来多少进多少，不互相影响
	 *    false 不能再来任务，否则会影响当前作业的进行
	 */
	public boolean 检测是否闲置(Instruction forTarget)
	{
		// Defaults to busy, so checkOffloadable and 检测是否可以承接出库托盘 answer false unless a subclass
		// overrides this.
		return false;
	}
	 
	 /**
	  * 即使在作业状态，也不一定就不可以接收新任务
	  */
	 public boolean isRunning()
	 {
		 return false;
	 }

	public boolean isEmpty()
	{
		return false;
	}

	/** 系统复位时清除当前指令和指令队列 */
	public synchronized void reset(Object argument)
	{
		// Drops the references without changing the instructions' status; the queue is created
		// again by the next 接收任务 or insertBeforeAll.
		if(currInst != null)
		{
			debug("系统复位时，强行删除当前指令" + currInst);
			currInst = null;
		}
		if(instQueue != null)
		{
			debug("系统复位时，强行清除指令队列，入列的指令个数为：" + instQueue.size());
			instQueue = null;
		}
	}

	public void stop()
	{
		throw new UnsupportedOperationException("暂未实现");
	}

	public void clearWarning()
	{
		throw new UnsupportedOperationException("暂未实现");
	}
	
	protected Byte pause(Byte type)
	{
		throw new UnsupportedOperationException("暂未实现");
	}

	/**
	 * 获取选定指令的下一个指令。担负出队任务
	 * 
	 * @param curr
	 *        即将删除的指令
	 * @return 下一个指令，可能是当前指令
	 */
	protected synchronized Instruction fetchNext(Instruction curr)
	{
		// Advances only when curr is still the current instruction; otherwise the unchanged
		// current one is returned.
		if(curr == currInst)
		{
			Instruction next = null;

			if(instQueue != null)
			{
				// Skips entries with no status or whose carrier location is another device; if the
				// queue runs dry, next is null and nothing is current.
				while((next = instQueue.get()) != null
						&& (next.getStatus() == null || !this.device.getID().equals(next.getCarrierLoc())));
			}
			currInst = next;
		}
		return currInst;
	}

	protected void error(Throwable ex, String msg)
	{
		String logMessage = this.toString().concat(" ").concat(msg);
		
		if(logger != null)
		{
			logger.log(ex, logMessage, 1);
			// With a logger, the message is also echoed to the console only when
			// TCPOutputStream.initialSystemOut is set and is not the current System.out.
			if( TCPOutputStream.initialSystemOut != null && TCPOutputStream.initialSystemOut != System.out)
			{
				System.err.println(logMessage);
				// A stack trace is printed only for exceptions without a message.
				if(ex.getMessage()==null)ex.printStackTrace();
			}
		}
		else
		{
			System.err.println(logMessage);
			if(ex.getMessage()==null)ex.printStackTrace();
		}
	}

	protected void debug(String msg)
	{
		String logMessage = this.toString().concat(" ").concat(msg);
		if(logger != null)
		{
			logger.log(logMessage, 2);
			if( TCPOutputStream.initialSystemOut != null && TCPOutputStream.initialSystemOut != System.out)
			{
				System.out.println(logMessage);
			}
		}
		else
		{
			System.out.println(logMessage);
		}
	}
	
	@Override
	public String toString()
	{
		// Uses the device ID, so every line from error and debug starts with it.
		return String.valueOf(device.getID());
	}
	
	public String getID()
	{
		return device.getID();
	}
	
	public void setDebug(int debug)
	{
		this.debug = debug;
	}
	public int getDebug()
	{
		return debug;
	}

	public ItemGroup getItemGroup()
	{
		return itemGroup;
	}

	public void setItemGroup(ItemGroup itemGroup)
	{
		// The old group's callback is removed before the new one is added, so this facade listens
		// to at most one group.
		final ItemGroup old = this.itemGroup;
		if(old != null)
		{
			old.removeCallbackListener(this);
		}
		
		this.itemGroup = itemGroup;
		
		if(itemGroup != null)
		{
			itemGroup.addCallbackListener(this);
		}
	}

	public void dataChanged(CallbackEvent e)
	{
		// Items and old values are read from the group's caches at the same index, and only the
		// first getCntItems entries are treated as changed.
		final ItemGroup target = (ItemGroup) e.getSource();
		final Item[] items = target.getCachedActiveItems();
		final Variant[] oldValues = target.getCachedOldValues();
		final int n = e.getCntItems();
		
		for(int i=0; i<n; i++)
		{
			final Item item = items[i];
			
			if(item != null)
			{
				try
				{
					// An exception from one item is logged through debug and does not stop the
					// remaining items.
					adviseData(item.getAlias(), oldValues[i], item.getValue());
				}
				catch(Exception ex)
				{
					debug(".dataChanged " + item.getAlias() + ":" + ex.toString());
				}
			}
		}
	}
	
	/**
	 * OPC上报数据变化，通知设备处理数据变化的回调方法。
	 * 子类应该实现本方法，实现新数据的处理。
	 * 
	 * @param aliasOfItem
	 *            发生变化的数据的别名
	 * @param newValue
	 *            新值
	 */
	protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue)
	{
		// 默认不处理，不报错
	}

	/**
	 * 把指令码写入存储空间的指定位置
	 * 
	 * @param container
	 *            发送指令时设备的存储空间
	 * @param index
	 *            相对于报文头的字节偏移量
	 * @param cmdByte
	 *            指令码
	 */
	protected void write(byte[] container, int index, int cmdByte)
	{
		// Keeps the low eight bits of cmdByte; for example 0x1A3 is stored as 0xA3.
		container[index] = (byte) cmdByte;
	}

	/**
	 * 将指令码写入到存储空间中，最终用于发送请求
	 * 
	 * @param container 存储空间
	 * @param cmdBytes 指令码
	 */
	protected void write(byte[] container, byte[] cmdBytes)
	{
		// Copies cmdBytes to the start of container, which must be at least as long.
		for(int i=0; i<cmdBytes.length; i++)
		{
			container[i] = cmdBytes[i];
		}
	}
	
	/**
	 * 获取PLC回告的WCS作业号，用于唯一标识WCS作业指令
	 * 
	 * @param container
	 *            报文
	 * @param index
	 *            相对于报文头的字节偏移量
	 * @return WCS作业指令号
	 */
	public static int getJobNo(byte[] container, int index)
	{
		// Reads four ASCII characters, normalizes them with readNoString and parses in base 10;
		// for example '0','0','4','2' gives 42.
		return Integer.parseInt(readNoString(container, index, 4), 10); 
	}

	/**
	 * 将mcs作业指令号存储在 container 中。
	 * <br>
	 * 
	 * @param container 存放mcs作业指令号空间
	 * @param index mcs作业指令号开始存放的位置
	 * @param no mcs作业指令号
	 * @return 作业指令号所占用空间
	 */
	protected int writeJobNo(byte[] container, int index, int no)
	{
	    // Fixed width of four characters, so a number above 9999 keeps only its last four digits.
	    // Example: 57 writes '5','7' into the last two slots and leaves the first two bytes as
	    // they were.
	    int noStringLength = 4;
		writeNoString(container, index, Integer.toString(no, 10), noStringLength); 
		return noStringLength;
	}

	protected static void writeNoString(byte[] container, int index, String no, int noLength)
	{
		// Writes right to left, one character per byte, and stops when either the field or the
		// digits run out.
		for(int j = no.length() - 1, i = index + noLength - 1; i >= index && j >= 0; i--)
		{
			container[i] = (byte) no.charAt(j--);
		}
	}

	protected short read(byte[] msgBytes, int index)
	{
		// Returns the byte unsigned, 0 to 255; for example 0xFF gives 255, not -1.
		return (short) (msgBytes[index] & 0xff);
	}

	protected int readInt(byte[] container, int index)
	{
		// Big-endian 32-bit read; masking each shifted byte keeps sign extension out of the higher
		// bits. Example: 00 00 01 2C gives 300.
		return ((container[index] << 24) & 0xff000000) |
		/******/((container[index + 1] << 16) & 0xFF0000) |
		/******/((container[index + 2] << 8) & 0xff00) |
		/******/(container[index + 3] & 0xff);
	}

	protected static char readChar(byte[] msgBytes, int index)
	{
		// Signed cast, so bytes 0x80 and above become characters from U+FF80 upward.
		return (char) msgBytes[index];
	}

	/**
	 * 从报文中读取数字字符串
	 */
	protected static String readNoString(byte[] msgBytes, int index, final int length)
	{
		// firstZero stays true until the first digit 1 to 9, and any characters before it are
		// skipped. After it, any character other than 1 to 9 is written as '0'. Example: ' 1A3'
		// gives "103" and '0000' gives "0".
		boolean firstZero = true;
		StringBuffer sb = null;
		char c;

		for(int i = 0; i < length; i++)
		{
			c = (char) msgBytes[index + i];
			if(c > '0' && c <= '9')
			{
				if(firstZero)firstZero = false;
			}
			else if(firstZero)
			{
				continue;// 忽略开头的0
			}
			else
			{
				c = '0';
			}
			if(sb == null)
			{
				// Sized for the characters left from this position.
				sb = new StringBuffer(length - i);
			}
			sb.append(c);
		}
		
		if(firstZero)return "0";

		return sb.toString();
	}

	/**
	 * 设备上报的信号发生变化。
	 * 
	 * @param messageBytes plc消息
	 * @param start 信号在消息中的开始位置
	 * @param length 信号占用消息的字节数
	 * @param fieldName 信号名称
	 */
	public void 设备上报信号发生变化(byte[] messageBytes, int start, int length, String fieldName)
	{
		
	}

	/**
	 * 返回当前存活指令，即作业还未完成的指令
	 */
	public synchronized Instruction getCurrentInst()
	{
		// isCanceled also covers a null currInst, so getCarrierLoc is reached only on a live
		// object.
		Instruction curr = currInst;
		if(!isCanceled(curr) && device.getID().equals(curr.getCarrierLoc()))
		{
			return curr;
		}
		
		if(curr != null && debug >5)
		{
			debug("获取当前指令时，currInst("+curr+")正执行设备是 "+curr.getCarrierLoc() + ", 状态是 "+curr.getStatus());
			Thread.dumpStack();
		}
		
		if(instQueue != null)
		{
			int size = instQueue.size();
			if(size > 0)
			{
				// Discards dead or relocated entries until a live one is found, which replaces
				// currInst; if the queue empties, currInst becomes null.
				while((curr = instQueue.get()) != null
						&& (curr.getStatus() == null || !device.getID().equals(curr.getCarrierLoc())));

				// The size drops by more than one when stale entries were discarded on the way.
				if(size-1 != instQueue.size() && debug>5)
				{
					debug("出现错误：提取队列中下一个任务时，队列中任务个数递减不止1个，为 " + (size - instQueue.size()));
					Thread.dumpStack();
				}
				if(debug>5)debug("警告：获取当前指令方法返回了队列中指令 "+curr);
				currInst = curr;
			}
			else
			{
				curr = null;
				currInst = null;
			}
		}
		else
		{
			curr = null;
			currInst = null;
		}			
		
		return curr;
	}
	
	/**
	 * 在调试模式下，输出消息内容
	 * 注意：本方法只用于开发调试。
	 * 
	 * @param bytes
	 * @param start
	 * @param end
	 */
	public String toString(byte[] bytes, int start, int end)
	{
		StringBuffer sb = new StringBuffer();
		
		if(bytes == null)return null;
		
		for(int i=start;  i<end; i++)
		{
			sb.append(' ');
			// Bytes up to 0x20 print as unpadded hex, and so do bytes from 0x80 up, since byte is
			// signed; all other bytes print as characters. Example: 0x0D, 'A', 0xFF print as " d A
			// ff".
			if(bytes[i]<=0x20)
				sb.append(Integer.toHexString(bytes[i]&0xff));
			else
				sb.append((char)bytes[i]);
		}
		
		return sb.toString();
	}
	
	//// inst related methods

	public static final DateFormat dateFormat = new SimpleDateFormat("M-d H:mm:ss");
	
	protected String getInstructionInfo(Instruction inst)
	{
		return getInstructionInfo(inst, false);
	}
	
	protected String getInstructionInfo(Instruction inst, boolean jobFinished)
	{		
		StringBuffer info = new StringBuffer();
		// A non-empty remark replaces the generated text entirely, including the finished mark and
		// job number.
		String remark = inst.getRemark();
		
		if(remark != null && remark.length()>0)
		{
			info.append(remark);
		}
		else
		{
			// Example: a whole-pallet outward instruction from cell X with pallet P and job 12
			// reads "X出库  托盘号P,任务号 12".
			if(analyzer.isOutward(inst))
			{
				StockCell sc = inst.getFrom();
				info.append(sc.getKwbh());
				info.append("整盘出库".equals(inst.getType())?"出库":"拣选");
			}
			else if(analyzer.isTransfer(inst))
			{
				StockCell sc = inst.getFrom();
				info.append(sc.getKwbh()).append("转");
				info.append(inst.getTo().getKwbh());
			}
			else
			{
				StockCell sc = inst.getTo();
				if(sc!=null)info.append(sc.getKwbh());
				info.append("入库".equals(inst.getType())?"入库":"回库");
			}

			if(jobFinished)info.append("完成");
			
			String tph = inst.getCarrier();
			if(tph != null && tph.length()>0)
			{
				info.append("  托盘号");
				info.append(tph);
			}

			info.append(",任务号 ").append(inst.getJobNo());
		}

		return info.toString();
	}
	
	/**
	 * 把拣选出库的指令转换为拣选回库指令
	 */
	protected void convertToSendBackType(Instruction pickOutInstruction)
	{
		// Canceled instructions are left untouched.
		if(isCanceled(pickOutInstruction)) return;
		
		pickOutInstruction.setType("拣选回库");
		pickOutInstruction.setStatus(Instruction.READY);
		// Adds 5001 to the job number, so job 120 becomes 5121 and the return trip gets a
		// different number from the outward one.
		pickOutInstruction.setJobNo(pickOutInstruction.getJobNo() + 5001);

		instLsnr.refillStoreInfo(pickOutInstruction);
		// After the listener call, the cell the pallet came from becomes its destination and the
		// source is cleared.
		pickOutInstruction.setTo(pickOutInstruction.getFrom());
		pickOutInstruction.setFrom(null);
	}
	
	protected boolean isCanceled(Instruction inst)
	{
		if(inst != null && inst.getStatus() != null) 
			return false;
		
		return true;
	}

	public void switchOnline(boolean online)
	{
		 throw new UnsupportedOperationException("暂未实现");
	}

	/**
	 * 默认不支持重新执行指令
	 */
	public synchronized void 再次执行任务(Instruction target)
	{
		throw new UnsupportedOperationException(this+" 不支持重新执行指令");
	}

	/**
	 * 以 HTML 表格返回设备的详细状态
	 */
	public String 获取详细状态信息()
	{
		StringBuffer sb = createHeader();
		
		// Values below 48 are left out of the table.
		if(this.jobType >= 48)
		{
			sb.append("<tr><td>当前作业状态<td>").append(jobType == 48 || jobType == 50?"待机":"正执行任务");
		}
		if(jobNo >=0 )
		{
		    sb.append("<tr><td>上报的任务号<td>").append(jobNo);
		    if(jobNo != this.lastJobNo && lastJobNo >=0) sb.append("(上次为").append(lastJobNo).append(")");
		}
   		// getCurrentInst may promote a queued entry, so rendering the status can change currInst.
   		Instruction curr = getCurrentInst();
   		String tph=null;

   		if(curr != null)
   		{
   			sb.append("<tr><td>当前作业指令<td>").append(curr.getJobNo());
	   		Queue q = instQueue;
	   		if(q != null && q.size()>0)
	   		{
		   		sb.append("<tr><td>队列中指令<td>");
		   		Enumeration<Instruction> insts = q.elements();
		   		Instruction inst;
		   		// Lists live job numbers with commas. After six numbers, the seventh live entry
		   		// adds "...共 N" instead, where N is the whole queue size including canceled
		   		// entries.
		   		int max = 5, cnt=0;
		   		
		   		while(insts.hasMoreElements())
		   		{
		   			inst = insts.nextElement();
		   			if(!isCanceled(inst))
		   			{
		   				if(cnt>0) sb.append(',');
			   			if(cnt > max)
			   			{
			   				sb.append("...共 ").append(q.size());
			   				break;
			   			}
			   			sb.append(inst.getJobNo());
			   			cnt++;
		   			}
		   		}
	   		}
	   		if(tph == null)tph = curr.getCarrier();
   		}
   		if(tph != null && tph.length()>0)
		{
			sb.append("<tr><td>托盘号<td>").append(tph);
		}
   		
		return sb.toString();
	}

	protected StringBuffer createHeader()
	{
		StringBuffer sb = new StringBuffer("<table border=1>");
		// Caption and header row; callers append their rows to the returned buffer.
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb;
	}

	public void setLinkedDevices(DeviceFacade[] devices)
	{
		linkedDevices = devices;
	}

	/**
	 * 如果所有关联设备都闲置，则返回true
	 * 
	 * @return true if 所有关联设备都闲置
	 */
	protected boolean linkedDevicesOnIdle()
	{
		// Read once into a local so the loop works on a single array; null or empty counts as
		// idle.
		DeviceFacade[] devices=linkedDevices;
		if(devices != null)
		{
			for(int i=0; i<devices.length; i++)
			{
				// Linked devices are asked with a null target instruction.
				if(!devices[i].检测是否闲置(null))
				{
					return false;
				}
			}
			
			return true;
		}	//// checking device is on idle

		return true;
	}
	
	static String toString(Queue q)
	{
		StringBuffer sb = new StringBuffer();
		Enumeration insts = q.elements();
		while(insts.hasMoreElements())
		{
			if(sb.length()>0)sb.append(',');
			// Joined by instruction number (getNo), not job number.
			sb.append(((Instruction)insts.nextElement()).getNo());
		}
		
		return sb.toString();
	}
	
	/**
	 * currInst 应该依然属于当前设备，否则更新currInst
	 * @param jobNo 作业号
	 * @return 与作业号对应的当前指令
	 */
	protected synchronized Instruction fetchInstruction(int jobNo)
	{
		Instruction an;
		
		// Job numbers outside 1 to 49999 are ignored and give null.
		if(jobNo<=0 || jobNo >=50000) return null;

		an = currInst;
		// A current instruction that is canceled or now carried by another device is dropped.
		if(isCanceled(an) || !device.getID().equals(an.getCarrierLoc()))
		{
			an=currInst=null;
		}
		
		if((an == null || an.getJobNo() != jobNo) && instQueue != null && instQueue.size()>0)
		{
			Instruction first=null;
			// Rotates the queue: live entries that do not match go back to the tail, and dead ones
			// are dropped. This stops when the match is dequeued, or when the first re-queued
			// entry comes round again, which means there is no match. Example: queue A(job
			// 5),B(job 7) searched for 7 takes A, re-queues it, then takes B and stops with B out
			// of the queue.
			while((an = instQueue.get()) != null)
			{
				if(an.getStatus() != null && device.getID().equals(an.getCarrierLoc()))
				{
					if(an.getJobNo() == jobNo)
					{
						break;
					}

					instQueue.put(an);
					if(first == an)
        			{
        				an = null;
        				break;
        			}
        			
        			if(first == null) first=an;
				}
			}			
		}
		
		// A match other than the current one takes over, and the previous current one goes back to
		// the queue head.
		if(an != null && an != currInst)
		{
			if(currInst != null)
			{
				instQueue.insertBeforeFirst(currInst);
			}
			currInst = an;
		}
		else if(currInst != null && currInst.getJobNo() != jobNo)
		{
			// The current one belongs to another job, so the reported job number has no
			// instruction here.
			return null;
		}
		
		return currInst;
	}

	public void notifyInstructionRemovedManually(Instruction inst)
	{
		// Checked again inside the lock, since currInst may change between the unlocked test and
		// taking the lock.
		if(inst == currInst)
		{
			if(debug>5)
			{
				debug("通知当前指令 "+inst+" 已删除");
			}
			synchronized(this)
			{
				if(inst == currInst)
					 fetchNext(inst);
			}
		}
		else
		{
			synchronized(this)
			{
				// A queued instruction is simply removed; the current one is instead replaced
				// through fetchNext.
				if(instQueue != null && instQueue.size()>0 && instQueue.remove(inst) && debug>5)
				{
					debug("通知队列中指令 "+inst+" 已删除");
				}
			}
		}
	}

	public void checkState()
	{
		/* empty */
	}
	
	public void 定期请求管理系统处理数据()
	{
		/* empty */
	}

	/**
	 * 当前系统状态写入恢复文件
	 * 
	 * @param os
	 * @throws IOException
	 */
	public void 保存状态到文件(ObjectOutputStream os) throws IOException
	{
		// Layout read back in the same order by 从文件中恢复状态: a null placeholder, last finished, last
		// passed, pallet number, current instruction, then a count and that many entries only when
		// current is non-null.
		os.writeObject(null);
		os.writeObject(this.lastFinishedInstruction);
		os.writeObject(this.lastPassedInstruction);
		os.writeObject(this.palletNo);
		int cnt;
		
		synchronized(this)
		{
			Queue q;
			Instruction x = currInst;// 放弃被撤销指令
			// Canceled instructions and those the analyzer no longer finds are written as null.
			if(isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo()) == null) x = null;
			os.writeObject(x);
		
			if(x != null)
			{
				// The count is the raw queue size; dropped entries still take a slot as null, so
				// the reader reads exactly the records written.
				cnt = (q=instQueue) != null?q.size():0;
				os.writeInt(cnt);
				if(cnt > 0)
				{
					Enumeration<Instruction> instructions = q.elements();
					
					while(instructions.hasMoreElements())
					{
						x = instructions.nextElement();
						if(isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo()) == null)
							x = null;
						os.writeObject(x);
					}
				}
			}
		}
	}
	
	/**
	 * 从恢复文件中恢复状态
	 * 
	 * @param is ObjectInputStream
	 * @throws IOException
	 */
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException
	{
		// Discards the placeholder written first by 保存状态到文件.
		is.readObject();
		
		this.lastFinishedInstruction = (Instruction)is.readObject();
		this.lastPassedInstruction = (Instruction) is.readObject();
		this.palletNo=(String) is.readObject();
		
		Instruction curr = (Instruction) is.readObject();
		// Without a current instruction, no count or queue entries follow in the stream, so
		// nothing more is read.
		if(curr != null)
		{
			this.currInst = curr;
			int cnt = is.readInt();
			if(cnt > 0)
			{
				Queue q = this.instQueue;
				// Restored entries are added after any already queued, and null records are
				// skipped.
				if(q == null) q = this.instQueue = new Queue<Instruction>();
				 
				for(int j=0; j<cnt; j++)
				{
					Object one = is.readObject();
					if(one != null) q.put(one);
				}
			}
		}
	}

	public boolean checkOffloadable(Instruction inst)
	{
		return 检测是否闲置(inst);
	}

	public void 通知扫到条码(String 托盘号, Boolean 手动)
	{
		// 托盘号可能是 null
		if(托盘号 != null && warn未扫描到托盘条码==device.getWarningMsg()) device.setWarningMsg(null);
		
		// Reference comparison: the same String instance as lastPalletNo skips validation and the
		// history update.
		if(托盘号 != lastPalletNo)
		{
			// Validation runs only once the device has reported a job and the number differs in
			// content from the last one.
			if(jobNo >=0 && 托盘号 != null && !托盘号.equals(lastPalletNo))
			{
	            String msg=null;
	            
	            if(有效托盘号规则 != null && !有效托盘号规则.matcher(托盘号).matches())
	            {
	            	msg = "非法托盘号 "+托盘号;
	            	// A rejected automatic scan clears palletNo before the warning is set.
	            	if(!Boolean.TRUE.equals(手动))
	            	{
	            		this.palletNo=null;
	            	}
	            }
	            else if(Boolean.TRUE.equals(手动))
	            {
	                // A manual entry is rejected if another device already holds the same pallet.
	                DeviceFacade x = analyzer.findDeviceOwnedPallet(托盘号);
	                if(x!=null && x != this) msg="设备 " + x + " 上有相同托盘 " + 托盘号;
	            }
	            
	            if(msg != null)
	            {
	                // Manual input gets an exception. An automatic scan gets a device warning and
	                // the method returns, so palletNo and the scan time are not updated.
	                if(Boolean.TRUE.equals(手动))
	                    throw new IllegalArgumentException(msg);
	                else
	        		    device.setWarningMsg(msg);
	        		    return;
	            }
	            
	            this.materialType=null;
			}
			// The outgoing pallet number becomes history before the new one is stored.
			lastPalletNo = this.palletNo;
		}
		this.palletNo = 托盘号;
		扫码开始时间 = System.currentTimeMillis();
	}

	/**
	 * 按名称在本类或设备对象中查找属性，并设置其值
	 * @param field
	 * @param value
	 */
	public void setFieldValue(String field, String value)
	{
		Field declaredField = null;
		Class cl;
		Object target = null;
		
		try
		{
			// Fields in this facade's class chain are searched first; the device's chain is
			// searched only if none matches.
			target = this;
			cl = target.getClass();
			declaredField = getDeclareField(cl, field);
		} 
		catch (SecurityException e)
		{
			error(e, "");
		}
		catch (NoSuchFieldException e)
		{
			target = device;
            cl = target.getClass();
			try 
			{
				declaredField = getDeclareField(cl, field);
			} 
			catch (SecurityException e1) 
			{
				error(e1, "");
			}
			catch (NoSuchFieldException e1) { /* empty */ }
		}
		
		if (declaredField == null)
		{
			// Also reached after a SecurityException, which is logged and leaves the field
			// unresolved.
			throw new RuntimeException("Not declare field "+field);
		}
		
		Class type = declaredField.getType();
		
		// setAccessible lets private and protected fields be written.
		declaredField.setAccessible(true);
		try
		{
			// Only the listed primitive types, Boolean and String are supported; for Boolean and
			// String an empty value sets null. Example: setFieldValue("debug", "2") sets this
			// facade's debug level to 2.
			if (type.equals(int.class))
			{
				declaredField.setInt(target, Integer.parseInt(value));
			}
			else if(type.equals(boolean.class))
            {
                declaredField.setBoolean(target, Boolean.parseBoolean(value));
            }
			else if (type.equals(Boolean.class))
				declaredField.set(target, "".equals(value)?null:Boolean.valueOf(value));
			else if (type.equals(short.class))
				declaredField.set(target, Short.parseShort(value));
			else if (type.equals(byte.class))
				declaredField.set(target, Byte.parseByte(value));
			else if (type.equals(long.class))
				declaredField.set(target, Long.parseLong(value));
			else if (type.equals(String.class))
				declaredField.set(target, "".equals(value)?null:value);
			else
				throw new RuntimeException("Not support field type "+type);
		}
		catch (Exception e)
		{
			// Parse and access failures come out as a RuntimeException carrying the original
			// exception's toString text.
			throw new RuntimeException(e.toString());
		}
	}
	
	private static Field getDeclareField(Class cl, String field) throws NoSuchFieldException
	{
		// Climbs one superclass per miss and fails once Object is reached.
		if (cl.equals(Object.class)) 
		{
			throw new NoSuchFieldException(field);
		}
		
		try
		{
			return cl.getDeclaredField(field);
		} 
		catch (NoSuchFieldException e)
		{
			return getDeclareField(cl.getSuperclass(), field);
		}
	}
	
	/**
	 * 拼接时间成字符串
	 */
	public String formatTime(long t)
	{
		// The shared SimpleDateFormat is used under its own lock.
		synchronized(dateFormat)
		{
			// The pattern M-d H:mm:ss prints month, day and hour without zero padding.
			return dateFormat.format(new Date(t));
		}
	}
}
