package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * AGV小车。
 */
public class AgvCar extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	volatile boolean beOffloading;
	private volatile byte pause = 0;
	private volatile DeviceFacade targetToOffload;
	private volatile byte[] lastSentCommandBytes;
	private volatile Instruction autoBackRetrievalInstruction;
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<>();
	/** 是否双伸货叉 */
	boolean 双伸货叉 = false;
	private Instruction 最近执行的取货准备任务;
	CellStatusChecker 库位状态检测接口;

	@Override
	public synchronized void 再次执行任务(Instruction currInst) {
		Agv device = this.device;
		if (!device.isOnline() && jobNo >= 0) {
			throw new IllegalStateException(this + " 未联机");
		}

		if (1 != 0) {
			if ((pause & 2) != 0) {
				throw new IllegalStateException(this + " 已暂停出库");
			}
		} else {
			if ((pause & 1) != 0) {
				throw new IllegalStateException(this + " 已暂停入库");
			}
		}

		// The fork check is skipped when jobNo is negative.
		if (device.getForkPos() != 0x84 && jobNo >= 0) {
			throw new IllegalStateException(this + " 货叉不在原位");
		}

		String errorMsg = device.getErrorMsg();
		if (errorMsg != null) {
			// Command 0x35 is sent whenever an error is present, even if dispatch is then refused.
			sendSimpleCommand((byte) 0x35, null);
			if (!可下发任务的报警(errorMsg)) {
				throw new IllegalStateException(this + " 等待解警");
			}
		}

		final short status = device.getStatus();
		if (status != 0x30 && status != 0x32) {
			// Status 0x34 only attempts offloading and never executes currInst.
			if (status == 0x34) {
				if (!尝试卸货()) {
					throw new IllegalStateException(targetToOffload + " 未待机");
				}
				return;
			}

			if (jobNo >= 0) {
				throw new IllegalStateException(this + " 未待机");
			}
		}

		if (device.getWarningMsg() != null) {
			throw new IllegalStateException("请在确认警告信息后点击清警按钮解除");
		}

		DeviceFacade searchedDevice = 找到对接输送设备(获取放货地址(currInst));
		if (searchedDevice != null && !searchedDevice.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), currInst)) {
			throw new IllegalStateException(searchedDevice + " 不允许承接托盘或者最终要抵达的出库口未闲置");
		}

		Instruction instOnDev = getCurrentInst();
		if (instOnDev == null || instOnDev.getNo() != currInst.getNo()) {
			// With no current instruction, currInst is accepted only if the analyzer returns this
			// same object for its job.
			if (instOnDev != null || currInst != analyzer.findBy(analyzer.getEntrance(currInst), currInst.getJobNo())) {
				String msg;
				if (instOnDev == null) {
					msg = "指令不存在了";
				} else {
					Instruction inst = analyzer.findBy(analyzer.getEntrance(instOnDev), instOnDev.getJobNo());

					if (inst == null) {
						// 如果当前设备指令所在的任务不存在于任务列表中
						debug("再次执行" + currInst + "(任务号 " + currInst.getJobNo() + ", 状态为 " + currInst.getStatus() + ", step值 " + currInst.step + ")"
								+ "时，设备当前指令 " + instOnDev + "(任务号 " + instOnDev.getJobNo() + ", 状态为 " + instOnDev.getStatus() + ", step值 " + instOnDev.step
								+ ")在任务列表中不存在。当时设备任务号是" + jobNo);
						// These queue changes happen before the exception below is thrown.
						fetchNext(instOnDev);
					} else {
						if (!instQueue.exists(currInst)) {
							instQueue.put(currInst);
						}
					}
					msg = "只允许执行 " + this + " 的当前执行指令。指令号为：" + instOnDev.getNo() + ", 任务号 " + instOnDev.getJobNo();
					if (!Instruction.READY.equals(instOnDev.getStatus())) {
						msg += ", 状态为 " + instOnDev.getStatus();
					}
				}
				throw new IllegalStateException(msg);
			}
			instOnDev = currInst;
			this.currInst = currInst;
		}

		if (Instruction.FULL_IN.equals(instOnDev.getStatus())) {
			changeDestination(instOnDev, null);
			return;
		}

		String msg = null;
		if (device.isEmpty()) {
			if (currInst.step >= 3) {
				msg = "之前已经做了卸货操作，不可以再次执行取货。";
			} else {
				TransDevice transDev = 找到对接输送设备(获取取货地址(currInst));
				if (transDev != null) {
					// A Gdht without a detection switch cannot report a pallet, so its empty state
					// is ignored.
					if (transDev.isEmpty() && !(transDev instanceof Gdht && !((Gdht) transDev).安装有探货开关) && jobNo >= 0) {
						msg = transDev + "上未检测有托盘";
					} else if (transDev.jobNo == currInst.getJobNo() || transDev.jobNo <= 0) {
						if (!transDev.检测是否允许取走托盘(currInst)) {
							msg = transDev + "未被允许取走上面的托盘";
						}
					} else if (!transDev.安装有托盘扫码器) {
						if (!analyzer.isTransfer(currInst)) {
							msg = transDev + "的任务号不同于待执行指令的任务号";
						}
					} else if (currInst.getCarrier() != null && !currInst.getCarrier().equals(transDev.palletNo)) {
						msg = transDev + "的托盘号" + transDev.palletNo + "不同于待执行指令的记录的托盘号" + currInst.getCarrier();
					}
				}
			}
		} else {
			DeviceFacade transDev = 找到对接输送设备(获取取货地址(currInst));
			if (transDev != null && !transDev.isEmpty() && transDev.jobNo == currInst.getJobNo()) {
				msg = transDev + "上有选定指令对应的托盘";
			} else if (currInst.step <= 1) {
				dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
			}
		}

		if (msg != null) {
			throw new IllegalStateException(msg);
		}

		if (lastSentCommandBytes != null) {
			lastSentCommandBytes = null;
		}

		if (!尝试执行任务(currInst, false)) {
			if (未自动执行原因 != null) {
				throw new IllegalStateException(未自动执行原因);
			} else {
				throw new RuntimeException(this + " 不满足执行任务的强制条件");
			}
		}
	}

	StockCell 获取取货地址(Instruction currInst) {
		// Compared by identity. The automatic back retrieval picks up at the preceding address and
		// returns goods to the instruction's source.
		if (autoBackRetrievalInstruction == currInst) {
			return analyzer.getSsjFrom(currInst).preAddr;
		}
		return currInst.getFrom();
	}

	StockCell 获取放货地址(Instruction currInst) {
		if (autoBackRetrievalInstruction == currInst) {
			return currInst.getFrom();
		}
		return currInst.getTo();
	}

	private short[] convertCellNo(StockCell address) {
		short lineNo = Short.parseShort(address.getLineNo());
		short colNo = Short.parseShort(address.getColumn());
		short layerNo = Short.parseShort(address.getLayer());
		// Each part is offset by 0x30. Line "3" becomes 0x33, the ASCII digit '3', but 12 becomes
		// 0x3C. A non-numeric part throws NumberFormatException.
		return new short[]{(short) (lineNo + 0x30), (short) (colNo + 0x30), (short) (layerNo + 0x30)};
	}

	public void changeDestination(final Instruction instruction, StockCell backAddr) {
		if (!isOnline()) {
			if (debug > 0) {
				debug("准备执行双重入库指令时，设备未联机");
			}
			return;
		}

		if ((pause & 1) != 0) {
			if (debug > 4) {
				debug("暂停状态下，双重入库指令执行请求被挂起。");
			}
			return; // 入库动作被暂停的期间不允许双重入库
		}

		if (device.getStatus() == 0x30) {
			if (debug > 2) {
				debug("双重入库" + instruction);
			}
			// A new job number is assigned on every standby call, even when the loading device is
			// busy and nothing is sent.
			instruction.setJobNo(instLsnr.generateNextJobNo());
			TransDevice loadingDevice = 获取卸货设备(instruction);
			if (loadingDevice != null && !loadingDevice.检测是否闲置(instruction)) {
				if (debug > 1) {
					debug("双重入库" + instruction + " 时，承接托盘设备 " + loadingDevice + " 未闲置");
				}
			} else {
				sendSimpleCommand((byte) 0x32, instruction);
			}
		}

		if (screenID != null) {
			Screen.writeMessage(screenID, getInstructionInfo(instruction));
		}

		// Only the first queued transfer whose source is backAddr is handled. It is redirected to
		// this instruction's target, or reported as an error when its source equals its target.
		if (backAddr != null && 双伸货叉 && "转库".equals(instruction.getType())) {
			Instruction backInst;

			final Enumeration tasks = instQueue.elements();
			while (tasks.hasMoreElements()) {
				backInst = (Instruction) tasks.nextElement();
				if ("转库".equals(backInst.getType()) && backAddr.equals(backInst.getFrom())) {
					if (!backInst.getFrom().equals(backInst.getTo())) {
						backInst.setFrom(instruction.getTo());
					} else {
						backInst.setStatus(null);
						instLsnr.error(backInst);
					}
					return;
				}
			}
		}
	}

	private void 设备上报转入待机(final int reportedStatus) {
		if (debug > 1) {
			debug("从“" + Integer.toHexString(reportedStatus) + "”->“待机”");
		}

		// Returning here leaves beOffloading and targetToOffload unchanged.
		if (device.getForkPos() != 0x84) {
			debug("出现严重错误：转入待机时，货叉不在原位");
			return;
		}

		// Only the previous statuses 0x33, 0x34 and 0x35 run the job-to-standby handling. Others
		// below 0x37, except 0x36, are only logged.
		if (reportedStatus != 0x36 && reportedStatus < 0x37) {
			if (0x35 != reportedStatus && 0x34 != reportedStatus && 0x33 != reportedStatus && reportedStatus != 0x3F) {
				debug("待机前状态：" + Integer.toHexString(reportedStatus));
			} else {
				执行任务转待机处理(false);
			}
		}

		beOffloading = false;
		targetToOffload = null;
	}

	private void 尝试执行取货准备() {
		final List list = 就快要执行的入库任务;
		// Precondition: the list is not empty. A cancelled head is dropped, and the next entry is
		// tried recursively.
		final Instruction instruction = (Instruction) list.get(0);
		if (isCanceled(instruction)) {
			if (list.size() > 0) {
				list.remove(0);
				if (list.size() > 0) {
					尝试执行取货准备();
				}
			}
			return;
		}

		final Agv device = this.device;
		if (device.getStatus() != 0x30 || !device.isEmpty() || (pause & 1) != 0) {
			if (debug > 4) {
				debug("入库准备请求被挂起，指令号＝" + instruction.getNo());
			}
			return;
		}

		StockCell to;
		StockCell col;
		// With a double-deep fork, the car is positioned at the shallow cell in front of the
		// target when that cell differs from the target and is not empty. Otherwise it goes to the
		// pickup address.
		if (!双伸货叉 || (col = 获取浅货位地址(to = instruction.getTo())) == to || 库位状态检测接口.检测是否空库位(col)) {
			col = 获取取货地址(instruction);
		}

		// Instruction number 0 is removed from the list right away. Nothing is sent if its pickup
		// device is empty and stopped.
		if (instruction.getNo() == 0) {
			list.remove(instruction);

			final DeviceFacade pickUpDevice = 找到对接输送设备(col);
			if (pickUpDevice != null && pickUpDevice.isEmpty() && !pickUpDevice.isRunning()) {
				return;
			}

		}

		if (device.getColumn() == 转换后的列(col) && device.getLayer() == Integer.parseInt(col.getLayer())) {
			return; // 车子已在该位置
		}

		if (instruction.getTo() != null) {
			TransDevice loadingDevice;
			if (null != (loadingDevice = 获取卸货设备(instruction)) && !loadingDevice.检测是否可以承接出库托盘(true, instruction)) {
				return;
			}
		}

		// The instruction is recorded before the command is sent. It is removed from the list only
		// afterwards.
		最近执行的取货准备任务 = instruction;
		sendSimpleCommand((byte) 0x36, instruction);
		list.remove(instruction);
		if (debug > 1) {
			debug("下发了入库指令 " + instruction + " 的取货准备请求");
		}
	}

}
