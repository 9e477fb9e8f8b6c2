/*
 * Runs one discharge station bound to a Chain and links its OPC signals to the MES. adviseData
 * turns signal changes into flags and readings, such as the online state, the discharge-complete
 * request, weights, batch number and job number. The periodic methods read those fields later: one
 * sends the discharge-complete request to the MES, at most once every 300 seconds, and another
 * posts the buffered status records in jarr. A rising 任务完成 signal calls 任务完成(), which finishes the
 * busy 清洗下料 instruction and decrements the previous device's 清洗批次计数. Only palletNo is saved and
 * restored.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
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
import java.util.List;

public class u6e05u6d17u4e0bu6599u673a extends TransDevice<Chain>{

	boolean 入库口 = false;
	boolean 称重校验 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	
	Position p_full;
	Position p_empty;
	Position p_pull;
	
	boolean 所有设备就绪 = false;
	boolean 任务完成 = false;
	boolean 清洗机出料完成请求 = false;
	boolean 出料就绪 = false;
	double 下料重量;
	double 清洗重量;
	double 清洗数量;
	int 批次号;
	boolean 线体开机状态 = false;
	//上次请求任务的时间
	protected volatile long 最近向MES请求任务时间;
	/**
	 * Pending status records for the MES. deviceStatus keeps one entry per producer and code pair,
	 * and 定期上报Mes库存 empties the list after a successful post.
	 */
	JSONArray jarr = new JSONArray();
	public u6e05u6d17u4e0bu6599u673a(String id){
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}
	
	@Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {
		// The reason is cleared on every call, so it only describes the latest attempt.
		未自动生成任务原因 = null;
		Chain device = this.device;
		if(!device.isOnline()){
			未自动生成任务原因 = "未联机启动";
			return ;
		}

		//检查是否短时间频繁请求
		long elapsed = System.currentTimeMillis() - 最近向MES请求任务时间;
		// A negative elapsed time, after a clock change, is not throttled. Example: last request
		// at 100 s and now 250 s gives 150000 ms, which is under 300000, so the call returns.
		if (elapsed < 300 * 1000L && elapsed >= 0L) {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足300秒";
			return ;
		}
		if(清洗机出料完成请求 && 清洗重量 > 0 && 批次号 > 0) {
			System.out.println(device.getID()+"清洗机出料完成请求,并且下料储料仓有货，后续不再请求，重量为:"+下料重量+" 清洗数量:"+清洗数量+ " 批次号:"+批次号);
		
			debug(device.getID()+"清洗机出料完成请求,并且下料储料仓有货，后续不再请求，重量为:"+下料重量+" 清洗数量:"+清洗数量+ " 批次号:"+批次号);
			String msg = getID();
			// MES payload: device id, the code "3", wash weight, wash count, and the batch number
			// as a string.
			Object obj[]={msg,"3",清洗重量,清洗数量,String.valueOf(批次号)};
			// State changes only when the MES accepts the request. On failure the flag and
			// timestamp stay as they were, so the next cycle retries.
			if(recvMesMessage(HttpClientUtil.callMesService(6,obj), "清洗机出料完成请求", "")) {
				palletNo = null;
				发送命令电报(1, -1, "下料请求确认");
				清洗机出料完成请求 = false;
				//记录本次发出请求的时间
				最近向MES请求任务时间 = System.currentTimeMillis();					
				未自动生成任务原因 = "";
			} 
		}
	}
	
	/**
	 * Appends a status record stamped with the current time, after removing earlier records for
	 * the same producer and code, so only the latest value of each pair is sent.
	 */
	public void deviceStatus(String producer,String code,String value,String remark) {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String changetime = format.format(date);
        if(jarr.size()>0) {
        	for(int i=0;i<jarr.size();i++) {
				JSONObject temp = (JSONObject) jarr.get(i);
				if(producer.equals(temp.getString("producer"))&&code.equals(temp.getString("code"))) {
					jarr.remove(i);
				}
        	}
        }
		JSONObject jobj  = new JSONObject();
		jobj.put("producer", producer);
		jobj.put("code", code);
		jobj.put("value", value);
		jobj.put("changetime", changetime);
		jobj.put("remark", remark);
		jarr.add(jobj);
	}
	
	@Override
	public void 定期上报Mes库存() {
		Chain ch =  this.device ;
		if(!ch.isOnline()){
			未自动生成任务原因 = "未联机启动";
			return ;
		}
		synchronized (jarr) {
			if(jarr.size() > 0) {
				// Records are kept for the next cycle unless the MES call succeeds.
				if(deviceStatusToMes(ch.getID(),jarr.toJSONString())) {
					jarr.clear();
				}
			}
		
		}
	}
	
	/**
	 * 当监听得到的数据发生变化之后，在此加工处理
	 */
	@Override
	protected void adviseData(String itemName, String opcItemName,Variant previousValue, Variant currentValue) {
		
		Chain su = device;
		int curr = currentValue.iValue;
		int pv = previousValue.iValue;
		if(debug>=3)
			debug("信号 " + opcItemName + " 当前值＝" + curr);

		if ("线体状态" == opcItemName) {
			boolean auto = su.isXtstarted();
			// Only bit 0 of the integer value is used as the boolean.
			boolean cmp = (curr & 1) == 1;
			if(auto != cmp)
					su.setXtstarted((curr & 1) == 1);
			else return;
			if (auto && !cmp){
				debug(".自动切换到手动处理");
			}
		} else if ("线体开机状态" == opcItemName) {
			线体开机状态 = (curr & 1) == 1;
		} else if ("出料就绪" == opcItemName) {
			出料就绪 = (curr & 1) == 1;
			// The 出料就绪 bit also sets the device online flag, which gates both periodic MES
			// methods.
			boolean auto = su.isOnline();
			boolean cmp = (curr & 1) == 1;
			if(auto != cmp)
					su.setOnline((curr & 1) == 1);
			else return;
			if (auto && !cmp){
				debug(".线体开机启动切换到未启动");
			}
		} else if ("所有设备就绪" == opcItemName) {
			所有设备就绪 = (curr & 1) == 1;
			
		} else if ("任务完成" == opcItemName) {
			任务完成 = (curr & 1) == 1;
			// Acts only on a rising edge to 1, so a repeated 1 does not finish the task twice. The
			// command telegram then acknowledges completion to the device.
			if(previousValue.iValue != curr && curr == 1){
					任务完成();
					发送命令电报(1, -1, "确认任务完成");
			}
		} else if ("清洗机出料完成请求" == opcItemName) {
			清洗机出料完成请求 = (curr & 1) == 1;			
		}  else if ("error" == opcItemName) {
			String emsg = getError(ERROR, curr);
			su.setErrorMsg(emsg);
			if(emsg!=null)
			dso.emitError(su.getID(), emsg);
			// The error code goes to the MES only when it differs from the previous value.
			if(pv != curr) {
 				dataChangedToMes(su.getID(),itemName, String.valueOf(curr), "");
			}							
		}   else if ("批次号" == opcItemName) {
			this.批次号 = curr;
		}  else if ("jobNo" == opcItemName) {
			this.jobNo = curr;
		}    else if ("下料重量" == opcItemName) {
				// Weight and count signals arrive as integers and are stored as doubles.
				this.下料重量 = curr;
		}  else if ("清洗重量" == opcItemName) {
			this.清洗重量 = curr;
		}  else if ("清洗数量" == opcItemName) {
			this.清洗数量 = curr;
		} else
			super.adviseData(opcItemName,previousValue, currentValue);
	}

	

	/**
	 * Maps error codes to messages. Indices 0 and 1 are left null.
	 */
	static final String[] ERROR = new String[38];
	
	static{
		ERROR[2] = "急停报警";
		ERROR[3] = "18米输送线电机热继过载";
		ERROR[4] = "去人工称重电机热继过载";
		ERROR[5] = "高输送线电机热继过载";
		ERROR[6] = "储料仓爬坡电机热继过载";
		ERROR[7] = "清洗机出口接料电机热继过载";
		ERROR[8] = "称重校验称通信异常";
		ERROR[9] = "称重校验称传感器异常";
		ERROR[10] = "1#挡板电机打开超时";
		ERROR[11] = "2#挡板电机打开超时";
		ERROR[12] = "3#挡板电机打开超时";
		ERROR[13] = "4#挡板电机打开超时";
		ERROR[14] = "5#挡板电机打开超时";
		ERROR[15] = "6#挡板电机打开超时";
		ERROR[16] = "7#挡板电机打开超时";
		ERROR[17] = "8#挡板电机打开超时";
		ERROR[18] = "9#挡板电机打开超时";
		ERROR[19] = "10#挡板电机打开超时";
		ERROR[20] = "11#挡板电机打开超时";
		ERROR[21] = "12#挡板电机打开超时";
		ERROR[22] = "13#挡板电机打开超时";
		ERROR[23] = "14#挡板电机打开超时";
		ERROR[24] = "1#挡板电机关闭超时";
		ERROR[25] = "2#挡板电机关闭超时";
		ERROR[26] = "3#挡板电机关闭超时";
		ERROR[27] = "4#挡板电机关闭超时";
		ERROR[28] = "5#挡板电机关闭超时";
		ERROR[29] = "6#挡板电机关闭超时";
		ERROR[30] = "7#挡板电机关闭超时";
		ERROR[31] = "8#挡板电机关闭超时";
		ERROR[32] = "9#挡板电机关闭超时";
		ERROR[33] = "10#挡板电机关闭超时";
		ERROR[34] = "11#挡板电机关闭超时";
		ERROR[35] = "12#挡板电机关闭超时";
		ERROR[36] = "13#挡板电机关闭超时";
		ERROR[37] = "14#挡板电机关闭超时";
	}

	@Override
	public String 获取详细状态信息() {
		Chain ch =  device ;
		StringBuffer sb = new StringBuffer("<table border=1>");
			sb.append("<caption>").append(getID());
			sb.append("<tr><th>监视项<th>当前值");
			
			sb.append("<tr><td>线体状态<td>").append(ch.isXtstarted());
			sb.append("<tr><td>线体开机状态<td>").append(线体开机状态);
			sb.append("<tr><td>出料就绪<td>").append(ch.isOnline());
			sb.append("<tr><td>所有设备就绪<td>").append(所有设备就绪);
			sb.append("<tr><td>任务完成<td>").append(任务完成);
			sb.append("<tr><td>清洗机出料完成请求<td>").append(清洗机出料完成请求);
			sb.append("<tr><td>批次号<td>").append(批次号);
			sb.append("<tr><td>下料重量<td>").append(下料重量);
			sb.append("<tr><td>清洗重量<td>").append(清洗重量);
			sb.append("<tr><td>清洗数量<td>").append(清洗数量);
			sb.append("<tr><td>任务号<td>").append(jobNo);
		return sb.toString();
	}

    @Override
    public void 保存状态到文件(ObjectOutputStream oos) throws IOException{
    	// palletNo is the only state saved, and the restore below reads it back in the same order.
    	oos.writeObject(palletNo);
    }

    @Override
    public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException{
    	palletNo = (String)ois.readObject();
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
		// Counts as running when the base class says so or when the chain has a direction set.
		if (super.isRunning()) {
			return true;
		}
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}
	
	public void 下发开机动作(String protocolId,String mode) {
		System.out.println("清洗下料机:"+protocolId+"_"+mode);
		// A protocolId that is not numeric throws NumberFormatException before any telegram is
		// sent.
		int deviceId = Integer.parseInt(protocolId);
		发送命令电报(deviceId, -1, mode);
		

	}


	@Override
	public void 下发MES工单任务(Instruction inst) {
		
	}

	@Override
	public void 下发MES指令(Instruction inst) {
		
	}


	@Override
	public void 任务完成() {
		Chain sf; 
		String protocolId;
		sf = this.device;
		protocolId = getID();
		List<Instruction> ls = analyzer.getInstsContainer(protocolId);
		//获取清洗下料指令，减1操作，并计数
		Instruction clinst = null;
		if(ls.size() > 0){
			// Takes the first instruction of type 清洗下料 whose status is BUSY.
			for (int i = 0; i < ls.size(); i++) {
				Instruction inst = ls.get(i);
				if ("清洗下料".equals(inst.getType())
						&&  Instruction.BUSY.equals(inst.getStatus())) {
					clinst = inst;
					break;
				}
			}
			// The put device is looked up only when an instruction was found; otherwise df is null
			// and the write below is skipped.
			DeviceFacade df = clinst != null ? analyzer.findDeviceByID(clinst.getPutDevice()) : null;
			if(df instanceof u523bu5b57u673a) {
				u523bu5b57u673a df1 = (u523bu5b57u673a)df;
				df1.writeMessageWithOpc(new int[] {clinst.getQty()}, new String[] {"倒料数量"});
			}		
			if(clinst!=null)
				instLsnr.finish(clinst);
			// The counter is decremented whenever the instruction list is non-empty, even if no
			// matching instruction was found.
			u6e05u6d17u673a cl = (u6e05u6d17u673a)this.getPrevious();
			cl.清洗批次计数--;
			debug(sf.getID()+"清洗批次计数="+cl.清洗批次计数);
		}else {
			//正常情况不应该为空
			debug("清洗下料任务完成时没有找到清洗下料指令");
		}
	}

	public void 下发开机动作1(String protocolId,String mode) {
		int deviceId = Integer.parseInt(protocolId);
		ItemGroup opcItemGroup = this.itemGroup;
		if(opcItemGroup!=null){
			String aliasName = "未知";
			// Only mode "4" maps to a known alias. Any other mode looks up "未知", and the method
			// returns with a debug message if the group has no such item.
			if("4".equals(mode))
				aliasName = "设备开关";
			int itemId = opcItemGroup.indexOfItemByAlias(this, aliasName );
			if (itemId < 0) {
				debug("组" + opcItemGroup.getName() + "未给设备 "+ this + " 定义Opc Item：" + aliasName);
				return;
			}
			int taskNoId = -1;
			//控制单个任务号报文的发送
			if(this.jobNo >= 0)
				taskNoId =  opcItemGroup.indexOfItemByAlias(this, "任务号" );
			// The write is made only when no 任务号 item index was obtained, either because jobNo is
			// negative or because the group defines no 任务号 item. Write exceptions are logged, not
			// thrown.
			if(taskNoId < 0){
				try {//开始真正写入设备
					opcItemGroup.syncWrite(itemId, deviceId);
					if(debug >1)
						debug(this + "执行单一任务" + deviceId + " 的请求");
				} catch (Exception e) {
					error(e, this + "下发单一任务" + deviceId + " 报文失败");
				}
			}
		}
		
	}

}
