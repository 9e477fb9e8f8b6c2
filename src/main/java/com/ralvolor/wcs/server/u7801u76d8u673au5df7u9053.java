/*
 * Wraps a Chain device and keeps its OPC state in fields: adviseData receives item changes, stores
 * tray flags, box counts and templates, and turns changes in order, pallet and work-order counts
 * into status records in jarr. deviceStatus and 定期上报Mes库存 share jarr under a lock on jarr itself:
 * the first replaces records and the second sends the batch to MES. A work order is pushed to the
 * PLC by 下发MES工单任务 as a fixed series of command telegrams. When the PLC raises "订单完成", the
 * instruction with the current work order number is finished. Only palletNo is saved and restored
 * across restarts.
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
import java.util.List;

/**
 * WCS管理下的码盘机巷道
 * @see JkManager
 */
public class u7801u76d8u673au5df7u9053 extends TransDevice<Chain> {
	/**
	 * Index 0 stays null; adviseData passes this table with the raw "error" value to getError to
	 * get the message.
	 */
	static final String[] ERROR = new String[10];
	static {
		ERROR[1] = "巷道靠边电机过载";
		ERROR[2] = "巷道入口电机过载";
		ERROR[3] = "变频器(1#巷道出口)故障";
		ERROR[4] = "巷道靠边电机阻挡气缸升超时";
		ERROR[5] = "巷道靠边电机阻挡气缸降超时";
		ERROR[6] = "巷道出口气缸出超时（取消）";
		ERROR[7] = "巷道出口气缸回超时";
		ERROR[8] = "巷道入口电机流向1#巷道靠边电机超时";
		ERROR[9] = "巷道靠边电机流向1#巷道出口电机超时";
	}
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;

	Position p_full, p_empty, p_pull;

	boolean 巷道1号托盘满托 = false;
	boolean 巷道2号托盘满托 = false;
	boolean 巷道1号托盘位允许放货 = false;
	boolean 巷道2号托盘位允许放货 = false;
	int 巷道1号托盘当前码垛箱数;
	int 巷道2号托盘当前码垛箱数;
	int 巷道1号托盘模板;
	int 巷道2号托盘模板;
	/**
	 * Each last_ field takes the old value just before adviseData overwrites its partner.
	 */
	int last_上次订单实时数量, 订单实时数量;
	int last_上次托盘实时数量, 当前托盘实时数量;
	int last_上次工单号, 工单号;
	boolean requestwms = false;
	protected volatile long 最近向MES请求任务时间;
	/**
	 * Pending status records, at most one per producer and code pair; every read and write of it
	 * synchronizes on this array.
	 */
	JSONArray jarr = new JSONArray();
	
	/**
	 * 以给定编号创建设备，并初始化指令队列
	 * @param id 设备编号
	 */
	public u7801u76d8u673au5df7u9053(String id) {
		super(new Chain(id));
		this.instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		Chain st = device;
		JkManager lsnr = (JkManager)this.instLsnr;
		// Codes used: 1 running, 2 fault, 3 idle, 4 offline or not linked. The error message is
		// checked first, so a faulted device with an active work order reports 2.
		String type = "0";
		if(lsnr.deviceLinked(null,this)){
			if(st.isOnline()){
				if(st.isOnline() && st.getErrorMsg() !=null){
					type="2";//故障
				}else if (st.isOnline() && 工单号 <= 0){
					type="3";//待机
				}else if (st.isOnline() && 工单号 > 0){
					type="1";//运行
				}
			}else{
				type="4";//离线
			}
		}else{
			type="4";//未连接
		}
		debug(st.getID()+"type="+type);
		// The fixed code "9999" makes each call replace the previous link-state record in jarr.
		deviceStatus(st.getID(), "9999", type,"");
	}
	
	public void 定期请求管理系统处理数据(){
	}
	
	public boolean recvMesMessage(String topic,String dataType,String msg){
		System.out.println(topic);
		return false;
	}
	
	public void 托盘满托处理(){
		// Each tray is checked on its own: it is forced full only when it is not yet full and
		// holds at least one box, so an empty tray is never forced.
		if(!巷道1号托盘满托 && 巷道1号托盘当前码垛箱数 >0){
			发送命令电报(1,-1, "巷道1号托盘强制满托");
		}
		if(!巷道2号托盘满托 && 巷道2号托盘当前码垛箱数 >0){
			发送命令电报(1,-1, "巷道2号托盘强制满托");
		}
	}
	
	/**
	 * 记录设备状态变化，同一设备同一代码只保留最新一条
	 */	
	public void deviceStatus(String dev,String code,String status,String msg){
		Date dt = new Date(System.currentTimeMillis());
		// The timestamp has second resolution.
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
		synchronized(jarr){
		// Earlier records with the same producer and code are dropped before the new one is added,
		// so only the latest value is kept.
		if(jarr.size()>0){
			for(int i=0;i<jarr.size();i++){
				JSONObject j = (JSONObject)jarr.get(i);
				if(dev.equals(j.getString("producer"))){
					if(code.equals(j.getString("code"))){
						jarr.remove(i);
					}
				}				
			}
		}
		JSONObject json = new JSONObject();
		json.put("producer", dev);
		json.put("code", code);
		json.put("value", status);
		json.put("changetime", changetime);
		json.put("remark", msg);
		jarr.add(json);		
		}
	}
	
	public void 定期上报Mes库存(){
		Chain st = device;
		synchronized(jarr){
			if(jarr.size()>0){
				// The batch is cleared only when deviceStatusToMes returns true. On failure it
				// stays and is sent again on the next call.
				if(deviceStatusToMes(st.getID(), jarr.toJSONString())){
					jarr.clear();
				}
			}
		}
	}
	
	/**
	 * 接收到opc数据变化
	 */
	protected void adviseData(String grpItem, String itemStr, Variant oldValue, Variant newValue) {
		Chain st = device;
		int hv = newValue.iValue;
		int hold = oldValue.iValue;
		if(debug >= 3) debug("信号 " + itemStr + " 当前值＝" + hv);
		if("巷道有货请求" == itemStr) {
			boolean hadAheadRequest = st.isAvailAhead();
			// Only bit 0 counts: 3 gives true, 2 gives false.
			boolean hasAheadRequest = (hv & 0x01) == 1;
			if(hadAheadRequest != hasAheadRequest){
				st.setAvailAhead(hasAheadRequest);
			} else if(hadAheadRequest && !hasAheadRequest) {
				debug(".前端有货到无货信号处理");
			}
		} else if("订单完成" == itemStr) {
			// Acts only on a change to 1. It writes 1 to "订单确认完成", then finishes the instruction
			// for the work order number held in the field.
			if(oldValue.iValue != hv && hv == 1) {
				debug(".订单完成");
				发送命令电报(1,-1,"订单确认完成");
				订单完成(String.valueOf(工单号));
			}
		} else if("巷道1号托盘满托" == itemStr) {
			巷道1号托盘满托 = (hv & 0x01) == 1? true : false;
		} else if("巷道2号托盘满托" == itemStr) {
			巷道2号托盘满托 = (hv & 0x01) == 1? true : false;
		} else if("巷道1号托盘位允许放货" == itemStr) {
			巷道1号托盘位允许放货 = (hv & 0x01) == 1? true : false;
		} else if("巷道2号托盘位允许放货" == itemStr) {
			巷道2号托盘位允许放货 = (hv & 0x01) == 1? true : false;
		} else if("巷道1号托盘当前码垛箱数" == itemStr) {
			巷道1号托盘当前码垛箱数 = hv;
		} else if("巷道2号托盘当前码垛箱数" == itemStr) {
			巷道2号托盘当前码垛箱数 = hv;
		} else if("巷道1号托盘模板" == itemStr) {
			巷道1号托盘模板 = hv;
		} else if("巷道2号托盘模板" == itemStr) {
			巷道2号托盘模板 = hv;
		}else if("订单实时" == itemStr){
			// The record's code is grpItem, and a record is made only when the OPC value really
			// changed.
			last_上次订单实时数量 =订单实时数量;
			订单实时数量=hv;
			if(hold!=hv){
				deviceStatus(st.getID(), grpItem, String.valueOf(hv),"");
			}
		}else if("托盘实时" == itemStr){
			last_上次托盘实时数量 = 当前托盘实时数量;
			当前托盘实时数量=hv;
			if(hold!=hv){
				deviceStatus(st.getID(), grpItem, String.valueOf(hv),"");
			}
		}else if("码盘巷道工单号" == itemStr){
			last_上次工单号=工单号;
			工单号=hv; 
			if(hold!=hv){
				deviceStatus(st.getID(), grpItem, String.valueOf(hv),"");
			}
		} else if("error" == itemStr) {
			// Error changes go to MES through dataChangedToMes right away, not through jarr.
			String msg = getError(ERROR, hv);
			st.setErrorMsg(msg);
			if(msg != null) dso.emitError(st.getID(), msg);
			if(hold != hv) this.dataChangedToMes(st.getID(), grpItem, String.valueOf(hv), "");
		} else {
			// Items not handled here go to the superclass.
			super.adviseData(itemStr, oldValue, newValue);
		}
	}
	
	/**
	 * 按工单号结束对应的指令
	 * @param 工单号 工单号
	 */
	public void 订单完成(String 工单号) {
		Instruction inst = null;
		analyzer.getInstsContainer(this.getID());
		// The lookup uses the work order number as a string; if nothing is found, the call only
		// logs.
		inst = analyzer.findInstructionByWorkOrder(工单号);
		if(inst == null){
			debug(getID() + " 工单指令不存在 " + 工单号);
			return;
		}
		if(inst != null) 
			instLsnr.finish(inst);

	}
	/**
	 * 手动订单强制置成成功
	 * @param 工单号
	 */
	public void MES强制订单完成(String 工单号,String 强制政策) {
		// Policy "1" asks the PLC to force completion. Any other policy finishes the WCS
		// instruction directly.
		if("1".equals(强制政策)){
			发送命令电报(1, -1,"工单强制完成");
			debug(getID()+" 工单号："+工单号+" MES强制完成");
		}else{
			订单完成(工单号);
			debug(getID()+" 工单号："+工单号+" WCS强制完成");
		}
	}
	
	/**
	 * 获取设备的详细状态信息，本函数不产生对外的 opc 通讯。
	 */
	@Override
	public String 获取详细状态信息() {
		Chain st = device;
		// Optional rows for the not-executed and not-generated reasons are added only when those
		// reasons are non-null.
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>巷道有货请求<td>").append(st.isAvailAhead());
		sb.append("<tr><td>巷道1号托盘满托<td>").append(巷道1号托盘满托);
		sb.append("<tr><td>巷道2号托盘满托<td>").append(巷道2号托盘满托);
		sb.append("<tr><td>巷道1号托盘位允许放货<td>").append(巷道1号托盘位允许放货);
		sb.append("<tr><td>巷道2号托盘位允许放货<td>").append(巷道2号托盘位允许放货);
		sb.append("<tr><td>巷道1号托盘当前码垛箱数<td>").append(巷道1号托盘当前码垛箱数);
		sb.append("<tr><td>巷道2号托盘当前码垛箱数<td>").append(巷道2号托盘当前码垛箱数);
		sb.append("<tr><td>巷道1号托盘模板<td>").append(巷道1号托盘模板);
		sb.append("<tr><td>巷道2号托盘模板<td>").append(巷道2号托盘模板);
		sb.append("<tr><td>订单实时<td>").append(订单实时数量);
		sb.append("<tr><td>托盘实时<td>").append(当前托盘实时数量);
		sb.append("<tr><td>工单号<td>").append(工单号);
		sb.append("(上次为").append(last_上次工单号).append(")");
		if(未自动执行原因 != null)
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		if(未自动生成任务原因 != null)
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		return sb.toString();
	}

	/**
	 * 保存对象状态数据，以便系统下次启动时恢复
	 */
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		// 从文件中恢复状态 must read the same objects in the same order as written here.
		out.writeObject(palletNo);
	}

	/**
	 * 从对象状态数据恢复对象状态
	 */
	public void 从文件中恢复状态( ObjectInputStream in) throws IOException, ClassNotFoundException {
		palletNo = (String) in.readObject();
	}

	public boolean isOnline() {
		return device.isOnline();
	}
	public boolean isEmpty() {
		Chain st = device;
		return st.isEmpty();
	}
	
	@Override
	public boolean isRunning() {
		// Also counts as running whenever the chain has a direction set.
		if(super.isRunning()) return true;
		Chain st = device;
		if(st.getDirection() != null) return true;
		return false;
	}
	
	@Override
	public void 下发开机动作(String to) {
		// to must be a number; parseInt throws NumberFormatException otherwise.
		发送命令电报(Integer.parseInt(to),-1,"设备开关");	
	}
	
	@Override
	public void 下发设备报工启动停止(String to){
		发送命令电报(Integer.parseInt(to),-1,"巷道禁用");	
	}
	
	/**
	 * 下发MES任务
	 * @param inst MES任务
	 */
	@Override
	public void 下发MES工单任务(Instruction inst) {
		// Order: reset the count, then write order total, pallet total, template, zero box sizes
		// and work order number, then mark the instruction BUSY.
		发送命令电报(1,-1,"当前产量清零");
		发送命令电报(inst.getQty(),-1,"订单生产总量");
		// A pallet quantity of 0 is sent as 1.
		发送命令电报(inst.mlkqty==0?1:inst.mlkqty,-1,"托盘总量");
		String tym="";
		// The template gets a suffix from the address: template "5" at address 1 becomes 512. At
		// any other address tym stays empty, parseInt throws, and the later telegrams are not
		// sent.
		if("1".equals(String.valueOf(address))){
			tym=inst.getTemno()+"12";
		}else if("2".equals(String.valueOf(address))){
			tym=inst.getTemno()+"24";
		}
		发送命令电报(Integer.parseInt(tym),-1,"码盘信息");
		发送命令电报(0,-1,"巷道箱子长");
		发送命令电报(0,-1,"巷道箱子宽");
		发送命令电报(0,-1,"巷道箱子高");
		// workorder must parse as an int or the call throws before the status is set.
		int value = Integer.parseInt(inst.workorder);
		发送命令电报(value,-1,"工单号");
		inst.setStatus(Instruction.BUSY);
	}
	/**
	 * 下发码盘信息
	 */
	public void 下发MES指令(Instruction inst) {
		发送命令电报(Integer.parseInt(inst.getTemno()),-1,"码盘信息");
		inst.setStatus(Instruction.BUSY);
	}	
	/**
	 * 结束正在执行的机械手指令
	 */
	@Override
	public void 任务完成() {
		Instruction inst = null;
		List<Instruction> insts = analyzer.getInstsContainer(this.getID());
		// Finishes only the first instruction that is of type 机械手 and BUSY. If none matches in a
		// non-empty list, nothing is finished and nothing is logged.
		if(insts.size() > 0){
			for(int i = 0; i < insts.size(); i++){
				Instruction inst1 = insts.get(i);
				if("机械手".equals(inst1.getType()) && Instruction.BUSY.equals(inst1.getStatus())){
					inst = inst1;
					break;
				}
			}
			if(inst != null) instLsnr.finish(inst);
			
		}else{
			debug("机械手码盘任务完成时没有找到相应指令");
		}
	}	 
	
	/**
	 * 向设备开关项同步写入开机值，仅在未配置任务号时写入
	 * @param to 写入值
	 * @param taskNum 为"4"时写设备开关
	 */
	public void 下发开机动作1(String to,String taskNum) {
		int value = Integer.parseInt(to);
		// The labeled block lets a missing item group or alias leave early without writing.
		use: {
			ItemGroup ig = this.itemGroup;
			if(ig == null) break use;
			String str = "";
			// Only taskNum "4" maps to the device switch. Any other value looks up the alias "未知".
			if( "4".equals(taskNum) ){
				str = "设备开关";
			}else{
				str = "未知";
			}
			int ii = ig.indexOfItemByAlias(this, str);
			if(ii < 0) {
				debug("组" + ig.getName() + "未给设备 " + this + " 定义Opc Item：" + str);
				break use;
			}
			// The task-number lookup is skipped when jobNo is negative. The value is written only
			// when no task-number item applies; otherwise nothing is written.
			int jobIndex = jobNo >= 0? ig.indexOfItemByAlias(this, "任务号"): -1;
			if(jobIndex < 0) {	// 无任务号
				try {
					// A write failure is logged through error and not rethrown.
					ig.syncWrite(ii, value);
					if(debug > 1) debug(this + "执行单一任务" + value + " 的请求");
				} catch (Exception e) {
					error(e, this + "下发单一任务" + value + " 报文失败");
				}
			}
		}
	}
}
