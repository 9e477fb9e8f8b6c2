/*
 * Mirrors one line device's OPC items into fields and onto its Chain, and drives MES requests and
 * PLC writes from them. dataChanged is the entry point for OPC change batches: it passes items
 * owned by another DeviceFacade down to that owner, and otherwise updates flags and counters and
 * queues reportable values through deviceStatus into jarr. The periodic methods 定期上报Mes库存,
 * checkState and 定期请求管理系统处理数据 then flush jarr to MES, derive a status code and the heartbeat link
 * state, and ask MES for full or empty box tasks. PLC writes go through writeMessageWithOpc, whose
 * timestamp also throttles the MES requests.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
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
 * 刻字机设备：通过OPC读取设备状态数据（运行状态，有货，就绪等状态），
 * 向MES请求满箱/空箱任务，并向PLC下发工单及动作信号。
 */
public class u523bu5b57u673a extends DeviceFacade<Chain> {

    /**
     * Wraps a new Chain with the given name as the device and gives this instance its own
     * instruction queue.
     */
    public u523bu5b57u673a(String name) {
        super(new Chain(name));
        instQueue = new Queue();
    }

    /**
     * Changes handed down from another device's dataChanged are dropped here.
     */
    @Override
    protected void adviseData(String key, Variant oldValue, Variant newValue) {

    }

    /**
     * Pending status records for MES, at most one per producer/code pair; deviceStatus and
     * 定期上报Mes库存 both lock on this array before touching it.
     */
    JSONArray jarr = new JSONArray();

    /**
     * 记录一条设备状态，同一设备同一编码只保留最新一条，待定期上报MES
     */
    public void deviceStatus(String producer, String code, String value, String remark) {
        Date date = new Date(System.currentTimeMillis());
        // The change time is taken when the record is queued, not when it is uploaded.
        String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        synchronized (jarr) {
        if (jarr.size() > 0) {
            // Drops any earlier record for the same producer and code, so the record added below
            // replaces it.
            for (int i = 0; i < jarr.size(); i++) {
                JSONObject object = (JSONObject) jarr.get(i);
                if (producer.equals(object.getString("producer")) && code.equals(object.getString("code"))) {
                    jarr.remove(i);
                }
            }
        }
        // Example: calling with code X and value 3, then with X and 5 before an upload, leaves one
        // record for X with value 5.
        JSONObject object = new JSONObject();
        object.put("producer", producer);
        object.put("code", code);
        object.put("value", value);
        object.put("changetime", changetime);
        object.put("remark", remark);
        jarr.add(object);
        }
    }

    @Override
    public void 定期上报Mes库存() {
        Chain dev = this.device;
        synchronized (jarr) {
            // The queue is cleared only when the upload returns true. A failed upload keeps the
            // records for the next call, and newer values still replace older ones per code.
            if (jarr.size() > 0 && deviceStatusToMes(dev.getID(), jarr.toJSONString())) {
                jarr.clear();
            }
        }
    }


    boolean requestwms = false;
    /**
     * Written on every Heartbeat item in dataChanged and read by checkState; 0 means no heartbeat
     * has arrived yet.
     */
    private volatile long 最近接收心跳时间;
    /**
     * Null until checkState first decides the link, so the first decision always emits either 通讯断开
     * or 通讯恢复.
     */
    Boolean linked;
    

    int 订单实时数量;  
    int last_上次订单实时数量;  
    int last_上次储料仓库存数量;
    int 线体库存数量; 
    int last_上次线体库存数量;
    int 当前数量; 
    int 当前重量;
   
    boolean 双工位满料位agv就绪 = false;     // 满料位agv移动完成变量
    boolean 双工位满料位agv取货完成 = false;   // 满料位agv取货完成变量

    boolean 双工位空料位agv就绪 = false;    // 空位agv移动完成变量
    boolean 双工位空料位agv放货完成 = false;  // 空位agv放货完成变量

    boolean 双工位倒料位agv就绪 = false;    // 平台agv移动完成变量
    boolean 双工位倒料位agv倒料完成 = false;  // 平台agv倒料完成变量


    boolean 空料位运行 = false;
    
    /**
     * Of these AGV fields, only agv正在执行的指令 is written to and read back from the state file.
     */
    Instruction last_agv正在执行的指令;
    Instruction agv正在执行的指令;

    Position p_full;
    Position p_empty;
    Position p_pull;
    int agv_phase = 0;

    boolean 刻字机运行状态 = false; 
    // 1 刻字机运行状态   true 运行   false 手动


    boolean 空箱请求 = false;              // 空托盘请求
    boolean 有货 = false;                  // 有货，有托盘料箱
    boolean 满箱请求 = false;              // 满托盘请求 
    boolean 满箱完成 = false;              // 满托盘完成
    boolean 刻字机准备中 = false;
    boolean 刻字机就绪 = false;

    boolean 线体就绪 = false;     
    boolean 所有设备就绪 = false;  

    int 订单实时;
    int 每框实时;
    int 出料口满框数量;
    int 储料仓库存数量;
    int 开机准备时间;
    int 设备运转时间;
    int 待机时间;
    int 工单号;
    int  last_上次工单号;
    int plcaddress;

    /**
     * Passed to getError with the raw error code; a null result leaves the device with no error
     * message and emits nothing.
     */
    static final String ERROR[] = {null, "刻字机故障报警","急停报警","爬坡电机过载"};
    @Override
    public synchronized void dataChanged(CallbackEvent e) {
        ItemGroup g = (ItemGroup) e.getSource();
        Item[] changed = g.getCachedActiveItems();
        Variant[] oldvar = g.getCachedOldValues();
        Chain dev = this.device;
        int cnt = e.getCntItems();
        for (int i = 0; i < cnt; i++) {
            Item item = changed[i];
  
            String key = item.getAlias();
            Variant value = item.getValue();
            // Both values are used in integer form. Boolean signals test bit 0, and "changed"
            // means the whole integer differs from the old one.
            int vi = value.iValue;
            int ov = oldvar[i].iValue;
            String devId = item.getID();
            if (debug >= 4 && key != "Heartbeat")
                debug("." + key + ".value=" + vi);   
            DeviceFacade opcDev = ((DeviceFacade) item.getOwner());
            // Items owned by another device are handed to that device, so only this device's own
            // items reach the branches below.
            if (opcDev != this && opcDev instanceof DeviceFacade) {
                // 把事件向下传
                opcDev.adviseData(key, oldvar[i], value);
            } else {
                if ("Heartbeat" == key) {
                    // 心跳
                    最近接收心跳时间 = System.currentTimeMillis();
                } else if ("线体状态" == key) {
                    // Bit 0 drives the Chain's started state. A 1 to 0 transition is logged as a
                    // switch from automatic to manual.
                    boolean old = (dev.isXtstarted() == true);
                    // 状态切换
                    boolean b = (vi & 0x01) == 0x01;
                    if (old != b) {
                    	 dev.setXtstarted((vi & 0x01) == 0x01);
                    }
                    if (old && !b) {
                        debug(".自动切换到手动处理");

                    }
                  

                }   else if ("线体开机状态" == key) {
                    // 线体开机状态不做处理
                }
                else if ("刻字机运行状态" == key) {
                    刻字机运行状态 = (vi & 0x01) == 0x01;
                   
                    if(ov!=vi) {
                    	// Reported only when the raw value changed. For example, going from 0 to 1
                    	// queues the value "1" under this item's ID.
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }
                } 
                
                else if ("空箱请求" == key) {

                    空箱请求 = (vi & 0x01) == 0x01;
                    
                } else if ("有货" == key) {

                    有货 = (vi & 0x01) == 0x01;
                    // 有货 is also mirrored to the Chain's availAhead, which the task request logic
                    // and the status page read instead of the field.
                    boolean old = (dev.isAvailAhead() == true);
                    boolean b = (vi & 0x01) == 0x01;
                   
                    if (old != b) {
                    	dev.setAvailAhead((vi & 0x01) == 0x01);
                    }
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }

                } else if ("满箱请求" == key) {

                    满箱请求 = (vi & 0x01) == 0x01;

                } else if ("满箱完成" == key) {

                    满箱完成 = (vi & 0x01) == 0x01;

                } 
                else if ("订单完成" == key) {
                	 
                    // Acts only on a change to exactly 1. It acknowledges by writing 1 to 订单确认完成,
                    // then finishes the instruction for 工单号, the last value received on 刻字机工单号.
                    if((oldvar[i].iValue!=vi  && vi==1 )) {
                       writeMessageWithOpc(new int[]{1}, new String[]{"订单确认完成"});
                       订单完成(String.valueOf(工单号));
                    }
                   
                } 
                else if ("刻字机准备中" == key) {

                    刻字机准备中 = (vi & 0x01) == 0x01;

                } else if ("刻字机就绪" == key) {
                	刻字机就绪 = (vi & 0x01) == 0x01;

                } 
                
                else if ("线体就绪" == key) {

                    线体就绪 = (vi & 0x01) == 0x01;

                }else if ("所有设备就绪" == key) {        
                	
                    // Also sets the Chain's online state, which checkState and the periodic task
                    // request use as a gate.
                    所有设备就绪 = (vi & 0x01) == 0x01;
                    
                  //判断当前线体是否起来
                    boolean old = dev.isOnline();
                    if (old != ((vi & 0x01) == 0x01)) {
                    	dev.setOnline((vi & 0x01) == 0x01);
                    }
                } 
                
                else if ("订单实时" == key) {

           	        // Keeps the previous count before overwriting it with the new one.
           	        last_上次订单实时数量= 订单实时数量;  
           	     
           	        订单实时数量=vi;
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }

                } else if ("每框实时" == key) {

                    每框实时 = vi;
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }
     	

                }
                

                else if ("jobNo" == key) {

                    jobNo = vi;

                }
                else if ("出料口满框数量" == key) {

                    出料口满框数量 = vi;

                }else if ("储料仓库存数量" == key) {

                    储料仓库存数量 = vi;
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }

                }else if ("开机准备时间" == key) {

                    开机准备时间 = vi;
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }

                }else if ("设备运转时间" == key) {

                    设备运转时间 = vi;
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }

                }else if ("待机时间" == key) {

                    待机时间 = vi;
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }

                }else if ("刻字机工单号" == key) {
                	
                    // The previous work order is kept for the status page's "上次为" note.
                    last_上次工单号= 工单号;
                	工单号 = vi;	
                    if(ov!=vi) {
                    	deviceStatus(dev.getID(), devId,String.valueOf(vi),"");
                    }
                }
                else if ("error" == (key)) {
                    String s = getError(ERROR, vi);
                    dev.setErrorMsg(s);
                    if (s != null) {
                        dso.emitError(dev.getID(), s);
                    }
                    if(ov!=vi) {
                    	// Error changes go to MES straight away through dataChangedToMes instead
                    	// of being queued in jarr.
                    	dataChangedToMes(dev.getID(),devId,String.valueOf(vi),"");
                    }
                    
                }
            }
        }
    }

   
    
	@Override
	public void 订单完成(String 工单号) {
		analyzer.getInstsContainer(getID());
        Instruction inst = null;
        // Looks up the instruction by work order; if none is found, it only logs and the listener
        // is not told.
        inst=  analyzer.findInstructionByWorkOrder(工单号);
        if (inst == null) {
            debug(getID() + " 工单指令不存在 " +工单号);
             return;
        } 
        
        if( inst !=null)
        	   instLsnr.finish(inst);

	}

 

	@Override
	public void MES强制订单完成(String ordersign, String result) {
		// Result "1" asks the PLC to force completion. Any other result, null included, finishes
		// the instruction on the WCS side through 订单完成.
		if("1".equals(result)) {
			writeMessageWithOpc(new int[]{1}, new String[]{"工单强制完成"});
			debug(getID() + " 工单号："+ordersign+" MES强制完成" );
		}else {
			
			订单完成(ordersign);
			debug(getID() + " 工单号："+ordersign+" WCS强制完成" );
			
		}
		
	}
	@Override
	public String 获取详细状态信息() {
		 Chain dev = this.device;
		    // Builds an HTML table of the current signals. 有货 shows the Chain's availAhead rather
		    // than the field.
		    StringBuffer sb = new StringBuffer("<table border=1>");
	        sb.append("<caption>");
	        sb.append(getID());
	        sb.append("<tr><th>监视项<th>当前值");
	        sb.append("<tr><td>刻字机运行状态<td>").append(刻字机运行状态);
	        sb.append("<tr><td>空箱请求<td>").append(空箱请求);
	        sb.append("<tr><td>有货<td>").append(dev.isAvailAhead());
	        sb.append("<tr><td>满箱请求<td>").append(满箱请求);        
	        sb.append("<tr><td>满箱完成<td>").append(满箱完成);  
	        sb.append("<tr><td>刻字机准备中<td>").append(刻字机准备中);
	        sb.append("<tr><td>刻字机就绪<td>").append(刻字机就绪);      
	        sb.append("<tr><td>线体就绪<td>").append(线体就绪);
	        sb.append("<tr><td>所有设备就绪<td>").append(所有设备就绪); 
	        sb.append("<tr><td>订单实时<td>").append(订单实时数量); 
	        sb.append("<tr><td>每框实时<td>").append(每框实时); 
	        sb.append("<tr><td>任务号<td>").append(jobNo); 
	        sb.append("<tr><td>出料口满框数量<td>").append(出料口满框数量); 
	        sb.append("<tr><td>储料仓库存数量<td>").append(储料仓库存数量); 
	        sb.append("<tr><td>开机准备时间<td>").append(开机准备时间); 
	        sb.append("<tr><td>设备运转时间<td>").append(设备运转时间); 
	        sb.append("<tr><td>待机时间<td>").append(待机时间); 
	        sb.append("<tr><td>工单号<td>").append(工单号); 
	        sb.append("(上次为").append(last_上次工单号).append(")");  
	        sb.append("<tr><td>连接状态<td>").append(linked);
	        // Milliseconds since the last heartbeat; before any heartbeat this equals the current
	        // epoch time.
	        sb.append("<tr><td>TIME<td>").append(System.currentTimeMillis() - 最近接收心跳时间);

	        return sb.toString();
	}
 
 
    @Override
    public void checkState() {

    	
        Chain dev = this.device;
        JkManager lsnr = (JkManager) this.instLsnr;
        
        // Status codes: 4 when not linked or offline, 2 when online with an error, 3 when online
        // with no work order (0 or below), 1 when online with a work order above 0.
        String  type="0";
        if (!lsnr.deviceLinked(null, this) || dev.isOnline()==false) {
        	type="4";
        }else {
        	if(dev.isOnline()==true && dev.getErrorMsg() !=null) {
        		
        		type="2";
        	}  	  
        	else if(dev.isOnline()==true && 工单号<=0) {
        		
        		type="3";
        	}	      
            else if(dev.isOnline()==true && 工单号>0) {
		    	
		    	type="1";
		    }
        	
        	
        }
        debug(dev.getID()+"type="+type);

 	   // Queued under the fixed code 9999, so each call replaces the previous status record until
 	   // the next upload.
 	   deviceStatus(dev.getID(), "9999",type,"");

        // A heartbeat older than 30 s marks the link down. For example, a heartbeat 31 s old with
        // linked true emits 通讯断开 once, and linked false then stops repeats. Nothing changes before
        // the first heartbeat.
        long maxInterval = 30 * 1000;
        if (最近接收心跳时间 > 0) {
		  
            if (System.currentTimeMillis() - 最近接收心跳时间 >= maxInterval) {
                if (linked == null || linked == true) {
                    String msg = "通讯断开";
                    if (debug > 1)
                        debug(msg);
                    dso.emitError(getID(), msg);
                    linked = false;
                    dev.setErrorMsg(msg);
                 
                }
            } else {
                if (linked == null || linked == false) {
                    String msg = "通讯恢复";

                    dso.emitError(getID(), msg);
                    // Clears the error only if it is the disconnect message; device errors set
                    // from the error item stay.
                    if ("通讯断开" == dev.getErrorMsg())
                        dev.setErrorMsg(null);
                    linked = true;
                }                 
            }
        }       
    }


    protected volatile long 最近向MES请求任务时间;
    protected volatile long 最近发送电报时间;

    @Override
    public void 定期请求管理系统处理数据() {
    	
    	// The reason is reset on every call and set by whichever gate below stops the request.
    	未自动生成任务原因=null;
    	 Chain dev=device;
    	 
    	 if(dev.isOnline()==false) {
    		 未自动生成任务原因="未联机自动启动";
    		 return;
    	 }
        // The gates apply in order: online, 5 s since the last PLC write, 30 s since the last MES
        // request. For example, a write 3 s ago gives d = 3000 and returns. A negative d never
        // blocks.
        long d = System.currentTimeMillis() - 最近发送电报时间;
        // 5 秒
        if (d < 5000 && d >= 0) {
        	未自动生成任务原因="离最近发送电报时间间隔不足5秒";
        	  return;
        }
        d = System.currentTimeMillis() - 最近向MES请求任务时间;
        if (d < 30000 && d >= 0) {
        	未自动生成任务原因="离最近向MES请求任务间隔不足30秒";
        	  return;
        }
      
// 满箱请求，可以自动下发
        if (满箱请求 && dev.isAvailAhead()) {
        	
        	
        	//满箱请求 有货 请求一次后续不请求
        	System.out.println(dev.getID()+"满箱请求，后续不再请求"+",出料口满框数量"+出料口满框数量+" 工单号 "+工单号);
        	debug(dev.getID()+"满箱请求，后续不再请求"+",出料口满框数量"+出料口满框数量+" 工单号 "+工单号);
    			String devId = getID();  
    			String bllx="5";
    			String yspType ="1";  //满箱
                String bt=HttpClientUtil.callMesService(7,new Object[] {devId,bllx,yspType,出料口满框数量,工单号});
                // Stamped whatever the reply, so a failed request also waits 30 s before the next
                // try.
                最近向MES请求任务时间 = System.currentTimeMillis();
                boolean b = recvMesMessage(bt, "满箱请求","");
                // The flag is cleared only on success and stays false until OPC reports the item
                // again. This gives one request per signal change.
                if(b) {
                	palletNo=null;  
                	 满箱请求=false;                	
                }               
        }
        
// 空箱请求，可以自动下发
         if(空箱请求 && !dev.isAvailAhead()) {
        	 
        	//空箱请求，满框正常为0 无须带入
        	System.out.println(dev.getID()+"空箱请求，后续不再请求"+" 工单号 "+工单号);
     		debug(dev.getID()+"空箱请求，后续不再请求"+" 工单号 "+工单号);
     			String devId = getID();  
     			String bllx="5";
     			String yspType ="2";  //空箱
                 // An empty box request sends 0 as the full-box count.
                 String bt=HttpClientUtil.callMesService(7,new Object[] {devId,bllx,yspType,0,工单号});
                 最近向MES请求任务时间 = System.currentTimeMillis();
                 boolean b = recvMesMessage(bt, "空箱请求","");
                 if(b) {
                 	palletNo=null;      
                 	空箱请求=false;            	 
                 }               
         }
    }
    

	@Override
	public void 保存状态到文件(ObjectOutputStream obj) throws IOException {
		
		  
		// The fields are written after the superclass state, and the restore method must read them
		// back in this same order.
		super.保存状态到文件(obj);
		obj.writeObject(agv正在执行的指令);
		obj.writeBoolean(满箱请求);
		obj.writeBoolean(空箱请求);
		
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream obj) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(obj);
		agv正在执行的指令=(Instruction) obj.readObject();
		满箱请求= obj.readBoolean();
		空箱请求= obj.readBoolean();
		
	}

	@Override
	public void 下发MES工单任务(Instruction instruction) {
		  // A changeover order writes -99999 to 倒料数量; any other value writes 0. The results of the
		  // first two writes are not checked.
		  if("1".equals(instruction.ischangeorder)) {
           	 writeMessageWithOpc(new int[]{-99999}, new String[]{"倒料数量"});
           }
           else
           {
           	writeMessageWithOpc(new int[]{0}, new String[]{"倒料数量"});
           }
          writeMessageWithOpc(new int[]{1}, new String[]{"当前产量清零"});
          // Integer.parseInt on the work order throws before any write if it is not numeric. Total
          // quantity, per-box quantity and work order go out in one write, matched to the keys by
          // position.
          if (!writeMessageWithOpc(new int[]{instruction.getQty(),instruction.mlkqty,Integer.parseInt(instruction.workorder)}, new String[]{"订单生产总量","每箱接料数量","工单号"})) {
              return;
          }
          // This line runs only when the work order write reached the PLC.
          instruction.setStatus(Instruction.BUSY);
  
	}

	@Override
	public void 反馈mes任务状态(Instruction instruction) {
		// Notifies the listener only for instructions that have a footprint.
		if (instruction.getFootprint() != null) {
			List list = new ArrayList<>();
			list.add(instruction);
			instLsnr.notifyInstuctionsStatus(list);
		}
	}

	@Override
	public void 下发开机动作(String value) {
		// The value must parse as an int; otherwise NumberFormatException is thrown and nothing is
		// written.
		writeMessageWithOpc(new int[]{Integer.parseInt(value)}, new String[]{"设备开关"});
	}

	@Override
	public void 下发设备报工启动停止(String value) {
		writeMessageWithOpc(new int[]{Integer.parseInt(value)}, new String[]{"专机暂停"});
	}

	/**
	 * 按别名向PLC同步写入数值
	 */
	public boolean writeMessageWithOpc(int[] values, String[] keys) {
		// Values are matched to the aliases by position. Any exception returns false without
		// updating 最近发送电报时间, while a successful write delays the next MES task request by 5 s.
		ItemGroup g = getItemGroup();
		try {
			int[] index = g.getIndex(keys);
			g.syncWrite(index, index.length, values);
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 1) {
				debug("给PLC下发电报  下发MES工单任务");
			}
			return true;
		} catch (Exception ex) {
			debug(ex + " when write command 下发MES工单任务");
			return false;
		}
	}

}
