package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * AGV与wcs通信
 */
public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler,
												 MotorStatusChangeObserver,
												 MessageResender { 
	private volatile byte pause = 0;

	private volatile DeviceFacade targetToOffload;
	
	private PortComm[] ports;
	
	private Motor motorX, motorY, motorZ;	
	
	private volatile byte[] lastSentCommandBytes;//上次下发的电报，以便重发之用
	
	private volatile Instruction autoBackRetrievalInstruction;
	
	volatile boolean beOffloading;
	volatile DeviceFacade offloadingTarget;
	
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList();	
	private volatile long 最近发送任务电报时间;
	private volatile int 提前传递到输送设备的任务号 = -1;
	
	final List<Instruction> 待回库指令 = new ArrayList();
	StockCell 灭火水箱库位, 紧急卸货地址;
	
	private long 最近状态改变时间 = 0L;
	int phase;
	Instruction curr1;
	Instruction curr2;
	int agvaddr_copy = 0;
	
	public synchronized boolean 尝试卸货() {
		Instruction instruction = fetchInstruction(jobNo);
		if( instruction == null ) {
			if( targetToOffload != null )
				targetToOffload = null;
			if( debug > 1 )
				debug("申请卸货时，指令丢失");
			return false;
		}
		TransDevice ssiTo = null;
		// When the AGV is empty this requests a pickup; otherwise it requests an offload.
		if( isEmpty() ) {
			TransDevice ssi = 找到对接输送设备(instruction.getFrom());//取货地址
			if( ssi != null && !ssi.检测是否允许取走托盘(instruction)) {
				if( debug > 0 )
					debug(instruction + " 从 " + ssi + " 申请取货失败");
				targetToOffload = ssi;
				return false;
			}
			sendSimpleCommand((byte) 51, instruction);
			// The step only moves forward, from 3 to 4; other steps are left unchanged.
			if( instruction.step == 3 ) {
				instruction.step = 4;
			}
			targetToOffload = null;
			if( debug > 2 )
				debug(instruction + " 成功申请取货");
		}
		else {
			if( instruction.step <= 4 ) {
				instruction.step = 5;
			}
			ssiTo = 获取卸货设备(instruction);
			// With no offload device, the telegram is still sent, but the call reports failure and
			// clears both targets.
			if( ssiTo == null ) {
				if( debug > 1 )
					debug(instruction + " 申请卸货到 " + instruction.getTo() + " 失败");
				targetToOffload = ssiTo;
				offloadingTarget = null;
				sendSimpleCommand((byte) 51, instruction);
				return false;
			}			
			StockCell toTemp = instruction.getTo();
			// toTemp is compared by reference below: if checking the device changed the
			// instruction's destination, the device is looked up again.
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
				// targetToOffload remembers which device blocked the request.
				targetToOffload = ssiTo;
				offloadingTarget = null;
				return false;
			}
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

	/**
	 * A frame must start with '(' and end with ')'. On failure the exception carries the count of
	 * bytes up to and including the first ')', or the whole length if there is none, so the caller
	 * can skip that many.
	 */
	private void checkMessage(byte[] data, int begin, int len)
		throws InvalidMessageException {
		if( data[begin] != '(' || data[begin+len-1] != ')' ) {
			if( debug > 5 ) {
				debug("连接的串口上报的电报不正确 " + new String(data, begin, len));
			}
			int idx = 0;
			for(; idx < len; idx++)
				if( ')' == data[idx+begin] ) {
					idx++;
					break;
				}
			
			throw new InvalidMessageException(idx);
		}
	}

	private void writeAddr(byte[] cmd, StockCell locNo, int offset) {
		short[] address = convertCellNo(locNo);
		for(int i = 0; i < address.length; i++)
			write(cmd, i+offset, address[i]);
	}
	
	/**
	 * A resending of 0 records cmd as the last sent telegram, a positive value reports it as the
	 * Nth resend, and a negative value does neither.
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
		// Byte 2 is the telegram type; sending 49, 50 or 51 starts the 6 second guard checked in
		// 送回之前出库托盘.
		byte cmdType = cmd[2];
		if( cmdType == 49 
				|| cmdType == 50
				|| cmdType == 51 ) {//任务
			最近发送任务电报时间 = System.currentTimeMillis();
		}
		最近状态改变时间 = 0L;
	}

	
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
	 * Registers this as the motor's status observer, so motorX must not be null.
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
	
	@Override
	public void motorStatusChanged(String motorID, int oldStatus, int newStatus,
									long changeTime) {
		//电机停止时记录运行时间
		if( oldStatus != 0 && newStatus == 0 ) {
			runtimeLogger.record(motorID, changeTime, System.currentTimeMillis());
		}
	}
	
	public boolean hasReadyToExecuteStoreJob() {
		synchronized(就快要执行的入库任务) {
			List<Instruction> list = 就快要执行的入库任务;
			// Canceled entries are removed during the scan, and i-- keeps the index on the element
			// that moved into the gap.
			for(int i = 0; i < list.size(); i++) {
				if( !isCanceled(list.get(i)) )
					return true;
				else
					list.remove(i--);
			}
			return !list.isEmpty();
		}
	}
	
	public void putReadyToExecuteStoreJob(Instruction inst) {
		synchronized(就快要执行的入库任务) {
			// Duplicates, as judged by equals, are not added.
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
	
	@Override
	public String 获取详细状态信息() {
		StringBuffer buf = new StringBuffer("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		// Phase values not listed below are shown as 未知.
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
		// Returns null, not an empty string, when no address was collected.
		if( addresses.length() > 0 )
			return addresses.toString();
		return null;
	}
	
	/**
	 * Preconditions: nothing on board, idle, and at least 6000 ms since the last task telegram.
	 * The current instruction goes back to the front of the queue before inst replaces it.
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
	 * Field order must match 从文件中恢复状态 exactly; the int 1 is a version marker.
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
	
	
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException,
	ClassNotFoundException {
		super.从文件中恢复状态(in);
		autoBackRetrievalInstruction = (Instruction) in.readObject();
		// Files with version 0 carry no pause or forwarded job number, so those fields keep their
		// current values.
		int version = in.readInt();
		agvaddr_copy = in.readInt();
		if( version > 0 ) {
			pause = in.readByte();
			提前传递到输送设备的任务号 = in.readInt();
		}
	}
	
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
		// pos 1 creates a placeholder inbound instruction when none is current; pos 2 needs an
		// existing one.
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
	 * A smoke alarm allows new tasks only when the AGV is empty, while 可忽略的报警 accepts it whether
	 * loaded or not.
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
	private boolean 可忽略的报警(String alarmDesc) {
		if (alarmDesc == null || alarmDesc.endsWith("地址错") || alarmDesc.indexOf("烟") >= 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * inst always becomes current, and any previous instruction goes back to the front of the
	 * queue. When offline, only the current instruction changes.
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
				// A loaded AGV is sent to 紧急卸货地址 under the facade's jobNo, not inst's; nothing is
				// sent if that address is null.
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
	
}
