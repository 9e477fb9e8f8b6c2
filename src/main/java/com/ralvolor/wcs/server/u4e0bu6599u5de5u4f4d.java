/*
 * Runs one PLC-controlled station on a Chain device: adviseData copies PLC items into boolean
 * request and permission flags, and each checkState call turns those flags into AGV instructions
 * for the JkManager listener. An unload request, or a forced one while offline, builds a single
 * AGV move from this station to the next WeightCheck device. It can add an empty-frame leg from
 * the first EmptyMaterialBuffer in preDevice that holds goods. An empty-tray request builds a move
 * from such a buffer to this station. Request flags are cleared only after the instruction is
 * accepted, so a failed submission is tried again on the next call.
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

public class u4e0bu6599u5de5u4f4d extends TransDevice<Chain>  {
	/**
	 * Handed to getError with the 故障信息 value; a null result leaves the device without an error
	 * message and emits nothing.
	 */
	static final String[] ERROR = {null, "在席感应异常"};

	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwmsIn = false;
	boolean requestwmsOut = false;
	// ---------------------------------
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full, p_empty, p_pull; // agv到位放有货/空框，agv取走空框/有货	
	// ---------------------------------
	int agv_phase=0;
	boolean 有货;
	int cpbh;
	int lpxx;
	int sl;
	/**
	 * Bit 0 of the matching PLC item sets each of these flags in adviseData; checkState clears
	 * 下料请求 and 空盘请求 itself once their instruction is accepted.
	 */
	boolean 下料请求 = false;
	boolean 空盘请求 = false;
	boolean 贴码完成 = false;
	boolean 允许进入 = false;
	boolean 空盘称重完成 = false;
	boolean 进入区域 = false;
	boolean 离开区域 = false;
	boolean 取货完成 = false;
	boolean 放货完成 = false;
	boolean 允许取货 = false;
	boolean 允许放货 = false;
	boolean 取消任务 = false;
	boolean 强制下料 = false;
	boolean 强制空盘 = false;
	int removestatus = -1;
	int 任务号;
	/**
	 * Receives the old 任务号 each time the 任务号 item changes, so the two fields hold the previous and
	 * current task numbers.
	 */
	int last_上次任务号;
	String lastDevice;
	/**
	 * Comma-separated device IDs scanned in order for an empty frame; an ID that matches no device
	 * makes checkState return without clearing the pending request.
	 */
	String preDevice = "";
	
	public u4e0bu6599u5de5u4f4d(String id){		
		super(new Chain(id));	
		instQueue = new Queue();
	}
	
	/**
	 * Handles work in a fixed order on each call: completion telegrams first, then the unload
	 * request, then the empty-tray request. Each completion flag is reset right after its
	 * telegram, so one telegram goes out each time the flag is set.
	 */
	public void checkState(){
		Chain device = this.device;
		
		if(取货完成){
			发送命令电报(1, -1, "取货完成");
			取货完成=false;
		}
		if (放货完成) {
			发送命令电报(1, -1, "放货完成");
			放货完成 = false;
		}
		/** 下料申请? */
		if(下料请求 || (!device.isOnline() && 强制下料)){				

			/** 检查下一段有无空位  */
			WeightCheck next = (WeightCheck)getNext();
			// The next segment counts as free when it has no goods and allows put-down, or when it
			// is offline with its forced-put permission. If it is not free, the flags are still
			// cleared below, so nothing is retried until a request bit is set again.
			if (((!next.有货)&&next.允许放货)||( (!next.isOnline() )&& next.强制允许放货  )) {
				// ----------------------- 下料“单工”任务----------------------------
				JkManager manager = (JkManager) instLsnr;
				Instruction inst = new Instruction();
				inst.setProducer(device.getID());
				inst.setCarrierLoc(device.getID());
				inst.setType("AGV单工");
				inst.setRemark(device.getID() + "下料");
				inst.setWeight(0);
				inst.setAgvPriority(1);
				
				inst.setStartAddr(device.getID());
				// The start address is this device's ID; the destination is the AGV address the
				// analyzer finds for the next device.
				inst.setPutDevice(analyzer.findAgvAddressByDevice(next.toString()));
				
				/** 检查上一段有无空框；不影响单工流程  */
				String zzInAddr = "" ;
				// zzInAddr keeps a value after the loop only when the break is taken: a buffer
				// with goods while this station is empty and allows put-down, or is offline. Every
				// other path resets it to null. Example: preDevice "A,B" with A empty and B loaded
				// gives "B".
				String[] devices = preDevice.split(",");	  
				for (int i = 0; i < devices.length; i++) {
					zzInAddr = devices[i];
					debug("下料申请空框判断，当前"+zzInAddr);
					DeviceFacade midDevice = analyzer.findDeviceByID(zzInAddr);
					if (midDevice == null) {
						debug("地址对应设备未找到，查看配置文件");
						// Returning here leaves both request flags set, so the whole unload is
						// attempted again on the next call.
						return ;
					}
					if(midDevice instanceof EmptyMaterialBuffer){
						EmptyMaterialBuffer midbuffer= (EmptyMaterialBuffer)midDevice;
						if(!midbuffer.有货){
							zzInAddr = null;
							debug("下料申请空框失败，"+((EmptyMaterialBuffer)midDevice).getID()+"无货");
						}else if(( !有货 && 允许放货 )||(!device.isOnline()) ){
							debug("申请空框点为："+zzInAddr);
							break;
						}
					}
					zzInAddr = null;
				}
				// The empty-frame leg is optional; without a buffer the unload move is still
				// submitted on its own.
				if(zzInAddr!=null){
					inst.setZzInAddr(zzInAddr);
					inst.setZzOutAddr( device.getID());
				}else{
					debug("未找到可取空框点，暂不生成补空框任务");
				}
				
				int insLength=0;
				try{insLength = manager.putInstruction(inst);
					if(insLength == 0){
						 debug(device.getID() + "下料时，指令生成失败");
						 未自动生成任务原因 = "下料时，指令生成失败";
						 // A zero result returns before the flags are reset, so the unload is
						 // retried next cycle. An exception is handled the same way.
						 return ;
					}
				}catch(Exception e){				
					debug(device.getID() + "下料时，指令生成异常：" + e);
					未自动生成任务原因 = "下料时，指令生成异常";
					return ;
				}
			}else{
				 debug("下料请求失败，检查有货信号与允许取货信号");
			}			
			// Reached after a successful submission or when the next segment was not free.
			下料请求=false;
			强制下料=false;
		}	

		/** 空盘申请? */
		if(空盘请求 || ((!device.isOnline() )&& 强制空盘 )){
			String[] devices = preDevice.split(",");	  
			for (int i = 0; i < devices.length; i++) {
				String deviceID=devices[i];
				debug("下料申请空框判断，当前"+deviceID);
				DeviceFacade midDevice = analyzer.findDeviceByID(deviceID);
				if (midDevice == null) {
					debug("地址对应设备未找到，查看配置文件");
					return ;
				}
				if(midDevice instanceof EmptyMaterialBuffer){
					EmptyMaterialBuffer midbuffer= (EmptyMaterialBuffer)midDevice;
					if(!midbuffer.有货){
						debug("下料申请空框失败，"+((EmptyMaterialBuffer)midDevice).getID()+"无货");
					}else if(( !有货 && 允许放货 )||(!device.isOnline()) ){					
						JkManager manager = (JkManager) instLsnr;
						Instruction inst = new Instruction();
						inst.setType("AGV单工");
						inst.setProducer(device.getID());
						inst.setRemark(device.getID()+"空盘请求");
						inst.setWeight(0);
						inst.setAgvPriority(1);		
						
						inst.setStartAddr(deviceID);						
						inst.setPutDevice(device.getID());	
						int insLength=0;
						try{insLength = manager.putInstruction(inst);
							if(insLength == 0){
								 debug(device.getID() + "下料时，指令生成失败");
								 未自动生成任务原因 = "下料时，指令生成失败";
								 return ;
							}
						}catch(Exception e){
							debug(device.getID() + "空盘请求时，指令生成异常：" + e);
							未自动生成任务原因 = "空盘请求时，指令生成异常";
							return ;
						}
						// Cleared only after putInstruction returned a nonzero result.
						空盘请求=false;
						强制空盘=false;
						return ;
					}
				}
			}
			return ;
		}
	
	}

	/**
	 * Only records in 未自动生成任务原因 why no request would be made: offline, an active alarm, or less
	 * than 5 s since the last telegram. When every check passes, the field stays null and nothing
	 * else happens.
	 */
	public void 定期请求管理系统处理数据(){
		未自动生成任务原因 = null;
		Chain device = this.device;
		

		if (!device.isOnline()) {
			未自动生成任务原因 = "未联机启动";
			return;
		}
		
		if (device.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}

		// 发送电报过于频繁  不会快速刷
		long dur = System.currentTimeMillis() - 最近发送电报时间;
		// Example: a telegram sent 3000 ms ago gives dur 3000, which is below 5000 and blocks. A
		// negative dur, a clock set back, is not blocked.
		if(dur<5*1000 && dur>=0){
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
	}

	/**
	 * 向管理系统上报设备有无货状态
	 * @param radio
	 */
	public void 检测设备有无货(int radio){
		// Sends request 100/43 with the device ID and the radio value; the outcome is kept as text
		// in 未自动生成任务原因, which 获取详细状态信息 displays.
		Chain device = this.device;

		// 上传到管理系统
		if (RemoteAccesser.commitRequest(100, 43, new Object[] { device.getID(), radio}).isSuccess()) {
			// 设备有货上报成功
			未自动生成任务原因 = "设备状态上报成功" ;
		}else{
			debug(device.getID()+",设备状态上报失败");
			未自动生成任务原因 = "设备状态上报失败" ;
		}	
		 		
	}	
	
	
	public void 清除设备上指令任务信息(){
	}	
	
	/**
	 * Maps each named PLC item onto a field. For the bit items only bit 0 counts, so 3 sets a flag
	 * and 2 clears it. 模式 0 takes the device offline, which opens the forced paths in checkState;
	 * any other value brings it online. Unknown names go to the superclass.
	 */
	protected void adviseData(String address, String name, Variant oldValue, Variant newValue){
		Chain device = this.device;
		int current = newValue.iValue;
		int old = oldValue.iValue;
		if(debug>=3){
			debug("信号 "+name+" 当前值＝"+current);
		}
		if("模式" ==name){
			//0代表智能机不可用，1代表智能机可用
			if(current==0){
				device.setOnline(false);
				debug(".机台切换到手动,"+device.isOnline());
			}else{
				device.setOnline(true);	
				debug(".机台切换到自动,"+device.isOnline());
			}		
		}else if("光电信号" ==name){
			//1为有货；0没货
			if((current & 0x01) ==1) {
				有货=true;
			}else{				
				有货=false;
			}				
		}else if("允许AGV取货" ==name){
			//1为允许；0不允许
			if((current & 0x01) ==1) {
				允许取货=true;
			}else{				
				允许取货=false;
			}				
		}else if("允许AGV放货" ==name){
			//1为允许；0不允许
			if((current & 0x01) ==1) {
				允许放货=true;
			}else{				
				允许放货=false;
			}				
		} else if ("下料请求" == name) {
			// 1为有待下料请求；0没有
			if ((current & 0x01) == 1) {
				下料请求 = true;
			} else {
				下料请求 = false;
			}
		} else if ("空盘请求" == name) {
			// 1为有待空盘盘请求；0没有
			if ((current & 0x01) == 1) {
				空盘请求 = true;
			} else {
				空盘请求 = false;
			}
		} else if ("取消任务" == name) {
			// 1为取消当前任务；0不取消
			if ((current & 0x01) == 1) {
				取消任务 = true;
			} else {
				取消任务 = false;
			}
		} else if ("强制下料" == name) {
			// 1为下料允许；0不允许
			if ((current & 0x01) == 1) {
				强制下料 = true;
			} else {
				强制下料 = false;
			}
		} else if ("强制空盘" == name) {
			// 1为空盘允许；0不允许
			if ((current & 0x01) == 1) {
				强制空盘 = true;
			} else {
				强制空盘 = false;
			}
		} else if ("任务号" == name) { // 上报的任务号
			last_上次任务号 =任务号;
			任务号 = current;
		} else if ("故障信息" == name) {
			// A fault code that maps to null clears the device error without emitting anything.
			String strError = getError(ERROR, current);
			device.setErrorMsg(strError);
			if(strError != null){
				dso.emitError(device.getID(), strError);
			}
		} else {
			super.adviseData(name, oldValue, newValue);
		}
	}	

	
	/**
	 * 生成详细状态描述，供调试观察
	 * @return 
	 */
	public String 获取详细状态信息(){

	    // Builds an HTML table whose rows appear only for fields that are not null.
	    StringBuffer sb = new StringBuffer("<table border=1>");
	    sb.append("<caption>").append(getID());
	    sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
	    
	    if (最近下发给PLC的电报 != null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}
		if (未自动生成任务原因 != null) {
			sb.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		}
	   return sb.toString();
	}
	
	// 将自身的独有属性保存到对象流中
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// The write order must match 从文件中恢复状态: superclass state, height, a marker int, then
		// materialType. The marker is always 3, so restoring reads materialType back, because it
		// is read only when the marker is positive.
		super.保存状态到文件(os);
		os.writeInt(height);    
		os.writeInt(3);
		os.writeObject(materialType);	
	}
	// 从对象流中恢复自身的独有属性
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
	 * Running if the superclass reports it, or if the chain has a direction set.
	 */
	public boolean isRunning() {
		if(super.isRunning())
			return true;
		if(device.getDirection()!=null)
			return true;
			
		return false; 	
	}
	
	/**
	 * Resolves the item names to indices in the OPC group and writes all values in one synchronous
	 * call, with value[i] going to ItemName[i]; any exception is only logged.
	 */
	private void writeMessageWithOpc(int[] value, String[] ItemName) {
		ItemGroup  ig = getItemGroup();
		try {
			int[] index = ig.getIndex(ItemName);			
			ig.syncWrite(index, index.length, value);
			if(debug>1){
				debug("给PLC下发电报  下发MES工单任务");	
			}
			
		} catch (Exception e) {
			debug(e+" when write command 下发MES工单任务");
		}
	}
	
	/**
	 * Standalone check that sets the remote user and servlet endpoint, sends one request with
	 * command 100 and code 45, and prints a marker on success.
	 */
	public static void main(String[] args){
		String rootServlet = "http://localhost:8080/wms/servlet/server";
		RemoteAccesser.setUser("demo_user");
		RemoteAccesser.setRootServlet(rootServlet);
		int cmd = 100;			
		if (RemoteAccesser.commitRequest(cmd, 45, new Object[] {"1001","1","","",""}).isSuccess()) {
			System.out.println("zx");
		}
	}

}
