/*
 * Adapts a PLC-driven production line with an attached special machine to the warehouse control
 * framework, built on a Chain device model. PLC signal changes enter through adviseData, which
 * updates the chain's flags, counters and order data and queues status records in jarr. Periodic
 * calls (checkState, 定期请求管理系统处理数据, 定期上报Mes库存) turn those flags into PLC telegrams, AGV actions and
 * MES requests. Both periodic request paths, and checkState, wait at least 5 seconds after the
 * last telegram. 保存状态到文件 and 从文件中恢复状态 must read and write fields in the same order.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Keeps two groups of state: pallet and inbound fields used by the reset, barcode and registration
 * paths, and order, counter and AGV hand-off fields fed by adviseData and consumed by checkState
 * and the MES calls.
 */
public class Ssj2 extends TransDevice<Chain> {
	
	/**
	 * Last raw value of the "error" signal; values above 50 select the ERROR1 table.
	 */
	int error_index=0;
	boolean autoConfirm=false;
	/**
	 * -1 means no pending empty-time mark; an automatic barcode scan resets it to -1.
	 */
	protected volatile long becomeEmptyTime=-1;
	
	boolean 入库口=false;
	boolean 未找到任务时自动托盘退回;
	public static final String warn前端有货未上报请求入库="未请求入库";
	public static final String warn无货未上报允许放货="未允许放货";
	protected long 前端照到托盘开始时间;
	private volatile String lastErrMsg;
	boolean 未扫码自动退出;
	private boolean 有货后请求了一次入库;
	/**
	 * Set after a successful full-position request to MES so it is not repeated; adviseData clears
	 * it when 前有货 drops from goods to no goods.
	 */
	boolean requestwms=false;
	int 订单实时数量;
	int 当前接料框实时数量;
	int 满料框数量;
	/**
	 * Each last_上次 field keeps the value its counterpart held before the most recent PLC update,
	 * for display in the status table.
	 */
	int last_上次订单实时数量;
	int last_上次当前接料框实时数量;
	int last_上次满料框数量;
	int last_上次储料仓库存数量;
	int 储料仓库存数量;
	int last_上次线体库存数量;
	int 线体库存数量;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	int 工单号;
	int last_上次工单号;
	int 订单产量;
	boolean 订单强制完成=false;
	int 当前数量;
	int 当前重量;
	/**
	 * These AGV hand-off flags are one-shot requests: checkState acts on each and then resets it
	 * to false.
	 */
	boolean 双工位满料位agv就绪=false;
	boolean 双工位满料位agv取货完成=false;
	boolean 双工位空料位agv就绪=false;
	boolean 双工位空料位agv放货完成=false;
	boolean 双工位倒料位agv就绪=false;
	boolean 双工位倒料位agv倒料完成=false;
	boolean 空料位运行=false;
	boolean 专机联机=false;
	/**
	 * Holds the AGV instruction finished most recently, kept for the status table after the
	 * empty-position drop-off clears agv正在执行的指令.
	 */
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	/**
	 * checkState dispatches the empty-position AGV action only when this phase is 19 or 23, then
	 * resets it to 0.
	 */
	int agv_phase=0;
	List<Instruction> insts1=new ArrayList<Instruction>(2);
	protected volatile long 最近向MES请求任务时间;
	/**
	 * Pending status records for MES, at most one per producer and code pair; every access
	 * synchronizes on this array.
	 */
	JSONArray jarr=new JSONArray();
	
	/**
	 * Creates a new instruction queue per instance, so queued instructions are never shared
	 * between conveyors.
	 */
	public Ssj2(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}
	
	/**
	 * Alarm texts indexed by the PLC error code; index 0 is null, so code 0 yields no alarm
	 * message and no emitted error.
	 */
	static final String[] ERROR = {
		null,
		"专机故障报警",
		"急停报警",
		"入口移载升降电机过载报警",
		"入口移载输送电机过载报警",
		"输送电机过载报警",
		"出口移载输送电机过载报警",
		"出口移载升降电机过载报警",
		"爬坡电机过载报警",
		
		"入口移载升降电机超时报警",
		"入口移载输送电机超时报警",
		"输送电机超时报警",
		"出口移载输送电机超时报警",
		"出口移载升降电机超时报警",
		"爬坡电机超时报警",
		"空箱位有箱状态不符",
		"收料位有箱状态不符",
		"满料位有箱状态不符"
	};
	/**
	 * Second alarm table, used for codes above 50 after subtracting 50; for example, code 53 looks
	 * up index 3.
	 */
	static final String[] ERROR1 = {
		null,
		"专机故障报警",
		"急停报警",
		"入口电机过载报警",
		"出口电机过载报警",
		"爬坡电机过载报警",
		"入口电机超时报警",
		"出口电机超时报警",
		"空箱位有箱标志不一致",
		"第一收料位有箱标志不一致",
		"第二收料位有箱标志不一致",
		"满箱位有箱标志不一致",
		"计数光电传感器异常"
	};
	
	@Override
	protected void adviseData(String source,String itemId, Variant oldValue, Variant newValue) {
		// Dispatches on the signal name. Single-bit signals test only bit 0, so a raw value of 3
		// reads as true and a value of 2 reads as false.
		Chain d=device;
		int newStatus=newValue.iValue;
		int oldStatus=oldValue.iValue;
		if (debug>=3)
			debug("信号 "+itemId+" 当前值＝"+newStatus);
		// For the state signals below, the chain flag is written only when it changes, and a
		// true-to-false transition is logged.
		if ("线体状态"==itemId) {
			boolean b = d.isXtstarted();
			boolean x = ((newStatus & 0x1)==1);
			if (b != x)
			d.setXtstarted((newStatus & 0x1)==1);
			if (b && ! x)
				debug(".自动切换到手动处理");
		}
		else if ("线体开机状态"==itemId) {
			boolean b = d.isOnline();
			boolean x = ((newStatus & 0x1)==1);
			if (b != x)
			d.setOnline((newStatus & 0x1)==1);
			if (b && ! x)
				debug(".线体开机启动切换到未启动");
		}
		else if ("线体故障"==itemId) {
			boolean b = d.isXterror();
			boolean x = ((newStatus & 0x1)==1);
			if (b != x)
			d.setXterror((newStatus & 0x1)==1);
			if (b && ! x)
				debug(".线体故障切换到正常");
		}
		else if ("专机运行状态"==itemId) {
			boolean b = d.isZjstarted();
			boolean x = ((newStatus & 0x1)==1);
			if (b != x)
			d.setZjstarted((newStatus & 0x1)==1);
			if (b && ! x)
				debug(".专机运行切换到未运行");
			// The status record goes to MES only when the raw value changed, which avoids queueing
			// duplicate entries.
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("专机故障"==itemId) {
			boolean b = d.isZjerror();
			boolean x = ((newStatus & 0x1)==1);
			if (b != x)
			d.setZjerror((newStatus & 0x1)==1);
			if (b && ! x)
				debug(".专机故障切换到正常");
		}
		else if ("后有货"==itemId) {
			boolean b = d.isAvailBack();
			boolean x = ((newStatus & 0x1)==1);
			// Inverted mapping: bit 0 set means no goods at the back, so a raw value of 1 gives
			// availBack false.
			if (x) d.setAvailBack(false);
			else d.setAvailBack(true);
		}
		else if ("空位运行"==itemId) {
			boolean x = ((newStatus & 0x1)==1);
			if (x) 空料位运行=true;
			else 空料位运行=false;
		}
		else if ("空位完成"==itemId) {
		}
		else if ("前有货"==itemId) {
			boolean b = d.isAvailAhead();
			boolean x = ((newStatus & 0x1)==1);
			if (b != x)
			d.setAvailAhead(x);
			// The rising edge records when a pallet first appeared at the front. The falling edge
			// re-arms the full-position MES request in 定期请求管理系统处理数据.
			if (! b && x) {
				前端照到托盘开始时间 = System.currentTimeMillis();
			} else if (b && ! x) {
				debug(".前端有货到无货信号处理");
				requestwms=false;
			}
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("满位完成"==itemId) {
		}
		else if ("订单完成"==itemId) {
			// Acts only on a change to 1. It confirms the order to the PLC, flushes pending status
			// to MES and finishes the matching instruction, then writes 0 to the PLC work-order
			// number.
			if (oldValue.iValue!=newValue.iValue)	
			{
				if (newValue.iValue==1)
				{
					发送命令电报(1, -1, "订单确认完成");
					定期上报Mes库存();
					订单完成(String.valueOf(工单号));
					发送命令电报(0, -1, "工单号");
				}
			}
		}
		else if ("专机准备中"==itemId) {
		}
		else if ("专机就绪"==itemId) {
		}
		else if ("线体就绪"==itemId) {
		}
		else if ("所有设备就绪"==itemId) {
		}
		else if ("专机联机"==itemId) {
			boolean x = ((newStatus & 0x1)==1);
			if (x) 专机联机=true;
			else 专机联机=false;
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("订单实时"==itemId) {
			// The counters below shift the previous value into the last_ field before storing the
			// new one, so the status table can show both.
			last_上次订单实时数量=订单实时数量;
			订单实时数量=newValue.iValue;
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("每框实时"==itemId) {
			last_上次当前接料框实时数量=当前接料框实时数量;
			当前接料框实时数量=newValue.iValue;
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("jobNo"==itemId) {
			lastJobNo = jobNo;
			jobNo = newValue.iValue;
			// jobNo is stored before 设备上报新任务号, which reads it together with lastJobNo.
			if (jobNo!=0 && d.isOnline()) {
			}
			设备上报新任务号(jobNo);
		}
		else if ("出料口满框数量" == itemId) {
			last_上次满料框数量 = 满料框数量;
			满料框数量 = newValue.iValue;
		}
		else if ("储料仓库存数量" == itemId) {
			last_上次储料仓库存数量 = 储料仓库存数量;
			储料仓库存数量 = newValue.iValue;
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("线体库存数量" == itemId) {
			last_上次线体库存数量 = 线体库存数量;
			线体库存数量 = newValue.iValue;
		}
		else if ("开机准备时间" == itemId) {
			开机准备时间 = newValue.iValue;
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("设备运转时间" == itemId) {
			设备运转时间 = newValue.iValue;
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("待机时间" == itemId) {
			待机时间 = newValue.iValue;
			if (oldStatus!=newStatus)
			{
				deviceStatus(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("专机工单号" == itemId) {
			last_上次工单号 = 工单号;
			工单号 = newValue.iValue;
		}
		
		else if ("error" == itemId) {
			error_index = newValue.iValue;
			String err;
			// For example, a raw value of 57 passes ERROR1 and 7 to getError, while 12 passes
			// ERROR and 12.
			if(newValue.iValue>50) {
				err = this.getError(ERROR1, newValue.iValue-50);
			}else {
				err = this.getError(ERROR, newValue.iValue);
			}
			d.setErrorMsg(err);
			if (err != null)
				dso.emitError(d.getID(), err);
			if (oldStatus!=newStatus)
			{
				// Error changes are sent through dataChangedToMes, not queued in jarr.
				dataChangedToMes(d.getID(), source, String.valueOf(newStatus), "");
			}
		}
		else if ("订单强制完成" == itemId) {
			订单强制完成 = ((newStatus & 0x1)==1);
		}
		else if ("订单产量" == itemId) {
			订单产量 = newValue.iValue;
		}
		
		else {
			// Signals not named above go to the superclass handler, which does not receive the
			// source argument.
			super.adviseData(itemId, oldValue, newValue);
		}
	}
	
	@Override
	public void 订单完成(String workOrder) {
		// Looks up the instruction for the work order. If none exists it logs and returns without
		// touching the listener; otherwise it hands the instruction to instLsnr.finish.
		analyzer.getInstsContainer(getID());
		Instruction curInst = null;
		Instruction 工单指令 = analyzer.findInstructionByWorkOrder(workOrder);
		if(工单指令==null)
		{
			debug(getID()+" 工单指令不存在 "+workOrder);
			return;
		}
		curInst = 工单指令;
		if(curInst != null)
			instLsnr.finish(curInst);
	}
	
	@Override
	public void MES强制订单完成(String workOrder,String flag) {
		// Flag "1" asks the PLC to force completion and leaves the local instruction alone. Any
		// other flag finishes the matching instruction directly through 订单完成.
		if("1".equals(flag)) {
			发送命令电报(1, -1, "工单强制完成");
			debug(getID() + " 工单号：" + workOrder + " MES强制完成");
		}else {
			订单完成(workOrder);
			debug(getID() + " 工单号：" + workOrder + " WCS强制完成");
		}
	}
	
	@Override
	public void 下发MES工单任务(Instruction inst) {
		// The telegrams go in this order: reset the counter, then send total quantity, quantity
		// per box and work order. A work order that is not numeric throws from parseInt before the
		// instruction is marked BUSY.
		发送命令电报(1, -1, "当前产量清零");
		发送命令电报(inst.getQty(), -1, "订单生产总量");
		发送命令电报(inst.mlkqty, -1, "每箱接料数量");
		发送命令电报(Integer.parseInt(inst.workorder), -1, "工单号");
		inst.setStatus(Instruction.BUSY);
	}
	
	@Override
	public void 下发开机动作(String dataValue) {
		发送命令电报(Integer.parseInt(dataValue), -1, "设备开关");
	}
	
	@Override
	public void 下发设备报工启动停止(String dataValue) {
		发送命令电报(Integer.parseInt(dataValue), -1, "专机暂停");
	}
	

	/**
	 * Stamps the record with the current local time. It replaces any pending record for the same
	 * producer and code, so only the newest value per signal is queued until 定期上报Mes库存 sends the
	 * batch.
	 */
	public void deviceStatus(String producer,String code,String status,String remark) {
		Date date= new Date(System.currentTimeMillis());
		SimpleDateFormat ft= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String changetime=ft.format(date);
		synchronized(jarr) {
		if(jarr.size()>0) {
			for(int i=0;i<jarr.size();i++) {
				JSONObject jobj=(JSONObject) jarr.get(i);
				String producer1=jobj.getString("producer");
				String code1= jobj.getString("code");
				if(producer.equals(producer1)&&code.equals(code1)) {
					jarr.remove(i);
				}
			}
		}
		JSONObject object=new JSONObject();
 		object.put("producer", producer);
 		object.put("code", code);
 		object.put("value", status);
 		object.put("changetime", changetime);
 		object.put("remark", remark);
		jarr.add(object);
		}
	}
	
	@Override
	public void 定期上报Mes库存() {
		Chain c = device;
		// While the line is offline nothing is sent, and the records stay queued.
		if (!c.isOnline())
		{
			未自动生成任务原因="未联机启动";
			return;
		}
		synchronized(jarr) {
			if(jarr.size()>0) {
				// The batch is cleared only after a successful send, so a failed upload is retried
				// on the next call with any newer records merged in.
				if( deviceStatusToMes(c.getID(),jarr.toJSONString()))
				{
					jarr.clear();
				}
			}
		}
	}
	
	@Override
	protected void 设备上报新任务号(int newJob)  {
		super.设备上报新任务号(newJob);
		// A newly reported job makes any telegram still waiting for execution obsolete.
		最近下发给PLC的电报=null;		
		if (托盘注册点) {
			// On a registration point, the job-to-pallet mapping is recorded only for jobs 1 to
			// 49999 with a pallet present, job type at least 50 and a non-negative previous job.
			// This branch never goes on to instruction lookup.
			if (newJob>0 && newJob<50000 && !isEmpty() && jobType>=50 && lastJobNo>=0) {
				String palletNo = this.palletNo;
				if (palletNo != null) {
					analyzer.put任务号和托盘号(newJob, palletNo);
					if (debug>1)
						debug("上报新任务号 "+newJob+" 时，记录对应的托盘号："+palletNo);
				} else if (debug>0)
					debug("上报新任务号 "+newJob+" 时，未记录到托盘号");
			}
			return;
		}
		if (!device.isEmpty() && newJob>0)
			查找并处理当前任务号对应指令("上报新任务号 "+newJob+"时");
	}
	
	protected void 设备切换到联机() {
		if (debug>6)
			debug("上报联机");
		// Switching to online discards the last telegram that the PLC had not yet executed, so it
		// is not resent against a new state.
		byte[] telegram = 最近下发给PLC的电报;
		if (telegram != null) {
			debug("切换到联机时，清除未执行电报 "+new String(telegram));
			最近下发给PLC的电报 = null;
		}
	}
	
	@Override
	public synchronized void 再次执行任务(Instruction inst) {
		Chain d = device;
		if (!d.isOnline())
			throw new IllegalStateException(this + " 未联机");
		if (jobType!=50 && !Boolean.TRUE.equals(请求入库))
			throw new IllegalStateException(this + " 未待机");
		if (d.isEmpty())
			throw new IllegalStateException(this + " 没有托盘");
		
		Instruction ci = getCurrentInst();
		if (ci!=null && ci.getNo()!=inst.getNo()
				|| ci==null && inst!=analyzer.findBy(inst.getProducer(), inst.getJobNo())) {
			throw new IllegalStateException("只允许执行 "+this+" 的当前执行指令，指令号为："+(ci!=null?ci.getNo():0));
		}
		if (ci==null) {
			ci = inst;
			currInst = ci;
		}
		// Only the conveyor where the instruction starts may issue it.
		if (analyzer.getSsjFrom(ci)!=this) {
			throw new IllegalArgumentException(this + " 是中间输送机，不能下发任务");
		}
		String no=palletNo;
		if(no!=null) {
			String barcode = ci.getCarrier();
			// When both the scanned pallet and the instruction carrier are known, they must match.
			// An empty carrier skips this check.
			if(barcode!=null&&barcode.length()>0) {
				if(!no.equals(barcode))
				{
					throw new RuntimeException("当前作业指令记录的托盘号 " + barcode+ " 不同于扫码器扫描的托盘号 " + no);
				}
			}
		}
		// 尝试执行任务 reports refusal through 未自动执行原因, so the field is cleared first and any reason set
		// during the attempt is raised as an exception.
		未自动执行原因=null;
		尝试执行任务(ci, true);
		if (未自动执行原因!=null)
			throw new IllegalStateException(未自动执行原因);
	}
	
	@Override
	public boolean 检测是否闲置(Instruction inst) {
		// Idle requires no pending inbound request, job type 50, no pallet, no error and no
		// running direction.
		if (Boolean.TRUE.equals(请求入库))
			return false;
		
		if (jobType!=50)
			return false;
		boolean idle = device.isEmpty()&& device.getErrorMsg()==null&&device.getDirection()==null;
		if (idle) {
			Instruction ci = getCurrentInst();
			Instruction boundFor = this.boundFor;
			if (ci!=null) {
				if (debug>8)
					debug("#检测是否闲置.curr="+ci);
				idle = false;
			} else if (!isCanceled(boundFor) && (inst==null || boundFor.getNo()!=inst.getNo())) {
				if ((inst==null || !analyzer.isOutward(inst)) && !analyzer.isOutward(boundFor)) {
					DeviceFacade d = getNext();
					if (d instanceof Ddj && d.getCurrentInst()==boundFor && ((Ddj)d).检测是否正在取货中()) {
						return idle;
					}
				}
				if (debug>8)
					debug("#检测是否闲置.boundFor="+boundFor);
				idle = false;
			}
		}
		return idle;
	}
	
	@Override
	public boolean isRunning() {
		// A set conveying direction counts as running even when the superclass reports otherwise.
		if (super.isRunning())
			return true;
		
		if (device.getDirection()!=null)
			return true;
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}
	
	@Override
	public boolean is入库口设备() {
		return 入库口;
	}
	
	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	private void 前端有货到无货信号处理(Boolean command, boolean autoRequest, int statusInitialValue) {
		if (debug>6)
			debug("前端有货->无货"+(command==null?"":(command?"，入库运行":"出库运行")));
	}
	
	private void 后端有货到无货信号处理(Boolean command, boolean cxas, int statusInitialValue) {
		if (debug>6)
			debug("后端有货->无货"+(command==null?"":(command?"，入库运行":"出库运行")));

	}
	
	protected void 设备上报开始执行任务() {
		if (debug>6)
			debug("待机->执行任务");
	}
	
	@Override
	public void reset(Object value) {
		// "解警" only clears warnings and skips the online and standby checks. Every other command
		// first requires online standby, then goes to empty-pallet supply, registration point or
		// command handling, in that order.
		System.out.println(value);
		if ("解警".equals(value)) {
			clearWarning();
			return;
		}
		Chain d = device;
		if (!d.isOnline())
			throw new IllegalStateException(this + "未联机");
		if (jobType!=50 && !Boolean.TRUE.equals(请求入库))
			throw new IllegalStateException(this + "不处于待机状态");
		if (空盘自动补给) {
			String msg = getParent().请求出空盘(this, value, getParent().单次出空盘个数最大值);
			if (msg!=null)
				throw new IllegalStateException(msg);
			return;
		}
		
		// On a registration point, a scanned pallet is registered with the management system and a
		// failure is raised. Without a pallet number, a telegram 49 with job 0 is sent to this
		// station.
		if (托盘注册点) {
			if (isEmpty())
				throw new IllegalStateException("上面未检测到托盘");
			String no=palletNo;
			if (no!=null) {
				String msg = 托盘注册点处理(no, false);
				if(msg!=null) {
					throw new RuntimeException(msg);
				}
			}else {
				托盘注册点处理(null, false);
			}
			return;
		}
			
		if (value instanceof String) {
			String command = value.toString();
			System.out.println("cmd"+command);
			// Inbound request: ".rolate" and ".direct" only send telegram 50 for the current job,
			// and ".direct" also marks an empty-pallet inbound. Otherwise the pick and place flags
			// and the matching warning are cleared and 请求入库 is set once; a second request throws.
			if (command.startsWith("请求入库")) {
				if (!d.isEmpty()) {
					if (command.endsWith(".rolate")) {
						发送命令电报(address, (byte) 50, jobNo);
						return;
					}
					if (command.endsWith(".direct")) {
						发送命令电报(address, (byte) 50, jobNo);
						是否空托盘入库 = true;
						return;
					}
					if (正在取货)
						正在取货 = false;
					if (正在放货)
						正在放货 = false;
					if (d.getWarningMsg()==warn前端有货未上报请求入库)
						d.setWarningMsg(null);
					if (Boolean.FALSE==请求入库) {
						请求入库=true;
						return;
					} else
						throw new IllegalStateException("已经是请求入库状态");
				} else
					throw new IllegalStateException("前端未检测到有货时不能进行该操作");
			}
			// Mirror of the inbound request for an empty conveyor: it sets 允许放货 once and rejects a
			// repeat or a loaded conveyor.
			if ("允许放货".equals(command)) {
				if (d.isEmpty()) {
					if (正在取货)
						正在取货 = false;
					if (正在放货)
						正在放货 = false;
					if (d.getWarningMsg()==warn无货未上报允许放货)
						d.setWarningMsg(null);
					if (Boolean.FALSE==允许放货) {
						允许放货=true;
						return;
					} else
						throw new IllegalStateException("已经是允许放货状态");
				} else
					throw new IllegalStateException("检测有货时不能进行该操作");
			}
			if ("入库确认".equals(command)) {
				处理入库确认请求();
				return;
			}
		}
		if (d.isEmpty())
			throw new IllegalStateException(this + "未检测到有货");
		
		Instruction ci = getCurrentInst();
		byte m;
		// Resolves the telegram byte. Numbers are used directly, and strings go through
		// Integer.decode, so "0x33" gives 51. Anything else, or a string that fails to parse,
		// falls back to 50 when availBack is true and 51 when it is false.
		if (value instanceof Number)
		 	m = ((Number)value).byteValue();
		else
			try {
				if (value instanceof String) {
					m = Integer.decode((String)value).byteValue();
				} else
					m = (byte)(d.isAvailBack()?50:51);
			} catch (Exception ex) {
				m = (byte)(d.isAvailBack()?50:51);
			}
		int jn = 0;
		short tAddr = address;
		// With a current instruction whose destination conveyor has an address, the telegram goes
		// to that address with command 49 and the instruction's job number. Without an instruction
		// a fresh job number is generated.
		if (ci != null) {
			jn = ci.getJobNo();
			TransDevice mvTo = analyzer.getSsjTo(ci);
			if (mvTo!=null && mvTo.address>0) {
				tAddr = mvTo.address;
				m = 49;
			}
		} else
			jn = instLsnr.generateNextJobNo();
		发送命令电报(tAddr, m, jn);
		if (debug>1)
			debug("调用了reset操作。command="+(char)m+"目标站="+tAddr+",jobNo="+jn);
		// Records the job-to-pallet pair so a later job report can be tied back to this pallet.
		if (!isEmpty() && palletNo != null && jn>0) {
			analyzer.put任务号和托盘号(jn, palletNo);
			if (debug>1)
				debug("调用reset后，记录任务号："+jn+" 对应的托盘号 "+palletNo);
		}
		
	}
	
	@Override
	public void 通知扫到条码(String code,Boolean manualRegister) {
		super.通知扫到条码(code, manualRegister);
		// A job number of -1 with a scan marks goods present at the front.
		if(jobNo==-1) {
			device.setAvailAhead(true);
		}
		if (code != null) {
			String warning = device.getWarningMsg();
			if (warning!=null && (warning==" 未扫描到托盘号" || "未跟踪到托盘号"==warning))
				device.setWarningMsg(null);
			// Only automatic scans reset the empty-time mark. A manual registration leaves it as
			// is.
			if (Boolean.FALSE.equals(manualRegister) && becomeEmptyTime>0)
				becomeEmptyTime = -1;
			// After an automatic scan, an idle, empty stacker next in line gets a preparation
			// instruction whose source and destination are both preAddr, so it can move to the
			// pick point early.
			if (Boolean.FALSE.equals(manualRegister) && 扫码后发取货准备 && preAddr!=null && getNext() instanceof Ddj) {
				Ddj ddj = (Ddj)getNext();
				if (ddj.检测是否闲置(null)) {
					if (ddj.isEmpty()) {
						Instruction prepare = new Instruction();
						prepare.setType("入库");
						prepare.setFrom(preAddr);
						prepare.setTo(preAddr);
						ddj.putReadyToExecuteStoreJob(prepare);
						if (debug>1)
							debug("自动扫托盘条码后，通知"+ddj+"做好取货准备");
					}
				}
			} else if (Boolean.TRUE.equals(manualRegister) && jobNo>0 && !托盘注册点) {
				analyzer.put任务号和托盘号(jobNo, code);
				if (debug>1)
					debug("手动设置托盘号时，记录任务号 "+jobNo+" 对应的托盘号 "+palletNo);
			}
		}
	}
	
	@Override
	public String 获取详细状态信息() {
		Chain d = device;
		// Builds an HTML table for monitoring. The instruction and queue rows appear only while an
		// AGV instruction is active.
		StringBuffer buff = new StringBuffer("<table border=1>");
		buff.append("<caption>").append(getID());
		if (preAddr!=null)
			buff.append('（').append(preAddr).append('）');
		buff.append("<tr><th>监视项<th>当前值");
		buff.append("<tr><td>线体状态<td>").append(d.isXtstarted());
		buff.append("<tr><td>线体开机状态<td>").append(d.isOnline());
		
		buff.append("<tr><td>专机联机<td>").append(专机联机);
		buff.append("<tr><td>专机运行状态<td>").append(d.isZjstarted());
		buff.append("<tr><td>空箱请求<td>").append(!d.isAvailBack());
		buff.append("<tr><td>空位运行<td>").append(空料位运行);
		buff.append("<tr><td>空位完成<td>").append(d.isAvailBack());
		buff.append("<tr><td>满位请求<td>").append(d.isAvailAhead());
		buff.append("<tr><td>设备开关<td>").append(d.isOnline());
		buff.append("<tr><td>工单号<td>").append(工单号);
		buff.append("(上次为" + last_上次工单号 + ")");
		buff.append("<tr><td>储料仓库存数量<td>").append(储料仓库存数量);
		buff.append("(上次为" + last_上次储料仓库存数量 + ")");
		buff.append("<tr><td>线体库存数量<td>").append(线体库存数量);
		buff.append("(上次为" + last_上次线体库存数量 + ")");
		buff.append("<tr><td>订单实时<td>").append(订单实时数量);
		buff.append("(上次为" + last_上次订单实时数量 + ")");
		buff.append("<tr><td>每框实时<td>").append(当前接料框实时数量);
		buff.append("(上次为" + last_上次当前接料框实时数量 + ")");
		buff.append("<tr><td>出料口满框数量<td>").append(满料框数量);
		buff.append("(上次为" + last_上次满料框数量 + ")");
		if (agv正在执行的指令 != null) {
			buff.append("<tr><td>当前agv正在执行的指令<td>").append(agv正在执行的指令.getNo());
		}
		if (last_agv正在执行的指令 != null && agv正在执行的指令 != last_agv正在执行的指令) {
			if(last_agv正在执行的指令.getNo()!=0) {
				buff.append("(上次为" + last_agv正在执行的指令.getNo() + ")");
			}
		}
		buff.append("<tr><td>agv动作阶段<td>").append(agv_phase);
		buff.append("<tr><td>双工位满料位agv就绪<td>").append(双工位满料位agv就绪);
		buff.append("<tr><td>双工位满料位agv取货完成<td>").append(双工位满料位agv取货完成);
		buff.append("<tr><td>双工位空料位agv就绪<td>").append(双工位空料位agv就绪);
		buff.append("<tr><td>双工位空料位agv放货完成<td>").append(双工位空料位agv放货完成);
		buff.append("<tr><td>双工位倒料位agv就绪<td>").append(双工位倒料位agv就绪);
		buff.append("<tr><td>双工位倒料位agv倒料完成<td>").append(双工位倒料位agv倒料完成);

		buff.append("<tr><td>请求上位系统<td>").append(requestwms);

		if (最近下发给PLC的电报!=null)
			buff.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		if (最近发送电报时间>0)
			buff.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));
		
		Instruction curInst =agv正在执行的指令;
		if (curInst != null)
		{
			buff.append("<tr><td>当前作业指令<td>");
			if(curInst.getProducer()!=null)
				buff.append(curInst.getProducer()).append('.');
			buff.append(curInst.getJobNo());
			buff.append(' ').append(curInst.getType());
			Queue<Instruction> insts = instQueue;
			if (insts!=null && insts.size()>0) {
				buff.append("<tr><td>队列中指令<td>");
				Enumeration<Instruction> en = insts.elements();
				int i=0;
				while (en.hasMoreElements()) {
					Instruction inst = en.nextElement();
					// Cancelled queue entries are skipped. After six job numbers are listed, the
					// next live entry ends the list with the queue's total size, and that total
					// includes cancelled entries.
					if (isCanceled(inst))
						continue;
					if (i>0)
						buff.append(',');
					if (i>5) {
						buff.append("...共 ").append(insts.size());
						break;
						}
					buff.append(inst.getJobNo());
					i++;
				}
			}
		}
		if(未自动执行原因 != null)
			buff.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		if (未自动生成任务原因!=null)
			buff.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		
		buff.append("<tr><td>订单产量<td>").append(订单产量);
		buff.append("<tr><td>订单强制完成<td>").append(订单强制完成);
		return buff.toString();
	}
	
	@Override
	public void checkState() {
		Chain d = device;
		if (!d.isOnline()) {
			未自动执行原因="未联机";
			return;
		}
		// Offline or within 5 seconds of the last telegram, nothing is sent. Otherwise each AGV
		// flag is handled independently in the order below, and each one sent is cleared so it
		// fires once.
		d.getWarningMsg();
		long now = System.currentTimeMillis();
		long delta = now - 最近发送电报时间;
		if (delta < 5000 && delta >= 0) {
			未自动执行原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		// Full position with AGV ready: the full-box count is copied into the AGV instruction as
		// its quantity before the PLC is told. The count is then zeroed, so a count of 0 blocks
		// the hand-off.
		if(d.isAvailAhead()&&双工位满料位agv就绪) {
			if(满料框数量<=0) {
				未自动执行原因 = "当前满料位数量为0";
				return;
			}
			debug(d.getID()+"下发plc双工位满料位agv就绪="+双工位满料位agv就绪);
			System.out.println(d.getID()+"下发plc双工位满料位agv就绪="+双工位满料位agv就绪);
			agv正在执行的指令.setQty(满料框数量);
			发送命令电报(1, -1, "AGV满位就绪");
			双工位满料位agv就绪=false;
			满料框数量=0;
		}
		if(!d.isAvailAhead()&&双工位满料位agv取货完成) {
			if(agv正在执行的指令.getWeight()!=null&&"".equals(agv正在执行的指令.getWeight())&&agv正在执行的指令.getWeight()>0) {
				未自动执行原因 = "指令重量信息不符合条件";
				return;
			}
			debug(d.getID()+"下发plc双工位满料位agv取货完成="+双工位满料位agv取货完成);
			System.out.println(d.getID()+"下发plc双工位满料位agv取货完成="+双工位满料位agv取货完成);
			发送命令电报(1, -1, "AGV取货完成");
			双工位满料位agv取货完成=false;
		}
		// With no empty box at the back and the empty position stopped, the PLC is told the AGV is
		// ready. This flag is not cleared here, so the telegram repeats on each pass until the
		// empty position runs.
		if(!d.isAvailBack()&&!空料位运行&&双工位空料位agv就绪) {		
			System.out.println(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
			debug(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
			发送命令电报(1, -1, "AGV空位就绪");
		}
		// Once the empty position runs, the AGV action for phase 19 or 23 is sent with the
		// instruction's AGV job number parsed as an int, and both the flag and the phase are
		// reset.
		if(!d.isAvailBack()&&空料位运行&&双工位空料位agv就绪&&(agv_phase==19||agv_phase==23)) {		
			System.out.println(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
			debug(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
			((JkManager) instLsnr).下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
			双工位空料位agv就绪=false;
			agv_phase=0;
		}
		if(双工位倒料位agv就绪) {
			debug(d.getID()+"双工位倒料位agv就绪="+双工位倒料位agv就绪);
			System.out.println(d.getID()+"双工位倒料位agv就绪="+双工位倒料位agv就绪);
			双工位倒料位agv就绪=false;
		}
		if(双工位倒料位agv倒料完成) {
			debug(d.getID()+"双工位倒料位agv倒料完成="+双工位倒料位agv倒料完成);
			System.out.println(d.getID()+"双工位倒料位agv倒料完成="+双工位倒料位agv倒料完成);
			双工位倒料位agv倒料完成=false;
		}
		if(双工位空料位agv放货完成) {
			debug(d.getID()+"双工位空料位agv放货完成="+双工位空料位agv放货完成);
			System.out.println(d.getID()+"双工位空料位agv放货完成="+双工位空料位agv放货完成);
			// Drop-off complete ends the AGV cycle. The instruction moves to last_agv正在执行的指令,
			// which stops the status table from listing it as current.
			last_agv正在执行的指令=agv正在执行的指令;
			agv正在执行的指令= null;
			双工位空料位agv放货完成=false;
		}
	}
	
	@Override
	public void 定期请求管理系统处理数据() {
		// Clears the previous reason, then waits 5 seconds after a telegram and 30 seconds between
		// MES requests before asking again.
		未自动生成任务原因=null;
		Chain d = device;
		long now = System.currentTimeMillis();
		long delta = now - 最近发送电报时间;
		if (delta < 5000 && delta >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		
		delta = System.currentTimeMillis() - 最近向MES请求任务时间;
		if (delta < 30000 && delta >= 0) {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		}
		if (d.isAvailAhead() && !requestwms && (满料框数量>0 )) {
			System.out.println(d.getID()+"满料位有货请求，后续不再请求,满料框数量"+满料框数量+" 工单号 "+工单号);
			debug(d.getID()+"满料位有货请求，后续不再请求,满料框数量"+满料框数量+" 工单号 "+工单号);
			// Uses the previous work order when the current one reads 0. A successful call sends
			// device id, "1", the full-box count and this order, then clears the pallet number and
			// blocks repeats until the front goes empty.
			int 工单号 = this.工单号!=0?this.工单号:last_上次工单号;
			String 设备id=getID();
			if(recvMesMessage(HttpClientUtil.callMesService(4, new Object[] {设备id, "1", 满料框数量, 工单号 }), "满料位有货请求", ""))
			{
				palletNo=null;
				requestwms=true;
				最近向MES请求任务时间 = System.currentTimeMillis();
			}
		}
	}
	public void 定期请求管理系统处理数据1() {
		未自动生成任务原因=null;
		// A pending inbound request is confirmed first, but only when the first linked device is
		// idle. A confirmation that reports handled ends this pass.
		if (Boolean.TRUE.equals(请求入库)) {
			if (linkedDevices != null) {
				DeviceFacade next = linkedDevices[0];
				boolean idle = next.检测是否闲置(null);
				if (!idle) {
					未自动生成任务原因 = next + " 不处于闲置状态";
					return;
				}
				if(处理入库确认请求())
					return;
			} else {
				if(处理入库确认请求())
					return;
			}
		}
		Chain d = device;
		if (d.getErrorMsg()!=null) {
			未自动生成任务原因 = "有报警";
			return;
		}
		long now = System.currentTimeMillis();
		long delta = now - 最近发送电报时间;
		if (delta < 5000 && delta >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		
		ObjectFromServlet rq;
		String palletNo = this.palletNo;
		// An inbound station with goods ahead checks each new pallet number once with the
		// management system. On failure it shows the reason on the screen and the device, emits it
		// as an error and remembers the pallet so the same failure is not re-requested.
		if (入库口 && d.isAvailAhead()) {
			if (palletNo != null && palletNo != lastPalletNo) {
				d.setWarningMsg(null);
				String deviceId = getID();
				rq = RemoteAccesser.commitRequest(100, 16, new Object[] {deviceId,palletNo});
				if (!rq.isSuccess()) {
					未自动生成任务原因 = (String)rq.getReturnedValue();
					String msg = "检查托盘 "+palletNo+" 数据出错,"+未自动生成任务原因;
					if (screenID != null)
						Screen.writeMessage(screenID, msg);
					d.setWarningMsg(msg);
					dso.emitError(deviceId, msg);
					lastPalletNo = palletNo;
					return;
				}
			}
		} else {
			if (未自动生成任务原因 == null)
				未自动生成任务原因 = "非入库口设备";
		}
	}
	
	/**
	 * Returns true when the scan was handled here and false only for a known instruction while
	 * autoConfirm is set. Without an instruction, it requests empty pallets (automatic count, or 1
	 * or 2 by height with 48 as the limit), or else warns "未组盘" and can send a 51 reset to return
	 * the pallet.
	 */
	protected boolean 接收处理来自管理的组盘信息1(DeviceFacade prev, String message, Instruction info) {
		Device d = this.device;
		if (info==null) {
			if (getParent().单次自动入空盘个数>0) {
				String mesg = getParent().请求入空盘(this, -1);
				d.setWarningMsg(mesg);
				if (mesg!=null) {
					未自动生成任务原因 = mesg;
				}
			} else if (默认入空盘) {
				String mesg = getParent().请求入空盘(this, height<=48?1:2);
				d.setWarningMsg(mesg);
				if (mesg!=null) {
					未自动生成任务原因 = mesg;
				}
			} else if (!autoConfirm) {
				String text = message+"未组盘";
				if (debug>2)
					debug(text);
				if (screenID != null)
					Screen.writeMessage(screenID, text);
				未自动生成任务原因 = text;
				d.setWarningMsg(text);
				if (jobType==50 && 未找到任务时自动托盘退回 && height>0) {
					if (最近下发给PLC的电报!=null && debug > 0)
						debug("发送退出电报前的上次未执行电报为"+new String(最近下发给PLC的电报));
					reset(51);
				}
			}
			return true;
		} else if (!autoConfirm) {
			// The instruction is stamped with this device as producer and its location recorded
			// before submission. A submission failure becomes a warning rather than an exception.
			info.setProducer(d.getID());
			JkManager FacadeLsnr = (JkManager)instLsnr;
			recordLocation(info);
			try {
				FacadeLsnr.putInstruction(info);
			} catch (Exception ex) {
				未自动生成任务原因 = ex.getMessage()!=null?ex.getMessage():ex.toString();
				if (screenID != null) {
					Screen.writeMessage(screenID, "入库扫码处理出错,"+未自动生成任务原因);
				} else {
					dso.emitError(d.getID(), "处理托盘条码("+message+")对应的指令时出现错误："+ex.getMessage());
				}
				d.setWarningMsg(未自动生成任务原因);
			}
			return true;
		}
		return false;
	}
	
	private void 告知PLC注册托盘已确认抵达() {
		if (jobNo>0)
			查找并处理当前任务号对应指令("告知PLC注册托盘已确认抵达");
		// Command 51 is sent for the current job even when the job is 0 and no instruction lookup
		// happens.
		发送命令电报(address, (byte) 51, jobNo);
	}
	
	private boolean 处理入库确认请求() {
		if (debug>2)
			debug("处理入库确认请求");
		// A live bound instruction takes priority unless empty pallets are the default inbound. It
		// is reported as handled even if 处理绑定指令 changes nothing.
		if (!isCanceled(boundFor) && !默认入空盘) {
			处理绑定指令();
			return true;
		}
		Chain d = device;
		// Returns true while running or with nothing at the front. With a pallet number, it needs
		// linked devices and then either confirms the pallet or requests one empty pallet. A
		// missing pallet number sets a warning and returns false.
		if (!isRunning() && d.isAvailAhead()) {
			String palletNo = this.palletNo;
			if (palletNo != null) {
				if (linkedDevices==null) {
					if (debug>2)
						debug(".linkedDevices = null");
					return false;
				}
				if (默认入空盘) {
					Instruction ci = getCurrentInst();
					if (!isCanceled(ci)) {
						return true;
					} else {
						String mesg = getParent().请求入空盘(this, 1);
						if (mesg!=null)
							d.setWarningMsg(mesg);
						return mesg==null;
					}
				}
				return 确认入有货托盘(palletNo);
			}
			d.setWarningMsg(" 未扫描到托盘号");
			if (debug>2)
				debug(".palletNo = null");
		} else {
			if (debug>2)
				debug("正在运行或者前端未检测到托盘");
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null on success or the error text from the management system. A successful reply
	 * carrying a station short name is parsed as the target station, and command 49 is sent there
	 * with a new job number.
	 */
	private String 托盘注册点处理(String palletNo, boolean auto) {
		if (debug>1)
			debug((auto?"自动":"手工")+"注册托盘 "+palletNo);
		if (palletNo==null) {
			发送命令电报(address, (byte) 49, 0);
			return null;
		}
		String deviceId = getID();
		ObjectFromServlet rq = RemoteAccesser.commitRequest(100, 36, new Object[] {deviceId, palletNo});
		if (rq.isSuccess()) {
			String shortName = (String)rq.getReturnedValue();
			if (shortName!=null) {
				int target = Integer.parseInt(shortName);
				int jn = instLsnr.generateNextJobNo();
				发送命令电报(target, (byte) 49, jn);
				if (debug>1)
					debug("发送到 "+shortName+" 的执行任务电报，任务号："+jn+"，托盘号："+palletNo);
			} else {
				// With no target, a non-inbound point sends command 50 with job -1 to its own
				// address. Only non-inbound points remember the pallet as last seen.
				if (!入库口) {
					发送命令电报(address, (byte) 50, -1);
					if (debug>1)
						debug("WMS注册托盘 "+palletNo+" 未能确定目标站，直接退出");
				}
			}
			if (!入库口)
				lastPalletNo = palletNo;
			return null;
		} else if (debug>0)
			debug("注册托盘 "+palletNo+" 失败："+rq.getReturnedValue());
		return String.valueOf(rq.getReturnedValue());
	}
	
	private void 处理绑定指令() {
		Instruction cancelled = boundFor;
		// Rebinds a cancelled outbound empty-pallet instruction (number below -10000) as a new
		// inbound one. This requires a standby pallet at the front and an idle next stacker at the
		// instruction's carrier location.
		if (cancelled.getNo() < -10000 && cancelled.emptySalvers>0 && analyzer.isOutward(cancelled)
				&& jobType == 50 && device.isAvailAhead()) {
			if (isRunning())
				return;
			DeviceFacade ddj = getNext();
			if (ddj instanceof Ddj && ddj.检测是否闲置(null)) {
				if (analyzer.findDeviceByID(cancelled.getCarrierLoc())!=ddj)
					return;
				// Both the stacker's last switch to standby and the instruction's start must be at
				// least 5 seconds old, which keeps the request from racing the stacker.
				if ((System.currentTimeMillis()-((Ddj)ddj).最近转入待机时间)<5000) {
					return;
				}
				if ((System.currentTimeMillis()-cancelled.getStartToExecuteTime())<5000) {
					return;
				}
				int height = this.height;
				
				int emptySalvers = cancelled.emptySalvers;
				String deviceId = getID();
				ObjectFromServlet rq = RemoteAccesser.commitRequest(100, 23, new Object[] {emptySalvers, deviceId, cancelled.getCarrier(), height, null});
				if (rq.isSuccess()) {
					Instruction instruction = (Instruction)rq.getReturnedValue();
					if (instruction!=null && instruction.getTo()!=null) {
						TransDevice travelDevice = analyzer.getSsjTo(cancelled);
						if (travelDevice == null) {
							travelDevice = analyzer.getSsjFrom(cancelled);
						}
						SsXt parent = travelDevice.getParent();
						if (parent!=null) {
							// Arriving empty pallets are reduced on the group's arrival device and
							// floored at 0; for example, 3 arriving minus 5 gives 0 rather than
							// -2.
							if (parent.空盘抵达设备==travelDevice) {
								parent.arrivingEmptyPallets -= emptySalvers;
								if (parent.arrivingEmptyPallets<0)
									parent.arrivingEmptyPallets = 0;
							}
						}
						// The cancelled instruction is updated in place rather than replaced, and
						// its source is cleared once the entrance moves to this device.
						analyzer.changeEntrance(cancelled, deviceId);
						cancelled.setNo(instruction.getNo());
						cancelled.setType(instruction.getType());
						cancelled.setFootprint(instruction.getFootprint());
						cancelled.setTo(instruction.getTo());
						cancelled.setFrom(null);
						cancelled.setRemark(instruction.getRemark());
						cancelled.feedbackURL = instruction.feedbackURL;
					}
				}
			}
		}
	}
	
	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		super.保存状态到文件(oos);
		oos.writeInt(height);
		oos.writeObject(agv正在执行的指令);
		oos.writeInt(last_上次工单号);
		// Writes version 3 before the versioned fields. 从文件中恢复状态 reads that number to decide how
		// many of the following fields exist.
		oos.writeInt(3);
		oos.writeObject(materialType);
		oos.writeInt(待入托盘数);
		oos.writeInt(可入托盘数);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream ois)
		throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(ois);
		height=ois.readInt();
		agv正在执行的指令=(Instruction)ois.readObject();
		last_上次工单号=ois.readInt();
		// Reads optional fields by version: above 0 adds materialType, above 1 adds 待入托盘数, above 2
		// adds 可入托盘数. Streams saved with a lower version leave the missing fields at their current
		// values.
		int version=ois.readInt();
		if (version>0) {
			materialType = (String)ois.readObject();
			if (version>1) {
				待入托盘数 = ois.readInt();
				if (version>2)
					可入托盘数 = ois.readInt();
			}
		}
	}
}
