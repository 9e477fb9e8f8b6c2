/*
 * Keeps one TCP link to an AGV controller: connect opens the socket and starts a receive thread
 * and a heartbeat thread, and write sends commands on the same output stream. The receive thread
 * cuts the input into frames with readFrame and reads fixed fields from each report, chiefly the
 * phase. Depending on the phase it updates matching instructions through the analyzer, sends an
 * action reply through JkManager, or hands the frame to the AgvCar found by name. When the
 * heartbeat ends it calls disconnect(true), which sleeps, then calls connect again on that thread.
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

/**
 * socket客户端
 *
 */
public class SocketClient {
	Socket socket;
	String ip;
	int port;
	/**
	 * Shared by write and the heartbeat thread; the heartbeat locks on this stream for each byte
	 * it sends.
	 */
	DataOutputStream dos;
	DataInputStream dis;
	Thread tRecv;
	/**
	 * Set by connect and cleared first by disconnect; the receive loop and the heartbeat's finally
	 * block read it to decide whether to go on or to reconnect.
	 */
	boolean bConnected = false;
	JkManager jk;
	InstAnalyzer analyzer;
	LogWriter lw;
	Thread tHeartBeat;
	
	public SocketClient(String ip, int port, JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
		this.ip = ip;
		this.port = port;
		this.jk = jk;
		this.analyzer = analyzer;
		this.lw = lw;
	}

	/**
	 * Starts the receive and heartbeat threads. On failure, it sleeps 15 s and tries again on the
	 * same thread, so retries repeat until one succeeds.
	 */
	public void connect(){
		while (true) {
		try {
			socket = new Socket(ip, port);
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());
			bConnected = true;
			tRecv = new Thread(new RecvThread());
			tRecv.start();
			//open heart beat
			tHeartBeat = new Thread(new HeartBeatThread());
			tHeartBeat.start();
			return;
		} catch (ConnectException e) {
			lw.log("服务器连接异常，请检查网络", 3);
			e.printStackTrace();
			// Closes whatever the failed attempt left open (fields that are still null are
			// skipped) before the next try.
			disconnect(false);
		} catch (IOException e) {
			lw.log("网络发生异常，请稍后重试", 3);
			e.printStackTrace();
			disconnect(false);
		}
		try {
			Thread.sleep(15*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * Closes the streams and socket, interrupts the worker threads and drops their references;
	 * with reconnect true it sleeps 15 s and then blocks in connect until a new link is up.
	 */
	public void disconnect(boolean reconnect){
		bConnected = false;
		try {
			if(dos != null)
				dos.close();
			if(dis != null)
				dis.close();
			if(socket != null){
				try {
					socket.close();
				} catch(Exception ex) {
				}
				socket = null;
			}
			if(tRecv != null) {
				tRecv.interrupt();
				tRecv = null;
			}
			if (tHeartBeat != null) {
				// The heartbeat thread itself calls disconnect(true); interrupting it here would
				// make the 15 s sleep below throw at once.
				if (tHeartBeat != Thread.currentThread())
					tHeartBeat.interrupt();
				tHeartBeat = null;
			}
			System.out.println("Socket断开!!!!!!!");
			lw.log("Socket断开", 3);
			if(reconnect){
				try {
					Thread.sleep(15*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// connect returns only after it succeeds, so the two log lines below run only once
				// the link is back.
				connect();
				lw.log("Socket断开重新连接", 3);
				System.out.println("Socket断开重新连接!!!!!!!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void write(byte[] bytes){
		try {
			// The hex string is logged before the bytes are sent, so the log shows the command
			// even if the write then fails.
			lw.log("下发agv数据:"+Bytes2HexString(bytes), 3);
			dos.write(bytes);
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("123456789");
		}
	}
	
	/**
	 * Masks each byte to 0–255 and pads it to two upper-case digits, e.g. {-1, 10} gives "FF0A".
	 */
	public static String Bytes2HexString(byte[] ByteArray){
		String strRet = "";
		
		for(int i = 0;i < ByteArray.length;i++)
		{
			String hex = Integer.toHexString(ByteArray[i] & 0xff);
			if (hex.length() == 1)
			{
				hex = '0' + hex;
			}
			strRet += hex.toUpperCase();
		}

		return strRet;
	}
	
	public static String Bytes2HexString(byte Byte){
		String strRet = "";
		String hex = Integer.toHexString(Byte & 0xff);
			if (hex.length() == 1)
			{
				hex = '0' + hex;
			}
			strRet += hex.toUpperCase();

		return strRet;
	}
	
	public static int IntToHexHigh(int source){
		// Takes bits 8–15, e.g. 0x1234 gives 0x12; IntToHexLow keeps bits 0–7 and gives 0x34.
		return (source&0xff00)>>8;     
	}
	
	public static int IntToHexLow(int source){
		return source&0xff;     
	}
	
	/**
	 * Reads one frame into b: the header 0x87 0xCD, then the length words 8 and the count of bytes
	 * after byte 7 (a 28-byte report gives 0,8,0,20). Any other first byte stands alone.
	 * @return the frame's length, -1 at the end of the stream
	 */
	static int readFrame(DataInputStream in, byte[] b) throws IOException {
		int first = in.read();
		if (first == -1)
			return -1;
		b[0] = (byte) first;
		if (first != 0x87)
			return 1;
		in.readFully(b, 1, 7);
		// Bytes 4–5 are a big-endian count, e.g. b[4]=1, b[5]=4 gives 8+260 = 268 bytes.
		int length = 8 + ((b[4] & 0xff) << 8 | (b[5] & 0xff));
		in.readFully(b, 8, length - 8);
		return length;
	}

	private class RecvThread implements Runnable{

		@Override
		public void run() {

			// readFrame gives one whole frame at a time, however TCP splits or joins them.
			byte[] bytes = new byte[1028];

			try {
				while(bConnected){
					int iLen = readFrame(dis, bytes);
					if(iLen==-1)
						return;
					// Fields are read up to index 27, so single stray bytes and short frames are
					// dropped.
					if(iLen < 28)
						continue;
					int[] iBytes = new int[iLen];
					StringBuffer sbWrite = new StringBuffer();
					for(int i=0;i<iLen;i++){
						int iByte = bytes[i];
						// Java bytes are signed; adding 256 maps e.g. -121 back to 135 (0x87).
						if(iByte<0)
						{
							iByte += 256;
						}
						iBytes[i] = iByte;
						StringBuffer sb = new StringBuffer("0");
						sbWrite.append(iByte<16?sb.append(Integer.toHexString(iByte)):Integer.toHexString(iByte));
					}
					// Only reports whose bytes 8–9 make 0x0073 (115) are handled; the phase, job
					// number and key are also big-endian byte pairs.
					if(iBytes[8]*256+iBytes[9]==115){							
						System.out.println("接收agv上报信息："+sbWrite);
						lw.log("接收agv上报信息："+sbWrite, 3);
							int iPhase = iBytes[16]*256+iBytes[17];
							int iJobNo = iBytes[12]*256+iBytes[13];
							int iIkey = iBytes[26]*256+iBytes[27];
							int iCarId = iBytes[20];
							lw.log("接收agv上报信息：phase--"+iPhase+"  index--"+iJobNo
                                    +"  ikey--"+iIkey+"  Car--"+iCarId, 3);
							try{
								if(iPhase==1){
									// Phase 1: every instruction whose MES number equals the key
									// gets the AGV job number and turns BUSY, then the reply is
									// sent with the same phase.
									for(Instruction ins : analyzer.findInstructionByMesNo(Integer.toString(iIkey))){
										ins.setAgvJobNO(Integer.toString(iJobNo));
										ins.setStatus(Instruction.BUSY);									
									}
									jk.下发AGV动作指令(iPhase, iJobNo);
								}
								else if(iPhase == 26){//手工删除AGV任务
									// If the key maps to a car, that car handles the frame; if
									// not, the instructions for the key are finished and deleted
									// here and the phase is acknowledged.
									String carId = jk.getCarID(Integer.toString(iIkey));
									if(carId!=null){
										DeviceFacade agv = jk.findDeviceByName_hl(carId);
										if(agv==null){
											lw.log("phase="+iPhase+",agv设备未找到，查看配置文件", 3);
											continue;
										}
										((AgvCar)agv).processSocket(iBytes);									
									}
									else{
										lw.log("phase="+iPhase+",手工删除任务完成", 3);
										List<Instruction> inss = analyzer.findInstructionByMesNo(Integer.toString(iIkey));
										if(inss.size()>0){
											for(int i=0;i<inss.size();i++){
												inss.get(i).setStatus(Instruction.FINISHED);
												jk.delInstruction(inss.get(i),true,"手工删除");
											}
											// Only the first instruction's footprint decides
											// whether the whole list is reported.
											if (inss.get(0).getFootprint() != null) {
												jk.notifyInstuctionsStatus(inss);
											}
										}
										jk.下发AGV动作指令(iPhase, iJobNo);
									}
								}
								else if(iPhase== 48){
									String carId = jk.getCarID(Integer.toString(iIkey));
									if(carId!=null){
										DeviceFacade agv = jk.findDeviceByName_hl(carId);
										if(agv==null){
											lw.log("phase="+iPhase+",agv设备未找到，查看配置文件", 3);
											continue;
										}
										((AgvCar)agv).processSocket(iBytes);									
									}
									else{
										// With no car for the key, phase 48 is answered with
										// action 0x8F rather than its own phase.
										jk.下发AGV动作指令(0x8F, iJobNo);
									}
								}
								else if(iPhase==255){
									String carId = jk.getCarID(Integer.toString(iIkey));
									if(carId!=null){
										DeviceFacade agv = jk.findDeviceByName_hl(carId);
										if(agv==null){
											lw.log("phase="+iPhase+",agv设备未找到，查看配置文件", 3);
											continue;
										}
										((AgvCar)agv).processSocket(iBytes);									
									}
									else{
										jk.下发AGV动作指令(iPhase, iJobNo);
									}
								}
								else{
									DeviceFacade agv = null;
									// Phase 103 takes the device name from byte 27 (low byte of
									// the key); every other phase uses byte 20.
									if(iPhase == 103){
										agv = jk.findDeviceByName_hl(Integer.toString(iBytes[27]));
									}
									else{
										agv = jk.findDeviceByName_hl(Integer.toString(iBytes[20]));
									}
									if(agv==null){
										lw.log("phase="+iPhase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									((AgvCar)agv).processSocket(iBytes);

								}
							}catch(Exception ex){
								// An exception is logged per frame; the while loop then reads the
								// next frame.
								lw.log("phase="+iPhase+","+ex, 3);
								System.out.println(ex);
								ex.printStackTrace();
							}
					} else {
						System.out.println("agv上报不是0073类型动作，不处理");
					}

				}
				
			} catch (SocketException e){
				// Raised when disconnect closes the socket or the peer closes it; the thread then
				// ends.
				System.out.println("退出了，bye!");
			} catch (EOFException e){
				System.out.println("退出了1，bye!");
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
	}
	private class HeartBeatThread implements Runnable {
		private static final int REPEAT_TIME = 5 * 1000;
		private boolean isCancel = false;

		public void run() {
			try {
				// Stops when close() sets isCancel or the socket reports closed or shut down.
				while ((!isCancel) && isConnected()) {
					if(dos!=null){
						synchronized (dos) {
							// A lone byte 1 is the heartbeat; a failed write leaves the loop
							// through the catch below and the finally block reconnects.
							dos.write(new byte[] { 1 });;
						}						
					}
					try {
						// An interrupted sleep is only printed; the loop then rechecks the socket
						// state.
						Thread.sleep(REPEAT_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("HeartBeatThread error");
			}finally{
				// Whatever ends the loop, this closes the stream; unless disconnect already
				// cleared bConnected, it calls disconnect(true), so the reconnect runs on this thread.
				synchronized (dos) {
					if(dos != null){
						try {
							dos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				lw.log("SocketHeartBeatThread finish", 3);
				if (bConnected)
					disconnect(true);
			}
		}

        private boolean isConnected() {
            // Reads the socket field; disconnect sets it to null.
            if(socket.isClosed() || !socket.isConnected()
                    || socket.isInputShutdown()
                    || socket.isOutputShutdown()){
                return false;
            }
            return true;
        }

		/**
		 * Takes effect at the next loop check, after up to REPEAT_TIME ms.
		 */
		public void close() {
			this.isCancel = true;
		}

	}
}
