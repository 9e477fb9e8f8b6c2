/*
 * Drives one chain conveyor line (CSC) by wrapping a Chain built from the device name. PLC signal
 * changes reach adviseData, which sets the 允许放货 and 确认放货完成 flags from bit 0 of each value and
 * passes every other signal to the superclass. checkState turns the 放货完成 flag into a single
 * telegram. The report on whether the device holds goods, and the 5-second telegram throttle, both
 * leave their result in 未自动生成任务原因, which 获取详细状态信息 shows in an HTML status table. State saving and
 * restoring extend the superclass stream format with the height and the material type.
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

/**
 * CSC线体
 */
public class CSC extends TransDevice<Chain> {

	static final String[] ERROR = { null, "在席感应异常"};

	String nextDevice = "";
	boolean 入库口 = false;
	int removestatus = -1;
	boolean 未找到任务时自动托盘退回;
	boolean 取货准备 = false;
	boolean 放货完成 = false;
	boolean 确认放货完成 = false;
	boolean 允许放货 = false;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwmsIn = false;
	boolean requestwmsOut = false;
	boolean requesSuccess = false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase = 0;
	boolean 有货 = false;
	boolean 满托 = false;
	/**
	 * 产品编号
	 */
	int cpbh;
	int lpxx;
	int sl;
	int 任务号;
	int last_上次任务号;
	String lastDevice;

	public CSC(String deviceName) {
		super(new Chain(deviceName));
		instQueue = new Queue<Instruction>();
	}

	public void checkState() {


		// The flag is cleared right after sending, so each time it is set produces one telegram.
		if (放货完成) {
			debug("CSC放货完成");
			发送命令电报(1, -1, "放货完成");
			放货完成 = false;
		}

		

	}

	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		long timef = System.currentTimeMillis() - 最近发送电报时间;
		// A negative gap, as after the clock moves back, does not block. Example: a telegram sent
		// 3000 ms ago makes this return early with the interval reason.
		if (timef < 5000L && timef >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}



	}

	public void 检测设备有无货(int ste) {
		Chain d = device;
		// 向管理系统上报设备有无货状态
		if (RemoteAccesser.commitRequest(100, 43, new Object[]{d.getID(), Integer.valueOf(ste)}).isSuccess()) {
			未自动生成任务原因 = "设备状态上报成功";
		} else {
			debug(d.getID() + ",设备状态上报失败");
			未自动生成任务原因 = "设备状态上报失败";
		}
	}

	

	/**
	 * 清除设备上指令任务信息
	 */
	public void 清除设备上指令任务信息() {

	}

	

	protected void adviseData(String source, String name, Variant oldValue, Variant newValue) {
		int nvalue = newValue.iValue;
		if(debug>=3)debug("信号 "+name+" 当前值＝" + nvalue);
		if ("允许放货"==name) {
			// Only bit 0 counts: a value of 3 sets the flag, and 2 clears it.
			if ((nvalue & 0x01) == 0x01) {
				允许放货 = true;
			} else {
				允许放货 = false;
			}
		} else if ("确认放货完成"==name) {
			if ((nvalue & 0x01) == 0x01) {
				确认放货完成 = true;
			} else {
				确认放货完成 = false;
			}
		} else {
			super.adviseData(name, oldValue, newValue);
		}
	}

	public String 获取详细状态信息() {
		// Rows are added only for values that are set. The caption and row tags are not closed,
		// because browsers close them on their own.
		StringBuffer html = new StringBuffer("<table border=1>");
		html.append("<caption>").append(this.getID());
		html.append("<tr bgcolor=gray><th>监视项<th>当前值");
		if (最近下发给PLC的电报 != null) {
			html.append("<tr><td>未执行电报<td>").append(
					new String(最近下发给PLC的电报));
		}
		if (未自动生成任务原因 != null) {
			html.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		}
		return html.toString();
	}

	public void 保存状态到文件(ObjectOutputStream dos) throws IOException {
		super.保存状态到文件(dos);
		dos.writeInt(height);
		// The fixed marker 3 tells 从文件中恢复状态 that materialType follows. Both methods must write and
		// read the values in the same order.
		int sn = 3;
		dos.writeInt(sn);
		dos.writeObject(materialType);
	}

	public void 从文件中恢复状态(ObjectInputStream dis) throws IOException,
			ClassNotFoundException {
		super.从文件中恢复状态(dis);
		height = dis.readInt();
		int sn = dis.readInt();
		// The material type is read only when the stored marker is positive.
		if (sn > 0) {
			materialType = (String) dis.readObject();
		}
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	public boolean isRunning() {
		if (super.isRunning()) {
			return true;
		}
		// The line also counts as running while the chain has a direction set, even when the
		// superclass reports it idle.
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}

	/**
	 * 通过OPC写信号给plc
	 */
	private void writeMessageWithOpc(int[] values, String[] names) {
		// Names and values are matched by position. Write failures are logged and not rethrown, so
		// the caller cannot tell that a write failed.
		ItemGroup devGroup = getItemGroup();
		try {
			int[] itemIndex = devGroup.getIndex(names);
			devGroup.syncWrite(itemIndex, itemIndex.length, values);
			if (debug > 1) {
				debug("给PLC下发电报  下发MES工单任务");
			}
		} catch (Exception e1) {
			debug(e1 + " when write command " + "下发MES工单任务");
		}
	}
	
	public static void main(String[] args) {
		double weight = 0d;
		boolean bb=weight<=0 ?  true:false;
		System.out.println(bb);
	}
}
