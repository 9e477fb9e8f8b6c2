/*
 * Drives a packaging device wrapped around a Chain. PLC signal changes arrive through adviseData
 * and update the boolean and integer fields. Status changes are queued by deviceStatus in the
 * shared jarr buffer, which 定期上报Mes库存 sends to MES; both methods lock on jarr. 定期请求管理系统处理数据
 * throttles its MES calls, and when the missing-material or empty-hopper flags set by adviseData
 * are on, it posts the matching request and clears the flag if MES accepts it. Work orders go to
 * the PLC through 下发MES工单任务 and are finished through 订单完成. Saved state adds height and
 * materialType after the superclass data.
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

public class u5305u88c5u673a  extends TransDevice<Chain>{
	
	boolean   入库口 =  false;
	boolean   未找到任务时自动托盘退回;
	boolean   autoConfirm = false;
	boolean   未扫码自动退出;
	boolean   requestwms = false;
	
	/**
	 * Set from the "订单实时" signal; the value it held before each update is kept in last_上次订单实时数量.
	 */
	int       订单实时数量 ;
	int       last_上次订单实时数量 ;
	Instruction   last_agv正在执行的指令 ;
	Instruction   agv正在执行的指令 ;
	Position  p_full;
	Position  p_empty;
	Position  p_pull;
	int       agv_phase =  0;
	int		  开机准备时间 ;
	int		  设备运转时间 ;
	int		  待机时间 ;
	/**
	 * Set from the "包装机工单号" signal; checkState reports a value of 0 or less as having no active
	 * order.
	 */
	int		  工单号 ;
	int		  last_上次工单号 ;
	boolean   订单完成 = false;
	boolean   缺料请求 = false;
	boolean	  料斗已到位 = false;
	boolean	  请求取空料斗 = false;
	boolean	  料斗已取走 = false;
	boolean   所有设备就绪 = false;
	boolean   有货 = false;
	boolean   包装机运行状态 = false;
	/**
	 * Compared in 定期请求管理系统处理数据 so that MES is called at most once every 30 seconds.
	 */
	protected volatile long   最近向MES请求任务时间;
	
	public u5305u88c5u673a(String machineID){
		super(new Chain(machineID));
		instQueue = new Queue<Instruction>();
	}
	
	/**
	 * Table of error texts passed to getError with the "error" signal value; entry 0 is null.
	 */
	static final String[] ERROR = {null,"包装机故障","AGV对接故障","包装机通讯异常"};	
	
	@Override
	public void checkState(){
		Chain dev = device;
		JkManager jk = (JkManager)instLsnr;
		String type = "0";
		if(jk.deviceLinked(null,this) && dev.isOnline()){
			if(dev.isOnline() && dev.getErrorMsg()!= null)type = "2";else
			if(dev.isOnline() && 工单号 <= 0)type = "3";else
			if(dev.isOnline() && 工单号 > 0)type = "1";
		}
		else type = "4";
		debug(dev.getID()+"type="+type);
		deviceStatus(dev.getID(), "9999" ,type ,"" );
	}
	
	@Override
	public void 定期请求管理系统处理数据(){
		未自动生成任务原因 = null;
		Chain dev = device;
		if(!dev.isOnline()){
			未自动生成任务原因 = "未联机启动";
			return;
		}
		// The duration >= 0 check means a negative difference does not block. Example: a telegram
		// sent 3000 ms ago makes this return and records the reason.
		long duration = System.currentTimeMillis()-最近发送电报时间;
		if(duration < 5000 && duration >= 0){
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return; 
		}
		duration = System.currentTimeMillis()-最近向MES请求任务时间;
		if(duration < 1000*30 && duration >= 0){
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		}
		// A missing-material request is sent only while the device has no goods ahead. If MES does
		// not accept it, the flag stays set and the request is retried in a later round, unless
		// adviseData resets the flag first.
		if(缺料请求 && !dev.isAvailAhead()){
			debug(dev.getID()+"缺料请求，后续不再请求" + " 工单号 " + 工单号);
			String mllx = getID();
			String msgreceived = HttpClientUtil.callMesService(7,new Object[]{mllx,"5","3",0,工单号});
			if(recvMesMessage(msgreceived,"缺料请求", "")){
				缺料请求 = false;   //请求成功后不再重复请求
				未自动生成任务原因 = "";
			}
		}
		// The empty-hopper request is the opposite case and is sent only while goods are ahead.
		if(请求取空料斗 && dev.isAvailAhead()){
			debug(dev.getID()+"请求取空料斗请求，后续不再请求" + " 工单号 " + 工单号);
			String mllx = getID();
			String msgreceived = HttpClientUtil.callMesService(7,new Object[]{mllx,"5","4",0,工单号});
			if(recvMesMessage(msgreceived,"请求取空料斗", "")){
				请求取空料斗 = false;   //请求成功后不再重复请求
				未自动生成任务原因 = "";
			}
		}
	}

	/**
	 * Pending status changes; each holds producer, code, value, changetime and remark.
	 */
	JSONArray jarr = new JSONArray();
	public void deviceStatus(String mllx,String id,String trait_value, String args) {
		Date date = new Date(System.currentTimeMillis()); // date对象检出现在的时间
		// A new formatter is made on each call, so a SimpleDateFormat, which is not thread-safe,
		// is never shared between callers.
		SimpleDateFormat formaatting = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss"); // 格式化对象
		String changetime = formaatting.format(date); // 转换成字符串
		synchronized (jarr) {
		if (jarr.size() > 0) {
			// Drops earlier entries with the same producer and code, so only the latest value for
			// that pair is sent.
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject one = (JSONObject) jarr.get(i);
				if (mllx.equals(one.getString("producer")) && id.equals(one.getString("code"))) {
					jarr.remove(i);
				}
			}
		}
		JSONObject json = new JSONObject();
		json.put("producer", mllx);
		json.put("code", id);
		json.put("value", trait_value);
		json.put("changetime", changetime);
		json.put("remark", args);
		jarr.add(json);
		}
	}

	/**
	 * 定期向MES 系统上报设备状态变化数据。
	 */
	@Override
	public void 定期上报Mes库存(){
		Chain dev = device;
		// The lock is held during the MES call, so any deviceStatus caller waits until the upload
		// returns.
		synchronized (jarr) { 
			if (jarr.size() > 0) { // 如果有变化数据
				boolean submitted = deviceStatusToMes(dev.getID(), jarr.toJSONString()); // 将状态变化数据上报到mes
				if (submitted) { // 请求成功，清理已发送成功的集合
					jarr.clear();   //只有在上报成功后,才可清空,否则在下一轮再上传
				}
			}
		}
	}	
	
	/**
	 * 处理PLC信号变化，更新包装机状态，并记录需上报MES的状态数据。
	 */
	@Override
	protected void adviseData(String svr,String id,Variant v,Variant newValue) {	
		Chain dev = device;
		// iValue of the previous variant and of the new one; bit 0 of the new value gives each
		// boolean flag.
		int value = newValue.iValue;
		int lastValue = v.iValue;
		if(debug >= 3)debug("信号 " + id + " 当前值＝"+value);
		// Ids are compared by reference, so they match only when the caller passes the same String
		// instance, such as an interned literal.
		if("包装机运行状态"==id){
			包装机运行状态 = ((value & 0x01) == 0x01)?true:false;
			if(lastValue != value){
				deviceStatus(dev.getID(), svr ,String.valueOf(value),"");
			}
		} else
		if("包装机就绪"==id){
			boolean ready = dev.isOnline();
			// The device's online flag follows bit 0 and is set only when it differs.
			if(ready != (((value & 0x01) == 0x01)?true:false))dev.setOnline(((value & 0x01) == 0x01)?true:false);
			if(ready && !((value & 0x01) == 0x01)){
				debug(".线体开机启动切换到未启动");
			}
		} else
		if("所有设备就绪"==id){
			所有设备就绪 = (value & 0x01) == 0x01 ? true:false;
		} else
		if("有货"==id){
			有货 = (value & 0x01) == 0x01 ? true:false;
			if(dev.isAvailAhead() != ((value & 0x01) == 0x01 ? true:false)){
				dev.setAvailAhead((value & 0x01) == 0x01 ? true:false);
			}
		} else 	
		if("订单完成"==id){
			// Fires only on a change to exactly 1. It then sends telegram value 1 and finishes the
			// instruction for the current 工单号; any other update sets 订单完成 to false.
			if(v.iValue != value && (value ==1)){
				debug(".订单完成");					
				发送命令电报(1, -1,"订单确认完成");
				订单完成(String.valueOf(工单号));
			} else{				
				订单完成 = false;
			}
		} else 
		if("缺料请求"==id){
			缺料请求 = (value & 0x01) == 0x01 ? true:false;
		} else 
		if("料斗已到位"==id){
			料斗已到位 = (value & 0x01) == 0x01 ? true:false;
		} else 
		if("请求取空料斗"==id){
			请求取空料斗 = (value & 0x01) == 0x01 ? true:false;
		} else 
		if("料斗已取走"==id){
			料斗已取走 = (value & 0x01) == 0x01 ? true:false;
		} else 
		if("订单实时"==id){ //变化时记录待上报的状态
			// Example: 40 becomes 41, so last_上次订单实时数量 is 40 and "41" is queued under code svr.
			last_上次订单实时数量 = 订单实时数量;
			订单实时数量 = value;
			if(lastValue != value){
				deviceStatus(dev.getID(), svr ,String.valueOf(value),"");
			} 			
		} else 
		if("开机准备时间"==id){ //变化时记录待上报的状态
			开机准备时间 = value;
			if(lastValue != value){
				deviceStatus(dev.getID(), svr ,String.valueOf(value),"");
			} 			
		} else
		if("设备运转时间"==id){ //变化时记录待上报的状态
			设备运转时间 = value;
			if(lastValue != value){
				deviceStatus(dev.getID(), svr ,String.valueOf(value),"");
			} 		
		} else
		if("待机时间"==id){ //变化时记录待上报的状态
			待机时间 = value;
			if(lastValue != value){
				deviceStatus(dev.getID(), svr ,String.valueOf(value),"");
			} 		   		
		} else
		if("包装机工单号"==id){
			last_上次工单号 = 工单号;
			工单号 =  value;
			if(lastValue != value){
				deviceStatus(dev.getID(), svr ,String.valueOf(value),"");
			} 			
		} else
		if("error"==id){
			// The error text is stored on the device and emitted. Unlike other signals, the change
			// goes directly to dataChangedToMes rather than into jarr.
			String error = getError(ERROR,value);
			dev.setErrorMsg(error);
			if(error != null) dso.emitError(dev.getID(), error);
			if(lastValue != value){
				dataChangedToMes(dev.getID(), svr ,String.valueOf(value),"");
			} 			
		} else{ 
			// Any other id goes to the superclass without svr.
			super.adviseData(id, v, newValue);
		}
	}

	@Override
	public void 订单完成(String gdh) {
		analyzer.getInstsContainer(getID()); 
		// Looks up the instruction by work-order string; when none is found it logs and returns
		// without finishing anything.
		Instruction inst = analyzer.findInstructionByWorkOrder(gdh);
		if(inst == null){
			debug(getID() + " 工单指令不存在 " + gdh);
			return;
		}			
		if(inst != null)
		{
			instLsnr.finish(inst);
		}
	}
	
	/**
	 * 强制完成工单：参数为1时通知PLC完成，否则由WCS完成与该工单号关联的指令。
	 */
	@Override
	public void MES强制订单完成(String id, String args) {
		// Only the exact string "1" sends the PLC command; any other value, including null,
		// completes the instruction inside WCS.
		if("1".equals(args)){
			发送命令电报(1, -1,"工单强制完成");
			debug(getID()+" 工单号："+id +" MES强制完成");						
		} else{
			订单完成(id);
			debug(getID()+" 工单号："+id +" WCS强制完成");						
		}
	}	
	
	@Override
	public String 获取详细状态信息() {
		Chain dev = device;
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>包装机运行状态<td>").append(包装机运行状态);	
		sb.append("<tr><td>包装机就绪<td>").append(dev.isOnline());
		sb.append("<tr><td>所有设备就绪<td>").append(所有设备就绪);
		sb.append("<tr><td>有货<td>").append(有货);
		sb.append("<tr><td>订单完成<td>").append(订单完成);
		sb.append("<tr><td>缺料请求<td>").append(缺料请求);
		sb.append("<tr><td>料斗已到位<td>").append(料斗已到位);
		sb.append("<tr><td>请求取空料斗<td>").append(请求取空料斗);
		sb.append("<tr><td>料斗已取走<td>").append(料斗已取走);
		sb.append("<tr><td>订单实时<td>").append(订单实时数量);
		sb.append("<tr><td>开机准备时间<td>").append(开机准备时间);
		sb.append("<tr><td>设备运转时间<td>").append(设备运转时间);
		sb.append("<tr><td>待机时间<td>").append(待机时间);
		sb.append("<tr><td>工单号<td>").append(工单号)
		  .append("(上次为").append(last_上次工单号).append(")");
		sb.append("<tr><td>请求上位系统<td>").append(requestwms);
		// The last telegram's bytes are decoded with the platform default charset.
		if(最近下发给PLC的电报 != null)sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));		
		if(最近发送电报时间 >0 )sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));	
		if(未自动执行原因 != null)sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		if(未自动生成任务原因 != null)sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		return sb.toString();
	}
	
	@Override
	public void 保存状态到文件( ObjectOutputStream oos) throws IOException{
		super.保存状态到文件(oos);  
		// Write order must match 从文件中恢复状态: height, then the marker 3, then materialType.
		oos.writeInt(height);
		oos.writeInt(3); //大于0时恢复状态会读取物料类型
		oos.writeObject(materialType);
	}

	@Override
	public void 从文件中恢复状态( ObjectInputStream ois) throws IOException, ClassNotFoundException{
		super.从文件中恢复状态(ois);
		height = ois.readInt(); 
		// materialType is read only when the marker is positive.
		if(ois.readInt() > 0){
			materialType = (String)ois.readObject();
		}
	}

	@Override
	public boolean isOnline(){
		return device.isOnline();	
	}
	
	@Override
	public boolean isEmpty(){
		return device.isEmpty();	
	}

	@Override
	public boolean isRunning() {
		// Counts as running if the superclass says so or if the device has any direction set.
		if(super.isRunning())return true;
		if(device.getDirection()!= null)return true;
		return false;
	}	

	@Override
	public void 下发开机动作(String svr) {
		
	}

	@Override
	public void 下发MES工单任务(Instruction inst) {
		// Three telegrams in order: output reset, order total, work order. Integer.parseInt throws
		// on a non-numeric workorder after the first two telegrams are sent, and the status then
		// stays unchanged.
		发送命令电报(1, -1,"当前产量清零");
		发送命令电报(inst.getQty(), -1,"订单生产总量");
		发送命令电报(Integer.parseInt(inst.workorder), -1,"工单号");
		inst.setStatus(Instruction.BUSY);		
	}

	@Override
	public void 反馈mes任务状态(Instruction ist) {
		// Listeners are told only about instructions that have a footprint.
		if(ist.getFootprint() != null){
			List<Instruction> leaveList = new ArrayList<Instruction>();
			leaveList.add(ist);
			instLsnr.notifyInstuctionsStatus(leaveList);
		}
	}

	/**
	 * values must line up with itemIds by index. The write is synchronous, and any exception is
	 * logged and not passed on.
	 */
	private void writeMessageWithOpc(int[] values, String[] itemIds) {
		ItemGroup group = getItemGroup();
		try {
			int[] iHandles = group.getIndex(itemIds);		
			group.syncWrite(iHandles, iHandles.length, values);
			if(debug > 1)debug("给PLC下发电报  下发MES工单任务");
		} catch (Exception e) {
			debug(e + " when write command " + "下发MES工单任务");
		}
	}
	
}
