/*
 * Models a chain lane device that keeps its car count and total capacity from OPC signal changes,
 * and reports a value to MES only when that value changes. All other signals go to TransDevice.
 * deviceStatus collects JSON status records in jarr and keeps one record per producer and code
 * pair. 定期上报Mes库存 sends that batch and clears it once the send succeeds. State is saved after the
 * superclass data in a fixed order that 从文件中恢复状态 must read back in the same order.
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

public class EmptyCarLane extends TransDevice<Chain> 
{
    static final String	ERROR[]=	new String[]{null,"未知"};
    boolean 入库口	=	false; //用于控制进入还是离开 false 出库口 true 入库口 
    /**
     * Pending status records for MES; 定期上报Mes库存 locks on this array while it sends and clears
     * them.
     */
    JSONArray jarr = new JSONArray();
    boolean 未找到任务时自动托盘退回; 
    boolean autoConfirm; 

    boolean 未扫码自动退出;
    boolean requestwms=false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;


	/**
	 * Last values of the 车数 and 总容量 signals, written in adviseData.
	 */
	private int 车数;
	private int 总容量;

     
  public EmptyCarLane(String id) 
  {
      super(new Chain(id));
      instQueue = new Queue<Instruction>();  
  } 
	  
  @Override
  public void checkState() 
  { 
      
  }     
  
	public void 定期请求管理系统处理数据() 
	{
		
	} 
	
	public void 定期上报Mes库存()
	{
		Chain	device	=this.device;
		// Send and clear happen under one lock on jarr; when deviceStatusToMes returns false the
		// records stay queued and are sent again on the next cycle.
		synchronized (jarr) {
			if (jarr.size()>0) {
				if(deviceStatusToMes(device.getID(),jarr.toJSONString())){
					jarr.clear();  
				} 	
			}
		}
		
	}
	
	public void deviceStatus(String producer, String code, String value, String remark){
		
		// changetime is the local time of this call, formatted to the second.
		Date date=new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String changeTime= format.format(date);	
		if (jarr.size()>0) {
			// Removes any earlier record with the same producer and code, so the new record
			// replaces the old value instead of adding a second entry.
			for (int j = 0; j < jarr.size(); j++) {
				JSONObject jos = (JSONObject) jarr.get(j);
				if (producer.equals(jos.getString("producer")) && code.equals(jos.getString("code"))) {
					jarr.remove(j);
				}
			}
		}
		JSONObject json=new JSONObject();
		json.put("producer", producer);
		json.put("code", code);
		json.put("value", value);
		json.put("changetime", changeTime);
		json.put("remark", remark);
		jarr.add(json);
	}
	
	protected  void adviseData(String itemName, String itemAlias,  Variant oldValue, Variant newValue) 
	{
		Chain	device	=this.device;
		// Only the integer part of each variant is read.
		int status=newValue.iValue;
		int oldStatus	=	oldValue.iValue; 
		if (debug>=3) 
		{
			debug("信号 "+itemAlias+" 当前值＝"+status);
		}
		
		// The field is updated on every notification, but MES is told only on a real change: old 3
		// and new 3 stores 3 and sends nothing.
		if("车数"==itemAlias)
		{
			this.车数=status;
			if(oldStatus!=status)
			{
				dataChangedToMes(device.getID(), itemName, String.valueOf(status), "");
			}
		}
		else if("总容量"==itemAlias)
		{
			this.总容量=status;
			if(oldStatus!=status)
			{
				dataChangedToMes(device.getID(), itemName, String.valueOf(status), "");
			}
		}
		else
		{
			// Other aliases go to TransDevice's three-argument adviseData, which gets the alias
			// but not the item name.
			super.adviseData(itemAlias, oldValue, newValue);
		} 
	}

	public String 获取详细状态信息()
	{
		StringBuffer buff = new StringBuffer("<table border=1>").append("<caption>" + getID());
		buff.append("<tr bgcolor=gray><th>监视项<th>当前值");
		return buff.toString();
	}
	 
	public void 保存状态到文件(ObjectOutputStream out) throws IOException 
	{
		 super.保存状态到文件(out);
		 // The write order must match 从文件中恢复状态: superclass state, height, the length marker 3,
		 // then materialType.
		 out.writeInt(height);
		 out.writeInt(3);
		 out.writeObject(materialType); 
	}
	
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException ,ClassNotFoundException 
	{
		 super.从文件中恢复状态(in); 
		 height	=	in.readInt();	
		 // The marker written is always 3, so materialType is read whenever the marker is
		 // positive.
		 int len = in.readInt();
		 if(len>0)
			 materialType	= (String)in.readObject();
	} 
	
    public boolean isOnline()
    {
        return device.isOnline();
    }  
    
    public boolean isEmpty() 
    {         
        return device.isEmpty();
    } 
    
    public boolean isRunning()
	{
    	// Counts as running if the base class says so or the chain has any direction set.
    	if(super.isRunning())
    		return true;
		Chain	device	=this.device;
		if(device.getDirection()!=null)
			return true;
		return false;
	}
    
    private void writeMessageWithOpc(int[] command, String propNames[])
    {
    	// Looks up the OPC indexes of the named items and writes the command values in the same
    	// order, so command and propNames must match index for index; a failure is logged, not
    	// thrown.
    	ItemGroup gp	=	this.getItemGroup(); 
		try 
		{
		    int[] idxes = gp.getIndex(propNames);
		    gp.syncWrite(idxes, idxes.length, command);
		    if(debug>1)
		    	debug("给PLC下发电报  下发MES工单任务"); 
		}catch (Exception e2){
	    	debug(e2 +" when write command 下发MES工单任务");
		} 
    } 
   
}
