/*
 * Models a vehicle traffic-control zone on a Chain device whose state is set by an operator rather
 * than by PLC signals. reset switches the 是否有车 flag, and checkState copies that flag into the
 * chain's online state. adviseData only logs signal values. The flag is shown in the HTML status
 * table, and height and materialType are saved after the parent's state.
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
 * 
 * 车辆交通管制区域设备类
 */
public class TrafficControlZoneDevice extends TransDevice<Chain> {
	boolean 入库口 = false;
	static final String[] ERROR = { 
		null,
		"",
		"", "", };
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

	boolean 是否有车 = false;

	/**
	 * @param name
	 *            对应的设备名
	 */
	public TrafficControlZoneDevice(String name) {
		super(new Chain(name));
		instQueue = new Queue<Instruction>();
	}

	public void checkState() {
		// The chain is online exactly while 是否有车 is true, so the zone's online state follows the
		// last reset.
		Chain chain = device;
		// 有车时设备置为在线
		chain.setOnline(是否有车);

	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;

	}

	@Override
	protected void adviseData(String groupName, String itemName, Variant vOld, Variant vNew) {
		int value = vNew.iValue; // 信号当前值
		int lastValue = vOld.iValue; // 信号上一次值
		// No signal is forwarded to the parent handler, so PLC items never change this device's
		// state.
		if (debug >= 3)
			debug("信号 " + itemName + " 当前值＝" + value);
	}

	public void reset(Object pwd) {

		// Only 有车 and 无车 act; any other value, including null, leaves the flag unchanged.
		if ("有车".equals(pwd)) {
			是否有车 = true;
			debug("人工强制，是否有车:" + 是否有车);
		} else if ("无车".equals(pwd)) {
			是否有车 = false;
			debug("人工强制，是否有车:" + 是否有车);
		}

	}

	int 任务号;
	int last_上次任务号;

	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>是否有车<td>").append(是否有车);

		return sb.toString();
	}

	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		os.writeInt(height);
		os.writeInt(3); // 大于0表示其后写有materialType
		os.writeObject(materialType);
	}

	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(is);
		height = is.readInt();
		// Reads back in write order; materialType is read only when the marker is positive.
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
		// Any direction set on the chain counts as running.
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
