/*
 * Drives one Chain device from PLC signals and relays its state to a MES service. adviseData
 * receives each changed signal by alias, stores it in a field and reports most changes at once
 * through dataChangedToMes. checkState builds the time strings and eight-part material codes from
 * those fields and reports them when they change. 定期请求管理系统处理数据 sends full, empty and
 * manual-confirmation requests to MES at most once per 30 seconds. Each request sets a latch that
 * only the falling edge of its signal in adviseData clears. Commands go back down through 发送命令电报
 * and direct OPC item writes.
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

public class u6df7u6599u673a extends TransDevice<Chain> {
	/**
	 * Lookup table handed to getError when the "error" signal changes.
	 */
	static final String[] ERROR = {null, "未知"};
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean 取货完成 = false;
	boolean 放货完成 = false;
	Position p_full;
	Position p_empty;
	Position p_pull;	
	boolean 模式 = false;
	boolean 空盅请求 = false;
	boolean 是否有货 = false;
	boolean 满盅请求 = false;
	/**
	 * Compared against 条码异常值 and 0 before a full request is allowed.
	 */
	int 料盅条码;
	private String 物料第一位="";
	private String 物料第二位="";
	private String 物料第三位="";
	private String 物料第四位="";
	private String 物料第五位="";
	private String 物料第六位="";
	private String 物料第七位="";
	private String 物料第八位="";
	
	
	int 重量 = 0;
	boolean 人工物料确认= false;
	int 设备状态;
	int removestatus = -1;
	//开机时间
	int 开机时间时 = 0;
	int 开机时间分 = 0;
	int 开机时间秒 = 0;	
	//关机时间
	int 关机时间时 = 0;
	int 关机时间分 = 0;
	int 关机时间秒 = 0;
	//待机时长
	int 待机时长 = 0;
	//生产时长
	int 生产时长 = 0;
	//故障时长
	int 故障时长 = 0;
	//当前生产物料 - 字符转ASCI码
	private String 当前生产物料第一位="";
	private String 当前生产物料第二位="";
	private String 当前生产物料第三位="";
	private String 当前生产物料第四位="";
	private String 当前生产物料第五位="";
	private String 当前生产物料第六位="";
	private String 当前生产物料第七位="";
	private String 当前生产物料第八位="";
	
	//当前生产数量
	int 当前生产数量 = 0;
	//当前生产重量
	int 当前生产重量 = 0;
	
	/**
	 * Holds status entries built by deviceStatus, at most one per producer and code pair when
	 * entries are added one at a time.
	 */
	JSONArray jarr = new JSONArray();
	
	private String openTimedb;
	private String closeTimedb;
	//关机时间
   	private  String last_关机时间 = "";
    private  String 关机时间 = "";
    //开机时间
    private  String last_开机时间 = "";
    private  String 开机时间 = "";
    //当前生产物料
    String 当前生产物料 = "";
    String last_当前生产物料 = "";
    //生产物料
    String 生产物料 = "";
    String last_生产物料 = "";
    /**
     * OPC address of the first material signal; checkState reports the whole eight-part code under
     * it.
     */
    private String cpxxdb="";//点位数据类属性
    private String nowcpxxdb="";//点位数据类属性
    /**
     * The three request latches below stay true after a successful MES call until adviseData sees
     * the matching signal drop.
     */
    private boolean requestwms;
    private boolean requestwmsIn;
    private boolean requestwmsOut;
    private boolean requestwmsmanual;
    /**
     * With the default 0, this check and the explicit zero check in the full request are the same
     * test.
     */
    int 条码异常值=0;
    
    private int 当天用电量=0;
    private int 累计用电量=0;

	public u6df7u6599u673a(String id) {
		super(new Chain(id));
		// Each instance gets its own instruction queue.
		instQueue = new Queue<>();
	}
	
	@Override public void checkState(){
		Chain st = device;
		//离开AGV取货完成
		if(取货完成){
			发送命令电报(1,-1,"AGV取货完成");
			取货完成=false;
			removestatus=-1;
		}
		//离开AGV放货完成
		if(放货完成){
			发送命令电报(1,-1,"AGV放货完成");
			放货完成=false;
			removestatus=-1;
		}
		//关机时间
		关机时间=关机时间时+":"+关机时间分+":"+关机时间秒;
		if(!last_关机时间.equals(关机时间)){
			debug(st.getID()+"关机时间："+关机时间);
			dataChangedToMes(st.getID(), closeTimedb, 关机时间, "");
			last_关机时间=关机时间;
		}
		//开机时间
		开机时间=开机时间时+":"+开机时间分+":"+开机时间秒;
		if(!last_开机时间.equals(开机时间)){
			debug(st.getID()+"开机时间："+开机时间);
			dataChangedToMes(st.getID(), openTimedb, 开机时间, "");
			last_开机时间=开机时间;
		}
		//生产物料
		last_生产物料=生产物料;
		生产物料=物料第一位+物料第二位+物料第三位+物料第四位+物料第五位+物料第六位+物料第七位+物料第八位;
		if(!last_生产物料.equals(生产物料)){
			debug(st.getID()+"生产物料："+生产物料);
			dataChangedToMes(st.getID(), cpxxdb, 生产物料, "");
		}
		//当前生产物料
		last_当前生产物料=当前生产物料;
		当前生产物料=当前生产物料第一位+当前生产物料第二位+当前生产物料第三位+当前生产物料第四位+当前生产物料第五位+当前生产物料第六位+当前生产物料第七位+当前生产物料第八位;
		if(!last_当前生产物料.equals(当前生产物料)){
			debug(st.getID()+"当前生产物料："+当前生产物料);
			dataChangedToMes(st.getID(), nowcpxxdb, 当前生产物料, "");
		}
	}

	@Override public void 定期请求管理系统处理数据(){
		Chain st = device;
		//请求间隔时间限制
		long msPeriod = System.currentTimeMillis() -最近向MES请求任务时间 ;
		// Example: the last request was 12000 ms ago, so all three requests are skipped this
		// cycle. A negative gap, from a clock set back, does not block.
		if(msPeriod<30000&&msPeriod>=0){
			未自动生成任务原因="离最近向MES请求任务间隔不足30秒";
			return ;
		}
		//满盅请求
		if(!requestwmsIn){
			满盅:
			if(满盅请求==true){
				// Any failed check skips only the full request for this cycle; the empty and
				// manual requests still run.
				if(料盅条码==条码异常值||料盅条码==0){
					debug(st.getID()+"满盅请求，条码异常，条码值："+料盅条码);
					break 满盅;
				}
				if(生产物料==null||"".equals(生产物料.trim())){
					debug(st.getID()+"满盅请求，物料异常，物料："+生产物料);
					break 满盅;
				}
				if(重量==0){
					debug(st.getID()+"满盅请求，重量异常，重量："+重量);
					break 满盅;
				}
				System.out.println(st.getID()+"满盅请求");
				debug(st.getID()+"满盅请求，后续不再请求");
				String obit=getID();
				if(recvMesMessage(HttpClientUtil.callMesService(4, new Object[]{obit,"1",生产物料,料盅条码,重量}),
						 "满盅请求", "")){
					requestwmsIn = true;
		            // Only a successful call latches the request and restarts the 30-second
		            // window, so a failed call retries on the next cycle after the gap.
		            最近向MES请求任务时间 = System.currentTimeMillis();
					//不再进行满盅请求
				}
			}
		}
		//空盅请求
		if(!requestwmsOut){
			if(空盅请求==true){
				System.out.println(st.getID()+"空盅请求");
				debug(st.getID()+"空盅请求，后续不再请求");
				String obit=getID();
				if(recvMesMessage(HttpClientUtil.callMesService(5, new Object[]{obit,"2"}),
						"空盅请求", "")){
					//不再进行空盅请求
					requestwmsOut = true;
		            最近向MES请求任务时间 = System.currentTimeMillis();
				}
			}
		}
		//人工物料确认
		if(!requestwmsmanual){
			if(人工物料确认==true){
				//物料确认
				debug(st.getID()+"人工物料确认,当前生产物料:"+生产物料);
				// This return ends only the manual step, because it is the last block.
				if(生产物料==null||"".equals(生产物料.trim())){
					debug(st.getID()+"人工物料确认，物料异常，物料："+生产物料);
					return;
				}
				String obit=getID();
				String str=recvMesMessage1(HttpClientUtil.callMesService(11, new Object[]{obit,"7",生产物料}),
						 "人工物料确认", "");
				// str must parse as a decimal integer for parseInt. Both success and failure
				// restart the 30-second window, but only success latches.
				if(!"".equals(str)){
					//不再进行人工物料确认
					requestwmsmanual = true;
		            最近向MES请求任务时间 = System.currentTimeMillis();
					发送命令电报(Integer.parseInt(str),-1,"排产确认结果");
				}else{
					debug(st.getID()+"人工物料确认，调用wms服务失败");
					最近向MES请求任务时间 = System.currentTimeMillis();
				}
			}
		}
	}
	//设备状态
	public void deviceStatus(String deviceNo,String statusCode,String statusName,String shutDownCode){
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr=format.format(date);
		if(jarr.size()>0){//移除历史数据
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject jo=(JSONObject)jarr.get(i);
				if(deviceNo.equals(jo.getString("producer")) && statusCode.equals(jo.getString("code"))){
					jarr.remove(i);
				}
			}
		}
		JSONObject jo=new JSONObject();
		jo.put("producer", deviceNo);
		jo.put("code", statusCode);
		jo.put("value", statusName);
		jo.put("changetime", dateStr);
		jo.put("remark", shutDownCode);
		//新增数据
		jarr.add(jo);
	}
	
	@Override public void 定期上报Mes库存(){
	}
	@Override protected void adviseData(String addr,String name, Variant oldVariant, Variant newVariant){
		Chain st = device;
		// Each branch below matches the alias name, stores the value and usually reports only when
		// the value differs from the old one.
		int newValue = newVariant.iValue, oldValue = oldVariant.iValue;
		 if (debug >= 3) debug("信号 "+name+" 当前值＝"+newValue);	
		 	if("模式"== name) {
				// Only bit 0 counts: a value of 3 gives true, a value of 2 gives false.
				if((newValue&0x01)==1){
					模式 = true;
				}else {
					模式 = false;
				}
				if(oldValue!=newValue){				
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");		
				}
			}else if("空盅请求"== name) {
		 		if((newValue&0x01)==1){
					空盅请求 = true;
				}else {
					空盅请求 = false;
					//重置请求调用wms开关
					requestwmsOut=false;
				}
				if(oldValue!=newValue){							
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("是否有货"== name) {
		 		 if((newValue&0x01)==1){
					是否有货 = true;
				}else {
					是否有货 = false;
				}
				if(oldValue!=newValue){
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("满盅请求"== name) {
		 		if((newValue&0x01)==1){
					满盅请求 = true;
				}else {
					满盅请求 = false;
					//重置请求调用wms开关
					requestwmsIn=false;
				}
				if(oldValue!=newValue){
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("料盅条码"== name) {
				料盅条码 = newValue;	
				if(oldValue!=newValue){
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("物料第一位"== name) {
				物料第一位 =  stringToascii(newValue);
				// Only the first-position alias records the address; the other seven pieces only
				// store their text.
				this.cpxxdb=addr;
			}else if("物料第二位"== name) {
				物料第二位 =  stringToascii(newValue); 
			}else if("物料第三位"== name) {
				物料第三位 =  stringToascii(newValue);
			}else if("物料第四位"== name) {
				物料第四位 =  stringToascii(newValue);
			}else if("物料第五位"== name) {
				物料第五位 = stringToascii(newValue);
			}else if("物料第六位"== name) {
				物料第六位 =  stringToascii(newValue);
			}else if("物料第七位"== name) {
				物料第七位 =  stringToascii(newValue);
			}else if("物料第八位"== name) {
				物料第八位 =  stringToascii(newValue);
			}else if("重量"== name) {
				重量 = newValue;
				if(oldValue!=newValue){
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("人工物料确认"== name) {	
				if((newValue&0x01)==1){
					人工物料确认 = true;
				}else {
					人工物料确认 = false;
					//重置请求调用wms开关
					requestwmsmanual=false;
				}
				if(oldValue!=newValue){
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}				
			}else if("设备状态"== name) {	
				   设备状态 = newValue;
				if(oldValue!=newValue){
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("开机时间时"== name) {	
				// The hour alias records the address used for the combined start-time report. The
				// close-time hour alias does the same further down.
				openTimedb=addr;
				开机时间时 = newValue;
			}else if("开机时间分"== name) {
				开机时间分 = newValue; 
			}else if("开机时间秒"== name) {
				开机时间秒 = newValue;
			}else if("关机时间时"== name) {	
				closeTimedb=addr;
				关机时间时 = newValue;
			}else if("关机时间分"== name) {	
				关机时间分 = newValue;
			}else if("关机时间秒"== name) {	
				关机时间秒 = newValue;
			}else if("待机时长"== name) {	
				待机时长 = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("生产时长"== name) {
				生产时长 = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("故障时长"== name) {	
				故障时长 = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("当前生产物料第一位"== name) {	
				当前生产物料第一位 =  stringToascii(newValue);
				nowcpxxdb=addr;
			}else if("当前生产物料第二位"== name) {
				当前生产物料第二位 =  stringToascii(newValue); 
			}else if("当前生产物料第三位"== name) {
				当前生产物料第三位 =  stringToascii(newValue);
			}else if("当前生产物料第四位"== name) {
				当前生产物料第四位 =  stringToascii(newValue);
			}else if("当前生产物料第五位"== name) {
				当前生产物料第五位 = stringToascii(newValue);
			}else if("当前生产物料第六位"== name) {
				当前生产物料第六位 =  stringToascii(newValue);
			}else if("当前生产物料第七位"== name) {
				当前生产物料第七位 =  stringToascii(newValue);
			}else if("当前生产物料第八位"== name) {
				当前生产物料第八位 =  stringToascii(newValue);
			}else if("当前生产数量"== name) {	
				当前生产数量 = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}else if("当前生产重量"== name) {	
				当前生产重量 = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}
			else if("当天用电量"== name) {	
				当天用电量 = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}
			else if("累计用电量"== name) {
				累计用电量 = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}
			else if("jobNo"== name) {
				// The previous job number is kept before it is overwritten.
				lastJobNo = jobNo;
				jobNo = newValue;
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			
			} else if ("error" == name) {
				String emsg=getError(ERROR, newValue);
				// The error text is stored on the device and also emitted when getError returns
				// non-null.
				st.setErrorMsg(emsg); if (emsg != null) dso.emitError(st.getID(), emsg);
				if(oldValue!=newValue){	
					dataChangedToMes(st.getID(),addr,String.valueOf(newValue),"");
				}
			}
			else super.adviseData(name, oldVariant, newVariant);
		
	}
	
	@Override public void 订单完成(){		
		// Scans this device's instructions of type "码盘" for the last BUSY one before the stop
		// point and the first READY one. The scan stops at a READY instruction once a BUSY one has
		// been seen.
		List<Instruction> todos=analyzer.getInstsContainer(getID());
		Instruction busy=null;
		Instruction ready=null;
		for(int i=0;i<todos.size();i++){
			Instruction inst = todos.get(i);
			if("码盘".equals(inst.getType())&&Instruction.BUSY.equals(inst.getStatus())){
				busy = inst;
			}else if("码盘".equals(inst.getType())&&Instruction.READY.equals(inst.getStatus())){
				if(ready==null){					
					ready= inst;
				}
				if(busy!=null){
					break;
				}
			}
		}
		// Dispatches the waiting instruction only while another one is already in progress.
		if(busy!=null&&ready!=null){
			下发MES工单任务(ready);
		}
	}

	@Override public String 获取详细状态信息() {
		StringBuffer reply = new StringBuffer("<table border=1>");
		reply.append("<caption>").append(getID());
		reply.append("<tr><th>监视项<th>当前值");
		return reply.toString();
	}
	@Override public void 保存状态到文件(ObjectOutputStream out)throws IOException{
		// Only palletNo is persisted, and the restore must read objects in the same order they
		// were written.
		out.writeObject(palletNo);
	}

	@Override public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException{
		palletNo =(String)in.readObject();
	}

	@Override public boolean isOnline(){
		return device.isOnline();
	}

	@Override public boolean isEmpty(){
		return device.isEmpty();
	}

	@Override public boolean isRunning() {
		//设备内有移动方向时也视为运行中
		if(super.isRunning())return true;
		if(device.getDirection()!=null)return true;

		return false;
	}

	@Override
	public void 下发开机动作(String taskNo) {
		// taskNo must be a decimal integer string; it is written as the value of the "设备开关"
		// command.
		发送命令电报(Integer.parseInt(taskNo),-1,"设备开关");
	}

	@Override
	public void 下发物料信息(String wlhmc,String taskNo) {
		// The confirmation request is sent before the characters.
		发送命令电报(1,-1,"排产确认请求");
		//逐个字符按ASCII码下发物料信息
		if(wlhmc.length()>0){
			for(int i=0;i<wlhmc.length();i++) {
				// Sends one telegram per character, using aliases numbered from 1. For "AB", the
				// aliases are 排产物料信息1 and 排产物料信息2, each carrying the integer parsed from
				// asciiToString for that character.
				发送命令电报(Integer.parseInt(asciiToString(String.valueOf(wlhmc.charAt(i)))),-1,("排产物料信息"+(i+1)).intern());
			}
		}

	}

	@Override
	public void 下发MES工单任务(Instruction ins) {
	}
	@Override
	public void 反馈mes任务状态(Instruction ins) {
		//反馈状态更新
        if (ins.getFootprint() != null) {
            List<Instruction> insts = new ArrayList<Instruction>();
            insts.add(ins);
            instLsnr.notifyInstuctionsStatus(insts);
        }
	}

	static final String 未知="未知";
	public void 下发开机动作1(String methodName,String status) {
		// methodName is parsed as the value to write. Status "4" selects the "设备开关" item, and any
		// other status looks up the alias 未知.
		int value=Integer.parseInt(methodName);
		ItemGroup grp = itemGroup;
		if (grp != null) {
			String itemID = "4".equals(status)?"设备开关":未知;
			int ix = grp.indexOfItemByAlias(this, itemID);
			// A missing item is only logged, and nothing is written.
			if (ix < 0) { //非critical
				debug("组" + grp.getName() + "未给设备 " + this + " 定义Opc Item：" + itemID);
			} else {
				// The write happens only when no "任务号" item is used, that is, when jobNo is
				// negative or that alias is not defined. Write failures are logged rather than
				// thrown.
				int jobix = jobNo >= 0? grp.indexOfItemByAlias(this, "任务号") : -1;
				if (jobix < 0) {
					try {
						grp.syncWrite(ix, value);
						if (debug > 1) debug(this + "执行单一任务" + value + " 的请求");
					} catch (Exception x) {
						error(x, this + "下发单一任务" + value + " 报文失败");
					}
				}
			}
		}
	}
}
