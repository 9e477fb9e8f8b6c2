/*
 * Wraps a conveyor chain for a kiln position that tracks only 车数 and 总容量. Each of these is sent
 * upstream through dataChangedToMes as soon as it changes, and every other signal goes to the base
 * handler. It keeps the same jarr queue and periodic batch flush as the other kiln class. Saved
 * state is written in a fixed order: the base state, then height, a count, and materialType.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class u5e72u71e5u7a91u5916 extends TransDevice<Chain> { // 烘干窑
	static final String[] ERROR = { null, "未知" };
	boolean 入库口 = false;
	/**
	 * Pending status rows for the batch upload, keyed by producer and code.
	 */
	JSONArray jarr = new JSONArray();
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwms=false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;

	Position p_full;
	Position p_empty;
	Position p_pull;
	private int 车数;
	private int 总容量;

	public u5e72u71e5u7a91u5916(String id) {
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
		Chain chain = device;
		synchronized (jarr) {
			if (jarr.size() > 0) {
				boolean res = this.deviceStatusToMes(chain.getID(), jarr.toJSONString());
				if (res) {
					// Cleared only after a successful send, so rows survive a failed upload and
					// are retried next period.
					jarr.clear();
				}
			}
		}
	}

	public void deviceStatus(String device, String item, String item_value, String item_remark) {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowTime = simpledateformat.format(date);
		// 同一设备同一项只保留最新的一条
		if (jarr.size() > 0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject jobj = (JSONObject) jarr.get(i);
				String device2 = jobj.getString("producer");
				String item2 = jobj.getString("code");
				if (device.equals(device2) && item.equals(item2)) {
					jarr.remove(i);
				}
			}
		}
		JSONObject jobj = new JSONObject();
		jobj.put("producer", device);
		jobj.put("code", item);
		jobj.put("value", item_value);
		jobj.put("changetime", nowTime);
		jobj.put("remark", item_remark);
		jarr.add(jobj);
	}


	@Override
	protected void adviseData(String tag, String name, Variant oldValue, Variant newValue) {
		Chain chain = device;
		int iValue = newValue.iValue;
		int lastValue = oldValue.iValue;
		if (debug >= 3)
			debug("信号 " + name + " 当前值＝" + iValue);
		// Sent only when the value really changed, so repeated notifications of the same count are
		// not forwarded.
		if (name == ("车数")) {
			车数 = iValue;
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("总容量")) {
			总容量 = iValue;
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else {
			// Unhandled signals go to the base handler, which does not receive the tag.
			super.adviseData(name, oldValue, newValue);
		}
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(this.getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		// The write order must match 从文件中恢复状态: base state, height, count, then materialType.
		super.保存状态到文件(out);
		out.writeInt(height);
		// The count written is 3. Restore reads materialType only when the count is positive, so
		// files written here always carry it.
		out.writeInt(3);
		out.writeObject(materialType);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(in);
		height = in.readInt();
		int n = in.readInt();
		// A zero or negative count skips reading materialType and leaves the current value
		// unchanged.
		if (n > 0) {
			this.materialType = (String) in.readObject();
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
		// A set direction on the chain also counts as running.
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves every alias to an item index and writes all values in one syncWrite call. value
	 * must be in the same order as alis and at least as long. Failures are only logged through
	 * debug.
	 */
	private void writeMessageWithOpc(int[] value, String[] alis) {
		ItemGroup itemGroup = this.getItemGroup();
		try {
			int[] idx = itemGroup.getIndex(alis);
			itemGroup.syncWrite(idx, idx.length, value);
			if (debug > 1)
				debug("给PLC下发电报 " + " 下发MES工单任务");
		} catch (Exception e) {
			debug(e+ " when write command "+ "下发MES工单任务");
		}
	}

}
