/*
 * Groups conveyor sub-devices under one subsystem and sends their transport commands either as OPC
 * item writes (when an item group is set) or as serial frames built from a byte template. Incoming
 * data arrives two ways: OPC value changes through dataChanged, and serial frames through
 * handleMessage. Link state lives in the tri-state linked field, which heartbeat checks, port
 * callbacks and the status table all share. It also asks a remote service for empty-pallet inbound
 * and outbound instructions and passes them to the instruction listener. Part of its settings is
 * saved to and restored from an object stream.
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
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Subsystem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * 输送线的子系统
 * @param <T> 子设备类型
 */
public class SsXt<T extends TransDevice> extends TransDevice<Subsystem> implements MessageHandler, MessageResender {
	
	
	/**
	 * The link is judged only after the first heartbeat has been stamped, because a zero timestamp
	 * skips the whole check. After 30000 ms of silence, the first transition (from null or TRUE)
	 * emits an error and gives a warning to every sub-device that has none. A fresh heartbeat
	 * while linked is null or FALSE clears the warnings again.
	 */
	@Override
	public void checkState() {
		if(最近接收心跳时间>0){
			if(System.currentTimeMillis()-最近接收心跳时间>=30000){// 30秒内未收到心跳视为通讯断开
				if(linked==null || linked){
					String msg = "通讯断开";
					if(debug>1) debug(msg);
					dso.emitError(getID(), msg);
					linked = Boolean.FALSE;
					for(TransDevice facade:subDevices.values()){
						Device dev = facade.device;
						if(dev.getWarningMsg()==null){
							dev.setWarningMsg(msg);
						}
					}
				}
			}else if(linked==null || linked==Boolean.FALSE){// 通讯恢复
				device.setWarningMsg(null);
				linked = Boolean.TRUE;
				for(TransDevice facade:subDevices.values()){
					Device dev = facade.device;
					// Only warnings carrying the disconnect text are cleared, so other warnings
					// set meanwhile stay on the sub-devices.
					if(dev.getWarningMsg()=="通讯断开"){
						dev.setWarningMsg(null);
					}
				}
			}
		}
	}
	/**
	 * 详细状态信息中每一行最多显示几台子设备
	 */
	int subDevicesPerLine = 4;
	

	
	/**
	 * Keyed by device ID in a TreeMap, so every loop here visits sub-devices in ID order, and a
	 * re-added ID replaces the earlier entry.
	 */
	protected final Map<String,T> subDevices = new TreeMap<String, T>(); 
	protected PortComm port;
	/**
	 * Template frame that each serial send clones and then overwrites from index 2 on.
	 */
	private byte[] commandBytes;
    MessageDispatcher msgDispather;
    /**
     * Tri-state link flag: null before anything is known, then TRUE or FALSE; only FALSE turns the
     * status table red.
     */
    Boolean linked;
    
	/**
	 * Registering with the port routes received frames and disconnect notices into handleMessage.
	 */
	public SsXt(String name, PortComm port, byte[] commandBytes) {
		super(new Subsystem(name));
		this.port = port;
		this.commandBytes = commandBytes;
		if(port!=null) port.addMessageHandler(this);
	}

	/**
	 * Leaves port and commandBytes unset, so only the OPC branches of the send methods can be
	 * used.
	 */
	public SsXt(String name) {
        super(new Subsystem(name));
	}

	
	/**
	 * Resets sub-devices in ID order and stops at the first failure, rethrowing it as an
	 * IllegalStateException that carries only the message text.
	 */
	public void reset(){
		try {
			for(DeviceFacade d : subDevices.values()){
				d.reset(null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}
	
	
    @Override
    public void dataChanged(CallbackEvent evt) {
        ItemGroup grp = (ItemGroup)evt.getSource();
        Item[] items = grp.getCachedActiveItems();
        Variant[] oldVals = grp.getCachedOldValues();
        int n = evt.getCntItems();
        for (int i = 0; i < n; i++) {
            Item item = items[i];
            if (item == null) {
                continue;
            }
            try {
                // The item owner decides which sub-device receives the value; an item without one
                // is bound once to the first sub-device by ID and keeps that owner for later
                // events.
                DeviceFacade d = (DeviceFacade)item.getOwner();
                if (d == null) {
                    // With no sub-devices the iterator throws, and the catch below logs it for
                    // this item.
                    item.setOwner(d = subDevices.values().iterator().next());
                }
                d.adviseData(item.getID(), item.getAlias(), oldVals[i], item.getValue());
            } catch(Exception ex) {
                error(ex, item.getOwner() + ".adviseData " + item.getAlias() + ":" + ex.toString());
            }
        }
    }

    @Override
    protected void adviseData(String itmID, String alias, Variant oldVal, Variant newVal) {

        if("mode".equals(alias)){// mode变化时更新子设备的联机状态
            // An iValue of 0 means online; any other value puts each Elevator or Chain sub-device
            // offline, while other device types are left unchanged.
            boolean online = newVal.iValue==0;
            for(DeviceFacade sd:subDevices.values()){
                Device dev = sd.getDevice();
                if(dev instanceof Elevator){
                    ((Elevator)dev).setOnline(online);
                }else if(dev instanceof Chain){
                    ((Chain)dev).setOnline(online);
                }
            }
            // The mode change is also forwarded to each linked device using the same alias and
            // values.
            if( linkedDevices!=null){
                for (DeviceFacade d : linkedDevices) {
                    d.adviseData(alias, oldVal, newVal);
                }
            }
        }else if("Heartbeat".equals(alias)){// 记录最近一次接收到心跳的时间
            // This timestamp is what checkState compares against its 30-second limit.
            最近接收心跳时间 = System.currentTimeMillis();
        }

    }

	
	
	@Override
	public void handleMessage(PortComm sc, byte[] messageBytes, int offset, int length) {
		if(debug==12){
			debug("收到电报："+toString(messageBytes,offset,length));
		}
		// A null buffer is the port's disconnect signal; any real frame sets the link back to TRUE
		// before it is validated.
		if(messageBytes!=null){
			linked = Boolean.TRUE;
			checkMessage(messageBytes, offset, length);
		}else{
			// Only the first null after a live or unknown link emits the error; repeated nulls
			// return silently.
			if(linked==null || linked){// 由null或true变为false
				String msg = "通讯断开";
				if(debug>1) debug(msg);
				dso.emitError(getID(), msg);
				linked = Boolean.FALSE;
				for(TransDevice facade:subDevices.values()){
					facade.device.setErrorMsg(msg);
					break;
				}
				return;
			}else{//已经断裂，后续不再处理
				return;
			}
		}
		// Dispatch starts two bytes past the frame start; checkMessage has already confirmed the
		// frame's first and last bytes.
		int startOfContent = offset+2;
		int lenOfContent = length-1;
		msgDispather.dispatch(messageBytes,startOfContent,offset+lenOfContent);
	}
	
	
	/**
	 * 用于监测通讯是否正常
	 */
	private long 最近接收心跳时间;

	/**
	 * Accepts a frame only if its first byte is 0x28 and its last is 0x29. Otherwise it reports
	 * how many bytes to drop: up to and including the first 0x29, or the whole length if there is
	 * none. For example, with length 10 and 0x29 at relative index 3, invalidBytes is 4. The
	 * exception leaves handleMessage before dispatch.
	 */
	private void checkMessage(byte[] bytes, int offset, int length) throws InvalidMessageException {
		if(bytes[offset]==(byte)0x28 && bytes[offset+length-1]==(byte)0x29){
			return;
		}
		if(debug>5){
			debug("连接的串口上报的电报不正确");
		}
		int invalidBytes = length;
		for(int i=0;i<length;i++){
			if((byte)0x29 == bytes[i+offset]){
				invalidBytes = i + 1;
				break;
			}
		}
		throw new InvalidMessageException(invalidBytes);
	}
    /**
	 * 执行单字节命令
	 * @param device	被引起执行单一任务的设备。
	 * @param destStation	目标站
	 * @param doAction	执行任务的值
	 * @param jobNo		不小于0时同时写入任务号，为0时自动生成任务号。
	 */
	public byte[] sendSingleByteCommand(T device, int destStation, byte doAction, int jobNo) {
		ItemGroup g = this.itemGroup;
		if(g !=null){ // use opc
			int i = g.indexOfItemByAlias(device, "执行任务");
			if(i<0){
				debug("组"+g.getName()+"未给设备 " +device+" 定义Opc Item：执行任务");
				return null;
			}
			// Action values from 0x30 up are shifted down for OPC; for example 0x32 is written as
			// 2.
			if(doAction>=0x30){
				doAction -= 0x30;
			}
			int i1;
			if(jobNo>=0){
				i1 = g.indexOfItemByAlias(device, "任务号");// 是否需要任务号
			}else{
				i1 = -1;
			}
			if(i>=0){
				if(i1<0){
					try{
						g.syncWrite(i,doAction);
						if(device.debug>1){
							debug(device+"执行单一任务"+doAction+" 的请求");
						}
						byte[] msgbytes = new byte[1];
						msgbytes[0] = doAction;
						return msgbytes;
					}catch(Exception ex){
						error(ex, device+"下发单一任务"+doAction+" 报文失败");
					}
				}else{
					// With a job-number item present, a target-station item is optional; the
					// written indexes and values stay aligned in order job, station, action.
					if(jobNo==0) jobNo = instLsnr.generateNextJobNo();
					int i2 = g.indexOfItemByAlias(device, "目标站");
					try{
						int[] idxes = (i2<0?
								new int[]{i1,i}:new int[]{i1,i2,i});
						int[] vals = (i2<0?
								new int[]{jobNo,doAction}:new int[]{jobNo,destStation,doAction});
						g.syncWrite(idxes, idxes.length,vals);
						if(device.debug>1){
							if(i2<0){
								debug(device+"下发执行单一任务"+doAction+" 的请求，任务号 "+ jobNo);
							}else{
								debug(device+"下发执行单一任务"+doAction+" 的请求，任务号 "+ jobNo + "，目标站 "+ destStation);
							}
						}
						StringBuffer msgbuf = new StringBuffer();
						msgbuf.append(jobNo).append(',');
						if(i2>=0){
							msgbuf.append(destStation).append(',');
						}
						msgbuf.append(doAction);
						// The returned text mirrors the values written; for example job 17,
						// station 5, action 2 gives "17,5,2".
						return msgbuf.toString().getBytes();
					}catch(Exception ex){
						error(ex, device+"下发单一任务"+doAction+" 报文失败"
								+ "，任务号 "+ jobNo);
					}
				}
			}
		}else if(commandBytes==null){
			if(debug>0)
				debug(device+"尝试下发电报" + Integer.toHexString(doAction));
			return null;
		}else{
			// The template is cloned so the shared commandBytes stays unchanged. Index 2 gets the
			// action, the job number starts at index 3 with k advanced by 4, then the device
			// address goes at 7 and the destination at 8.
			byte[] bytes = commandBytes.clone();
			int k = 2;
			write(bytes, k++, doAction);
			/*************写任务号***********************/
			writeJobNo(bytes, k, jobNo);
			k += 4;
			write(bytes, k++, device.address);
			write(bytes, k, destStation);
			try {
				sendCommandBytes(bytes, 0);
				if(device.debug>4)
				debug(device+"下发了执行单一任务" + Integer.toHexString(doAction)
						+"（设备地址" + Integer.toHexString(destStation)+"）的请求");
				return bytes;
			} catch (Exception ex) {
				error(ex,  device + " 发送单一命令 " + doAction);
			}
		}
		return null;
	}
	
	/**
	 * 发送单字节命令（非电报）
	 * @param device 被引起执行单一任务的设备。
	 * @param doActionValue 写入的值
	 * @param jobNo 任务号
	 * @param doActionItmAlias 写入的Opc Item别名
	 */
	public byte[] sendSingleByteCommand(T device, int doActionValue, int jobNo, String doActionItmAlias) {
		// Writes to the item named by doActionItmAlias only when no job-number item is used (jobNo
		// below 0 or no such item). If a job-number item exists, the method writes nothing and
		// returns null.
		ItemGroup g = this.itemGroup;
		if(g !=null){ // use opc
			int iDoAction = g.indexOfItemByAlias(device, doActionItmAlias);
			if(iDoAction<0){
				debug("组"+g.getName()+"未给设备 " +device+" 定义Opc Item："+doActionItmAlias);
				return null;
			}
			
			int iJobNo = jobNo>=0 ? g.indexOfItemByAlias(device, "任务号") : -1;
			if(iJobNo<0){//不需要任务号
				try{
					g.syncWrite(iDoAction,doActionValue);
					if(device.debug>1){
						debug(device+"执行单一任务"+doActionValue+" 的请求");
					}
					StringBuffer msgbuf = new StringBuffer();
					msgbuf.append(jobNo).append(',').append(doActionValue);
					return msgbuf.toString().getBytes();
				}catch(Exception ex){
					error(ex, device+"下发单一任务"+doActionValue+" 报文失败");
				}
			}
		}
		return null;
	}

	/**
	 * 执行Instruction所对应的任务。
	 * @param _device 下发请求的设备
	 * @param directive 指令，可为null
	 * @return 非null表示下发成功
	 */
	public byte[] execImmediataly(T _device, final Instruction directive) {
		// from and to are picked as follows. An Fpc already holding a pallet is the start and the
		// directive gives the end. An empty Fpc is the end and the directive gives the start. Any
		// other device uses the directive for both, and with no directive the device is both start
		// and end.
		TransDevice from,to;
		/*
		 * Fpc上已有料箱时以Fpc为起点，否则以指令为准
		 */
		if(_device instanceof Fpc){
			Fpc fpc = (Fpc)_device;
			if(!fpc.getDevice().isEmpty()){ 	// 载体已有料箱
				from = fpc;
			}else{
				from = analyzer.getSsjFrom(directive);
			}
		}else if(directive!=null) {
			from = analyzer.getSsjFrom(directive);
		}else{ // 无指令时以本设备为起点
			from = _device;
		}
		if(_device instanceof Fpc){
			Fpc fpc = (Fpc)_device;
			if(fpc.getDevice().isEmpty()){	
				to = fpc;
			}else{
				to = analyzer.getSsjTo(directive);
			}
		}else if(directive!=null) {
			to = analyzer.getSsjTo(directive);
		}else{ // 无指令时以本设备为终点
			to = _device;
		}
		// A target whose previous binding is canceled takes this directive as its next
		// destination, unless start and end are the same device.
		if(isCanceled(to.boundFor)){
			if(from!=to)	to.boundFor = directive;
		}
		if(debug>0){
			debug(from+" > " + to);
		}
		ItemGroup g = this.itemGroup;
		
		if(g==null) { // 不用Opc
			byte[] bytes = commandBytes.clone();
			int k = 2;
			// Serial frames always carry action 0x31 here. Without a directive the job number is
			// 0.
			write(bytes, k++, 0x31);
			/*************写任务号***********************/
			int jobNo = 0;
			if(directive!=null){
				jobNo = directive.getJobNo();
				// If the directive's job number equals the one the device already holds, a new
				// number is generated and stored back into the directive before the frame is
				// built.
				if(_device.jobNo == jobNo){
					directive.setJobNo(jobNo=instLsnr.generateNextJobNo());
				}
			}
			writeJobNo(bytes, k, jobNo);
			k += 4;
			write(bytes, k++, from.address);
			write(bytes, k, to.address);
			try {
				sendCommandBytes(bytes, 0);
				if(_device.debug>1){
					if(directive!=null)
					debug(_device+"下发了执行指令"+directive+"的请求，任务号："+directive.getJobNo());
				}
				return bytes;
			} catch (Exception ex) {
				error(ex,  _device+"下发了执行指令" + directive +"的请求");
				return null;
			}
		}else{
			String itmalias ="执行任务";
			int i = g.indexOfItemByAlias(_device, itmalias);
			
			if(i<0){
				// Without a generic execute item, the inbound or outbound request item is chosen
				// by the direction the analyzer reports for the directive.
				itmalias = analyzer.isInward(directive) ? "请求入库" : "请求出库";
				
				i = g.indexOfItemByAlias(_device, itmalias);
			}
			if(i>=0){
				int i1 = g.indexOfItemByAlias(_device, "任务号");
				if(i1<0){
					try {
						// Without a job-number item only the value 1 is written, and the returned
						// payload is the single character '1'.
						g.syncWrite(i, 1);
						if(_device.debug>2){
							debug("下发了执行指令 "+ directive+" 的请求");
						}
						return new byte[]{'1'};
					} catch (Exception ex) {
						error(ex,  directive+ " 发送请求出库报文");
						return null;
					}
				}else{
					int i2 = g.indexOfItemByAlias(_device, "目标站");
					if(i2<0){
						try {
							// Without a directive, the device's own current job number is sent.
							int jobNo = (directive!=null)?directive.getJobNo():_device.jobNo;
							g.syncWrite(new int[]{i1,i}, 2, new int[]{jobNo,1});
							if(_device.debug>2){
								debug("下发了执行指令 "+ directive+" 的请求，任务号 "+ jobNo);
							}
							return (Integer.toString(jobNo)+",1").getBytes();
						} catch (Exception ex) {
							error(ex,  directive+ " 发送 "+itmalias+" 报文");
							return null;
						}
					}else{
						try {
							int dest = to.address;
							// A negative address means none is configured, so the start device's
							// address is used instead; that one may also be negative and is still
							// written.
							if(dest<0) {
								if(_device.debug>0)
								debug("未配置目标设备 " + to +" 的address属性值");
								dest = from.address;
								if(dest<0) {
									if(_device.debug>0)
									debug("也未配置起始设备 " + from +" 的address属性值");
								}
							}

							// palletType 1 selects task type 2, anything else 1. For example job
							// 42, destination 7 and palletType 1 return "42,7,2".
							int taskType = 1;
							if(directive!=null && directive.palletType==1){
								taskType = 2;
							}
							int jobNo = (directive!=null)?directive.getJobNo():_device.jobNo;
							g.syncWrite(new int[]{i1,i2,i}, 3, new int[]{jobNo,dest,taskType});
							if(_device.debug>1){
								debug("下发了执行指令 "+ directive +" 的请求，任务号 "+ jobNo+"，目的地址 "+dest+"，任务类型 "+ taskType );
							}
							StringBuffer msgbuf = new StringBuffer();
							msgbuf.append(jobNo).append(',').append(dest).append(',').append(taskType);
							return msgbuf.toString().getBytes();
						} catch (Exception ex) {
							error(ex,  directive+ " 发送 "+itmalias+" 报文");
							return null;
						}
					}
				}
			}else{
				debug("组"+g.getName()+"未给设备 " +_device+" 定义OPC Item：执行任务");
			}
		}
		return null;
	}
	
	
	/**
	 * 下发将托盘在两台设备之间运送的电报
	 * @param dealDevice 下发电报的设备
	 * @param _device 设备
	 * @param nextDevice 下一环节的设备
	 * @param jobNo 任务号
	 * @param taskType 任务类型
	 * @return 非null电报表示发送成功
	 */
	public byte[] execImmediataly(DeviceFacade dealDevice, T _device, T nextDevice, int jobNo, int taskType) {
		ItemGroup grp = this.itemGroup;
		if(grp==null) { // 不用Opc
			byte[] bytes = commandBytes.clone();
			int k = 2;
			write(bytes, k++, taskType);
			/*************写任务号***********************/
			writeJobNo(bytes, k, jobNo);
			k += 4;
			write(bytes, k++, _device.address);
			write(bytes, k, nextDevice.address);
			try {
				sendCommandBytes(bytes, 0);
				if(dealDevice.debug>1){
					// When _device is empty and nextDevice holds a pallet, the log describes the
					// move in the reverse direction; only the log text changes.
					if(_device.isEmpty()&&!nextDevice.isEmpty()) // 下一环节有托盘
						debug(dealDevice + "下发了将 "+nextDevice+" 上托盘运送到 " + _device + " 上的电报。任务号 "+jobNo);
					else
						debug(dealDevice + "下发了将 "+_device+" 上托盘运送到 " + nextDevice + " 上的电报。任务号 "+jobNo);
				}
				return bytes;
			} catch (Exception ex) {
				error(ex,  dealDevice + "下发将 " +_device+ " 上托盘运送到 " + nextDevice + " 上的电报 "+taskType);
				return null;
			}
		}else{
			try {
				if(dealDevice.debug>1){
					if(_device.isEmpty()&&!nextDevice.isEmpty()) // 下一环节有托盘
						debug(dealDevice + "下发将 "+nextDevice+" 上托盘运送到 " + _device + " 上的电报。任务号 "+jobNo);
					else
						debug(dealDevice + "下发将 "+_device+" 上托盘运送到 " + nextDevice + " 上的电报。任务号 "+jobNo);
				}
				// getIndex is asked for three aliases in a fixed order, which must match the value
				// array below: job, destination, task type.
				int[] idxes = grp.getIndex(dealDevice, new String[]{"任务号", "目标站", "执行任务"});
				int dest = nextDevice.address;
				// Same shift as the single-byte command: 0x31 becomes 1.
				if(taskType>=0x30) taskType -= 0x30;
				grp.syncWrite(idxes, idxes.length, new int[]{jobNo,dest,taskType});
				if(dealDevice.debug>1){
					debug(dealDevice+"下发了电报。任务号 "+ jobNo+"，目的地 "+dest+"，任务类型 "+ taskType );
				}
				StringBuffer msgbuf = new StringBuffer();
				msgbuf.append(jobNo).append(',').append(dest).append(',').append(taskType);
				return msgbuf.toString().getBytes();
			} catch (Exception ex) {
				error(ex,  dealDevice + "下发将 " +_device+ " 上托盘运送到 " + nextDevice + " 上的电报 "+taskType);
				return null;
			}
		}
	}


	@Override
	public void resend(byte[] messageBytes, int count) {
		try {
			sendCommandBytes(messageBytes, count);
		} catch (Exception ex) {
			debug(count + " 次重发电报失败："+ex.getMessage());
		}
	}


	/**
	 * 通过串口发送电报
	 * @param messageBytes 电报
	 * @param timesOfResend 重发次数
	 */
	private void sendCommandBytes(byte[] messageBytes, int timesOfResend) {
		// Any resend (count above 0) is reported as an error event before the frame goes out
		// again.
		if(timesOfResend>0){
			String msg = timesOfResend + " 次重发电报";
			dso.emitError(getID(), msg);
		}
		port.sendMessage(messageBytes);
		if(debug>1)
			debug(" 下发了电报 "+toString(messageBytes, 0, messageBytes.length));
	}

    /**
     * Besides storing the device under its ID, sets this subsystem as its parent.
     */
    public void addSubDevice(T sd) {
        subDevices.put(sd.getID(), sd);
        sd.setParent(this);
    }
    
	/**
	 * 获得子设备集
	 * @return <T>
	 */
	public Map<String,T> getSubDevices() {
		return subDevices;
	}
	/**
	 * 获得子设备
	 * @param ID
	 * @return <T>
	 */
	public T getSubDevice(String ID) {
		return subDevices.get(ID);
	}


	@Override
	public Byte pause(Byte pause) {
		return pause;
	}


	@Override
	public void 定期请求管理系统处理数据() {
		TransDevice perfectedDevice = 空盘抵达设备;
		if(perfectedDevice!=null && perfectedDevice.检测是否可以承接出库托盘(false,null)){// 有地方可下空托盘
			String msg = 请求出空盘((T)perfectedDevice, 自动出空盘筛选条件, 单次出空盘个数最大值);
			if(msg!=null && debug > 1){
				debug(perfectedDevice + "自动出空盘："+ msg);
			}
		}
	}
	
	int 自动补足的空盘个数;
	
	boolean 启用拥堵预防 = true;

	int arrivingEmptyPallets;

	/**
	 * A null pieces value makes this a query. Otherwise pieces must be between 0 and 20, quantity
	 * is stored with it, and the target device is set only if none is set yet. It returns {pieces,
	 * quantity} either way.
	 */
	int[] 设定自动补足的空盘个数(T perfectedFpc, Integer pieces, Integer quantity) {
		if(pieces!=null){
			if(pieces<0) throw new IllegalArgumentException("个数不能小于0");
			if(pieces>20) throw new IllegalArgumentException("个数不能大于20");
			自动补足的空盘个数 = pieces;
			arrivingEmptyPallets= quantity;
			if(空盘抵达设备 ==null)
				空盘抵达设备 = perfectedFpc;
		}else{
			pieces = 自动补足的空盘个数;
			quantity = arrivingEmptyPallets;
		}
		return new int[]{pieces,quantity};
	}
	
	boolean 有任务无托盘需提示 = false;
	
	// 空盘抵达设备
	T 空盘抵达设备;	
	
	String 自动出空盘筛选条件 = null;// 自动出空盘时的筛选条件

	int 单次出空盘个数最大值 = 1; // 单次自动出空盘的最大个数

	
	/**
	 * 请求管理系统生成出空盘指令
	 * @param perfected	需要发送空盘的目标地
	 * @param fitCondition	筛选条件
	 * @param amount	最多出库盘数
	 * @return 出错信息，成功时为null
	 */
	String 请求出空盘(T perfected, Object fitCondition, int amount) {
		ObjectFromServlet lastResult = RemoteAccesser.commitRequest(100, 24, new Object[] { 
			fitCondition,
			amount,
			perfected.getID()
		});
		
		String msg = null;
		if(lastResult.isSuccess()){
			Instruction req = (Instruction)lastResult.getReturnedValue();
			if(req==null){
				msg = "未找到可出库位";
			}else{
				req.setProducer(perfected.getID());
				req.setType("整盘出库");
				req.setRemark(req.emptySalvers + "个空盘");
				req.priority = 2;
				try {
					((JkManager)instLsnr).putInstruction(req);
					
					perfected.boundFor = req;
				} catch (Exception e) {
					msg = "接收自动生成的空盘出库任务报错：" +e.toString();
				}
			}
		}else{
			msg = "自动从货架取空托盘报错："+lastResult.getReturnedValue();
		}
		return msg;
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream stream) throws IOException {
		stream.writeInt(单次自动入空盘个数);
		stream.writeInt(自动补足的空盘个数);
		if(自动补足的空盘个数>0){
			stream.writeInt(arrivingEmptyPallets);
			stream.writeObject(null!=空盘抵达设备 ? (空盘抵达设备.getID()) : null);
		}
	}
	
	@Override
	public void 从文件中恢复状态(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		单次自动入空盘个数 = stream.readInt();
		自动补足的空盘个数 = stream.readInt();
		if(自动补足的空盘个数 > 0){
			arrivingEmptyPallets = stream.readInt();
			String id = (String)stream.readObject();
			if(id !=null){
				空盘抵达设备 = (T) analyzer.findDeviceByID(id);
			}
		}
	}

	/**
	 * A null argument only queries the current setting.
	 */
	public Boolean 拥堵预防功能设定(Boolean b) {
		if(b !=null)
			启用拥堵预防 = b;
		return 启用拥堵预防;
	}

	/**
	 * 自动入空盘的个数
	 */
	int 单次自动入空盘个数;

	
	/**
	 * A null argument queries. Negative values are rejected, and there is no upper bound, unlike
	 * the 20 limit for auto-refill.
	 */
	public int 设定自动入空盘的个数(Integer max) {
		if(max!=null){
			if(max<0) throw new IllegalArgumentException("数值不能小于0");
			单次自动入空盘个数 = max;
		}else{
			max = 单次自动入空盘个数;
		}
		return max;
	}

	
	/**
	 * 请求入空盘
	 * @param preArrivael	指定的预到达设备
	 * @param quantity		入空数
	 * @return 出错信息，成功时为null
	 */
	public String 请求入空盘(T preArrivael, int quantity) {
		// Refused while the device still has an unfinished instruction.
		if(!isCanceled(preArrivael.getCurrentInst())){// 没有完成的指令
			String msg = preArrivael+" 上已经有指令 "+preArrivael.currInst;
			return msg;
		}
		
		String pltNo = preArrivael.palletNo;
		int height = preArrivael instanceof Ssj ? ((Ssj)preArrivael).height : 0;
		
		String msg = null;
		// A negative quantity uses the configured default, and a result of 0 (including a default
		// of 0) becomes 1.
		if(quantity < 0) quantity = 单次自动入空盘个数;
		if(quantity==0) quantity=1;
		// The lane list starts with the device's own lane. Each idle linked device without
		// auto-supply appends its lane after a comma, so the text may end up as "A,B".
		String 堆垛机巷道 = preArrivael.巷道号;
		int linkedCount = preArrivael.linkedDevices==null?0:preArrivael.linkedDevices.length;
		TransDevice buTransit = null;//备用入口
		if(linkedCount>0){
			int perfstation = linkedCount;// 非空盘自动补给的联动设备数
			for (DeviceFacade d : preArrivael.linkedDevices) {
				if(d instanceof TransDevice){
					TransDevice sd = (TransDevice)d;
					// An idle auto-supply device with a preAddr becomes the backup entry; the last
					// such device in the array wins.
					if(sd.空盘自动补给){
						perfstation--;
						if(sd.检测是否闲置(null)){
							if(sd.preAddr!=null){
								buTransit = sd;
							}
						}
					}else{
						if(d.检测是否闲置(null)){// 闲置
							if(堆垛机巷道==null)
								堆垛机巷道 = sd.巷道号;
							else
								堆垛机巷道 += ","+ sd.巷道号;
						}
					}
				}
			}
			// perfstation counts linked devices without auto-supply. For example, 3 linked devices
			// of which 1 has auto-supply give 2, so with no lane found the request is refused.
			if(堆垛机巷道==null && perfstation>1){
				msg = "请求入空盘时，没有巷道输送处于闲置状态";
				if(debug>2){
					debug(msg);
				}
				return msg;
			}
		}
		ObjectFromServlet lastResult = RemoteAccesser.commitRequest(100, 23, new Object[] { 
				quantity,
				preArrivael.getID(),
				pltNo,
				height,
				堆垛机巷道
		});
		if(lastResult.isSuccess()){
			Instruction req = (Instruction)lastResult.getReturnedValue();
			// With no instruction returned and no backup, the caller is told to wait. With a
			// backup, a blank instruction aimed at the backup's preAddr is built.
			if(req==null){// 未能获得恰当的指令
				if(buTransit==null){
					msg = "等待分配可入库位";
					if(preArrivael.screenID!=null)
						Screen.writeMessage(preArrivael.screenID, preArrivael+"上入空盘"+pltNo+msg);
					return msg;
				}else{// 拼一个指令发送到备用补给设备
					req = new Instruction();
					req.setTo(buTransit.preAddr);
				}
			}
			req.setProducer(preArrivael.getID());
			req.setType("入库");
			req.emptySalvers = (short)(quantity>0?quantity:1);
			req.setRemark(preArrivael.getID()+"入"+req.emptySalvers+"个空盘");
			req.priority = 2;
			try {
				((JkManager)instLsnr).putInstruction(req);
				// The backup device is bound to the new instruction only if its current binding is
				// canceled.
				if(buTransit!=null){// 预存到备用补给输送的boundFor
					if(isCanceled(buTransit.boundFor)){
						buTransit.boundFor = req;
					}
				}
				msg = null;
			} catch (Exception e) {
				msg = "处理 "+preArrivael+"上空盘入库指令出错,"+e.getMessage();
				if(preArrivael.screenID!=null)
					Screen.writeMessage(preArrivael.screenID, msg);
				error(e, msg);
			}
		}else{
			msg = "处理 "+preArrivael+"入空盘报错,"+lastResult.getReturnedValue();
			if(preArrivael.screenID!=null)
				Screen.writeMessage(preArrivael.screenID, msg);
			debug(msg);
		}
		return msg;
	}
	
	/**
	 * 获得子设备中任意一台可承接出库托盘的设备
	 * @return 可承接的设备，没有时为null
	 * @param from	流向该设备
	 * @param directive		指令
	 */
	T 获取任意一台可承接出库托盘的设备(DeviceFacade from, Instruction directive) {
		for(T sd:subDevices.values()){
			if(sd.检测是否可以承接出库托盘(false,directive)){
				return sd;	// 任意一台输送带可以接就行
			}
		}
		return null;
	}

	@Override
	public String 获取详细状态信息() {
		// Builds an HTML table that is red when the link is known to be down. Each sub-device's
		// own status goes in a nested bordered cell, and a new row starts every subDevicesPerLine
		// cells: with 4 per line and 6 devices, rows start at n=0 and n=4.
		StringBuffer buf = new StringBuffer("<table");
		if(Boolean.FALSE.equals(linked)){
			buf.append(" bgcolor=red");
		}
		buf.append('>');
		appendOtherInfo(buf);
		
		int n = 0;
		for(TransDevice ssj:subDevices.values()){
			if(n % subDevicesPerLine == 0){
				if(n>0) buf.append("</TR>");
				buf.append("<TR>");
				buf.append("<TD>");
			}else{
				buf.append("<TD>");
			}
			buf.append("<table border=1>");
			buf.append(ssj.获取详细状态信息());
			buf.append("</table>");
			buf.append("</TD>");
			n++;
		}
		buf.append("</table>");
		return buf.toString();
	}
	/**
	 * Hook for extra rows ahead of the sub-device cells; it adds nothing here.
	 */
	protected void appendOtherInfo(StringBuffer buf) {
	}

	/**
	 * 查询闲置的子设备台数
	 * @param isEmptyPlt 	为true时，同时统计联动子系统中闲置的子设备
	 * @return 闲置设备的个数
	 */
	public int getAvailabeCount(boolean isEmptyPlt) {
		// Counts idle sub-devices. With isEmptyPlt set, each linked device must be an SsXt and
		// adds its own idle count, called with false so it does not recurse further.
		int count = 0;
		for(TransDevice ssj:subDevices.values()){
			if(ssj.检测是否闲置(null)){
				count++;
			}
		}
		if(isEmptyPlt && linkedDevices!=null) 
			for(int i=linkedDevices.length-1;i>=0;i--){
				count += ((SsXt<?>)linkedDevices[i]).getAvailabeCount(false);
			}
		return count;
	}

	
}
