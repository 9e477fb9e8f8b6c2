package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class AgvCar extends DeviceFacade<Agv> implements MessageHandler,MotorStatusChangeObserver,MessageResender{
	/**
	 * 是否双伸货叉
	 */
	boolean 双伸货叉=false;
	/*是否需要在全部完成（满入和空出）时反馈放货动作完成*/
	boolean 反馈放货完成状态;
	/*库位到接驳设备的映射关系，根据库位可以快速查找到接驳设备*/
	private Map<StockCell,TransDevice> 库位号设备号映射;
	private volatile StockCell 最近执行任务的取货地址;
	private void 设备上报满入(boolean 接上入下 ) {
		Instruction runningInst = getCurrentInst(); //本设备上报的任务号必须跟当前指令的任务号一致。
		// A repeated full-in report for an instruction already marked FULL_IN is ignored.
		if( !isCanceled(runningInst)  &&  jobNo == runningInst.getJobNo()
				&& !Instruction.FULL_IN.equals(runningInst.getStatus()) ){
			if( !接上入下 ) {
				synchronized( this ) {
					if( !device.isEmpty() ) {
						//放货时浅货位有货：深、浅货位上的两个托盘都临时转到中转库位
						StockCell 目标地址 = 获取放货地址(runningInst);
						StockCell 深货位托盘中转库位 = null;
						StockCell 浅货位托盘中转库位 = null;
						StockCell 放货地址浅货位 = 获取浅货位地址(目标地址);
						// A shallow address equal to the target means the target is not a deep
						// cell, so there is no shallow pallet to move aside.
						if( 放货地址浅货位==目标地址 ) {
							debug("上报浅货位有货时，入库库位 "+目标地址+" 不是深库位");
							return;
						}
						// This asks for two transit cells. cells[0] takes the pallet on the car
						// and cells[1] takes the shallow pallet.
						ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
								new Object[] { 目标地址.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2) });
						if( response.isSuccess() ){
							String[] cells = (String[])response.getReturnedValue();
							if( cells.length<2 ) {
								debug("未找到存放深货位 "+目标地址+" 和浅货位 "+放货地址浅货位+" 上两个托盘的临时存放库位");
							}else {
								深货位托盘中转库位 = new StockCell(cells[0]);
								浅货位托盘中转库位 = new StockCell(cells[1]);
							}
						}else {
							dso.emitError(getID(), "获取临时转入浅货位出错："+response.getReturnedValue());
						}
						// If the request fails or returns fewer than two cells, the put is closed
						// as FULL_IN and reported as an error, with nothing queued.
						if( 深货位托盘中转库位==null ) {
							runningInst.setStatus(Instruction.FULL_IN);
							instLsnr.error(runningInst);
							return;
						}
						dso.emitError(getID(), "执行指令"+runningInst+"的放货操作时，检测到浅货位 "+放货地址浅货位+" 有货");
						clearWarning();
						Instruction outInst = null; //浅货位托盘转走指令
						Instruction inInst = null; //浅货位托盘转回指令
						Instruction 已有转出指令 = null;
						//车上托盘先临时放到中转库位
						int 转出序号 = instLsnr.generateNextJobNo();
						// The number is the negated job number minus 30000, so job 12 gives
						// -30012. It keeps the running instruction's job number, while the running
						// instruction gets a fresh one at 80.
						Instruction 深货位托盘转出指令 = new Instruction(-转出序号-30000);
						深货位托盘转出指令.setJobNo(runningInst.getJobNo());
						深货位托盘转出指令.setCarrierLoc(runningInst.getCarrierLoc());
						深货位托盘转出指令.setType("转库");
						深货位托盘转出指令.setProducer(runningInst.getProducer());
						深货位托盘转出指令.setCarrier(runningInst.getCarrier());
						// If no pickup address was recorded, the target cell is used as the
						// source.
						深货位托盘转出指令.setFrom(最近执行任务的取货地址!=null ? 最近执行任务的取货地址 : 目标地址);
						深货位托盘转出指令.setTo(深货位托盘中转库位);
						深货位托盘转出指令.setRemark("放货时浅库位有货后，本来要入深货位"+runningInst.getTo()+"的托盘临时放到中转库位"+深货位托盘中转库位);
						深货位托盘转出指令.step = runningInst.step;
						//当前指令改为从中转库位重新入深货位
						int 新任务号 = instLsnr.generateNextJobNo();
						runningInst.setStatus(Instruction.READY);
						runningInst.setJobNo(新任务号);
						runningInst.setFrom(深货位托盘中转库位);
						runningInst.step = 0;
						if( runningInst.getFootprint()!=null && runningInst.getTo()==目标地址 ) {
							"拣选回库".equals(runningInst.getType());
						}
						if( 已有转出指令==null ) {
							int outJobNo = instLsnr.generateNextJobNo();
							outInst = new Instruction(-outJobNo-30000);
							outInst.setJobNo(outJobNo);
							outInst.setCarrierLoc(runningInst.getCarrierLoc());
							outInst.setType("转库");
							outInst.setProducer(runningInst.getProducer());
							outInst.setFrom(放货地址浅货位);
							outInst.setTo(浅货位托盘中转库位);
							outInst.setRemark(runningInst.getTo()+"放货时浅库位"+放货地址浅货位+"有货后，浅货位上托盘临时放到中转库位"+浅货位托盘中转库位);
							int inJobNo = instLsnr.generateNextJobNo();
							inInst = new Instruction(-inJobNo-30000);
							inInst.setJobNo(inJobNo);
							inInst.setCarrierLoc(runningInst.getCarrierLoc());
							inInst.setType("转库");
							inInst.setProducer(runningInst.getProducer());
							inInst.setFrom(浅货位托盘中转库位);
							inInst.setTo(放货地址浅货位);
							inInst.setRemark(runningInst.getTo()+"放货时浅库位 "+放货地址浅货位+" 上托盘从中转库位"+浅货位托盘中转库位+"转回");
						}
						// Each insertBeforeFirst goes ahead of the last one, so the queue ends up
						// as outInst, runningInst, inInst. The deep-cell pallet move runs first as
						// currInst, then the shallow pallet moves out, then the deep put is
						// retried, then the shallow pallet comes back.
						synchronized( this ) {
							if( 已有转出指令==null ) {
								inInst.priority = -2;
								instQueue.insertBeforeFirst(inInst);
								analyzer.getInstsContainer(inInst.getProducer()).add(inInst);
							}
							runningInst.priority = -3;
							instQueue.insertBeforeFirst(runningInst);
							if( 已有转出指令==null ) {
								outInst.priority = -4;
								instQueue.insertBeforeFirst(outInst);
								analyzer.getInstsContainer(outInst.getProducer()).add(outInst);
							}else {
								已有转出指令.priority = -4;
								instQueue.insertBeforeFirst(已有转出指令);
								analyzer.getInstsContainer(已有转出指令.getProducer()).add(已有转出指令);
							}
							深货位托盘转出指令.priority = -5;
							currInst = 深货位托盘转出指令;
							analyzer.getInstsContainer(深货位托盘转出指令.getProducer()).add(深货位托盘转出指令);
						}
						return;
					}
					//取货时浅货位有货
					StockCell 取货地址 = 获取取货地址(runningInst);
					StockCell 取货地址浅货位 = 获取浅货位地址(取货地址);
					// This dummy 入库 to the shallow cell updates the cell data so the cell shows
					// the pallet the device found there.
					Instruction tmpInst = new Instruction(0);
					tmpInst.setType("入库");
					tmpInst.setTo(取货地址浅货位);
					instLsnr.updateCellData(tmpInst);
					// Another instruction may cut in only when the current one has a positive
					// priority. Otherwise the shallow pallet is moved aside.
					if( runningInst.priority > 0 ) {
						synchronized( this ) {
							Instruction newInst =  instQueue.size()>0 ? 从任务队列中取一条可执行的指令(true) : null;
							if( newInst!=null ) {//有可以插空执行的
								currInst = newInst; //切换当前指令
								instQueue.put(runningInst); //该指令加回队列
								// The cap stops priority++ from wrapping to a negative value,
								// which would move the instruction to the front.
								if( runningInst.priority < Integer.MAX_VALUE ) {
									runningInst.priority++; //因为发生了插队，所以该指令优先级需往后排
								}
								clearWarning(); //清除告警
								return;
							}
						}
					}
					//没找到可插空的指令,继续执行当前指令。
					dso.emitError(getID(), "执行指令"+runningInst+"的取货操作时，检测到浅货位 "+取货地址浅货位+" 有货");
					StockCell temporaryPos =this.尝试临时转走浅货位上托盘(runningInst, 取货地址, 取货地址浅货位,"取");
					// If no transit cell was found, the warning set at 245 is left in place.
					if( temporaryPos==null ) {
						return;
					}
					clearWarning(); //清除告警
					return;
				}
			}
			// Cell data is updated here only for instructions that are not outward.
			if( !analyzer.isOutward(runningInst) ) {
				instLsnr.updateCellData(runningInst);
			}
			runningInst.setStatus(Instruction.FULL_IN);
			instLsnr.error(runningInst);
			if( 反馈放货完成状态 ) {
				Instruction feedbackInst;
				// An instruction with a source reports a separate 入库 record with the same number.
				// Otherwise the instruction itself is reported.
				if( runningInst.getFrom()!=null ) {
					feedbackInst = new Instruction(runningInst.getNo());
					feedbackInst.setType("入库");
					feedbackInst.setTo(runningInst.getTo());
					feedbackInst.setStatus(Instruction.FULL_IN);
				}else {
					feedbackInst = runningInst;
				}
				反馈作业指令放货动作完成(feedbackInst, false);
			}
			//车上有托盘且源库位没有接驳设备时，将托盘转回源库位
			if( analyzer.isTransfer(runningInst) && !isEmpty()
					&& 找到对接输送设备(runningInst.getFrom())==null ) {
				if( debug>0 ) {
					debug("执行 "+runningInst+" 时上报满入，自动将托盘转回到出库库位");
				}
				StockCell 原目标地址 = runningInst.getTo();
				runningInst.setTo(runningInst.getFrom());
				changeDestination(runningInst, 原目标地址);
			}
		}else{
			dso.emitError(getID(),
					  接上入下?"满入":"浅库位有货时设备上报的任务号 "+jobNo
				     +(runningInst!=null? 
				      "不同于当前指令 "+runningInst+" 的任务号"+runningInst.getJobNo()
				      : ""));
		}
		
	}
	@Override
	public void setLinkedDevices( DeviceFacade[] devices ){
		super.setLinkedDevices(devices);	
		// The map is rebuilt on every call. Both preAddr and preAddr2 map to the same device, and
		// a later device with the same cell replaces an earlier one. A device that fails the cast
		// is logged and skipped.
		库位号设备号映射 = new Hashtable<>();
		TransDevice deviceInstance = null;
		for (DeviceFacade dev : devices) {
			try {
				if( dev!=null ) {
					deviceInstance = ((TransDevice) dev);
					
					if(deviceInstance.preAddr!=null) {
						库位号设备号映射.put(deviceInstance.preAddr, deviceInstance);
					}
					if(deviceInstance.preAddr2!=null) {
						库位号设备号映射.put(deviceInstance.preAddr2, deviceInstance);
					}
				}
			} catch (Exception e) {
				debug(dev+".preAddr="+(deviceInstance!=null?deviceInstance.preAddr:null));
			}			
		}
	
	}
	/**
	 * Returns null when the map is unset, the target is null, or no device serves that cell.
	 */
	TransDevice 找到对接输送设备( StockCell target ){
		return 库位号设备号映射!=null&&target!=null?库位号设备号映射.get(target):null;
	}
	/**
	 * 尝试将深货位前浅货位上的托盘临时转到中转库位
	 * @param runningInst 当前指令
	 * @param pickupPos 深货位
	 * @param dropPos 浅货位
	 * @param actionName 取或放
	 * @return 浅货位上的托盘临时放到的货位地址
	 */
	private StockCell 尝试临时转走浅货位上托盘(Instruction runningInst, StockCell pickupPos, StockCell dropPos, String actionName /*取或放*/ ) {
		StockCell temporaryPos=null;
		ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29,
				new Object[] { pickupPos.getKwbh(), 获取所有的临时入库库位列表() });
		if( response.isSuccess() ){
			String[] cells = (String[])response.getReturnedValue();
			if( cells.length<1 ) {
				debug("未找到存放浅货位 "+dropPos+" 上托盘的临时存放库位");
			}else {
				temporaryPos = new StockCell(cells[0]);
			}
		}else {
			dso.emitError(getID(), "获取临时转入浅货位出错："+response.getReturnedValue());
		}
		if(temporaryPos==null) {
			device.setWarningMsg("找不到浅货位上托盘临时存放地址");

			if( debug>0 ) {
				debug("尝试执行指令 "+runningInst+" 前，检测到目标库位的浅货位上有货，尝试转走浅货位 "+dropPos+" 上托盘前，未找到临时中转库位");
			}  
			return null;
		}
		clearWarning();
		Instruction outInst = null; //浅货位托盘转走指令
		Instruction inInst = null; //还拿原来的托盘回浅货位
		
		if( outInst == null ) {
			int jobNo = instLsnr.generateNextJobNo();
			// Job 7 gives -10007. This differs from the -30000 offset used for the put-side moves.
			outInst = new Instruction(-jobNo-10000);
			outInst.setJobNo(jobNo);
			outInst.setCarrierLoc(runningInst.getCarrierLoc());
			outInst.setType("转库");
			outInst.setProducer(runningInst.getProducer());
			outInst.setFrom(dropPos);
			outInst.setTo(temporaryPos);
			outInst.setRemark(actionName+"深货位 "+pickupPos+" 上托盘时，浅货位 "+dropPos+" 上托盘临时放入中转库位 "+temporaryPos);
			int jobNo2 = instLsnr.generateNextJobNo();
			inInst = new Instruction(-jobNo2-10000);
			inInst.setJobNo(jobNo2);
			inInst.setCarrierLoc(runningInst.getCarrierLoc());
			inInst.setType("转库");
			inInst.setProducer(runningInst.getProducer());
			inInst.setFrom(temporaryPos);
			inInst.setTo(dropPos);
			inInst.setRemark(actionName+"深货位 "+pickupPos+" 上托盘时，浅货位 "+dropPos+" 上托盘从中转库位 "+temporaryPos+" 转回");
		}
		synchronized( this ) {
			if(inInst!=null) { //必须优先于outInst添加到队列
				inInst.priority = -2;
				instQueue.insertBeforeFirst(inInst);
				analyzer.getInstsContainer(inInst.getProducer()).add(inInst);
			}
			runningInst.setStatus(Instruction.READY);  //重新设为就绪
			// A transfer instruction is queued at -1, other instructions at -3. Either way it runs
			// after outInst at -4.
			runningInst.priority = analyzer.isTransfer(runningInst)?-1:-3;
			instQueue.insertBeforeFirst(runningInst); //当前指令加回队列
			if(outInst!=null) { //设为当前指令，最先执行
				outInst.priority = -4;
				currInst = outInst;
				analyzer.getInstsContainer(outInst.getProducer()).add(outInst);
			}
		}
		return temporaryPos;
	}
	
	/**
	 * An empty-out reported during an inward instruction is only logged. Status and cell data are
	 * left unchanged.
	 */
	private synchronized void 设备上报空出() {
		Instruction runningInst = this.currInst;
		if( !isCanceled(runningInst)  &&  jobNo == runningInst.getJobNo() ){
			if( analyzer.isInward(runningInst) ) {
				debug("出现错误：执行入库作业指令 "+runningInst+" 时，出现空出。此时列层值为 "+device.getColumn()+","+device.getLayer());
				return;
			}
			runningInst.setStatus(Instruction.EMPTY_OUT); 
			instLsnr.error(runningInst);
			instLsnr.updateCellData(runningInst);
			//双伸情形下，若队列中有源库位是当前转库指令目标库位的转库指令，将其重新调度
			if( 双伸货叉 && "转库".equals(runningInst.getType()) ) {
				boolean needResetStatus=false;
				Enumeration instQueueItr = instQueue.elements();
				StockCell currInstDestCell=runningInst.getTo();
				while( instQueueItr.hasMoreElements() ){
					Instruction inst = (Instruction)instQueueItr.nextElement();
					if( !"转库".equals(inst.getType()) ) continue;  //只处理源库位是当前指令目标库位的转库指令
					if( currInstDestCell.equals(inst.getFrom()) ) {
						needResetStatus = true;
						inst.setStatus(null); //重调度
						instLsnr.error(inst);
						// Only the first queued transfer leaving the emptied destination cell is
						// rescheduled.
						break; //只处理找到的第一条
					}
				}
				if( needResetStatus ) {
					clearWarning(); //清告警
				}
			}
			removeReadyToExecuteStoreJob(runningInst);
			fetchNext(runningInst);
			if( 反馈放货完成状态 ) {
				// When a destination is set, a 整盘出库 record with the same number and source is
				// reported instead of the instruction.
				if(runningInst.getTo()!=null) {
					Instruction tmp = new Instruction(runningInst.getNo());
					tmp.emptySalvers=runningInst.emptySalvers;
					tmp.setType("整盘出库");
					tmp.setFrom(runningInst.getFrom());
					tmp.setCarrier(runningInst.getCarrier());
					tmp.setProducer(runningInst.getProducer());
					runningInst = tmp;
				}
				反馈作业指令放货动作完成(runningInst, false);
			}
		}
	}
	private void 设备上报开始执行任务(int jobNo) {
		if( debug>7 ) {
			debug("从待机转入运行 "+Integer.toHexString(jobNo)+", 此时上报任务号 "+this.jobNo);
		}
		switch( jobNo ){
			case 0x37:
				if( screenID != null ){
					Screen.writeMessage(screenID, "召回,起始列 "+device.getColumn()+",起始层 "+device.getLayer());
				}
				break;
			case 0x38:
				if( screenID != null ){
					Screen.writeMessage(screenID, "急停,列层 "+device.getColumn()+"，"+device.getLayer()+"叉"+(device.getForkPos()==0x84?"在":"不在")+"原位");				
				}
				break;
		}
	}
}
