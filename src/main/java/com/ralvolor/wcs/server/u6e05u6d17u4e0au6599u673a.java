/*
 * Drives a washer loading line from PLC signals and from requests to MES. adviseData turns signal
 * changes into flags, the online state and the loading batch number. When the PLC reports a task
 * complete, it finishes that batch's instructions. 定期请求管理系统处理数据 asks MES for material only when
 * the washer permits loading, and it is gated by the online state, a 30 s request gap and a 500000
 * ms gap after the last completion. deviceStatus gathers status entries that 定期上报Mes库存 later
 * uploads under a lock on jarr.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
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
 * 清洗机上料
 */
public class u6e05u6d17u4e0au6599u673a extends TransDevice<Chain> {
	/**
	 * Fault texts looked up by PLC error code through getError; slot 0 is null, and an error is
	 * only emitted when the looked-up message is non-null.
	 */
	static final String ERROR[] = { null, "急停", "清洗机入口电机过载", "18米输送线电机过载" };
	boolean 入库口 = false;
	boolean 称重校验 = false;
	boolean 未找到任务时自动托盘退回 ;
	boolean autoConfirm = false ;
	boolean 未扫码自动退出 ;
	Position p_full, p_empty, p_pull;
	boolean 清洗机运行状态 = false;
	boolean 清洗机准备中 = false;
	boolean 清洗机就绪 = false;
	boolean 入料就绪 = false;
	boolean 所有设备就绪 = false;
	boolean 任务完成 = false;
	boolean 清洗机允许上料 = false;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	int 上料批次号;
	boolean 线体开机状态 = false;
	/**
	 * Set after each loading request; further requests are skipped for 30 s from this moment.
	 */
	protected volatile long 最近向MES请求任务时间; 
	/**
	 * Stamped on the rising edge of the 任务完成 signal; loading requests are then held off for 500000
	 * ms.
	 */
	protected volatile long 上料完成时间; 
	 
	public u6e05u6d17u4e0au6599u673a(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
	}

	@Override
	public void 定期请求管理系统处理数据() {
		// Reset at the start of each cycle so a stale reason does not linger; the gate returns
		// record why no request was made, and an empty string marks a request sent.
		未自动生成任务原因 = null ;
		Chain chain = device;
		if(!chain.isOnline()){
			未自动生成任务原因 = "未联机启动" ;
			return ;
		}
		long current = System.currentTimeMillis() ;
		long t = current-最近向MES请求任务时间 ;
		// A negative gap falls through instead of blocking; for example, last request at 100000 ms
		// and now 120000 ms gives t = 20000 < 30000, so the cycle stops.
		if(t<30*1000 && t>=0){
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒" ;
			return ;
		}
		if(current-上料完成时间<500000L && current-上料完成时间>=0){
			未自动生成任务原因 = "离最近发送电报时间间隔不足5分钟" ;
			return ;
		}
		u6e05u6d17u673a nextQx = (u6e05u6d17u673a)getNext();
		// A request is made only when the PLC permits loading and a next device is linked;
		// getNext() must be a u6e05u6d17u673a or the cast above throws ClassCastException.
		if(清洗机允许上料 && nextQx!=null){   
			System.out.println(chain.getID()+"清洗机允许上料,并且下料储料仓无货，后续不再请求");
			debug(chain.getID()+"清洗机允许上料,并且下料储料仓无货，后续不再请求");
			String resp = HttpClientUtil.callMesService(5,getID(),"2",0) ;
			// If recvMesMessage rejects the reply, no command is sent and neither the flag nor the
			// timer changes, so a later cycle retries.
			if(!recvMesMessage(resp,"清洗机允许上料","")){
				return ;
			}
			palletNo = null ;
			发送命令电报(1, -1,"上料请求确认") ;
			// Cleared locally so the same permit is not acted on again until the PLC reports it
			// anew.
			清洗机允许上料 = false ;
			最近向MES请求任务时间 = System.currentTimeMillis() ;
			未自动生成任务原因 = "" ;
		}
	}
	JSONArray jarr = new JSONArray();
	/**
	 * Keeps one pending entry per producer and code: a matching older entry is removed before the
	 * new one is appended with a formatted timestamp; 定期上报Mes库存 sends the list and clears it.
	 */
	public void deviceStatus(String producer,String code, String value, String remark) {  
		Date nowdate = new java.util.Date(System.currentTimeMillis()); 
		SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 格式化时间
		String changetime = st.format(nowdate);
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
	@Override
	public void 定期上报Mes库存() {
		Chain chain = device;
		if(!chain.isOnline()){
			未自动生成任务原因 = "未联机启动" ;
			return ;
		}
		synchronized(jarr) {   // 加锁 上锁
			if(jarr.size()>0) {
				// The list is cleared only when the upload succeeds, so after a failure the same
				// entries are sent again on the next call.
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
		System.out.println(analyzerItem.getID()+":"+changeItem+":"+iv+":"+"old:"+oldValue.iValue);
		if (debug>=3) {
			debug("信号 " + changeItem + " 当前值＝" + iv);
		}
		// Items are matched by reference identity, so changeItem must be the very String instances
		// used here; flags read only bit 0, e.g. iv = 3 gives true.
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
		} else if ("入料就绪" == changeItem) {
			入料就绪 = ((iv & 1) == 1);
			boolean bv = analyzerItem.isOnline(), nv = ((iv & 1) == 1);
			if (bv != nv) {
				analyzerItem.setOnline((iv & 1) == 1);
			}
			if (bv && !nv) {
				debug(".线体开机启动切换到未启动");
			}
		} else if ("所有设备就绪" == changeItem) {
			所有设备就绪 = ((iv & 1) == 1);
		} else if ("任务完成" == changeItem) {
			if (((iv & 1) == 1)) {
				任务完成 = true;
			} else {
				任务完成 = false;
			}
			// Acts only on a change to 1, so a repeated 1 does not complete the batch twice; the
			// timestamp then starts the hold-off for loading requests.
			if(oldValue.iValue!=iv && iv==1) {
				任务完成() ;
				发送命令电报(1, -1,"确认任务完成") ;
				上料完成时间 = System.currentTimeMillis() ;
			}
		} else if ("清洗机允许上料" == changeItem) {
			清洗机允许上料 = ((iv & 1) == 1);
		} else if ("上料批次号" == changeItem) {
			上料批次号 = iv ;
		} else if ("error" == changeItem) {
			String msg = getError(ERROR, iv);
			analyzerItem.setErrorMsg(msg);
			if (msg != null)
				dso.emitError(analyzerItem.getID(), msg);
			// Error codes go to MES only when they differ from the previous value.
			if(ov!=iv) 
				dataChangedToMes(analyzerItem.getID(),changeName, String.valueOf(iv), "");
		} else {
			// Items not handled here go to the base class without changeName.
			super.adviseData(changeItem, oldValue, newValue);
		}
	}
	@Override
	public void 任务完成() { 
		debug("任务完成，上料批次号"+上料批次号) ;
		// Finds instructions whose MES number equals the last batch number from the PLC; an empty
		// result leaves everything untouched.
		List<Instruction> instructions = analyzer.findInstructionByMesNoAll(String.valueOf(上料批次号)) ;
		if(instructions.size()<=0) {
			debug("任务完成时未找到上料批次号对应的上料指令") ;
			return ;
		}
		for(int i=0;i<instructions.size();i++) {
			Instruction inst = instructions.get(i) ;
			// Only instructions of the loading type are marked finished, but any instruction whose
			// producer is a storage bin sends that bin the tare command.
			if("清洗上料".equals(inst.getType())){
				inst.setStatus(Instruction.FINISHED);// 指令完成
			}
			DeviceFacade devFacade = analyzer.findDeviceByID(inst.getProducer()) ;
			if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3){
				((u6e05u6d17u50a8u6599u4ed3)devFacade).发送命令电报(1, -1,"储料仓去皮") ;
			}
		}
		// Whether MES is notified depends on the first instruction's footprint alone; the list is
		// known to be non-empty here.
		if((instructions.get(0)).getFootprint() != null) { //  处理上报mes的部分
			instLsnr.notifyInstuctionsStatus(instructions);
		}
		// instLsnr must be a JkManager, or this cast fails.
		for(int i=0;i<instructions.size();i++) {
			((JkManager)instLsnr).delInstruction(instructions.get(i),true,"自动完成后删除");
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
		buffer.append("<tr><td>入料就绪<td>").append(analyzer.isOnline());
		buffer.append("<tr><td>所有设备就绪<td>").append(所有设备就绪);
		buffer.append("<tr><td>任务完成<td>").append(任务完成);
		buffer.append("<tr><td>开机准备时间<td>").append(开机准备时间);
		buffer.append("<tr><td>设备运转时间<td>").append(设备运转时间);
		buffer.append("<tr><td>待机时间<td>").append(待机时间);
		buffer.append("<tr><td>清洗机允许上料<td>").append(清洗机允许上料);
		buffer.append("<tr><td>上料批次号<td>").append(上料批次号);
		
		if(未自动执行原因 != null) {
			buffer.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		}
		if(未自动生成任务原因 != null) {
			buffer.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		}
		return buffer.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		os.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		// Reads back the single object written by 保存状态到文件, so the two must keep the same order.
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
		// Also counts as running while the chain has any direction set.
		if(super.isRunning())
			return true ;
		if(device.getDirection()!=null)
			return true ;
		return false ;
	}
	@Override
	public void 下发开机动作(String value) {
		// value must be a decimal integer string; otherwise parseInt throws NumberFormatException.
		发送命令电报(Integer.parseInt(value), -1,"设备开关") ;
	}
}
