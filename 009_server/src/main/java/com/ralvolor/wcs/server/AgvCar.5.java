package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class AgvCar extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	/**
	 * 指令电报模板，为null时通过OPC下发指令
	 */
	static byte[] COMMAND_BYTES = null;
	/**
	 * 库位状态检测接口
	 */	
	CellStatusChecker 库位状态检测接口;

	/**
	 * 最近执行的已经调度执行任务的取货库位
	 */
	private volatile StockCell 最近执行任务的取货地址 = null;
	/**
	 * 最近执行的已经调度执行任务的放货库位
	 */
	private volatile StockCell 最近执行任务的放货地址 = null;
	/**
	 * 最近执行的已经调度执行任务的取货库位对接的输送设备
	 */
	private volatile TransDevice 当前取货任务的取货设备 = null;
	/**
	 * 最近执行的已经调度执行任务的放货库位对接的输送设备
	 */
	private volatile TransDevice 当前放货任务的卸货设备 = null;
	/**
	 * 提前传递到输送设备的任务号，下发执行电报后重置为-1
	 */
	private volatile int 提前传递到输送设备的任务号 = -1;
	
	/**
	 * 深货位对应排号对应浅货位排号
	 */
	Map<String, String> 深浅货位排号对应关系;

	private Instruction 最近执行的取货准备任务;

	/**
	 * 设备离取货库位较远时，是否先发取货准备
	 */
	boolean 取货前发取货准备;

	/**
	 * 执行深货位取货任务前预处理
	 * @return 返回true或false表示已做了预处理（是否成功调度了任务），返回null表示没有处理，可以继续处理
	 */
	private Boolean 执行深货位取货任务前预处理(Instruction boundFor, boolean empty, boolean deep) {
		boolean putIn = !empty && !deep;
		String direction = putIn ? "入" : "取";
		StockCell cell = putIn ? 获取放货地址(boundFor) : 获取取货地址(boundFor);
		StockCell shallowCell = 获取浅货位地址(cell);
		
		if (deep) {
			StockCell currentPickupCell = cell;
			StockCell currentShallowCell = shallowCell;
			
			StockCell to = boundFor.getTo();
			StockCell toShallowCell = 获取浅货位地址(to);
			
			// Identity comparison is intended: 获取浅货位地址 returns the same object when the cell has
			// no deep-to-shallow mapping, so this holds only when the pickup cell is itself
			// shallow. The second test means the destination is the deep cell behind it.
			if (currentShallowCell == currentPickupCell && toShallowCell.equals(currentPickupCell)) {
				// 浅货位上托盘要放到其对应的深货位
				if (to == toShallowCell) {
					return null;
				}
				if (!库位状态检测接口.检测是否空库位(to)) {
					// 深货位上有托盘，先把两个托盘都放到临时存放库位上再交换
					StockCell tmpStorage = null, tmpStorage2 = null;

					ObjectFromServlet of = RemoteAccesser.commitRequest(100, 29,
							new Object[]{to.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
					if (of.isSuccess()) {
						String[] pair = (String[])of.getReturnedValue();
						if (pair.length < 2) {
							debug("未找到存放深货位 "+to+" 和浅货位 "+currentPickupCell+" 上两个托盘的临时存放库位");
						} else {
							tmpStorage = new StockCell(pair[0]);
							tmpStorage2 = new StockCell(pair[1]);
						}
					} else {
						dso.emitError(getID(), "获取临时转入浅货位出错："+of.getReturnedValue());
					}
					
					// If the request fails or returns fewer than two cells, nothing is scheduled
					// and false is returned.
					if (tmpStorage == null) {
						return false;
					}
					
					int jobNo = instLsnr.generateNextJobNo();
					// The instruction id comes from the job number, e.g. jobNo 15 gives -20015.
					Instruction newInst = new Instruction(-jobNo-20000);
					newInst.setJobNo(jobNo);
					newInst.setCarrierLoc(boundFor.getCarrierLoc());
					newInst.setType("转库");
					newInst.setProducer(boundFor.getProducer());
					newInst.setFrom(currentPickupCell);
					newInst.setTo(tmpStorage2);
					newInst.setRemark("浅货位上托盘放深货位前，浅货位上托盘临时放到中转库位"+tmpStorage2);
					newInst.setCarrier(boundFor.getCarrier());
					
					jobNo = instLsnr.generateNextJobNo();
					Instruction newInst2 = new Instruction(-jobNo-20000);
					newInst2.setJobNo(jobNo);
					newInst2.setCarrierLoc(boundFor.getCarrierLoc());
					newInst2.setType("转库");
					newInst2.setProducer(boundFor.getProducer());
					newInst2.setFrom(to);
					newInst2.setTo(tmpStorage);
					newInst2.setRemark("浅货位上托盘放深货位前，深货位托盘临时转存到中转库位"+tmpStorage);
					
					// boundFor is reused and its from/to are overwritten, so the original
					// destination now applies only to this third move.
					Instruction newInst3 = boundFor;
					newInst3.setFrom(tmpStorage2);
					newInst3.setTo(to);
					newInst3.setRemark("浅货位上托盘放深货位时，浅货位 "+currentPickupCell+" 上托盘从中转库位"+tmpStorage2+"转存到深货位");
					
					jobNo = instLsnr.generateNextJobNo();
					Instruction newInst4 = null;
					Object foot = boundFor.getFootprint();
					if (foot instanceof String[]) {
						String[] arr = (String[])foot;
						if (arr.length == 3) {
							// A three-element footprint supplies this move's instruction id in its
							// third element and keeps the first two. A non-numeric value throws
							// NumberFormatException.
							newInst4 = new Instruction(Integer.parseInt(arr[2]));
							newInst4.setFootprint(new String[] {arr[0], arr[1]});
						}
					}
					if (newInst4 == null) {
						newInst4 = new Instruction(-jobNo-20000);
					}
					newInst4.setJobNo(jobNo);
					newInst4.setCarrierLoc(boundFor.getCarrierLoc());
					newInst4.setType("转库");
					newInst4.setProducer(boundFor.getProducer());
					newInst4.setFrom(tmpStorage);
					newInst4.setTo(currentPickupCell);
					newInst4.setRemark("浅货位上托盘放深货位时，深货位 "+to+" 托盘从中转库位 "+tmpStorage+" 转存到浅货位");
					
					// Together these four moves swap the two pallets. The shallow pallet goes to
					// tmpStorage2 and the deep pallet to tmpStorage. boundFor then carries the
					// first pallet into the deep cell, and newInst4 returns the second to the
					// shallow cell. Priorities -5 to -2 keep that order.
					newInst.priority = -5;
					newInst2.priority = -4;
					newInst3.priority = -3;
					newInst4.priority = -2;
					synchronized (this) {
						// Each insert goes to the queue head, so inserting in reverse leaves
						// newInst2, newInst3, newInst4 in run order. newInst is not queued; it
						// runs at once as currInst.
						instQueue.insertBeforeFirst(newInst4);
						instQueue.insertBeforeFirst(newInst3);
						instQueue.insertBeforeFirst(newInst2);
						currInst = newInst;
						List lst = analyzer.getInstsContainer(boundFor.getProducer());
						lst.add(newInst);
						lst.add(newInst4);
						lst.add(newInst2);
						
						确定执行任务(newInst, true);
						return true;
					}
				}
			} else if (currentShallowCell == currentPickupCell) {
				// The pickup cell is shallow but is not in front of the destination, so only the
				// destination's shallow cell matters and the move is treated as a put-in.
				cell = to;
				shallowCell = toShallowCell;
				direction = "入";
			} else if (库位状态检测接口.检测是否空库位(currentShallowCell)) {
				// 浅货位上没有托盘，按放货处理
				cell = to;
				shallowCell = toShallowCell;
				direction = "入";
			} else if (currentShallowCell.equals(to)) {
				// 深货位上托盘要放到其对应的浅货位，浅货位上有托盘，先把两个托盘都放到临时存放库位上再交换
				StockCell tmpStorage = null, tmpStorage2 = null;

				ObjectFromServlet of = RemoteAccesser.commitRequest(100, 29,
						new Object[]{currentPickupCell.getKwbh(), 获取所有的临时入库库位列表(), Integer.valueOf(2)});
				if (of.isSuccess()) {
					String[] pair = (String[])of.getReturnedValue();
					if (pair.length < 2) {
						debug("未找到存放深货位 "+currentPickupCell+" 和浅货位 "+to+" 上两个托盘的临时存放库位");
					} else {
						tmpStorage = new StockCell(pair[0]);
						tmpStorage2 = new StockCell(pair[1]);
					}
				} else {
					dso.emitError(getID(), "获取临时转入浅货位出错："+of.getReturnedValue());
				}
				
				if (tmpStorage == null) {
					return false;
				}
				
				int jobNo = instLsnr.generateNextJobNo();
				Instruction newInst = new Instruction(-jobNo-20000);
				newInst.setJobNo(jobNo);
				newInst.setCarrierLoc(boundFor.getCarrierLoc());
				newInst.setType("转库");
				newInst.setProducer(boundFor.getProducer());
				newInst.setFrom(to);
				newInst.setTo(tmpStorage2);
				newInst.setRemark("深货位上托盘放浅货位前，浅货位上托盘临时放到中转库位"+tmpStorage2);
				
				jobNo = instLsnr.generateNextJobNo();
				Instruction newInst2 = new Instruction(-jobNo-20000);
				newInst2.setJobNo(jobNo);
				newInst2.setCarrierLoc(boundFor.getCarrierLoc());
				newInst2.setType("转库");
				newInst2.setProducer(boundFor.getProducer());
				newInst2.setFrom(currentPickupCell);
				newInst2.setTo(tmpStorage);
				newInst2.setRemark("深货位上托盘放浅货位前，深货位托盘临时转存到中转库位"+tmpStorage);
				newInst2.setCarrier(boundFor.getCarrier());
				
				jobNo = instLsnr.generateNextJobNo();
				Instruction newInst3 = null;
				Object foot = boundFor.getFootprint();
				if (foot instanceof String[]) {
					String[] arr = (String[])foot;
					if (arr.length == 3) {
						newInst3 = new Instruction(Integer.parseInt(arr[2]));
						newInst3.setFootprint(new String[] {arr[0], arr[1]});
					}
				}
				if (newInst3 == null) {
					newInst3 = new Instruction(-jobNo-20000);
				}
				newInst3.setJobNo(jobNo);
				newInst3.setCarrierLoc(boundFor.getCarrierLoc());
				newInst3.setType("转库");
				newInst3.setProducer(boundFor.getProducer());
				newInst3.setFrom(tmpStorage2);
				newInst3.setTo(currentPickupCell);
				newInst3.setRemark("深货位上托盘放浅货位时，浅货位 "+to+" 托盘从中转库位 "+tmpStorage2+" 转存到深货位");
				
				Instruction newInst4 = boundFor;
				newInst4.setFrom(tmpStorage);
				newInst4.setTo(to);
				newInst4.setRemark("深货位上托盘放浅货位时，深货位 "+currentPickupCell+" 上托盘从中转库位"+tmpStorage+"转存到浅货位");
				
				newInst.priority = -5;
				newInst2.priority = -4;
				newInst3.priority = -3;
				newInst4.priority = -2;
				synchronized (this) {
					instQueue.insertBeforeFirst(newInst4);
					instQueue.insertBeforeFirst(newInst3);
					instQueue.insertBeforeFirst(newInst2);
					currInst = newInst;
					List lst = analyzer.getInstsContainer(boundFor.getProducer());
					lst.add(newInst);
					lst.add(newInst3);
					lst.add(newInst2);
					
					确定执行任务(newInst, true);
					return true;
				}
			}
		}
		
		// 找到浅货位
		// 看这个浅货位上是否有货
		if (shallowCell != cell && 库位状态检测接口.检测是否空库位(shallowCell) == false) {
			// 尝试等待最多5分钟，先执行队列中其他可执行的指令，看是否浅货位托盘能自己转走
			if (boundFor.priority > 0
					&& (boundFor.getStartToExecuteTime() == 0 || System.currentTimeMillis()-boundFor.getStartToExecuteTime() < 300000L)) {
				// The 5-minute (300000 ms) wait starts on the first attempt. Each deferral lowers
				// the priority by one, so at priority 0 deferral stops and the shallow pallet is
				// moved away.
				if (boundFor.getStartToExecuteTime() == 0) {
					boundFor.setStartToExecuteTime(System.currentTimeMillis());
				}
				Instruction inst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
				if (inst != null) {
					if (boundFor.priority > 0) {
						boundFor.priority--;
					}
					instQueue.insertBeforeFirst(boundFor);
					currInst = inst;
					boolean r = 尝试执行任务(inst, true);
					if (debug > 1) {
						debug("因指令 "+boundFor+" 的执行会导致浅货位托盘转库，先执行下一指令 "+inst+"？"+r);
					}
					return r;
				}
			}

			// 将浅货位上托盘转到临时库位
			StockCell tmpStorage = 尝试临时转走浅货位上托盘(boundFor, cell, shallowCell, direction);
			if (tmpStorage == null) {
				return false;
			}
			if (debug > 2) {
				debug("尝试执行指令 "+boundFor+" 前，检测到目标库位的浅货位上有货，尝试将浅货位 "+shallowCell+" 上托盘转入临时库位 "+tmpStorage);
			}
			// This runs currInst, not boundFor.
			return 尝试执行任务(currInst, true);
		}
		return null;
	}
	
	void 确定执行任务(Instruction target, boolean pickup) {
		int cmd = 0;
		if (pickup) {
			cmd = "火情探测".equals(target.getType()) ? 0x3C : 0x31;
		} else {
			cmd = 0x32;
		}

		int tmpJobNo = target.getJobNo();
		StockCell cell = null, cell2 = null;
		if (0x3C == cmd) {
			cell = 获取取货地址(target);
		} else {
			if (pickup) {// 取货
				cell = 获取取货地址(target);
				Agv agv = device;
				int diffCol = 0;
				int diffLayer = 0;
				if (取货前发取货准备 && cmd == 0x31) {
					diffCol = Math.abs(转换后的列(cell)-agv.getColumn());
					diffLayer = Math.abs(Integer.parseInt(cell.getLayer())-agv.getLayer());
				}
				// Distances stay 0 unless 取货前发取货准备 is set and the command is a normal pickup. For
				// example, device column 3 and cell column 7 give diffCol 4, which is over 2, so a
				// pickup preparation is sent first.
				if (diffCol > 2 || diffLayer > 2) {
					// 设备离取货库位较远，先发取货准备
					if (debug > 1) {
						debug("执行指令 "+target+" 取货前，先发取货准备。当时设备所在列 "+agv.getColumn()+"，设备所在列 "+agv.getLayer());
					}
					cmd = 0x36;
					// The pickup preparation carries job number 0, and the real job number is sent
					// later with the pickup.
					tmpJobNo = 0;
					最近执行的取货准备任务 = null;
					// 只有step为0时才更新step属性
					if (target.step == 0) {
						target.step = 1;
					}
				} else {
					if (tmpJobNo > 0 && tmpJobNo == jobNo && target.step <= 1) {
						debug("下发取货任务电报时，试图改变 "+target+" 任务号。当前任务号为 "+tmpJobNo);
					}
					最近执行任务的取货地址 = cell;
					TransDevice 设备 = 当前取货任务的取货设备 = 找到对接输送设备(cell);
					最近执行任务的放货地址 = null;
					当前放货任务的卸货设备 = null;
					// Step 1 means preparation was sent, 2 means pickup was sent, and 3 means put
					// was sent.
					target.step = 2;
					// 用对接输送设备上的托盘类型更新指令的托盘类型
					if (设备 != null && 设备.palletType != null) {
						byte tmp = 设备.palletType.byteValue();
						if (target.palletType != tmp) {
							target.palletType = tmp;
						}
					}
				}
			} else {// 放货
				cell = 最近执行任务的放货地址 = 获取放货地址(target);
				当前放货任务的卸货设备 = 找到对接输送设备(cell);
				target.step = 3;
			}
		}
		
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(cell, (byte)cmd, tmpJobNo);
		} else {
			// The template is cloned so the shared array is never modified. In the copy, the
			// command sits at offset 2, the job number at 3, the pickup address at 7 and the put
			// address at 10.
			byte[] buf = COMMAND_BYTES.clone();
			write(buf, 2, cmd);
			writeJobNo(buf, 3, tmpJobNo);
			
			// When the template's byte 1 is 0x32, both addresses go in one telegram and both are
			// recorded as the latest pickup and put cells.
			if (buf[1] == 0x32) {
				cell2 = 最近执行任务的放货地址 = 获取放货地址(target);
				当前放货任务的卸货设备 = 找到对接输送设备(cell2);
				writeAddr(buf, cell2, 10);
				cell = 最近执行任务的取货地址 = 获取取货地址(target);
				当前取货任务的取货设备 = 找到对接输送设备(cell);
				writeAddr(buf, cell, 7);
			} else {
				writeAddr(buf, cell, 7);
			}
			发送电报(buf, 0);
			if (debug > 2) {
				debug("下发了执行 "+target+" 的请求，任务号 "+tmpJobNo);
			}

			if (screenID != null) {
				Screen.writeMessage(screenID, getInstructionInfo(target));
			}
			// This reset happens only on the telegram path, not the OPC path.
			提前传递到输送设备的任务号 = -1;
		}
	}
	
	private StockCell 获取浅货位地址(StockCell cell) {
		StockCell shallowCell = null;
		if (cell != null && 深浅货位排号对应关系 != null) {
			String line = cell.getLine();
			String shallowLine = 深浅货位排号对应关系.get(line);
			if (shallowLine != null) {
				// This assumes kwbh starts with the row string. For example, row "03" mapped to
				// "02" turns "030512" into "020512".
				shallowCell = new StockCell(shallowLine+cell.getKwbh().substring(line.length()));
			}
		}
		// Unmapped or null input is returned unchanged, as the same object.
		return shallowCell != null ? shallowCell : cell;
	}
	
}
