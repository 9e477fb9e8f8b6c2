/*
 * Presence-detecting position. adviseData takes bit 0 of three signals into 有货, 故障 and 空车入库 and
 * records each change in jarr through deviceStatus. checkState first sends completion telegrams.
 * Then, when devtype is "1" and 有货 is set, it walks the comma-separated nextDevice list for a
 * ShelfLocation that has no goods and no lock, with no instruction lock on either end, and hands
 * an AGV instruction to the JkManager listener. Presence reporting, throttling, status HTML and
 * persistence follow the fixed-station pattern.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 在席检测货位。
 */
public class u5728u5e2du68c0u6d4bu8d27u4f4d extends TransDevice<Chain> {

	boolean 取货完成 = false;
	boolean 放货完成 = false;
	boolean 允许取货 = false;
	boolean 允许放货 = false;
	/**
	 * Only "1" turns on the dispatch scan in checkState; the empty default leaves it off.
	 */
	String devtype="";
	int removestatus = -1;
	boolean 入库口 = false;
	/**
	 * Latest status per producer and code, kept by deviceStatus.
	 */
	JSONArray jarr=new JSONArray();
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

	/**
	 * Set from bit 0 of the 是否故障 signal.
	 */
	private boolean 故障;

	/**
	 * Set from bit 0 of the 空车入库 signal.
	 */
	private boolean 空车入库;

	static final String[] ERROR = { null,
			"在席感应异常"

	};

	public u5728u5e2du68c0u6d4bu8d27u4f4d(String deviceID) {
		super(new Chain(deviceID));
		instQueue = new Queue<Instruction>();
	}



    @Override
	public void checkState() {
		Chain device=this.device;
		// Both completion flags send command 1; only the text differs.
		if (取货完成){
			发送命令电报(1, -1, "取货完成");
			取货完成 = false;
			removestatus = -1;
		}
		if (放货完成){
			发送命令电报(1, -1, "放货完成");
			放货完成 = false;
			removestatus = -1;
		}
		// The scan runs only when this position holds goods, so an empty position returns here.
		if("1".equals(devtype)){
			if(!有货){
				return;
			}
			// nextDevice must be set whenever devtype is "1"; "A,B" yields two candidates, tried
			// in order.
			String strs[]=this.nextDevice.split(",");
			String address2="";
			Instruction item=null;
			for(int i=0;i<strs.length;i++){
				String address=strs[i];
				DeviceFacade d = analyzer.findDeviceByID(address);
				// An unknown address stops the whole scan, so later addresses are never visited.
				if (d == null){
					debug("地址对应设备未找到，查看配置文件");
					return;
				}

				// Devices that are not ShelfLocation are passed over without logging.
				if (d instanceof ShelfLocation){
					ShelfLocation nextd = (ShelfLocation) d;
					//对方货位无货且无锁时才生成搬运指令
					if (!nextd.available && !nextd.lock){
						//我方和对方均无指令锁
						if (analyzer.checkInstructionLockByDevice(device.getID()) == null
								&& analyzer.checkInstructionLockByDevice(address) == null){
							// The listener must be a JkManager for this cast to hold.
							JkManager jkManager = (JkManager) this.instLsnr;
							Instruction instruction = new Instruction();
							instruction.setProducer(device.getID());
							instruction.setType("AGV单工");
							instruction.setRemark(device.getID() + "包装后暂存位入待检位");
							instruction.setWeight(0.0);
							instruction.setAgvPriority(1);
							instruction.setStartAddr(device.getID());
							// The put address is resolved from nextd.toString() through the
							// analyzer.
							instruction.setPutDevice(analyzer.findAgvAddressByDevice(nextd.toString()));
							int mcId = 0;
							try {
								// A non-zero result moves on to the next candidate, and a zero
								// result logs, sets the reason and ends the scan. With "A,B", a
								// zero from A means B is never tried; an exception is logged and
								// the loop goes on.
								if (jkManager.putInstruction(instruction) != 0){
									continue;
								}
								debug(device.getID() + "包装后无暂存位入缓存位");
								未自动生成任务原因 = "包装后无暂存位入缓存位";
								return;
							} catch (Exception e) {
								debug(device.getID() + "," + e + " when putInstruction");
							}
						}
					} else {
						debug("满料入待检，当前："+address+",有货："+nextd.available+",指令锁："+nextd.lock);
					}
				}
			}
			// Reached after every candidate is tried without a zero result.
			return;
		}
	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		
		{
			// Same throttle: a telegram sent within the last 0–4999 ms blocks the call.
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
			// Request 100/43 with device ID and flag; the result text doubles as the status
			// reason.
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

	/**
	 * Removes any matching producer and code entry, then appends a fresh one with a local
	 * yyyy-MM-dd HH:mm:ss timestamp.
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

	@Override
	protected void adviseData(String device, String key, Variant oValue,
			Variant nowValue) {
		Chain device2=this.device;
		int nowV=nowValue.iValue;
		int oldV=oValue.iValue;
		
		if (debug >= 3)
			this.debug("信号 " + key + " 当前值＝" + nowV);
		
		if (key == "是否有货") {
			// Bit 0 decides: nowV=1 sets 有货 true, nowV=2 sets it false.
			boolean bufH = (nowV&1)==1;
			if (bufH) {
				有货 = true;
			} else {
				有货 = false;
			}
			// Records under the Chain ID as producer, with the source device argument as code; a
			// change from 0 to 1 stores value "1".
			if (oldV != nowV){
				deviceStatus(device2.getID(),device, String.valueOf(nowV),"");
			}
		}else if (key == "是否故障") {
			boolean bufH = (nowV&1)==1;
			if (bufH) {
				故障 = true;
			} else {
				故障 = false;
			}
			if (oldV != nowV){
				deviceStatus(device2.getID(),device, String.valueOf(nowV),"");
			}
		} else if (key == "空车入库") {
			boolean bufH = (nowV&1)==1;
			if (bufH) {
				空车入库 = true;
			} else {
				空车入库 = false;
			}
			if (oldV != nowV){
				deviceStatus(device2.getID(),device, String.valueOf(nowV),"");
			}
		} else {
			// Any other key goes to TransDevice.
			super.adviseData(key, oValue, nowValue);
		}
	}

	
	@Override
	public String 获取详细状态信息() {
		StringBuffer buf = new StringBuffer("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		buf.append("<tr><td>在席<td>").append(在席);
		buf.append("<tr><td>有料确认<td>").append(有料确认);
		buf.append("<tr><td>有货<td>").append(有货);
		if (最近下发给PLC的电报 != null)
			buf.append("<tr><td>未执行电报<td>").append(
					new String(最近下发给PLC的电报));
		if (未自动生成任务原因 != null)
			buf.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		return buf.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		// height, marker 3, then materialType; restore reads materialType only when the marker is
		// positive.
		super.保存状态到文件(out);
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
		// value[i] goes to item[i] in one synchronous write; failures are only logged.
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
