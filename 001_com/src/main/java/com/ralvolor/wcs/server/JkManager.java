/*
 * Central controller for a set of configured devices, reached through numbered operations, device
 * callbacks and two AGV socket links. The constructor builds every DeviceFacade from XML into the
 * static devices map, creates the analyzer over the shared instContainers map, and points each
 * device back to this object for callbacks. manageOperation dispatches numbered remote commands
 * that add, finish or delete instructions and query or drive devices. AGV jobs become fixed-layout
 * byte telegrams written to sc or sco, and per-line storage cells are kept in memory and rewritten
 * to .dat files. connectDevice starts the polling and notification threads, and exit() stops them
 * and releases resources.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.mcs.server.Authorization;
import com.ralvolor.mcs.server.DeviceNotFoundException;
import com.ralvolor.mcs.server.InstructionListener;
import com.ralvolor.mcs.server.InstructionReceiver;
import com.ralvolor.mcs.server.IntructionStatusReceiver;
import com.ralvolor.mcs.server.InventoryWriteThread;
import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.mcs.server.MotorRuntimeRecorder;
import com.ralvolor.mcs.server.PortConfigure;
import com.ralvolor.mcs.server.ResendThread;
import com.ralvolor.mcs.server.TCPOutputStream;
import com.ralvolor.wcs.data.Constant;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.DuplicatedException;
import com.solrinix.opc.OpcConnector;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Device;
import com.solrinix.stock.DeviceStatusObserver;
import com.solrinix.stock.InstNoGenerator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stock;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Implements many callback interfaces so that every device facade reports instructions, state,
 * runtime and scanned codes back to this one object. Per-producer instruction lists come from the
 * analyzer, and code that changes them locks instContainers first.
 */
public class JkManager implements OperationInterface, InstructionListener,DeviceStatusObserver,Constant,MotorRuntimeRecorder,ScanedCodeReceiver,InstructionReceiver,CellStatusChecker{
	PortConfigure portConfig;
	/**
	 * Static registry of all devices keyed by ID, filled once by XmlHelper in the constructor. As
	 * a TreeMap it iterates in ID order, which decides the polling order of the background threads
	 * and which device 查找托盘所在设备 finds first. The static notifyTrafficTask also reads it without an
	 * instance.
	 */
	public static Map<String,DeviceFacade> devices = new TreeMap();
	/**
	 * Assigned in the constructor as a new HashMap handed to InstAnalyzerImpl. The lists inside
	 * are reached through getInstsContainer, and this map is also the monitor that guards changes
	 * to them.
	 */
	Map<Object,List<Instruction>> instContainers;
	/** 任务号到托盘号的映射表 */
	Map<Integer,String> 任务号托盘号映射表 = new Hashtable<Integer,String>();
	
	private final LogHandler instructionLogger,machineLogger;
	/**
	 * Source of job numbers through generateNextJobNo. exit() writes its state back with
	 * storeNoIntoFile.
	 */
	private transient InstNoGenerator noGenerator;
	private transient InstAnalyzer analyzer;
	private transient OpcConnector fieldBus;
	/** 与上位系统交互 */
	private IntructionStatusReceiver instructionStatusReceiver;
	
	/**
	 * Raw value of the XML "cells" attribute. makeStoreFiles parses it, and operation 23 passes it
	 * on unchanged in a Stock object.
	 */
	private final String pxx;
	/**
	 * Maps each storage line name to its .dat file. Lines missing here are skipped by
	 * updateCellData.
	 */
	private final Map<String,File> inventoryStoreFiles = new HashMap();
	/**
	 * For each line, {column count, layer count} as read from the "cells" setting, for example
	 * {30, 8} for a 30 by 8 line.
	 */
	private final Map<String,short[]> columnAndLayerCntOfLines = new HashMap();
	/**
	 * For each line, a flat column-major array of cells, where column c and layer l (both 1-based)
	 * sit at index (c-1)*layers+l-1.
	 */
	private final Map<String,StockCell[]> invetoryStoreItems = new HashMap();
	
	/**
	 * Cache for getDevicesInfo, keyed by the first requested ID and created on first use.
	 */
	private Map<String,Device[]> cachedDevicesSameToClient;
	private File databaseDir;
	/**
	 * Embedded database for motor runtimes, created lazily by initializeDatabase. It is volatile
	 * so a thread that sees it non-null also sees it fully built.
	 */
	private volatile DB db;
	/**
	 * Each background loop runs only while its own field still refers to that thread. Setting the
	 * field to null is how openOrCloseConnectionToDevice stops a loop.
	 */
	private Thread stateCheckTask=null,jobDownloadTask=null,reportToMes=null;
	/** 支持跨巷道转库 */
	private final boolean 支持跨巷道转库;
	/**
	 * Set first thing in exit(). From then on every putInstruction variant prints and returns 0
	 * instead of accepting work.
	 */
	private boolean exited;
	private final String startProgramBeforeConnectDevices;
	private Process startedProgram;
	/** 允许多任务操作的入库库位 */
	private final Pattern 允许多任务操作的入库库位;

	/** 可跨巷道转库排号对照表 */
	private final Map<String,Pattern> 可跨巷道转库排号对照表;
	/** 拣选自动生成回库指令 */
	private boolean 拣选自动生成回库指令=true;
	/** 待通知状态指令 */
	LinkedList<NotifyObject> 待通知状态指令 = new LinkedList();
	/** 发送状态线程 */
	private Thread jobNotifyTask;
	/**
	 * Link for the two-address AGV telegrams sent by 下发AGV作业指令, 下发AGV动作指令 and 下发AGV删除动作.
	 */
	public  SocketClient  sc;
	/**
	 * Link for the single-station AGV telegrams. It is created in the constructor only when
	 * agvOneEnabled is "1" with a positive port, and it is connected and disconnected along with
	 * the devices.
	 */
	public  SocketClientOne sco;
	/**
	 * lw logs the telegrams written to sc, and lwo those written to sco. The constructor sets both
	 * to level 3, the level every telegram log call here uses.
	 */
	LogWriter lw = new LogWriter("Axis", new File("D:\\tomcatLogs\\agv"),
			"{yyMM\\dd}AgvTwo.log");
	LogWriter lwo = new LogWriter("Axis", new File("D:\\tomcatLogs\\agvone"),
			"{yyMM\\dd}AgvOne.log");
	/**
	 * The order matters: log handlers and numbering first, then devices from XML, then the
	 * analyzer, then wiring. configureDevices needs the analyzer to exist, and the analyzer needs
	 * the filled device map and instContainers. The storage files and the optional settings are
	 * read last.
	 */
	JkManager(Element xml,File inventoryStoreDir,File warnLogDir,Element analyzerSettings)	throws DeviceNotFoundException, DuplicatedException, IOException {
		lw.setLogLevel(3);
		lwo.setLogLevel(3);
		instructionLogger = new LogHandler(warnLogDir,"指令日志");
		machineLogger = new LogHandler(warnLogDir,"设备日志");
		// The generator's state lives in wcsJobNo.ser under warnLogDir and is written back by
		// exit().
		noGenerator = new InstNoGenerator(new File(warnLogDir,"wcsJobNo.ser"),-19999,false);
		
		XmlHelper helper = new XmlHelper();
		helper.setPortManager( portConfig = new PortConfigure()
		);
		helper.setScannerManager(new ScanInputManager(this));
		
		
		// Local alias of the static registry, so configByXml fills JkManager.devices directly.
		Map<String,DeviceFacade> devices = JkManager.devices;
		helper.configByXml(xml,devices);
		
		// instContainers is assigned inline here. From this point it is non-null and is the same
		// map the analyzer returns lists from.
		analyzer = new InstAnalyzerImpl(devices,instContainers=new HashMap(2),xml,任务号托盘号映射表,analyzerSettings);
		
		configureDevices(devices.values().iterator());
		fieldBus = helper.fieldBusSystem;

		
		startProgramBeforeConnectDevices = xml.getAttributeValue("startProgramBeforeConnectDevices");
		
		pxx = xml.getAttributeValue("cells");
		// Storage is set up only when a directory is given and "cells" is non-empty. Otherwise the
		// three storage maps stay empty and the storage methods return early on their null
		// lookups. Errors inside makeStoreFiles are printed and not rethrown, so lines loaded
		// before a failure stay usable.
		if(inventoryStoreDir!=null && pxx!=null && pxx.length()>0){
			if(inventoryStoreDir.exists() || inventoryStoreDir.mkdirs()){
				try {
					makeStoreFiles(pxx,inventoryStoreDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
				databaseDir = new File(inventoryStoreDir,"wmcsdb");
			}else
				throw new IllegalArgumentException("无法创建用于存放库存文件的路径:"+inventoryStoreDir);
		}
		String x2 = xml.getAttributeValue("支持跨巷道转库");
		// Only the exact text "true" enables the option. A missing attribute or any other value
		// gives false.
		支持跨巷道转库 = x2!=null? "true".equals(x2): false;
		
		x2 = xml.getAttributeValue("允许多任务操作的入库库位");
		允许多任务操作的入库库位 = x2!=null&&x2.length()>0? Pattern.compile(x2): null;
		
		// The expected format is "key>regex" segments separated by ';'. For example
		// "3>0[12];4>0[34]" maps "3" to pattern 0[12]. Every segment must contain '>', otherwise
		// substring(0,-1) throws during construction.
		x2 = xml.getAttributeValue("可跨巷道转库排号");
		if(x2!=null && x2.length()>0){
			可跨巷道转库排号对照表 = new HashMap();
			for(String s: x2.split(";")){
				int i = s.indexOf('>');
				可跨巷道转库排号对照表.put(s.substring(0,i).trim(), Pattern.compile(s.substring(i+1).trim()));
			}
		}else
			可跨巷道转库排号对照表 = null;
		
		// The option stays true unless the attribute is exactly "false".
		x2 = xml.getAttributeValue("拣选自动生成回库指令");
		if(x2 != null)
			拣选自动生成回库指令 = !"false".equals(x2);
		
		// When agvOneEnabled is "1", agvServerPort_one must be a number, because Integer.parseInt
		// throws on a missing or non-numeric value.
		x2 = xml.getAttributeValue("agvOneEnabled");
		if(x2 != null && "1".equals(x2)){
			String ip = xml.getAttributeValue("agvServerIP_one");
			int port = Integer.parseInt(xml.getAttributeValue("agvServerPort_one"));
			if(ip != null && port > 0){
				sco = new SocketClientOne(ip, port, this, analyzer, lwo);
			}
		}
	}
	public void connectDevice() throws IOException {
		openOrCloseConnectionToDevice(Boolean.TRUE);
	}
	/**
	 * Gives each facade its back-references: the analyzer, and this object as listener, status
	 * observer and runtime recorder. Ddj devices also get this object as the empty-cell checker,
	 * AgvCar gets lw and AgvCarOne gets lwo.
	 */
	private void configureDevices(Iterator<DeviceFacade> iter) {
		for(DeviceFacade df;iter.hasNext();){
			df = iter.next();
			df.analyzer = analyzer;
			df.instLsnr = this;
			df.dso = this;
			df.runtimeLogger = this;
			if(df instanceof Ddj)
				((Ddj)df).库位状态检测接口 = this;
			if (df instanceof AgvCar) {
				((AgvCar)df).lw = lw;
			}
			if (df instanceof AgvCarOne) {
				((AgvCarOne)df).lw = lwo;
			}
		}
	}
	/**
	 * Builds two AGV双工 instructions with the same MES number "111", differing only in isDownAgv
	 * ("0" and "1"), and submits both with flag "0". excuteAGV sends nothing for the "0" one. For
	 * the "1" one it sends a combined telegram if the analyzer's MES lookup returns both, and a
	 * single one if it returns one.
	 */
	public void AGV双工测试148(){
		try {
			Instruction i = new Instruction(10000);
			i.setProducer("XK148");
			i.setCarrierLoc("XK148");
			i.setType("AGV双工");
			i.setStartAddr("1482");
			i.setPutDevice("1633");
			i.setGotoDevice("1481");
			i.setWeight(0);
			i.setQty(0);
			i.setMlkqty(0);
			i.setMesNO("111");
			i.setIsDownAgv("0");
			this.putInstruction(i,"0");

			Instruction i1 = new Instruction(10001);
			i1.setProducer("XK148");
			i1.setCarrierLoc("XK148");
			i1.setType("AGV双工");
			i1.setStartAddr("1482");
			i1.setPutDevice("1633");
			i1.setGotoDevice("1481");
			i1.setWeight(0);
			i1.setQty(0);
			i1.setMlkqty(0);
			i1.setMesNO("111");
			i1.setIsDownAgv("1");
			this.putInstruction(i1,"0");
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds two AGV单工 requests for different producers, each BUSY and carrying four station
	 * addresses, and submits them through the single-argument putInstruction. That method refuses
	 * a producer whose list is not empty, so repeating this while the first jobs are still held
	 * fails.
	 */
	public void AGV双工测试163(){
		try {
			Instruction i = new Instruction();
			i.setProducer("ZZRA111");
			i.setCarrierLoc("ZZRA111");
			i.setFzzOutAddr("711");
			i.setZzInAddr("111");
			i.setZzOutAddr("311");
			i.setFzzInAddr("511");
			i.setType("AGV单工");
			i.setIsDownAgv("1");
			i.setRemark("ZZRA111:叫料");
			i.setWeight(0);
			i.setAgvPriority(1);
			i.setStatus(Instruction.BUSY);
			i.setAgvDevice("1");
			i.setAgvJobNO("11");
			this.putInstruction(i);

			Instruction i1 = new Instruction();
			i1.setProducer("ZZRB121");
			i1.setCarrierLoc("ZZRB121");
			i1.setFzzOutAddr("721");
			i1.setZzInAddr("121");
			i1.setZzOutAddr("321");
			i1.setFzzInAddr("521");
			i1.setType("AGV单工");
			i1.setIsDownAgv("1");
			i1.setRemark("ZZRB121:叫料");
			i1.setWeight(0);
			i1.setAgvPriority(1);
			i1.setStatus(Instruction.BUSY);
			i1.setAgvDevice("1");
			i1.setAgvJobNO("22");
			this.putInstruction(i1);
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Commands take their parameters either as an Object[] (unpacked into args) or as arg itself.
	 * Cases that read args fail with a NullPointerException when arg is not an array. Several
	 * cases return a caught exception as the result instead of throwing, so the remote caller
	 * receives it as a value. Unknown IDs return OPERATION_NOT_DEFINED, and cases that break
	 * return null.
	 */
	public Object manageOperation(int commandID, Object arg,Object arg1) throws Exception{
		Object[] args = arg!=null && arg instanceof Object[]? (Object[])arg: null;
		switch(commandID){
			case 1:
				return getDevicesInfo(args);
			case 3:
				try{
					resetDevice(args[0],args[1]);
				}catch(IllegalStateException exp){
					return exp;
				}
				break;
			case 4:
				return getAllInstructions();
			case 5:
				try{
					if(args==null) break;
					// An empty or missing flag becomes "0", which is the value putInstruction
					// requires before it adds the instruction to the local list.
					if("".equals(args[1]) || args[1] == null){
						args[1] = "0";
					}
					if(args[0] instanceof Instruction){
						return putInstruction((Instruction)args[0],args[1]);
					}else if(args[0] instanceof List<?>) {
						for (Instruction i : (List<Instruction>) args[0]) {
							putInstruction(i, args[1]);
						}
					}
				}catch(IllegalStateException exp){
					return exp;
				}
				break;
			case 6:
				stopDevice(arg);
				break;
			case 7:
				return changeDebugLevel((Vector)arg);
			case 9:
				// finishInstruction changes the lists through delInstruction. Holding the
				// instContainers monitor makes the lookup and the removal one step, and the nested
				// lock inside delInstruction is reentrant.
				synchronized (instContainers) {
					finishInstruction((Instruction)arg);
				}
				break;
			case 10:
				Instruction delInst = (Instruction)arg;
				// An AGV单工 job whose status is not "0" and that has an AGV job number only gets a
				// delete telegram over sco. It is not removed from the local list in this branch.
				// Otherwise the feed station's task data is cleared and reported done before the
				// local delete. If the analyzer finds no device for the producer, nothing is
				// deleted.
				if("AGV单工".equals(delInst.getType())){
					if(!"0".equals(delInst.getStatus()) && delInst.agvJobNO!=null){
						// 已下发给AGV的指令，通知AGV删除
						System.out.println("调用单工位AGV接口删除指令");
						lwo.log("调用单工位AGV接口删除指令",3);
						下发AGV单工删除动作(Integer.parseInt(delInst.agvJobNO));
						break;
					}
					DeviceFacade feedStationDevice = analyzer.findDeviceByID(delInst.getProducer());
					if(feedStationDevice!=null) {
						if (feedStationDevice instanceof FeedStationDevice) {
							FeedStationDevice feedStationDevice1 = (FeedStationDevice) feedStationDevice;
							feedStationDevice1.清除设备上指令任务信息();
							//清除设备上指令任务信息之后上报mes任务完成
							feedStationDevice1.发送命令电报(1, -1, "任务完成");
						}
						delInstruction(delInst, true, "手工删除");
					}
					break;
				}
				delInstruction(delInst, true, "手工删除");
				break;
			case 11:
				return instructionLogger.maintainLog(((Character)args[0]).charValue(), (Calendar)args[1], (String)args[2], args.length>3? ((Integer)args[3]).intValue(): 1);
			case 12:
				return machineLogger.maintainLog(((Character)args[0]).charValue(), (Calendar)args[1], (String)args[2], args.length>3? ((Integer)args[3]).intValue(): 1);
			case 13:
				return Long.valueOf(getMotorRuntime((String)args[0], (Date)args[1], (Date)args[2]));
			case 14:
				// A null Properties argument is a query. The returned table is cloned before the
				// extra keys go in, so the port configuration's own table is left unchanged.
				Hashtable hashtable = portConfig.configurePort((Properties)arg);
				if(arg==null){
					hashtable = (Hashtable)hashtable.clone();
					hashtable.put("linkDevices", portConfig.getDevices());
					hashtable.put("availablePorts", portConfig.getAvailablePorts());
					return hashtable;
				}
				break;
			case 15:
				swtichOnline(args[0],((Boolean)args[1]).booleanValue());
				break;
			case 16:
				再次执行指令((Instruction)arg);
				break;
			case 17:	
				// Locks this object so two redirect requests cannot close and replace System.out
				// at the same time.
				synchronized(this){
					redirectSystemOut((String)arg1,(Integer)arg);
				}
				break;
			case 18:
				byte[] psw = (byte[])arg;
				// A wrong password comes back as an IllegalAccessException value rather than being
				// thrown.
				if(!Authorization.checkPassword(psw))
					return new IllegalAccessException("密码错误");
				break;
			case 19:	
				Authorization.changePassword((String)args[0],(String)args[1]);
				break;
			case 20:
				clearDeviceWarning(arg);
				break;
			case 21:
				优先执行指令((Instruction)arg);
				break;
			case 22:
				return fetchDeviceDetailMessage(arg);
			case 23:
				Stock stock = new Stock();
				stock.setPxx(pxx);
				return stock;
			case 24:
				return invetoryStoreItems.get((String)arg);
			case 25:
				return getStoreItemFor((StockCell)arg);
				
			case 26:
				StockCell cell = (StockCell)args[0];
				Boolean applyToLayer = (Boolean)args[1];
				Boolean applyToLine = (Boolean)args[2];
				updateCellData(cell, Boolean.TRUE.equals(applyToLayer), Boolean.TRUE.equals(applyToLine));
				break;
			case 28:
				return findDeviceByName(args[0]).pause(((Byte)args[1]).byteValue());
			case 29:
				Map map = new HashMap();
				Ssj ssj = (Ssj)findDeviceByName(arg);
				// Pallet number and job type are returned only when the device reports job type 50
				// and holds no current instruction. Otherwise the map is empty.
				if(ssj.jobType == 50 && ssj.getCurrentInst()==null) {
					map.put("palletNo", ssj.palletNo);
					map.put("jobType", ssj.jobType);
				}
				return map;
			case 30:
				String[] fromOrTos = (String[])arg;
				// Each returned flag is true when that device's job type is above 48 and it is not
				// running. An ID missing from the registry causes a NullPointerException.
				Boolean[] positions = new Boolean[fromOrTos.length];
				for (int i=0;i<positions.length;i++) {
					DeviceFacade df = devices.get(fromOrTos[i]);
					positions[i]= df.jobType>48 && !df.isRunning();
				}
				return positions;
			case 31:
				return findDeviceByName(arg).getDevice().getSignalValue();
			case 32:
				return 查找托盘所在设备((String)arg);
			case 33:
				// Shares the portConfig monitor with 重启状态通知线程, so connecting or disconnecting
				// never overlaps a restart of the notifier.
				synchronized (portConfig) {
					return openOrCloseConnectionToDevice((Boolean)arg);
				}
			case 37:
				return devices.get(arg).jobType;
			case 38:
				DeviceFacade devFacade = findDeviceByName(arg);
				Instruction instruction = null;
				// A device's last finished instruction is returned only when its job type is 50 or
				// it is not empty. Otherwise the result is null.
				if(devFacade.jobType == 50 || !devFacade.isEmpty())
					instruction = devFacade.lastFinishedInstruction;
				return instruction;	
			case 39:
				synchronized (instContainers) {
					// The Integer is compared with each instruction's getNo(), not with the job
					// number.
					deleteNotExecutedInstruction((Integer)arg);
				}
				break;
			case 40:
				synchronized (instContainers) {
					finishInstruction((Integer)args[0],(String)args[1]);
				}
				break;
			case 41:
				return ((SsXt)findDeviceByName(args[0]))
				.设定自动补足的空盘个数((TransDevice)findDeviceByName(args[1]),((Integer)args[2]).intValue(),((Integer)args[3]).intValue());
			case 42:
				return ((SsXt)findDeviceByName(args[0])).设定自动入空盘的个数(((Integer)args[1]).intValue());
			case 43:
				return ((SsXt)findDeviceByName(args[0])).拥堵预防功能设定(((Boolean)args[1]).booleanValue());
			case 44:
				((Ddj)findDeviceByName(arg)).手动确认放货完成();
				break;
			case 45:
				给LED屏发送信息((String)arg);
				break;
			case 46:
				return 监控和管理库位比对((String)arg);
			case 47:
				批量更改库位状态((String)args[0],(Vector)args[1]);
				break;
			case 48:
				((Sjt)findDeviceByName(args[0])).setWeight((String)args[1]);
				break;
			case 49:
				return set设备上的托盘号((String)args[0],(String)args[1],(args.length>2)?(String)args[2]:null);
			case 57:
				String[] reQuestFromOrTos = (String[])arg;
				List<Map> results = new ArrayList(reQuestFromOrTos.length);
				for (String reQuestFromOrTo : reQuestFromOrTos) {
					DeviceFacade df = findDeviceByName(reQuestFromOrTo);
					Instruction currInst = df.getCurrentInst();
					Map item = new HashMap();
					results.add(item);
					// Only Ddj devices get an "underIdle" entry, and other entries stay as empty
					// maps. Idle means online, no error message, no current instruction or an
					// outward one, and a queue that is empty or whose items all have null status.
					// The inner loop stops at the first non-null status, so count is 0 or 1.
					if((df instanceof Ddj)) {
						boolean underIdle = df.isOnline() && df.device.getErrorMsg()==null && (currInst==null || analyzer.isOutward(currInst));
						if (underIdle) {
							Queue queue = df.instQueue;
							if (queue != null) {
								underIdle = queue.size() == 0;
								if (!underIdle) {
									int count = 0;
									for (Enumeration items = queue.elements(); items.hasMoreElements(); ) {
										if (((Instruction) items.nextElement()).getStatus() != null) {
											count++;
											break;
										}
									}
									underIdle = count == 0;
								}
							}
						}
						item.put("underIdle",underIdle);
					}
				}
				return results;
			case 58:
				instruction = (Instruction)arg;
				// A fresh job number is drawn even when an existing match only has its job number
				// replaced. A match is an instruction of the same type and same from-cell in the
				// producer's list, and in that case null is returned.
				int generateNextJobNo = generateNextJobNo();
				instruction.setJobNo(generateNextJobNo);
				List<Instruction> insts = getInstsContainer(instruction);
				for(int ni=0;ni<insts.size();ni++){
					Instruction instr = insts.get(ni);
					if(instr.getType().equals(instruction.getType())&&instr.getFrom().equals(instruction.getFrom())){
						instr.setJobNo(instruction.getJobNo());
						return null;
					}
				}
				// A new entry gets the negated job number as its number and priority -2. It is
				// added to the list before the from-side Ddj receives it through 接收烟感处理任务.
				instruction.setNo(-generateNextJobNo);
				instruction.priority = -2;
				insts.add(instruction);
				analyzer.getDdjFrom(instruction).接收烟感处理任务(instruction);
				break;
			case 60:
				更改出入库口((Instruction)args[0],(String)args[1]);
				break;
			case 61:
				return 待通知状态指令;
			case 62:
				重启状态通知线程((Boolean)arg);
				break;
			case 63:
				return 获取指令操作设备的详细信息((Instruction)args[0],((Boolean)args[1]).booleanValue());
			case 65:
				return getThreadsStatus();
			case 66:
				delInst = (Instruction)arg;
				// For AGV双工, every instruction sharing this MES number is deleted, so both halves
				// of a paired job go together.
				if("AGV双工".equals(delInst.getType())){
					List<Instruction> mesInsts = analyzer.findInstructionByMesNo(delInst.getMesNO());
					for (int ni = 0; ni <mesInsts.size(); ni++) {
						delInstruction(mesInsts.get(ni), true, "手工删除");
					}
					break;
				}
				DeviceFacade feedStationDevice = analyzer.findDeviceByID(delInst.getProducer());
				if(feedStationDevice!=null) {
					if (feedStationDevice instanceof FeedStationDevice) {
						FeedStationDevice feedStationDevice1 = (FeedStationDevice) feedStationDevice;
						feedStationDevice1.清除设备上指令任务信息();
						//清除设备上指令任务信息之后上报mes任务完成
						feedStationDevice1.发送命令电报(1, -1, "任务完成");
					}
					//删除本地指令
					delInstruction(delInst, true, "手工删除");
				}
				break;
			case 67:
				修改AGVOne优先级((Instruction)arg);
				break;
			case 70:
				System.out.println(((Integer)args[0]).intValue()==1);
				AGV双工测试163();
				return null;
			case 80:
				return null;
			case 81:
				AGV双工测试163();
				return null;
			case 1000:
				try{// 设备启动暂停
					下发设备启动暂停动作(args[0],args[1]);
				}catch(IllegalStateException exp){
					return exp;
				}
				break;
			case 1001:
			case 1002:
				try{
					// Accepts either {instruction or list, flag} or a bare instruction or list, in
					// which case the flag defaults to "0". Unlike case 5, the instruction number
					// is not returned.
					if(args!=null){
						if("".equals(args[1]) || args[1] == null){
							args[1] = "0";
						}
					}else{
						args = new Object[2];
						if(arg instanceof Instruction){
							args[0]=(Instruction)arg;
						}else if(arg instanceof List<?>){
							args[0]=(List<Instruction>)arg;
						}
						args[1]="0";
					}
					if(args[0] instanceof Instruction){
						putInstruction((Instruction)args[0],args[1]);
					}else if(args[0] instanceof List<?>) {
						for (Instruction i : (List<Instruction>) args[0]) {
							putInstruction(i, args[1]);
						}
					}
				}catch(IllegalStateException exp){
					return exp;
				}
				break;
			case 1003:
				try{// 报工完成
					if(args!=null){
						if("".equals(args[1]) || args[1] == null){
							args[1] = "0";
						}
					}else{
						args = new Object[2];
						if(arg instanceof Instruction){
							args[0]=(Instruction)arg;
						}else if(arg instanceof List<?>){
							args[0]=(List<Instruction>)arg;
						}
						args[1]="0";
					}
					// Each instruction is looked up by its work order. A missing one throws a
					// RuntimeException that the IllegalStateException handler does not catch, so
					// it reaches the caller.
					synchronized (instContainers) {
						if(args[0] instanceof Instruction){
							finishInstructionMes((Instruction)args[0]);
						}else if(args[0] instanceof List<?>) {
							for (Instruction i : (List<Instruction>) args[0]) {
								finishInstructionMes(i);
							}
						}
					}
				}catch(IllegalStateException exp){
					return exp;
				}
				break;
				//设备报工启动停止
			case 1004:
				try{
					// Here every exception, not only IllegalStateException, is returned as the
					// result.
					设备报工启动停止(args[0],args[1],args[2]);
				}catch(Exception exp){
					return exp;
				}
				break;
			default:
				return OPERATION_NOT_DEFINED;
		}
		return null;
	}
	/**
	 * Produces a dump of the application's own threads. Names containing '-' or a space, or ending
	 * in ']', are skipped, which drops default names such as "Thread-3" but keeps "stateChecker".
	 * Threads in the "system" group, or whose group name equals their own name, are skipped too.
	 */
	private String getThreadsStatus(){
		StringWriter writer = new StringWriter();
		for(Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] elements = entry.getValue();
			if(elements.length>0) {
				Thread thread = entry.getKey();
				String name = thread.getName();
				if(name.indexOf('-')<0 && name.indexOf(' ')<0 && !name.endsWith("]")){
					String threadGroupName = thread.getThreadGroup().getName();
					if(!(threadGroupName.equals("system") || threadGroupName.equals(name))) {
						writer.write(name);
						writer.write('\t');
						writer.write(thread.getState().toString());
						writer.write('\n');
						for (StackTraceElement element : elements) {
							writer.write('\t');
							writer.write(element.getClassName());
							writer.write('.');
							writer.write(element.getMethodName());
							int lineNumber = element.getLineNumber();
							// A negative line number from StackTraceElement means it is unknown or
							// the frame is native, so the line text is left out.
							if (lineNumber >= 0) {
								writer.write(" 行：");
								writer.write(String.valueOf(lineNumber));
							}
							writer.write('\n');
						}
						writer.write('\n');
					}
				}
			}
		}
		return writer.getBuffer().toString();
	}
	/**
	 * Gives the same idle answer per entrance as operation 57. Each ID must exist, because
	 * findDeviceByName throws for an unknown one.
	 */
	private List<Map> get出入库口设备状态(String[] reQuestFromOrTos){
		List<Map> results = new ArrayList(reQuestFromOrTos.length);
		for (String reQuestFromOrTo : reQuestFromOrTos) {
			DeviceFacade df = findDeviceByName(reQuestFromOrTo);
			Instruction currInst = df.getCurrentInst();
			Map item = new HashMap();
			results.add(item);
			if((df instanceof Ddj)) {
				boolean underIdle = df.isOnline() && df.device.getErrorMsg()==null && (currInst==null || analyzer.isOutward(currInst));
				if (underIdle) {
					Queue queue = df.instQueue;
					if (queue != null) {
						underIdle = queue.size() == 0;
						if (!underIdle) {
							int count = 0;
							for (Enumeration items = queue.elements(); items.hasMoreElements(); ) {
								if (((Instruction) items.nextElement()).getStatus() != null) {
									count++;
									break;
								}
							}
							underIdle = count == 0;
						}
					}
				}
				item.put("underIdle",underIdle);
			}
		}
		return results;
	}
	/** 向LED屏发送信息，也可重启计算机 */
	private void 给LED屏发送信息(String msg) throws IOException {
		// The exact text "restartComputer" runs an operating-system restart command instead of
		// talking to any screen.
		if(msg.equals("restartComputer")) {
			Runtime.getRuntime().exec("shutdown -r -t 00 -c \"restart tomcat\" -f -d up:1:1");
			return;
		}
		// Each text line is either "key#action" for one screen or an action for all screens. With
		// no '#', indexOf gives -1 and the whole line is the action. A leading '#' (i == 0) also
		// means all screens. For example "A1#开机" targets screen A1, and "#重启" restarts every
		// screen.
		for(StringTokenizer st=new StringTokenizer(msg,"\r\n");st.hasMoreTokens();){
			String message = st.nextToken();
			int i = message.indexOf('#');
			String actualMessage = message.substring(i + 1);
			if (i > 0){
				String key = message.substring(0,i).trim();
				if(actualMessage.equals("关机"))
					Screen.getScreenInstance(key).关机();
				else if(actualMessage.equals("开机"))
					Screen.getScreenInstance(key).开机();
				else if(actualMessage.equals("默认信息"))
					Screen.getScreenInstance(key).showInitialMessage();
				else if(actualMessage.equals("删节目"))
					Screen.getScreenInstance(key).删节目();
				else
					Screen.writeMessage(key, actualMessage) ;
			}else{
				if(actualMessage.equals("关机"))
					Screen.全部关机();
				else if(actualMessage.equals("开机"))
					Screen.全部开机();
				else if(actualMessage.equals("默认信息"))
					Screen.showInitialMessages();
				else if(actualMessage.equals("重启"))
					Screen.restartAll();
				else
					Screen.writeMessage(null, actualMessage);
			}
		}
	}
	/**
	 * 接收到上位WMS设置的托盘号
	 * @param deviceName
	 * @param newPalletNo 新的托盘号，为null时表示返回原托盘号，为空字符串时表示托盘已经拿走
	 * @param palletNoBeforChanged 修改前的托盘号，不一致则报错
	 */
	private String set设备上的托盘号(String deviceName,String newPalletNo,String palletNoBeforChanged) {
		// With a null new value the current pallet number is only read back. Otherwise the
		// caller's previous value must equal the device's current one, with null matching only
		// null, or an IllegalStateException reaches the caller. An empty new value is passed on as
		// null.
		DeviceFacade df = findDeviceByName(deviceName);
		if(newPalletNo==null)
			return df.palletNo;
		String oldPalletNo = palletNoBeforChanged;
		String pno = df.palletNo;
		if(pno!=null && !pno.equals(oldPalletNo) || pno==null && oldPalletNo!=null)
			throw new IllegalStateException("修改前的托盘号"+(oldPalletNo!=null? oldPalletNo: "")+"不同于设备 "+df+" 当前记录的托盘号"+(pno!=null?pno:"")+"。请确认设备是否正确。");
		if(df.debug>1) df.debug("手工输入条码 "+newPalletNo);
		// The change goes through the same path as a scanner read, with the manual flag set to
		// true.
		df.通知扫到条码(newPalletNo.length()>0? newPalletNo: null,true);
		return null;
	}
	/**
	 * Runs under the portConfig monitor. It interrupts the current notifier and waits up to three
	 * 2-second sleeps for it to end, and throws if it is still alive. The pending queue is then
	 * reused by the new NotifyThread.
	 */
	private void 重启状态通知线程(Boolean firstInstIsDuplicated) {
		synchronized (portConfig) {
			Thread thread = jobNotifyTask;
			if(thread != null) {
				jobNotifyTask = null;
				thread.interrupt();
				for(int count=0;count<3 && thread.isAlive();) {
					try {
						Thread.sleep(2000);
						count++;
					} catch (Exception ex) {
						break;
					}
				}
				if(thread.isAlive())
					throw new RuntimeException("中断失败");
			}
			synchronized(待通知状态指令){
				// When asked, the head of the pending queue is dropped before the new thread
				// starts, so that entry is never resent.
				if(Boolean.TRUE.equals(firstInstIsDuplicated) && !待通知状态指令.isEmpty()) {
					待通知状态指令.removeFirst();
				}
			}
			jobNotifyTask = thread = new NotifyThread(待通知状态指令,instructionLogger,instructionStatusReceiver);
			thread.start();
		}
	}
	/**
	 * First looks for a TransDevice whose preAddr or preAddr2 equals the cell at the requested
	 * end. Failing that, it asks the analyzer for the Ssj at that end.
	 */
	private Object 获取指令操作设备的详细信息(Instruction inst,boolean fromEndpoint) {
		StockCell sc = fromEndpoint? inst.getFrom(): inst.getTo();
		if(sc!=null){
			for(DeviceFacade df: devices.values()) {
				if(df instanceof TransDevice) {
					TransDevice td = (TransDevice)df;
					if(td.preAddr!=null && td.preAddr.equals(sc))
						return td.获取详细状态信息();
					if(td.preAddr2!=null && td.preAddr2.equals(sc))
						return td.获取详细状态信息();
				}
			}
			DeviceFacade df = fromEndpoint? analyzer.getSsjFrom(inst): analyzer.getSsjTo(inst);
			return df!=null? df.获取详细状态信息(): null;
		}else{
			DeviceFacade df;
			try {
				df = fromEndpoint? analyzer.getSsjTo(inst): analyzer.getSsjFrom(inst);
			}catch(Exception e) {
				df = fromEndpoint? analyzer.getSsjFrom(inst): analyzer.getSsjTo(inst);
			}
			return (df!=null?df.获取详细状态信息(): null);
		}
	}
	/**
	 * Finds the locally held instruction and logs the request with its job number and current
	 * priority. An instruction that no longer exists throws IllegalStateException.
	 */
	private void 优先执行指令(Instruction comeInst){
		Instruction inst = find本地指定对象(comeInst);
		if(inst==null)
			throw new IllegalStateException("指令不再存在");
		StringBuffer sb = new StringBuffer("优先执行").append(' ').append(inst);
		sb.append("\t任务号 ").append(inst.getJobNo())
		.append("\t之前优先级 ").append(inst.priority);
		instructionLogger.log(sb);
	}
	/**
	 * indexOf matches through Instruction.equals. The stored object is returned, not the caller's
	 * copy, so later changes act on what the devices see.
	 */
	private Instruction find本地指定对象(Instruction comeInst){
		Instruction inst = null;
		synchronized (instContainers) {
			List<Instruction> insts = getInstsContainer(comeInst);
			if(insts!=null){
				int index = insts.indexOf(comeInst);
				if(index>=0)
					inst = insts.get(index);
			}
		}
		return inst;
	}
	/**
	 * The new entrance is checked on a clone first, so a failed check leaves the stored
	 * instruction untouched. Only then is the stored one moved with changeEntrance.
	 */
	private void 更改出入库口(Instruction comeInst,String newProducer) {
		Instruction inst = (Instruction)comeInst.clone();
		inst.setProducer(newProducer);
		boolean outward = analyzer.isOutward(inst);
		检查出入库口正确性(inst, outward, !outward && analyzer.isInward(inst));

		inst = find本地指定对象(comeInst);
		if(inst==null)
			throw new RuntimeException("指令不再存在");
		analyzer.changeEntrance(inst,newProducer);
	}
	/**
	 * Only devices that are loaded or running count. A device matches when its own pallet number
	 * or its current instruction's carrier equals the pallet, and the first match in ID order is
	 * returned.
	 */
	private String 查找托盘所在设备(String palletNo) {
		DeviceFacade df = null;
		for(DeviceFacade df2: devices.values()) {
			if(!df2.isEmpty() || df2.isRunning()) {
				if(palletNo.equals(df2.palletNo)) {
					df = df2;
					break;
				}
				Instruction inst = df2.getCurrentInst();
				if(inst!=null && palletNo.equals(inst.getCarrier())) {
					df = df2;
					break;
				}
			}
		}
		return(df!=null? df.getID(): null);
	}
	/**
	 * Each row holds [cell number, pallet number, flag]. A null flag clears the cell, "0" sets the
	 * pallet with zyl 0, and anything else sets zyl 1. For example ["010305","T9","1"] marks the
	 * cell occupied by T9. The line must be configured, because an unknown line causes a
	 * NullPointerException.
	 */
	private void 批量更改库位状态(String line,Vector<Vector> list) {
		StockCell[] sites = invetoryStoreItems.get(line);
		for(int i=0;i<sites.length;i++) {
			StockCell sc = sites[i];
			String kwbh = sc.getKwbh();
			for(int j=list.size()-1;j>=0;j--) {
				Vector item = list.get(j);
				if(!item.get(0).equals(kwbh))
					continue;
				String tpbh = (String)item.get(2);
				if(tpbh!=null) {
					sc.setTpbh((String)item.get(1));
					sc.setZyl(tpbh.equals("0")?0:1);
				}else {
					sc.setTpbh(null);
					sc.setZyl(0);
				}
				// The matched row is removed from the caller's Vector, so each row applies to at
				// most one cell and the list shrinks as it goes.
				list.remove(j);
				break;
			}
		}
		File file = inventoryStoreFiles.get(line);
		short[] cAndL = columnAndLayerCntOfLines.get(line) ;
		// The whole line array is rewritten in one call after all cells are updated.
		InventoryWriteThread.writeOnce(file, cAndL[0], cAndL[1], sites);
	}
	/**
	 * Fetches the remote view of a line (request 100, operation 3) and, for each local cell,
	 * builds [cell number, remote pallet, remote empty flag (default "0"), local zyl as "0"/"1"].
	 * Remote rows for cells not configured locally are dropped. A failed request throws with the
	 * returned value as its message.
	 */
	private Vector 监控和管理库位比对(String line) {
		Vector list;
		ObjectFromServlet result = RemoteAccesser.commitRequest(100, 3, line);
		if(result.isSuccess())
			list = (Vector)result.getReturnedValue();
		else
			throw new RuntimeException("调用管理服务出错："+result.getReturnedValue());
			
		Vector newList = new Vector();
		StockCell[] sites = invetoryStoreItems.get(line);
		for(int i=0;i<sites.length;i++) {
			StockCell sc = sites[i];
			String kwbh = sc.getKwbh(),tpbh = null;
			String isEmpty = "0";
			for(int j=list.size()-1;j>=0;j--) {
				Vector item = (Vector)list.get(j);
				if(item.get(0).equals(kwbh)) {
					tpbh = (String)item.get(1);
					isEmpty = (String)item.get(2);
					list.remove(j);
					break;
				}
			}
			Vector row = new Vector(4);
			row.add(kwbh);
			row.add(tpbh);
			row.add(isEmpty);
			row.add(sc.getZyl()==0? "0": "1");
			newList.add(row);
		}
		return newList;
	}
	private void 再次执行指令(Instruction comeInst){
		DeviceFacade df = devices.get(comeInst.getProducer());
		// 判断是不是AGV单工，是AGV单工需要特殊处理
		Instruction inst = find本地指定对象(comeInst);
		// The local copy must match both by equals and by getNo(). Otherwise the request is
		// rejected.
		if(inst==null || inst.getNo()!=comeInst.getNo())
			throw new RuntimeException("本地任务列表中未找到目标指令");
		// Only AGV单工 jobs are actually re-sent, and they use the caller's copy of the addresses
		// and MES number.
		if("AGV单工".equals(comeInst.getType())){
			excuteAGVOne(comeInst);
		}
		StringBuffer sb = new StringBuffer("再次执行").append(' ').append(inst);
		sb.append("\t任务号 ").append(inst.getJobNo());
		sb.append("\t步骤 ").append(inst.step);
		// If writing the log line fails, one more attempt is made with the failure message
		// appended, and the original exception is rethrown.
		try {
			instructionLogger.log(sb);
		}catch(RuntimeException ex) {
			sb.append("\t失败：").append(ex.getMessage());
			instructionLogger.log(sb);
			throw ex;
		}
	}
	
	/**
	 * Entry point for MES and two-address AGV instructions, used by operations 5, 1001 and 1002.
	 * isClean must not be null, because it is read with toString(). Dispatch is by type: AGV双工
	 * goes to excuteAGV, AGV单工 to excuteAGVOne, and 清洗上料 and 清洗下料 to the device's 下发MES指令. Any
	 * other type is rejected after numbering.
	 */
	public int putInstruction(Instruction inst,Object isClean) throws IllegalAccessException{
		if(exited) {
			System.out.println("退出时，还接收到指令 "+inst);
			return 0;
		}
		DeviceFacade df = devices.get(inst.getProducer());
		if(df==null){
			inst.setStatus(null);//探测后不在执行，设置为空，调用删除接口进行删除
			throw new IllegalArgumentException("设备未找到，查看配置文件");
		}
		
		if ("设备开关".equals(inst.getType())) {
		}
		boolean special = "专机".equals(inst.getType());
		boolean clean = "清洗".equals(inst.getType());
		boolean engrave = "刻字".equals(inst.getType());
		boolean pack = "包装".equals(inst.getType());
		boolean codePlate = "码盘".equals(inst.getType());
		/** AGV双工*/
		boolean agvDouble = "AGV双工".equals(inst.getType());
		/** AGV单工*/
		boolean agvSingle = "AGV单工".equals(inst.getType());
		/**清洗上料*/
		boolean cleanUp = "清洗上料".equals(inst.getType());
		/**清洗下料*/
		boolean cleanDowm = "清洗下料".equals(inst.getType());
		// A non-empty work order on the five work-order types must be new. One the analyzer
		// already knows is rejected before anything is stored.
		if ((special||clean||engrave||pack||codePlate) && inst.getWorkorder()!=null
				&& !"".equals(inst.getWorkorder().trim())
				&& analyzer.findInstructionByWorkOrder(inst.getWorkorder())!=null) {
			// 工单号已存在时不允许重复新增
			throw new IllegalArgumentException("新增工单指令工单号已经存在,设备:" +
					inst.getProducer()+
					"工单号："+
					inst.getWorkorder());
		}
		List<Instruction> insts;
		synchronized (instContainers){
			//根据AGV走向，找到本地记录的走向
			Instruction tempinst=analyzer.findBy(null, inst.getJobNo());
			if(tempinst!=null&&!tempinst.getProducer().equals(inst.getProducer())){
				analyzer.changeEntrance(tempinst, inst.getProducer());
			}
			insts = getInstsContainer(inst);
			// A repeat of a stored instruction only refreshes the stored fields and returns its
			// existing number.
			if(duplicationCheck(inst, insts))
				return inst.getNo();
			if((cleanUp||cleanDowm)&&insts.size()>0){
				throw new IllegalArgumentException("此设备上的指令没完成，不能生成新指令");
			}
		}
		// A number of 0 marks a new instruction. It gets a job number, and its number becomes the
		// negative of that, so job number 120 gives number -120.
		if(inst.getNo()==0){
			inst.setJobNo(generateNextJobNo());
			inst.setNo(-inst.getJobNo());
		}else if(inst.getJobNo()<=0)
			inst.setJobNo(generateNextJobNo());
		
		// The instruction is held locally only when it has a status and the flag is "0". The start
		// time recorded here feeds the "耗时" figure in completion and delete logs.
		if(inst.getStatus()!=null && "0".equals(isClean.toString())){
			insts.add(inst);
			inst.setStartToExecuteTime(System.currentTimeMillis());
		}
		try {
			if (agvDouble) {
				excuteAGV(inst);
			} else if (agvSingle) {
				excuteAGVOne(inst);
			} else if (cleanUp) {
				df.下发MES指令(inst);
			} else if (cleanDowm) {
				df.下发MES指令(inst);
			} else {
				throw new IllegalArgumentException("不可识别的指令类型：" + inst.getType());
			}
		} catch (Exception ex) {
			synchronized (instContainers){
				insts.remove(inst);
			}
			throw ex;
		}
		return inst.getNo();
	}
	
	/**
	 * A work order is passed to the device only while none of the five work-order types in the
	 * list is BUSY. One running work order holds back the next.
	 */
	void 下发MES工单(Instruction inst,List<Instruction> insts, DeviceFacade df){
		boolean enable = true;
		for(int pi=0;pi<insts.size();pi++){
			Instruction fetchi = insts.get(pi);
			if(("专机".equals(fetchi.getType())||"清洗".equals(fetchi.getType())||"刻字".equals(fetchi.getType())||"包装".equals(fetchi.getType())||"码盘".equals(fetchi.getType()))&&Instruction.BUSY.equals(fetchi.getStatus())){
				enable=false;
				break;
			}

		}
		if(enable){
			df.下发MES工单任务(inst);
		}
	}
	
	/**
	 * Entry point for single-station AGV jobs. A producer with any instruction still in its list
	 * is refused. On any failure the feed station is cleared and reported done, the instruction is
	 * deleted locally, and the exception is rethrown.
	 */
	public int putInstruction(Instruction inst) throws	IllegalAccessException{
		if(exited) {
			System.out.println("退出时，还接收到指令 "+inst);
			return 0;
		}
		DeviceFacade df = devices.get(inst.getProducer());
		if(df==null){
			inst.setStatus(null);//探测后不在执行，设置为空，调用删除接口进行删除
			throw new IllegalArgumentException("设备未找到，查看配置文件");
		}
		/** AGV单工*/
		boolean agvSingle = "AGV单工".equals(inst.getType());
		
		List<Instruction> insts;
		synchronized (instContainers){
			//根据AGV走向，找到本地记录的走向
			Instruction tempinst=analyzer.findBy(null, inst.getJobNo());
			if(tempinst!=null&&!tempinst.getProducer().equals(inst.getProducer())){
				analyzer.changeEntrance(tempinst, inst.getProducer());
			}
			insts = getInstsContainer(inst);
			if(duplicationCheck(inst, insts)) // 这里是去重
				return inst.getNo();
			if((agvSingle)&&insts.size()>0){
				throw new IllegalArgumentException("此设备上的指令没完成，不能生成新指令");
			}
		}

		
		if(inst.getNo()==0){
			inst.setJobNo(generateNextJobNo());
			inst.setNo(-inst.getJobNo());
			// A new job's MES number is set to its job number. excuteAGVOne parses this as the
			// telegram key.
			inst.setMesNO(String.valueOf(inst.getJobNo()));

		}else if(inst.getJobNo()<=0)
			inst.setJobNo(generateNextJobNo());
		
		if(inst.getStatus()!=null){
			insts.add(inst);
			inst.setStartToExecuteTime(System.currentTimeMillis());} // 这里创建了一条指令信息暂存在内存中
		try {
			// Other types are rejected inside the try, so they also go through the clean-up in the
			// catch block.
			if (!agvSingle) {
				throw new IllegalArgumentException("不可识别的指令类型：" + inst.getType());
			}
			excuteAGVOne(inst);
		} catch (Exception ex) {
			//删除指令和工单运行报工
			DeviceFacade feedStationDevice = analyzer.findDeviceByID(inst.getProducer());
			if (feedStationDevice != null) {
				if (feedStationDevice instanceof FeedStationDevice) {
					FeedStationDevice feedStationDevice1 = (FeedStationDevice) feedStationDevice;
					feedStationDevice1.清除设备上指令任务信息();
					//清除设备上指令任务信息之后上报mes任务完成
					feedStationDevice1.发送命令电报(1, -1, "任务完成");
				}
				delInstruction(inst, true, "下发NDC失败后,系统删除");
			}
			throw ex;
		}
		return inst.getNo();
		
	}
	
	/**
	 * Sends only when this instruction has isDownAgv "1". With two instructions sharing the MES
	 * number, the "0" one supplies qhd1, dld1 and fhd1 (start, put, goto) and the "1" one supplies
	 * qhd2, dld2 and fhd2. The telegram is sent with phase 1. With one instruction, phase 2 is
	 * sent with its own three addresses and zeros in the second slots. Any other count sends
	 * nothing.
	 */
	public void excuteAGV(Instruction inst){
		String isDownAgv = inst.isDownAgv;
		List<Instruction> instructions = analyzer.findInstructionByMesNo(inst.getMesNO());
		if(isDownAgv.equals("1")){
			int fr_agv_address = 0;
			int fr1_agv_address = 0;
			int emptyback_agv_address = 0;
			int behind_agv_mesno = 0;
			int empty_agv_address = 0;
			int empty_back_agv_address = 0;
			// For example, with both halves of the 148 test job the first-slot addresses are 1482,
			// 1633 and 1481, and the second-slot addresses are the same three values.
			if(instructions.size()==2){
				for (Instruction temp : instructions){
					if(temp.isDownAgv.equals("0")){
						fr_agv_address = Integer.parseInt(temp.getStartAddr());
						emptyback_agv_address = Integer.parseInt(temp.getPutDevice());
						empty_back_agv_address = Integer.parseInt(temp.getGotoDevice());
					}else{
						fr1_agv_address = Integer.parseInt(temp.getStartAddr());
						empty_agv_address = Integer.parseInt(temp.getPutDevice());
						behind_agv_mesno = Integer.parseInt(temp.getGotoDevice());
					}
				}
				this.下发AGV作业指令(Integer.parseInt(inst.getMesNO()),1,fr_agv_address,fr1_agv_address,emptyback_agv_address,empty_agv_address,empty_back_agv_address,behind_agv_mesno);
			}else if(instructions.size()==1){
				this.下发AGV作业指令(Integer.parseInt(inst.getMesNO()),2,Integer.parseInt(inst.getStartAddr()),0,Integer.parseInt(inst.getPutDevice()),0,Integer.parseInt(inst.getGotoDevice()),0);
			}
		}
	}

	/**
	 * Builds the four addresses of the single-station telegram. For isDownAgv "1" the order is
	 * fzzOutAddr, zzInAddr, zzOutAddr, then fzzInAddr or an address derived from the station, with
	 * type 1. Otherwise only the first two are filled and type 2 is used. For the first 163 test
	 * job the slots are 711, 111, 311 and 511. All address strings and the MES number must parse
	 * as integers.
	 */
	public void excuteAGVOne(Instruction inst){
		String isDownAgv = inst.isDownAgv;
		int qhd1 = 0;
		int fhd1 = 0;
		int qhd2 = 0;

		int fhd2 = Integer.parseInt(inst.getFzzOutAddr());
		int qhd1t = Integer.parseInt(inst.getZzInAddr());
		if(isDownAgv.equals("1")){
			fhd1 = Integer.parseInt(inst.getZzOutAddr());
			// With no fzzInAddr, the last slot is the AGV address the analyzer finds for the feed
			// station's lastDevice. If no device is found for the producer, the slot stays 0.
			if(inst.getFzzInAddr()==null||"".equals(inst.getFzzInAddr())){
				// 未指定时按设备的上一个设备查找AGV地址
				DeviceFacade feedStationDevice = analyzer.findDeviceByID(inst.getProducer());
				if (feedStationDevice != null) {
					// The producer's device must be a FeedStationDevice, or the cast throws
					// ClassCastException.
					FeedStationDevice fs = (FeedStationDevice) feedStationDevice;
					System.out.print("111:"+fs.getID());
					System.out.println(fs.lastDevice);
					String fr_agv_address = analyzer.findAgvAddressByDevice(fs.lastDevice);
					System.out.println("fr_agv_address:"+fr_agv_address);
					qhd2 = Integer.parseInt(fr_agv_address);
				}

			}else{
				qhd2 = Integer.parseInt(inst.getFzzInAddr());
			}
			this.下发AGV单工作业指令(Integer.parseInt(inst.getMesNO()),1,fhd2,qhd1t,fhd1,qhd2);
		}else{
			this.下发AGV单工作业指令(Integer.parseInt(inst.getMesNO()),2,fhd2,qhd1t,fhd1,qhd2);
		}
	}
	
	/**
	 * Raises the held job's AGV priority by one and sends the new value with its AGV job number,
	 * for example 3 becomes 4. At 7 or above it throws instead. A job that is no longer held
	 * locally also throws.
	 */
	private void 修改AGVOne优先级(Instruction comeInst) {
		Instruction inst = find本地指定对象(comeInst);
		if(inst!=null){
			int newPriority = inst.getAgvPriority();
			int nnewPriority = 0;
			if(newPriority<7){
				nnewPriority = newPriority + 1;
				int mesNo = Integer.parseInt(inst.agvJobNO);
				inst.setAgvPriority(nnewPriority);
				//下发修改优先级电报
				this.下发AGV单工修改指令优先级(nnewPriority,mesNo);

			}else{
				throw new IllegalStateException("指令优先级已经最大");
			}
		}else
			throw new IllegalStateException("指令不再存在");
	}

	/**
	 * Two uppercase hex digits for 0 to 255, for example 10 gives "0A" and 200 gives "C8".
	 */
	String hexToString(int i){
		return(i<16?"0"+Integer.toHexString(i):Integer.toHexString(i)).toUpperCase();
	}
	/**
	 * Negative index or phase values are ignored without sending. Both values are cut to their low
	 * 16 bits and written high byte first into a fixed frame on sc.
	 */
	public void 下发AGV动作指令(int phase,int index){
		if(index<0 ||phase<0) return;

		byte index1 = (byte)IntToHexHigh(index);
		byte index2 = (byte)IntToHexLow(index);
		byte phase1 = (byte)IntToHexHigh(phase);
		byte phase2 = (byte)IntToHexLow(phase);

		// Fixed leading bytes, then the index bytes, two more fixed bytes, then the phase bytes.
		// For example index 300 contributes 0x01 and 0x2C.
		byte[] dados = {-121, -51, 0, 8, 0, 10, 0, 1, 0, 109, 0, 6, index1, index2, 1, 20, phase1, phase2};
		lw.log("反馈agv动作数据--index:"+hexToString(index1&0xFF)+hexToString(index2&0xFF)+",phase:"+hexToString(phase1&0xFF)+hexToString(phase2&0xFF),3);
		sc.write(dados);
		System.out.println("反馈agv动作数据:"+Bytes2HexString(dados));
	}

	/**
	 * 下发AGV单工动作指令接口
	 * @param phase  状态
	 * @param index  AGV编号
	 */
	public void 下发AGV单工动作指令(int phase,int index){
		// Same layout and checks as 下发AGV动作指令, but it goes out on sco and one fixed byte of the
		// frame differs.
		if(index<0 ||phase<0) return;

		byte index1 = (byte)IntToHexHigh(index);
		byte index2 = (byte)IntToHexLow(index);
		byte phase1 = (byte)IntToHexHigh(phase);
		byte phase2 = (byte)IntToHexLow(phase);

		byte[] dados = {-121, -51, 0, 8, 0, 10, 0, 1, 0, 109, 0, 6, index1, index2, 1, 18, phase1, phase2};
		lwo.log("反馈agv动作数据--index:"+hexToString(index1&0xFF)+hexToString(index2&0xFF)+",phase:"+hexToString(phase1&0xFF)+hexToString(phase2&0xFF),3);
		sco.write(dados);
		System.out.println("反馈agv动作数据:"+Bytes2HexString(dados));
	}

	/**
	 * 下发AGV删除指令
	 * @param index  AGV任务号
	 */
	public void 下发AGV删除动作(int index){
		// A negative task number sends nothing. Otherwise the low 16 bits of the number are
		// appended high byte first to a fixed frame and written to sc.
		if(index<0) return;

		byte index1 = (byte)IntToHexHigh(index);
		byte index2 = (byte)IntToHexLow(index);

		byte[] dados = {-121, -51, 0, 8, 0, 6, 0, 1, 0, 110, 0, 2, index1, index2};
		lw.log("下发agv删除指令--index:"+hexToString(index1&0xFF)+hexToString(index2&0xFF),3);
		sc.write(dados);
		System.out.println("下发agv删除指令:"+Bytes2HexString(dados));
	}

	/**
	 * 下发AGV单工删除指令
	 * @param index  AGV任务号
	 */
	public void 下发AGV单工删除动作(int index){
		// Byte for byte the same frame as 下发AGV删除动作. Only the link (sco) and the log writer (lwo)
		// differ.
		if(index<0) return;

		byte index1 = (byte)IntToHexHigh(index);
		byte index2 = (byte)IntToHexLow(index);

		byte[] dados = {-121, -51, 0, 8, 0, 6, 0, 1, 0, 110, 0, 2, index1, index2};
		lwo.log("下发agv删除指令--index:"+hexToString(index1&0xFF)+hexToString(index2&0xFF),3);
		sco.write(dados);
		System.out.println("下发agv删除指令:"+Bytes2HexString(dados));
	}

	/**
	 * 下发AGV作业指令接口
	 * @param index  任务号
	 * @param phase  任务类型
	 * @param qhd1  取货地1
	 * @param qhd2  取货地2
	 * @param dld1  倒料地1
	 * @param dld2  倒料地2
	 * @param fhd1  放货地1
	 * @param fhd2  放货地2
	 */
	public void 下发AGV作业指令(int index,int phase,int qhd1,int qhd2,int dld1,int dld2,int fhd1,int fhd2){
		// Each of the eight values is cut to its low 16 bits and split high byte first. For
		// example qhd1 1482 becomes 0x05, 0xCA. Both a decimal and a hex form are printed before
		// the frame goes to sc.
		byte index1 = (byte)IntToHexHigh(index);
		byte index2 = (byte)IntToHexLow(index);
		byte phase1 = (byte)IntToHexHigh(phase);
		byte phase2 = (byte)IntToHexLow(phase);
		byte qhd11 = (byte)IntToHexHigh(qhd1);
		byte qhd12 = (byte)IntToHexLow(qhd1);
		byte qhd21 = (byte)IntToHexHigh(qhd2);
		byte qhd22 = (byte)IntToHexLow(qhd2);
		byte dld11 = (byte)IntToHexHigh(dld1);
		byte dld12 = (byte)IntToHexLow(dld1);
		byte dld21 = (byte)IntToHexHigh(dld2);
		byte dld22 = (byte)IntToHexLow(dld2);
		byte fhd11 = (byte)IntToHexHigh(fhd1);
		byte fhd12 = (byte)IntToHexLow(fhd1);
		byte fhd21 = (byte)IntToHexHigh(fhd2);
		byte fhd22 = (byte)IntToHexLow(fhd2);

		String resultinfo = "十进制下发：";
		resultinfo += "ikey:"+index;
		resultinfo += "/type:"+phase;
		resultinfo += "/qhd1:"+qhd1;
		resultinfo += "/qhd2:"+qhd2;
		resultinfo += "/dld1:"+dld1;
		resultinfo += "/dld2:"+dld2;
		resultinfo += "/fhd1:"+fhd1;
		resultinfo += "/fhd2:"+fhd2;

		String hexinfo = "十六进制下发：";
		hexinfo += "ikey:"+hexToString(index1&0xFF)+hexToString(index2&0xFF);
		hexinfo += "/type:"+hexToString(phase1&0xFF)+hexToString(phase2&0xFF);
		hexinfo += "/qhd1:"+hexToString(qhd11&0xFF)+hexToString(qhd12&0xFF);
		hexinfo += "/qhd2:"+hexToString(qhd21&0xFF)+hexToString(qhd22&0xFF);
		hexinfo += "/dld1:"+hexToString(dld11&0xFF)+hexToString(dld12&0xFF);
		hexinfo += "/dld2:"+hexToString(dld21&0xFF)+hexToString(dld22&0xFF);
		hexinfo += "/fhd1:"+hexToString(fhd11&0xFF)+hexToString(fhd12&0xFF);
		hexinfo += "/fhd2:"+hexToString(fhd21&0xFF)+hexToString(fhd22&0xFF);

		System.out.println(resultinfo);
		System.out.println(hexinfo);

		// After the fixed prefix the index appears twice. Then come phase, qhd1, qhd2, dld1, dld2,
		// fhd1 and fhd2, two bytes each.
		byte[] dados = {-121,-51,0,8,0,26,0,1,0,113,0,22,1,-128,0,1,index1,index2, index1,index2,phase1,phase2,qhd11,qhd12,qhd21,qhd22,dld11,dld12,dld21,dld22,fhd11,fhd12,fhd21,fhd22};
		lw.log("下发AGV作业指令--"+hexinfo,3);
		sc.write(dados);
		System.out.println("下发agv指令数据:"+Bytes2HexString(dados));

	}

	/**
	 * The four address parameters go into the frame in the order qhd1, dld1, qhd2, fhd1. The log
	 * text labels these four slots qhd1, fhd1, qhd2 and fhd2 in that same order.
	 */
	public void 下发AGV单工作业指令(int ikey,int type,int qhd1,int dld1,int qhd2,int fhd1){
		byte index1 = (byte)IntToHexHigh(ikey);
		byte index2 = (byte)IntToHexLow(ikey);
		byte phase1 = (byte)IntToHexHigh(type);
		byte phase2 = (byte)IntToHexLow(type);
		byte qhd11 = (byte)IntToHexHigh(qhd1);
		byte qhd12 = (byte)IntToHexLow(qhd1);
		byte qhd21 = (byte)IntToHexHigh(qhd2);
		byte qhd22 = (byte)IntToHexLow(qhd2);
		byte dld11 = (byte)IntToHexHigh(dld1);
		byte dld12 = (byte)IntToHexLow(dld1);
		byte fhd11 = (byte)IntToHexHigh(fhd1);
		byte fhd12 = (byte)IntToHexLow(fhd1);

		String resultinfo = "十进制下发：";
		resultinfo += "ikey:"+ikey;
		resultinfo += "/type:"+type;
		resultinfo += "/qhd1:"+qhd1;
		resultinfo += "/fhd1:"+dld1;
		resultinfo += "/qhd2:"+qhd2;
		resultinfo += "/fhd2:"+fhd1;

		String hexinfo = "十六进制下发：";
		hexinfo += "ikey:"+hexToString(index1&0xFF)+hexToString(index2&0xFF);
		hexinfo += "/type:"+hexToString(phase1&0xFF)+hexToString(phase2&0xFF);
		hexinfo += "/qhd1:"+hexToString(qhd11&0xFF)+hexToString(qhd12&0xFF);
		hexinfo += "/fhd1:"+hexToString(dld11&0xFF)+hexToString(dld12&0xFF);
		hexinfo += "/qhd2:"+hexToString(qhd21&0xFF)+hexToString(qhd22&0xFF);
		hexinfo += "/fhd2:"+hexToString(fhd11&0xFF)+hexToString(fhd12&0xFF);


		System.out.println(resultinfo);
		System.out.println(hexinfo);

		byte[] dados = {-121,-51,0,8,0,22,0,1,0,113,0,18,1,-128,0,1,index1,index2, index1,index2,phase1,phase2,qhd11,qhd12,dld11,dld12,qhd21,qhd22,fhd11,fhd12};
		lwo.log("下发AGV作业指令--"+hexinfo,3);
		sco.write(dados);
		System.out.println("下发agv指令数据:"+Bytes2HexString(dados));

	}

	/**
	 * 下发AGV修改指令优先级
	 * @param index  优先级
	 * @param mesNo  指令号
	 */
	public void 下发AGV单工修改指令优先级(int index,int mesNo){
		// Sends the task number high byte first, then a fixed byte, then only the low byte of the
		// priority. Values 1 to 7 fit in that byte. A negative task number sends nothing.
		if(mesNo<0) return;

		byte mesNo2 = (byte)IntToHexHigh(mesNo);
		byte mesNo1 = (byte)IntToHexLow(mesNo);
		byte index1 = (byte)IntToHexHigh(index);
		byte index2 = (byte)IntToHexLow(index);

		byte[] dados = {-121, -51, 0, 8, 0, 8, 0, 1, 0, 109, 0, 4, mesNo2, mesNo1, 4, index2};
		lwo.log("修改AGV单工指令优先级--index:"+hexToString(mesNo2&0xFF)+hexToString(mesNo1&0xFF)+",phase:"+hexToString(index1&0xFF)+hexToString(index2&0xFF),3);
		sco.write(dados);
		System.out.println("修改AGV单工指令优先级:"+Bytes2HexString(dados));
	}

	/**
	 * Returns bits 8 to 15, for example 1482 gives 5. Higher bits are dropped, and -1 gives 255.
	 */
	public static int IntToHexHigh(int myint) {
		int mask = 0xFF00;
		int itmp = myint & mask;
		itmp = itmp >> 8;
		return itmp;
	}

	public static int IntToHexLow(int myint) {
		int mask = 0xFF;
		int itm = myint & mask;
		return itm;
	}

	/**
	 * Each byte becomes two uppercase hex digits, for example {10, -1} gives "0AFF".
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
	 * Path for inward storage instructions. Unless the priority is below -1, the cells and the
	 * entrance are checked first. A cell conflict with the same number, or an already held
	 * duplicate, returns early. Only inward instructions are accepted, and they are handed to the
	 * entrance Ssj before being stored. Storing happens only when both a carrier location and a
	 * status are set.
	 */
	public int putInstruction1(Instruction inst) throws	IllegalAccessException{
		if(exited) {
			System.out.println("退出时，还接收到指令 "+inst);
			return 0;
		}
		if(inst.priority>=-1)
			cellNoCheck(inst); // 检查库位是否合法
		boolean outward = analyzer.isOutward(inst);
		boolean inward = !outward && analyzer.isInward(inst);
		
		if(inst.priority>=-1)
			检查出入库口正确性(inst, outward, inward);
		if(checkSameCell(inst))
			return inst.getNo();
		List<Instruction> insts;
		synchronized(instContainers){
			insts = getInstsContainer(inst);
			if(duplicationCheck(inst, insts))
				return inst.getNo();
		}
		if(inst.getNo()==0){
			inst.setJobNo(generateNextJobNo());
			inst.setNo(-inst.getJobNo());
		}else if(inst.getJobNo()<=0)
			inst.setJobNo(generateNextJobNo());
		
		try{
			if(inward){
				analyzer.getSsjFrom(inst).接收任务(inst);
			}else{
				// 如果不是入库就直接异常
				throw new IllegalArgumentException("不可识别的指令类型："+inst.getType());
			}
		}catch(RuntimeException re){
			throw re;
		}
		
		if(inst.getCarrierLoc()!=null && inst.getStatus()!=null){
			insts.add(inst);
			inst.setStartToExecuteTime(System.currentTimeMillis());
		}
		return inst.getNo();
	}
	/**
	 * Non-storage moves pass untouched. Otherwise the entrance Ssj must exist. Outward moves check
	 * the from-cell's line against the destination device's 可出库货位排号, and inward moves check the
	 * to-cell's line against the entrance's 可入库货位排号. For example pattern 0[12] rejects line "03".
	 */
	private void 检查出入库口正确性(Instruction inst, boolean outward,boolean inward){
		Pattern pattern=null;
		String property=null;
		TransDevice ssj;
		if(outward || inward){
			ssj = analyzer.getSsjFrom(inst);
			if(ssj==null)
				throw new IllegalArgumentException("错误的出入库口");
		}else
			return;
		if(outward){
			TransDevice ssj2 = analyzer.getSsjTo(inst);
			if(ssj2!=null){
				pattern = ssj2.可出库货位排号;
				if(pattern!=null){
					StockCell sc = inst.getFrom();
					property = sc.getLine();
				}
			}
		}else{
			pattern = ssj.可入库货位排号;
			if(pattern!=null){
				StockCell sc = inst.getTo();
				property = sc.getLine();
			}
		}
		if(pattern!=null && !pattern.matcher(property).matches())
			throw new IllegalArgumentException("不正确的出入库口");
	}
	private void  cellNoCheck(Instruction inst) throws IllegalAccessException{
		if(inst.getFrom() instanceof StockCell)
			analyzer.checkCell(inst.getFrom());
		if(inst.getTo() instanceof StockCell)
			analyzer.checkCell(inst.getTo());
	}
	/** 
	 * 检查是否已有指令操作同一库位。
	 * 发现已有下发的作业指令与新指令存在冲突时，抛异常。
	 * @param inst
	 * @return 已有同一指令号的指令操作同一库位时，更新该指令并返回true，忽略新指令。
	 */
	private boolean checkSameCell(Instruction inst){
		// Conflicts are not errors when either cell matches 允许多任务操作的入库库位 or when the priority is
		// negative. A same-number entry on another carrier device is deleted and the method
		// returns false. A same-number FULL_IN entry at the same entrance is skipped. A cell
		// overlap with the same number updates the stored instruction, and with a different number
		// it throws unless conflicts are allowed.
		StockCell from=inst.getFrom(),to=inst.getTo();
		boolean error = true;
		if(允许多任务操作的入库库位!=null){
			if(from!=null && 允许多任务操作的入库库位.matcher(from.getKwbh()).matches())
				error = false;
			if(to!=null && 允许多任务操作的入库库位.matcher(to.getKwbh()).matches())
				error = false;
		}
		if(inst.priority<0)
			error = false;
		Iterator<List<Instruction>> iter = instContainers.values().iterator();
		boolean sameInstruction = false;
		Object countAsToDevice = inst.getCarrierLoc();
		synchronized (instContainers) {
			for (List<Instruction> insts; iter.hasNext();) {
				insts = iter.next();
				for (int i = insts.size() - 1; i >= 0; i--) {
					Instruction existingInst = insts.get(i);
					boolean sameNo = (existingInst.getNo() == inst.getNo()); // 任务号（流水号）
					String existingProducer = existingInst.getProducer(); // 出入库口
					//新指令的出入库口
					String producer = inst.getProducer();
					if (sameNo) {
						if (countAsToDevice == null) {
							if (existingProducer == null && producer != null ||
									existingProducer != null && !existingProducer.equals(producer))
								throw new IllegalArgumentException("请选择之前取出托盘选定的出入库口 " + existingProducer);
						} else if (!countAsToDevice.equals(existingInst.getCarrierLoc())) {
							// 非同一设备，删除之前的指令
							delInstruction(existingInst, false,"自动删除");
							return false;

						}
						if (Instruction.FULL_IN.equals(existingInst.getStatus())
								&& existingProducer != null && existingProducer.equals(producer))
							continue;
					}
					StockCell existFrom = existingInst.getFrom();
					StockCell existTo = existingInst.getTo();		
					if(from!=null && (existFrom!=null && from.equals(existFrom) || existTo!=null && from.equals(existTo)) ||
					to!=null && (existFrom!=null && to.equals(existFrom) || existTo!=null && to.equals(existTo))){
							if(sameNo){//任务号相同，更新指令内容
								if("拣选回库".equals(existingInst.getType()) && analyzer.isInward(inst)) {									
									DeviceFacade df = findDeviceByName(existingInst.getCarrierLoc());
									if(!(df instanceof Ddj)) {
										synchronized (df) {
											if(df.getCurrentInst()==existingInst && df.jobType==50) {
												emitError("任务接收线程", "新的入库指令覆盖了之前自动生成的回库指令");
												df.currInst.setStatus(null);
												error(df.currInst);
												df.currInst = df.fetchNext(df.currInst);
												return false;
											}
											//替换
											existingInst.setFootprint(inst.getFootprint());
											existingInst.setType(inst.getType());
											if (inst.priority < existingInst.priority)
												existingInst.priority = inst.priority;
											return true;
										}
									}
								}
								if(existingInst.getTo()!=null && inst.getTo()!=null){
									existingInst.setTo(inst.getTo());
								}
								sameInstruction = true;
							}else if(error)
								throw new IllegalStateException("已有其它指令操作同一库位\n\t"+existingInst+"\n\t新指令："+inst);
					}
				}
			}
			return sameInstruction;
		}
	}
	/**
	 * Returns true and refreshes the stored copy with the incoming AGV and MES fields when an
	 * equal instruction is already held. A resend can therefore change addresses, MES number and
	 * priority. A held instruction of a different type with the same identity is refused.
	 */
	private boolean duplicationCheck(Instruction inst, List<Instruction> insts)throws IllegalStateException{
		int index = insts.indexOf(inst);
		if(index==-1)
			return false;
		Instruction oldOne = insts.get(index);
		if(!oldOne.getType().equals(inst.getType()))
			throw new IllegalStateException("队列中有作业类型不同但指令号相同的指令。请确认下发任务时机是否正确。");
		oldOne.setStartAddr(inst.getStartAddr());
		oldOne.setPutDevice(inst.getPutDevice());
		oldOne.setGotoDevice(inst.getGotoDevice());
		oldOne.setQty(inst.getQty());
		oldOne.setWeight(inst.getWeight());
		oldOne.setMesNO(inst.getMesNO());
		oldOne.setIsDownAgv(inst.getIsDownAgv());
		oldOne.setRemark(inst.getRemark());
		oldOne.mlkqty = inst.mlkqty;
		oldOne.agvDevice = inst.getAgvDevice();
		oldOne.agvJobNO = inst.getAgvJobNO();
		oldOne.setFzzOutAddr(inst.getFzzOutAddr());
		oldOne.setZzInAddr(inst.getZzInAddr());
		oldOne.setZzOutAddr(inst.getZzOutAddr());
		oldOne.setFzzInAddr(inst.getFzzInAddr());
		oldOne.setAgvPriority(inst.getAgvPriority());
		return true;
	}
	/***
	 * 删除指令
	 * @param inst 指令
	 * @param create 是否记录日志
	 * @param desc 日志中的删除说明
     */
	public void delInstruction(Instruction inst,boolean create,String desc){
		// The status is set to null on the caller's object before the lookup, even if nothing is
		// found and removed. The stored object is nulled as well, so a device still holding either
		// object sees it cancelled. Elapsed time is taken from the caller's start time.
		Instruction existingInst = null;
		inst.setStatus(null);//取消电报发送
		synchronized (instContainers) {
			List<Instruction> insts = getInstsContainer(inst);
			int index = insts.indexOf(inst);
			if(index<0)
				return;
			existingInst = insts.remove(index); // 指令队列中删除指令
		}
		existingInst.setStatus(null);
		if(create){
			StringBuffer sb = new StringBuffer(desc).append(' ').append(existingInst);
			long startMillis = inst.getStartToExecuteTime();
			if(startMillis>0)
				sb.append("\t耗时 ").append((System.currentTimeMillis()-startMillis)/1000).append('秒');
			sb.append("\tAGV车号 ").append(inst.getAgvDevice());
			sb.append("\tAGV任务号 ").append(inst.getAgvJobNO());
			sb.append("\t任务号 ").append(inst.getJobNo());
			instructionLogger.log(sb);
		}
	}
	/**
	 * 删除未执行的指令
	 */
	private boolean deleteNotExecutedInstruction(int fzzInAddr){
		// Only READY instructions may be removed this way. Any other status throws. The method
		// does not lock by itself, and operation 39 calls it under the instContainers monitor.
		for (List<Instruction> insts : instContainers.values()) {
			for (int i = insts.size() - 1; i >= 0; i--) {
				Instruction existingInst = insts.get(i);
				if (existingInst.getNo() == fzzInAddr) {
					if(!Instruction.READY.equals(existingInst.getStatus())){
						throw new IllegalStateException("不允许删除。控制设备已经执行该作业指令。\n请从立库监控平台界面上的当前作业指令浏览中强制删除。");
					}
					insts.remove(existingInst);
					existingInst.setStatus(null);
					StringBuffer sb = new StringBuffer("管理系统连带删除 ").append(existingInst);
					sb.append("\t任务号 ").append(existingInst.getJobNo());
					instructionLogger.log(sb);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 管理平台手动完成指令
	 */
	private boolean finishInstruction(int fzzInAddr,String remark){
		// Completes the first held instruction with this number through finishIntenal without its
		// log line, and writes a confirmation log entry instead. Operation 40 calls it under the
		// instContainers monitor.
		for (List<Instruction> insts : instContainers.values()) {
			for (int i = insts.size() - 1; i >= 0; i--) {
				Instruction existingInst = insts.get(i);
				if(existingInst.getNo()==fzzInAddr) {
					finishIntenal(existingInst,false,false);
					StringBuffer sb = new StringBuffer("管理系统确认完成 ").append(existingInst);
					sb.append("\t任务号 ").append(existingInst.getJobNo());
					instructionLogger.log(sb);
					return true;
				}
			}
		}
		return false;
	}
	DeviceFacade findDeviceByName_hl(Object deviceID){
		return devices.get(deviceID);
	}
	/**
	 * Unlike findDeviceByName_hl, which returns null, an unknown ID raises a NullPointerException
	 * that names the ID.
	 */
	DeviceFacade findDeviceByName(Object deviceID){
		DeviceFacade df = devices.get(deviceID);
		if(df==null)
			throw new NullPointerException("Not found device "+deviceID);
		return df;
	}
	/**
	 * With two or more IDs the result is cached under the first ID, and that first ID is also
	 * looked up as a device. A cached array is reused whenever its length matches, whatever the
	 * other IDs are. An empty request gives an empty array.
	 */
	private Device[] getDevicesInfo(Object[] deviceIDs) {
		Device[] devices;
		int len = deviceIDs.length;
		if(len>1){
			String key = (String)deviceIDs[0];
			if(cachedDevicesSameToClient==null)	cachedDevicesSameToClient = new Hashtable();
			devices = cachedDevicesSameToClient.get(key);
			if(devices==null || devices.length!=deviceIDs.length){
				synchronized(this){
					devices = cachedDevicesSameToClient.get(key);
					if(devices==null || devices.length!=deviceIDs.length){
						devices = new Device[len];
						for(int i=0;i<len;i++)
							devices[i] = findDeviceByName(deviceIDs[i]).getDevice();
						cachedDevicesSameToClient.put(key,devices);
					}
				}
			}
		}else if(len==1)
			devices = new Device[]{findDeviceByName(deviceIDs[0]).getDevice()};
		else
			devices = new Device[0]; 
		return devices;
	}
	/**
	 * Instruction lists are per producer (entrance), so two instructions from different producers
	 * never share a list.
	 */
	public List<Instruction> getInstsContainer(Instruction inst){
		String producer = inst.getProducer();
		return analyzer.getInstsContainer(producer);
	}
	/**
	 * A string such as "set{a:1,b:2}" sets fields a="1" and b="2" and skips the reset. Every pair
	 * needs a ':'.
	 */
	private void resetDevice(Object deviceID, Object typeOrParams) {
		DeviceFacade df = findDeviceByName(deviceID);
		if(typeOrParams instanceof String){
			String str = typeOrParams.toString();
			if(str.startsWith("set{") && str.endsWith("}")){
				String[] pairs = str.substring(4, str.length()-1).split(",");
				for(String pair: pairs){
					int j = pair.indexOf(':');
					df.setFieldValue(pair.substring(0,j).trim(), pair.substring(j+1).trim());
				}
				return;
			}
		}
		df.reset(typeOrParams);
	}
	private void stopDevice(Object deviceID) {
		DeviceFacade df =  findDeviceByName(deviceID);
		df.stop();
	}
	private void clearDeviceWarning(Object id) {
		DeviceFacade df =  findDeviceByName(id);
		df.clearWarning();
	}
	private void swtichOnline(Object deviceId,boolean onlineIfTrue) {
		DeviceFacade df =  findDeviceByName(deviceId);
		df.switchOnline(onlineIfTrue);
	}
	/**
	 * Device-driven completion: logged as automatic and never followed by a manual-removal notice.
	 */
	public void finish(Instruction lastFinishedInstruction){
		finishIntenal(lastFinishedInstruction,true,true);
	}
	public void finish_inst(Instruction lastFinishedInstruction){
		finishIntenal_inst(lastFinishedInstruction,true,true);
	}
	/**
	 * Marks the instruction FINISHED and records it as the carrier device's last finished one, but
	 * leaves it in the list and sends no status report. A null status only triggers removal.
	 */
	private void finishIntenal_inst(Instruction lastFinishedInstruction,boolean auto,boolean inSynchronizedBlock){
		if(lastFinishedInstruction.getStatus()==null){
			delInstruction(lastFinishedInstruction,false,(auto?"自动":"手动")+"完成后删除");
			return;
		}
		if(inSynchronizedBlock){
			StringBuffer sb = new StringBuffer();
			sb.append(auto?"自动完成":"手工完成").append(' ');
			sb.append(lastFinishedInstruction);
			long startMillis = lastFinishedInstruction.getStartToExecuteTime();
			if(startMillis>0){
				sb.append("\t耗时 ").append((System.currentTimeMillis()-startMillis)/1000);
				sb.append('秒');
			}
			sb.append("\t任务号 ").append(lastFinishedInstruction.getJobNo());
			instructionLogger.log(sb);
		}
		lastFinishedInstruction.setStatus(Instruction.FINISHED);
		Object carLoc = lastFinishedInstruction.getCarrierLoc();
		DeviceFacade df = null;
		if(carLoc!=null && (df = findDeviceByName(carLoc))!=null)
			df.lastFinishedInstruction = lastFinishedInstruction;
	}
	/**
	 * A null status means the instruction was already cancelled, so it is only removed.
	 * inSynchronizedBlock controls whether the completion log line is written. Instructions that
	 * carry a footprint are reported as FINISHED before removal. Manual completion also tells the
	 * carrier device, which therefore must exist.
	 */
	private void finishIntenal(Instruction lastFinishedInstruction,boolean auto,boolean inSynchronizedBlock){
		if(lastFinishedInstruction.getStatus()==null){
			delInstruction(lastFinishedInstruction,false,(auto?"自动":"手动")+"完成后删除");
			return;
		}
		if(inSynchronizedBlock){
			StringBuffer sb = new StringBuffer();
			sb.append(auto?"自动完成":"手工完成").append(' ');
			sb.append(lastFinishedInstruction);
			long startMillis = lastFinishedInstruction.getStartToExecuteTime();
			if(startMillis>0){
				sb.append("\t耗时 ").append((System.currentTimeMillis()-startMillis)/1000);
				sb.append('秒');
			}
			sb.append("\t任务号 ").append(lastFinishedInstruction.getJobNo());
			sb.append("\tMES号 ").append(lastFinishedInstruction.getMesNO());
			sb.append("\t工单号 ").append(lastFinishedInstruction.getWorkorder());
			instructionLogger.log(sb);
		}
		if(lastFinishedInstruction.getFootprint()!=null){
			lastFinishedInstruction.setStatus(Instruction.FINISHED);
			List<Instruction> re = new ArrayList<Instruction>();
			re.add(lastFinishedInstruction);
			notifyInstuctionsStatus(re);
		}
		Object carLoc = lastFinishedInstruction.getCarrierLoc();
		DeviceFacade df = null;
		if(carLoc!=null && (df = findDeviceByName(carLoc))!=null)
			df.lastFinishedInstruction = lastFinishedInstruction;
		delInstruction(lastFinishedInstruction,false,(auto?"自动":"手动")+"完成后删除");
		if(!auto)
			findDeviceByName(lastFinishedInstruction.getCarrierLoc()).notifyInstructionRemovedManually(lastFinishedInstruction);
	}
	/**
	 * 通知上位系统当前指令的状态
	 */
	public void notifyInstuctionStatus(Instruction instruction){
		// With a receiver set, the call is delegated and failures are only logged. Otherwise the
		// instruction is posted with request 100 operation 1, to its feedbackURL when present or
		// to the default service. A failed post queues a clone for the notify thread. A successful
		// reply for an outward BUSY instruction is stored in its remark.
		if(instructionStatusReceiver!=null){
			try {
				instructionStatusReceiver.notifyInstuctionStatus(instruction);
			}catch(Exception e) {
				StringBuffer stringBuffer = new StringBuffer("	向接口表");
				stringBuffer.append("反馈指令\n		");
				stringBuffer.append(instruction);
				stringBuffer.append("\n	执行状态时,出现错误：");
				stringBuffer.append(e.getMessage());
				instructionLogger.log(stringBuffer);
			}
		}else{
			// 直接请求到服务端，指令指定了反馈url时使用该url
			String url = instruction.feedbackURL;
			System.out.println("url:"+url);
			ObjectFromServlet result;
			if(url==null){
				result = RemoteAccesser.commitRequest(100, 1, instruction);
			}else{
				RemoteAccesser ra = new RemoteAccesser(url);
				result = ra.commitRequestInternal(100, 1, instruction,true);
			}
			if(!result.isSuccess()){
				// 请求失败则存起来继续发送
				synchronized(待通知状态指令){
					待通知状态指令.add(new NotifyObject((Instruction) instruction.clone()));
				}
			}else{
				// 出库执行中的指令，把返回值记入备注
				if(result.getReturnedValue() != null){
					if(analyzer.isOutward(instruction) && Instruction.BUSY.equals(instruction.getStatus())){
						instruction.setRemark((String)result.getReturnedValue());
					}
				}
			}
		}	
	}
	/**
	 * Sends all instructions in one MES call (service 3) as a JSON array built with fastjson. Only
	 * a reply whose "result" has codetype "1" counts as success. An empty or "{}" reply, a missing
	 * "result" (whose "desc" is printed), or any other code queues every instruction again.
	 */
	public void notifyInstuctionsStatus(List<Instruction> instructions) {
		String input_params = JSON.toJSONString(JSONArray.parseArray(JSON.toJSONString(instructions)));
		String input_json = HttpClientUtil.callMesService(3,new Object[]{input_params});
		if (!"".equals(input_json) && input_json != null &&!"{}".equals(input_json)){
			// 解析返回数据
			JSONObject jsonObject = JSON.parseObject(input_json);
			JSONObject resultJson = jsonObject.getJSONObject("result");
			if (resultJson != null){
				String codeType = resultJson.getString("codetype");
				if ("1".equals(codeType)){
					// 上报成功
					System.out.println("指令状态反馈成功");
				}else{
					// 上报失败
					// 请求失败则存起来继续发送
					加入待通知状态指令(instructions);
					System.out.println("指令状态反馈失败");
				}
			}else{
				加入待通知状态指令(instructions);
				if(jsonObject.getString("desc") != null){
					System.out.println(jsonObject.getString("desc"));
				}
			}
		}else{
			加入待通知状态指令(instructions);
			System.out.println("指令状态反馈调用mes服务失败");
		}
	}
	/** 状态反馈失败的指令复制后加入待通知状态指令，由通知线程再次反馈 */
	private void 加入待通知状态指令(List<Instruction> instructions) {
		// Each instruction is queued as a clone under the queue's own monitor, which is the queue
		// the NotifyThread drains.
		synchronized (待通知状态指令) {
			for (Instruction inst : instructions) {
				待通知状态指令.add(new NotifyObject((Instruction) inst.clone()));
			}
		}
	}

	/**
	 * A non-null status is logged as failed, and reported first when the instruction has a
	 * footprint. The reason is "满入" only when the status is the FULL_IN object itself. FULL_IN
	 * instructions stay in the list, and all others are deleted.
	 */
	public void error(Instruction inst){
		Object s = inst.getStatus();
		if(s!=null){
			if(inst.getFootprint()!=null){
				// 判断是不是wms那边下发过来的指令，是就更新状态
				notifyInstuctionStatus(inst);
			}
			StringBuffer sb = new StringBuffer("执行失败 ").append(inst);
			sb.append("\t原因：").append(s==Instruction.FULL_IN?"满入":"空出");
			instructionLogger.log(sb);
		}
		if((inst.getStatus()!=Instruction.FULL_IN)){
			delInstruction(inst,true,"自动删除");
		}
	}
	/**
	 * 记录设备错误日志
	 */
	public void emitError(Object ths,String throwable){
		// Appends the source and the message, separated by a tab, to the device log.
		machineLogger.log(new StringBuffer().append(ths).append("\t").append(throwable));
	}
	/**
	 * Negates nextNeg, so job numbers are positive and locally created instruction numbers are
	 * their negatives.
	 */
	public int generateNextJobNo(){
		return -noGenerator.nextNeg();
	}
	/**
	 * exited is set first so instructions arriving during teardown are refused. Console output is
	 * then restored and the devices disconnected, which also stops the polling threads, before
	 * resources are released and the job-number state is saved.
	 */
	public void exit() {
		exited = true;
		try {
			redirectSystemOut(null,null);
		} catch (IOException e) {}
		try {
			openOrCloseConnectionToDevice(Boolean.FALSE);
		} catch (IOException e) {}
		ResendThread.destroyAllInstance();
		portConfig.releaseResource();
		if(db!=null)
			db.release();
		instructionLogger.releaseResource();
		machineLogger.releaseResource();
		noGenerator.storeNoIntoFile();
		if(sco!=null){
			sco.disconnect(false);
		}
	}
	/**
	 * A null parameter is a query: [id, level] for every device whose level is 0 or above, plus
	 * the port entries, are returned. Otherwise each [id, level] row is applied, IDs unknown as
	 * devices go to the port configuration, and null is returned.
	 */
	private Vector changeDebugLevel(Vector params) {
		Map<String,DeviceFacade> tempDevices = devices;
		Vector nl = null;
		if(params==null){
			nl = new Vector();
			for(String id: tempDevices.keySet()){
				DeviceFacade df = devices.get(id);
				if(df.getDebug()>=0){
					Vector item = new Vector(2);
					item.add(id);
					item.add(new Integer(df.getDebug()));
					nl.add(item);
				}
			}
			portConfig.getDebugStatus(nl);
		}else{
			for(int a=0,b=params.size();a<b;a++){
				Vector item = (Vector)params.get(a);
				String id = (String)item.get(0);
				int newLevel = (Integer)item.get(1);
				DeviceFacade df = devices.get(id);
				if(df==null)
					portConfig.setDebugStatus(id,newLevel);
				else{
					int oldLevel = df.getDebug();
					if(oldLevel!=newLevel)
						df.setDebug(newLevel);
				}
			}
		}
		return nl;
	}
	/**
	 * A stream that is not the saved original is closed first. A null port restores the originals.
	 * Otherwise the originals are saved once, and both out and err are pointed at a single
	 * auto-flushing TCP stream.
	 */
	private void redirectSystemOut(String ip, Integer port) throws IOException {
		PrintStream server = null;
		PrintStream errServer = null;
		if(System.out!=TCPOutputStream.initialSystemOut && TCPOutputStream.initialSystemOut!=null)
			System.out.close();
		if(System.err!=TCPOutputStream.initialSystemErr && TCPOutputStream.initialSystemErr!=null)
			System.err.close();
		if(port==null) {
			server = TCPOutputStream.initialSystemOut;
			errServer = TCPOutputStream.initialSystemErr;
		}else{
			if(TCPOutputStream.initialSystemOut==null)
				TCPOutputStream.initialSystemOut = System.out;
			if(TCPOutputStream.initialSystemErr==null)
				TCPOutputStream.initialSystemErr = System.err;
			errServer = server = new PrintStream(new TCPOutputStream(ip,port),true);
		}
		if(server!=null)
			System.setOut(server);
		if(errServer!=null)
			System.setErr(errServer);
	}
	/**
	 * Copies all lists into one new LinkedList, so callers can walk it while the devices keep
	 * changing the originals.
	 */
	private List getAllInstructions() {
		List total = new LinkedList();
		for(Collection<Instruction> instructions: instContainers.values()){
			total.addAll(instructions);
		}
		return total;
	}
	public boolean hasAnyInstructionFromWMS() {
		boolean exists = false;
		for(List<Instruction> instructions: instContainers.values()){
			for(Instruction inst: instructions) {
				if(inst.getFootprint()!=null){
					exists = true;
					break;
				}
			}
			if(exists)
				break;
		}
		return exists;
	}
	
	public void setInstructionStatusReceiver(IntructionStatusReceiver instructionStatusReceiver) {
		this.instructionStatusReceiver = instructionStatusReceiver;
	}
	
	/**
	 * 根据完成的指令更新存储区的库位信息。
	 */	
	public void updateCellData(Instruction inst) {
		// When a destination is set and the status is not EMPTY_OUT, the destination is marked
		// occupied. Its pallet comes from the stored source cell for transfers, or from the
		// carrier when no pallet is stored. The source is then cleared unless it is missing or
		// equals the destination. Errors are printed, so a completion never fails because of
		// storage.
		if(inventoryStoreFiles==null) return;
		try{
			if(inst.getTo()!=null && !Instruction.EMPTY_OUT.equals(inst.getStatus())){
				StockCell src;
				if(!analyzer.isTransfer(inst)){
					src = inst.getTo();
				}else{
					src = getStoreItemFor(inst.getFrom());
					if(src==null)
						src = inst.getTo();
				}
				
				StockCell dest = inst.getTo();
				StockCell cell = new StockCell(dest.getKwbh());
				cell.setZyl(1);
				cell.setTpbh(src.getTpbh()!=null?src.getTpbh():inst.getCarrier());
				cell.setZlzt(dest.getZlzt());
				cell.setKcxx(dest.getKcxx());
				updateCellData(cell,false, false);
			}
			if(inst.getFrom()==null || inst.getFrom().equals(inst.getTo())) return;
			StockCell fromCell = getStoreItemFor(inst.getFrom());
			if(fromCell!=null){
				fromCell.setKcxx(null); // 设置为空
				fromCell.setZyl(0);// 设置为空
				fromCell.setTpbh(null);// 设置为空
				updateCellData(fromCell, false, false);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	
	/**
	 * 用存储区中的库存信息填充指令的出库库位。
	 */
	public void refillStoreInfo(Instruction inst) {
		// Copies the stored stock data of the from-cell into the instruction's own cell object.
		// Nothing changes if the line is not stored.
		StockCell from = inst.getFrom();	
		StockCell fromCell = getStoreItemFor(from);
		if(fromCell!=null){
			from.setKcxx(fromCell.getKcxx());
		}		
	}	
	/**
	 * 更新存储区的条码信息。这里未与数据库比较
	 * @param cell
	 * @param applyToLayer
	 * @param applyToLine
	 */
	private void updateCellData(StockCell cell,boolean applyToLayer,boolean applyToLine) throws Exception{
		// Column 0 or an unconfigured line changes nothing. applyToLayer updates one layer across
		// all columns, applyToLine one column across all layers, and both flags run both loops.
		// Only the single-cell path also copies the pallet number. A missing cell inside a loop
		// returns before the file is written.
		int column = Integer.parseInt(cell.getColumn());
		if(column==0) return;// 这里判断是否有这个库位
		String line = cell.getLine();
		File msf;
		try{
			msf = inventoryStoreFiles.get(line);// 库位所在的文件地址
		}catch(Exception ex){
			return;
		}
		if(msf==null) return;
		short[] ls = columnAndLayerCntOfLines.get(line);
		if(ls==null) return;
		StockCell[] cells = invetoryStoreItems.get(line);//line是当前所在的排
		if(cells==null) return;
		int layer = Integer.parseInt(cell.getLayer());
		List kcxx = cell.getKcxx();
		if(applyToLayer){// 同一层的所有列
			for(int i=ls[0];i>=1;i--){
				StockCell item = getStoreItemFor(i,layer,ls,cells);
				if(item==null) return;
				item.setZyl(cell.getZyl());
				item.setZlzt(cell.getZlzt());// 当前质量状态
				item.setKwlx(cell.getKwlx());
				item.setKcxx(kcxx);
			}
		}
		if(applyToLine){// 同一列的所有层
			for(int i=ls[1];i>=1;i--){
				StockCell item = getStoreItemFor(column,i,ls,cells);
				if(item==null) return;
				item.setZyl(cell.getZyl());
				item.setZlzt(cell.getZlzt());
				item.setKwlx(cell.getKwlx());
				item.setKcxx(kcxx);
			}
			
		}else if(!applyToLayer){
			StockCell item = getStoreItemFor(column,layer,ls,cells);
			if(item==null) return;
			item.setZyl(cell.getZyl());
			item.setZlzt(cell.getZlzt());
			item.setKwlx(cell.getKwlx());
			item.setKcxx(kcxx);
			item.setTpbh(cell.getTpbh());
		}
		InventoryWriteThread.writeOnce(msf,ls[0],ls[1],cells);
	}
	private StockCell getStoreItemFor(StockCell cell){
		String line = cell.getLine();
		StockCell[] cells = invetoryStoreItems.get(line);
		if(cells==null) return null;
		short[] ls = columnAndLayerCntOfLines.get(line);
		if(ls==null) return cell;
		return getStoreItemFor(Integer.parseInt(cell.getColumn()),Integer.parseInt(cell.getLayer()),ls,cells);
	}
	private StockCell getStoreItemFor(int column,int layer,short[] ls,StockCell[] storeItems){
		// For example, with 8 layers, column 3 layer 4 maps to (3-1)*8+4-1 = 19. Out-of-range
		// results give null rather than an exception.
		int index = (column-1)*ls[1]+layer-1;
		if(index>=0 && index<storeItems.length)
			return storeItems[index];
		else
			return null;
	}
	/**
	 * Each setting is "name=columns*layers", so "01=30*8" records {30, 8}. An existing .dat file
	 * supplies the cells after two leading shorts that are read and ignored. A file that fails to
	 * load is deleted. A line still missing after that gets a new file of generated cells, written
	 * at once.
	 */
	private void makeStoreFiles(String storeArgs,File folder) throws IOException,ClassNotFoundException{
		String[] settings = XmlHelper.分隔符匹配.split(storeArgs);
		for(String line: settings){
			int i = line.indexOf('=');
			String lineName = line.substring(0,i);
			String columnsAndLayers = line.substring(i+1);
			i = columnsAndLayers.indexOf('*');
			short column = Short.parseShort(columnsAndLayers.substring(0,i));
			short layer = Short.parseShort(columnsAndLayers.substring(i+1));
			columnAndLayerCntOfLines.put(lineName,new short[]{column,layer});
			if(folder!=null){
				File msf = new File(folder, lineName+".dat");
				if(msf.exists()){
					FileInputStream fin = new FileInputStream(msf);
					ObjectInputStream oin = null;
					try{
						try{
							oin = new ObjectInputStream(fin);
							oin.readShort();
							oin.readShort();
							StockCell[] cells = (StockCell[])oin.readObject();
							inventoryStoreFiles.put(lineName, msf);
							invetoryStoreItems.put(lineName, cells);
						}catch(Exception ex){
							ex.printStackTrace();
							fin.close();
							msf.delete();
						}
					}finally{
						if(oin!=null){
							oin.close();
							oin = null;
						}
						fin.close();
					}
				}
				if(invetoryStoreItems.containsKey(lineName))
					continue;
				if(msf.createNewFile()){
					StockCell[] cells = new StockCell[column*layer];
					for(int i1=0;i1<column;i1++){
						// Column and layer numbers are padded to two digits, so line "01", column
						// 3 and layer 5 give cell "010305". From 100 upward they take three
						// digits.
						String accurateLineName = lineName+(i1<9?"0":"")+(i1+1);
						for(int j=0;j<layer;j++){
							String cellNo = accurateLineName+(j<9?"0":"")+(j+1);
							cells[i1*layer+j] = new StockCell(cellNo);
						}
					}
					inventoryStoreFiles.put(lineName, msf);
					invetoryStoreItems.put(lineName, cells);
					InventoryWriteThread.writeOnce(msf,column, layer, cells);
				}else
					System.err.println("未能创建文件:"+msf);
			}
		}
	}
	/**
	 * 手工完成指令
	 */
	private void finishInstruction(Instruction inst) {
		// AGV单工 jobs cannot be completed by hand. Storage is updated before the completion runs,
		// and because of the arguments given the completion is logged as "手工完成" and the carrier
		// device is told.
		Instruction existingInst = find本地指定对象(inst);
		if(existingInst == null)
			throw new RuntimeException("未找到指令："+inst);
		if(existingInst.getType().equals("AGV单工"))
			throw new RuntimeException("agv指令禁止手工完成："+inst);
		updateCellData(existingInst);
		finishIntenal(existingInst,false,true);
	}

	/**
	 * 报工完成
	 */
	private void finishInstructionMes(Instruction inst) {
		// Looks the instruction up by work order and its producer device by ID. A missing
		// instruction throws, and so does an unknown device.
		Instruction existingInst = analyzer.findInstructionByWorkOrder(inst.getWorkorder());
		if(existingInst == null)
			throw new RuntimeException("未找到指令："+inst);
		String deviceID = existingInst.getProducer();
		DeviceFacade df =findDeviceByName(deviceID);
	}

	private String fetchDeviceDetailMessage(Object deviceID){
		DeviceFacade df = findDeviceByName(deviceID);
		return df.获取详细状态信息();
	}
	/**
	 * A null argument only reports whether the field bus or the ports are connected. Otherwise any
	 * running loops are stopped first by clearing their fields and joining for up to 1, 3 and 3
	 * seconds, and the notifier is interrupted. Connecting then starts the optional program and
	 * opens the links before starting fresh threads. The argument is returned.
	 */
	private Boolean openOrCloseConnectionToDevice(Boolean connect) throws IOException{
		if(connect==null){
			if(fieldBus!=null)
				return fieldBus.isConnected()? Boolean.TRUE: Boolean.FALSE;
			else
				return portConfig.isPortOpend()? Boolean.TRUE: Boolean.FALSE;
		}else{
			Thread task;
			if((task = stateCheckTask)!=null) {
				stateCheckTask = null;
				try {
					task.join(1000);
				} catch (InterruptedException ex) {}
			}
			if((task = jobDownloadTask)!=null) {
				jobDownloadTask = null;
				try {
					task.join(3000);
				} catch (InterruptedException ex) {}
			}
			if((task = reportToMes)!=null) {
				reportToMes = null;
				try {
					task.join(3000);
				} catch (InterruptedException ex) {}
			}
			if((task = jobNotifyTask)!=null) {
				jobNotifyTask = null;
				task.interrupt();
			}
			if(connect){
				if(startProgramBeforeConnectDevices!=null)
					startedProgram = Runtime.getRuntime().exec(startProgramBeforeConnectDevices);
				if (fieldBus != null) {
					fieldBus.connect();
				}
				portConfig.openPorts();
				if (sco != null){
					sco.connect();
				}
				// Polls every device's checkState, waiting 5 seconds before the first pass and 500
				// ms after that. The direction flips on each pass, so the same device is not
				// always polled last. The device list is copied once when the thread starts.
				task = new Thread("stateChecker") {
					int period = 5000;
					public void run() {
						Object[] devices = JkManager.devices.values().toArray(new DeviceFacade[0]);
						boolean moveForward = true;
						for (;stateCheckTask==this;) {
							try {
								Thread.sleep(period);
							} catch (InterruptedException ex) {
								// An interrupt ends the loop only once this thread is no longer
								// the current checker. Otherwise it is logged and polling
								// continues.
								if(stateCheckTask != this)
									return;
								emitError(this.getName(), "意外中断，依然继续");
							}
							if(moveForward){
								DeviceFacade df;
								for (Object c : devices) {
									if (stateCheckTask!=this) break;
									df = (DeviceFacade)c;
									callCheckState(df);
								}
							}else
								for (int i = devices.length-1;i>=0;i--) {
									if (stateCheckTask!=this) break;
									DeviceFacade df = (DeviceFacade)devices[i];
									callCheckState(df);
								}
							if(period==5000) period = 500;
							
							//走的路线反一下
							moveForward = !moveForward;
						}
					}
					// Throwable is caught so one failing device cannot end the loop. Calls longer
					// than 3 seconds are logged with the device state, and a VirtualMachineError
					// also asks for garbage collection.
					private void callCheckState(DeviceFacade df) {
						try {
							long millis = System.currentTimeMillis();
							df.checkState();
							millis = System.currentTimeMillis() - millis;
							if (millis > 3000L)
								df.debug("调用checkState()耗时 " + millis + " 超过3秒。当时设备状态：" + df.获取详细状态信息());
						} catch (Throwable exp) {
							df.error(exp,"checkState");
							if (exp instanceof VirtualMachineError) {
								System.gc();
							}
						}
					}
				};
				stateCheckTask = task;
				task.start();
				// Asks each device to exchange data with the management system, waiting 8 seconds
				// before the first pass and 1 second after that. Calls over 10 seconds are logged.
				task = new Thread("jobDownload") {
					int period = 8000;
					public void run() {
						Object[] devices = JkManager.devices.values().toArray(new DeviceFacade[0]);
						for (;jobDownloadTask==this;) {
							try {
								Thread.sleep(period);
							} catch (InterruptedException ex) {
								if(jobDownloadTask != this)
									return;
								emitError(this.getName(), "意外中断，依然继续");
							}
								DeviceFacade df;
								for (Object c : devices) {
									if (jobDownloadTask!=this) break;
									df = (DeviceFacade)c;
									callJobDownload(df);
								}
							if(period==8000) period = 1000;							
						}
					}
					private void callJobDownload(DeviceFacade df) {
						try {
							long millis = System.currentTimeMillis();
							df.定期请求管理系统处理数据();
							millis = System.currentTimeMillis() - millis;
							if (millis > 10000L)
								df.debug("调用定期请求管理系统处理数据()耗时 " + millis + " 超过10秒。当时设备状态：" + df.获取详细状态信息());
						} catch (Throwable exp) {
							df.error(exp,"定期请求管理系统处理数据");
							if (exp instanceof VirtualMachineError) {
								System.gc();
							}
						}
					}
				};
				jobDownloadTask = task;
				task.start();
				jobNotifyTask = new NotifyThread(待通知状态指令,instructionLogger,instructionStatusReceiver);
				jobNotifyTask.start();
				// The screens are reset only when no instruction is held in any list.
				int count=0;
				for(List<Instruction> insts: instContainers.values()) {
					count += insts.size();
				}
				if(count==0) {
					Screen.restartAll();
					Screen.showInitialMessages();
				}
			}else{
				if (fieldBus != null) {
					fieldBus.disconnect();
				}
				portConfig.closeOpenedPorts();
				if (sco != null){
					sco.disconnect(false);
				}
				
				if(startedProgram!=null){
					startedProgram.destroy();
					startedProgram = null;
				}
			}
			return connect;
		}
	}
	/**
	 * Runs with a non-positive start, or an end not after the start, are ignored. runtime is
	 * stored in milliseconds.
	 */
	public void record(String motorID,long beginTime,long endTime){
		if(beginTime<=0 || beginTime>=endTime) return;
		if(db==null)
			initializeDatabase();
		db.preparedUpdate("INSERT INTO motorLog(motorId,startTime,runtime)VALUES(?,?,?)",new Object[]{motorID,new Timestamp(beginTime),endTime-beginTime},false);
	}
	/**
	 * Returns whole seconds: runs of 3000 and 4500 ms give SUM/1000 = 7. The start bound is
	 * inclusive and the end bound exclusive. With no matching rows the result is 0.
	 */
	private long getMotorRuntime(String motorId,Date beginDate,Date endDate){
		if(db==null)
			initializeDatabase();
		List params = new ArrayList(3);
		params.add(motorId);
		String sql = "SELECT SUM(runtime)/1000 FROM motorLog WHERE motorId=?";
		if(beginDate!=null)	{
			sql += " AND startTime>=?";
			params.add(beginDate);
		}
		if(endDate!=null){
			sql += " AND startTime<?";
			params.add(endDate);
		}	
		Object re = db.getSingleField(sql, params.toArray());
		return re!=DB.NULL? Long.parseLong(re.toString()): 0;
	}
	/**
	 * Synchronized and checked again on entry, so only one embedded Derby connection pool is built
	 * in databaseDir. The table name is searched in upper case, the form in which Derby stores
	 * unquoted names in sys.systables.
	 */
	private synchronized void initializeDatabase(){
		if(db!=null)
			return;
		Properties jdbc = new Properties();
		jdbc.setProperty("driver", "org.apache.derby.jdbc.EmbeddedDriver");
		jdbc.setProperty("url", "jdbc:derby:"+databaseDir+";create=true;");
		jdbc.setProperty("loglevel","error");
		db = new DB(new ConnectionPool(null,null,jdbc));
		List<String> sqls = new ArrayList(1);
		boolean sysLogTableExists = db.hasAnyData("SELECT 2 FROM sys.systables WHERE tableName=?", "MOTORLOG");
		if(!sysLogTableExists) // 表不存在时创建
			sqls.add("CREATE TABLE motorLog(motorId VARCHAR(10), startTime TIMESTAMP, runtime BIGINT, appendix1 VARCHAR(10))");
		if(sqls.size()>0)
			db.updateDataWithException(sqls, false);
	}
	/**
	 * The code is trimmed first. Offline devices still receive it, flagged false, and it is logged
	 * as an error. Codes over 20 characters are passed on as null. An Ssj running outward ignores
	 * codes and drops a stored pallet number that differs. Only [A-Z0-9-] characters are accepted,
	 * so "AB-12" passes and "ab12" clears the pallet number.
	 */
	public void processCode(String code, int slaveID, int channelID, DeviceFacade df, PortComm pc) {
		code = code.trim();
		String deviceID = df.getID();
		if(df.debug>1) df.debug(deviceID+" 扫描到条码 "+code);
		if(!df.isOnline()){
			emitError(deviceID, "脱机状态下条码扫描器扫到条码 "+code);
			df.通知扫到条码(code,false);
			return;
		}
		if(code.length()>20){
			if(df.debug>0) df.debug(deviceID+" 扫描器条码太长 "+code);
			df.通知扫到条码(null,false);
			return;
		}
		if(df instanceof Ssj){
			Ssj ssj = (Ssj)df;
			Boolean inward = ssj.getDevice().getDirection();
			if(Boolean.FALSE.equals(inward)){
				if(df.debug>1) df.debug(deviceID+" 出库运行时，不记录扫码器扫描的条码 "+code);
				if(ssj.palletNo!=null && !code.equals(ssj.palletNo)){
					if(df.debug>0) df.debug(deviceID+" 出库运行期间扫描到条码"+code+"，清空之前记录的条码 "+ssj.palletNo);
					ssj.palletNo = null;
				}
				return;
			}
		}
		if(!code.matches("[A-Z0-9\\-]*")){
			if(df.screenID!=null)
				Screen.writeMessage(df.screenID, "自动入库出错,接收到无效托盘条码");
			if(df.debug>0) df.debug("接收到无效条码 "+code);
			df.palletNo = null;
		}else{
			df.通知扫到条码(code,false);
		}
	}
	/**
	 * true when the line is not stored or the stored cell's zyl is 0.
	 */
	public boolean 检测是否空库位(StockCell cell) {
		StockCell sc = getStoreItemFor(cell);
		return !(sc!=null && sc.getZyl()!=0);
	}
	/**
	 * Returns the AGV number of the first instruction carrying this MES number, or null if there
	 * is none.
	 */
	public String getCarID(String mesNo){
		List<Instruction> instructions = analyzer.findInstructionByMesNo(mesNo);
		if(instructions.size()>0){
			return instructions.get(0).getAgvDevice();
		}else{
			return null;
		}
	}
	private void 下发设备启动暂停动作(Object deviceID,Object typeOrParams){
		DeviceFacade df = findDeviceByName(deviceID);
		df.下发开机动作((typeOrParams.toString()));
		System.out.println(deviceID.toString()+":"+typeOrParams.toString());
	}

	/**
	 * The device is resolved first, so an unknown device throws before the work-order check. Both
	 * must exist before the start or stop action is sent.
	 */
	private void 设备报工启动停止(Object deviceID,Object typeOrParams, Object instruction){
		Instruction inst = analyzer.findInstructionByWorkOrder(instruction.toString());
		DeviceFacade df = findDeviceByName(deviceID);
		if(inst==null)
			throw new RuntimeException("未找到暂停工单指令,MES工单号:"+instruction);
		df.下发设备报工启动停止((typeOrParams.toString()));
		System.out.println(deviceID.toString()+":"+typeOrParams.toString());
	}
	/**
	 * "apply" lets a vehicle enter only when the zone is empty, testing and setting the flag under
	 * the zone's monitor. "leave" clears the flag. Other types change nothing but still return
	 * true. Unknown zones, other device kinds and any exception give false.
	 */
	public static boolean notifyTrafficTask(String jobNo, String mapCode, String type, String actionCode) {
		try{
			DeviceFacade df = devices.get(mapCode);
			if(df==null)
				return false;
			if(!(df instanceof VehicleTrafficZone))
				return false;
			VehicleTrafficZone tz = (VehicleTrafficZone)df;
			if("apply".equals(type)) {
				synchronized (tz) {
					if(tz.是否有车){
						tz.debug("外部车辆申请进入，区域内有车，不能进入，车号："+jobNo);
						return false;
					}else{
						tz.debug("外部车辆申请进入，车号："+jobNo);
						tz.是否有车 = true;
					}
				}
			}else if("leave".equals(type)) {
				tz.debug("外部车辆申请离开，车号："+jobNo);
				tz.是否有车=false;
			}
			return true;
		}catch(Exception exp){
			exp.printStackTrace();
			return false;
		}
	}
}
