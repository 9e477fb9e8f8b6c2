/*
 * Tracks a PLC-controlled assembly exit station on a Chain device. Signal changes arrive in
 * adviseData, which maps each item name onto a boolean or integer field, mirrors 有货 into the
 * chain's availAhead flag and turns the error code into the chain's error message. The periodic
 * hook only records why no task was generated while the last telegram is under five seconds old.
 * 获取详细状态信息 renders all these fields as an HTML table, and height and materialType are saved after
 * the parent's state in a fixed order.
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
 * 总装出空位设备类
 * 
 */
public class AssemblyExitDevice extends TransDevice<Chain> {
	boolean 入库口 = false;
	static final String[] ERROR = { 
			null,
			"在席感应异常",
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
	public AssemblyExitDevice(String name) {
		super(new Chain(name));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {

	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		// Elapsed time since the last telegram. The blocking window is 0 to 4999 ms: 3000 ms sets
		// the reason and returns, while 6000 ms or a negative value (clock set back) leaves the
		// reason null.
		long timeElapsed = System.currentTimeMillis() - 最近发送电报时间;
		if (timeElapsed < 5 * 1000 && timeElapsed >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
	}

	@Override
	protected void adviseData(String groupName, String itemName, Variant vOld, Variant vNew) {
		Chain device = this.device;
		int value = vNew.iValue; // 信号当前值
		int lastValue = vOld.iValue; // 信号上一次值
		if (debug >= 3)
			debug("信号 " + itemName + " 当前值＝" + value);

		if ("在席" == itemName) {

			// Every boolean signal in this method reads only bit 0, so 3 means true and 2 means
			// false.
			if ((value & 0x01) == 1) {
				在席 = true;

			} else {
				在席 = false;
			}
		} else if ("有料确认" == itemName) {

			if ((value & 0x01) == 1) {
				有料确认 = true;
			} else {
				有料确认 = false;
			}
		} else if ("有货" == itemName) {
			有货 = (value & 0x01) == 1;
			// availAhead is written only when it differs from the signal, so repeated equal values
			// leave the chain untouched.
			if (device.isAvailAhead() != ((value & 0x01) == 1)) {
				device.setAvailAhead((value & 0x01) == 1);
			}
		} else if ("上料请求" == itemName) {
			if ((value & 0x01) == 1) {
				上料请求 = true;
			} else {
				// A dropped load request also clears requestwms.
				上料请求 = false;
				requestwms = false;
			}
		} else if ("上料取消" == itemName) {
			if ((value & 0x01) == 1) {
				上料取消 = true;
			} else {
				上料取消 = false;
			}
		} else if ("上料灯状态" == itemName) {
			if ((value & 0x01) == 1) {
				上料灯状态 = true;
			} else {
				上料灯状态 = false;
			}
		} else if ("正在呼叫" == itemName) {
			if ((value & 0x01) == 1) {
				正在呼叫 = true;
			} else {
				正在呼叫 = false;
			}
		} else if ("指示灯红" == itemName) {
			// Each indicator and the task number keep their previous value, which the status table
			// shows after 上次为.
			last_上次指示灯红 = 指示灯红;
			指示灯红 = value;
		} else if ("指示灯黄" == itemName) {
			last_上次指示灯黄 = 指示灯黄;
			指示灯黄 = value;
		} else if ("指示灯绿" == itemName) {
			last_上次指示灯绿 = 指示灯绿;
			指示灯绿 = value;
		} else if ("任务号" == itemName) {
			last_上次任务号 = 任务号;
			任务号 = value;
		} else if ("error" == itemName) {

			// The code is looked up in ERROR through getError. The result becomes the chain's
			// error message even when null, and it is emitted only when non-null.
			String err = getError(ERROR, value);
			device.setErrorMsg(err);
			if (err != null) {
				dso.emitError(device.getID(), err);
			}
		} else
			super.adviseData(itemName, vOld, vNew);
	}

	boolean 在席 = false;
	boolean 有料确认 = false;
	boolean 有货 = false;
	boolean 上料请求 = false;
	boolean 上料取消 = false;
	boolean 上料灯状态 = false;
	boolean 正在呼叫 = false;

	int 指示灯红;
	int 指示灯黄;
	int 指示灯绿;
	int last_上次指示灯红;
	int last_上次指示灯黄;
	int last_上次指示灯绿;
	int 任务号;
	int last_上次任务号;

	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>在席<td>").append(在席);
		sb.append("<tr><td>有料确认<td>").append(有料确认);
		sb.append("<tr><td>有货<td>").append(有货);
		sb.append("<tr><td>上料请求<td>").append(上料请求);
		sb.append("<tr><td>上料取消<td>").append(上料取消);
		sb.append("<tr><td>上料灯状态<td>").append(上料灯状态);
		sb.append("<tr><td>正在呼叫<td>").append(正在呼叫);
		sb.append("<tr><td>指示灯红<td>").append(指示灯红);
		sb.append("(上次为").append(last_上次指示灯红).append(")");
		sb.append("<tr><td>指示灯黄<td>").append(指示灯黄);
		sb.append("(上次为").append(last_上次指示灯黄).append(")");
		sb.append("<tr><td>指示灯绿<td>").append(指示灯绿);
		sb.append("(上次为").append(last_上次指示灯绿).append(")");
		sb.append("<tr><td>任务号<td>").append(任务号);
		sb.append("(上次为").append(last_上次任务号).append(")");
		// The last telegram sent to the PLC is listed only while it is non-null, converted with
		// new String.
		if (最近下发给PLC的电报 != null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}

		if (未自动生成任务原因 != null) {
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		}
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
		// Reads in the same order as written: parent state, height, marker, and then materialType
		// only when the marker is above zero.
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
		// A direction set on the chain also counts as running.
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
