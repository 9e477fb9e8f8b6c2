package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 堆垛机包装类。
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	private volatile byte pause = 0;		//设备暂停
	private volatile DeviceFacade targetToOffload;
	static byte[] COMMAND_BYTES; 
	private PortComm[] ports;
	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private Motor motorX, motorY, motorZ;
	private volatile byte[] lastSentCommandBytes;
	private volatile Instruction autoBackRetrievalInstruction;		//自动回退的出库指令
	volatile boolean beOffloading;
	volatile DeviceFacade offloadingTarget;
	
	/**
	 * 可下发的放货作业
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

	private volatile long 最近发送任务电报时间;	//向设备发出任务，存入或取出
	private volatile int 提前传递到输送设备的任务号 = -1; 
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	StockCell 灭火水箱库位;
	StockCell 紧急卸货地址;

	private long 最近状态改变时间 = 0;

	private void sendSimpleCommand(byte command, Instruction task) {
		int taskNo = this.jobNo;
		StockCell addr = null;
		if (task != null) { 
			// Commands 54 and 60 keep the job number the device last reported; every other command
			// carries the task's own job number.
			if (54 != command && 60 != command)
				taskNo = task.getJobNo();
			// The load state picks the address: an empty device gets the pick-up address and a
			// loaded one the drop-off address. Each is also kept as the most recent address of its
			// kind.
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
		// With no telegram template, the command is written through OPC rather than as a byte
		// frame.
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr, command, taskNo);
			return;
		}
		// The template is cloned so the shared bytes stay unchanged between sends.
		byte[] busData = (byte[]) COMMAND_BYTES.clone();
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
		发送电报(busData, command != 56 && command == 55 && command == 53 ? 0 : -1); 
	}

	/**
	 * 申请卸货；设备上无货时申请取货
	 */
	public synchronized boolean 尝试卸货() {
		// The task is looked up by the job number the device reports. If it is missing, any
		// pending offload target is cleared.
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
			// Step 5 marks the offload phase. The step is only ever raised, never lowered.
			if (task.step <= 4)
				task.step = 5;
			ssj = 获取卸货设备(task);
			// With no offload device, command 51 is still sent, but failure is reported and both
			// targets are cleared.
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
				// The idle check can change the destination, so the offload device is looked up
				// again.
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
			// A null conveyor means the pick needs no handover permission.
			if (ssj != null && !ssj.检测是否允许取走托盘(task)) {
				if (debug > 0)
					debug(task + " 从 " + ssj + " 申请取货失败");
				targetToOffload = ssj;
				return false;
			}
			sendSimpleCommand((byte) 51, task);
			// A successful pick request moves step 3 to 4 and leaves other steps as they are.
			if (task.step == 3) {
				task.step = 4;
			}
			targetToOffload = null;
			if (debug > 2)
				debug(task + " 成功申请取货");
		}
		return true;
	}

	private TransDevice 获取卸货设备(Instruction in) {
		if (analyzer.isOutward(in)) {
			return analyzer.getSsjFrom(in);
		}
		// A transfer that ends on another stacker offloads to the source-side conveyor.
		if (analyzer.isTransfer(in) && analyzer.getDdjTo(in) != this) {
			return analyzer.getSsjFrom(in);
		}
		return 找到对接输送设备(in.getTo());
	}

	
	/**
	 * A frame is accepted only if it starts with '(' and ends with ')'. Otherwise the exception
	 * carries how many bytes to skip: up to and including the first ')', or len if there is none.
	 * For "ab)(x" the count is 3.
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
	 * A failure on any port stops the send and leaves all state untouched. A count of 0 keeps the
	 * bytes as the last unexecuted telegram. A positive count reports a resend, and a negative
	 * count does neither.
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
		// Only commands 49, 50 and 51 refresh the task-telegram time that the 6-second guard in
		// 送回之前出库托盘 checks.
		if (49 == commandClass || 50 == commandClass || 51 == commandClass)
			this.最近发送任务电报时间 = System.currentTimeMillis();
		最近状态改变时间 = 0;
	}

	@Override
	public void resend(byte[] message, int count) {
		// Any pause bit blocks resending.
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

	@Override
	public void motorStatusChanged(String dev, int newStatus, int oldStatus, long duration) {
		// Run time is recorded only when a motor leaves status 0.
		if (newStatus != 0 && oldStatus == 0)
			runtimeLogger.record(dev, duration, System.currentTimeMillis()); 
	}

    /**
     * Canceled entries are removed during the scan. It returns true at the first live entry and
     * false once every entry has been dropped.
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

	public void putReadyToExecuteStoreJob(Instruction in) {
		synchronized(就快要执行的入库任务) { 
			// The same instruction is never queued twice.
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
	  

	@Override
	public String 获取详细状态信息() { 
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID()); 
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		if (jobType >= 48) {
			// jobType 48 and 50 are shown as idle. Values below 48 add no row.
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
					// At most six job numbers are listed, followed by the queue total.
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
	 * Builds a comma-separated list of quoted addresses, adding the source as well for queued
	 * entries with priority below -1. Returns null when the list is empty.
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
  
	synchronized void 送回之前出库托盘(Instruction in) {
		if (!device.isEmpty())
			throw new IllegalStateException(this + "上有货");
		if (!检测是否闲置(in))
			throw new IllegalStateException(this + "未处于闲置状态");
		// Refused within 6 seconds of the last task telegram.
		if (System.currentTimeMillis() - 最近发送任务电报时间 < 6000)
			throw new IllegalStateException(this + "离最近一次发送给设备的电报后6秒内操作");
		// 把当前指令放回队列头部
		Instruction old = getCurrentInst();
		if (old != null) {
			// The displaced instruction goes back to the head of the queue so it runs next.
			instQueue.insertBeforeFirst(old);
		}
		this.currInst = in;
		recordLocation(in);
		this.autoBackRetrievalInstruction = in;
		确定执行任务(in, true); 
	}
 
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeObject(autoBackRetrievalInstruction);
		// This marker precedes pause and the early-handover job number. Restore reads those two
		// only when the marker is positive, so the write and read order must match.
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

	void 处理火灾报警(int action) {
		Stacker device = this.device;
		if (device.isEmpty()) {
			throw new IllegalStateException("并未检测到货物");
		}
		if (!device.isOnline()) {
			throw new IllegalStateException("设备未联机");
		}
		// Requires a loaded, online device with fork position 132 and status 48 or 50.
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
	 * A smoke alarm still allows sending a task only when the device is empty. 可忽略的报警 ignores it
	 * regardless of load.
	 */
	private boolean 可下发任务的报警(String defect) {
		return defect == null || defect.endsWith("地址错") || (defect.indexOf("烟") >= 0 && isEmpty());
	}
	
	private boolean 可忽略的报警(String defect) {
		return defect == null || defect.endsWith("地址错") || defect.indexOf("烟") >= 0;
	}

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
		// Only an online device is commanded. A loaded one goes to the emergency address, if one
		// is set, with command 50. An empty one picks with command 60.
		if (device.isOnline()) {
			if (!device.isEmpty()) {
				if (紧急卸货地址 != null)
					writeMessageWithOpc(紧急卸货地址, (byte) 50, jobNo);
			} else {
				writeMessageWithOpc(获取取货地址(in), (byte) 60, in.getJobNo());
			}  
		}
	}
  
	public boolean is人工暂停执行(Instruction in) {
		InstAnalyzer analyzer = this.analyzer;
		// Pause bit 2 covers tasks leaving from this stacker, that is, tasks whose destination is
		// absent or on another stacker. Bit 1 covers all others.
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
