/*
 * Handles one gantry robot device whose signal values come in through adviseData. Most values are
 * stored in fields and, when they change, sent on at once with dataChangedToMes. The duration
 * signals and the power-on and power-off times instead go into the jarr buffer through
 * deviceStatus. 定期上报Mes库存 sends that buffer and clears it only when the send succeeds. Commands go
 * out through 下发开机动作 and 下发开机动作1, and 订单完成 picks a ready 码盘 instruction once another one is busy.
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

public class 桁架机器人 extends TransDevice<Chain> {
	boolean 入库口 = false;/* 入库口 */
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	String 开机时间 = "";
	String 关机时间 = "";
	/**
	 * Hold the last time strings recorded by checkState, so a time is buffered only when it
	 * changes; a built string always contains colons, so the first check records both times.
	 */
	String last_开机时间 = "";
	String last_关机时间 = "";
	Position p_full;
	Position p_empty;
	Position p_pull;
	boolean 模式 = false;// 模式
	int 设备状态 = 0;// 设备状态
	int 开机时间时 = 0;// 开机时间时
	int 开机时间分 = 0;// 开机时间分
	int 开机时间秒 = 0;// 开机时间秒
	int 关机时间时 = 0;// 关机时间时
	int 关机时间分 = 0;// 关机时间分
	int 关机时间秒 = 0;// 关机时间秒
	int 待机时长 = 0;// 待机时长
	int 生产时长 = 0;// 生产时长
	int 故障时长 = 0;// 故障时长
	boolean 是否有货 = false;// 是否有货
	int 目标位置;// 目标位置
	int 条码;// 条码
	boolean 桁架放货完成 = false;// 桁架放货完成
	int 当天入准备车道数量 = 0;// 当天入准备车道数量
	int 当天1号窑入窑数量 = 0;// 当天1号窑入窑数量
	int 当天2号窑入窑数量 = 0;// 当天2号窑入窑数量
	int X坐标;// X坐标
	int Y坐标;// Y坐标
	/**
	 * Producer of the hour signal for each time, set in adviseData; it is used as the code of the
	 * buffered time entry.
	 */
	String openTimedb = "";
	String closeTimedb = "";
	/**
	 * Status entries keyed by producer and code, shared by deviceStatus and the periodic report;
	 * both lock on this array.
	 */
	JSONArray jarr = new JSONArray();

	public 桁架机器人(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		Chain p = device;
		/** 关机时间 **/
		关机时间 = 关机时间时 + ":" + 关机时间分 + ":" + 关机时间秒;
		if (!last_关机时间.equals(关机时间)) {
			debug(p.getID() + "关机时间：" + 关机时间);
			deviceStatus(p.getID(), closeTimedb, 关机时间, "");
			last_关机时间 = 关机时间;
		}
		/** 开机时间 **/
		开机时间 = 开机时间时 + ":" + 开机时间分 + ":" + 开机时间秒;
		if (!last_开机时间.equals(开机时间)) {
			debug(p.getID() + "开机时间：" + 开机时间);
			deviceStatus(p.getID(), openTimedb, 开机时间, "");
			last_开机时间 = 开机时间;
		}
	}

	@Override
	public void 定期请求管理系统处理数据() {
	}

	/**
	 * Stamps the entry with the current local time and removes matching producer and code entries
	 * before adding, so a pending unsent value is replaced rather than queued twice.
	 */
	public void deviceStatus(String producer, String code, String value, String remark) {
		java.util.Date localDate = new Date(System.currentTimeMillis());
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String changetime = fmt.format(localDate);
		synchronized (jarr) {
		if (jarr.size() > 0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject c = (JSONObject) jarr.get(i);
				if (producer.equals(c.getString("producer")) && code.equals(c.getString("code"))) {
					jarr.remove(i);
				}
			}
		}
		JSONObject jo = new JSONObject();
		jo.put("producer", producer);
		jo.put("code", code);
		jo.put("value", value);
		jo.put("changetime", changetime);
		jo.put("remark", remark);
		jarr.add(jo);
		}
	}

	@Override
	public void 定期上报Mes库存() {
		Chain p = device;
		synchronized (jarr) {
			if (jarr.size() > 0) {
				// The buffer is kept when the send fails, so the same entries are sent again on
				// the next periodic run.
				if (deviceStatusToMes(p.getID(), jarr.toJSONString()))
					jarr.clear();
			}
		}
	}

	@Override
	protected void adviseData(String producer, String code, Variant oldValue, Variant newValue) {
		Chain p = device;
		int nv = newValue.iValue;
		int ov = oldValue.iValue;
		if (debug >= 3) {
			debug("信号 " + code + " 当前值＝" + nv);
		}
		if ("模式" == code) {
			// Only the lowest bit counts: a value of 3 gives true and a value of 2 gives false.
			boolean b = ((nv & 0x01) == 1);
			if (b)
				模式 = true;
			else
				模式 = false;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("设备状态" == code) {
			设备状态 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		// Only the hour signal records the producer; the minute and second signals just update
		// their parts.
		if ("开机时间时" == code) {
			openTimedb = producer;
			开机时间时 = nv;
			return;
		}
		if ("开机时间分" == code) {
			开机时间分 = nv;
			return;
		}
		if ("开机时间秒" == code) {
			开机时间秒 = nv;
			return;
		}
		if ("关机时间时" == code) {
			closeTimedb = producer;
			关机时间时 = nv;
			return;
		}
		if ("关机时间分" == code) {
			关机时间分 = nv;
			return;
		}
		if ("关机时间秒" == code) {
			关机时间秒 = nv;
			return;
		}
		// Durations are buffered for the periodic report instead of being sent right away.
		if ("待机时长" == code) {
			待机时长 = nv;
			if (ov != nv) {
				deviceStatus(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("生产时长" == code) {
			生产时长 = nv;
			if (ov != nv) {
				deviceStatus(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("故障时长" == code) {
			故障时长 = nv;
			if (ov != nv) {
				deviceStatus(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("是否有货" == code) {
			boolean b = ((nv & 0x01) == 1);
			if (b)
				是否有货 = true;
			else
				是否有货 = false;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("目标位置" == code) {
			目标位置 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("条码" == code) {
			条码 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("桁架放货完成" == code) {
			boolean b = ((nv & 0x01) == 1);
			if (b)
				桁架放货完成 = true;
			else
				桁架放货完成 = false;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("当天入准备车道数量" == code) {
			当天入准备车道数量 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("当天1号窑入窑数量" == code) {
			当天1号窑入窑数量 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("当天2号窑入窑数量" == code) {
			当天2号窑入窑数量 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("X坐标" == code) {
			X坐标 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("Y坐标" == code) {
			Y坐标 = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("jobNo" == code) {
			// The previous job number is kept before it is overwritten.
			lastJobNo = jobNo;
			jobNo = nv;
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		if ("error" == code) {
			// When errmsg is null the device's message is still set, but no error is emitted.
			String errmsg = this.getError(ERROR, nv);
			p.setErrorMsg(errmsg);
			if (errmsg != null)
				dso.emitError(p.getID(), errmsg);
			if (ov != nv) {
				dataChangedToMes(p.getID(), producer, String.valueOf(nv), "");
			}
			return;
		}
		// Codes not matched above are handled by the superclass.
		super.adviseData(code, oldValue, newValue);
	}

	static final String[] ERROR = { null, "未知" };

	@Override
	public void 订单完成() {
		Instruction busy = null;
		List<Instruction> insts = analyzer.getInstsContainer(getID());
		Instruction candidate = null;
		for (int i = 0; i < insts.size(); i++) {
			Instruction inst = insts.get(i);
			if (!"码盘".equals(inst.getType()))
				continue;
			if (Instruction.BUSY.equals(inst.getStatus())) {
				busy = inst;
			} else if (Instruction.READY.equals(inst.getStatus())) {
				if (candidate == null)
					candidate = inst;
				if (busy != null)
					break;
			}
		}
		// Nothing is dispatched unless a busy and a ready instruction both exist.
		if (busy != null && candidate != null) {
			下发MES工单任务(candidate);
		}

	}

	@Override
	public String 获取详细状态信息() {
		// Only the caption and header row are written; no monitored rows follow.
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Only palletNo is saved, and 从文件中恢复状态 must read it back in the same order.
		os.writeObject(palletNo);
	}

	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		palletNo = (String) ois.readObject();
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	@Override
	public boolean isRunning() {
		// The device also counts as running while it has a direction set, even if the superclass
		// reports it idle.
		if (super.isRunning())
			return true;
		if (device.getDirection() != null)
			return true;
		return false;
	}

	@Override
	public void 下发开机动作(String direct) {
		// A non-numeric direction throws NumberFormatException before any command is sent.
		int dir = Integer.parseInt(direct);
		发送命令电报(dir, -1, "设备开关");
	}

	@Override
	public void 下发MES工单任务(Instruction inst) {
	}

	public void 反馈mes任务状态(Instruction inst) {
		// Instructions without a footprint are not reported; others are wrapped in a one-item list
		// for the listener.
		if (inst.getFootprint() == null)
			return;
		List<Instruction> insts = new ArrayList<Instruction>();
		insts.add(inst);
		instLsnr.notifyInstuctionsStatus(insts);
	}

	public void 下发开机动作1(String direction, String type) {
		int dir = Integer.parseInt(direction);
		ItemGroup grp = itemGroup;
		if (grp == null) {
			return;
		}
		String opcAlias = "未知";
		// Only type "4" maps to the 设备开关 item; any other type looks up the alias 未知.
		if ("4".equals(type)) {
			opcAlias = "设备开关";
		}
		int seq = grp.indexOfItemByAlias(this, opcAlias);
		// A missing alias is logged and the write is skipped.
		if (seq < 0) {
			debug("组" + grp.getName() + "未给设备 " + this + " 定义Opc Item：" + opcAlias);
			return;
		}
		// 无任务号或未定义任务号项时直接写入
		int seq2 = jobNo >= 0 ? grp.indexOfItemByAlias(this, "任务号") : -1;
		if (seq2 < 0) {
			try {
				// A write failure is logged and not rethrown to the caller.
				grp.syncWrite(seq, dir);
				if (debug > 1) {
					debug(this + "执行单一任务" + dir + " 的请求");
				}
			} catch (Exception ex) {
				error(ex, this + "下发单一任务" + dir + " 报文失败");
			}
		}
	}

}
