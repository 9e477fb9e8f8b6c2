/*
 * Mirrors the PLC signals of one Chain device into fields so the server can inspect and display
 * them. adviseData updates the fields from incoming signal changes, keeps the prior value of the
 * lamp and task-number signals, copies 有货 into the Chain's availAhead state, hands error codes to
 * the device and dso, and leaves any other name to TransDevice. 获取详细状态信息 turns the fields into an
 * HTML table. Persisted state adds height, a count and materialType after the superclass data;
 * restore must read them in that order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

public class u5206u7ec4u88c5u51fau6599u4f4d extends TransDevice<Chain> 
{

	static final String[] ERROR = 
	{
		  null
		, "在席感应异常"
	};
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	/**
	 * Cleared by adviseData whenever the 上料请求 signal comes in with bit 0 off.
	 */
	boolean requestwms =false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase =0;

	/**
	 * Creates the wrapped Chain from the id and an empty instruction queue for this device.
	 */
	public u5206u7ec4u88c5u51fau6599u4f4d(String id)
	{
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	/* PLC输出项开始 */	
	boolean 在席;
	boolean 有料确认;
	boolean 有货;
	boolean 上料请求;
	boolean 上料取消;
	boolean 上料灯状态;
	boolean 正在呼叫;
		
	int 指示灯红;
	int 指示灯黄;
	int 指示灯绿;
	/**
	 * Each last_ field gets the old value just before the matching signal is overwritten; a red
	 * lamp going 0 then 2 leaves 指示灯红 at 2 and last_上次指示灯红 at 0.
	 */
	int last_上次指示灯红;
	int last_上次指示灯黄;
	int last_上次指示灯绿;
	int 任务号;
	int last_上次任务号;
	
	/* PLC输出项结束 */

	public void checkState()
	{
		
	}
	
	public void 定期请求管理系统处理数据()
	{
		未自动生成任务原因	= null;
		//比较上次下发电报的时间，如果小于5秒就返回
		long t = System.currentTimeMillis() - 最近发送电报时间;
		// Elapsed times from 0 to 4999 ms stop the call with a reason, e.g. 1200 ms; 5000 ms or
		// more, or a negative value, fall through and the method ends.
		if (t < 5000 && t >= 0)
		{
			未自动生成任务原因	= "离最近发送电报时间间隔不足5秒";
			return;
		}
	}
	
	/*recieve data*/
	protected void adviseData(String topic, String name, Variant old, Variant val)
	{
		Chain d = device;
		int x = val.iValue, y = old.iValue;
		if (debug >= 3)debug("信号 " + name + " 当前值＝" + x);
		
		// Only bit 0 of the new value sets a boolean signal: 1 and 5 give true, 4 gives false.
		// Unmatched names reach TransDevice.adviseData.
		if ("在席" == name)	
				在席 = (x & 1) == 1 ? true : false;				
			else if ("有料确认" == name)	
				有料确认 = (x & 1) == 1 ? true : false;
			else if ("有货" == name)	
			{
				有货 = (x & 1) == 1;
				boolean ap = d.isAvailAhead();
				boolean bp = (x & 1) == 1;
				// availAhead is set only when it differs from the 有货 bit.
				if (ap != bp)d.setAvailAhead(bp);
			}
			else if ("上料请求" == name)
				上料请求 = (x & 1) == 1 ? true : (requestwms = false);
			else if ("上料取消" == name)
				上料取消 = (x & 1) == 1 ? true : false;
			else if ("上料灯状态" == name)	
				上料灯状态 = (x & 1) == 1 ? true : false;	
			else if ("正在呼叫" == name)	
				正在呼叫 = (x & 1) == 1 ? true : false;	
			else if ("指示灯红" == name)
				{last_上次指示灯红 = 指示灯红;指示灯红 = x;}
			else if ("指示灯黄" == name)
				{last_上次指示灯黄 = 指示灯黄;指示灯黄 = x;}
			else if ("指示灯绿" == name)
				{last_上次指示灯绿 = 指示灯绿;指示灯绿 = x;}
			else if ("任务号" == name)
				{last_上次任务号 = 任务号;任务号 = x;}
			else if ("error" == name)	
			{
				String s = getError(ERROR, x);
				// The device always receives the message, null included; dso.emitError is called
				// only for a non-null one.
				d.setErrorMsg(s);
				if (s != null)dso.emitError(d.getID(), s);
			}
			else
			super.adviseData(name, old, val);
		
	}
	
	
	public String 获取详细状态信息()
	{
		StringBuffer buf = new StringBuffer("<table border=1>");
		
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		buf.append("<tr><td>在席<td>").append(在席);
		buf.append("<tr><td>有料确认<td>").append(有料确认);
		buf.append("<tr><td>有货<td>").append(有货);
		buf.append("<tr><td>上料请求<td>").append(上料请求);
		buf.append("<tr><td>上料取消<td>").append(上料取消);
		buf.append("<tr><td>上料灯状态<td>").append(上料灯状态);
		buf.append("<tr><td>正在呼叫<td>").append(正在呼叫);
		buf.append("<tr><td>指示灯红<td>").append(指示灯红);buf.append("(上次为").append(last_上次指示灯红).append(")");
		buf.append("<tr><td>指示灯黄<td>").append(指示灯黄);buf.append("(上次为").append(last_上次指示灯黄).append(")");
		buf.append("<tr><td>指示灯绿<td>").append(指示灯绿);buf.append("(上次为").append(last_上次指示灯绿).append(")");
		buf.append("<tr><td>任务号<td>").append(任务号);buf.append("(上次为").append(last_上次任务号).append(")");

		// The last telegram sent to the PLC and the reason are listed only when non-null.
		if (最近下发给PLC的电报 != null)
		{
		buf.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}		
		if (未自动生成任务原因 != null)
		{
		buf.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		}		
		return buf.toString();
	}
	
	public void 保存状态到文件(java.io.ObjectOutputStream obj) throws java.io.IOException
	{
		super.保存状态到文件(obj);	
		obj.writeInt(height);
		// The count 3 written here makes 从文件中恢复状态 read materialType back; changing the order of
		// these writes breaks restore.
		obj.writeInt(3);
		obj.writeObject(materialType);			
	}
	
	public void 从文件中恢复状态(java.io.ObjectInputStream obj) throws java.io.IOException,  ClassNotFoundException
	{
		super.从文件中恢复状态(obj);		
		height = obj.readInt();
		int n = obj.readInt();
		// A count of zero or below skips the object read, leaving materialType unchanged.
		if (n > 0)materialType = (String)obj.readObject();
		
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
		if (super.isRunning())return true;
		// Reports running when the superclass does or when the Chain has a direction.
		if (device.getDirection() != null)return true;
		return false;
	}
	
	private void writeMessageWithOpc(int[] b_value, String[] Items)
  	{
  		ItemGroup group = getItemGroup();
  		try
  		{
  		// Names are turned into group indices and b_value is written position by position, so
  		// b_value must match Items in length and order.
  		int[] group_Index =	group.getIndex(Items); 
  		group.syncWrite(group_Index,group_Index.length,b_value);
		if (debug > 1)debug("给PLC下发电报  " + "下发MES工单任务");
  	
  		}
  		catch (Exception e)
  		{
  			// Exceptions are logged with the exception text and not rethrown.
  			debug(e + " when write command " + "下发MES工单任务");
  		}
  	}
  		
}
