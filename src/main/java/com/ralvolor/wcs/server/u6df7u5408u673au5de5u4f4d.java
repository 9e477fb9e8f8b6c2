/*
 * Wraps a Chain device that turns PLC signals into flags and, on each state check, queues
 * single-leg AGV instructions. adviseData copies signal bits into fields such as 允许放货, 允许取货 and
 * their forced variants, and checkState reads those fields. When a put is allowed, it asks for a
 * move from the WeightCheck named by preDevice to this device. When a pick is allowed, it asks for
 * a move from this device to the first free u6ee1u6599u6682u5b58u4f4d named in nextDevice. It also
 * reports completions, saves and restores height and materialType, and renders an HTML status
 * table.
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

public class u6df7u5408u673au5de5u4f4d extends TransDevice<Chain> {	




	/**
	 * Single device id looked up in the put branch of checkState; an instruction is built only if
	 * it resolves to a WeightCheck.
	 */
	String preDevice="";
	/**
	 * Comma-separated candidate ids, tried in order; "X,Y" yields two candidates.
	 */
	String nextDevice="";
  boolean 入库口 = false;
  int removestatus = -1;	
  boolean 未找到任务时自动托盘退回;
  boolean autoConfirm = false;
  boolean 未扫码自动退出;
  
	boolean requestwmsIn = false;
	boolean requestwmsOut= false;

	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase = 0;
	boolean 有货;
	int cpbh;
	int lpxx;
	int sl;
	boolean 下料请求 = false;
	boolean 空盘请求 = false;
	boolean 贴码完成 = false;
	boolean 允许进入 = false;
	boolean 空盘称重完成 = false;
	boolean 进入区域 = false;
	boolean 离开区域 = false;
	boolean 取货完成 = false;
	boolean 放货完成 = false;
	boolean 允许取货 = false;
	boolean 允许放货 = false;
	boolean 取消任务 = false;
	boolean 强制允许取货 = false;
	boolean 强制允许放货 = false;
	int 任务号;
	/**
	 * Holds the value 任务号 had before its latest update.
	 */
	int last_上次任务号;
	String lastDevice;
	
	/**
	 * The Chain shares this device's id; the instruction queue starts empty.
	 */
	public u6df7u5408u673au5de5u4f4d(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>(); 
	}
  
  @Override
  	public void checkState() {
	  Chain device = this.device;
	  // Each completion flag sends one telegram and is then cleared, so the next checkState does
	  // not resend it.
	  if( this.取货完成 ){
      发送命令电报( 1, -1, "取货完成" );
      this.取货完成 = false;
      this.removestatus =-1;
    }
    if( this.放货完成 ){
      发送命令电报( 1, -1, "放货完成" );
      this.放货完成 = false;
      this.removestatus =-1;
    }
      
	 // Runs when the PLC allows a put, or when the device is offline and the forced-put flag is
	 // set.
	 if(允许放货 || (!device.isOnline() && 强制允许放货) ){
		 DeviceFacade d = analyzer.findDeviceByID(preDevice);			   
		 if(d==null) {
			 debug("地址对应设备未找到，查看配置文件");return;
		 }
		 if( d instanceof WeightCheck )
		 {
			 WeightCheck wtck =( (WeightCheck)d);	
			 // && binds tighter than ||, so this reads (允许取货 && 称重完成) || 强制允许取货.
			 if(wtck.允许取货 && wtck.称重完成 || wtck.强制允许取货)	{
					//这里是判断是否需要叫车取货
					JkManager mgr = (JkManager)this.instLsnr;
					Instruction inst = new Instruction();		
					inst.setProducer(device.getID());
					inst.setCarrierLoc(device.getID());
					inst.setType("AGV单工");
					inst.setRemark(device.getID()+"混合");	
					inst.setWeight(0);
					inst.setAgvPriority(1);
					inst.setStartAddr(analyzer.findAgvAddressByDevice(wtck.toString()));
					inst.setPutDevice(device.getID());
					try{
							// A result of 0 counts as failure: the reason is recorded and
							// checkState stops.
							if(mgr.putInstruction(inst) ==0){
								debug(device.getID()+"下料时，指令生成失败");
								未自动生成任务原因 ="下料时，指令生成失败";
								return;
							}
						}
					catch(Exception e){
						debug(device.getID()+"下料时，指令生成失败 "+e);
						未自动生成任务原因 ="下料时，指令生成失败";
						return;
					}
			   }else{
	           debug( wtck+"不允许取货或者未称重完成");
	       }
		 }
	 }


	 // The pick branch runs after the put branch, so in one call both may queue instructions.
	 if(允许取货 || (!device.isOnline() && 强制允许取货) ){
		 String[] nextArr = this.nextDevice.split(",");
		 String dobot = "";
		 // A null lookup aborts the whole scan, wrong types and occupied slots are skipped, and
		 // the first free slot ends the method. For "X,Y" with X holding goods, Y gets the
		 // instruction.
		 for(int n = 0;n<nextArr.length;n++)
			 {
			      dobot = nextArr[n];	 
						DeviceFacade d = analyzer.findDeviceByID(dobot);			   
				     if(d==null) {
				         debug("地址对应设备未找到，查看配置文件");
				         return;
				     }
				     if( !( d instanceof u6ee1u6599u6682u5b58u4f4d) ){
				         continue;
				     }
						u6ee1u6599u6682u5b58u4f4d boden = (u6ee1u6599u6682u5b58u4f4d)d;
				     if(boden.有货){
						     debug("地址对应设备无货且无对应指令");
						     continue;
				     }
						//这里是判断是否需要叫车取货
						JkManager mgr = (JkManager)this.instLsnr;
						Instruction inst = new Instruction();		
						inst.setType("AGV单工");
						inst.setProducer(device.getID());
						inst.setRemark(device.getID()+"混合完成送缓存位");	
						inst.setWeight(0);
						inst.setAgvPriority(1);
						inst.setStartAddr(device.getID());
						inst.setPutDevice(dobot);
						try{
								// A non-zero result means the instruction was accepted; an
								// exception returns without recording a reason.
								if(mgr.putInstruction(inst) !=0){
									return;
								}
								debug(device.getID()+"下料时，指令生成失败");
								未自动生成任务原因 ="下料时，指令生成失败";
								return;
							}
						catch(Exception e){
							return;
						}
			 }
	 }

  }
  
  
	/**
	 * Only updates 未自动生成任务原因, checking in order: offline, alarm, then a telegram sent under 5000
	 * ms ago. For example, 3000 ms since the last telegram sets the interval reason. A negative
	 * difference passes the check.
	 */
	public void 定期请求管理系统处理数据(){
		 未自动生成任务原因 = null;

		 Chain device = this.device;
	    
	    if( !device.isOnline() ){
	    	未自动生成任务原因 ="未联机启动";
	    	return ;
	    }

	    if( device.getErrorMsg()!=null ){
	    	未自动生成任务原因 ="有报警";
	    	return ;
	    }
	    long d = System.currentTimeMillis()-最近发送电报时间;
	    if( d<5000  && d>=0 ){
	    	未自动生成任务原因 ="离最近发送电报时间间隔不足5秒";
	    	return ;
	    }
	}

	

	/**
	 * Adds a row only for each non-null value.
	 */
	public String 获取详细状态信息(){
		StringBuffer sb= new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		
		if( 最近下发给PLC的电报!=null ) sb.append("<tr><td>未执行电报<td>").append( new String(最近下发给PLC的电报) );
		if( 未自动生成任务原因!=null ) sb.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		
		
		return sb.toString();
	}

    /**
     * Order is superclass state, height, the marker 3, then materialType; restore must read in the
     * same order.
     */
    public void 保存状态到文件( ObjectOutputStream out  ) throws java.io.IOException{
      super.保存状态到文件( out );
      out.writeInt( this.height );
      out.writeInt(3);
      out.writeObject( this.materialType );
    }

    public void 从文件中恢复状态( ObjectInputStream in ) throws java.io.IOException,ClassNotFoundException{
      super.从文件中恢复状态(in);
      this.height =  in.readInt();
      // Because save writes 3, materialType is read back for state saved by this class.
      int en = in.readInt();
      if( en >0 ) this.materialType = ( String )in.readObject();
    }
    
    /**
     * Looked up by getError with the 故障信息 value. A null result clears the device error and emits
     * nothing.
     */
    static final String[] ERROR={ null,"在席感应异常" };
    /**
     * Flag signals use only bit 0, so value 3 sets a flag true and 2 sets it false. Unmatched
     * names go to the superclass.
     */
    protected void adviseData(String myid,String dataID,Variant oldValue, Variant newValue) {

		Chain device = this.device;

        int ival = newValue.iValue;
        int oldival = oldValue.iValue;

        if (debug >= 3) {
			this.debug("信号 " + dataID + " 当前值＝" + ival);
        }

		if ("模式" == dataID) {
			// 0 switches to manual and any other value switches to automatic.
			if (ival == 0) {
				device.setOnline(false);
				this.debug(".机台切换到手动," + device.isOnline());
			} else {
				device.setOnline(true);
				this.debug(".机台切换到自动," + device.isOnline());
			}
		} else if("光电信号" == dataID){
			if((ival & 0x01)==1) {
				this.有货 = true;
			} else {
				this.有货 = false;
			}
		}else if("允许AGV取货" == dataID){
			if((ival & 0x01)==1) {
				this.允许取货 = true;
			} else {
				this.允许取货 = false;
			}
		}else if("允许AGV放货" == dataID){
			if((ival & 0x01)==1) {
				this.允许放货 = true;
			} else {
				this.允许放货 = false;
			}
		}else if("取消任务" == dataID){
			if((ival & 0x01)==1) {
				this.取消任务 = true;
			} else {
				this.取消任务 = false;
			}
		}else if("强制允许取货" == dataID){
			if((ival & 0x01)==1) {
				this.强制允许取货 = true;
			} else {
				this.强制允许取货 = false;
			}
		}else if("强制允许放货" == dataID){
			if((ival & 0x01)==1) {
				this.强制允许放货 = true;
			} else {
				this.强制允许放货 = false;
			}
		}
        
		else if("任务号" == dataID){
			// Shifts the old task number into last_上次任务号 before storing the new one.
			this.last_上次任务号 = this.任务号;
			this.任务号 = ival;
		}else if ("故障信息" == dataID){
			String err = getError(ERROR, ival);
			device.setErrorMsg(err);
			if(err!=null)dso.emitError(device.getID(),err);
        }else{
			super.adviseData(dataID,oldValue,newValue);
        }
    }
    

    


	public void 清除设备上指令任务信息() {

	}
		/**
		 * Sends remote request 100/43 with the device id and t. The outcome overwrites 未自动生成任务原因.
		 */
		public void 检测设备有无货 ( int t ){
		Chain device = this.device;
		if( RemoteAccesser.commitRequest( 100, 
				                            43,
				                            new Object[]{ device.getID(),Integer.valueOf(t) }
			                             ).isSuccess()
         ){
       未自动生成任务原因="设备状态上报成功";
      }else{
        debug( device.getID()+",设备状态上报失败");
        未自动生成任务原因="设备状态上报失败";
      }
	}
 
    

	public boolean isOnline(){ return device.isOnline(); }
	public boolean isEmpty() { return device.isEmpty(); }
	/**
	 * Also counts as running while the chain has a direction set.
	 */
	public boolean isRunning(){
		if( super.isRunning() ) return true;
		if( device.getDirection() != null ) return true;
		return false;
	}
    
    private void writeMessageWithOpc( int[] value,String cmd[]) {
		ItemGroup g = this.getItemGroup();
		try {
			// Item names are resolved to indices and written synchronously with value; errors are
			// logged, not thrown.
			int[] itemId = g.getIndex(cmd);
			g.syncWrite(itemId,itemId.length, value);
			if(debug>1)this.debug("给PLC下发电报 "+" 下发MES工单任务");
		} catch (Exception e) {
		    debug(e+" when write command "+"下发MES工单任务");
		}
	}
}
