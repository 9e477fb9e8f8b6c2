/*
 * Drives a single-station AGV from the integer telegrams handed to processSocket. Each frame
 * carries a phase code; the class checks the matching station device, updates the AGV's position
 * and the instruction, then echoes the phase back through the JkManager listener as an
 * acknowledgement. Phase 103 frames carry only an error bitmask. State shared across frames is the
 * current instruction, the last two phases and the reported station address, whose copy is also
 * written by 保存状态到文件. Every received frame is logged in decimal and hex before it is handled, and
 * status for a monitoring page is rendered as an HTML table.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AgvCarOne extends DeviceFacade<Agv>{
	/**
	 * Instruction matched by MES number in the most recent frame; reassigned on each non-error
	 * frame and cleared on phase 26.
	 */
	Instruction insts;
	
	/**
	 * Indexed by bit position: bit i of the 16-bit value in bytes 18-19 of a phase-103 frame
	 * selects ERROR[i], so only the low 14 bits have text.
	 */
	private static final String[] ERROR = new String[]{"货叉尖部传感器触发", "S300传感器触发", "载货状态改变", "急停按钮触发", "触边开关出发", "需要复位", "停在充电位", "取货失败", "放货失败"
		, "轮子打滑", "没有动作码不能进入站点", "取货时有货", "丢失定位", "货叉抬升报警"};
	static final short 工作模式_联机 = 0x33;
	static final short 状态_待机 = 0x30;
	static final short 状态_取货中 = 0x31;
	static final short 状态_取货完成 = 0x32;
	static final short 状态_放货中 = 0x33;
	static final short 状态_申请卸货 = 0x34;
	static final short 状态_放货完成 = 0x35;
	static final short 状态_取货准备 = 0x36;
	
	static final short 状态_召回 = 0x37;
	static final short 状态_急停 = 0x38;

	
	
    private static final short 报警_超限 = 0x31;
	private static final short 报警_满入 = 0x35;
	private static final short 报警_空出 = 0x36;
	private static final short 报警_浅货位有货 = 0x40;
	
	private static final byte COMMAND_STORE = (byte) 0x32;       /*入库*/
	private static final byte COMMAND_RETRIEVE = (byte) 0x31;    /*出库*/ 
	private static final byte COMMAND_OFFLOAD = (byte) 0x33; 	 /*申请卸货*/ 
	private static final byte COMMAND_CLEAR_WARNING = (byte) 0x35; 	 /*清除报警*/ 
	private static final byte COMMAND_MOVE = (byte) 0x36; 	 /*前往指定位置*/  
	private static final byte COMMAND_RESET = (byte) 0x37; 	     		 /*复位*/
	private static final byte COMMAND_STOP = (byte) 0x38; 	     		 /*紧急停车*/
	
	private static final byte COMMAND_DROP_END = (byte) 0x3B; 	     		 /*放货确认*/
	private static final byte COMMAND_FIRE_START = (byte) 0x3C; 	     		 /*紧急报警开始*/
	private PortComm[] ports;
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
	private volatile long 最近发送任务电报时间;
	private volatile Boolean linked;
	private volatile long 最近接收心跳时间;
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";
	
	
	/**
	 * Wraps a new Agv with the given id and gives this facade its own instruction queue.
	 */
	public AgvCarOne(String deviceId) {
		super(new Agv(deviceId));
		this.instQueue = new Queue<Instruction>();
	}

	
	@Override
	public void checkState() {
		Agv dev = this.device;
		
	}


	@Override
	public void 定期请求管理系统处理数据() {
		Agv dev = this.device;
		
		if(dev.isOnline() && dev.getErrorMsg()==null){
    		return;
    	}
	}

	
	@Override
	public synchronized void dataChanged(CallbackEvent e) {
		ItemGroup group = (ItemGroup)e.getSource();
		group.getCachedActiveItems();
		group.getCachedOldValues();
		
		Agv dev = this.device;
	}

	@Override
	public boolean isOnline() {
		return this.device.isOnline();
	}
	
	@Override
	public boolean isRunning() {
		Agv dev = this.device;
		// Any status other than standby (0x30) or emergency stop (0x38), including unknown codes,
		// counts as running.
		if(dev.getStatus()==状态_待机 ||dev.getStatus()== 状态_急停){
			return false;
		}
		
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.device.isEmpty();
	}

	@Override
	public String 获取详细状态信息() {
		// Builds an HTML fragment for the monitoring page: a caption with the device id, a row
		// naming the last received phase, and instruction rows when one is current.
		StringBuffer message = new StringBuffer("<table border=1>");
		message.append("<caption>").append(this.getID());
		
		message.append("<tr bgcolor=gray><th>监视项<th>当前值");
		
		// Only the listed phase codes have labels; any other value, such as 0 before the first
		// frame, shows as 未知.
		String phasestr = "未知" ;
		if(phase == 1){
			phasestr = "开始上报任务";
		}else if(phase == 2){
			phasestr = "上报车辆id";
		}else if(phase == 3){
			phasestr = "到达下out";
		}else if(phase == 5){
			phasestr = "到达下out取货完毕";
		}else if(phase == 7){
			phasestr = "到达上in";
		}else if(phase == 9){
			phasestr = "到达上in放货完毕";
		}else if(phase == 11){
			phasestr = "到达上out";
		}else if(phase == 13){
			phasestr = "到达上out取货完毕";
		}else if(phase == 15){
			phasestr = "到达下in";
		}else if(phase == 17){
			phasestr = "到达下in放货完毕";
		}else if(phase == 26 ){
			phasestr = "任务完毕"; 
		}else if(phase == 48 ){
			phasestr = "请求删除任务" ;
		}else if(phase == 255 ){
			phasestr = "任务删除确认"; 
		}
		
		else if(phase == 100 ){
			phasestr = "上报位置点";
		}
		
		message.append("<tr><td>当前状态<td>").append( phasestr ); 
		// curr is null before the first match and after phase 26, so the instruction rows are then
		// left out.
		if(curr != null){
			message.append("<tr><td>指令-agv编号<td>").append( curr.getAgvJobNO());
			message.append("<tr><td>指令-任务号<td>").append( curr.getJobNo());
			message.append("<tr><td>指令-mes指令号<td>").append( curr.getMesNO());
			message.append("<tr><td>指令-下out<td>").append( curr.getFzzOutAddr());
			message.append("<tr><td>指令-上in<td>").append( curr.getZzInAddr());
			message.append("<tr><td>指令-上out<td>").append( curr.getZzOutAddr());
			message.append("<tr><td>指令-下in<td>").append( curr.getFzzInAddr());
		}
		return message.toString();
	}
	
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException{
		super.保存状态到文件(out);
		// A leading int 1 is written before the saved address, so this method and 从文件中恢复状态 must
		// keep the same order.
		out.writeInt(1);
		out.writeInt(agvaddr_copy);
	}
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException{
		super.从文件中恢复状态(in);
		// Skips the leading marker before reading the saved address.
		in.readInt();
		agvaddr_copy = in.readInt() ;
	}
	
	
	/**
	 * Instruction shown on the status page; set from insts on every non-error frame.
	 */
	Instruction curr ;
	
	/**
	 * phase is the code in the latest frame; agv阶段 is the code that will be acknowledged, equal to
	 * phase except after phase 48 where it becomes 0x8F; last_phase keeps the previous agv阶段,
	 * which phase 26 checks for 255.
	 */
	int agv阶段 , phase , last_phase;
	
	int weight = 0  ;
	
	/**
	 * agvaddr is the station address from the latest phase-100 frame and is zeroed after each
	 * station step succeeds; agvaddr_copy keeps the same value, refills agvaddr when it is 0, and
	 * is the value persisted to file.
	 */
	int agvaddr = 0 ;
	int agvaddr_copy = 0 ;
	/**
	 * Counts 有货阻挡 notices sent while the phase-15 drop station is occupied; reset to 0 once a drop
	 * is allowed.
	 */
	int countjs = 0 ;
	LogWriter lw;
	
	/**
	 * Handles one telegram of at least 28 ints, each holding one byte; 16-bit fields are
	 * big-endian pairs read as high*256+low.
	 */
	public synchronized void processSocket(int[] data){
		this.logwrite(data);
		// Phase 103 is an error report: it updates only the error message and returns before the
		// online flag, instruction or acknowledgement are touched.
		if(  (data[16] * 256 + data[17]) == 103   ){
			if( (data[18] * 256 + data[19]) != 0 ){
				StringBuffer sb = new StringBuffer() ;
				for(int i = 0 ; i < ERROR.length ; i++){
					// Example: a value of 0x0009 sets bits 0 and 3, giving 货叉尖部传感器触发,急停按钮触发 once
					// the leading comma is stripped.
					if(((data[18] * 256 + data[19]) & (1 << i))>0){
						sb.append("," + ERROR[i]) ;
					}
				}
				// If no bit below 14 is set, for example 0x4000, the raw decimal value 16384 is
				// stored instead of text.
				this.device.setErrorMsg(sb.length() > 0 ? sb.substring(1) : String.valueOf(data[18] * 256 + data[19])); 
				return ;
			}else{
				// A zero bitmask clears any earlier error message.
				this.device.setErrorMsg(null);
				return ;
			}
			
		}
		
		// index is echoed back unchanged in the acknowledgement; mesindex selects the instruction.
		int index = data[12] * 256 + data[13];
		phase = data[16] * 256 + data[17] ;
		int mesindex = data[26] * 256 + data[27] ;
		
		// last_phase takes the previous agv阶段 before it is overwritten, so phase 26 can tell
		// whether the frame before it was 255.
		last_phase = agv阶段 ;
		agv阶段 = phase ;
		this.device.setOnline(true);
		
		// The instruction is looked up by the MES number in bytes 26-27.
		insts = this.analyzer.findInstructionByMesNoOne(Integer.toString(mesindex));
		
		
		// Phases 2 and 26 are left out here: phase 2 assigns the AGV unconditionally below, and
		// phase 26 deletes the instruction.
		if(phase != 2 && phase !=26 && insts != null){
			if(insts.getAgvDevice() == null || ("0".equals(insts.getAgvDevice())) ){
				insts.setAgvDevice(this.device.getID());
			}
		}
		
		curr = insts ;
		
		// Every branch that returns early also skips the acknowledgement at the end, so a refused
		// step is not confirmed to the AGV.
		boolean need_send = true ;
		
		if(phase == 2){		
			
			if(insts != null)
				this.insts.setAgvDevice(this.device.getID());
			// Phase 2 only reports the vehicle id, so it is not acknowledged.
			need_send  = false ;
		}else if(phase == 100){
			// Phase 100 reports the station address the AGV is at; the later station phases check
			// against it.
			agvaddr = data[18] * 256 + data[19] ;
			agvaddr_copy = agvaddr ;
		}else if(phase == 48){
			// A delete request (48) is answered with 0x8F instead of its own code.
			agv阶段 = 0x8F ;
		}
		else if(phase == 3){
			// Falls back to the copy when an earlier step already zeroed agvaddr: phase 100 gives
			// 12, phase 3 uses 12 and zeroes it, then phase 5 finds 0 and takes 12 from
			// agvaddr_copy.
			if(agvaddr == 0){
				agvaddr = agvaddr_copy ;
			}
			
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			DeviceFacade df = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if(df == null ){
				this.debug("agv地址对应设备未找到，查看配置文件");
				return  ;
			}			
			
			// Arrival at a 分组装出料位 pickup is refused when the station reports no goods; otherwise
			// the station's call and task number are cleared before the pickup is acknowledged.
			if(df instanceof 分组装出料位){
				分组装出料位 da = (分组装出料位)df;	
				this.device.setPosition(da.p_full);
				
				if(!da.有货){
					debug(da.getID()+"该设备未检测到物体，禁止取货");
					return  ;
				}
				da.发送命令电报((byte)1 , -1, "清除呼叫中"); 
				da.发送命令电报((byte)1 , -1, "清除任务号"); 	
			}
			
			
			// Zeroed only on success, so a refused step keeps the address for the next frame.
			agvaddr = 0 ;
		}else if(phase == 5){
			if(agvaddr == 0){
				agvaddr = agvaddr_copy ;
			}
			
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			DeviceFacade df = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if(df == null ){
				this.debug("agv地址对应设备未找到，查看配置文件");
				return  ;
			}   
			
			// Pickup finished: only the position is updated.
			if(df instanceof 分组装出料位){
				分组装出料位 da = (分组装出料位)df;	
				this.device.setPosition(da.p_full);
			}
			
			
			agvaddr = 0 ;
		}else if(phase == 7){     
			if(agvaddr == 0){          
				agvaddr = agvaddr_copy ;
			} 
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			// Phases 7 and 9 find the station through the instruction's producer rather than the
			// reported address, then require the producer's configured AGV address to equal the
			// reported one.
			DeviceFacade df = this.analyzer.findDeviceByID(insts.getProducer());
			if(df == null ){
				this.debug("指令中的呼叫上料设备未找到，查看配置文件");
				return  ;
			}
			
			
			int addr = Integer.parseInt(this.analyzer.findAgvAddressByDevice(insts.getProducer()));
			
			if(addr != agvaddr ){
				this.debug("agv上报地址与当前叫料设备地址不一致");
				return  ;
			}  
			
			
			
			// A drop onto a 总装上料位 is refused while the station reports goods present.
			if(df instanceof 总装上料位){
				总装上料位 da = (总装上料位)df;
				this.device.setPosition(da.p_full);
				if(da.有货){
					debug(da.getID()+"该设备检测到物体，禁止放货");
					return  ;
				}
				
				da.发送命令电报((byte)1 , -1, "清除呼叫中"); 
				da.发送命令电报((byte)1 , -1, "清除任务号"); 		
			}   
			
			agvaddr = 0 ;
		}else if(phase == 9){          
			if(agvaddr == 0){
				agvaddr = agvaddr_copy ;
			}
			
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			DeviceFacade df = this.analyzer.findDeviceByID(insts.getProducer());
			if(df == null ){
				this.debug("指令中的呼叫上料设备未找到，查看配置文件");
				return  ;
			}
			
			
			int addr = Integer.parseInt(this.analyzer.findAgvAddressByDevice(insts.getProducer()));
			
			if(addr != agvaddr ){
				this.debug("agv上报地址与当前叫料设备地址不一致");
				return  ;
			}  
			
			
			
			if(df instanceof 总装上料位){
				总装上料位 da = (总装上料位)df;
				this.device.setPosition(da.p_full);
			}    
			
			
			agvaddr = 0 ;
		}else if(phase == 11){	
			if(agvaddr == 0){
				agvaddr = agvaddr_copy ;
			}	    	 
			
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			DeviceFacade df = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if(df == null ){
				this.debug("agv地址对应设备未找到，查看配置文件");
				return  ;
			}   
			
			// Same pickup check as phase 3, for a 总装出空位 station.
			if(df instanceof 总装出空位){
				总装出空位 da = (总装出空位)df;	
				this.device.setPosition(da.p_full);  
				
				if(!da.有货){
					debug(da.getID()+"该设备未检测到物体，禁止取货");
					return  ;
				}
				
				da.发送命令电报((byte)1 , -1, "清除呼叫中"); 
				da.发送命令电报((byte)1 , -1, "清除任务号"); 	
			}			
			agvaddr = 0 ;
		}else if(phase == 13){	
			if(agvaddr == 0){
				agvaddr = agvaddr_copy ;
			}	    	 
			
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			DeviceFacade df = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if(df == null ){
				this.debug("agv地址对应设备未找到，查看配置文件");
				return  ;
			}   
			
			
			if(df instanceof 总装出空位){
				总装出空位 da = (总装出空位)df;	
				this.device.setPosition(da.p_full);   
			}			
			agvaddr = 0 ;
		}else if(phase == 15){
			if(agvaddr == 0){
				agvaddr = agvaddr_copy ;
			}
			
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			DeviceFacade df = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if(df == null ){
				this.debug("agv地址对应设备未找到，查看配置文件");
				return  ;
			}			
			
			if(df instanceof 分组装入空位){
				分组装入空位 da = (分组装入空位)df;	
				this.device.setPosition(da.p_full);
				
				// When the station's ischeck is "0", a 有货阻挡 notice is sent for countjs 0 through
				// 3, at most four times, after which the drop keeps being refused without further
				// notices.
				if(da.有货){
					if("0".equals(da.ischeck) && countjs<=3){
						da.发送命令电报((byte)1 , -1, "有货阻挡"); 
						countjs++;
					}
					debug(da.getID()+"该设备检测到物体，禁止放货");   
					return  ; 
				} 
				da.发送命令电报((byte)1 , -1, "清除呼叫中"); 
				da.发送命令电报((byte)1 , -1, "清除任务号"); 		
			}   
			countjs=0;
			agvaddr = 0 ; 
		}else if(phase == 17){	
			if(agvaddr == 0){
				agvaddr = agvaddr_copy ;
			}	    	 
			
			if(agvaddr < 1){
				this.debug("agv地址参数有误agvaddr="+agvaddr) ;
				return ;   
			}
			DeviceFacade df = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			if(df == null ){
				this.debug("agv地址对应设备未找到，查看配置文件");
				return  ;
			}   
			
			if(df instanceof 分组装入空位){
				分组装入空位 da = (分组装入空位)df;	
				this.device.setPosition(da.p_full);  
			}    
			
			// The final drop completes the instruction; it is removed later on phase 26.
			this.insts.setStatus(Instruction.FINISHED);
			
			agvaddr = 0 ;
		}else if(phase == 26 ){		
			// Task end: the producer station's task data is cleared and it is told the task is
			// done, then the instruction is deleted with the reason 手工删除 when the previous frame
			// was 255 and 自动完成后删除 otherwise.
			DeviceFacade df = this.analyzer.findDeviceByID(insts.getProducer());
			if(df == null ){
				this.debug("agv地址对应设备未找到，查看配置文件");
				return  ;
			}   
			
			if(df instanceof 总装上料位){
				总装上料位 da = (总装上料位)df;
				da.清除设备上指令任务信息();
				da.发送命令电报((byte)1 , -1, "任务完成"); 
			}
			
			
				((JkManager) this.instLsnr).delInstruction(insts, true,"单工位agv指令" + ( last_phase == 255 ? "手工删除" : "自动完成后删除"));
			
			insts = null;
			this.curr = null ;
			this.weight = 0 ;
			agvaddr = 0 ;  
			// Per-task state is reset and the AGV is marked offline with an empty position until
			// its next frame sets it online again.
			this.device.setOnline(false);
			this.device.setPosition(new Position());
			
		}
		
		// The acknowledgement carries agv阶段 together with the frame's index.
		if(need_send){
			((JkManager) this.instLsnr).下发AGV单工动作指令(agv阶段, index);
		}
	}
	
	
	
	/**
	 * Builds decimal and hex summaries of a telegram using the same byte layout as processSocket;
	 * the hex version goes to debug and to the LogWriter at level 3.
	 */
	public void logwrite(int[] str){
		String data = "十进制接收：";
		String datahex = "十六进制接收：";
		
		// Error frames have no index or key, and their car id is read from byte 27 instead of byte
		// 20.
		if(  (str[16] * 256 + str[17]) == 103   ){
			data = data +"index:无";
	    	datahex = datahex+"index:无";
	    	data = data+"/phase:"+(str[16] * 256 + str[17]);
	    	datahex = datahex+"/phase:"+hexToString(str[16])+hexToString(str[17]);
	    	
	    	// 可变参数 and 车辆状态码 both come from bytes 18-19.
	    	data = data+"/可变参数:"+(str[18] * 256 + str[19]);
	    	datahex = datahex+"/可变参数:"+hexToString(str[18])+hexToString(str[19]);
	    	
	    	data = data+"/车id:"+str[27];
	    	datahex = datahex+"/车id:"+hexToString(str[27]);
	    	
	    	data = data+"/车辆状态码:"+(str[18] * 256 + str[19]);
	    	datahex = datahex+"/车辆状态码:"+hexToString(str[18])+hexToString(str[19]);
	    	
	    	data = data+"/ikey:无" ;
	    	datahex = datahex+"/ikey:无";
	    	
		}else{
		
			data = data +"index:"+(str[12] * 256 + str[13]);
	    	datahex = datahex+"index:"+hexToString(str[12])+hexToString(str[13]);
	    	
	    	data = data+"/phase:"+(str[16] * 256 + str[17]);
	    	datahex = datahex+"/phase:"+hexToString(str[16])+hexToString(str[17]);
			
			data = data+"/可变参数:"+(str[18] * 256 + str[19]);
	    	datahex = datahex+"/可变参数:"+hexToString(str[18])+hexToString(str[19]);
	    	
	    	data = data+"/车id:"+str[20];
	    	datahex = datahex+"/车id:"+hexToString(str[20]);
	    	
	    	data = data+"/车辆状态码:"+(str[18] * 256 + str[19]);
	    	datahex = datahex+"/车辆状态码:"+hexToString(str[18])+hexToString(str[19]);
			
			data = data+"/ikey:"+(str[26] * 256 + str[27]);
	    	datahex = datahex+"/ikey:"+hexToString(str[26])+hexToString(str[27]);
		}
		
    	this.debug(datahex);
		this.lw.log("进入到设备对象中，设备id--" + (this.toString()+"  "+datahex), 3);
		
	}
	
	String hexToString(int i){
		
		// Pads to two uppercase hex digits, e.g. 10 becomes 0A and 171 becomes AB.
		String hex = i < 16 ? "0" + Integer.toHexString(i) : Integer.toHexString(i);
		
		return hex.toUpperCase();
	}
	
	
/**
 * Masks each byte with 0xFF so negative bytes print as two digits, e.g. {-1, 5} gives FF05.
 */
public static String  Bytes2HexStringring(byte [] b) {
        
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;

    }
	
/**
 * Gives the same result as Bytes2HexStringring.
 */
public static String Bytes2HexString(byte[] b) {
        
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;

    }


/*
 * Function:   取int低16位中的高8位
 */
public static int IntToHexHigh(int high_int)
{
    // Example: 0x1234 gives 0x12 (18); bits above the low 16 are dropped by the mask.
    return ((high_int & 0xff00) >> 8);
}   

/*
 * Function:   取int的低8位
 */
public static int IntToHexLow(int low_int)
{
    // Example: 0x1234 gives 0x34 (52).
    return (low_int & 0x00ff);
}   

}
