/*
 * Tracks one lift-type transfer station and decides what it should do next. It turns PLC signal
 * changes into state on the wrapped Elevator and on fields inherited from TransDevice. Signals
 * arrive either as raw telegram bytes through 设备上报信号发生变化 or as OPC Variant values through
 * adviseData. Both paths update jobType, jobNo, load and position, then call the shared handlers
 * 有货到无货信号处理, 设备上报转入待机 and 设备上报新任务号. checkState and 定期请求管理系统处理数据 read that state and then send a
 * command telegram, pass the current instruction to a Ddj or neighbouring device, or ask the
 * management system through RemoteAccesser for an inbound instruction. Operator actions arrive
 * through reset.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.InstructionListener;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * 升降机设备描述
 */
public class Sjt extends TransDevice<Elevator> {
	/** 按PLC上报的报警代码取报警信息，下标即代码 */
	static final String[] ERROR = {
		null,"水平运行超时","升降运行超时","水平运行变频器报警","升降运行变频器报警","左超限","右超限","超高","超高2","超高3",
		"未停准","前超限","后超限","光电开关异常","超重","方向错误","拔塞钉失败","上升极限","下降极限",null,
		"急停","未知"
	};
	/**
	 * Warning text for a manual pause. reset("rkzt") toggles it on and off, and the empty-station
	 * branch of checkState leaves it in place instead of clearing it.
	 */
	static final String warn_入库暂停 = "入库暂停";
	/**
	 * Set to "Y" or "N" only by the "中位" OPC signal. 获取详细状态信息 reads it when neither the high nor
	 * the low position is reported.
	 */
	public String 中位停准 ="N";
	/**
	 * Raw weighing text. It appears on the status page only when debug is above 3.
	 */
	volatile String weightRaw;
	/**
	 * Parsed weight from setWeight. It is sent with every inbound-instruction request. When
	 * 需称重方可入库 is set, 再次执行任务 rejects a null value or one below 10.
	 */
	volatile Integer netWeight =null;
	/**
	 * Last raw value of the load signal. 获取详细状态信息 tests its bit 1 and bit 8 to report front, back
	 * or both detectors.
	 */
	private volatile int newSignalStatus;
	/** 这个托盘是来自哪个给这个设备传过托盘的设备 */
	private volatile DeviceFacade 托盘来自设备;
	/** 本设备是否是入库口设备 */
	boolean 入库口设备 =false;
	/**
	 * When true, 定期请求管理系统处理数据 refuses to request an inbound instruction until height has been
	 * raised above 48 by the heightType signal.
	 */
	boolean 入库货物有不同高度 =false;
	/** 入库时是否需要称重 */
	boolean 需称重方可入库 = false;
	boolean 所有托盘自动出库 =false;
	/** 用于记录最后一次显示的错误提示，避免重复显示 */
	volatile String lastErrMsg;
	/**
	 * Wraps a new Elevator built with the given id as the device whose state every signal handler
	 * updates.
	 */
	public Sjt(String id) {
		super(new Elevator(id));
	}
	short 自动出空盘个数 = 1;
	/** 出库转入库 */
	boolean 出库转入库 = false;
	boolean 扫码后自动入库确认 = false;
	/** 扫码后立即通知堆垛机取货准备 */
	boolean 扫码后发取货准备;
	/** 是否是带料托盘 */
	transient Boolean 物料=null;
	/**
	 * Set only by the "色标" OPC signal, where exactly 1 gives TRUE and any other value gives FALSE.
	 */
	transient Boolean 色标=null;
	/**
	 * Runs a sequence of guard checks. The first check that fails records its reason in 未自动执行原因
	 * and returns, so the order matters: online, then standby (jobType 50 or 52), then not
	 * running, then no alarm, then pallet scanned, then at least 5 s since the last telegram.
	 * After these it recovers or validates the current instruction and finally either hands it to
	 * a Ddj or calls 尝试执行任务. With no load it instead clears stale warnings and pallet numbers, and
	 * may pass the instruction to a neighbour that now holds the pallet.
	 */
	@Override
	public void checkState() {
		final Elevator d = device;
		String wm =d.getWarningMsg();
		final boolean 上面有货 =d.isAvailable();
		// A "task but no pallet" warning becomes stale once a pallet is detected or the current
		// instruction is cancelled, so it is cleared before the checks below read wm.
		if(wm=="有任务但未检测到托盘" && (上面有货 || isCanceled(getCurrentInst())))
		{
			wm =null;
			d.setWarningMsg(null);
		}
		// The scanned pallet number is read once into a local, so all comparisons in this pass use
		// the same value even if a scan arrives meanwhile.
		final String 条码阅读器扫描到的托盘号 = palletNo;
		Instruction 输送设备指令 = getCurrentInst();
		if(上面有货){
			if(!d.isOnline()){
				未自动执行原因="未联机";
				return;
			}
			// jobType 50 and 52 are the only states in which a loaded station proceeds. While not
			// in standby, only the two warnings raised by the inbound request are cleared.
			if(jobType != 50 &&jobType!=52){
				未自动执行原因="未待机";
				if(wm!=null)
					if(" 未找到组盘任务"==wm)
						d.setWarningMsg(null);
					else if(" 未分配可入空库位" ==wm)
						d.setWarningMsg(null);
				return;
			}
			if(isRunning())
			{
				未自动执行原因="运行中";
				return;
			}
			if(d.getErrorMsg()!=null) {
				未自动执行原因="有报警";
				return;
			}
			// Without a scanned number, a station with a scanner stops here. The warning is shown
			// only when wm is empty and the lift reports the high position, so a lift still moving
			// up raises no warning.
			if(条码阅读器扫描到的托盘号 ==null)
			{
				if(安装有托盘扫码器)
				{
					未自动执行原因=" 未扫描到托盘号";
					if(wm==null)
						if(Boolean.TRUE.equals(d.getLocation()))//升降机高位停准
						{
							d.setWarningMsg(" 未扫描到托盘号");
							if(screenID!=null)
								if(!未扫码自动退出)
									Screen.writeMessage(screenID, " 未扫描到托盘号");
					}
					// With 未扫码自动退出 set, command 51 is sent to the station's own address with job
					// number 0 on every pass that still lacks a scan.
					if(未扫码自动退出)
					{
						String msg="未扫码自动退出";
						if(debug>1)
							debug(msg);
						if(screenID!=null)
							Screen.writeMessage(screenID, msg);
						发送命令电报(address, (byte) 51, 0);
					}
					return;
				}
			}else
				if(wm==" 未扫描到托盘号")
					d.setWarningMsg(null);
			// Throttles telegrams to one per 5000 ms. A negative interval, for example after the
			// clock is set back, is not throttled.
			long 间隔时间 = System.currentTimeMillis()-最近发送电报时间;
			if(间隔时间<5000 && 间隔时间>=0){
				未自动执行原因="离最近发送电报时间间隔不足5秒";
				return;
			}
			if(输送设备指令 !=null && wm==" 未找到组盘任务")
				d.setWarningMsg(null);

			// The PLC asks to store but no instruction exists yet. With 物料 FALSE, or 物料 null and
			// 默认入空盘 set, there is nothing to do here. Otherwise a Ddj next in line is asked to
			// scan the pallet, or an inbound-port station sends command 51 to its own address.
			if(Boolean.TRUE.equals(请求入库) && 输送设备指令==null)
			{
				// Trace: 物料 = null and 默认入空盘 = false makes the first test false, so the code moves
				// on to the Ddj or inbound-port branches. 物料 = TRUE also skips the first branch.
				if(!Boolean.TRUE.equals(物料) && (物料 !=null || 默认入空盘))
					未自动执行原因="没有需要执行的任务";
				else if(getNext() instanceof Ddj)
					尝试让堆垛机取托盘扫码();
				else if(入库口设备)
				{
					未自动执行原因="检测到物料";
					发送命令电报(address, (byte) 51, 0);
					if(screenID!=null)
						Screen.writeMessage(screenID, 未自动执行原因);
					if(debug>1)
						debug(未自动执行原因);
				}
				return;
			}
			// Only stations with neither a scanner nor a registration point try to recover a
			// missing instruction from the task list. They match the PLC-reported jobNo and accept
			// the result only when this station is its conveyor target and it was not the
			// instruction just passed on.
			int 任务号 = jobNo;
			if((输送设备指令 ==null || 输送设备指令.getJobNo()!=任务号) 
				&& 安装有托盘扫码器==false && 托盘注册点==false)
			{
				Instruction curr =analyzer.findBy(null, 任务号);
				if(curr !=null && curr!=lastPassedInstruction 
					&& analyzer.getSsjTo(curr)==this )
				{
					DeviceFacade 正执行设备 = analyzer.findDeviceByID(curr.getCarrierLoc());
					if(正执行设备==this)
					{
						输送设备指令 = fetchInstruction(任务号);
					}
					else if(正执行设备 instanceof TransDevice && ((TransDevice)正执行设备).getParent()==getParent())
					{//指令已在同组的相邻设备上，将其取回作为当前指令
						if(debug>0)
							debug("待机有货时，当前指令丢失，将任务列表中匹配任务号 "+任务号+" 的指令 "+curr+" 作为当前指令");
						recordLocation(curr);
						// Locked so the queue insert and the currInst swap appear as one step to
						// synchronized methods such as 接收任务. Any previous current instruction is
						// pushed back to the head of instQueue rather than lost.
						synchronized (this) {
							输送设备指令 =getCurrentInst();
							if(instQueue==null) instQueue = new Queue<Instruction>();
							if(输送设备指令 !=null)
								instQueue.insertBeforeFirst(输送设备指令);
							输送设备指令 = curr;
							currInst =curr;
						}
					}
				}
			}
			// When the instruction carries a pallet number it must equal the scanned one. A
			// scanner station cancels a mismatching instruction it did not produce; otherwise it
			// only raises "托盘号不匹配" and waits. An instruction with an empty carrier adopts the
			// scanned number instead.
			if(条码阅读器扫描到的托盘号 !=null && 输送设备指令 !=null)
			{
				String 指令传递的托盘号 = 输送设备指令.getCarrier();
				if(指令传递的托盘号 !=null && 指令传递的托盘号.length()>0 )
				{
					if(!条码阅读器扫描到的托盘号.equals(指令传递的托盘号))
					{
						if(安装有托盘扫码器 && !getID().equals(输送设备指令.getProducer()))
						{
							if(debug>1)
								debug("作废不匹配托盘条码"+条码阅读器扫描到的托盘号+" 的当前指令 "+输送设备指令);
							输送设备指令.setStatus(null);
							instLsnr.error(输送设备指令);
						}
						else{
							String msg="托盘号不匹配";
							未自动执行原因 =msg;
							// The message is pushed to the screen only when the warning changes,
							// which keeps it from repeating on every pass.
							if(d.getWarningMsg()!=msg){
								if(screenID!=null)
									Screen.writeMessage(screenID, msg);
								d.setWarningMsg(msg);
								if(debug>2) {
									debug("记录的托盘号 "+条码阅读器扫描到的托盘号+" 不同于当前指令记录的托盘号 "+指令传递的托盘号);
								}
							}
						}
						return;
					}
					else
						if(d.getWarningMsg()=="托盘号不匹配")
							d.setWarningMsg(null);
				}else if(!条码阅读器扫描到的托盘号.equals(指令传递的托盘号))
					输送设备指令.setCarrier(条码阅读器扫描到的托盘号);
			}
			else
				if(d.getWarningMsg()=="托盘号不匹配")
					d.setWarningMsg(null);

			// Applies only after a telegram is still unanswered. When a single non-Ddj device
			// follows, it and the device after it must both be in standby (jobType 50) before
			// anything else is sent.
			if(最近下发给PLC的电报!=null)
			{//下一设备（及再下一设备）未待机时不执行
				DeviceFacade next = getNext();
				if(next!=null && !(next instanceof Ddj) 
					&& nextDevices.length==1)
				{
					if(next.jobType != 50 )
					{
						未自动执行原因=next+"未待机";
						return;
					}
					else if(next instanceof TransDevice)
					{
						next = ((TransDevice)next).getNext();
						if(next!=null)
						{
							if(next.jobType != 50 )
							{
								未自动执行原因=next+"未待机";
								return;
							}
						}
					}
				}
			}
			
			// Cross-checks the material sensor against the instruction. A loaded pallet must not
			// run an empty-salver instruction (emptySalvers > 0), and an empty pallet must not run
			// one with emptySalvers == 0.
			if(输送设备指令!=null && 物料!=null)
				if(物料 && 输送设备指令.emptySalvers>0)
				{
					未自动执行原因 ="开关检测不是空盘，但当前指令是空盘指令";
					return;
				}		
				else if(!物料 && 输送设备指令.emptySalvers==0)
				{
					未自动执行原因 ="开关检测是空盘，但当前指令不是空盘指令";
					return;
				}
			
			// Clears the reason before the dispatch branches, so a pass that dispatches leaves it
			// null.
			未自动执行原因=null;
			// Inbound instructions, and transfers whose conveyor target is this station, are
			// candidates for handing to the next device. A middle station, one that is neither an
			// inbound port nor 出库转入库 and has no Ddj next, stops here.
			if( 输送设备指令 !=null && (analyzer.isInward(输送设备指令) ||
				analyzer.isTransfer(输送设备指令) && analyzer.getSsjTo(输送设备指令)==this))
			{
				DeviceFacade next = getNext();
				if(!入库口设备 && !出库转入库 
					&& !(next instanceof Ddj))
				{
					未自动执行原因 ="中间设备";
					return;
				}
				else
				{
					// The instruction is bound to its target station. The binding is refused while
					// a shared-direction Ssj target still holds an uncancelled, non-inbound
					// instruction, because that outbound job must run first.
					TransDevice to = analyzer.getSsjTo(输送设备指令);
					if(to!=this)
					{
						if(to instanceof Ssj && !isCanceled(to.boundFor)&& !analyzer.isInward(to.boundFor))
						{
							if(((Ssj)to).出入库共用)
							{
								String msg=to+"设备有出库任务要执行";
								if(debug>3)
									debug(msg);
								未自动执行原因 =msg;
								return;
							}
						}
						to.boundFor = 输送设备指令;
					}
				}
				// For a Ddj hand-off the lift must be at the high position. Until it is, command
				// 50 is sent with the instruction number, and each pass waiting for that position
				// sends it again.
				if(next instanceof Ddj )
				{
					if( 检查是否该让堆垛机执行的任务(输送设备指令, next))
					{
						if(!Boolean.TRUE.equals(d.getLocation()))
						{
							未自动执行原因="等待抬升到高位";
							super.发送命令电报(address, (byte) 50, 输送设备指令.getNo());
							if(screenID!=null)
								Screen.writeMessage(screenID, 未自动执行原因);
							return;
						}
						Ddj 对接堆垛机 = (Ddj)next;
						// Unless this is an inbound port, the PLC-reported jobNo must equal the
						// instruction's. An explicit FALSE inbound request also blocks the
						// hand-off, while a null one does not.
						if((this.jobNo!=输送设备指令.getJobNo() && 入库口设备==false)
							|| Boolean.FALSE.equals(请求入库))
						{
							未自动执行原因 =this+"当前状态不满足传递任务条件";
							if(debug>3)
							{
								StringBuffer sb = new StringBuffer("#checkState()：本设备");
									sb.append(".任务号 ").append(this.jobNo).append("=?").append(输送设备指令).append(".任务号 ").append(输送设备指令.getJobNo());
								if(请求入库 != null)
									sb.append("\n\t.请求入库?").append(请求入库);
								debug(sb.toString());
							}
							return;
						}
						尝试递交指令给堆垛机(对接堆垛机,输送设备指令);
						return;
					}
				}
			}
			
			// Falls back to running the instruction directly, but only when this station is its
			// source. 尝试执行任务 is skipped while the PLC already reports the same jobNo within 60000
			// ms of the last telegram.
			if(输送设备指令 !=null){
				if(analyzer.getSsjFrom(输送设备指令) == this)
				{
					if(this.jobNo==输送设备指令.getJobNo() && 间隔时间<=60000)
						未自动执行原因="设备已接收指令";
					else
					{
						if(debug>2)
							debug("状态检测线程尝试执行当前指令"+输送设备指令);
						尝试执行任务(输送设备指令, false);
					}
				}
				else
					未自动执行原因="中间设备";
			}else{
				未自动执行原因="没有需要执行的任务";
				// With no instruction, a station set to 出库转入库 tries to turn its last finished
				// outbound job into an inbound one.
				if(出库转入库)
					出库转入库处理();
			}
		}
		else//无货
		{
			// With no load, warnings are dropped except the two pause messages and "通讯断开". Those
			// must survive until cleared by their own events.
			if(wm!=null && wm!=warn_入库暂停 && wm!="出库暂停" && "通讯断开"!=wm)
				d.setWarningMsg(null);
			// A scanned number left on an empty, standby lift at the high position is cleared once
			// more than 3000 ms have passed since scanning started (扫码开始时间 > 0).
			if(条码阅读器扫描到的托盘号!=null && Boolean.TRUE==d.getLocation()
				&& 扫码开始时间>0 && jobType==50
				&& System.currentTimeMillis()-扫码开始时间>3000)
			{
				if(debug>1)
					debug("待机高位无货时，清除托盘号 "+条码阅读器扫描到的托盘号);
				palletNo =null;
				materialType=null;
			}
			未自动执行原因="未检测到托盘";
			if(输送设备指令!=null)
			{
				if(wm!="有任务但未检测到托盘" && getParent().有任务无托盘需提示)
				{
					d.setWarningMsg("有任务但未检测到托盘");
					if(screenID!=null && wm!="有任务但未检测到托盘")
						Screen.writeMessage(screenID, "有任务但未检测到托盘");
				}
				// In standby, the first sibling in the parent group with the same jobNo and a
				// detected load receives the instruction. If none is found and an outward
				// instruction is past step 3, it is finished outright.
				if(jobType==50)
				{//托盘可能已到相邻设备上，把指令交给有同一任务号且有货的相邻设备
					Collection<TransDevice> allNeighbours = getParent().getSubDevices().values();
					int jobNo = 输送设备指令.getJobNo();
					for (TransDevice x : allNeighbours) {
						if(x!=this && x.jobNo==jobNo && !x.isEmpty())
						{
							x.接收任务(输送设备指令);
							return;
						}
					}
					if(analyzer.isOutward(输送设备指令) && 输送设备指令.step>3)
					{
						dso.emitError(getID(), "无货时，相邻设备上也没有找到匹配任务号"+jobNo+"的托盘，直接完成当前出库指令"+输送设备指令);
						instLsnr.finish(输送设备指令);
					}
				}
			}
		}
	}
	@Override
	protected void 确定让PLC执行指令(Instruction 待执行的指令) {
		if(安装有托盘扫码器 && Boolean.TRUE.equals(物料))//料盘必须扫到托盘码
		{
			if(palletNo ==null)
			{
				未自动执行原因=" 未扫描到托盘号";
				return;
			}
			String tph =待执行的指令.getCarrier();
			if(tph !=null && !tph.equals(palletNo))
			{
				未自动执行原因="托盘号不匹配";
				return;
			}
		}
		最近下发给PLC的电报 = getParent().execImmediataly(this, 待执行的指令);
		最近发送电报时间 = System.currentTimeMillis();
		if(debug>1)
			debug("尝试执行任务方法下发了执行指令 "+待执行的指令+" 的请求。任务号 "+待执行的指令.getJobNo());
	}

	@Override
	public void 定期请求管理系统处理数据()
	{
		// A load change older than 30000 ms is reported once. The timestamp is reset only when the
		// request succeeds, so a failed report is retried on later calls.
		if(有无货信号最近切换时间>0 && System.currentTimeMillis()- 有无货信号最近切换时间 > 30000)
		{//有无货信号切换超过30秒后，将有无货状态上报管理系统
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 43, new Object[]{Boolean.valueOf(isEmpty()), getID()});
			if(ofs.isSuccess())
				有无货信号最近切换时间=0;
		}
		final String 托盘号 = palletNo;
		Instruction curr =getCurrentInst();
		if(curr!=null)
		{
			if(托盘号!=null && 托盘号.equals(curr.getCarrier()))
				未自动生成任务原因 ="已生成同托盘号的当前指令";
			else
				未自动生成任务原因 ="已有其他托盘号的当前指令";
			return;
		}
		if(jobType!=50){
			未自动生成任务原因 ="未待机";
			return;
		}
		final Elevator d = device;
		if(d.getErrorMsg() != null)
		{
			未自动生成任务原因 ="有报警";
			return;
		}
		if(!d.isAvailable())
			if(screenID!=null)
				super.显示对接堆垛机作业任务信息();

		// When nothing is bound, automatic empty-pallet supply may start here. A successful
		// attempt ends the call before the load checks.
		if(isCanceled(boundFor) && 空盘自动补给 && 尝试自动补空盘())
		{
			未自动生成任务原因 =null;
			return;
		}
		if(!d.isAvailable())
		{
			未自动生成任务原因 ="未检测到托盘";
			return;
		}
		else if(入库口设备==false)
		{
			未自动生成任务原因 ="非入库口设备";
			return;
		}
		if(Boolean.TRUE.equals(d.getLocation()) ==false)
		{
			未自动生成任务原因 ="未在高位停准状态";
			return;
		}
		else if(Boolean.FALSE.equals(请求入库))
		{
			未自动生成任务原因 ="未接收到入库确认信号";
			return;
		}
		String screenID = this.screenID;
		// With mixed-height goods, a height of 48 or below means no height type has been reported
		// yet. This is why other handlers reset height to 48 when a pallet leaves.
		if(入库货物有不同高度 && height <= 48)
		{
			未自动生成任务原因 ="待机有托盘时，没有传递货物高度类型";
			if(screenID !=null)
				Screen.writeMessage(screenID, 未自动生成任务原因);
			return;
		}
		// Without a pallet number, a scanner station only warns, and only while the lift is still.
		// Other stations wait for a Ddj scan when carrying material, request a default
		// empty-pallet store, or report that neither applies.
		if(托盘号 == null)
		{
			if(安装有托盘扫码器){
				String msg = " 未扫描到托盘号";
				if(isRunning()==false)
				{
					if(msg!=null && screenID!=null)
						Screen.writeMessage(screenID, msg);
					if(安装有托盘扫码器)
						d.setWarningMsg(msg);
				}
				未自动生成任务原因 =msg;
			}
			else{
				if(Boolean.TRUE.equals(物料))
					未自动生成任务原因 =getNext() instanceof Ddj && getNext().安装有托盘扫码器
						?"等待堆垛机取货扫码":"无托盘条码";
				else if(默认入空盘)
				{
					未自动生成任务原因 =null;super.尝试请求入空盘();
					if(screenID!=null)
						if(未自动生成任务原因!=null)
							Screen.writeMessage(screenID, "尝试入空盘失败,"+未自动生成任务原因);
				}
				else
				{	
					未自动生成任务原因 = "未设置自动入空盘";
				}
			}
			return; 
		}
		// Skips the request when the bound instruction already carries this pallet and its carrier
		// location is the next Ddj.
		if(!isCanceled(boundFor) && 托盘号.equals(boundFor.getCarrier()))
		{
			DeviceFacade next = getNext();
			if(next instanceof Ddj && next.getID().equals(boundFor.getCarrierLoc()))
			{
				未自动生成任务原因 ="已绑定同托盘号的指令";
				return;
			}
		}
		if(!isCanceled(lastPassedInstruction)&& 托盘号.equals(lastPassedInstruction.getCarrier()))
		{
			未自动生成任务原因 ="已传递同托盘号的指令";
			return;
		}

		//请求管理系统生成当前托盘的入库指令
		String 要排除的巷道号列表 = "";
		// The request sends station id, pallet number, height, weight and an empty exclusion list.
		// On success the returned Instruction is expected; on failure the returned value is an
		// error string.
		Object param = new Object[]{getID(), 托盘号, height, netWeight, 要排除的巷道号列表};
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, param);
		if(ofs.isSuccess())
		{
			try {
				Instruction inst = (Instruction)ofs.getReturnedValue();
				if(inst !=null)
				{
					// An instruction without a destination means no free storage cell was
					// assigned. The station keeps a warning, and the screen message is shown only
					// once per pallet, tracked through lastPalletNo.
					if(inst.getTo()!=null)									 
					{
						未自动生成任务原因 = null;
						Bindtplx(getID());
						inst.setProducer(getID());
						JkManager jm=(JkManager)instLsnr;
						jm.putInstruction(inst);
						if(screenID!=null)
							Screen.writeMessage(screenID, getInstructionInfo(inst));
						if(debug>1)
							debug("生成当前托盘号的指令 "+inst);
					}
					else
					{
						if(托盘号 != lastPalletNo)
						{
							String msg = String.format("%s入库出错,%s", 托盘号," 未分配可入空库位");
							if(screenID != null)
								Screen.writeMessage(screenID, msg);
							lastPalletNo = 托盘号;
							if(debug>1)
								debug(msg);
						}
						未自动生成任务原因 =" 未分配可入空库位";	
						d.setWarningMsg(" 未分配可入空库位");
					}
				}
				else
					未自动生成任务原因=" 未找到组盘任务";
			}
			catch(Exception ex)
			{
				// Any failure while casting or registering the reply, including a
				// ClassCastException, is kept as the reason and logged with the pallet number.
				未自动生成任务原因 =ex.toString();
				if(screenID!=null)
					Screen.writeMessage(screenID,托盘号+",入库扫码处理出错,"+ex.getMessage());
				error(ex,"处理托盘条码("+托盘号+")对应的指令");
			}
		}
		else
		{
			// The failure text is always stored as the reason. Screen or error output happens only
			// for a new pallet or a changed message.
			String errMsg = (String)ofs.getReturnedValue();
			未自动生成任务原因 =errMsg;

			if (托盘号 != lastPalletNo || !errMsg.equals(lastErrMsg)) { // 避免同一托盘同一错误重复提示
				lastErrMsg = errMsg;
				lastPalletNo = 托盘号;
				if(screenID!=null)
					Screen.writeMessage(screenID,"自动入库出错,"+errMsg);
				else
					dso.emitError(getID(),"处理扫入的条码("+托盘号+")时出错："+ errMsg
						+"。检测的是"+(height==50?"高货物":"矮货物")+"，其重量为 "+netWeight);
			
				if(debug>1)
					debug("处理扫入的条码("+托盘号+")时出错："+ errMsg);
			}
		}
	}
	/**
	 * Registers the scanned pallet with the management system. Returns null on success and the
	 * returned error text otherwise. A non-null target station is parsed as an int address, and
	 * command 49 with a fresh job number is sent there, but only in standby. With no target, a
	 * station that is not an inbound port sends command 51 to its own address with job -1.
	 */
	private String 托盘注册点处理(String 条码阅读器扫描到的托盘号, boolean 自动调用) {
		Object param = new Object[]{getID(), 条码阅读器扫描到的托盘号};
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 36, param);
		if(ofs.isSuccess())
		{
			String 目标站 = (String)ofs.getReturnedValue();
			if(目标站 !=null)
			{
				if(jobType == 50)
				{
					int address = Integer.parseInt(目标站);
					int jobNo = instLsnr.generateNextJobNo();
					byte command = 49;
					发送命令电报(address, command, jobNo);
					if(debug>1)
						debug("发送到 "+目标站+" 的执行任务电报，任务号："+jobNo+"，托盘号："+条码阅读器扫描到的托盘号);
				}
			}
			else if (!入库口设备)
			{
				byte command = 51;
				发送命令电报(this.address, command, -1);
				if(debug>1)
					debug("WMS注册托盘 "+条码阅读器扫描到的托盘号+" 未能确定目标站，直接退出");
			}
			if(!入库口设备)
				lastPalletNo = 条码阅读器扫描到的托盘号;
			return null;
		}
		if(debug>0)
			debug("注册托盘 "+条码阅读器扫描到的托盘号+" 失败："+ofs.getReturnedValue());
		// String.valueOf on a null reply gives the text "null", so callers always receive a
		// non-null message on failure.
		return String.valueOf((Object)ofs.getReturnedValue());
	}
	/**
	 * Handles the last finished instruction at a station set to 出库转入库. An empty-salver job sends
	 * the empty pallet with command 49 to the first linked device that is empty and idle. A loaded
	 * outbound job asks the management system for a matching inbound instruction and registers it.
	 */
	private void 出库转入库处理() {
		Instruction 最近完成指令 =lastFinishedInstruction;
		if(最近完成指令==null)
			return;
		if(debug>2)
			debug("最近完成指令="+最近完成指令);
		// emptySalvers of 1 or more marks an empty pallet. If no linked device is free, nothing is
		// sent, and the next checkState pass tries again.
		if(最近完成指令.emptySalvers >=1)
		{//空盘直接送到闲置的关联设备
			DeviceFacade[] linkedDevices = this.linkedDevices;
			if(linkedDevices != null)
			{
				for (DeviceFacade x: linkedDevices) {
					if(x.isEmpty() && x.检测是否闲置(null))
					{
						int jobNo = 最近完成指令.getJobNo();
						if(debug>1)
							debug("出库转入库指令方法，直接将空托盘送到 "+x);
						最近下发给PLC的电报 = getParent().execImmediataly(this, this, ((TransDevice)x), jobNo, 49);
						最近发送电报时间 = System.currentTimeMillis();
						return;
					}else
						if(debug>2)
							debug("出库转入库指令方法，无货？"+x.isEmpty()+" && 闲置？"+x.检测是否闲置(null));
				}
			}else if(debug>2)
				debug(".linkedDevices=null. 查看stockServer.xml文件中 sjt设备的linkedDevices属性是否存在");
			return;
		}else if(debug>2)
			debug("最近完成非空盘指令="+最近完成指令);
		if(!analyzer.isInward(最近完成指令))//出库完成时，若非空盘，则请求入库
		{
			String msg =null;
			final String 安装有本台升降机的堆垛机编号 = getID();
			Object param = new Object[]{安装有本台升降机的堆垛机编号, 最近完成指令};
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 35, param);
			if(ofs.isSuccess())
			{
				Instruction 入库指令 =(Instruction)ofs.getReturnedValue();
				if(入库指令!=null)
				{
					// A reply whose destination is null means no cell is free. The warning stays
					// until a later reply carries a destination, or until the pallet leaves.
					if(入库指令.getTo()==null)
					{
						device.setWarningMsg(" 未分配可入空库位");
						return;
					}else if(device.getWarningMsg()==" 未分配可入空库位")
						device.setWarningMsg(null);
					入库指令.setProducer(安装有本台升降机的堆垛机编号);
					JkManager jm = (JkManager)instLsnr;
					try {
						jm.putInstruction(入库指令);
						return;
					} catch (Exception e) {
						msg="接收入库指令 "+入库指令+" 出错："+e.getMessage();
					}
				}else
					msg="尝试自动生成 "+最近完成指令+" 的入库指令为空";
			}else
				msg="尝试自动生成 "+最近完成指令+" 的入库指令时出错："+ofs.getReturnedValue();
			// The same error text is emitted only once in a row, tracked in lastErrMsg.
			if(msg.equals(lastErrMsg)==false)
			{
				dso.emitError(安装有本台升降机的堆垛机编号,msg);
				lastErrMsg = msg;
			}
		}
	}
	/**
	 * Operator retry of the current instruction. It throws IllegalStateException or
	 * IllegalArgumentException instead of returning a reason, so callers must catch and show the
	 * message. The instruction must be the current one, or the task-list match for its producer
	 * and jobNo when nothing is current.
	 */
	@Override
	public synchronized void 再次执行任务(Instruction inst)
	{
		final Elevator d = device;
		if(d.isOnline()==false){
			throw new IllegalStateException(this+" 未联机");
		}
		if(jobType != 50){
			throw new IllegalStateException(this+" 未待机");
		}
		if(d.isAvailable() ==false){
			throw new IllegalStateException(this+" 没有托盘");
		}
		Instruction curr = getCurrentInst();
		if(curr!=null && curr.getNo()==inst.getNo())
			;
		else if(curr==null && inst ==analyzer.findBy(inst.getProducer(), inst.getJobNo()))
			curr =currInst =inst;
		else
			throw new IllegalStateException("只允许执行 "+this+" 的当前执行指令，指令号为："+(curr!=null?curr.getNo():0));
		DeviceFacade next = getNext();
		if(next instanceof Ddj){
			Ddj ddj = (Ddj)next;
			// A Ddj that is unloading onto this station blocks the retry until it finishes.
			if(ddj.offloadingTarget==this && ddj.beOffloading)
				throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令");
		}
		if(analyzer.getSsjFrom(curr)!=this)
			throw new IllegalArgumentException(this+" 是中间输送机，不能下发任务");
		// Example: with weighing required, netWeight 8 on instruction number 12 is refused.
		// Instructions with number 0 or below skip the weight check.
		if(需称重方可入库 && (netWeight==null||netWeight<10) && curr.getNo()>0)
			throw new IllegalStateException("没有读取到称重数据");
		if(palletNo !=null && curr.getCarrier()!= null && curr.getCarrier().length() > 0)
		{
			if(!palletNo.equals(curr.getCarrier()))
			throw new IllegalStateException("条码阅读器扫描的托盘号和指令记录的托盘号不相同");
		}
		TransDevice to = analyzer.getSsjTo(curr);
		if(to instanceof Ssj )
			if(isCanceled(to.boundFor)==false && analyzer.isInward(to.boundFor)==false)
			{
				if(((Ssj)to).出入库共用)
				throw new IllegalStateException(to+"设备有出库任务要执行");
			}
		// Binds the target station to this instruction before the telegram is sent. An Ssj target
		// with a pending outbound job in shared mode throws first.
		to.boundFor = curr;
				
		if(debug>2)
		{
			byte[] lastCommand = 最近下发给PLC的电报;
			debug("尝试再次执行指令 "+curr+"。任务号 "+curr.getJobNo()+(lastCommand!=null?"，上次未相应电报"+new String(lastCommand):""));
		}
		最近下发给PLC的电报 = getParent().execImmediataly(this, curr);
		最近发送电报时间 = System.currentTimeMillis();
	}
	/**
	 * Decodes raw PLC telegram bytes for one named item. A reading of 0 for any item other than
	 * jobNo takes the station offline. Load, position, direction, status, error and height items
	 * update the Elevator, and status transitions trigger the standby, start and online handlers.
	 */
	@Override
	public void 设备上报信号发生变化(byte[] messageBytes, int start, int length, String aliasOfItem) {
		if("jobNo" == aliasOfItem)
		{
			// A zero byte just before the job number field makes the whole update be ignored.
			if(start>0 && messageBytes[start-1]==0)
				return;
			int old = jobNo;
			int newJobNo = DeviceFacade.getJobNo(messageBytes, start);
			if(old != newJobNo)
			{
				// The previous job number is kept in lastJobNo before the handler runs; 设备上报新任务号
				// reads it at registration points.
				jobNo = newJobNo;
				lastJobNo = old;
				if(newJobNo != 0)
					设备上报新任务号(newJobNo);
			}
			return;
		}
		int nwVal = read(messageBytes,start);
		if(nwVal == 0)
		{//信号为0时视为离线
			if(jobType !=0)
			{
				jobType = 0;
				device.setOnline(false);
			}
			return;
		}
		if(debug>=10)
			debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
		Elevator d = device;
		if("avail" == aliasOfItem)
		{
			boolean old = d.isAvailable();
			newSignalStatus=nwVal;
			// Bits 1 and 8 are the two detectors. Example: nwVal 0x28 gives 0x28 & 9 = 8, so load
			// is present, and bit 0x20 sets the location to TRUE.
			d.setAvailable((nwVal&9)!=0);//任意探位检测到有货
			d.setVerticalLocation(
				(nwVal&0x20)!=0?Boolean.TRUE:
				(nwVal&0x10)!=0?Boolean.FALSE:null);
			if(old && !d.isAvailable())
			{
				// The direction byte follows the load byte. 129 maps to TRUE, 50 to FALSE, and
				// anything else to null.
				int _direction =read(messageBytes,start+1);
				Boolean direction =129==_direction?Boolean.TRUE:50==_direction?Boolean.FALSE:null;
				有货到无货信号处理(direction);
			}
		}
		else if("move" == aliasOfItem)
		{
			// Bits 1 and 2 give the horizontal direction. The vertical direction comes from bits 4
			// and 8 only when there is no horizontal motion, so the two are never both set.
			Boolean newDirection =(nwVal&1)!=0? Boolean.TRUE:(nwVal&2)!=0? Boolean.FALSE:null;
			d.setHorizonalDirection(newDirection);
			if(newDirection == null)
			{
				newDirection =(nwVal&4)!=0? Boolean.TRUE:(nwVal&8)!=0? Boolean.FALSE:null;
				d.setVerticalDirection(newDirection);
			}
			else{
				d.setVerticalDirection(null);
			}
		}
		else if("status" == aliasOfItem)
		{
			// Any status above 49 counts as online. The previous jobType is compared with the new
			// one to detect transitions.
			d.setOnline(nwVal>49);
			int lastStatus = jobType;
			jobType = (short)nwVal;
			// In status 52 with load and no pending telegram, an inbound current instruction is
			// sent straight to the PLC. Its job number is renewed first when it equals the one the
			// PLC already reports, so the PLC sees a new job.
			if(nwVal==52)
			{
				if(d.isAvailable() && 最近下发给PLC的电报==null)
				{
					Instruction curr =getCurrentInst();
					if(curr==null || !analyzer.isInward(curr))
						return;
					TransDevice x = analyzer.getSsjTo(curr);
					if(x instanceof Ssj)
						if(x.boundFor!=null && analyzer.isInward(((Ssj)x).boundFor)==false)
						{
							if(((Ssj)x).出入库共用)
							{
								if(debug>3)
									debug(x+"设备有出库任务要执行");
								return;
							}
						}
					if(curr.getJobNo() == this.jobNo)
						curr.setJobNo(instLsnr.generateNextJobNo());
					x.boundFor = curr;
					最近下发给PLC的电报 = getParent().execImmediataly(this, curr);
					最近发送电报时间 = System.currentTimeMillis();
				}
			}
			else if(nwVal==50 && (lastStatus==49||lastStatus==51))
			{
				// The byte after the status carries the load bits, read with the same mask 9, so
				// standby gets the load seen in this telegram.
				int read =read(messageBytes,start+1);
				设备上报转入待机(((read&9)!=0));
			}
			else if(nwVal==51 && lastStatus==50)
			{
				设备上报开始执行任务();
			}
			else if(lastStatus==48 && nwVal==50){
				设备上报切换到联机();				
			}

		}
		else if("error" == aliasOfItem)
		{
			// Error codes are offset by 48. Example: nwVal 50 gives index 2 into ERROR. Only codes
			// above 48 are emitted and shown on the screen.
			int index = nwVal-48;
			d.setErrorMsg(getError(ERROR, index));
			if(nwVal>48)
			{
				dso.emitError(d.getID(), d.getErrorMsg());
				if(screenID!=null)
					Screen.writeMessage(screenID, d.getErrorMsg());
			}
		}
		else if("heightType" == aliasOfItem)
		{
			height = nwVal;
		}
	}
	/**
	 * Handles OPC values where each item is a separate bit signal. Bit 0 of iValue is tested for
	 * most items, and clearing a signal resets the matching direction or position only if it was
	 * the one currently set.
	 */
	@Override
	protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue) {
	    Elevator d = device;
	    int nwVal = newValue.iValue;
	    if(debug>=10)
	        debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
	    if("有货" == aliasOfItem)
	    {
	        newSignalStatus=nwVal;
	        // 有无货信号最近切换时间 is stamped only when a Ddj follows, so only those stations report load
	        // changes to the management system.
	        boolean 当前有货 = (nwVal&1)==1;
	        boolean 之前有货 =d.isAvailable();
	        d.setAvailable(当前有货);
	        if(之前有货 && 当前有货 ==false)
	        {
	            // No direction byte exists on this path, so the current horizontal direction is
	            // passed as the direction of the pallet leaving.
	            有货到无货信号处理(d.getHorizonalDirection());
	        }
	        if(getNext() instanceof Ddj)
	            有无货信号最近切换时间=System.currentTimeMillis();
	    }
	    else if("高位" == aliasOfItem)
	    {
	        if((nwVal&1)==1)
	            d.setVerticalLocation(Boolean.TRUE);
	        else if(d.getLocation() == Boolean.TRUE)
	            d.setVerticalLocation(null);
	    }
	    else if("低位" == aliasOfItem)
	    {
	        if((nwVal&1)==1)
	            d.setVerticalLocation(Boolean.FALSE);
	        else if(d.getLocation() == Boolean.FALSE)
	            d.setVerticalLocation(null);
	    }
	    else if("中位" == aliasOfItem)
	    {
	        if((nwVal&1)==1)
	            中位停准 ="Y";
	        else
	            中位停准 ="N";
	    }
	    else if("上升" == aliasOfItem)
	    {
	        if((nwVal&1)==1)
	            d.setVerticalDirection(Boolean.TRUE);
	        else if(d.getVerticalDirection() == Boolean.TRUE)
	            d.setVerticalDirection(null);
	    }
	    else if("下降" == aliasOfItem)
	    {
	        if((nwVal&1)==1)
	            d.setVerticalDirection(Boolean.FALSE);
	        else if(d.getVerticalDirection() == Boolean.FALSE)
	            d.setVerticalDirection(null);
	    }
	    else if("水平正转" == aliasOfItem)
	    {
	        if((nwVal&1)==1){
	            d.setHorizonalDirection(Boolean.TRUE);
	            // When the horizontal forward signal starts at an inbound port with a preAddr, an
	            // idle empty Ddj gets a preparation job from preAddr.
	            if(入库口设备 && preAddr !=null)
	            {
	                DeviceFacade next = getNext();
	                if(next instanceof Ddj)
	                {
	                    if(next.isEmpty() && next.检测是否闲置(null))
	                    {//通知堆垛机做好取货准备
	                        Instruction inst =new Instruction();
	                        inst.setType("入库");
	                        inst.setFrom(preAddr);
	                        ((Ddj)next).putReadyToExecuteStoreJob(inst);
	                    }
	                }
	            }
	        }
	        else if(d.getHorizonalDirection() == Boolean.TRUE)
	            d.setHorizonalDirection(null);
	    }
	    else if("水平反转" == aliasOfItem)
	    {
	        if((nwVal&1)==1)
	            d.setHorizonalDirection(Boolean.FALSE);
	        else if(d.getHorizonalDirection() == Boolean.FALSE)
	            d.setHorizonalDirection(null);
	    }
	    else if("请求入库" == aliasOfItem)
	    {
	        // An incoming store request also moves jobType from 51 back to 50 and records when the
	        // request began.
	        请求入库=(nwVal&1)==1? Boolean.TRUE: Boolean.FALSE;
	        if(请求入库)
	        {
	            if(jobType==51)
	                jobType =50;
	            请求入库开始时间=System.currentTimeMillis();
	            if(screenID!=null)
	                Screen.writeMessage(screenID, "接收到请求入库信号");
	        }
	    }
	    else if("允许放货" == aliasOfItem)
	    {
	        // This signal drives jobType. Allowed returns 51 to 50, and not allowed forces 51 and
	        // calls the start handler.
	        允许放货=(nwVal&1)==1?Boolean.TRUE:Boolean.FALSE;
	        if(允许放货)
	        {
	            if(jobType ==51)
	                jobType = 50;
	        }
	        else if(jobType!=51)
	        {
	            jobType =51;
	            设备上报开始执行任务();
	        }
	    }
	    else if("jobNo" == aliasOfItem)
	    {
	        jobNo = nwVal;
	        if(nwVal!=0)
	        {
	            if(device.isOnline())
	            {
	            }
	        }
	        设备上报新任务号(nwVal);
	    }
	    else if("jobType" == aliasOfItem)
	    {
	        if(debug>=10)
	            if(debug>=10)
	                debug("jobType信号 当前值＝"+nwVal);
	        // Values below 48 are shifted to the 48-based codes used elsewhere. Example: 2 becomes
	        // 50, which is standby and online.
	        if(nwVal<48)nwVal +=48;
	        d.setOnline(nwVal>49);
	        int lastStatus = jobType;
	        jobType = (short)nwVal;
	        if(nwVal==50 && (lastStatus==49 || lastStatus==51))
	        {
	            设备上报转入待机(d.isAvailable());
	        }
	        else if(nwVal==51 && lastStatus==50)
	        {
	            设备上报开始执行任务();
	        }
	        else if(lastStatus==48 && nwVal==50){
	            设备上报切换到联机();				
	        }
	    }
	    else if("error" ==aliasOfItem)
	    {
	        // Unlike the byte path, this path uses the value directly as the ERROR index, and a
	        // non-null message is always emitted.
	        String msg =getError(ERROR, nwVal);
	        d.setErrorMsg(msg);
	        if(msg!=null)
	        {
	            dso.emitError(d.getID(), msg);
	        }
	    }
	    else if("有物料" == aliasOfItem)
	    {
	        物料=(nwVal&1)==1? Boolean.TRUE: Boolean.FALSE;
	    }
	    else if("色标" == aliasOfItem)
	    {
	        色标=nwVal==1?Boolean.TRUE:Boolean.FALSE;
	    }
	}
	/**
	 * Runs when the load goes from present to absent. A still lift with no upstream device may
	 * confirm a pick return for the next Ssj. A lift that is still and idle forgets where its
	 * pallet came from. With a job number, the instruction follows the pallet to the previous or
	 * next device carrying the same jobNo.
	 */
	private void 有货到无货信号处理(Boolean direction) {
		if(debug>6)
			debug("有货->无货");
		if(device.getWarningMsg()==" 未分配可入空库位")
			device.setWarningMsg(null);
		if(direction==null && previous == null)
		{
			DeviceFacade next = getNext();
			if(next instanceof Ssj)
			{
				Instruction inst = next.lastFinishedInstruction;
				// Confirms only when the next Ssj's last finished instruction has a positive
				// number and this jobNo, its store request is FALSE, and it is outward or is that
				// Ssj's current "拣选回库" job.
				if(inst !=null && inst.getNo()>0 && this.jobNo == inst.getJobNo()
					&& Boolean.FALSE.equals(((Ssj)next).请求入库)
					&& (analyzer.isOutward(inst)
						|| next.currInst == inst && "拣选回库".equals(inst.getType())))
				{
					ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 28, Integer.valueOf(inst.getNo()));
					if(!ofs.isSuccess())
					{
						dso.emitError(getID(), " "+inst.getCarrier()+" 回库确认信息（指令号"+inst.getNo()+"）时出错："+ofs.getReturnedValue());
						if(screenID!=null)
							Screen.writeMessage(screenID, "出库确认出错,"+ofs.getReturnedValue());
					}else{
						// A FALSE first element while that instruction is still current cancels it
						// and advances the Ssj's queue.
						Object[] ret =(Object[])ofs.getReturnedValue();
						if(ret!=null
							&& Boolean.FALSE.equals(ret[0])
							&& next.currInst == inst)
						{
							inst.setStatus(null);
							instLsnr.error(inst);
							next.fetchNext(inst);
							dso.emitError(getID(), "有人将拣选托盘直接挑走了（应该是让空盘自动回叠盘机），系统自动删除自动生成的拣选回库指令："+inst);
						}
						if(screenID!=null)
							Screen.writeMessage(screenID, null);
					}
				}
				else{
					if(screenID!=null)
					if(jobType==51)
					{
						Screen.writeMessage(screenID, null);
					}
				}
			}
		}
		if(direction==null && 检测是否闲置(null)){
			DeviceFacade x = 托盘来自设备;
			if(x!=null)
			{
				if(x.screenID!=null)
					Screen.writeMessage(x.screenID, null);
				if(debug>0)
					debug("在静止状态下移走托盘后，清除托盘取自设备信息");
				托盘来自设备 = null;
			}
		}else if(jobNo!=0)
		{
			String tph =palletNo;
			// Without job tracking, only the scanned number moves to lastPalletNo and is cleared.
			if(!traceJob)
			{
				if(tph!=null)
				{
					if(debug>1)
						debug("有货到无货时，清除托盘号"+tph);
					lastPalletNo =tph;palletNo =null;materialType=null;
				}
				return;
			}
			Instruction target =fetchInstruction(jobNo);
			if(target ==null)
			{
				if(托盘注册点==false && debug>2)
					debug("有货到无货时，指令队列中未找到任务号为 "+jobNo+" 对应的指令");
				if(tph!=null)
				{
					if(debug>1)
						debug("有货到无货时，清除托盘号"+tph);
					lastPalletNo =tph;palletNo =null;materialType=null;
				}
				return;
			}

			// Upstream devices are tried first, but only for non-inbound jobs; downstream devices
			// are tried next. Skipping a device whose lastPassedInstruction is already the target
			// prevents handing an instruction back and forth.
			DeviceFacade[] rcv =previous;
			if(rcv!=null && !analyzer.isInward(target))
			{
				for (int i = 0; i < rcv.length; i++) {
					DeviceFacade df =rcv[i];
					if(df.jobNo==jobNo){
						if(df.lastPassedInstruction !=target){
							if(debug>1)
								debug("有货到无货时，将指令"+target+"递交给"+df);
							try {
								if(出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(target) )
									lastFinishedInstruction =null;
								lastPassedInstruction = target;
								df.接收任务(target);

								if(tph!=null)
								{
									materialType=null;
									// Resets a reported height to the 48 baseline, so the next
									// pallet must report its own height.
									if(height>48)height =48;
								}
								fetchNext(target);
							} catch (Exception ex) {
								error(ex, target.toString());
							}
							return;
						}
						else
						debug("有货到无货时，试图重新传回指令 "+target+" 给"+df);
					}
				}
			}
			rcv =nextDevices;
			if(rcv!=null)
			{
				for (int i = 0; i < rcv.length; i++) {
					DeviceFacade df =rcv[i];
					if(df.jobNo==jobNo){
						if(df.lastPassedInstruction !=target){
							if(debug>1)
								debug("有货到无货时，将指令"+target+"递交给"+df);
							try {
								if(出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(target) )
									lastFinishedInstruction =null;
								lastPassedInstruction = target;
								df.接收任务(target);

								if(tph!=null)
								{
										if(debug>3)
											debug("有货到无货时，传递托盘号 "+tph+" 到 "+df);
									materialType=null;
									if(height>48)height =48;
								}
								fetchNext(target);
							} catch (Exception ex) {
								error(ex, target.toString());
							}
							return;
						}
						else
						debug("有货到无货时，试图重新传回指令 "+target+" 给"+df);
					}
				}
			}
			if(debug>1)
				debug("有货到无货时，没有匹配本设备任务号 "+jobNo+" 的前后设备");
		}
	}
	/**
	 * Hook for the standby-to-running transition. It only logs.
	 */
	private void 设备上报开始执行任务(){
		if(debug>6)
			debug("待机->执行任务");
	}
	/**
	 * Hook for the switch to online. It only logs.
	 */
	private void 设备上报切换到联机(){
		if(debug>6)
			debug("上报联机");
	}
	/**
	 * Accepts an instruction handed to this station. A station set to 出库转入库 finishes non-inbound
	 * jobs, or jobs ending at preAddr, at once and keeps them as lastFinishedInstruction.
	 * Instructions whose Ddj differs from the next Ddj are ignored. In standby with a matching
	 * jobNo the job is passed straight on. Outbound jobs that end here become current or are
	 * finished and sent. Everything else goes to the superclass.
	 */
	@Override
	public synchronized void 接收任务(Instruction inst){
		if(ignoreInvalid(inst))
			return;
		if(出库转入库 && (analyzer.isInward(inst)==false 
		|| preAddr.equals(inst.getTo())))
		{
			recordLocation(inst);
			if(lastFinishedInstruction!=null && !analyzer.isInward(lastFinishedInstruction))
				dso.emitError(getID(), "接收新指令 "+inst+" 时，覆盖了上次未自动转入库执行的指令 "+lastFinishedInstruction);
			InstructionListener instLsnr =this.instLsnr;
			lastFinishedInstruction =inst;
			instLsnr.finish(inst);
			return;
		}
		if(inst.getTo() != null)
		{
			DeviceFacade next = getNext();
			if(next instanceof Ddj)
			if(next!=analyzer.getDdjTo(inst))
			{
				debug("next "+next+" != getDdjTo("+inst+") "+analyzer.getDdjTo(inst));
				dso.emitError(getID(), "忽略接收到走错道的托盘任务："+inst);
				recordLocation(inst);
				return;
			}
		}
		// In standby with the same jobNo, the pallet has already moved, so the instruction is
		// forwarded. Outbound jobs go upstream and inbound jobs downstream, to the device showing
		// that jobNo.
		if(jobType ==50 && jobNo == inst.getJobNo() && inst.getCarrierLoc() !=null){
			if(analyzer.isOutward(inst))
			{
				DeviceFacade[] ps = previous;
				if(ps==null)return;
				for (int i = 0; i < ps.length; i++) {
					DeviceFacade df =ps[i];
					if(df.jobNo ==jobNo){
						if(df.lastPassedInstruction !=inst){
							if(debug>1)
								debug("接收到出库指令时，设备处于待机状态，直接将"+inst.getNo()+"递交给"+df);
							try {
								lastPassedInstruction = inst;
								df.接收任务(inst);
								fetchNext(inst);
							} catch (Exception ex) {
								error(ex, inst.toString());
							}
							return;
						}else
							debug("试图将刚接收到指令 "+inst+" 重新传回给"+df);
					}
				}
			}else if(analyzer.isInward(inst))
			{
				DeviceFacade[] next = nextDevices;
				for (int i = 0; next!=null && i < next.length; i++) {
					DeviceFacade df =next[i];
					if(df.jobNo ==jobNo){
						if(df.lastPassedInstruction !=inst){
							if(debug>1)
								debug("接收到入库指令时，设备处于待机状态，直接将"+inst.getNo()+"递交给"+df);
							try {
								lastPassedInstruction = inst;
								df.接收任务(inst);
								fetchNext(inst);
							} catch (Exception ex) {
								error(ex, inst.toString());
							}
							return;
						}else
							debug("试图将刚接收到指令 "+inst+" 重新传回给"+df);
					}
				}
			}
		}
		// An outbound job ending at a lift in front of a Ddj becomes current only when it starts
		// at preAddr. Any other such job is finished here and then sent straight to the PLC.
		if(getNext() instanceof Ddj && analyzer.isOutward(inst) && analyzer.getSsjTo(inst)==this)
		{
			if(preAddr.equals(inst.getFrom()))
			{
				// Only one uncancelled current instruction is allowed, so a second one throws.
				if(isCanceled(currInst)==false)
					throw new IllegalStateException(this+"只能接收一个任务");
				recordLocation(inst);
				currInst = inst;
				jobNo = inst.getJobNo();
			}else
			{
				recordLocation(inst);
				if(debug>1)
					debug("接收并直接完成指令 "+inst+"。当时检测有货？"+(!isEmpty()));
				InstructionListener instLsnr =this.instLsnr;
				lastFinishedInstruction =inst;
				instLsnr.finish(inst);
				if(debug>1)
					debug("下发执行 "+inst+" 的任务请求");
				最近下发给PLC的电报 = getParent().execImmediataly(this, inst);
				最近发送电报时间 = System.currentTimeMillis();
			}
		}
		else if(preAddr !=null && preAddr.equals(inst.getTo()))
		{
			recordLocation(inst);
			InstructionListener instLsnr =this.instLsnr;
			lastFinishedInstruction =inst;
			instLsnr.finish(inst);
			if(debug>1)
				debug("接收并直接完成指令 "+inst+"。当时检测有货？"+(!isEmpty()));
		}
		else
			super.接收任务(inst);
	}
	/**
	 * Called when the PLC reports a new job number. Clearing the pending telegram marks the last
	 * command as answered, and a READY instruction for that job becomes BUSY. At a registration
	 * point, the scanned pallet is recorded against the job.
	 */
	protected void 设备上报新任务号(int jobNo) {
		if(debug>6)
			debug("上报任务号"+jobNo);
		最近下发给PLC的电报 = null;
		Instruction curr =fetchInstruction(jobNo);
		if(curr!=null){
			if(Instruction.READY.equals(curr.getStatus()))
			{
				if(debug>11)
					debug("上报任务号时，修改指令"+curr+"的状态为执行中");
				curr.setStatus(Instruction.BUSY);
				if(screenID!=null)
					Screen.writeMessage(screenID, getInstructionInfo(curr));
				if(curr.getFootprint()!=null)
					instLsnr.notifyInstuctionStatus(curr);
			}
		}

		if(托盘注册点)
		{
			// Records only jobs from 1 to 49999 on a loaded station in standby or later, with a
			// non-negative previous job.
			if(jobNo >0 && jobNo<50000 && !isEmpty()	
					&& jobType>=50
					&& lastJobNo>=0
			){//记录任务号与托盘号的对应关系
				String tph =palletNo;
				if(tph !=null)
				{
					analyzer.put任务号和托盘号(jobNo, tph);
					if(debug>1)
					debug("上报任务号 "+jobNo+" 时，记录对应的托盘号 "+tph);
				}
			}
			return;
		}
	}

	/**
	 * Entered when the PLC returns to standby. It resets height on an idle lift and drops a
	 * leftover 出库转入库 job once the pallet is gone. When jobs are traced, it finds the instruction
	 * for the reported job. Then it either finishes the instruction because this is its target, or
	 * hands it to the neighbour showing the same jobNo.
	 */
	private synchronized void 设备上报转入待机(boolean 上面有货) {
		if(debug>6)
			debug("->待机");
		if(检测是否闲置(null)){
			if(this.height>48)height =48;
		}
		Instruction 最近完成指令 = lastFinishedInstruction;
		if(出库转入库 && !上面有货 && 最近完成指令!=null)
		{
			if(jobNo>0 && 最近完成指令.emptySalvers==0
				&& !analyzer.isInward(最近完成指令))
				dso.emitError(getID(),"设备上报转入待机时，清除了上次未自动转入库执行的指令 "+最近完成指令);
			lastFinishedInstruction =null;
		}
					
		if(!traceJob)
			return;
		Instruction curr =getCurrentInst();
		String tph =palletNo;
		int 任务号 =jobNo;
		Instruction 执行的指令;
		if(任务号 !=0)
			执行的指令 =fetchInstruction(任务号);
		else
			执行的指令 =curr;
		// Loaded but with no matching instruction: the last passed instruction or a task-list
		// match for the job is reclaimed. This happens unless a Ddj now holds it, or it already
		// left from this station.
		if(执行的指令==null && 上面有货)
		{
			Instruction foundInstruction = null;
			String myName = getID();
			if(lastPassedInstruction !=null && lastPassedInstruction.getJobNo() == 任务号)
			{
				foundInstruction =lastPassedInstruction;
				if(isCanceled(foundInstruction))
				{
					dso.emitError(myName, "待机时，指令 "+foundInstruction+" 已作废");
					return;
				}else
				{
					Object x =foundInstruction.getCarrierLoc();
					DeviceFacade 正执行设备 = analyzer.findDeviceByID(x);
					if(正执行设备 instanceof Ddj ){
						foundInstruction =null;
					}else
					if(analyzer.getSsjFrom(foundInstruction)==this)
					{
						dso.emitError(myName, "待机时有货！之前已经将指令 "+foundInstruction+"传递到"+foundInstruction.getCarrierLoc());
						return;
					}
				}
				if(foundInstruction !=null)
					debug("出现错误：待机时有货，系统自动取回之前有无货信号切换时传递的指令"+foundInstruction);
			}
			else if(任务号!=0 && (previous!=null || nextDevices!=null))
			{
				foundInstruction =analyzer.findBy(null, 任务号);
				if(foundInstruction !=null)
				{
					Object x =foundInstruction.getCarrierLoc();
					DeviceFacade 正执行设备 = analyzer.findDeviceByID(x);
					if(正执行设备 instanceof Ddj ){
						foundInstruction =null;
					}
					else{
						dso.emitError(myName, "待机时，从任务列表中读入同一任务号（"+任务号+"）的指令作为当前指令 "+foundInstruction);
					if(analyzer.getSsjFrom(foundInstruction)==this)
						{
							if(正执行设备.isEmpty()==false || 正执行设备.jobType==51 && 正执行设备.jobNo==jobNo)
							{
								dso.emitError(myName, "待机时试图要从任务列表中找入库口任务，此时任务已经传到 "+foundInstruction.getCarrierLoc());
								return;
							}
						}
						else if(analyzer.getSsjTo(foundInstruction)==this){
							DeviceFacade df =analyzer.findDeviceByID(x);
							if(df instanceof TransDevice && ((TransDevice)df).boundFor==foundInstruction)
							{
								((TransDevice)df).boundFor = null;
								if(debug>3)
									debug(" 清除 "+df+" 上的绑定指令 "+foundInstruction);
							}
						}	
					}

				}
			}
			if(foundInstruction!=null)
			{
				synchronized (this) {
						recordLocation(foundInstruction);
					if(instQueue==null) instQueue = new Queue<Instruction>();
					if(curr!=null)
						instQueue.insertBeforeFirst(curr);
					执行的指令 = foundInstruction;
					currInst = foundInstruction;
					if(screenID!=null)
						Screen.writeMessage(screenID, getInstructionInfo(执行的指令,true));
				}
			}
		}
		if(执行的指令==null)
		{
			if(debug>1 && 任务号>0 && linkedDevices==null && !(lastPassedInstruction!=null && lastPassedInstruction.getJobNo() == 任务号))
				debug("转入待机时，没有匹配本设备任务号 "+任务号+" 的作业指令");
			// An uncancelled bound instruction with this job number is released when no
			// instruction matches.
			if(!isCanceled(boundFor) && boundFor.getJobNo() == 任务号)
				boundFor = null;
			if(curr==null)
				return;
			else
				执行的指令=curr;
		}
		Elevator d = device;
		// With load present and this station as the conveyor target, an outward job is finished
		// here. So is a job ending at preAddr while the lift is not at the high position.
		if(上面有货==true && analyzer.getSsjTo(执行的指令)==this){//本升降机是指令的目标设备
			if(analyzer.isOutward(执行的指令) ||
				preAddr!=null && preAddr.equals(执行的指令.getTo()) && !Boolean.TRUE.equals(d.getLocation()))
			{
				lastFinishedInstruction =执行的指令;
				instLsnr.finish(执行的指令);
				if(debug>2)
					debug("转入待机且检测有货后，直接完成指令 "+执行的指令);
				if(isCanceled(执行的指令))
					fetchNext(执行的指令);
				return;
			}
		}
		
		DeviceFacade[] rcv = previous;
		if(rcv!=null)
		{
			for (int i = 0; i < rcv.length; i++) {
				DeviceFacade df =rcv[i];
				if(df.jobNo==jobNo){
					if(df.lastPassedInstruction !=执行的指令){
						if(debug>1)
							debug("待机时，将"+执行的指令.getNo()+"递交给"+df);
						try {
							if(出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(执行的指令) )
								lastFinishedInstruction =null;
							lastPassedInstruction = 执行的指令;
							df.接收任务(执行的指令);
							// Upstream hand-over clears the pallet context only when the lift is
							// empty; the downstream loop below clears it whenever a pallet number
							// exists.
							if(!上面有货 && tph!=null)
							{
								if(debug>3)
									debug("转入待机时，传递托盘号 "+tph+" 到 "+df);
								materialType=null;
								托盘来自设备=null;
								if(height>48)height =48;
							}
							fetchNext(执行的指令);
						} catch (Exception ex) {
							error(ex, 执行的指令.toString());
						}
						return;
					}else
					debug("转入待机时，试图重新传回指令 "+执行的指令+" 给"+df);
				}
			}
		}
		rcv =nextDevices;
		if(rcv!=null)
		{
			for (int i = 0; i < rcv.length; i++) {
				DeviceFacade df =rcv[i];
				if(df.jobNo==jobNo){
					if(df.lastPassedInstruction !=执行的指令){
						if(debug>1)
							debug("待机时，将"+执行的指令+"递交给"+df);
						try {
							if(出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(执行的指令) )
								lastFinishedInstruction =null;
							lastPassedInstruction = 执行的指令;
							df.接收任务(执行的指令);
							if(tph!=null)
							{
									if(debug>3)
										debug("转入待机时，传递托盘号 "+tph+" 到 "+df);
								materialType=null;
								托盘来自设备=null;
								if(height>48)height =48;
							}
							fetchNext(执行的指令);
						} catch (Exception ex) {
							error(ex, 执行的指令.toString());
						}
						return;
					}
					else
					debug("转入待机时，试图重新传回指令 "+执行的指令+" 给"+df);
				}
			}
		}
		if(debug>1)
			debug("转入待机时，没有匹配本设备任务号 "+jobNo+" 的前后设备");
	}
	/**
	 * Deliberately does nothing for this device.
	 */
	protected void notifyToIdle() {
	}
	/**
	 * Returns whether an outbound pallet may be placed here. The lift must be in standby or later,
	 * online and alarm-free, not at the FALSE location, and either empty or moving horizontally
	 * backward. A different bound job that targets here, or an empty-salver job during auto
	 * supply, also blocks it. When blocked, a loaded lift may reroute x to its first linked
	 * device, and an empty standby lift is sent command 50.
	 */
	@Override
	public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x)
	{
		final Elevator d = device;
		boolean 上面有货 = d.isAvailable();
		boolean _可承接 =
			jobType>=50&& (!上面有货 || Boolean.FALSE.equals(d.getHorizonalDirection()))
			&& d.isOnline() && d.getErrorMsg()==null
			&& Boolean.FALSE.equals(d.getLocation())==false; 
		if(_可承接)
		{
			if(isCanceled(boundFor)==false && (x==null||boundFor.getNo() != x.getNo()))
				if(analyzer.getSsjTo(boundFor)==this
					|| 空盘自动补给 && boundFor.emptySalvers>0)
				{
					_可承接 = false;
				}
		}
		if(false==_可承接)
		{
			if(上面有货)
			{//有货时，尝试改由空闲的关联设备承接
				// Only the first linked device is considered, and only when it is empty, feeds the
				// same next device and has no live instruction.
				TransDevice sible = linkedDevices!=null?(TransDevice) linkedDevices[0]:null;
				if(sible!=null && sible.isEmpty() 
					&& sible.getNext() == getNext()
					&& isCanceled(sible.getCurrentInst()) && x!=null)
					if(analyzer.isOutward(x))
					{
						analyzer.changeEntrance(x, sible.getID());
					}
					else if(preAddr.equals(x.getTo()))
					{
						x.setTo(sible.preAddr);
					}
			}
			else
				if(jobType==50 && !Boolean.TRUE.equals(d.getLocation()) && getCurrentInst()==null)
				{
					发送命令电报(address, (byte) 50, 0);
					if(debug>2)
						debug("发送抬起到高位电报 2");
				}
		}
		return _可承接;
	}
	/**
	 * True only for a standby, online, loaded, alarm-free lift at the high position with no motion
	 * and no explicit FALSE store request.
	 */
	@Override
	public boolean 检测是否允许取走托盘(Instruction target)
	{
		final Elevator d = device;
		boolean 可向目标设备传递出库任务 = jobType==50
				&& d.isOnline() && Boolean.FALSE.equals(请求入库)==false 
				&& d.isAvailable() && d.getErrorMsg()==null
				&& Boolean.TRUE.equals(d.getLocation())  //设备是否处于高位
				&& d.getHorizonalDirection() == null
				&& d.getVerticalDirection() == null
				;
		return 可向目标设备传递出库任务;
	}
	/** 是否没放托盘 */
	@Override
	public boolean 检测是否闲置(Instruction forTarget){
		// Idle means ready to receive a pallet: standby, online, placing not refused, empty, no
		// alarm or warning, high position, no motion, and no current instruction.
		final Elevator d = device;
		boolean ok = jobType==50
				&& d.isOnline() && Boolean.FALSE.equals(允许放货)==false
				&& d.isAvailable()==false
				&& d.getErrorMsg()==null && d.getWarningMsg()==null
				&& Boolean.TRUE.equals(d.getLocation()) //设备是否处于高位
				&& d.getHorizonalDirection() == null
				&& d.getVerticalDirection() == null
				;
		if(ok)
		{
			Instruction curr = getCurrentInst();
			if(curr !=null){
				if(debug>8)
					debug("#检测是否闲置.curr="+curr);
				ok=false;
			}
		}
		return ok;
	}
	/**
	 * Also counts as running whenever the lift reports any horizontal or vertical direction, even
	 * if the superclass sees no job running.
	 */
	@Override
	public boolean isRunning() {
		boolean 运行 = super.isRunning();
		if(运行)
			return true;
		else{
			final Elevator d = device;
			if(d.getHorizonalDirection()==null && d.getVerticalDirection()==null)
				return false;
			else
				return true;
		}
	}
	@Override
	public boolean isEmpty() {
		// Emptiness is derived only from the Elevator load flag, which both signal paths set.
		return !device.isAvailable();
	}
	@Override
	public boolean is入库口设备(){
		return 入库口设备;
	}
	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	/**
	 * Builds HTML table rows for the status page. The position row falls back to the mid-position
	 * flag when neither high nor low is reported. The detector row is shown only when load exists
	 * and raw bits were received.
	 */
	@Override
	public String 获取详细状态信息() {
		final Elevator d = device;
		StringBuffer sb = createHeader();
		sb.append("<tr><td>垂直位置<td>");
		Boolean verticalLocation =d.getLocation();
		if(Boolean.TRUE==verticalLocation )
			sb.append("高位停准");
		else if(verticalLocation != null)
			sb.append("低位停准");
		else if(中位停准.equals("Y"))
			sb.append("中位停准");
		else
			sb.append("未停准");
		if(d.isAvailable())
		{
			int signalStatus = newSignalStatus;
			if(signalStatus != 0)
			{
				sb.append("<tr><td>探货信号<td>");
				// Bit 1 is treated as the front detector and bit 8 as the back one. If neither bit
				// is set, the back detector is reported.
				if((signalStatus&1) != 0 && (signalStatus&8) != 0)
					sb.append("前后端检测有货");
				else if((signalStatus&1) != 0)
					sb.append("前端检测有货");
				else
					sb.append("后端检测有货");
			}
		}
		if(!isEmpty() && 物料!=null)
			sb.append("<tr><td>带料托盘<td>").append(物料?"是":"否");
		if(weightRaw !=null && debug>3)
			sb.append("<tr><td>称重信息<td>").append(weightRaw);
		if(netWeight !=null)
			sb.append("<tr><td>称重值<td>").append(netWeight);
		if(托盘来自设备 !=null)
			sb.append("<tr><td>托盘来自<td>").append(托盘来自设备);
		super.appendShare(sb);
		return sb.toString();
	}
	void setWeight(String x) {
		if(debug>4)
			debug("收到称重值："+x);
		try {
			// Example: "12.7" parses as a double and truncates to 12, while "15" parses as an int.
			// Unparseable text leaves the previous weight unchanged.
			netWeight = x.indexOf('.')<0? Integer.parseInt(x):(int)Double.parseDouble(x);
		} catch (NumberFormatException e) {
		}
	}
	/**
	 * Operator commands. "rkzt" toggles the pause warning in any state. Every other command needs
	 * standby. "rkp…" requests an inbound job or a direct cell store, "ckp#…" requests an empty
	 * pallet, and "rkqr" fakes a store request. Otherwise a registration point re-registers its
	 * pallet, and any other argument is decoded as a command byte and sent with a job number.
	 */
	@Override
	public void reset(Object arg) {
		final Elevator d = device;
		if("rkzt".equals(arg))
		{
			// The pause cannot overwrite another warning; that case throws with the current
			// message instead.
			String msg = d.getWarningMsg();
			if(msg==null)
				d.setWarningMsg(warn_入库暂停);
			else if(warn_入库暂停.equals(msg))
				d.setWarningMsg(null);
			else
				throw new RuntimeException(msg);
			return;
		}
		else if(jobType != 50)
		{
			throw new IllegalStateException("设备未待机");
		}
		else if(arg instanceof String){
			String strArg= (String) arg;
			if(strArg.startsWith("rkp")){
				if(isEmpty())
					throw new IllegalStateException("上面未检测到托盘");
				else if(getCurrentInst()!=null)
					throw new IllegalStateException("等上面指令执行完成后操作");
				else if(isCanceled(boundFor)==false)
					throw new IllegalStateException("已经绑定指令");
				else if(isCanceled(lastPassedInstruction)==false && lastPassedInstruction.step<2)
					throw new IllegalStateException("请等待上次传递指令放货后下发");
				else if(正在取货)
					throw new IllegalStateException("堆垛机正在取货");
				else if(正在放货)
					throw new IllegalStateException("堆垛机正在放货");
				else if(strArg.length()==5){
					// Five characters such as "rkp#3" request an empty-pallet store with the digit
					// after '#': '3' - 48 = 3. This needs 物料 to be FALSE.
					if(Boolean.FALSE.equals(物料)==false)
						throw new RuntimeException("开关检测到不是空盘");
					else
					if(strArg.charAt(3)=='#')
					{
						int temp = strArg.charAt(4)-48;
						super.尝试请求入空盘(temp);
						if(未自动生成任务原因!=null)
							throw new RuntimeException(未自动生成任务原因);
						else
						if(debug>1)
						debug("手动请求入空盘");
					}
				}
				else if(strArg.length()>7 && strArg.charAt(3)=='#'){
					// Longer forms such as "rkp#ABCD" store directly to cell "ABCD", marked as
					// empty salver when 物料 is FALSE, and bind the new instruction.
					String rkkw = strArg.substring(4);
					Instruction nw = new Instruction();
					nw.setType("入库");

					if(Boolean.FALSE.equals(物料))
						nw.emptySalvers =1;
					nw.setTo(new StockCell(rkkw));
					nw.setProducer(getID());
					nw.setRemark("直接送盘到"+rkkw);	
					try {
						JkManager jm=(JkManager)instLsnr;
						jm.putInstruction(nw);
						boundFor =nw;
						if(debug>1)
							debug(nw.getRemark());
						return;
					} catch (Exception e) {
						String msg="下发指令出错"; 
						error(e, msg+nw);
						if(screenID!=null)
							Screen.writeMessage(screenID, msg);
						else
							throw new IllegalStateException(msg+nw);
					}						
				}
				return;
			}else if(strArg.startsWith("ckp#"))
			{
				if(isEmpty()==false)
					throw new IllegalStateException("上面检测到托盘");
				else if(getCurrentInst()!=null)
					throw new IllegalStateException("等上面指令执行完成后操作");
				// The text after "ckp#" is passed as the request argument with a count of 1; a
				// non-null reply is an error.
				String msg = getParent().请求出空盘(this, strArg.substring(4), 1);
				if(msg!=null)
					throw new IllegalStateException(msg);
				if(debug>1)
					debug("手动请求出空盘");				
				return;
			}
			else if(strArg.equals("rkqr")){
				请求入库=Boolean.TRUE;
				if(debug>1)
					debug("手动请求入库");
				return;
			}
		}
		if(托盘注册点)
		{
			final String 条码阅读器扫描到的托盘号 = palletNo;
			if(条码阅读器扫描到的托盘号 !=null)
			{
				String msg = 托盘注册点处理(条码阅读器扫描到的托盘号,false);
				if(msg!=null)
				{
					throw new RuntimeException(msg);
				}
			}else
				托盘注册点处理(null,false);
			return ;
		}
		getParent();
		byte command ;
		// Integer.decode accepts decimal, hex or octal text, so "49" and "0x31" both give command
		// 49. Other argument types and parse failures fall back to 50.
		try {
			if(arg instanceof Number)
				command = ((Number)arg).byteValue();
			else if(arg instanceof String)
			{
				command = Integer.decode((String) arg).byteValue();
			}
			else
				command = 50;
		} catch (Exception e) {
			command = 50;
		}
		if(command == 49
				&& isEmpty())
		{
			throw new IllegalStateException("上面未检测到托盘");
		}
		int jobNo =0;
		Instruction curr =getCurrentInst();
		if(curr!=null){
			jobNo =curr.getJobNo();
			// A job number equal to the one the PLC reports is replaced by a fresh one, so the PLC
			// sees a new job.
			if(jobNo == this.jobNo)
			{
				jobNo =instLsnr.generateNextJobNo();
				curr.setJobNo(jobNo);
			}
		}
		else
			jobNo =instLsnr.generateNextJobNo();
		// The telegram goes to the next TransDevice's address when there is one, otherwise to this
		// station's own address.
		int 目标站 = getNext() instanceof TransDevice ? ((int)((TransDevice)getNext()).address):(int)address;
		发送命令电报(目标站, command, jobNo);
		if(debug>1)
			debug("调用了reset操作。command＝"+(char)command+"目标站="+目标站+",jobNo="+jobNo);
		if(isEmpty()==false)
			if(palletNo != null) {
				analyzer.put任务号和托盘号(jobNo, palletNo);
				if(debug>1)
					debug("调用reset后，记录任务号："+jobNo+" 对应的托盘号 "+palletNo);
			}
	}
	/**
	 * After the superclass records the scan, a jobNo of -1 also marks the lift as loaded at the
	 * high position. A real number clears the missing-scan warning, may tell an idle empty Ddj to
	 * prepare, and on manual entry is linked to the current job.
	 */
	@Override
	public void 通知扫到条码(String 托盘号,Boolean 手动) {
		super.通知扫到条码(托盘号, 手动);
		if(jobNo ==-1){
			device.setAvailable(true);
			device.setVerticalLocation(Boolean.TRUE);
		}
		if(托盘号 !=null)
		{
			if(device.getWarningMsg()==" 未扫描到托盘号")
				device.setWarningMsg(null);
			Ddj x;
			if(Boolean.FALSE.equals(手动) && 扫码后发取货准备 
				&& preAddr != null 
				&& getNext() instanceof Ddj && (x=(Ddj)getNext()).检测是否闲置(null)
				&& x.isEmpty()
			)
			{//自动扫码后通知堆垛机做好取货准备
				Instruction inst =new Instruction();
				inst.setType("入库");inst.setFrom(preAddr);inst.setTo(preAddr);
				x.putReadyToExecuteStoreJob(inst);
				if(debug>1)
					debug("自动扫托盘条码后，通知"+x+"做好取货准备");
			}
			if(Boolean.TRUE.equals(手动) && jobNo>0 && 托盘注册点==false)
			{
				analyzer.put任务号和托盘号(jobNo, 托盘号);
				if(debug>1)
					debug("手动设置托盘号时，记录任务号 "+jobNo+" 对应的托盘号 "+palletNo);
			}
		}
	}
	@Override
	public boolean 堆垛机从本设备取货(Ddj x, boolean 伸叉取货) {
		boolean ok =super.堆垛机从本设备取货(x, 伸叉取货);
		if(伸叉取货 && jobNo==-1)
		{
			device.setAvailable(false);
			device.setVerticalLocation(Boolean.FALSE);
		}
		return ok;
	}
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		// height is written after the superclass state, so 从文件中恢复状态 must read it back in the same
		// order.
		os.writeInt(height);
	}
	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		super.从文件中恢复状态(is);
		height = is.readInt();
	}
}
