/*
 * Connects a group of conveyor sub-devices to a PLC, either through OPC item writes when an item
 * group is present or through byte telegrams sent on a port. Incoming OPC changes are routed to
 * the sub-device that owns each item. Incoming telegrams are checked and passed to a dispatcher.
 * Heartbeats and port events drive a shared link flag that raises or clears a disconnect message
 * on the first sub-device. Empty-pallet inbound and outbound requests go to the management
 * service, and the resulting instructions are registered and bound to the requesting device. The
 * empty-pallet settings can be saved to and restored from a stream in a fixed order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Device;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Entrance;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SsXt extends TransDevice<Entrance> implements
		MessageHandler, MessageResender {

	/**
	 * May stay null when the id-only constructor is used, and sendCommandBytes writes through it
	 * without a check.
	 */
	protected PortComm port;
	 
	/**
	 * Keyed by sub-device ID. Several methods act only on the first value in this map's iteration
	 * order.
	 */
	private final Map<String, TransDevice> subDevices = new Hashtable<String, TransDevice>();
	/**
	 * Receives the body of each telegram that passes checkMessage.
	 */
	MessageDispatcher msgDispather;
	/**
	 * Telegram template that is cloned for each command. Offset 2 holds the command or task byte,
	 * offsets 3 to 6 the job number, offset 7 the start or trigger address and offset 8 the target
	 * address. When it is null, sendSingleByteCommand sends nothing on the telegram path.
	 */
	private byte[] commandBytes;
	/**
	 * Limited to 0..20 by its setter. A value above zero also decides whether two more fields are
	 * saved and restored.
	 */
	int 自动补足的空盘个数 = 0;

	/**
	 * Calls reset(null) on every sub-device. The first exception stops the loop and is rethrown
	 * with only its text kept.
	 */
	public void reset() {
		try {
			for (Iterator iterator = subDevices.values().iterator(); iterator
					.hasNext();) {
				DeviceFacade deviceFacade = (DeviceFacade) iterator.next();
				deviceFacade.reset(null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * @param port
	 *            通讯端口，可以为null
	 * @param commandBytes
	 *            下发电报的模板
	 */
	public SsXt(String id, PortComm port, byte[] commandBytes) {
		// Registers as the port's message handler only when a port is given.
		super( new Entrance(id));
			this.port = port;
			this.commandBytes = commandBytes;
			if(port!=null)
				this.port.addMessageHandler(this);
		}

	/**
	 * 不带通讯端口的构造函数
	 * 
	 * @param id
	 */
	public SsXt(String id) {
		super(new Entrance(id));
	}

	/**
	 * Null means the link state is not yet known. Only a change from null or true to false emits
	 * the disconnect error, so the error is reported once per outage.
	 */
	private Boolean linked;
	/**
	 * Milliseconds of the last "Heartbeat" item change. Zero means none has arrived, so checkState
	 * skips the timeout test until then.
	 */
	private long 最近接收心跳时间;
	

	@Override
	public void checkState() {
		if(最近接收心跳时间 > 0 ){
			// A gap of 10 s or more counts as a lost link. For example, a heartbeat at 1000 ms and
			// a check at 11000 ms gives 10000, which is disconnected.
			if(System.currentTimeMillis() - 最近接收心跳时间 >= 10*1000 ){
				if (linked == null || linked) {
					String msg = "通讯断开";
					if (debug > 1)debug(msg);
					dso.emitError(getID(), msg);
					linked = false;
					// The loop breaks after one element, so only the first sub-device in map order
					// gets the warning, and only if it has none already.
					for (Iterator<TransDevice> iterator = subDevices.values().iterator(); iterator.hasNext();) {
						Device x = ((TransDevice) iterator.next()).device ;
						if(x.getWarningMsg()==null)x.setWarningMsg(msg);
						break;
					}
				}
			}else if( linked == Boolean.FALSE){
				// A fresh heartbeat after a recorded outage clears this device's warning and
				// resets the link flag.
				device.setWarningMsg(null);
				linked = true;
				for (Iterator<TransDevice> iterator = subDevices.values().iterator(); iterator.hasNext();) {
					Device x = ((TransDevice) iterator.next()).device ;
					// The first sub-device's warning is cleared only when it still holds the
					// disconnect text.
					if(x.getWarningMsg()=="通讯断开")x.setWarningMsg(null);
					break;
				}
			}
		}

	}

	/**
	 * Walks the first n entries of the cached item and old-value arrays by the same index, so
	 * oldValues[i] belongs to items[i].
	 */
	@Override
	public void dataChanged(CallbackEvent e) {
		ItemGroup target = (ItemGroup) e.getSource();
		Item[] items = target.getCachedActiveItems();
		Variant[] oldValues = target.getCachedOldValues();
		Item in;
		int n = e.getCntItems();
		for (int i = 0; i < n; ++i) {
			in = items[i];
			if (in == null)
				continue;// 未激活
			try {
				// An item with no owner is bound once to the first sub-device in map order. Any
				// exception is logged per item, and the loop goes on with the next item.
				DeviceFacade deviceFacade = (DeviceFacade) in.getOwner();
				if (deviceFacade == null)
					in.setOwner(deviceFacade = subDevices.values().iterator().next());
				deviceFacade.adviseData(in.getAlias(), oldValues[i], in
						.getValue());// 这里不可以对in.getValue返回的变量修改
			} catch (Exception ex) {
				debug(in.getOwner() + ".adviseData " + in.getAlias() + ":"
						+ ex.toString());
			}
		}
	}

	/**
	 * Handles this device's own OPC items, and every alias other than the two below is ignored.
	 */
	@Override
	protected void adviseData(String aliasOfItem, Variant oldValue,
			Variant newValue) {
		if ("mode".equals(aliasOfItem)) {
			// A mode value of 0 means online. It is applied to every Elevator and Chain sub-device
			// and then passed unchanged to every linked device.
			boolean online = newValue.iValue == 0;
			Device d;
			DeviceFacade trans;
			for (DeviceFacade x : subDevices.values()) {
				d = x.getDevice();
				if (d instanceof Elevator) {
					((Elevator) d).setOnline(online);
				} else if (d instanceof Chain) {
					((Chain) d).setOnline(online);
				}
			}
			if (linkedDevices != null) {
				for (DeviceFacade deviceFacade : linkedDevices) {
					trans = deviceFacade;
					trans.adviseData(aliasOfItem, oldValue, newValue);
				}
			}
		} else if("Heartbeat".equals(aliasOfItem)){
			// Only stores the time. checkState compares it with the clock later.
			最近接收心跳时间 = System.currentTimeMillis();
		}
	}

	/**
	 * A null msgBytes is how the port reports a lost link. The first one marks the link down and
	 * puts an error on the first sub-device, and later ones are ignored until a real telegram
	 * arrives.
	 */
	@Override
	public void handleMessage(PortComm source, byte[] msgBytes, int start,
			int length) {
		if (debug == 12)
			debug("收到电报：" + toString(msgBytes, start, length));
		if (msgBytes == null) {
			if (linked == null || linked) {
				String msg = "通讯断开";
				if (debug > 1)debug(msg);
				dso.emitError(getID(), msg);
				linked = false;
				for (Iterator<TransDevice> iterator = subDevices.values().iterator(); iterator.hasNext();) {
					iterator.next().device.setErrorMsg(msg);
					break;
				}
				return;
			} else {
				return;
			}
		} else {
			linked = true;
			// If the frame is invalid, the exception leaves handleMessage and dispatch is skipped.
			checkMessage(msgBytes, start, length);
		}
		// Passes the body without the two leading bytes and the closing byte.
		msgDispather.dispatch(msgBytes, start + 2, start + length - 1);
	}

	/**
	 * A frame is valid when its first byte is 0x28 and its last byte is 0x29. Otherwise the
	 * exception carries the count of bytes up to and including the first 0x29. For length 10 with
	 * 0x29 at offset 3 that count is 4, and with no 0x29 it equals length.
	 */
	private void checkMessage(byte[] msgBytes, int begin, int length)
			throws InvalidMessageException {
		if (msgBytes[begin] == 0x28
				&& msgBytes[begin + length - 1] == 0x29) {
			return;
		}
		if (debug > 5)
			debug("连接的串口上报的电报不正确");
		int i = 0;
		for (; i < length; ++i) {
			if (0x29 == msgBytes[i + begin]) {
				++i;
				break;
			}
		}
		throw new InvalidMessageException(i);
	}

	/**
	 * 下发一个单一命令
	 * 
	 * @param trigger
	 *            设备
	 * @param address
	 *            目标地址
	 * @param commandID
	 *            命令编号
	 * @param jobNo
	 *            任务号
	 * @return 发送的命令字节数组
	 */
	public byte[] sendSingleByteCommand(TransDevice trigger, int address, byte commandID, int jobNo) {
		// Uses OPC item writes when an item group is set and falls back to the telegram template
		// otherwise.
		ItemGroup ig = itemGroup;
		int index;
		if (ig != null) {
			// 单一指令下发
			String suffix = "执行任务";
			int opcItem任务类型 = ig.indexOfItemByAlias(trigger, suffix);
			if (opcItem任务类型 >= 0) {
				// A character digit becomes its number, so '3' (51) becomes 3. Any value at or
				// above '0' is reduced by 48.
				if (commandID >= '0')
					commandID -= '0';

				suffix = "任务号";
	            // A negative jobNo skips the job-number item, which forces the write of the single
	            // task-type item.
	            int opcItem任务号 = jobNo >= 0 ? ig.indexOfItemByAlias(trigger, suffix) : -1;
				if (opcItem任务号 < 0) {
					try {
						ig.syncWrite(opcItem任务类型, commandID);
						if (trigger.debug > 1)
							debug(trigger + "执行单一任务" + commandID + " 的请求");
						return new byte[] { commandID };
					} catch (Exception e) {
						error(e, trigger + "下发单一任务" + commandID  + " 报文失败");
						return null;
					}
				} else {
					// A job number of 0 is replaced by a newly generated one before writing.
					if(jobNo == 0)
						jobNo = instLsnr.generateNextJobNo();

					int opcItem目标站 = ig.indexOfItemByAlias(trigger, "目标站");
					try {
						if (opcItem目标站 < 0) {
							ig.syncWrite(
									new int[] { opcItem任务号, opcItem任务类型},
									2,
									new int[] { jobNo, commandID});
							if (trigger.debug > 1)
								debug(trigger + "下发执行单一任务" + commandID + " 的请求，任务号 " + jobNo);
							// The result is the written values as text, for example "15,3".
							return new StringBuffer().append(jobNo).append(',').append(commandID).toString().getBytes();
						} else {
							ig.syncWrite(
									new int[] { opcItem任务号, opcItem目标站, opcItem任务类型},
									3,
									new int[] { jobNo, address, commandID});
							if (trigger.debug > 1)
								debug(trigger + "下发执行单一任务" + commandID  + " 的请求，任务号 " + jobNo + "，目标站 " + address);
							return new StringBuffer().append(jobNo).append(',').append(address).append(',').append(commandID).toString().getBytes();
						}
					} catch (Exception e) {
						error(e, trigger + "下发单一任务" + commandID  + " 报文失败，任务号 " + jobNo);
						return null;
					}
				}
			} else {
				// When the task-type item is missing, nothing is written and null is returned.
				debug( "组" + ig.getName() + "未给设备 " + trigger + " 定义变量：" + suffix);
				return null;
			}
		}

		// Reached only without an item group. With no template either, the command is logged and
		// dropped.
		if (commandBytes == null) {
			if (debug > 0)
				debug(trigger +"尝试下发电报" + Integer.toHexString(commandID));
			return null;
		}
		// The template is cloned so that it stays unchanged across commands.
		byte[] cmdBytes = commandBytes.clone();
		index = 2;
		write(cmdBytes, index++, (int)commandID);
		writeJobNo(cmdBytes, index, jobNo);
		index += 4;
		write(cmdBytes, index++, trigger.address);
		write(cmdBytes, index, address);
		try {
			sendCommandBytes(cmdBytes, 0);
            if (debug > 1)
                debug(trigger + "下发了执行单一任务" + Integer.toHexString(commandID) + "（设备地址" + Integer.toHexString(address) + "）的请求");
			return cmdBytes;
		} catch (Exception ex) {
			String logMessage = trigger + " 发送单一命令 " + commandID;
			error(ex, logMessage);
			return null;
		}
	}

	/**
	 * 向PLC/上位系统下发一个执行指令的请求
	 * 
	 * @param trigger 请求下发指令的设备
	 * @param inst 非null时根据指令中的起始站和目标站下发电报；为null时用本设备作为源和目标下发电报
	 */
	public byte[] execImmediataly(TransDevice trigger, Instruction inst) {
		// A non-empty Fpc trigger is the start and an empty one is the end, and the other end is
		// resolved from inst by the analyzer. Without inst and Fpc, the trigger is both start and
		// end.
		TransDevice ssjStart, ssjEnd;
		if( trigger instanceof Fpc ){
			Fpc fpc = ((Fpc)trigger);
			if (!fpc.getDevice().isEmpty()) {
				ssjStart = fpc;
			} else
				ssjStart = analyzer.getSsjFrom(inst);
		}else if(inst != null) {
				ssjStart = analyzer.getSsjFrom(inst);
		} else {
			ssjStart = trigger;
		}

		if( trigger instanceof Fpc ){
			Fpc fpc = ((Fpc)trigger);
			if (fpc.getDevice().isEmpty()) {
				ssjEnd = fpc;
			} else
				ssjEnd = analyzer.getSsjTo(inst);
		}else if(inst != null) {
				ssjEnd = analyzer.getSsjTo(inst);
		} else {
			ssjEnd = trigger;
		}
		// The end device is rebound to inst only when its current binding is canceled and it
		// differs from the start.
		if(ssjEnd!=null && isCanceled(ssjEnd.boundFor) && ssjStart != ssjEnd)
			ssjEnd.boundFor = inst;
		if (debug > 0 ) {
			debug(ssjStart + " > " + ssjEnd);
		}
		ItemGroup ig = itemGroup;
		if (ig == null) {
			// This telegram path clones commandBytes outside the try, so the template must be set
			// here.
			int index;
			// 为PLC和上位机约定的序列缓存
			byte[] cmdBytes = commandBytes.clone();
			index = 2;
			write(cmdBytes, index++, (int) '1');
            int jobNo = 0;
            // If inst carries the same job number as the trigger, a new number is generated and
            // stored back into inst before sending.
            if(inst != null){
                jobNo = inst.getJobNo();
                if(trigger.jobNo==jobNo){
                    jobNo = instLsnr.generateNextJobNo();
                    inst.setJobNo(jobNo);
                }
            }
			writeJobNo(cmdBytes, index, jobNo);
			index += 4;
			write(cmdBytes, index++, ssjStart.address);
			write(cmdBytes, index, ssjEnd.address);
			try {
				sendCommandBytes(cmdBytes, 0);
                if (debug > 1 && inst != null)
                    debug(trigger + "下发了执行指令" + inst + "的请求，任务号：" + inst.getJobNo());
				return cmdBytes;
			} catch (Exception e) {
				error(e, trigger + "下发执行指令" + inst + "的请求");
				return null;
			}
		}

		String suffix = "执行任务";
		int opcItem任务类型 = ig.indexOfItemByAlias(trigger, suffix);
		if (opcItem任务类型 >= 0) {

			int opcItem任务号 = ig.indexOfItemByAlias(trigger, "任务号");
			if(opcItem任务号<0){
				try {
					// With only the task-type item defined, the value 1 is written and the
					// returned bytes are just '1'.
					ig.syncWrite(opcItem任务类型, 1);
					if(trigger.debug>1)debug(new StringBuilder("下发了执行指令 ").append(inst).append(" 的请求").toString());
					return new byte[] { '1' };
				} catch (Exception e) {
					error(e, inst + " 发送请求出库报文");
					return null;
				}
			} else {
				int opcItem目标站 = ig.indexOfItemByAlias(trigger, "目标站");
				if (opcItem目标站 < 0) {
					try {
						// The job number comes from inst, or from the trigger when inst is null.
						int 任务号 = inst!=null ? inst.getJobNo() : trigger.jobNo;
						ig.syncWrite(
								new int[] { opcItem任务号, opcItem任务类型},
								2,
								new int[] { 任务号, 1});
						if(trigger.debug>1)debug(new StringBuilder("下发了执行指令 ").append(inst).append(" 的请求，任务号 ").append(任务号).toString());
						return new StringBuilder(Integer.toString(任务号)).append(',').append(1).toString().getBytes();
					} catch (Exception e) {
						error(e, inst + " 发送 " + suffix  + " 报文");
						return null;
					}
				} else {
					try {
						// A negative end address falls back to the start address. If that is
						// negative too, it is only logged and still written.
						short 目的地 = ssjEnd.address;
						if(目的地 < 0){
							if (debug > 0)
								debug(new StringBuilder("未配置目标设备 ").append(ssjEnd).append(" 的address属性值").toString());
							目的地 = ssjStart.address;
							if (目的地 < 0){
								if (debug > 0)
									debug(new StringBuilder("也未配置起始设备 ").append(ssjStart).append(" 的address属性值").toString());
							}
						}
						// Pallet type 1 selects task type 4, and every other case writes 1.
						int cmdByte = (inst!=null && inst.palletType == 1) ? 4 : 1;
						int 任务号 = inst!=null ? inst.getJobNo() : trigger.jobNo;
						ig.syncWrite(
								new int[] { opcItem任务号, opcItem目标站, opcItem任务类型},
								3,
								new int[] { 任务号, 目的地, cmdByte});
						if(inst!=null){
							String tph = inst.getCarrier();
							if(tph!=null && tph.length()>0){
								if (trigger.debug > 1) debug(new StringBuilder("下发了执行指令 ").append(inst.getNo()).append(" 的电报时，记录任务号 ").append(任务号).append("，对应的托盘号 ").append(tph).toString());
								// Records the job-number to pallet-number pairing in the analyzer
								// whenever the instruction names a carrier.
								analyzer.put任务号和托盘号( 任务号, tph);
							}
						}
						if(trigger.debug>1)debug(new StringBuilder("下发了执行指令 ").append(inst).append(" 的请求，任务号 ").append(任务号).append("，目的地址 ").append(目的地).append("，任务类型 ").append(cmdByte).toString());
						// The result is text such as "27,5,4" for job number, destination and task
						// type.
						return new StringBuffer().append(任务号).append(',').append(目的地).append(',').append(cmdByte).toString().getBytes();
					} catch (Exception e) {
						error(e, inst + " 发送 " + suffix + " 报文");
						return null;
					}
				}
			}
		} else {
			debug( "组" + ig.getName() + "未给设备 " + trigger + " 定义OPC Item：" + suffix);
			return null;
		}
	}

	/**
	 * 向PLC下发一个运送托盘的电报
	 * @param trigger 触发的设备
	 * @param from 起始位置
	 * @param to 终止位置
	 * @param jobNo 任务号
	 * @param taskType 任务类型
	 */
	public byte[] execImmediataly(DeviceFacade trigger,
			TransDevice from, TransDevice to, int jobNo, int taskType) {
		// On the telegram path taskType is written as given. On the OPC path a character digit is
		// first turned into its number.
		ItemGroup ig = itemGroup;
		if (ig == null) {
			int index;
			// 为PLC和上位机约定的序列缓存
			byte[] cmdBytes = commandBytes.clone();
			index = 2;
			write(cmdBytes, index++, (int) taskType);
			writeJobNo(cmdBytes, index, jobNo);
			index += 4;
			write(cmdBytes, index++, from.address);
			write(cmdBytes, index, to.address);
			try {
				sendCommandBytes(cmdBytes, 0);
				if (trigger.debug > 1)
					if (from.isEmpty() && !to.isEmpty())
						debug(trigger + "下发了将 " + to
								+ " 上托盘运送到 " + from + " 上的电报。任务号 "
								+ jobNo);
					else
						debug(trigger + "下发了将 " + from
								+ " 上托盘运送到 " + to + " 上的电报。任务号 "
								+ jobNo);
				return cmdBytes;
			} catch (Exception e) {
				error(e, trigger + "下发将 " + from + " 上托盘运送到 " + to
						+ " 上的电报 " + taskType);
				return null;
			}
		}

		try {
			if (trigger.debug > 1)
				if (from.isEmpty() && !to.isEmpty())
					debug(trigger + "下发将 " + to
							+ " 上托盘运送到 " + from + " 上的电报。任务号 "
							+ jobNo);
				else
					debug(trigger + "下发将 " + from
							+ " 上托盘运送到 " + to + " 上的电报。任务号 "
							+ jobNo);
			// The three indices come back in the same order as the values written below: job
			// number, destination, task type.
			int[] indexItems = ig.getIndex(trigger, new String[] {
					"任务号",
					"目标站",
					"执行任务" });
			
			short 目的地 = to.address;
			// For example, '2' (50) becomes 2.
			if(taskType>='0')taskType-='0';
			ig.syncWrite(indexItems, indexItems.length, new int[]{jobNo, 目的地, taskType});
			if (trigger.debug > 1)
				debug(trigger + "下发了电报。任务号 " + jobNo + "，目的地 "
						+ 目的地 + "，任务类型 " + taskType);
			return new StringBuffer().append(jobNo).append(',').append(目的地).append(',').append(taskType).toString().getBytes();
		} catch (Exception ex) {
			error(ex, trigger + "下发将 " + from
					+ " 上托盘运送到 " + to + " 上的电报 " + taskType);
			return null;
		}
	}

	/**
	 * A positive retry count is reported as an error before the bytes are sent on the port.
	 */
	private void sendCommandBytes(byte[] cmdBytes, int times) {
		if(times>0)dso.emitError(getID(), times + " 次重发电报");
		port.sendMessage(cmdBytes);
		if (debug > 1){
			debug(" 下发了电报 " + toString(cmdBytes, 0, cmdBytes.length));
		}
	}

	/**
	 * Send failures are logged with the retry count and not rethrown.
	 */
	@Override
	public void resend(byte[] content, int times) {
		try {
			sendCommandBytes(content, times);
		} catch (Exception e) {
			debug(times + " 次重发电报失败："+e.getMessage());
		}
	}

	/**
	 * A child with an ID already in the map replaces the earlier entry, and the child's parent is
	 * set to this device.
	 */
	public void addSubDevice(TransDevice child) {
		subDevices.put(child.getID(), child);
		child.setParent(this);
	}

	/**
	 * Returns the map itself, so changes made by callers affect this device.
	 */
	public Map<String, TransDevice> getSubDevices() {
		return subDevices;
	}

	@Override
	public Byte pause(Byte s) {
		return s;
	}
	
	/**
	 * Default count for 请求入空盘 when the caller passes a negative count.
	 */
	int 单次自动入空盘个数;
	int arrivingEmptyPallets = 0;
	/**
	 * Set only once through 设定自动补足的空盘个数 and restored by ID from saved state.
	 */
	TransDevice 空盘抵达设备;
	boolean 启用拥堵预防 = true;
	
	String 自动出空盘筛选条件 = null;
	/**
	 * Upper count passed to the outbound empty-pallet request made by 定期请求管理系统处理数据.
	 */
	int 单次出空盘个数最大值 = 7;
	@Override
	public void 定期请求管理系统处理数据(){
		TransDevice x = 空盘抵达设备;
		if( x!=null && x.检测是否可以承接出库托盘(false, null) ){
			String msg = 请求出空盘(x, 自动出空盘筛选条件, 单次出空盘个数最大值 );
			if(msg!=null && debug >1 )
				debug(x +"自动出空盘："+msg);
		}
	}
	
	/**
	 * 远程服务配置参数维护
	 * @param 空盘抵达设备
	 * @param cntMax 个数，取值范围0~20；null表示获取当前值
	 * @param 即将到达托盘数
	 * @return 最新的参数值
	 */
	int[] 设定自动补足的空盘个数(TransDevice 空盘抵达设备, Integer cntMax, Integer 即将到达托盘数) {
		if (cntMax != null) {
			if (cntMax < 0)throw new IllegalArgumentException("个数不能小于0");
			if (cntMax > 20)throw new IllegalArgumentException("个数不能大于20");
			自动补足的空盘个数 = cntMax;
			arrivingEmptyPallets = 即将到达托盘数;
			if (this.空盘抵达设备 == null)
				this.空盘抵达设备 = 空盘抵达设备;
		} else {
			cntMax = 自动补足的空盘个数;
			即将到达托盘数 = this.arrivingEmptyPallets;
		}
		return new int[]{cntMax, 即将到达托盘数};
	}

	/**
	 * 请求管理系统生成出空盘指令
	 * @param trigger
	 * @param 限定出库库位所在巷道 可以为null，表示没有限定
	 * @return null表示成功，否则为出错信息
	 */
	String 请求出空盘(TransDevice trigger, Object 限定出库库位所在巷道, int 单次出空盘个数最大值) {
		String msg;
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 24, new Object[]{限定出库库位所在巷道, 单次出空盘个数最大值, trigger.getID()});
		if (ofs.isSuccess()) {
			Instruction nw = (Instruction) ofs.getReturnedValue();
			if(nw==null){

				msg = "未找到可出库位";
			}else{

				nw.setProducer(trigger.getID());
				nw.setType("整盘出库");
				nw.setRemark(trigger.getID() + "." + nw.getFrom() + "出空盘" );
				try {
					// instLsnr must be a JkManager. A failed cast or put is caught and returned as
					// message text.
					JkManager jm = (JkManager) instLsnr;
					jm.putInstruction(nw);
					trigger.boundFor = nw;
					if (trigger.debug > 1)debug(trigger +"请求生成出空盘指令 "+ nw);
					msg = null;
				} catch (Exception e) {
					msg = "接收自动生成的空盘出库任务报错：" + e.toString();
				}
			}
		}else{
			msg = "自动从货架取空托盘报错：" + ofs.getReturnedValue();
		}
		
		return msg;
	}

	/**
	 * 远程服务配置参数维护
	 * 
	 * @param cnt
	 *            数量，不能小于0；null表示获取当前值
	 * @return 最新的参数值
	 */
	public int 设定自动入空盘的个数(Integer cnt) {
		if (cnt != null) {
			if (cnt < 0)throw new IllegalArgumentException("数值不能小于0");
			单次自动入空盘个数 = cnt;
		} else {
			cnt = this.单次自动入空盘个数;
		}
		return cnt;
	}

	/**
	 * 向仓储系统请求入空盘
	 * @param trigger 触发的设备
	 * @param cnt 本次申请的托盘数，小于0时使用单次自动入空盘个数
	 * @return null表示成功，否则为出错信息
	 */
	public String 请求入空盘(TransDevice trigger, int cnt) {
		// Refuses when the trigger has a live current instruction. It also refuses when the bound
		// instruction is live and is either not inward or the next device is a Ddj.
		Instruction inst = trigger.currInst;
		if(!isCanceled(inst)) return trigger + " 上已经有指令 " + inst;
		inst = trigger.boundFor;
		if(!isCanceled(inst) && (!analyzer.isInward(inst)
				||trigger.getNext() instanceof Ddj) )
			return trigger + " 上绑定了指令 " + inst;
		String palletNo = trigger.palletNo;
		int height = trigger.height;
		String msg;
		if (cnt < 0)
			cnt = this.单次自动入空盘个数;
		// A stored count of 0 still requests one pallet. For example, cnt -1 with a stored 0
		// becomes 0, then 1.
		if(cnt==0) cnt = 1;
		// Starts from the trigger's own lane. With more than one linked device, the lanes of idle
		// linked devices are appended with commas, giving for example "1,2,3".
		String 可入巷道筛选条件 = trigger.巷道号;
		if (trigger.linkedDevices != null && trigger.linkedDevices.length>1) {
			// 收集处于闲置状态的关联设备所在巷道
			for (DeviceFacade x : trigger.linkedDevices)
				if(x.检测是否闲置(null) && x instanceof TransDevice){
					TransDevice s = (TransDevice) x;
					if (可入巷道筛选条件 != null)
						可入巷道筛选条件 += "," + s.巷道号;
					else
						可入巷道筛选条件 = s.巷道号;
				}
			// This fails only when the trigger has no lane of its own and no linked device is
			// idle.
			if(可入巷道筛选条件==null){
				msg = "请求入空盘时，没有巷道输送处于闲置状态";
				if(debug>2)debug(msg);
				return msg;
			}
		}
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 23, new Object[]{cnt, trigger.getID(), palletNo, height, 可入巷道筛选条件});
		if (ofs.isSuccess()) {
			Instruction nw = (Instruction) ofs.getReturnedValue();
			// A null instruction is not success. A waiting message is returned and shown on the
			// screen if one is set.
			if(nw==null){
				msg = trigger + "上入空盘" + palletNo + ",等待分配可入库位";
				if(trigger.screenID!=null) Screen.writeMessage(trigger.screenID, msg);
				return msg;
			}else{
	            nw.setProducer(trigger.getID());
	            nw.setType("入库");
	            nw.setRemark(trigger.getID() +"入"+ nw.emptySalvers + "个空盘" );
				try {
					JkManager jm = (JkManager) instLsnr;
					jm.putInstruction(nw);
					trigger.boundFor = nw;
					if (trigger.debug > 1)debug(trigger +"请求生成了入空盘指令 "+ nw);
					if(trigger.screenID!=null){
						msg = "空盘入库,"+getInstructionInfo(nw);
						Screen.writeMessage(trigger.screenID, msg);
					}
					return null;//成功
				} catch (Exception e) {
					msg = "处理 " + trigger + "上空盘入库指令出错,"+ e.getMessage();
					if(trigger.screenID!=null) Screen.writeMessage(trigger.screenID, msg);
					error(e, nw.toString());
					return msg;
				}
			}
		}else{
			msg = "处理 " + trigger + "入空盘报错," + ofs.getReturnedValue();
			if(trigger.screenID!=null) Screen.writeMessage(trigger.screenID, msg);
			debug(msg);
			return msg;
		}
	}

	/**
	 * 获取任意一台可以承接出库托盘的子设备
	 * @param deviceFacadeThatRequest 请求的发起设备
	 * @param x 指令
	 * @return 找不到时返回null
	 */
	TransDevice 获取任意一台可承接出库托盘的设备(DeviceFacade deviceFacadeThatRequest, Instruction x) {
		// Returns the first match in map iteration order.
		for (TransDevice subDevice : subDevices.values()) {
			if(subDevice.检测是否可以承接出库托盘(false, x))
				return subDevice;
		}
		return null;
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException{
		os.writeInt(单次自动入空盘个数);
		os.writeInt(自动补足的空盘个数);
		if(自动补足的空盘个数>0){
			os.writeInt(arrivingEmptyPallets);
			os.writeObject(空盘抵达设备!=null ? 空盘抵达设备.getID() : null);
		}
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		this.单次自动入空盘个数 = is.readInt();
		this.自动补足的空盘个数 = is.readInt();
		if(this.自动补足的空盘个数>0){
			this.arrivingEmptyPallets = is.readInt();
			String id = (String)is.readObject(); 
			if(id!=null){
				// The device is looked up by its saved ID and cast to TransDevice.
				this.空盘抵达设备 = (TransDevice) analyzer.findDeviceByID(id);
			}
		}
	}

	/**
	 * 远程服务配置参数维护
	 * @param 设定值 null表示获取当前值
	 * @return 最近的当前值
	 */
	public Boolean 拥堵预防功能设定(Boolean 设定值) {
		// Null only reads the current setting.
		if (设定值 != null)
			this.启用拥堵预防 = 设定值;
		return this.启用拥堵预防;
	}

}
