/*
 * Ddj turns OPC data-change callbacks from a stacker into updates on its Stacker model and into
 * instruction-state changes. dataChanged walks the changed items, picks a branch for each by
 * alias, and writes positions, signals, status, mode, motor states, error text and barcode
 * characters. Job numbers and status changes also update shared fields such as jobNo, palletNo,
 * lastErrMsg, currInst timing and the pending inbound list. After the loop, 无报警下的关键信号处理 runs only
 * if a key signal changed, the stacker is online and its alarm counts as ignorable.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements
		MessageHandler, MotorStatusChangeObserver, MessageResender {

	/**
	 * Message table indexed by the zero-based error code that getError receives.
	 */
	private static final String[] ERROR;

	/**
	 * Used only when a 火情探测 instruction reaches status 0x32: if it is null, or 找到对接输送设备 returns a
	 * device for it, 紧急卸货地址 is written instead.
	 */
	private volatile StockCell 最近执行任务的取货地址;

	protected char[] 托盘条码字节序列;
	private Motor motorX;
	private Motor motorY;
	private Motor motorZ;
	private volatile TransDevice 入库托盘来自设备;
	/**
	 * Also serves as the lock. Its head is matched against a reported job number and removed on a
	 * match.
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

	/**
	 * 记录上一次的错误信息，避免重复记录
	 */
	private volatile String lastErrMsg;

	/**
	 * Set when the status drops to 0x30 from 0x33 or 0x35.
	 */
	volatile long 最近转入待机时间;

	private volatile long 最近接收心跳时间;

	StockCell 紧急卸货地址;

	private long 最近状态改变时间 = 0l;
	private long 最近取货准备完成时间;

	@Override
	public void dataChanged(CallbackEvent e) {
		// items and oldValues are parallel: oldValues[i] is the previous value of items[i], and
		// only the first getCntItems entries are read.
		ItemGroup source = (ItemGroup) e.getSource();
		Item[] items = source.getCachedActiveItems();
		Variant[] oldValues = source.getCachedOldValues();
		final Stacker stacker = device;
		// Captured before the loop so the handler after the loop can compare the online state
		// before and after this event.
		final boolean lastOnline = stacker.isOnline();
		boolean 关键信号有改变 = false;
		// Stays the stacker's status from before this event unless a jobType item replaces it with
		// that item's cached old value.
		short 之前状态 = stacker.getStatus();
		for (int i = 0, cnt = e.getCntItems(); i < cnt; i++) {
			final Item item = items[i];
			String alias = item.getAlias();
			int nwVal = item.getValue().iValue;
			if (debug >= 12) {
				debug("." + alias + ".value=" + nwVal);
			}
			if ("Heartbeat" == alias) {
				最近接收心跳时间 = System.currentTimeMillis();
			} else if ("hPos" == alias) {
				// Integer division by 10, e.g. 12345 becomes 1234.
				stacker.setHorizonalPos(nwVal / 10);
			} else if ("vPos" == alias) {
				stacker.setYPos(nwVal / 10);
			} else if ("行走开关信号" == alias) {
				stacker.updateSignal(1, (byte) nwVal);
			} else if ("载货台开关信号" == alias) {
				stacker.updateSignal(2, (byte) nwVal);
			} else if ("行走和升降动作信号" == alias) {
				// Bits 0-1 give the travel direction and bits 2-3 the lift direction: no bit set
				// gives null, the lower bit gives true, the higher bit gives false. For 6, bits
				// 0-1 hold 2, so travel is false; bits 2-3 hold 4, so lift is true.
				stacker.setDirection((nwVal & 3) == 0 ? null : ((nwVal & 1) != 0 ? true : false));
				stacker.setYDirection((nwVal & 12) == 0 ? null : ((nwVal & 4) != 0 ? true : false));
			} else if ("载货台超限信号" == alias) {
				stacker.updateSignal(3, (byte) nwVal);
			} else if ("货叉探货信号" == alias) {
				// Bit 1 clear means the fork is empty, e.g. 2 means loaded and 0 means empty.
				final boolean 无货 = (nwVal & 2) == 0;
				if (stacker.isEmpty() != 无货) {
					设备检测有无货信号发生改变(无货);
				}
				stacker.setEmpty(无货);
				stacker.updateSignal(4, (byte) nwVal);
				关键信号有改变 = true;
			} else if ("货叉位置信号" == alias) {
				// Raw values below 0x80 are moved up by 128, e.g. 5 becomes 133. Values from 0x80
				// upward are kept as they are.
				stacker.setForkPos((short) (nwVal < 0x80 ? nwVal + 128 : nwVal));
				关键信号有改变 = true;
			} else if ("货叉动作信号" == alias) {
				// Below 0x80 the value is halved, then 128 is added, e.g. 6 becomes 131.
				stacker.setZDirection((short) (nwVal < 0x80 ? (nwVal >> 1) + 128 : nwVal));
				关键信号有改变 = true;
			} else if ("column" == alias && nwVal >= 0) {
				nwVal += 0x30;
				stacker.setColumn((short) (nwVal - 0x30));
			} else if ("layer" == alias && nwVal >= 0) {
				nwVal += 0x30;
				stacker.setLayer((short) (nwVal - 0x30));
			} else if ("jobNo" == alias) {
				jobNo = nwVal;
				if (nwVal != 0) {
					设备上报新任务号(nwVal);
				}
			} else if ("jobType" == alias) {
				// A raw 3 becomes 0x33. Values already at 0x30 or above are kept.
				final short 当前状态 = (short) (nwVal < 0x30 ? nwVal + 0x30 : nwVal);
				// The previous status is rebuilt from the cached old value the same way, so a stored
				// 3 becomes 0x33 and can be compared with the current status.
				之前状态 = (short) (oldValues[i].iValue < 0x30 ? oldValues[i].iValue + 0x30 : oldValues[i].iValue);
				if (当前状态 == 0x30) {
					if (之前状态 == 0x33 || 之前状态 == 0x35) {
						最近转入待机时间 = System.currentTimeMillis();
					} else if (之前状态 == 0x36) {
						最近取货准备完成时间 = System.currentTimeMillis();
					}
				}
				stacker.setStatus(当前状态);
				关键信号有改变 = true;
				if (当前状态 != 之前状态) {
					最近状态改变时间 = System.currentTimeMillis();
					// Any status change drops the last telegram sent to the PLC.
					最近下发给PLC的电报 = null;
				}
				// When a loaded stacker reaches 0x32 during 火情探测, an unload command is written and
				// the method returns, skipping the remaining items and the handling after the
				// loop.
				if (当前状态 == 0x32 && !stacker.isEmpty()) {
					Instruction inst = currInst;
					if (!isCanceled(inst) && inst.getType().equals("火情探测")) {
						StockCell addr = 最近执行任务的取货地址;
						if (addr == null || 找到对接输送设备(addr) != null) {
							addr = 紧急卸货地址;
						}
						writeMessageWithOpc(addr, (byte) 0x32, jobNo);
						return;
					}
				}
			} else if ("error" == alias) {
				// The code is made zero-based for getError, e.g. 0x36 becomes 6. The switch adds
				// 0x30 back, so raw 6 and raw 0x36 both reach case 0x36.
				if (nwVal >= 0x30) {
					nwVal -= 0x30;
				}
				String newErrMsg = getError(ERROR, nwVal);
				stacker.setErrorMsg(newErrMsg);
				if (newErrMsg != null) {
					switch (nwVal += 0x30) {
					case 0x36:
						Instruction inst;
						// The address is added only when the current instruction matches jobNo.
						// Otherwise a stored lastErrMsg that already contains the new text is
						// reused, so the same alarm is not emitted again.
						if (!isCanceled(inst = currInst) && inst.getJobNo() == jobNo) {
							if (inst.getFrom() != null) {
								newErrMsg = inst.getFrom() + newErrMsg;
							} else {
								newErrMsg = inst.getTo() + newErrMsg;
							}
						} else {
							if (lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0) {
								newErrMsg = lastErrMsg;
								stacker.setErrorMsg(newErrMsg);
							}
						}
						设备上报空出();
						break;
					case 0x35:
					case 0x40:
						if (!isCanceled(inst = currInst) && inst.getJobNo() == jobNo) {
							// An empty fork points to the pickup address and a loaded fork to the
							// destination.
							StockCell rkkw = stacker.isEmpty() ? inst.getFrom() : inst.getTo();
							newErrMsg = rkkw + newErrMsg;
							stacker.setErrorMsg(newErrMsg);
						} else {
							if (lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0) {
								newErrMsg = lastErrMsg;
								stacker.setErrorMsg(newErrMsg);
							}
						}
						// Passes true for code 0x35 and false for 0x40.
						设备上报满入(nwVal == 0x35);
						break;
					}
					// A message is emitted only when it differs from lastErrMsg, and lastErrMsg
					// changes only when one is emitted.
					if (dso != null && stacker.isOnline() && !newErrMsg.endsWith("停准")) {
						if (!newErrMsg.equals(lastErrMsg)) {
							dso.emitError(stacker.getID(), newErrMsg);
							lastErrMsg = newErrMsg;
						}
					}
				} else {
					// Clearing it lets the same alarm be emitted again when it recurs.
					if (lastErrMsg != null) {
						lastErrMsg = null;
					}
				}
				关键信号有改变 = true;
			} else if ("mode" == alias) {
				if (nwVal < 0x30) {
					nwVal += 0x30;
				}
				// The mode goes into the high byte, e.g. 0x33 becomes 0x3300. Only mode 0x33, raw
				// 3 included, counts as online.
				stacker.setMode((short) (nwVal << 8 & 0xFF00));
				stacker.setOnline(0x33 == nwVal);
				关键信号有改变 = true;
				最近下发给PLC的电报 = null;
			} else if ("motorStatus" == alias) {
				// Each motor takes two bits. For 0x24, X gets 0, Y gets 1 and Z gets 2.
				motorX.setStatusCode(nwVal & 3);
				motorY.setStatusCode(nwVal >> 2 & 3);
				motorZ.setStatusCode(nwVal >> 4 & 3);
			} else if (alias.charAt(0) == 'T') {
				char ch = (char) nwVal;
				if (托盘条码字节序列 == null) {
					托盘条码字节序列 = new char[30];
					安装有托盘扫码器 = true;
				}
				托盘条码字节序列[Integer.parseInt(alias.substring(1, alias.length())) - 1] = ch;
			} else if ("请求扫码" == alias) {
				if (nwVal == 1) {
					palletNo = readPalletNo(托盘条码字节序列);
					if (debug > 1) {
						debug("PLC上报托盘条码 " + palletNo);
					}
				}
			}
		}
		if (关键信号有改变 && stacker.isOnline() && 可忽略的报警(stacker.getErrorMsg())) {
			无报警下的关键信号处理(lastOnline, 之前状态);
		}
	}

	private int 转换后的列(final StockCell 库位) {
		final int column = Integer.parseInt(库位.getColumn());
		return column;
	}

	/**
	 * Only a change to empty does anything: it clears the warning, the pallet number and the
	 * source device.
	 */
	private void 设备检测有无货信号发生改变(final boolean 无货) {
		if (无货) {
			if (device.getWarningMsg() != null) {
				device.setWarningMsg(null);
			}
			Object current;
			if ((current = palletNo) != null) {
				if (debug > 1) {
					debug("有货到无货时清除当前托盘号 " + current);
				}
				palletNo = null;
			}
			if ((current = 入库托盘来自设备) != null) {
				if (debug > 1) {
					debug("有货到无货时清除入库托盘来自设备 " + current);
				}
				入库托盘来自设备 = null;
			}
		}
	}

	private void 设备上报新任务号(int newJobNo) {
		if (debug > 1) {
			debug("上报任务号" + newJobNo);
		}
		Instruction curr = fetchInstruction(newJobNo);
		// A 火情探测 instruction is finished at once and the next one is fetched. A READY or FULL_IN
		// instruction becomes BUSY, and listeners are notified only if it has a footprint.
		if (!isCanceled(curr)) {
			if (curr.getType().equals("火情探测")) {
				if (debug > 1) {
					debug("上报新任务号时，自动完成火情探测任务 " + curr);
				}
				instLsnr.finish(curr);
				fetchNext(curr);
				return;
			}
			Object status = curr.getStatus();
			if (Instruction.READY.equals(status) || Instruction.FULL_IN.equals(status)) {
				curr.setStatus(Instruction.BUSY);
				if (debug > 6) {
					debug("上报任务号" + newJobNo + "时，更改当前指令 " + curr + " 的状态");
				}
				if (curr.getFootprint() != null) {
					instLsnr.notifyInstuctionStatus(curr);
				}
			} else if (debug > 6) {				debug("上报任务号" + newJobNo + "时，未修改指令状态。已经是 " + status);			}
		} else synchronized (就快要执行的入库任务) {
		  // With no live instruction, a matching head of the pending inbound list is removed. A
		  // positive number that does not match is only logged.
		  if (就快要执行的入库任务.size() > 0 && (curr = 就快要执行的入库任务.get(0)) != null
				&& newJobNo == curr.getJobNo()) {
			if (debug > 6) {
				debug("上报任务号" + newJobNo + "时，剔除即将入库任务" + curr);
			}
			就快要执行的入库任务.remove(0);
		} else {
			if (newJobNo > 0) {
				if (debug > 4) {
					debug("上报任务号" + newJobNo + "时，" + (curr != null ? "不匹配当前指令 " + curr + " 的任务号" + curr.getJobNo() : "当前无指令"));

				}
			}
		  }
		}
	}

}
