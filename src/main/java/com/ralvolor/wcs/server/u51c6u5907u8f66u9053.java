/*
 * Represents a lane on a Chain device whose 车数, 托盘码 and 总容量 PLC values are copied into fields and
 * reported through dataChangedToMes when they change. deviceStatus adds entries to the JSON queue
 * jarr, keeping the newest entry for each producer and code. 定期上报Mes库存 sends the whole queue as
 * one JSON string through deviceStatusToMes and empties it only when that call succeeds, so unsent
 * entries wait for the next call. checkState and the task-request hook do nothing.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class u51c6u5907u8f66u9053 extends TransDevice<Chain>  {
	static final String[] ERROR = {null, "未知"};

	boolean 入库口 = false;
	/**
	 * Status queue shared by deviceStatus and 定期上报Mes库存; the reporter locks on this object.
	 */
	JSONArray jarr = new JSONArray();
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwms= false;
	
	// ---------------------------------
	Position p_full, p_empty, p_pull; // agv到位放有货/空框，agv取走空框/有货	
	// ---------------------------------
	private int 车数;
	private int 托盘码;
	private int 总容量;
	
	public u51c6u5907u8f66u9053(String id){		
		super(new Chain(id));	
		instQueue = new Queue();		
	}
	
	public void checkState(){
	}

	public void 定期请求管理系统处理数据(){
	
	}	

	public void 定期上报Mes库存(){
		Chain device = this.device;
		// The size check, send and clear run under jarr's lock; after a failed send the entries
		// stay for the next call.
		synchronized (jarr) {
			if (jarr.size()>0) {
				// 上传到MES库存告知
				if(deviceStatusToMes(device.getID(),jarr.toJSONString())){
					jarr.clear();
				}
			}
		}
			
	}	
	
	/**
	 * Drops any queued entry with the same producer and code, then appends a new one stamped with
	 * the current time. Example: with (P, C, 1) queued, deviceStatus(P, C, 2, r) leaves only (P,
	 * C, 2) for that pair.
	 */
	public void deviceStatus(String producer, String code, String value,String remark){
		Date now = new Date(System.currentTimeMillis());
		
		// Formatted with SimpleDateFormat in the JVM's default time zone.
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
		//设备，编码，编码值，异常时间，信息
		if (jarr.size() > 0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject tempJson=(JSONObject) jarr.get(i);
				if(producer.equals(tempJson.getString("producer"))&&
						code.equals(tempJson.getString("code"))){
					jarr.remove(i);
				}
			}
		}
		JSONObject devicerjson= new JSONObject();
		devicerjson.put("producer", producer);
		devicerjson.put("code", code);
		devicerjson.put("value", value);
		devicerjson.put("changetime", changetime);
		devicerjson.put("remark", remark);
		jarr.add(devicerjson);
	}

	protected void adviseData(String address, String name, Variant oldValue, Variant newValue){
		Chain device = this.device;
		int current = newValue.iValue;
		int old = oldValue.iValue;
		if(debug>=3){
			debug("信号 "+name+" 当前值＝"+current);
		}
		// Each value is stored, then reported with its item address only when old and new differ,
		// so an unchanged update sends nothing.
		if("车数" ==name){
			车数=current;
			if(old!=current){
				dataChangedToMes(device.getID(), address, String.valueOf(current), "");
			}
		}else if("托盘码" ==name){
			托盘码=current;
			if(old!=current){
				dataChangedToMes(device.getID(), address, String.valueOf(current), "");
			}
		}else if("总容量" ==name){
			总容量=current;
			if(old!=current){
				dataChangedToMes(device.getID(), address, String.valueOf(current), "");
			}
        }else{
			super.adviseData(name, oldValue, newValue);
		}	
	
	}	

	
	/**
	 * 生成详细状态描述，供调试观察
	 * @return
	 */
	public String 获取详细状态信息(){

	    // Outputs only the caption and header row, with no data rows.
	    StringBuffer sb = new StringBuffer("<table border=1>");
	    sb.append("<caption>").append(getID());
	    sb.append("<tr bgcolor=gray><th>监视项<th>当前值");

	   return sb.toString();
	}
		
	// 将自身的独有属性保存到对象流中
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// The order must match 从文件中恢复状态: superclass, height, marker 3, materialType; the marker
		// makes the restore read materialType.
		super.保存状态到文件(os);
		os.writeInt(height);    
		os.writeInt(3);
		os.writeObject(materialType);	
	}
	// 从对象流中恢复自身的独有属性
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException,ClassNotFoundException{
		super.从文件中恢复状态(in);
		height = in.readInt();
		if(in.readInt() > 0)
			this.materialType = (String)in.readObject();
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}
	
	/**
	 * Running if the superclass reports it or the chain has a direction set.
	 */
	public boolean isRunning() {
		if(super.isRunning())
			return true;
		if(device.getDirection()!=null)
			return true;
			
		return false;
	}
	
	/**
	 * Writes the values to the named OPC items in one synchronous call, value[i] to ItemName[i];
	 * exceptions are only logged.
	 */
	private void writeMessageWithOpc(int[] value, String[] ItemName) {
		ItemGroup  ig = getItemGroup();
		try {
			int[] index = ig.getIndex(ItemName);			
			ig.syncWrite(index, index.length, value);
			if(debug>1){
				debug("给PLC下发电报  下发MES工单任务");	
			}
			
		} catch (Exception e) {
			debug(e+" when write command 下发MES工单任务");
		}
	}
}
