/*
 * Mirrors a Chain position's load and error signals. adviseData sets 有货 and the device's
 * availAhead flag from bit 0 of the load signal, and it records and emits alarm text. 定期请求管理系统处理数据
 * only records 有报警 as the reason while an alarm is set. The state file adds height, a fixed marker
 * and materialType after the base record.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u5408u6846u4f4d extends TransDevice<Chain> {
	static final String[] ERROR = {null, "未知"};

	boolean 有货 = false;
	Position p_full, p_empty, p_pull;

	protected volatile long 最近向MES请求任务时间;


	public u5408u6846u4f4d(String id) {
		super(new Chain(id));
		instQueue = new Queue<>();
	}

	@Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		// The reason is reset to null first, so it clears once the alarm is gone.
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
		if ("有货" == item) {
			// Only bit 0 counts: 1 and 3 mean loaded, while 0 and 2 mean empty.
			有货 = (value & 1) == 1;
			if ((value & 1) == 1) {
				device.setAvailAhead(true);
			} else {
				device.setAvailAhead(false);
			}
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
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>有货<td>").append(有货);
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		super.保存状态到文件(oos);
		oos.writeInt(height);
		// The marker is always written as 3. Restore reads materialType only when the marker is
		// positive, so the write order and the marker must match 从文件中恢复状态.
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
