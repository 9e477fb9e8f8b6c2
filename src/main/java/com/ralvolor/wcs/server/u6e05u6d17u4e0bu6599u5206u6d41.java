/*
 * Tracks a washer unloading diverter line from PLC signals and reports its state to MES.
 * adviseData sets ready and power flags from bit 0. For the three timing counters it queues
 * changed values through deviceStatus, and 定期上报Mes库存 uploads that queue under the same lock,
 * clearing it on success. On completion, 任务完成 finishes the first busy unloading instruction held
 * for this device, passes its quantity to a u523bu5b57u673a destination and decrements the
 * preceding washer's batch counter. The request and MES dispatch hooks only clear a reason or do
 * nothing.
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
import java.util.List;

/**
 * 清洗下料分流
 */
public class u6e05u6d17u4e0bu6599u5206u6d41 extends TransDevice<Chain> {
	/**
	 * Only code 1 has a text; slot 0 is null.
	 */
	static final String ERROR[] = { null, "未知", };
	boolean 入库口 = false;
	boolean 称重校验 = false;
	boolean 未找到任务时自动托盘退回 ;
	boolean autoConfirm = false ;
	boolean 未扫码自动退出 ;
	Position p_full, p_empty, p_pull;
	boolean 所有设备就绪 = false;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	boolean 线体开机状态 = false;
	boolean 线体就绪 = false ;
	boolean 清洗机入料线体就绪 = false ;
	protected volatile long 最近向MES请求任务时间; 
	 
	public u6e05u6d17u4e0bu6599u5206u6d41(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null ;
	}
	JSONArray jarr = new JSONArray();
	/**
	 * Holds one pending entry per producer and code; the lock on jarr is shared with 定期上报Mes库存, so
	 * an upload does not run while the list is being changed.
	 */
	public void deviceStatus(String producer,String code, String value, String remark) {  
		Date nowdate = new java.util.Date(System.currentTimeMillis()); 
		SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间
		String changetime = st.format(nowdate);
		synchronized(jarr) {
		if(jarr.size()>0) {
		for(int i=0;i<jarr.size();i++) {
		JSONObject jo=(JSONObject)jarr.get(i);
		if(producer.equals(jo.getString("producer"))) {
			if(code.equals(jo.getString("code"))) {
				jarr.remove(i);
			}
		}
		}
		}
		JSONObject jo = new JSONObject();
		jo.put("producer", producer);
		jo.put("code", code);
		jo.put("value", value);
		jo.put("changetime", changetime);
		jo.put("remark", remark);
		jarr.add(jo); 
		}
	}
	@Override
	public void 定期上报Mes库存() {
		Chain chain = device;
		if(!chain.isOnline()){
			未自动生成任务原因 = "未联机启动" ;
			return ;
		}
		synchronized(jarr) {   // 加锁 上锁
			if(jarr.size()>0) {
				// Cleared only on a successful upload; after a failure the entries stay for the
				// next call.
				boolean ex=deviceStatusToMes(chain.getID(),jarr.toJSONString());
				if(ex)jarr.clear();
				}
		}
	}
	
	@Override
	protected void adviseData(String changeName,String changeItem, Variant oldValue, Variant newValue) {
		Chain analyzerItem = device;
		int iv = newValue.iValue;
		int ov = oldValue.iValue;  
		if (debug>=3) {
			debug("信号 " + changeItem + " 当前值＝" + iv);
		}
		// Item names are compared by reference, so changeItem must be the same String instances as
		// these literals; flags take bit 0, e.g. iv = 2 gives false.
		if ("线体状态" == changeItem) {
			boolean bv = analyzerItem.isXtstarted(), nv = ((iv & 1) == 1);
			if (bv != nv) {
				analyzerItem.setXtstarted((iv & 1) == 1);
			}
			if (bv && !nv) {
				debug(".自动切换到手动处理");
			}
		}else if ("线体开机状态" == changeItem) {
			线体开机状态 = ((iv & 1) == 1);
		} else if ("线体就绪" == changeItem) { 
			线体就绪 = ((iv & 1) == 1);
		} else if ("所有设备就绪" == changeItem) { 
			所有设备就绪 = ((iv & 1) == 1);
		}else if ("清洗机入料线体就绪" == changeItem) { 
			清洗机入料线体就绪 = ((iv & 1) == 1);
		}else if ("开机准备时间" == changeItem) { 
			开机准备时间 = iv ;
			// Queued for MES only when the value changed, e.g. from 120 to 121; a repeated value
			// is not queued again.
			if(ov!=iv) 
				deviceStatus(analyzerItem.getID(),changeName, String.valueOf(iv), "");
		}else if ("设备运转时间" == changeItem) { 
			设备运转时间 = iv ;
			if(ov!=iv) 
				deviceStatus(analyzerItem.getID(),changeName, String.valueOf(iv), "");
		}else if ("待机时间" == changeItem) { 
			待机时间 = iv ;
			if(ov!=iv) 
				deviceStatus(analyzerItem.getID(),changeName, String.valueOf(iv), "");
		} else if ("error" == changeItem) {
			String msg = getError(ERROR, iv);
			analyzerItem.setErrorMsg(msg);
			if (msg != null)
				dso.emitError(analyzerItem.getID(), msg);
			// Error changes go straight to MES instead of through the queue used by the timing
			// counters.
			if(ov!=iv) 
				dataChangedToMes(analyzerItem.getID(),changeName, String.valueOf(iv), "");
		} else {
			super.adviseData(changeItem, oldValue, newValue);
		}
	}
	
	@Override
	public String 获取详细状态信息() {
		Chain analyzer = device;
		StringBuffer buffer = new StringBuffer("<table border=1>");
		buffer.append("<caption>").append(getID());
		buffer.append("<tr><th>监视项<th>当前值");
		buffer.append("<tr><td>线体状态<td>").append(analyzer.isXtstarted());
		buffer.append("<tr><td>线体开机状态<td>").append(线体开机状态);
		// The chain's online state is shown under the 出料就绪 label.
		buffer.append("<tr><td>出料就绪<td>").append(analyzer.isOnline());
		buffer.append("<tr><td>所有设备就绪<td>").append(所有设备就绪);
		return buffer.toString();
	}
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		os.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		palletNo = (String)is.readObject();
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
		if(super.isRunning())
			return true ;
		if(device.getDirection()!=null)
			return true ;
		return false ;
	}
	public void 下发开机动作(String direction,String value) {
		System.out.println("清洗下料机:"+direction+"_"+value);
		// direction must parse as an integer and becomes the command code; value is passed as the
		// command text.
		发送命令电报(Integer.parseInt(direction), -1,value) ;
	}
	@Override
	public void 下发MES工单任务(Instruction inst) {
	 
	}
	@Override
	public void 下发MES指令(Instruction inst) { 
	}

	@Override
	public void 任务完成() {
		Chain chain = device;
		// Picks the first instruction of type 清洗下料 whose status is BUSY; if none matches,
		// instruction stays null and both the quantity write and the finish are skipped.
		List<Instruction> insts = analyzer.getInstsContainer(this.getID()) ;
		Instruction instruction = null ;
		if(insts.size()>0) {
			for(int i=0;i<insts.size();i++) {
				Instruction inst= insts.get(i) ;
				if("清洗下料".equals(inst.getType())){
					if(Instruction.BUSY.equals(inst.getStatus())) {
				   instruction= inst;	 
					 break;
					}
				}
			}
			DeviceFacade devFacade = instruction != null ? analyzer.findDeviceByID(instruction.getPutDevice()) : null ;
			if(devFacade instanceof u523bu5b57u673a) {
				u523bu5b57u673a s = (u523bu5b57u673a)devFacade ;
				// The quantity is written to the 倒料数量 item only when the put device is a
				// u523bu5b57u673a.
				s.writeMessageWithOpc(new int[] {instruction.getQty()},new String[] {"倒料数量"});
			}
			if(instruction!=null)  instLsnr.finish(instruction);// 指令完成
			//清洗机更新
			u6e05u6d17u673a qxMain = (u6e05u6d17u673a)getPrevious() ;
			qxMain.清洗批次计数 -- ;
			debug(chain.getID()+"清洗批次计数="+qxMain.清洗批次计数);
			return ;
		}else {
			// With an empty container list, no counter changes.
			debug("清洗下料任务完成时没有找到清洗下料指令");
			return ;
		} 	
	}
}
