/*
 * Turns a scanned pallet on the stacker's carrier into an inbound instruction, and reports the
 * stacker's online state to the management system. Each poll of 定期请求管理系统处理数据 passes a set of
 * gates. A pallet number with no known instruction goes to 查找组盘任务, which makes a remote request
 * and hands the result to 入实盘处理 or 入空盘处理. Both run 取待入托盘后预处理 before giving the instruction to
 * JkManager. Failures set the device warning, write to the screen of the scan-source device
 * 入库托盘来自设备, and usually call 将托盘放回取货位置. lastPalletNo keeps repeat messages from being written
 * again for the same pallet.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	/**
	 * Used to test whether a shallow cell is empty before an inbound pallet is placed behind it.
	 */
	CellStatusChecker 库位状态检测接口;

	/**
	 * 指定需要卸货的目标
	 */
	private volatile DeviceFacade targetToOffload;

	/**
	 * 当前指令来自的输送线
	 */
	private volatile TransDevice 当前取货任务的取货设备;

	/**
	 * 短时间内最后出现过条码扫描事件的设备
	 */
	private volatile TransDevice 入库托盘来自设备;

	/**
	 * Compared by reference in set未自动执行任务原因, so passing the same String instance again changes
	 * nothing.
	 */
	private volatile String 未自动执行原因;

	/**
	 * 上次成功上报给管理系统的联机状态
	 */
	private boolean lastOnlineUpdated;

	/**
	 * Screen choice goes in order: this device's screenID, then the scan-source device's screen,
	 * then the current pick device's screen. A null message clears the warning but writes nothing
	 * to a screen.
	 */
	private void set未自动执行任务原因(String msg) {
		String 当前未执行任务原因 = 未自动执行原因;
		if (当前未执行任务原因 != msg) {
			Stacker device = this.device;
			未自动执行原因 = msg;
			device.setWarningMsg(msg);

			if (msg != null) {
				String screenID = this.screenID;
				if (screenID == null) {
					DeviceFacade x = 入库托盘来自设备;
					if (x == null) {
						x = 当前取货任务的取货设备;
					}
					if (x != null) {
						screenID = x.screenID;
					}
				}

				if (screenID != null) {
					Screen.writeMessage(screenID, msg);
				}
			}
		}

	}

	/**
	 * The pallet number is echoed to the scan-source screen only while no job is active (jobNo 0),
	 * and is then handled by the base class.
	 */
	public void 通知扫到条码(String 托盘号, Boolean 手动) {
		if (入库托盘来自设备 != null && jobNo == 0) {
			String screenID = 入库托盘来自设备.screenID;
			if (screenID != null) {
				Screen.writeMessage(screenID, "扫描到条码," + 托盘号);
			}
		}
		super.通知扫到条码(托盘号, 手动);
	}

	/** 单次自动入空盘个数 */
	private int 单次自动入空盘个数;

	/**
	 * 扫到新盘即执行组盘逻辑
	 */
	public void 定期请求管理系统处理数据() {
		// The online flag is sent only when it changes. lastOnlineUpdated moves only after the
		// request succeeds, so a failed report is sent again on the next poll.
		Stacker d = device;
		boolean online = d.isOnline();
		if (lastOnlineUpdated != online) {
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 412,
					new Object[] { online ? "2" : "0", d.getID() });
			if (ofs.isSuccess()) {
				lastOnlineUpdated = online;
			}
		}

		// Status codes of 56 or above end the poll before any reason text is touched.
		short status = d.getStatus();
		if (status >= 56) {
			return;
		}

		{
			// 无货时，解除所有不相关的警告
			boolean 载货台上有货 = !d.isEmpty();// 查询托盘是否还存在
			// When the carrier is empty, the warning is cleared only if it is still the same
			// reason object this method set, so warnings from elsewhere stay.
			if (!载货台上有货) {
				if (未自动生成任务原因 == d.getWarningMsg()) {
					d.setWarningMsg(null);
				}
				未自动生成任务原因 = "未检测到托盘";
				return;
			}
		}

		if (targetToOffload != null) {
			未自动生成任务原因 = "等待卸货完成";
			return;
		}

		// While offline, the reason is recorded only when the current instruction is canceled.
		if (!online) {
			if (isCanceled(getCurrentInst())) {
				未自动生成任务原因 = "未联机";
			}
			return;
		}

		if (d.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}

		// Only status 50 or 48 with no job number goes on to pallet handling; any other status
		// clears the reason.
		if ((status == 50 || status == 48) && jobNo == 0) {
			{// 存在未处理的托盘
				if (palletNo == null) {
					if (status != 49) {
						// Comparing against the previous reason object means the warning and
						// screen text are written only on the first pass. The pallet is still sent
						// back on every pass while its source is known.
						String last = 未自动生成任务原因;
						未自动生成任务原因 = " 未扫描到托盘号";
						if (last != 未自动生成任务原因) {// 第一次进入的时候
							if (入库托盘来自设备 != null) {
								d.setWarningMsg(未自动生成任务原因);
								String screenID = 入库托盘来自设备.screenID;
								if (screenID != null) {
									Screen.writeMessage(screenID, 未自动生成任务原因);
								}
							}
						}

						if (入库托盘来自设备 != null) {
							将托盘放回取货位置(null, 入库托盘来自设备);
						}
					}

				} else {
					// An existing instruction for this pallet clears the reason when its carrier
					// location is this stacker; otherwise its location is shown as a conflict.
					Instruction x = analyzer.findInstructionByPalletNo(palletNo);
					if (x != null) {
						if (getID().equals(x.getCarrierLoc())) {
							未自动生成任务原因 = null;
						} else {
							未自动生成任务原因 = x.getCarrierLoc() + "上存在同托盘号任务";
							TransDevice owner = 入库托盘来自设备;
							String screenID = owner != null ? owner.screenID : null;
							if (screenID != null) {
								Screen.writeMessage(screenID, 未自动生成任务原因);
							}
						}

					} else {
						查找组盘任务(palletNo);
					}
				}

			}

		} else { // 其他状态不处理
			未自动生成任务原因 = null;
		}

	}

	private void 查找组盘任务(final String palletNo) {
		DeviceFacade owner = 入库托盘来自设备;

		if (owner == null) {
			debug("未能记录托盘" + palletNo + "来自设备");
			// Falls back to this device so the request still carries a device ID and a screen.
			owner = this;
		}
		final String screenID = owner.screenID;
		final Stacker d = device;
		String deviceID = owner.getID();

		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16,
				new Object[] { deviceID, palletNo, 0, null, null });
		if (ofs.isSuccess()) {
			try {
				// A successful reply with a null instruction means no assembly record was found.
				// It becomes an empty-pallet inbound only when 单次自动入空盘个数 is positive.
				Instruction inst = (Instruction) ofs.getReturnedValue();

				if (inst != null) {// 查到组盘返回的指令
					inst.setProducer(deviceID);
					inst.setCarrierLoc(getID());
					入实盘处理(palletNo, inst, screenID);

				} else if (单次自动入空盘个数 > 0) {// 空盘入库
					入空盘处理(palletNo, deviceID, screenID);
				} else {
					// 管理系统中未找到该托盘的组盘记录
					String msg = "未找到 " + palletNo + " 的组盘记录";
					if (!msg.equals(d.getWarningMsg())) {
						d.setWarningMsg(msg);
						if (screenID != null) {
							Screen.writeMessage(screenID, msg);
						}
						dso.emitError(deviceID, msg);
					}

					将托盘放回取货位置(palletNo, 入库托盘来自设备);
				}

			} catch (Exception ex) {
				String msg = ex.getMessage();
				if (msg == null) {
					msg = ex.toString();
				}
				// Repeats are suppressed when the pallet number and the warning text are unchanged.
				if (!java.util.Objects.equals(palletNo, lastPalletNo) || !msg.equals(d.getWarningMsg())) {
					lastPalletNo = palletNo;
					d.setWarningMsg(msg);
					if (screenID != null) {
						Screen.writeMessage(screenID, "入库扫码处理出错," + msg);
					}
				}
				error(ex, "处理托盘条码(" + palletNo + ")对应的指令时出现错误：" + msg);

				将托盘放回取货位置(palletNo, 入库托盘来自设备);
			}

		} else { // 管理系统返回错误信息
			// On failure, the returned value is read as the error text.
			String errMsg = (String) ofs.getReturnedValue();
			if (!java.util.Objects.equals(palletNo, lastPalletNo) || !errMsg.equals(d.getWarningMsg())) {
				lastPalletNo = palletNo;
				d.setWarningMsg(errMsg);
				if (screenID != null) {
					Screen.writeMessage(screenID, "自动入库出错," + errMsg);
				}
				dso.emitError(deviceID, "处理扫入的条码(" + palletNo + ")时出错：" + errMsg);
				if (debug > 0) {
					debug("处理扫入的条码(" + palletNo + ")时出错：" + errMsg);
				}
			}

		}

	}

	private void 入实盘处理(String palletNo, Instruction inst, String screenID) {
		Device d = device;
		if (inst.getTo() == null) {
			// The screen message and the error event fire once per pallet number, but the warning
			// is set on every call.
			if (!java.util.Objects.equals(palletNo, lastPalletNo)) {
				if (screenID != null) {
					Screen.writeMessage(screenID, palletNo + "入库出错," + " 未分配可入空库位");
				}
				dso.emitError(d.getID(), "处理扫入的条码(" + palletNo + ")时出现错误：" + " 未分配可入空库位");
				lastPalletNo = palletNo;
			}
			d.setWarningMsg(" 未分配可入空库位");
			将托盘放回取货位置(palletNo, 入库托盘来自设备);
			return;
		}

		inst.step = 2;
		inst.priority = 0;
		d.setWarningMsg(null);
		// A false result means the pallet is being returned or must wait, so the instruction is
		// not queued on this poll.
		boolean gotoNext = 取待入托盘后预处理(inst, screenID);
		if (!gotoNext) {
			return;
		}

		try {
			JkManager jm = (JkManager) instLsnr;
			jm.putInstruction(inst);

			if (screenID != null) {
				Screen.writeMessage(screenID, getInstructionInfo(inst));
			}

			if (debug > 1) {
				debug("生成当前托盘号的指令 " + inst);
			}
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
			if (!msg.equals(d.getWarningMsg())) {
				d.setWarningMsg(msg);
				if (screenID != null) {
					msg = "接收指令出错," + msg;
					Screen.writeMessage(screenID, msg);
				}
			}

			error(e, "接收指令" + inst);
		}

		return;
	}

	/**
	 * 如果需要，先转走浅货位上的托盘；返回是否可继续处理该入库指令
	 * 
	 * @param inst
	 */
	private boolean 取待入托盘后预处理(Instruction inst, String screenID) {
		// 如果放盘库位对应有浅货位，检查浅货位是否有货，如果有货，则需要先将待入托盘放回，并尝试转走浅货位上的托盘
		StockCell 浅货位地址 = 获取浅货位地址(inst.getTo());
		// 获取浅货位地址 is compared by identity with the destination; a different, non-empty cell blocks
		// this inbound.
		if (浅货位地址 != inst.getTo() && !库位状态检测接口.检测是否空库位(浅货位地址)) {// 待入库库位存在动态货位，且动态货位不空
			{
				String msg = palletNo + "上架前先转走浅货位上托盘";
				if (debug > 1) {
					msg += ",入库库位" + inst.getTo() + "对应浅货位" + 浅货位地址;
					debug(msg);
				}
				{
					TransDevice owner = 入库托盘来自设备;

					// 目的地为输送线卸货口的任务，等待取当前货物
					Instruction 卸货任务 = new Instruction();
					卸货任务.setType("转库");
					// The return task needs the scan source to be known; without it only the
					// relocation below is tried.
					if (owner != null) {
					卸货任务.setFrom(owner.preAddr);
					卸货任务.setTo(owner.preAddr);
					卸货任务.setProducer(owner.getID());
					卸货任务.setRemark(msg);
					卸货任务.setStartToExecuteTime(System.currentTimeMillis());
					确定执行任务(卸货任务, false);
					}
				}
			}
			List<StockCell> list = get所有操作库位列表();
			// A shallow cell already in the operated-cell list is left to its pending instruction.
			// Otherwise a temporary relocation is tried.
			if (list.indexOf(浅货位地址) < 0) {
				StockCell 转入库位 = 尝试临时转走浅货位上托盘(inst, inst.getTo(), 浅货位地址, "放托盘");
				if (转入库位 == null) {
					String msg = "尝试转走浅货位" + 浅货位地址 + "时,找不到可转入库位";
					if (screenID != null) {
						Screen.writeMessage(screenID, msg);
					}

					if (debug > 0) {
						debug(msg);
					}

				} else if (screenID != null) {
					// If the returned cell is the destination itself, no relocation message is
					// shown.
					if (转入库位 != inst.getTo()) {
						String msg = "尝试转走浅货位" + 浅货位地址 + "上托盘到" + 转入库位;
						if (debug > 1) {
							debug(msg);
						}
						Screen.writeMessage(screenID, msg);
					}
				}

			} else {
				if (screenID != null) {
					String msg = "放托盘到" + inst.getTo() + "库位前," + "等待操作浅货位的指令先执行完";
					if (debug > 0) {
						debug(msg + get操作指定库位的取出指令(浅货位地址));
					}

					Screen.writeMessage(screenID, msg);
				}
			}

			// This branch always returns false; a later poll retries once the shallow cell is
			// cleared.
			return false;

		} else { // 检测是否已有同托盘号的指令
			Instruction another = analyzer.findInstructionByPalletNo(palletNo);
			if (another != null) {
				// The same instruction number is re-accepted through 接收任务 and not queued again. A
				// "拣选回库" instruction with this pallet is removed, and processing continues. Any
				// other type blocks the inbound.
				if (another.getNo() == inst.getNo()) {
					another.step = 2;
					another.priority = 0;
					接收任务(another);

					if (screenID != null) {
						Screen.writeMessage(screenID, getInstructionInfo(another));
					}

					return false;

				} else {
					if ("拣选回库".equals(another.getType())) { // 扫码后要删掉
						if (debug > 1) {
							debug("扫码后删除同托盘号的组盘任务");
						}
						another.setStatus(null);
						instLsnr.error(another);

					} else {
						String msg = "找到同托盘号的其他指令";
						if (debug > 0) {
							debug(msg);
						}

						device.setWarningMsg(msg);
						if (screenID != null) {
							Screen.writeMessage(screenID, msg);
						}

						return false;
					}

				}

			}

		}

		return true;
	}

	/**
	 * Requests an empty-pallet inbound with the configured count, the source device and the
	 * pallet. A null reply warns once per pallet and returns the pallet. Otherwise the reply is
	 * typed 入库 and set to step 2, checked like a loaded pallet, and queued.
	 */
	private void 入空盘处理(String palletNo, String 空盘来自设备, String screenID) {
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 23,
				new Object[] { Integer.valueOf(单次自动入空盘个数), 空盘来自设备, palletNo, Integer.valueOf(0) });
		Device d = device;
		if (ofs.isSuccess()) {
			Instruction nw = (Instruction) ofs.getReturnedValue();
			if (nw == null) {
				if (!java.util.Objects.equals(palletNo, lastPalletNo)) {
					d.setWarningMsg(" 未找到组盘任务");
					if (screenID != null) {
						String msg = palletNo + "空盘入库出错, " + " 未找到组盘任务";
						Screen.writeMessage(screenID, msg);
					}
					lastPalletNo = palletNo;
				}

				将托盘放回取货位置(palletNo, 入库托盘来自设备);
				return;
			}

			nw.setProducer(空盘来自设备);
			nw.setType("入库");
			nw.step = 2;
			d.setWarningMsg(null);
			boolean gotoNext = 取待入托盘后预处理(nw, screenID);
			if (!gotoNext) {
				return;
			}

			// For example, producer "A1" with emptySalvers 5 gives the remark "A1入5个空盘".
			nw.setRemark(nw.getProducer() + "入" + nw.emptySalvers + "个空盘");
			try {
				JkManager jm = (JkManager) instLsnr;
				jm.putInstruction(nw);

				if (screenID != null) {
					Screen.writeMessage(screenID, getInstructionInfo(nw));
				}

				if (debug > 1) {
					debug("生成当前托盘号的指令 " + nw);
				}
			} catch (Exception e) {
				String msg = e.getMessage() != null ? e.getMessage() : e.toString();
				if (!msg.equals(d.getWarningMsg())) {
					d.setWarningMsg(msg);
					if (screenID != null) {
						msg = "接收空盘入库指令出错," + msg;
						Screen.writeMessage(screenID, msg);
					}
				}

				error(e, "接收指令" + nw);
			}

		}

	}

}
