/*
 * Keeps a TCP link to an AGV controller. connect blocks, retrying every 15 s, until a socket
 * opens, then starts a receive thread and a heartbeat thread that share socket, dos, dis and
 * bConnected. The receive thread reads whole frames, keeps only info type 0x0073 reports and
 * routes each one by its action phase. It may update instructions through the analyzer, pass the
 * frame to an AgvCar, or answer through JkManager. The heartbeat thread writes one byte every 5 s.
 * When the link is lost it calls disconnect(true), which tears everything down and reconnects on
 * that same thread.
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

public class SocketClient {
	Socket socket;
	String ip;
	int port;
	DataOutputStream dos;
	DataInputStream dis;
	Thread tRecv;
	JkManager jk;
	InstAnalyzer analyzer;
	boolean bConnected = false;

	Thread tHeartBeat;
	LogWriter lw;

	public SocketClient(String ip, int port, JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
		this.ip = ip;
		this.port = port;
		this.jk = jk;
		this.analyzer = analyzer;
		this.lw = lw;
	}

	/**
	 * Returns only after a successful connect. Each failure first calls disconnect(false) to
	 * release any partly opened streams, and an interrupted sleep is printed and the loop goes on.
	 */
	public void connect() {
		while (true) {
		try {
			socket = new Socket(ip, port);
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());
			bConnected = true;
			tRecv = new Thread(new RecvThread());
			tRecv.start();
			tHeartBeat = new Thread(new HeartBeatThread());// 启动心跳
			tHeartBeat.start();
			return;
		} catch (ConnectException e) {
			lw.log("服务器连接异常，请检查网络", 3);
			e.printStackTrace();
			disconnect(false);
		} catch (IOException e) {
			lw.log("网络发生异常，请稍后重试", 3);
			e.printStackTrace();
			disconnect(false);
		}
		try {
			Thread.sleep(15000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Closes the streams and socket and interrupts both threads. With isReconnect it waits 15 s
	 * and calls connect, which retries every 15 s until it succeeds.
	 */
	public void disconnect(boolean isReconnect) {
		// Cleared first so the receive loop stops and the heartbeat's finally block does not start
		// a second disconnect.
		bConnected = false;
		try {
			if (dos != null)
				dos.close();
			if (dis != null)
				dis.close();
			if (socket != null){
				try{
					socket.close();
				}catch(Exception e){
					
				}
				socket = null;
			}
			if (tRecv != null) {
				// Interrupting does not unblock a socket read. It is closing the socket above that
				// makes the receive thread's read throw and end.
				tRecv.interrupt();
				tRecv = null;
			}
			if (tHeartBeat != null) {
				// When the heartbeat thread itself runs disconnect from its finally block, it is
				// not interrupted. Otherwise the 15 s sleep below would throw at once.
				if (tHeartBeat != Thread.currentThread())
					tHeartBeat.interrupt();
				tHeartBeat = null;
			}
			System.out.println("Socket断开!!!!!!!");
			lw.log("Socket断开", 3);
			if (isReconnect) {
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Runs on the calling thread, so a heartbeat-triggered reconnect blocks that
				// thread until connect succeeds.
				connect(); // 断线后 重新连接
				lw.log("Socket断开重新连接", 3);
				System.out.println("Socket断开重新连接!!!!!!!");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void write(byte[] b) {
		try {

			lw.log("下发agv数据:" + Bytes2HexString(b), 3);
			// An IOException is printed and not rethrown, so the caller sees no failure.
			dos.write(b);
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("123456789");
		}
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
		// A stray byte that is not 0x87 is returned as a one-byte frame. The receive loop then
		// sees infotype -1 and skips it.
		if (first != 0x87)
			return 1;
		in.readFully(b, 1, 7);
		// The length word is bytes 4 and 5, big-endian. With 0 and 20 there, length = 8 + 20 = 28,
		// and readFully throws EOFException if the stream ends mid-frame.
		int length = 8 + ((b[4] & 0xff) << 8 | (b[5] & 0xff));
		in.readFully(b, 8, length - 8);
		return length;
	}

	private class RecvThread implements Runnable {
		public void run() {
			byte[] b = new byte[1028];
			try {
				int length;
				// readFrame gives one whole frame at a time, however TCP splits or joins them.
				while (bConnected && (length = readFrame(dis, b)) != -1) {
					int[] c = new int[length];
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < length; i++) {
						// Bytes are turned unsigned, e.g. (byte) 0x87 is -121 and becomes 135. sb
						// collects the frame as zero-padded lowercase hex for the log.
						int tempint = b[i];
						if (tempint < 0) {
							tempint = 256 + tempint;
							c[i] = tempint;
						} else {
							c[i] = tempint;
						}
						StringBuffer sbb = new StringBuffer("0");
						sb.append(
								tempint < 16 ? sbb.append(Integer.toHexString(tempint)) : Integer.toHexString(tempint));
					}
					// 只处理73类型的数据
					int infotype = length >= 10 ? c[8] * 256 + c[9] : -1;
					 if (infotype == 115) {
						System.out.println("接收agv上报信息：" + sb.toString());
						lw.log("接收agv上报信息：" + sb.toString(), 3);
						// Fields are read up to index 27, so a report needs at least 28 bytes.
						if (length < 28) {
							lw.log("agv上报数据长度不足，不处理：" + length, 3);
							continue;
						}
						int phase = c[16] * 256 + c[17]; // 动作阶段
						int index = c[12] * 256 + c[13]; // 任务号
						int ikey = c[26] * 256 + c[27]; // 码程上任务号

						lw.log("接收agv上报信息：phase--" + phase + "  index--" + index + "  ikey--" + ikey + "  Car--"
								+ c[20], 3);
						try {
							if (phase == 1) {
								// Every instruction with MES number ikey is marked BUSY and given
								// the AGV job number before the phase is echoed back.
								List<Instruction> findInstructionlist = analyzer.findInstructionByMesNo(Integer.toString(ikey));
								for(Instruction ct: findInstructionlist){
									ct.setAgvJobNO(Integer.toString(index));
									ct.setStatus(Instruction.BUSY);
								}

								jk.下发AGV动作指令(phase, index);
							} else if (phase == 26) {
								String hahah = jk.getCarID(Integer.toString(ikey));
								// With no car mapped to ikey, its instructions are finished and
								// deleted as manually removed. Listeners are notified if the first
								// has a footprint, and the phase is still echoed.
								if (hahah != null) {
									DeviceFacade agvdev = jk.findDeviceByName_hl(hahah);
									if (agvdev == null) {
										lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCar agvCar = (AgvCar) agvdev;
									agvCar.processSocket(c);
								} else {
									lw.log("phase=" + phase + ",手工删除任务完成", 3);
									List<Instruction> findInstructionlist = analyzer
											.findInstructionByMesNo(Integer.toString(ikey));
									if (findInstructionlist.size() > 0) {
										for (int j = 0; j < findInstructionlist.size(); j++) {
											findInstructionlist.get(j).setStatus(Instruction.FINISHED);
											jk.delInstruction(findInstructionlist.get(j), true, "手工删除");
										}
										if (findInstructionlist.get(0).getFootprint() != null) {
											jk.notifyInstuctionsStatus(findInstructionlist);
										}
									}
									jk.下发AGV动作指令(phase, index);
								}
							} else if (phase == 48) {
								String hahah = jk.getCarID(Integer.toString(ikey));
								if (hahah != null) {
									DeviceFacade agvdev = jk.findDeviceByName_hl(hahah);
									if (agvdev == null) {
										lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCar agvCar = (AgvCar) agvdev;
									agvCar.processSocket(c);
								} else {
									List<Instruction> findInstructionlist = analyzer
											.findInstructionByMesNo(Integer.toString(ikey));
									if (findInstructionlist.size() > 0) {
										for (int j = 0; j < findInstructionlist.size(); j++) {
											findInstructionlist.get(j).setStatus(Instruction.AGVERR);
										}
									}
									// With no mapped car, the instructions are marked AGVERR and
									// action 143 is sent instead of the received phase.
									jk.下发AGV动作指令(143, index);
								}
							} else if (phase == 255) {
								String hahah = jk.getCarID(Integer.toString(ikey));
								if (hahah != null) {
									DeviceFacade agvdev = jk.findDeviceByName_hl(hahah);
									if (agvdev == null) {
										lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCar agvCar = (AgvCar) agvdev;
									agvCar.processSocket(c);
								} else {
									jk.下发AGV动作指令(phase, index);
								}
							} else {
								DeviceFacade agvdev = null;
								// Phase 103 finds the car by byte 27, and every other phase by
								// byte 20.
								if (phase == 103) {
									agvdev = jk.findDeviceByName_hl(Integer.toString(c[27]));
								} else {
									agvdev = jk.findDeviceByName_hl(Integer.toString(c[20]));
								}
								if (agvdev == null) {
									lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
									continue;
								}
								// A device that is not an AgvCar throws ClassCastException, which
								// the catch below logs while the loop goes on.
								AgvCar agvCar = (AgvCar) agvdev;
								agvCar.processSocket(c);
							}
						} catch (Exception e) {
							lw.log("phase=" + phase + "," + e, 3);
							System.out.println(e);
							e.printStackTrace();
						}

					} else {
						System.out.println("agv上报不是0073类型动作，不处理");
					}
				}
			} catch (SocketException e) {
				System.out.println("退出了，bye!");
			} catch (EOFException e) {
				System.out.println("退出了1，bye!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class HeartBeatThread implements Runnable {

		private boolean isCancel = false; // 心跳线程关闭标志
		private static final int REPEAT_TIME = 5000;

		/**
		 * Sends one 0x01 byte every 5 s while the socket reports connected. Any exit, including a
		 * failed write, closes the output and, unless disconnect already ran, calls disconnect(true).
		 */
		public void run() {
			try {
				while (!isCancel) {
					// Once disconnect has closed the socket, isConnected is false and the thread
					// returns through the finally block below.
					if (!isConnected()) {// 若失去连接，则退出心跳线程，不在进行心跳检测
						return;
					}
					if (dos != null) {
						synchronized (dos) {
							byte[] t = new byte[1];
							t[0] = 0x01;
							dos.write(t);
						}
					}
					try {
						Thread.sleep(REPEAT_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("HeartBeatThread error");
			} finally {
				synchronized (dos) {
					if (dos != null) {
						try {
							dos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				lw.log("SocketHeartBeatThread finish", 3);
				// bConnected is false when disconnect started this shutdown, so no second
				// reconnect is set off.
				if (bConnected)
					disconnect(true);
			}
		}

		/**
		 * 判断 Socket 是否连接
		 * 
		 * @return true：连接；false：关闭
		 */
		private boolean isConnected() {
			if (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Sets the only flag that ends the loop without a connection problem.
		 */
		public void close() {
			isCancel = true;
		}
	}

	/**
	 * Gives two uppercase hex digits per byte, e.g. {0x87, 0x0D} gives "870D". An empty array
	 * gives "".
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
	 * Same format for one byte, e.g. (byte) -1 gives "FF".
	 */
	public static String Bytes2HexString(byte b) {
		String ret = "";

		String hex = Integer.toHexString(b & 0xFF);
		if (hex.length() == 1) {
			hex = '0' + hex;
		}
		ret += hex.toUpperCase();

		return ret;
	}

	/**
	 * Returns bits 8–15, e.g. 0x1234 gives 0x12. Higher bits are dropped.
	 */
	public static int IntToHexHigh(int n) {
		return (n & 0xFF00) >> 8;
	}

	/**
	 * Returns bits 0–7, e.g. 0x1234 gives 0x34.
	 */
	public static int IntToHexLow(int n) {
		return n & 0x00FF;
	}
}
