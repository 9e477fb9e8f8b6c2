/*
 * Tracks a buffer position from PLC signals. adviseData takes bit 0 of the 是否有货 and 是否故障 signals
 * into the flags that 获取详细状态信息 shows and into the Chain's avail-ahead flag. It reports each
 * changed value through dataChangedToMes, under the Chain's ID when isspecial is set and under
 * fire_device otherwise. The error signal becomes the Chain's error message, which makes
 * 定期请求管理系统处理数据 stop with a reason. checkState sends one confirmation telegram per completion flag
 * and then clears that flag.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 困料货位：监视是否有货、是否故障信号并上报变化。
 */
public class u56f0u6599u8d27u4f4d extends TransDevice<Chain> {

	/**
	 * Read by checkState, which sends one telegram and resets the flag, so each time it is set
	 * produces a single send.
	 */
	boolean 取货完成 = false;
	boolean 放货完成 = false;
	/**
	 * checkState puts this back to -1 after either completion telegram.
	 */
	int removestatus = -1;
	/** 最近向MES请求任务时间 */
	protected volatile long 最近向MES请求任务时间;

	boolean 是否有货 = false;
	boolean 是否故障 = false;

	Position p_full;
	Position p_empty;
	Position p_pull;
	String fire_device;
	boolean isspecial = false;//特殊设备判断
	/**
	 * Holds at most one entry per producer and code pair after each deviceStatus call, newest
	 * last.
	 */
	JSONArray jarr=new JSONArray();

	/**
	 * Entry 0 is null; the error branch emits only when the looked-up message is non-null.
	 */
	static final String[] ERROR = { null,
			"未知"

	};

	public u56f0u6599u8d27u4f4d(String deviceID) {
		super(new Chain(deviceID));
		instQueue = new Queue<>();
	}



    @Override
	public void checkState() {
		// 取货完成 sends command 0 and 放货完成 sends command 1, and both can go out in the same call.
		if (取货完成){
			发送命令电报(0, -1, "确认有货");
			取货完成 = false;
			removestatus = -1;
		}
		if (放货完成){
			发送命令电报(1, -1, "确认有货");
			放货完成 = false;
			removestatus = -1;
		}
	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		
		// With no error message the method leaves the reason null and does nothing more.
		if (device.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}
	}

	@Override
	public void 定期上报Mes库存() {
	}

	@Override
	protected void adviseData(String device, String key, Variant oValue,
			Variant nowValue) {
		Chain device2=this.device;
		int nowV=nowValue.iValue;
		int oldV=oValue.iValue;
		
		if (debug >= 3)
			this.debug("信号 " + key + " 当前值＝" + nowV);
		
		if (key == "是否有货") {
			// Only bit 0 counts: nowV=3 gives true, nowV=2 gives false.
			是否有货 = (nowV&1)==1;
			boolean bufH = (nowV&1)==1;
			if (bufH) {
				device2.setAvailAhead(true);
			} else {
				device2.setAvailAhead(false);
			}
			// The whole integer is compared, so a change from 1 to 3 is still reported even though
			// the flag stays true.
			if (oldV != nowV) {
				if(isspecial){
					dataChangedToMes(device2.getID(), device, String.valueOf(nowV), "");
				}else {
					dataChangedToMes(fire_device, device, String.valueOf(nowV), "");
				}
			}
		} else if (key == "是否故障") {
			是否故障 = (nowV&1)==1;
			boolean bufH = (nowV&1)==1;
			if (bufH) {
				device2.setAvailAhead(true);
			} else {
				device2.setAvailAhead(false);
			}
			if (oldV != nowV) {
				if(isspecial){
					dataChangedToMes(device2.getID(), device, String.valueOf(nowV), "");
				}else {
					dataChangedToMes(fire_device, device, String.valueOf(nowV), "");
				}
			}
		} else if (key == "error") {
			String err = getError(ERROR, nowV);
			device2.setErrorMsg(err);
			if (err != null)
				dso.emitError(device2.getID(), err);
		} else {
			// Keys not handled here go to TransDevice.
			super.adviseData(key, oValue, nowValue);
		}
	}

	
	@Override
	public String 获取详细状态信息() {
		StringBuffer buf = new StringBuffer("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		buf.append("<tr><td>是否有货<td>").append(是否有货);
		buf.append("<tr><td>是否故障<td>").append(是否故障);
		return buf.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		// Writes height, then the constant 3, then materialType; because the marker is positive,
		// restore always reads materialType back.
		out.writeInt(height);
		out.writeInt(3);
		out.writeObject(materialType);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		super.从文件中恢复状态(in);
		height = in.readInt();
		if (in.readInt() > 0)
			materialType = (String) in.readObject();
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
		// Also counts as running while the Chain has a direction set.
		if (super.isRunning()) {
			return true;
		} else if (device.getDirection() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops any entry with the same producer and code, then appends a new one stamped with local
	 * time as yyyy-MM-dd HH:mm:ss.
	 */
	public void deviceStatus(String source, String key, String value,String remark) {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = sdf.format(date);
		if(jarr.size()>0){
			for (int i=0;i<jarr.size();i++){
				JSONObject jobj=(JSONObject)jarr.get(i);
				if(source.equals(jobj.getString("producer"))&&key.equals(jobj.getString("code"))){
					jarr.remove(i);
				}
			}
		}
			JSONObject job = new JSONObject();
			job.put("producer", source);
			job.put("code", key);
			job.put("value",value );
			job.put("changetime", date1);
			job.put("remark", remark);
			jarr.add(job);
	}

}
