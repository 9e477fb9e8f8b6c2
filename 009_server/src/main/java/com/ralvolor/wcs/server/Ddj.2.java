package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler,MotorStatusChangeObserver, MessageResender{
	private volatile byte pause=0;
	private volatile DeviceFacade targetToOffload;
	private static final String[] ERROR;
	private volatile TransDevice 入库托盘来自设备;
	private ResendThread resendSupport;
	private volatile byte[] lastSentCommandBytes;
	private volatile long 最近发送任务电报时间;
	private volatile Boolean linked;
	final List<Instruction> 待回库指令=new ArrayList<Instruction>();
	boolean 自动从管理系统下载任务;
	private volatile String lastErrMsg;
	volatile long 最近转入待机时间;
	private int 单次自动入空盘个数;
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;
	private long 最近状态改变时间=0L;
	private void 查找组盘任务(){
		ObjectFromServlet ofs;
		// Messages go to the screen of the device that supplied the inbound pallet, or to this
		// one.
		DeviceFacade target=入库托盘来自设备;
		if(target==null){
			target=this;
		}
		Stacker device=this.device;
		String id=device.getID();
		ofs=RemoteAccesser.commitRequest(100,16,
				new Object[]{id,palletNo,0,null,null});
		if(ofs.isSuccess()){
			try{
				Instruction ded=(Instruction)ofs.getReturnedValue();
				if(ded!=null){
					if(ded.getTo()==null){
						// Reported once per pallet number, so polling does not repeat the error.
						if(palletNo!=Ddj.this.lastPalletNo){
							if(target.screenID!=null){
								Screen.writeMessage(target.screenID,palletNo+"入库出错, 未分配可入空库位");
							}
							dso.emitError(id,"处理扫入的条码("+palletNo+")时出现错误： 未分配可入空库位");
							Ddj.this.lastPalletNo=palletNo;
						}
						device.setWarningMsg(" 未分配可入空库位");
						return;
					}
					ded.setProducer(id);
					ded.step=2;
					JkManager jkm=(JkManager)instLsnr;
					jkm.putInstruction(ded);
					if(target.screenID!=null){
						Screen.writeMessage(target.screenID,getInstructionInfo(ded));
					}
				}else{
					// A count of 0 means no empty-pallet inbound is requested, so the missing task
					// is only reported.
					if(this.单次自动入空盘个数<=0){
						if(target.screenID!=null){
							Screen.writeMessage(target.screenID,"未找到托盘号 "+palletNo+" 对应的入库作业指令");
						}else if(palletNo!=Ddj.this.lastPalletNo){
							dso.emitError(id,"未找到托盘号 "+palletNo+" 对应的入库作业指令");
							Ddj.this.lastPalletNo=palletNo;
						}
						device.setWarningMsg(" 未找到组盘任务");
						return;
					}
					ofs=RemoteAccesser.commitRequest(100,23,
							new Object[]{this.单次自动入空盘个数,id,palletNo,0});
					if(!ofs.isSuccess()) return;
					ded=(Instruction)ofs.getReturnedValue();
					if(ded==null){
						if(screenID!=null){
							String msg=this+"上入空盘"+palletNo+",等待分配可入库位";
							Screen.writeMessage(screenID, msg);
						}else{
							this.device.setWarningMsg("等待分配可入库位");
						}
						return;
					}
					ded.setProducer(id);
					ded.setType("入库");
					ded.setRemark(ded.getProducer()+"入"+ded.emptySalvers+"个空盘");
					try{
						JkManager jkm=(JkManager)instLsnr;
						ded.step=2;
						jkm.putInstruction(ded);
					}catch(Exception e){
						String msg=e.getMessage()!=null?e.getMessage():e.toString();
						this.device.setWarningMsg(msg);
						if(screenID!=null){
							msg="处理 "+this+"上空盘入库指令出错,"+e.getMessage();
							Screen.writeMessage(screenID,msg);
						}
						if(e.getMessage()==null){
							e.printStackTrace();
						}
					}
				}
			}catch(Exception e){
				device.setWarningMsg(e.getMessage());
				if(target.screenID!=null){
					Screen.writeMessage(target.screenID,"入库扫码处理出错,"+e.getMessage());
				}else{
					String msg="处理托盘条码("+palletNo+")对应的指令时出现错误："+e.getMessage();
					if(palletNo!=Ddj.this.lastPalletNo){
						dso.emitError(id,msg);
						Ddj.this.lastPalletNo=palletNo;
					}
				}
			}
		}else{
			String errMsg=(String)ofs.getReturnedValue();
			device.setWarningMsg(errMsg);
			// A server error is shown again only when the pallet or the message changes.
			if(palletNo!=Ddj.this.lastPalletNo||!errMsg.equals(lastErrMsg)){
				lastErrMsg=errMsg;
				Ddj.this.lastPalletNo=palletNo;
				if(target.screenID!=null){
					Screen.writeMessage(target.screenID,"自动入库出错,"+errMsg);
				}else{
					dso.emitError(id,"处理扫入的条码("+palletNo+")时出错："+errMsg);
				}
				if(debug>1) debug("处理扫入的条码("+palletNo+")时出错："+errMsg);
			}
		}
	}
	/**
	 * 设定单次自动入空盘的个数
	 * @param qty 入空盘的个数,不能小于0;传入null表示不改变当前值,仅返回当前值
	 * @exception IllegalArgumentException 当qty!=null且qty<0时抛出异常
	 * @return 当前设定的单次自动入空盘的个数
	 */
	public int 设定自动入空盘的个数(Integer qty){
		if(qty!=null){
			if(qty<0) throw new IllegalArgumentException("数值不能小于0");
			this.单次自动入空盘个数=qty;
		}else{
			qty=this.单次自动入空盘个数;
		}
		return (int)qty;//0表示不自动入空盘
	}
	@Override
	public void 定期请求管理系统处理数据() {
		Stacker device=this.device;
		if(!device.isOnline()) return;
		if(device.getErrorMsg()!=null) return;
		short status=device.getStatus();
		if(status>=56) return;
		boolean isNotEmpty=!device.isEmpty();
		if(targetToOffload!=null&&isNotEmpty) return;
		if(isNotEmpty&&status==50&&安装有托盘扫码器&&jobNo==0
				&&isCanceled(currInst)) {
			// Throttle: at least 5000 ms since the last task telegram and 200 ms since the device
			// last entered standby.
			if(System.currentTimeMillis()-最近发送任务电报时间>=5000
				&&System.currentTimeMillis()-最近转入待机时间>=200){
				if(palletNo!=null){
					查找组盘任务();
				}else{
					device.setWarningMsg(" 未扫描到托盘号");
				}
			}
		}
		if(!自动从管理系统下载任务) return;
		if(debug>7) debug("定期请求管理系统处理数据");
		//当且仅当空闲时才查找未完成的指令
		StringBuffer exclPgks=null,exclKwbhs=null;
		// Only a free machine asks for work: it must be empty, either in status 48 or unloading,
		// and the low two bits of pause must be clear.
		if((isNotEmpty||(status!=48&&!检测是否正在卸货中()))||(pause&3)!=0) return;//机器有货，或者没货有任务在做
		Instruction currentInst=getCurrentInst();
		List<String> exclPlts=null;
		if(!isCanceled(currentInst)){
			exclPgks=new StringBuffer();
			Queue instQueue=this.instQueue;
			// Only outbound instructions with a positive number and a priority other than
			// Integer.MAX_VALUE are excluded by number.
			if(!analyzer.isInward(currentInst)&&currentInst.priority!=Integer.MAX_VALUE&&currentInst.getNo()>0){
				exclPgks.append(currentInst.getNo());
			}
			if(currentInst.getFrom()!=null){
				exclKwbhs=new StringBuffer();
				exclKwbhs.append('\'').append(currentInst.getFrom().getKwbh()).append('\'');
			}
			if(instQueue.size()>0){
				Enumeration queued=instQueue.elements();
				while(queued.hasMoreElements()){
					Instruction task=(Instruction)queued.nextElement();
					if(!analyzer.isInward(task)&&task.priority!=Integer.MAX_VALUE&&task.getNo()>0){
						if(exclPgks.length()>0) exclPgks.append(',');
						exclPgks.append(task.getNo());
					}
					if(task.getFrom()!=null){
						if(exclKwbhs==null) exclKwbhs=new StringBuffer();
						else exclKwbhs.append(',');
						exclKwbhs.append('\'').append(task.getFrom().getKwbh()).append('\'');
					}
				}
			}
			if(debug>7&&exclPgks.length()>0)
				debug("提取管理系统指令的条件.非这些指令号="+exclPgks);
		}
		List<Instruction> pendingInsts=this.待回库指令;
		if(pendingInsts.size()>0){
			for(int i=0;i<pendingInsts.size();i++){
				Instruction task=(Instruction)pendingInsts.get(i);
				// remove(i--) keeps the index on the element that moved into the removed slot.
				if(isCanceled(task)) pendingInsts.remove(i--);
				else{
					if(exclKwbhs==null) exclKwbhs=new StringBuffer();
					else exclKwbhs.append(',');
					// A pending return instruction excludes its destination cell, or its source
					// cell when it has no destination.
					exclKwbhs.append('\'').append((task.getTo()!=null?task.getTo():task.getFrom()).getKwbh()).append('\'');
				}
			}
		}
		ObjectFromServlet ofs=RemoteAccesser.commitRequest(100,21,
				new Object[]{getID(),exclPlts!=null&&exclPlts.size()>0?exclPlts.toArray():null,exclPgks!=null?exclPgks.toString():null,
					(exclKwbhs==null||exclKwbhs.length()==0)?null:exclKwbhs.toString(),pause});
		if(ofs.isSuccess()){
			Instruction ded=(Instruction)ofs.getReturnedValue();
			if(ded!=null){
				try{
					JkManager jkm=(JkManager)instLsnr;
					if(debug>5) debug("尝试让本设备接收新任务"+ded);
					jkm.putInstruction(ded);
				}catch(Exception e){
					if(screenID!=null){
						Screen.writeMessage(screenID,e.getMessage());
					}
					if(debug>1){
						debug("处理自动下载的指令 "+ded+" 出错,"+e.getMessage());
						if(e.getMessage()==null) e.printStackTrace();
					}
					return;
				}
			}else{
				if(debug>7) {
					debug("定期请求管理系统处理数据，未获取到任何可执行的指令");
				}
			}
		}else if(debug>0){
			String s="获取可执行的出库任务报错,"+ofs.getReturnedValue();
			if(screenID!=null) {
				Screen.writeMessage(screenID, s);
			}
			debug(s);
		}
	}
	@Override
	public void handleMessage(PortComm comm, byte[] b, int from, int msgLen) {
		Stacker device=this.device;
		if(b==null){
			// Link loss is handled once, when linked is null or true. Later null messages do
			// nothing until a telegram arrives again.
			if(linked==null||linked.booleanValue()){
				linked=Boolean.FALSE;
				String err=device.getErrorMsg();
				String linkErr="通讯断开";
				if(err!=linkErr){
					device.setErrorMsg(linkErr);
					dso.emitError(getID(),linkErr);
				}
				device.setOnline(false);
			}
			return;
		}
		if(linked==Boolean.FALSE){
			device.setErrorMsg(null);
		}
		linked=Boolean.TRUE;
		if(debug>6) debug("收到电报："+toString(b,from,from+msgLen));
		checkMessage(b,from,msgLen);
		int i=from+1;
		short msgType=read(b,i++);
		short sost=read(b,i++);
		// sost goes in the high byte of the mode, e.g. 51 gives 0x3300.
		device.setMode((short)((sost<<8)&0xff00));
		boolean isOnline=device.isOnline();
		device.setOnline(sost==51);
		short status=read(b,i++);
		short oldsts=device.getStatus();
		// The standby time recorded here feeds the 200 ms throttle in the periodic request.
		if(status==48){
			if(oldsts==51||oldsts==53){
				最近转入待机时间=System.currentTimeMillis();
			}else if(oldsts==54&&最近执行的取货准备任务!=null) {
				最近取货准备完成时间=System.currentTimeMillis();
			}
		}
		device.setStatus(status);
		if(status!=oldsts) 最近状态改变时间=System.currentTimeMillis();
		int jobNo=this.jobNo;
		int no=getJobNo(b,i);
		i+=4;
		short err=read(b,i++);
		// Subtracting 48 turns an ASCII digit into its value, e.g. 53 becomes 5.
		int line=read(b,i++)-48;
		int column=read(b,i++)-48;
		int layer=read(b,i++)-48;
		device.setLine((short)line);
		device.setColumn((short)column);
		device.setLayer((short)layer);
		device.updateSignal(1,b[i++]);
		device.updateSignal(2,b[i++]);
		short direction=read(b,i++);
		// Bits 0-1 give the horizontal direction and bits 2-3 the Y direction. Neither bit set
		// gives null. For example, 0x06 gives horizontal FALSE and Y TRUE.
		device.setDirection((direction&3)==0?null:(direction&1)!=0?Boolean.TRUE:Boolean.FALSE);
		device.setYDirection((direction&0xc)==0?null:(direction&4)!=0?Boolean.TRUE:Boolean.FALSE);
		int len=8;
		String x=readNoString(b,i,len);
		// Positions are 8-character numeric fields. A non-numeric field throws here and the rest
		// of the telegram is not handled.
		device.setHorizonalPos(Integer.parseInt(x));
		i+=len;
		x=readNoString(b,i,len);
		device.setYPos(Integer.parseInt(x));
		i+=len;
		byte sigs=b[i++];
		device.updateSignal(3,sigs);
		short loadSigs=read(b,i++);
		// Bit value 2 set in the load signals means the fork is loaded.
		device.setEmpty((loadSigs&2)!=2);
		device.updateSignal(4,(byte)loadSigs);
		device.setForkPos(read(b,i++));
		device.setZDirection(read(b,i++));
		// Only type 50 telegrams carry a 12-byte pallet number. A blank field gives null.
		if(msgType==50){//此类电报带12字节托盘号
			String plt=new String(b,i,12).trim();
			palletNo=plt.length()>0?plt:null;
		}
		if(no!=jobNo){
			this.jobNo=no;
			设备上报新任务号(no);
		}
		// Any received telegram counts as the reply to the last command, so that command leaves
		// the resend queue.
		if(lastSentCommandBytes!=null){
			if(resendSupport!=null) resendSupport.deleteItem(lastSentCommandBytes);
			lastSentCommandBytes=null;
		}
		// An offline device still updates status, position and job number, but its alarms are
		// skipped.
		if(!device.isOnline()){
			return;
		}
		boolean postError=false;
		String errText=null;
		// Codes below 48 carry no alarm. err-48 indexes ERROR.
		if(err>=48){
			errText=getError(ERROR,err-48);
			device.setErrorMsg(errText);
			if(errText!=null){
				if(err==54){
					Instruction task=this.currInst;
					if(!isCanceled(task)&&task.getJobNo()==no){
						if(task.getFrom()!=null){
							errText=task.getFrom()+errText;
						}else{
							errText=task.getTo()+errText;
						}
					}else if(lastErrMsg!=null&&lastErrMsg.indexOf(errText)>=0){//最近输出的异常信息已包含本次报警
						errText=lastErrMsg;
						device.setErrorMsg(errText);
					}
				}else if(err==53||err==64){
					Instruction task=this.currInst;
					StockCell loc;
					if(isCanceled(task)||task.getJobNo()!=no){
						if(lastErrMsg!=null&&lastErrMsg.indexOf(errText)>=0){//最近输出的异常信息已包含本次报警
							errText=lastErrMsg;
							device.setErrorMsg(errText);
						}
					}else{
						// With an empty fork the source cell is named, otherwise the destination.
						loc=device.isEmpty()?task.getFrom():task.getTo();
						errText=loc+errText;
						device.setErrorMsg(errText);
					}
				}else if(err==49){
					device.setErrorMsg(errText);
					errText=((device.getForkPos()==132)?"叉原位":"叉非原位")+errText;
					byte timp=device.getSignalByteValue(3);
					// Bits 0-4 append end labels in order, e.g. 0x05 gives ".右端.前端".
					if((timp&1)!=0) errText+=".右端";
					if((timp&2)!=0) errText+=".左端";
					if((timp&4)!=0) errText+=".前端";
					if((timp&8)!=0) errText+=".后端";
					if((timp&0x10)!=0) errText+=".上端";
					Instruction task=this.currInst;
					if(!isCanceled(task)&&task.getJobNo()==no) errText+="，对应指令 "+task;
					errText+="，所在列层 "+device.getColumn()+" "+device.getLayer();
				}
				// Texts ending in "停准", or equal to the last emitted text, are not emitted.
				if(dso!=null&&!errText.endsWith("停准")&&!errText.equals(lastErrMsg)){
					dso.emitError(device.getID(),errText);
					postError=true;
					lastErrMsg=errText;
				}
			}else if(lastErrMsg!=null){
				lastErrMsg=null;
				postError=true;
			}
		}
		// A newly posted alarm 54 reports the device as empty. A newly posted alarm 53 or 64
		// reports it as full, with true only for 53. Any other case runs key-signal handling, and
		// only when there is no alarm code or the alarm is ignorable.
		if(err==54&&postError){
			设备上报空出();
		}else if((err!=53&&err!=64)||!postError){
			if(err==0||可忽略的报警(errText)){
				无报警下的关键信号处理(isOnline,oldsts);
			}
		}else{
			设备上报满入(err==53);
		}
	}
}
