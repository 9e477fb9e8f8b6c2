/*
 * Models a weighing station on a chain conveyor. adviseData stores the weight from the "缓存称重"
 * signal and drops the current AGV instruction when the weight reads 0. When agv称重就绪 is set, the
 * weight is positive and an instruction is held, checkState copies the weight into the
 * instruction, sends the AGV action for agv_phase and clears the flag, so it fires once. 订单完成
 * finishes the busy 码盘 instruction and dispatches the next ready one. Start commands are written
 * to the PLC through OPC items.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class WeighingStation extends TransDevice<Chain>{
	final static String[] ERROR = {
			null,
			"水平运行超时",
			"升降超时",
			"水平运行变频器报警",
			"升降变频器报警",
			"左超限",
			"右超限",
			"超高",
			"超高2",
			"超高3",
			"未停准",
			"前超限",
			"后超限",
			"光电开关异常",
			"超重",
			"方向错误",
			"拔塞钉失败",
			"上升极限",
			"下降极限",
			null,
			"急停",
			"未知",
	};
	boolean 入库口=false;
	boolean 未找到任务时自动托盘退回,autoConfirm=false,未扫码自动退出;
	Position p_full,p_empty,p_pull;
	int 开机准备时间,设备运转时间,待机时间;
	int weight=0;
	Instruction agv正在执行的指令;//系统正在执行的任务
	boolean agv称重就绪=false;
	int agv_phase=0;
	
	public WeighingStation(String id){
		super(new Chain(id));
		this.instQueue=new Queue();
	}
	public void checkState() {
		if(agv称重就绪&&weight>0&&agv正在执行的指令!=null){
			agv正在执行的指令.setWeight(weight);
			JkManager jk=(JkManager)instLsnr;
			// agvJobNO must be numeric, or parseInt throws before the flag is cleared.
			jk.下发AGV单工动作指令(agv_phase,Integer.parseInt(agv正在执行的指令.agvJobNO));
			agv称重就绪=false;
		}
	}

	public void 定期请求管理系统处理数据(){

	}

	public void 定期上报Mes库存() {
	}
	
	protected void adviseData(String gn,String in,Variant vOld,Variant vNew){
		int v=vNew.iValue;
		if(debug>=3) debug("信号 "+in+" 当前值＝"+v);
		if("缓存称重"==in){
			weight=v;
			if(v==0)//没有物料
				agv正在执行的指令=null;
		}else{
			super.adviseData(in, vOld, vNew);
		}
	}
	public void 订单完成(){
		List orders=analyzer.getInstsContainer(getID());//机台对应的所有未执行或正执行的指令
		Instruction orderDone=null,orderNext=null;//orderNext:下一个要进行的订单
		// Scans 码盘 instructions only: BUSY sets orderDone, the first READY becomes orderNext, and
		// a READY seen after a BUSY ends the loop. For [READY a, BUSY b, READY c], orderNext is a
		// and orderDone is b.
		for(int i=0;i<orders.size();i++){
			Instruction obj=(Instruction)orders.get(i);
			if(!"码盘".equals(obj.getType())) continue;
			if(Instruction.BUSY.equals(obj.getStatus()))
				orderDone=obj;
			else if(Instruction.READY.equals(obj.getStatus())){
				if(orderNext==null)
					orderNext=obj;
				if(orderDone!=null)
					break;
			}
		}
		// The instruction is finished before the next one is dispatched.
		if(orderDone!=null) this.instLsnr.finish(orderDone);
		if(orderNext!=null) 下发MES工单任务(orderNext);
	}
	public String 获取详细状态信息(){
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>当前料箱重量<td>").append(this.weight);
		sb.append("<tr><td>agv称重就绪<td>").append(this.agv称重就绪);
		if(agv正在执行的指令!=null) {
			sb.append("<tr><td>起始点<td>").append(agv正在执行的指令.getStartAddr());
			sb.append("<tr><td>目标点<td>").append(agv正在执行的指令.getGotoDevice());
		}
		return sb.toString();

	}
	public void 保存状态到文件(ObjectOutputStream s) throws IOException{
        // Only palletNo is saved, and the superclass state is not; the restore method must read
        // back exactly this one object.
        s.writeObject(this.palletNo);
	}
	public void 从文件中恢复状态(ObjectInputStream s)throws IOException ,ClassNotFoundException{
		this.palletNo=(String)s.readObject();
	}
	public boolean isOnline(){
		return this.device.isOnline();
	}
	public boolean isEmpty(){
		return this.device.isEmpty();
	}

	public boolean isRunning(){
		if(super.isRunning()) return true;
		if(this.device.getDirection()!=null) return true;
		return false;
	}
	public void 下发开机动作(String bh){
		// bh must be numeric; -1 is passed as the second command argument.
		发送命令电报(Integer.parseInt(bh),-1,"设备开关");
	}
	public void 下发MES工单任务(Instruction inst){
	}
	public void 下发开机动作1(String bh, String returned) {
		int A=Integer.parseInt(bh);
		ItemGroup og=this.itemGroup;
		if(og!=null){
			String	name = "";
					// Only returned "4" selects the "设备开关" item; any other value looks up the
					// alias "未知".
					if("4".equals(returned)) {
						name = "设备开关";
					}else {
						name = "未知";
					}
				int ii=og.indexOfItemByAlias(this, name);
				// If the alias is missing, it is logged and nothing is written.
				if(ii<0) debug("组"+og.getName()+"未给设备 "+this+" 定义Opc Item："+name);
				else{
					int i=-1;
					if(jobNo>=0)
						i=og.indexOfItemByAlias(this, "任务号");
					// The start value is written only when jobNo is negative or no "任务号" item is
					// defined.
					if(i<0){
						try {
							og.syncWrite(ii, A);
						if(debug>1) debug(this + "执行单一任务" + A + " 的请求");
					} catch (Exception e) {
						// Write failures are reported through error and not thrown.
						error(e, this + "下发单一任务"+ A + " 报文失败");
					}
				  }
			  }
		  }
	  }
}
