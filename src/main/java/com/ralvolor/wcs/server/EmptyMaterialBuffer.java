/*
 * Runs an empty-material buffer station. adviseData turns OPC signals into the fields for mode,
 * presence, cancel, task type, count, task number and fault. checkState first confirms pending
 * pickup or drop completions to the PLC. Then, while the station is empty and no request is
 * pending, it scans the comma-separated nextDevice list for a source that reports goods and
 * submits an AGV instruction to bring a frame here. requestSuccess links the two methods: it is
 * set when an instruction is submitted and cleared when the photoelectric signal reports goods.
 * The other methods report presence to the management system, build status HTML and save height
 * and materialType.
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

public class EmptyMaterialBuffer extends TransDevice<Chain> 
{
    /**
     * Fault texts by code, passed to getError together with the 故障信息 value.
     */
    static final String	ERROR[]=	new String[]{null,"在席感应异常"};
    boolean 入库口	=	false;  
    int removestatus;
    boolean 未找到任务时自动托盘退回; 
    boolean autoConfirm; 
    
    boolean 未扫码自动退出;
    boolean requestwmsIn	=false;
    boolean requestwmsOut	=false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase=0;
	boolean 有货;
	int cpbh;
	int lpxx;
	int sl;
	boolean 下料请求=false;
	boolean 空盘请求=false;
	boolean 贴码完成=false;
	boolean 允许进入=false;
	boolean 空盘称重完成=false;
	boolean 进入区域=false;
	boolean 离开区域=false;
	boolean 取货完成=false;
	boolean 放货完成=false;
	boolean 允许取货=false;
	boolean 允许放货=false;
	boolean 取消任务=false;
	boolean 强制下料=false;
	boolean 强制空盘=false;
	int taskType;
	/**
	 * True once an automatic fetch has been submitted; it blocks further fetches until 光电信号 bit 0
	 * reports goods or the submission throws.
	 */
	boolean requestSuccess;
	int 任务号;
    String lastDevice;
    String preDevice;
    /**
     * Comma-separated IDs of the devices checkState may fetch from.
     */
    String nextDevice;
	int last_上次任务号;
     
  public EmptyMaterialBuffer(String id) 
  {
      super(new Chain(id));
      instQueue = new Queue<Instruction>();
      // -1 means no pickup or drop is pending; checkState sets it back to -1 after each
      // confirmation.
      removestatus = -1;
      lastDevice = "";
      preDevice ="";
      taskType = -1;
      nextDevice = "";
      autoConfirm = false;
      requestwmsIn = false;
      requestwmsOut = false;
      agv_phase = 0;			
      last_上次任务号=0;
      requestSuccess = false;
      agv正在执行的指令 = null;
      last_agv正在执行的指令 = null; 
  } 
	  
  @Override
  public void checkState() 
  { 
	  Chain device	= this.device;
	  
	 // Each completion flag is confirmed to the PLC once and then cleared, so the same telegram is
	 // not sent again on the next check.
	 if(取货完成)
	 {
			发送命令电报(1,-1,"取货完成");
			取货完成=false;
			removestatus=-1;
	 }
	 if(放货完成)
	 {
			发送命令电报(1,-1,"放货完成");
			放货完成=false;
			removestatus=-1;
	 }
	 // No new fetch while goods are present or a submitted fetch is still pending.
	 if(有货||requestSuccess)
      	return;
	 String[]s = nextDevice.split(",");
	 String devIDs="";
	 for(int i=0;i<s.length;i++)
	 {
		 // An unknown ID ends the whole scan, so IDs later in the list are not tried in this
		 // round.
		 DeviceFacade dev = analyzer.findDeviceByID(s[i]);
		 if(dev==null)
		 {
			 debug("地址对应设备未找到，查看配置文件");
			 return;
		 }
		 // A source qualifies only if it is of the type named here and its 有货 flag is set.
		 if(dev instanceof u5728u5e2du68c0u6d4bu8d27u4f4d && ((u5728u5e2du68c0u6d4bu8d27u4f4d)dev).有货)
		 {
			Instruction z = analyzer.checkInstructionLockByDevice(device.getID()); //判断目的设备当前状态
 			
 			// Neither this station nor the source may be locked by an instruction; if either is,
 			// the scan moves to the next listed source.
 			if(z==null && analyzer.checkInstructionLockByDevice(s[i])==null)
			{
				JkManager instLsnr = (JkManager) this.instLsnr;
				// Builds a single AGV instruction from source s[i] to this station, with weight 0
				// and priority 1.
				Instruction instruction	=	new Instruction();
				instruction.setType("AGV单工");
				instruction.setProducer(device.getID());
				instruction.setRemark(device.getID()+"自动补空框");
				instruction.setWeight(0);
				instruction.setAgvPriority(1);
				instruction.setStartAddr(s[i]);
				instruction.setPutDevice(device.getID());
				try{
					// This is set before the call, so any return code still blocks new requests
					// until goods arrive. A thrown exception clears it so the next check retries.
					requestSuccess = true;
					int i_returnCode	=	instLsnr.putInstruction(instruction);
					// A non-zero return code ends the check with no message; zero is logged as a
					// failure and stored in 未自动生成任务原因.
					if(i_returnCode!=0)
					{
                        return;
					}
                    else
					{
                        debug(device.getID()+"下料时，指令生成失败");
						未自动生成任务原因 = "下料时，指令生成失败";
                    	return;
					}
				} catch (Exception e) 
				{
					debug(device.getID()+"自动补空框指令提交异常: "+e);
					未自动生成任务原因 = "自动补空框指令提交异常";
					requestSuccess = false;
					return;
				}
			}
		 }
	 }
  }   
  
	public void 定期请求管理系统处理数据() 
	{
		// The reason is reset each cycle and then set by the first failed check: offline, then
		// alarm, then the telegram interval.
		未自动生成任务原因 = null;
		Chain	device	=this.device;
		if(!device.isOnline())
		{
			未自动生成任务原因 = "未联机启动";
			return;
		}
		if(device.getErrorMsg()!=null)
		{
			 未自动生成任务原因 = "有报警";
			return; 
		}
        // With the last telegram 3000 ms ago, duration is 3000, which is under 5000, so the cycle
        // stops; a negative duration is not held back.
        long duration = System.currentTimeMillis()- 最近发送电报时间;
        if (duration < 5000&&duration>=0)
        {
            未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
            return ;  
        }
	}     
	
	public void 检测设备有无货(int status)
	{
		Chain	device	=this.device;
		// Request 100/43 carries the device ID and status; the result shows up through 未自动生成任务原因
		// on the status page.
		if(RemoteAccesser.commitRequest(100, 43, new Object[]{device.getID(),Integer.valueOf(status)}).isSuccess())
		{
			未自动生成任务原因 = "设备状态上报成功";
		}
		else
		{
			debug(device.getID()+",设备状态上报失败");
			未自动生成任务原因 = "设备状态上报失败";
		}
	}
	
	public void 清除设备上指令任务信息()
	{
	}
	
	protected  void adviseData(String itemName, String itemAlias,  Variant oldValue, Variant newValue) 
	{
		Chain	device	=this.device;
		int status=newValue.iValue;
		int oldStatus	=	oldValue.iValue; 
		if (debug>=3) 
		{
			debug("信号 "+itemAlias+" 当前值＝"+status);
		}
		
		if("模式"==itemAlias) 
		{
			// 模式 0 switches the device to manual (offline); any other value puts it online.
			if(status==0)
			{
				device.setOnline(false);
				debug(".机台切换到手动,"+device.isOnline());
			}
			else
			{
				device.setOnline(true);
				debug(".机台切换到自动,"+device.isOnline());
			}
		}
		else if("光电信号"==itemAlias)  
		{
			// Only bit 0 is tested: status 3 sets 有货, status 2 clears it. When goods arrive
			// requestSuccess is also cleared, so a later empty station can ask for a new fetch.
			if((status&0b0000_0000_0001)==1)
			{
				有货=true;
				requestSuccess=false;
			}
			else
			{
				有货=false;  
			}
		}
		else if("取消呼叫"==itemAlias)  
		{
			if((status&0b0000_0000_0001)==1)
			{
				取消任务=true;
			}
			else 
			{
				取消任务=false;  
			}
		} 
		// This if starts a second chain, so 作业类型 and the aliases from the first chain (模式, 光电信号,
		// 取消呼叫) also reach the base-class adviseData through its final else.
		if("作业类型"==itemAlias)
		{
			taskType=status; 
		}
		if("托盘数量"==itemAlias)
		{
			sl=status; 
		}
		else if("任务号"==itemAlias)  
		{
			// Keeps the previous task number before storing the new one.
			last_上次任务号=任务号;
			任务号=status;
		}
		else if("故障信息"==itemAlias) 
		{			
			// The text from getError becomes the device error, which 定期请求管理系统处理数据 treats as an
			// alarm; a non-null text is also emitted through dso.
			String err=getError(ERROR,status);
			device.setErrorMsg(err);
			if(err!=null)
				dso.emitError(device.getID(), err);
		} 
		else
		{
			super.adviseData(itemAlias, oldValue, newValue);
		}
	}

	public String 获取详细状态信息()
	{
		StringBuffer buff = new StringBuffer("<table border=1>").append("<caption>" + getID());
		buff.append("<tr bgcolor=gray><th>监视项<th>当前值");
		// Adds the last telegram sent to the PLC and the latest reason text when they are set.
		if(最近下发给PLC的电报!=null)
			buff.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		if(未自动生成任务原因!=null)
			buff.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		return buff.toString();
	}
	 
	public void 保存状态到文件(ObjectOutputStream out) throws IOException 
	{
		 super.保存状态到文件(out);
		 // The save order must match 从文件中恢复状态: superclass state, height, the marker 3, then
		 // materialType.
		 out.writeInt(height);
		 out.writeInt(3);
		 out.writeObject(materialType); 
	}
	
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException ,ClassNotFoundException 
	{
		 super.从文件中恢复状态(in); 
		 height	=	in.readInt();	
		 int len = in.readInt();
		 if(len>0)
			 materialType	= (String)in.readObject();
	} 
	
    public boolean isOnline()
    {
        return device.isOnline();
    }  
    
    public boolean isEmpty() 
    {         
        return device.isEmpty();
    } 
    
    public boolean isRunning()
	{
    	if(super.isRunning())
    		return true;
		Chain	device	=this.device;
		if(device.getDirection()!=null)
			return true;
		return false;
	}
    
    private void writeMessageWithOpc(int[] command, String propNames[])
    {
    	ItemGroup gp	=	this.getItemGroup(); 
		try 
		{
		    // Command values are written in the same order as propNames; a failure is logged and
		    // not rethrown.
		    int[] idxes = gp.getIndex(propNames);
		    gp.syncWrite(idxes, idxes.length, command);
		    if(debug>1)
		    	debug("给PLC下发电报  下发MES工单任务"); 
		}catch (Exception e2){
	    	debug(e2 +" when write command 下发MES工单任务");
		} 
    } 
   
    /**
     * Sets the remote user and root servlet, then sends request 100/45 and prints a marker if it
     * succeeds.
     */
    public static void main(String[] args) 
    {
    	String host	 =	"http://localhost:8080/wms/servlet/server";
    	RemoteAccesser.setUser("demo");
		RemoteAccesser.setRootServlet(host);
    	if (RemoteAccesser.commitRequest(100, 45 ,new Object[]{"1001","1","","",""}).isSuccess()) {
    		System.out.println("zx");
		}
	}
}
