package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles status reports from a dual-station AGV. curr1 and curr2 hold the instructions
 * for the first and second station.
 */
public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler,MotorStatusChangeObserver,MessageResender{

	/**当前agv正在执行的指令,在双工位需要两条*/
	List<Instruction> insts = new ArrayList<Instruction>(2);
	int 双工位agv阶段;
	int phase; //双工位
	int last_phase; //双工位
	int weight1 =0;//记录第一个报斗重量
	int weight2 = 0;//记录第二个报斗重量
	Instruction curr1;
	Instruction curr2;
	int weight = 0;
	int agvaddr = 0; //agv地址
	int agvaddr_copy = 0;//agvaddr的副本
	
	/**
	 * Parsing and all state changes run under the instance lock. The array is read up to index 27,
	 * and each pair of entries is combined as high*256+low.
	 */
	public void processSocket(int[] d) {
		synchronized(this) {
			logwrite(d);
			// Bytes 16–17 form a big-endian 16-bit phase code, the same value read as phase below.
			// Code 103 is an error report whose bitmask sits in bytes 18–19.
			if(d[16]*256 + d[17] == 103 ){//错误
				if(d[18]*256+d[19] !=0){				
					StringBuffer sb = new StringBuffer();
					for(int i = 0 ; i < ERROR.length ; i++){
						// Bit i maps to ERROR[i]. For example, mask 5 (bits 0 and 2) yields
						// ERROR[0] and ERROR[2], and bits at or above ERROR.length are ignored.
						if((((d[18]*256+d[19])&(1<<i))) > 0){
							sb.append("," + ERROR[i]);
						}
					}
					// substring(1) drops the leading comma that each appended entry starts with.
					this.device.setErrorMsg(sb.substring(1));
				}else{
					this.device.setErrorMsg(null);
				}
			}else{
				boolean isRequestAGVAction = true;//true:需要请求上位机对AGV下命令。
				int scanCode = d[12]*256 + d[13];//报文中的扫描二维码
				/** agv当前到达的点位*/
				phase = d[16]*256 + d[17];
				int msgNo = d[26]*256 + d[27];
				// The previous phase is kept so phases 13 and 17 send their telegrams only when
				// the phase changes. A repeated report of the same phase does not resend them.
				last_phase = 双工位agv阶段;//记录上一个阶段
				双工位agv阶段 = phase;
				device.setOnline(true);
				// The instruction list is looked up by message number, and insts.get(0) below
				// requires it to hold at least one instruction.
				insts = analyzer.findInstructionByMesNo(Integer.toString(msgNo));
				// Phase 2 always assigns the device, and phase 26 removes the instructions, so the
				// fill-if-unassigned step is skipped for both.
				if(phase!=2&&phase!=26){
					if(insts.get(0).getAgvDevice()==null||"0".equals(insts.get(0).getAgvDevice())){
						for(Instruction inst:insts){
							inst.setAgvDevice(device.getID());
						}
					}
				}
				if(phase == 2 ){//AGV到起点
					isRequestAGVAction = false;
					for(Instruction inst:insts){
						inst.setAgvDevice(device.getID());
					}
				}else if(phase == 3 ){//AGV到满料点
					// agvaddr is reset to 0 after each handled phase, so the address from the last
					// scan (phase 100) is reused through agvaddr_copy.
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getStartAddr", "0");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位满料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_full);
						((Ssj)ssj).agv正在执行的指令 = curr1;
					}
					agvaddr = 0;
				}else if(phase == 101 ){//称重	
					// The weight is stored ten times larger. For example, bytes 0x01,0x2C give
					// 300, which is stored as 3000.
					weight=(int)((d[18]*256+d[19])*10)	;//扩大十倍
				}else if(phase == 100 ){//扫码
					agvaddr = d[18]*256+d[19];//扫描二维码
					agvaddr_copy = agvaddr;//备份
				}else if(phase == 5 ){//取货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					// A phase 101 weighing must arrive before each pickup, because weight is reset
					// to 0 once it is used.
					if(weight <= 0){
						debug("重量参数有误weight="+weight);
						return;
					}else{
						weight1 = weight;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1== null){
						curr1 = this.getExcuteInstruction("getStartAddr", "0");
					}
					// curr1 is taken from the start address of station "0" if no instruction is
					// held yet.
					curr1.setWeight(weight);//指令的重量
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位满料位agv取货完成 = true;
						((Ssj)ssj).agv正在执行的指令 = curr1;
						device.setPosition(((Ssj)ssj).p_full);
						((Ssj)ssj).双工位满料位agv就绪 = false;
					}
					//上传指令状态
					if(insts.get(0).getFootprint()!=null){
						this.instLsnr.notifyInstuctionsStatus(insts);
					}
					weight = 0;
					agvaddr = 0;
				}else if(phase == 7 ){//到达第二个满料点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getStartAddr", "1");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).agv正在执行的指令 = curr2;
						((Ssj)ssj).双工位满料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_full);
					}
					agvaddr = 0;
				}else if(phase == 9 ){//取货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(weight <= 0){
						debug("重量参数有误weight="+weight);
						return;
					}else{
						weight2 = weight;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getStartAddr", "1");
					}
					// Same as the first pickup, but this uses the second station instruction
					// (curr2) and weight2.
					curr2.setWeight(weight);//指令的重量
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位满料位agv取货完成 = true;
						((Ssj)ssj).agv正在执行的指令 = curr2;
						device.setPosition(((Ssj)ssj).p_full);
						((Ssj)ssj).双工位满料位agv就绪 = false;
					}
					//上传指令状态
					if(insts.get(0).getFootprint()!=null){
						this.instLsnr.notifyInstuctionsStatus(insts);
					}
					weight = 0;
					agvaddr = 0;
				}else if(phase == 11 ){//到达第一个倒料点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getPutDevice","0");
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_pull);
					}
					// For this device type the AGV action request is suppressed and the phase is
					// handed to the device.
					if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						isRequestAGVAction = false;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr1;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv_phase = phase;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
					}
					agvaddr = 0;
				}else if(phase == 13 ){//第一个倒料位开始倒料或者已经倒料
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getPutDevice","0");
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_pull);
						((Ssj)ssj).agv正在执行的指令 = curr1;
						((Ssj)ssj).双工位倒料位agv倒料完成 = true;
						// This sends the dump quantity once, on entering phase 13.
						if(last_phase != phase) {
							((Ssj)ssj).发送命令电报(curr1.getQty(),-1,"倒料数量");
						}
					}
					if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr1;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv倒料完成 = true;
						// The weigh-start telegram is sent before the quantity telegram, and only
						// once per entry into the phase.
						if(last_phase != phase) {
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(1,-1,"储料仓开始称重");
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(curr1.getQty(),-1,"储料仓倒料数量");
						}
					}
					
					agvaddr = 0;
				}else if(phase == 15 ){//到达第二个倒料点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getPutDevice","1");
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((Ssj)ssj).p_pull);
					}
					if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						isRequestAGVAction = false;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr2;
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv_phase = phase;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv就绪 = true;
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
					}
					agvaddr = 0;
				}else if(phase == 17 ){//第二个倒料位开始倒料或者已经倒料
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getPutDevice","1");
					}
					DeviceFacade ssj = null;
					DeviceForST ling = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_pull);
						((Ssj)ssj).agv正在执行的指令 = curr2;
						((Ssj)ssj).双工位倒料位agv倒料完成 = true;
						if(last_phase != phase) {
							((Ssj)ssj).发送命令电报(curr2.getQty(),-1,"倒料数量");
						}
					}if(ssj instanceof u6e05u6d17u50a8u6599u4ed3){
						device.setPosition(((u6e05u6d17u50a8u6599u4ed3)ssj).p_pull);
						((u6e05u6d17u50a8u6599u4ed3)ssj).agv正在执行的指令 = curr2;
						((u6e05u6d17u50a8u6599u4ed3)ssj).双工位倒料位agv倒料完成 = true;
						if(last_phase != phase) {
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(1,-1,"储料仓开始称重");
							((u6e05u6d17u50a8u6599u4ed3)ssj).发送命令电报(curr2.getQty(),-1,"储料仓倒料数量");
						}
					}
					agvaddr = 0;
				}else if(phase == 19 ){//到达空斗点
					isRequestAGVAction = false;
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getGotoDevice","0");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).agv正在执行的指令 = curr1;
						device.setPosition(((Ssj)ssj).p_empty);
						((Ssj)ssj).双工位空料位agv就绪 = true;
						((Ssj)ssj).agv_phase = phase;
					}
					agvaddr = 0;
				}else if(phase == 21 ){//空斗位放货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr1 == null){
						curr1 = this.getExcuteInstruction("getGotoDevice","0");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_empty);
						// The instruction is finished and then curr1 is cleared before it is
						// assigned, so the device's current instruction becomes null.
						curr1.setStatus(Instruction.FINISHED);//点位放货完成，指令终止
						((Ssj)ssj).双工位空料位agv放货完成 = true;
						curr1 = null;
						((Ssj)ssj).agv正在执行的指令 = curr1;
					}
					agvaddr = 0;
				}else if(phase == 23 ){//到达空斗点
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					isRequestAGVAction = false;
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getGotoDevice","1");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						((Ssj)ssj).agv正在执行的指令 = curr2;
						device.setPosition(((Ssj)ssj).p_empty);
						((Ssj)ssj).双工位空料位agv就绪 = true;
						((Ssj)ssj).agv_phase = phase;
					}
					agvaddr = 0;
				}else if(phase == 25 ){//空斗位放货完成
					if(agvaddr == 0){
						agvaddr = agvaddr_copy;
					}
					if(agvaddr<1){
						debug("agv地址参数有误agvaddr="+agvaddr);
						return;
					}
					if(curr2 == null){
						curr2 = this.getExcuteInstruction("getGotoDevice","1");
					}
					DeviceFacade ssj = null;
					ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
					if(ssj==null){
						debug("agv地址对应设备未找到，查看配置文件");
						return;
					}
					if(ssj instanceof Ssj){
						device.setPosition(((Ssj)ssj).p_empty);
						// As in phase 21, the device's current instruction ends up null.
						curr2.setStatus(Instruction.FINISHED);//点位放货完成，指令终止
						((Ssj)ssj).双工位空料位agv放货完成 = true;
						curr2 = null;
						((Ssj)ssj).agv正在执行的指令 = curr2;
					}
					agvaddr = 0;
				}else if(phase == 26 ){//双工位任务结束
					if(insts.get(0).getFootprint()!=null){
						this.instLsnr.notifyInstuctionsStatus(insts);
					}
					// When the previous phase was 0xFF, the deletion is labelled as manual;
					// otherwise it is labelled as automatic after completion.
					for(int i = 0; i < insts.size(); i++){
						//下发移除消息
						((JkManager)instLsnr).delInstruction(insts.get(i),true,"双工位agv指令"+(last_phase == 0XFF?"手工删除":"自动完成后删除"));
					}
					
					// All per-task state is reset, and the AGV is marked offline with an empty
					// position until the next report.
					insts.clear();
					curr1 = null;
					curr2 = null;
					weight = 0;
					agvaddr = 0;
					device.setOnline(false);
					device.setPosition(new Position());
				}else if(phase == 48 ){//AGV上报异常
					if(curr1 != null) {
						curr1.setStatus(Instruction.AGVERR);
					}
					if(curr2 != null) {
						curr2.setStatus(Instruction.AGVERR);
					}
					// 143 replaces the raw phase 48 and is what gets forwarded in the AGV action
					// request below.
					双工位agv阶段 = 143;
					// The AGV left while a full-material station still showed it as ready, so that
					// flag is cleared.
					if(last_phase == 3 || last_phase == 7){//在取货点时满料位agv就绪为true，此处复位
						DeviceFacade ssj = null;
						// agvaddr_copy is used because agvaddr was already reset to 0 after phase
						// 3 or 7.
						ssj = this.analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr_copy));
						if(ssj instanceof Ssj){									
							((Ssj)ssj).双工位满料位agv就绪 = false;
						}
					}
				}
				// Phases 2, 19 and 23 skip the request, as do 11 and 15 when the device is
				// u6e05u6d17u50a8u6599u4ed3. Any early return above also skips it.
				if(isRequestAGVAction == true){
					((JkManager)instLsnr).下发AGV动作指令(双工位agv阶段, scanCode);
				}
			}
		}
	}
}
