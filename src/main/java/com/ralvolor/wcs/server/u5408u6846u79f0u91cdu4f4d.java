/*
 * Holds a Chain weighing station's readings. adviseData stores the real-time and stable scale
 * values, ignores 称就绪 and passes other signals to the base handler. 获取详细状态信息 renders weight, 运行状态
 * and both scale values as HTML rows, and the state file holds only palletNo. Commands go out
 * either through 发送命令电报 or, in 下发开机动作1, by a direct synchronous write to an OPC item.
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

public class u5408u6846u79f0u91cdu4f4d extends TransDevice<Chain> {
	static final String[] ERROR = {null, "未知"};
	boolean 入库口 = false;//是否是入库口设备
	boolean 未找到任务时自动托盘退回, autoConfirm = false;
	boolean 未扫码自动退出;
	Position p_full, p_empty, p_pull;
	int 开机准备时间, 设备运转时间, 待机时间;
	int weight = 0;
	int agv_phase = 0;
	boolean 运行状态 = false;
	double
			称实时值 = 0,
	称稳定值 = 0;

	public u5408u6846u79f0u91cdu4f4d(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {

	}


	@Override
	public void 定期上报Mes库存() {

	}

	@Override
	protected void adviseData(String db, String item, Variant ovar, Variant nvar) {
		// Only the integer part of the variant is read, so the double fields receive whole
		// numbers.
		int value = nvar.iValue;
		if (debug >= 3)
			debug("信号 " + item + " 当前值＝" + value);
		// 称就绪 is matched here only so that it never reaches the base handler.
		if ("称就绪" == item) {// 不处理
		} else if ("称实时值" == item) {
			称实时值 = value;
		} else if ("称稳定值" == item) {
			称稳定值 = value;
		} else
			super.adviseData(item, ovar, nvar);
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>当前料箱重量<td>").append(this.weight);
		sb.append("<tr><td>运行状态<td>").append(运行状态);
		sb.append("<tr><td>称实时值<td>").append(称实时值);
		sb.append("<tr><td>称稳定值<td>").append(称稳定值);
		return sb.toString();
	}


	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		// Must stay in step with 从文件中恢复状态, which reads exactly this one object.
		oos.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		palletNo = (String) ois.readObject();
	}


	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	@Override
	public boolean isRunning() {
		// True when the base reports running or when the device has a non-null direction.
		if (super.isRunning()) {
			return true;
		}
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}


	@Override
	public void 下发开机动作(String value) {
		// A non-numeric value makes parseInt throw before any command is sent.
		发送命令电报(Integer.parseInt(value), -1, "设备开关");
	}

	@Override
	public void 下发MES工单任务(Instruction inst) {

	}

	/**
	 * 码托盘控制码盘机
	 *
	 * @param value
	 * @param type
	 */
	public void 下发开机动作1(String value, String type) {
		// value is parsed before the item group is checked, so bad input throws even when there is
		// no group.
		int num = Integer.parseInt(value);
		ItemGroup ig = itemGroup;
		if (ig == null) {
			return;
		}
		String itemname = "";
		if ("4".equals(type)) {
			itemname = "设备开关";
		} else {
			itemname = "未知";
		}
		int channel = ig.indexOfItemByAlias(this, itemname);
		if (channel < 0) {
			debug("组" + ig.getName() + "未给设备 " + this + " 定义Opc Item：" + itemname);
		} else {
			int cc = -1;
			// If jobNo is non-negative and a 任务号 item exists, the write below is skipped.
			if (this.jobNo >= 0) {
				cc = ig.indexOfItemByAlias(this, "任务号");
			}
			if (cc < 0) {
				try {
					ig.syncWrite(channel, num);
					if (this.debug > 1) {
						debug(this + "执行单一任务" + num + " 的请求");
					}
				} catch (Exception e) {
					// Exceptions from syncWrite are logged and swallowed.
					error(e, this + "下发单一任务" + num + " 报文失败");
				}
			}
		}
	}

}
