/*
 * Adapts a Chain device to the transport framework by turning its PLC signals into flags, passing
 * signal changes on to MES and raising one empty-container request to MES per request signal.
 * adviseData sets the flags and requestwmsOut, the periodic MES method reads them, and checkState
 * sends a command telegram once a pickup or drop-off flag is set. Device state can be saved and
 * restored, and the fields must be read back in the order they were written.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.text.SimpleDateFormat;
import java.util.Date;

public class u538bu5236u9000u6599u4f4d extends TransDevice<Chain> {
	
	// 报警代码对应的报警信息
	static final String[] ERROR = {
			null,
			"未知"
	};
	
	// 最近向MES请求任务时间
	protected volatile long 最近向MES请求任务时间;
	
	public u538bu5236u9000u6599u4f4d(final String ID) {
		super(new Chain(ID));	
		instQueue = new Queue<>();
	}
	boolean 模式=false;
	boolean 空盅请求=false;
	boolean 是否有货=false;
	int removestatus=-1;
	boolean 取货完成=false;
	boolean 放货完成=false;
	/**
	 * AGV取货或放货完成后向设备发送命令电报
	 */
	@Override
	public void checkState()
	{
		// Each flag is cleared right after its telegram, so one set sends one command, and
		// removestatus goes back to -1.
		if(取货完成)
		{
			发送命令电报(1, -1, "AGV取货完成");
			取货完成=false;
			removestatus=-1;
		}
		if(放货完成)
		{
			发送命令电报(1, -1, "AGV放货完成");
			放货完成=false;
			removestatus=-1;
		}
	}
	@Override
	public void 定期请求管理系统处理数据() 
	{
		// 与管理系统通信，处理数据和避免频繁发送
		未自动生成任务原因 = null;
		Chain c=device;
		// While an alarm is set, no request is made and the reason is recorded instead.
		if(c.getErrorMsg()!=null)
		{
			未自动生成任务原因 = "有报警";
		}
		else
		{
			// 空盅请求只向MES请求一次，直到信号复位
			if(!requestwmsOut&&空盅请求)
			{
				System.out.println(c.getID()+"压制退料位空盅请求");
				debug(c.getID()+"压制退料位空盅请求，后续不再请求");
				String id = getID();
				String ret;
				// requestwmsOut and the time are set only when MES reports success, so a failed
				// call is tried again on the next cycle.
				ret = HttpClientUtil.callMesService(10, new Object[] {id,"6"});
				boolean success = recvMesMessage(ret, "压制退料位空盅请求", "");
				if(success)
				{
					requestwmsOut = true;
					最近向MES请求任务时间 = System.currentTimeMillis();
				}		
			}
		}
	}
	@Override
	public void 定期上报Mes库存() 
	{
	}
	@Override
	protected void adviseData(final String item, final String name, final Variant oldVariant, 
			final Variant newVariant) {		
		Chain c=device;
		Variant nv = newVariant;
		
		final int nvalue = nv.iValue;
		final int ovalue = oldVariant.iValue;	
		
		if(debug >= 3) debug("信号 " + name + " 当前值＝" + nvalue);
		if("模式"==name) {
			// Only bit 0 counts, e.g. 3 gives true and 2 gives false.
			if((nvalue &1) == 1) {
				模式=true;
			}else {
				模式=false;
			}
			if(ovalue != nvalue)
				dataChangedToMes(c.getID(),item, String.valueOf(nvalue), "");
		} 
		else if("是否有货"==name) {
			if((nvalue &1) == 1) {
				是否有货=true;
			}else {
				是否有货=false;
			}
			if(ovalue != nvalue)
				dataChangedToMes(c.getID(),item, String.valueOf(nvalue), "");
		} 
		else if("空盅请求"==name) {	
			if((nvalue &1) == 1) {
				空盅请求=true;	
			}else {
				空盅请求=false;
				// When the request signal drops, the latch is cleared so the next rise can request
				// again.
				requestwmsOut=false;
			}
			if(ovalue != nvalue)
				dataChangedToMes(c.getID(),item, String.valueOf(nvalue), "");
		}
		else if("jobNo"==name) {
			// The previous job number is kept before it is overwritten.
			lastJobNo = jobNo;
			jobNo = nvalue;
			if(ovalue != nvalue)
				dataChangedToMes(c.getID(),item, String.valueOf(nvalue), "");
		}
		else if("error"==name) {
			String e = getError(ERROR, nvalue);
			// A non-null message here makes the periodic MES method skip its request.
			c.setErrorMsg(e);
			if(e != null)
				dso.emitError(c.getID(), e);
			
			if(ovalue != nvalue)
				dataChangedToMes(c.getID(),item, String.valueOf(nvalue), "");
		}
		else {  
			// 缺省处理逻辑
			super.adviseData(name, oldVariant, newVariant);
		}
	}
	@Override
	public String 获取详细状态信息() {
		final StringBuffer sb = new StringBuffer();
		sb.append("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>是否有货<td>").append(是否有货);
		return sb.toString();
	}
	@Override
	public void 保存状态到文件(java.io.ObjectOutputStream out) 
			throws java.io.IOException {
		super.保存状态到文件(out);		
		// Writes height, then the marker 3, then materialType; restore reads the marker and reads
		// the object only when it is above 0.
		out.writeInt(height);
		out.writeInt(3);
		out.writeObject(materialType);
	}

	@Override
	public void 从文件中恢复状态(java.io.ObjectInputStream in) 
			throws java.io.IOException, ClassNotFoundException {
		super.从文件中恢复状态(in);
		
		height = in.readInt();
		if(in.readInt() > 0) {
			materialType = (String)in.readObject();
		}
	}
	Position p_full;
	Position p_empty;
	Position p_pull;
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
		if(super.isRunning()) return true;
		// A chain that has a direction also counts as running.
		if(device.getDirection() != null) return true;
		return false;
	}
	JSONArray jarr=new JSONArray();
	private boolean requestwmsOut;
	public void deviceStatus(String producer, String code, String value, String remark) 
	{
        Date date = new Date(System.currentTimeMillis());
        String changeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		// Entries with the same producer and code are removed before the new one is added at the
		// end, so a later report for a pair replaces its earlier value.
		if(jarr.size()>0)
		{
			for(int i = 0;i<jarr.size();i++)
			{
				JSONObject JSO=(JSONObject) jarr.get(i);
				if(producer.equals(JSO.getString("producer"))&&(code.equals(JSO.getString("code"))))
				{
					
						jarr.remove(i);
						
				}
				
			}
		}
		 
		JSONObject obj = new JSONObject();
		obj.put("producer", producer);
		obj.put("code", code);
		obj.put("value", value);
		obj.put("changetime",changeTime);
		obj.put("remark",remark);
		jarr.add(obj);
	}

	

}
