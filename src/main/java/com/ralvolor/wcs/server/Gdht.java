/*
 * Drives a storage-station device wrapped around an Elevator. Heartbeat replies and OPC signal
 * changes set its availability, the store-request flag 请求入库 and the fork state. Periodic calls
 * (定期请求管理系统处理数据, checkState) read those flags to request empty pallets, confirm loaded pallets
 * through remote requests, or hand the current instruction to a downstream Ddj. 接收任务 keeps one
 * current instruction in currInst and tracks a bound instruction in boundFor, and fetchNext clears
 * currInst once that same instruction is passed in. reset chooses by its reason whether to request
 * empty pallets, send a loaded pallet, or clear the load.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.InstructionListener;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

/** 库台设备：处理入库确认、托盘号校验，并向堆垛机递交指令。
 * */
public  class Gdht extends TransDevice<Elevator>{
	/**
	 * 安装有探货开关
	 */
	boolean 安装有探货开关;
	/**
	 * 为 true 时表示货叉未在移动。
	 */
	private volatile boolean forkMove=true;
	
	public static final String warn未扫描到托盘条码="未扫描到托盘条码";
	public static final String warn未找到组盘任务="未找到组盘任务";
	private static final String warn未分配可入库位=" 未分配可入空库位";
	private static final String wan未找到组盘任务=" 未找到组盘任务";
	/**
	 * Last remote error text, so a repeated failure for the same pallet is reported only once.
	 */
	private volatile String lastErrMsg;
	
	/**
	 * Time in milliseconds of the last empty-pallet request that produced a bound instruction; it
	 * spaces out further requests by at least 120000 ms.
	 */
	private long 上次成功补盘时间;
	/**
	 * @param id 设备名
	 */
	public Gdht(String id){
		super(new Elevator(id));
	}
	@Override
	public void 设备上报信号发生变化(byte[] heareBeat, final int cGrp, final int netStat,
			final String id) {
		// A zero reply means no valid answer: only the "avail" id marks the link as lost, and
		// every other id keeps its previous state.
		final short cmdRet=read(heareBeat, cGrp);
		if(cmdRet==0){//无有效回复
			if(id=="avail"){
				device.setErrorMsg("通讯断开");
			}
			return;
		}
		if(id=="store"){
			// The flag is true only for a reply equal to 0x31, so any other nonzero reply clears
			// it.
			请求入库=(cmdRet==(byte)0x31);
			if (debug > 5)
				debug("回库确认按下？"+请求入库);
			
		}else if(id=="avail"){
			device.setAvailable((cmdRet==(byte)0x31)); 
			// A valid avail reply clears the communication-lost error set above.
			if(device.getErrorMsg()!=null)device.setErrorMsg(null);
		}else if(id=="forkMove"){
			// forkMove is true only for a reply equal to 0x30, and isRunning reports its negation.
			forkMove=(cmdRet==(byte)0x30);
		}
	}
	@Override
	protected void adviseData(String id, Variant beforeValue, Variant afterValue) {
		//处理信号变化通知
		Elevator d=device;
		int nowValue=afterValue.iValue;
		if(debug>=4){
			debug("信号 "+id+" 当前值＝"+nowValue);
		}
		// Every signal change clears the warning first, even for ids that are ignored below.
		device.setWarningMsg(null);
		if("有货"==id){
			// Only the lowest bit counts: a value of 3 means loaded, a value of 2 means empty.
			boolean haveG=((nowValue&1)==1);
			d.setAvailable(haveG);
			//无货时清除托盘号
			if(!haveG&&palletNo!=null)palletNo=null;
		}else if("允许放货"==id){
			// Inverted: with the permit bit set, the station is reported not available.
			d.setAvailable(((nowValue & 1) == 1) == false); 
		}else if("申请入库"==id){
			请求入库=((nowValue&1)==1); 
			d.setAvailable((nowValue&1)==1);
		}
		//其他信号不管
	}
	@Override
	public boolean 检测是否允许取走托盘(Instruction i){
		if(安装有探货开关&&isEmpty())return false;
		// A null 请求入库 counts as not pressed.
		if(需要按入库确认才能入库&&!Boolean.TRUE.equals(请求入库))return false;
		return true;
	}
	@Override
	public boolean 检测是否可以承接出库托盘(boolean 是否入空盘,Instruction i) {
		// An outbound pallet is accepted only when the station is not loaded and has no live
		// current instruction.
		if(device.isAvailable())return false;
		if(getCurrentInst()==null)return true;
		return false;
	}
	@Override
	public boolean 检测是否闲置(Instruction nextInst) {
		// Idle needs three things: not loaded, forkMove true, and currInst cancelled.
		if(device.isAvailable()||!forkMove||!isCanceled(currInst))return false;
		return true;
	}
	@Override
	public void reset(Object reason){
		device.setWarningMsg(null);//清除设备告警信息
		// "rkp" first asks the parent of the first linked device to create an empty-pallet entry.
		// If that is not possible or fails, it falls back to requesting one empty pallet from this
		// station's parent and throws any message that returns.
		if("rkp".equals(reason)){
			//先尝试由关联设备补空盘
			if(linkedDevices!=null){
				TransDevice next=(TransDevice) linkedDevices[0];
				if(next.getParent()!=null){
					SsXt pxt=next.getParent();
					if((pxt.空盘抵达设备==next)
						||(next instanceof Sjt)&&((Sjt)next).空盘自动补给
						||(next instanceof Ssj)&&((Ssj)next).空盘自动补给
					 ){
						//判断接收设备是否需要空盘
						if(next.检测是否可以承接出库托盘(false,null)){
							// Values of zero or below become a single pallet.
							short n=(short) pxt.单次自动入空盘个数;
							if(n<=0)n=1;
							Instruction inst=new Instruction();
							inst.emptySalvers=n;
							inst.setTo(next.preAddr);
							inst.setProducer(getID());
							inst.setType("入库");
							inst.setRemark(inst.emptySalvers+"个空盘");
							try{
								((JkManager)instLsnr).putInstruction(inst);
								return;
							}catch(Exception e){
								String msg="处理 "+next+"上空盘入库指令出错,"+e.getMessage();
								if(next.screenID!=null)Screen.writeMessage(next.screenID,msg);
								// The stack trace is printed only when the message is null; either
								// way the fallback below still runs.
								if(e.getMessage()==null)e.printStackTrace();
							}
						}
					}
				}
			}
			String msg=getParent().请求入空盘(this,1);
			if(msg!=null)throw new IllegalStateException(msg);
		}else if(reason instanceof String && reason.toString().startsWith("rsp")){
			//"rsp#库位" 表示送实盘入库到指定库位，否则按当前托盘号确认入库
			String cmd=reason.toString();
			// p is the position after '#', or 0 when there is none; "rsp#X" gives p=4 and cell
			// "X", while "rsp" goes on to the pallet checks.
			int p=cmd.indexOf('#',3)+1;
			if(p>0){
				Instruction inst=new Instruction();
				inst.setTo(new StockCell(cmd.substring(p)));
				inst.setProducer(getID());
				inst.setType("入库");
				inst.setRemark("送实盘");
				try{
					((JkManager)instLsnr).putInstruction(inst);
				}catch(Exception e){
					// Rethrown unchecked, carrying the message, or the exception text when the
					// message is null.
					if(e.getMessage()==null){
						e.printStackTrace();
						throw new RuntimeException(e.toString());
					}
					throw new RuntimeException(e.getMessage());
				}
			}else if(!device.isAvailable()&&安装有探货开关){
				throw new IllegalStateException("未检测有货");
			}else if(palletNo==null){
				throw new IllegalStateException("未确定托盘号");
			}else{
				确认入有货托盘(palletNo);
			}
		}else{
			// Any other reason drops the load and its pallet number.
			if(device.isAvailable()){
				device.setAvailable(false);
				palletNo=null;
			}
		}
	}
	@Override
	public boolean isRunning() {
		return !forkMove;
	}
	@Override
	public boolean isEmpty() {
		return !device.isAvailable();
	}
	@Override
	public String 获取详细状态信息() {
		// Builds an HTML status table; each row appears only when its value is known.
		StringBuffer s=new StringBuffer("<table border=1>");
		s.append("<caption>").append(getID());
		if(preAddr!=null){
			s.append('（').append(preAddr).append('）');
		}
		s.append("<tr><th>监视项<th>当前值");
		if(请求入库!=null)s.append("<tr><td>入库确认<td>").append(请求入库?"是":"否");
		Instruction inst=getCurrentInst();
		if(inst!=null){
			s.append("<tr><td>当前作业指令<td>");
			if(inst.getProducer()!=null){
				s.append(inst.getProducer()).append('.');
			}
			s.append(inst.getJobNo());
			s.append(' ').append(inst.getType());
		}
		inst=boundFor;
		if(!isCanceled(inst)){
			s.append("<tr><td>绑定指令<td>").append(inst.getJobNo());
			s.append('(').append(inst.getNo()).append(')');
		}
		String carrier=palletNo;
		// A loaded station with no pallet number shows the placeholder text instead.
		if((carrier==null||carrier.length()==0)&&device.isAvailable()){
			carrier="未知";
		}
		if(carrier!=null&&carrier.length()>0){
			s.append("<tr><td>托盘号<td>").append(carrier);
			// Compared by reference, so the scanner note appears only when the placeholder was not
			// substituted.
			if(安装有托盘扫码器&&carrier==palletNo)s.append("(来自扫码器)");
		}
		carrier=lastPalletNo;
		if(carrier!=null&&carrier.length()>0){
			s.append("<tr><td>上次托盘号<td>").append(carrier);
		}
		return s.toString();
	}
	@Override
	public synchronized Instruction getCurrentInst() {
		// A cancelled instruction counts as no current instruction.
		if(isCanceled(currInst))return null;
		return currInst;
	}
	@Override
	protected synchronized Instruction fetchNext(Instruction oldInst){
		// Cleared only when the finished instruction is this same object; the remaining currInst
		// (null once cleared) is returned.
		if(currInst==oldInst)currInst=null;
		return currInst;
	}
	@Override
	public void checkState(){
		Elevator d=device;
		// When the station is empty with a detector, a stale warning is cleared unless it is the
		// communication-lost text. In auto-supply mode with a live bound instruction, the warning
		// is kept.
		if(安装有探货开关&&!d.isAvailable()){
			String oldMsg=d.getWarningMsg();
			if(oldMsg!=null&&"通讯断开"!=oldMsg){
				if(!空盘自动补给||!isCanceled(boundFor)){
					d.setWarningMsg(null);
				}
			}
			return;
		}
		if(需要按入库确认才能入库&&!Boolean.TRUE.equals(请求入库))return;
		Instruction inst=getCurrentInst();
		
		if(inst==null)return;
		
		// A current instruction exists, so the no-task warning no longer applies.
		if(warn未找到组盘任务.equals(d.getWarningMsg()))d.setWarningMsg(null);
		String newPalletNo=palletNo;
		if(newPalletNo!=null){
			String origNpn=inst.getCarrier();
			// An instruction with no recorded pallet number takes the scanned one.
			if(origNpn==null||origNpn.length()==0){//指令未记录托盘号时补记
				if(!newPalletNo.equals(origNpn))inst.setCarrier(newPalletNo);
			}else if(!newPalletNo.equals(origNpn)&&!isEmpty()){
				if(debug>0)debug("记录的托盘号 "+newPalletNo+" 不同于当前指令记录的托盘号 "+origNpn);
				final String msg="托盘号不匹配";
				if(screenID!=null)Screen.writeMessage(screenID, msg);
				d.setWarningMsg(msg);
				return;
			}
		}
		DeviceFacade proxy=getNext();
		if(proxy instanceof Ddj){
			// The instruction is handed over unless the request is explicitly FALSE (null passes),
			// and only when its destination is set and is not this station.
			if(!Boolean.FALSE.equals(请求入库)&&inst.getTo()!=null&&!inst.getTo().equals(preAddr))
				尝试递交指令给堆垛机((Ddj) proxy, inst);
			else if(debug>6){
				StringBuffer sb=new StringBuffer("#checkState()：本设备");
				if(请求入库!=null)sb.append("\n\t.请求入库?").append(请求入库);
				sb.append("\n\t(").append(inst).append(").getTo():").
						append("=?this.preAddr:").append(preAddr);
				debug(sb.toString());
			}
		}
	}
	@Override
	public void 定期请求管理系统处理数据() {
		// Auto-supply mode handles only empty-pallet traffic and never reaches the entry
		// confirmation below.
		if(安装有探货开关&&空盘自动补给){
			boolean empty=isEmpty();
			Instruction boundInst=boundFor;
			if(isCanceled(boundInst)){
				//无货且距上次补盘超过2分钟时请求出空盘
				if(empty&&System.currentTimeMillis()-上次成功补盘时间>120000){
					String msg=getParent().请求出空盘(this,巷道号, 1);
					// The timestamp moves only if the request bound an instruction; the returned
					// message, possibly null, replaces the warning.
					if(!isCanceled(boundFor))上次成功补盘时间=System.currentTimeMillis();
					device.setWarningMsg(msg);
				}
			}else if(!empty&&boundInst.step==0&&(analyzer.isOutward(boundInst)||preAddr.equals(boundInst.getTo()))){
				//已有货，作废尚未执行的空盘出库指令
				boundInst.setStatus(null);
				instLsnr.error(boundInst);
				if(debug>1)debug(new StringBuilder().append("自动作废不能执行的空托盘出库指令").append(boundInst).toString());
			}
			return;
		}
		if(getCurrentInst()!=null)return;
		if(Boolean.TRUE.equals(请求入库))处理入库确认请求();
	}

	/** 处理绑定指令*/
	private void 处理绑定指令(){
		Instruction boundInst=boundFor;
		// Proceeds only for an outward bound instruction numbered below -10000 that carries empty
		// pallets, with jobType 50.
		if(boundInst.getNo()>=-10000||boundInst.emptySalvers<=0||!analyzer.isOutward(boundInst)||jobType!=50)return;
		if(!device.isAvailable())return;
		if(isRunning())return;
		DeviceFacade xj=getNext();
		// The next Ddj must be idle and must be the device at the instruction's carrier location.
		if(xj instanceof Ddj&&xj.检测是否闲置(null)&&analyzer.findDeviceByID(boundInst.getCarrierLoc())==xj){
			//堆垛机刚转入待机或指令刚开始执行不足5秒时暂不处理
			if((System.currentTimeMillis()-((Ddj)xj).最近转入待机时间)<5000||System.currentTimeMillis()-boundInst.getStartToExecuteTime()<5000){
				return;
			}
			int to=0;
			short rkports=boundInst.emptySalvers;
			ObjectFromServlet ofs=RemoteAccesser.commitRequest(
					100, 23,
					new Object[]{(int)rkports,getID(),boundInst.getCarrier(),to,null});
			// On success with a destination, the bound instruction is rewritten in place to take
			// on the returned instruction's fields.
			if(ofs.isSuccess()){
				Instruction 新的指令 = (Instruction)ofs.getReturnedValue();
				if(新的指令!=null&&新的指令.getTo()!=null){
					TransDevice sjt_through=analyzer.getSsjTo(boundInst);
					if(sjt_through==null)sjt_through=analyzer.getSsjFrom(boundInst);
					SsXt sjt=sjt_through.getParent();
					if(sjt!=null&&sjt.空盘抵达设备==sjt_through){
						// Clamped at zero: 3 arriving pallets minus 5 leaves 0.
						sjt.arrivingEmptyPallets-=rkports;//扣除即将抵达的空盘数量
						if(sjt.arrivingEmptyPallets<0)sjt.arrivingEmptyPallets=0;
					}
					// Called while the bound instruction still holds its old fields, before they
					// are overwritten.
					analyzer.changeEntrance(boundInst, getID());
					boundInst.setNo(新的指令.getNo());
					boundInst.setType(新的指令.getType());
					boundInst.setFootprint(新的指令.getFootprint());
					boundInst.setTo(新的指令.getTo());
					boundInst.setFrom(null);
					boundInst.setRemark(新的指令.getRemark());
					boundInst.feedbackURL=新的指令.feedbackURL;
				}
			}
		}
	}
	private boolean 处理入库确认请求(){
		if(debug>2)debug("处理入库确认请求");
		//先判断绑定指令
		if(!isCanceled(boundFor)){
			处理绑定指令();
			return true;
		}
		
		Elevator d=device;
		if(isRunning()||!d.isAvailable()){
			if(debug>2)debug("正在运行或者前端未检测到托盘");
			return true;
		}
		if(isCanceled(getCurrentInst())){//只处理无当前指令的情况
			if(默认入空盘){
				String msg=getParent().请求入空盘(this, 1);
				d.setWarningMsg(msg);
				// True only when the parent accepted the empty-pallet request.
				if(msg==null){
					return true;
				}
				return false;
			}
			String carrier=palletNo;
			if(carrier!=null)return 确认入有货托盘(carrier);
			final String msg=warn未扫描到托盘条码;
			d.setWarningMsg(msg);
			return false;
		}
		return true;
	}
	@Override
	protected boolean 确认入有货托盘(String palletNo) {
		//收集不能接收托盘的关联设备巷道号
		String stopLane="";
		DeviceFacade[] ps=linkedDevices;
		if(ps!=null){
			// Walks backwards, so blocked lanes A (index 0) and B (index 1) give "B,A".
			for(int i=ps.length-1;i>=0;i--){
				DeviceFacade pi=ps[i];
				TransDevice d=(TransDevice)pi;
				// With a single linked device, nothing is collected.
				if(ps.length==1)break;
				if(pi.检测是否闲置(null)){
					continue;
				}
				// A busy device still counts as accepting when jobType is at least 50, it has no
				// messages, and its first previous device is idle.
				if(d.previous!=null&&pi.jobType>=50
					&&pi.device.getWarningMsg()==null&&pi.device.getErrorMsg()==null
					&&d.previous[0].检测是否闲置(null)
					){
					continue;
				}
				String name=null;
				if(pi instanceof Ssj)name=((Ssj) pi).巷道号;
				else if(pi instanceof Sjt)name=((Sjt) pi).巷道号;
				if(name!=null){
					stopLane=(stopLane.length()>0)?stopLane+","+name:name;
				}
				if(debug>2){
					debug(pi+".检测是否闲置(null)="+pi.检测是否闲置(null));
				}
			}
		}
		Elevator d=device;
		String id=d.getID();
		final ObjectFromServlet ofs=RemoteAccesser.commitRequest(
		  	 100, 16,
		  	 new Object[]{id,palletNo,0,0,stopLane});
		if(ofs.isSuccess()){
			try{
				Object obj=ofs.getReturnedValue();
				Instruction inst=(Instruction) obj;
				if(inst!=null){
					if(inst.getTo()!=null){
						d.setWarningMsg(null);
						// Queued at priority 4 under this device's id.
						inst.priority=4;
						inst.setProducer(id);
						((JkManager)instLsnr).putInstruction(inst);
						return true;
					}
					// No destination: the message is reported once per pallet, tracked through
					// lastPalletNo.
					if(!palletNo.equals(this.lastPalletNo)){//同一托盘只报告一次
						if(screenID!=null)Screen.writeMessage(screenID,palletNo+"入库出错,"+" 未分配可入空库位");
						dso.emitError(id,"处理托盘条码("+palletNo
								+")对应的指令时出错："+warn未分配可入库位);
						this.lastPalletNo=palletNo;
					}
					d.setWarningMsg(warn未分配可入库位);
					return false;
				}
				// A null instruction means no task was found; it is reported once until the
				// warning changes.
				if("未找到组盘任务"!=d.getWarningMsg()){
					if(screenID!=null)Screen.writeMessage(screenID,"未找到托盘号 "+palletNo+" 对应的入库作业指令");
					d.setWarningMsg("未找到组盘任务");
					dso.emitError(id,"未找到托盘号 "+palletNo+" 对应的入库作业指令");
				}
			}catch(Exception e){
				String msg=e.getMessage();
				if(msg==null)msg=e.toString();
				if(screenID!=null)Screen.writeMessage(screenID,"入库扫码处理出错,"+msg);
				// The same error as the current warning returns without logging again.
				if(d.getWarningMsg()!=null&&d.getWarningMsg().equals(msg))return true;
				error(e,"处理托盘条码("+palletNo+")的入库确认请求");
				d.setWarningMsg(msg);
				dso.emitError(id,"处理托盘条码("+palletNo+")对应的指令时出现错误："+e.getMessage());
				return true;
			}
		}else{
			// On failure, the returned value is the error text.
			final String msg=(String)ofs.getReturnedValue();
			d.setWarningMsg(msg);
			//托盘或错误信息变化时才报告
			if(!palletNo.equals(this.lastPalletNo)||!msg.equals(lastErrMsg)){
				lastErrMsg=msg;
				this.lastPalletNo=palletNo;
				if(screenID!=null)Screen.writeMessage(screenID,"自动入库出错,"+msg);
				else dso.emitError(id, "处理托盘("+palletNo+")入库确认请求时出错："+msg);
				if(debug>1)debug("处理托盘("+palletNo+")入库确认请求时出错："+msg);
			}
		}
		return true;
	}
	
	/** 检查是否可以再次执行指定指令，不满足条件时抛出异常。
	 * @param beReInst 要再次执行的指令
	 */
	@Override
	public synchronized void 再次执行任务(Instruction beReInst){
		Elevator d=device;
		if(安装有探货开关&&!d.isAvailable())throw new IllegalStateException(this+" 未探测到有货");
		if(需要按入库确认才能入库&&!Boolean.TRUE.equals(请求入库)){
				throw new IllegalStateException(this+" 未接收到入库确认信号");
		}
		Instruction inst=getCurrentInst();
		// A different instruction is accepted only when there is no current one and the analyzer
		// lookup by producer and job number returns that same object; it then becomes currInst.
		if(inst==null||inst.getNo()!=beReInst.getNo()){
			if(inst!=null||beReInst!=analyzer.findBy(beReInst.getProducer(),beReInst.getJobNo()))
				throw new IllegalStateException("只允许执行 "+this+" 的当前执行指令，指令号为："
					+(inst!=null?inst.getNo():0));
			inst=beReInst;
			currInst=beReInst;
		}
		DeviceFacade proxy=getNext();
		if(proxy instanceof Ddj){
			Ddj xj=(Ddj)proxy;
			// Refused while the Ddj is unloading onto this station.
			if(xj.offloadingTarget==this&&xj.beOffloading){
				throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令");
			}
		}
		//托盘号不同时，不允许重新开始任务
		if(palletNo!=null&&inst.getCarrier()!=null
			&&inst.getCarrier().length()>0&&!palletNo.equals(inst.getCarrier())){
			throw new IllegalStateException("条码阅读器扫描的托盘号和指令记录的托盘号不相同");
		}
		// Every path ends in an exception; when all checks pass, the message names the next device
		// to wait for.
		throw new IllegalStateException("等待 "+getNext()+" 处于合适状态");
	}
	@Override
	public synchronized void 接收任务(Instruction inst){
		Instruction nowInstruction=getCurrentInst();
		if(nowInstruction!=null){
			throw new IllegalStateException("库台不能接收多条指令");
		}
		if(inst.getTo()!=null){
			// A destination equal to this station finishes the instruction at once.
			if(inst.getTo().equals(preAddr)){//目的地为本库台，直接完成
				recordLocation(inst);
				final InstructionListener tmpLsnr=instLsnr;
				lastFinishedInstruction=inst;
				tmpLsnr.finish(inst);
				// Without a detector, finishing marks the station as loaded.
				if(!安装有探货开关)device.setAvailable(true);
				if(device.isAvailable()&&!安装有托盘扫码器){
					String vcNo=inst.getCarrier();
					if("".equals(vcNo))vcNo=null;
					else if(vcNo!=null){
						// A carrier with '.' after its first character is not a pallet number:
						// "A.1" becomes null, while ".A" is kept.
						if(vcNo.indexOf('.')>0)vcNo=null;
					}
					palletNo=vcNo;
				}
				return;
			}
			if(inst.getCarrierLoc()==null){ //入库
				if(安装有探货开关&&!device.isAvailable()){
					throw new IllegalStateException("请在托盘放到库台上后再下发任务");
				}
				if(inst.getTo().equals(preAddr))
					throw new IllegalStateException("入库库位不能是库台对应库位");
			}
			Instruction currInst=boundFor;
			// A different live bound instruction: a non-outward one causes rejection; an outward
			// one with step below 2 is cancelled, and otherwise it is only unbound.
			if(!isCanceled(currInst)&&currInst.getNo()!=inst.getNo()){
				if(!analyzer.isOutward(currInst))
					throw new IllegalStateException("已绑定了其他指令："+boundFor);
				if(currInst.step<2){
					debug("接收到新非出库指令"+inst+"，作废之前绑定的出库指令"+currInst);
					currInst.setStatus(null);
					instLsnr.error(currInst);
				}else{
					boundFor=null;
					debug("接收到新非出库指令"+inst+"，取消绑定出库指令"+currInst);
				}
			}
			recordLocation(inst);
			this.currInst=inst;
			boundFor=inst;
		}else{
			// No destination: the instruction finishes immediately but stays as currInst; it
			// becomes boundFor if not cancelled, otherwise lastFinishedInstruction.
			recordLocation(inst);
			final InstructionListener tmpLsnr=instLsnr;
			currInst=inst;
			tmpLsnr.finish(inst);
			if(!安装有探货开关)device.setAvailable(true);
			if(device.isAvailable()&&!安装有托盘扫码器){
				String vcNo=inst.getCarrier();
				if("".equals(vcNo))vcNo=null;
				else if(vcNo!=null){
					if(vcNo.indexOf('.')>0)vcNo=null;
				}
				palletNo=vcNo;
			}
			if(!isCanceled(inst))boundFor=inst;
			else lastFinishedInstruction=inst;
		}
		if(screenID!=null)Screen.writeMessage(screenID,getInstructionInfo(inst));
	}
}
