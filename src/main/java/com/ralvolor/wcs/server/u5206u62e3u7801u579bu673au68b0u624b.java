/*
 * Bridges one PLC-driven palletising device to MES: adviseData receives signal changes and either
 * stores them in fields, forwards them at once with dataChangedToMes, or queues them in jarr
 * through deviceStatus. checkState, run periodically, assembles the start and stop times from
 * their hour, minute and second signals and queues each one when it changes. 定期上报Mes库存 then sends
 * the whole jarr batch and empties it only when the send succeeds. Order handling scans the
 * container's 码盘 instructions, and the pallet number is persisted across restarts.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 能接受mes任务的设备
 * 
 *
 */
public class u5206u62e3u7801u579bu673au68b0u624b extends TransDevice<Chain> {

	//下标即错误码，0 表示无错误
	static final String[] ERROR={
		null,
		"未知",
	};
	
	boolean 入库口 = false;
	//是否没有MES任务立即退回空拖盘
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	
	//开机时间
	String 开机时间 = "";//时:分:秒
	//关机时间
	String 关机时间 = "";//时:分:秒
	
	String last_开机时间 = "";//时:分:秒
	String last_关机时间 = "";//时:分:秒
	Position p_full;
	Position p_empty;
	
	Position p_pull;
	
	
	/**
	 * 模式
	 */
	boolean 模式 = false;
	/**
	 * 设备状态
	 */
	int 设备状态 = 0;
	/**
	 * 开机时间时
	 */
	int 开机时间时 = 0;
	/**
	 * 开机时间分
	 */
	int 开机时间分 = 0;
	/**
	 * 开机时间秒
	 */
	int 开机时间秒 = 0;
	/**
	 * 关机时间时
	 */
	int 关机时间时 = 0;
	/**
	 * 关机时间分
	 */
	int 关机时间分 = 0;
	/**
	 * 关机时间秒
	 */
	int 关机时间秒 = 0;
	/**
	 * 待机时长
	 */
	int 待机时长 = 0;
	/**
	 * 生产时长
	 */
	int 生产时长 = 0;
	/**
	 * 故障时长
	 */
	int 故障时长 = 0;
	/**
	 * 当前码垛数量
	 */
	int 当前码垛数量 = 0;
	/**
	 * 是否码垛完成
	 */
	boolean 是否码垛完成;
	/**
	 * 当天累计已码垛数量
	 */
	int 当天累计已码垛数量 = 0;
	/**
	 * 当天累计码垛托盘数
	 */
	int 当天累计码垛托盘数 = 0;
	
	String openTimedb = "";//开机时间的 db块
	String closeTimedb = "";//关机时间的 db块
	
	/**
	 * Wraps a new Chain carrying the given id and gives this device its own instruction queue.
	 */
	public u5206u62e3u7801u579bu673au68b0u624b(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}
	

    /**
      * 定期检查设备状态的方法，检查开机时间和关机时间是否发生变化，
      * 如果发生变化则记录日志，并更新上报系统信息。
     */
	@Override
	public void checkState() {
		Chain dev = device;
		
		//关机时间
		关机时间 = 关机时间时+":"+关机时间分+":"+关机时间秒;
		if (!last_关机时间.equals(关机时间)) {//发送
			debug(dev.getID()+"关机时间："+关机时间);
			// closeTimedb is the node ID recorded when the hour signal arrived, so it is "" until
			// that signal has been seen.
			deviceStatus(dev.getID(), closeTimedb, 关机时间,"");
			last_关机时间 = 关机时间;
		}
		//开机时间
		开机时间 = 开机时间时+":"+开机时间分+":"+开机时间秒;
		if (!last_开机时间.equals(开机时间)) {//发送
			debug(dev.getID()+"开机时间："+开机时间);
			deviceStatus(dev.getID(), openTimedb, 开机时间,"");
			last_开机时间 = 开机时间;
		}
	
		
	}
	
	@Override
	public void 定期请求管理系统处理数据() {
	}

	JSONArray jarr = new JSONArray();
	
    /**
      * 设置设备状态到上报的系统中。
     * @param producer 设备ID。
     * @param code 状态编码。
     * @param value 状态值。
     * @param remark 状态备注。
     */
	public void deviceStatus(String producer, String code,String value,String remark) {
		Date relDate  =new Date(System.currentTimeMillis());//System.currentTimeMillis()返回系统时间
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(relDate);
		// Shared with 定期上报Mes库存, so no entry can be added while a batch is being sent or cleared.
		synchronized (jarr) {
		if(jarr.size()>0) {
			// Drops any queued entry with the same producer and code before appending. The queue
			// therefore keeps only the latest value for each pair until the next upload.
			for(int i=0;i<jarr.size();i++) {
				JSONObject jsonobj=(JSONObject) jarr.get(i);
				if(producer.equals(jsonobj.getString("producer")) && code.equals(jsonobj.getString("code"))) {
					jarr.remove(i);
				}
			}
		}
		JSONObject jobj = new JSONObject();
		jobj.put("producer", producer);
		jobj.put("code", code);
		jobj.put("value", value);
		jobj.put("changetime", changetime);
		jobj.put("remark", remark);
		jarr.add(jobj);
		}
	}
	
    /**
      * 周期上报MES系统。
      */
	@Override
	public void 定期上报Mes库存() {
		Chain ch = device;
		synchronized (jarr) {
			if(jarr.size()>0) {
				// Entries are cleared only when deviceStatusToMes reports success. After a failed
				// send they stay queued and are retried on the next period.
				if(deviceStatusToMes(ch.getID(), jarr.toJSONString())) {
					jarr.clear();
				}
			}
		}
	
	}

	
    /**
     * 处理设备通知的数据变更。
     * @param nodeID 节点ID。
     * @param itemID 设备项ID。
     * @param oldVals 原本值。
     * @param newVals 新值。
     */
	@Override
	protected void adviseData(String nodeID,String itemID, final Variant oldVals, final Variant newVals) {

		Chain ch = device;
		int new_hs = newVals.iValue;
		int old_hs = oldVals.iValue;
		
		if (debug >= 3) {
			debug("信号 " + itemID + " 当前值＝" + new_hs);
		}
		
		if ("模式" == itemID) {
            
			// Only bit 0 counts, so a value of 3 sets the mode to true and 2 sets it to false.
			模式 = ((new_hs&1)==1)?true:false;
						
			 if (old_hs!=new_hs) {//发送
		        	dataChangedToMes(ch.getID(), nodeID, String.valueOf(new_hs),"");
			 }
			
		} else if ("设备状态" == itemID) {
            
			设备状态 = new_hs;
			
			 if (old_hs!=new_hs) {//发送
		        	dataChangedToMes(ch.getID(), nodeID, String.valueOf(new_hs),"");
			 }
			
		} else if ("开机时间时" == itemID) {
            
			// The hour signal's node ID is kept as the code under which checkState reports the
			// assembled start time. The minute and second signals only store their values and send
			// nothing here.
			openTimedb = nodeID;
			开机时间时 = new_hs;
			
		}else if ("开机时间分" == itemID) {
            
			开机时间分 = new_hs;
			
		}else if ("开机时间秒" == itemID) {
            
			开机时间秒 = new_hs;
			
		}else if ("关机时间时" == itemID) {
            closeTimedb = nodeID;
			关机时间时 = new_hs;
			
		}else if ("关机时间分" == itemID) {
            
			关机时间分 = new_hs;
			
		}else if ("关机时间秒" == itemID) {
            
			关机时间秒 = new_hs;
			
		}else if ("待机时长" == itemID) {
            
			// Durations go into the batched jarr queue, while mode, status, counts and error
			// changes are sent to MES immediately.
			待机时长 = new_hs;
			
			 if (old_hs!=new_hs) {//发送
		        	deviceStatus(ch.getID(), nodeID, String.valueOf(new_hs),"");
			   }
			
		}else if ("生产时长" == itemID) {
            
			生产时长 = new_hs;
			
			 if (old_hs!=new_hs) {//发送
		        	deviceStatus(ch.getID(), nodeID, String.valueOf(new_hs),"");
			   }
			
		}else if ("故障时长" == itemID) {
            
			故障时长 = new_hs;
			
			 if (old_hs!=new_hs) {//发送
		        	deviceStatus(ch.getID(), nodeID, String.valueOf(new_hs),"");
			   }
			
		}else if ("当前码垛数量" == itemID) {
            
			当前码垛数量 = new_hs;
			
			 if (old_hs!=new_hs) {//发送
		        	dataChangedToMes(ch.getID(), nodeID, String.valueOf(new_hs),"");
			   }
			
		}else if ("是否码垛完成" == itemID) {
            
			是否码垛完成 = ((new_hs&1)==1)?true:false;
			 if (old_hs!=new_hs) {//发送
			        dataChangedToMes(ch.getID(), nodeID, String.valueOf(new_hs),"");
			   }
			
		}
		else if ("当天累计已码垛数量" == itemID) {
            
			当天累计已码垛数量 = new_hs;
			 if (old_hs!=new_hs) {//发送
			        dataChangedToMes(ch.getID(), nodeID, String.valueOf(new_hs),"");
			   }
			
		}else if ("当天累计码垛托盘数" == itemID) {
            
			当天累计码垛托盘数 = new_hs;
			 if (old_hs!=new_hs) {//发送
			        dataChangedToMes(ch.getID(), nodeID, String.valueOf(new_hs),"");
			      }
			
		} else if ("error" == itemID) {
			// Turns the code into a message from ERROR and stores it on the chain. Only a non-null
			// message, meaning a real fault, is emitted.
			String err=getError(ERROR,new_hs);
			ch.setErrorMsg(err);
			if (err!=null) {
				dso.emitError(ch.getID(), err);
			}
			 if (old_hs!=new_hs) {//发送
			        dataChangedToMes(ch.getID(), nodeID, String.valueOf(new_hs),"");
			      }
			
		} else {
			// Signals not handled here go to the base class, without the node ID.
			super.adviseData(itemID, oldVals, newVals);
		}
	}

	
    /**
      * 订单完成后的处理逻辑。
      */
	@Override
	public void 订单完成() {
		List<Instruction> insts = analyzer.getInstsContainer(getID());
		Instruction instuc1 = null;
		Instruction instuc2 = null;
		// Records the last BUSY 码盘 instruction and the first READY one. The scan stops at a READY
		// instruction once a BUSY one has been seen. For [READY a, BUSY b, READY c], instuc1 is a
		// and instuc2 is b, and the loop stops at c.
		for(int i=0, size=insts.size();i<size;i++) {
			Instruction inst = insts.get(i);
			if ("码盘".equals(inst.getType())) {
				
				if (Instruction.BUSY.equals(inst.getStatus())) {
					instuc2 = inst; 
					continue;
				}
				if (Instruction.READY.equals(inst.getStatus())) {
					if (instuc1 == null) {
						instuc1 = inst;
					}
					
					if (instuc2 != null)  
						break;
				}
			}
		}
		
		// The READY instruction is dispatched only while another 码盘 instruction is BUSY.
		if (instuc2 != null && instuc1 != null) {
			下发MES工单任务(instuc1);
		}
	}

	
    /**
      * 获取设备的详细状态信息。
      */
	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}


    /**
      * 将当前工作状态保存到文件中。
     * @param oos 对象输出流。
     * @throws IOException 如果保存过程中发生异常。
     */
	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
		// Only the pallet number is written, so 从文件中恢复状态 must read exactly one object in the same
		// order.
		oos.writeObject(palletNo);//托盘号
    }

    /**
      * 从文件中恢复工作状态。
     * @param ois 对象输入流。
     * @throws IOException 如果恢复过程中发生异常。
     * @throws ClassNotFoundException 如果类不存在。
     */
	@Override
	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		palletNo = (String) ois.readObject();
	}
	
    /**
     * 判断设备是否在线。
      * @return 如果设备在线返回 true，否则返回 false。
      */
	@Override
	public boolean isOnline() {
		return device.isOnline();
	}
	
    /**
     * 判断设备是否为空拖盘。
      * @return 如果设备为空拖盘返回 true，否则返回 false。
      */
	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}
	/**
	 * 检查设备是否正在运行。
	 *
	 * @return 如果设备正在运行，则返回true；否则返回false。
	 */
	@Override
	public boolean isRunning() {
		if (super.isRunning())
			return true;
		// A chain with any direction set counts as running, even when the base class reports it
		// idle.
		if (device.getDirection() != null) {
			return true;
		}
		return false;
	}
	
    /**
     * 下发开机动作。
     */
	@Override
	public void 下发开机动作(String action) {
		
		// The action must be a decimal integer, or parseInt throws NumberFormatException. The
		// number is sent as the command value under "设备开关".
		int num = Integer.parseInt(action);
		发送命令电报(num, -1,"设备开关");
	}
	
    /**
      * 下发MES工单任务，此设备不做处理。
      * @param inst 指令对象。
      */
	@Override
	public void 下发MES工单任务(Instruction inst) {//mes任务
		
	}
	
    /**
      * 反馈mes任务状态。
      * @param inst 指令对象。
      */
	@Override
	public void 反馈mes任务状态(Instruction inst) {
		// Only instructions that carry a footprint are reported. Each one is wrapped in a
		// single-element list for the listener.
		if (inst.getFootprint() != null) {
			List<Instruction>    insts = new ArrayList<Instruction>();
			insts.add(inst);
			instLsnr.notifyInstuctionsStatus(insts);
		}
	}
	
}
