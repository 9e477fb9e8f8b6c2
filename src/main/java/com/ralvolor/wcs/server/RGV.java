/*
 * Models one transfer device wrapped around a Chain. Signal changes arrive through adviseData,
 * which caches each value in a field and forwards most changes to MES. checkState later joins the
 * cached start and stop hour, minute and second parts into time strings and reports them when they
 * change. deviceStatus fills the jarr buffer and 定期上报Mes库存 sends it, both under the buffer's lock.
 * 订单完成 hands on the next ready 码盘 instruction once one is busy, and the save/restore pair persists
 * only palletNo.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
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

public class RGV extends TransDevice<Chain> {

	public RGV(String deviceID) {
		super(new Chain(deviceID));
		// A fresh, empty instruction queue is created for each device instance.
		instQueue = new Queue<Instruction>();
	}

	public void checkState() {
		Chain dev = device;
		// Parts are joined without zero padding, e.g. 8, 5, 3 gives "8:5:3". On the first call the
		// parts are still 0, so "0:0:0" differs from the initial "" and is reported once.
		关机时间 = "" + 关机时间时 + ":" + 关机时间分 + ":" + 关机时间秒;
		if (!last_关机时间.equals(关机时间)) {
			debug(dev.getID() + "关机时间：" + 关机时间);
			// closeTimedb is set only when the 关机时间时 item has been advised, so it names the signal
			// id this time is reported under.
			dataChangedToMes(dev.getID(), closeTimedb, 关机时间, "");
			last_关机时间 = 关机时间;
		}
		开机时间 = "" + 开机时间时 + ":" + 开机时间分 + ":" + 开机时间秒;
		if (!last_开机时间.equals(开机时间)) {
			debug(dev.getID() + "开机时间：" + 开机时间);
			dataChangedToMes(dev.getID(), openTimedb, 开机时间, "");
			last_开机时间 = 开机时间;
		}
	}

	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;

	Position p_full, p_empty, p_pull;

	public void 定期请求管理系统处理数据() {
	}

	JSONArray jarr = new JSONArray();

	/**
	 * Keeps at most one entry per producer and code pair: any earlier entry for the pair is
	 * removed before the new one is added. So the buffer holds only the latest value, stamped with
	 * the local time in yyyy-MM-dd HH:mm:ss.
	 */
	public void deviceStatus(String producer, String code, String value, String remark) {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTime = format.format(date);
		synchronized (jarr) {
		if (jarr.size() > 0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject jobj = (JSONObject) jarr.get(i);
				String tempproducer = jobj.getString("producer");
				if (producer.equals(tempproducer) && code.equals(jobj.getString("code"))) {
					jarr.remove(i);
				}
			}
		}
		JSONObject jobj = new JSONObject();
		jobj.put("producer", producer);
		jobj.put("code", code);
		jobj.put("value", value);
		jobj.put("changetime", dateTime);
		jobj.put("remark", remark);
		jarr.add(jobj);
		}
	}

	public void 定期上报Mes库存() {
		Chain dev = device;
		synchronized (jarr) {
			if (jarr.size() > 0) {
				// The whole buffer is sent as one JSON array string. It is cleared only on
				// success, so after a failed send the same entries, plus any newer ones, go out on
				// the next call.
				boolean success = deviceStatusToMes(dev.getID(), jarr.toJSONString());
				if (success)
					jarr.clear();
			}
		}
	}

	String openTimedb, closeTimedb;

	protected void adviseData(String id, String item, Variant oldValue, Variant newValue) {
		Chain dev = device;
		int value = newValue.iValue;
		int oldvalue = oldValue.iValue;

		if (debug >= 3) {
			debug("信号 " + item + " 当前值＝" + value);
		}

		// item is matched by reference (==), so a branch is taken only when the caller passes the
		// same String instance as the literal, such as an interned name.
		if ("模式" == item) {
			// Only bit 0 selects auto mode, e.g. value 3 gives true and value 2 gives false.
			boolean auto = ((value & 0x01) == 1);
			if (auto) {
				模式 = true;
			} else {
				模式 = false;
			}
			// MES is told only when the value actually changed, using the signal id rather than
			// the item name. The same rule holds for every reported item below.
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("设备状态" == item) {
			设备状态 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("开机时间时" == item) {
			// Time parts are only cached here. The hour items also record the signal id that
			// checkState reports the joined time under.
			openTimedb = id;
			开机时间时 = value;
		} else if ("开机时间分" == item) {
			开机时间分 = value;
		} else if ("开机时间秒" == item) {
			开机时间秒 = value;
		} else if ("关机时间时" == item) {
			closeTimedb = id;
			关机时间时 = value;
		} else if ("关机时间分" == item) {
			关机时间分 = value;
		} else if ("关机时间秒" == item) {
			关机时间秒 = value;
		} else if ("待机时长" == item) {
			待机时长 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("生产时长" == item) {
			生产时长 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("故障时长" == item) {
			故障时长 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("目标拆垛位" == item) {
			目标拆垛位 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("条码" == item) {
			条码 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("当天累计托盘数量" == item) {
			当天累计托盘数量 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("一号拆跺位托盘数量" == item) {
			一号拆垛位托盘数量 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("二号拆跺位托盘数量" == item) {
			二号拆垛位托盘数量 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("X坐标" == item) {
			X坐标 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("Y坐标" == item) {
			Y坐标 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("摆渡车空车位满车位有货无货" == item) {
			摆渡车空车位满车位有货无货 = value;
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else if ("error" == item) {
			// The message is set on the device even when null. Only a non-null message is pushed
			// to the monitor.
			String devError = getError(ERROR, value);
			dev.setErrorMsg(devError);
			// 与监控交互:发送错误
			if (devError != null)
				dso.emitError(dev.getID(), devError);
			if (oldvalue != value) {
				dataChangedToMes(dev.getID(), id, String.valueOf(value), "");
			}
		} else {
			// Items not matched above fall through to the base class handler.
			super.adviseData(item, oldValue, newValue);
		}
	}

	static final String ERROR[] = { null, "未知" };
	boolean 模式 = false;
	int 设备状态;
	int 开机时间时 = 0;
	int 开机时间分 = 0;
	int 开机时间秒 = 0;
	/**
	 * 开机时间
	 */
	String 开机时间 = "";
	int 关机时间时 = 0;
	int 关机时间分 = 0;
	int 关机时间秒 = 0;
	int 待机时长 = 0;
	int 生产时长 = 0;
	int 故障时长 = 0;
	/**
	 * 关机时间
	 */
	String 关机时间 = "";

	String last_开机时间 = "";
	String last_关机时间 = "";
	int 目标拆垛位 = 0;
	int 条码 = 0;
	int 当天累计托盘数量;
	int 一号拆垛位托盘数量;
	int 二号拆垛位托盘数量;

	int 摆渡车空车位满车位有货无货;
	int X坐标;
	int Y坐标;

	/**
	 * Scans this device's 码盘 instructions. currentInst is the last BUSY one seen and expectInst
	 * the first READY one. The scan stops at the first READY instruction met after a BUSY one. For
	 * example [READY a, BUSY b, READY c] sets expect=a, current=b, stops at c, and hands on a.
	 * Nothing is handed on unless both are found.
	 */
	public void 订单完成() {
		List<Instruction> list = analyzer.getInstsContainer(getID());
		Instruction currentInst = null;
		Instruction expectInst = null;
		Instruction inst;
		for (int i = 0; i < list.size(); i++) {
			inst = list.get(i);
			if ("码盘".equals(inst.getType())) {
				if (Instruction.BUSY.equals(inst.getStatus()))
					currentInst = inst;
				else if (Instruction.READY.equals(inst.getStatus())) {
					if (expectInst == null)
						expectInst = inst;
					if (currentInst != null)
						break;
				}
			}
		}

		if (currentInst != null && expectInst != null) {
			下发MES工单任务(expectInst);
		}
	}

	public void 下发开机动作(String chainID) {
		// chainID must be numeric, or parseInt throws NumberFormatException.
		发送命令电报(Integer.parseInt(chainID), -1, "设备开关");
	}

	public void 下发MES工单任务(Instruction inst) {
	}

	/**
	 * Listeners are notified only for instructions with a footprint, and the single instruction is
	 * wrapped in a one-element list.
	 */
	public void 反馈mes任务状态(Instruction inst) {
		Instruction root = inst;
		if (root.getFootprint() != null) {
			List<Instruction> list = new ArrayList<Instruction>();
			list.add(root);
			instLsnr.notifyInstuctionsStatus(list);
		}
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer html = new StringBuffer("<table border=1>");
		html.append("<caption>" + getID());
		html.append("<tr><th>监视项<th>当前值");

		return html.toString();
	}

	/**
	 * Only palletNo is persisted. 从文件中恢复状态 must read in the same order as this method writes.
	 */
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		out.writeObject(palletNo);
	}

	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		palletNo = (String) in.readObject();
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	/**
	 * A device also counts as running while its Chain reports any direction, even if the base
	 * class says it is idle.
	 */
	public boolean isRunning() {
		if (super.isRunning())
			return true;
		if (device.getDirection() != null)
			return true;
		return false;
	}
}
