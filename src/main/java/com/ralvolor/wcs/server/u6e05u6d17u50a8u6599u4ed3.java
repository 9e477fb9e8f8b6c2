/*
 * Models a storage-silo device as a TransDevice over a Chain. adviseData takes each controller
 * signal change, stores it in fields, sends weight, total and error changes to MES, and sets the
 * chain's online flag. checkState runs every cycle: an error stops it, and a raised 双工位倒料位agv就绪
 * flag sends one AGV action through the JkManager listener, but only when no BUSY instruction of
 * the checked type is in this device's container. 下发MES指令 starts loading on this device and can
 * also push batch data to the previous device and bump the next device's batch counter.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * 清洗储料仓
 */
public class u6e05u6d17u50a8u6599u4ed3  extends TransDevice<Chain>{
	
	public u6e05u6d17u50a8u6599u4ed3(String id) {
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
	
	/**
	 * Error text is looked up by the controller's error code as an index; entry 0 is null.
	 */
	static final String[] ERROR = {
			//0
			null,
			//1
			"\u79f0\u91cd\u901a\u4fe1\u5f02\u5e38",
			//2
			"\u79f0\u91cd\u4f20\u611f\u5668\u5f02\u5e38",
			//3
			"\u50a8\u6599\u4ed3\u7535\u673a\u8fc7\u8f7d",
			//4
			"\u50a8\u6599\u4ed3\u4e0a\u6599\u8d85\u65f6"
	};
	
	public void checkState() {
		final Chain d=device;
		
		d.getWarningMsg();
		
		//检测状态守卫
		if (d.getErrorMsg() != null) {
				// This reason is shown on the status page built by 获取详细状态信息, and the AGV handling
				// below waits until the error clears.
				未自动执行原因 = "\u6709\u62a5\u8b66";
				return;
			}
		
		
		if (双工位倒料位agv就绪) {
			boolean flag = true;
			// Scans this device's instruction container; one BUSY instruction of the checked type
			// stops the dispatch for this cycle.
			List<Instruction> list=analyzer.getInstsContainer(getID());
			for (int i = 0;i<list.size();i++) {
				Instruction ins= list.get(i);
				if (Instruction.BUSY.equals(ins.getStatus())&&"\u6e05\u6d17\u4e0a\u6599".equals(ins.getType())) {
				flag=false;
				break;
				}
			}
			if (flag==false) {
				debug(d.getID()+"\u53cc\u5de5\u4f4d\u5012\u6599\u4f4d\u65f6\uff0c\u5b58\u5728\u6b63\u5728\u6267\u884c\u7684\u6e05\u6d17\u4e0a\u6599\u6307\u4ee4");
				// The ready flag stays set, so the next checkState tries again.
				return;
			}
			
			debug(d.getID()+"\u53cc\u5de5\u4f4d\u5012\u6599\u4f4dagv\u5c31\u7eea="+双工位倒料位agv就绪+"d.isOnline()="+d.isOnline());
			System.out.println(d.getID()+"\u53cc\u5de5\u4f4d\u5012\u6599\u4f4dagv\u5c31\u7eea="+双工位倒料位agv就绪+"d.isOnline()="+d.isOnline());
		
				JkManager lsnr=(JkManager) instLsnr;
				// With no current AGV instruction the flag also stays set and the check repeats
				// every cycle.
				if (agv正在执行的指令==null) {
					debug(d.getID()+"\u53cc\u5de5\u4f4d\u5012\u6599\u4f4d\u65f6\u6307\u4ee4\u4e3a\u7a7a");
					return;
				}
				// agvJobNO must be numeric text; otherwise parseInt throws before the flag is
				// cleared.
				lsnr.下发AGV动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
			
					// Clearing both values after the send makes one ready signal cause only one
					// AGV action, and the next action starts from phase 0.
					双工位倒料位agv就绪=false;
					agv_phase=0;
			
		}
		if (双工位倒料位agv倒料完成) {
			debug(d.getID()+"\u53cc\u5de5\u4f4d\u5012\u6599\u4f4dagv\u5012\u6599\u5b8c\u6210="+双工位倒料位agv倒料完成);
			
			System.out.println(d.getID()+"\u53cc\u5de5\u4f4d\u5012\u6599\u4f4dagv\u5012\u6599\u5b8c\u6210="+双工位倒料位agv倒料完成);
			// The done flag is only logged here and reset for the next signal.
			双工位倒料位agv倒料完成=false;
		
		}
		
	}

	@Override
	public void 定期请求管理系统处理数据() {
	}
	
	public void 定期上报Mes库存() {
	}

	int 当前数量;
	int 当前重量;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	int 储料仓重量;
	boolean 储料仓开关=false;
	int 储料仓总数量;
	int 储料仓物料号;
	int agv_phase = 0;
	boolean 储料仓电机运行中=false;
	boolean 双工位倒料位agv就绪=false;
	boolean 双工位倒料位agv倒料完成=false;
	boolean 有货=false;
	/**
	 * Boolean signals read only bit 0 of the value, so 3 gives true and 2 gives false. Weight,
	 * total and error go to MES only when the new value differs from the old.
	 */
	protected void adviseData(String group, String id, Variant old , Variant d) {
		final Chain device=this.device;
		final int value = d.iValue;
		final int old_value = old.iValue;
		System.out.println(device.getID()+":"+id+":"+value+":"+"old:"+old.iValue);
		if (debug>=3) debug("\u4fe1\u53f7 "+ id +" \u5f53\u524d\u503c\uff1d"+value);
		if ("\u6709\u8d27"== id) {
			有货=(value & 1)==1;
		}else
		if ("\u50a8\u6599\u4ed3\u7535\u673a\u8fd0\u884c\u4e2d"== id) {
			储料仓电机运行中=(value & 1)==1;
		}else
		if ("\u50a8\u6599\u4ed3\u91cd\u91cf"== id) {
			储料仓重量=value;
			if (old_value!=value) {
				dataChangedToMes(device.getID(), group, String.valueOf(value), "");
			}
		}else
			if ("\u50a8\u6599\u4ed3\u5f00\u5173"== id) {
				//当前运行状态与旧值不一样
				boolean isOnline=device.isOnline();
				boolean newValue=(value & 1)==1;
				// The switch signal drives the chain's online state, and setOnline is called only
				// on a real change.
				if(isOnline!=newValue) device.setOnline((value & 1)==1);
				
				//设备关机
				if (isOnline&&!newValue)            { 
					debug( ".\u7ebf\u4f53\u5f00\u673a\u542f\u52a8\u5207\u6362\u5230\u672a\u542f\u52a8");
				}
			}else
				if ("\u50a8\u6599\u4ed3\u603b\u6570\u91cf"== id) {
					储料仓总数量=value;
					if (old_value!=value) {
						dataChangedToMes(device.getID(), group, String.valueOf(value), "");
					}
				}else
					if ("\u50a8\u6599\u4ed3\u7269\u6599\u53f7"== id) {
						储料仓物料号=value;
				}else
		if ("error"== id) {
			String err=getError(ERROR, value);
			device.setErrorMsg(err);
			// MES gets an error only when the code maps to text; code 0 maps to the null entry.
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
	
	public String 获取详细状态信息() {
		Chain d =device;
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>\u76d1\u89c6\u9879<th>\u5f53\u524d\u503c");
		sb.append("<tr><td>\u50a8\u6599\u4ed3\u7535\u673a\u8fd0\u884c\u4e2d<td>"   ).append(储料仓电机运行中);
		sb.append("<tr><td>\u50a8\u6599\u4ed3\u91cd\u91cf<td>"   ).append(储料仓重量);
		sb.append("<tr><td>\u50a8\u6599\u4ed3\u5f00\u5173<td>"   ).append(d.isOnline());
		sb.append("<tr><td>\u50a8\u6599\u4ed3\u603b\u6570\u91cf<td>"   ).append(储料仓总数量);
		sb.append("<tr><td>\u50a8\u6599\u4ed3\u7269\u6599\u53f7<td>"   ).append(储料仓物料号);
		sb.append("<tr><td>\u53cc\u5de5\u4f4d\u5012\u6599\u4f4dagv\u5c31\u7eea<td>"   ).append(双工位倒料位agv就绪);
		sb.append("<tr><td>agv\u6b63\u5728\u6267\u884c\u7684\u6307\u4ee4<td>"   ).append(agv正在执行的指令);
		
		// The reason rows are added only when a reason is set.
		if (未自动执行原因 != null) sb.append("<tr><td>\u672a\u81ea\u52a8\u6267\u884c\u4efb\u52a1\u539f\u56e0<td>"   ).append(未自动执行原因);
		if (未自动生成任务原因 != null) sb.append("<tr><td>\u672a\u81ea\u52a8\u751f\u6210\u4efb\u52a1\u539f\u56e0<td>"   ).append(未自动生成任务原因);
		return sb.toString();
	}
	/**
	 * 需要保存状态到文件的，调用本方法
	 */
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Only palletNo is saved; the restore method must read the same single object in the same
		// order.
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
		// Counts as running if the base class says so or the chain has any direction set.
		if (super.isRunning()) return true;
		if (device.getDirection()!=null) return true;
		return false;
	}
	
	@Override
	public void 下发开机动作(String kind) {
		// kind must be a numeric string; it becomes the value written to the device switch item.
		发送命令电报( Integer.parseInt(kind),-1,"\u8bbe\u5907\u5f00\u5173");
	}
	//下发任务
	@Override
	public void 下发MES指令(Instruction inst) {
		final Chain d=device;
		// The load command is always sent first, before the AGV branch.
		发送命令电报(1,-1,"\u50a8\u6599\u4ed3\u4e0a\u6599");
		if("1".equals(inst.isDownAgv)) {
  		 // The previous device must be a u6e05u6d17u4e0au6599u673a, or the cast throws; MES
  		 // number, quantity, weight and confirm are written in that order.
  		 u6e05u6d17u4e0au6599u673a d1=(u6e05u6d17u4e0au6599u673a) this.getPrevious();
  		 d1.发送命令电报( Integer.parseInt(inst.getMesNO()),-1,"\u6279\u6b21\u53f7");
  		 d1.发送命令电报( inst.getQty(),-1,"\u4e0a\u6599\u603b\u6570\u91cf");
  		 d1.发送命令电报( inst.getWeight().intValue(),-1,"\u4e0a\u6599\u603b\u91cd\u91cf");
  		 d1.发送命令电报( 1,-1,"\u4e0a\u6599\u547d\u4ee4\u786e\u8ba4\u5b8c\u6bd5");
  		 if(!Instruction.BUSY.equals(inst.getStatus())) {
  		 u6e05u6d17u673a d2 =(u6e05u6d17u673a) this.getNext();
  		d2.清洗批次计数++;
  		 debug(d.getID()+"\u6e05\u6d17\u6279\u6b21\u8ba1\u6570="+d2.清洗批次计数);
  		 }
   		}
  		 inst.setStatus(Instruction.BUSY);
    	 //上报状态信息
         反馈mes任务状态(inst);
	}
}
