/*
 * Runs one elevator on a conveying line. It turns PLC signal reports into state on an Elevator
 * model, decides when to send execution telegrams through the parent system, and passes
 * Instructions to neighbouring devices. Signals arrive in two ways: as byte frames through
 * 设备上报信号发生变化, or as named OPC values through adviseData. Both paths update jobType, jobNo,
 * presence and position, and both call the same transition handlers: 设备上报转入待机, 有货到无货信号处理 and
 * 设备上报新任务号. checkState reads this state, reconciles the current instruction and pallet number,
 * then sends. A pending telegram in 最近下发给PLC的电报 holds back later sends; reporting a new job number
 * or the switch to online clears it.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>Title: 升降梯设备逻辑</p>
 * @see Ssj
 */
public class Sjt extends TransDevice<Elevator>{
	//升降梯告警时,报警文本
	private static final String 出库暂停="出库暂停"
		, 入库暂停="入库暂停"
		, warn_托盘号不匹配="托盘号不匹配";
	/**
	 * Maps fault codes to alarm texts; slots 0 and 19 stay null. The byte-frame path subtracts 48
	 * from the raw value before the lookup, so raw 49 gives 水平运行超时. adviseData uses the raw value
	 * directly, so there 1 gives the same text.
	 */
	static final String[] ERROR;
	static{
		ERROR = new String[22];
		ERROR[1] = "水平运行超时";
		ERROR[2] = "升降运行超时";
		ERROR[3] = "水平运行变频器报警";
		ERROR[4] = "升降运行变频器报警";
		ERROR[5] = "左超限";
		ERROR[6] = "右超限";
		ERROR[7] = "超高";
		ERROR[8] = "超高2";
		ERROR[9] = "超高3";
		ERROR[10] = "未停准";
		ERROR[11] = "前超限";
		ERROR[12] = "后超限";
		ERROR[13] = "光电开关异常";
		ERROR[14] = "超重";
		ERROR[15] = "方向错误";
		ERROR[16] = "拔塞钉失败";
		ERROR[17] = "上升极限";
		ERROR[18] = "下降极限";
		ERROR[20] = "急停";
		ERROR[21] = "未知";
	}
	/**
	 * 本设备是否为入库口设备
	 */
	boolean 入库口设备=false;
	boolean 接到任务就完成 = false;
	/**
	 * 本设备的入库货物有不同高度
	 */
	boolean 入库货物有不同高度 = false;
	/**
	 * 入库时需要先进行称重
	 */
	boolean 需称重方可入库 = false;
	/**
	 * 所有托盘自动出库
	 */
	boolean 所有托盘自动出库 = false;
	/**
	 * Last raw presence bits from the "avail" frame. The status page reads bit 1 as front presence
	 * and bit 8 as rear presence. The OPC "有货" signal stores 8 here, so it always shows as rear
	 * presence.
	 */
	private volatile int newSignalStatus;
	/**
	 * 最后抵达本设备的托盘来自的设备
	 */
	private volatile DeviceFacade 托盘来自设备;
	/**
	 * Last error text that was reported; a failure is emitted again only when its text or the
	 * pallet changes.
	 */
	private volatile String lastErrMsg;
	/**
	 * 出库托盘在本设备转为入库
	 */
	boolean 出库转入库=false;
	/**
	 * Set by setWeight after truncating to an int. 再次执行任务 refuses to run when 需称重方可入库 is set and
	 * this is null or below 10.
	 */
	volatile Integer netWeight;
	volatile String weightRaw;
	/**
	 * 允许高位未停准传任务
	 */
	boolean 允许高位未停准传任务;
	/**
	 * 申请空托盘时，一次申请的托盘数
	 */
	short 自动出空盘个数=1;
	/**
	 * 仅入空盘
	 */
	boolean 仅入空盘=false;
	boolean 共用一台设备;
	/**
	 * 出库转入库时，不请求管理系统，直接将托盘送往关联设备
	 */
	boolean 不需要请求管理系统;

	/**
	 * Each entry is a target device ID. The number of times an ID appears caps how many live
	 * inbound instructions bound for that device may sit in 入库任务列表 before further outbound pallets
	 * to it are refused. 出库转入库处理 fills the list, and the list is persisted with the device state.
	 */
	String[] 入库任务分配规则=null;
	//按入库任务分配规则记录的入库任务列表
	LinkedList<Instruction> 入库任务列表=null;

	/**
	 * The Elevator model built here is the device object that all signal handlers update.
	 */
	public Sjt(String id){
		super(new Elevator(id));
	}

	/**
	 * Sets 未自动执行原因 to the reason it stopped, and each early return leaves that reason for the
	 * status page. Checks run in this order: online, warning upkeep, standby (jobType 50 or 52),
	 * not running, pallet present, no alarm. Only then, at the high stop, is the current
	 * instruction recovered, matched with the scanned pallet and sent.
	 */
	@Override
	public void checkState() {
		Elevator device = this.device;
		if(!device.isOnline()){
			未自动执行原因="未联机";
			return;
		}
		String warningMsg = device.getWarningMsg();
		// With no pallet present, a missing warning becomes 出库暂停 when 可入托盘数 is 0, and 出库暂停 is
		// lifted once capacity rises above 0. The two pause texts and 通讯断开 are otherwise kept, and
		// any other warning is cleared.
		if(!device.isAvailable()){
			if(warningMsg==null&&可入托盘数==0){
				device.setWarningMsg(出库暂停);
			}else if(warningMsg!=null){
				if(warningMsg==入库暂停||warningMsg==出库暂停||"通讯断开"==warningMsg){
					if(warningMsg==出库暂停&&可入托盘数>0)
						device.setWarningMsg(null);
				}else{
					device.setWarningMsg(null);
				}
			}
		}
		// 50 is standby and 52 inbound confirmation, as labelled on the status page; in any other
		// state the pallet-grouping warnings no longer apply and are dropped.
		if(jobType==50||jobType==52){

		}else{
			未自动执行原因="未待机";
			//未待机时，清除组盘相关的告警
			if(warningMsg!=null){
				if("未找到组盘任务"==warningMsg){
					device.setWarningMsg(null);
				}else if("等待分配空库位"==warningMsg){
					device.setWarningMsg(null);
				}
			}
			return;
		}
		if(isRunning()){
			未自动执行原因="运行中";
			return;
		}else if(!device.isAvailable()){
			// With 空盘自动补给 and no live current instruction, an empty elevator is reported as having
			// no instruction rather than as missing a pallet.
			if(空盘自动补给&&isCanceled(getCurrentInst()))
				未自动执行原因="无指令";
			else
				未自动执行原因="未检测到托盘";
			return;
		}else if(device.getErrorMsg()!=null){
			未自动执行原因="有报警";
			return;
		}
		String msg=this.palletNo;
		// Warns only at the high stop and only when no other warning is showing, so an existing
		// warning is never overwritten here.
		if(msg==null&&安装有托盘扫码器&&(warningMsg==null)){
			if(Boolean.TRUE.equals(device.getLocation())){
				device.setWarningMsg(" 未扫描到托盘号");
			}
		}
		Instruction myCurrInst=getCurrentInst();
		if(myCurrInst!=null&&"未找到组盘任务"==warningMsg){
			device.setWarningMsg(null);
		}
		// A device set to turn outbound pallets inbound never sends without an instruction.
		if(出库转入库 && myCurrInst==null){
			未自动执行原因="无指令";
			return;
		}else if(device.getLocation()==Boolean.TRUE && !允许高位未停准传任务){
			// Throttles resends: if the last telegram went out at t and this check runs at t+3000
			// ms, it returns. A negative span, from a clock moved back, is not throttled.
			long timeSpan = System.currentTimeMillis() - 最近发送电报时间;
			if(0<=timeSpan && timeSpan<5000){
				未自动执行原因="离最近发送电报时间间隔不足5秒";
				return;
			}
			//上升到位时，当前指令与任务号不一致，主动去找指令。
			int jobNo = this.jobNo;
			// Recovery when the reported job number has no matching current instruction. It is
			// skipped when a scanner, the registration point or 出库转入库 supplies the pallet identity
			// instead.
			if((myCurrInst==null||myCurrInst.getJobNo()!=jobNo)&&!安装有托盘扫码器&&!托盘注册点&&traceJob&&!出库转入库){
				Instruction instruction = analyzer.findBy((String)null, jobNo);
				// The candidate must not be the instruction this device just handed on, and it
				// must be destined for this elevator.
				if(instruction!=null&&instruction!=lastPassedInstruction&&analyzer.getSsjTo(instruction)==this){
					DeviceFacade devi = analyzer.findDeviceByID(instruction.getCarrierLoc());
					if(devi==this){
						myCurrInst = fetchInstruction(jobNo);
					}else if(devi instanceof TransDevice && ((TransDevice)devi).getParent()==getParent()){
						//指令所在设备属于同一接管系统时，直接取该指令作为当前指令
						if(debug>0)
							debug("待机有货时，当前指令丢失，将任务列表中匹配任务号 "+jobNo+" 的指令 "+instruction+" 作为当前指令");
						recordLocation(instruction);
						Instruction tmp = null;
						// Locks the same monitor as the synchronized 接收任务 and 再次执行任务, so currInst
						// and instQueue change together.
						synchronized(this){
							if(instQueue==null) instQueue = new Queue<Instruction>();
							if((tmp=this.getCurrentInst())!=null)
								instQueue.insertBeforeFirst(tmp);
							tmp = instruction;
							myCurrInst = tmp;
							currInst = tmp;
						}
					}
				}
			}
			//比对读到的托盘号和当前指令记录的托盘号是否一致，不一致时提示，一致则清除告警
			if(msg!=null&&myCurrInst!=null){
				String carrier=myCurrInst.getCarrier();
				if(carrier!=null&&carrier.length()>0){
					if(!msg.equals(carrier)){
						// With a scanner installed and an instruction produced by another device,
						// the scanned pallet wins: the instruction is cancelled through
						// instLsnr.error.
						if(安装有托盘扫码器&&!getID().equals(myCurrInst.getProducer())){
							if(debug>1)
								debug("作废不匹配托盘条码"+msg+" 的当前指令 "+myCurrInst);
							myCurrInst.setStatus(null);
							instLsnr.error(myCurrInst);
						}else{
							String warn=warn_托盘号不匹配;
							未自动执行原因=warn;
							// The mismatch warning, screen message and log are emitted only on the
							// first check that sees it; later checks find the same warning already
							// set.
							if(device.getWarningMsg() != warn){
								if(screenID!=null)
									Screen.writeMessage(screenID, warn);
								device.setWarningMsg(warn);
								//仅记录一次日志
								if(debug>0)
									debug("记录的托盘号 "+msg+" 不同于当前指令记录的托盘号 "+carrier);
							}
						}
						return;
					}else if(device.getWarningMsg() == warn_托盘号不匹配)
						device.setWarningMsg(null);
				}else if(!msg.equals(carrier)){
					myCurrInst.setCarrier(msg);
				}
			}
			// Once a telegram has been sent, nothing new goes out until the next device and, for a
			// TransDevice, the one after it are back in standby.
			if(最近下发给PLC的电报!=null){
				//下发执行电报后，一直检测下级设备状态，直到下级设备转入待机
				DeviceFacade next = getNext();
				if(next!=null){
					if(next.jobType!=50){
						未自动执行原因=next+"未待机";
						return;
					}else if(next instanceof TransDevice){
						next = ((TransDevice)next).getNext();
						if(next!=null&&next.jobType!=50){
							未自动执行原因=next+"未待机";
							return;
						}
					}
				}
			}
			未自动执行原因=null;
			// Only inbound instructions, or transfers ending at this elevator, go through the
			// binding and hand-over logic below.
			if(myCurrInst!=null&&(analyzer.isInward(myCurrInst) || analyzer.isTransfer(myCurrInst) && analyzer.getSsjTo(myCurrInst)==this)){
				DeviceFacade next = getNext();
				// Only an inlet device, an outbound-to-inbound device, or one feeding a Ddj may
				// act on such an instruction.
				if(!入库口设备&&!出库转入库&&!(next instanceof Ddj)){
					未自动执行原因="中间设备";
					return;
				}
				TransDevice ssjTo = analyzer.getSsjTo(myCurrInst);
				if(next instanceof Ddj){//本设备需要向后面的堆垛机传送任务
					Ddj ddj = (Ddj)next;
					// Hands over to the Ddj only when all of these hold: the reported job number
					// matches the instruction (or this is an inlet device); 请求入库 is null or TRUE;
					// the destination is set and differs from preAddr; the instruction's Ddj is
					// the next device; and this elevator is the instruction's target.
					if((this.jobNo==myCurrInst.getJobNo() || 入库口设备)
							&&(Boolean.FALSE.equals(请求入库) == false
								&&(myCurrInst.getTo()!=null 
								&& !myCurrInst.getTo().equals(preAddr)
								&& analyzer.getDdjTo(myCurrInst)==ddj
								&& ssjTo==this))){
						尝试递交指令给堆垛机(ddj,myCurrInst);
					}else{
						未自动执行原因=this + "当前状态不满足传递任务条件";
						// Dumps each compared value so a refused hand-over can be traced.
						if(debug>3){
							StringBuffer sb = new StringBuffer();
							sb.append("#checkState()：本设备");
							sb.append(".任务号 ").append(this.jobNo).append("=?");
							sb.append(myCurrInst).append(".任务号 ").append(myCurrInst.getJobNo());
							if(请求入库!=null)
								sb.append("\n\t.请求入库?").append(请求入库);
							sb.append("\n\t.preAddr?").append(preAddr);
							sb.append("\n\t当前指令.getTo()").append(myCurrInst.getTo()).append("!=null?");
							sb.append("\n\tanalyzer.getDdjTo(").append(myCurrInst).append(")");
							sb.append(analyzer.getDdjTo(myCurrInst)).append("=?").append(ddj);
							sb.append("\n\tanalyzer.getSsjTo(").append(myCurrInst).append(")");
							sb.append(ssjTo).append("=?本机");
							debug(sb.toString());
						}
						
					}
					return;
				}else if(ssjTo != this){//托盘最终送往其它设备时，绑定目标设备
					if(ssjTo instanceof Ssj
							&&!isCanceled(ssjTo.boundFor)
							&&!analyzer.isInward(ssjTo.boundFor)
							&& (myCurrInst.getCarrier()==null||!myCurrInst.getCarrier().equals(ssjTo.boundFor.getCarrier()))){
						Ssj ssj = (Ssj)ssjTo;
					}
					// Binds the target device to this instruction. 待入托盘数 is raised only when the
					// binding changes, so repeated checks count a pallet once; 有货到无货信号处理 lowers it
					// again.
					if(ssjTo.boundFor != myCurrInst
							||!myCurrInst.getType().equals(ssjTo.boundFor.getType())){
						if(debug>1){
							debug("尝试执行指令 "+myCurrInst
									+" 目标设备 "
									+ssjTo                        
									+" 时，当前绑定指令为 "
									+ssjTo.boundFor
									+"，待入库托盘数="+ssjTo.待入托盘数
									);                                      
						}                                          

						ssjTo.boundFor = myCurrInst;
						ssjTo.待入托盘数++;
					}
				}
			}

			if(myCurrInst!= null){
				// Only the source device of an instruction sends its execution telegram; devices
				// further along the path only report 中间设备.
				if(analyzer.getSsjFrom(myCurrInst) == this){
					最近下发给PLC的电报 = getParent().execImmediataly(this,myCurrInst);
					最近发送电报时间 = System.currentTimeMillis();
					if(debug>2)
						debug("下发了执行指令 "+myCurrInst+" 的请求");
				}else{
					未自动执行原因="中间设备";
				}
			}else if(所有托盘自动出库){
				最近下发给PLC的电报 = getParent().execImmediataly(this,null);
				最近发送电报时间 = System.currentTimeMillis();
			}else if(msg!= null && 扫码后自动入库确认){
				//扫码后，下发执行电报
				reset(50);
			}else{
				未自动执行原因="没有需要执行的任务";
				//存在绑定指令，并且托盘在设备上，则提高指令优先级
				if(!isCanceled(boundFor))
					if(this.jobNo == boundFor.getJobNo()&&!analyzer.isOutward(boundFor))
						拥堵后提高指令优先级(boundFor);
			}
		}else{
			未自动执行原因="未高位停准";
		}
	}
	@Override
	public void 定期请求管理系统处理数据() {
	}
	/**
	 * 请求管理系统查找组盘数据，生成入库指令
	 * @param evt 升降梯
	 * @param ddj 显示报警信息的设备
	 * @param palletNo 本次扫描到的托盘号
	 * @param deviceId 扫描到托盘号的设备ID
	 */
	private void 查找组盘入库任务(Elevator evt, DeviceFacade ddj, String palletNo, String deviceId){
		// Sends the station ID, the pallet number, the detected height and the weight, plus an
		// empty final argument. On success the returned Instruction goes to 接收处理来自管理的组盘信息.
		ObjectFromServlet returnMsg = RemoteAccesser.commitRequest(100
				, 16
				, new Object[]{deviceId, palletNo, height, netWeight, ""});
		//当前站点、托盘号、货物类型、重量
		//执行成功
		if(returnMsg.isSuccess()){
			接收处理来自管理的组盘信息(this, palletNo, (Instruction)returnMsg.getReturnedValue());
		}else{//执行失败
			String error = (String)returnMsg.getReturnedValue();
			未自动生成任务原因=error;
			// Repeats for the same pallet and error are suppressed. The pallet is compared by
			// reference, so only the same scanned string counts as a repeat.
			if(palletNo!=lastPalletNo || !error.equals(lastErrMsg)){
				lastErrMsg = error;
				lastPalletNo = palletNo;
				// A device with a display screen gets the message there; otherwise it goes out
				// through dso.emitError.
				if(ddj.screenID!=null){
					Screen.writeMessage(ddj.screenID, "自动入库出错,"+error);
				}else{
					dso.emitError(deviceId
							, "处理扫入的条码("+palletNo
							+")时出错："+error
							+ "。检测的是"
							+ (height==50?"高货物":"矮货物")
							+ "，其重量为 "
							+ netWeight);
				}
				if(debug>1)
					debug("处理扫入的条码("+palletNo+")时出错："+error);
			}
		}
	}
	/**
	 * Accepts the management system's answer for a scanned pallet. A non-null Instruction is
	 * queued as this device's inbound job. A null Instruction leads to an empty-pallet request or
	 * a not-found warning. Any exception becomes 未自动生成任务原因.
	 */
	protected void 接收处理来自管理的组盘信息(DeviceFacade ddj, String palletNo, Instruction instruction){
		Elevator device = this.device;
		String error;
		try {
				if(instruction!=null){
					//如果生成一个入库指令时，队列中已经有一个同托盘号的指令，则需要处理之前的指令
					Instruction instExisted = analyzer.findInstructionByPalletNo(palletNo);
					
					// An older instruction for the same pallet is only replaced when it sits on
					// this device or on a sibling under the same parent; elsewhere the new one is
					// refused with a warning.
					if(instExisted!=null){
						DeviceFacade loc = analyzer.findDeviceByID(instExisted.getCarrierLoc());
						if(loc!=this&&!(loc instanceof TransDevice && ((TransDevice)loc).getParent()==getParent())){
							error = "在"+loc+"上发现有同托盘号的指令";
							device.setWarningMsg(error);
							未自动生成任务原因=error;
							return;
						}else if((((TransDevice)loc).getNext()!=this
								||loc.jobType==50)&&debug>1){
							debug("自动删除同托盘号 "+palletNo+" 在队列中的既有指令 "+instExisted
								+"，设备任务号="+loc.jobNo
								+"，指令任务号="+instExisted.getJobNo()
								+"，本设备任务号="+jobNo);
						}	
						//作废既有指令，以新指令为准
						instExisted.setStatus(null);
						instLsnr.error(instExisted);
					}
					// A destination of null means no free location has been assigned yet. The
					// warning is kept until the pallet leaves, because 有货到无货信号处理 clears it.
					if(instruction.getTo()==null){
						if(palletNo!=lastPalletNo){
							//报警信息显示到大屏上
							if(ddj.screenID!=null){
								Screen.writeMessage(ddj.screenID
									, palletNo+"入库出错,"+"等待分配空库位");
							}
							//在画面上显示警告信息
							dso.emitError(device.getID(), 
									"处理扫入的条码("+palletNo
									+")时出现错误："+"等待分配空库位"
									+ (height>47?"。检测的是"
										//48~50
										+ (height==50?"高货物":"矮货物")
										: "")
									+ (netWeight==null?"" : "，其重量为 "
									+ netWeight));
							lastPalletNo = palletNo;
						}
						未自动生成任务原因="等待分配空库位";
						//在画面上显示警告信息
						device.setWarningMsg("等待分配空库位");
						return;
					}
					if("未找到组盘任务"==device.getWarningMsg())
						device.setWarningMsg(null);
					else if("等待分配空库位"==device.getWarningMsg())
						device.setWarningMsg(null);
					// The instruction is marked as produced here and its location recorded before
					// it is queued, which 再次执行任务 and the pallet check in checkState rely on.
					instruction.setProducer(device.getID());
					recordLocation(instruction);
					((JkManager)instLsnr).putInstruction(instruction);
					if(ddj.screenID!=null)
						Screen.writeMessage(ddj.screenID, getInstructionInfo(instruction));
					if(debug>1)
						debug("生成托盘 "+palletNo+" 的入库指令"+instruction);
				}else{
					// A positive 单次自动入空盘个数 requests with -1. Otherwise, with 默认入空盘, height selects
					// the type: a height of 50 requests 2, and 48 or below requests 1.
					if(getParent().单次自动入空盘个数>0){
						String warnMsg = getParent().请求入空盘(this,-1);
						未自动生成任务原因=warnMsg;
						device.setWarningMsg(warnMsg);
					}else if(默认入空盘){
						//按货物高度请求入空盘
						String warnMsg = getParent().请求入空盘(this,height<=48?1:2);
						未自动生成任务原因=warnMsg;
						device.setWarningMsg(warnMsg);
					}else{
						//报警信息显示到大屏上
						if(ddj.screenID!=null){
							Screen.writeMessage(ddj.screenID, "未找到托盘号 "+palletNo+" 对应的入库作业指令");
						}else if(palletNo!=lastPalletNo){
							//在画面上显示警告信息
							dso.emitError(device.getID(), "未找到托盘号 "+palletNo+" 对应的入库作业指令");
							lastPalletNo = palletNo;
						}
						未自动生成任务原因="未找到组盘任务";
						device.setWarningMsg(未自动生成任务原因);
					}
				}
		} catch (Exception e1) {
			// Falls back to the exception's toString when it has no message, so the reason is
			// never null.
			未自动生成任务原因=e1.getMessage()!=null?e1.getMessage():e1.toString();
			//报警信息显示到大屏上
			if(ddj.screenID!=null){
				Screen.writeMessage(ddj.screenID, "入库扫码处理出错,"+未自动生成任务原因);
			}else if(palletNo!=lastPalletNo){
				dso.emitError(device.getID(), "处理托盘条码("+palletNo
						+")对应的指令时出现错误："+e1.getMessage());
				device.setWarningMsg(未自动生成任务原因);
				lastPalletNo = palletNo;
			}
		}
	}
	
	/**
	 * 请求管理系统判定托盘是否直接放行
	 * @param palletNo
	 * @return
	 */
	private boolean 是否直接放行(String palletNo){
		// Returns false with a warning when no pallet was scanned, false when the request fails,
		// and otherwise the Boolean the management system returns.
		boolean flag = false;
		if(palletNo == null){
			未自动执行原因 = " 未扫描到托盘号";
			device.setWarningMsg(未自动执行原因);
			return false;
		}
		ObjectFromServlet returnVal = RemoteAccesser.commitRequest(5, 811, palletNo);
		if(returnVal.isSuccess()){
			flag = (Boolean)returnVal.getReturnedValue();
		}else{
			return false;
		}
		return flag;
	}
	
	/**
	 * Returns false only when no pallet number was scanned; when the elevator is running or empty
	 * it returns true and only records the reason.
	 */
	private boolean 处理入库确认请求() {
		if(debug>2)
			debug("处理入库确认请求");
		Elevator elevator = this.device;
		//仅在托盘正常在位、PLC空闲的情况下
		if(!isRunning()&&elevator.isAvailable()){
			//检查是否扫描到条码
			String palletno = this.palletNo;
			if(palletno == null){
				elevator.setWarningMsg(" 未扫描到托盘号");
				未自动生成任务原因=" 未扫描到托盘号";
				return false;
			}
			return 确认入有货托盘(palletno);
		}else{
			未自动生成任务原因="正在运行或者前端未检测到托盘";
			return true;
		}
	}
	/**
	 * 托盘注册点请求管理系统注册托盘，并根据返回的目标站下发电报
	 * 
	 * @param palletNo 托盘号
	 * @param 是否手动注册
	 * @return 注册失败时的错误信息，成功时为null
	 */
	private String 托盘注册点处理(String palletNo, boolean 是否手动注册){
		// Returns the error text when registration fails. A non-null address is a numeric station:
		// parsing it can throw NumberFormatException, and the telegram is sent only in standby.
		ObjectFromServlet returnVal = RemoteAccesser.commitRequest(100, 36, new Object[]{getID(), palletNo});
		if(returnVal.isSuccess()){
			//返回null时，表示未能确定目标站
			String addr = (String)returnVal.getReturnedValue();
			if(addr!=null){
				if(jobType==50){//下发执行任务
					int addrstep = Integer.parseInt(addr);
					// The job-to-pallet link is stored when the telegram is sent, before the PLC
					// reports the job number back, so the pallet can be traced from the first
					// report.
					int jobNo = instLsnr.generateNextJobNo();
					最近下发给PLC的电报 = getParent().sendSingleByteCommand(this, addrstep, (byte)49, jobNo);
					最近发送电报时间=System.currentTimeMillis();
					if(debug>1)
						debug("发送到 "+addr+" 的执行任务电报，任务号："+jobNo+"，托盘号："+palletNo);
					analyzer.put任务号和托盘号(jobNo, palletNo);
					if(debug>1)
						debug("发送电报时就记录任务号 "+jobNo+" 对应的托盘 "+palletNo);

				}
			}else if(!入库口设备){//如果是入库口设备则不判定出库目标地址
				// A non-inlet device with no target station still gets a command, addressed to its
				// own station with job number -1.
				最近下发给PLC的电报 = getParent().sendSingleByteCommand(this, address, (byte)50, -1);
				最近发送电报时间=System.currentTimeMillis();
				if(debug>1)
					debug("WMS注册托盘 "+palletNo+" 未能确定目标站，直接退出");
			}
			// Inlet devices keep lastPalletNo unchanged, so a rescan of the same pallet is treated
			// as new.
			if(!入库口设备)
				lastPalletNo = palletNo;
		}else{//注册托盘失败
			String error = String.valueOf(returnVal.getReturnedValue());
			if(debug>0)
				debug("注册托盘 "+palletNo+" 失败："+error);
			return error;
		}
		return null;
	}

	/**
	 * Sends the pallet of the last finished instruction back inbound. Empty pallets go straight to
	 * an idle linked device. A loaded pallet goes to a linked device when 不需要请求管理系统 is set;
	 * otherwise the management system is asked for an inbound instruction.
	 */
	private void 出库转入库处理(){
		//优先处理空盘
		Instruction myInst = this.lastFinishedInstruction;
		if(myInst==null){
			未自动生成任务原因="最近完成指令为空";
			return;
		}	
		if(myInst.emptySalvers>=1){
			DeviceFacade evt = null;
			DeviceFacade[] devices = linkedDevices;
			if(devices!=null){
				// Takes the first linked device that is both empty and idle. Each busy device
				// overwrites the reason, so after a failed loop it names the last device checked.
				for(DeviceFacade equip:devices){
					if(equip.isEmpty() && equip.检测是否闲置(null)){
						evt = equip;
						break;
					}
					未自动生成任务原因=equip+"未闲置";
					if(debug>2)
						debug("出库转入库指令方法，无货？"+equip.isEmpty()+" && 闲置？"+equip.检测是否闲置(null));
				}
				if(evt==null)
					return;
				else{
					int jobNo = myInst.getJobNo();
					if(debug>1)
						debug("出库转入库指令方法，直接将空托盘送到 "+evt+"jobNo="+jobNo);
					// The job number of the finished instruction is reused for the hand-over
					// telegram.
					最近下发给PLC的电报 = getParent().execImmediataly(this, this, (TransDevice)evt, jobNo, 49);//执行任务
					最近发送电报时间=System.currentTimeMillis();
					未自动生成任务原因="等待PLC执行电报";
				}
			}else{
				未自动生成任务原因="出库转入库设备没有设定关联设备属性";
			}
			return;
		}else{
			if(debug>2)
				debug("最近完成非空盘指令="+myInst);
			String carrier = myInst.getCarrier();
			if(carrier == null){
				未自动生成任务原因="未确定托盘号，无法自动转入库";
				device.setWarningMsg("未确定托盘号，无法自动转入库");
				return;
			}
			//扫描到的托盘号与最近完成指令的托盘号不一致时，不下发自动入库指令。
			if(palletNo!= null||安装有托盘扫码器){
				if(!carrier.equals(palletNo)){
					未自动生成任务原因="托盘号不匹配，无法自动转入库";
					device.setWarningMsg("托盘号不匹配，无法自动转入库");
					return;
				}
			}
			if(analyzer.isInward(myInst)){//最近完成指令是入库指令时，不再转入库
				未自动生成任务原因="最近完成指令不是出库指令";
				return;
			}else{
				if(不需要请求管理系统){
					//将托盘送入附近的任意一个设备
					DeviceFacade[] devices = linkedDevices;
					if(devices!=null){
						for(DeviceFacade equip:devices){
							if(equip.isEmpty() && equip.检测是否闲置(null)){
								int jobNo = myInst.getJobNo();
								if(debug>1)
									debug("出库转入库指令方法，直接将满盘送到 "+equip+"jobNo="+jobNo);
								最近下发给PLC的电报 = getParent().execImmediataly(this, this, (TransDevice)equip, jobNo, 49);//执行任务
								最近发送电报时间=System.currentTimeMillis();
								未自动生成任务原因="等待PLC执行电报";
								return;
							}
							未自动生成任务原因=equip+"未闲置";
							if(debug>2)
								debug("出库转入库指令方法，无货？"+equip.isEmpty()+" && 闲置？"+equip.检测是否闲置(null));
						}
					}else{
						未自动生成任务原因="出库转入库设备没有设定关联设备属性";
					}
					return;
				}

				Object sstoreAddr = null;
				String id = getID();
				ObjectFromServlet returnMsg = RemoteAccesser.commitRequest(100, 35, new Object[]{id, myInst});
				String error;
				if(returnMsg.isSuccess()){
					Instruction instruction = (Instruction)returnMsg.getReturnedValue();
					if(instruction!=null){
						// No destination yet means the location is still unassigned; the pallet
						// waits and the request is repeated on a later call.
						if(instruction.getTo()==null){
							device.setWarningMsg("等待分配空库位");
							未自动生成任务原因="等待分配空库位";
							return;
						}else{
							// The new inbound instruction inherits pallet type and priority from
							// the outbound one it replaces.
							instruction.palletType = myInst.palletType;
							instruction.priority = myInst.priority;
						}
						recordLocation(instruction);
						instruction.setProducer(id);
						JkManager instLsnr = (JkManager)this.instLsnr;
						try {
							device.setWarningMsg(未自动生成任务原因=null);
							instLsnr.putInstruction(instruction);
							// Only instructions with a final device are tracked in 入库任务列表, and
							// only when allocation rules exist.
							String targetDevice = myInst.getGotoDevice();
							if(targetDevice != null){
								instruction.setGotoDevice(targetDevice);
								if(入库任务分配规则!=null){
									if(入库任务列表==null){
										入库任务列表=new LinkedList<>();
									}
									入库任务列表.addLast(instruction);
								}
							}
							return;
						} catch (Exception e) {
							未自动生成任务原因=e.getMessage()!=null?e.getMessage():e.toString();
							error = "接收入库指令 "+instruction
									+" 出错："+未自动生成任务原因;
							// The error is logged once per distinct text, while the warning is
							// refreshed on every failure.
							if(!error.equals(lastErrMsg)){
								error(e, new StringBuilder("接收入库指令").append(instruction).toString());
								lastErrMsg = error;
							}
							device.setWarningMsg(未自动生成任务原因);
						}
					}else{
						error = "尝试自动生成 "+myInst+" 的入库指令为空";
						(device).setWarningMsg(未自动生成任务原因="管理返回的入库指令为空");
					}
				}else{
					error = "尝试自动生成 "+myInst+" 的入库指令时出错："+returnMsg.getReturnedValue();
					(device).setWarningMsg(未自动生成任务原因=(String)returnMsg.getReturnedValue());
				}
				// Both failure branches above fall through here, so each sets error before the
				// de-duplication check.
				if(!error.equals(lastErrMsg)){
					dso.emitError(id, error);
					lastErrMsg = error;
				}
			}
		}
	}
	/**
	 * Manual re-execution. It throws with a readable reason when any precondition fails and
	 * returns normally only if 尝试执行任务 leaves no reason behind.
	 */
	@Override
	public synchronized void 再次执行任务(Instruction inst){
		Elevator device = this.device;
		if(!device.isOnline())
			throw new IllegalStateException(this+" 未联机");
		else if(jobType != 50 && !Boolean.TRUE.equals(请求入库))
			throw new IllegalStateException(this+" 未待机");
		else if(!device.isAvailable())
			throw new IllegalStateException(this+" 没有托盘");
		Instruction myCurrInst = getCurrentInst();
		// A different instruction is accepted only when there is no current one and the analyzer
		// resolves the instruction's producer and job number to that same object; it then becomes
		// the current instruction.
		if(myCurrInst==null || myCurrInst.getNo() != inst.getNo()){
			if(myCurrInst!=null || inst!=analyzer.findBy(inst.getProducer(), inst.getJobNo()))
				throw new IllegalStateException("只允许执行 "+this+" 的当前执行指令，指令号为："+(myCurrInst==null ? 0 : myCurrInst.getNo()));
			myCurrInst = inst;
			currInst = myCurrInst;
		}
		DeviceFacade next = getNext();
		// Refused while the next Ddj is unloading onto this elevator.
		if(next instanceof Ddj
				&& ((Ddj)next).offloadingTarget==this
				&& ((Ddj)next).beOffloading)
			throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令");
		if(analyzer.getSsjFrom(myCurrInst)!=this)
			throw new IllegalArgumentException(this+" 是中间输送机，不能下发任务");
		// Weighing is enforced only for instructions with a positive number.
		if(需称重方可入库){
			if((netWeight==null || netWeight<10) && myCurrInst.getNo()>0)
				throw new IllegalStateException("没有读取到称重数据");
		}
		if(this.palletNo!=null){
			String carrier = myCurrInst.getCarrier();
			if((carrier!= null&&carrier.length()>0) && !palletNo.equals(carrier))
				throw new RuntimeException("当前作业指令记录的托盘号 "+carrier+" 不同于扫码器扫描的托盘号 "+palletNo);
		}
		TransDevice ssjTo = analyzer.getSsjTo(myCurrInst);
		if(ssjTo instanceof Ssj
				&& !isCanceled(ssjTo.boundFor)
				&& !analyzer.isInward(ssjTo.boundFor)){
			Ssj ssj = (Ssj)ssjTo;
		}
		// Binds the target device before execution so 检测是否可以承接出库托盘 on that device sees it as
		// reserved.
		ssjTo.boundFor = myCurrInst;
		未自动执行原因=null;
		尝试执行任务(myCurrInst,true);
		if(未自动执行原因!=null)
			throw new IllegalStateException(未自动执行原因);
	}
	/**
	 * Handles one field of a PLC byte frame. freq is the frame and index is the field's offset;
	 * read and DeviceFacade.getJobNo decode the values.
	 */
	@Override
	public void 设备上报信号发生变化(byte[] freq, int index, int intervalTime, String field) {
		Elevator device = this.device;
		if("jobNo" == field){
			//前一字节为0时，忽略本次任务号
			if(index>0 && freq[index-1]==0){
				return;
			}
			int oldJobNo = this.jobNo;
			int newJobNo = DeviceFacade.getJobNo(freq, index);
			if(oldJobNo!=newJobNo){
				this.jobNo=newJobNo;
				lastJobNo=oldJobNo;
				if(newJobNo!=0)
					设备上报新任务号(newJobNo);
			}
			return;
		}
		// A zero value in any field means the link is down: jobType drops to 0 and the device goes
		// offline once.
		short newSignalStatus = read(freq, index);
		if(newSignalStatus == 0){
			//信号为0时，视为脱机
			if(this.jobType != 0){
				jobType = 0;
				device.setOnline(false);
			}
			return;
		}
		if(debug>=10)
			debug(new StringBuilder("信号 ").append(field).append(" 当前值＝").append(newSignalStatus).toString());
		
		if("avail" == field){
			boolean before = device.isAvailable();
			this.newSignalStatus = newSignalStatus;
			// Bits 1 and 8 are the two presence sensors; either one means a pallet. Bit 0x20 means
			// high stop and 0x10 low stop, with high taking precedence. For example, 0x21 gives
			// present at high, and 0x10 gives empty at low.
			device.setAvailable((newSignalStatus&9)!=0);
			device.setVerticalLocation((newSignalStatus& 0x20) != 0 ? Boolean.TRUE : (newSignalStatus& 0x10)!=0 ? Boolean.FALSE : null);
			if(before && !device.isAvailable()){
				// On a change from present to absent, the next field gives the departure
				// direction: 129 maps to TRUE, 50 to FALSE, and anything else to null, meaning the
				// pallet was not carried off horizontally.
				short newNextDeviceStep = read(freq, index+1);
				有货到无货信号处理(
						129 == newNextDeviceStep ? Boolean.TRUE : 50 == newNextDeviceStep ? Boolean.FALSE : null
						, jobNo);
			}
			
		}else if("move" == field){
			//水平方向
			Boolean horizonalDirection = (newSignalStatus&1)!=0 ? Boolean.TRUE : (newSignalStatus&2)!=0 ? Boolean.FALSE : null;
			device.setHorizonalDirection(horizonalDirection);
			//水平不动时，才更新垂直方向
			device.setVerticalDirection(horizonalDirection == null ? (newSignalStatus&4)!=0 ? Boolean.TRUE : (newSignalStatus&8)!=0 ? Boolean.FALSE : null : null);
			
		}else if("status" == field){
			//状态信号
			device.setOnline(newSignalStatus> 49);
			short oldJobType = this.jobType;
			this.jobType = newSignalStatus;
			//入库确认
			if(newSignalStatus==52){
				//有货且未下发电报时，下发当前入库指令
				if(device.isAvailable()&&最近下发给PLC的电报==null){
					Instruction inst = getCurrentInst();
					if(inst!=null&&analyzer.isInward(inst)){
						TransDevice next = analyzer.getSsjTo(inst);
						if(next instanceof Ssj && next.boundFor != null && !analyzer.isInward(next.boundFor)){
							Ssj ssj = (Ssj)next;
						}
						//指令任务号与设备任务号相同时，重新生成任务号
						if(inst.getJobNo()==this.jobNo){
							inst.setJobNo(instLsnr.generateNextJobNo());
						}
						next.boundFor = inst;
						最近下发给PLC的电报 = getParent().execImmediataly(this, inst);
						最近发送电报时间 = System.currentTimeMillis();
					}
				}
			}else if(newSignalStatus == 50 && (oldJobType==49 || oldJobType==51)){//转入待机
				设备上报转入待机((read(freq, index+1)&9)!=0);
			}else if(newSignalStatus==51 && oldJobType==50){//转入运行
				设备上报开始执行任务();
			}else if(oldJobType==48 && newSignalStatus==50){//转入联机
				设备上报切换到联机();
			}
		}else if("error" == field) {
			// The alarm text is looked up at value minus 48. Only values above 48 are broadcast
			// and shown on the screen.
			device.setErrorMsg(getError(ERROR, newSignalStatus -48));
			if(newSignalStatus > 48){
				dso.emitError(device.getID(), device.getErrorMsg());
				if(screenID!=null)
					Screen.writeMessage(screenID, device.getErrorMsg());
			}
		}else if("heightType" == field){
			height = newSignalStatus;
		}
	}
	/**
	 * Handles named OPC signals. Each one is a single value whose lowest bit is the flag, and it
	 * updates the same Elevator fields as the byte-frame path.
	 */
	@Override
	protected void adviseData(String field, Variant oldValue, Variant newValue) {
		Elevator device = this.device;
		int newSignalStatus = newValue.iValue;
		if(debug>=10 && debug>=10)
			debug(new StringBuilder("信号 ").append(field).append(" 当前值＝").append(newSignalStatus).toString());
		if("有货" == field
				|| "前有货" == field){
			if("前有货" == field){
				this.newSignalStatus = newSignalStatus;
			}else if("有货" == field){
				this.newSignalStatus = 8;
			}
			// Only bit 1 of the value decides presence; the change from present to absent uses the
			// last horizontal direction as the departure direction.
			boolean after = (newSignalStatus&1) == 1;
			boolean before = device.isAvailable();
			device.setAvailable(after);
			if(before && !after)
				有货到无货信号处理(device.getHorizonalDirection(), this.jobNo);
		}else if("高位" == field){
			// A cleared high or low signal resets the position only if it still shows that same
			// stop, so an up-to-date opposite stop is not erased.
			if((newSignalStatus&1)==1)
				device.setVerticalLocation(Boolean.TRUE);
			else if(device.getLocation() == Boolean.TRUE)
				device.setVerticalLocation(null);
		}else if("低位" == field){
			if((newSignalStatus&1)==1)
				device.setVerticalLocation(Boolean.FALSE);
			else if(device.getLocation() == Boolean.FALSE)
				device.setVerticalLocation(null);
		}else if("上升" == field){
			if((newSignalStatus&1)==1)
				device.setVerticalDirection(Boolean.TRUE);
			else if(device.getVerticalDirection() == Boolean.TRUE)
				device.setVerticalDirection(null);
		}else if("下降" == field){
			if((newSignalStatus&1)==1)
				device.setVerticalDirection(Boolean.FALSE);
			else if(device.getVerticalDirection() == Boolean.FALSE)
				device.setVerticalDirection(null);
		}else if("水平正转" == field){
			//水平方向
			if((newSignalStatus&1)==1){
				device.setHorizonalDirection(Boolean.TRUE);
				// When a pallet at an inlet device starts moving forward, an empty idle Ddj next
				// in line is given a store job from preAddr ahead of time.
				if(入库口设备){
					if(preAddr!=null){
						DeviceFacade next = getNext();
						if(next instanceof Ddj&&next.isEmpty()&&next.检测是否闲置(null)){
							Instruction inst = new Instruction();
							inst.setType("入库");
							inst.setFrom(this.preAddr);
							((Ddj)next).putReadyToExecuteStoreJob(inst);
						}
					}
				}
			}else if(device.getHorizonalDirection() == Boolean.TRUE)
				device.setHorizonalDirection(null);
		}else if("水平反转" == field){
			//水平方向
			if((newSignalStatus&1)==1){
				device.setHorizonalDirection(Boolean.FALSE);
			}else if(device.getHorizonalDirection() == Boolean.FALSE)
				device.setHorizonalDirection(null);
		}else if("请求入库" == field){
			请求入库 = ((newSignalStatus&1) == 1) ? Boolean.TRUE : Boolean.FALSE;
		}else if("允许放货" == field){
			允许放货 = ((newSignalStatus&1) == 1) ? Boolean.TRUE : Boolean.FALSE;
		}else if("jobNo" == field){
			// Unlike the byte-frame path, this calls 设备上报新任务号 on every update, including 0 and
			// unchanged numbers.
			lastJobNo = jobNo;
			this.jobNo=newSignalStatus;
			if(this.jobNo!=0 && device.isOnline()){
			}
			设备上报新任务号(newSignalStatus);
		}else if("jobType" == field){
			if(debug>=3)
				debug("jobType信号 当前值＝"+newSignalStatus);
			//升降梯类型的编码从48开始
			newSignalStatus += newSignalStatus < 48 ? 48 : 0;
			device.setOnline(newSignalStatus> 49);
			short oldJobType = this.jobType;
			this.jobType = (short)newSignalStatus;
			if(newSignalStatus == 50 && (oldJobType==49 || oldJobType==51)){//转入待机
				设备上报转入待机(device.isAvailable());
			}else if(newSignalStatus==51 && oldJobType==50){//转入运行
				设备上报开始执行任务();
			}else if(oldJobType==48 && newSignalStatus==50){//转入联机
				设备上报切换到联机();
			}else if(newSignalStatus==52){
				请求入库 = Boolean.TRUE;
			}else if(oldJobType==52){
				请求入库 = Boolean.FALSE;
			}
		}else if("error" == field) {
			String warn = getError(ERROR, newSignalStatus);
			// With 默认入空盘, any 超高 alarm is turned into height 50 and suppressed; any other value,
			// including no alarm, resets height to 0.
			if(默认入空盘){
				if(warn!=null&&warn.startsWith("超高")){
					height = 50;
					warn = null;
				}else{
					height = 0;
				}
			}
			device.setErrorMsg(warn);
			if(warn != null)
				dso.emitError(device.getID(), warn);
		}else
			super.adviseData(field, oldValue, newValue);
	}
	/**
	 * 有货变为无货时的处理
	 * @param vh 水平运动方向
	 * @param currJobnumber 当前任务号
	 */
	private void 有货到无货信号处理(Boolean vh, int currJobnumber){
		if(debug>6)
			debug("有货->无货");
		if(device.getWarningMsg() == "等待分配空库位")
			device.setWarningMsg(null);
		// Decremented only while executing, matching the increment made when a target device was
		// bound.
		if(待入托盘数 > 0 && jobType > 50)
			待入托盘数--;
		String bak_palletno = this.palletNo;
		if(vh==null && 检测是否闲置(null)){
			DeviceFacade evt = 托盘来自设备;
			if(evt != null){
				if(evt.screenID!=null){
					Screen.writeMessage(evt.screenID, null);
				}
				if(debug>0)
					debug("在静止状态下移走托盘后，清除托盘取自设备信息");
				托盘来自设备 = null;
			}
		}else if(currJobnumber!=0){
			// Without job tracking nothing is handed on, and the data is cleared only if the
			// elevator is at the high stop.
			if(!traceJob){
				if(Boolean.TRUE.equals(device.getLocation()))
					有货到无货清数据(bak_palletno);
				return;
			}
			Instruction inst = fetchInstruction(currJobnumber);
			if(inst==null){
				if(!托盘注册点 && debug>2)
					debug("有货到无货时，指令队列中未找到任务号为 "+currJobnumber+" 对应的指令");
				if(Boolean.TRUE.equals(device.getLocation()))
					有货到无货清数据(bak_palletno);
				return;
			}
			有货到无货传指令(bak_palletno, inst);
		}
		// Also runs after a successful hand-over, so a stale pallet number is not carried into the
		// next cycle.
		有货到无货清数据(bak_palletno);
	}
	
	/**
	 * 将指令递交给任务号与本设备相同的前后设备
	 */
	private void 有货到无货传指令(String bak_palletno, Instruction inst){
		DeviceFacade[] previous = this.previous;
		if(previous!=null){
			for(int i=0; i<previous.length; i++){
				DeviceFacade prev = previous[i];
				if(prev.jobNo == jobNo){
					//检测最后经过的指令是否为本设备递交的指令
					if(prev.lastPassedInstruction!=inst){
						if(debug>1)
							debug("有货到无货时，将指令"+inst+"递交给"+prev);
						try {
							// An outbound instruction left for conversion is dropped once an
							// inbound one for the same device passes through.
							if(出库转入库&&analyzer.isOutward(lastFinishedInstruction)&&analyzer.isInward(inst))
								lastFinishedInstruction=null;
							// lastPassedInstruction is set before the neighbour's 接收任务, so a call
							// back into this device sees it and refuses to return it.
							this.lastPassedInstruction = inst;
							prev.接收任务(inst);
							fetchNext(inst);
						} catch (Exception e) {
							error(e, "传递指令 "+inst+" 给 "+prev);
						}
						return;
					}
					debug("有货到无货时，试图重新传回指令 "+inst+" 给"+prev);
				}
			}
		}
		DeviceFacade[] nextDevices = this.nextDevices;
		if(nextDevices!=null){
			for(int i=0; i<nextDevices.length; i++){
				DeviceFacade next2 = nextDevices[i];
				if(next2.jobNo == jobNo){
					//检测最后经过的指令是否为本设备递交的指令
					if(next2.lastPassedInstruction!=inst){
						if(debug>1)
							debug("有货到无货时，将指令"+inst+"递交给"+next2);
						try {
							if(出库转入库&&analyzer.isOutward(lastFinishedInstruction)&&analyzer.isInward(inst))
								lastFinishedInstruction=null;
							this.lastPassedInstruction = inst;
							next2.接收任务(inst);
							fetchNext(inst);
						} catch (Exception e) {
							error(e, "传递指令 "+inst+" 给 "+next2);
						}
						return;
					}
					debug("有货到无货时，试图重新传回指令 "+inst+" 给"+next2);
				}
			}
		}
		if(debug>1)
			debug("有货到无货时，没有匹配本设备任务号 "+jobNo+" 的前后设备");
	}
	
	/**
	 * The pallet number moves to lastPalletNo so a rescan of the same pallet can be recognised,
	 * and a height above 48 falls back to 48.
	 */
	private void 有货到无货清数据(String bak_palletno){
		if(bak_palletno != null){
			if(debug>1)
				debug("有货到无货时，清除托盘号"+bak_palletno);
			lastPalletNo = bak_palletno;
			palletNo = null;
		}
		if(materialType!=null)
			materialType = null;
		if(height > 48)
			height = 48;
	}
	
	
	private void 设备上报开始执行任务() {
		if(debug>6)
			debug("待机->执行任务");
	}
	/**
	 * Coming online drops any telegram that was never confirmed, so checkState can send again.
	 */
	private void 设备上报切换到联机(){
		if(debug>6)
			debug("上报联机");
		byte[] cmd = 最近下发给PLC的电报;
		if(cmd!=null){
			debug("切换到联机时，清除未执行电报 "+new String(cmd));
			最近下发给PLC的电报=null;
		}
	}
	//接收任务
	@Override
	public synchronized void 接收任务(Instruction inst){
		if(ignoreInvalid(inst))
			return;
		//出库转入库时，出库指令或者目标为本设备的指令直接完成
		if(出库转入库
				&&(!analyzer.isInward(inst) || preAddr.equals(inst.getTo()))){
			recordLocation(inst);
			if(lastFinishedInstruction!=null && !analyzer.isInward(lastFinishedInstruction))
				dso.emitError(getID(), "接收新指令 "+inst
					+" 时，覆盖了上次未自动转入库执行的指令 "+lastFinishedInstruction);
			instLsnr.finish(lastFinishedInstruction=inst);
			return;
		}else if(inst.getTo()!=null){
			Ddj ddj = analyzer.getDdjTo(inst);
			// An instruction whose Ddj differs from the next Ddj is recorded here but not
			// accepted.
			if(ddj!= null){
				DeviceFacade next = getNext();
				if(next instanceof Ddj && next != ddj){
					debug("next "+next+" != getDdjTo("+inst+") "+analyzer.getDdjTo(inst));
					dso.emitError(getID(), "忽略接收到走错道的托盘任务："+inst);
					recordLocation(inst);
					return;
				}
			}
		}
		
		
		// Without a recorded carrier location, only one current instruction is allowed and a
		// pallet must be present.
		if(inst.getCarrierLoc()==null){
			if(getCurrentInst() != null){
				throw new IllegalStateException(this+"只能接收一个任务");
			}else if(isEmpty()){
				throw new IllegalStateException(this+"上未检测有托盘");
			}else if(正在放货){
				debug("堆垛机往此设备放货时接收到指令 "+inst);
			}
		}else if(jobType == 50){
			if(jobNo == inst.getJobNo()){
				if(analyzer.isOutward(inst)){
					DeviceFacade[] previous = this.previous;
					if(previous==null)
						return;
					for(int i=0; i<previous.length; i++){
						DeviceFacade prev = previous[i];
						//任务号相同时，直接传递指令
						if(prev.jobNo == jobNo){
							if(prev.lastPassedInstruction != inst){
								if(debug>5)
									debug("接收到出库指令时，设备处于待机状态，直接将"+inst.getNo()+"递交给"+prev);
								try {
									lastPassedInstruction = inst;
									prev.接收任务(inst);
									fetchNext(inst);
								} catch (Exception e) {
									error(e, "传递指令 "+inst+" 给"+prev);
								}
								return;
							}else{
								debug("试图将刚接收到指令 "+inst+" 重新传回给"+prev);
							}
						}
					}
				}else if(analyzer.isInward(inst) && this.nextDevices!=null){
					DeviceFacade[] nextDevices = this.nextDevices;
					for(int i=0; i<nextDevices.length; i++){
							DeviceFacade next = nextDevices[i];
							//任务号相同时，直接传递指令
							if(next.jobNo == jobNo){
								if(next.lastPassedInstruction != inst){
									if(debug>5)
										debug("接收到入库指令时，设备处于待机状态，直接将"+inst.getNo()+"递交给"+next);
									try {
										lastPassedInstruction = inst;
										next.接收任务(inst);
										fetchNext(inst);
									} catch (Exception e) {
										error(e, "传递指令 "+inst+" 给"+next);
									}
									return;
								}else{
									debug("试图将刚接收到指令 "+inst+" 重新传回给"+next);
								}
							}
					}
				}
			}
		}
		DeviceFacade nextEquip = getNext();
		if(nextEquip instanceof Ddj
				&& analyzer.isOutward(inst)
				&& analyzer.getSsjTo(inst)==this)
		{
			//出库起点为本设备时，作为当前指令
			if(preAddr!=null && preAddr.equals(inst.getFrom())){
				if(!isCanceled(currInst))
					throw new IllegalStateException(this+"只能接收一个任务");
				recordLocation(inst);
				currInst = inst;
				jobNo=currInst.getJobNo();
				return;
			}
			recordLocation(inst);
			lastFinishedInstruction=inst;
			instLsnr.finish(inst);
			if(debug>2)
				debug("接收并直接完成指令 "+inst+"。当时检测有货？"+!isEmpty());
		}else if(preAddr!=null && preAddr.equals(inst.getTo())){
			recordLocation(inst);
			instLsnr.finish(lastFinishedInstruction=inst);
			if(debug>2)
				debug("接收并直接完成指令 "+inst+"。当时检测有货？"+!isEmpty());
		}else{
			super.接收任务(inst);
		}
		
	}
	/**
	 * Any new job number means the last telegram was answered, so the pending telegram is cleared.
	 */
	@Override
	protected void 设备上报新任务号(int newJobNo){
		super.设备上报新任务号(newJobNo);
		if(debug>(托盘注册点?1:2))
			debug("上报任务号"+newJobNo);
		最近下发给PLC的电报=null;
		if(托盘注册点){
			// At the registration point, the pallet is linked to the job number only for numbers
			// from 1 to 49999, with a pallet present, jobType of at least 50 and a non-negative
			// previous number.
			if(newJobNo>0 && newJobNo<50000 && !isEmpty() && jobType>=50 && lastJobNo>=0){
				String palletno = this.palletNo;
				if(palletno!=null){
					analyzer.put任务号和托盘号(newJobNo, palletno);
					if(debug>1)
						debug("上报任务号 "+newJobNo+" 时，记录对应的托盘号 "+palletno);
				}
			}
			return;
		}
		// In outbound-to-inbound mode, the instruction's pallet is linked to its job number so the
		// pallet stays traceable after conversion.
		if(出库转入库 && newJobNo>0){
			Instruction inst = fetchInstruction(newJobNo);
			if(inst!=null && inst.getCarrier()!=null)
				analyzer.put任务号和托盘号(newJobNo, inst.getCarrier());
		}
	}
	/**
	 * 设备转入待机时，查找匹配任务号的指令并递交给前后设备
	 * @param available 是否有货
	 */
	private synchronized void 设备上报转入待机(boolean available){
		if(debug>6)
			debug("->待机");
		if(检测是否闲置(null) && height>48)
			height = 48;
		Instruction lastInst;
		// An empty elevator drops any outbound instruction that was waiting for conversion, and
		// reports it only when it was a loaded, non-inbound one and a job number is present.
		if(出库转入库 && !available && (lastInst=this.lastFinishedInstruction)!=null){
			if(this.jobNo>0 && lastInst.emptySalvers==0 && !analyzer.isInward(lastInst))
				dso.emitError(getID(), "设备上报转入待机时，清除了上次未自动转入库执行的指令 "+lastInst);
			this.lastFinishedInstruction = null;
		}
		if(!traceJob)
			return;
		Instruction myCurrInst = getCurrentInst();
		int jobNo = this.jobNo;
		Instruction inst = jobNo!=0 ? fetchInstruction(jobNo) : myCurrInst;
		if(inst==null && available){
			Instruction found = null;
			String id = getID();
			// A recovered instruction is rejected when it is cancelled, and again when this
			// elevator was its source and it had already been handed on. It is ignored when a Ddj
			// now holds it.
			if(lastPassedInstruction!=null && lastPassedInstruction.getJobNo()==jobNo){
				found = lastPassedInstruction;
				if(isCanceled(found)){
					dso.emitError(id, "待机时，指令 "+found+" 已作废");
					return;
				}
				String carrierLoc = (String)found.getCarrierLoc();
				if(analyzer.findDeviceByID(carrierLoc) instanceof Ddj)
					found = null;
				else if(analyzer.getSsjFrom(found)==this){
					dso.emitError(id, "待机时有货！之前已经将指令 "+found+"传递到"+found.getCarrierLoc());
					return;
				}
				if(found!=null)
					debug("出现错误：待机时有货，系统自动取回之前有无货信号切换时传递的指令"+found);
			}else if(jobNo!=0 && (this.previous!=null || this.nextDevices!=null)){
				// The global lookup is used only when neighbours exist. A found instruction is
				// dropped when a Ddj holds it or in outbound-to-inbound mode, and the method
				// returns early if a neighbour already reports the same job number.
				found = analyzer.findBy((String)null, jobNo);
				if(found!=null){
					String carrierLoc = (String)found.getCarrierLoc();
					DeviceFacade loc = analyzer.findDeviceByID(carrierLoc);
					if(loc instanceof Ddj){
						found = null;
					}else if(出库转入库){
						debug("待机时，自己任务队列中未找到匹配当前任务号任务号（"+jobNo
								+"）的指令，但在总任务列表中找到此对应的的指令 "+found);
						found = null;
					}else{
						debug("待机时，从任务列表中读入同一任务号（"+jobNo+"）的指令作为当前指令 "+found);
						debug("设备的承接设备："+(this.previous!=null));
						if(this.previous!=null){
							for(DeviceFacade prev : this.previous){
								debug("设备上报待机当前任务号："+jobNo);
								debug("设备上报待机时承接设备任务号：："+prev.jobNo);
								if(prev.jobNo==jobNo && jobNo>0){
									debug("任务已经传到承接设备，此时任务已经传到 "+found.getCarrierLoc());
									return;
								}
							}
						}else if(this.nextDevices!=null){
							for(DeviceFacade next : this.nextDevices){
								debug("设备上报待机当前任务号："+jobNo);
								debug("设备上报待机时承接设备任务号：："+next.jobNo);
								if(next.jobNo==jobNo && jobNo>0){
									debug("任务已经传到承接设备，此时任务已经传到 "+found.getCarrierLoc());
									return;
								}
							}
						}else if(analyzer.getSsjFrom(found)==this){
							if(!loc.isEmpty() || loc.jobType==51 && loc.jobNo==this.jobNo){
								debug("待机时试图要从任务列表中找入库口任务，此时任务已经传到 "+found.getCarrierLoc());
								return;
							}
						}else if(analyzer.getSsjTo(found)==this){
							// When this elevator is the target, the carrier device's binding to
							// the found instruction is released so that device can accept other
							// pallets.
							DeviceFacade loc2 = analyzer.findDeviceByID(carrierLoc);
							if(loc2 instanceof TransDevice && ((TransDevice)loc2).boundFor==found){
								((TransDevice)loc2).boundFor = null;
								if(debug>3)
									debug(" 清除 "+loc2+" 上的绑定指令 "+found);
							}
						}
					}
				}
			}
			if(found!=null){
				synchronized(this){
					recordLocation(found);
					if(myCurrInst!=null){
						if(instQueue==null) instQueue = new Queue<Instruction>();
						String carrier = myCurrInst.getCarrier();
						if(carrier!=null){
							// A current instruction for the same pallet makes the found one
							// redundant, so the found one is cancelled. A current instruction
							// whose pallet differs from the scanned one is pushed back into the
							// queue and replaced.
							if(carrier.equals(found.getCarrier())){
								instLsnr.error(found);
								return;
							}
							if(!carrier.equals(palletNo)){
								instQueue.insertBeforeFirst(myCurrInst);
								inst = found;
								currInst = found;
							}
						}else{
							instQueue.insertBeforeFirst(myCurrInst);
							inst = found;
							currInst = found;
						}
					}else{
						inst = found;
						currInst = found;
						if(screenID!=null)
							Screen.writeMessage(screenID, getInstructionInfo(inst, true));
					}
				}
			}
		}
		if(inst==null){
			if(debug>1 && jobNo>0 && linkedDevices==null
					&& (lastPassedInstruction==null || lastPassedInstruction.getJobNo()!=jobNo))
				debug("转入待机时，没有匹配本设备任务号 "+jobNo+" 的作业指令");
			// With no matching instruction, a binding for the departed job number is released.
			if(!isCanceled(boundFor) && boundFor.getJobNo()==jobNo)
				boundFor = null;
			if(myCurrInst==null)
				return;
			inst = myCurrInst;
		}
		// A pallet that has arrived at its final elevator, whether outbound or addressed to
		// preAddr, finishes the instruction here instead of passing it on.
		if(available && analyzer.getSsjTo(inst)==this
				&& (analyzer.isOutward(inst) || preAddr!=null && preAddr.equals(inst.getTo()))){
			this.lastFinishedInstruction = inst;
			instLsnr.finish(inst);
			if(debug>2)
				debug("转入待机且检测有货后，直接完成指令 "+inst);
			if(isCanceled(inst))
				fetchNext(inst);
			return;
		}
		if(jobNo==0)
			return;
		DeviceFacade[] previous = this.previous;
		// Inlet devices never pass instructions backwards; they only try the next devices.
		if(previous!=null && !入库口设备){
			for(int i=0; i<previous.length; i++){
				DeviceFacade prev = previous[i];
				if(prev.jobNo == jobNo){
					if(prev.lastPassedInstruction!=inst){
						if(debug>1)
							debug("待机时，将"+inst.getNo()+"递交给"+prev);
						try {
							if(出库转入库&&analyzer.isOutward(this.lastFinishedInstruction)&&analyzer.isInward(inst))
								this.lastFinishedInstruction=null;
							lastPassedInstruction = inst;
							prev.接收任务(inst);
							fetchNext(inst);
						} catch (Exception e) {
							error(e, "传递指令 "+inst+" 给 "+prev);
						}
						return;
					}
					debug("转入待机时，试图重新传回指令 "+inst+" 给"+prev);
				}
			}
		}
		DeviceFacade[] nextDevices = this.nextDevices;
		if(nextDevices!=null){
			for(int i=0; i<nextDevices.length; i++){
				DeviceFacade next = nextDevices[i];
				if(next.jobNo == jobNo){
					if(next.lastPassedInstruction!=inst){
						if(debug>1)
							debug("待机时，将"+inst+"递交给"+next);
						try {
							if(出库转入库&&analyzer.isOutward(this.lastFinishedInstruction)&&analyzer.isInward(inst))
								this.lastFinishedInstruction=null;
							lastPassedInstruction = inst;
							next.接收任务(inst);
							fetchNext(inst);
						} catch (Exception e) {
							error(e, "传递指令 "+inst+" 给 "+next);
						}
						return;
					}
					debug("转入待机时，试图重新传回指令 "+inst+" 给"+next);
				}
			}
		}
		if(debug>1)
			debug("转入待机时，没有匹配本设备任务号 "+jobNo+" 的前后设备");
	}
	protected void notifyToIdle() {
	}
	/**
	 * 检测本设备是否可以承接出库托盘
	 * @param 需求类型对
	 * @param ins 出库指令
	 * @return
	 */
	@Override
	public boolean 检测是否可以承接出库托盘(boolean 需求类型对, Instruction ins){
		Elevator device = this.device;
		boolean flag = jobType>=50
			&&(!device.isAvailable()||Boolean.FALSE.equals(device.getHorizonalDirection()))
			&&device.isOnline()
			&&device.getErrorMsg()==null
			&&device.getWarningMsg()==null
			&&!Boolean.FALSE.equals(device.getLocation())
			;
		if(flag){
			if(!isCanceled(boundFor)){
				// A binding to another instruction blocks only if it ends here or is an
				// empty-pallet supply.
				if((ins==null||boundFor.getNo()!=ins.getNo())
						&&(analyzer.getSsjTo(boundFor)==this
							||空盘自动补给&&boundFor.emptySalvers>0)
						)
					flag = false;
			}
			// For automatic empty-pallet supply, every configured check device must also be idle.
			if(flag&&空盘自动补给&&自动补盘闲置检查设备!=null){
				for(DeviceFacade df : 自动补盘闲置检查设备){
					if(!df.检测是否闲置(null)){
						flag = false;
						break;
					}
				}
			}
			// For an instruction with a final device, that device's capacity and allocation rules
			// decide.
			if(flag&&ins!=null&&ins.step<2&&ins.priority>=0){
				String addr = ins.getGotoDevice();
				if(addr!=null)
					flag = 检测出库托盘最终抵达设备是否允许出库(addr, ins.getCarrier());
			}
			if(!flag&&!isCanceled(boundFor)&&ins!=null&&boundFor.getNo()==ins.getNo()){
				boundFor=null;
			}
		}
		return flag;
	}
	/**
	 * 检测出库托盘的最终目的设备是否允许出库
	 * @param addr 最终目的设备ID
	 * @param carrier 托盘号
	 * @return
	 */
	private boolean 检测出库托盘最终抵达设备是否允许出库(String addr, String carrier){
		boolean flag = true;
		try {
			TransDevice target = (TransDevice)analyzer.findDeviceByID(addr);
			if(target.可入托盘数<=0){
				flag = false;
			}else{
				Instruction boundFor_ = target.boundFor;
				//目的设备绑定了其它托盘的出库指令时，不允许出库
				if(!isCanceled(boundFor_) && analyzer.isOutward(boundFor_)){
					if(debug>3)
						debug(new StringBuilder("检测是否运行承接出库托盘方法#")
						.append(addr)
						.append(".boundFor=")
						.append(boundFor_)
						.toString());
					flag = boundFor_.getCarrier()==null||boundFor_.getCarrier().equals(carrier);
				}
				//按分配规则，目的设备对应的入库任务数已满时，不允许出库
				if(flag&&入库任务列表!=null){
					// kw is how often addr appears in the rules. Walking from newest to oldest,
					// cancelled entries are removed and live entries for addr are counted. With
					// rules {A,B,A} and two live A entries, the count reaches 2 and the answer is
					// false; an ID absent from the rules is never limited.
					int kw = 0;
					for(String addr_:入库任务分配规则){
						if(addr_.equals(addr))
							kw++;
					}
					int n = 0;
					for(Iterator<Instruction> it = 入库任务列表.descendingIterator();it.hasNext();){
						Instruction ins_ = it.next();
						if(ins_.getStatus()==null)
							//作废指令清除
							it.remove();
						else if(ins_.getGotoDevice().equals(addr) && ++n==kw)
							return false;
					}
					return flag;
				}
			}
		} catch (Exception e) {
			error(e, "检测出库托盘最终抵达设备是否允许出库");
		}
		return flag;
	}
	/**
	 * 检测是否允许取走本设备上的托盘
	 * @param curInst
	 * @return
	 */
	@Override
	public boolean 检测是否允许取走托盘(Instruction curInst){
		Elevator device = this.device;
		boolean flag = jobType == 50
			&&device.isOnline()
			&&!Boolean.FALSE.equals(请求入库)
			&&device.isAvailable()
			&&device.getErrorMsg()==null
			&&Boolean.TRUE.equals(device.getLocation())
			&&device.getVerticalDirection()==null
			;
		return flag;
	}
	@Override
	public boolean 检测是否闲置(Instruction curInst){
		Elevator device = this.device;
		boolean flag = jobType == 50
			&&device.isOnline()
			&&!Boolean.FALSE.equals(允许放货)
			&&!device.isAvailable()
			&&device.getErrorMsg()==null
			&&device.getWarningMsg()==null
			//当前非上升、下降状态
			&&device.getVerticalDirection()==null
			;
		if(flag){
			Instruction myCurrInst = getCurrentInst();
			if(myCurrInst!=null){
				if(debug>8)
					debug("#检测是否闲置.curr="+myCurrInst);
				flag = false;
			}
		}
		return flag;
	}
	@Override
	public boolean isRunning(){
		//水平移动且不在高位，或者升降中，视为运行状态
		if(super.isRunning())
				return true;
			Elevator device = this.device;
			// Horizontal motion counts as running only away from the high stop; any vertical
			// motion always counts.
			if(!(device.getHorizonalDirection()==null || device.getLocation()== Boolean.TRUE)
					|| device.getVerticalDirection()!=null)
				return true;
		return false;
	}

	@Override
	public boolean isEmpty() {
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
	 * Builds the HTML status table. It shows position, sensors, job state, instructions, pallet,
	 * weight, pending telegram, bindings and the last reasons.
	 */
	@Override
	public String 获取详细状态信息() {
		Elevator evt = device;
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		if(preAddr!=null)
			sb.append('（').append(preAddr).append('）');
		sb.append("<tr><th>监视项<th>当前值");
		Boolean location;
		sb.append("<tr><td>垂直位置<td>");
		if(Boolean.TRUE == (location=evt.getLocation()))
			sb.append("高位停准");
		else if(location!=null)
			sb.append("低位停准");
		else
			sb.append("未停准");
		if(evt.isAvailable()){
			int movable = newSignalStatus;
			if(movable!=0){
				sb.append("<tr><td>探货信号<td>");
				if((movable&1)!=0 && (movable&8)!=0)
					sb.append("前后端检测有货");
				else if((movable&1)!=0)
					sb.append("前端检测有货");
				else
					sb.append("后端检测有货");
			}
		}
		// Codes 48 and 50 both display as standby, and 49 and 51 as executing.
		if(jobType >= 48){
			sb.append("<tr><td>上报的任务号<td>");
			if(isOnline())
				sb.append("<font color=green>");
			sb.append(jobNo);
			if(jobNo!=lastJobNo && lastJobNo>=0)
				sb.append("(上次为").append(lastJobNo).append(")");
			String status; 
			switch(jobType){
				case 48://联机状态
				case 50:status = "待机";break;
				case 49:
				case 51:status = "执行任务";break;
				case 52:status = "入库确认";break;
				default:
					status = "未知";
			}
			sb.append("<tr><td>作业状态<td>").append(status);
		}
		
		Instruction inst = getCurrentInst();
		if(inst!=null){
			sb.append("<tr><td>当前作业指令<td>");
			if(inst.getProducer()!=null)
				sb.append(inst.getProducer()).append('.');
			sb.append(inst.getJobNo());
			sb.append(' ').append(inst.getType());
			String carrier = inst.getCarrier();
			if(carrier!=null&&carrier.length()>0)
				sb.append("<BR>托盘 ").append(carrier);
			DeviceFacade devi = analyzer.getSsjFrom(inst);
			if(devi!=this)
				sb.append("<tr><td>货物来自<td>").append(devi);
			devi = analyzer.getSsjTo(inst);
			if(devi!=null&&devi!=this)
				sb.append("<tr><td>货物送往<td>").append(devi);
			else if(inst.getTo()!=null)
				sb.append("<tr><td>入库库位<td>").append(inst.getTo());
			if(instQueue!=null&&instQueue.size()>0){
				sb.append("<tr><td>队列中指令<td>");
				Enumeration<Instruction> it = instQueue.elements();
				// Lists the first six live job numbers in the queue; at the seventh it appends a
				// comma and the queue's total size and stops.
				for(int n=0; it.hasMoreElements(); ){
					Instruction ins = it.nextElement();
					if(!isCanceled(ins)){
						if(n>0)sb.append(',');
						if(n>5){
							sb.append("...共 ").append(instQueue.size());
							break;
						}else{
							sb.append(ins.getJobNo());
							n++;
						}
					}
				}
			}
		}
		String palletno = palletNo;
		// When a pallet is present but unscanned, the number comes from job tracking, except at
		// the registration point, where it shows as unknown.
		if(palletno == null&&evt.isAvailable()){
			palletno = "未知";
			if(!托盘注册点)
				palletno = analyzer.get托盘号(jobNo);
		}
		if(palletno!=null&&palletno.length()>0){
			sb.append("<tr><td>托盘号<td>").append(palletno);
			// The reference comparison marks a number that came straight from the scanner; a
			// different tracked number is shown beside it in red.
			if(安装有托盘扫码器&&palletno==this.palletNo){
				sb.append("(来自扫码器)");
				if(!托盘注册点){
					String palletno2 = analyzer.get托盘号(jobNo);
					if(palletno2!=null && !palletno2.equals(palletno))
						sb.append("<br><font color=red>").append(palletno2).append("(根据任务号跟踪)</font>");
				}
			}
		}
		if(lastPalletNo!=null&&lastPalletNo.length()>0)
			sb.append("<tr><td>上次托盘号<td>").append(lastPalletNo);
		if(evt.isAvailable() && palletType != null)
			sb.append("<tr><td>托盘方向<td>").append(palletType.intValue()==1? "反向" : "正向");
		if(weightRaw!=null&&debug>3)
			sb.append("<tr><td>称重信息<td>").append(weightRaw);
		if(netWeight!=null)
			sb.append("<tr><td>称重值<td>").append(netWeight);
		if(height>=48)
			sb.append("<tr><td>货物高度<td>").append(height==50 ? "高" : "矮");
		if(最近下发给PLC的电报!=null)
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		if(最近发送电报时间>0)
			sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));
		if(托盘来自设备!=null)
			sb.append("<tr><td>托盘来自<td>").append(托盘来自设备);
		if(请求入库!=null){
			sb.append("<tr><td>入库确认<td>");
			if(请求入库)
				sb.append("是");
			else
				if(需要按入库确认才能入库&&evt.isAvailable())
					sb.append("<font color=red>否");
				else
					sb.append("否");
		}
		if(允许放货!=null){
			sb.append("<tr><td>允许放货<td>");
			if(允许放货)
				sb.append("是");
			else
				if(evt.isAvailable())
					sb.append("否");
				else
					sb.append("<font color=red>否");
		}
		if((inst=lastFinishedInstruction)!=null){
			sb.append("<tr><td>最近完成指令<td>");
			sb.append(inst.getJobNo()).append("(指令号：").append(inst.getNo()).append(')');
			if(inst.emptySalvers>0)
				sb.append(" 空盘数 ").append(inst.emptySalvers);
			sb.append(inst.getType());
			String carrier = inst.getCarrier();
			if(carrier!=null&&carrier.length()>0)
				sb.append(" 托盘 ").append(inst.getCarrier());
		}
		if((inst=lastPassedInstruction)!=null){
			sb.append("<tr><td>最近传递指令<td>");
			sb.append(inst.getJobNo()).append("(指令号：").append(inst.getNo()).append(')');
			if(inst.emptySalvers>0)
				sb.append(" 空盘数 ").append(inst.emptySalvers);
			sb.append(inst.getType());
			String carrier = inst.getCarrier();
			if(carrier!=null&&carrier.length()>0)
				sb.append(" 托盘 ").append(inst.getCarrier());
		}
		if(!isCanceled(inst=堆垛机绑定出库口任务)){
			sb.append("<tr><td colspan=2>绑定了堆垛机出库任务");
			if(inst.getProducer()!=null)
				sb.append(inst.getProducer()).append('.');
			sb.append(inst.getJobNo());
			sb.append("(指令号").append(inst.getNo());
			String carrier = inst.getCarrier();
			if(carrier!=null&&carrier.length()>0){
				if(inst.emptySalvers>0)
					sb.append(" 空盘 ");
				else
					sb.append(" 托盘 ");
				sb.append(carrier);
			}
			sb.append(')');
		}
		if(!isCanceled(inst=boundFor)){
			sb.append("<tr><td colspan=2><font color=red>绑定了");
			if(inst.emptySalvers>0)
				sb.append("空盘");
			sb.append(inst.getType());
			sb.append("任务");
			sb.append(inst.getJobNo());
			if(inst.getCarrier()!=null)
				sb.append(" 托盘号：").append(inst.getCarrier());
			sb.append(')');
		}
		if(待入托盘数!=0)
			sb.append("<tr><td>待入托盘数<td>").append(待入托盘数);
		// Integer.MAX_VALUE is treated as unlimited and not shown.
		if(可入托盘数!=Integer.MAX_VALUE)
			sb.append("<tr><td>可入托盘数<td>").append(可入托盘数);
		if(isRunning()){
			String msg = 获取堆垛机货叉动作信息();
			if(msg!=null && msg.length()>0)
				sb.append("<tr><td colspan=2><font color=red>").append(msg);
		}
		if(未自动执行原因!=null)
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		if(未自动生成任务原因!=null)
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		return sb.toString();
	}

	void setWeight(String msg) {
		if(debug>4)
			debug("收到称重值："+msg);
		try {
			// Decimal readings are truncated, so "12.7" gives 12. Text that cannot be parsed
			// leaves the previous weight in place.
			netWeight = msg.indexOf('.')<0 ? Integer.parseInt(msg) : (int)Double.parseDouble(msg);
		} catch (NumberFormatException e) {
		}
	}
	
	/**
	 * Manual commands. "rkzt" and "ckzt" toggle their pause warning and throw if another warning
	 * is showing. The registration point re-registers the pallet. Other commands need standby:
	 * when empty they request empty pallets, "rkp" requests one inbound empty pallet, and anything
	 * else is sent as a single-byte command.
	 */
	@Override
	public void reset(Object cmd){
		Elevator device = this.device;
		if("rkzt".equals(cmd)){
			//切换入库暂停状态
			String warningMsg = device.getWarningMsg();
			if(warningMsg==null){
				device.setWarningMsg(入库暂停);
			}else{
				if(!入库暂停.equals(warningMsg))
					throw new RuntimeException(warningMsg);
				device.setWarningMsg(null);
			}
			return;
		}
		if("ckzt".equals(cmd)){
			//切换出库暂停状态
			String warningMsg = device.getWarningMsg();
			if(warningMsg==null){
				device.setWarningMsg(出库暂停);
			}else{
				if(!出库暂停.equals(warningMsg))
					throw new RuntimeException(warningMsg);
				device.setWarningMsg(null);
			}
			return;
		}
		if(托盘注册点){
			if(isEmpty())
				throw new IllegalStateException("上面未检测到托盘");
			String palletno = this.palletNo;
			if(palletno!=null){
				String error = 托盘注册点处理(palletno, false);
				if(error!=null)
					throw new RuntimeException(error);
			}else{
				托盘注册点处理(null, false);
			}
			return;
		}
		if(jobType!=50)
			throw new IllegalStateException("设备未待机");
		if(isEmpty()){
			if(getCurrentInst()!=null)
				throw new IllegalStateException("等上面指令执行完成后操作");
			if(!Boolean.TRUE.equals(device.getLocation()))
				throw new IllegalStateException("不在高位停准状态");
			// An empty elevator that is not the parent's empty-pallet arrival device does nothing.
			if(getParent().空盘抵达设备==this){
				String error = getParent().请求出空盘(this, cmd, 自动出空盘个数);
				if(error!=null)
					throw new IllegalStateException(error);
				return;
			}
		}else if("rkp".equals(cmd)){
			if(getCurrentInst()!=null)
				throw new IllegalStateException("等上面指令执行完成后操作");
			getParent().请求入空盘(this, 1);
		}else{
			SsXt parent = getParent();
			byte command;
			// A Number is sent as its byte value, and a String is decoded so "49" and "0x31" both
			// give 49; any other input, or text that cannot be decoded, falls back to 50.
			if(cmd instanceof Number){
				command = ((Number)cmd).byteValue();
			}else{
				try {
					if(cmd instanceof String)
						command = Integer.decode((String)cmd).byteValue();
					else
						command = 50;
				} catch (Exception e) {
					command = 50;
				}
			}
			Instruction myCurrInst = getCurrentInst();
			int jobNo;
			if(myCurrInst!=null){
				jobNo = myCurrInst.getJobNo();
				//指令任务号与设备任务号相同时，重新生成任务号
				if(jobNo==this.jobNo){
					jobNo = instLsnr.generateNextJobNo();
					myCurrInst.setJobNo(jobNo);
				}
			}else{
				jobNo = instLsnr.generateNextJobNo();
			}
			// The command is addressed to the next TransDevice's station when there is one,
			// otherwise to this device's own.
			short target = getNext() instanceof TransDevice ? ((TransDevice)getNext()).address : address;
			最近下发给PLC的电报 = parent.sendSingleByteCommand(this, target, command, jobNo);
			最近发送电报时间 = System.currentTimeMillis();
			if(debug>4)
				debug("调用了reset操作。command＝"+(char)command+"目标站="+target+",jobNo="+jobNo);
			// The pallet is linked to the new job number straight away, so tracking works before
			// the PLC reports it.
			if(!isEmpty() && this.palletNo!=null){
				analyzer.put任务号和托盘号(jobNo, this.palletNo);
				if(debug>1)
					debug("调用reset后，记录任务号："+jobNo+" 对应的托盘号 "+this.palletNo);
			}
		}
	}
	
	@Override
	public void 通知扫到条码(String code, Boolean 托盘来自wms请求){
		super.通知扫到条码(code, 托盘来自wms请求);
		// A job number of -1 marks the pallet as present at the high stop when a code arrives.
		if(jobNo==-1){
			device.setAvailable(true);
			device.setVerticalLocation(Boolean.TRUE);
		}
		if(code!=null){
			if(device.getWarningMsg()==" 未扫描到托盘号")
				device.setWarningMsg(null);
			//扫码后通知堆垛机做好取货准备
			if(Boolean.FALSE.equals(托盘来自wms请求) && 扫码后发取货准备 && preAddr!=null && getNext() instanceof Ddj){
				Ddj t = (Ddj)getNext();
				if(t.检测是否闲置(null)&&t.isEmpty()){
					Instruction temp = new Instruction();
					temp.setType("入库");
					temp.setFrom(preAddr);
					temp.setTo(preAddr);
					t.putReadyToExecuteStoreJob(temp);
					if(debug>1)
						debug("自动扫托盘条码后，通知"+t+"做好取货准备");
				}
			}
			
			if(托盘注册点){
				Instruction inst = analyzer.findInstructionByPalletNo(code);
				if(inst!=null){
					//同一托盘号的指令目标是此设备时，直接接收，否则作废
					if(preAddr!=null && preAddr.equals(inst.getTo())){
						debug("扫描到托盘条码时，自动接收到此设备的指令"+inst);
						接收任务(inst);
					}else{
						debug("扫描到托盘条码时，自动作废到此设备的指令"+inst);
						inst.setStatus(null);
						instLsnr.error(inst);
					}
				}
			}
			if(jobNo>0){
				//记录任务号对应的托盘号
				if(!托盘注册点 || Boolean.FALSE.equals(托盘来自wms请求) && !isEmpty()){
					analyzer.put任务号和托盘号(jobNo, code);
					if(debug>1 && 托盘来自wms请求!=null)
						debug((Boolean.FALSE.equals(托盘来自wms请求) ? "自动扫描到" : "手动设置")+"托盘号时，记录任务号 "+jobNo+" 对应的托盘号 "+code);
				}
			}
		}
	}
	/**
	 * Writes version 2, then height, the two pause flags and 入库任务列表, after the superclass state.
	 * 从文件中恢复状态 reads the same fields in the same order.
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException{
		//注意SAVE_VERSION以及写入顺序需与恢复时一致
		super.保存状态到文件(oos);
		final int SAVE_VERSION=2;
		oos.writeInt(SAVE_VERSION);
		oos.writeInt(height);
		oos.writeBoolean(device.getWarningMsg()==入库暂停);
		oos.writeBoolean(device.getWarningMsg()==出库暂停);
		oos.writeObject(入库任务列表);
	}
	@Override
	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		//注意SAVE_VERSION以及读取顺序需与保存时一致
		super.从文件中恢复状态(ois);
		int version = ois.readInt();
		// Version 1 data has no task list, so 入库任务列表 keeps its current value. The pause flags come
		// from a single warning text, so at most one of them is set.
		if(version>0){
			height = ois.readInt();
			if(ois.readBoolean())
				device.setWarningMsg(入库暂停);
			if(ois.readBoolean())
				device.setWarningMsg(出库暂停);
			if(version>1){
				入库任务列表=(LinkedList<Instruction>)ois.readObject();
			}
		}
	}
}
