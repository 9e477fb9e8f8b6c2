/*
 * Tracks a Chain area through its signals. Bit 0 of 运行状态 drives the device's online flag, 人工作业中
 * and AGV是否进入 are kept as booleans, and error values set and emit the alarm text. 定期请求管理系统处理数据
 * records 有报警 as the reason while an alarm is set. Persistence adds height, a marker and
 * materialType after the base record.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u5408u6846u79f0u91cdu533a extends TransDevice<Chain> {
	/**
	 * Table passed to getError; index 0 is null.
	 */
	static final String[] ERROR = {null, "急停", "未知"};
	protected volatile long 最近向MES请求任务时间;
	boolean 运行状态 = false, 人工作业中 = false, AGV是否进入 = false;

	public u5408u6846u79f0u91cdu533a(String id) {
		super(new Chain(id));
		instQueue = new Queue<>();
	}

	@Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		if (device.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}
	}


	@Override
	public void 定期上报Mes库存() {
	}


	@Override
	protected void adviseData(String db, String item, Variant ovar, Variant nvar) {
		Chain device = this.device;
		int value = nvar.iValue, oldValue = ovar.iValue;
		if (debug >= 3)
			debug("信号 " + item + " 当前值＝" + value);
		if ("运行状态" == item) {
			// Bit 0 alone decides, so a 运行状态 value of 2 takes the device offline.
			运行状态 = (value & 1) == 1;
			if (运行状态) {
				device.setOnline(true);
			} else {
				device.setOnline(false);
			}
		} else if ("所有设备就绪" == item) {
			// 不处理
		} else if ("人工作业中" == item) {
			人工作业中 = (value & 1) == 1;
		} else if ("AGV是否进入" == item) {
			AGV是否进入 = (value & 1) == 1;
		} else if ("error" == item) {
			String em = getError(ERROR, value);
			device.setErrorMsg(em);
			if (em != null) {
				//接收错误信号
				dso.emitError(device.getID(), em);
			}
		} else
			super.adviseData(item, ovar, nvar);
	}


	@Override
	public String 获取详细状态信息() {
		Chain mr = this.device;
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		// Both rows show the device's online flag, which follows 运行状态.
		sb.append("<tr><td>包装机就绪<td>").append(mr.isOnline());
		sb.append("<tr><td>所有设备就绪<td>").append(mr.isOnline());
		return sb.toString();
	}


	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		super.保存状态到文件(oos);
		oos.writeInt(height);
		// Restore reads materialType only when this marker is positive, so keep both sides in the
		// same order.
		oos.writeInt(3);
		oos.writeObject(materialType);
	}


	@Override
	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(ois);
		height = ois.readInt();
		if (ois.readInt() > 0) {
			materialType = (String) ois.readObject();
		}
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
		if (super.isRunning()) {
			return true;
		}
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}

}
