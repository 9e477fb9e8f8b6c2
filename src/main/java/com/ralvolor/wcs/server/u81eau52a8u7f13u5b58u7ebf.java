/*
 * Runs one buffer line that AGVs drop off full boxes at and collect them from, through its Chain
 * device. adviseData turns each OPC signal change into a field: bit 0 of a flag signal becomes a
 * boolean, and code and counter signals are stored as integers. Each call to checkState reads the
 * AGV handshake flags against those line flags. It then sends PLC telegrams through 发送命令电报, issues
 * AGV actions through the JkManager listener, and after a pickup looks for the next ready
 * instruction. Status changes queue in jarr through deviceStatus until 定期上报Mes库存 reports them, and
 * both methods lock jarr.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class u81eau52a8u7f13u5b58u7ebf extends TransDevice<Chain> {
boolean autoConfirm = false; // 是否自动允许顶升机接受任何任务（用于测试）

boolean 未扫码自动退出; // 是否有未扫码的提醒
boolean requestwms=false;
Instruction last_agv正在执行的指令;
Instruction agv正在执行的指令;
Position p_full, p_empty, p_pull;
/**
 * Passed to 下发AGV动作指令 with the current job number, and reset to 0 by checkState after every
 * dispatch.
 */
int agv_phase = 0;
int 开机准备时间;
int 设备运转时间;
int 待机时间;
boolean 线体状态=false;//启动停止  断电
boolean 线体开机状态=false;//启动停止  断电
boolean 缓存线故障=false;
boolean 缓存线运行状态=false;
boolean 缓存线就绪=false;
boolean 所有设备就绪=false;
boolean 匹配条码=false;
boolean 对接位是否有货=false;
boolean 准备位就绪=false;
boolean 对接位入箱就绪=false;
boolean 对接位入箱完成=false;
boolean 对接位出箱就绪=false;
boolean 任务完成=false;
boolean 盘点中=false;
boolean 盘点完成=false;
boolean 盘点强制完成=false;
boolean 匹配条码失败=false;

int 提升机条码;
int 提升机条码目的层;
/**
 * Each last_ field holds the value seen before the latest update in adviseData, so a new reading
 * can be told apart from a repeated one.
 */
int last_上次提升机条码;
int last_上次提升机条码目的层;
int 任务类型;
int 物料规格;
int 准备位条码;
int 对接位条码;
int last_上次对接位条码;
int 任务号;
/**
 * checkState clears each of these flags once it has dispatched the matching AGV step, so each step
 * fires once per setting.
 */
boolean agv放货就绪_入满箱=false;
boolean agv放货完成_入满箱=false;
boolean agv取货就绪_入满箱=false;
boolean agv取货完成_入满箱=false;
boolean agv放货就绪_出满箱=false;
boolean agv放货完成_出满箱=false;
boolean agv取货就绪_出满箱=false;
boolean agv取货完成_出满箱=false;
/**
 * checkState only accepts a docking-position code that differs from this value.
 */
int 条码异常值;
List<Instruction> insts = null;
/**
 * Index 0 is null, so getError can give no message for value 0; adviseData emits an error only for
 * a non-null message.
 */
static final String[] ERROR = {
	null,
	"包装机故障" ,
	"AGV对接故障" ,
	"包装机通讯异常"
	};

public u81eau52a8u7f13u5b58u7ebf(String code) {

		// Wraps the line code in a new Chain and gives the device an empty instruction queue.
		super(new Chain(code));

instQueue = new Queue<Instruction>();

		}

@Override
public void checkState() {
	// With the line offline, no handshake is processed and the reason is recorded for the status
	// page.
	if (!device.isOnline()) {
		未自动生成任务原因 = "未联机启动";
		return;
	}
// Until the docking position is ready to take a box, the preparation code is stored as the outbox
// code and "放货就绪" is sent again on every call.
if (agv放货就绪_入满箱&&
		 准备位就绪	&&
		!对接位入箱就绪) {
	agv正在执行的指令.setOutboxtxm(准备位条码+"");
	发送命令电报(1, -1, "放货就绪");

}
// Once docking is ready, the AGV is released; agvJobNO must parse as an int or parseInt throws.
if (agv放货就绪_入满箱&&
		 准备位就绪	&&
		对接位入箱就绪) {
	JkManager jm = (JkManager) instLsnr;
		jm.下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
		agv放货就绪_入满箱=false;
		agv_phase=0;
}
// Requires a docking code that is new and not the error value, so a stale read is not reused; with
// last 1001 and current 1001 it waits, and with current 1002 it proceeds.
if (agv放货完成_入满箱&&
	 	     对接位条码!=条码异常值&&
	 	     last_上次对接位条码!=对接位条码	
		) {
	
		agv正在执行的指令.setInboxtxm(对接位条码+"");
		JkManager jm = (JkManager) instLsnr;
		jm.下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
		agv放货完成_入满箱=false;
		agv_phase=0;

}
// Pickup phase one: while the box is still at preparation and docking has no outbox ready, the
// line is told to move it forward.
if (agv取货就绪_入满箱&&
		 准备位就绪	&&
		!对接位出箱就绪) {
	发送命令电报(1, -1, "准备位到对接位");

}
// Phase two: once preparation is empty and docking holds the box, the AGV is released and "取货就绪"
// is sent.
if (agv取货就绪_入满箱&&
		!准备位就绪	&&
		 对接位出箱就绪) {
	JkManager jm = (JkManager) instLsnr;
		jm.下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
		agv取货就绪_入满箱=false;
		agv_phase=0;
		发送命令电报(1, -1, "取货就绪");
}

// Pickup counts as done when docking no longer reports an outbox ready.
if (agv取货完成_入满箱&&	
		!对接位出箱就绪
		) {
	发送命令电报(1, -1, "取货完成");
	agv取货完成_入满箱=false;
	agv_phase=0;
	发送命令电报(1, -1, "任务完成");
	//看手工码盘和手工扫描的工单是否要agv要下发缓存线匹配条码
	if(agv正在执行的指令!=null) {
	//先取到该工单所有的instruction
		insts=analyzer.findInstructionByMesNo(agv正在执行的指令.mesNO);
		//同一工单有两条指令时，找出需AGV下发且未完成的另一条，下发缓存线匹配条码
			if(insts.size()==2) {
				
				// Only when the current instruction has isDownAgv "0" is its unfinished "1"
				// partner's barcode list sent. A two-instruction order led by a "1" instruction
				// sends nothing here.
				if("0".equals(agv正在执行的指令.isDownAgv)) {
					for(Instruction inst :insts) {
						if("1".equals(inst.isDownAgv)&& !Instruction.FINISHED.equals(inst.getStatus()) ) {
							下发缓存线匹配条码(inst);
							break;
						}
					}
				}
				
			}
			else {
				检测缓存线指令并下发();
			}
	}

}	
// Same two-phase pickup for outbound full boxes, also recording the preparation code as the outbox
// code.
if (agv取货就绪_出满箱&&
		 准备位就绪	&&
	!对接位出箱就绪) {
	agv正在执行的指令.setOutboxtxm(准备位条码+"");
	发送命令电报(1, -1, "准备位到对接位");

}
if (agv取货就绪_出满箱&&
	!	准备位就绪	&&
		对接位出箱就绪) {
	JkManager jm = (JkManager) instLsnr;
		jm.下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
		agv取货就绪_出满箱=false;
		agv_phase=0;
		发送命令电报(1, -1, "取货就绪");
}
if (agv取货完成_出满箱&&	
		!对接位出箱就绪
		) {
	发送命令电报(1, -1, "取货完成");
	agv取货完成_出满箱=false;
			agv_phase=0;
	发送命令电报(1, -1, "任务完成");
	
	// Once an outbound pickup finishes, the next ready instruction is searched for right away.
	检测缓存线指令并下发();
}	
if (agv放货就绪_出满箱&&
!		     对接位入箱就绪) {
	agv正在执行的指令.setOutboxtxm(准备位条码+"");
	发送命令电报(1, -1, "放货就绪");

}
if (agv放货就绪_出满箱&&
		     对接位入箱就绪) {
	JkManager jm = (JkManager) instLsnr;
		jm.下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
		agv放货就绪_出满箱=false;
		agv_phase=0;
}	
// Same fresh-code check as inbound drop-off, followed by a "任务完成" telegram.
if (agv放货完成_出满箱&&
	 	     对接位条码!=条码异常值&&
	 	     last_上次对接位条码!=对接位条码	
		) {	
		agv正在执行的指令.setInboxtxm(对接位条码+"");
		JkManager jm = (JkManager) instLsnr;
		jm.下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
		agv放货完成_出满箱=false;
		agv_phase=0;	
		发送命令电报(1, -1, "任务完成");
}	
}
public void 下发缓存线匹配条码(Instruction inst) {
//如果指令的条码不为空
try {
	// Carrier holds comma-separated integer codes; "123,456" sends 123 as 条码1 and 456 as 条码2. A
	// code that fails to parse stops the loop, but the codes before it have already been sent.
	if(!"".equals(inst.getCarrier())&& inst.getCarrier()!=null) {
		String[]	carriers = inst.getCarrier().split(",");
			//按逗号切割条码
	if(carriers.length>0) {
		for (int i = 0; i < carriers.length; i++) {
			//依次下发条码1、条码2……
			发送命令电报(Integer.parseInt(carriers[i]), -1, "条码"+(i+1));
		}
	}
	if(inst.getTxmdiv()!=null && !"".equals(inst.getTxmdiv())) {
		// The priority layer is sent only when txmdiv is non-empty.
		发送命令电报(Integer.parseInt(inst.getTxmdiv()), -1, "优先层");
	}

	}}catch(Exception e) {e.printStackTrace();
		debug(getID()+" 下发缓存线匹配条码异常");
}
}
public void 检测缓存线指令并下发() {

	// 查找一个就绪的AGV双工缓存线指令
		List<Instruction> insts = analyzer.getInstsContainer(getID());
		Instruction inst = null;
	JkManager jm = (JkManager) instLsnr;
		if (insts.size() > 0) {
			for (int i = 0; i < insts.size(); i++) {
				Instruction ins = insts.get(i);
				if("AGV双工".equals(ins.getType())){
					//查出指令类型是就绪的
					if(Instruction.READY.equals(ins.getStatus())){
						inst = ins;
						break;
					}
				}
			}
			if (inst == null) {
				return;
			}
			//处理同一个工单的缓存线指令
			List<Instruction> instructions = analyzer.findInstructionByMesNo(inst.mesNO);
			// For an order split into two instructions, the "0" one gets its barcodes sent and the
			// "1" one gets an AGV run. Any other order has both done for the chosen instruction.
			if(instructions.size()==2) {
				for (Instruction ins : instructions) {
					if("0".equals(ins.isDownAgv)) {
						下发缓存线匹配条码(ins);

					}
					if("1".equals(ins.isDownAgv)) {
						jm.excuteAGV(ins);

					}
					
				}
				return;
			}
			//处理没有同工单的两条缓存线指令的
			下发缓存线匹配条码(inst);			
			jm.excuteAGV(inst);
		}
}

protected volatile long 最近向MES请求任务时间;
@Override
	public void 定期请求管理系统处理数据() {
		未自动生成任务原因 = null;
		if (!device.isOnline()) {
			未自动生成任务原因 = "未联机启动";
			return;
		}
		// The >= 0 checks let a backward clock jump through instead of blocking; d1 = 3000 returns
		// with the 5-second reason.
		long d1 = System.currentTimeMillis() - 最近发送电报时间;
		if (d1 < 5000 && d1 >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		long d2 = System.currentTimeMillis() - 最近向MES请求任务时间;
		if (d2 < 30000 && d2 >= 0) {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		}
		if (!requestwms) {
				// Both the lift code and its destination layer must have changed since their
				// previous readings before a request is flagged and its time stamped.
				if(last_上次提升机条码!=提升机条码&&last_上次提升机条码目的层!=提升机条码目的层)	
			{requestwms = true;	
			最近向MES请求任务时间 = System.currentTimeMillis(); 
			}}
		
	}
/**
 * Status entries waiting to be sent to MES, one per producer and code pair, shared under its own
 * lock.
 */
JSONArray jarr = new JSONArray();
	
	public void deviceStatus(String producer,String code,String value,String remark) {
		Date date=new Date( System.currentTimeMillis());				 
		   String dd= (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
		   synchronized (jarr) {
	  	    if(jarr.size()>0) {
	  	    	for(int i=0;i<jarr.size();i++) {
	  			    JSONObject js=(JSONObject)jarr.get(i);
	  			    String ps=js.getString("producer");
	  			    String cd=js.getString("code");
	  			    // A newer value replaces the earlier entry for the same pair, so only the
	  			    // latest change and its time are kept.
	  			    if(producer.equals(ps)&&code.equals(cd)) {
	  			    	jarr.remove(i);
	  			    }
	  	    	}	
	  	    }
	  	    JSONObject datas = new JSONObject();
	  	    datas.put("producer", producer);
	  	    datas.put("code", code);
	  	    datas.put("value", value);
	  	    datas.put("changetime", dd);
	  	    datas.put("remark", remark);
	  	    jarr.add(datas);
		   }
	  	    
	}

	@Override
	public void 定期上报Mes库存() {
		Chain m = device;
		synchronized (jarr) {	

				if (jarr.size() > 0) {

					
							  // The array is cleared only when the report succeeds, so failed
							  // entries stay and are sent with later changes.
							  if(deviceStatusToMes(m.getID(),jarr.toJSONString())){
								  jarr.clear();
							  }
				}
		}

	}	

@Override
protected void adviseData(String producer, String code, Variant oldValue, Variant newValue) {
	Chain m = device;
	int value = newValue.iValue, old_value = oldValue.iValue;
	if (debug >= 3) {
		debug("信号 " + code + " 当前值＝" + value);
	}
	if ("线体状态" == code) {
		// Only bit 0 counts, so a value of 3 gives true and 2 gives false.
		线体状态 = (value & 1) == 1;//启动停止  断电
if(old_value!=value) {
	deviceStatus(m.getID(),producer,String.valueOf(value),"");
}
	} else if ("线体开机状态" == code) {
		线体开机状态 = (value & 1) == 1;//启动停止  断电
		boolean online = m.isOnline();
	
		// This signal decides the device's online state, which gates checkState and task requests;
		// a drop from on to off is logged.
		if (online != ((value & 1) == 1)) {
			m.setOnline(((value & 1) == 1));
		}
		if(online&&!((value & 1) == 1)) {
			debug(".线体开机启动切换到未启动");
		}
	} 
else if ("缓存线故障" == code) {
		缓存线故障 = (value & 1) == 1;
	} else if ("缓存线运行状态" == code) {
		缓存线运行状态 = (value & 1) == 1;
	} else if ("缓存线就绪" == code) {
		缓存线就绪 = (value & 1) == 1;
	} else if ("所有设备就绪" == code) {
		所有设备就绪 = (value & 1) == 1;
	} else if ("开始匹配条码" == code) {
		匹配条码 = (value & 1) == 1;
	} else if ("对接位是否有货" == code) {
		对接位是否有货 = (value & 1) == 1;
		// Docking occupancy is mirrored into availAhead and preparation readiness into availBack,
		// written only on change.
		if(m.isAvailAhead()!=((value & 1) == 1)) {
			 m.setAvailAhead((value & 1) == 1);
		 }
	} else if ("准备位就绪" == code) {
		准备位就绪 = (value & 1) == 1;
		if(m.isAvailBack()!=((value & 1) == 1)) {
			 m.setAvailBack((value & 1) == 1);
		 }
	} else if ("对接位入箱就绪" == code) {
		对接位入箱就绪 = (value & 1) == 1;
	} else if ("对接位入箱完成" == code) {
		对接位入箱完成 = (value & 1) == 1;
	} else if ("对接位出箱就绪" == code) {
		对接位出箱就绪 = (value & 1) == 1;
	} else if ("任务完成" == code) {
		任务完成 = (value & 1) == 1;
	} else if ("盘点中" == code) {
		盘点中 = (value & 1) == 1;
	} else if ("盘点完成" == code) {
		盘点完成 = (value & 1) == 1;
	} else if ("盘点强制完成" == code) {
		盘点强制完成 = (value & 1) == 1;
	} else if ("匹配条码失败" == code) {
		匹配条码失败 = (value & 1) == 1;
	}else if ("提升机条码目的层" == code) {
			last_上次提升机条码目的层=提升机条码目的层;
		提升机条码目的层 =  value;
	}else if ("任务类型" == code) {
			任务类型 = value;
	}else if ("物料规格" == code) {
			物料规格 = value;
	}else if ("准备位条码" == code) {
			准备位条码 =  value;
	}else if ("对接位条码" == code) {
			last_上次对接位条码=对接位条码;
		对接位条码 =  value;
	}else if ("提升机条码" == code) {
			last_上次提升机条码=提升机条码;
		提升机条码 =  value;
	}else if ("jobNo" == code) {
			lastJobNo = jobNo;
			jobNo = value;
}else if ("开机准备时间" == code) {
	开机准备时间 =  value;
	if(old_value!=value) {
		deviceStatus(m.getID(),producer,String.valueOf(value),"");
	}	
	}else if ("设备运转时间" == code) {
	设备运转时间 =  value;
	if(old_value!=value) {
		deviceStatus(m.getID(),producer,String.valueOf(value),"");
	}	
		}else if ("待机时间" == code) {
		待机时间 =  value;
		if(old_value!=value) {
			deviceStatus(m.getID(),producer,String.valueOf(value),"");
		}	
			}else if ("error" == code) {
			// The device error message is set on every update, while MES is told only when the
			// code changes.
			String msg = getError(ERROR, value);
			m.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(m.getID(), msg);
			}
			if(old_value!=value) {
				dataChangedToMes(m.getID(),producer,String.valueOf(value),"");
			}	
	}  else {
		// Signals not matched here go to the parent handler.
		super.adviseData(code, oldValue, newValue);
	}
}
@Override
public void 订单完成(String workOrder) {
	// Finishes the instruction found for the work order through the listener, or logs and returns
	// when there is none.
	analyzer.getInstsContainer(getID());
	// 按工单查找指令
	Instruction inst = null;
	inst = analyzer.findInstructionByWorkOrder(workOrder);
	if (inst == null) {
		debug(getID() + " 工单指令不存在 " + workOrder);
		return;
	}
	if (inst != null) {
		instLsnr.finish(inst);
	}
}
@Override
public void MES强制订单完成(String workOrder, String mesOrderNO) {

}
@Override
public String 获取详细状态信息() {
	Chain m = device;
	// Builds an HTML table of monitored values, adding telegram and reason rows only when they are
	// set.
	StringBuffer sb = new StringBuffer("<table border=1>");
	sb.append("<caption>").append(getID());
	sb.append("<tr bgcolor=gray><th>监视项<th>当前值")
	.append("<tr><td>包装机就绪<td>").append(m.isOnline())
	.append("<tr><td>所有设备就绪<td>").append(所有设备就绪)
	.append("<tr><td>开机准备时间<td>").append(开机准备时间)
	.append("<tr><td>设备运转时间<td>").append(设备运转时间)
	.append("<tr><td>待机时间<td>").append(待机时间)
	.append("<tr><td>请求上位系统<td>").append(requestwms)
	;
	if (最近下发给PLC的电报!=null) { sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));}
	if (最近发送电报时间 > 0) { sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间)); }
	if (未自动执行原因!=null) { sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因); }
	if (未自动生成任务原因!=null) { sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因); }
	return sb.toString();
}

@Override
public void 保存状态到文件(java.io.ObjectOutputStream out) throws IOException {
	super.保存状态到文件(out);
	out.writeInt(height);
	// Writes a fixed count of 3 before materialType; restore reads height, count and object in
	// this same order, so the two must change together.
	int len = 3;
	out.writeInt(len);
	out.writeObject(materialType);
}
@Override
public void 从文件中恢复状态(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
	super.从文件中恢复状态(in);
	height = in.readInt();
	int len = in.readInt();
	if (len > 0) {
		materialType = (String)in.readObject();
	}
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
	}
	// The line also counts as running while the device has a direction set.
	if (device.getDirection() != null) {
		return true;
	}
	return false;
}
@Override
public void 下发MES工单任务(Instruction inst) {
}

@Override
public void 反馈mes任务状态(Instruction instruction) {
}

@Override
public void 下发开机动作(String reason) {
	
}


/**
	 	 * 通过OPC给PLC写入电报
	 	 */
		private void writeMessageWithOpc(int[] message,String vars[]) {
			int handle[]=null;
			ItemGroup group = getItemGroup();

			try {				
				// Resolves the variable names to item handles and writes handle.length values of
				// message in one sync call; any failure is logged and not rethrown.
				handle = group.getIndex(vars);									
				group.syncWrite(handle, handle.length, message);				

				if(debug>1) debug("给PLC下发电报  下发MES工单任务");				
			}catch(Exception  e ) {
				debug(e +" when write command 下发MES工单任务"); 
				
			}			
	}



		
		
}
