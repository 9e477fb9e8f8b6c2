/*
 * Handles one AGV's binary status frames in processSocket, which receives each byte of a frame as
 * an int and reads 16-bit big-endian fields from it: index (bytes 12-13), phase (16-17), a
 * parameter or fault word (18-19) and an instruction key (26-27). A phase of 0x67 only updates the
 * device's error text from a fault bitmask. Any other phase looks up the instruction, acts on the
 * station reached through the address from the last phase-100 frame, and then usually sends an
 * action command back through JkManager. The phase fields and the current instruction are shared
 * with the HTML status page, and agvaddr_copy is saved and restored so that address survives a
 * restart.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AgvCarOne extends DeviceFacade<Agv> {
	/**
	 * Phase sent back in the outgoing command. It normally equals phase, but phase 48 replaces it
	 * with 0x8F.
	 */
	int agv阶段;
	/**
	 * Value of agv阶段 before the current frame. Phase 10 checks it for 255 to choose the deletion
	 * reason text.
	 */
	int last_phase;
	Instruction curr;
	/**
	 * Raw phase code of the latest non-fault frame. 获取详细状态信息 maps it to a status label.
	 */
	int phase;
	int weight = 0;

	/**
	 * Station address from phase 100. Each station-handling phase resets it to 0 after use, and
	 * agvaddr_copy keeps the last reported value so later phases can still resolve the station.
	 */
	int agvaddr = 0;
	int agvaddr_copy = 0;
	LogWriter lw;
	int agv_power = 0;
	int agv_stateType;
	int x_coordinate = 0;
	int y_coordinate = 0;
	int angle = 0;
	Instruction insts;
	/**
	 * Bit j of the fault word maps to ERROR[j]. With 15 entries, only bits 0-14 get text.
	 */
	private static final String[] ERROR = { "货叉尖部传感器触发", "S300传感器触发", "载货状态改变", "急停按钮触发", "触边开关出发", "需要复位", "停在充电位",
			"取货失败", "放货失败", "轮子打滑", "没有动作码不能进入站点", "取货时有货", "充电故障", "手自动", "激光测距比对停位误差大" };

	/**
	 * The 0x30 and 0x38 values here are the standby and emergency-stop codes that isRunning tests
	 * as literals.
	 */
	static final short 工作模式_联机 = 0X33;
	static final short 状态_待机 = 0X30;
	static final short 状态_取货中 = 0X31;
	static final short 状态_取货完成 = 0X32;
	static final short 状态_放货中 = 0X33;
	static final short 状态_申请卸货 = 0X34;
	static final short 状态_放货完成 = 0X35;
	static final short 状态_取货准备 = 0X36;
	static final short 状态_召回 = 0X37;
	static final short 状态_急停 = 0X38;

	private static final short 报警_超限 = 0X31;
	private static final short 报警_满入 = 0X35;
	private static final short 报警_空出 = 0X36;
	private static final short 报警_浅货位有货 = 0X40;

	private static final byte COMMAND_STORE = 0X32;
	private static final byte COMMAND_RETRIEVE = 0X31;
	private static final byte COMMAND_OFFLOAD = 0X33;
	private static final byte COMMAND_CLEAR_WARNING = 0X35;
	private static final byte COMMAND_MOVE = 0X36;
	private static final byte COMMAND_RESET = 0X37;
	private static final byte COMMAND_STOP = 0X38;
	private static final byte COMMAND_DROP_END = 0X3B;
	private static final byte COMMAND_FIRE_START = 0X3C;

	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
	private volatile long 最近发送任务电报时间;
	private volatile Boolean linked;
	private volatile long 最近接收心跳时间;

	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";
	private PortComm[] ports;

	/**
	 * Wraps a new Agv with the given name and creates the inherited instQueue.
	 */
	public AgvCarOne(String name) {
		super(new Agv(name));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {
		Agv myAgv = device;
		if (myAgv.isOnline() && myAgv.getErrorMsg() == null)
			return;
	}

	@Override
	public synchronized void dataChanged(CallbackEvent e) {
		ItemGroup g = (ItemGroup) e.getSource();
		com.solrinix.opc.Item[] as = g.getCachedActiveItems();
		Object[] os = g.getCachedOldValues();
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	/**
	 * Returns true for every status except 0x30 (standby) and 0x38 (emergency stop). For example,
	 * 0x31 (picking) counts as running.
	 */
	@Override
	public boolean isRunning() {
		Agv myAgv = device;
		if (myAgv.getStatus() != 0x30 && myAgv.getStatus() != 0x38) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	/**
	 * Builds an HTML table from phase and, when set, the fields of curr. Codes not listed, such as
	 * 4 or 27, show 未知.
	 */
	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		String status = "未知";
		if (phase == 1) {
			status = "开始上报任务";
		} else if (phase == 2) {
			status = "上报车辆id";
		} else if (phase == 3) {
			status = "到达取货点1";
		} else if (phase == 5) {
			status = "到达取货点1取货完毕";
		} else if (phase == 7) {
			status = "到达取货点2";
		} else if (phase == 9) {
			status = "到达取货点2取货完毕";
		} else if (phase == 11) {
			status = "到达倒料点1";
		} else if (phase == 13) {
			status = "到达倒料点1倒料完毕";
		} else if (phase == 15) {
			status = "到达倒料点2";
		} else if (phase == 17) {
			status = "到达倒料点2倒料完毕";
		} else if (phase == 19) {
			status = "到达送箱点1";
		} else if (phase == 21) {
			status = "到达送箱点1送箱完毕";
		} else if (phase == 23) {
			status = "到达送箱点2";
		} else if (phase == 25) {
			status = "到达送箱点2送箱完毕";
		} else if (phase == 26) {
			status = "任务完毕";
		} else if (phase == 48) {
			status = "请求删除任务";
		} else if (phase == 255) {
			status = "任务删除确认";
		} else if (phase == 100) {
			status = "上报位置点";
		} else if (phase == 101) {
			status = "上报称重信息";
		}
		sb.append("<tr><td>当前状态<td>").append(status);
		if (curr != null) {
			sb.append("<tr><td>指令1-agv编号<td>").append(curr.getAgvJobNO());
			sb.append("<tr><td>指令1-任务号<td>").append(curr.getJobNo());
			sb.append("<tr><td>指令1-mes指令号<td>").append(curr.getMesNO());
			sb.append("<tr><td>指令1-取料点<td>").append(curr.getStartAddr());
			sb.append("<tr><td>指令1-倒料点<td>").append(curr.getPutDevice());
			sb.append("<tr><td>指令1-放箱点<td>").append(curr.getGotoDevice());
			sb.append("<tr><td>指令1-物料数量<td>").append(curr.getQty());
			sb.append("<tr><td>指令1-物料重量<td>").append(curr.getWeight());
		}
		return sb.toString();
	}

	/**
	 * Writes after the superclass state, in the exact order that 从文件中恢复状态 reads back: version 1,
	 * then agvaddr_copy.
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeInt(1);// 版本号
		out.writeInt(agvaddr_copy);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(in);
		// The version number is read only to advance the stream and is not checked.
		in.readInt();// 版本号
		agvaddr_copy = in.readInt();
	}

	public synchronized void processSocket(int[] hexdata) {
		logwrite(hexdata);
		// Fault frame. For example, bytes 18-19 = 0x00,0x05 set bits 0 and 2, giving ERROR[0] and
		// ERROR[2] joined by commas. A word of 0x8000 matches no entry, so the decimal 32768 is
		// stored instead.
		if ((hexdata[16] * 256 + hexdata[17]) == 0x67) {
			// 故障状态回报
			if ((hexdata[18] * 256 + hexdata[19]) != 0) {
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < ERROR.length; j++) {
					// Shift binds tighter than &, so this tests bit j of the 16-bit fault word.
					if (((hexdata[18] * 256 + hexdata[19]) & 1 << j) > 0) {
						sb.append(",").append(ERROR[j]);
					}
				}
				// substring(1) drops the leading comma added before the first message.
				device.setErrorMsg(sb.length() > 0 ? sb.substring(1) : String.valueOf(hexdata[18] * 256 + hexdata[19]));
			} else {
				device.setErrorMsg(null);
			}
			return;
		}
		// Index is not interpreted here. It is only echoed back in the outgoing command.
		int index = hexdata[12] * 256 + hexdata[13];
		phase = hexdata[16] * 256 + hexdata[17];
		// The key is looked up as a decimal string, so bytes 0x01,0x02 search for "258".
		int ikey = hexdata[26] * 256 + hexdata[27];
		boolean set = true;
		// last_phase must be copied before agv阶段 is overwritten, or it would equal the current
		// phase.
		last_phase = agv阶段;
		agv阶段 = phase;
		// Every non-fault frame marks the AGV online. Phase 10 later sets it offline.
		device.setOnline(true);
		insts = analyzer.findInstructionByMesNoOne(Integer.toString(ikey));
		// For phases other than 2 and 10, claims the instruction for this AGV only when no AGV is
		// recorded yet (null or "0").
		if (phase != 2 && phase != 10 && insts != null)// 上报id
		{
			if (insts.getAgvDevice() == null || "0".equals(insts.getAgvDevice())) {
				insts.setAgvDevice(device.getID());
			}
		}
		// Phase 2 always overwrites the AGV id and suppresses the reply command.
		if (phase == 2) {
			set = false;
			if (insts != null)
				insts.setAgvDevice(this.device.getID());
		} else if (phase == 3) {// 上报取货点1到达
			// Example: phase 100 with parameter 0x0003 stores 3 in both fields. Phase 3 uses 3 and
			// resets agvaddr to 0, and a following phase 5 restores 3 from the copy.
			if (agvaddr == 0) {
				agvaddr = agvaddr_copy;
			}
			// Returning here skips the final command, so the AGV gets no reply for this frame.
			if (agvaddr < 1) {
				debug("agv地址参数有误agvaddr=" + agvaddr);
				return;
			}
			DeviceFacade sour1 = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if (sour1 == null) {
				debug("agv地址对应设备未找到，查看配置文件");
				return;
			}
			boolean markingMachine1 = sour1 instanceof u523bu5b57u673a;
			boolean markingMachineSlot = sour1 instanceof MarkingMachineSlot;
			boolean packingMachine = sour1 instanceof u5305u88c5u673a;
			agvaddr = 0;
		} else if (phase == 101) {
			if (agvaddr == 0) {
				agvaddr = agvaddr_copy;
			}
			if (agvaddr < 1) {
				debug("agv地址参数有误agvaddr=" + agvaddr);
				return;
			}
			DeviceFacade sour1 = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if (sour1 == null) {
				debug("agv地址对应设备未找到，查看配置文件");
				return;
			}
			// A weighing station receives the instruction and a ready flag and takes over, so no
			// command is sent from here.
			if (sour1 instanceof WeighingStation) {
				set = false;
				((WeighingStation) sour1).agv正在执行的指令 = insts;
				((WeighingStation) sour1).agv称重就绪 = true;
				((WeighingStation) sour1).agv_phase = phase;
			}
			// The listener is told about the instruction only when it carries a footprint.
			List<Instruction> lst = new ArrayList<Instruction>(2);
			if (insts.getFootprint() != null) {
				lst.add(insts);
				instLsnr.notifyInstuctionsStatus(lst);
			}
			agvaddr = 0;
		} else if (phase == 100) {
			// Phase 100 only records the address. set stays true, so a command is still sent.
			agvaddr = hexdata[18] * 256 + hexdata[19];
			agvaddr_copy = agvaddr;
		} else if (phase == 5) {
			if (agvaddr == 0) {
				agvaddr = agvaddr_copy;
			}
			if (agvaddr < 1) {
				debug("agv地址参数有误agvaddr=" + agvaddr);
				return;
			}
			DeviceFacade sour1 = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if (sour1 == null) {
				debug("agv地址对应设备未找到，查看配置文件");
				return;
			}
			boolean markingMachine1 = sour1 instanceof u523bu5b57u673a;
			boolean markingMachineSlot = sour1 instanceof MarkingMachineSlot;
			boolean packingMachine = sour1 instanceof u5305u88c5u673a;
			boolean cleaningHopper = sour1 instanceof u6e05u6d17u50a8u6599u4ed3;
			boolean markingLoadPoint = sour1 instanceof u523bu5b57u4e0au6599u70b9;

			// Phase 5 is pickup complete. Each matching station type gets its telegram, and the
			// cleaning hopper gets two, in this order.
			if (markingMachineSlot)
				((MarkingMachineSlot) sour1).发送命令电报(0, -1, "刻字缓存写");

			if (packingMachine)
				((u5305u88c5u673a) sour1).发送命令电报(1, -1,
						"AGV取货完成");
			if (cleaningHopper) {
				((u6e05u6d17u50a8u6599u4ed3) sour1).发送命令电报(1, -1, "AGV取货完成");
				((u6e05u6d17u50a8u6599u4ed3) sour1).发送命令电报(1, -1, "收料位去皮");
			}
			if (markingLoadPoint)
				((u523bu5b57u4e0au6599u70b9) sour1).发送命令电报(1, -1,
						"AGV取货完成");
			agvaddr = 0;
		} else if (phase == 7) {
			if (agvaddr == 0) {
				agvaddr = agvaddr_copy;
			}
			if (agvaddr < 1) {
				debug("agv地址参数有误agvaddr=" + agvaddr);
				return;
			}
			DeviceFacade sour1 = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if (sour1 == null) {
				debug("agv地址对应设备未找到，查看配置文件");
				return;
			}
			// Phase 7 is arrival at a drop point. Any occupied or not-ready station returns
			// without a reply, so the AGV is not told to continue. A ready load point also gets
			// 称去皮 before the reply.
			if (sour1 instanceof u523bu5b57u673a) {
				u523bu5b57u673a targ2 = (u523bu5b57u673a) sour1;
				if (targ2.有货) {
					debug(targ2.getID() + "该设备检测到物体，禁止放货");
					return;
				}
			}
			if (sour1 instanceof MarkingMachineSlot) {
				MarkingMachineSlot targ2 = (MarkingMachineSlot) sour1;
				if (targ2.status != 0) {
					debug(targ2.getID() + "该设备检测到物体，禁止放货");
					return;
				}
			}
			if (sour1 instanceof u5305u88c5u673a) {
				u5305u88c5u673a targ2 = (u5305u88c5u673a) sour1;
				if (targ2.有货) {
					debug(targ2.getID() + "该设备检测到物体，禁止放货");
					return;
				}
			}
			if (sour1 instanceof u6e05u6d17u50a8u6599u4ed3) {
				u6e05u6d17u50a8u6599u4ed3 targ2 = (u6e05u6d17u50a8u6599u4ed3) sour1;
				if (targ2.有货) {
					debug(targ2.getID() + "该设备检测到物体，禁止放货");
					return;
				}
			}
			if (sour1 instanceof u523bu5b57u4e0au6599u70b9) {
				u523bu5b57u4e0au6599u70b9 targ2 = (u523bu5b57u4e0au6599u70b9) sour1;
				if (!targ2.允许放货) {
					debug(targ2.getID() + "该设备光电、气缸状态不满足，禁止放货");
					return;
				} else {
					((u523bu5b57u4e0au6599u70b9) sour1).发送命令电报(1, -1, "称去皮");
				}

			}
			agvaddr = 0;
		} else if (phase == 9) {
			if (agvaddr == 0) {
				agvaddr = agvaddr_copy;
			}
			if (agvaddr < 1) {
				debug("agv地址参数有误agvaddr=" + agvaddr);
				return;
			}
			DeviceFacade sour1 = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if (sour1 == null) {
				debug("agv地址对应设备未找到，查看配置文件");
				return;
			}
			boolean markingMachine1 = sour1 instanceof u523bu5b57u673a;
			boolean markingMachineSlot = sour1 instanceof MarkingMachineSlot;
			if (markingMachineSlot) {
				// The first telegram argument depends on the device at the instruction's start
				// address: 1 for u5305u88c5u673a, 2 for u523bu5b57u673a, otherwise no telegram is
				// sent.
				DeviceFacade ss = analyzer.findDeviceByAgvAddress(insts.getStartAddr());
				if (ss instanceof u5305u88c5u673a)
					((MarkingMachineSlot) sour1).发送命令电报(1, -1, "刻字缓存写");
				else if (ss instanceof u523bu5b57u673a)
					((MarkingMachineSlot) sour1).发送命令电报(2, -1,
							"刻字缓存写");
			}
			if (sour1 instanceof u5305u88c5u673a) {
				((u5305u88c5u673a) sour1).发送命令电报(1, -1, "AGV放货完成");
			}
			if (sour1 instanceof u6e05u6d17u50a8u6599u4ed3) {
				((u6e05u6d17u50a8u6599u4ed3) sour1).发送命令电报(1, -1, "AGV放货完成");
			}
			// The load point takes over the follow-up, so the generic command is suppressed.
			if (sour1 instanceof u523bu5b57u4e0au6599u70b9) {
				set = false;
				((u523bu5b57u4e0au6599u70b9) sour1).agv正在执行的指令 = insts;
				((u523bu5b57u4e0au6599u70b9) sour1).放货完成 = true;
				((u523bu5b57u4e0au6599u70b9) sour1).agv_phase = phase;
			}
			// Drop complete marks the instruction FINISHED before phase 10 deletes it.
			insts.setStatus(Instruction.FINISHED);
			agvaddr = 0;
		} else if (phase == 10) {// 任务完成
			List<Instruction> lst = new ArrayList<Instruction>(2);
			if (insts.getFootprint() != null) {
				lst.add(insts);
				instLsnr.notifyInstuctionsStatus(lst);
			}
			((JkManager) instLsnr).delInstruction(insts, true,
					"单工位agv指令" + (last_phase != 255 ? "自动完成后删除" : "手工删除"));
			insts = null;
			curr = null;
			weight = 0;
			agvaddr = 0;
			device.setOnline(false);
			device.setPosition(new Position());
		} else if (phase == 48) {// 请求删除任务
			if (insts != null)
				insts.setStatus(Instruction.AGVERR);
			agv阶段 = 0x8F;
		}
		// Sends agv阶段 and the echoed index unless a branch handed control to a station or ended
		// early.
		if (set) {
			((JkManager) instLsnr).下发AGV单工动作指令(agv阶段, index);
		}
	}

	/**
	 * Each field is shown as two hex digits per byte. For example, index bytes 0x00,0x1A give
	 * "001A".
	 */
	public void logwrite(int[] hexdata) {
		String logs = "十进制接收：";
		String log1 = "十六进制接收：";
		logs = logs + "index:" + (hexdata[12] * 256 + hexdata[13]);
		log1 = log1 + "index:" + hexToString(hexdata[12]) + hexToString(hexdata[13]);
		logs = logs + "/phase:" + (hexdata[16] * 256 + hexdata[17]);
		log1 = log1 + "/phase:" + hexToString(hexdata[16]) + hexToString(hexdata[17]);
		logs = logs + "/可变参数:" + (hexdata[18] * 256 + hexdata[19]);
		log1 = log1 + "/可变参数:" + hexToString(hexdata[18]) + hexToString(hexdata[19]);
		logs = logs + "/车id:" + (hexdata[20]);
		log1 = log1 + "/车id:" + hexToString(hexdata[20]);
		logs = logs + "/车辆状态码:" + (hexdata[18] * 256 + hexdata[19]);
		log1 = log1 + "/车辆状态码:" + hexToString(hexdata[18]) + hexToString(hexdata[19]);
		logs = logs + "/ikey:" + (hexdata[26] * 256 + hexdata[27]);
		log1 = log1 + "/ikey:" + hexToString(hexdata[26]) + hexToString(hexdata[27]);
		debug(log1);
		lw.log("进入到设备对象中，设备id--" + this.toString().concat("  ").concat(log1), 3);
	}

	/**
	 * Pads values below 16 to two digits: 10 gives "0A". Values above 255 give more than two
	 * digits.
	 */
	String hexToString(int value) {
		String returnValue = value < 16 ? "0" + Integer.toHexString(value) : Integer.toHexString(value);
		return returnValue.toUpperCase();
	}

	/**
	 * Masking with 0xFF turns negative bytes into 0-255, so {0x0A, (byte)0xFF} gives "0AFF". An
	 * empty array gives "".
	 */
	public static String Bytes2HexStringring(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	/**
	 * byte转为16进制字符
	 */
	public static String Bytes2HexString(byte[] b) {
		// Same conversion as Bytes2HexStringring: each byte is masked to 0-255 and padded to two
		// uppercase hex digits.
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	/**
	 * 十进制转为十六进制二字节高位
	 */
	public static int IntToHexHigh(int n) {
		// Keeps only bits 8-15. For example, 0x1234 gives 0x12, and 0x12345 gives 0x23 because
		// higher bits are dropped.
		int left = (n & 0xFF00) >> 8;
		return left;
	}

	/**
	 * 十进制转为十六进制二字节低位
	 */
	public static int IntToHexLow(int n) {
		// Keeps bits 0-7. For example, 0x1234 gives 0x34.
		int right = n & 0xFF;
		return right;
	}
}
