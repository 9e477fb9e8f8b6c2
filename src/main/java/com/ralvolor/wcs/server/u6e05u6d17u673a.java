/*
 * Models a washing machine as a TransDevice over a Chain. adviseData reads controller signals into
 * fields, and the running-state signal sets the chain's online flag. The three time signals are
 * put into the shared jarr buffer by deviceStatus, one entry per producer and code. 定期上报Mes库存
 * sends that buffer to MES while the device is online. When the order-complete signal rises to 1,
 * it confirms to the controller, then 订单完成 finishes the BUSY wash instruction and sends the first
 * READY one to the machine through 下发MES工单任务.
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
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 清洗机
 */
public class u6e05u6d17u673a  extends TransDevice<Chain>{
	
	public u6e05u6d17u673a(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}
	
	boolean 入库口 = false;
	
	boolean 未找到任务时自动托盘退回;
	
	boolean autoConfirm= false;
	
	boolean 未扫码自动退出;

	Position p_full;
	Position p_empty;
	Position p_pull;
	
	static final String[] ERROR = {
			//0
			null,
			//1
			"\u6e05\u6d17\u673a\u6545\u969c",
			//2
			"\u6e05\u6d17\u673a\u901a\u8baf\u5f02\u5e38",
	};
	
	public void checkState() {
		
	}

	@Override
	public void 定期请求管理系统处理数据() {
	}

	//设备状态
	JSONArray jarr = new JSONArray();
	
	/**
	 * The timestamp is taken from the JVM's default time zone at second resolution. Any older
	 * entry for the same producer and code is removed first, so the buffer keeps at most one entry
	 * per pair, holding the latest value.
	 */
	public void deviceStatus(String device,String itemname,String value,String remark) {
		//更新信号参数
		Date date = new Date(System.currentTimeMillis());
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date); 
	
		synchronized (jarr) {
		if (jarr.size()>0) {
			for (int i = 0; i < jarr.size(); i++) {
				JSONObject obj = (JSONObject) jarr.get(i);
				if (device.equals(obj.getString("producer"))&&itemname.equals(obj.getString("code"))) {
					jarr.remove(i);
				}
			}
		}
		JSONObject obj = new JSONObject();
		obj.put("producer", device);
		obj.put("code", itemname);
		obj.put("value", value);
		obj.put("changetime", changetime);
		obj.put("remark", remark);
		jarr.add(obj);
		}
	}
	
	public void 定期上报Mes库存() {
		final Chain d=device;
		// 向MES上报设备状态
		if (!d.isOnline()) {
			未自动生成任务原因 = "\u672a\u8054\u673a\u542f\u52a8";
			return;
		}
		// The lock keeps deviceStatus from adding entries during a send. The buffer is cleared
		// only when deviceStatusToMes reports success; on failure the entries stay and are sent
		// next period.
		synchronized (jarr) {
			if (jarr.size()>0) {
				boolean flag= deviceStatusToMes(d.getID(),jarr.toJSONString());
				if (flag) {
					jarr.clear();
				}
			}
		}
	}

	boolean 清洗机运行状态=false;
	boolean 清洗机准备中=false;
	boolean 清洗机就绪=false;
	int 订单实时;
	int 批次号;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	int 工单号;
	
	boolean 是否暂停=false;
	boolean 是否开始=false;
	/** 清洗批次计数
	  *  
	  */
	int 清洗批次计数;
	
	
	protected void adviseData(String group, String id, Variant old , Variant d) {
		final Chain device=this.device;
		final int value = d.iValue;
		final int old_value = old.iValue;
		if (debug>=3) debug("\u4fe1\u53f7 "+ id +" \u5f53\u524d\u503c\uff1d"+value);
		if ("\u6e05\u6d17\u673a\u8fd0\u884c\u72b6\u6001"== id) {
			清洗机运行状态=(value & 1)==1;
			//当前运行状态与旧值不一样
			boolean isOnline=device.isOnline();
			boolean newValue=(value & 1)==1;
			// The running-state signal doubles as the online flag, and it changes only when bit 0
			// differs from the current state.
			if(isOnline!=newValue) device.setOnline((value & 1)==1);
			
			//设备关机
			if (isOnline&&!newValue)            { 
				debug( ".\u7ebf\u4f53\u5f00\u673a\u542f\u52a8\u5207\u6362\u5230\u672a\u542f\u52a8");
			}
			if (old_value!=value) {
				dataChangedToMes(device.getID(), group, String.valueOf(value), "");
			}
		}else
			if ("\u6e05\u6d17\u673a\u51c6\u5907\u4e2d"== id) {
				清洗机准备中=(value & 1)==1;
		}else
		if ("\u6e05\u6d17\u673a\u5c31\u7eea"== id) {
			清洗机就绪=(value & 1)==1;
		}else
		if ("\u8ba2\u5355\u5b8c\u6210"== id) {
			// Acts only on a change to 1: old 0, new 1 triggers it, and a repeated 1 does not, so
			// each completion is confirmed once.
			if (old.iValue!=value&&value==1) {
				debug(".\u8ba2\u5355\u5b8c\u6210");
				发送命令电报(1,-1,"\u8ba2\u5355\u786e\u8ba4\u5b8c\u6210");
				订单完成();
			}
		}else
			if ("\u8ba2\u5355\u5b9e\u65f6"== id) {
				订单实时=value;
		}else
			if ("\u5f00\u673a\u51c6\u5907\u65f6\u95f4"== id) {
				开机准备时间=value;
				if (old_value!=value) {
					// Time signals are buffered for the periodic status report and not sent to MES
					// at once.
					deviceStatus(device.getID(), group, String.valueOf(value), "");
				}
			}else
				if ("\u8bbe\u5907\u8fd0\u8f6c\u65f6\u95f4"== id) {
					设备运转时间=value;
					if (old_value!=value) {
						deviceStatus(device.getID(), group, String.valueOf(value), "");
					}
				}else
					if ("\u5f85\u673a\u65f6\u95f4"== id) {
						待机时间=value;
						if (old_value!=value) {
							deviceStatus(device.getID(), group, String.valueOf(value), "");
						}
				}else
					if ("\u6e05\u6d17\u673a\u5de5\u5355\u53f7"== id) {
						工单号=value;
				}else
					
				if ("\u662f\u5426\u5f00\u59cb"== id) {
					是否开始=(value & 1)==1;
				}else
					if ("\u662f\u5426\u6682\u505c"== id) {
						是否暂停=(value & 1)==1;
				}else
		if ("error"== id) {
			String err=getError(ERROR, value);
			device.setErrorMsg(err);
			if (err!=null) dso.emitError(device.getID(), err);
			if (old_value!=value) {
				dataChangedToMes(device.getID(), group, String.valueOf(value), "");
			}
		}else
		{
			// Any other signal goes to the base handler without the group.
			super.adviseData(id, old,d);
		}
	}
	/**
	 * Walks the container in order, keeping the last BUSY wash instruction seen and the first
	 * READY one. It stops at a READY one met after a BUSY one. Example: [READY A, BUSY B, READY C]
	 * stops at C, finishes B and dispatches A.
	 */
	public void 订单完成() {
		
			Instruction 清洗 = null;
			Instruction 待下发MES指令 = null;

			List<Instruction> list=analyzer.getInstsContainer(getID());
			for (int i = 0;i<list.size();i++) {
				Instruction ins= list.get(i);
				if ("\u6e05\u6d17".equals(ins.getType())) {
					if (Instruction.BUSY.equals(ins.getStatus())) {
						清洗 = ins;
					} else if (Instruction.READY.equals(ins.getStatus())) {
						if (待下发MES指令 == null) {
							待下发MES指令 = ins;
						}
						if (清洗 != null) {
							break;
						}
						
					}
				}
			}
			if (清洗 != null) {
				// Finishing happens before the next dispatch, so the controller gets the new order
				// only after the old one is closed.
				instLsnr.finish(清洗);
			}
			if (待下发MES指令 != null) {
				下发MES工单任务(待下发MES指令);
			}
		}
	
	public String 获取详细状态信息() {
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>\u76d1\u89c6\u9879<th>\u5f53\u524d\u503c");
		sb.append("<tr><td>\u6e05\u6d17\u673a\u8fd0\u884c\u72b6\u6001<td>"   ).append(清洗机运行状态);
		sb.append("<tr><td>\u6e05\u6d17\u673a\u51c6\u5907\u4e2d<td>"   ).append(清洗机准备中);
		sb.append("<tr><td>\u6e05\u6d17\u673a\u5c31\u7eea<td>"   ).append(清洗机就绪);
		sb.append("<tr><td>\u662f\u5426\u5f00\u59cb<td>"   ).append(是否开始);
		sb.append("<tr><td>\u662f\u5426\u6682\u505c<td>"   ).append(是否暂停);
		sb.append("<tr><td>\u6e05\u6d17\u6279\u6b21\u8ba1\u6570<td>"   ).append(清洗批次计数);
		sb.append("<tr><td>\u8ba2\u5355\u5b9e\u65f6<td>"   ).append(订单实时);
		sb.append("<tr><td>\u6279\u6b21\u53f7<td>"   ).append(批次号);
		sb.append("<tr><td>\u5f00\u673a\u51c6\u5907\u65f6\u95f4<td>"   ).append(开机准备时间);
		sb.append("<tr><td>\u8bbe\u5907\u8fd0\u8f6c\u65f6\u95f4<td>"   ).append(设备运转时间);
		sb.append("<tr><td>\u5f85\u673a\u65f6\u95f4<td>"   ).append(待机时间);
		sb.append("<tr><td>\u5de5\u5355\u53f7<td>"   ).append(工单号);
		

		return sb.toString();
	}
	/**
	 * 需要保存状态到文件的，调用本方法
	 */
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		os.writeObject(palletNo);
	}
	/**
	 * 从文件恢复状态
	 */
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		palletNo=(String) is.readObject();
	}
	
	public boolean isOnline() {
		return device.isOnline();
	}
	public boolean isEmpty() {
		return device.isEmpty();
	}
	
	/**
	 * 检测设备是否正在运行
	 */
	public boolean isRunning() {
		if (super.isRunning()) return true;
		if (device.getDirection()!=null) return true;
		return false;
	}

	public void 下发开机动作(String kind,String device1) {
		System.out.println("\u6e05\u6d17\u673a:"+kind+"_"+	device1 );
		发送命令电报( Integer.parseInt(kind),-1,device1);
	}
	//下发任务
	@Override
	public void 下发MES工单任务(Instruction inst) {
		// A weight of zero or less sends nothing and leaves the instruction in its current status.
		if (inst.getWeight()>0) {
  		 // Production is reset before the new total and work-order number are written; workorder
  		 // must be numeric text.
  		 发送命令电报( 1,-1,"\u5f53\u524d\u4ea7\u91cf\u6e05\u96f6");
  		 发送命令电报( inst.getWeight().intValue(),-1,"\u8ba2\u5355\u751f\u4ea7\u603b\u91cf");
  		 发送命令电报( Integer.parseInt(inst.workorder),-1,"\u5de5\u5355\u53f7");
  		 inst.setStatus(Instruction.BUSY);

   		}
  		 
	}
	//发送指令状态
		public void 反馈mes任务状态(Instruction instruction) {
			// Instructions without a footprint are not reported; a reported one is wrapped in a
			// one-element list for the listener.
			if (instruction.getFootprint() != null) {
				List<Instruction> instructions = new ArrayList<>();
				instructions.add(instruction);
				instLsnr.notifyInstuctionsStatus(instructions);
			}
		}
		
		public void 下发开机动作1(String kind,String device1) {
			final int value=Integer.parseInt(kind);
			final ItemGroup g = this.itemGroup;
			if (g != null) {
				String name="";
				// Only device1 "4" maps to the switch item; any other value looks up a different
				// alias, and if the group lacks it the method logs and returns.
				if("4".equals(device1)) {
					name="\u8bbe\u5907\u5f00\u5173";
				}else {
					name="\u672a\u77e5";
				}
				int item=g.indexOfItemByAlias(this, name);
				if (item<0) {
					debug("\u7ec4"+g.getName()+"\u672a\u7ed9\u8bbe\u5907 "+this+" \u5b9a\u4e49Opc Item\uff1a"+name);
					return;
				}
				// The task-number item is looked up only when jobNo is not negative.
				int item2=-1;
				if (jobNo>=0) {
					item2=g.indexOfItemByAlias(this, "\u4efb\u52a1\u53f7");
				}
				// The value is written only when there is no task-number item. With jobNo -1,
				// item2 stays -1 and the write happens; if the item exists, nothing is written. A
				// write failure is logged and not rethrown.
				if (item2<0) try { // 单一任务直接写入
					g.syncWrite(item, value);
					if (debug>1) debug(this +"\u6267\u884c\u5355\u4e00\u4efb\u52a1"+value+" \u7684\u8bf7\u6c42");
				} catch (Exception e) {
					error(e, this +"\u4e0b\u53d1\u5355\u4e00\u4efb\u52a1"+value+" \u62a5\u6587\u5931\u8d25");
				}
			}
		}
}
