/*
 * Runs one chain-type AGV station. adviseData turns PLC signal changes into flags and state.
 * checkState acts on those flags: it acknowledges pick or put completion, and it builds AGV
 * instructions either to unload to a free shelf location or to bring a pallet stack from the
 * station named in preDevice. The unload branch reads candidate targets from the comma-separated
 * nextDevice, and both branches read the pallet count of the EmptyPalletStation in preDevice.
 * Several methods overwrite 未自动生成任务原因, which is the status text shown in the detail view. Saved
 * state has to be read back in the same order it is written.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u6599u997cu5de5u4f4d extends
		TransDevice<Chain> {
	boolean 入库口 = false;

	/** 取货状态：-1-空闲 1-正在取货 0-取货完成 **/
	int removestatus = -1;
	boolean 未找到任务时自动托盘退回;
	/** 是否自动确认 在PLC收到托盘后 自动下发确认放行电报 **/
	boolean autoConfirm = false;

	boolean 未扫码自动退出;
	boolean requestwmsIn = false;
	boolean requestwmsOut = false;

	/**
	 * 类：上次agv正在执行的指令 变量名：last_agv正在执行的指令 初始值： 功能：2设备模块：AGV插件
	 */
	Instruction last_agv正在执行的指令;
	/**
	 * 类：agv正在执行的指令 变量名：agv正在执行的指令 初始值： 功能：2设备模块：AGV插件
	 */
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase = 0;

	boolean 有货;

	int cpbh;
	int lpxx;
	int sl;

	boolean 下料请求 = false;
	boolean 空盘请求 = false;

	boolean 贴码完成 = false;
	boolean 允许进入 = false;
	boolean 空盘称重完成 = false;
	boolean 进入区域 = false;
	boolean 离开区域 = false;

	boolean 取货完成 = false;
	boolean 放货完成 = false;
	boolean 允许取货 = false;
	boolean 允许放货 = false;
	boolean 取消任务 = false;
	boolean 强制下料 = false;
	boolean 强制空盘 = false;

	int 任务号;
	int last_上次任务号;
	String lastDevice;// 上一个入库口
	String preDevice = "";// 容器的上一个库位
	/**
	 * checkState splits this on commas, so it may list several candidate shelf IDs, while
	 * preDevice is looked up as a single device ID.
	 */
	String nextDevice = "";// 容器的下一个库位
	/** 设备故障信息 */
	static final String[] ERROR = {
			null,
			"在席感应异常"
			};

	public u6599u997cu5de5u4f4d(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	public void checkState() {
		Chain device = this.device;
		// Each completion flag is cleared once its telegram is sent, so one signal is acknowledged
		// only once, and removestatus goes back to idle (-1).
		if (取货完成) {
			发送命令电报(1, -1, "取货完成");
			取货完成 = false;
			removestatus = -1;
		}
		if (放货完成) {
			发送命令电报(1, -1, "放货完成");
			放货完成 = false;
			removestatus = -1;
		}
		if (下料请求) {
			// Returning here also skips the empty-pallet branch while an instruction already locks
			// this station or the pallet station.
			if (analyzer.checkInstructionLockByDevice(device.getID()) != null) {
				debug("已存在该设备的指令");
				return;
			}
			if (analyzer.checkInstructionLockByDevice(preDevice) != null) {
				debug("已存在该设备的指令");
				return;
			}
			// === 下料请求
			// 获取目标地址
			String addr, tmp;
			String[] s = nextDevice.split(",");
			for (int i = 0; i < s.length; i++) {
				addr = s[i];
				debug("料饼位下料入库位判断，当前" + addr);
				DeviceFacade df = analyzer
						.findDeviceByID(addr);
				// A missing device is only logged, because the null then fails the instanceof test
				// below and the loop moves on to the next address.
				if (df == null) {
					debug("地址对应设备未找到，查看配置文件");
				}
				if (!(df instanceof ShelfLocation)) {
					continue;
				}
				ShelfLocation w = (ShelfLocation) df;
				// The first candidate that is neither locked nor occupied is used, and the method
				// returns after that single putInstruction attempt, so at most one instruction is
				// made per call.
				if (w.lock || w.available) {
					// 库位被锁定,或有货暂不生成
					debug("料饼位下料入库位，" + w.getID() + "有货或被锁定");
				} else {
					// 生成指令
					debug("料饼位下料入库申请成功,当前库位:" + addr);

					JkManager lsnr = (JkManager) instLsnr;
					Instruction inst = new Instruction();
					inst.setProducer(device.getID());
					// 起点货位：是容器编号
					inst.setCarrierLoc(device.getID());
					inst.setType("AGV单工");
					inst.setRemark(device.getID() + "下料");
					// 货物重量，默认为0
					inst.setWeight(0);
					inst.setAgvPriority(1);
					inst.setStartAddr(device.getID());
					tmp = analyzer.findAgvAddressByDevice(addr);
					inst.setPutDevice(tmp);

					int putNum = 0;
					int tsls = 0; // 托盘堆垛数量
					int locknum = 0;// 中间件指令数
					String agvEndDevice = preDevice;// 暂时写入到指令的设备地址ID
					DeviceFacade deviceFacade = analyzer
							.findDeviceByID(agvEndDevice);
					if (deviceFacade == null) {
						debug("地址对应设备未找到，查看配置文件");
						return;
					}
					if (deviceFacade instanceof EmptyPalletStation) {
						EmptyPalletStation deviceFacadeK = (EmptyPalletStation) deviceFacade;
						tsls = deviceFacadeK.sl;
						locknum = analyzer
								.checkInstructionNumByDevice(agvEndDevice);
						System.out.println("num:" + locknum);
						// This gives the free stack slots: with sl 5 and 2 instructions locking
						// the station, putNum is 3 and the address becomes "<preDevice>.3". If
						// preDevice is not an EmptyPalletStation, putNum stays 0 and no
						// intermediate addresses are set.
						putNum = tsls - locknum;
					}
					if (putNum != 0) {
						inst.setZzInAddr(agvEndDevice + "." + putNum);
						inst.setZzOutAddr(device.getID());
					} else {
						debug(device.getID() + "当前指令已锁定空盘最大数量,空盘数量:"
								+ tsls + ",指令锁定数量:"
								+ locknum);
					}

					try {
						// A nonzero result counts as success. 下料请求 is not cleared here; it changes
						// only when the PLC signal changes.
						if (lsnr.putInstruction(inst) != 0) {
							return;
						} else {
							debug(device.getID() + "下料时，指令生成失败");
							未自动生成任务原因 = "下料时，指令生成失败";
							return;
						}
					} catch (Exception e) {
						debug(device.getID() + "下料时，指令生成异常:" + e);
						未自动生成任务原因 = "下料时，指令生成异常:" + e;
						return;
					}
				}
			}
		}

		if (空盘请求) {
			DeviceFacade deviceFacad = analyzer
					.findDeviceByID(preDevice);
			if (deviceFacad == null) {
				debug("地址对应设备未找到，查看配置文件");
				return;
			}
			// A delivery is built only when no instruction is found for the pallet station and
			// that station is an EmptyPalletStation; otherwise the request stays pending for the
			// next call.
			Instruction finstlocked = analyzer.findInstructionByDevice(preDevice);
			if (finstlocked != null) {
				debug("空盘位已存在任务，请等待");
			} else {
				if (deviceFacad instanceof EmptyPalletStation) {
					EmptyPalletStation deviceFacadeK = (EmptyPalletStation) deviceFacad;
					int tsls = deviceFacadeK.sl; // 托盘堆垛数量
					JkManager lsnr = (JkManager) instLsnr;
					Instruction inst = new Instruction();
					inst.setProducer(device.getID());
					inst.setType("AGV单工");
					inst.setRemark(device.getID()+"送空盘");
					inst.setWeight(0);
					inst.setAgvPriority(1);
					String agvStartDevice = analyzer.findAgvAddressByDevice(deviceFacadeK.toString());
					// The start address carries the stack count, so AGV address A with sl 4
					// becomes "A.4".
					inst.setStartAddr(agvStartDevice+"."+tsls);
					inst.setPutDevice(device.getID());
					try {
						if (lsnr.putInstruction(inst) != 0) {
							// On success the flag is cleared here, but the next 空盘请求 signal change
							// in adviseData overwrites it.
							空盘请求 = false;
						} else {
							debug(device.getID() + "优先包装，指令生成失败");
							未自动生成任务原因 = "优先包装，指令生成失败";
							return;
						}
					} catch (Exception e) {
						debug(device.getID() + "优先包装，指令生成异常:" + e);
						未自动生成任务原因 = "优先包装，指令生成异常:" + e;
						return;
					}
				}
			}
		}
		return;
	}

	/***
	 * 通过服务器定时请求运行
	 */
	public void 定期请求管理系统处理数据()  {
		Chain device = this.device;
		// The status text is reset on each call, so it shows only the first check that stops this
		// run.
		未自动生成任务原因 = null;
		// 检查是否在线
		if (!device.isOnline()) {
			未自动生成任务原因 = "未联机启动";
			return;
		}

		// 检查有没有报警
		if (device.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}

		// 间隔最近发送电报时间
		long min = System.currentTimeMillis() - 最近发送电报时间;
		// Only a gap of 0 to 4999 ms since the last telegram blocks; a negative difference passes.
		if (min < 5000L && min >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		return;
	}

	/**
	 * 料饼位设备有无货
	 * 
	 * @param s 1-有货 0-无货
	 */
	public void 检测设备有无货(int s) {
		Chain tasker = device;
		// 上报设备有无货到MES
		if (RemoteAccesser.commitRequest(100, 43, new Object[] { tasker.getID(), s }).isSuccess()) {
			未自动生成任务原因 = "设备状态上报成功";

		} else {
			debug(tasker.getID() + "," + "设备状态上报失败");
			未自动生成任务原因 = "设备状态上报失败";
		}
	}

	/**
	 * AGV线体位不需要处理
	 */
	public void 清除设备上指令任务信息() {
	}

	protected void adviseData(String groupName, String dataName,
			Variant oldValue, Variant newValue) {
		Chain device = this.device;
		int data = newValue.iValue;
		int oldData = oldValue.iValue;
		if (debug >= 3) {
			debug("信号 " + dataName + " 当前值＝" + data);
		}
		// 根据不同的信号对进行不同的处理
		if ("模式" == dataName) {
			if (data == 0) {
				device.setOnline(false);
				debug("." + "设备切换到手动" + "," + device.isOnline());
			} else {
				device.setOnline(true);
				debug("." + "设备切换到自动" + "," + device.isOnline());
			}
		} else if("光电信号" == dataName) {
			// This and the following flag signals test bit 0 only, so a value of 3 sets the flag
			// and 2 clears it.
			if ((data & 0x01) == 0x01) {
				有货 = true;
			}else{
				有货 = false;
			}
		}else if("下料请求" == dataName) {
			if ((data & 0x01) == 0x01) {
				下料请求 = true;
			}else{
				下料请求 = false;
			}
		}else if("空盘请求" == dataName) {
			if ((data & 0x01) == 0x01) {
				空盘请求 = true;
			}else{
				空盘请求 = false;
			}
		}else if("取消" == dataName) {
			if ((data & 0x01) == 0x01) {
				取消任务 = true;
			}else{
				取消任务 = false;
			}
		}else if("任务号" == dataName) {
			// The previous task number is kept before the new one is stored.
			last_上次任务号 = 任务号;
			任务号 = data;
		}else if("故障信息" == dataName) {
			// The message is stored on the device even when null, which lets the alarm check in
			// 定期请求管理系统处理数据 pass; it is emitted only when non-null.
			String msg = getError(ERROR, data);
			device.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(device.getID(), msg);
			}
		}
		else {
			// Signal names not matched above are handled by the superclass.
			super.adviseData(dataName, oldValue, newValue);
		}
	}

	/**
	 * 获取设备详细状态信息
	 */
	public String 获取详细状态信息() {
		StringBuffer buff = new StringBuffer("<table border=1>");
		buff.append("<caption>").append(getID());
		buff.append("<tr bgcolor=gray><th>监视项<th>当前值");
		if (最近下发给PLC的电报 != null) {
			buff.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}
		if (未自动生成任务原因 != null) {
			buff.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		}
		return buff.toString();
	}

	public void 保存状态到文件(ObjectOutputStream dest) throws IOException {
		super.保存状态到文件(dest);
		dest.writeInt(height);
		// The constant 3 is the marker read back in 从文件中恢复状态, where a positive value means a
		// materialType object follows, so the write and read orders must match.
		dest.writeInt(3);
		dest.writeObject(materialType);
	}

	public void 从文件中恢复状态(ObjectInputStream src) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(src);
		height = src.readInt();
		if (src.readInt() > 0) {
			materialType = (String) src.readObject();
		}
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	public boolean isRunning() {

		// The station also counts as running while the chain has any direction set.
		if (super.isRunning())
			return true;

		if (device.getDirection() != null)
			return true;
		return false;
	}

	/**
	 * Resolves the item names in msg to server handles and writes values in one synchronous call,
	 * so values must line up with msg by position. Failures are only logged.
	 */
	private void writeMessageWithOpc(int[] values, String[] msg) {
		ItemGroup group = getItemGroup();
		try {
			int[] serverHandles = group.getIndex(msg);
			group.syncWrite(serverHandles, serverHandles.length, values);
			if (debug > 1)
				debug("给PLC下发电报  下发MES工单任务");
		} catch (Exception ex) {
			debug(ex + " when write command " + "下发MES工单任务");
		}
	}

	/**
	 * Sends remote request (100, 45) as user operator with fixed arguments and prints a line on
	 * success.
	 */
	public static void main(String[] args) {
		String addr = "http://localhost:8080/wms/servlet/server";
		RemoteAccesser.setUser("operator");
		RemoteAccesser.setRootServlet(addr);
		if (RemoteAccesser.commitRequest(100, 45,
				new Object[] { "1001", "1", "", "", "" })
				.isSuccess())
			System.out.println("zx");
	}
}
