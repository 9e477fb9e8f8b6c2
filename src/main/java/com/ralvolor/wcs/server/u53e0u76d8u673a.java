/*
 * Bridges a Chain device to MES reporting. adviseData turns incoming OPC signals into field
 * values: some changes go straight out through dataChangedToMes, and others are queued in jarr
 * through deviceStatus. checkState builds the power-on and power-off time strings from their hour,
 * minute and second parts and queues each string when it changes. 定期上报Mes库存 later sends the whole
 * queue in one call and empties it only when the send succeeds. Every access to jarr shown here is
 * synchronized on jarr itself, because these paths share it.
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

/**
 * MES 对接
 */
public class u53e0u76d8u673a extends TransDevice<Chain> {
	/**
	 * Table handed to getError, with entry 0 null; adviseData stores whatever getError returns as
	 * the error message and emits only non-null results.
	 */
	static final String[] ERROR = {null, "未知"};
	boolean 入库口 = false;//是否是入库口设备
	boolean 未找到任务时自动托盘退回, autoConfirm = false;
	boolean 未扫码自动退出;
	/**
	 * The last_ strings hold the times already queued and start empty, so the first checkState
	 * queues both times once, even when every part is still zero ("0:0:0").
	 */
	String 开机时间 = "", 关机时间 = "", last_开机时间 = "", last_关机时间 = "";
	Position p_full, p_empty, p_pull;
	boolean 模式 = false;
	int
			设备状态 = 0,
			开机时间时 = 0,
			开机时间分 = 0,
			开机时间秒 = 0,
			关机时间时 = 0,
			关机时间分 = 0,
			关机时间秒 = 0,
			待机时长 = 0,
			生产时长 = 0,
			故障时长 = 0,
			叠托机托盘实时数 = 0,
			当天累计已叠托数量 = 0,
			当天累计叠托垛数量 = 0;
	/**
	 * DB name taken from the hour signal; it is the MES code for the whole time string, so it
	 * stays empty until that signal arrives.
	 */
	String openTimedb = "";
	String closeTimedb = "";
	// 待上报 MES 的设备状态
	JSONArray jarr = new JSONArray();

	public u53e0u76d8u673a(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		Chain crn = device;
		// The parts are joined without padding, so hour 8, minute 5 and second 3 give "8:5:3". A
		// change in any one part produces a new string and one more queued entry.
		关机时间 = (new StringBuilder(String.valueOf(关机时间时)).append(":").append(关机时间分).append(":").append(关机时间秒).toString());
		if (!last_关机时间.equals(关机时间)) {
			debug(crn.getID() + "关机时间：" + 关机时间);
			// The time is queued rather than sent; 定期上报Mes库存 delivers it with the next upload.
			deviceStatus(crn.getID(), this.closeTimedb, 关机时间, "");
			last_关机时间 = 关机时间;
		}
		开机时间 = (new StringBuilder(String.valueOf(开机时间时)).append(":").append(开机时间分).append(":").append(开机时间秒).toString());
		if (!last_开机时间.equals(开机时间)) {
			debug(crn.getID() + "开机时间：" + 开机时间);
			deviceStatus(crn.getID(), this.openTimedb, 开机时间, "");
			last_开机时间 = 开机时间;
		}
	}

	@Override
	public void 定期请求管理系统处理数据() {
	}

	/**
	 * Queues one entry stamped with the current local time in yyyy-MM-dd HH:mm:ss form. Any queued
	 * entry with the same producer and code is removed first, so a value that changes several
	 * times between uploads is sent only with its latest value. equals is called on producer and
	 * code, so neither may be null.
	 */
	public void deviceStatus(String producer, String code, String value, String remark) {
		Date changeD = new Date(System.currentTimeMillis());
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(changeD);
		synchronized (jarr) {
		if (jarr.size() > 0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject jjj = (JSONObject) jarr.get(i);
				String ssss = jjj.getString("producer");
				String dddd = jjj.getString("code");
				if (producer.equals(ssss) && code.equals(dddd)) {
					jarr.remove(i);
				}
			}
		}
		JSONObject jobj = new JSONObject();
		jobj.put("producer", producer);
		jobj.put("code", code);
		jobj.put("value", value);
		jobj.put("changetime", changetime);
		jobj.put("remark", remark);
		jarr.add(jobj);
		}
	}


	@Override
	public void 定期上报Mes库存() {
		Chain mr = device;
		// While the device is offline, the queue is left untouched and only the reason is
		// recorded.
		if (!mr.isOnline()) {
			未自动生成任务原因 = "未联机启动";
			return;
		}
		// The lock is held through the MES call, so nothing can be queued between the send and
		// clear(). If deviceStatusToMes returns false, the queue is kept and resent on the next
		// period.
		synchronized (jarr) {
			if (jarr.size() > 0) {
				if (deviceStatusToMes(mr.getID(), jarr.toJSONString())) {
					jarr.clear();
				}
			}
		}
	}

	@Override
	protected void adviseData(String db, String item, Variant ovar, Variant nvar) {
		Chain device = this.device;
		int value = nvar.iValue, oldValue = ovar.iValue;
		if (debug >= 3)
			debug("信号 " + item + " 当前值＝" + value);
		// Only bit 0 decides the mode, so 3 counts as set and 2 as clear; the raw value is what
		// gets reported.
		if ("模式" == item) {
			if ((value & 1) == 1) {
				模式 = true;
			} else {
				模式 = false;
			}
			// Mode, status, counts and error go straight to MES through dataChangedToMes, and only
			// when the value actually changed.
			if (oldValue != value) {
				dataChangedToMes(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("设备状态" == item) {
			设备状态 = value;
			if (oldValue != value) {
				dataChangedToMes(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("开机时间时" == item) {
			// Only the hour signal records the DB name. The minute and second signals just update
			// their parts, and checkState does the reporting.
			this.openTimedb = db;
			开机时间时 = value;
		} else if ("开机时间分" == item) {
			开机时间分 = value;
		} else if ("开机时间秒" == item) {
			开机时间秒 = value;
		} else if ("关机时间时" == item) {
			this.closeTimedb = db;
			关机时间时 = value;
		} else if ("关机时间分" == item) {
			关机时间分 = value;
		} else if ("关机时间秒" == item) {
			关机时间秒 = value;
		} else if ("待机时长" == item) {
			// Duration signals are queued through deviceStatus instead of being sent at once.
			待机时长 = value;
			if (oldValue != value) {
				deviceStatus(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("生产时长" == item) {
			生产时长 = value;
			if (oldValue != value) {
				deviceStatus(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("故障时长" == item) {
			故障时长 = value;
			if (oldValue != value) {
				deviceStatus(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("叠托机托盘实时数" == item) {
			叠托机托盘实时数 = value;
			if (oldValue != value) {
				dataChangedToMes(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("当天累计已叠托数量" == item) {
			当天累计已叠托数量 = value;
			if (oldValue != value) {
				dataChangedToMes(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("当天累计叠托垛数量" == item) {
			当天累计叠托垛数量 = value;
			if (oldValue != value) {
				dataChangedToMes(device.getID(), db, String.valueOf(value), "");
			}
		} else if ("error" == item) {
			String em = getError(ERROR, value);
			device.setErrorMsg(em);
			if (em != null) {
				//接收错误信号
				dso.emitError(device.getID(), em);
			}
			if (oldValue != value) {
				dataChangedToMes(device.getID(), db, String.valueOf(value), "");
			}
		} else
			super.adviseData(item, ovar, nvar);
	}

	@Override
	public void 订单完成() {
		// 查找正在执行和就绪的码盘任务
		List<Instruction> insts = analyzer.getInstsContainer(getID());
		Instruction inst = null;
		Instruction busyInst = null;
		Instruction readyInst = null;
		// Keeps the first ready 码盘 instruction and the latest busy one, and stops at a ready one
		// once a busy one has been seen. For [ready A, busy B, ready C] the loop stops at C with A
		// as readyInst, so A is the one dispatched.
		for (int i = 0; i < insts.size(); i++) {
			inst = insts.get(i);
			if ("码盘".equals(inst.getType())) {
				if (Instruction.BUSY.equals(inst.getStatus())) {
					busyInst = inst;
				} else if (Instruction.READY.equals(inst.getStatus())) {
					if (readyInst == null) {
						readyInst = inst;
					}
					if (busyInst != null) {
						break;
					}
				}
			}
		}
		// in case there're uncompleted and currently ready 码盘 instruction
		// call 下发任务 to start the ready instruction
		if (busyInst != null && readyInst != null) {
			下发MES工单任务(readyInst);
		}
	}

	@Override
	public void 下发MES工单任务(Instruction inst) {
	}

	@Override
	public void 反馈mes任务状态(Instruction inst) {
		// Instructions without a footprint are not reported. The listener takes a list, so the
		// single instruction is wrapped in one.
		if (inst.getFootprint() != null) {
			List<Instruction> insts = new ArrayList<Instruction>();
			insts.add(inst);
			instLsnr.notifyInstuctionsStatus(insts);
		}
	}

	@Override
	public String 获取详细状态信息() {
		Chain mr = this.device;
		// Builds a small HTML table whose only data row shows the device's online flag.
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>机械手运行状态<td>").append(mr.isOnline());
		return sb.toString();
	}


	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		// Writes only palletNo, and 从文件中恢复状态 reads exactly that object back, so both methods must
		// change together.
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
		// Also counts as running while the device reports a non-null direction.
		if (super.isRunning()) {
			return true;
		}
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}


	/**
	 * value must parse as an int or parseInt throws; -1 is passed on to 发送命令电报 together with the
	 * item alias 设备开关.
	 */
	@Override
	public void 下发开机动作(String value) {
		//更新设备命令
		发送命令电报(Integer.parseInt(value), -1, "设备开关");
	}

	/**
	 * 码托盘控制码盘机
	 *
	 * @param value
	 * @param type
	 */
	public void 下发开机动作1(String value, String type) {
		// value is parsed before the group check, so a non-numeric value throws even when no item
		// group is set.
		int num = Integer.parseInt(value);
		ItemGroup ig = itemGroup;
		if (ig == null) {
			return;
		}
		String itemname = "";
		// Only type "4" maps to 设备开关; every other type falls back to the alias 未知.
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
			// When jobNo is non-negative and a 任务号 item is defined, cc becomes non-negative and
			// nothing is written.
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
					// Write failures are logged, not rethrown.
					error(e, this + "下发单一任务" + num + " 报文失败");
				}
			}
		}
	}

}
