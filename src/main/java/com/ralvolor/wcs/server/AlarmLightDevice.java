/*
 * Drives an alarm light on a Chain device. PLC signal changes arrive through adviseData, where bit
 * 0 of the 交通灯 item sets the 交通灯 flag. reset lets an operator force the light on or off by sending
 * a command telegram. The flag appears in the HTML status table, and height and materialType are
 * saved after the parent's state in a fixed order that the restore method reads back.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 报警提示灯设备类
 * 
 */
public class AlarmLightDevice extends TransDevice<Chain> {
	boolean 入库口 = false;
	static final String[] ERROR = { 
			null,
			"",
			"", "", 
	};
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwms = false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase = 0;

	/**
	 * @param name
	 *            对应的设备名
	 */
	public AlarmLightDevice(String name) {
		super(new Chain(name));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {

	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;

	}

	@Override
	protected void adviseData(String groupName, String itemName, Variant vOld, Variant vNew) {
		int value = vNew.iValue; // 信号当前值
		int lastValue = vOld.iValue; // 信号上一次值
		if (debug >= 3)
			debug("信号 " + itemName + " 当前值＝" + value);

		if ("交通灯".equals(itemName)) {
			// Only bit 0 counts: a value of 3 turns the flag on, 2 turns it off.
			if ((value & 0x01) == 1) {
				交通灯 = true;

			} else {
				交通灯 = false;
			}

		} else
			super.adviseData(itemName, vOld, vNew);
	}

	public void reset(Object pwd) {
		Chain device = this.device;
		// Only the passwords 报警 and 解除 act: 报警 sends 1 and 解除 sends 0 to the 交通灯状态 item, and any
		// other value does nothing.
		if ("报警".equals(pwd)) {
			发送命令电报(1, -1, "交通灯状态"); // 人工交通灯开启
			debug(device.getID() + "人工强制，交通灯状态:" + "报警");
		} else if ("解除".equals(pwd)) {
			发送命令电报(0, -1, "交通灯状态"); // 人工交通灯关闭
			debug(device.getID() + "人工强制，交通灯状态:" + "解除");
		}
	}

	boolean 交通灯 = false;

	int 任务号;
	int last_上次任务号;

	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>交通灯<td>").append(交通灯);

		return sb.toString();
	}

	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		os.writeInt(height);
		// The marker must stay positive so that the restore method reads materialType back; the
		// stream order after the parent's data is height, marker, object.
		os.writeInt(3); // 大于0表示其后写有materialType
		os.writeObject(materialType);
	}

	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(is);
		height = is.readInt();
		// Reads in the exact order written after the parent state; a marker of zero or less means
		// no materialType follows.
		if (is.readInt() > 0)
			materialType = (String) is.readObject();
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	public boolean isRunning() {
		if (super.isRunning())
			return true;
		// A chain with any direction set counts as running even when the parent reports idle.
		if (device.getDirection() != null)
			return true;
		return false;
	}

	private void writeMessageWithOpc(int[] values, String[] names) {
		ItemGroup group = getItemGroup();
		try {
			int[] events = group.getIndex(names);
			group.syncWrite(events, events.length, values);
			if (debug > 1) {
				debug("给PLC下发电报  下发MES工单任务");
			}
		} catch (Exception x) {
			debug(x + " when write command 下发MES工单任务");
		}
	}
}
