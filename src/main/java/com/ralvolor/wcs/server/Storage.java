/*
 * Wraps a Chain as a TransDevice and reacts to two of its OPC signals itself: bit 0 of "线体开机状态"
 * sets the online flag, and "error" becomes a message from the ERROR table. Every other signal
 * goes to the superclass. Only palletNo is saved and restored as state. Start-up commands go out
 * either as a command telegram or as a direct write to an aliased OPC item.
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

public class Storage extends TransDevice<Chain>{
	boolean 入库口=false,
		未找到任务时自动托盘退回;
	boolean autoConfirm=false;
	boolean 未扫码自动退出;
	Position p_full;
	Position p_empty;
	Position p_pull;
	
	/**
	 * Each Storage builds its own Chain from the id and starts with an empty instruction queue.
	 */
	public Storage(String id){
		super(new Chain(id));
		this.instQueue=new Queue<>();
	}
	@Override
	public void checkState(){
	}

	@Override
	public void 定期请求管理系统处理数据(){
	}

	@Override
	public void 定期上报Mes库存(){
		
	}
	/**
	 * Indexed by the error signal value through getError; entries 0 and 19 are null, and a null
	 * message sets the text but emits no error.
	 */
	final static String ERROR[]={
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
		"未知"
	};
	@Override
	protected void adviseData(String id,Variant oldValue,Variant value){
		Chain 自身=this.device;
		int 当前值=value.iValue;
		System.out.println(自身.getID()+id);
		System.out.println(oldValue.iValue);
		System.out.println(当前值);
		if(debug>=3){
			debug("信号 "+id+" 当前值＝"+当前值);
		}
		if("线体开机状态"==id){
			boolean oldState=自身.isOnline(),
				newState=(当前值&1)==1;
			if(oldState!=newState){
				自身.setOnline((当前值&1)==1);
			}
			if(oldState&&!newState){
				debug(".线体开机启动切换到未启动");
			}
		}else if("error"==id){
			String es=getError(ERROR,当前值);
			自身.setErrorMsg(es);
			if(es!=null){
				dso.emitError(自身.getID(),es);
			}
		}else super.adviseData(id,oldValue,value);
		
        
	}

	@Override
	public String 获取详细状态信息(){
		StringBuffer buf=new StringBuffer();
		buf.append("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr><th>监视项<th>当前值");
		
		return buf.toString();
	}
	/**
	 * Writes only palletNo, and 从文件中恢复状态 must read exactly that one object back, or the caller's
	 * stream falls out of step for the devices that follow.
	 */
	public void 保存状态到文件(ObjectOutputStream oos)throws IOException{
		oos.writeObject(this.palletNo);
	}
	public void 从文件中恢复状态(ObjectInputStream ois)throws  java.io.IOException,ClassNotFoundException{
		this.palletNo=(String)ois.readObject();
	}

	public boolean isOnline(){
		return device.isOnline();
	}
	public boolean isEmpty(){
		return device.isEmpty();
	}
	/**
	 * Also counts as running when the chain still has a non-null direction, even if the superclass
	 * says it is idle.
	 */
	public boolean isRunning(){
		if(super.isRunning())return true;
		Chain chain=this.device;
		if(chain.getDirection()==null){
			return false;
		}else{
			return true;
		}
	}
	public void 下发开机动作(String itemValue,String which){
		System.out.println("Storage:"+itemValue+"_"+which);
		发送命令电报(Integer.parseInt(itemValue),-1,which);
	}	
    public void 下发开机动作1(String 开机动作,String which){
    	int value=Integer.parseInt(开机动作);
    	ItemGroup g=this.itemGroup;
    	if(g!=null){
    		String itemText="";
    		// Only which "4" maps to the alias "设备开关"; any other value looks up "未知".
    		if("4".equals(which)){
    			itemText="设备开关";
    		}else{
    			itemText="未知";
    		}
    		int index=g.indexOfItemByAlias(this,itemText);
			if(index<0){
				debug("组"+g.getName()+"未给设备 "+this+" 定义Opc Item："+itemText);
				return;
			}
			//定义了任务号项时不直接写入
			int jobIndex=jobNo>=0?g.indexOfItemByAlias(this,"任务号"):-1;
			if(jobIndex<0){
				try{
					g.syncWrite(index,value);
					if(debug>1)debug(this+"执行单一任务"+value+" 的请求");
				}catch(Exception exp){
					error(exp,this+"下发单一任务"+value+" 报文失败");
				}
			}
    	}

	}
    
}
