/*
 * Drives an empty-pallet-stack conveyor station from PLC signals and talks to the MES. adviseData
 * turns PLC value changes into field updates and change reports. The periodic request method then
 * uses the stack-request flag to ask the MES once per raised signal, at most every 30 seconds.
 * deviceStatus and the periodic report share a JSON buffer, locked on itself: the first fills it
 * and the second sends and empties it. Finished pick-up or drop-off flags are turned into command
 * telegrams by checkState.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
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

public class EmptyPalletStackStation extends TransDevice<Chain> {

	/**
	 * Error texts indexed by the PLC error code; index 0 is null, so code 0 gives no message and
	 * no error is emitted.
	 */
	static final String[] ERROR = {
		null,
		"未知",
	};
	
	boolean 入库口;  
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm;
	boolean 未扫码自动退出;
	Position p_full;
	Position p_empty;
	Position p_pull;
	JSONArray jarr = new JSONArray();
	/**
	 * Reset to -1 after each pick-up or drop-off completion telegram.
	 */
	int removestatus = -1;
	boolean 取货完成 = false;
	boolean 放货完成 = false;
	boolean 空托盘垛请求;
	/**
	 * True once the MES accepted a stack request for the current raised signal; cleared when the
	 * PLC drops the signal, so each rise is reported only once.
	 */
	private boolean requestwmsOut;
	
	public EmptyPalletStackStation(String chainName) {
		super(new Chain(chainName));
		autoConfirm = false;
		入库口 = false;
		未扫码自动退出 = false;
		instQueue = new Queue<Instruction>();
	}
	
	public void checkState() {
		// Each completion flag sends command 1 once and is then cleared, so a later call does not
		// resend it.
		if( 取货完成 ){
			发送命令电报(1, -1, "AGV取货完成");
			取货完成 = false;
			removestatus = -1;
		}
		if( 放货完成 ){
			发送命令电报(1, -1, "AGV放货完成");
			放货完成 = false;
			removestatus = -1;
		}
	}

	/**
	 * 定期请求管理系统处理数据
	 */
	@Override
	public void 定期请求管理系统处理数据(){
		Chain fl = device;
		long dt = System.currentTimeMillis() - 最近向MES请求任务时间;
		//发送给Mes请求，最小间隔时间30秒
		if (dt >= 30000 || dt < 0) {
			if( !requestwmsOut && 空托盘垛请求 ){
				debug(fl.getID()+"空托盘垛请求，后续不再请求");
				int type = 8;
				String nowcpxxdb = getID();
				String devicheId = "5";
				String para = HttpClientUtil.callMesService(type, new Object[]{nowcpxxdb,devicheId});
				String remark = "空托盘垛请求";
				boolean succeed = recvMesMessage(para, remark, "");
				// The time is stamped only on success, so a failed MES call is retried on the next
				// cycle.
				if ( succeed){
					requestwmsOut=true;
					最近向MES请求任务时间 = System.currentTimeMillis();
					return ;
				}
			}
		} else {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		}
	}

	public void deviceStatus(String producer, String code, String value, String remark) {

		Date now = new Date(System.currentTimeMillis()) ;
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);

		// Locked on jarr, like the periodic report, so an entry cannot be added while the buffer
		// is being sent and cleared.
		synchronized (jarr) {
		/*** 先去掉重复的 ***/
		if(jarr.size() > 0){
			// Drops the older entry for the same producer and code, so the buffer carries only the
			// newest value for each pair.
			for(int i=0; i<jarr.size(); i++) {
				JSONObject obj = (JSONObject)jarr.get(i);
				if (producer.equals(obj.getString("producer")) && code.equals(obj.getString("code"))) {
					jarr.remove(i);
				}
			}
		}

		JSONObject json = new JSONObject();
		json.put("producer",producer);
		json.put("code",code);
		json.put("value",value);
		json.put("changetime",changetime);
		json.put("remark",remark);
		jarr.add(json);
		}
	}

	/**
	 * 定期上报Mes库存
	 */
	@Override
	public void 定期上报Mes库存() {
		Chain chain = device;
		synchronized (jarr) {
			if(jarr.size() > 0){
				// The buffer is cleared only when the MES accepts it; after a failure the entries
				// stay and are sent again next period.
				if(deviceStatusToMes(chain.getID(), jarr.toJSONString())){
					jarr.clear();
				}
			}
		}
	}


	@Override
	protected void adviseData(String area, String addr, Variant oldValue, Variant newValue) {
		Chain chain = device;
		// 信号判定区域
		int cuValue = newValue.iValue;
		int leValue = oldValue.iValue;
		if (debug >= 3)
			debug("信号 " + addr + " 当前值＝" + cuValue);
		if ("空托盘垛请求" == addr){ //对应PLC传递过来字段
			// Only bit 0 counts: a raw value of 3 sets the flag, 2 clears it.
			空托盘垛请求 = (cuValue & 0x0001) == 1;
			if(!空托盘垛请求){ requestwmsOut=false; }
			if (leValue != cuValue) {
				dataChangedToMes(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		} else if ("jobNo" == addr){
			lastJobNo = jobNo;
			jobNo = cuValue;
			if (leValue != cuValue) {
				dataChangedToMes(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		} else if ("error" == addr) {
			String errorMsg = getError(ERROR, cuValue);
			chain.setErrorMsg(errorMsg);
			if(errorMsg != null) {
				dso.emitError(chain.getID(), errorMsg);
			}
			if (leValue != cuValue) {
				dataChangedToMes(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		}
		// Addresses not handled above go to the base class.
		super.adviseData(addr, oldValue, newValue);
	}

	@Override
	public void 订单完成() {
		Instruction sBusy = null;		
		Instruction dReady = null;
		List<Instruction> instsTemp = analyzer.getInstsContainer(getID());
		// Keeps the last busy palletizing instruction and the first ready one; the loop stops at a
		// ready entry once a busy one was seen. For [READY a, BUSY b, READY c], a and b are chosen
		// and the loop stops at c.
		for (int i = 0; i < instsTemp.size(); i++) {
			Instruction inst = instsTemp.get(i);
			if (!"码盘".equals(inst.getType()))
				continue;
			else if (Instruction.BUSY.equals(inst.getStatus())){
				sBusy = inst;
			}else if (Instruction.READY.equals(inst.getStatus())) {
				if (dReady  == null)
					dReady = inst;
				if(sBusy != null)
					break;
			}
		}

		// 有进行中的码盘任务时，提前下发第一个准备中的码盘任务
		if (sBusy != null && dReady != null) {
			下发MES工单任务(dReady);
		}
	}
	
	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>");
		sb.append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Only palletNo is persisted; the restore method must read exactly what is written here,
		// in the same order.
		os.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		palletNo = (String)is.readObject();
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
		if (super.isRunning())
			return true;
		// A chain that still has a direction counts as running even when the base class reports
		// idle.
		if (device.getDirection() != null)
			return true;
		return false;
	}
	
	@Override
	public void 下发开机动作(String action) {
		// action must be a decimal integer, or parseInt throws NumberFormatException.
		发送命令电报(Integer.parseInt(action), -1, "设备开关");
	}

	@Override
	public void 下发MES工单任务(Instruction inst){
	}

	@Override
	public void 反馈mes任务状态(Instruction inst){
		if (inst.getFootprint() != null) {
			List<Instruction> insts = new ArrayList<>();
			insts.add(inst);
			instLsnr.notifyInstuctionsStatus(insts);
		}
	}

	public void 下发开机动作1(String value, String itemType) {
		int job = Integer.parseInt(value);
		ItemGroup ig = itemGroup;
		if (ig != null) {
			String item = "";
			// Item type "4" maps to the device-switch OPC item; any other type looks up an item
			// aliased 未知.
			if ("4".equals(itemType)) {
				item = "设备开关";
			}else{
				item = "未知";
			}
			int off = ig.indexOfItemByAlias(this, item);
			if (off >= 0) {
				// The value is written only when there is no task-number item: jobNo below zero
				// skips the lookup, so jobOff is -1 and the write goes ahead.
				int jobOff = jobNo >= 0 ? ig.indexOfItemByAlias(this, "任务号") : -1;
				if(jobOff < 0) {
					try {
						ig.syncWrite(off, job);
						if (debug > 1) {
							debug(this+"执行单一任务"+job+" 的请求");
						}
					} catch (Exception e) {
						error(e, this+"下发单一任务"+job+" 报文失败");
					}
				}
			} else {
				debug("组"+ig.getName()+"未给设备 "+this+" 定义Opc Item："+item);
			}
		}
	}
}
