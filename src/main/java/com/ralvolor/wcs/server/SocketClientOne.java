/*
 * Keeps a TCP client link to an AGV controller and decodes the frames it sends. connect retries
 * every 15 seconds until a socket opens, then starts a receive thread and a heartbeat thread that
 * share the socket, the streams and bConnected. The receive thread reads frames through
 * SocketClient.readFrame and keeps those with type field 115. It dispatches on the phase field to
 * update instructions through the analyzer, pass the frame to an AgvCarOne, or answer through
 * JkManager. When the heartbeat ends while bConnected is still true it calls disconnect(true),
 * which closes everything and reconnects.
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

	Socket socket;
	String ip;
	int port;
	DataOutputStream dos;
	DataInputStream dis;

	Thread tRecv;
	JkManager jk;
	InstAnalyzer analyzer;
	boolean bConnected = false;
	LogWriter lw;

	public SocketClientOne(String ip, int port, JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
		this.ip = ip;
		this.port = port;
		this.jk = jk;
		this.analyzer = analyzer;

		this.lw = lw;
	}

	/**
	 * Blocks the caller until a socket opens: on any IOException it logs, resets state with
	 * disconnect(false) and waits 15 seconds before the next try. bConnected must be true before
	 * RecvThread starts, because that thread loops only while it is true.
	 */
	public void connect() {
		while (true) {
		try {
			socket = new Socket(ip, port); // 要连接的服务端IP地址和端口
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());

			bConnected = true;
			tRecv = new Thread(new RecvThread());
			tRecv.start();
			tHeartBeat = new Thread(new HeartBeatThread());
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
	 * Clears bConnected first so RecvThread's loop stops and the heartbeat's finally block does
	 * not start a second reconnect. With reconnect true it waits 15 seconds and then blocks inside
	 * connect until a new link is up.
	 */
	public void disconnect(boolean reconnect) {
		bConnected = false;
		try {
			if (dos != null)
				dos.close();
			if (dis != null)
				dis.close();
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
				socket = null;
			}
			if (tRecv != null) {
				tRecv.interrupt();
				tRecv = null;
			}
			if (tHeartBeat != null) {
				// When disconnect runs on the heartbeat thread itself, that thread is not
				// interrupted.
				if (tHeartBeat != Thread.currentThread())
					tHeartBeat.interrupt();
				tHeartBeat = null;
			}
			System.out.println("Socket断开!!!!!!!");
			lw.log("Socket断开", 3);
			if (reconnect) {
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connect(); // 重试到连上为止
				
				lw.log("Socket断开重新连接", 3);
				
				System.out.println("Socket断开重新连接!!!!!!!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	Thread tHeartBeat;

	private class HeartBeatThread implements Runnable {

		/**
		 * Interval between heartbeat bytes, in milliseconds.
		 */
		private static final int REPEAT_TIME = 5 * 1000; // 5秒钟一次
		/**
		 * Set only by close; the loop also stops when the socket reports closed or shut down.
		 */
		private boolean isCancel;

		public HeartBeatThread() {
			this.isCancel = false;
		}

		public void run() {
			try {
				while (!isCancel && isConnected()) {
					if (dos != null) {
						// Holding the lock on dos keeps this one-byte write from interleaving with
						// other code that locks the same stream.
						synchronized (dos) {
							dos.write(new byte[] { 1 });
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
				// bConnected still true means the link ended without disconnect being called, so a
				// reconnect is started from here.
				if (bConnected)
					disconnect(true);
			}
		}

		private boolean isConnected() {
			if (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {

				return false;
			}
			return true;
		}

		public void close() {
			isCancel = true;
		}
	}

	/**
	 * Logs the bytes in hex before sending; an IOException is printed and swallowed, so the caller
	 * is not told the write failed.
	 */
	public void write(byte[] bs) {
		try {
			lw.log("下发agv数据:" + Bytes2HexString(bs), 3);
			dos.write(bs);
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("123456789");
		}
	}

	/**
	 * Each byte is masked with 0xFF to make it unsigned and padded to two uppercase hex digits,
	 * e.g. {0x0A, (byte)0xFF} gives "0AFF"; an empty array gives "".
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
	 * Returns bits 8 to 15, e.g. 0x1234 gives 0x12.
	 */
	public static int IntToHexHigh(int param) {

		int Msg = (param & 0xFF00) >> 8;

		return Msg;

	}

	/**
	 * Returns the low 8 bits, e.g. 0x1234 gives 0x34.
	 */
	public static int IntToHexLow(int param) {

		int Msg = param & 0xFF;

		return Msg;

	}

	private class RecvThread implements Runnable {

		public void run() {

			byte[] bs = new byte[1024 + 4];
			int[] in = null;

			try {
				while (bConnected) {
					// A return of -1 ends this thread.
					int num = SocketClient.readFrame(dis, bs);
					if (num == -1) {
						return;
					}
					in = new int[num];
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < num; i++) {
						// Turns the signed byte into 0..255, e.g. (byte)0xF3 is -13 and becomes
						// 243.
						int data = bs[i];
						if (data < 0) {
							data += 256;
						}
						in[i] = data;
						sb.append((data < 0x10) ? new StringBuffer("0").append(Integer.toHexString(data)) : Integer.toHexString(data));

					}

					// Big-endian 16-bit field in bytes 8 and 9, e.g. 0x00, 0x73 gives 115. Frames
					// shorter than 10 bytes get 0 and are skipped.
					int type = num >= 10 ? ((in[8] * 256) + in[9]) : 0;
					// Requiring 28 bytes makes every index read below, up to 27, valid.
					if (type == 115 && num >= 28) {
						System.out.println("接收agv上报信息：" + sb);
						lw.log("接收agv上报信息：" + sb, 3);

						// Phase is in bytes 16–17, task number in 12–13, key in 26–27, AGV address
						// in 18–19 and car number in byte 20.
						int phase = ((in[16] * 256) + in[17]);
						int task_no = ((in[12] * 256) + in[13]);
						int ekey = ((in[26] * 256) + in[27]);

						int ec = ((in[18] * 256) + in[19]);
						
						lw.log("接收agv上报信息：phase--" + phase+"  index--"+task_no+"  ikey--"+ekey+"  Car--"+in[20]+"", 3);
						try {
							switch (phase) {
							case 0x0001:
							{

								// Instructions matching the key get the task number and BUSY. They
								// are notified only when the first one has a footprint. The reply
								// echoes the phase and task number.
								List<Instruction> listI = analyzer.findInstructionByMesNo(Integer.toString(ekey));

								for (Instruction instruction : listI) {
									instruction.setAgvJobNO(Integer.toString(task_no));
									instruction.setStatus(Instruction.BUSY);
								}
								if (!listI.isEmpty() && listI.get(0).getFootprint() != null)
									jk.notifyInstuctionsStatus(listI);
								jk.下发AGV单工动作指令(phase, task_no);

							}
								break;
							case 0x000a: {

								// If the key maps to a car, the frame goes to that AgvCarOne and
								// no reply is sent here; continue moves the outer loop on to the
								// next frame. Otherwise the matching instructions are finished,
								// deleted and notified, then a reply is sent.
								String carID = jk.getCarID(Integer.toString(ekey));
								if (carID != null) {

									DeviceFacade df = jk.findDeviceByName_hl(carID);
									if (df == null) {
										
										lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agv = (AgvCarOne) df;
									agv.processSocket(in);
									continue;
								} else {

									lw.log("phase=" + phase + ",手工删除任务完成", 3);
									List<Instruction> listInstruction = analyzer.findInstructionByMesNo(Integer.toString(ekey));
									if (listInstruction.size() > 0) {
										for (int i = 0; i < listInstruction.size(); i++) {
											listInstruction.get(i).setStatus(Instruction.FINISHED);
											jk.delInstruction(listInstruction.get(i), true, "手工删除");
										}
										if (listInstruction.get(0).getFootprint() != null) {
											jk.notifyInstuctionsStatus(listInstruction);
										}
									}
									jk.下发AGV单工动作指令(phase, task_no);

								}
							}

								break;
							case 0x0030: {

								String carID = jk.getCarID(Integer.toString(ekey));
								if (carID != null) {

									DeviceFacade df = jk.findDeviceByName_hl(carID);
									if (df == null) {
										lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agv = (AgvCarOne) df;
									agv.processSocket(in);
									continue;
								} else {

									// With no car for the key, the instructions are marked AGVERR
									// and the reply uses phase 0x008f rather than 0x0030.
									List<Instruction> listInstruction = analyzer.findInstructionByMesNo(Integer.toString(ekey));
									if (listInstruction.size() > 0) {
										for (int i = 0; i < listInstruction.size(); i++) {
											listInstruction.get(i).setStatus(Instruction.AGVERR);
										}
									}
									jk.下发AGV单工动作指令(0x008f, task_no);

								}

							}

								break;
							case 0x00ff: {

								String carID = jk.getCarID(Integer.toString(ekey));
								if (carID != null) {

									DeviceFacade df = jk.findDeviceByName_hl(carID);
									if (df == null) {
										lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agv = (AgvCarOne) df;
									agv.processSocket(in);
									continue;
								} else {
									jk.下发AGV单工动作指令(phase, task_no);

								}

							}

								break;
							case 0x0050: {

								// An address below 1 is only logged; the lookup still runs with
								// it.
								if (ec < 1)
									lw.log("phase=" + phase + "agv地址参数有误" + "agvaddr=" + ec, 3);
								DeviceFacade df = analyzer.findDeviceByAgvAddress(Integer.toString(ec));
								if (df == null) {
									lw.log("phase=" + phase + " agvaddr=" + ec + "进入区域:agv地址对应设备未找到，查看配置文件", 3);
								}
								// A reply is sent only when the device has this type and its 人工作业中
								// flag is false; in every other case nothing is sent.
								if (df instanceof u5408u6846u79f0u91cdu533a) {
									u5408u6846u79f0u91cdu533a mw = (u5408u6846u79f0u91cdu533a) df;
									if (!mw.人工作业中) {
										mw.发送命令电报(1, -1, "AGV作业中");
										jk.下发AGV单工动作指令(phase, task_no);
									}
								}

							}
								break;
							case 0x0051: {

								if (ec < 1)
									lw.log("phase=" + phase + "agv地址参数有误" + "agvaddr=" + ec, 3);
								DeviceFacade df = analyzer.findDeviceByAgvAddress(Integer.toString(ec));
								if (df == null) {
									lw.log("phase=" + phase + " agvaddr=" + ec + "离开区域:agv地址对应设备未找到，查看配置文件", 3);
								}
								if (df instanceof u5408u6846u79f0u91cdu533a) {
									u5408u6846u79f0u91cdu533a mw = (u5408u6846u79f0u91cdu533a) df;
									// Unlike 0x0050, this command and reply are sent whenever the
									// device type matches.
									mw.发送命令电报(0, -1, "AGV作业中");
									jk.下发AGV单工动作指令(phase, task_no);

								}

							}
								break;
							// 后续其它码的处理在这里

							default: {

								DeviceFacade df = null;
								// The car number comes from byte 27 for phase 0x0067 and from byte
								// 20 for every other phase.
								if (phase == 0x0067) {// 该类型车号的位置不一样
									df = jk.findDeviceByName_hl(Integer.toString(in[27]));
								} else
									df = jk.findDeviceByName_hl(Integer.toString(in[20]));

								if (df == null) {
									lw.log("phase=" + phase + ",agv设备未找到，查看配置文件", 3);
									continue;
								}
								// If the device is not an AgvCarOne, the cast throws and the catch
								// below logs the error.
								AgvCarOne agv = (AgvCarOne) df;
								agv.processSocket(in);
								break;
							}
							}
						} catch (Exception e) {

							// Errors are caught per frame, so one bad frame does not stop the
							// receive loop.
							lw.log("phase=" + phase + "," + e, 3);
							System.out.println(e);
							e.printStackTrace();
						}

					} else {
						System.out.println("agv上报不是0073类型动作，不处理");
					}

				}
			} catch (SocketException e) {
				// A SocketException or EOF ends the thread with only a console message.
				System.out.println("退出了，bye!");
			} catch (EOFException e) {
				System.out.println("退出了1，bye!");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

}
