/*
 * Bridges one press-type Chain device and MES. adviseData receives OPC signal changes and stores
 * them in fields. It rebuilds material codes from eight per-character signals, queues counters and
 * durations into jarr, and sends mode, request, state, job and error changes to MES at once.
 * checkState turns the stored fields into time and material strings and reports those that
 * changed. 定期请求管理系统处理数据 turns the 上料请求 and 人工物料确认 flags into MES calls, latched by the requestwms*
 * flags that adviseData clears when a signal drops. 定期上报Mes库存 flushes jarr.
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

//壓制設備
public class u538bu673a extends TransDevice<Chain> {
	
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	
	boolean 取货完成 = false;
	/**
	 * When true, checkState sends the completion telegram once, then clears this flag and resets
	 * removestatus.
	 */
	boolean 放货完成 = false;
	
	Position p_full;
	Position p_empty;
	Position p_pull;
	

	
	
	boolean 模式 = false;
	boolean 上料请求 = false;
	
	
	/**
	 * One character of the material code, filled by adviseData through stringToascii; checkState
	 * joins all eight into 生产物料.
	 */
	private String 物料第一位 = "";
	private String 物料第二位 = "";
	private String 物料第三位 = "";
	private String 物料第四位 = "";
	private String 物料第五位 = "";
	private String 物料第六位 = "";
	private String 物料第七位 = "";
	private String 物料第八位 = "";
	
	int 重量;
	
	
	boolean 人工物料确认 = false;
	int 设备状态;
	int removestatus = -1; 
	
	
	/**
	 * Joined by checkState as "h:m:s" without zero padding, so 8, 5, 0 gives "8:5:0".
	 */
	int 开机时间时 = 0;
	int 开机时间分 = 0;
	int 开机时间秒 = 0;
	
	int 关机时间时 = 0;
	int 关机时间分 = 0;
	int 关机时间秒 = 0;
	
	int 待机时长 = 0;
	int 生产时长 = 0;
	int 故障时长 = 0;
	
	
	
	private String 当前生产物料第一位 = "";
	private String 当前生产物料第二位 = "";
	private String 当前生产物料第三位 = "";
	private String 当前生产物料第四位 = "";
	private String 当前生产物料第五位 = "";
	private String 当前生产物料第六位 = "";
	private String 当前生产物料第七位 = "";
	private String 当前生产物料第八位 = "";
	
	
	
	
	int 当前生产数量 = 0;
	int 当前生产重量 = 0;
	
	
	/**
	 * Pending status records with one entry per producer/code pair; every access synchronizes on
	 * this array.
	 */
	JSONArray jarr = new JSONArray();
	/**
	 * dbName captured when the hour signal arrives, then used as the record code when checkState
	 * reports the time.
	 */
	private String openTimedb = "";
	private String closeTimedb = "";
	private String last_关机时间 = "";
	private String 关机时间 = "";
	private String last_开机时间 = "";
	private String 开机时间 = "";
	
	
	
	String 当前生产物料 = "";
	String last_当前生产物料 = "";
	String 生产物料 = "";
	String last_生产物料 = "";
	
	/**
	 * dbName of the first material character signal, used as the MES data item for 生产物料.
	 */
	private String cpxxdb = "";
	private String nowcpxxdb = "";
	private boolean requestwms;
	private boolean requestwmsIn;
	/**
	 * Set after a successful feed request so it is not repeated while 上料请求 stays on; adviseData
	 * clears it when the request bit drops.
	 */
	private boolean requestwmsOut;
	private boolean requestwmsmanual;
	
	int 条码异常值 = 0;

	
	//当前已生产数量
	private int 当前已生产数量 = 0; 
	private int 当前已生产合格数 = 0; 
	private int 当前已生产不合格数 = 0; 
	
	//当天用电量
	private int 当天用电量 = 0; 
	
	//累计用电量
	private int 累计用电量 = 0;

	/**
	 * Wraps a new Chain with the given ID and starts with an empty instruction queue.
	 */
	public u538bu673a(String deviceID) {
		super(new Chain(deviceID));
		instQueue = new Queue<Instruction>();
		
	}
	
	@Override
	public void 定期请求管理系统处理数据() { 	
		Chain chain = device;
		
		// A negative interval, where the clock went back, is not throttled.
		long interval = System.currentTimeMillis() - 最近向MES请求任务时间;
		if (interval < 30000 && interval >= 0) {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		} 	
		
//压制上料请求
		if(!requestwmsOut && 上料请求){
			// A blank material code returns from the whole pass, so the manual-confirm branch
			// below is skipped as well.
			if (生产物料 == null || "".equals(生产物料.trim())) {
				debug(chain.getID() + "压制上料请求，物料异常，物料：" + 生产物料);
				return;
			}
			
			System.out.println(chain.getID()+"压制上料请求");
			debug(chain.getID() + "压制上料请求，后续不再请求");
			
			// The latch and timestamp are set only when recvMesMessage returns true, so a failed
			// call is retried on the next pass with no 30-second wait.
			String result = HttpClientUtil.callMesService(6, getID(),"3",生产物料);
			if (recvMesMessage(result, "压制上料请求", "") == true) {
				requestwmsOut = true;
				最近向MES请求任务时间 = System.currentTimeMillis();
			}
		}
		
		if(!requestwmsmanual && 人工物料确认){
			debug(chain.getID() + "人工物料确认,当前生产物料:"+生产物料);
			if (生产物料 == null || "".equals(生产物料.trim())) {
				debug(chain.getID() + "人工物料确认，物料异常，物料：" + 生产物料);
				return;
			}

			// A non-empty reply is parsed as an int and written back as the 排产确认结果 telegram. An
			// empty reply only refreshes the timestamp, so the retry waits 30 seconds.
			String result = recvMesMessage1(HttpClientUtil.callMesService(11,getID(),"7",生产物料),"人工物料确认","");
			if(!"".equals(result)){
				requestwmsmanual = true;
				最近向MES请求任务时间 = System.currentTimeMillis();
				发送命令电报(Integer.parseInt(result), -1, "排产确认结果");
			}else{
				debug(chain.getID() + "人工物料确认，调用wms服务失败");	
				最近向MES请求任务时间 = System.currentTimeMillis();
			}
		}
 	}
	

	@Override
	public void checkState(){
		Chain chain = device;
		//关机时间
		关机时间 = 关机时间时+":"+关机时间分+":"+关机时间秒;
		// last_关机时间 starts empty, so the first pass always reports, for example "0:0:0".
		if(!last_关机时间.equals(关机时间)) {
			debug(chain.getID() + "关机时间："+关机时间);
			deviceStatus(chain.getID(), closeTimedb , 关机时间, "");
			last_关机时间 = 关机时间;
		}
		
		//开机时间
		开机时间 = 开机时间时+":"+开机时间分+":"+开机时间秒;
		if(!last_开机时间.equals(开机时间)) {
			debug(chain.getID() + "开机时间："+开机时间);
			deviceStatus(chain.getID(), openTimedb , 开机时间, "");
			last_开机时间 = 开机时间;
		}

		//生产物料
		last_生产物料 = 生产物料;
		生产物料 = 物料第一位+物料第二位+物料第三位+物料第四位+物料第五位+物料第六位+物料第七位+物料第八位;
		if(!last_生产物料.equals(生产物料)) {
			debug(chain.getID() + "生产物料："+生产物料);
			dataChangedToMes(chain.getID(), cpxxdb , 生产物料, "");
		}
		
		//当前生产物料
		last_当前生产物料 = 当前生产物料;
		当前生产物料 = 当前生产物料第一位+当前生产物料第二位+当前生产物料第三位+当前生产物料第四位+当前生产物料第五位+当前生产物料第六位+当前生产物料第七位+当前生产物料第八位;
		if(!last_当前生产物料.equals(当前生产物料)) {
			debug(chain.getID() + "当前生产物料："+当前生产物料);
			dataChangedToMes(chain.getID(), nowcpxxdb , 当前生产物料, "");
		}
		
		if(放货完成) {
			发送命令电报(1, -1, "AGV上料完成");
			放货完成 = false;
			removestatus = -1;
		}
	}
	
	
	/**
	 * Stamps the record with local time as "yyyy-MM-dd HH:mm:ss" and replaces any queued record
	 * for the same producer and code.
	 */
	public void deviceStatus(String producer, String code, String value, String remark) {
		Date val = new Date(System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = df.format(val);
		synchronized (jarr) {
		// 同一设备同一数据项只保留最新一条
		if(jarr.size()>0){
			for(int i = 0;i<jarr.size();i++){
				JSONObject jsonobj = (JSONObject) jarr.get(i);
				if(producer.equals(jsonobj.getString("producer")) && code.equals(jsonobj.getString("code"))){
					jarr.remove(i);
				} 
			}
		}
		JSONObject o = new JSONObject();
		o.put("producer", producer);
		o.put("code", code);
		o.put("value", value);
		o.put("changetime", time);
		o.put("remark", remark);
		jarr.add(o);
		}

	}
	
	@Override
	public void 定期上报Mes库存() {
		Chain chain = device;
		synchronized (jarr) {
			if(jarr.size()>0)
				if(deviceStatusToMes(chain.getID(), jarr.toJSONString())) {
					jarr.clear();
				}
		}
	}
	
	
	@Override
	protected void adviseData(String dbName, String segName, Variant oldValue, Variant newValue) {
		Chain chain = device;
		// MES is notified only when the new value differs from the old one.
		int val = newValue.iValue;
		int oldVal = oldValue.iValue;
		if (debug >= 3)
			debug("信号 " + segName + " 当前值＝" + val);
		
		if("模式" == segName){
			// Only bit 0 counts: 3 gives true and 2 gives false.
			if((val & 0x1) == 1){
				模式 = true;
			}else{
				模式 = false;
			}
			
			if(oldVal != val)
				dataChangedToMes(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("上料请求" == segName){
			if((val & 0x1) == 1){
				上料请求 = true;
			}else{
				上料请求 = false;
				requestwmsOut = false;
			}
			
			if(oldVal != val)
				dataChangedToMes(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("物料第一位" == segName){
			物料第一位 = stringToascii(val);
			// Only the first character's dbName is kept; checkState reports the joined code under
			// it.
			this.cpxxdb = dbName;
		}
		
		else if("物料第二位" == segName){
			物料第二位 = stringToascii(val);
		}
		
		else if("物料第三位" == segName){
			物料第三位 = stringToascii(val);
		}
		
		else if("物料第四位" == segName){
			物料第四位 = stringToascii(val);
		}
		
		else if("物料第五位" == segName){
			物料第五位 = stringToascii(val);
		}
		
		else if("物料第六位" == segName){
			物料第六位 = stringToascii(val);
		}
		
		else if("物料第七位" == segName){
			物料第七位 = stringToascii(val);
		}
		
		else if("物料第八位" == segName){
			物料第八位 = stringToascii(val);
		}
		
		else if("人工物料确认" == segName){
			if((val & 0x01) == 1){
				人工物料确认 = true;
			}else{
				人工物料确认 = false;
				requestwmsmanual = false;
			}
			
			if(oldVal != val)
				dataChangedToMes(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("设备状态" == segName){
			设备状态 = val;
			if(oldVal != val)
				dataChangedToMes(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("开机时间时" == segName){
			openTimedb = dbName;
			开机时间时 = val;
		}
		
		else if("开机时间分" == segName){
			开机时间分 = val;
		}
		
		else if("开机时间秒" == segName){
			开机时间秒 = val;
		}
		
		else if("关机时间时" == segName){
			closeTimedb = dbName;
			关机时间时 = val;
		}
		
		else if("关机时间分" == segName){
			关机时间分 = val;
		}
		
		else if("关机时间秒" == segName){
			关机时间秒 = val;
		}
		
		else if("待机时长" == segName){
			待机时长 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("生产时长" == segName){
			生产时长 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("故障时长" == segName){
			故障时长 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		
		else if("当天用电量" == segName){
			当天用电量 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("累计用电量" == segName){
			累计用电量 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		
		else if("当前生产物料第一位" == segName){
			当前生产物料第一位 = stringToascii(val);
			this.nowcpxxdb = dbName;
		}
		
		else if("当前生产物料第二位" == segName){
			当前生产物料第二位 = stringToascii(val);
		}
		
		else if("当前生产物料第三位" == segName){
			当前生产物料第三位 = stringToascii(val);
		}
		
		else if("当前生产物料第四位" == segName){
			当前生产物料第四位 = stringToascii(val);
		}
		
		else if("当前生产物料第五位" == segName){
			当前生产物料第五位 = stringToascii(val);
		}
		
		else if("当前生产物料第六位" == segName){
			当前生产物料第六位 = stringToascii(val);
		}
		
		else if("当前生产物料第七位" == segName){
			当前生产物料第七位 = stringToascii(val);
		}
		
		else if("当前生产物料第八位" == segName){
			当前生产物料第八位 = stringToascii(val);
		}
		
		else if("当前已生产数量" == segName){
			当前已生产数量 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("当前已生产合格数" == segName){
			当前已生产合格数 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("当前已生产不合格数" == segName){
			当前已生产不合格数 = val;
			if(oldVal != val)
				deviceStatus(chain.getID(), dbName, String.valueOf(val), "");
		}
		
		else if("jobNo" == segName) {
			// The previous job number is kept in lastJobNo before the new one is stored.
			lastJobNo = jobNo;
			jobNo = val;
			if(oldVal != val)
				dataChangedToMes(chain.getID(), dbName, String.valueOf(val), "");
		}
		else if("error" == segName){
			// The message is set on the chain even when it is null; only a non-null message is
			// emitted.
			String err = getError(ERROR, val);
			chain.setErrorMsg(err);
			if (err != null) {
				dso.emitError(chain.getID(), err);
			}
			if(oldVal != val)
				dataChangedToMes(chain.getID(), dbName, String.valueOf(val), "");
		}
		else super.adviseData(segName, oldValue, newValue);
	}

	/**
	 * Scans 码盘 instructions for a BUSY one and the first READY one. With [READY a, BUSY b, READY
	 * c], ins3 becomes a and ins2 becomes b, the loop breaks at c, and a is dispatched.
	 */
	@Override
	public void 订单完成() {
		List<Instruction> list = analyzer.getInstsContainer(getID());
		Instruction ins2 = null;
		Instruction ins3 = null;
		for (int i = 0; i < list.size(); i++) {
			Instruction ins = list.get(i);
			if ("码盘".equals(ins.getType())) {
				if (Instruction.BUSY.equals(ins.getStatus())) {
					ins2 = ins;
				} else if (Instruction.READY.equals(ins.getStatus())) {
					if (ins3 == null) {
						ins3 = ins;
					}
					if (ins2 != null) {
						break;
					}
				}
			}
		}
		
		if (ins2 != null && ins3 != null) {
			下发MES工单任务(ins3);
		}	
	}


	/**
	 * Indexed by the error signal value 1 to 5; index 0 stays null.
	 */
	static final String[] ERROR = new String[6];
	static {
		ERROR[1] = "机械手急停报警";
		ERROR[2] = "1号2号托盘位光栅触发（有人进入）";
		ERROR[3] = "3号4号托盘位光栅触发（有人进入）";
		ERROR[4] = "机器人报警";
		ERROR[5] = "机械手通讯异常";
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer buf = new StringBuffer();
		buf.append("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr><th>监视项<th>当前值");

		return buf.toString();
	}

	

	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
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
		if (super.isRunning())
			return true;
		Chain chain = device;
		if (chain.getDirection() != null)
			return true;
		return false;
	}



	@Override
	public void 下发MES工单任务(Instruction ins) {
		
	}
	
	@Override
	public void 反馈mes任务状态(Instruction ins) {
		if (ins.getFootprint() == null) {
			return;
		}
		List<Instruction> li = new ArrayList<Instruction>();
		li.add(ins);
		instLsnr.notifyInstuctionsStatus(li);
	}
	
	@Override
	public void 下发物料信息(String wisdom,String batch) {
		发送命令电报(1, -1, "排产确认请求");
		if(wisdom.length() > 0){
			for(int i=0 ;i<wisdom.length() ;i++){
				System.out.println(wisdom.charAt(i));
				发送命令电报(Integer.parseInt(asciiToString(String.valueOf(wisdom.charAt(i)))), -1, ("排产物料信息"+(i+1)).intern());
			}
		}else{
			return;
		}
	}
	
	/**
	 * type "4" targets 设备开关 and anything else looks up "未知". The call returns without writing if
	 * there is no item group, if the alias is missing, or if jobNo >= 0 and the group defines 任务号.
	 * Write errors are logged, not thrown.
	 */
	public void 下发开机动作1(String itemValue,String type) { 
		int indi = Integer.parseInt(itemValue);
		ItemGroup ig = this.itemGroup;
		if (ig == null) {
			return;
		}
		String item = "";
		if ("4".equals(type)) {
			item = "设备开关";
		}else{
			item = "未知";
		}
		int idx = ig.indexOfItemByAlias(this, item);
		if (idx < 0) {
			debug("组" + ig.getName() + "未给设备 " + this + " 定义Opc Item：" + item);
			return;
		}
		if (jobNo >= 0 && (ig.indexOfItemByAlias(this, "任务号") >= 0)) {	
			return;
		}
		try {
			ig.syncWrite(idx, indi);
			if (debug > 1) {
				debug(this + "执行单一任务" + indi + " 的请求");
			}
		} catch (Exception e) {
			error(e, this + "下发单一任务" + indi + " 报文失败");
		}
	}
	
	@Override
	public void 下发开机动作(String type) {
		发送命令电报(Integer.parseInt(type), -1, "设备开关");
	}
}
