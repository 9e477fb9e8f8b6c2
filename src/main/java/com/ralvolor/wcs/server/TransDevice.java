/*
 * Tracks the pallet and the instructions on a conveyor-side transport device, and decides when an
 * instruction may move on to the linked stacker crane (Ddj), cart (Fpc) or next conveyor. Job
 * numbers reported by the device are matched to instructions, which replace currInst while the
 * displaced instruction is pushed to the head of instQueue. The try-execute methods check the
 * neighbouring devices, record a reason in 未自动执行原因 when they stop, and otherwise send a telegram
 * through the parent SsXt. The crane handover path gates each instruction before marking it READY
 * and advancing the queue. The save and restore methods must read and write their fields in the
 * same order.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 封装一种有托盘标识和记录功能的运输设备
 * 该类不能直接使用
 */
@SuppressWarnings("rawtypes")
public abstract class TransDevice<T extends Device> extends DeviceFacade<T> {
	/**
	 * Every telegram in this class is sent through getParent(), so the parent must be set before
	 * any send method runs; getItemGroup also falls back to it.
	 */
	private SsXt parent; //所在的输送系统
	/**
	 * Null marks an entry device: is入库口设备 returns true and the autoConfirm branch of the
	 * try-execute methods applies; setPrevious always replaces it with a one-element array.
	 */
	protected DeviceFacade[] previous; //上一个或多个衔接设备；若只有一个可只用.previous[0]
	protected DeviceFacade[] nextDevices; //下一个或多个衔接设备；若只有一个可只用.nextDevices[0]

	StockCell preAddr; //所关联的储位
	short address=-1; //通信所用地址
	/**
	 * Set by 递交指令给堆垛机 only while it holds no live instruction, cleared when the same object is
	 * removed manually, and rebound by job number on restore.
	 */
	volatile Instruction boundFor; //用于记录该设备的接收或发出任务
	volatile Boolean 允许放货;
	/**
	 * Three-valued: null passes the check in 检测是否允许取走托盘 (only FALSE blocks there), but the other
	 * checks accept only TRUE.
	 */
	volatile Boolean 请求入库;
	boolean 需要按入库确认才能入库;
	boolean 是否空托盘入库;
	/**
	 * 检测出库口设备允许出托盘 refuses a different outward instruction while this one is bound and still
	 * outward.
	 */
	volatile Instruction 堆垛机绑定出库口任务; //堆垛机在向本输送机出库放货时，记录本次出库任务
	/**
	 * Matched by substring: an instruction qualifies when its producer occurs anywhere in this
	 * string.
	 */
	String 可分配的自动出库区; //可按指令的生成方匹配的自动出库区
	
	protected volatile boolean 正在放货=false; //堆垛机往本设备放货的标记
	protected volatile boolean 正在取货=false; //堆垛机从本设备取货的标记
	protected Pattern 可入库货位排号=null;
	protected Pattern 可出库货位排号=null;
	boolean 托盘注册点;
	boolean 默认入空盘; //缺省的入库作业是否按空盘作业
	String 巷道号; //设备所在的巷道号
	/**
	 * Updated from the "托盘正反向" data item; when non-null it overrides the instruction's pallet
	 * direction at crane handover.
	 */
	volatile Integer palletType = null; //设备上报的托盘放置方向
	/**
	 * Refreshed together with 最近发送电报时间 each time a telegram is sent.
	 */
	protected volatile byte[] 最近下发给PLC的电报;
	protected volatile long 最近发送电报时间;
	public volatile int height=0; //码垛高度
	public StockCell preAddr2;
	public boolean 应记录有无托盘;
	boolean 扫码后自动入库确认=false; //扫码后自动入库确认
	boolean 扫码后发取货准备; //该设备有扫码器,扫码后要发送取货准备
	/**
	 * Read by 堆垛机从本设备取货 on linked Gdht devices, and by 确认入有货托盘, which makes instructions bound for
	 * such a station one step more urgent.
	 */
	boolean 空盘自动补给; //堆垛机从关联设备取货后，把空盘回收任务的目标改为本设备
	long 上次成功补盘时间=0l; //与空盘自动补给配合使用
	volatile int 待入托盘数;
	int 可入托盘数=Integer.MAX_VALUE;
	
	//状态栏信息：
	public static final String warn未分配可入库位 = "等待分配空库位";
	public static final String warn未找到匹配托盘号 = "未跟踪到托盘号";
	public static final String warn未找到组盘任务 = "未找到组盘任务";
	public static final String warn未扫描到托盘条码 = " 未扫描到托盘号";
	public static final String warn有任务无托盘 = "有任务但未检测到托盘";
	public static final String warn_入库暂停 = "入库暂停";
	public static final String warn_出库暂停 = "出库暂停";
	
	protected TransDevice(T d){
		super(d);
	}

	public void setParent(SsXt parent){
		this.parent=parent;
	}

	public SsXt getParent(){
		return parent;
	}

	public void setPrevious(DeviceFacade device){
		previous=new DeviceFacade[]{device};
	}

	public DeviceFacade getPrevious(){
		if (previous!=null && previous.length>0)
			return previous[0];
		else
			return null;
	}

	public void setNext(DeviceFacade device){
		nextDevices=new DeviceFacade[]{device};
	}

	public DeviceFacade getNext(){
		if (nextDevices!=null && nextDevices.length>0)
			return nextDevices[0];
		else
			return null;
	}

	/**本设备上有货、作业类型为50、无故障且未被禁止请求入库时，允许取走托盘，
	 * 返回true，否则返回false。
	 */
	public boolean 检测是否允许取走托盘(Instruction i){
		// jobType 50 is the value the Fpc branches below report as standby; because only
		// Boolean.FALSE blocks, a null 请求入库 still allows the pickup.
		if (!isEmpty() && jobType==50 
				&& device.getErrorMsg()==null && !Boolean.FALSE.equals(请求入库))
			return true; //允许取走本设备上托盘
		return false;
	}

	/**指令被人工删除时，若为本设备绑定的指令则解除绑定。
	 */
	@Override
	public void notifyInstructionRemovedManually(Instruction instruction) {
		super.notifyInstructionRemovedManually(instruction);
		// Compared by reference, so only the exact bound object clears boundFor.
		if (instruction == boundFor) {
			if (debug>5) debug("通知当前指令 "+instruction+" 已删除");
			boundFor = null;
		}
	}
	
	/**堆垛机往本设备放货时调用，记录放货标记f，并返回本设备是否运行中。
	 */
	public boolean 堆垛机往本设备卸货(Ddj i, boolean f){
		// A null crane leaves the flag unchanged, but the running state is still returned.
		if (i!=null) 正在放货 = f;
		return isRunning();
	}

	/**堆垛机从本设备取货时调用，记录取货标记f，并返回本设备是否运行中。
	 * 取货结束时，若堆垛机当前指令为空盘指令，则把其目标改为闲置的空盘补给站。
	 */
	public boolean 堆垛机从本设备取货(Ddj i, boolean f){
		if (i!=null){
			正在取货 = f;
			// Runs only when the pickup ends (f is false) and the crane's current instruction
			// carries one empty pallet and already has a target.
			if (!f && linkedDevices!=null){
				Instruction ci = i.getCurrentInst();
				if (ci!=null && ci.emptySalvers==1 && ci.getTo()!=null){
					//向空盘回收任务提供空盘
					for (DeviceFacade ld : linkedDevices){
						// Every idle Gdht with 空盘自动补给 overwrites the target, so the last match
						// wins: with idle stations A then B, the target becomes B's preAddr.
						if ((ld instanceof Gdht) && ((Gdht)ld).空盘自动补给 && ld.检测是否闲置(null)){ //空盘站
							ci.setTo(((Gdht)ld).preAddr);
							if (((Gdht)ld).device.getWarningMsg()!=null) {
								((Gdht)ld).device.setWarningMsg(null);
							}
						}
					}
				}
			}				
		}
		return isRunning();
	}
	
	/**根据与堆垛机的取放操作记录，返回其对应货叉的动作。
	 * 当货叉去该输送机取货时返回“正在取货”，
	 * 当货叉往该输送机放货时返回“正在放货”，否则返回空字符串
	 */
	public String 获取堆垛机货叉动作信息(){
		// The pick flag is checked first, so if both flags are set the result is "正在取货".
		return 正在取货?"正在取货":正在放货?"正在放货":"";
	}

	/**是否从本输送设备自动入库。子类可重写该方法。
	 */
	public boolean is入库口设备(){
		// Subclasses may widen this; the default treats only a device with no upstream link as an
		// inbound entry.
		return previous==null;
	}

	/**当设备上报新的目标任务号时调用本方法。
	 */
	protected void 设备上报新任务号(int no){
		// Only numbers from 1 to 49999 are handled; zero, negatives and larger values are ignored.
		if (no<=0 || no>=50000) return;
		Instruction ci = currInst;
		// The reported job differs from the current one, so the instruction is looked up and
		// adopted only if another TransDevice carries it.
		if (isCanceled(ci) || ci.getJobNo()!=no) {
			Instruction i = analyzer.findBy(null, no); //尝试作为找到当前指令
			if (i!=null){ //找到了，
				DeviceFacade df = analyzer.findDeviceByID(i.getCarrierLoc());
				if (df instanceof TransDevice && df!=this) { 
					if (debug>1) debug("上报新任务号 "+no+
							" 时将任务列表中匹配任务号的指令 "+i+" 作为当前指令。"
							+"替换前的当前指令为 "+ci);
					// If the other device still has this as its current instruction, it advances
					// first so that both devices do not hold it as current.
					if (df.currInst==i) df.fetchNext(i);
					recordLocation(i);
					synchronized (this) {
						ci = getCurrentInst(); //刷新当前执行的指令变量ci
						// The displaced instruction goes back to the queue head so it runs next
						// rather than being lost; the lock keeps this swap consistent with
						// 保存状态到文件.
						if (!isCanceled(ci)){ //当前实际有指令，重新入队
							if (instQueue==null) instQueue = new Queue<Instruction>();
							instQueue.insertBeforeFirst(ci); //在队列头插入当前指令
						}
						ci = i;
						currInst = i; //当前指令替换为上报的指令
						if (安装有托盘扫码器 && device.getWarningMsg()!=null)
							device.setWarningMsg(null);
					}
				}
			}
		}
		// Subclasses that do not trace job numbers stop here.
		if (!traceJob) return; //本子类未设定要跟踪上报的任务号时返回
		Instruction i = fetchInstruction(no); //在任务列表中取得匹配的指令
		// Only a READY instruction moves to BUSY, so repeated reports of the same number do not
		// renotify the listener.
		if (i!=null && Instruction.READY.equals(i.getStatus())){
			if (debug>11) debug("上报任务号时，修改指令"+i+"的状态为执行中");
	  		i.setStatus(Instruction.BUSY);
			if (screenID!=null) Screen.writeMessage(screenID, getInstructionInfo(i));
			if (i.getFootprint()!=null) instLsnr.notifyInstuctionStatus(i);
		}
	}
	
	/**检查堆垛机i的状态，满足条件时把指令inst递交给堆垛机i，
	 * 否则记录未自动执行原因。
	 */
	protected void 尝试递交指令给堆垛机(Ddj i, Instruction inst){
		// The gates run in order: manual pause, crane load, urgent priority, a pending earlier
		// handover, crane busy, an unfinished inward job, then a more urgent crane instruction.
		if (i.is人工暂停执行(inst)){
			未自动执行原因 = i+"被设定暂停入库";
			return; //不处理人工指定暂停的指令
		}
		if (!i.isEmpty()){ //堆垛机上有货
			未自动执行原因 = i+"上有货"; 
			return; //不接收新的指令
		}
		// Smaller numbers are more urgent: zero or below bypasses the remaining gates, and
		// ci.priority<pri means the crane's own instruction outranks this one.
		int pri = inst.priority; //当前传入的指令优先级别
		if (pri<=0){ //高优先级的指令总是交给堆垛机
			if (debug>2) 
				debug("状态检测线程传递高优先级的指令 "+inst.getJobNo()+" 给 "+i+" 执行");
			递交指令给堆垛机(i, inst); return;
		}
		Instruction ci = i.currInst; //堆垛机当前指令
		// Blocks a second handover while the last one is still the crane's current instruction or
		// is still in its queue.
		Instruction lp = lastPassedInstruction;//本设备上次传递的指令
		//上次传递的指令尚未从堆垛机的指令队列中移走时，不再传递新指令：
		if(!isCanceled(lp) && (ci==lp||i.instQueue.exists(lp))){
			if (debug>2) debug("上次递交给堆垛机的指令 "+lp+" 还在其任务队列中");
			未自动执行原因 = "最近传递指令尚未完成";
			return; //仍有上次传递的指令未从队列中除去，不再传送 
		}
		//堆垛机不空闲且不在执行可中断作业时，只有在卸货中并满足以下条件之一时才递交
		if (!i.检测是否闲置(inst) && !i.正执行可中断作业()){
			// While unloading, a handover is allowed if the crane has no live instruction, its
			// instruction is less urgent, this is a 拣选回库 job, or this one started more than 60000
			// ms earlier (crane start 200000, this 130000: difference 70000, allowed).
			if (i.检测是否正在卸货中() &&
					(isCanceled(ci) || ci.priority>pri ||
						"拣选回库".equals(inst.getType()) ||
						ci.getStartToExecuteTime()-inst.getStartToExecuteTime()>60000)){ //两者时间相差60秒以上时也允许递交
				if (debug>2) 
					debug("状态检测线程传递指令 "+inst.getJobNo()+" 给 "+i);
				递交指令给堆垛机(i, inst); return;
			}
			if (debug>3){ //以下构造调试信息
				StringBuffer s = new StringBuffer("#checkState()："
						+ "对接堆垛机");
				s.append(i).append(".闲置?").append(i.检测是否闲置(inst));
				s.append("\n\t.执行可中断作业?").append(i.正执行可中断作业());
				s.append("\n\t.卸货中?")
					.append(i.检测是否正在卸货中());
				s.append("\n\t.上无货?").append(i.isEmpty());
				if (!isCanceled(ci)) {
					s.append("\n\t.任务号 ").append(i.jobNo).append(" =?.当前指令 ")
						.append(ci).append(".任务号").append(ci);
					s.append("\n\t.当前指令.优先级 ").append(ci.priority)
						.append(">?本机任务.优先级 ").append(pri);
				}
				debug(s.toString());
			}
			未自动执行原因 = i+"当前状态不满足接收任务条件";
			return;
		}
		
		// By operator precedence this reads isInward(ci) || (isTransfer(ci) && the crane is the
		// transfer's target); a crane whose job number still equals such an instruction's number
		// has not finished it.
		if (!isCanceled(ci) && ci.getJobNo()==i.jobNo
				&& (analyzer.isInward(ci)||analyzer.isTransfer(ci)
						&& i==analyzer.getDdjTo(ci))){ //堆垛机有未执行的入库任务
			if (debug>1) debug(i+"有未能正确执行的入库任务，不能接收新任务");
			未自动执行原因 = i+"有未能正确执行的入库任务";
			return;
		}
		//当前指令的优先级更高且未被人工暂停时，若堆垛机可执行当前指令，则不递交本设备的指令：
		if (!isCanceled(ci) && ci.priority<pri && !i.is人工暂停执行(ci)){
			TransDevice sj = i.找到对接输送设备(i.获取放货地址(ci));
			if (sj!=null && sj.检测是否可以承接出库托盘(false, ci)){ //堆垛机可以输出托盘到对接输送机
				sj = i.找到对接输送设备(i.获取取货地址(ci));
				if (sj==null || sj.检测是否允许取走托盘(ci)){ //取货位不阻塞：
					if (debug>4) 
						debug(i+"当前优先级更高的指令可以执行，不接收本设备的入库指令"+inst);
					// Congestion can drop inst.priority to 0, after which the comparison is
					// repeated and the handover may go ahead.
					拥堵后提高指令优先级(inst);
					if (ci.priority<inst.priority){
						未自动执行原因 = i+"有优先级更高的指令等待执行";
						return; //本入库指令的优先级仍较低，不传送
					}
				}
			}
		}
		
		//递交指令给堆垛机执行：
		if (debug>2) debug("状态检测线程传递指令 "+inst.getJobNo()+" 给待机无货的 "+i+" 执行");
		递交指令给堆垛机(i, inst);
	}

	/**把指令传递给对接堆垛机i执行，不进行检查当前指令是否可传送。
	 */
	private void 递交指令给堆垛机(Ddj i, Instruction ins){
		// A 拣选回库 instruction at priority 1 is made one step less urgent before handover.
		if ("拣选回库".equals(ins.getType()) && ins.priority==1)
			ins.priority=2;
		ins.setStatus(Instruction.READY);
		ins.setStartToExecuteTime(System.currentTimeMillis()); //传送给堆垛机就视为开始执行
		// The direction last reported by the device wins over the one stored in the instruction,
		// and the mismatch is logged.
		if (palletType!=null){ //设备上报了托盘方向
			byte pt_ins = ins.palletType, pt_dev = palletType.byteValue();
			if (pt_ins!=pt_dev){
				if (debug>0) debug("递交指令 "+ins+" 给堆垛机时，"
						+"指令记录的托盘方向 "+pt_ins+" 不同于设备上报的托盘方向 "+pt_dev);
				ins.palletType = pt_dev;
			}
		}
		
		try {
			// Recorded before the crane receives it, so the pending-handover gate in 尝试递交指令给堆垛机
			// can find it in the crane's queue.
			lastPassedInstruction = ins; //以便于判断上次传过去的指令是否在队列中
			i.接收任务(ins); 
			if (isCanceled(boundFor)) boundFor=ins;
			// Advances this device's own queue, because the crane now owns the instruction.
			fetchNext(ins);
			if (screenID!=null) Screen.writeMessage(screenID, getInstructionInfo(ins,false));
		}catch(Exception ex){
			未自动执行原因 = ex.toString();
			error(ex,"递交指令"+ins+" 给 "+i);
		}
	}
	
	/**检测拥堵后设置提高优先级别
	 */
	public void 拥堵后提高指令优先级(Instruction ins) {
		// With no linked devices nothing is changed; an empty array leaves 拥堵 true and sets
		// priority 0.
		if (linkedDevices==null) return; //无相关联的设备时，拥堵的条件不成立
		boolean 拥堵=true;
		// A single empty linked device, or this device running, cancels congestion.
		for (DeviceFacade ld : linkedDevices) // 关联设备都有货且本设备停止时即为拥堵
			if (ld.isEmpty() || isRunning()) {
				拥堵=false; break;
			}
		if (拥堵){
			debug("关联设备上都有托盘，且静止。自动提升指令 "+ins+" 优先级到0");
			ins.priority=0;
		}
	}
	
	@Override
	public ItemGroup getItemGroup(){
		// The device's own item group takes precedence over the parent's.
		if (itemGroup!=null) return itemGroup;
		SsXt ssxt = getParent();
		if (ssxt!=null) return ssxt.getItemGroup();
		else return null;
	}
	
	@Override
	protected void adviseData(String id, Variant preV, Variant newV) {
		if ("托盘正反向"==id){
			// Only the value is stored here; the debug branch merely logs it against the current
			// instruction.
			palletType = newV.iValue; //托盘方向
			if (debug>1 && jobType==50
					&& !isRunning() && currInst!=null){
				debug("待机上报托盘方向 "+palletType+" 时，"
					+ "当前指令 "+currInst+" 的托盘方向为 "+currInst.palletType);
			}
		}
	}
	
	@Override
	public void clearWarning(){
		// Sends command byte 53 to this device's address together with the current job number.
		发送命令电报(address, (byte) 53, jobNo);
	}
	
	/**向设备发送一个单字节的命令电报
	 */
	protected void 发送命令电报(int address, byte cmd, int target){
		// The returned telegram and send time are kept for later inspection.
		最近下发给PLC的电报 = 
			getParent().sendSingleByteCommand(this, address, cmd, target);
		最近发送电报时间 = System.currentTimeMillis();
	}

	/**向设备发送一个单字节的命令电报
	 */
	protected void 发送命令电报(int address, int cmd, String n){
		最近下发给PLC的电报 = 
			getParent().sendSingleByteCommand(this, address, cmd, n);
		最近发送电报时间 = System.currentTimeMillis();
	}
	
	/**
	 * 处理扫码得到的托盘号ti：向远程请求该托盘的入库指令，根据结果发送入库确认请求或生成指令，
	 * 出错时设置警告信息。
	 * @return 总是返回true
	 */
	protected boolean 确认入有货托盘(String ti){
		// The excluded lane list is built before the remote call because it is passed to the
		// remote request as an argument.
		DeviceFacade[] ld = linkedDevices;
		String eti = get要排除的巷道号列表(ld);
		Instruction i = analyzer.findInstructionByPalletNo(ti);
		if (i!=null){
			// The pallet's instruction is already on this device; anything else found for the
			// pallet is voided and reported before a new request is made.
			if (getID().equals(i.getCarrierLoc())) return true;
			dso.emitError(getID(), "确认有货托盘时，自动作废未自动完成的指令 "+i
					+" ，设备任务号 "+jobNo+" ，指令任务号 "+i.getJobNo());
			i.setStatus(null);
			instLsnr.error(i);
		}
		Device dd = device;
		String dn = dd.getID();
		// The request passes device ID, pallet number, stacking height, 0 and the excluded lanes;
		// on success the returned value is an Instruction, otherwise a message string.
		ObjectFromServlet res = RemoteAccesser.commitRequest(100, 16
				, new Object[]{dn, ti, height, 0, eti});
		if (res.isSuccess()){
			try {
				i = (Instruction) res.getReturnedValue();
				if (i==null) { //未找到托盘对应的入库指令
					// While the same warning stands, the screen and error reports are not repeated
					// for each scan.
					if (dd.getWarningMsg()!="未找到组盘任务"){
						if (screenID!=null) 
							Screen.writeMessage(screenID, "未找到托盘号 "+ti+" 对应的入库作业指令");
						dd.setWarningMsg("未找到组盘任务");
						dso.emitError(dn, "未找到托盘号 "+ti+" 对应的入库作业指令");
					}
					return true;
				}
				if (i.getTo()!=null) {
					dd.setWarningMsg(null); //消除相关的警告
					TransDevice ssj0 = null;
					if (ld!=null){
						Ddj ddj = analyzer.getDdjTo(i); //当前指令的目标堆垛机
						// Scans from the last linked device backwards and stops at the one feeding
						// the target crane; with no match, ssj0 ends as ld[0], the last one
						// checked.
						for (int j=ld.length-1;j>=0;j--){
							ssj0 = (TransDevice) ld[j];
							if (ssj0.getNext()==ddj) break;
						}					
					}
					if (ssj0!=null && ssj0.安装有托盘扫码器) { //关联输送机有扫码器
						// The same pallet keeps the current job number; a new pallet gets a fresh
						// number and becomes lastPalletNo.
						int 指令号=jobNo;
						if(!Objects.equals(ti, lastPalletNo)){
							指令号 = instLsnr.generateNextJobNo(); //新托盘使用新的任务号
							lastPalletNo = ti;
						}
						执行入库确认请求(ti,ssj0,指令号);
						return true;
					}
					// Already current, so it is not put into the manager a second time.
					if (getCurrentInst()!=null && i.getNo()==currInst.getNo()) { //指令已经是当前指令
						return true;
					}
					i.setProducer(dn);
					TransDevice tsj = analyzer.getSsjTo(i);
					// Instructions bound for an empty-pallet supply station get one step more
					// urgent.
					if (tsj!=null && tsj.空盘自动补给){
						i.priority--;
					}
					((JkManager)instLsnr).putInstruction(i);
					if (debug>1) debug("上报入库确认信号后，生成指令 "+i);
					return true;
				}
				//货位未分配
				if(!Objects.equals(ti, lastPalletNo)){
					if (screenID!=null) Screen.writeMessage(screenID, ti+"入库出错,"+warn未分配可入库位);
					dso.emitError(dn, "处理托盘条码("+ti+")对应的指令时出错："+warn未分配可入库位);
					lastPalletNo = ti;
				}
				dd.setWarningMsg(warn未分配可入库位);
				未自动执行原因 = warn未分配可入库位;
				return true;
			}catch(Exception ex){
				String m = ex.getMessage();
				if (m==null) m = ex.toString();
				if (screenID!=null) Screen.writeMessage(screenID, "入库扫码处理出错,"+ m);
				String pm = dd.getWarningMsg();
				// An identical warning message means the error was already reported.
				if (pm!=null && pm.equals(m)) return true; //相同的错误不重复报告
				error(ex,"处理托盘条码("+ti+")的入库确认请求");
				dd.setWarningMsg(m);
				dso.emitError(dn, "处理托盘条码("+ti+")对应的指令时出现错误："+ex.getMessage());
				return true;
			}
		}
		// In the failure case the returned value is taken as the message text.
		String m = (String) res.getReturnedValue();
		String pm = dd.getWarningMsg();
		// Reports again only for a new pallet or a changed message.
		if (!Objects.equals(ti, lastPalletNo) || !m.equals(pm)){
			dd.setWarningMsg(m);
			lastPalletNo = ti;
			if (screenID!=null) Screen.writeMessage(screenID, "自动入库出错,"+m);
			else dso.emitError(dn, "处理托盘("+ti+")入库确认请求时出错："+m);
			if (debug>1) debug("处理托盘("+ti+")入库确认请求时出错："+m);
		}
		return true;
	}

	/**获取要排除的巷道号列表(以逗号分隔的字符串形式)。参数是与本输送机
	 * 关联的设备列表；有多个关联设备时，未闲置且阻塞的设备的巷道号被排除。
	 */
	protected String get要排除的巷道号列表(DeviceFacade[] ld){
		// With no linked devices, or with only one, the result is the empty string.
		String eti = "";
		if (ld==null) return eti;
		for (int j=ld.length-1;j>=0;j--){
			DeviceFacade sj = ld[j];
			TransDevice tdf = (TransDevice)sj;
			// A device is excluded only when several are linked, it is not idle, and it has no
			// upstream link, is below job type 50, carries a warning or error, or its upstream
			// device is busy.
			if (ld.length != 1 && !sj.检测是否闲置(null) &&
			    (tdf.previous==null || sj.jobType<50 ||
					sj.device.getWarningMsg()!=null || sj.device.getErrorMsg()!=null ||
							!(tdf.previous[0].检测是否闲置(null)))) {
				String qdh = null; //要排除的巷道号
				if (sj instanceof Ssj)
					qdh = ((Ssj)sj).巷道号;
				else if (sj instanceof Sjt)
					qdh = ((Sjt)sj).巷道号;
				if (qdh!=null) {
					// Lanes are joined in reverse array order: blocked devices with lanes "1" then
					// "3" yield "3,1".
					if (eti.length()>0) eti += ","+qdh;
					else eti = qdh;
				}
				if (debug>2) debug("要排除的巷道号列表::"+sj+".检测是否闲置(null)="+sj.检测是否闲置(null));
			}
		}
		return eti;
	}
	
	/**
	 * 发送托盘的入库确认请求，把托盘移往目标站
	 * @param tpd 托盘号
	 * @param 目标站 目标输送设备
	 * @param no 任务号
	 */
	private void 执行入库确认请求(String tpd, TransDevice 目标站,int no){
		// Sends command 49 asking this device to move the pallet to the target station under job
		// number no.
		最近下发给PLC的电报 = 
			getParent().execImmediataly(this, this, 目标站, no, 49);
		最近发送电报时间 = System.currentTimeMillis();
		// The mapping lets a later job-number report be tied back to this pallet.
		analyzer.put任务号和托盘号(no, tpd); //记录任务号与托盘号的对应关系
		if (debug>1) debug("上报入库确认信号后，发送托盘 "+tpd+" 的移出指令，目标站："+目标站+"，任务号："+no);		
	}

	/**把子类额外的对象状态存盘,配合从文件中恢复状态方法使用
	 * 
	 * @throws IOException
	*/
	@Override
	@SuppressWarnings("unchecked")
	public void 保存状态到文件(ObjectOutputStream out) throws IOException{
		// Write order: boundFor, last finished, last passed, pallet number, current instruction,
		// then a count and that many queued entries; 从文件中恢复状态 reads in exactly this order.
		out.writeObject(boundFor);
		out.writeObject(lastFinishedInstruction);
		out.writeObject(lastPassedInstruction);
		out.writeObject(palletNo);
		synchronized(this){
			Instruction i = currInst;
			// An instruction that is canceled or no longer known to the analyzer by producer and
			// job number is written as null.
			if (isCanceled(i) || analyzer.findBy(i.getProducer(),
					i.getJobNo())==null){ //设备当前指令不存在或已结束或被删除
				i=null;
			}
			out.writeObject(i); //记录当前指令对象
			if (i != null){
				Queue<Instruction> q = instQueue;
				// The count is the full queue size taken before filtering, so stale entries stay
				// as nulls: a queue of 3 with one removed writes 3, then entry, null, entry.
				int s = q!=null? q.size() : 0;
				out.writeInt(s); //记录队列长度
				if (s>0){ //有后续指令，记录后续指令
					Enumeration<Instruction> es = q.elements();
					while(es.hasMoreElements()){
						i = es.nextElement(); //除去当前指令外的后续指令
						if (isCanceled(i) || analyzer.findBy(i.getProducer(),
								i.getJobNo())==null){
							i=null;
						}
						out.writeObject(i);
					}//while
				}//if有后续指令
			}//if已记录有当前指令
		}//synchronized
	}

	/**还原状态时，先调用初始化，再调用本方法
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException 
	 */
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws 
			IOException, ClassNotFoundException{
		// Must be called after initialisation, because boundFor is looked up through analyzer.
		Instruction i = (Instruction)in.readObject();
		// The saved boundFor is replaced by what analyzer.findBy returns for its job number, which
		// may be null.
		if (!isCanceled(i)) boundFor = analyzer.findBy(null, i.getJobNo());
		lastFinishedInstruction = (Instruction)in.readObject();
		lastPassedInstruction = (Instruction)in.readObject();
		palletNo = (String)in.readObject();
		// The count is read only when a current instruction was saved, matching the write side.
		i = (Instruction)in.readObject();
		if (i!=null){
			currInst = i;
			int s = in.readInt();
			if (s>0){
				Queue q = instQueue;
				if (q==null) q = instQueue = new Queue();
				for(int j=0; j<s; j++){
					Object op = in.readObject();
					// Nulls written for stale entries are skipped, and the restored entries are
					// appended after any already queued.
					if (op!=null) q.put(op);
				}
			}
		}
	}
	
	/**根据设备的当前任务号查找对应指令：目标为本设备的入库或出库指令直接完成；
	 * 位于同一输送系统其它设备上的指令作为本设备的当前指令。
	 */
	protected void 查找并处理当前任务号对应指令(String tip){
		// Job number 0 means nothing to match.
		int no = jobNo; //当前作业号
		if(no==0) return; //尚无作业号，无需处理
		Instruction i = fetchInstruction(no);
		if (i==null){ //任务列表中找不到时到分析器中查找
			i = analyzer.findBy(null, no);
			if(i==null){
				if (debug>2 && !isEmpty())
					debug(tip+"在任务列中未找到任务号"+no+"对应的指令");
				return;
			}
		}
		// Precedence reads: this is the target conveyor and (an inward instruction whose target
		// cell equals preAddr, or any outward instruction); such instructions are finished here
		// instead of being adopted.
		if (analyzer.getSsjTo(i)==this && (analyzer.isInward(i) && i.getTo()!=null
				&& preAddr!=null && i.getTo().getKwbh().equals(preAddr.getKwbh()) || analyzer.isOutward(i))){
			if (debug>1) debug(tip+"直接完成队列中的指令 "+i);
			lastFinishedInstruction = i;
			recordLocation(i);
			instLsnr.finish(i);
		}else if (i != currInst && (lastFinishedInstruction==null||
					lastFinishedInstruction.getJobNo()!=no)){
			if (debug>1)
				debug(tip+"找到对应的指令 "+i);
			DeviceFacade i堆垛机 = analyzer.findDeviceByID(i.getCarrierLoc());
			// Adopted only from another TransDevice in the same conveyor system that is empty or
			// reports a different job number.
			if(i堆垛机!=this && i堆垛机 instanceof TransDevice && 
				(i堆垛机.isEmpty()||i堆垛机.jobNo!=i.getJobNo())
				&& ((TransDevice)i堆垛机).getParent()== getParent() ){ //同属一个输送系统
				if(debug>1) debug(tip+"将队列中的指令 "+i+"作为当前指令");
				recordLocation(i);
				synchronized(this){
					Instruction tmp = getCurrentInst();
					// The displaced live instruction returns to the queue head, as in 设备上报新任务号.
					if(!isCanceled(tmp)) {
						if (instQueue==null) instQueue = new Queue<Instruction>();
						instQueue.insertBeforeFirst(tmp);
					}
					currInst = i;
				}
			}
		}
	} //查找并处理当前任务号对应指令
	
	/**检测当前指令执行时能否从本出库口设备出货。
	 */
	protected boolean 检测出库口设备允许出托盘(Instruction inst){
		boolean b=false;
		// With no target conveyor, any linked device whose outbound zone matches the producer
		// decides; no linked devices means true.
		TransDevice 目标输送机 = analyzer.getSsjTo(inst);
		if (目标输送机==null) { //无目标输送机时检查关联设备
			DeviceFacade[] ld = linkedDevices;
			if (ld!=null) {
				String qxh = inst.getProducer();
				// Each linked device is cast to Ssj; the first one that has a free or matching
				// binding and is requesting or idle returns true.
				for(int j=0; j<ld.length; j++){
					Ssj ssj = (Ssj)ld[j];
					String adq = ssj.可分配的自动出库区;
					if (adq!=null && adq.indexOf(qxh)>=0 &&
						(isCanceled(ssj.堆垛机绑定出库口任务) ||
						 !analyzer.isOutward(ssj.堆垛机绑定出库口任务)||
						 ssj.堆垛机绑定出库口任务.getNo()==inst.getNo()) &&
						(Boolean.TRUE.equals(ssj.请求入库) || ssj.检测是否闲置(inst)))
						return true; //只要有一个设备可接收该任务即可
				}
				return b;
			}
			return true;
		}
		// A target bound to a different outward instruction refuses; otherwise a TRUE 请求入库 or an
		// idle state allows it.
		if (!isCanceled(目标输送机.堆垛机绑定出库口任务) &&
		    analyzer.isOutward(目标输送机.堆垛机绑定出库口任务) &&
			目标输送机.堆垛机绑定出库口任务.getNo()!=inst.getNo())
			return false;
		b = Boolean.TRUE.equals(目标输送机.请求入库);
		if (!b) b = 目标输送机.检测是否闲置(inst);
		return b;
	}
	
	
	/**尝试把指令传递给相应的堆垛机或衔接设备执行，会从
	 * 其前端设备的状态检测方法中调用。当本输送站累积有货且超时仍有
	 * 分配的指令时，也可由非状态检测线程调用，此时应将waitIfBusy参数设为false。
	 */
	protected void 尝试执行任务1(Instruction inst, boolean waitIfBusy){
		// Before the same checks as 尝试执行任务, fills an empty carrier from the scanned pallet number
		// and shows the instruction on screen.
		if(palletNo!=null&& (inst.getCarrier()==null|| inst.getCarrier().equals("")))
			inst.setCarrier(palletNo);//使用扫码获得的托盘号
		if (screenID!=null) 
			Screen.writeMessage(screenID, getInstructionInfo(inst));
		// Inward instructions look downstream and all others look upstream; every stop records its
		// reason in 未自动执行原因.
		if (analyzer.isInward(inst)){
			DeviceFacade ddj = getNext();
			if (ddj instanceof Ddj){ //后端为堆垛机
				if (analyzer.getDdjTo(inst)!=ddj){
					未自动执行原因 = "托盘走错道，不能使用 "+ddj+" 放货";
					return; //目标堆垛机不是后端堆垛机时不执行
				}
				if (analyzer.getSsjTo(inst)!=this){
					未自动执行原因 = "托盘走错道，不应进入 "+this;
					return;
				}
				if (isEmpty()) {
					未自动执行原因 = "前端未探测到有货";
					return;
				}
				//对接堆垛机未闲置时等待
				if (!ddj.检测是否闲置(inst)) {
					未自动执行原因 = ddj+" 未待机";
					return;
				}
				//禁止在堆垛机上有货时下发入库指令
				if (!ddj.isEmpty()) {
					未自动执行原因 = ddj+" 上面有托盘";
					return;
				}
				未自动执行原因 = "会自动执行，不需人工处理";
			}else if (ddj instanceof Fpc){ //后端为小车
				DeviceFacade i堆垛机 = analyzer.getSsjFrom(inst);
				if (i堆垛机.jobType!=50 &&
						!Boolean.TRUE.equals(请求入库)){
					未自动执行原因 = i堆垛机+"不在待机状态";
					return; //未准备好
				}
				if (i堆垛机.isEmpty()){
					未自动执行原因 = i堆垛机+"上无货";
					return;
				}					
				DeviceFacade p = ((Fpc)ddj).获取承接托盘的输送机(inst);
				if (p==null){ //没有空闲的衔接输送机
					未自动执行原因 = "未找到闲置的对接小车的入库输送设备";
					return;
				}
				if (!p.检测是否闲置(inst)) {
					if (p.getCurrentInst()!=null){
						未自动执行原因 = p+"上有指令";
						return;
					}
					未自动执行原因 = p+"不在待机状态";
					return;
				}
				未自动执行原因 = "等待小车自动执行，不需人工执行";
			}else if(ddj!=null&&this.previous==null
					&& this instanceof Ssj && ((Ssj)this).autoConfirm){ 
				if (this.palletNo==null){
					未自动执行原因 = "未确定托盘号";
					return;
				}
				if (!ddj.检测是否闲置(null)){
					if (waitIfBusy){
						未自动执行原因 = ddj+"未闲置";
						return;
					}
				}else{	//检查是否存在不同的任务类型干扰
					TransDevice 缓存输送机 = analyzer.getSsjTo(inst);
					if (缓存输送机!=null){
						Instruction bt;
						if (!isCanceled(bt=缓存输送机.boundFor)
								&& !bt.getType().equals(inst.getType())){
							未自动执行原因 = 缓存输送机+"绑定了不同类型的任务";
							return;
						}
						if (!isCanceled(bt=缓存输送机.currInst)
								&& !bt.getType().equals(inst.getType())){
							未自动执行原因 = 缓存输送机+"有不同类型的任务";
							return;
						}
					}
					if (debug>2) debug("执行指令调用实际下发入库确认请求");
					reset(50); //确认入库
				}
			}else{
				最近下发给PLC的电报 = 
					getParent().execImmediataly(this, inst);
				最近发送电报时间 = System.currentTimeMillis();
				if (debug>2) debug("下发了执行指令 "+inst+" 的请求。任务号 "+inst.getJobNo());				
			}
		}else{ //非入库指令
			DeviceFacade cdj = getPrevious();
			if (cdj instanceof Fpc){ //前端为小车
				DeviceFacade i堆垛机 = analyzer.getSsjFrom(inst);
				if (i堆垛机.jobType!=50){
					未自动执行原因 = i堆垛机+"不在待机状态";
					return; //未准备好
				}
				if (i堆垛机.isEmpty()){
					未自动执行原因 = i堆垛机+"上无货";
					return;
				}					
				DeviceFacade p = ((Fpc)cdj).获取承接托盘的输送机(inst);
				if (p==null){ //没有空闲的衔接输送机
					未自动执行原因 = "未找到闲置的出库口设备";
					return;
				}
				if (!p.检测是否闲置(inst)) {
					if (p.getCurrentInst()!=null){
						未自动执行原因 = p+"上有指令";
						return;
					}
					未自动执行原因 = p+"不在待机状态";
					return;
				}
				未自动执行原因 = "等待小车自动执行，不需人工执行";
			}else{
				最近下发给PLC的电报 = 
					getParent().execImmediataly(this, inst);
				最近发送电报时间 = System.currentTimeMillis();
				if (debug>2) debug("下发了执行指令 "+inst+" 的请求。任务号 "+inst.getJobNo());
			}
		}
	}
	
	/**尝试把指令传递给相应的堆垛机或衔接设备执行，会从
	 * 其前端设备的状态检测方法中调用。当本输送站累积有货且超时仍有
	 * 分配的指令时，也可由非状态检测线程调用，此时应将waitIfBusy参数设为false。
	 */
	protected void 尝试执行任务(Instruction inst, boolean waitIfBusy){
		// Branches on the downstream device for inward instructions and on the upstream device
		// otherwise; each failed check sets 未自动执行原因 and returns.
		if (analyzer.isInward(inst)){
			DeviceFacade ddj = getNext();
			if (ddj instanceof Ddj){ //后端为堆垛机
				if (analyzer.getDdjTo(inst)!=ddj){
					未自动执行原因 = "托盘走错道，不能使用 "+ddj+" 放货";
					return; //目标堆垛机不是后端堆垛机时不执行
				}
				if (analyzer.getSsjTo(inst)!=this){
					未自动执行原因 = "托盘走错道，不应进入 "+this;
					return;
				}
				// On the crane branch nothing is sent; passing every check only sets the reason
				// that execution is automatic.
				if (isEmpty()) {
					未自动执行原因 = "前端未探测到有货";
					return;
				}
				//对接堆垛机未闲置时等待
				if (!ddj.检测是否闲置(inst)) {
					未自动执行原因 = ddj+" 未待机";
					return;
				}
				//禁止在堆垛机上有货时下发入库指令
				if (!ddj.isEmpty()) {
					未自动执行原因 = ddj+" 上面有托盘";
					return;
				}
				未自动执行原因 = "会自动执行，不需人工处理";
			}else if (ddj instanceof Fpc){ //后端为小车
				DeviceFacade i堆垛机 = analyzer.getSsjFrom(inst);
				// The source conveyor must be at job type 50 unless this device requests inbound;
				// the outward branch below does not allow that exception.
				if (i堆垛机.jobType!=50 &&
						!Boolean.TRUE.equals(请求入库)){
					未自动执行原因 = i堆垛机+"不在待机状态";
					return; //未准备好
				}
				if (i堆垛机.isEmpty()){
					未自动执行原因 = i堆垛机+"上无货";
					return;
				}					
				DeviceFacade p = ((Fpc)ddj).获取承接托盘的输送机(inst);
				if (p==null){ //没有空闲的衔接输送机
					未自动执行原因 = "未找到闲置的对接小车的入库输送设备";
					return;
				}
				if (!p.检测是否闲置(inst)) {
					if (p.getCurrentInst()!=null){
						未自动执行原因 = p+"上有指令";
						return;
					}
					未自动执行原因 = p+"不在待机状态";
					return;
				}
				未自动执行原因 = "等待小车自动执行，不需人工执行";
			}else if(ddj!=null&&this.previous==null
					&& this instanceof Ssj && ((Ssj)this).autoConfirm){ 
				// Entry devices with autoConfirm need a scanned pallet number before confirming.
				if (this.palletNo==null){
					未自动执行原因 = "未确定托盘号";
					return;
				}
				// When waitIfBusy is false, a busy next device neither blocks nor triggers the
				// confirm, and the method ends without sending anything.
				if (!ddj.检测是否闲置(null)){
					if (waitIfBusy){
						未自动执行原因 = ddj+"未闲置";
						return;
					}
				}else{	//检查是否存在不同的任务类型干扰
					// The target conveyor's bound and current instructions must have the same type
					// as this one before the confirm is sent.
					TransDevice 缓存输送机 = analyzer.getSsjTo(inst);
					if (缓存输送机!=null){
						Instruction bt;
						if (!isCanceled(bt=缓存输送机.boundFor)
								&& !bt.getType().equals(inst.getType())){
							未自动执行原因 = 缓存输送机+"绑定了不同类型的任务";
							return;
						}
						if (!isCanceled(bt=缓存输送机.currInst)
								&& !bt.getType().equals(inst.getType())){
							未自动执行原因 = 缓存输送机+"有不同类型的任务";
							return;
						}
					}
					if (debug>2) debug("执行指令调用实际下发入库确认请求");
					// The confirm is issued with reset(50) rather than through the parent.
					reset(50); //确认入库
				}
			}else{
				// Any other downstream device gets the instruction straight away through the
				// parent SsXt.
				最近下发给PLC的电报 = 
					getParent().execImmediataly(this, inst);
				最近发送电报时间 = System.currentTimeMillis();
				if (debug>2) debug("下发了执行指令 "+inst+" 的请求。任务号 "+inst.getJobNo());				
			}
		}else{ //非入库指令
			// For non-inward instructions the upstream device is checked; only a cart needs the
			// readiness checks.
			DeviceFacade cdj = getPrevious();
			if (cdj instanceof Fpc){ //前端为小车
				DeviceFacade i堆垛机 = analyzer.getSsjFrom(inst);
				if (i堆垛机.jobType!=50){
					未自动执行原因 = i堆垛机+"不在待机状态";
					return; //未准备好
				}
				if (i堆垛机.isEmpty()){
					未自动执行原因 = i堆垛机+"上无货";
					return;
				}					
				DeviceFacade p = ((Fpc)cdj).获取承接托盘的输送机(inst);
				if (p==null){ //没有空闲的衔接输送机
					未自动执行原因 = "未找到闲置的出库口设备";
					return;
				}
				if (!p.检测是否闲置(inst)) {
					if (p.getCurrentInst()!=null){
						未自动执行原因 = p+"上有指令";
						return;
					}
					未自动执行原因 = p+"不在待机状态";
					return;
				}
				未自动执行原因 = "等待小车自动执行，不需人工执行";
			}else{
				最近下发给PLC的电报 = 
					getParent().execImmediataly(this, inst);
				最近发送电报时间 = System.currentTimeMillis();
				if (debug>2) debug("下发了执行指令 "+inst+" 的请求。任务号 "+inst.getJobNo());
			}
		}
	}

}
