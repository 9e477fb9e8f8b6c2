/*
 * Before a stacker instruction runs, checks whether the shallow cell in front of a deep target
 * cell blocks it, and if so reorganises the work. When a transfer swaps pallets between a shallow
 * cell and its own deep cell, it asks a remote service for two temporary cells and splits the
 * transfer into four queued moves. Otherwise, when the shallow cell is occupied, it either defers
 * the instruction in favour of another runnable one or moves the shallow pallet aside through a
 * helper. It returns null to let the caller proceed, or the outcome of whatever it started
 * instead.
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
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler,MotorStatusChangeObserver, MessageResender {

	/**
	 * Answers whether a given cell is empty; every occupancy decision in the pre-check goes
	 * through it.
	 */
	CellStatusChecker 库位状态检测接口;

	/**
	 * 执行任务前预处理，检测是否满足执行该任务的条件
	 * 
	 * @param curr 要执行的指令
	 * @param isOutward 是否出库指令
	 * @param isTransferMove 是否转库指令
	 * @return null 不需要进行预处理，继续执行该任务<br>
	 *         否则为预处理的执行结果，未找到临时中转库位时为 false
	 */
	private Boolean 执行深货位取货任务前预处理(Instruction curr, boolean isOutward, boolean isTransferMove) {
		// An inbound instruction (neither outward nor transfer) is checked at its put-down cell
		// with reason "入"; outward and transfer instructions are checked at their pick-up cell
		// with reason "取".
		String 操作原因 = !isOutward && !isTransferMove ? "入" : "取";
		StockCell 目标库位 = !isOutward && !isTransferMove ? 获取放货地址(curr) : 获取取货地址(curr);
		StockCell 目标库位的浅货位库位 = 获取浅货位地址(目标库位);
		debug("运行至执行深货位取货任务前预处理");
		if (isTransferMove) {// 转库指令，先检测取货位置
			debug("运行至库先检查取货位置");
			StockCell 转出库位 = 目标库位;
			StockCell 转出库位的浅货位 = 目标库位的浅货位库位;
			StockCell 转入库位 = curr.getTo();
			StockCell 转入库位的浅货位 = 获取浅货位地址(转入库位);
			// Identity comparison: the shallow lookup returning the cell itself marks it as
			// shallow, so this branch is a shallow source moving into the deep cell directly
			// behind it. If that deep cell is empty, the target stays the shallow source and the
			// check at the end returns null.
			if (转出库位的浅货位 == 转出库位 && 转入库位的浅货位.equals(转出库位)) {// 深库位交换输送
				if (库位状态检测接口.检测是否空库位(转入库位)) {
					// 不需要执行预处理
				} else {// 交换区库位上有货
					// Both stay null when the remote call fails or returns fewer than two codes;
					// they are assigned together, so checking only q深 is enough. The returned
					// array gives the deep pallet's temporary cell first and the shallow pallet's
					// second.
					StockCell q浅 = null, q深 = null;
					@SuppressWarnings("unchecked")
					ObjectFromServlet ofs = RemoteAccesser.commitRequest(100,
							29, new Object[] { 转入库位.getKwbh(), get所有的临时入库库位列表(), 2 });
					if (ofs.isSuccess()) {
						String[] kwbh = (String[]) ofs.getReturnedValue();
						if (kwbh.length < 2) {
							debug("未找到存放深货位 " + 转入库位 + " 和浅货位 " + 转出库位 + " 上两个托盘的临时存放库位");
						} else {
							q深 = new StockCell(kwbh[0]);
							q浅 = new StockCell(kwbh[1]);
						}
					} else {
						dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
					}
					if (q深 == null)
						return false;// 未找到放置位置，退出
					int jobNo = instLsnr.generateNextJobNo();
					// Generated steps get negative ids derived from the job number, e.g. jobNo 15
					// gives id -20015.
					Instruction 浅库位托盘临时转走指令 = new Instruction(-jobNo - 20000);
					浅库位托盘临时转走指令.setJobNo(jobNo);
					浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
					浅库位托盘临时转走指令.setType("转库");
					浅库位托盘临时转走指令.setProducer(curr.getProducer());
					浅库位托盘临时转走指令.setFrom(转出库位);
					浅库位托盘临时转走指令.setTo(q浅);
					浅库位托盘临时转走指令.setRemark("浅货位上托盘放深货位前，浅货位上托盘临时放到中转库位" + q浅);
					浅库位托盘临时转走指令.setCarrier(curr.getCarrier());
					浅库位托盘临时转走指令.setStartToExecuteTime(System.currentTimeMillis());
					// 深库位托盘临时转走到中转位
					jobNo = instLsnr.generateNextJobNo();
					Instruction 深货位托盘临时转走指令 = new Instruction(-jobNo - 20000);
					深货位托盘临时转走指令.setJobNo(jobNo);
					深货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
					深货位托盘临时转走指令.setType("转库");
					深货位托盘临时转走指令.setProducer(curr.getProducer());
					深货位托盘临时转走指令.setFrom(转入库位);
					深货位托盘临时转走指令.setTo(q深);
					深货位托盘临时转走指令.setRemark("浅货位上托盘放深货位前，深货位托盘临时转存到中转库位" + q深);
					深货位托盘临时转走指令.setStartToExecuteTime(System.currentTimeMillis());
					// 浅库位托盘转深货位
					Instruction 浅库位托盘转深货位指令 = curr;
					浅库位托盘转深货位指令.setFrom(q浅);
					浅库位托盘转深货位指令.setTo(转入库位);
					浅库位托盘转深货位指令.setRemark("浅货位上托盘放深货位时，浅货位 " + 转出库位 + " 上托盘从中转库位" + q浅 + "转存到深货位");
					// 深库位托盘转浅货位
					jobNo = instLsnr.generateNextJobNo();
					Instruction 深库位托盘转浅货位指令;
					Object fp = curr.getFootprint();
					String[] insts = null;
					if (fp instanceof String[]) {
						insts = (String[]) fp;
					}
					// A three-element footprint supplies the id of the last step as its third
					// element, parsed as an int, and keeps the first two as that step's footprint;
					// any other footprint falls back to a generated negative id.
					if (insts != null && insts.length == 3) {// 沿用足迹中的指令号
						深库位托盘转浅货位指令 = new Instruction(Integer.parseInt(insts[2]));
						深库位托盘转浅货位指令.setFootprint(new String[] { insts[0], insts[1] });
					} else {
						深库位托盘转浅货位指令 = new Instruction(-jobNo - 20000);
					}
					深库位托盘转浅货位指令.setStartToExecuteTime(System.currentTimeMillis());
					深库位托盘转浅货位指令.setJobNo(jobNo);
					深库位托盘转浅货位指令.setCarrierLoc(curr.getCarrierLoc());
					深库位托盘转浅货位指令.setType("转库");
					深库位托盘转浅货位指令.setProducer(curr.getProducer());
					深库位托盘转浅货位指令.setFrom(q深);
					深库位托盘转浅货位指令.setTo(转出库位);
					深库位托盘转浅货位指令.setRemark("浅货位上托盘放深货位时，深货位 " + 转入库位 + " 托盘从中转库位 " + q深 + " 转存到浅货位");
					// 设置指令执行顺序
					浅库位托盘临时转走指令.priority = -5;
					深货位托盘临时转走指令.priority = -4;
					浅库位托盘转深货位指令.priority = -3;
					深库位托盘转浅货位指令.priority = -2;
					// Each insert goes ahead of the current head, so the reverse insertion order
					// leaves the deep-clearing step first, then the two return moves; the
					// shallow-clearing step is not queued but made current and dispatched at once.
					synchronized (this) {
						instQueue.insertBeforeFirst(深库位托盘转浅货位指令);
						instQueue.insertBeforeFirst(浅库位托盘转深货位指令);
						instQueue.insertBeforeFirst(深货位托盘临时转走指令);
						currInst = 浅库位托盘临时转走指令;
						List<Instruction> 指令容器 = analyzer.getInstsContainer(curr.getProducer());
						指令容器.add(浅库位托盘临时转走指令);
						指令容器.add(深库位托盘转浅货位指令);
						指令容器.add(深货位托盘临时转走指令);
						确定执行任务(浅库位托盘临时转走指令, true);
					}
					return true;
				}
			} else if (转出库位的浅货位 == 转出库位) {// 转出库位为浅库位
				目标库位 = 转入库位;
				目标库位的浅货位库位 = 转入库位的浅货位;
				操作原因 = "入";// 操作原因为检测转入库位
			} else if (库位状态检测接口.检测是否空库位(转出库位的浅货位)) {// 转出库位为深库位，浅货位为空
				目标库位 = 转入库位;
				目标库位的浅货位库位 = 转入库位的浅货位;
				操作原因 = "入";// 操作原因为检测转入库位
			} else if (转出库位的浅货位.equals(转入库位)) {// 浅深库位交换输送
				//浅库位和深库位交换，先将两个托盘转到中转库位
				StockCell q浅 = null, q深 = null;
				@SuppressWarnings("unchecked")
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(100,
						29, new Object[] { 转出库位.getKwbh(), get所有的临时入库库位列表(), 2 });
				if (ofs.isSuccess()) {
					String[] kwbh = (String[]) ofs.getReturnedValue();
					if (kwbh.length < 2) {
						debug("未找到存放深货位 " + 转出库位 + " 和浅货位 " + 转入库位 + " 上两个托盘的临时存放库位");
					} else {
						q深 = new StockCell(kwbh[0]);
						q浅 = new StockCell(kwbh[1]);
					}
				} else {
					dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
				}
				if (q深 == null)
					return false;// 未找到放置位置，退出
				int jobNo = instLsnr.generateNextJobNo();
				Instruction 浅库位托盘临时转走指令 = new Instruction(-jobNo - 20000);
				浅库位托盘临时转走指令.setJobNo(jobNo);
				浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
				浅库位托盘临时转走指令.setType("转库");
				浅库位托盘临时转走指令.setProducer(curr.getProducer());
				浅库位托盘临时转走指令.setFrom(转入库位);
				浅库位托盘临时转走指令.setTo(q浅);
				浅库位托盘临时转走指令.setRemark("深货位上托盘放浅货位前，浅货位上托盘临时放到中转库位" + q浅);
				浅库位托盘临时转走指令.setStartToExecuteTime(System.currentTimeMillis());
				// 深库位托盘临时转走到中转位
				jobNo = instLsnr.generateNextJobNo();
				Instruction 深货位托盘临时转走指令 = new Instruction(-jobNo - 20000);
				深货位托盘临时转走指令.setJobNo(jobNo);
				深货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
				深货位托盘临时转走指令.setType("转库");
				深货位托盘临时转走指令.setProducer(curr.getProducer());
				深货位托盘临时转走指令.setFrom(转出库位);
				深货位托盘临时转走指令.setTo(q深);
				深货位托盘临时转走指令.setRemark("深货位上托盘放浅货位前，深货位托盘临时转存到中转库位" + q深);
				深货位托盘临时转走指令.setCarrier(curr.getCarrier());
				深货位托盘临时转走指令.setStartToExecuteTime(System.currentTimeMillis());
				// 浅库位托盘转深货位
				jobNo = instLsnr.generateNextJobNo();
				Instruction 浅库位托盘转深货位指令;
				Object fp = curr.getFootprint();
				String[] insts = null;
				if (fp instanceof String[]) {
					insts = (String[]) fp;
				}
				if (insts != null && insts.length == 3) {// 沿用足迹中的指令号
					浅库位托盘转深货位指令 = new Instruction(Integer.parseInt(insts[2]));
					浅库位托盘转深货位指令.setFootprint(new String[] { insts[0], insts[1] });
				} else {
					浅库位托盘转深货位指令 = new Instruction(-jobNo - 20000);
				}
				浅库位托盘转深货位指令.setStartToExecuteTime(System.currentTimeMillis());
				浅库位托盘转深货位指令.setJobNo(jobNo);
				浅库位托盘转深货位指令.setCarrierLoc(curr.getCarrierLoc());
				浅库位托盘转深货位指令.setType("转库");
				浅库位托盘转深货位指令.setProducer(curr.getProducer());
				浅库位托盘转深货位指令.setFrom(q浅);
				浅库位托盘转深货位指令.setTo(转出库位);
				浅库位托盘转深货位指令.setRemark("深货位上托盘放浅货位时，浅货位 " + 转入库位 + " 托盘从中转库位 " + q浅 + " 转存到深货位");
				// 深库位托盘转浅货位
				Instruction 深库位托盘转浅货位指令 = curr;
				深库位托盘转浅货位指令.setFrom(q深);
				深库位托盘转浅货位指令.setTo(转入库位);
				深库位托盘转浅货位指令.setRemark("深货位上托盘放浅货位时，深货位 " + 转出库位 + " 上托盘从中转库位" + q深 + "转存到浅货位");
				// 设置指令执行顺序
				浅库位托盘临时转走指令.priority = -5;
				深货位托盘临时转走指令.priority = -4;
				浅库位托盘转深货位指令.priority = -3;
				深库位托盘转浅货位指令.priority = -2;
				synchronized (this) {
					instQueue.insertBeforeFirst(深库位托盘转浅货位指令);
					instQueue.insertBeforeFirst(浅库位托盘转深货位指令);
					instQueue.insertBeforeFirst(深货位托盘临时转走指令);
					currInst = 浅库位托盘临时转走指令;
					List<Instruction> 指令容器 = analyzer.getInstsContainer(curr.getProducer());
					指令容器.add(浅库位托盘临时转走指令);
					指令容器.add(浅库位托盘转深货位指令);
					指令容器.add(深货位托盘临时转走指令);
					确定执行任务(浅库位托盘临时转走指令, true);
				}
				return true;
			}
		}
		// A shallow target, or a deep target whose shallow cell is empty, needs no preparation.
		if (目标库位的浅货位库位 == 目标库位 || 库位状态检测接口.检测是否空库位(目标库位的浅货位库位))
			return null;// 无需检测
		// Deferral applies only while priority is positive and within 300000 ms (five minutes) of
		// the instruction's start time. Each deferral lowers priority by one, so at 0 this branch
		// is skipped and the shallow pallet is moved instead.
		if (curr.priority > 0) {// 允许任务转移
			if (System.currentTimeMillis() - curr.getStartToExecuteTime() < 300000L) {
				Instruction 下一个可执行的任务 = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
				if (下一个可执行的任务 != null) {// 不会引起浅货位托盘移走的任务优先执行，然后再回来执行当前任务
					if (curr.priority > 0) {
						curr.priority--;// 优先级降低
					}
					// curr goes back to the head of the queue so that it runs again right after
					// the substitute instruction.
					instQueue.insertBeforeFirst(curr);
					currInst = 下一个可执行的任务;
					boolean ok = 尝试执行任务(下一个可执行的任务, true);
					if(debug > 1) {
						debug("因指令 " + curr + " 的执行会导致浅货位托盘转库，先执行下一指令 " + 下一个可执行的任务 + "？" + ok);
					}
					return ok;// 有优先的指令，已尝试执行，退出
				} else {
					if (instQueue.size() > 0) {
						if(debug > 1) {
							debug("尝试深货位库位指令 "+curr+" 前未找到操作浅货位的指令");
						}
					}
				}
			}
		}
		// 尝试移走浅货位托盘
		StockCell 浅货位上托盘临时转入库位 = 尝试临时转走浅货位上托盘(curr, 目标库位, 目标库位的浅货位库位, 操作原因);
		if (浅货位上托盘临时转入库位 == null) {
			this.device.setWarningMsg("找不到浅货位上托盘临时存放地址");
			if (debug > 0) {
				debug("尝试执行指令 " + curr + " 前，检测到目标库位的浅货位上有货，尝试转走浅货位 " + 目标库位的浅货位库位 + " 上托盘前，未找到临时中转库位");
			}
			return false;
		}		
		// Identity comparison again: any cell other than the target itself means a shallow-pallet
		// move was set up, so execution continues with whatever currInst now holds. Returning the
		// target itself falls through to null.
		if(浅货位上托盘临时转入库位!=目标库位) {// 开始移动托盘，打断当前指令执行
			if(debug > 1) {
				debug("尝试执行指令 " + curr + " 前，检测到目标库位的浅货位上有货，尝试将浅货位 " + 目标库位的浅货位库位 + " 上托盘转入临时库位 "+ 浅货位上托盘临时转入库位);
			}
			return 尝试执行任务(currInst, true);
		}
		return null;
	}
	
}
