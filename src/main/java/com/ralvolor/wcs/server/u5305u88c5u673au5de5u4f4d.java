/*
 * Drives one Chain device. PLC signal changes arrive through adviseData, which sets request flags,
 * the online state, the task number and the fault message. checkState later turns those flags into
 * AGV single-move instructions and hands them to the JkManager instruction listener. checkState
 * clears a request flag only after putInstruction returns a nonzero result, so a failed request is
 * tried again on a later call. Target devices are found by ID through the analyzer from the
 * configured address fields, and an ID that cannot be resolved ends the whole checkState call.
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

public class u5305u88c5u673au5de5u4f4d extends TransDevice<Chain>{
	int taskType =-1;//任务类型
	/**
	 * Comma-separated device IDs that checkState tries, in order, as the fallback target for 入库请求
	 * when no ShelfLocation in djDevice got an instruction.
	 */
	String nextDevice="";// 地址
	/**
	 * Comma-separated device IDs searched on 上料请求, first for a u6ee1u6599u6682u5b58u4f4d with
	 * taskType 2, then for one with taskType 1.
	 */
	String preDevice="";// 地址
	/**
	 * Single device ID that must resolve to an EmptyPalletStation for 空盘请求 to produce an
	 * instruction; any other device type is ignored.
	 */
	String emptyPallet ="";// 地址
	/**
	 * Single device ID that must resolve to a u56fau5b9au5de5u4f4d for 搬空料仓 to produce an
	 * instruction.
	 */
	String emptyLC ="";// 地址
	/**
	 * Comma-separated device IDs checked first on 入库请求; only ShelfLocation entries are considered.
	 */
	String djDevice="";// 地址
	/**
	 * Reset at the start of each 上料请求 pass and set once an instruction is placed, so the taskType
	 * 1 pass runs only when the taskType 2 pass placed nothing.
	 */
	boolean isflag =false;//任务已按优先级生成标志
	boolean 入库口 =false;// 是否入口
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	// 下发wms请求标志
	boolean requestwmsIn = false;
	boolean requestwmsOut = false;
	//自动生成的指令
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	
	Position p_full;
	Position p_empty;
	Position p_pull;
	
	int agv_phase=0;
	///有料
	boolean 有料;
	///有托盘
	boolean 有托盘;
	///产品编号
	int cpbh;
	int lpxx;
	int sl;
	
	//皮带主动发给wcs的信号
	boolean 入库请求=false ;
	boolean 上料请求=false ;
	boolean 空盘请求=false ;
	 boolean 贴码完成=false;
	 boolean 允许进入=false;
	 boolean 空盘称重完成=false;
	 boolean 进入区域=false;// 是否入口
	 boolean 离开区域=false;//是否出口
	//WCS=》PLC
	boolean 取货完成;// 皮带取货完成
	boolean 放货完成;///皮带放货完成
	// 申请动作
	boolean 允许取货 = false;
	boolean 允许放货 = false;
	boolean 取消任务=false;
	boolean 搬空料仓=false;
	// 强制允许放货
	boolean 强制允许放货 = false;
	int removestatus=-1;

	int 任务号;// 托盘任务号
	int last_上次任务号;// 托盘任务号
	 String lastDevice;
	/**
	 * Wraps a new Chain built from id as the managed device and starts with an empty instruction
	 * queue.
	 */
	public u5305u88c5u673au5de5u4f4d(String id) {
		super(new Chain(id));
		this.instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		Chain fromDevice = this.device;
		// Each completion flag is sent to the PLC as one command telegram and cleared right after,
		// so one set flag produces exactly one telegram.
		if(取货完成) {
			发送命令电报(1, -1, "取货完成");
			取货完成 = false;
		}
		if(放货完成) {
			发送命令电报(1, -1, "放货完成");
			放货完成 = false;
		}
		
		if(上料请求){
			
			isflag =false;
			// A listed ID that the analyzer cannot resolve ends the whole checkState call, so the
			// later requests wait for the next call.
			String[] preArr = preDevice.split(",");
			String state="";
			for(int i=0;i<preArr.length;i++) {
				String toDevice=preArr[i];
				DeviceFacade tmp2 = analyzer.findDeviceByID(toDevice);
				if(tmp2==null) {debug("地址对应设备未找到，查看配置文件");	return;}
				
				if(tmp2 instanceof u6ee1u6599u6682u5b58u4f4d) {
					 u6ee1u6599u6682u5b58u4f4d jdyc=(u6ee1u6599u6682u5b58u4f4d)tmp2;
					
					 //优先级最高，优先包装已有满料的位置
					 if(jdyc.taskType==2) {
						
						 if(analyzer.findInstructionByDevice(toDevice)!=null) {
							 continue;
						 }else {
									JkManager jk = (JkManager) instLsnr;
									Instruction inst1 = new Instruction();
									inst1.setProducer(fromDevice.getID());
									inst1.setCarrierLoc(fromDevice.getID());
									inst1.setGotoDevice(fromDevice.getID());
									inst1.setType("AGV单工");
									inst1.setRemark(fromDevice.getID()+"优先包装");
									inst1.setWeight(0.0);
									inst1.setAgvPriority(1);//优先级1，最高级
									inst1.setStartAddr(analyzer.findAgvAddressByDevice(jdyc.toString()));
									inst1.setPutDevice(fromDevice.getID());
									
									// A result of 0 counts as failure: the reason is recorded, the
									// request flag stays set and the method returns, so the
									// request is retried on a later call.
									int rs = 0;
									try {
										rs = jk.putInstruction(inst1);
										if (rs == 0) {
											debug(fromDevice.getID()+"优先包装，指令生成失败");
											未自动生成任务原因="优先包装，指令生成失败";
											return;
										}else {
											上料请求 = false;
										}
									} catch (Exception e) {
										debug(fromDevice.getID()+"优先包装，指令生成异常："+e);
										未自动生成任务原因="优先包装，指令生成异常";
										return;
									}
									 isflag =true;
									 break;
								}
					}
				}
			}
			
			// Second pass, run only when the first placed nothing: the same search for taskType 1,
			// but the goto device is the AGV address of the source rather than this device.
			if(!isflag) {
				for(int i=0;i<preArr.length;i++) {
					String toDevice=preArr[i];
					DeviceFacade tmp2 = analyzer.findDeviceByID(toDevice);
					if(tmp2==null) {debug("地址对应设备未找到，查看配置文件");	return;}
					
					if(tmp2 instanceof u6ee1u6599u6682u5b58u4f4d) {
						 u6ee1u6599u6682u5b58u4f4d jdyc=(u6ee1u6599u6682u5b58u4f4d)tmp2;
						
						 if(jdyc.taskType==1) {
							
							 if(analyzer.findInstructionByDevice(toDevice)!=null) {
								 continue;
							 }else {
										JkManager jk = (JkManager) instLsnr;
										Instruction inst1 = new Instruction();
										inst1.setProducer(fromDevice.getID());
										inst1.setCarrierLoc(fromDevice.getID());
										inst1.setGotoDevice(analyzer.findAgvAddressByDevice(toDevice));
										inst1.setType("AGV单工");
										inst1.setRemark(fromDevice.getID()+"优先包装");
										inst1.setWeight(0.0);
										inst1.setAgvPriority(1);//优先级1，最高级
										inst1.setStartAddr(analyzer.findAgvAddressByDevice(toDevice));
										inst1.setPutDevice(fromDevice.getID());
										
										int rs = 0;
										try {
											rs = jk.putInstruction(inst1);
											if (rs == 0) {
												debug(fromDevice.getID()+"优先包装，指令生成失败");
												未自动生成任务原因="优先包装，指令生成失败";
												return;
											}else {
												上料请求 = false;
											}
										} catch (Exception e) {
											debug(fromDevice.getID()+"优先包装，指令生成异常："+e);
											未自动生成任务原因="优先包装，指令生成异常";
											return;
										}
										 isflag =true;
										 break;
									}
						}
					}
				}
			}
		}
		if(空盘请求) {
			DeviceFacade tmp2 = analyzer.findDeviceByID(emptyPallet);
			if(tmp2==null) {debug("地址对应设备未找到，查看配置文件");	return;}
			if(tmp2 instanceof EmptyPalletStation) {
				 EmptyPalletStation dj = (EmptyPalletStation) tmp2;
				 int n = dj.sl;	
				JkManager jk = (JkManager) instLsnr;
				Instruction inst1 = new Instruction();
				inst1.setProducer(fromDevice.getID());
				inst1.setCarrierLoc(fromDevice.getID());
				inst1.setType("AGV单工");
				inst1.setRemark(fromDevice.getID()+"送空盘");
				inst1.setWeight(0.0);
				inst1.setAgvPriority(1);//优先级1，最高级
				// The start address is the station's AGV address, a dot and its sl count; an
				// address A1 with sl 3 gives A1.3.
				inst1.setStartAddr(analyzer.findAgvAddressByDevice(dj.toString())+"."+dj.sl);
				inst1.setPutDevice(fromDevice.getID());
				
				int rs = 0;
				try {
					rs = jk.putInstruction(inst1);
					if (rs == 0) {
						debug(fromDevice.getID()+"优先包装，指令生成失败");
						未自动生成任务原因="优先包装，指令生成失败";
						return;
					}else {
						空盘请求 = false;
					}
				} catch (Exception e) {
					debug(fromDevice.getID()+"送空盘，指令生成异常："+e);
					未自动生成任务原因="送空盘，指令生成异常";
				}
				
			}
		}
	if(入库请求){
    
       // Any instruction already tied to this device blocks a new one and also ends the call, so
       // 搬空料仓 is not checked in that call either.
       if (analyzer.findInstructionByDevice(fromDevice.getID())!=null) {
			return;
        }else {
        
		//首先判断后的下一机构，是否有空位
			String jdyc = "";
				String[] jdycArr = djDevice.split(",");
		            for(int i=0;i<jdycArr.length;i++){
						 jdyc=jdycArr[i];
					 	DeviceFacade tmp1 = analyzer.findDeviceByID(jdyc);
					if(tmp1==null) {
					debug("地址对应设备未找到，查看配置文件");
					return;
		          }
	
					if(tmp1 instanceof ShelfLocation) {
						ShelfLocation kw=(ShelfLocation)tmp1;
						// A shelf with either flag set is skipped; the first shelf with both flags
						// clear gets a move from this device to the shelf's AGV address, and the
						// method returns after it.
						if(kw.available || kw.lock) {
							debug("满料入待检，当前："+jdyc+",有货："+kw.available+",指令锁："+kw.lock+"重新分配暂存位");
						}else{
							  
						    JkManager jk = (JkManager) instLsnr;   
						    Instruction inst1 = new Instruction();
							inst1.setProducer(fromDevice.getID());
							inst1.setType("AGV单工");
							inst1.setRemark(fromDevice.getID()+"包装后无暂存位入缓存位");
							inst1.setWeight(0.0);
							inst1.setAgvPriority(1);//优先级1，最高级
							inst1.setStartAddr(fromDevice.getID());
							inst1.setPutDevice(analyzer.findAgvAddressByDevice(kw.toString()));
						
							
							int rs = 0;
							try {
								rs = jk.putInstruction(inst1);
								if (rs == 0) {
									debug(fromDevice.getID()+"包装后无暂存位入缓存位");
									未自动生成任务原因="包装后无暂存位入缓存位";
									return;
								}else {
									入库请求 = false;
								}
							} catch (Exception e) {
								continue;
							}
							return;
						}
		         }
			 }
			// Reached only when no ShelfLocation got an instruction; the nextDevice list is then
			// searched for a u5728u5e2du68c0u6d4bu8d27u4f4d whose 有货 is false.
			debug("未找到可入立库库位，重新分配暂存");
					//首先判断后的下一机构，是否有空位
		            String jdyc1="";
					String[] jdycArr1 = nextDevice.split(",");
			            for(int i=0;i<jdycArr1.length;i++){
			            	jdyc1=jdycArr1[i];
						 	DeviceFacade tmp1 = analyzer.findDeviceByID(jdyc1);
						if(tmp1==null) {
						debug("地址对应设备未找到，查看配置文件");
						return;
			          }
			
			          if(tmp1 instanceof u5728u5e2du68c0u6d4bu8d27u4f4d) {
			                u5728u5e2du68c0u6d4bu8d27u4f4d pizhunwei =(u5728u5e2du68c0u6d4bu8d27u4f4d)tmp1;
			                
			                if(!pizhunwei.有货) {
			                	JkManager jk = (JkManager) instLsnr;   
			                    Instruction inst1 = new Instruction();
								inst1.setProducer(fromDevice.getID());
								inst1.setCarrierLoc(fromDevice.getID());
								inst1.setType("AGV单工");
								inst1.setRemark(fromDevice.getID()+"包装后入待机无库位，入满料暂存");
								inst1.setWeight(0.0);
								inst1.setAgvPriority(1);//优先级1，最高级
								inst1.setStartAddr(fromDevice.getID());
								inst1.setPutDevice(analyzer.findAgvAddressByDevice(jdyc1));
					
						
								int rs = 0;
								try {
									rs = jk.putInstruction(inst1);
									if (rs == 0) {
										debug(fromDevice.getID()+"优先包装，指令生成失败");
										未自动生成任务原因="优先包装，指令生成失败";
										return;
									}else {
										入库请求 = false;
									}
								} catch (Exception e) {
									debug(fromDevice.getID()+"入满料暂存，指令生成异常："+e);
									未自动生成任务原因="入满料暂存，指令生成异常";
									continue;
								}
								 // Only one fallback instruction is placed per call.
								 isflag =true;
								 break;
			                }else {
			                	debug("包装后入待检无库位，入满料暂存无库位");
			                }
			          }
			        }
					
	   }		
	
		}
	
	if(搬空料仓) {
		DeviceFacade tmp2 = analyzer.findDeviceByID(emptyLC);
		if(tmp2==null) {debug("地址对应设备未找到，查看配置文件");	return;}
		if(tmp2 instanceof u56fau5b9au5de5u4f4d) {
			 u56fau5b9au5de5u4f4d dj = (u56fau5b9au5de5u4f4d) tmp2;			
				JkManager jk = (JkManager) instLsnr;
				Instruction inst1 = new Instruction();
				inst1.setProducer(fromDevice.getID());
				inst1.setCarrierLoc(fromDevice.getID());
				// Goto and put device are both the AGV address of the target; an exception returns
				// without recording a reason.
				inst1.setGotoDevice(analyzer.findAgvAddressByDevice(dj.toString()));
				inst1.setType("AGV单工");
				inst1.setRemark(fromDevice.getID()+"送空料仓");
				inst1.setWeight(0.0);
				inst1.setAgvPriority(1);//优先级1，最高级
				inst1.setStartAddr(fromDevice.getID());
				inst1.setPutDevice(analyzer.findAgvAddressByDevice(dj.toString()));
				
				int rs = 0;
				try {
					rs = jk.putInstruction(inst1);
					if (rs == 0) {
						debug(fromDevice.getID()+"搬空料仓，指令生成失败");
						未自动生成任务原因="搬空料仓，指令生成失败";
						return;
					}else {
						搬空料仓 = false;
					}
				} catch (Exception e) {
					return;
				}
				
			}
		}
}
	
	@Override
	public void 定期请求管理系统处理数据() {
		// The reason is cleared first, so it stays null when none of the three checks below stops
		// the call.
		未自动生成任务原因 = null;
		Chain fromDevice = this.device;
		if (!fromDevice.isOnline()) {
			未自动生成任务原因 = "未联机启动";
			return;
		}
		if(fromDevice.getErrorMsg()!=null) {
			未自动生成任务原因 = "有报警";
			return;
		}
		// Blocks until 5000 ms have passed since 最近发送电报时间; a negative span, as after the clock
		// moves back, is not blocked.
		long timeSpan = System.currentTimeMillis() - 最近发送电报时间;
		if (timeSpan < 5000 && timeSpan >= 0) {
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
	}

	public void 检测设备有无货(int m) {
		Chain fromDevice = this.device;
		// 向管理系统上报设备有无货状态
		if (RemoteAccesser.commitRequest(100, 43, new Object[]{fromDevice.getID(), m}).isSuccess()) {
			未自动生成任务原因="设备状态上报成功";
		} else {
			debug(fromDevice.getID()+",设备状态上报失败");
			未自动生成任务原因="设备状态上报失败";
		}
	}
	public void 清除设备上指令任务信息() {
		
	}


	@Override
	
	protected void adviseData(String addr,String key, Variant oldVal, Variant newVal) {
		Chain chain = this.device;
		int newV = newVal.iValue;
		int oldV = oldVal.iValue;
		
		if (debug >= 3) debug("信号 " + key + " 当前值＝" + newV);
			
		if ("模式" == key) {
			// A mode value of 0 puts the device offline and any other value puts it online.
			if (newV == 0) {
				device.setOnline(false);
				debug(".机台切换到手动,"+ device.isOnline());
			} else {
				device.setOnline(true);
				debug(".机台切换到自动,"+ device.isOnline());

			}
		}
		
		else if ("上料请求" == key) {
			// Only the lowest bit counts for the request flags: a value of 3 gives true and 2
			// gives false.
			boolean v=(newV & 0x1) == 1;
			
			if (v) {
				上料请求 = true;	
			} else {
				上料请求 = false;
			}
		}
		else if ("空盘请求" == key) {
			boolean v=(newV & 0x1) == 1;
			
			if (v) {
				空盘请求 = true;	
			} else {
				空盘请求 = false;
			}
		}
		
		else if ("请求入库" == key) {
			boolean v=(newV & 0x1) == 1;
			
			if (v) {
				入库请求 = true;	
			} else {
				入库请求 = false;
			}
		}
		else if ("搬空料仓" == key) {
			boolean v=(newV & 0x1) == 1;
			
			if (v) {
				搬空料仓 = true;	
			} else {
				搬空料仓 = false;
			}
		}
		else if ("取消任务" == key) {
			boolean v=(newV & 0x1) == 1;
			
			if (v) {
				取消任务 = true;	
			} else {
				取消任务 = false;
			}
		}
		
		else if ("任务号" == key) {
			// The value held before is kept in last_上次任务号, so the previous task number stays
			// readable after each change.
			last_上次任务号 = 任务号;
			任务号 = newV;
		}
		
		else if("故障信息"==key) {
			// The code is mapped through ERROR by getError; the result is stored on the chain even
			// when it is null, but emitted only when it is non-null.
			String msg=getError(ERROR,newV);;
			chain.setErrorMsg(msg);
			if(msg!=null) {
			dso.emitError(chain.getID(), msg);
			}
			}
		
		else {
			// Other keys go to the superclass handler, which takes no address argument.
			super.adviseData(key, oldVal, newVal);
		}
		
	}

	/**
	 * Fault texts passed to getError when the 故障信息 signal changes.
	 */
	static final String[] ERROR=new String[] {null,"在席感应异常"};
	
	//重载此接口 返回设备运行信息
	@Override
	public String 获取详细状态信息() {
		// Builds an HTML table; the rows for the last telegram and for the reason appear only when
		// those values are set.
		StringBuffer buff = new StringBuffer("<table border=1>");
		buff.append("<caption>").append(getID());
		buff.append("<tr bgcolor=gray><th>监视项<th>当前值");
		if(最近下发给PLC的电报!=null) buff.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		if(未自动生成任务原因!=null) buff.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		
		return buff.toString();
	}
	@Override
	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeInt( this.height );
		// A fixed length marker of 3 comes before materialType, and restore reads the object only
		// when the marker is positive, so both methods must keep the same field order.
		out.writeInt(3);
		out.writeObject(this.materialType);
	}
	
	@Override
	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(in);
		this.height = in.readInt();
		int len=in.readInt();
		if (len > 0) this.materialType =(String)in.readObject();
	}	
	
	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}
	
	@Override
	public boolean isRunning() {
		if(super.isRunning()) return true;
		// A non-null direction on the device also counts as running.
		if (device.getDirection() != null) return true;	//最近在有执行任务
		
		return false;	
	}

	/**
	 * 向OPC服务器写命令
	 * @param vals 要写入的值
	 * @param keys 变量名称
	 */
	private void writeMessageWithOpc(int[] vals, String[] keys) {
		ItemGroup grp = this.getItemGroup();
		try {
			// compute key index 
			int[] keyID = grp.getIndex(keys);
			grp.syncWrite(keyID, keyID.length, vals);
			if(debug>1) debug("给PLC下发电报  下发MES工单任务");
			
	} catch (Exception e){
			debug( e+" when write command 下发MES工单任务");
		}
		
	}

}
