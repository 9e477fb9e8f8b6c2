/*
 * Wraps a conveyor chain so that PLC signal changes flow upstream and power commands flow back
 * down. adviseData stores each signal in a field. Mode, state, counts and capacity are sent at
 * once through dataChangedToMes when they change. Durations, energy readings and the start and
 * stop times that checkState assembles are queued in jarr through deviceStatus. 定期上报Mes库存 later
 * sends that queue as one batch. Both the queueing and the flush lock jarr, so a flush never sees
 * a half-written row.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class u5e72u71e5u7a91 extends TransDevice<Chain> { // 烘干窑
	/**
	 * Only index 1 is read in this class: it is the alias 下发开机动作1 falls back to when type is not
	 * "4".
	 */
	static final String[] ERROR = { null, "未知" };
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;

	String 开机时间 = "";
	String 关机时间 = "";
	/**
	 * The previous time strings start empty, so the first checkState always queues both times,
	 * even "0:0:0" before any signal has arrived.
	 */
	String last_开机时间 = "";
	String last_关机时间 = "";
	Position p_full;
	Position p_empty;
	Position p_pull;
	boolean 模式 = false;
	int 设备状态 = 0;
	int 开机时间时 = 0;
	int 开机时间分 = 0;
	int 开机时间秒 = 0;
	int 关机时间时 = 0;
	int 关机时间分 = 0;
	int 关机时间秒 = 0;
	int 待机时长 = 0;
	int 生产时长 = 0;
	int 故障时长 = 0;
	/**
	 * Set from the tag of the matching hour signal and used as the row code in checkState; until
	 * then the code is "".
	 */
	String openTimedb = "";
	String closeTimedb = "";
	int 车数 = 0;
	boolean 是否出窑 = false;
	int 完成次数 = 0;
	int 总容量 = 0;

	/**
	 * Pending status rows, each with producer, code, value, changetime and remark, waiting for the
	 * periodic batch upload.
	 */
	JSONArray jarr = new JSONArray();
	private int 累计用气量;
	private int 累计用电量;
	private int 当前用气量;
	private int 当前用电量;

	public u5e72u71e5u7a91(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		// The parts are joined without zero padding: hour 8, minute 5, second 0 gives "8:5:0".
		Chain sde = device; 关机时间 = "" + 关机时间时 + ":" + 关机时间分 + ":" + 关机时间秒;
		if (!last_关机时间.equals(关机时间)) {
			debug(sde.getID() + "关机时间：" + 关机时间);
			deviceStatus(sde.getID(), closeTimedb, 关机时间, "");
			last_关机时间 = 关机时间;
		}
		开机时间 = "" + 开机时间时 + ":" + 开机时间分 + ":" + 开机时间秒;
		if (!last_开机时间.equals(开机时间)) {
			debug(sde.getID() + "开机时间：" + 开机时间);
			deviceStatus(sde.getID(), openTimedb, 开机时间, "");
			last_开机时间 = 开机时间;
		}
	}

	@Override
	public void 定期请求管理系统处理数据() {
	}

	@Override
	public void 定期上报Mes库存() {
		Chain chain = device;
		synchronized (jarr) {
			if (jarr.size() > 0) {
				// The whole queue goes out as one JSON string. It is cleared only when the send
				// reports success, so a failed batch is retried next period with any newer rows
				// merged in.
				boolean res = this.deviceStatusToMes(chain.getID(), jarr.toJSONString());
				if (res) {
					jarr.clear();
				}
			}
		}
	}

	public void deviceStatus(String device, String item, String item_value, String item_remark) {
		Date date = new Date(System.currentTimeMillis());
		// changetime records when the row was queued, in local time, not when the PLC value
		// changed.
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowTime = simpledateformat.format(date);
		synchronized (jarr) {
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
		// Appended after any older row with the same producer and code has been removed, so at
		// most the newest value per code waits in the queue.
		JSONObject jobj = new JSONObject();
		jobj.put("producer", device);
		jobj.put("code", item);
		jobj.put("value", item_value);
		jobj.put("changetime", nowTime);
		jobj.put("remark", item_remark);
		jarr.add(jobj);
		}
	}

	@Override
	protected void adviseData(String tag, String name, Variant oldValue, Variant newValue) {
		Chain chain = device;
		// Only the integer view of the variant is read, so every signal here is treated as an int.
		int iValue = newValue.iValue;
		int lastValue = oldValue.iValue;
		if (debug >= 3)
			debug("信号 " + name + " 当前值＝" + iValue);
		if (name == ("模式")) {
			// Only the lowest bit decides the flag: value 3 gives true, value 2 gives false.
			模式 = (iValue & 1) == 1 ? true : false;
			// Comparing with the old value keeps repeated notifications of the same value from
			// being forwarded again.
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("设备状态")) {
			设备状态 = iValue;
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("开机时间时")) {
			// The hour signal's tag becomes the code of the whole start-time row. Until that
			// signal arrives, openTimedb stays empty.
			openTimedb = tag;
			开机时间时 = iValue;
		} else if (name == ("开机时间分")) {
			开机时间分 = iValue;
		} else if (name == ("开机时间秒")) {
			开机时间秒 = iValue;
		} else if (name == ("关机时间时")) {
			closeTimedb = tag;
			关机时间时 = iValue;
		} else if (name == ("关机时间分")) {
			关机时间分 = iValue;
		} else if (name == ("关机时间秒")) {
			关机时间秒 = iValue;
		} else if (name == ("待机时长")) {
			// Durations and energy readings are batched through deviceStatus rather than sent
			// immediately like the counters above.
			待机时长 = iValue;
			if (lastValue != iValue) {
				this.deviceStatus(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("生产时长")) {
			生产时长 = iValue;
			if (lastValue != iValue) {
				this.deviceStatus(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("故障时长")) {
			故障时长 = iValue;
			if (lastValue != iValue) {
				this.deviceStatus(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("车数")) {
			车数 = iValue;
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("是否出窑")) {
			是否出窑 = (iValue & 1) == 1 ? true : false;
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("完成次数")) {
			完成次数 = iValue;
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("总容量")) {
			总容量 = iValue;
			if (lastValue != iValue) {
				this.dataChangedToMes(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("当前用电量")) {
			当前用电量 = iValue;
			if (lastValue != iValue) {
				this.deviceStatus(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("当前用气量")) {
			当前用气量 = iValue;
			if (lastValue != iValue) {
				this.deviceStatus(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("累计用电量")) {
			累计用电量 = iValue;
			if (lastValue != iValue) {
				this.deviceStatus(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else if (name == ("累计用气量")) {
			累计用气量 = iValue;
			if (lastValue != iValue) {
				this.deviceStatus(chain.getID(), tag, String.valueOf(iValue), "");
			}
		} else {
			// Signals not handled here go to the base handler, which is called without the tag.
			super.adviseData(name, oldValue, newValue);
		}
	}

	@Override
	public void 订单完成() {
		List<Instruction> insts = this.analyzer.getInstsContainer(this.getID());
		Instruction waitInst = null, doingInst = null;
		// Scans 码盘 instructions: doingInst ends as the last BUSY one seen before the loop stops,
		// and waitInst as the first READY one. The loop breaks at a READY instruction once a BUSY
		// one has been found.
		for (int i = 0; i < insts.size(); i++) {
			Instruction inst = insts.get(i);
			if ("码盘".equals(inst.getType())) {
				if (Instruction.BUSY.equals(inst.getStatus())) {
					doingInst = inst;
				} else if (Instruction.READY.equals(inst.getStatus())) {
					if (waitInst == null) {
						waitInst = inst;
					}
					if (doingInst != null) {
						break;
					}
				}
			}
		}
		// A waiting instruction is passed on only while another 码盘 instruction is in progress.
		if (doingInst != null && waitInst != null) {
			this.下发MES工单任务(waitInst);
		}
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(this.getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		// Only palletNo is persisted; 从文件中恢复状态 must read exactly the same single object.
		out.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		palletNo = (String) in.readObject();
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
		// A chain that still has a direction counts as running even when the base class says it is
		// idle.
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void 下发开机动作(String inst) {
		// inst must be a decimal integer or parseInt throws NumberFormatException; -1 is passed as
		// the second argument.
		this.发送命令电报(Integer.parseInt(inst), -1, "设备开关");
	}

	@Override
	public void 下发MES工单任务(Instruction instruction) {
	}

	@Override
	public void 反馈mes任务状态(Instruction inst) {
		if (inst.getFootprint() != null) {
			List<Instruction> instlist = new ArrayList<Instruction>();
			instlist.add(inst);
			instLsnr.notifyInstuctionsStatus(instlist);
		}
	}

	public void 下发开机动作1(String inst, String type) {
		// A non-numeric inst throws NumberFormatException before anything is written.
		int instnum = Integer.valueOf(inst);

		ItemGroup itemGroup = this.itemGroup;
		if (itemGroup != null) {
			String command = "";
			// Type "4" selects the 设备开关 item; any other type looks up the ERROR[1] alias.
			if("4".equals(type)) {
				command = "设备开关";
			}else {
				command = ERROR[1];
			}
			// A negative index means the group has no item with that alias for this device, so the
			// call only logs.
			int idx = itemGroup.indexOfItemByAlias(this, command);
			if (idx < 0)
				debug("组" + itemGroup.getName() + "未给设备 " + this + " 定义Opc Item：" + command);
			else {
				int jobNoItemIndex = -1;
				// The 任务号 item is looked up only when jobNo is non-negative; if it exists, the
				// direct write below is skipped.
				if (jobNo >= 0) {
					jobNoItemIndex = itemGroup.indexOfItemByAlias(this, "任务号");
				}
				if (jobNoItemIndex >= 0) { // 使用任务号方式向PLC递交任务时, 下面方式不可用
				} else {
					try {
						// Write failures are caught and logged, so the caller gets no exception
						// and no result.
						itemGroup.syncWrite(idx, instnum);
						if (debug > 1)
							debug(this + "执行单一任务" + instnum + " 的请求");
					} catch (Exception e) {
						error(e, this + "下发单一任务" + instnum + " 报文失败");
					}
				}
			}
		}
	}
}
