package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	CellStatusChecker 库位状态检测接口;


	private volatile byte pause = 0;

	private volatile DeviceFacade targetToOffload;

	List<String> 执行任务顺序 = null;

	private int testStep;

	/**
	 * 从任务队列中取出当前要执行的指令，其余未选中的指令放回队列
	 */
	private Instruction 从任务队列中取一条可执行的指令(boolean 检测浅货位) {
		Queue queue = instQueue;
		// 本轮从队列中取出的指令，最后除选中的指令外都放回队列
		List<Instruction> 可能的执行指令 = new ArrayList<Instruction>(queue.size());
		Instruction inst = null;

		Agv agv = this.device;
		short col = agv.getColumn();
		short layer = agv.getLayer();
		boolean canHaddle = hasReadyToExecuteStoreJob();

		Instruction last = lastFinishedInstruction;
		String lastType = last != null ? last.getType() : null;

		List<String> order = 执行任务顺序;
		int lastCallingIdx = -1;

		// This stays -1 when there is no finished instruction or its port is not in the order
		// list.
		if (order != null) {
			//获取最后一次执行的指令是从那个口叫出来的
			lastCallingIdx = order.indexOf(last != null ? get出入库口(last) : "");
		}
		InstAnalyzer analyzer = this.analyzer;
		Instruction ins;
		boolean 出库, 入库;
		while ((ins = (Instruction) queue.get()) != null) {
			// Canceled instructions are never added to the list, so they are dropped from the
			// queue for good.
			if (isCanceled(ins))
				continue;
			出库 = analyzer.isOutward(ins);
			入库 = !出库 && analyzer.isInward(ins);
			if (!(出库 | 入库)) {
				analyzer.getDdjFrom(ins);
				analyzer.getDdjTo(ins);
			}
			StockCell fromCell = 获取取货地址(ins);
			// The shallow-cell check applies only to non-inward jobs with priority above zero.
			// Such a job waits while the shallow cell in front of its pick cell, or for a move job
			// its drop cell, is occupied.
			if (!入库 && 检测浅货位 && ins.priority > 0) {

				StockCell shallowCell = 获取浅货位地址(fromCell);
				// 浅货位不空时暂不执行
				if (fromCell != shallowCell
						&& !库位状态检测接口.检测是否空库位(shallowCell)) {
					可能的执行指令.add(ins);
					continue;
				}
				if (!出库) {
					StockCell toCell = 获取放货地址(ins);
					StockCell shallowCell2 = 获取浅货位地址(toCell);
					if (toCell != shallowCell2
							&& !库位状态检测接口.检测是否空库位(shallowCell2)) {
						可能的执行指令.add(ins);
						continue;
					}
				}
			}

			String callingPoint = ins.getType();
			int callingIdx = -1;

			if (order != null) {
				callingIdx = order.indexOf(get出入库口(ins));
			}

			if (出库) { // 出库作业
				if ((pause & 2) != 0) {// 出库已经暂停
					可能的执行指令.add(ins);
					continue;
				}

				DeviceFacade ssj = analyzer.getSsjFrom(ins);
				if (!ssj.检测是否可以承接出库托盘(canHaddle, ins)) {
					if (debug > 5)
						debug("队列中出库指令" + ins + " 的承接托盘设备 " + ssj + " 不能承接托盘");
					可能的执行指令.add(ins);
					continue;
				}
				TransDevice td = 找到对接输送设备(获取取货地址(ins));
				if (td != null && !td.检测是否允许取走托盘(ins)) {
					if (debug > 5)
						debug("队列中出库指令" + ins + " 的取货设备 " + td + " 不允许取走托盘");
					可能的执行指令.add(ins);
					continue;
				}
				// A priority of zero or less is taken at once, ending the scan.
				if (ins.priority <= 0) {
					inst = ins;
					break;
				}

			} else { // 其余作业
				if ((pause & 1) != 0) {// 入库已经暂停
					可能的执行指令.add(ins);
					continue;
				}
				TransDevice td = 找到对接输送设备(获取放货地址(ins));
				if (td != null && !td.检测是否可以承接出库托盘(false, ins)) {
					if (debug > 5)
						debug("队列中入库指令" + ins + " 的卸货设备 " + td + " 不能承接托盘");
					可能的执行指令.add(ins);
					continue;
				}
				td = 找到对接输送设备(获取取货地址(ins));
				if (td != null && !td.检测是否允许取走托盘(ins)) {
					if (debug > 5)
						debug("队列中入库指令" + ins + " 的取自设备 " + td + " 不允许取走托盘");
					可能的执行指令.add(ins);
					continue;
				}
				if (ins.priority <= 0) {
					inst = ins;
					break;
				}
				StockCell p = fromCell;
				int column = 转换后的列(p);

				int 层 = Integer.parseInt(p.getLayer());

				// A job whose pick cell is on the vehicle's current column and layer is taken at
				// once.
				if (column == col && 层 == layer) { //取货库位与小车当前所在的列、层相同
					inst = ins;
					break;
				}
			}

			// A later instruction can replace the current pick only with an equal or higher
			// priority.
			if (inst != null && ins.priority >= inst.priority) {
				if (order == null && !callingPoint.equals(lastType) && !inst.getType().equals(callingPoint)) {
					inst = ins;
				} else if (ins.priority == inst.priority) {
					// 不同出入库口，按设置的出入库口顺序操作
					if (order != null && order.indexOf(get出入库口(inst)) != callingIdx) {

						// With an order list, equal-priority picks rotate to the next port after
						// the last one served, wrapping around. With three ports and the last at
						// index 2, a job from index 0 wins.
						if (callingIdx - lastCallingIdx == 1
								|| (callingIdx == 0
								&& lastCallingIdx == order.size() - 1)) {
							inst = ins;
						}
					} else if (inst.getType().equals(callingPoint)) {
						//同类型指令，按指令接收时间顺序执行
						if (inst.getStartToExecuteTime() > ins
								.getStartToExecuteTime()) {
							inst = ins;
						} else if (debug > 5)
							debug("队列中指令" + ins + " 的接收任务时间晚于 "
									+ inst);
					} else if (debug > 5)
						debug("队列中指令" + ins + " 的类型不同于 " + inst);
				} else if (debug > 6) {
					debug("队列中指令" + ins + " 的优先级低于" + inst);
				}
			} else {
				inst = ins;
			}
			可能的执行指令.add(ins);
		}
		// 把没有执行的指令放回到队列中去
		for (int i = 可能的执行指令.size() - 1; i >= 0; i--) {
			// Walking the list backwards while inserting at the head restores the original queue
			// order: A, B, C reinserted as C, B, A leaves A, B, C at the front. Only the chosen
			// instruction stays out.
			Instruction ins2 = 可能的执行指令.get(i);
			if (ins2 != inst)
				queue.insertBeforeFirst(ins2);
		}

		return inst;
	}

	private String get出入库口(Instruction ins) {
		String point = ins.getGotoDevice();
		if (point == null)
			point = ins.getProducer() + "";
		return point;
	}

	private int 转换后的列(StockCell p) {
		return Integer.parseInt(p.getColumn());
	}

	@Override
	public void reset(Object par) {
		Agv dev = device;
		// With job number -1, reset only steps the stored state. Direction cycles null, TRUE,
		// FALSE; Y direction cycles null, FALSE, TRUE; Z direction wraps from 17 to 0.
		if (jobNo == -1) {
			dev.setDirection(dev.getDirection() == null ? Boolean.TRUE
					: dev.getDirection() ? Boolean.FALSE : null);
			dev.setYDirection(dev.getYDirection() == null ? Boolean.FALSE
					: dev.getYDirection() ? null : Boolean.TRUE);
			dev.setColumn((short) (dev.getColumn() + 1));
			short ff = (short) (dev.getZDirection() + 1);
			if (ff > 16)
				ff = 0;
			dev.setZDirection(ff);
			return;
		}
		// Bit 1 pauses inward and bit 2 pauses outward jobs, so 3 means both are paused.
		if ((pause & 3) == 3) {
			throw new IllegalStateException("出入库都暂停了");
		}
		if (!dev.isOnline())
			throw new IllegalStateException("设备未联机");

		if (dev.getForkPos() != 132)
			throw new IllegalStateException("货叉不在原位");

		short st = dev.getStatus();
		if (st != 0x30 && st != 0x32) {
			throw new IllegalStateException("设备未待机");
		}

		String errMsg = dev.getErrorMsg();
		// Errors ending in these suffixes do not block a reset.
		if (errMsg != null && !errMsg.endsWith("地址错") && !errMsg.endsWith("超时")
				&& !errMsg.endsWith("空出")) {
			throw new IllegalStateException("需要先解警");
		}

		DeviceFacade df = targetToOffload;
		// A loaded vehicle with an offload target gets the unload command instead of a recall, and
		// the target is cleared.
		if (!device.isEmpty() && df != null) {
			if (df.jobType != 0x32)
				throw new IllegalStateException("必需在设备 " + df + " 待机时才能卸货！");
			else if (df.isRunning())
				throw new IllegalStateException("必需在设备 " + df + " 静止状态时才能卸货！");
			else if (df instanceof Ssj && ((Ssj) targetToOffload).device.isAvailAhead())
				throw new IllegalStateException("必需在设备 " + df + " 前端无货时才能卸货！");
			if (debug > 5)
				debug("手工强制发送卸货电报");
			sendSimpleCommand((byte) 0x33, null);
			targetToOffload = null;
			return;
		}

		StockCell cell = null;
		if (par instanceof String) {
			String str = (String) par;
			cell = new StockCell(str);
		}
		char type = 55;
		int jobNum = 0;
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(cell, (byte) type, jobNum);
			return;
		}
		// Cloned so the shared static template is never modified.
		byte[] bts = (byte[]) COMMAND_BYTES.clone();
		bts[2] = (byte) type;
		writeJobNo(bts, 3, jobNum);
		if (cell != null) {
			// For this frame type the address goes at both offset 10 and offset 7.
			if (bts[1] == 0x32) {
				writeAddr(bts, cell, 7 + 3);
				writeAddr(bts, cell, 7);
			} else
				writeAddr(bts, cell, 7);
		}
		发送电报(bts, -1);
		lastSentCommandBytes = null;
		if (debug > 9)
			debug("下发了召回请求");
	}

	/**
	 * 通过 OPC 写入命令电报
	 *
	 * @param cell 目标库位，可为空
	 * @param type 命令类型
	 * @param n 任务号
	 */
	private void writeMessageWithOpc(StockCell cell, byte type, int n) {
		ItemGroup group = getItemGroup();
		try {
			StringBuffer sb = new StringBuffer();
			int[] idxes;
			int[] vec = null;
			if (cell != null) {
				idxes = group.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"
				});
				short[] numbers = convertCellNo(cell);
				// Each value is offset by 0x30 before writing, so type 0x31 is written as 1.
				vec = new int[]{numbers[0] - 0x30, numbers[1] - 0x30,
						numbers[2] - 0x30,n, type - 0x30
				};
				sb.append(vec[0]).append(' ');
				sb.append(vec[1]).append(' ');
				sb.append(vec[2]).append(' ');
			} else {
				idxes = group.getIndex(new String[]{"任务号", "任务类型"
				});
				vec = new int[]{n, type - 0x30};
			}

			group.syncWrite(idxes, idxes.length, vec);
			// The last two values are always the job number and the type, whichever branch ran.
			sb.append(vec[vec.length - 2]);
			sb.append(' ');
			sb.append(vec[vec.length - 1]);
			String str = sb.toString();
			if (0x35!=type)
				lastSentCommandBytes = str.getBytes();
			if (debug > 1) {
				debug("给PLC下发电报 " + str);
			}
			if(type == 0x31  || type == 0x32  || type == 0x33) {
				最近发送任务电报时间 = System.currentTimeMillis();
			}
			最近状态改变时间 = 0;
		} catch (Exception e) {
			debug(e + " when write command " + type);
		}
	}


	@Override
	public void stop() {
		if (jobNo == -1) {
			device.setEmpty(!device.isEmpty());
			device.setLayer((short) (device.getLayer() + 1));
			short ff = (short) (device.getForkPos() + 1);
			// With job number -1 the fork position cycles through 129 to 144.
			if (ff > 144)
				ff = 129;
			device.setForkPos(ff);
			return;
		}

		sendSimpleCommand((byte) 0x38, null);
		if (debug > 5)
			debug("下发了急停请求");
	}

	/**
	 * 设备状态为“放货完成”时，下发强制放货完成命令
	 *
	 * @throws IllegalStateException 当前状态不是“放货完成”
	 */
	public void 手动确认放货完成() {
		if (device.getStatus() == 0x35) {
			sendSimpleCommand((byte) 0x3B, null);
			if (debug > 5)
				debug("下发了强制放货完成通信请求");
		} else
			throw new IllegalStateException("当前状态并不是“放货完成”");
	}

	@Override
	public void clearWarning() {
		Agv dev = device;
		if (jobNo == -1 || testStep > 0) {
			dev.setErrorMsg(null);
			short x = (short) (dev.getColumn() - 1);
			// Column is never decremented below 0.
			if (x >= 0)
				dev.setColumn(x);

			if (!dev.isOnline()) {
				dev.setOnline(true);
				dev.setMode((short) 0x3300);
				dev.setStatus((short) 0x30);
				dev.setForkPos((short) 0x84);
			}
			return;
		}
		if (dev.getWarningMsg() != null)
			dev.setWarningMsg(null);

		if (dev.getErrorMsg() != null) {
			// 发送清警电报
			sendSimpleCommand((byte) 0x35, null);
			if (debug > 9)
				debug("下发了清警请求");
		} else if (lastSentCommandBytes != null) {
			lastSentCommandBytes = null;
		}
	}

	@Override
	public Byte pause(Byte action) {
		byte cp = pause;
		// A null action only reads the flags. Otherwise the new value is returned, not the old
		// one.
		if (action != null) {
			pause = action;
		} else
			return cp;
		return action;
	}

	public boolean 检测是否正在卸货中() {
		if (device.getForkPos() != 0x84) {
			if (device.getStatus() == 0x33)
				return true;
		}
		return false;
	}

	public boolean 检测是否正在取货中() {
		if (device.getForkPos() != 0x84) {
			if (device.getStatus() == 0x31)
				return true;
		}
		return false;
	}

	public boolean 正执行可中断作业() {
		Agv dev = device;
		if (!dev.isEmpty())
			return false;
		short st = dev.getStatus();
		if (st != 0x36 && st != 0x35 && st != 0x37 && st != 0x30)
			return false;
		return true;
	}

	@Override
	public boolean 检测是否闲置(Instruction instruction) {
		Agv dev = device;
		boolean 闲置 = dev.isOnline() && lastSentCommandBytes == null
				&& dev.getForkPos() == 132;
		if (闲置) {
			short st = dev.getStatus();
			闲置 = st == 0x30 || st == 0x32;
			if (闲置) {
				闲置 = 可下发任务的报警(dev.getErrorMsg());
				if (闲置) {
					Instruction inst = currInst;
					闲置 = isCanceled(inst)
							|| !Instruction.FULL_IN.equals(inst.getStatus());
				}
			}
		}
		return 闲置;
	}

	@Override
	public boolean isRunning() {

		Agv dev = device;
		// Any status other than 0x30 or 0x38 counts as running.
		if (dev.getStatus() != 0x30 && dev.getStatus() != 0x38) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	static byte[] COMMAND_BYTES;

	private volatile StockCell 最近执行任务的取货地址, 最近执行任务的放货地址;

	private volatile TransDevice 当前取货任务的取货设备, 当前放货任务的卸货设备;
	/**
	 * 最近一次发送的命令电报内容
	 */
	private volatile byte[] lastSentCommandBytes;

	/**
	 * 最近一次发送任务电报时间
	 */
	private volatile long 最近发送任务电报时间;
	private long 最近状态改变时间 = 0;

	private void sendSimpleCommand(byte cmd, Instruction inst) {
		int jobNum = jobNo;
		StockCell addr1 = null;
		if (inst != null) {
			// 0x36、0x3C 命令沿用当前任务号
			if (0x36 != cmd && 0x3C != cmd) {
				jobNum = inst.getJobNo();
			}
			// An empty vehicle is sent the pick address and a loaded one the drop address.
			if (device.isEmpty()) {
				addr1 = 最近执行任务的取货地址 = 获取取货地址(inst);
				if (cmd == 0x31) {
					当前取货任务的取货设备 = 找到对接输送设备(addr1);
					当前放货任务的卸货设备 = null;
				}
			} else {
				addr1 = 最近执行任务的放货地址 = 获取放货地址(inst);
				if (cmd == 0x32)
					当前放货任务的卸货设备 = 找到对接输送设备(addr1);
			}
		}
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr1, cmd, jobNum);
			return;
		}
		byte[] bts = (byte[]) COMMAND_BYTES.clone();
		bts[2] = cmd;
		writeJobNo(bts, 3, jobNum);
		if (addr1 != null) {
			if (bts[1] == 0x32) {
				// For 0x32 and 0x33 the drop goes at offset 10 and the last pick address at offset
				// 7.
				if (cmd == 0x33 || cmd == 0x32) {
					writeAddr(bts, addr1, 7 + 3);
					addr1 = 最近执行任务的取货地址;
					if (addr1 != null)
						writeAddr(bts, addr1, 7);
				} else {
					writeAddr(bts, addr1, 7 + 3);
					writeAddr(bts, addr1, 7);
				}
			} else
				writeAddr(bts, addr1, 7);
		}
		发送电报(bts, cmd != 0x38 && cmd == 0x37 && cmd == 0x35 ? 0 : -1);
	}

}
