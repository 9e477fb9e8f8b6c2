/*
 * Tracks one chain device: OPC item updates set its online flag, its runtime counters and its
 * error message, and error changes are sent to MES. Comma-separated socket messages are parsed
 * into job fields and counts, which 获取详细状态信息 shows as an HTML table. deviceStatus adds records to
 * jarr, and 定期上报Mes库存 sends them as one JSON string, clearing them only after the send succeeds.
 * 下发开机动作1 starts the device by writing a number to an OPC item found by alias. Only palletNo is
 * saved and restored.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class u8d34u7801u673a extends TransDevice<Chain> {
	
	   /**
	    * Table passed to getError with the value of the "error" item; slot 0 holds null.
	    */
	   static final String[] ERROR = { null, "贴标机故障报警","贴标机通讯异常"};
	   boolean autoConfirm = false;
	   String tmjip;
	   int tmjport;
	   
	   boolean 未扫码自动退出; 
       Position p_full;
	   Position p_empty;
	   Position  p_pull;

	   int 开机准备时间;
	   int 设备运转时间;
	   int 待机时间;
	   int 贴标数量;
	   int 计划贴标数量;

	   
	   String 唯一标识;
	   String 客户名称;
	   String 产品名称;
	   String 批次号;
	   String 条码号;
	   String error;
	   /**
	    * Status records waiting for upload, one per producer and code after deviceStatus replaces
	    * older ones; the upload locks this array.
	    */
	   JSONArray jarr = new JSONArray();
		
	
public u8d34u7801u673a(String id) {
	
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
	}

	@Override
	protected void adviseData(String source, String opcItem, Variant old,
			Variant value) {
		Chain tray = device;
		int v = value.iValue, o = old.iValue;
		if (debug >= 3)
			debug("信号 " + opcItem + " 当前值＝" + v);
		if (("贴标机运行状态" == opcItem)) {
			boolean ol = tray.isOnline();
			// Bit 0 of the run-state word is the online flag, so v=3 means online and v=2 means
			// offline.
			boolean nol = (v & 1) == 1;
			if (ol != nol)
				tray.setOnline((v & 1) == 1);
			// Logs only when the device goes from online to offline.
			if (ol && !nol) {
				debug(".线体开机启动切换到未启动");
			}

		} else if (("贴标机准备中" == opcItem) || ("贴标机就绪" == opcItem)) {
		
		} else if (("开机准备时间" == opcItem)) {
			开机准备时间 = v;
		} else if (("设备运转时间" == opcItem)) {
			设备运转时间 = v;
		} else if (("待机时间" == opcItem)) {
			待机时间 = v;
		} else if (("贴标数量" == opcItem)) {
			贴标数量 = v;
		
		} else if ("error" == opcItem) {
			String err = getError(ERROR, v);
			tray.setErrorMsg(err);
			if (err != null) {
				dso.emitError(tray.getID(), err);
			}
			// The error message is set on every update of this item, but MES hears only when the
			// code changes.
			if (o != v) {
				dataChangedToMes(tray.getID(), source, String.valueOf(v), "");
			}
		} else {
			super.adviseData(opcItem, old, value);
		}
	}
	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
	
	
		// Job rows appear only while a job is loaded, and a success message clears 唯一标识.
		if (唯一标识 != null) {
			
				sb.append("<tr><td>唯一标识<td>").append(escapeHtml(唯一标识));				
				sb.append("<tr><td>客户名称<td>").append(escapeHtml(客户名称));	
				sb.append("<tr><td>产品名称<td>").append(escapeHtml(产品名称));	
				sb.append("<tr><td>批次号<td>").append(escapeHtml(批次号));	
				sb.append("<tr><td>条码号<td>").append(escapeHtml(条码号));	
				sb.append("<tr><td>计划贴标数量<td>").append(计划贴标数量);	
				sb.append("<tr><td>贴标数量<td>").append(贴标数量);					
		}
		if (error != null)
			sb.append("<tr bgcolor=red><td>故障<td>").append(escapeHtml(error));

		return sb.toString();
	}

	/**
	 * A null input returns null, which StringBuffer.append writes as the text "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		// Job fields and counters are not saved, so after a restore they start empty or zero.
		oos.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		palletNo = (String) ois.readObject();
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
		// Also counts as running while the chain has a direction set.
		if (super.isRunning())
			return true;
		if (device.getDirection() != null)
			return true;
		return false;
	}
	/**
	 * 下发开机动作
	 */
	@Override
	public void 下发开机动作(String no){
		// -1 goes as the second argument; a no that is not a number throws NumberFormatException.
		发送命令电报(Integer.parseInt(no), -1,"设备开关");
	}

	@Override
	public void 下发MES工单任务(Instruction task) {
		
		}


	@Override
	public void 定期上报Mes库存() {
		Chain chain = device;

		// While offline the reason is recorded and queued records stay in jarr for a later cycle.
		if (!chain.isOnline()) {
			未自动生成任务原因 = "未联机启动";
			return;
		}
	
		synchronized (jarr) {
			if (jarr.size() > 0) {
				// Records are cleared only when the send succeeds, so a failed upload is sent
				// again next period.
				if (deviceStatusToMes(device.getID(), jarr.toJSONString())) {
					jarr.clear();
				}
			}
		}
	}   
	@Override
	public void 定期请求管理系统处理数据() {
	
	}
	 
	
	public void deviceStatus(String resoure, String item, String value, String memo) {// 上报设备状态(状态编码)
		Date now = new Date(System.currentTimeMillis());
		// Change time is local time to the second.
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String changetime = ft.format(now);
		if (jarr.size() > 0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject jobj_old = (JSONObject) jarr.get(i);
				// Drops the older record with the same producer and code, so the newest value
				// replaces it.
				if (resoure.equals(jobj_old.getString("producer")) && item.equals(jobj_old.getString("code"))) {
					jarr.remove(i);
				}
			}
		}
		JSONObject jobj = new JSONObject();
		jobj.put("producer", resoure);
		jobj.put("code", item);
		jobj.put("value", value);
		jobj.put("changetime", changetime);
		jobj.put("remark", memo);
		jarr.add(jobj);

	}
	
	/**
	 * 下发开机动作
	 */
	public void 下发开机动作1(String no, String WorkNo){
		int data = Integer.parseInt(no);
		if (itemGroup != null) {
			String itemName=null;
			// Only WorkNo "4" maps to 设备开关; any other value looks up the alias "未知".
			if("4".equals(WorkNo))
			{
				itemName = "设备开关";
			}
			else
			{
				itemName = "未知";
			}
		
			int itemNo = itemGroup.indexOfItemByAlias(this, itemName);
			if (itemNo < 0) {
				debug("组" + itemGroup.getName() + "未给设备 " + this + " 定义Opc Item：" + itemName);
				return;
			}
			
			// The write happens only when no 任务号 item is found, either because jobNo is negative
			// or because that alias is missing.
			int jobNo_itemNo = -1;
			if(super.jobNo>=0)
				jobNo_itemNo = itemGroup.indexOfItemByAlias(this,"任务号");
			if(jobNo_itemNo <0){
				try{
					itemGroup.syncWrite(itemNo, data);
					if( debug>1) this.debug(this+"执行单一任务" + data + " 的请求");
				 }catch(Exception e){
					 error(e,this+"下发单一任务" + data + " 报文失败");
				 }
			}
		}
	}

	/**
	 * Parses a comma-separated labeler message terminated by '#'.
	 */
	public void processSocket(String value){
		// Skips the first field. For "x,ID,C,P,B,BAR,100,37#" this gives 唯一标识=ID, 客户名称=C, 产品名称=P,
		// 批次号=B, 条码号=BAR, 计划贴标数量=100 and 贴标数量=37.
		String tem = value.substring(value.indexOf(",") + 1);
		唯一标识 = tem.substring(0,tem.indexOf(","));
		
		tem = tem.substring(tem.indexOf(",") + 1);
		客户名称 = tem.substring(0,tem.indexOf(","));
		
		tem = tem.substring(tem.indexOf(",") + 1);
		产品名称 = tem.substring(0,tem.indexOf(","));

		tem = tem.substring(tem.indexOf(",") + 1);
		批次号 = tem.substring(0,tem.indexOf(","));
		
		tem = tem.substring(tem.indexOf(",") + 1);
		if(value.indexOf("error,") > 0){
			// For "x,ID,C,P,B,error,msg#", tem is "error,msg#" here, so error becomes "msg".
			error = tem.substring(tem.indexOf(",")+1,tem.indexOf("#"));
		}else if(value.indexOf("success,成功#") > 0 ){
			// Success clears the job, which hides its rows in the status table.
			唯一标识 = null;
			error = null;
		}else{
			error = null;
			条码号 = tem.substring(0,tem.indexOf(","));
			tem = tem.substring(tem.indexOf(",") + 1);
			计划贴标数量 = Integer.parseInt(tem.substring(0,tem.indexOf(",")));
			tem = tem.substring(tem.indexOf(",") + 1);
			贴标数量 = Integer.parseInt(tem.substring(0,tem.indexOf("#")));
		}
	}
}
