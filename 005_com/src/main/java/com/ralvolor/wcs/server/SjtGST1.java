/*
 * Drives one conveyor station that holds at most one current instruction (currInst), queues any
 * others in instQueue, and records why it did not act in 未自动生成任务原因 and 未自动执行原因. 接收任务 takes
 * instructions in, and 定期请求管理系统处理数据 asks the management system for a new inbound instruction when
 * a scanned pallet waits, passing it to the JkManager listener. checkState is the per-cycle
 * decision point: it checks the pallet sensor, the scanned palletNo, jobType and jobNo against the
 * current instruction, then hands the instruction to a stacker, binds it to its destination, or
 * runs it. It also relies on 最近发送电报时间, which 确定让PLC执行指令 sets, to avoid resending within a few
 * seconds.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;

import java.util.Collection;

/**
 * Subclass of Sjt that replaces instruction intake, execution, request generation and state
 * checking, and shares its fields and device with the parent class.
 */
public class SjtGST1 extends Sjt {

	public SjtGST1(String id) {
		super(id);
	}

	/**
	 * Instructions that ignoreInvalid filters are dropped. An instruction with a carrier location
	 * may arrive while one is current and is then queued. One without a carrier location is
	 * rejected while another is current.
	 */
	public void 接收任务(Instruction instr) {
		if(ignoreInvalid(instr)) return;
		if( instr.getCarrierLoc()==null && getCurrentInst()!=null ) {
			throw new IllegalStateException(this+"只能接收一个任务");
		}
		recordLocation(instr);
		if( getCurrentInst()==null) {
			currInst = instr;
			// While the station reports no goods, the confirmation signal is written repeatedly;
			// failed writes are logged but still counted, so at most 10 writes happen (i runs
			// 1..10 and breaks at 10).
			int i=0;
			while( isEmpty() ) {	//无货时反复发送入库确认信号，最多10次
				i++;
				ItemGroup ig = getParent().getItemGroup();
				try {
					ig.syncWrite(this, "入库确认", 1/*ON*/);
					if(debug>1) debug("接收到指令 "+instr+" 后自动发送了确认信号");
				} catch(Exception e) {
					error(e, "接收到指令 "+instr+" 后自动发确认信号");
				}
				if(i==10) break;
			}
			if(debug>1) debug("接收到指令 "+instr);
		} else {
			// The queue is created on first need, so instQueue stays null until a second
			// instruction arrives.
			if( instQueue==null ) instQueue = new Queue<Instruction>();
			instQueue.put(instr);
			if(debug>1) {
				debug("接收到指令"+instr+"，当前指令 "+currInst+"，队列中指令数："+instQueue.size());
			}
		}
	}

	/**
	 * With a scanner installed, material detected and a known palletNo, an instruction whose
	 * carrier differs is not sent; an instruction with a null carrier still passes.
	 */
	protected void 确定让PLC执行指令(Instruction 待执行的指令 ) {
		if( 安装有托盘扫码器 && Boolean.TRUE.equals(物料) && palletNo!=null ) {
			String tph = 待执行的指令.getCarrier();
			if(tph!=null && !tph.equals(palletNo)) {
				//当前指令上托盘号与所记录的托盘号不一致，不执行
				未自动执行原因 = "托盘号不匹配";
				return;
			}
		}
		最近下发给PLC的电报 = getParent().execImmediataly(this, 待执行的指令);
		// checkState reads this timestamp to hold back new attempts for 5 s and to treat a
		// matching jobNo as "accepted" for up to 60 s.
		最近发送电报时间 = System.currentTimeMillis();
		if(debug>1) {
			debug("尝试执行任务方法下发了执行指令 "+ 待执行的指令 +" 的请求。" +
				"任务号 "+ 待执行的指令.getJobNo());
		}
	}


	/**
	 * Works as a chain of guards: each failing condition stores its reason in 未自动生成任务原因 and
	 * returns, so the stored reason names the first check that stopped generation.
	 */
	public void 定期请求管理系统处理数据() {
		if( 有无货信号最近切换时间>0 ) {
			// The sensor change is reported only after it has been stable for more than 30 s. The
			// timestamp is cleared only on success, so a failed report is retried on the next
			// call.
			if( System.currentTimeMillis()-有无货信号最近切换时间>30000) {
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(100,
					43, new Object[]{isEmpty(),getID() });
				if( ofs.isSuccess() ) {
					有无货信号最近切换时间=0;
				}
			}
		}
		String 托盘号 = palletNo;
		Instruction curr = getCurrentInst();
		if( curr!=null ) {
			if( 托盘号!=null && 托盘号.equals(curr.getCarrier())) {
				未自动生成任务原因="已生成同托盘号的当前指令";
			} else {
				未自动生成任务原因="已有其他托盘号的当前指令";
			}
			return;	//当前存在进行中的指令，不自动生成新指令
		}
		if(jobType!=50) {
			未自动生成任务原因 = "未待机";
			return;
		}
		Elevator d = device;
		if( d.getErrorMsg()!=null ) {
			未自动生成任务原因 = "有报警";
			return;
		}
		if(!d.isAvailable() && screenID!=null ) {
			super.显示对接堆垛机作业任务信息();
		}
		// Empty-pallet replenishment is only tried when no live instruction is bound here; if it
		// starts, the reason is cleared and nothing else is generated this round.
		if( isCanceled(boundFor) && 空盘自动补给 ) {
			if( 尝试自动补空盘() ) {
				未自动生成任务原因 = null;
				return;
			}
		}
		if( !d.isAvailable() ) {
			未自动生成任务原因 = "未检测到托盘";
			return;
		}
		if( !入库口设备 ) {
			未自动生成任务原因 = "非入库口设备";
			return;
		}
		if( !Boolean.TRUE.equals(d.getLocation())) {
			未自动生成任务原因 = "未在高位停准状态";
			return;
		}
		if( Boolean.FALSE.equals(请求入库)) {
			未自动生成任务原因 = "未接收到入库确认信号";
			return;
		}
		String screenID = this.screenID;
		if( 入库货物有不同高度  && height<=48 ) {
			未自动生成任务原因 = "待机有托盘时，没有传递货物高度类型";
			if( screenID!=null ) {
				Screen.writeMessage(screenID, 未自动生成任务原因);
			}
			return;
		}

		// Without a pallet number there are three cases: the scanner expected one (warn), no
		// material (request one or two empty pallets depending on 色标), or material with no scanner
		// here (wait for a scanning stacker, or report no barcode).
		if( 托盘号==null ) {	//待机模式，但未扫描到托盘号
			if(安装有托盘扫码器 && Boolean.TRUE.equals(物料) ) {
				String msg = " 未扫描到托盘号";
				if(!isRunning()) {
					if( msg!=null && screenID!=null )
						Screen.writeMessage(screenID, msg);
					if(安装有托盘扫码器) d.setWarningMsg(msg);
				}
				未自动生成任务原因 = msg;	//如果未扫描到托盘号，就不分配任务
			} else if( !Boolean.TRUE.equals(物料) ) {//=null or false
				getParent().单次自动入空盘个数 = 色标.booleanValue()?2:1;
				if( getParent().单次自动入空盘个数>0 ) {
					String msg = getParent().请求入空盘(this, getParent().单次自动入空盘个数);
					d.setWarningMsg(msg);
					if(msg!=null && screenID!=null ) {
						Screen.writeMessage(screenID, msg);
					}
				}
			} else {
				//还可能是下盘堆垛机取托盘，扫条码来
				if( getNext() instanceof Ddj && getNext().安装有托盘扫码器) {
					未自动生成任务原因 = "等待堆垛机取货扫码";
				} else {
					未自动生成任务原因 = "无托盘条码";
				}
			}
			return;	//如果未扫描到托盘号，就不分配任务
		} else {
			// These checks stop duplicates: the same pallet already bound for the next stacker, or
			// already passed on by the last instruction.
			if( !isCanceled(boundFor) && 托盘号.equals(boundFor.getCarrier()) ) {
				DeviceFacade next = getNext();
				if( next instanceof Ddj && next.getID().equals(boundFor.getCarrierLoc()) ) {
					未自动生成任务原因="已绑定同托盘号的指令";
					return;
				}
			}
			if( isCanceled(lastPassedInstruction) == false 
				&& 托盘号.equals(lastPassedInstruction.getCarrier())) { //同托盘号
				未自动生成任务原因="已传递同托盘号的指令";
				return;
			}
			String 要排除的巷道号列表="";
			Object param[] = new Object[]{this.getID(),托盘号,height,netWeight, 要排除的巷道号列表};
			// The request carries this station's id, pallet number, height, net weight and an
			// empty lane-exclusion list.
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, param );
			if( ofs.isSuccess() ) {
				try {
					Instruction inst = (Instruction)ofs.getReturnedValue();
					if(inst==null) {
						未自动生成任务原因 = " 未找到组盘任务";
						return;
					}
					if( inst.getTo()==null ) {
						// The screen message is shown once per pallet; lastPalletNo remembers the
						// pallet already reported.
						if(托盘号!=lastPalletNo) {
							String msg = String.format("%s入库出错,%s", 托盘号, " 未分配可入空库位" );
							if(screenID!=null) Screen.writeMessage(screenID, msg);
							lastPalletNo=托盘号;
							if(debug>1) debug(msg);
						}
						未自动生成任务原因 = " 未分配可入空库位";
						d.setWarningMsg(" 未分配可入空库位");
						return;
					}
					未自动生成任务原因 = null;	//now we have instruction, so no error to report
					// Marking this station as producer matters later: checkState does not cancel a
					// mismatching instruction that this station produced itself.
					inst.setProducer(getID());
					JkManager jm = (JkManager)instLsnr;
					jm.putInstruction(inst);
					if(screenID!=null) {
						Screen.writeMessage(screenID, getInstructionInfo(inst));
					}
					if(debug>1) debug("生成当前托盘号的指令 "+inst);
				} catch(Exception ex) {
					未自动生成任务原因 = ex.toString();
					if( screenID!=null ) {
						Screen.writeMessage(screenID, 托盘号+",入库扫码处理出错," +ex.getMessage());
					}
					error(ex, "处理托盘条码("+托盘号+")对应的指令");
				}
			} else {
				// On failure the returned value is the error text. It is shown again only when the
				// pallet or the message changes, so repeated polling does not flood the screen or
				// the error log.
				String errMsg = (String)ofs.getReturnedValue();
				未自动生成任务原因 = errMsg;
				if( 托盘号!=lastPalletNo || !errMsg.equals(lastErrMsg)) {
					lastErrMsg = errMsg;
					lastPalletNo = 托盘号;
					if(screenID!=null) {
						Screen.writeMessage(screenID, "自动入库出错,"+errMsg);
					} else {
						dso.emitError( getID(), "处理扫入的条码(" +托盘号 +")时出错："+errMsg +
							"。检测的是"+(height==50?"高货物":"矮货物")+"，其重量为 "+netWeight);
					}
					if(debug>1) debug("处理扫入的条码(" +托盘号 +")时出错："+errMsg );
				}
			}
		}
	}


	/**
	 * Runs one evaluation cycle. With a pallet present it passes guards (online, standby job
	 * types, not running, no alarm, pallet identity, 5 s since the last telegram), then hands off,
	 * binds or executes the current instruction. Without a pallet it clears stale warnings and may
	 * move or finish the instruction.
	 */
	public void checkState(){
		Elevator d = device;
		String wm = d.getWarningMsg();
		boolean 上面有货 = d.isAvailable();
		// The "task but no pallet" warning is stale once goods are seen or the current instruction
		// is cancelled.
		if(wm=="有任务但未检测到托盘" && (上面有货 || isCanceled(getCurrentInst()))) {
			wm = null;
			d.setWarningMsg(null);
		}
		String 条码阅读器扫描到的托盘号 = palletNo;
		Instruction 输送设备指令 = getCurrentInst();
		if( 上面有货 ) {
			if( d.isOnline() == false ) { //通讯断开
				未自动执行原因 = "未联机";
				return;
			}
			// Only jobType 50 or 52 let the cycle continue. Otherwise two warnings left over from
			// request generation are cleared.
			if(jobType!=50 && jobType!=52 ) {
				未自动执行原因 = "未待机";
				if(wm!=null ) {
					if( " 未找到组盘任务"==wm ) {
						d.setWarningMsg(null);
					} else if( " 未分配可入空库位"==wm ) {
						d.setWarningMsg(null);
					}
				}
				return;
			}
			if( isRunning() ) {
				未自动执行原因 = "运行中";
				return;
			}
			if( d.getErrorMsg()!=null ) {
				未自动执行原因 = "有报警";
				return;
			}
			if( 条码阅读器扫描到的托盘号==null && 输送设备指令==null ) {
				if(安装有托盘扫码器 && Boolean.TRUE.equals(物料) ) {
					未自动执行原因 =" 未扫描到托盘号";
					if(wm==null && Boolean.TRUE.equals(d.getLocation()) ) {
						d.setWarningMsg(未自动执行原因);
						if( screenID!=null && 未扫码自动退出==false ) {
							Screen.writeMessage(screenID, 未自动执行原因);
						}
					}
					if( 未扫码自动退出 ) {
						String msg = "未扫码自动退出";
						if(debug>1) {
							debug(msg);
						}
						if(screenID!=null) {
							Screen.writeMessage(screenID, msg);
						}
						发送命令电报(address, (byte)51, 0);
					}
					return;
				}
			} else {
				if(wm==" 未扫描到托盘号" ) d.setWarningMsg(null);
			}
			// A negative interval, such as after a clock change, does not block; only 0 to 4999 ms
			// does.
			long 间隔时间 =  System.currentTimeMillis()-最近发送电报时间;
			if( 间隔时间<5000 && 间隔时间>=0 ) {
				未自动执行原因 = "离最近发送电报时间间隔不足5秒";
				return;
			}
			if( 输送设备指令!=null && " 未找到组盘任务"==wm ) d.setWarningMsg(null); 
			if( Boolean.TRUE.equals(请求入库) && 输送设备指令==null ) {
				// && binds tighter than ||: material TRUE proceeds, and 物料 null proceeds only when
				// 默认入空盘 is false. 物料 FALSE falls to "没有需要执行的任务".
				if( Boolean.TRUE.equals(物料) || 物料==null && !默认入空盘 ) { //默认非入空盘 ，则默认入物料
					DeviceFacade next = getNext();
					if( next instanceof Ddj ) { //下盘堆垛机取托盘扫码
						尝试让堆垛机取托盘扫码();
					} else if(入库口设备) {
						未自动执行原因 = "检测到物料";
						发送命令电报(address, (byte)51, 0);
						if( screenID!=null ) Screen.writeMessage(screenID, 未自动执行原因);
						if( debug>1 ) debug(未自动执行原因);
					}
				} else {
					未自动执行原因 = "没有需要执行的任务";
				}
				return;
			}
			int 任务号 = this.jobNo;
			/** 根据任务号找指令 **/
			if( 输送设备指令==null || 输送设备指令.getJobNo()!=任务号) {
				if( !安装有托盘扫码器 && !托盘注册点 ) {
					Instruction 队列中任务 = analyzer.findBy( null, 任务号);
					if( 队列中任务!=null  && 队列中任务!=lastPassedInstruction
						&& analyzer.getSsjTo(队列中任务) == this  ) //如果任务指令的目的地不是本设备，就不执行了
					{
						DeviceFacade 正执行设备 = analyzer.findDeviceByID(队列中任务.getCarrierLoc());
						if( 正执行设备 == this ) {
							输送设备指令 = fetchInstruction(任务号);
						} else if( 正执行设备 instanceof TransDevice && ((TransDevice)正执行设备).getParent()==this.getParent() ) {
							if(debug>0) {
								debug("待机有货时，当前指令丢失，将任务列表中匹配任务号 "+任务号 +" 的指令 "+队列中任务+" 作为当前指令" );
							}
							recordLocation(队列中任务);
							synchronized(this) {
								输送设备指令 = getCurrentInst();
								if(输送设备指令!=null) {
									instQueue.insertBeforeFirst(输送设备指令);
								}
								currInst = 输送设备指令 = 队列中任务;
							}
						}
					}
				}
			}
			if( 条码阅读器扫描到的托盘号!=null && 输送设备指令!=null ) {
				String 指令传递的托盘号 = 输送设备指令.getCarrier();
				// If the instruction has no carrier, it takes the scanned number. On a mismatch, a
				// scanner-equipped station cancels an instruction produced elsewhere (status
				// reset, then error to the listener); otherwise it warns once.
				if( 指令传递的托盘号!=null && 指令传递的托盘号.length()>0 ) {
					if (条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) { //托盘号一致
						if( d.getWarningMsg()=="托盘号不匹配" ) {
							d.setWarningMsg(null);
						}
					} else {
						if( 安装有托盘扫码器 && !getID().equals(输送设备指令.getProducer())) {
							if( debug>1) debug("作废不匹配托盘条码"+条码阅读器扫描到的托盘号
								+" 的当前指令 "+ 输送设备指令);
							输送设备指令.setStatus(null); //必须复位
							instLsnr.error(输送设备指令);
						} else {
							String msg = "托盘号不匹配";
							未自动执行原因 = msg;
							if( d.getWarningMsg()!=msg ) { //同样原因只提示一次
								if(screenID!=null ) {
									Screen.writeMessage(screenID, msg);
								}
								d.setWarningMsg(msg);
								if(debug>2) debug("记录的托盘号 "+条码阅读器扫描到的托盘号+" 不同于当前指令记录的托盘号 "+指令传递的托盘号);
							}
						}
						return;
					}
				} else {
					if( ! 条码阅读器扫描到的托盘号.equals(指令传递的托盘号) ) {
						输送设备指令.setCarrier(条码阅读器扫描到的托盘号);
					}
				}
			} else {
				if(d.getWarningMsg()=="托盘号不匹配"  ) {
					d.setWarningMsg(null);
				}
			}
			// After a telegram has been sent, a single non-stacker successor, and the device after
			// it if it is a TransDevice, must both be at jobType 50 before continuing.
			if( 最近下发给PLC的电报!=null ) {
				//是否满足执行指令的条件
				DeviceFacade next = getNext();
				if( next!=null && !(next instanceof Ddj) ) {
					if( nextDevices.length==1 ) { //Device has only one successor
						if( next.jobType!=50 ) {
							未自动执行原因 = next+"未待机";
							return;
						}
						if( next instanceof TransDevice ) {
							next = ((TransDevice)next).getNext();
							if( next!=null && next.jobType!=50 ) {
								未自动执行原因 = next+"未待机";
								return;
							}
						}
					}
				}
			}
			//检测到的物料类型须与指令是否空盘一致
			if( 输送设备指令!=null && 物料!=null ) {
				if( 物料 ) {
					if( 输送设备指令.emptySalvers>0 ) {
						未自动执行原因 = "开关检测不是空盘，但当前指令是空盘指令";
						return;
					}
				} else {
					if( 输送设备指令.emptySalvers == 0 ) {
						未自动执行原因 = "开关检测是空盘，但当前指令不是空盘指令";
						return;
					}
				}
			}
			未自动执行原因 = null;
			// For inward instructions, or transfers ending here, the destination's boundFor is
			// claimed. A shared in/out Ssj that still holds a live non-inward instruction blocks
			// this.
			if( 输送设备指令!=null && ( analyzer.isInward(输送设备指令) ||
				analyzer.isTransfer(输送设备指令) && analyzer.getSsjTo(输送设备指令)==this))
			{
				DeviceFacade next = getNext();
				if( 入库口设备 || 出库转入库 || next instanceof Ddj) {
					TransDevice to = analyzer.getSsjTo(输送设备指令);
					if(to!=this) {
						if( to instanceof Ssj &&
							!isCanceled(to.boundFor) && !analyzer.isInward(to.boundFor) ) 
						{
							Ssj ssjTo = (Ssj)to;
							boolean 出入库共用 = ssjTo.出入库共用;
							if( 出入库共用 ) {
								String msg = to +"设备有出库任务要执行";
								if(debug>3)debug(msg);
								未自动执行原因 = msg;
								return;
							}
						}
						to.boundFor = 输送设备指令;
					}
					// The stacker receives the instruction only at the high position, and only
					// when jobNo matches or this is an inlet, and 请求入库 is not FALSE. Below that
					// height a command telegram with the instruction number is sent and the cycle
					// waits.
					if( next instanceof Ddj && 检查是否该让堆垛机执行的任务(输送设备指令, next)) {
						if(Boolean.TRUE.equals(d.getLocation())) {	//高位
							//对接堆垛机
							Ddj 对接堆垛机 = (Ddj)next;
							if( ( this.jobNo == 输送设备指令.getJobNo() || 入库口设备 )
								&& !Boolean.FALSE.equals(请求入库) ) 
							{
								尝试递交指令给堆垛机(对接堆垛机, 输送设备指令);
							} else {
								未自动执行原因 = this + "当前状态不满足传递任务条件";
								if( debug>3  ){
									StringBuffer sb = new StringBuffer("#checkState()：本设备");
									sb.append(".任务号 ").append( this.jobNo ).append("=?");
									sb.append(输送设备指令).append(".任务号 ").append( 输送设备指令.getJobNo() );
									if( 请求入库!=null )
										sb.append("\n\t.请求入库?").append(请求入库);
									debug(sb.toString());
								}
							}
						} else { //未在高位停准
							未自动执行原因 = "等待抬升到高位";
							super.发送命令电报(address, (byte)50, 输送设备指令.getNo());
							if( screenID!=null ) {
								Screen.writeMessage(screenID, 未自动执行原因);
							}
						}
						return;
					}
				} else {
					未自动执行原因 = "中间设备";
					return;
				}
			}
			if( 输送设备指令!=null ) { //还有没执行的指令
				// Only the source station executes. A matching jobNo within 60 s of the last
				// telegram counts as received, so it is not sent again.
				if( analyzer.getSsjFrom(输送设备指令)==this ) { 
					if( this.jobNo == 输送设备指令.getJobNo() && 间隔时间<=60000 ) { //指令号一致表示设备接收指令，这里暂定最多1分钟时间
						未自动执行原因 = "设备已接收指令";
						return;
					}
					if(debug>2) debug("状态检测线程尝试执行当前指令"+输送设备指令 );
					尝试执行任务(输送设备指令, false );
				} else {
					未自动执行原因 = "中间设备";
					return;
				}
			} else {
				未自动执行原因 = "没有需要执行的任务";
			}
		} else {
			// Pause and communication warnings survive an empty station; other warnings are
			// cleared.
			if( wm!=null && wm!="入库暂停" && wm!="出库暂停" && "通讯断开"!=wm ) {
				d.setWarningMsg(null);
			}
			//高位无货超过3秒，清除记录的托盘号
			if( 条码阅读器扫描到的托盘号!=null && Boolean.TRUE==d.getLocation()
				&& 扫码开始时间>0 && jobType==50
				&& System.currentTimeMillis()-扫码开始时间>3000 ) {
				if(debug>1) debug("待机高位无货时，清除托盘号 "+条码阅读器扫描到的托盘号);
				palletNo = null;
				materialType = null;
			}
			未自动执行原因 = "未检测到托盘";
			if( 输送设备指令!=null ) {
				if( wm!="有任务但未检测到托盘" && getParent().有任务无托盘需提示 ) {
					d.setWarningMsg("有任务但未检测到托盘");
					if( screenID!=null && wm!="有任务但未检测到托盘" ) {
						Screen.writeMessage(screenID, "有任务但未检测到托盘");
					}
				}
				if( jobType==50 ) {
					//在相邻设备上找有货且任务号相同的设备，把当前指令交给它
					Collection<TransDevice> allNeighbours = getParent().getSubDevices().values();
					int jobNo = 输送设备指令.getJobNo();
					for( TransDevice x : allNeighbours ) {
						if( x!=this && x.jobNo==jobNo && !x.isEmpty() ) {
							x.接收任务(输送设备指令);
							return;
						}
					}
					if( analyzer.isOutward(输送设备指令) && 输送设备指令.step>3 ) {
						dso.emitError(getID(), "无货时，相邻设备上也没有找到匹配任务号"+jobNo
							+"的托盘，直接完成当前出库指令"+输送设备指令);
						instLsnr.finish(输送设备指令);
					}
				}
			}
		}
	}


}
