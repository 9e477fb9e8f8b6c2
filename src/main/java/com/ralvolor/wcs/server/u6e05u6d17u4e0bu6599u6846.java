/*
 * Turns signal changes from one conveyor chain device into cached fields: weights, four barcode
 * parts, batch totals and three request flags. 定期请求管理系统处理数据 reads those flags and calls MES for a
 * forced removal, a full-box pickup or an empty-box delivery. Each MES reply goes through
 * recvMesMessage, which passes any returned instructions to the instruction listener. The
 * requestwms flag ties the two sides together: a successful full or empty request sets it, and
 * signal handling clears it. The file also holds a latest-value log of signal changes, an HTML
 * status view and palletNo persistence.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class u6e05u6d17u4e0bu6599u6846 extends TransDevice<Chain> {
	boolean 入库口=false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm=false;
	boolean 未扫码自动退出;

	Position p_full;
	Position p_empty;
	Position p_pull;
	
	int weight=0;
	Instruction agv正在执行的指令;
	
	boolean 空框请求=false;
	boolean 满框请求=false;
	boolean 强制搬出=false;
	
	double 满框重量=0;
	double 实时重量=0;
	
	int 上料批次号=0;
	int last_上次批次号=0;
	double 上料总重量=0;
	int 上料总数量=0;
	
	boolean requestwms=false;
	boolean 有货=false;
	
	String 条码="";
	String last_上次条码="";
	String num1="";
	String num2="";
	String num3="";
	String num4="";
	
	//记录设备的信号状态数据
	JSONArray jarr=new JSONArray();
	
	//设备能否执行任务
	boolean isAuto=false;
	
	public u6e05u6d17u4e0bu6599u6846(String id) {
		super(new Chain(id));
		this.instQueue = new Queue<Instruction>();
	}
	
	/**
	 * Picks a branch by signal name, and any unmatched signal goes to the superclass. Each branch
	 * only updates fields, except the 满框重量 and error branches, which also record changes.
	 */
	protected void adviseData(String paramString1, String signal,
			Variant oldVal, Variant newVal) {
		Chain d = this.device;
		int val = newVal.iValue;
		int oldIValue = oldVal.iValue;
		
		System.out.println(d.getID()+signal);
		System.out.println(oldVal.iValue);
		System.out.println(val);
		System.out.println(paramString1);
		System.out.println(d.getID()+ ":" + signal +":" +newVal + ":old:" +oldVal.iValue);
		if (debug >= 3) {
			debug("信号 " + signal + " 当前值＝" + val);
		}

		if ("有货" == signal) {
			// Only bit 0 counts as goods present, so a value of 2 reads as empty.
			有货=(val&1)==1;
			if ((val & 1) == 1) {
				d.setAvailAhead(true);
			} else {
				d.setAvailAhead(false);
			}
		} else if("空框请求"==signal){
			// Only a rising edge to 1 raises the flag. For example, old 0 and new 1 sets it, while
			// old 1 and new 1, or any change to 0, clears both the flag and requestwms. That
			// re-arms MES requests.
			if(oldVal.iValue!=val && val==1){
				空框请求=true;
			}else{
				空框请求=false;
				requestwms=false;
			}
		} else if("满框请求"==signal){
			if(oldVal.iValue!=val && val==1){
				满框请求=true;
			}else{
				满框请求=false;
				requestwms=false;
			}
		} else if("强制搬出"==signal){
			if(oldVal.iValue!=val && val==1){
				强制搬出=true;
			}else{
				强制搬出=false;
				requestwms=false;
			}
		} else if ("实时重量" == signal) {
			实时重量 = val;
		} else if ("满框重量" == signal) {
			满框重量 = val;
			// Only changed values go to deviceStatus, so repeated identical notifications add no
			// work.
			if (oldIValue != val) {
				deviceStatus(d.getID(), paramString1, String.valueOf(val), "");
			}
		} else if ("条码1" == signal) {
			// Each barcode signal supplies one segment, and checkState joins them in order 1 to 4.
			num1 = stringToascii(val);
		} else if ("条码2" == signal) {
			num2 = stringToascii(val);
		} else if ("条码3" == signal) {
			num3 = stringToascii(val);
		} else if ("条码4" == signal) {
			num4 = stringToascii(val);
		} else if ("上料批次号" == signal) {
			上料批次号 = val;
		} else if ("上料总重量" == signal) {
			上料总重量 = val;
		} else if ("上料总数量" == signal) {
			上料总数量 = val;
		} else if ("error" == signal) {
			String err=getError(ERROR, val);
			d.setErrorMsg(err);
			// A null message means there is no error to emit. It is still stored, which replaces
			// any earlier message.
			if (err != null) {
				dso.emitError(d.getID(), err);
			}
			if (oldIValue!=val){
				dataChangedToMes(d.getID(), paramString1, String.valueOf(val), "");
			}
		}else {
			super.adviseData(signal, oldVal, newVal);
		}
	}
	
	/**
	 * Keeps the previous barcode before rebuilding it, so the status page can show both. Logs only
	 * when the joined value changes.
	 */
	public void checkState(){
		Chain d = this.device;
		last_上次条码=条码;
		条码=num1+num2+num3+num4;
		if(!last_上次条码.equals(条码)){
			debug(d.getID()+"条码："+条码);
		}
	}
	static final String[] ERROR = { null, "未知"};
	
	/**
	 * Returns early within 30 s of the last successful request or the last failure. For example, a
	 * success at t followed by a call at t+20 s gives cha=20000, which is below 30000, so it
	 * returns. A negative difference does not block.
	 */
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		Chain d = this.device;
		long cha = System.currentTimeMillis() - 最近向MES请求任务时间;
		if (cha < 1000 * 30 && cha >= 0) {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		}
		
		cha = System.currentTimeMillis() - 最近向MES请求失败时间;
		if (cha < 1000 * 30 && cha >= 0) {
			未自动生成任务原因 = "离MES请求失败时间间隔不足30秒";
			return;
		}
		
		if (!isAuto)
			return;
		
		// 取满下料框
		if(强制搬出&& d.isAvailAhead()){
			System.out.println(d.getID()+"清洗下料强制搬出，后续不再请求 上料批次号="+上料批次号+" 条码="+条码+" 满框重量="+满框重量);
			debug(d.getID()+"清洗下料强制搬出，后续不再请求 上料批次号="+上料批次号+" 条码="+条码+" 满框重量="+满框重量);
			String devCode=getID();
			String jstr = HttpClientUtil.callMesService(7, new Object[] { devCode, "5", "5",上料总数量,0,满框重量,条码,上料批次号});
			if(recvMesMessage(jstr,"清洗下料强制搬出","")){
				强制搬出=false;
				最近向MES请求任务时间=System.currentTimeMillis();
				未自动生成任务原因="";
			}else{
				最近向MES请求失败时间=System.currentTimeMillis();
			}
		}
		// Needs a weight above 100, goods present and no pending request. After success,
		// requestwms blocks both this and the empty-box request until a request signal clears it.
		if(!requestwms && 满框请求 && 满框重量>100 && d.isAvailAhead()){
			System.out.println(d.getID()+"清洗下料满框请求，后续不再请求 上料批次号="+上料批次号+" 条码="+条码+" 满框重量="+满框重量);
			debug(d.getID()+"清洗下料满框请求，后续不再请求 上料批次号="+上料批次号+" 条码="+条码+" 满框重量="+满框重量);
			String devCode=getID();
			String jstr = HttpClientUtil.callMesService(7, new Object[] { devCode, "5", "5",上料总数量,0,满框重量,条码,上料批次号});
			if(recvMesMessage(jstr,"清洗下料满框请求","")){
				满框请求=false;
				requestwms=true;
				最近向MES请求任务时间=System.currentTimeMillis();
				未自动生成任务原因="";
			}else{
				最近向MES请求失败时间=System.currentTimeMillis();
			}
		}
		// 取空下料框
		if (!requestwms && 空框请求&&!d.isAvailAhead()) {
			System.out.println(d.getID()+"清洗下料空框请求，后续不再请求");
			debug(d.getID()+"清洗下料空框请求，后续不再请求");
			String devCode=getID();
			String jstr = HttpClientUtil.callMesService(7, new Object[] { devCode, "5", "6",0,0});
			if(recvMesMessage(jstr,"清洗下料空框请求","")){
				空框请求=false;
				requestwms=true;
				最近向MES请求任务时间=System.currentTimeMillis();
				未自动生成任务原因="";
			}else{
				最近向MES请求失败时间=System.currentTimeMillis();
			}
		}
	}
	
	public void 订单完成(){

	}
	
	/**
	 * Builds a one-table HTML snapshot of the cached fields. The two reason rows appear only when
	 * their text is non-null.
	 */
	public String 获取详细状态信息() {
		StringBuffer s = new StringBuffer("<table border=1>");
		s.append("<caption>").append(getID());
		s.append("<tr><th>监视项<th>当前值");
		s.append("<tr><td>有货<td>").append(有货);
		s.append("<tr><td>空框请求<td>").append(空框请求);
		s.append("<tr><td>满框请求<td>").append(满框请求);
		s.append("<tr><td>强制搬出<td>").append(强制搬出);
		s.append("<tr><td>实时重量<td>").append(实时重量);
		s.append("<tr><td>满框重量<td>").append(满框重量);
		s.append("<tr><td>上料批次号<td>").append(上料批次号);
		s.append("<tr><td>上料总重量<td>").append(上料总重量);
		s.append("<tr><td>上料总数量<td>").append(上料总数量);
		s.append("<tr><td>条码<td>").append(条码).append("(上次为").append(last_上次条码).append(")");
		if (未自动执行原因 != null) {
			s.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		}
		if (未自动生成任务原因 != null) {
			s.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		}
		return s.toString();
	}

	/**
	 * Only palletNo is persisted, and 从文件中恢复状态 must read it back in the same order.
	 */
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		os.writeObject(this.palletNo);
	}

	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		this.palletNo = (String) is.readObject();
	}

	public boolean isOnline() {
		return this.device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	/**
	 * Also counts as running while the chain has any direction set, even if the superclass reports
	 * idle.
	 */
	public boolean isRunning() {
		if (super.isRunning()) {
			return true;
		}
		if (this.device.getDirection() != null) {
			return true;
		}
		return false;
	}
	
	public void 定期上报Mes库存() {
	}
	
     //记录设备信号状态，同一设备同一信号只保留最新一条
	public void deviceStatus(String producer,String code,String value,String remark){
		  Date date = new Date( System.currentTimeMillis());
	      String changeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);  
	      if(jarr.size()>0){
	    	  for(int ic=0;ic<jarr.size();ic++){
	    		  JSONObject xx = (JSONObject)jarr.get(ic);
	    		  if(producer.equals(xx.getString("producer")) && code.equals(xx.getString("code"))){
					  jarr.remove(ic);
				   }
	    		}  	 
	      	}
	      JSONObject dMsg = new JSONObject();
		  dMsg.put("producer", producer);
		  dMsg.put("code", code);
		  dMsg.put("value", value);
		  dMsg.put("changetime", changeTime);
		  dMsg.put("remark", remark);
		  jarr.add(dMsg);
	    }
	
	/***
	 * 处理mes返回的数据，将其中反馈的指令加入指令管理
	 * @param jstr mes返回的数据
	 * @param devInst 请求名称，用于日志和错误信息
	 * @param direction 未使用
	 */
	public boolean recvMesMessage(String jstr,String devInst,String direction) {
		System.out.println(jstr);
		Device d = this.device;
		try {
			if("".equals(jstr)||jstr==null||"{}".equals(jstr)){
				System.out.println(d.getID()+"："+devInst+"请求调用mes服务失败");
				debug(d.getID()+"："+devInst+"请求调用mes服务失败" );
				return false;
			}
			List<Object> instList= new ArrayList<Object>();
			JSONObject jobj_json = JSON.parseObject(jstr);
			// When result is absent, the reply's desc, if present, is logged as the failure
			// reason.
			JSONObject jobj = jobj_json.getJSONObject("result");
			if (jobj == null) {
				String desc = jobj_json.getString("desc");
				if (desc != null) {
					System.out.println(jobj_json.getString("desc"));
					debug(d.getID()+devInst+"请求失败："+desc);
				}
				return false;
			}
			String type = jobj.getString("codetype"); 
			JSONArray arr2=jobj.getJSONArray("resultinst");
			String python = JSON.toJSONString(arr2);
			if (!"1".equals(type)){
				return false;
			}else {
				if(arr2.size()>0){
					debug(d.getID()+devInst+"请求时反馈指令了");
					// Converts the array through its JSON text into Instruction objects.
					List<Instruction> objs = JSONObject.parseArray(python,Instruction.class);
					if(objs.size()>0){
						for(Instruction inst: objs){
							JkManager lsnr = (JkManager)instLsnr;
							// The location is recorded before the instruction is handed to the
							// listener.
							recordLocation(inst);
							//生成指令
							try{
								lsnr.putInstruction(inst, "0");  //生成指令
							}catch(Exception ex){
								未自动生成任务原因 = ex.getMessage();
								if (未自动生成任务原因 == null) {
									未自动生成任务原因 = ex.toString();
								}
								dso.emitError(d.getID(), "处理"+devInst+"请求对应的指令时出现错误："+ex.getMessage());
								d.setWarningMsg(未自动生成任务原因);;
							}
						}
					}
				}
				debug(d.getID()+devInst+"请求成功"+jobj.getString("desc"));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			dso.emitError(d.getID(), "处理"+devInst+"请求时出现错误："+e.getMessage());
			return false;
		}

	}
}
