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

public class AgvCar extends DeviceFacade<Agv> implements MessageHandler,MotorStatusChangeObserver,MessageResender{
	/**
	 * 暂停标志，非0时忽略电报重发
	 */
	private volatile byte pause = 0;
	private volatile DeviceFacade targetToOffload;
	
	private PortComm[] ports;
	
	private Motor motorX,motorY,motorZ;

	private volatile byte[] lastSentCommandBytes;
	
	/**
	 * 送回之前出库托盘时自动下发的指令
	 */
	private volatile Instruction autoBackRetrievalInstruction;
	volatile boolean beOffloading;
	volatile DeviceFacade offloadingTarget;
	/**
	 * 即将执行的入库任务
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList();
	
	/**
	 * 最近一次发送任务电报的时间点
	 */
	private volatile long 最近发送任务电报时间; 

	/**
	 * 提前传递到输送设备的任务号
	 */
	private volatile int 提前传递到输送设备的任务号 = -1;

	/**
	 * 等待回库的指令
	 */
	final List<Instruction> 待回库指令 = new ArrayList<>();
	
	/**
	 * 灭火水箱库位
	 */
	StockCell 灭火水箱库位;
	
	/**
	 * 接收烟感处理任务时，有货车辆的紧急卸货地址
	 */
	StockCell 紧急卸货地址;

	private long 最近状态改变时间 = 0;

	int phase;
	Instruction curr1;
	Instruction curr2;
	int agvaddr_copy = 0;

	/**
	 * 申请卸货（有货时）或取货（无货时）
	 */
	public synchronized boolean 尝试卸货(){
		Instruction workingInst = fetchInstruction(jobNo);
		if(workingInst == null){
			if(targetToOffload!=null)
				targetToOffload = null;
			if(debug>1)
				debug("申请卸货时，指令丢失");
			return false;
		}
		// Loaded means offload and empty means pickup. Offload raises step to at least 5.
		if(!isEmpty()){
			if(workingInst.step<5)
				workingInst.step = 5;
			TransDevice trans = 获取卸货设备(workingInst);
			if(trans!=null){
				StockCell targetAddr = workingInst.getTo(); 
				if(trans.检测是否闲置(workingInst)){
					sendSimpleCommand((byte) 51, workingInst);
					// sendSimpleCommand may replace the destination cell. This is a reference
					// comparison, so the docking device is looked up again for the new cell.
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
				// The destination may also change during the idle check, so the device is looked
				// up again before being remembered as the pending target.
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
			// With no docking conveyor at the source, pickup is granted without a conveyor check.
			if(trans == null || trans.检测是否允许取走托盘(workingInst)){
				sendSimpleCommand((byte) 51, workingInst);
				// Only step 3 advances to 4, so a later step is never moved back.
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
	 * Valid frames start with 0x28 '(' and end with 0x29 ')'. On a bad frame the exception carries
	 * the byte count up to and including the first ')', or the whole count when no ')' is present.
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
	
	private void writeAddr(byte[] telegram, StockCell addr, int pos) {
		short[] y = convertCellNo(addr);
		for (int j = 0; j < y.length; j++) {
			write(telegram, j+pos,y[j]);
		} 
	}

	/**
	 * Sends to every port in order. The first port that throws stops the loop, so later ports are
	 * skipped and neither the resend buffer nor the timestamps are updated.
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
		// resendCount 0 marks an original send and keeps it for resend(). A positive count is a
		// resend and is reported as an error. A negative count does neither.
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
	
	@Override
	public void resend(byte[] previousCommand,int index) {
		// While paused, resends are dropped rather than queued.
		if(pause != 0){
			debug("堆垛机暂停了，电报重发被忽略");
			return;
		}
		发送电报(previousCommand, index);
	}

	void setMotorX(Motor motorX) {
		this.motorX = motorX;
		// Registers this car as the motor's status observer.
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
	public void motorStatusChanged(String id, int newStatus, int oldStatus,long runningTime) {
		// Runtime is logged only on the transition from status 0 to non-zero.
		if(newStatus!=0 && oldStatus == 0){
			runtimeLogger.record(id, runningTime,System.currentTimeMillis());
		}
	}

	public boolean hasReadyToExecuteStoreJob(){
		synchronized (就快要执行的入库任务) {
			// Cancelled entries are removed while scanning, and i-- offsets the index shift. If
			// the loop ends, every entry was removed, so the final return is false.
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

	public void putReadyToExecuteStoreJob(Instruction newOne) {
		synchronized (就快要执行的入库任务) {
			// Entries equal to an existing one are not added twice.
			if(就快要执行的入库任务.indexOf(newOne)<0)
				就快要执行的入库任务.add(newOne);
		}
	}
	
	void removeReadyToExecuteStoreJob(Instruction item) {
		synchronized (就快要执行的入库任务) {
			就快要执行的入库任务.remove(item);
		}
	}
	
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
	 * Builds a quoted, comma-separated cell list such as 'A','B' from queued targets, the current
	 * target and pending returns. Returns null when nothing is found.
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
				// Queued instructions with priority below -1 also reserve their source cell.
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
	 * Requires an empty, idle device and at least 6 s since the last task telegram. Otherwise it
	 * throws without changing any state.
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
			// The preempted instruction goes back to the queue front so it runs next.
			instQueue.insertBeforeFirst(currentInst);
		}
		this.currInst = currInst;
		recordLocation(currInst);
		autoBackRetrievalInstruction = currInst;
		确定执行任务(currInst, true);
	}
	
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeObject(autoBackRetrievalInstruction);
		// Stream layout version. 从文件中恢复状态 must read the fields in this exact order. Streams with
		// version 0 lack pause and the early-passed job number.
		out.writeInt(0x1);
		out.writeInt(agvaddr_copy);
		out.writeByte(pause);
		out.writeInt(提前传递到输送设备的任务号);
	}
	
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
		Agv agv = device;
		// Requires cargo on board, online, fork position 132 and status 48 or 50. Any other state
		// throws before anything is sent.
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
			// With no current instruction, an inbound instruction numbered 10000 is made up so the
			// cargo can still go to the tank cell. Modes other than 1 and 2 do nothing.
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
		// Unlike 可忽略的报警, a smoke alarm allows new tasks only when the vehicle is empty.
		return message==null || message.endsWith("地址错") || 
				(message.indexOf("烟")>=0&&isEmpty());
	}
	
	/**
	 * 可忽略的报警：无报警、地址错或烟感报警
	 */
	private boolean 可忽略的报警(String message) {
		return message==null || message.endsWith("地址错") || message.indexOf("烟")>=0;
	}

	public synchronized void 接收烟感处理任务(Instruction newInstr) {
		recordLocation(newInstr);
		Instruction currentInst = getCurrentInst();
		Agv agv = device;
		// The new instruction always becomes current, and any previous one is requeued at the
		// front. When offline, only this swap happens.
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
					// Uses the current jobNo, not the new instruction's. Nothing is sent when no
					// emergency address is configured.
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
}
