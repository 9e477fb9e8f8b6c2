/*
 * Handles a stacker's report that the target cell is full, or that the shallow cell in front of a
 * deep cell is occupied, and plans relocation moves so that the job can go on. For a put, it asks
 * a remote service for two temporary cells and plans four moves: deep pallet out, shallow pallet
 * out, deep pallet back, shallow pallet back. For a pick, it either defers the current instruction
 * or hands off to 尝试临时转走浅货位上托盘. Planned moves are put into instQueue by negative priority, and
 * currInst is replaced inside synchronized(this). The map built in setLinkedDevices lets full-in
 * handling tell whether a transfer source is a conveyor.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	private volatile StockCell 最近执行任务的取货地址;
	/** 为true时，上报满入后也反馈放货动作完成 */
	boolean 反馈放货完成状态;
	/** key为输送设备的preAddr库位，value为堆垛机对接的输送设备 */
	private Map<StockCell, TransDevice> 库位号设备号映射;

	/**
	 * 处理设备上报的目标库位满入，或浅货位有货
	 * @param 是目标库位满入 true 目标库位满入；false 浅货位有货
	 */
	private void 设备上报满入(boolean 是目标库位满入) {
		Instruction curr = getCurrentInst();
		// Runs only while the current instruction is live, matches the job number the device
		// reported (the field, not the local declared further down) and is not yet FULL_IN; any
		// other report ends in the error branch at the end.
		if (!isCanceled(curr) && jobNo == curr.getJobNo() && !Instruction.FULL_IN.equals(curr.getStatus())) {
			if (!是目标库位满入) {
				synchronized (this) {
					if (!device.isEmpty()) {
						StockCell 要求操作的深库位 = 获取放货地址(curr);
						StockCell 深货位托盘临时转入库位 = null, 浅货位托盘临时转入库位=null, 浅货位库位=获取浅货位地址(要求操作的深库位);
						// When the shallow address equals the cell itself, no shallow cell lies in
						// front of it, so nothing is planned and the instruction is left
						// untouched.
						if(浅货位库位 == 要求操作的深库位) {
							debug("上报浅货位有货时，入库库位 "+要求操作的深库位+" 不是深库位");
							return;
						}
						// Asks for two temporary cells, because both pallets must be parked. If
						// fewer than two codes come back, or the call fails, the instruction is
						// marked FULL_IN and reported as an error below.
						ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 29, 
								new Object[]{要求操作的深库位.getKwbh(), get所有的临时入库库位列表(), Integer.valueOf(2)});
						if(ofs.isSuccess()) {
							String[] kwbh = (String[])ofs.getReturnedValue();
							if(kwbh.length < 2)
								debug("未找到存放深货位 "+要求操作的深库位+" 和浅货位 "+浅货位库位+" 上两个托盘的临时存放库位");
							else {
								深货位托盘临时转入库位 = new StockCell(kwbh[0]);
								浅货位托盘临时转入库位 = new StockCell(kwbh[1]);
							}
						} else
							dso.emitError(getID(), "获取临时转入浅货位出错："+ofs.getReturnedValue());
						if (深货位托盘临时转入库位 == null) {
							curr.setStatus(Instruction.FULL_IN);
							instLsnr.error(curr);
							return;
						}
						dso.emitError(getID(), "执行指令"+curr+"的放货操作时，检测到浅货位 "+浅货位库位+" 有货");
						clearWarning();
						Instruction 深库位托盘转回指令=null, 浅库位托盘临时转走指令=null, 浅库位托盘转回指令=null, 浅库位转入深库位指令=null;
						// This local shadows the device-reported jobNo field for the rest of the
						// block.
						int jobNo = instLsnr.generateNextJobNo();
						// The instruction number is derived from a fresh job number: for example,
						// 12 gives -30012. The job number itself stays curr's, since this move
						// continues the job the device is already running.
						Instruction 深货位托盘临时存放指令 = new Instruction(-jobNo - 30000);
						深货位托盘临时存放指令.setJobNo(curr.getJobNo());
						深货位托盘临时存放指令.setCarrierLoc(curr.getCarrierLoc());
						深货位托盘临时存放指令.setType("转库");
						深货位托盘临时存放指令.setProducer(curr.getProducer());
						深货位托盘临时存放指令.setCarrier(curr.getCarrier());
						// The source is the last pick address when one is known; otherwise it
						// falls back to the deep cell.
						深货位托盘临时存放指令.setFrom(最近执行任务的取货地址!=null ? 最近执行任务的取货地址 : 要求操作的深库位);
						深货位托盘临时存放指令.setTo(深货位托盘临时转入库位);
						深货位托盘临时存放指令.setRemark("放货时浅库位有货后，本来要入深货位"+curr.getTo()+"的托盘临时放到中转库位"+深货位托盘临时转入库位);
						深货位托盘临时存放指令.setStartToExecuteTime(System.currentTimeMillis());
						深货位托盘临时存放指令.step = curr.step;
						jobNo = instLsnr.generateNextJobNo();
						// curr itself is reused as the return move: it is reset to READY, given a
						// new job number, takes its pallet from the temporary cell, and restarts
						// at step 0.
						深库位托盘转回指令 = curr;
						深库位托盘转回指令.setStatus(Instruction.READY);
						深库位托盘转回指令.setJobNo(jobNo);
						深库位托盘转回指令.setFrom(深货位托盘临时转入库位);
						深库位托盘转回指令.step = 0;
						if(浅库位转入深库位指令 == null) {
							jobNo = instLsnr.generateNextJobNo();
							浅库位托盘临时转走指令 = new Instruction(-jobNo - 30000);
							浅库位托盘临时转走指令.setJobNo(jobNo);
							浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
							浅库位托盘临时转走指令.setType("转库");
							浅库位托盘临时转走指令.setProducer(curr.getProducer());
							浅库位托盘临时转走指令.setFrom(浅货位库位);
							浅库位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
							浅库位托盘临时转走指令.setRemark(curr.getTo()+"放货时浅库位"+浅货位库位+"有货后，浅货位上托盘临时放到中转库位"+浅货位托盘临时转入库位);
							浅库位托盘临时转走指令.setStartToExecuteTime(System.currentTimeMillis());
							jobNo = instLsnr.generateNextJobNo();
							浅库位托盘转回指令 = new Instruction(-jobNo - 30000);
							浅库位托盘转回指令.setJobNo(jobNo);
							浅库位托盘转回指令.setCarrierLoc(curr.getCarrierLoc());
							浅库位托盘转回指令.setType("转库");
							浅库位托盘转回指令.setProducer(curr.getProducer());
							浅库位托盘转回指令.setFrom(浅货位托盘临时转入库位);
							浅库位托盘转回指令.setTo(浅货位库位);
							浅库位托盘转回指令.setRemark(curr.getTo()+"放货时浅库位 "+浅货位库位+" 上托盘从中转库位"+浅货位托盘临时转入库位+"转回");
							浅库位托盘转回指令.setStartToExecuteTime(System.currentTimeMillis());
						}
						synchronized (this) {
							if(浅库位转入深库位指令 == null) {
								浅库位托盘转回指令.priority = -2;
								instQueue.insertBeforeFirst(浅库位托盘转回指令);
								analyzer.getInstsContainer(浅库位托盘转回指令.getProducer()).add(浅库位托盘转回指令);
							}
							// The priorities rise from -5 for the current move, to -4 shallow out,
							// -3 deep back and -2 shallow back, matching the order in which the
							// moves must run.
							深库位托盘转回指令.priority = -3;
							instQueue.insertBeforeFirst(深库位托盘转回指令);
							if(浅库位转入深库位指令 == null) {
								浅库位托盘临时转走指令.priority = -4;
								instQueue.insertBeforeFirst(浅库位托盘临时转走指令);
								analyzer.getInstsContainer(浅库位托盘临时转走指令.getProducer()).add(浅库位托盘临时转走指令);
							} else {
								浅库位转入深库位指令.priority = -4;
								instQueue.insertBeforeFirst(浅库位转入深库位指令);
								analyzer.getInstsContainer(浅库位转入深库位指令.getProducer()).add(浅库位转入深库位指令);
							}
							深货位托盘临时存放指令.priority = -5;
							// Replacing currInst makes parking the deep pallet the very next move.
							currInst = 深货位托盘临时存放指令;
							analyzer.getInstsContainer(深货位托盘临时存放指令.getProducer()).add(深货位托盘临时存放指令);
						}
						return;
					} else {
						StockCell 要求操作的深库位 = 获取取货地址(curr);
						StockCell 浅货位库位 = 获取浅货位地址(要求操作的深库位);
						// An inbound-type instruction aimed at the shallow cell is built only to
						// be passed to updateCellData.
						final Instruction x = new Instruction(0);
						x.setType("入库");
						x.setTo(浅货位库位);
						instLsnr.updateCellData(x);
						// With positive priority, curr yields to another executable queued
						// instruction and is requeued. Its priority rises by one per deferral (3
						// becomes 4) and is capped at Integer.MAX_VALUE so it cannot overflow.
						if(curr.priority > 0) {
							synchronized (this) {
								Instruction 下一个可执行的任务 = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null; 
								if(下一个可执行的任务 == null)
									;//不处理
								else {
									//先执行其它可执行的指令，当前指令放回队列并提高优先级
									currInst = 下一个可执行的任务;
									instQueue.put(curr);
									if(curr.priority < Integer.MAX_VALUE)
										curr.priority++;
									clearWarning();
									return;
								}
							}
						}
						dso.emitError(getID(), "执行指令"+curr+"的取货操作时，检测到浅货位 "+浅货位库位+" 有货");
						// Both outcomes return; the warning is cleared only when the helper found
						// a temporary cell, so the helper's warning stays visible otherwise.
						if(尝试临时转走浅货位上托盘(curr, 要求操作的深库位, 浅货位库位, "取") == null)
							return;
						clearWarning();
						return;
					}
				}
			}
			if(!analyzer.isOutward(curr))
				instLsnr.updateCellData(curr);
			curr.setStatus(Instruction.FULL_IN);
			instLsnr.error(curr);
			// When a source is set, a copy carrying the same number and target is reported, so
			// curr keeps its own type and source.
			if(反馈放货完成状态) {
				Instruction x;
				if(curr.getFrom() != null) {
					x = new Instruction(curr.getNo());
					x.setType("入库");
					x.setTo(curr.getTo());
					x.setStatus(Instruction.FULL_IN);
				} else
					x = curr;
				反馈作业指令放货动作完成(x, false);
			}
			// A loaded transfer whose source is not a conveyor's preAddr is sent back to its
			// source; changeDestination receives the old target.
			if(analyzer.isTransfer(curr) && !isEmpty() && 找到对接输送设备(curr.getFrom())==null) {
				if (debug > 0)
					debug("执行 "+curr+" 时上报满入，自动将托盘转回到出库库位");
				StockCell 修改前库位号 = curr.getTo();
				curr.setTo(curr.getFrom());
				changeDestination(curr, 修改前库位号);
			}
		} else
			dso.emitError(getID(), 是目标库位满入 ? "满入"
					: "浅库位有货时设备上报的任务号 "+jobNo+(curr!=null?"不同于当前指令 "+curr+" 的任务号"+curr.getJobNo():""));
	}

	/**
	 * 设置对接的设备，并按各输送设备的preAddr建立库位到输送设备的映射
	 * @param linkedDevices 对接的设备
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setLinkedDevices(DeviceFacade[] linkedDevices) {
		super.setLinkedDevices(linkedDevices);
		// The map is rebuilt on every call, so it reflects only the latest linked devices.
		库位号设备号映射 =  new Hashtable<StockCell, TransDevice>();
		TransDevice sx = null;
		// A device that fails the cast, or has a null preAddr (Hashtable rejects null keys), is
		// logged and skipped. When two devices share a preAddr, the later one wins.
		for(DeviceFacade x : linkedDevices)
			try {
				if(x != null) {
					sx = (TransDevice)x;
					库位号设备号映射.put(sx.preAddr, sx);
				}
			} catch (Exception e) {
				debug(x.getID()+".preAddr="+(sx == x ? sx.preAddr : null));
			}
	}

	TransDevice 找到对接输送设备(StockCell 目标库位) {
		// The null guard matters because Hashtable.get throws on a null key; null is returned
		// before the map is built.
		return 库位号设备号映射==null||目标库位==null ? null : 库位号设备号映射.get(目标库位);
	}

	/** 取得任务队列中各指令及当前指令的取货库位列表，以逗号分隔、单引号括起；没有时返回null */
	private String 获取所有的临时出库库位列表() {
		// Queued sources come first, then the current one: queue sources A and B plus current C
		// give 'A','B','C'. Null means there is no current instruction or no source at all.
		Instruction inst = getCurrentInst();
		if (inst == null || instQueue.size() == 0 && inst.getFrom() == null)
			return null;
		StringBuffer result = new StringBuffer();
		StockCell 出库库位;
		Enumeration<Instruction> x = instQueue.elements();
		while(x.hasMoreElements()) {
			Instruction 队列中的指令 = x.nextElement();
			if((出库库位 = 队列中的指令.getFrom()) != null) {
				if(result.length() > 0) result.append(',');
				result.append('\'').append(出库库位).append('\'');
			}
		}
		if((出库库位 = inst.getFrom()) != null) {
			if(result.length() > 0) result.append(',');
			result.append('\'').append(出库库位).append('\'');
		}
		return result.length() > 0 ? result.toString() : null;
	}

	/**
	 * 操作深货位前，尝试将浅货位上的托盘临时转到中转库位
	 * @return 找不到中转库位时返回null；生成了转走指令时返回中转库位；否则返回要求操作的深库位
	 */
	private StockCell 尝试临时转走浅货位上托盘(final Instruction curr, final StockCell 要求操作的深库位, final StockCell 浅货位库位, String 操作原因) {
		StockCell 浅货位托盘临时转入库位=null;
		// Unlike the put path, one temporary cell is enough here; none found sets a device warning
		// and returns null.
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 29, 
				new Object[]{要求操作的深库位.getKwbh(), get所有的临时入库库位列表()});
		if(ofs.isSuccess()) {
			String[] kwbh = (String[])ofs.getReturnedValue();
			if(kwbh.length < 1)
				debug("未找到存放浅货位 "+浅货位库位+" 上托盘的临时存放库位");
			else
				浅货位托盘临时转入库位 = new StockCell(kwbh[0]);
		} else
			dso.emitError(getID(), "获取临时转入浅货位出错："+ofs.getReturnedValue());
		if (浅货位托盘临时转入库位 == null) {
			device.setWarningMsg("找不到浅货位上托盘临时存放地址");
			if (debug > 0) {
				debug("尝试执行指令 "+curr+" 前，检测到目标库位的浅货位上有货，尝试转走浅货位 "+浅货位库位+" 上托盘前，未找到临时中转库位");
			}
			return null;
		} else
			clearWarning();

		//放货库位由本堆垛机负责，或取货处的输送设备可以承接出库托盘时，才转走浅货位上托盘
		if(curr.getTo()!=null && analyzer.getDdjTo(curr)==this 
		|| analyzer.getSsjFrom(curr).检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), curr)) {
			Instruction 浅货位托盘临时转走指令 = null;
			Instruction 浅库位托盘转回指令 = null;
			
			// A non-null reply is taken as the away move and gets no return move, so 浅库位托盘转回指令
			// stays null.
			ofs = RemoteAccesser.commitRequest(100, 30, 
					new Object[]{curr, 浅货位库位.getKwbh(), 浅货位托盘临时转入库位.getKwbh(), getID()});
			if(ofs.isSuccess()) {
				Instruction x = (Instruction) ofs.getReturnedValue();
				if(x != null) {
					int jobNo = instLsnr.generateNextJobNo();
					浅货位托盘临时转走指令 = x;
					浅货位托盘临时转走指令.setJobNo(jobNo);
					浅货位托盘临时转走指令.setCarrierLoc(getID());
					浅货位托盘临时转走指令.setProducer(curr.getProducer());
					浅货位托盘临时转走指令.setRemark(new StringBuilder(String.valueOf(操作原因)).append("深货位 ")
							.append(要求操作的深库位).append(" 上托盘时，浅库位 ").append(浅货位库位)
							.append(" 上托盘转入浅货位").append(浅货位托盘临时转入库位)
							.toString());
					浅货位托盘临时转走指令.setStartToExecuteTime(
						System.currentTimeMillis());
					if (debug > 1)
						debug(浅货位托盘临时转走指令.getRemark() + " 永久指令 "+ 浅货位托盘临时转走指令);
				}
			} else
				dso.emitError(getID(), "生成浅货位整托盘转库指令出错："+ofs.getReturnedValue());
			
			if (浅货位托盘临时转走指令 == null) {
				int jobNo = instLsnr.generateNextJobNo();
				// Fallback pair numbered -jobNo-10000: for example, job 7 gives -10007.
				浅货位托盘临时转走指令 = new Instruction(-jobNo - 10000);
				浅货位托盘临时转走指令.setJobNo(jobNo);
				浅货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
				浅货位托盘临时转走指令.setType("转库");
				浅货位托盘临时转走指令.setProducer(curr.getProducer());
				浅货位托盘临时转走指令.setFrom(浅货位库位);
				浅货位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
				浅货位托盘临时转走指令.setRemark(new StringBuilder(String.valueOf(操作原因)).append("深货位 ")
						.append(要求操作的深库位).append(" 上托盘时，浅货位 ").append(浅货位库位)
						.append(" 上托盘临时放入中转库位 ").append(浅货位托盘临时转入库位)
						.toString());
				浅货位托盘临时转走指令.setStartToExecuteTime(
					System.currentTimeMillis());
	
				jobNo = instLsnr.generateNextJobNo();
				浅库位托盘转回指令 = new Instruction(-jobNo - 10000);
				浅库位托盘转回指令.setJobNo(jobNo);
				浅库位托盘转回指令.setCarrierLoc(curr.getCarrierLoc());
				浅库位托盘转回指令.setType("转库");
				浅库位托盘转回指令.setProducer(curr.getProducer());
				浅库位托盘转回指令.setFrom(浅货位托盘临时转入库位);
				浅库位托盘转回指令.setTo(浅货位库位);
				浅库位托盘转回指令.setRemark(new StringBuilder(String.valueOf(操作原因)).append("深货位 ")
						.append(要求操作的深库位).append(" 上托盘时，浅货位 ").append(浅货位库位)
						.append(" 上托盘从中转库位 ").append(浅货位托盘临时转入库位)
						.append(" 转回").toString());
				浅库位托盘转回指令.setStartToExecuteTime(
					System.currentTimeMillis());
				if (debug > 1)
					debug(浅货位托盘临时转走指令.getRemark() + " 临时指令 "+ 浅货位托盘临时转走指令);
			}
			
			synchronized (this) {
				if(浅库位托盘转回指令!=null) {
					浅库位托盘转回指令.priority = -2;
					instQueue.insertBeforeFirst(浅库位托盘转回指令);
					analyzer.getInstsContainer(浅库位托盘转回指令.getProducer()).add(浅库位托盘转回指令);
				}
				// curr is requeued only if this device carries it and the analyzer still knows its
				// job. A transfer gets -1 and so runs after the shallow return at -2; any other
				// instruction gets -3 and runs before it.
				if(curr.getCarrierLoc()==getID() && analyzer.findBy(null, curr.getJobNo())!=null) {
					curr.setStatus(Instruction.READY);
					curr.priority = analyzer.isTransfer(curr) ? -1 : -3;
					instQueue.insertBeforeFirst(curr);
				}
				if(浅货位托盘临时转走指令!=null) {
					浅货位托盘临时转走指令.priority = -4;
					currInst = 浅货位托盘临时转走指令;
					analyzer.getInstsContainer(浅货位托盘临时转走指令.getProducer()).add(浅货位托盘临时转走指令);
				}
			}
			return 浅货位托盘临时转入库位;
		}
		return 要求操作的深库位;
	}
}
