/*
 * Models one conveyor station (Chain) that sits between a PLC, a MES and AGVs. PLC tag changes
 * arrive in adviseData, which updates the device flags and counters, queues changed values in jarr
 * for MES reporting, and reacts to order completion and error codes. checkState turns the AGV
 * handshake flags into PLC command telegrams, and 定期请求管理系统处理数据 asks the MES to collect full boxes;
 * both return early within 5 seconds of the last telegram (最近发送电报时间). Operator commands enter
 * through reset. The two file methods write and read the state kept across restarts, in matching
 * order.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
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
import java.util.Enumeration;
import java.util.List;

public class Ssj extends TransDevice<Chain> {

	/**
	 * Alarm texts indexed by the PLC error code; slot 0 is never filled, so code 0 maps to
	 * whatever getError returns for a null entry.
	 */
	static final String[] ERROR = new String[18];
	static {
		ERROR[1] = "专机故障报警";
		ERROR[2] = "急停报警";
		ERROR[3] = "入口移载升降电机过载报警";
		ERROR[4] = "入口移载输送电机过载报警";
		ERROR[5] = "输送电机过载报警";
		ERROR[6] = "出口移载输送电机过载报警";
		ERROR[7] = "出口移载升降电机过载报警";
		ERROR[8] = "爬坡电机过载报警";
		ERROR[9] = "入口移载升降电机超时报警";
		ERROR[10] = "入口移载输送电机超时报警";
		ERROR[11] = "输送电机超时报警";
		ERROR[12] = "出口移载输送电机超时报警";
		ERROR[13] = "出口移载升降电机超时报警";
		ERROR[14] = "爬坡电机超时报警";
		ERROR[15] = "空箱位有箱状态不符";
		ERROR[16] = "收料位有箱状态不符";
		ERROR[17] = "满料位有箱状态不符";
	}
	// 报警号大于50时使用此表（报警号减50）
	static final String[] ERROR1 = new String[13];

	static {
		ERROR1[1] = "专机故障报警";
		ERROR1[2] = "急停报警";
		ERROR1[3] = "入口电机过载报警";
		ERROR1[4] = "出口电机过载报警";
		ERROR1[5] = "爬坡电机过载报警";
		ERROR1[6] = "入口电机超时报警";
		ERROR1[7] = "出口电机超时报警";
		ERROR1[8] = "空箱位有箱标志不一致";
		ERROR1[9] = "第一收料位有箱标志不一致";
		ERROR1[10] = "第二收料位有箱标志不一致";
		ERROR1[11] = "满箱位有箱标志不一致";
		ERROR1[12] = "计数光电传感器异常";
	}
	/**
	 * Last raw value of the "error" tag; it selects the table and the index used for the alarm
	 * message.
	 */
	int error_index = 0;
	/**
	 * 调试选项，是否自动确认扫描到托盘号
	 */
	boolean autoConfirm = false;
	/**
	 * -1 means no timestamp is recorded; 通知扫到条码 resets it to -1 when a barcode is reported as not
	 * existing.
	 */
	protected volatile long becomeEmptyTime = -1;// 最后一次变为空闲状态的时间戳

	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	public static final String warn前端有货未上报请求入库 = "未请求入库";

	public static final String warn无货未上报允许放货 = "未允许放货";
	/**
	 * 前端由无货变为有货的时间
	 */
	protected long 前端照到托盘开始时间;
	private volatile String lastErrMsg;
	boolean 未扫码自动退出;
	private boolean 有货后请求了一次入库;
	/**
	 * Set after the MES accepts a full-position request and cleared when the front sensor goes
	 * from occupied to empty, so the request is sent at most once while a box stays at the front.
	 */
	boolean requestwms = false;// 是否请求过wms，用来停止多次请求
	int 订单实时数量;// 当前订单实时数量
	int 当前接料框实时数量;// 当前接料框实时数量
	int 满料框数量;// 满料框数量
	int last_上次订单实时数量;// 上次订单实时数量
	int last_上次当前接料框实时数量;// 上次当前接料框实时数量
	int last_上次满料框数量;// 上次满料框数量
	int last_上次储料仓库存数量;// 上次储料仓库存数量
	int 储料仓库存数量;// 储料仓库存数量
	int last_上次线体库存数量;// 上次线体库存数量
	int 线体库存数量;// 线体库存数量
	int 开机准备时间;// 开机准备时间
	int 设备运转时间;// 设备运转时间
	int 待机时间;// 待机时间
	int 工单号;// 工单号
	int last_上次工单号;// 上次工单号
	int 订单产量;// 订单产量
	boolean 订单强制完成 = false;// 设备上报的订单强制完成标志
	int 当前数量;
	int 当前重量;

	/**
	 * AGV handshake flags, consumed by checkState: each one, once forwarded to the PLC, is set
	 * back to false there.
	 */
	boolean 双工位满料位agv就绪 = false;
	boolean 双工位满料位agv取货完成 = false;
	boolean 双工位空料位agv就绪 = false;

	boolean 双工位空料位agv放货完成 = false;
	boolean 双工位倒料位agv就绪 = false;
	boolean 双工位倒料位agv倒料完成 = false;
	boolean 空料位运行 = false;
	boolean 专机联机 = false;
	/**
	 * The AGV instruction finished most recently; checkState moves the current one here when the
	 * empty-position drop-off completes.
	 */
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	/**
	 * AGV action phase; checkState forwards it to the AGV manager only when it is 19 or 23, then
	 * sets it back to 0.
	 */
	int agv_phase = 0;
	List<Instruction> insts1 = new ArrayList<Instruction>(2);

	/**
	 * 最近向MES请求任务时间
	 */
	protected volatile long 最近向MES请求任务时间;
	// 存放定义变量值的json数组
	JSONArray jarr = new JSONArray();

	public Ssj(String id) {
		super(new Chain(id));

		// The queue is created here because 获取详细状态信息 reads instQueue to list queued instructions.
		instQueue = new Queue<Instruction>();
	}

	@Override
	protected void adviseData(String producer, String tag, Variant oldValue, Variant newValue) {
		int x, old;
		Chain d = device;

		x = newValue.iValue;
		old = oldValue.iValue;
		if (debug >= 3)
			debug("信号 " + tag + " 当前值＝" + x);
		// For each status tag, the setter runs only on a real change, and a drop from true to
		// false is logged.
		if ("线体状态" == tag) {
			boolean xtstarted = d.isXtstarted();
			boolean a = (x & 1) == 1;
			if (xtstarted != a)
				d.setXtstarted((x & 1) == 1);
			if (xtstarted && !a) {
				debug(".自动切换到手动处理");
			}
		} else if ("线体开机状态" == tag) {
			boolean ta = d.isOnline();
			boolean a = (x & 1) == 1;
			if (ta != a)
				d.setOnline((x & 1) == 1);
			if (ta && !a) {
				debug(".线体开机启动切换到未启动");
			}

		} else if ("线体故障" == tag) {
			boolean xterror = d.isXterror();
			boolean a = (x & 1) == 1;
			if (xterror != a)
				d.setXterror((x & 1) == 1);
			if (xterror && !a) {
				debug(".线体故障切换到正常");

			}

		} else if ("专机运行状态" == tag) {// 专机运行状态
			boolean zjstarted = d.isZjstarted();
			boolean a = (x & 1) == 1;
			if (zjstarted != a)
				d.setZjstarted((x & 1) == 1);
			if (zjstarted && !a) {
				debug(".专机运行切换到未运行");

			}
			// deviceStatus stores the device ID under "producer" and this method's producer
			// argument under "code", so an unchanged repeat value creates no MES entry.
			if (old != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("专机故障" == tag) {// 专机故障
			boolean zjerror = d.isZjerror();
			boolean a = (x & 1) == 1;
			if (zjerror != a)
				d.setZjerror((x & 1) == 1);
			if (zjerror && !a) {
				debug(".专机故障切换到正常");

			}
		} else if ("后有货" == tag) {
			// The bit is inverted: bit 0 set marks the back position as not available, and bit 0
			// clear marks it as available.
			boolean donull = d.isAvailBack();
			boolean isnull = (x & 1) == 1;
			if (isnull) {
				d.setAvailBack(false);

			} else {
				d.setAvailBack(true);

			}
		} else if ("空位运行" == tag) {
			boolean isnull = (x & 1) == 1;
			if (isnull) {
				this.空料位运行 = true;
			} else {
				this.空料位运行 = false;
			}
		} else if ("空位完成" == tag) {// 空料位完成，无需处理

		} else if ("前有货" == tag) {
			boolean availAhead = d.isAvailAhead();
			boolean a = (x & 1) == 1;
			if (availAhead != a)
				d.setAvailAhead(a);
			// A rising front sensor starts the timer in 前端照到托盘开始时间; a falling edge allows a new
			// MES request by clearing requestwms.
			if (!availAhead && a) {
				前端照到托盘开始时间 = System.currentTimeMillis();
			} else if (availAhead && !a) {
				debug(".前端有货到无货信号处理");
				requestwms = false;
			}
			if (old != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("满位完成" == tag) {

		} else if ("订单完成" == tag) {// 订单完成信号，由0变为1时处理
			// Acts only on the 0→1 edge. The stock report is pushed before the order's instruction
			// is finished, so the MES holds the final counts. The last telegram writes 0 to the
			// PLC's order number.
			if (oldValue.iValue != x) {
				if (x == 1) {
					发送命令电报(1, -1, "订单确认完成");
					定期上报Mes库存();// 需要先于订单完成前更新下库存数量
					订单完成(String.valueOf(工单号));
					发送命令电报(0, -1, "工单号");
				}

			}

		} else if ("专机准备中" == tag) {// 专机准备中

		} else if ("专机就绪" == tag) {// 专机就绪

		} else if ("线体就绪" == tag) {// 线体就绪

		} else if ("所有设备就绪" == tag) {

		} else if ("专机联机" == tag) {
			if ((x & 1) == 1) {
				专机联机 = true;
			} else {
				专机联机 = false;
			}
			if (oldValue.iValue != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("订单实时" == tag) {// 当前订单实时数量
			last_上次订单实时数量 = 订单实时数量;
			订单实时数量 = x;
			if (oldValue.iValue != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("每框实时" == tag) {// 当前接料框实时数量
			last_上次当前接料框实时数量 = 当前接料框实时数量;
			当前接料框实时数量 = x;
			if (oldValue.iValue != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("jobNo" == tag) {
			lastJobNo = jobNo;
			jobNo = x;
			if (x != 0 && d.isOnline()) {
			}
			设备上报新任务号(x);
		} else if ("出料口满框数量" == tag) {
			last_上次满料框数量 = 满料框数量;
			满料框数量 = x;

		} else if ("储料仓库存数量" == tag) {
			last_上次储料仓库存数量 = 储料仓库存数量;
			储料仓库存数量 = x;
			if (oldValue.iValue != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}

		} else if ("线体库存数量" == tag) {
			last_上次线体库存数量 = 线体库存数量;
			线体库存数量 = x;
		} else if ("开机准备时间" == tag) { // 开机准备时间
			开机准备时间 = x;
			if (oldValue.iValue != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("设备运转时间" == tag) {
			设备运转时间 = x;
			if (oldValue.iValue != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("待机时间" == tag) {
			待机时间 = x;
			if (oldValue.iValue != x) {
				deviceStatus(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("专机工单号" == tag) {// 专机当前工单号，保留上次工单号
			// The previous order number is kept because 定期请求管理系统处理数据 falls back to it when the PLC
			// has already cleared the current one.
			last_上次工单号 = 工单号;
			工单号 = x;
		} else if ("error" == tag) {
			error_index = x;
			String msg;
			// Codes above 50 use the second table with an offset: e.g. code 53 reads ERROR1[3],
			// while code 5 reads ERROR[5].
			if (error_index > 50) {
				msg = getError(ERROR1, error_index - 50);
			} else {
				msg = getError(ERROR, error_index);
			}
			// The message is stored even when null, which clears any earlier alarm text; only a
			// non-null message is emitted as an error.
			device.setErrorMsg(msg);

			if (msg != null) {
				dso.emitError(d.getID(), msg);
			}
			if (old != x) {
				dataChangedToMes(d.getID(), producer, String.valueOf(x), "");
			}
		} else if ("订单强制完成" == tag) {
			订单强制完成 = (x & 1) == 1;
		} else if ("订单产量" == tag) {
			订单产量 = x;
		} else {
			super.adviseData(tag, oldValue, newValue);
		}

	}

	/**
	 * 按工单号查找指令，找到则结束该指令
	 */
	@Override
	public void 订单完成(String orderNO) {
		// Finds the instruction by work order number and hands it to the instruction listener to
		// finish; a missing order only produces a log line.
		analyzer.getInstsContainer(getID());
		Instruction inst = null;
		Instruction finishInst = analyzer.findInstructionByWorkOrder(orderNO);
		// 没有该工单号对应的指令，直接返回
		if (finishInst == null) {
			debug(this.getID() + " 工单指令不存在 " + orderNO);
			return;
		}
		if (finishInst != null) {
			inst = finishInst;
			instLsnr.finish(inst);
		}
	}

	@Override
	public void MES强制订单完成(String orderNO, String ordercomplete) {
		// "1" means the MES wants the PLC to force-complete the order; any other value finishes
		// the WCS instruction directly and sends nothing to the PLC.
		if ("1".equals(ordercomplete)) {
			this.发送命令电报(1, -1, "工单强制完成");
			debug(this.getID() + " 工单号：" + orderNO + " MES强制完成");
		} else {
			订单完成(orderNO);
			debug(this.getID() + " 工单号：" + orderNO + " WCS强制完成");
		}
	}

	@Override
	public void 下发MES工单任务(Instruction inst) {
		// Telegram order: reset the production count, then total quantity, quantity per box and
		// order number. Integer.parseInt throws NumberFormatException on a non-numeric work order,
		// and the instruction then stays not BUSY.
		this.发送命令电报(1, -1, "当前产量清零");
		this.发送命令电报(inst.getQty(), -1, "订单生产总量");
		this.发送命令电报(inst.mlkqty, -1, "每箱接料数量");
		this.发送命令电报(Integer.parseInt(inst.workorder), -1, "工单号");
		inst.setStatus(Instruction.BUSY);
	}

	@Override
	public void 下发开机动作(String bs) {
		this.发送命令电报(Integer.parseInt(bs), -1, "设备开关");
	}

	@Override
	public void 下发设备报工启动停止(String cmd) {
		this.发送命令电报(Integer.parseInt(cmd), -1, "专机暂停");
	}

	/**
	 * 记录设备点位的变化值，同一设备同一点位只保留最新一条，待定期上报MES
	 * 
	 * @param producer
	 * @param tag
	 * @param iValue
	 * @param message
	 */
	public void deviceStatus(String producer, String tag, String iValue, String message) {
		Date nowTime = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(nowTime);

		synchronized (jarr) {
		// Removing at i shifts the next entry into slot i, and the loop then moves past it.
		if (jarr.size() > 0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject object = (JSONObject) jarr.get(i);
				String producer1 = object.getString("producer");
				String tag1 = object.getString("code");
				if (producer.equals(producer1) && tag.equals(tag1)) {
					jarr.remove(i);
				}
			}
		}
		JSONObject job = new JSONObject();
		job.put("producer", producer);
		job.put("code", tag);
		job.put("value", iValue);
		job.put("changetime", time);
		job.put("remark", message);
		jarr.add(job);
		}

	}

	/**
	 * 上报设备状态
	 */
	@Override
	public void 定期上报Mes库存() {
		Chain d = this.device;

		if (!d.isOnline()) {
			未自动生成任务原因 = "未联机启动";
			return;
		}
		synchronized (jarr) {
			// The lock is held during the MES call, so deviceStatus waits until the send returns.
			if ((jarr.size() > 0) && deviceStatusToMes(d.getID(), jarr.toJSONString())) {
				jarr.clear();
			}
		}

	}

	@Override
	protected void 设备上报新任务号(int no) {
		super.设备上报新任务号(no);
		最近下发给PLC的电报 = null;
		// Registration points only record the job→pallet mapping: 0 < no < 50000, pallet present,
		// jobType at least 50 and a non-negative previous job. Then they return without looking up
		// instructions.
		if (托盘注册点) {
			if (no > 0 && no < 50000) {
				if (!isEmpty() && jobType >= 50 && lastJobNo >= 0) {
					String pn = palletNo;
					if (pn != null) {
						analyzer.put任务号和托盘号(no, pn);
						if (debug > 1) {
							debug("上报新任务号 " + no + " 时，记录对应的托盘号：" + pn);
						}
					} else {
						// 未记录到托盘号，暂不告警
						if (debug > 0) {
							debug("上报新任务号 " + no + " 时，未记录到托盘号");
						}
					}
				}
			}
			return;
		}
		// 查找并处理当前任务号对应的指令；托盘注册点不需要此动作
		if (!device.isEmpty() && no > 0) {
			查找并处理当前任务号对应指令("上报新任务号 " + no + "时");
		}
	}

	/**
	 * 线体切换到联机状态时调用，子类酌情重定义
	 */
	protected void 设备切换到联机() {
		if (debug > 6)
			debug("上报联机");
		// An unexecuted telegram left over from before is dropped, so it is not resent after the
		// line comes back online.
		if (最近下发给PLC的电报 != null) {// 联机时清理掉上次未执行电报
			debug("切换到联机时，清除未执行电报 " + new String(最近下发给PLC的电报));
			最近下发给PLC的电报 = null;
		}

	}

	@Override
	public synchronized void 再次执行任务(Instruction inst) {
		Chain d = device;
		if (!d.isOnline())
			throw new IllegalStateException(this + " 未联机");
		if (!(jobType == 50 || Boolean.TRUE.equals(请求入库)))
			throw new IllegalStateException(this + " 未待机");
		if (d.isEmpty())
			throw new IllegalStateException(this + " 没有托盘");

		Instruction currInst = this.getCurrentInst();
		if (currInst == null || currInst.getNo() != inst.getNo()) {
			if (!(currInst == null && inst == analyzer.findBy(inst.getProducer(), inst.getJobNo()))) {
				throw new IllegalStateException("只允许执行 " + this + " 的当前执行指令，指令号为：" + (currInst != null ? currInst.getNo() : 0));
			}
			currInst = inst;
			this.currInst = currInst;

		}

		// Only the source conveyor of the instruction may issue it, and a scanned pallet number
		// must agree with the instruction's carrier when both are present.
		TransDevice<?> t = analyzer.getSsjFrom(currInst);
		if (t != this)
			throw new IllegalArgumentException(this + " 是中间输送机，不能下发任务");
		String palletNo = this.palletNo;
		if (palletNo != null) {
			String pn = currInst.getCarrier();
			if (pn != null && pn.length() > 0 && !palletNo.equals(pn))
				throw new RuntimeException("当前作业指令记录的托盘号 " + pn + " 不同于扫码器扫描的托盘号 " + palletNo);
		}
		// The reason is cleared before the attempt, so any reason 尝试执行任务 sets turns into an
		// exception for the caller.
		未自动执行原因 = null;
		尝试执行任务(currInst, true);
		if (未自动执行原因 != null) {
			throw new IllegalStateException(未自动执行原因);
		}
	}

	@Override
	public boolean 检测是否闲置(Instruction inst) {
		// Idle needs: no inbound request, jobType 50, empty, no alarm, no running direction, no
		// current instruction. A bound instruction blocks idleness unless it is canceled or is
		// inst itself.
		if (Boolean.TRUE.equals(请求入库))
			return false;
		if (jobType != 50)
			return false;
		Chain d = device;
		boolean idle = d.isEmpty() && d.getErrorMsg() == null && d.getDirection() == null;
		if (idle) {
			Instruction curr = getCurrentInst();
			if (curr != null) {
				if (debug > 8)
					debug("#检测是否闲置.curr=" + curr);
				idle = false;
			} else {
				Instruction bound = boundFor;
				if (!isCanceled(bound) && (inst == null || bound.getNo() != inst.getNo())) {
					// 下一台堆垛机正在为绑定指令取货时，仍视为闲置
					if ((inst == null || !analyzer.isOutward(inst)) && !analyzer.isOutward(bound)) {
						DeviceFacade next = getNext();
						if (next instanceof Ddj && next.getCurrentInst() == bound && ((Ddj) next).检测是否正在取货中())
							return idle;
					}
					if (debug > 8)
						debug("#检测是否闲置.boundFor=" + bound);
					idle = false;
				}
			}
		}
		return idle;
	}

	@Override
	public boolean isRunning() {
		if (super.isRunning())
			return true;
		// Besides the superclass check, any set running direction counts as running.
		if (device.getDirection() != null)
			return true;
		return false;
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	@Override
	public boolean is入库口设备() {
		return 入库口;
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	private void 前端有货到无货信号处理(Boolean xxjobtype, boolean directionchange, int x) {
		if (debug > 6)
			debug("前端有货->无货" + (xxjobtype == null ? "" : xxjobtype ? "，入库运行" : "出库运行"));
	}

	private void 后端有货到无货信号处理(Boolean xxjobtype, boolean directionchange, int x) {
		if (debug > 6)
			debug("后端有货->无货" + (xxjobtype == null ? "" : xxjobtype ? "，入库运行" : "出库运行"));
	}

	protected void 设备上报开始执行任务() {
		if (debug > 6)
			debug("待机->执行任务");
	}

	@Override
	public void reset(Object cmd) {
		System.out.println(cmd);
		// "解警" only clears warnings and is accepted even offline; all other commands need the line
		// online and in standby.
		if ("解警".equals(cmd)) {
			clearWarning();
			return;
		}

		Chain d = this.device;
		if (!d.isOnline())
			throw new IllegalStateException(this + "未联机");

		if (!(jobType == 50 || Boolean.TRUE.equals(请求入库)))
			throw new IllegalStateException(this + "不处于待机状态");

		// Check order decides the meaning of cmd: empty-pallet supply first, then registration
		// point, then the string commands, and finally a job command for the loaded pallet.
		if (空盘自动补给) {
			String errMsg = getParent().请求出空盘(this, cmd, getParent().单次出空盘个数最大值);
			if (errMsg != null)
				throw new IllegalStateException(errMsg);
			return;
		}

		if (托盘注册点) {
			if (isEmpty())
				throw new IllegalStateException("上面未检测到托盘");

			String pn = palletNo;
			if (pn != null) {
				String errMsg = 托盘注册点处理(pn, false);
				if (errMsg != null)
					throw new RuntimeException(errMsg);
			} else {
				托盘注册点处理(null, false);
			}
			return;
		}

		if (cmd instanceof String) {
			String cmdStr = cmd.toString();
			System.out.println("cmd" + cmdStr);
			if (cmdStr.startsWith("请求入库")) {
				if (!d.isEmpty()) {
					// The ".rolate" and ".direct" suffixes both send command 50 with the current
					// job; ".direct" also marks the job as an empty-pallet inbound.
					if (cmdStr.endsWith(".rolate")) {
						发送命令电报(address, (byte) 50, jobNo);
						return;
					} else if (cmdStr.endsWith(".direct")) {
						发送命令电报(address, (byte) 50, jobNo);
						是否空托盘入库 = true;
						return;
					} else {
						if (正在取货)
							正在取货 = false;
						if (正在放货)
							正在放货 = false;
						if (d.getWarningMsg() == warn前端有货未上报请求入库)
							d.setWarningMsg(null);

						// Only a Boolean.FALSE state switches to requested; in any other case an
						// exception reports it as already requested.
						if (Boolean.FALSE == 请求入库) {
							请求入库 = true;
							return;
						}
					}
					throw new IllegalStateException("已经是请求入库状态");
				} else
					throw new IllegalStateException("前端未检测到有货时不能进行该操作");
			} else if ("允许放货".equals(cmdStr)) {
				if (d.isEmpty()) {
					if (正在取货)
						正在取货 = false;
					if (正在放货)
						正在放货 = false;
					if (d.getWarningMsg() == warn无货未上报允许放货)
						d.setWarningMsg(null);

					if (Boolean.FALSE == 允许放货) {
						允许放货 = true;
						return;
					}
					throw new IllegalStateException("已经是允许放货状态");
				} else
					throw new IllegalStateException("检测有货时不能进行该操作");
			} else if ("入库确认".equals(cmdStr)) {

				处理入库确认请求();
				return;
			}
		}

		if (d.isEmpty())
			throw new IllegalStateException(this + "未检测到有货");

		byte jobNo;
		Instruction inst = getCurrentInst();
		// The command byte comes from a number, or from a string read by Integer.decode. byteValue
		// keeps only the low 8 bits (e.g. "300" becomes 44). Otherwise, or on a parse failure, it
		// is 50 when the back position is available and 51 when it is not.
		if (cmd instanceof Number)
			jobNo = ((Number) cmd).byteValue();
		else {
			try {
				if (cmd instanceof String)
					jobNo = Integer.decode((String) cmd).byteValue();
				else
					jobNo = (byte) (d.isAvailBack() ? 50 : 51);
			} catch (Exception e) {
				jobNo = (byte) (d.isAvailBack() ? 50 : 51);
			}
		}
		int no = 0;
		int targetLn = address;
		// With a current instruction, its job number is reused. If the next conveyor has a
		// positive address, the telegram targets that station with command '1' (49). Without an
		// instruction, a fresh job number is generated.
		if (inst != null) {
			no = inst.getJobNo();
			TransDevice<?> nextDevice = analyzer.getSsjTo(inst);
			if (nextDevice != null && nextDevice.address > 0) {
				targetLn = nextDevice.address;
				jobNo = '1';
			}
		} else
			no = instLsnr.generateNextJobNo();
		发送命令电报(targetLn, jobNo, no);
		if (debug > 1)
			debug("调用了reset操作。command=" + (char) jobNo + "目标站=" + targetLn + ",jobNo=" + no);

		// Records which pallet belongs to the job just sent, so later job reports can be traced
		// back to the pallet.
		String pn = palletNo;
		if (!isEmpty() && pn != null && no > 0) {
			analyzer.put任务号和托盘号(no, pn);
			if (debug > 1)
				debug("调用reset后，记录任务号：" + no + " 对应的托盘号 " + pn);
		}
	}

	@Override
	public void 通知扫到条码(String barcode, Boolean existence) {
		super.通知扫到条码(barcode, existence);
		// 任务号为-1时视为前端有货
		if (this.jobNo == -1)
			device.setAvailAhead(true);
		if (barcode != null) {
			String msg = device.getWarningMsg();
			// Only these two scan-related warnings are cleared, matched by reference against the
			// literals.
			if (msg != null && (msg == " 未扫描到托盘号" || msg == "未跟踪到托盘号"))
				device.setWarningMsg(null);
			if (Boolean.FALSE.equals(existence) && becomeEmptyTime > 0) {
				becomeEmptyTime = -1;
			}
			Ddj to;
			// A barcode reported as not existing, with pickup preparation enabled, a known preAddr
			// and an idle, empty stacker crane next, sends that crane an inbound placeholder whose
			// from and to are both preAddr.
			if (Boolean.FALSE.equals(existence) && 扫码后发取货准备 && preAddr != null && getNext() instanceof Ddj
					&& (to = (Ddj) getNext()).检测是否闲置(null) && to.isEmpty()) {
				Instruction inst = new Instruction();
				inst.setType("入库");
				inst.setFrom(preAddr);
				inst.setTo(preAddr);
				to.putReadyToExecuteStoreJob(inst);
				if (debug > 1)
					debug("自动扫托盘条码后，通知" + to + "做好取货准备");
			} else if (Boolean.TRUE.equals(existence) && jobNo > 0 && !托盘注册点) {
				analyzer.put任务号和托盘号(jobNo, barcode);
				if (debug > 1)
					debug("手动设置托盘号时，记录任务号 " + jobNo + " 对应的托盘号 " + palletNo);

			}
		}
	}

	/**
	 * （故障处理时）获取故障点监控画面html元素
	 */
	@Override
	public String 获取详细状态信息() {
		Chain d = device;
		// Builds an HTML table of monitored values, showing previous values next to current
		// counters so a fault can be traced. Instruction and queue rows appear only while an AGV
		// instruction is set.
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		if (preAddr != null)
			sb.append('（').append(preAddr).append('）');
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>线体状态<td>").append(d.isXtstarted());
		sb.append("<tr><td>线体开机状态<td>").append(d.isOnline());
		sb.append("<tr><td>专机联机<td>").append(专机联机);
		sb.append("<tr><td>专机运行状态<td>").append(d.isZjstarted());
		// The empty-box request is the inverse of the back-available flag, and 空位完成 shows the flag
		// directly.
		sb.append("<tr><td>空箱请求<td>").append(!d.isAvailBack());
		sb.append("<tr><td>空位运行<td>").append(this.空料位运行);
		sb.append("<tr><td>空位完成<td>").append(d.isAvailBack());
		sb.append("<tr><td>满位请求<td>").append(d.isAvailAhead());
		sb.append("<tr><td>设备开关<td>").append(d.isOnline());
		sb.append("<tr><td>工单号<td>").append(工单号).append("(上次为").append(last_上次工单号).append(")");
		sb.append("<tr><td>储料仓库存数量<td>").append(this.储料仓库存数量).append("(上次为")
				.append(this.last_上次储料仓库存数量).append(")");
		sb.append("<tr><td>线体库存数量<td>").append(this.线体库存数量).append("(上次为")
				.append(this.last_上次线体库存数量).append(")");
		sb.append("<tr><td>订单实时<td>").append(订单实时数量).append("(上次为")
				.append(last_上次订单实时数量).append(")");
		sb.append("<tr><td>每框实时<td>").append(当前接料框实时数量).append("(上次为").append(last_上次当前接料框实时数量)
				.append(")");
		sb.append("<tr><td>出料口满框数量<td>").append(满料框数量).append("(上次为").append(last_上次满料框数量)
				.append(")");
		if (agv正在执行的指令 != null)
			sb.append("<tr><td>当前agv正在执行的指令<td>").append(agv正在执行的指令.getNo());
		if (last_agv正在执行的指令 != null && agv正在执行的指令 != last_agv正在执行的指令) {
			if (last_agv正在执行的指令.getNo() != 0) {
				sb.append("(上次为").append(last_agv正在执行的指令.getNo()).append(")");
			}
		}
		sb.append("<tr><td>agv动作阶段<td>").append(agv_phase);
		sb.append("<tr><td>双工位满料位agv就绪<td>").append(双工位满料位agv就绪);
		sb.append("<tr><td>双工位满料位agv取货完成<td>").append(双工位满料位agv取货完成);
		sb.append("<tr><td>双工位空料位agv就绪<td>").append(双工位空料位agv就绪);
		sb.append("<tr><td>双工位空料位agv放货完成<td>").append(双工位空料位agv放货完成);
		sb.append("<tr><td>双工位倒料位agv就绪<td>").append(双工位倒料位agv就绪);
		sb.append("<tr><td>双工位倒料位agv倒料完成<td>").append(双工位倒料位agv倒料完成);
		sb.append("<tr><td>请求上位系统<td>").append(requestwms);
		if (最近下发给PLC的电报 != null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}
		if (最近发送电报时间 > 0) {
			sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));
		}
		Instruction inst = agv正在执行的指令;
		if (inst != null) {
			sb.append("<tr><td>当前作业指令<td>");
			if (inst.getProducer() != null)
				sb.append(inst.getProducer()).append('.');
			sb.append(inst.getJobNo());
			sb.append(' ').append(inst.getType());

			Queue<Instruction> queue = instQueue;
			if (queue != null && queue.size() > 0) {
				Enumeration<Instruction> tasks = queue.elements();
				int i = 0;
				sb.append("<tr><td>队列中指令<td>");
				while (tasks.hasMoreElements()) {
					Instruction queued = tasks.nextElement();
					if (isCanceled(queued))
						continue;
					// Shows at most six non-canceled job numbers. The seventh pass appends ",...共"
					// with the full queue size, which still counts canceled entries, then stops.
					if (i > 0)
						sb.append(',');
					if (i > 5) {
						sb.append("...共 ").append(queue.size());
						break;
					}
					sb.append(queued.getJobNo());
					i++;
				}
			}
		}
		if (未自动执行原因 != null)
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		if (未自动生成任务原因 != null)
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);

		sb.append("<tr><td>订单产量<td>").append(订单产量);
		sb.append("<tr><td>订单强制完成<td>").append(订单强制完成);
		return sb.toString();
	}

	/**
	 * 检查状态，按AGV交互标志向PLC下发信号
	 */
	@Override
	public void checkState() {
		// Each call forwards at most one telegram per set handshake flag; flags that are not
		// forwarded stay set and are retried on the next call.
		Chain d = device;

		if (!d.isOnline()) {
			未自动执行原因 = "未联机";
			return;
		}

		d.getWarningMsg();
		// 检测是否符合电报下发条件
		long interval = System.currentTimeMillis() - 最近发送电报时间;
		if (interval < 5000 && interval >= 0) {
			未自动执行原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		// The full-position ready signal waits until the PLC reports a full box count above 0. The
		// count is copied into the AGV instruction's quantity and then zeroed, so it is reported
		// only once.
		if (d.isAvailAhead() && 双工位满料位agv就绪) {
			if (满料框数量 <= 0) {
				未自动执行原因 = "当前满料位数量为0";
				return;
			}
			debug(d.getID() + "下发plc双工位满料位agv就绪=" + 双工位满料位agv就绪);
			System.out.println(d.getID() + "下发plc双工位满料位agv就绪=" + 双工位满料位agv就绪);
			// 将满料框数量更新到agv正在执行的指令当中
			agv正在执行的指令.setQty(满料框数量);
			发送命令电报(1, -1, "AGV满位就绪");
			双工位满料位agv就绪 = false;
			满料框数量 = 0;
		}
		if (d.isAvailAhead() == false && 双工位满料位agv取货完成) {
			if (agv正在执行的指令.getWeight() != null && "".equals(agv正在执行的指令.getWeight())
					&& agv正在执行的指令.getWeight() > 0) {
				未自动执行原因 = "指令重量信息不符合条件";
				return;
			}
			debug(d.getID() + "下发plc双工位满料位agv取货完成=" + 双工位满料位agv取货完成);
			System.out.println(d.getID() + "下发plc双工位满料位agv取货完成=" + 双工位满料位agv取货完成);
			发送命令电报(1, -1, "AGV取货完成");
			双工位满料位agv取货完成 = false;
		}
		// While the back position is free and the empty run is off, "AGV空位就绪" is sent on every
		// call, because this branch does not clear the ready flag.
		if (d.isAvailBack() == false && 空料位运行 == false && 双工位空料位agv就绪) {

			System.out.println(d.getID() + "d.isAvailBack()=" + d.isAvailBack() + "下发plc空料位运行=" + 空料位运行 + "双工位空料位agv就绪"
					+ 双工位空料位agv就绪);
			debug(d.getID() + "d.isAvailBack()=" + d.isAvailBack() + "下发plc空料位运行=" + 空料位运行 + "双工位空料位agv就绪"
					+ 双工位空料位agv就绪);

			发送命令电报(1, -1, "AGV空位就绪");
		}
		if (d.isAvailBack() == false && 空料位运行 == true && 双工位空料位agv就绪) {
			// With the empty run active, only phases 19 and 23 are forwarded to the AGV manager,
			// using the AGV job number parsed as an integer. Afterwards the ready flag and the
			// phase are reset.
			if (agv_phase == 19 || agv_phase == 23) {
				System.out.println(d.getID() + "d.isAvailBack()=" + d.isAvailBack() + "下发plc空料位运行=" + 空料位运行 + "双工位空料位agv就绪"
						+ 双工位空料位agv就绪);
				debug(d.getID() + "d.isAvailBack()=" + d.isAvailBack() + "下发plc空料位运行=" + 空料位运行 + "双工位空料位agv就绪"
						+ 双工位空料位agv就绪);
				((JkManager) instLsnr).下发AGV动作指令(agv_phase, Integer.parseInt(agv正在执行的指令.agvJobNO));
				双工位空料位agv就绪 = false;
				agv_phase = 0;
			}
		}
		if (双工位倒料位agv就绪) {
			debug(d.getID() + "双工位倒料位agv就绪=" + 双工位倒料位agv就绪);
			System.out.println(d.getID() + "双工位倒料位agv就绪=" + 双工位倒料位agv就绪);
			双工位倒料位agv就绪 = false;
		}
		if (双工位倒料位agv倒料完成) {
			debug(d.getID() + "双工位倒料位agv倒料完成=" + 双工位倒料位agv倒料完成);
			System.out.println(d.getID() + "双工位倒料位agv倒料完成=" + 双工位倒料位agv倒料完成);
			双工位倒料位agv倒料完成 = false;
		}
		// A completed empty-position drop-off ends the AGV cycle: the instruction moves to the
		// last slot, and 获取详细状态信息 shows it as the previous one.
		if (双工位空料位agv放货完成) {
			debug(d.getID() + "双工位空料位agv放货完成=" + 双工位空料位agv放货完成);
			System.out.println(d.getID() + "双工位空料位agv放货完成=" + 双工位空料位agv放货完成);
			last_agv正在执行的指令 = agv正在执行的指令;
			agv正在执行的指令 = null;
			双工位空料位agv放货完成 = false;

		}

	}

	/**
	 * 定期请求上位系统处理数据
	 */
	@Override
	public void 定期请求管理系统处理数据() {
		// Resetting the reason first lets the status page show why this run made no request.
		未自动生成任务原因 = null;
		Chain d = device;

		long interval = System.currentTimeMillis() - 最近发送电报时间;
		if (interval < 5000 && interval >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		// The MES request is further limited to one every 30 seconds, measured from the last
		// accepted request.
		interval = System.currentTimeMillis() - 最近向MES请求任务时间;
		if (interval < 30000 && interval >= 0) {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		}
		// Requests only with a full box at the front, no earlier accepted request and a positive
		// full-box count. The PLC's order number is used, or the previous one when it is 0 (e.g. 0
		// and previous 1234 send 1234).
		if (d.isAvailAhead() && requestwms == false && 满料框数量 > 0) {// 满料框数量大于0时才请求
			System.out.println(
					d.getID() + "满料位有货请求，后续不再请求,满料框数量" + 满料框数量 + " 工单号 " + 工单号);
			debug(d.getID() + "满料位有货请求，后续不再请求,满料框数量" + 满料框数量 + " 工单号 " + 工单号);
			int orderNo = 工单号;
			if (工单号 == 0) {
				orderNo = last_上次工单号;
			}
			String deviceno = this.getID();
			boolean accepted = recvMesMessage(
					HttpClientUtil.callMesService(4, new Object[] { deviceno, "1", 满料框数量, orderNo }), "满料位有货请求", "");
			// Only an accepted request clears the pallet number, blocks repeats through requestwms
			// and restarts the 30-second window.
			if (accepted) {
				palletNo = null;// 请求完成后清空托盘号
				requestwms = true;
				最近向MES请求任务时间 = System.currentTimeMillis();
			}
		}
	}

	/**
	 * 定期请求上位系统处理数据
	 */
	public void 定期请求管理系统处理数据1() {
		未自动生成任务原因 = null;
		Chain d = device;

		// A pending inbound request is tried first; if the first linked device is not idle, the
		// run stops and records it as the reason.
		if (Boolean.TRUE.equals(请求入库)) {
			if (linkedDevices != null) {
				DeviceFacade linked = linkedDevices[0];
				if (!linked.检测是否闲置(null)) {
					未自动生成任务原因 = linked + " 不处于闲置状态";
					return;
				}
				if (处理入库确认请求()) {
					return;
				}
			} else if (处理入库确认请求()) {
				return;
			}
		}
		String errMsg = d.getErrorMsg();
		if (errMsg != null) {
			未自动生成任务原因 = "有报警";
			return;
		}
		long interval = System.currentTimeMillis() - 最近发送电报时间;
		if (interval < 5000 && interval >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}

		String palletNo = this.palletNo;

		if (入库口 && d.isAvailAhead()) {
			// Each new pallet number at the inbound entry is checked with the remote service.
			// lastPalletNo is updated only after a rejection, so a rejected pallet is not checked
			// again until its number changes.
			if (palletNo != null && palletNo != lastPalletNo) {
				d.setWarningMsg(null);
				String deviceId = getID();

				ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, new Object[] { deviceId, palletNo });
				if (!ofs.isSuccess()) {
					String pnInvalid = (String) ofs.getReturnedValue();
					未自动生成任务原因 = pnInvalid;
					pnInvalid = "检查托盘 " + palletNo + " 数据出错," + pnInvalid;
					if (screenID != null) {
						Screen.writeMessage(screenID, pnInvalid);
					}
					d.setWarningMsg(pnInvalid);

					dso.emitError(deviceId, pnInvalid);

					lastPalletNo = palletNo;
				}
			}
		} else {
			if (未自动生成任务原因 == null) {
				未自动生成任务原因 = "非入库口设备";
			}
		}
	}

	protected boolean 接收处理来自管理的组盘信息1(DeviceFacade host, String palletTag, Instruction inst) {
		Chain d = device;

		// Without an instruction: an automatic empty-pallet count above 0 requests with -1. The
		// default empty-pallet mode requests 1 pallet for height ≤ 48 and 2 above (e.g. 40 gives
		// 1, 60 gives 2). Otherwise the pallet is reported as not assembled.
		if (inst == null) {
			if (getParent().单次自动入空盘个数 > 0) {
				String msg = getParent().请求入空盘(this, -1);
				d.setWarningMsg(msg);
				if (msg != null)
					未自动生成任务原因 = msg;
			} else if (默认入空盘) {
				String msg = getParent().请求入空盘(this, height <= 48 ? 1 : 2);
				d.setWarningMsg(msg);
				if (msg != null)
					未自动生成任务原因 = msg;
			} else if (!autoConfirm) {
				String errMsg = palletTag + "未组盘";
				if (debug > 2)
					debug(errMsg);
				if (screenID != null) {
					Screen.writeMessage(screenID, errMsg);
				}
				未自动生成任务原因 = errMsg;
				d.setWarningMsg(errMsg);
				// In standby with automatic return enabled and a measured height, command 51 is
				// sent through reset to send the pallet back.
				if (jobType == 50 && 未找到任务时自动托盘退回 && height > 0) {
					if (最近下发给PLC的电报 != null && debug > 0) {
						debug("发送退出电报前的上次未执行电报为" + new String(最近下发给PLC的电报));
					}
					reset(51);
				}
			}
			return true;
		}

		// The return value tells the caller whether the message was handled here; only autoConfirm
		// with a non-null instruction returns false.
		if (!autoConfirm)
		{
			inst.setProducer(d.getID());
			JkManager lsnr = (JkManager) instLsnr;
			recordLocation(inst);
			try {
				// A failed registration of the instruction is reported, on screen when a screen is
				// set or else as an emitted error, and kept as the warning and the reason.
				lsnr.putInstruction(inst);
			} catch (Exception e) {
				String errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
				未自动生成任务原因 = errMsg;
				if (screenID != null) {
					Screen.writeMessage(screenID, "入库扫码处理出错," + 未自动生成任务原因);
				} else {
					dso.emitError(d.getID(), "处理托盘条码(" + palletTag + ")对应的指令时出现错误：" + e.getMessage());
				}
				d.setWarningMsg(未自动生成任务原因);
			}
			return true;
		} else
			return false;
	}

	/**
	 * 告知PLC注册托盘已确认抵达
	 */
	private void 告知PLC注册托盘已确认抵达() {
		// Handles the instruction for the current job before sending command 51 to the station's
		// own address.
		if (jobNo > 0) {
			查找并处理当前任务号对应指令("告知PLC注册托盘已确认抵达");
		}

		发送命令电报(address, (byte) 51, jobNo);
	}

	/**
	 * Returns true when the caller should stop, because the request was handled or nothing can be
	 * done now. Returns false when the pallet number, the linked devices or an empty-pallet
	 * request fails.
	 */
	private boolean 处理入库确认请求() {
		if (debug > 2)
			debug("处理入库确认请求");
		// A live bound instruction takes priority over normal inbound confirmation, except in
		// default empty-pallet mode.
		if (!isCanceled(boundFor) && !默认入空盘) {// 处理绑定指令
			处理绑定指令();
			return true;
		}
		Chain d = device;
		// 当未工作且有托盘时
		if (!isRunning() && d.isAvailAhead()) {
			String pn = palletNo;
			if (pn != null) {
				if (linkedDevices == null) {
					if (debug > 2)
						debug(".linkedDevices = null");
					return false;
				}
				if (默认入空盘) {
					// A non-canceled current instruction means an empty-pallet request is already
					// underway, so no new one is made.
					if (!isCanceled(getCurrentInst()))
						return true;

					String errMsg = getParent().请求入空盘(this, 1);
					if (errMsg != null)
						d.setWarningMsg(errMsg);
					if (errMsg == null)
						return true;
					else
						return false;
				}
				return 确认入有货托盘(pn);
			}
			d.setWarningMsg(" 未扫描到托盘号");
			if (debug > 2)
				debug(".palletNo = null");
		} else {
			if (debug > 2)
				debug("正在运行或者前端未检测到托盘");
			return true;
		}
		return false;
	}

	private String 托盘注册点处理(String pn, boolean auto) {
		if (debug > 1)
			debug((auto ? "自动" : "手工") + "注册托盘 " + pn);
		// Without a pallet number, command 49 is sent to the station's own address with job 0, and
		// this is not counted as an error.
		if (pn == null) {// 没获取到托盘号，直接退出
			发送命令电报(address, (byte) 49, 0);
			return null;// 不算做错误
		}
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 36, new Object[] { getID(), pn });
		if (ofs.isSuccess()) {
			String target = (String) ofs.getReturnedValue();
			// The returned target is parsed as a station number, and Integer.parseInt throws on a
			// non-numeric value. The telegram carries command 49 and a newly generated job number.
			if (target != null) {// 根据返回的目标站，下发执行任务电报
				int taskNo = Integer.parseInt(target);
				int no = instLsnr.generateNextJobNo();
				发送命令电报(taskNo, (byte) 49, no);
				if (debug > 1)
					debug("发送到 " + target + " 的执行任务电报，任务号：" + no + "，托盘号：" + pn);
			} else if (!入库口) {
				发送命令电报(address, (byte) 50, -1);
				if (debug > 1)
					debug("WMS注册托盘 " + pn + " 未能确定目标站，直接退出");
			}
			// Non-entry stations remember the registered pallet, so the same number can be told
			// apart from a new one.
			if (!入库口)
				this.lastPalletNo = pn;
			return null;
		} else {
			if (debug > 0)
				debug("注册托盘 " + pn + " 失败：" + ofs.getReturnedValue());
			return String.valueOf(ofs.getReturnedValue());
		}
	}

	private void 处理绑定指令() {
		Instruction inst = boundFor;
		// 点动指令
		if (inst.getNo() >= -10000 || inst.emptySalvers <= 0 || analyzer.isOutward(inst) == false || jobType != 50
				|| !device.isAvailAhead())
			return;
		if (isRunning())
			return; /* 回调确认前不重复请求 */
		DeviceFacade next = getNext();
		// The next device must be an idle stacker crane (Ddj) that is also the carrier location of
		// the instruction, and 5 seconds must have passed since it went to standby and since the
		// instruction started.
		if (!(next instanceof Ddj) || !next.检测是否闲置(null) || analyzer.findDeviceByID(inst.getCarrierLoc()) != next)
			return;
		Ddj to = (Ddj) next;
		// 拒绝间隔不到5秒的请求
		if (System.currentTimeMillis() - to.最近转入待机时间 < 5000
				|| System.currentTimeMillis() - inst.getStartToExecuteTime() < 5000)
			return;

		// 组合参数，向管理系统请求新指令
		int hv = height;
		short req = inst.emptySalvers;
		String srcAddr = getID();
		Object[] tuple = null;
		tuple = new Object[] { (int) req, srcAddr, inst.getCarrier(), hv, null };
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 23, tuple);
		if (!ofs.isSuccess())
			return;
		Instruction newInst = (Instruction) ofs.getReturnedValue();
		if (newInst == null || newInst.getTo() == null)
			return;

		// 调整收货设备的预计空托抵达数
		TransDevice<?> t = analyzer.getSsjTo(inst);
		if (t == null)
			t = analyzer.getSsjFrom(inst);
		SsXt parent = t.getParent();
		if (parent != null) {
			if (parent.空盘抵达设备 == t) {
				parent.arrivingEmptyPallets -= req;
				if (parent.arrivingEmptyPallets < 0)
					parent.arrivingEmptyPallets = 0;
			}
		}
		// 调整指令
		analyzer.changeEntrance(inst, srcAddr);
		// The bound instruction is rewritten in place with the new number, type, route and
		// callback, and its source is cleared, so existing references follow the new task.
		inst.setNo(newInst.getNo());
		inst.setType(newInst.getType());
		inst.setFootprint(newInst.getFootprint());
		inst.setTo(newInst.getTo());
		inst.setFrom(null);
		inst.setRemark(newInst.getRemark());
		inst.feedbackURL = newInst.feedbackURL;
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		super.保存状态到文件(oos);
		oos.writeInt(height);
		oos.writeObject(agv正在执行的指令);
		oos.writeInt(last_上次工单号);
		int len = 3;
		oos.writeInt(len);
		oos.writeObject(materialType);
		oos.writeInt(待入托盘数);
		oos.writeInt(可入托盘数);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(ois);
		height = ois.readInt();
		agv正在执行的指令 = (Instruction) ois.readObject();
		last_上次工单号 = ois.readInt();
		// Reads only as many optional fields as len says, e.g. a len of 1 restores materialType
		// alone and keeps the current pallet counts.
		int len = ois.readInt();
		if (len > 0) {
			materialType = (String) ois.readObject();
			if (len > 1) {
				待入托盘数 = ois.readInt();

				if (len > 2) {
					可入托盘数 = ois.readInt();
				}
			}
		}
	}

}
