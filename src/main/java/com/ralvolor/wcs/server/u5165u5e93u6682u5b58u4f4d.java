/*
 * Models a buffer position on a Chain device that tracks only goods presence and faults. The 有货
 * PLC item sets the 有货 field and the device's avail-ahead flag together, and the error item sets
 * or clears the device error message. checkState and the MES hook are empty, so the position
 * issues no instructions. Persistence adds height and material type after the superclass state.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u5165u5e93u6682u5b58u4f4d extends TransDevice<Chain>  {
	static final String[] ERROR = {null, "未知"};

	boolean 有货=false;
	Position p_full, p_empty, p_pull; 
	/**上次向mes请求任务的时刻*/
	protected volatile long 最近向MES请求任务时间;
	public u5165u5e93u6682u5b58u4f4d(String id){		
		super(new Chain(id));	
		instQueue = new Queue();		
	}
	
	public void checkState(){
	
	}

	/**
	 * Resets the reason on each call, then records an alarm if one is present.
	 */
	public void 定期请求管理系统处理数据(){
		未自动生成任务原因 = null;
	
		if (device.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}
	}

	public void 定期上报Mes库存(){
	
	
	}	
	
	protected void adviseData(String address, String name, Variant oldValue, Variant newValue){
		Chain device = this.device;
		int current = newValue.iValue;
		int old = oldValue.iValue;
		if(debug>=3){
			debug("信号 "+name+" 当前值＝"+current);
		}
		// Bit 0 alone decides, and 有货 and setAvailAhead always get the same value: 1 or 3 mean
		// goods, 0 or 2 mean none.
		if("有货" ==name){
			//1为有货；0没货
			有货=(current & 0x01) ==1;
			if((current & 0x01) ==1) {
				device.setAvailAhead(true);
			}else{				
				device.setAvailAhead(false);
			}				
		}else if("error" ==name){
			// A null result clears the device error and emits nothing.
			String strError = getError(ERROR, current);
			device.setErrorMsg(strError);
			if(strError != null){
				dso.emitError(device.getID(), strError);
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

	    StringBuffer sb = new StringBuffer("<table border=1>");
	    sb.append("<caption>").append(getID());
	    sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
	    sb.append("<tr><td>有货<td>").append(有货);

	   return sb.toString();
	}
		
	// 将自身的独有属性保存到对象流中
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Must stay in step with 从文件中恢复状态: superclass, height, marker 3, materialType.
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
}
