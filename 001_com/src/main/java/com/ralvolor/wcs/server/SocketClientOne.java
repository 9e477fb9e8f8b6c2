/*
 * Keeps one TCP connection to an AGV server, sends command frames to it and dispatches the frames
 * it reports back. connect opens the socket and its two streams, then starts a receive thread and
 * a heartbeat thread that share the socket, the streams and the bConnected flag. The receive
 * thread turns each frame into unsigned byte values and, by its phase field, either updates
 * instructions and devices through the analyzer and JkManager or hands the frame to an AgvCarOne.
 * When the heartbeat write fails or the socket closes, the heartbeat thread calls
 * disconnect(true), which tears everything down and retries connect every 15 seconds on that
 * thread until one succeeds.
 */
package com.ralvolor.wcs.server;

import com.solrinix.log.LogWriter;
import com.solrinix.stock.Instruction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class SocketClientOne {
	/**
	 * Replaced on each connect and set to null by disconnect; both worker threads read it.
	 */
	Socket socket;
	String ip;
	int port ;
	DataOutputStream dos;
	DataInputStream   dis;
	Thread tRecv;//客户端不断从服务器接收信息的线程，一直处于运行状态
	JkManager jk;
	InstAnalyzer analyzer;
	/**
	 * Set only after both streams open, and cleared first in disconnect so the receive loop and
	 * the heartbeat's finally block see the shutdown.
	 */
	boolean bConnected = false;//客户端socket连接参数
	LogWriter lw;
	Thread tHeartBeat;
	/**
	 * True while disconnect runs its retry loop, so a failed connect inside that loop disconnects
	 * without starting a second, nested loop.
	 */
	private boolean bReconnecting = false;
	public SocketClientOne(String ip,int port,JkManager jk,InstAnalyzer analyzer,LogWriter lw)
	{
		this.ip = ip;
		this.port = port;
		this.jk = jk;
		this.analyzer = analyzer;
		this.lw = lw;
	}
	
	
	/**
	 * Blocks until the TCP connect returns; on success both threads start, and on failure the
	 * catches route into disconnect.
	 */
	public void connect()
	{
		try  {
			socket = new Socket(ip,port);//客户端连接
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());
			bConnected = true;//maintain socket connect state
			tRecv = new Thread(new RecvThread());
			tRecv.start();//启动客户端信息接收线程
			tHeartBeat = new Thread(new HeartBeatThread());
			tHeartBeat.start(); //启动心跳线程
		}catch(ConnectException e1)
		{
			lw.log("服务器连接异常，请检查网络",3);
			e1.printStackTrace();
			// Outside a retry loop this starts one and blocks the caller; inside it,
			// !bReconnecting is false, so control returns to the loop, which sleeps and tries
			// again.
			disconnect(!bReconnecting);
		}catch (IOException e) {
				
			lw.log("网络发生异常，请稍后重试",3);
			e.printStackTrace();
			disconnect(!bReconnecting);
		}
		
	}
	
	
	/**
	 * Closes the streams and socket and stops the worker threads; when reconnect is true it stays
	 * here until a connection is restored.
	 */
	public void disconnect(boolean reconnect)
	{
		bConnected = false;
		try {
			if (dos != null) {
				dos.close();
			}
			if (dis != null) {
				dis.close();
			}
			
			if (socket != null){
				try {
					socket.close();
				} catch (Exception e) {
				}
				socket = null;
			}
			if (tRecv != null) {
				// The socket close above is what makes the receive thread's blocked read throw and
				// end its loop.
				tRecv.interrupt();
				tRecv = null;
	
			}
			
			if(tHeartBeat != null){
				// When the heartbeat thread itself runs this disconnect, it skips interrupting
				// itself, which would cut short the 15 s sleep of the retry loop below.
				if (tHeartBeat != Thread.currentThread())
					tHeartBeat.interrupt();
				tHeartBeat = null;
			}
			
			System.out.println("Socket断开!!!!!!!");
			lw.log("Socket断开",3);
			
			// Waits 15 seconds and then calls connect again, repeating until one succeeds.
			if(reconnect){
				bReconnecting = true;
				// A failed connect re-enters disconnect with reconnect false, which resets the
				// fields and returns here; a success sets bConnected and ends the loop.
				do {
					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connect();
				} while (!bConnected);
				bReconnecting = false;
				lw.log("Socket断开重新连接",3);
				System.out.println("Socket断开重新连接!!!!!!!");
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Sends one frame and logs it as uppercase hex. On an IOException it only closes the socket;
	 * the heartbeat thread then sees the closed socket and performs the reconnect.
	 */
	public void write(byte[] bytes)
	{
		try {
			lw.log("下发agv数据:"+Bytes2HexString(bytes),3);
			dos.write(bytes);
			dos.flush();

		} catch (IOException e) {

			e.printStackTrace();
			System.err.println("123456789");
			// Copied to a local because another thread may set socket to null meanwhile.
			Socket s = socket;
			if (s != null) {
				try {
					s.close();
				} catch (Exception e1) {
				}
			}
		}
	}

	   
	/**
	 * Writes a single byte 1 every 5 seconds as a keep-alive while the socket reports open;
	 * however the loop ends, the finally block runs.
	 */
	private class HeartBeatThread implements Runnable {
		private static final int REPEAT_TIME = 5000;
		private boolean isCancel = false;

		@Override
		public void run() {
			try {
				while (!isCancel && isConnected()) {
					if (dos != null) {
						synchronized (dos) {
							dos.write(new byte[] { 1 });
						}
					}
					try {
						// REPEAT_TIME is in milliseconds; an interrupt only prints, and the loop
						// rechecks the socket.
						Thread.sleep(REPEAT_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("HeartBeatThread error");
			} finally {
				// Closing the socket's output stream closes the socket as well, so the receive
				// side also fails before the reconnect.
				synchronized (dos) {
					if (dos != null) {
						try {
							dos.close();
						
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					
				}
				lw.log("SocketHeartBeatThread finish",3);
				// An end of the heartbeat loop not caused by disconnect triggers a reconnect.
				if (bConnected) {
					disconnect(true);
				}
			}
		}	
		/**
		 * Returns false if the socket is closed, was never connected, or has input or output shut
		 * down.
		 */
		private boolean isConnected() {
			return socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown() ? false  : true;
		}
		public void close(){
			// Stops the loop only at its next check, up to 5 s later, without interrupting the
			// sleep.
			isCancel = true;
		}
	}
		
		
		
		
		/**
		 * Runs while bConnected, reading one frame at a time into a 1028-byte buffer; an exception
		 * while handling one frame is logged and the loop goes on, while I/O errors end the
		 * thread.
		 */
		private class RecvThread implements Runnable {

			public void run() {
				//基本协议：下面是接收服务器agv发回的信息，接收线程执行体，一旦接收参数，本客户端解析并分辨作出具体动作
				//在本程序中，这里接收的报文信息是 0073-Feedback Of instruction code: 动作、完成、 个体（如"agv2t"）
				byte[] buf = new byte[1028];
				try {
					while (bConnected) {
						//信息在此停留，直到buf中有了数值
						int c = SocketClient.readFrame(dis, buf);
						// A -1 from readFrame ends the receive loop; no reconnect starts from
						// here.
						if(c==-1){
							break;
						}
	                     
						// Copies the c bytes into unsigned ints 0..255 and builds a lowercase
						// two-digit hex string for the log, e.g. byte -1 becomes 255 and "ff",
						// byte 5 becomes "05".
						int loggml[] = new int[c];
						StringBuffer loggm = new StringBuffer();
						for(int i= 0 ;i<c;i++)
						{
							loggml[i] = buf[i];
							if(loggml[i]<0)loggml[i]=256+loggml[i];
							StringBuffer sub=new StringBuffer("0");
							 loggm.append(loggml[i]<16 ? sub.append(Integer.toHexString(loggml[i])) :  Integer.toHexString(loggml[i]));
						}
					
						// Only frames longer than 27 bytes, so index 27 exists, whose big-endian
						// bytes 8 and 9 give 0x73 are handled, e.g. 0x00,0x73 gives 0*256+115.
						if(c > 27 && loggml[8]*256+loggml[9]==0x73)
						{
							System.out.println("接收agv上报信息："+loggm);
							lw.log("接收agv上报信息："+loggm,3);
							int phase;  //报文变量：phase  指报文目的，用作agv上报后的处理
							int index; //报文的指令index?不确定下位机把 指令index传过来了
							int Car;//报文中车辆号
							int CarStatus;//车辆状态
							int ikey; //报文中指令业务号
							// Fields are big-endian 16-bit pairs, e.g. bytes 16,17 = 0x00,0x1A
							// give phase 26; Car is the single byte 20.
							phase = loggml[16]*256 +loggml[17];
							index = loggml[12]*256 +loggml[13];
							ikey = loggml[26]*256 +loggml[27];
							Car = loggml[20];
							CarStatus = loggml[18]*256 +loggml[19];

							List<Instruction> list= null;
							
							
							// For phase 0x67 the car number is logged from byte 27 instead of byte
							// 20, as in the lookup of the general branch.
							if(loggml[16]*256 +loggml[17]==0x67)
							{
								lw.log("接收agv上报信息："+String.format("phase--%d  CarStatus--%d  Car--%d",phase,CarStatus,loggml[27]),3);
							}else
							{
								lw.log("接收agv上报信息："+String.format("phase--%d  index--%d  ikey--%d  Car--%d",phase,index,ikey,Car),3);
							}
							
							try {

								//每个业务阶段都判断设备是否存在，有些阶段不用，需要每个阶段自己加，现在是单工模式，所以反馈阶段只有一个
								
								if (phase == 0x1) {
									//agv入场
									//根据指令code找到上料点id，根据上料点id找到料车号，再用料车号当key找注册正在使用该料车的agv
									//根据agv名称拿到对应agv类
									list = analyzer.findInstructionByMesNo(Integer.toString(ikey));
									// Each instruction with this business number gets the frame's
									// index as its AGV job number and goes BUSY before the entry
									// reply.
									for (Instruction instruction : list) {
										instruction.setAgvJobNO(Integer.toString(index));
										instruction.setStatus(Instruction.BUSY);
									}
									
									// An empty list skips the status notification; the entry
									// reply below is still sent.
									if(!list.isEmpty() && list.get(0).getFootprint() != null){
										//忙状态-更新仓库 状态改变，可在地图上重画
										jk.notifyInstuctionsStatus(list);
									}

									jk.下发AGV单工动作指令(phase, index);//发送入场指令
									
									
								} else if (phase == 0x1A) {
									// 手工取消任务,code已被设为为空,只有index和业务号

									//清除agv上的指令任务信息
									//遍历所有agv找指令是该索引的agv然后这个agv直接改成空闲，发送命令电报..查询哪些agv上有这个索引，找到索引那台agv
									//基本上，索引找code，code找agv，找到再给agv改空闲，并且重设指令任务，
									String carID = jk.getCarID(Integer.toString(ikey));
									
									// When the business number maps to a car, the whole frame goes
									// to that car's processSocket and no reply is sent here;
									// otherwise the instructions are finished here and a reply is
									// sent.
									if(carID != null){
										DeviceFacade loadDev2 =jk.findDeviceByName_hl(carID);
										if (loadDev2 == null) {
											lw.log("phase=" + phase
													+ ",agv设备未找到，查看配置文件", 3);
										} else {
											AgvCarOne carD = (AgvCarOne) loadDev2;
											carD.processSocket(loggml);
										}
								
									}else{
										//手工删除任务完成
										lw.log("phase=" + phase
												+ ",手工删除任务完成", 3);
										list = analyzer.findInstructionByMesNo(Integer.toString(ikey));
										if(list.size()>0){
											DeviceFacade loadDev = null;
											for (int i = 0; i<list.size();i++ ) {
												// An instruction whose producer device is missing is
												// only logged and stays undeleted; otherwise a 总装上料位
												// is cleared and signalled before the instruction is
												// marked FINISHED and deleted.
												loadDev = analyzer.findDeviceByID(list.get(i).getProducer());
												if (loadDev == null) {
													lw.log("手工删除任务完成:"+"phase=" + phase
															+ ",上料设备未找到，查看配置文件", 3);
												} else {
													if(loadDev instanceof 总装上料位)
													{
														((总装上料位)loadDev).清除设备上指令任务信息();
														((总装上料位)loadDev).发送命令电报(1, -1, "任务完成");
													}
													list.get(i).setStatus(Instruction.FINISHED);
													jk.delInstruction(list.get(i), true, "手工删除");
													
												}
												
											}
											
											// Only the first instruction's footprint decides
											// whether the whole list is reported.
											if(list.get(0).getFootprint() != null){
												//刷新状态-更新仓库
												jk.notifyInstuctionsStatus(list);
												
											}
											
											
										}
										
										// Sent whether or not any instruction matched.
										jk.下发AGV单工动作指令(phase, index);//手工删除任务完成
									}
									
									
								} else if (phase == 0x30) {
									//入场提示
									String carID = jk.getCarID(Integer.toString(ikey));
									if(carID != null){
										
										DeviceFacade loadDev2 =jk.findDeviceByName_hl(carID);
										if (loadDev2 == null) {
											lw.log("phase=" + phase
													+ ",agv设备未找到，查看配置文件", 3);
										} else {
											AgvCarOne carD = (AgvCarOne) loadDev2;
											carD.processSocket(loggml);
										}
								
									}else{
										
										// With no car mapped, replies with phase 0x8F instead of
										// the received phase.
										jk.下发AGV单工动作指令(0x8F, index);//入场提示
									}

								} else if (phase == 0x50) {
									//agv进入区域
									if(CarStatus<1){
										lw.log("phase=" + phase
												+ "agv地址参数有误"+"agvaddr="+CarStatus, 3);
										
									}
									
									// For area phases CarStatus holds the AGV address of the light
									// or traffic area; an address below 1 is logged but the lookup
									// still runs, and a missing device means no reply.
									DeviceFacade LightDev = analyzer.findDeviceByAgvAddress(Integer.toString(CarStatus));
									if (LightDev == null) {
										lw.log("phase=" + phase +" agvaddr="+CarStatus
												+ "进入区域:agv地址对应设备未找到，查看配置文件", 3);
									}
									
									if(LightDev instanceof 报警提示灯){
										//下发alrt=1
										((报警提示灯)LightDev).发送命令电报(1, -1, "交通灯状态");
										
										jk.下发AGV单工动作指令(phase, index);//返回允许进出指令
										
									}
									// A traffic area admits one AGV: the reply is sent and 是否有车
									// set only when it is empty; when occupied no reply goes back
									// to this request.
									if(LightDev instanceof 车辆交通管制区域){
										//车辆交通控制
										车辆交通管制区域 myarea = (车辆交通管制区域) LightDev;
										//根据当前是否有车判断
										if (!myarea.是否有车) {
											//无车在区域内--允许进入
											jk.下发AGV单工动作指令(phase, index);//返回允许进出指令
											myarea.是否有车 = true;
											myarea.debug("内部车辆申请进入，车号：" + ikey);

										}else{
											//有车在区域内
											myarea.debug("内部车辆申请进入，区域内有车，不能进入，车号：" + ikey);
											
										}
										
									}
									
									
								} else if (phase == 0x51) {
									//agv离开区域
									if(CarStatus<1){
										lw.log("phase=" + phase
												+ "agv地址参数有误"+"agvaddr="+CarStatus, 3);
										
									}
									
									DeviceFacade LightDev = analyzer.findDeviceByAgvAddress(Integer.toString(CarStatus));
									if (LightDev == null) {
										lw.log("phase=" + phase +" agvaddr="+CarStatus
												+ "离开区域:agv地址对应设备未找到，查看配置文件", 3);
									}
									
									if(LightDev instanceof 报警提示灯){
										//下发alrt=0
										((报警提示灯)LightDev).发送命令电报(0, -1, "交通灯状态");
										
										jk.下发AGV单工动作指令(phase, index);//返回允许进出指令
										
										
									}
									
									if(LightDev instanceof 车辆交通管制区域){
										//车辆交通控制
										车辆交通管制区域 myarea = (车辆交通管制区域) LightDev;
				
										//有车在区域内,离开时，区域内一定有车
										jk.下发AGV单工动作指令(phase, index);//返回允许进出指令
										
										// Leaving always replies and marks the area empty, so the
										// next entry request can be admitted.
										myarea.是否有车 = false;
										myarea.debug("内部车辆申请离开，车号：" + ikey);

									}
									
								} 
								
								
								else if (phase == 0xFF) {
									//agv到达请求点
								
									
									String carID = jk.getCarID(Integer.toString(ikey));
									
									// Same routing as phase 0x30, except that with no car mapped
									// the reply repeats the received phase.
									if(carID != null){
										DeviceFacade loadDev2 =jk.findDeviceByName_hl(carID);
										if (loadDev2 == null) {
											lw.log("phase=" + phase
													+ ",agv设备未找到，查看配置文件", 3);
										} else {
											AgvCarOne carD = (AgvCarOne) loadDev2;
											carD.processSocket(loggml);
										}
								
									}else{
										
										//可能是上一阶段命令下发后car号为空，暂时保留agv请求点继续处理机制
										jk.下发AGV单工动作指令(phase, index);//返回允许进出指令
										
									}
									
								} 
								
								else {
									//通用处理
									DeviceFacade loadDev2 = null;
									// Any other phase goes to the car named by byte 20, or byte 27
									// for phase 0x67; no reply is sent from this class.
									if (phase == 0x67) {
										loadDev2 =jk.findDeviceByName_hl(Integer.toString(loggml[27]));
									} else {
										loadDev2 =jk.findDeviceByName_hl(Integer.toString(loggml[20]));
									}
									if (loadDev2 == null) {
										lw.log("phase=" + phase
												+ ",agv设备未找到，查看配置文件", 3);
									} else {
										AgvCarOne carD = (AgvCarOne) loadDev2;
										carD.processSocket(loggml);
									}
									
								}
								
								
							
							} 
							catch (Exception e) {
								// Logging and continuing means one failing frame, including a
								// found device that is not an AgvCarOne, does not stop the
								// receiver.
								lw.log("phase=" + phase+ ","+e, 3);
								System.out.println(e);
								e.printStackTrace();
								
							}
						}else{
							System.out.println("agv上报不是0073类型动作，不处理");
						}
					}
				} catch (SocketException e) {
					// A closed socket or end of stream ends the thread quietly; reconnection is
					// left to the heartbeat thread.
					System.out.println("退出了，bye!");
				} catch (EOFException e) { 
					System.out.println("退出了1，bye!"); 
				} catch (IOException e) {
					e.printStackTrace();
					
				}
			}
		}

		/**
		 * Two uppercase hex digits per byte with no separator, e.g. {0x0A, (byte)0xFF} gives
		 * "0AFF"; an empty array gives an empty string.
		 */
		public static String Bytes2HexString(byte[] b) {
			String ret = "";
			for (int i = 0; i < b.length; i++) {
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				ret += hex.toUpperCase();
			}
			return ret;
		}
		
		/**
		 * Single-byte form of the above, e.g. 7 gives "07".
		 */
		public static String Bytes2HexString(byte b) {
			String ret="";

			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
			
			return ret;
		}
		
		/**
		 * Bits 8 to 15 of value, e.g. 0x1234 gives 0x12; bits above 16 are dropped.
		 */
		public static int IntToHexHigh(int value)
		{
			return (value&0xFF00)>>8;
		}
		
		/**
		 * Low 8 bits, e.g. 0x1234 gives 0x34; with IntToHexHigh it splits a 16-bit value
		 * big-endian like the frame fields.
		 */
		public static int IntToHexLow(int value)
		{
			return value&0x00FF;
		}
		
}
