/*
 * Wraps a Chain device as a TransDevice, turning OPC signal changes into chain state, error
 * messages and MES notices, and writing command values back through the item group. adviseData
 * handles the line status, power and error items itself and passes any other item to the
 * superclass. Only palletNo survives a save and restore, so the two stream methods must stay in
 * step. The periodic check and report hooks do nothing.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u5305u88c5u7ebfu4f53 extends TransDevice<Chain> {
	
	// Alarm text indexed by the error code reported by the line
	static final String[] ERROR = {null,
		"急停报警", 
		"1#贴标机电机过载", 
		"输送线电机Ⅰ过载", 
		"输送线电机Ⅱ过载", 
		"2#贴标机电机过载",
		"输送线电机Ⅲ过载", 
		"输送线电机Ⅳ过载", 
		"1#移载输送电机过载",
		"1#移载升降电机过载", 
		"2#移载输送电机过载", 
		"2#移载升降电机过载",
		"3#移载输送电机过载", 
		"3#移载升降电机过载", 
		"输送线电机Ⅴ过载",
		null,null,
		"4#移载输送电机过载", 
		"4#移载升降电机过载", 
		null,null,null,null, 
		"机械手故障报警", 
		"机械手通讯异常", 
		null,null,null,null, 
		"1#贴标机定位气缸升超时", 
		"1#贴标机定位气缸降超时",
		"1#移载入口拦截气缸升超时", 
		"1#移载入口拦截气缸降超时", 
		"2#贴标机定位气缸升超时",
		"2#贴标机定位气缸降超时",
		"2#移载入口拦截气缸升超时", 
		"2#移载入口拦截气缸降超时", 
		"输送线电机Ⅲ分段气缸升超时", 
		"输送线电机Ⅲ分段气缸降超时", 
		"3#移载定位气缸升超时", 
		"3#移载定位气缸降超时", 
		null,null,null,null, 
		"4#移载定位气缸升超时",
		"4#移载定位气缸降超时", 
		null,null,null,null, 
		"1#人工放箱位流向1#贴标机位超时", 
		"1#贴标机位流向1#贴标机输送线出口位超时", 
		"1#贴标机输送线出口位流向1#移载位超时", 
		"1#移载升超时", 
		"1#移载降超时", 
		"1#移载位流向输送线电机Ⅰ出口位超时", 
		"输送线电机Ⅰ出口位流向输送线电机Ⅱ出口位超时", 
		"2#人工放箱位流向2#贴标机位超时", 
		"2#贴标机位流向2#贴标机输送线出口位超时", 
		"2#贴标机输送线出口位流向2#移载位超时", 
		"2#移载升超时", 
		"2#移载降超时", 
		"2#移载位流向输送线电机Ⅲ中间拦截气缸超时", 
		"输送线电机Ⅱ出口位流向输送线电机Ⅲ中间拦截气缸超时", 
		"输送线电机Ⅲ中间拦截气缸流向输送线电机Ⅲ出口超时", 
		"3#移载（输送线电机Ⅲ出口）流向1#巷道入口电机超时", 
		"输送线电机Ⅲ出口流向输送线电机Ⅳ出口超时", 
		null,null, 
		"4#移载(输送线电机Ⅳ出口)流向2#巷道入口电机超时", 
		null,null, 
		"输送线电机Ⅳ出口流向输送线电机Ⅴ出口超时", 
		"3#移载升超时", 
		"3#移载降超时", 
		"4#移载升超时", 
		"4#移载降超时",
		"输送线电机Ⅴ出口光电位置拥堵"
		};

	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	Position p_full;
	Position p_empty;
	Position p_pull;
			
	/**
	 * Each instance creates its own Chain for the given id and starts with an empty instruction
	 * queue.
	 */
	public u5305u88c5u7ebfu4f53(String id){
		super(new Chain(id));
		instQueue = new Queue<>();
	}
	
	public void checkState(){
	}
	public void 定期请求管理系统处理数据(){
		
	}
	public void 定期上报Mes库存(){
	}
	protected void adviseData(String id, String itemName, Variant old, Variant data){
		Chain dvc = device;
		int v = data.iValue;
		int ov = old.iValue;
		if(debug>=3)debug("信号 "+itemName+" 当前值＝"+v);
		
		if("线体状态"==itemName){
			boolean a = dvc.isXtstarted();
			// Only bit 0 decides the started flag: a value of 3 gives true, a value of 2 gives
			// false.
			boolean b = ((v&1) == 1);
			if(a!=b){
				dvc.setXtstarted((v &1) == 1);
			}
			// This logs only on the change from started to stopped, not when the flag stays false.
			if(a && !b){
				debug(".自动切换到手动处理");
			}
		}else if("线体开机状态"==itemName){
			boolean a = dvc.isOnline();
			boolean b = ((v&1) == 1);
			if(a!=b){
				dvc.setOnline((v &1) == 1);
			}
			if(a && !b){
				debug(".线体开机启动切换到未启动");
			}
		}else if("线体就绪"==itemName){
			
		}else if("所有设备就绪"==itemName){
			
		}else if("error"==itemName){
			String err = getError(ERROR, v);
			// The message is set even when it is null, which clears any earlier message; it is
			// emitted only when not null.
			dvc.setErrorMsg(err);
			if(err!=null)dso.emitError(dvc.getID(), err);
			// MES hears of the code only when it differs from the previous value, and the code is
			// sent as a decimal string.
			if(ov!=v){
				String r = String.valueOf(v);
				dataChangedToMes(dvc.getID(), id, r, "");
			}
		}else{
			super.adviseData(itemName, old, data);
		}
	}
	
	public String 获取详细状态信息(){
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");

		return sb.toString();
	}
	/**
	 * Only palletNo is written, and 从文件中恢复状态 reads that one object back in the same order.
	 */
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		out.writeObject(palletNo);
	}
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		palletNo = (String)in.readObject();
	}
	@Override
	public boolean isOnline() {
		return device.isOnline();
	}
	@Override
	public boolean isEmpty(){
		return device.isEmpty();
	}
	/**
	 * The device also counts as running while the chain has a direction set, even if the
	 * superclass says it is idle.
	 */
	public boolean isRunning(){
		if(super.isRunning())return true;
		if(device.getDirection()!=null)return true;
		return false;
	}
	public void 下发开机动作(String onl) {
		// A non-numeric value makes parseInt throw before any command is sent.
		发送命令电报(Integer.parseInt(onl), -1, "设备开关");
	}
	public void 下发开机动作1(String onl, String gid) {
		int taskNo = Integer.parseInt(onl);
		ItemGroup ig = itemGroup;
		if(ig!=null){
			String ia = "";
			// Any gid other than "4" looks up the alias "未知"; if the group has no such item, the
			// method logs and returns.
			if("4".equals(gid))ia = "设备开关";
			else {ia = "未知";}
			int h = ig.indexOfItemByAlias(this, ia);
			if(h<0){
				debug("组"+ ig.getName() + "未给设备 " +this +" 定义Opc Item："+ia);
				return;
			}
			int hh = -1;
			// The write happens only when no 任务号 item is used: a negative jobNo skips the lookup,
			// so hh stays -1.
			if(jobNo>=0)hh = ig.indexOfItemByAlias(this, "任务号");
			if(hh<0){
				// A failed write is logged and not rethrown, so the caller cannot tell it failed.
				try{
					ig.syncWrite(h, taskNo);
					if(debug>1)debug(this+"执行单一任务"+taskNo+" 的请求");
				}catch(Exception e){
					error(e, this+"下发单一任务"+taskNo+" 报文失败");
				}
			}
		}
	}
}
