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
 * Handles telegrams from one dual-station AGV. curr1 is looked up with "0" and curr2 with "1".
 * Each is kept across phases until phase 21/25 finishes it or phase 26 clears both.
 */
public class AgvCar extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender { 
	List<Instruction> insts = new ArrayList<>(2);
	/**
	 * last_phase holds the previous 双工位agv阶段. After phase 48 it reads 143, not 48.
	 */
	int 双工位agv阶段,phase,last_phase, weight1=0, weight2=0;
	Instruction curr1, curr2;//有多条指令分别在2个工位执行，不会同时在1个工位执行？？？
	int weight = 0;
	/**
	 * agvaddr is consumed and cleared by each step. agvaddr_copy keeps the last phase 100 value as
	 * a fallback.
	 */
	int agvaddr = 0;
	int agvaddr_copy = 0;

	/**
	 * synchronized so the updates to phase, curr1/curr2, weight and agvaddr made by one telegram
	 * are not interleaved with another call on this AGV.
	 */
	public synchronized void processSocket(int[] data){
		logwrite(data);
		// Protocol words are big-endian byte pairs, e.g. data[16]=0, data[17]=103 gives 103. Phase
		// 103 returns before any phase bookkeeping, so it never changes last_phase, marks the AGV
		// online or sends a reply.
		if((data[16]*256+data[17]) == 103){//phase=103,状态标志：车况
		  if((data[18]*256+data[19]) != 0){
				StringBuffer sb = new StringBuffer();
				// Bit i of the status word selects ERROR[i]. A word of 5 (bits 0 and 2) gives
				// "ERROR[0],ERROR[2]" once the leading comma is cut off. Bits at or above
				// ERROR.length are ignored.
				for(int i=0;i<ERROR.length;i++)
					if(((data[18]*256+data[19])&(1<<i))>0)
						sb.append(","+ERROR[i]);
				device.setErrorMsg(sb.substring(1));
			} else
				device.setErrorMsg(null);
			return;
		}

		
		// Any branch that clears this, and every early return below, means no reply command is
		// sent for this telegram.
		boolean commandJK = true;//下发jk流程
		// mesNo (bytes 26–27) keys the instruction lookup, and msgSn (bytes 12–13) is echoed in
		// the reply.
		int mesNo = data[26]*256+data[27];
		int msgSn = data[12]*256+data[13];

		// The previous step must be saved into last_phase before 双工位agv阶段 is overwritten. Phases
		// 13/17 compare against it to avoid resending telegrams, and phase 26 uses it to tell
		// manual deletion (255) apart.
		phase = data[16]*256+data[17];
		last_phase = 双工位agv阶段;
		双工位agv阶段 = phase;

		device.setOnline(true);
		// insts is replaced on every telegram by the instructions sharing this mesNo. They are
		// bound to this AGV only when the first has no device or "0". Phase 2 is left out because
		// it binds them unconditionally, and phase 26 because it deletes them.
		insts = analyzer.findInstructionByMesNo(Integer.toString(mesNo));
		
		/* 根据agv返回的mesNo来设置所执行的指令中的agvdevice */ 
		if(phase != 2 && phase != 26 && (insts.get(0).getAgvDevice() == null || "0".equals(insts.get(0).getAgvDevice())))
			for(Instruction inst : insts){
				inst.setAgvDevice(device.getID());
			}

		// Phase 2 binds every instruction to this AGV regardless of its current device and sends
		// no reply.
		if(phase==2) {
			commandJK = false;
			for(Instruction inst : insts)
				inst.setAgvDevice(device.getID()); 
		}else if(phase==3) {//请求取货地址（满料位）
			// When no fresh phase 100 address arrived, the last one in agvaddr_copy is reused. A
			// value below 1 aborts before any device flag is set or reply sent.
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			// Looked up only while empty, so repeated reports keep the instruction already held
			// for this slot.
			if(curr1==null) {
				curr1 = getExcuteInstruction("getStartAddr", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_full);
				 ssj.agv正在执行的指令 = curr1;
				 ssj.双工位满料位agv就绪 = true;
			 }
			 // For 伸出缓存线 no reply is sent at phase 3; only an Ssj gets one.
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 commandJK = false;
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				 伸出缓存线.agv正在执行的指令 = curr1;
				 伸出缓存线.agv_phase = phase;
				 伸出缓存线.agv取货就绪_出满箱 = true;
			 }
			// Cleared so the next step needs a new address or falls back to agvaddr_copy.
			agvaddr = 0;
		} else if(phase==101) {//重量
			// The reported word is scaled by 10: bytes 0x01, 0x2C give 300, stored as 3000.
			weight = (data[18]*256+data[19])*10;
		} else if(phase==100) {//agv地址
			agvaddr = data[18]*256+data[19];
			agvaddr_copy = agvaddr;
		} else if(phase==5) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			// Phase 5 needs a positive weight from an earlier phase 101. weight is reset to 0
			// after use, so each pick needs its own weight report.
			if(weight<=0){
				debug("重量参数有误weight="+weight);
				return;
			}
			weight1 = weight;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getStartAddr", "0");
			}
			curr1.setWeight((double)weight);
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_full);
				ssj.双工位满料位agv取货完成 = true;
				ssj.agv正在执行的指令 = curr1;
				ssj.双工位满料位agv就绪 = false;
					if(insts.get(0).getFootprint() != null) {
						instLsnr.notifyInstuctionsStatus(insts);
					}
				}
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货完成_出满箱 = true;
			 }
			 weight = 0;
			 agvaddr = 0;
	
		} else if(phase==7) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getStartAddr", "1");
			}
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_full);
				ssj.agv正在执行的指令 = curr2;
				ssj.双工位满料位agv就绪 = true;
			 }
			 agvaddr = 0;
		} else if(phase==9) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(weight<=0){
				debug("重量参数有误weight="+weight);
				return;
			}
			weight2 = weight;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getStartAddr", "1");
			}
			curr2.setWeight((double)weight);
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_full);
				ssj.双工位满料位agv取货完成 = true;
				ssj.agv正在执行的指令 = curr2;
				ssj.双工位满料位agv就绪 = false;
			}
			 if(insts.get(0).getFootprint() != null) {
				 instLsnr.notifyInstuctionsStatus(insts);
			 }
			 weight = 0;
			 agvaddr = 0;
				
		} else if(phase==11) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			Ssj ssj = null;
			 u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				 ssj.双工位倒料位agv就绪 = true;
			 }
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 commandJK = false;
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				 u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr1;
				 u6e05u6d17u50a8u6599u4ed.双工位倒料位agv就绪 = true;
				 u6e05u6d17u50a8u6599u4ed.agv_phase = phase;
			}  
			agvaddr = 0;
		} else if(phase==13) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			Ssj ssj = null;
			u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				ssj.agv正在执行的指令 = curr1;
				ssj.双工位倒料位agv倒料完成 = true;
				// Guarded by last_phase, so a repeated phase 13 report does not send the quantity
				// telegram twice.
				if (last_phase != phase)
					ssj.发送命令电报(curr1.getQty(), -1, "倒料数量");
			}  
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr1;
				u6e05u6d17u50a8u6599u4ed.双工位倒料位agv倒料完成 = true;
				// Weighing start goes out before the quantity, and only once each time phase 13 is
				// first entered.
				if (last_phase != phase) {
					u6e05u6d17u50a8u6599u4ed.发送命令电报(1, -1, "储料仓开始称重");
				 	u6e05u6d17u50a8u6599u4ed.发送命令电报(curr1.getQty(), -1, "储料仓倒料数量"); 
				}
			}
			 agvaddr = 0;
		} else if(phase==15) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				ssj.双工位倒料位agv就绪 = true;
			 }
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 commandJK = false;
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				 u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr2;
				 u6e05u6d17u50a8u6599u4ed.双工位倒料位agv就绪 = true;
				 u6e05u6d17u50a8u6599u4ed.agv_phase = phase;
			 }
			agvaddr = 0;
		} else if(phase==17) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			Ssj ssj = null;
			 u6e05u6d17u50a8u6599u4ed3 u6e05u6d17u50a8u6599u4ed = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 device.setPosition(ssj.p_pull);
				ssj.agv正在执行的指令 = curr2;
				ssj.双工位倒料位agv倒料完成 = true;
				// Same once-per-entry guard as phase 13, using curr2.
				if (last_phase != phase) 
					ssj.发送命令电报(curr2.getQty(), -1, "倒料数量");
			}   
			 if(devFacade instanceof u6e05u6d17u50a8u6599u4ed3) {
				 u6e05u6d17u50a8u6599u4ed = (u6e05u6d17u50a8u6599u4ed3)devFacade;
				 device.setPosition(u6e05u6d17u50a8u6599u4ed.p_pull);
				u6e05u6d17u50a8u6599u4ed.agv正在执行的指令 = curr2;
				u6e05u6d17u50a8u6599u4ed.双工位倒料位agv倒料完成 = true;
				if (last_phase != phase) {
					u6e05u6d17u50a8u6599u4ed.发送命令电报(1, -1, "储料仓开始称重");
				 	u6e05u6d17u50a8u6599u4ed.发送命令电报(curr2.getQty(), -1, "储料仓倒料数量");
				}
			}
			 agvaddr = 0;
		} else if(phase==19) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			commandJK = false;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getGotoDevice", "0");
			}
			Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 ssj.agv正在执行的指令 = curr1;
				 device.setPosition(ssj.p_empty);
				ssj.双工位空料位agv就绪 = true;
				ssj.agv_phase = phase;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				 伸出缓存线.agv正在执行的指令 = curr1;
				 伸出缓存线.agv_phase = phase;
				 伸出缓存线.agv放货就绪_出满箱 = true;
			 }
			agvaddr = 0;
		
		} else if(phase==21) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getGotoDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_empty);
				// The instruction is marked finished, then curr1 is nulled before it is stored.
				// The Ssj's field therefore ends up null, and the next phase that needs curr1
				// fetches a new one.
				curr1.setStatus(Instruction.FINISHED);
				ssj.双工位空料位agv放货完成 = true;
				curr1 = null;
				ssj.agv正在执行的指令 = curr1;
			}
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货完成_出满箱 = true;
				
			 }
			agvaddr = 0;
		} else if(phase==23) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			commandJK = false;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getGotoDevice", "1");
			}
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				 ssj.agv正在执行的指令 = curr2;
				device.setPosition(ssj.p_empty);
				ssj.双工位空料位agv就绪 = true;
				ssj.agv_phase = phase;
			}
			agvaddr = 0;
		} else if(phase==25) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getGotoDevice", "1");
			}
			 Ssj ssj = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof Ssj) {
				 ssj = (Ssj)devFacade;
				device.setPosition(ssj.p_empty);
				// Same order as phase 21: curr2 is finished, then nulled, and the null is what the
				// Ssj keeps.
				curr2.setStatus(Instruction.FINISHED);
				ssj.双工位空料位agv放货完成 = true;
				curr2 = null;
				ssj.agv正在执行的指令 = curr2;
			 }
			agvaddr = 0;
		} else if(phase==26) {
			if(insts.get(0).getFootprint() != null) {
			    instLsnr.notifyInstuctionsStatus(insts);
			}
			// last_phase 255 means the telegram before this one was the manual delete step, which
			// selects the reason text.
			for(int k=0;k<insts.size();k++)
				((JkManager)instLsnr).delInstruction(insts.get(k), true, "双工位agv指令" + (last_phase != 255 ? "自动完成后删除" : "手工删除"));
			// All per-task state is reset and the AGV is marked offline with an empty position, so
			// the next task starts with no instruction, weight or address.
			insts.clear();
			curr1 = null;
			curr2 = null;
			weight = 0;
			agvaddr = 0;
			device.setOnline(false);
			device.setPosition(new Position());
		} else if(phase==48) {//AGV错误
			if(curr1!=null)
				curr1.setStatus(Instruction.AGVERR);
			if(curr2!=null)
				curr2.setStatus(Instruction.AGVERR);
			// Overwritten to 143 (0x8F), so the reply below carries 143 rather than 48, and the
			// next telegram sees last_phase 143. commandJK stays true here, so the reply is still
			// sent.
			双工位agv阶段 = 0x8F;//143
			// agvaddr was already reset to 0 after phase 3/7, so the last reported address in
			// agvaddr_copy is used to find the Ssj and withdraw its full-position ready flag.
			if(last_phase == 3 || last_phase == 7){
				DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr_copy));
				if(devFacade instanceof Ssj)
					((Ssj)devFacade).双工位满料位agv就绪 = false;
			}
		} else if(phase==255) {//手工删除指令
			
		}else if(phase==10) {
			// Phases 10–16 act only on 伸出缓存线 with curr1, and 33–39 do the same with curr2.
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货就绪_入满箱 = true;
			 }
			agvaddr = 0;
		} else if(phase==12) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货完成_入满箱 = true;
				
			 }
			agvaddr = 0;
		} else if(phase==14) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货就绪_入满箱 = true;
			}
			agvaddr = 0;
		} else if(phase==16) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr1==null) {
				curr1 = getExcuteInstruction("getPutDevice", "0");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr1;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货完成_入满箱 = true;
			}
			agvaddr = 0;
		} else if(phase==33) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货就绪_入满箱 = true;
			 }
			agvaddr = 0;
		
		} else if(phase==35) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv放货完成_入满箱 = true;
				
			 }
			agvaddr = 0;
		
		} else if(phase==37) {
			commandJK = false;
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货就绪_入满箱 = true;
			}
			agvaddr = 0;
		} else if(phase==39) {
			if(agvaddr == 0)
				agvaddr = agvaddr_copy;
			if(agvaddr<1){
				debug("agv地址参数有误agvaddr="+agvaddr);
				return;
			}
			if(curr2==null) {
				curr2 = getExcuteInstruction("getPutDevice", "1");
			}
			 Ssj ssj = null;
			 u81eau52a8u7f13u5b58u7ebf 伸出缓存线 = null;
			 DeviceFacade devFacade = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
			 if(devFacade == null) {
				 debug("agv地址对应设备未找到，查看配置文件");
				 return;
			 }
			 if(devFacade instanceof u81eau52a8u7f13u5b58u7ebf) {
				 伸出缓存线 = (u81eau52a8u7f13u5b58u7ebf)devFacade;
				 device.setPosition(伸出缓存线.p_pull);
				伸出缓存线.agv正在执行的指令 = curr2;
				伸出缓存线.agv_phase = phase;
				伸出缓存线.agv取货完成_入满箱 = true;
			}
			agvaddr = 0;
		
		} 
		// The reply carries the current step (143 after an error) with the incoming msgSn.
		if(commandJK) 
			((JkManager)instLsnr).下发AGV动作指令(双工位agv阶段,msgSn);
	}
	
}
