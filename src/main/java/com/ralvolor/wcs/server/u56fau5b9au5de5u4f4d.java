/*
 * Fixed station that hands almost everything to TransDevice. adviseData only logs and forwards
 * each signal, checkState does nothing, and 定期请求管理系统处理数据 only records a throttle reason when the
 * last telegram went out less than 5 seconds ago. 检测设备有无货 reports presence to the management
 * system through RemoteAccesser and leaves the outcome in 未自动生成任务原因, which 获取详细状态信息 shows with the
 * station flags and the last undelivered PLC telegram. Restore has to read fields in the same
 * order that save writes them.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 固定工位。
 */
public class u56fau5b9au5de5u4f4d extends TransDevice<Chain> {

	boolean 取货完成 = false;
	boolean 放货完成 = false;
	boolean 允许取货 = false;
	boolean 允许放货 = false;
	int removestatus = -1;
	boolean 入库口 = false;
	/** 未找到任务时自动托盘退回 */
	boolean 未找到任务时自动托盘退回 ;
	boolean autoConfirm = false;
        boolean 未扫码自动退出 ;
	/** 是否已请求任务 */
	boolean 	requestwms=false;
	
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase=0;

	/** 在席 */
	boolean 在席 = false;
	/** 有料确认 */
	boolean 有料确认 = false;
	/** agv操作锁 */
	boolean agv操作锁 = false;
	/** 强制叫料 */
	boolean 强制叫料 = false;
	/** 叫料请求 */
	boolean 叫料请求 = false;
	int taskType = -1;
	/** 有货 */
	boolean 有货 = false;
	/**产品编号**/
	int cpbh;
	/**料盘信息**/
	int lpxx;
	/**数量**/
	int sl;
	/**最近任务号**/
	int 任务号;
	int last_上次任务号;
	/**上次请求类型**/
	int type;
	/** 上一个设备 */
	String lastDevice;
	/** 下一个设备 */
	String nextDevice;

	static final String[] ERROR = { null,
			"在席感应异常"

	};

	public u56fau5b9au5de5u4f4d(String deviceID) {
		super(new Chain(deviceID));
		instQueue = new Queue<Instruction>();
	}



    @Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		
		{
			// A negative duration after a clock step back is not throttled: sent 3000 ms ago sets
			// the reason, while 6000 ms ago or -100 ms does not.
			long duration = System.currentTimeMillis() - 最近发送电报时间;
			if (duration < 5000 && duration >= 0) {
				未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
				return;
			}
		}

	}

	/**
	 * 上报设备有无货状态。
	 * 
	 * @param 有无车 有无货标志
	 * 
	 */
	public void 检测设备有无货(int 有无车) {
		Chain device=this.device;
		{
			// Sends request 100/43 with the payload of device ID and flag; the success or failure
			// text goes into 未自动生成任务原因 and shows under the presence-report row.
			if (RemoteAccesser.commitRequest(
					100,
					43, new Object[] { device.getID(), 有无车}).isSuccess()) {
				未自动生成任务原因 = "设备状态上报成功";
			} else {
				debug(device.getID() + ",设备状态上报失败");
				未自动生成任务原因 = "设备状态上报失败";
			}
		}
	}
	
	/**
	 * 清除设备上指令任务信息
	 */
	public void 清除设备上指令任务信息() {
	}

	@Override
	protected void adviseData(String device, String key, Variant oValue,
			Variant nowValue) {
		int nowV=nowValue.iValue;
		int oldV=oValue.iValue;
		
		if (debug >= 3)
			this.debug("信号 " + key + " 当前值＝" + nowV);
		
			// No signal is decoded locally; every key goes to the superclass after the optional
			// level-3 log.
			super.adviseData(key, oValue, nowValue);
			
	}


	@Override
	public String 获取详细状态信息() {
		StringBuffer buf = new StringBuffer("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		buf.append("<tr><td>在席<td>").append(在席);
		buf.append("<tr><td>有料确认<td>").append(有料确认);
		buf.append("<tr><td>有货<td>").append(有货);
		// Turns the telegram bytes into text using the platform default charset.
		if (最近下发给PLC的电报 != null)
			buf.append("<tr><td>未执行电报<td>").append(
					new String(最近下发给PLC的电报));
		if (未自动生成任务原因 != null)
			buf.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		return buf.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		// Order is height, marker 3, materialType, which 从文件中恢复状态 reads back in the same order.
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
		// Also running while the Chain has a direction set.
		if (super.isRunning()) {
			return true;
		} else if (device.getDirection() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 写opc方式下发电报指令。
	 * @param value 写入的值
	 * @param item PLC的 item
	 */
	private void writeMessageWithOpc(int[] value, String[] item) {
		// Resolves the item names to indexes and writes them all in one synchronous call, so
		// value[i] must match item[i]; any exception is logged and swallowed.
		ItemGroup og = this.getItemGroup();
		try {
			int[] itemIndex = og.getIndex(item);
			
			og.syncWrite(itemIndex, itemIndex.length, value);
			
			if(debug > 1)
				this.debug("给PLC下发电报  下发MES工单任务");
		} catch (Exception e) {
			this.debug(e + " when write command 下发MES工单任务");
		}
		
	}
	

	/**
	 * Prints the bit-0 test for 0, which is false.
	 */
	public static void main(String[] args) {
		int x = 0;
		System.out.println((x&1)==1);
		
	}

}
