/*
 * Models a chain conveyor station that holds a stack of empty pallets and asks for an AGV to carry
 * them on. PLC signals arrive through adviseData, which sets online mode, the occupancy flag 有货
 * and the pallet count sl. checkState reads sl and nextDevice and queues one AGV single job when
 * the next station reports zero pallets. requesSuccess stops repeat jobs until the photo-eye
 * reports this station empty again. Status upload, an HTML detail table and state persistence are
 * also provided.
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

public class EmptyPalletStation 
	extends TransDevice<Chain>
{ 
   final static String[] ERROR={
		null,
		"在席感应异常",
		};

	/**
	 * ID of the station that receives this station's empty pallets; while it is empty, checkState
	 * never builds a job.
	 */
	String nextDevice="";//下一台目标设备
	boolean 入库口=false;
	int removestatus=-1;
    boolean 未找到任务时自动托盘退回,autoConfirm=false,未扫码自动退出;
    /**
     * requesSuccess is set once an instruction is accepted and is cleared only in adviseData when
     * photo-eye bit 0 drops.
     */
    boolean requestwmsIn=false,requestwmsOut=false,requesSuccess=false;
    Instruction last_agv正在执行的指令,agv正在执行的指令;
	Position p_full,p_empty,p_pull;
	int agv_phase=0;
    boolean 有货=false, 满托=false;
    int cpbh,lpxx,sl,任务号,last_上次任务号;
	String lastDevice;

	public EmptyPalletStation(String id)
	 {
		super(new Chain(id) );
		this.instQueue=new Queue<> ();
	 }

	/**
	 * Acts only when pallets are present, a target is set and no job is pending. For example, with
	 * sl=3 and the target's sl=0, the job runs from "<this id>.1" to the target's AGV address plus
	 * ".1".
	 */
	public void checkState() {
		Chain ply=device;	
		if(sl>0&&nextDevice.length()>0&&!requesSuccess) {
			DeviceFacade df=analyzer.findDeviceByID(nextDevice); 	//查找下一台设备
			// If the lookup fails, the method logs and returns, so it retries on the next call.
			if(df==null){
				debug("地址对应设备未找到，查看配置文件");
				return ;
			}else{
				// A target of any other device type is ignored without a log.
				if(df instanceof EmptyPalletStation) {
				EmptyPalletStation eps=(EmptyPalletStation)df;
				if(eps.sl==0) { //下一台设备无托盘
					JkManager jk=(JkManager)instLsnr;
					Instruction inst=new Instruction();
					inst.setProducer(ply.getID());
					inst.setCarrierLoc(ply.getID());
					inst.setType("AGV单工");
					inst.setRemark(ply.getID()+"送空盘");
					inst.setWeight(0);
					inst.setAgvPriority(1);
					inst.setStartAddr(ply.getID()+".1");
					inst.setPutDevice(analyzer.findAgvAddressByDevice(eps.toString())+".1");
					try {
						// A result of 0 counts as failure and leaves requesSuccess false, so the
						// next checkState call tries again.
						if(jk.putInstruction(inst)==0) {
							debug(ply.getID()+"补空盘");
							未自动生成任务原因="优先包装，指令生成失败";
						} else {
							requesSuccess=true;
							return;
						}
					} catch (Exception e) {
						return;
					}
				}
				}
			}
		}
	}

	public void 定期请求管理系统处理数据()
	{
		未自动生成任务原因=null;
		long delta=System.currentTimeMillis()-this.最近发送电报时间;
		// A negative delta, for example after the clock moves back, does not block the request.
		if(delta<5000&&delta>=0){
			this.未自动生成任务原因="离最近发送电报时间间隔不足5秒";
			return;
		} 
		if(sl==7) {
		}
	}

	/**
	 * Sends this station's ID and the given count as a remote request; the result text goes to
	 * 未自动生成任务原因, which 获取详细状态信息 then displays.
	 */
	public void 检测设备有无货(int sl) {
		Chain ply=device;
		Object[] args=new Object[]{ply.getID(),sl};
		if(RemoteAccesser.commitRequest(100,43,args).isSuccess()){
			未自动生成任务原因="设备状态上报成功";
		}else{
			debug(ply.getID()+",设备状态上报失败");
			未自动生成任务原因="设备状态上报失败";
		}
	}
	public void 清除设备上指令任务信息(){
		

	}
	

	protected void adviseData(String gn, String in,  Variant vOld, Variant vNew) {
		Chain chain=device;
		int v=vNew.iValue;
		int ov=vOld.iValue;
		if(debug>=3) debug("信号 "+in+" 当前值＝"+v);
		if("模式".equals(in)){
			if (v==0){
				chain.setOnline(false);
				debug("."+"机台切换到手动"+","+chain.isOnline());
			}else{
				chain.setOnline(true);
				debug("."+"机台切换到自动"+","+chain.isOnline());
			}
		}else if("光电信号".equals(in)){ //第0位为1表示有货
			// Only bit 0 is tested, so v=3 means loaded and v=2 means empty.
			boolean ng=(v&0x01)==1;
			if(ng) {
				this.有货=true;
			}else {
				this.有货=false;
				requesSuccess=false;//度过空盘搬运流程，可以再次搬运
			}
		}else if("托盘数量".equals(in)){
			this.sl=v;
		}
		else{
		    // Signals not handled here go to the superclass.
		    super.adviseData(in, vOld, vNew);
	    }
   }
	public String 获取详细状态信息(){
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		if(this.最近下发给PLC的电报!=null)
			sb.append("<tr><td>未执行电报<td>").append(new String(this.最近下发给PLC的电报));
		if(this.未自动生成任务原因!=null)
			sb.append("<tr><td>上报设备有无货<td>").append(this.未自动生成任务原因);
		return sb.toString();

	}
	public void 保存状态到文件(ObjectOutputStream s) throws IOException{
		super.保存状态到文件(s);
    	s.writeInt(this.height);
    	// Writes a fixed marker; 从文件中恢复状态 reads materialType only when the marker is above 0, so
    	// the two write orders must match.
    	s.writeInt(3);
       s.writeObject(this.materialType);
	}
	public void 从文件中恢复状态(ObjectInputStream s)throws IOException ,ClassNotFoundException{
		super.从文件中恢复状态(s);
		this.height=s.readInt();
		if(s.readInt()>0)
		    this.materialType=(String)s.readObject();
	}

	public boolean isOnline(){
		return this.device.isOnline();
	}
	public boolean isEmpty(){
		return this.device.isEmpty();
	}

	public boolean isRunning(){
		if(super.isRunning()) return true;
		// Counts as running while the chain has any direction set, even if the superclass reports
		// idle.
		if(this.device.getDirection()!=null) return true;
		return false;
	}
		private void writeMessageWithOpc(int[] arrayIndex, String[] os){
		ItemGroup ig=this.getItemGroup();
		try
		{
			int[] itemIndex=ig.getIndex(os);
			// Values in arrayIndex are written in order to the item indexes resolved from the
			// names in os.
			ig.syncWrite(itemIndex,itemIndex.length,arrayIndex);//向server写值
			if(debug>1) debug("给PLC下发电报" +"  "+ "下发MES工单任务");
		} catch (Exception e)
		{
		debug(e+" when write command "+"下发MES工单任务");

		}

	}

  public static void main(String[] args)
    {
	      String wsdl="http://localhost:8080/wms/servlet/server";
	      RemoteAccesser.setUser("demo_user");
	      RemoteAccesser.setRootServlet(wsdl);
	      Object[] Argzx= {"1001","1","","",""};
	      if (RemoteAccesser.commitRequest(100,45,Argzx).isSuccess()){
			 System.out.println("zx");
		  }
    }
}
