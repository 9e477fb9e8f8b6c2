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
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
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
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Passes itself to every device as instruction listener, status observer, runtime recorder and
 * cell checker, so device callbacks such as finish, error and record come back into this object.
 */
public class JkManager implements OperationInterface, InstructionListener, DeviceStatusObserver, Constant, MotorRuntimeRecorder,
		ScanedCodeReceiver, InstructionReceiver, CellStatusChecker {

	PortConfigure portConfig;
	/**
	 * Static, so the static maintenance helpers at the end can reach devices without an instance.
	 * The nullsFirst comparator lets get(null) return null instead of throwing, and iteration
	 * follows the natural order of the ids, which decides which device 查找托盘所在设备 finds first.
	 */
	public static Map<String, DeviceFacade> devices = new TreeMap<String, DeviceFacade>(java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
	/**
	 * The lists inside this map are shared with the analyzer, which creates them. Every change to
	 * an instruction list synchronizes on this map object, not on the list.
	 */
	Map<Object, List<Instruction>> instContainers;
	/**
	 * 任务号与托盘号的对照表
	 */
	Map<Integer, String> 任务号托盘号映射表 = new Hashtable<Integer, String>();
	private final LogHandler instructionLogger;
	private final LogHandler machineLogger;
	/**
	 * Backed by wcsJobNo.ser under the log directory. generateNextJobNo negates nextNeg's value
	 * and stores the generator state again before exit.
	 */
	private transient InstNoGenerator noGenerator;
	private transient InstAnalyzer analyzer;
	private transient OpcConnector fieldBus;
	/**
	 * 向外反馈指令执行状态的接口
	 */
	private IntructionStatusReceiver instructionStatusReceiver;

	/**
	 * Raw value of the cells attribute. makeStoreFiles parses it as name=columns*layers pairs, and
	 * case 23 puts it on a Stock object.
	 */
	private final String pxx;
	/**
	 * Keyed by line (store) name. Holds the .dat file that InventoryWriteThread rewrites after
	 * each change to that line.
	 */
	private final Map<String, File> inventoryStoreFiles = new HashMap<String, File>();
	/**
	 * Keyed by line name. Index 0 is the column count and index 1 is the layer count, both taken
	 * from the cells attribute.
	 */
	private final Map<String, short[]> columnAndLayerCntOfLines = new HashMap<String, short[]>();
	/**
	 * Flat StockCell array per line in column-major order. Cell (column c, layer l) sits at
	 * (c-1)*layers + (l-1).
	 */
	private final Map<String, StockCell[]> invetoryStoreItems = new HashMap<String, StockCell[]>();

	/**
	 * Device arrays cached per client name by getDevicesInfo; created lazily as a Hashtable.
	 */
	private Map<String, Device[]> cachedDevicesSameToClient;
	/**
	 * Embedded Derby location for motor runtime records; only set when an inventory store
	 * directory was configured.
	 */
	private File databaseDir;
	// AGV文档参数
	Map<String, JSONArray> orderAgvParam = new Hashtable<String, JSONArray>();
	/**
	 * Created lazily by initializeDatabase. volatile so the unlocked null checks in record and the
	 * query methods see the instance once another thread has built it.
	 */
	private volatile DB db;

	/**
	 * Each polling thread loops only while its field still points at it; setting the field to null
	 * is the stop signal used by openOrCloseConnectionToDevice.
	 */
	private Thread stateCheckTask = null;
	private Thread jobDownloadTask = null;
	private Thread reportToMes = null;
	private final boolean 支持跨巷道转库;
	/**
	 * Set first in exit; both putInstruction overloads then refuse new instructions and return 0.
	 */
	private boolean exited;
	/**
	 * Command line run with Runtime.exec before devices connect; the resulting process is kept in
	 * startedProgram and destroyed on disconnect.
	 */
	private final String startProgramBeforeConnectDevices;
	private Process startedProgram;
	/**
	 * 匹配该表达式的库位允许被多个指令同时操作。
	 */
	private final Pattern 允许多任务操作的入库库位;
	/**
	 * Maps a line name to a row pattern, parsed from the 可跨巷道转库排号 attribute; null when the
	 * attribute is empty.
	 */
	private final Map<String, Pattern> 可跨巷道转库排号对照表;
	/**
	 * 拣选时是否自动生成回库指令。缺省生成。
	 */
	private boolean 拣选自动生成回库指令 = true;

	/**
	 * Queue of failed status reports; code here synchronizes on the list itself, and the same list
	 * is handed to NotifyThread.
	 */
	LinkedList<NotifyObject> 待通知状态指令 = new LinkedList<>();
	/**
	 * Replaced by 重启状态通知线程 and interrupted by openOrCloseConnectionToDevice; connecting does not
	 * start a new one.
	 */
	private Thread jobNotifyTask;
	public SocketClient sc;
	public SocketClientOne sco;
	SocketServer ss;
	
	
	public TaskQueryAgvUtil hc;     
	public AgvClientMagic st;    
	public CreateInstUtil ci;
	LogWriter lw = new LogWriter("Axis",new File("D:\\tomcatLogs\\agv"), "{yyMM\\dd}AgvTwo.log");
	LogWriter lwo = new LogWriter("Axis",new File("D:\\tomcatLogs\\agvone"), "{yyMM\\dd}AgvOne.log");
	LogWriter lwmes = new LogWriter("Axis",new File("D:\\tomcatLogs\\mes"), "{yyMM\\dd}Mes.log");
	
	LogWriter lwtbj = new LogWriter("Axis",new File("D:\\tomcatLogs\\tbj"), "{yyMM\\dd}Tbj.log");
	
	/**
	 * Connection state of the last 贴标机测试 call. It is kept in fields, so calls running at the same
	 * time overwrite each other's socket and streams.
	 */
	Socket tbjsocket;
	String tbjip;
	int tbjport;
	String tbjcontent;
	OutputStream tbjdos;
	InputStream tbjdis;
	

	/**
	 * Order matters: the loggers and job number generator come first, XmlHelper then fills the
	 * static devices map, the analyzer is built on that map and instContainers, and only then can
	 * configureDevices inject the analyzer into each device. Optional modules are enabled by
	 * attributes whose value is exactly "1".
	 */
	JkManager(Element element, File storeDir, File logDir, Element analyzerElement) throws DeviceNotFoundException,
			DuplicatedException, IOException {
		
		lw.setLogLevel(3);
		lwo.setLogLevel(3);
		lwmes.setLogLevel(3);
		lwtbj.setLogLevel(3);
		
		// Static assignment, so every user of HttpClientUtil logs MES calls to this instance's MES
		// writer.
		HttpClientUtil.lwmes = lwmes;
		
		instructionLogger = new LogHandler(logDir, "指令日志");
		machineLogger = new LogHandler(logDir, "设备日志");
		noGenerator = new InstNoGenerator(new File(logDir, "wcsJobNo.ser"), -49999, false);

		XmlHelper helper = new XmlHelper();
		helper.setPortManager(portConfig = new PortConfigure());
		helper.setScannerManager(new ScanInputManager(this));
		// Raw alias of the static map, so XmlHelper and InstAnalyzerImpl can take it as an untyped
		// Map.
		Map device = devices;
		helper.configByXml(element, device);
		// Must exist before the analyzer is built, because the analyzer receives it and creates
		// the per-producer lists inside it.
		instContainers = new HashMap(2);
		analyzer = new InstAnalyzerImpl(device, instContainers, element ,任务号托盘号映射表,analyzerElement);
		configureDevices(device.values().iterator());

		// Only valid after configByXml has run, since XmlHelper sets fieldBusSystem while it reads
		// the configuration.
		fieldBus = helper.fieldBusSystem;

		startProgramBeforeConnectDevices = element.getAttributeValue("startProgramBeforeConnectDevices");
		pxx = element.getAttributeValue("cells");
		// Reads the mode child elements into orderAgvParam; AGV orders built later fail if their
		// template type was never configured here.
		getJsonParam(element);
		// Inventory is kept only when a store directory is given and the cells attribute is
		// non-empty. Errors from makeStoreFiles are printed, not thrown, so construction goes on
		// with whatever lines loaded.
		if (storeDir != null && pxx != null && pxx.length() > 0) {
			if (!storeDir.exists() && !storeDir.mkdirs()) {
				throw new IllegalArgumentException("无法创建用于存放库存文件的路径:" + storeDir);
			}
			try {
				makeStoreFiles(pxx, storeDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			databaseDir = new File(storeDir, "wmcsdb");
		}

		{
			String s = element.getAttributeValue("支持跨巷道转库");
			// Only the exact text "true" enables it; a missing attribute or any other value gives
			// false.
			支持跨巷道转库 = (s != null) ? "true".equals(s) : false;
		}
		{
			String s = element.getAttributeValue("允许多任务操作的入库库位");
			// An empty or missing attribute leaves the pattern null, which leaves the pallet check
			// in checkSameCell always on.
			允许多任务操作的入库库位 = (s != null && s.length() > 0) ? Pattern.compile(s) : null;
		}
		{
			// Format is line>regex pairs separated by ';'. For example "A>0[1-4];B>.*" maps A to
			// 0[1-4] and B to .*. An entry without '>' makes substring(0, -1) throw while the
			// object is being built.
			String s = element.getAttributeValue("可跨巷道转库排号");
			if (s != null && s.length() > 0) {
				可跨巷道转库排号对照表 = new HashMap<String, Pattern>();
				for (String defByLine : s.split(";")) {
					int p = defByLine.indexOf('>');
					可跨巷道转库排号对照表.put(defByLine.substring(0, p).trim(),
							Pattern.compile(defByLine.substring(p + 1).trim()));
				}
			} else {
				可跨巷道转库排号对照表 = null;
			}
		}
		{
			String s = element.getAttributeValue("拣选自动生成回库指令");
			if (s != null) {
				// Any value except "false" keeps automatic return instructions on; a missing
				// attribute leaves the default true.
				拣选自动生成回库指令 = !"false".equals(s);
			}
		}
		
		String agvenable = element.getAttributeValue("agvTwoEnabled"); //AGV双工模块开关
		if(agvenable != null &&"1".equals(agvenable)){
				String tip_agvt = element.getAttributeValue("agvServerIP_two"); 
				// The port is parsed before the null and positive checks, so the port attribute
				// must be present and numeric whenever the module is enabled.
				int tport_agvt = Integer.parseInt(element.getAttributeValue("agvServerPort_two"));
				if((tip_agvt!=null) && (tport_agvt>0)){
			  sc = new SocketClient(tip_agvt,tport_agvt,this,analyzer,lw);
			
				}
		}
		
		String agvoneenable = element.getAttributeValue("agvOneEnabled"); //AGV单工模块开关
		if(agvoneenable != null &&"1".equals(agvoneenable)){
				String tip_agvo = element.getAttributeValue("agvServerIP_one"); 
				int tport_agvo = Integer.parseInt(element.getAttributeValue("agvServerPort_one"));
				if((tip_agvo!=null) && (tport_agvo>0)){
			  sco = new SocketClientOne(tip_agvo,tport_agvo,this,analyzer,lwo);
			
				}
		}
		
		
		String tbjenable = element.getAttributeValue("tbjEnabled"); //贴标机模块开关
		if(tbjenable != null &&"1".equals(tbjenable)){
	   // The receive port attribute must be numeric when the module is on; parseInt throws
	   // otherwise.
	   ss = new SocketServer(Integer.parseInt(element.getAttributeValue("tbjRecPort")),this,lwtbj); //接收贴标机服务端口
		}
		
		String agvxzenable = element.getAttributeValue("agvxzEnabled"); //AGV模块开关
		if(agvxzenable != null &&"1".equals(agvxzenable)){
			String agvxzUrl = element.getAttributeValue("agvServerIP_xz");
			// Constructed for its side effects only; no reference to it is kept.
			new AgvClientXZ(this,analyzer,lw); //agvServlet经AgvClientXZ找车
			String requestType = element.getAttributeValue("requestType");
			// The requestType attribute only has to be present; its value is not examined.
			if(requestType != null){
		  hc = new TaskQueryAgvUtil(this,analyzer,lwo);
		  st = new AgvClientMagic(this,analyzer,lw);
			}
		}
		
		String agvMagicenable = element.getAttributeValue("agvMagicEnabled"); //AGV模块开关
		// When both this flag and the agvxz module with requestType are on, these fields are
		// simply built a second time.
		if(agvMagicenable != null &&"1".equals(agvMagicenable)){
		  hc = new TaskQueryAgvUtil(this,analyzer,lwo);
		  st = new AgvClientMagic(this,analyzer,lw);
		}
		
		ci = new CreateInstUtil(this);
	}

	/**
	 * Needed after construction before any device traffic: it opens ports, client connections and
	 * the polling threads.
	 */
	public void connectDevice() throws IOException {
		openOrCloseConnectionToDevice(Boolean.TRUE);
	}

	/**
	 * Injects the shared analyzer and this manager's callbacks into each device, and gives the two
	 * AGV car classes their own log writers. It must run after the analyzer exists.
	 */
	private void configureDevices(Iterator iter) {
		while (iter.hasNext()) {
			DeviceFacade device = (DeviceFacade) iter.next();
			device.analyzer = analyzer;
			device.instLsnr = this;
			device.dso = this;
			device.runtimeLogger = this;
			if (device instanceof Ddj) {
				((Ddj) device).库位状态检测接口 = this;
			}
		

			if(device instanceof AgvCar){
				((AgvCar)device).lw = lw;
			}
			
			if(device instanceof AgvCarOne){
				((AgvCarOne)device).lw = lwo;
			}
			
		}
	}
	
	
	// 贴标机测试
	public void 贴标机测试(String ip,String port,String content){
		// Opens a socket (1500 ms connect timeout, 3 s read timeout), writes the content as UTF-8,
		// then shuts down output so the peer sees end of stream. It reads until the peer closes
		// and logs what was sent and received. Network errors are logged, not thrown, and the
		// finally block closes streams and socket under this object's lock.
		try {
			// 建立连接到远程服务器的套接字
			 tbjip=ip.toString();
			 tbjport=Integer.parseInt(port.toString());  //需要与贴标机软件中的端口设置一致
			 tbjcontent=content.toString();
			 InetSocketAddress address = new InetSocketAddress(tbjip, tbjport);
		            tbjsocket = new Socket();
		            //将建立连接的超时时间设置成1500 millis

		            tbjsocket.connect(address, 1500);
		            //将读取数据的超时设置成3秒
		            tbjsocket.setSoTimeout(3000);

		            tbjdos = tbjsocket.getOutputStream();
		            tbjdos.write(tbjcontent.getBytes("UTF-8"));
		            tbjdos.flush();
		            // 通知貼標機發送數據已經完成（對方會收到EOF標誌)
		            tbjsocket.shutdownOutput();
		            // 建立一個輸入流，用來讀取服務器返回的數據
		            tbjdis = tbjsocket.getInputStream();
		            // 創建一個1024個字節的緩衝數組
		            byte[] buffer = new byte[1024];
		            int size;
		            // 如果size==-1說明已經到達了數據的結尾了
		            // 將讀到的字節存放到StringBuilder中
		            StringBuilder result = new StringBuilder();
		            // read returns -1 only after the peer closes its side; a silent peer instead
		            // ends in SocketTimeoutException, which is handled as an IOException.
		            while ((size = tbjdis.read(buffer)) != -1) {
		                String v = new String(buffer, 0, size,"UTF-8");
		                result.append(v);
		            }
		           System.out.println("贴标机下发"+tbjcontent);
		            System.out.println("贴标机返回"+result.toString());
		            lwtbj.log(tbjip+"贴标机下发"+tbjcontent, 3);
		            lwtbj.log(tbjip+"贴标机返回"+result.toString(), 3);
		           
		        
		    } catch (UnknownHostException e) {

		        e.printStackTrace();

		    } catch (ConnectException e){
		    	lwtbj.log(tbjip+":贴码机服务器连接异常，请检查网络", 3);
		    	  e.printStackTrace();
		    }catch (java.io.IOException e) {
		    	lwtbj.log(tbjip+":网络发生异常，请稍后重试", 3);
		        e.printStackTrace();

		    }finally{
		        //最终需要将socket进行关闭
		        synchronized (this) {
		            if (tbjdos != null)

		                try {
		                	tbjdos.close();
		                } catch (java.io.IOException e) {

		                    e.printStackTrace();

		                }
		            if (tbjdis != null)

		                try {
		                	tbjdis.close();
		                } catch (java.io.IOException e) {

		                    e.printStackTrace();

		                }
		            if (tbjsocket != null){
		                try {
		                	tbjsocket.close();
		                    } catch (java.io.IOException e) {
		                        e.printStackTrace();
		                    }
		                }

		        }

		     
		    }

		}

	
	/**
	 * Queues a pair of AGV双工 instructions with the same MES number and isAGV "0". Only the second,
	 * with isDownAgv "1", makes excuteAGV look up the pair by MES number and send one merged
	 * order.
	 */
	public void AGV双工测试148(){
		try {
			Instruction inst = new Instruction(10000);
			inst.setProducer("XK148");
			inst.setCarrierLoc("XK148");
			inst.setType("AGV双工");
			inst.setStartAddr("1482");
			inst.setPutDevice("1633");
			inst.setGotoDevice("1481");
			inst.setWeight(0.00);
			inst.setQty(0);
			inst.setMlkqty(0);
			inst.setMesNO("111");
			inst.setIsDownAgv("0");
			putInstruction(inst,"0");
			
			Instruction inst1 = new Instruction(10001);
			inst1.setProducer("XK148");
			inst1.setCarrierLoc("XK148");
			inst1.setType("AGV双工");
			inst1.setStartAddr("1482");
			inst1.setPutDevice("1633");
			inst1.setGotoDevice("1481");
			inst1.setWeight(0.00);
			inst1.setQty(0);
			inst1.setMlkqty(0);
			inst1.setMesNO("111");
			inst1.setIsDownAgv("1");
			putInstruction(inst1,"0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pairing as the test above for two other producers; both share one MES number and one
	 * put device. The job numbers are fixed, so a second call collides with the instructions
	 * already queued.
	 */
	public void AGV双工测试163(){
		try {
			
			Instruction inst = new Instruction(10002);
			inst.setProducer("TW163");
			inst.setCarrierLoc("TW163");
			inst.setType("AGV双工");
			inst.setStartAddr("1632");
			inst.setPutDevice("19073");
			inst.setGotoDevice("1631");
			inst.setWeight(0.00);
			inst.setQty(0);
			inst.setMlkqty(0);
			inst.setMesNO("222");
			inst.setIsDownAgv("0");
			putInstruction(inst,"0");
			
			Instruction inst1 = new Instruction(10003);
			inst1.setProducer("TW165");
			inst1.setCarrierLoc("TW165");
			inst1.setType("AGV双工");
			inst1.setStartAddr("1652");
			inst1.setPutDevice("19073");
			inst1.setGotoDevice("1651");
			inst1.setWeight(0.00);
			inst1.setQty(0);
			inst1.setMlkqty(0);
			inst1.setMesNO("222");
			inst1.setIsDownAgv("1");
			putInstruction(inst1,"0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the numeric operation code. When arg is an Object[] it is exposed as args, so
	 * every case that reads args[...] needs an array. Several cases return the caught exception as
	 * the result instead of throwing, and unknown codes return OPERATION_NOT_DEFINED.
	 */
	public Object manageOperation(int operation, Object arg, Object o) throws Exception {
		Object[] args = (arg != null && arg instanceof Object[]) ? (Object[]) arg : null;

		Object retObj = null;
		switch (operation) {
		case 1:
			retObj = getDevicesInfo(args);
			break;
		case 3:
			// IllegalStateException from the device is returned as the result, so the caller gets
			// the message without a remote exception.
			try {
				resetDevice(args[0], args[1]);
			} catch (IllegalStateException e) {
				retObj = e;
			}
			break;
		case 4:
			retObj = getAllInstructions();
			break;
		case 5:
			
			try {
				// A single instruction returns its instruction number. For a list the result stays
				// null, and a failure part-way leaves the earlier ones queued.
				if (arg instanceof Instruction) {
					retObj = new Integer(putInstruction((Instruction) arg));
				} else if (arg instanceof List) {
					for (Iterator iter = ((List) arg).iterator(); iter.hasNext();) {
						Instruction inst = (Instruction) iter.next();
						
						putInstruction(inst);
					}
				}
			} catch (IllegalStateException e) {
				retObj = e;
			}
			break;
		case 6:
			stopDevice(arg);
			break;
		case 7:
			retObj = changeDebugLevel((Vector) arg);
			break;
		case 9:
			// Locked on instContainers, because finishInstruction reads and removes entries from
			// the shared lists.
			synchronized (instContainers) {
				finishInstruction((Instruction) arg);
			}
			break;
		case 10: {
			// The AGV side is asked to delete the order first; if sendPostDel throws, the local
			// instruction is kept.
			Instruction inst = (Instruction)arg;
			String agvtype = inst.getAgvtype();
			TaskQueryAgvUtil.sendPostDel(inst.getJobNo()+"","utf-8",agvtype);
			delInstruction(inst, true,"手工删除");
			
			break;
		}
		case 11:
			// The fourth argument is optional and defaults to 1.
			return instructionLogger.maintainLog((Character) args[0], (Calendar) args[1], (String) args[2],
					args.length > 3 ? ((Integer) args[3]).intValue() : 1);
		case 12:
			return machineLogger.maintainLog((Character) args[0], (Calendar) args[1], (String) args[2],
					args.length > 3 ? ((Integer) args[3]).intValue() : 1);
		case 13:
			return getMotorRuntime((String) args[0], (Date) args[1], (Date) args[2]);

		case 14: {
			// A null arg is a query. configurePort's table is then cloned and extended with the
			// linked devices and available ports, and the result is only returned in that case.
			Properties prop = (Properties) arg;
			Hashtable values = portConfig.configurePort(prop);
			if (arg == null) {
				values = (Properties) values.clone();
				values.put("linkDevices", portConfig.getDevices());
				values.put("availablePorts", portConfig.getAvailablePorts());
				
				retObj = values;
			}
			break;
		}
		
		case 15:
			swtichOnline(args[0], ((Boolean) args[1]).booleanValue());
			break;
		case 16:
			再次执行指令((Instruction) arg);
			break;
		case 17:
			// Locked on this so two redirect requests cannot interleave closing and replacing
			// System.out and System.err.
			synchronized (this) {
				redirectSystemOut((String) o, (Integer) arg);
			}
			break;
		case 18:
			// A wrong password is returned as an IllegalAccessException object; a correct one
			// returns null.
			if (!Authorization.checkPassword((byte[]) arg)) {
				retObj = new IllegalAccessException("密码错误");
			}
			break;
		case 19:
			Authorization.changePassword((String) args[0], (String) args[1]);
			break;
		case 20:
			clearDeviceWarning(arg);
			break;
		case 21:
			优先执行指令((Instruction) arg);
			break;
		case 22:
			retObj = fetchDeviceDetailMessage(arg);
			break;
		case 23: {
			Stock stock = new Stock();
			stock.setPxx(pxx);
			retObj = stock;
			break;
		}
		case 24: {
			String line = (String) arg;
			retObj = invetoryStoreItems.get(line);
			break;
		}
		case 25:
			retObj = getStoreItemFor((StockCell) arg);
			break;
		case 26: {
			StockCell cell = (StockCell) args[0];
			Boolean allColumns = (Boolean) args[1];
			Boolean allLayers = (Boolean) args[2];
			// Boolean.TRUE.equals treats null flags as false.
			updateCellData(cell, Boolean.TRUE.equals(allColumns), Boolean.TRUE.equals(allLayers));
			break;
		}
		
		case 28:
			retObj = findDeviceByName(args[0]).pause((Byte) args[1]);
			break;
		case 29: {
			Map values = new HashMap();
			// Returns the pallet number and job type only while the Ssj has jobType 50 and no
			// current instruction; otherwise the map stays empty.
			Ssj ssj = (Ssj) findDeviceByName(arg);
			if (ssj.jobType == 50) {
				Instruction currInst = ssj.getCurrentInst();
				if (currInst == null) {
					values.put("palletNo", ssj.palletNo);
					values.put("jobType", ssj.jobType);
				}
			}
			retObj = values;
			break;
		}
		case 30: {
			String[] aiSsjids = (String[]) arg;
			Boolean[] values1 = new Boolean[aiSsjids.length];
			// A device counts as true when its jobType is above 48 and it is not running.
			for (int i = 0; i < aiSsjids.length; i++) {
				DeviceFacade ssjObj = devices.get(aiSsjids[i]);
				values1[i] = new Boolean(ssjObj.jobType > 48 && ssjObj.isRunning() == false);
			}
			retObj = values1;
			break;
		}

		case 31:
			retObj = findDeviceByName(arg).getDevice().getSignalValue();
			break;
		case 32: {
			String palletNo = (String) arg;
			retObj = 查找托盘所在设备(palletNo);
			break;
		}
		case 33:
			synchronized (portConfig) {
				retObj = openOrCloseConnectionToDevice((Boolean) arg);
			}
			break;
		case 36:
			removeMotorRuntime((String) args[0], (Date) args[1]);
			break;
		case 37: {
			DeviceFacade ssj = devices.get(arg);
			retObj = ssj.jobType;
			break;
		}
		case 38: {
			DeviceFacade ssj1 = findDeviceByName(arg);
			Instruction inst11 = null;
			// The last finished instruction is returned only when jobType is 50 or the device is
			// not empty; otherwise null.
			if (ssj1.jobType == 50 || ssj1.isEmpty() == false) {
				inst11 = ssj1.lastFinishedInstruction;
			}
			retObj = inst11;
			break;
		}
		case 39:
			synchronized (instContainers) {
				deleteNotExecutedInstruction(((Integer) arg).intValue());
			}
			break;
		case 40:
			synchronized (instContainers) {
				finishInstruction(((Integer) args[0]).intValue(), (String) args[1]);
			}
			break;
		case 41: {
			SsXt ssxt = (SsXt) findDeviceByName(args[0]);
			TransDevice input = (TransDevice) findDeviceByName(args[1]);
			retObj = ssxt.设定自动补足的空盘个数(input, (Integer) args[2], (Integer) args[3]);
			break;
		}
		case 42:
			retObj = ((SsXt) findDeviceByName(args[0])).设定自动入空盘的个数((Integer) args[1]);
			break;
		case 43: {
			SsXt ssxt = ((SsXt) findDeviceByName(args[0]));
			retObj = ssxt.拥堵预防功能设定((Boolean) args[1]);
			break;
		}
		case 44:
			((Ddj) findDeviceByName(arg)).手动确认放货完成();
			break;
		case 45: {
			String message = (String) arg;
			给LED屏发送信息(message);
			break;
		}

		case 46: {
			String libraryBianhao = (String) arg;
			retObj = 监控和管理库位比对(libraryBianhao);
			break;
		}

		case 47: {
			String line = (String) args[0];
			Vector SouCangbyLine = (Vector) args[1];
			批量更改库位状态(line, SouCangbyLine);
			break;
		}
		case 48: {
			Sjt sjt = (Sjt) findDeviceByName(args[0]);
			String weight = (String) args[1];
			sjt.setWeight(weight);
			break;
		}
		case 49:
			retObj = set设备上的托盘号((String) args[0], (String) args[1], args.length > 2 ? (String) args[2] : null);
			break;
		case 57: {
			// For each id, only Ddj devices get an underIdle flag. A Ddj is idle when it is
			// online, reports no error, has no current instruction or an outward one, and its
			// queue is empty or holds no instruction with a non-null status. Other devices get an
			// empty map.
			String[] deviceIds = (String[]) arg;
			List list = new ArrayList(deviceIds.length);
			for (int i = 0; i < deviceIds.length; i++) {
				DeviceFacade device = findDeviceByName(deviceIds[i]);
				Instruction currinst = device.getCurrentInst();
				Map deviceStatus = new HashMap();
				if (device instanceof Ddj) {
					boolean underIdle = device.isOnline() && device.device.getErrorMsg() == null
							&& (currinst == null || analyzer.isOutward(currinst));
					if (underIdle) {
						Queue instQueue = device.instQueue;
						if (instQueue != null) {
							underIdle = instQueue.size() == 0;
							if (!underIdle) {
								Enumeration e = instQueue.elements();
								int count = 0;
								// The loop breaks at the first instruction with a status, so count
								// ends as 0 or 1 and only says whether one exists.
								while (e.hasMoreElements()) {
									Instruction inst1 = (Instruction) e.nextElement();
									if (inst1.getStatus() != null) {
										count++;
										break;
									}
								}
								underIdle = count == 0;
							}
						}
					}
					deviceStatus.put("underIdle", Boolean.valueOf(underIdle));
				}
				list.add(deviceStatus);
			}
			retObj = list;
			break;
		}
		case 58: {
			// With an argument array this is fire-alarm handling on a Ddj. With a single
			// instruction it gets a new job number; if the same producer's list already holds an
			// instruction of the same type and from cell, only that one receives the number and
			// null is returned.
			if (args != null) { ((Ddj) findDeviceByName(args[0])).处理火灾报警(((Integer) args[1]).intValue()); break; }
			Instruction inst1 = (Instruction) arg;
			int instNo = generateNextJobNo();
			inst1.setJobNo(instNo);
			
			List<Instruction> positiveInsts = getInstsContainer(inst1);
			for (int i = 0; i < positiveInsts.size(); i++) {
				Instruction inst2 = positiveInsts.get(i);
				if (inst2.getType().equals(inst1.getType()) && inst2.getFrom().equals(inst1.getFrom())) {
					inst2.setJobNo(inst1.getJobNo());
					return null;
				}
			}
			// A new alarm instruction gets the negated job number as its instruction number.
			// Priority -2 is negative, so checkSameCell skips its pallet check; it is then handed
			// to the Ddj at its from side.
			inst1.setNo( -instNo);
			inst1.priority = -2;
			positiveInsts.add(inst1);
			analyzer.getDdjFrom(inst1).接收烟感处理任务(inst1);
			break;
		}
		case 60:
			更改出入库口((Instruction) args[0], (String) args[1]);
			break;
		case 61:
			// Returns the live queue, not a copy; callers share it with the notify thread.
			retObj = 待通知状态指令;
			break;
		case 62:
			重启状态通知线程((Boolean) arg);
			break;

		case 63: {
			Instruction inst2 = (Instruction) args[0];
			retObj = 获取指令操作设备的详细信息(inst2, (Boolean) args[1]);
			break;
		}
		case 65:
			retObj = getThreadsStatus();
			break;
		case 66: {
			Instruction inst3 = (Instruction) arg;
			// For the two AGV types, every instruction with the same MES number is marked AGVERR.
			// The list is reported to MES only when the first has a footprint, and then all are
			// deleted; other types delete just the given instruction.
			if ("AGV双工".equals(inst3.getType()) || "AGV单工".equals(inst3.getType())) {
				List list1 = analyzer.findInstructionByMesNo(inst3.getMesNO());
				if (list1.size()>0) {
					for (int i=0 ;i<list1.size();i++) {
						Instruction insts = (Instruction) list1.get(i);
						insts.setStatus(Instruction.AGVERR);
					}
					
					if(((Instruction)list1.get(0)).getFootprint()!=null){
						notifyInstuctionsStatus(list1);
					}
					
				
				for (int i=0 ;i<list1.size();i++) {
					Instruction insts = (Instruction) list1.get(i);
					delInstruction(insts, true,"手工删除");
				}
				}
			}else {
				delInstruction(inst3, true,"手工删除");
			}
			break;
		}
			
	
		case 67:
			// Without an argument array the priority goes up by one step; with one, the given
			// value is set.
			if (args == null) 修改AGVOne优先级((Instruction) arg); else
			修改AGVOne优先级((Instruction) args[0], ((Integer)args[1]).intValue() );
			break;
		case 70: {
			Integer isok = (Integer) args[0];
			System.out.println(isok.intValue() == 1);
			break;
		}
		case 80:
			System.out.println("dddd");
			贴标机测试((String) args[0], "2001", "#20181123121212,张三,空调铜管规格,20181111131415,24003353L201811160011,0001,0003,3#");
			break;
		case 81:
			AGV双工测试163();
			break;
		case 101:
			try {
				下发设备排产物料信息(args[0], args[1], args[2]);
			}catch (Exception e) {
				retObj = e;
			}
			
			break;
		case 102:
			sendSignal(args[0], args[1]);
			break;
		case 1000:
			try {
				下发设备启动暂停动作(args[0], args[1]);
			}catch (IllegalStateException e) {
				retObj = e;
			}
			
			break;
		case 1001:
		case 1002:
			// Normalizes the input to args[0] (instruction or list) and args[1] (the isAGV flag,
			// with null or "" turned into "0"), then queues through the two-argument
			// putInstruction.
			try {
				if (args != null) {
					if ("".equals(args[1]) || args[1] == null) {
						args[1] = "0";
					}
				}else{
					args = new Object[2];
					if(arg instanceof Instruction){
						args[0] = (Instruction)arg;
					}else if(arg instanceof List){
						args[0] = (List)arg;
					}
								
					args[1] = "0";
				}
				
				if(args[0] instanceof Instruction){
					putInstruction((Instruction)args[0],args[1]);
				}else if(args[0] instanceof List){
					for (Iterator iter = ((List) args[0]).iterator(); iter.hasNext();) {
						Instruction inst4 = (Instruction) iter.next();
					   putInstruction(inst4,args[1]);
				     	}
				}
				
				
			}catch (IllegalStateException e) {
				retObj = e;
			}
			
		break;
		case 1003:
			
			// Same normalization as above, but each instruction is force-completed through MES
			// while holding the instContainers lock.
			try {
				if (args != null) {
					if ("".equals(args[1]) || args[1] == null) {
						args[1] = "0";
					}
				}else{
					args = new Object[2];
					if(arg instanceof Instruction){
						args[0] = (Instruction)arg;
					}else if(arg instanceof List){
						args[0] = (List)arg;
					}
								
					args[1] = "0";
				}
				
				synchronized (instContainers) {
					if(args[0] instanceof Instruction){
						finishInstructionMes((Instruction)args[0]);
					}else if(args[0] instanceof List){
						for (Iterator iter = ((List) args[0]).iterator(); iter.hasNext();) {
							Instruction inst5 = (Instruction) iter.next();
							finishInstructionMes(inst5);
				     	}
					}
				}
				
				
			}catch (IllegalStateException e) {
				retObj = e;
			}
			
		break;
		
		case 1004:
			//(Object)设备名称，(Object)报工类型，(Object)MES工单号
			try {
				设备报工启动停止(args[0], args[1], args[2]);
			}catch (Exception e) {
				retObj = e;
			}
			
			break;
	
		default:
			retObj = OPERATION_NOT_DEFINED;
		}

		return retObj;
	}
	


	/**
	 * Builds a text dump of live thread stacks: name, state, then one frame per line, with each
	 * thread separated by a blank line.
	 */
	private String getThreadsStatus() {
		StringWriter sw = new StringWriter();
		Iterator<Map.Entry<Thread, StackTraceElement[]>> iter = Thread.getAllStackTraces().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Thread, StackTraceElement[]> e = iter.next();
			StackTraceElement[] stack = e.getValue();
			// Threads with an empty stack are skipped entirely.
			if (stack.length > 0) {
				Thread thread = e.getKey();
				String threadName = thread.getName();
				// 名称含'-'、空格或以']'结尾的线程，以及system组和与组同名的线程不输出
				if (threadName.indexOf('-') >= 0
						|| threadName.indexOf(' ') >= 0
						|| threadName.endsWith("]")
						|| thread.getThreadGroup().getName().equals("system")
						|| thread.getThreadGroup().getName().equals(threadName)
				) {
					continue;
				}
				sw.write(threadName);
				sw.write('\t');
				sw.write(thread.getState().toString());
				sw.write('\n');
				for (StackTraceElement ste : stack) {
					sw.write('\t');
					sw.write(ste.getClassName());
					sw.write('.');
					sw.write(ste.getMethodName());
					// Negative line numbers mark unknown or native frames and are left out.
					int lineNum = ste.getLineNumber();
					if (lineNum >= 0) {
						sw.write(" 行：");
						sw.write(String.valueOf(lineNum));
					}
					sw.write('\n');
				}
				sw.write('\n');
			}
		}

		return sw.getBuffer().toString();
	}

	/**
	 * Same idle rule as operation 57: only Ddj devices get underIdle, set when online, without
	 * error, with no current or an outward current instruction, and with no queued instruction
	 * carrying a status.
	 */
	private List<Map> get出入库口设备状态(String[] deviceIds) {
		List list = new ArrayList(deviceIds.length);
		for (String deviceName : deviceIds) {
			DeviceFacade device = findDeviceByName(deviceName);
			Instruction currinst = device.getCurrentInst();

			Map deviceStatus = new HashMap();
			if (device instanceof Ddj) {
				boolean underIdle = device.isOnline() && device.device.getErrorMsg() == null
						&& (currinst == null || analyzer.isOutward(currinst));
				if (underIdle) {
					Queue instQueue = device.instQueue;
					if (instQueue != null) {
						underIdle = instQueue.size() == 0;
						if (!underIdle) {
							Enumeration e = instQueue.elements();
							int count = 0;
							while (e.hasMoreElements()) {
								Instruction inst1 = (Instruction) e.nextElement();
								if (inst1.getStatus() != null) {
									count++;
									break;
								}
							}
							underIdle = count == 0;
						}
					}
				}
				deviceStatus.put("underIdle", Boolean.valueOf(underIdle));
			}
			list.add(deviceStatus);
		}
		return list;
	}

	/**
	 * "restartComputer" restarts the host machine through the shutdown command. Otherwise each
	 * CR/LF-separated line is "screenId#text" for one screen, or plain text for all screens. For
	 * example "3#开机" powers on screen 3, and "hello" writes hello to every screen.
	 */
	private void 给LED屏发送信息(String messageList) throws IOException {
		if (messageList.equals("restartComputer")) {
			Runtime.getRuntime().exec("shutdown -r -t 00 -c \"restart tomcat\" -f -d up:1:1");
		} else {
			StringTokenizer st = new StringTokenizer(messageList, "\r\n");
			while (st.hasMoreTokens()) {
				String message = st.nextToken();
				int pos = message.indexOf('#');
				String str = message.substring(pos + 1);
				// pos is -1 when there is no '#' and 0 for a leading '#'; both fall to the
				// all-screens branch, where str is the text after the '#'. 删节目 exists only for
				// single screens and 重启 only for all.
				if (pos > 0) {
					String screenID = message.substring(0, pos).trim();
					if (str.equals("关机")) {
						Screen.getScreenInstance(screenID).关机();
					} else if (str.equals("开机")) {
						Screen.getScreenInstance(screenID).开机();
					} else if (str.equals("默认信息")) {
						Screen.getScreenInstance(screenID).showInitialMessage();
					} else if (str.equals("删节目")) {
						Screen.getScreenInstance(screenID).删节目();
					} else {
						Screen.writeMessage(screenID, str);
					}
				} else {// 全部屏
					if (str.equals("关机")) {
						Screen.全部关机();
					} else if (str.equals("开机")) {
						Screen.全部开机();
					} else if (str.equals("默认信息")) {
						Screen.showInitialMessages();
					} else if (str.equals("重启")) {
						Screen.restartAll();
					} else {
						Screen.writeMessage(null, str);
					}
				}
			}
		}
	}

	/**
	 * A null palletNo is a query for the recorded pallet. Otherwise oldPalletNo must equal the
	 * recorded one (both null also matches). For example, recorded P1, old P1, new P2 passes P2 on
	 * as a manual scan, and an empty new value clears the pallet with null.
	 */
	private String set设备上的托盘号(String deviceID, String palletNo, String oldPalletNo) {
		DeviceFacade device = findDeviceByName(deviceID);
		if (palletNo == null) {
			return device.palletNo;
		}
		if (device.palletNo != null && !device.palletNo.equals(oldPalletNo)
				|| device.palletNo == null && oldPalletNo != null) {
			throw new IllegalStateException("修改前的托盘号" + (oldPalletNo != null ? oldPalletNo : "") + "不同于设备 " + device
					+ " 当前记录的托盘号" + (device.palletNo != null ? device.palletNo : "") + "。请确认设备是否正确。");
		}
		if (device.debug > 1) {
			device.debug("手工输入条码 " + palletNo);
		}
		device.通知扫到条码(palletNo.length() > 0 ? palletNo : null, true);
		return null;
	}

	/**
	 * Runs under the portConfig lock. It interrupts the current notify thread and waits up to
	 * three 2 s sleeps for it to end, stopping early if the sleep itself is interrupted, and
	 * throws if the thread is still alive. When flag is true it drops the head of the queue before
	 * starting a new NotifyThread on the same queue.
	 */
	private void 重启状态通知线程(Boolean flag) {
		synchronized (portConfig) {
			final Thread t = jobNotifyTask;
			if (t != null) {
				jobNotifyTask = null;
				t.interrupt();
				int i = 0;
				while (i++ < 3 && t.isAlive()) {
					try {
						Thread.sleep(2000);
						continue;
					} catch (Exception e) {
					}
					break;
				}
				if (t.isAlive()) {
					throw new RuntimeException("中断失败");
				}
			}
			synchronized (待通知状态指令) {
				if (Boolean.TRUE.equals(flag) && !待通知状态指令.isEmpty()) {
					待通知状态指令.removeFirst();
				}
			}

			jobNotifyTask = new NotifyThread(待通知状态指令, instructionLogger, instructionStatusReceiver);
			jobNotifyTask.start();
		}
	}

	/**
	 * src picks the from or the to address. A TransDevice whose preAddr or preAddr2 equals that
	 * address answers first. Otherwise the analyzer's Ssj on that side is used; without an address
	 * the opposite side is tried, falling back to the same side if that throws.
	 */
	private Object 获取指令操作设备的详细信息(Instruction inst, boolean src) {
		DeviceFacade device;
		StockCell addr = src ? inst.getFrom() : inst.getTo();
		if (addr != null) {
			for (DeviceFacade di : devices.values()) {
				if (di instanceof TransDevice) {
					TransDevice trans = (TransDevice) di;
					if (trans.preAddr != null && trans.preAddr.equals(addr)) {
						return trans.获取详细状态信息();
					}
					if (trans.preAddr2 != null && trans.preAddr2.equals(addr)) {
						return trans.获取详细状态信息();
					}
				}
			}
			device = src ? analyzer.getSsjFrom(inst) : analyzer.getSsjTo(inst);
		} else {
			try {
				device = src ? analyzer.getSsjTo(inst) : analyzer.getSsjFrom(inst);
			} catch (Exception e) {
				device = src ? analyzer.getSsjFrom(inst) : analyzer.getSsjTo(inst);
			}
		}
		return device != null ? device.获取详细状态信息() : null;
	}

	/**
	 * Finds the local copy and logs its job number and current priority; throws when the
	 * instruction is no longer queued.
	 */
	private void 优先执行指令(Instruction inst) {
		Instruction inst1 = find本地指定对象(inst);
		if (inst1 != null) {
			StringBuffer sb = new StringBuffer("优先执行").append(' ').append(inst1);
			sb.append("\t任务号 ").append(inst1.getJobNo()).append("\t之前优先级 ").append(inst1.priority);
			instructionLogger.log(sb);
		} else {
			throw new IllegalStateException("指令不再存在");
		}
	}

	/**
	 * 从本地任务列表中找出与给定指令相等的指令
	 */
	private Instruction find本地指定对象(Instruction targetInst) {
		Instruction foundInst = null;
		synchronized (instContainers) {
			List<Instruction> insts = getInstsContainer(targetInst);
			if (insts != null) {
				int index = insts.indexOf(targetInst);
				if (index >= 0) {
					foundInst = insts.get(index);
				}
			}
		}
		return foundInst;
	}

	/**
	 * The check runs on a clone carrying the new station as producer, so a rejected station leaves
	 * the queued instruction untouched. The real entrance change then goes through the analyzer.
	 */
	private void 更改出入库口(Instruction inst2, String stationId) {
		Instruction inst = (Instruction) inst2.clone();
		inst.setProducer(stationId);
		boolean outward = analyzer.isOutward(inst);
		检查出入库口正确性(inst, outward, !outward && analyzer.isInward(inst));
		inst2 = find本地指定对象(inst2);
		if (inst2 == null) {
			throw new RuntimeException("指令不再存在");
		}
		analyzer.changeEntrance(inst2, stationId);
	}

	/**
	 * Checks only devices that are not empty or are running, in map key order. The first whose
	 * recorded pallet or current instruction's carrier equals palletNo wins, and its id is
	 * returned, or null.
	 */
	private String 查找托盘所在设备(String palletNo) {
		DeviceFacade foundDevice = null;
		for (Iterator iter = devices.values().iterator(); iter.hasNext();) {
			DeviceFacade device = (DeviceFacade) iter.next();
			if (device.isEmpty() == false || device.isRunning()) {
				if (palletNo.equals(device.palletNo)) {
					foundDevice = device;
					break;
				} else {
					Instruction currInst = device.getCurrentInst();
					if (currInst != null && palletNo.equals(currInst.getCarrier())) {
						foundDevice = device;
						break;
					}
				}
			}
		}
		return foundDevice != null ? foundDevice.getID() : null;
	}

	/**
	 * Each row of SouCangbyLine is [cell number, pallet, occupancy]. A matching row is applied and
	 * removed, which shrinks the caller's vector and shortens later scans. A null occupancy clears
	 * the cell; "0" gives 0 and any other value 1. The whole line is then rewritten to its file.
	 */
	private void 批量更改库位状态(String line, Vector<Vector> SouCangbyLine) {
		StockCell[] cells = invetoryStoreItems.get(line);
		for (int i = 0; i < cells.length; i++) {
			StockCell cell = cells[i];
			String cellNo = cell.getKwbh();
			for (int j = SouCangbyLine.size() - 1; j >= 0; j--) {
				Vector row = SouCangbyLine.get(j);
				if (row.get(0).equals(cellNo) == false) {
					continue;
				}
				String zyl = (String) row.get(2);
				if (zyl != null) {
					cell.setTpbh((String) row.get(1));
					cell.setZyl(zyl.equals("0") ? 0 : 1);
				} else {
					cell.setTpbh(null);
					cell.setZyl(0);
				}
				SouCangbyLine.remove(j);
				break;
			}
		}
		File file = inventoryStoreFiles.get(line);
		short[] columnAndLayerCounts = columnAndLayerCntOfLines.get(line);
		InventoryWriteThread.writeOnce(file, columnAndLayerCounts[0], columnAndLayerCounts[1], cells);
	}

	/**
	 * Fetches the WMS view of the line through a remote request and returns one row per local
	 * cell: [cell number, WMS pallet, WMS occupancy or "0" when absent, local occupancy as
	 * "0"/"1"].
	 */
	private Vector 监控和管理库位比对(String line) {
		ObjectFromServlet ofm = RemoteAccesser.commitRequest(100, 3, line);
		if (!ofm.isSuccess()) {
			throw new RuntimeException("调用管理服务出错：" + ofm.getReturnedValue());
		}
		Vector wmsKw = (Vector) ofm.getReturnedValue();
		Vector nF = new Vector();
		StockCell[] cells = invetoryStoreItems.get(line);
		for (int i = 0; i < cells.length; i++) {
			StockCell cell = cells[i];
			String cellNo = cell.getKwbh();
			String tpbh = null, zyl = "0";
			for (int j = wmsKw.size() - 1; j >= 0; j--) {
				Vector row = (Vector) wmsKw.get(j);
				if (row.get(0).equals(cellNo)) {
					tpbh = (String) row.get(1);
					zyl = (String) row.get(2);
					wmsKw.remove(j);
					break;
				}
			}
			Vector cmp = new Vector(4);
			cmp.add(cellNo);
			cmp.add(tpbh);
			cmp.add(zyl);
			cmp.add(cell.getZyl() == 0 ? "0" : "1");
			nF.add(cmp);
		}
		return nF;
	}

	/**
	 * The local copy must exist and carry the same instruction number. It gets a fresh job number
	 * and is posted again with template "3" for AGV单工, otherwise "1", and priority "1". A failed
	 * post restores the previous job number before throwing. If logging fails, the failure is
	 * appended and logged, then rethrown.
	 */
	private void 再次执行指令(Instruction inst) {
		DeviceFacade sMachine = devices.get(inst.getProducer());
		Instruction preInst = find本地指定对象(inst);
		if (preInst == null || preInst.getNo() != inst.getNo()) {
			throw new RuntimeException("本地任务列表中未找到目标指令");
		}
		int preJobNo = preInst.getJobNo();
		preInst.setJobNo(generateNextJobNo());
		
		String type1= "1";
		if ("AGV单工".equals(preInst.getType())) {
			type1 = "3";
		} else {
			type1 = "1";
		}
		String order = agvOrderParam(preInst, type1, "", "1");
		 lw.log("再次执行，下发agv指令数据:" + order, 3);
		System.out.println("再次执行,下发agv指令数据,指令号"+preInst.getJobNo()+":"+order);
		int jobNo = preInst.getJobNo();
		
		try {
			String orderXZ = "";
			TaskQueryAgvUtil.sendPost(jobNo,order,"utf-8",preInst.getAgvtype());//下发指令
		}catch (Exception e) {
			preInst.setJobNo(preJobNo);
			throw new IllegalStateException("再次执行，下发AGV指令失败：" + e.getMessage(), e);
		}
		
		
		
		
		StringBuffer sb = new StringBuffer("再次执行").append(' ').append(preInst);
		sb.append("\t任务号 ").append(preInst.getJobNo());
		sb.append("\t步骤 ").append(preInst.step);
		try {
			instructionLogger.log(sb);
		} catch (RuntimeException e) {
			sb.append("\t失败：").append(e.getMessage());
			instructionLogger.log(sb);
			throw e;
		}
	}

	/**
	 * A TransDevice uses its parent SsXt's linked flag, and u523bu5b57u673a its own. A null flag
	 * and any other device type give false.
	 */
	public boolean deviceLinked(Instruction inst, DeviceFacade d) {
		boolean linked = false;
		if (d instanceof TransDevice) {
			SsXt sj = ((TransDevice) d).getParent();
			if (sj != null) {
				linked = sj.linked == null ? false : sj.linked.booleanValue();
			}
		} else if (d instanceof u523bu5b57u673a) {
			u523bu5b57u673a machine = (u523bu5b57u673a) d;
			linked = machine.linked == null ? false : machine.linked.booleanValue();
		}
		return linked;
	}

	/**
	 * Queue path used with an isAGV flag. It rejects unknown producers and instruction numbers the
	 * analyzer already holds, assigns job numbers, and then either hands the instruction to a Ddj,
	 * builds a merged order for AGV双工, or posts a JSON order for warehouse and AGV单工 types. The
	 * flag must not be null, since its toString is read.
	 */
	public int putInstruction(Instruction inst, Object isAGV) throws IllegalAccessException {
		if (exited) {
			System.out.println("退出时，还接收到指令 " + inst);
			return 0;
		}
		DeviceFacade sMachine = devices.get(inst.getProducer());
		if (sMachine == null) {
			// Clearing the status before throwing keeps the rejected instruction from being
			// treated as active by callers.
			inst.setStatus(null);
			throw new IllegalArgumentException("设备未找到，查看配置文件");
		}
		Instruction foundInst = analyzer.findInstructionByInstNo(inst.getNo());
		if (foundInst != null) {
			throw new IllegalArgumentException("WCS系统中指令已存在！");
		}
		boolean 设备开关 = "设备开关".equals(inst.getType());
		boolean 专机 = "专机".equals(inst.getType());
		boolean 清洗 = "清洗".equals(inst.getType());
		boolean 刻字 = "刻字".equals(inst.getType());
		boolean 包装 = "包装".equals(inst.getType());
		boolean 码盘 = "码盘".equals(inst.getType());
		
		boolean AgvtwoGongDeOrder = "AGV双工".equals(inst.getType());
		boolean AgvoneDangGongDeOrder = "AGV单工".equals(inst.getType());
		boolean 清洗上料 = "清洗上料".equals(inst.getType());
		boolean 清洗下料 = "清洗下料".equals(inst.getType());
		boolean 刻字上料 = "刻字上料".equals(inst.getType());
		
		boolean 入库 = "入库".equals(inst.getType());
		boolean 整盘出库 = "整盘出库".equals(inst.getType());
		boolean 拣选出库 = "拣选出库".equals(inst.getType());
		boolean 拣选回库 = "拣选回库".equals(inst.getType());
		boolean 转库 = "转库".equals(inst.getType());

		
		// The agvtype set here is what the AGV polling later uses; 交给堆垛机 resets it to null for
		// instructions handed to a Ddj.
		DeviceFacade di1 = devices.get(inst.getStartAddr());
		if (di1 instanceof u6df7u6599u673a || di1 instanceof u56f0u6599u8d27u4f4d) { //混料机或困料货位
			inst.setAgvtype("1");
		}else {
			inst.setAgvtype("2");
		}
		
		
		// "3" selects the AGV单工 template in orderAgvParam; every other type uses "1".
		String type1 = "1";
		if (AgvoneDangGongDeOrder) {
			type1 = "3";
		}
		
		List<Instruction> insts;
		synchronized (instContainers) {
			// If the analyzer already holds this job number under another producer, that
			// instruction is moved to the new producer first.
			foundInst = analyzer.findBy(null, inst.getJobNo());
			if (foundInst != null && foundInst.getProducer().equals(inst.getProducer()) == false) {
				analyzer.changeEntrance(foundInst, inst.getProducer());
			}
			insts = getInstsContainer(inst);
			// A duplicate refreshes the queued copy's fields and returns its number, so nothing is
			// sent again.
			if (duplicationCheck(inst, insts)) {
				return inst.getNo();
			}
			if ((清洗上料 || 清洗下料) && insts.size() > 0) {
				throw new IllegalArgumentException("此设备上的指令没完成，不能生成新指令");
			}
		}
		// Instruction number 0 asks for generated numbering: with job number J from the generator
		// the instruction number becomes -J. A non-zero number keeps its value and only gets a job
		// number when it has none above zero.
		if (inst.getNo() == 0) {
			inst.setJobNo(generateNextJobNo());
			inst.setNo(-inst.getJobNo());
		} else {
			if (inst.getJobNo() <= 0) {
				inst.setJobNo(generateNextJobNo());
			}
		}

		
		// The Ddj receives the instruction before it is added to the list below.
		boolean 交给设备 = 交给堆垛机(inst);
		// An instruction is only tracked when it has a status and isAGV is "0"; other flags leave
		// it out of the list even though it is still dispatched.
		if (inst.getStatus() != null && "0".equals(isAGV.toString()) && (交给设备 || AgvtwoGongDeOrder || 入库 || 整盘出库 || 拣选出库 || 拣选回库 || 转库 || AgvoneDangGongDeOrder)) {
			insts.add(inst);
			inst.setStartToExecuteTime(System.currentTimeMillis());
		}
		if (交给设备) return inst.getNo();
		if (AgvtwoGongDeOrder) { // 双工AGV的目的1、目的2各有其地址
			excuteAGV(inst);
			return inst.getNo();
		}
		// A goto device replaces the put device, so the order's F point targets it.
		if (inst.getGotoDevice() != null) {
			inst.setPutDevice(inst.getGotoDevice());
		}

		try {

			// Priority "0" is used for first dispatch. If the post fails the instruction is
			// removed from the list again, so nothing stays tracked for an order the AGV side
			// never got.
			if (入库 || 整盘出库 || 拣选出库 || 拣选回库 || 转库 || AgvoneDangGongDeOrder) {
				
				String order = agvOrderParam(inst, type1, "", "0");
				System.out.println("下发agv指令数据,指令号"+inst.getJobNo()+":"+order);
				int jobNo = inst.getJobNo();
				
				
				try {
					TaskQueryAgvUtil.sendPost(jobNo,order,"utf-8",inst.getAgvtype());//下发指令
				}catch (Exception e) {
					synchronized (instContainers) {
						insts.remove(inst);
					}
					throw new IllegalStateException("下发AGV指令失败：" + e.getMessage(), e);
				}
				

			} else {
				throw new IllegalArgumentException("不可识别的指令类型：" + inst.getType());
				
			}
		} catch (Exception e) {
			throw e;
		}
		return inst.getNo();
	}

	
	//自动缓存线
	public boolean 自动缓存线是否有正在执行任务(Instruction inst, List<Instruction> insts) {

		boolean flag = false;
		for (int i = 0; i < insts.size(); i++) {
			Instruction insts_zdhc = insts.get(i);
			if ("AGV双工".equals(insts_zdhc.getType())) {
				if (Instruction.BUSY.equals(insts_zdhc.getStatus())) {
					flag = true;
				}
			}
		}
		return flag;
	}
	

	//下发工单
	void 下发MES工单(Instruction inst, List<Instruction> insts, DeviceFacade d) {
		boolean 工单可以下发 = true;
		for (int i = 0; i < insts.size(); i++) {
			Instruction insts_zdhc = insts.get(i);
			if ("专机".equals(insts_zdhc.getType()) || "清洗".equals(insts_zdhc.getType())
					|| "刻字".equals(insts_zdhc.getType()) || "包装".equals(insts_zdhc.getType())
					|| "码盘".equals(insts_zdhc.getType())) {
				if (Instruction.BUSY.equals(insts_zdhc.getStatus())) {
					工单可以下发 = false;
					break;
				}
			}
		}
		if (工单可以下发) {
			d.下发MES工单任务(inst);
		}
	}

	/**
	 * Queue path without a flag. It differs from the overload above in that a zero instruction
	 * number becomes equal to the job number (not negated), the MES number defaults to the job
	 * number and must be unused, and AGV单工 is refused while the producer still has instructions.
	 */
	public int putInstruction(Instruction inst) throws IllegalAccessException {

		if (exited) {
			System.out.println("退出时，还接收到指令 " + inst);
			return 0;
		}
		boolean 入库 = "入库".equals(inst.getType());
		boolean 整盘出库 = "整盘出库".equals(inst.getType());
		boolean 拣选出库 = "拣选出库".equals(inst.getType());
		boolean 拣选回库 = "拣选回库".equals(inst.getType());
		boolean 转库 = "转库".equals(inst.getType());
		boolean AgvoneDangGongDeOrder = "AGV单工".equals(inst.getType());
		
		if (入库 || 整盘出库 || 拣选出库 || 拣选回库 || 转库) {
			if (analyzer.findInstructionByInstNo(inst.getNo()) != null) {
				throw new IllegalArgumentException("WCS系统中指令已存在！");
			}
		}

		int t = 0;
		if (入库) {
			inst.setStartAddr(inst.getStartAddr());
		}
		if (inst.getLpxx() != null) {
			// lpxx must be numeric when present; parseInt throws otherwise, before anything is
			// queued.
			t = Integer.parseInt(inst.getLpxx());
		}

		DeviceFacade sMachine = devices.get(inst.getProducer());

		List<Instruction> insts;
		synchronized (instContainers) {
			Instruction foundInst = analyzer.findBy(null, inst.getJobNo());
			if (foundInst != null && foundInst.getProducer().equals(inst.getProducer()) == false) {
				analyzer.changeEntrance(foundInst, inst.getProducer());
			}
			insts = getInstsContainer(inst);
			if (duplicationCheck(inst, insts)) {
				return inst.getNo();
			}
			if (AgvoneDangGongDeOrder && insts.size() > 0) {
				throw new IllegalArgumentException("此设备上的指令没完成，不能生成新指令");
			}
		}

		if (inst.getNo() == 0) {
			inst.setJobNo(generateNextJobNo());
			inst.setNo(inst.getJobNo());
		} else {
			if (inst.getJobNo() <= 0) {
				inst.setJobNo(generateNextJobNo());
			}
		}
		// An empty MES number defaults to the job number text, for example "123" for job 123.
		if (inst.getMesNO() == null || "".equals(inst.getMesNO())) {
			inst.setMesNO(String.valueOf(inst.getJobNo()));
		}
		// Any queued instruction with the same MES number blocks this one, since AGV orders are
		// looked up by MES number.
		List<Instruction> agvlist = analyzer.findInstructionByMesNo(inst.getMesNO());
		if (agvlist.size()>0) {
			throw new IllegalArgumentException("Mes编号标识已存在，不能生成并下发给AGV");
		}
		
		DeviceFacade di1 = devices.get(inst.getStartAddr());
		if (di1 instanceof u6df7u6599u673a || di1 instanceof u56f0u6599u8d27u4f4d) { //混料机或困料货位
			inst.setAgvtype("1");
		}else {
			inst.setAgvtype("2");
		}
		
		String type1 = "1";
		if (AgvoneDangGongDeOrder) {
			type1 = "3";
		}

		boolean 交给设备 = 交给堆垛机(inst);
		// Unlike the overload with a flag, tracking here depends only on a non-null status.
		if (inst.getStatus() != null && (交给设备 || 入库 || 整盘出库 || 拣选出库 || 拣选回库 || 转库 || AgvoneDangGongDeOrder)) {
			insts.add(inst);
			inst.setStartToExecuteTime(System.currentTimeMillis());
		}
		if (交给设备) return inst.getNo();
		try {

			// A failed post removes the instruction from the list before throwing
			// IllegalStateException.
			if (入库 || 整盘出库 || 拣选出库 || 拣选回库 || 转库 || AgvoneDangGongDeOrder) {
				String order = agvOrderParam(inst, type1, "", "0");				
				System.out.println("下发agv指令数据,指令号"+inst.getJobNo()+":"+order);
				lw.log("下发agv指令数据,指令号"+inst.getJobNo()+":"+order, 3);
				int jobNo = inst.getJobNo();
				
				try {
					String orderXZ = "";
					TaskQueryAgvUtil.sendPost(jobNo,order,"utf-8",inst.getAgvtype());//下发指令
				}catch (Exception e) {
					synchronized (instContainers) {
						insts.remove(inst);
					}
					throw new IllegalStateException("下发AGV指令失败：" + e.getMessage(), e);
				}
				
				
				
			} else {
				throw new IllegalArgumentException("不可识别的指令类型：" + inst.getType());
			}
		} catch (Exception e) {
			throw e;
		}
		return inst.getNo();
	}

	/**
	 * 入库口对接堆垛机的入库指令交给入库口，出库库位由堆垛机管辖的出库指令交给该堆垛机
	 * @return 是否已交给设备
	 */
	private boolean 交给堆垛机(Instruction inst) throws IllegalAccessException {
		// Inward goes to a producer TransDevice whose next device is a Ddj; outward goes to the
		// Ddj at the from cell, but only when checkCell accepts that cell. Anything else returns
		// false and stays on the AGV path.
		DeviceFacade device = null;
		if (analyzer.isInward(inst)) {
			DeviceFacade entrance = devices.get(inst.getProducer());
			if (entrance instanceof TransDevice && ((TransDevice) entrance).getNext() instanceof Ddj) device = entrance;
		} else if (analyzer.isOutward(inst)) {
			try {
				analyzer.checkCell(inst.getFrom()); // 只有库存中的库位，不是AGV站点
				device = analyzer.getDdjFrom(inst);
			} catch (IllegalArgumentException notACell) {
			}
		}
		if (device == null) return false;
		inst.setAgvtype(null); // 不是AGV订单，AGV调度服务的轮询不查询它
		device.接收任务(inst);
		return true;
	}

	/**
	 * 按照指令的取自和放到的站点id，分析该上哪一条缓存线执行，然后下发到AGV系统
	 * 
	 * @param inst
	 */
	public void excuteAGV(Instruction inst) {
		// Acts only for isDownAgv "1" and needs the MES number and all station ids to be numeric.
		// With two instructions on that MES number, the "0" one fills id1/id3/id5 and the other
		// id2/id4/id6. Key 4 is used when both put devices are u81eau52a8u7f13u5b58u7ebf (and they
		// must be the same station), otherwise key 1. A single instruction uses key 3 or 2 by the
		// same class test.
		String sfhz = inst.isDownAgv;
		List<Instruction> insts = analyzer.findInstructionByMesNo(inst.getMesNO());
		if (sfhz.equals("1")) {
			int id1 = 0, id2 = 0, id3 = 0, id4 = 0, id5 = 0, id6 = 0;
			int ikey = 0;
			if (insts.size() == 2) {
				for (Instruction in : insts) {
					if (in.isDownAgv.equals("0")) {
						id1 = Integer.parseInt(in.getStartAddr());
						id3 = Integer.parseInt(in.getPutDevice());
						id5 = Integer.parseInt(in.getGotoDevice());
					} else {
						id2 = Integer.parseInt(in.getStartAddr());
						id4 = Integer.parseInt(in.getPutDevice());
						id6 = Integer.parseInt(in.getGotoDevice());
					}
				}
				Instruction inst1 = insts.get(0);
				Instruction inst2 = insts.get(1);
				DeviceFacade ddj1 = analyzer.findDeviceByAgvAddress(inst1.getPutDevice());
				DeviceFacade ddj2 = analyzer.findDeviceByAgvAddress(inst2.getPutDevice());
				if (ddj1 instanceof u81eau52a8u7f13u5b58u7ebf && ddj2 instanceof u81eau52a8u7f13u5b58u7ebf) {
					if (!inst1.getPutDevice().equals(inst2.getPutDevice())) {
						throw new IllegalArgumentException("两条合并指令的目的不是同一个缓存线");
					}
					ikey = 4;
					下发AGV作业指令(Integer.parseInt(inst.getMesNO()), ikey, id1, id2, id3, id4, id5, id6);
				} else {
					ikey = 1;
					下发AGV作业指令(Integer.parseInt(inst.getMesNO()), ikey, id1, id2, id3, id4, id5, id6);
				}
			} else if (insts.size() == 1) {
				DeviceFacade ddj = analyzer.findDeviceByAgvAddress(inst.getPutDevice());
				if (ddj instanceof u81eau52a8u7f13u5b58u7ebf) {
					ikey = 3;
					下发AGV作业指令(Integer.parseInt(inst.getMesNO()), ikey, Integer.parseInt(inst.getStartAddr()), 0,
							Integer.parseInt(inst.getPutDevice()), 0, Integer.parseInt(inst.getGotoDevice()), 0);
				} else {
					ikey = 2;
					下发AGV作业指令(Integer.parseInt(inst.getMesNO()), ikey, Integer.parseInt(inst.getStartAddr()), 0,
							Integer.parseInt(inst.getPutDevice()), 0, Integer.parseInt(inst.getGotoDevice()), 0);
				}
			}

		}

	}

	/**
	 * The start address and goto device are sent as two 16-bit fields, and the priority is raised
	 * by 128 before only its low byte is sent. For example, priority 3 goes out as 131 (0x83).
	 * isDownAgv "1", "0" and "2" map to types 1, 2 and 3; any other value sends nothing.
	 */
	public void excuteAGVOne(Instruction inst,int priority1){
		String sfhz = inst.isDownAgv;
		
		int ikey = 0,mlkqty=0;
		
			ikey = Integer.parseInt(inst.getStartAddr());
			int type1 = Integer.parseInt(inst.getGotoDevice());
			priority1 += 128;
			if (sfhz.equals("1")) {
				下发AGV单工作业指令(Integer.parseInt(inst.getMesNO()),1,ikey,type1,priority1);
			}else
				if (sfhz.equals("0")) {
					下发AGV单工作业指令(Integer.parseInt(inst.getMesNO()),2,ikey,type1,priority1);
				}else	
					if (sfhz.equals("2")) {
						下发AGV单工作业指令(Integer.parseInt(inst.getMesNO()),3,ikey,type1,priority1);
					}
	
	}
	
	/**
	 * Raises the queued copy's AGV priority by one, up to 7. For example, 6 becomes 7 and is sent,
	 * while 7 throws. agvJobNO must be numeric.
	 */
	private void 修改AGVOne优先级(Instruction inst) {

		Instruction inst2 = find本地指定对象(inst);
		if (inst2 != null) {
			int priority = inst2.getAgvPriority();
			byte type = 0;
			if (priority < 7) {
				priority += 1;
				int agvJobNo = Integer.parseInt(inst2.agvJobNO);
				inst2.setAgvPriority(priority);
			
				下发AGV单工修改指令优先级(priority,agvJobNo);
				
			}else{
				throw new IllegalStateException("指令优先级已经最大");
			}
		} else {
			throw new IllegalStateException("指令不再存在");
		}
	
	}
		
	/**
	 * Sets the given priority without a range check and sends it; throws when the instruction is
	 * no longer queued.
	 */
	private void 修改AGVOne优先级(Instruction inst, int pri) {

		Instruction inst2 = find本地指定对象(inst);
		if (inst2 != null) {
			int priority = 0;
			int agvJobNo = Integer.parseInt(inst2.agvJobNO);
			inst2.setAgvPriority(pri);
		
			下发AGV单工修改指令优先级(pri,agvJobNo);
				
			}else{
				throw new IllegalStateException("指令不再存在");
		}
	
	}

	/**
	 * 十进制转十六进制并返回String
	 */
	String hexToString(int x) {
		String resultString = (x < 16) ? "0" + Integer.toHexString(x) : Integer.toHexString(x);
		return resultString.toUpperCase();
	}

	/**
	 * Builds an 18-byte frame: fixed header bytes, then index and phase as big-endian 16-bit
	 * values around the node and action bytes. For example, index 300 goes out as 01 2C. Negative
	 * index or phase sends nothing, and values above 65535 keep only their low 16 bits.
	 */
	public void 下发AGV动作指令(int phase, int index) {
		if (index >= 0 && phase >= 0) {
			byte type = -121;
			byte type1 = -51;
			byte length = 8;
			byte length1 = 10;
			byte targets = 1;
			byte node = 109;
			byte type2 = 6;

			byte index1 = (byte) this.IntToHexHigh(index);
			byte index2 = (byte) this.IntToHexLow(index);
			byte nodeID = 1;
			byte actionID = 20;
			byte phase1 = (byte) this.IntToHexHigh(phase);
			byte phase2 = (byte) this.IntToHexLow(phase);

			byte[] byteData = {
					/**
					 * 数据类型
					 */
					type, type1,
					/**
					 * 数据长度
					 */
					0, length, 0, length1,
					/**
					 * 设备类型
					 */
					0, targets,
					/**
					 * 节点ID/设备ID
					 */
					0, node,
					/**
					 * 数据块长度
					 */
					0, type2,
					/**
					 * 段2
					 */
					index1, index2,
					nodeID,
					actionID,
					phase1, phase2 };

			String info = "反馈agv动作数据--index:" + this.hexToString(index1 & 0xff) + this.hexToString(index2 & 0xff)
					+ ",phase:" + this.hexToString(phase1 & 0xff) + this.hexToString(phase2 & 0xff);
			 lw.log(info, 3);
			sc.write(byteData);
			System.out.println("反馈agv动作数据:" + Bytes2HexString(byteData));
		}
	}

		/**
		 * Same frame as 下发AGV动作指令 except action byte 18 instead of 20 and the single-duplex writer
		 * and log.
		 */
		public void 下发AGV单工动作指令(int phase, int index) {
			if (index >= 0 && phase >= 0) {
				byte type = -121;
				byte type1 = -51;
				byte length = 8;
				byte length1 = 10;
				byte targets = 1;
				byte node = 109;
				byte type2 = 6;

				byte index1 = (byte) this.IntToHexHigh(index);
				byte index2 = (byte) this.IntToHexLow(index);
				byte nodeID = 1;
				byte actionID = 18;
				byte phase1 = (byte) this.IntToHexHigh(phase);
				byte phase2 = (byte) this.IntToHexLow(phase);

				byte[] byteData = {
						/**
						 * 数据类型
						 */
						type, type1,
						/**
						 * 数据长度
						 */
						0, length, 0, length1,
						/**
						 * 设备类型
						 */
						0, targets,
						/**
						 * 节点ID/设备ID
						 */
						0, node,
						/**
						 * 数据块长度
						 */
						0, type2,
						/**
						 * 段2
						 */
						index1, index2,
						nodeID,
						actionID,
						phase1, phase2 };

				String info = "反馈agv动作数据--index:" + this.hexToString(index1 & 0xff) + this.hexToString(index2 & 0xff)
						+ ",phase:" + this.hexToString(phase1 & 0xff) + this.hexToString(phase2 & 0xff);
				 lwo.log(info, 3);
				sco.write(byteData);
				System.out.println("反馈agv动作数据:" + Bytes2HexString(byteData));
			}
		}
	
	/**
	 * Builds a 14-byte frame whose last two bytes are the index big-endian; a negative index sends
	 * nothing.
	 */
	public void 下发AGV删除动作(int index) {
		if (index < 0)
			return;
		byte type = -121;// 数据类型
		byte type1 = -51;
		byte length = 8;// 数据长度
		byte length1 = 6;
		byte targets = 1;// 设备类型
		byte node = 110;// 节点ID/设备ID
		byte type2 = 2;// 数据块长度
		byte index1 = (byte) this.IntToHexHigh(index);
		byte index2 = (byte) this.IntToHexLow(index);
		byte[] byteData = {
				type, type1,
				0, length, 0, length1,
				0, targets,
				0, node,
				0, type2,
				index1, index2 };

		String info = "下发agv删除指令--index:" + this.hexToString(index1 & 0xff) + this.hexToString(index2 & 0xff);
		 lw.log(info, 3);
		sc.write(byteData);
		System.out.println("下发agv删除指令:" + Bytes2HexString(byteData));
	}
	
	/**
	 * Same 14-byte frame as 下发AGV删除动作, sent through the single-duplex connection and log.
	 */
	public void 下发AGV单工删除动作(int index) {
		if (index < 0)
			return;
		byte type = -121;// 数据类型
		byte type1 = -51;
		byte length = 8;// 数据长度
		byte length1 = 6;
		byte targets = 1;// 设备类型
		byte node = 110;// 节点ID/设备ID
		byte type2 = 2;// 数据块长度
		byte index1 = (byte) this.IntToHexHigh(index);
		byte index2 = (byte) this.IntToHexLow(index);
		byte[] byteData = {
				type, type1,
				0, length, 0, length1,
				0, targets,
				0, node,
				0, type2,
				index1, index2 };

		String info = "下发agv删除指令--index:" + this.hexToString(index1 & 0xff) + this.hexToString(index2 & 0xff);
		 lwo.log(info, 3);
		sco.write(byteData);
		System.out.println("下发agv删除指令:" + Bytes2HexString(byteData));
	}
	
	
	
	/**
	 * Builds a 34-byte frame carrying mid twice, then type, two pick points, two feed points and
	 * two drop points, each as a big-endian 16-bit value. For example, mid 258 appears as 01 02 01
	 * 02. The decimal and hex forms are both printed for comparison.
	 */
	public void 下发AGV作业指令(int mid, int type, int sid, int oid, int pid1, int pid2, int did1, int did2) {

		byte mid1 = (byte) this.IntToHexHigh(mid);
		byte mid2 = (byte) this.IntToHexLow(mid);
		byte type1 = (byte) this.IntToHexHigh(type);
		byte type2 = (byte) this.IntToHexLow(type);
		byte sid1 = (byte) this.IntToHexHigh(sid);
		byte sid2 = (byte) this.IntToHexLow(sid);
		byte oid1 = (byte) this.IntToHexHigh(oid);
		byte oid2 = (byte) this.IntToHexLow(oid);
		byte pid11 = (byte) this.IntToHexHigh(pid1);
		byte pid12 = (byte) this.IntToHexLow(pid1);
		byte pid21 = (byte) this.IntToHexHigh(pid2);
		byte pid22 = (byte) this.IntToHexLow(pid2);
		byte did11 = (byte) this.IntToHexHigh(did1);
		byte did12 = (byte) this.IntToHexLow(did1);
		byte did21 = (byte) this.IntToHexHigh(did2);
		byte did22 = (byte) this.IntToHexLow(did2);

		String str1 = "";
		String str2 = "";

		str1 = "十进制下发：";
		str2 = "十六进制下发：";
		str1 = str1 + "ikey:" + mid;
		str2 = str2 + "ikey:" + this.hexToString(mid1 & 0xff) + this.hexToString(mid2 & 0xff);
		str1 = str1 + "/type:" + type;
		str2 = str2 + "/type:" + this.hexToString(type1 & 0xff) + this.hexToString(type2 & 0xff);
		str1 = str1 + "/qhd1:" + sid;
		str2 = str2 + "/qhd1:" + this.hexToString(sid1 & 0xff) + this.hexToString(sid2 & 0xff);
		str1 = str1 + "/qhd2:" + oid;
		str2 = str2 + "/qhd2:" + this.hexToString(oid1 & 0xff) + this.hexToString(oid2 & 0xff);
		str1 = str1 + "/dld1:" + pid1;
		str2 = str2 + "/dld1:" + this.hexToString(pid11 & 0xff) + this.hexToString(pid12 & 0xff);
		str1 = str1 + "/dld2:" + pid2;
		str2 = str2 + "/dld2:" + this.hexToString(pid21 & 0xff) + this.hexToString(pid22 & 0xff);
		str1 = str1 + "/fhd1:" + did1;
		str2 = str2 + "/fhd1:" + this.hexToString(did11 & 0xff) + this.hexToString(did12 & 0xff);
		str1 = str1 + "/fhd2:" + did2;
		str2 = str2 + "/fhd2:" + this.hexToString(did21 & 0xff) + this.hexToString(did22 & 0xff);

		
		System.out.println(str1);
		System.out.println(str2);

		byte[] byteData = {
				// 数据类型
				-121, -51,
				// 数据长度
				0, 8, 0, 26,
				// 设备类型
				0, 1,
				// 节点ID/设备ID
				0, 113,
				// 数据块长度
				0, 22,
				1, -128, 0, 1,
				mid1, mid2,
				mid1, mid2,
				// type
				type1, type2,
				// 取货点1、2
				sid1, sid2,
				oid1, oid2,
				// 到料点1、2
				pid11, pid12, pid21, pid22,
				// 放货点1、2
				did11, did12, did21, did22 };

		 lw.log("下发AGV作业指令--" + str2, 3);
		sc.write(byteData);
		System.out.println("下发agv指令数据:" + Bytes2HexString(byteData));
	}
	
	/**
	 * Builds a 26-byte frame. Only the low byte of mlkqty goes in the priority slot, followed by
	 * mid twice, type, the start point and the destination, each big-endian 16-bit.
	 */
	public void 下发AGV单工作业指令(int mid, int type, int sid, int oid,int mlkqty) {

		byte mid1 = (byte) this.IntToHexHigh(mid);
		byte mid2 = (byte) this.IntToHexLow(mid);
		byte type1 = (byte) this.IntToHexHigh(type);
		byte type2 = (byte) this.IntToHexLow(type);
		byte sid1 = (byte) this.IntToHexHigh(sid);
		byte sid2 = (byte) this.IntToHexLow(sid);
		byte oid1 = (byte) this.IntToHexHigh(oid);
		byte oid2 = (byte) this.IntToHexLow(oid);
		
		byte mlk = (byte) this.IntToHexLow(mlkqty);

		String str1 = "";
		String str2 = "";

		str1 = "十进制下发：";
		str2 = "十六进制下发：";
		str1 = str1 + "ikey:" + mid;
		str2 = str2 + "ikey:" + this.hexToString(mid1 & 0xff) + this.hexToString(mid2 & 0xff);
		str1 = str1 + "/type:" + type;
		str2 = str2 + "/type:" + this.hexToString(type1 & 0xff) + this.hexToString(type2 & 0xff);
		str1 = str1 + "/qhd:" + sid;
		str2 = str2 + "/qhd:" + this.hexToString(sid1 & 0xff) + this.hexToString(sid2 & 0xff);
		str1 = str1 + "/fhd:" + oid;
		str2 = str2 + "/fhd:" + this.hexToString(oid1 & 0xff) + this.hexToString(oid2 & 0xff);
		str1 = str1 + "/priority:" + mlkqty;
		str2 = str2 + "/priority:" + this.hexToString(mlk & 0xff);
		
		System.out.println(str1);
		System.out.println(str2);

		byte[] byteData = {
				// 数据类型
				-121, -51,
				// 数据长度
				0, 8, 0, 18,
				// 设备类型
				0, 1,
				// 节点ID/设备ID
				0, 113,
				// 数据块长度
				0, 14,
				// 优先级
				1, mlk,
				0, 1,
				mid1, mid2,
				mid1, mid2,
				// type
				type1, type2,

				// 起货点
				sid1, sid2,

				// 目的地
				oid1, oid2, };

		 lwo.log("下发AGV作业指令--" + str2, 3);
		sco.write(byteData);
		System.out.println("下发agv指令数据:" + Bytes2HexString(byteData));
	}

	
	
	/**
	 * Builds a 16-byte frame holding the job number big-endian and only the low byte of the
	 * priority; the high byte is computed but only appears in the log line. A negative job number
	 * sends nothing.
	 */
	public void 下发AGV单工修改指令优先级(int priority, int agvJobNo) {
		if (agvJobNo < 0)
			return;
		byte type = -121;// 数据类型
		byte type1 = -51;
		byte length = 8;// 数据长度
		byte length1 = 8;
		byte targets = 1;// 设备类型
		byte node = 109;// 节点ID/设备ID
		byte type2 = 4;// 数据块长度
		byte index1 = (byte) this.IntToHexHigh(agvJobNo);
		byte index2 = (byte) this.IntToHexLow(agvJobNo);
		
		byte index3 = (byte) this.IntToHexHigh(priority);
		byte index4 = (byte) this.IntToHexLow(priority);
		
		byte[] byteData = {
				type, type1,
				0, length, 0, length1,
				0, targets,
				0, node,
				0, type2,
				index1, index2,
				4,
				index4 
				};

		String info = "修改AGV单工指令优先级--index:" + this.hexToString(index1 & 0xff) + this.hexToString(index2 & 0xff)
				+ ",phase:" + this.hexToString(index3 & 0xff) + this.hexToString(index4 & 0xff);
		 lwo.log(info, 3);
		sco.write(byteData);
		System.out.println("修改AGV单工指令优先级:" + Bytes2HexString(byteData));
	}
	
	/**
	 * Bits 8–15 of the value; for example 0x1234 gives 0x12. Anything above 16 bits is dropped.
	 */
	public static int IntToHexHigh(int param) {
		return (param & 0xff00) >> 8;
	}

	/**
	 * Lowest 8 bits; for example 0x1234 gives 0x34.
	 */
	public static int IntToHexLow(int param) {
		return param & 0x00ff;
	}

	/**
	 * Two uppercase hex digits per byte with no separator; for example {10, -1} gives "0AFF".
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
	 * Checks only inward or outward instructions, and requires a source Ssj. Outward checks the
	 * from cell's line against the destination Ssj's 可出库货位排号; inward checks the to cell's line
	 * against the source Ssj's 可入库货位排号. A null pattern allows any line.
	 */
	private void 检查出入库口正确性(Instruction inst, boolean iFOut, boolean iFEnter) {
		if (iFOut || iFEnter) {
			TransDevice ssj = analyzer.getSsjFrom(inst);
			if (ssj == null) {
				throw new IllegalArgumentException("错误的出入库口");
			}
			Pattern allowdedRows = null;
			String rowNum = null;
			if (iFOut) {
				TransDevice ssjTo = analyzer.getSsjTo(inst);
				if (ssjTo != null) {
					allowdedRows = ssjTo.可出库货位排号;
					if (allowdedRows != null) {
						rowNum = inst.getFrom().getLine();
					}
				}
			} else {
				allowdedRows = ssj.可入库货位排号;
				if (allowdedRows != null) {
					rowNum = inst.getTo().getLine();
				}
			}
			if (allowdedRows != null && !allowdedRows.matcher(rowNum).matches()) {
				throw new IllegalArgumentException("不正确的出入库口");
			}
		}
	}

	/**
	 * Validates only the ends that are StockCell instances; checkCell throws for bad cells.
	 */
	private void cellNoCheck(Instruction inst) throws IllegalAccessException {
		if (inst.getFrom() instanceof StockCell) {
			analyzer.checkCell(inst.getFrom());
		}
		if (inst.getTo() instanceof StockCell) {
			analyzer.checkCell(inst.getTo());
		}
	}

	/**
	 * Scans every queued instruction, newest first, for one touching the same cells. Returns true
	 * when the new instruction only refreshes an existing one with the same number. Returns false
	 * when it is new, or when an old one was dropped or superseded. Another instruction holding
	 * the same cell throws, unless the pallet check is off.
	 */
	private boolean checkSameCell(Instruction inst) {
		StockCell fromStockCell = inst.getFrom();
		StockCell toStockCell = inst.getTo();
		boolean check托盘号 = true;
		if (允许多任务操作的入库库位 != null) {
			if (fromStockCell != null && 允许多任务操作的入库库位.matcher(fromStockCell.getKwbh()).matches()) {
				check托盘号 = false;
			}
			if (toStockCell != null && 允许多任务操作的入库库位.matcher(toStockCell.getKwbh()).matches()) {
				check托盘号 = false;
			}
		}
		// Negative priorities, as set for alarm instructions, also switch the pallet check off.
		if (inst.priority < 0) {
			check托盘号 = false;
		}
		Iterator containers = instContainers.values().iterator();
		boolean instDup = false;
		Object entranceID = inst.getCarrierLoc();
		synchronized (instContainers) {
			while (containers.hasNext()) {
				List instList = (List) containers.next();
				for (int j = instList.size() - 1; j >= 0; j--) {
					Instruction existedInst = (Instruction) instList.get(j);
					boolean sameInstNo = existedInst.getNo() == inst.getNo();
					String instProducer = existedInst.getProducer();
					String newInstProducer = inst.getProducer();
					if (sameInstNo) {
						// Without a carrier location, a resend must come through the producer
						// first chosen. With a different carrier location, the old instruction is
						// deleted and the new one is treated as fresh.
						if (entranceID == null) {
							if (instProducer == null && newInstProducer != null || instProducer != null && instProducer.equals(newInstProducer) == false) {
								throw new IllegalArgumentException("请选择之前取出托盘选定的出入库口 " + instProducer);
							}
						} else if (!entranceID.equals(existedInst.getCarrierLoc())) {
							// 入口不同时删除旧指令
							delInstruction(existedInst, false,"自动删除");
							return false;
						}
						// A FULL_IN instruction resent through the same producer is skipped for
						// the overlap check.
						if (Instruction.FULL_IN.equals(existedInst.getStatus()) && instProducer != null && instProducer.equals(newInstProducer)) {
							continue;
						}
						
					}
					StockCell fromTemp = existedInst.getFrom();
					StockCell toTemp = existedInst.getTo();
					if (fromStockCell != null
							&& (fromTemp != null && fromStockCell.equals(fromTemp) || toTemp != null
									&& fromStockCell.equals(toTemp))
							|| toStockCell != null
							&& (fromTemp != null && toStockCell.equals(fromTemp) || toTemp != null
									&& toStockCell.equals(toTemp))) {
						if (sameInstNo) {
							// An inward resend of a 拣选回库 whose carrier device is not a Ddj: if
							// that device is running it with jobType 50, the old one fails and the
							// device moves on. Otherwise the old one takes over the new footprint,
							// type and any lower priority, and the new one counts as a duplicate.
							if ("拣选回库".equals(existedInst.getType()) && analyzer.isInward(inst)) {
								DeviceFacade d = findDeviceByName(existedInst.getCarrierLoc());
								if (d instanceof Ddj) {
								} else {
									synchronized (d) {
										if (d.getCurrentInst() == existedInst && d.jobType == 50) {
											emitError("任务接收线程", "新的入库指令覆盖了之前自动生成的回库指令");
											d.currInst.setStatus(null);
											error(d.currInst);
											d.currInst = d.fetchNext(d.currInst);
											return false;
										}
										existedInst.setFootprint(inst.getFootprint());
										existedInst.setType(inst.getType());
										if(inst.priority < existedInst.priority){
											existedInst.priority = inst.priority;
										}
										return true;
									}
								}
							}
							if (existedInst.getTo() != null && inst.getTo() != null) {
								existedInst.setTo(inst.getTo());
							}
							instDup = true;
						} else {
							if (check托盘号) {
								throw new IllegalStateException("已有其它指令操作同一库位\n\t" + existedInst + "\n\t新指令：" + inst);
							}
						}
					}

				}
			}
		}
		return instDup;
	}

	/**
	 * Finds a queued instruction equal to the new one (by Instruction.equals). Their types must
	 * match, and the queued copy takes over the new routing, quantity, weight, MES and AGV fields.
	 * Returns false when none is queued.
	 */
	private boolean duplicationCheck(Instruction inst, List<Instruction> insts) throws IllegalStateException {

		int index = insts.indexOf(inst);
		if (index == -1) { // 当不能找到相同的指令号，可以添加
			return false;
		}
		// 到这里说明，一定能找到一条指令号和这条新指令相同的指令
		Instruction in = insts.get(index);
		// 当新指令和已存在的指令号相同的两个指令的类型不相同时，抛异常
		if (in.getType().equals(inst.getType()) == false) {
			throw new IllegalStateException("队列中有作业类型不同但指令号相同的指令。请确认下发任务时机是否正确。");
		}
		// 用新指令的内容更新已存在的指令
		in.setStartAddr(inst.getStartAddr());
		in.setPutDevice(inst.getPutDevice());
		in.setGotoDevice(inst.getGotoDevice());
		in.setQty(inst.getQty());
		in.setWeight(inst.getWeight());
		in.setMesNO(inst.getMesNO());
		in.setIsDownAgv(inst.getIsDownAgv());
		in.setRemark(inst.getRemark());
		in.mlkqty = inst.mlkqty;
		in.agvDevice = inst.getAgvDevice();
		in.agvJobNO = inst.getAgvJobNO();
		
		

		return true;
	}

	/**
	 * The argument's status is cleared even when it is not found. Removal is by equals under the
	 * instContainers lock; a missing instruction returns silently without logging. Job, MES and
	 * work order numbers are logged only for instructions that had started.
	 */
	public void delInstruction(Instruction inst, boolean printLog, String remark) {
		Instruction removedInst = null;
		inst.setStatus(null);
		synchronized (instContainers) {
			List<Instruction> insts = getInstsContainer(inst);
			int index = insts.indexOf(inst);
			if (index < 0) {
				return;
			}
			removedInst = insts.remove(index);
		}
		removedInst.setStatus(null);
		if (printLog) {
			StringBuffer sb = new StringBuffer(remark).append(' ').append(removedInst);
			if (removedInst.getStartToExecuteTime() > 0) {
				sb.append("\t任务号 ").append(removedInst.getJobNo());
				sb.append("\tMES号 ").append(removedInst.getMesNO());
				sb.append("\t工单号 ").append(removedInst.getWorkorder());
			}
			instructionLogger.log(sb);
		}
	}

	/**
	 * Only READY instructions may be removed this way; any other status throws. Returns false when
	 * no list holds the number. The caller holds the instContainers lock.
	 */
	private boolean deleteNotExecutedInstruction(int instNo) {
		Iterator<List<Instruction>> iter = instContainers.values().iterator();
		while (iter.hasNext()) {
			List<Instruction> list = iter.next();
			for (int i = list.size() - 1; i >= 0; i--) {
				Instruction inst = list.get(i);
				if (inst.getNo() == instNo) {
					if (Instruction.READY.equals(inst.getStatus()) == false) {
						throw new IllegalStateException("不允许删除。控制设备已经执行该作业指令。\n请从立库监控平台界面上的当前作业指令浏览中强制删除。");
					}
					list.remove(inst);
					inst.setStatus(null);
					StringBuffer sb = new StringBuffer("管理系统连带删除").append(' ').append(inst);
					sb.append("\t任务号 ").append(inst.getJobNo());
					instructionLogger.log(sb);
					return true;
				}
			}
		}
		return false;
	}

	/***
	 * 未找到指令返回false
	 */
	private boolean finishInstruction(int instNo, String arg) {
		Iterator<List<Instruction>> iter = instContainers.values().iterator();
		while (iter.hasNext()) {
			List<Instruction> list = iter.next();
			for (int i = list.size() - 1; i >= 0; i--) {
				Instruction inst = list.get(i);
				if (inst.getNo() == instNo) {
					finishIntenal(inst, false, false);
					StringBuffer sb = new StringBuffer("管理系统确认完成").append(' ').append(inst);
					sb.append("\t任务号 ").append(inst.getJobNo());
					instructionLogger.log(sb);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Throws NullPointerException with the name instead of returning null; the _hl variant below
	 * returns null.
	 */
	DeviceFacade findDeviceByName(Object name) {
		DeviceFacade device = devices.get(name);
		if (device == null) {
			throw new NullPointerException("Not found device " + name);
		}
		return device;
	}
	DeviceFacade findDeviceByName_hl(Object name) {
		DeviceFacade device = devices.get(name);
		return device;
	}

	
	/**
	 * 多个设备的查询结果按客户端名称（第一个参数）缓存。
	 */
	private Device[] getDevicesInfo(Object[] names) {
		int len = names.length;
		Device[] result;
		if (len > 1) {
			String clientName = (String) names[0];
			if (cachedDevicesSameToClient == null) {
				cachedDevicesSameToClient = new Hashtable<String, Device[]>();
			}
			result = cachedDevicesSameToClient.get(clientName);
			if (result == null || result.length != names.length) {
				synchronized (this) {
					result = cachedDevicesSameToClient.get(clientName);
					if (result == null || result.length != names.length) {
						result = new Device[len];
						for (int i = 0; i < len; i++) {
							result[i] = findDeviceByName(names[i]).getDevice();
						}
						cachedDevicesSameToClient.put(clientName, result);
					}
				}
			}
		} else if (len == 1) {
			result = new Device[] { findDeviceByName(names[0]).getDevice() };
		} else {
			result = new Device[] {};
		}
		return result;
	}

	/**
	 * The analyzer owns the lists; the producer name picks which one.
	 */
	public List<Instruction> getInstsContainer(Instruction inst) {
		String producerName = inst.getProducer();
		return analyzer.getInstsContainer(producerName);
	}

	/**
	 * A status of the form "set{a:1,b:2}" sets each named field through setFieldValue, splitting
	 * on ',' then the first ':'. Any other status goes to device.reset.
	 */
	private void resetDevice(Object deviceName, Object status) {
		DeviceFacade device = findDeviceByName(deviceName);
		if (status instanceof String) {
			String str = status.toString();
			if (str.startsWith("set{") && str.endsWith("}")) {
				String[] kv = str.substring(4, str.length() - 1).split(",");
				for (String keyValue : kv) {
					int index = keyValue.indexOf(':');
					device.setFieldValue(keyValue.substring(0, index).trim(), keyValue.substring(index + 1).trim());
				}
				return;
			}
		}
		device.reset(status);
	}

	private void stopDevice(Object deviceID) {
		DeviceFacade device = findDeviceByName(deviceID);
		device.stop();
	}

	private void clearDeviceWarning(Object deviceID) {
		DeviceFacade device = findDeviceByName(deviceID);
		device.clearWarning();
	}

	private void swtichOnline(Object deviceName, boolean onlineOrOffline) {
		DeviceFacade device = findDeviceByName(deviceName);
		device.switchOnline(onlineOrOffline);
	}

	/**
	 * Automatic completion with logging, removing the instruction from its list.
	 */
	public void finish(Instruction inst) {
		finishIntenal(inst,true,true);
	}
	/**
	 * Automatic completion that marks FINISHED but leaves the instruction queued.
	 */
	public void finish_inst(Instruction inst) {
		finishIntenal_inst(inst, true, true);
	}


	/***
	 * 将指令标记为完成并记录到托盘所在设备，不从任务列表中删除
	 */
	private void finishIntenal_inst(Instruction inst, boolean auto, boolean autoCheck) {
		// An instruction whose status is already null is only removed. Otherwise it is logged,
		// marked FINISHED and recorded as its carrier device's last finished instruction, and it
		// stays in its list.
		boolean isOtherFinished = inst.getStatus() != null;
		if (isOtherFinished==false) {
			delInstruction(inst, false, (auto ? "自动" : "手动") + "完成后删除");
			return;
		}
		if (autoCheck) {
			StringBuffer sb = new StringBuffer();
			sb.append(auto ? "自动完成" : "手工完成").append(' ');
			sb.append(inst);
			long time = inst.getStartToExecuteTime();
			if (time > 0) {
				sb.append("\t耗时 ").append((System.currentTimeMillis() - time) / 1000);
				sb.append('秒');
			}
			sb.append("\t任务号 ").append(inst.getJobNo());
			instructionLogger.log(sb);
		}
		inst.setStatus(Instruction.FINISHED);
		Object carrierID = inst.getCarrierLoc();
		if (carrierID != null) {
			DeviceFacade d = findDeviceByName(carrierID);
			d.lastFinishedInstruction = inst;
		}
	}
	/**
	 * A null status means it is only removed. Otherwise, optionally log with elapsed seconds
	 * (started 90,500 ms ago prints 90). Instructions with a footprint are marked FINISHED and
	 * reported to MES. Then record it on the carrier device, remove it, and for manual completion
	 * tell the carrier device.
	 */
	void finishIntenal(Instruction inst, boolean auto, boolean autoCheck) {
		boolean isOtherFinished = inst.getStatus() != null;
		if (isOtherFinished==false) {
			delInstruction(inst, false, (auto ? "自动" : "手动") + "完成后删除");
			return;
		}
		if (autoCheck) {
				StringBuffer sb = new StringBuffer();
				sb.append(auto ? "自动完成" : "手工完成").append(' ');
				sb.append(inst);
				long time = inst.getStartToExecuteTime();
				if (time > 0) {
					sb.append("\t耗时 ").append((System.currentTimeMillis() - time) / 1000);
					sb.append('秒');
				}
				sb.append("\t任务号 ").append(inst.getJobNo());
				sb.append("\tMES号 ").append(inst.getMesNO());
				sb.append("\t工单号 ").append(inst.getWorkorder());
				instructionLogger.log(sb);
		}
		if(inst.getFootprint()!=null){
			inst.setStatus(Instruction.FINISHED);
			List<Instruction> insts = new ArrayList<>();
			insts.add(inst);
			notifyInstuctionsStatus(insts);
		}
		
		Object carrierID = inst.getCarrierLoc();
		if (carrierID != null) {
			DeviceFacade d = findDeviceByName(carrierID);
			d.lastFinishedInstruction = inst;
		}
		delInstruction(inst, false, (auto ? "自动" : "手动") + "完成后删除");
		if(auto==false && carrierID != null){
			findDeviceByName(inst.getCarrierLoc()).notifyInstructionRemovedManually(inst);
		}
	}
	

	/**
	 * With a receiver set, failures are only logged. Otherwise the status goes to the
	 * instruction's feedback URL or the default servlet. A failed call queues a clone for retry; a
	 * successful reply for a BUSY outward instruction is stored as its remark.
	 */
	public void notifyInstuctionStatus(Instruction inst) {
		if (instructionStatusReceiver != null) {
			try {
				
				instructionStatusReceiver.notifyInstuctionStatus(inst);
			} catch (Exception e) {
				StringBuffer warning = new StringBuffer("\t向接口表");
				warning.append("反馈指令\n\t\t");
				warning.append(inst);
				warning.append("\n\t执行状态时,出现错误：");
				warning.append(e.getMessage());
				instructionLogger.log(warning);
			}
		} else {
			ObjectFromServlet commitRequest = null;
			String url = inst.feedbackURL;
			System.out.println("url:" + url);
			if (url == null) {
				commitRequest = RemoteAccesser.commitRequest(100, 1, inst);
			} else {
				commitRequest = new RemoteAccesser(url).commitRequestInternal(100, 1, inst, true);
			}
			if (!commitRequest.isSuccess()) {
				synchronized (待通知状态指令) {
					待通知状态指令.add(new NotifyObject((Instruction) inst.clone()));
				}
			} else if (commitRequest.getReturnedValue() != null && analyzer.isOutward(inst)
					&& Instruction.BUSY.equals(inst.getStatus())) {
				inst.setRemark((String) commitRequest.getReturnedValue());
			}
		}
	}
	
	/**
	 * Serializes the list to JSON and calls MES service 3. A null, empty or "{}" reply, a result
	 * whose codetype is not "1", or a missing result all queue clones of every instruction for
	 * retry.
	 */
	public void notifyInstuctionsStatus(List<Instruction> instArrays) {
		JSONArray parseArray = JSONArray.parseArray(JSON.toJSONString(instArrays));
		String jsonInstuctions = JSON.toJSONString(parseArray);
		String doHttpPost = HttpClientUtil.callMesService(3,new Object[] {
			      jsonInstuctions// 参数3 传入Json参数内容
			});
		if("".equals(doHttpPost)||doHttpPost==null || "{}".equals(doHttpPost)){
			加入待通知状态指令(instArrays);
			System.out.println("指令状态反馈调用mes服务失败");
		}else{
		    JSONObject receviedata =JSON.parseObject(doHttpPost);
		    JSONObject obj = receviedata.getJSONObject("result");
		    if(obj!=null){
		        String codeType = obj.getString("codetype");
			    if("1".equals(codeType)){
			    	System.out.println("指令状态反馈成功");
			    	//调用mes服务成功，接口处理成功
			    }else{
			    	//调用mes服务成功，接口处理失败
			    	加入待通知状态指令(instArrays);
			    	System.out.println("指令状态反馈失败");
				}
		    }else{
		    	加入待通知状态指令(instArrays);
		    	if(receviedata.getString("desc")!=null){
		    		System.out.println(receviedata.getString("desc"));
		    	}
		    }	
		}
	}


	/** 状态反馈失败的指令复制后加入待通知状态指令，由通知线程再次反馈 */
	private void 加入待通知状态指令(List<Instruction> instructions) {
		synchronized (待通知状态指令) {
			for (Instruction inst : instructions) {
				待通知状态指令.add(new NotifyObject((Instruction) inst.clone()));
			}
		}
	}

	/**
	 * An instruction that still had a status is reported when it has a footprint and logged as 满入
	 * when FULL_IN, else 空出. Only non-FULL_IN instructions are then deleted, so FULL_IN ones stay
	 * queued.
	 */
	public void error(Instruction inst) {
		Object originStatus = inst.getStatus();
		if (originStatus != null) {
			if(inst.getFootprint()!=null){
				notifyInstuctionStatus(inst);
			}
			StringBuffer warning = new StringBuffer("执行失败 ");
			warning.append(inst);
			warning.append("\t原因：").append(originStatus == Instruction.FULL_IN ? "满入" : "空出");
			instructionLogger.log(warning);
		}
		if (inst.getStatus() != Instruction.FULL_IN) {
			delInstruction(inst, true, "自动删除");
		}

	}

	/**
	 * Writes source and message, tab-separated, to the device log.
	 */
	public void emitError(Object source, String msg) {
		machineLogger.log(new StringBuffer().append(source).append("\t").append(msg));
	}

	/**
	 * Stores the generator state, then returns the negation of nextNeg's value.
	 */
	public int generateNextJobNo() {
		noGenerator.storeNoIntoFile();
		return -noGenerator.nextNeg();
	}

	/**
	 * Ignores intervals with a non-positive start or a start not before the current time.
	 * Otherwise stores the start time and the duration in milliseconds.
	 */
	public void record(String machineID, long previousStart, long _currTime) {
		if (previousStart <= 0 || previousStart >= _currTime) {
			return;
		}
		if (db == null) {
			initializeDatabase();
		}
		db.preparedUpdate("INSERT INTO motorLog(motorId,startTime,runtime)VALUES(?,?,?)", new Object[] { machineID,
				new Timestamp(previousStart), _currTime - previousStart }, false);
	}

	/**
	 * The sum is in milliseconds and divided by 1000, so seconds come back. Optional bounds select
	 * start times in [startTime, endTime), and no matching rows yields 0.
	 */
	private long getMotorRuntime(String machineID, Date startTime, Date endTime) {
		if (db == null) {
			initializeDatabase();
		}
		List args = new ArrayList(3);
		args.add(machineID);
		String sql = "SELECT SUM(runtime)/1000 FROM motorLog WHERE motorId=?";
		if (startTime != null) {
			sql += " AND startTime>=?";
			args.add(startTime);
		}
		if (endTime != null) {
			sql += " AND startTime<?";
			args.add(endTime);
		}
		Object result = db.getSingleField(sql, args.toArray());
		return result != DB.NULL ? Long.parseLong(result.toString()) : 0L;
	}

	/** 删除电机早于endTime的运行记录 */
	private void removeMotorRuntime(String machineID, Date endTime) {
		// Opens the database on first use like the other motor log methods.
		if (db == null) {
			initializeDatabase();
		}
		db.preparedUpdate("DELETE FROM motorLog WHERE motorId=? AND startTime<?",
				new Object[] { machineID, new Timestamp(endTime.getTime()) }, false);
	}

	/**
	 * exited is set first so incoming instructions are refused during shutdown. Output streams are
	 * restored, device links and threads stopped, then pools, logs and the job number file
	 * released.
	 */
	public void exit() {
		exited = true;
		try {
			redirectSystemOut(null, null);
		} catch (IOException e) {
		}
		try {
			openOrCloseConnectionToDevice(Boolean.FALSE);
		} catch (IOException e) {
		}
		ResendThread.destroyAllInstance();
		portConfig.releaseResource();
		if (db != null) {
			db.release();
		}
		instructionLogger.releaseResource();
		machineLogger.releaseResource();
		noGenerator.storeNoIntoFile();
		if (sc != null) {
			sc.disconnect(false);
		}
	}

	/**
	 * Synchronized with a null recheck, so only one connection pool is ever created. Derby creates
	 * the database on first use, and the motorLog table is created when the catalog lacks it;
	 * Derby keeps unquoted names in upper case, hence "MOTORLOG".
	 */
	private synchronized void initializeDatabase() {
		if (db != null) {
			return;
		}
		Properties dbProp = new Properties();
		dbProp.setProperty("driver", "org.apache.derby.jdbc.EmbeddedDriver");
		dbProp.setProperty("url", "jdbc:derby:" + databaseDir + ";create=true;");
		dbProp.setProperty("loglevel", "error");

		db = new DB(new ConnectionPool(null, null, dbProp));
		List sql = new ArrayList(1);
		if (!db.hasAnyData("SELECT 2 FROM sys.systables WHERE tableName=?", "MOTORLOG")) {
			sql.add("CREATE TABLE motorLog(motorId VARCHAR(10), startTime TIMESTAMP, runtime BIGINT,"
					+ " appendix1 VARCHAR(10))");
		}
		if (sql.size() > 0) {
			db.updateDataWithException(sql, false);
		}
	}

	/**
	 * A null vector asks for the current levels: one [id, level] row for each device with level ≥
	 * 0, plus the port statuses from portConfig. Otherwise each [id, level] row is applied, with
	 * ids that are not devices passed to the port configuration, and null is returned.
	 */
	private Vector changeDebugLevel(Vector setVector) {
		Map devices = JkManager.devices;
		Vector devicesVector = null;
		if (setVector == null) {
			devicesVector = new Vector();
			for (Iterator iter = devices.keySet().iterator(); iter.hasNext();) {
				String deviceID = (String) iter.next();
				DeviceFacade device = (DeviceFacade) devices.get(deviceID);
				if (device.getDebug() >= 0) {
					Vector line = new Vector(2);
					line.add(deviceID);
					line.add(new Integer(device.getDebug()));
					devicesVector.add(line);
				}
			}
			portConfig.getDebugStatus(devicesVector);
		} else {
			for (int i = 0, size = setVector.size(); i < size; i++) {
				Vector line = (Vector) setVector.get(i);
				String deviceID = (String) line.get(0);
				int level = ((Integer) line.get(1)).intValue();
				DeviceFacade device = (DeviceFacade) devices.get(deviceID);
				if (device == null) {
					portConfig.setDebugStatus(deviceID, level);
					continue;
				}
				if (device.getDebug() != level) {
					device.setDebug(level);
				}
			}
		}
		return devicesVector;
	}

	/**
	 * Closes the current streams if they were redirected earlier. A null port restores the saved
	 * originals. Otherwise the originals are saved once and both streams go to one autoflushing
	 * TCP PrintStream.
	 */
	private void redirectSystemOut(String ipAddresses, Integer port) throws IOException {
		PrintStream ps = null;
		PrintStream ps2 = null;
		if (System.out != TCPOutputStream.initialSystemOut && TCPOutputStream.initialSystemOut != null) {
			System.out.close();
		}
		if (System.err != TCPOutputStream.initialSystemErr && TCPOutputStream.initialSystemErr != null) {
			System.err.close();
		}
		if (port == null) {
			ps = TCPOutputStream.initialSystemOut;
			ps2 = TCPOutputStream.initialSystemErr;
		} else {
			if (TCPOutputStream.initialSystemOut == null) {
				TCPOutputStream.initialSystemOut = System.out;
			}
			if (TCPOutputStream.initialSystemErr == null) {
				TCPOutputStream.initialSystemErr = System.err;
			}
			ps = ps2 = new PrintStream(new TCPOutputStream(ipAddresses, port.intValue()), true);
		}
		if (ps != null) {
			System.setOut(ps);
		}
		if (ps2 != null) {
			System.setErr(ps2);
		}
	}

	/**
	 * Copies every list into one new list so the caller does not hold the live lists; no lock is
	 * taken while copying.
	 */
	private List getAllInstructions() {
		List insts = new LinkedList();
		Iterator iter = instContainers.values().iterator();
		while (iter.hasNext()) {
			Collection col = (Collection) iter.next();
			insts.addAll(col);
		}
		return insts;
	}

	/**
	 * 检查是否含有来自WMS（带footprint）的作业指令，含有时返回true，否则返回false
	 *
	 * @return
	 */
	public boolean hasAnyInstructionFromWMS() {
		boolean hasAny = false;
		Iterator iter = instContainers.values().iterator();
		// The break only leaves the inner loop; the outer loop still visits the remaining lists.
		while (iter.hasNext()) {
			Collection col = (Collection) iter.next();
			Iterator i = col.iterator();
			while (i.hasNext()) {
				Instruction inst = (Instruction) i.next();
				if (inst.getFootprint() != null) {
					hasAny = true;
					break;
				}
			}
		}
		return hasAny;
	}

	/***
	 * Set instructionStatusReceiver
	 */
	public void setInstructionStatusReceiver(IntructionStatusReceiver instructionStatusReceiver) {
		this.instructionStatusReceiver = instructionStatusReceiver;
	}
	/**
	 * 按指令执行结果更新库存：非空出时更新目标库位；源库位与目标不同时清空源库位。
	 * 
	 * @param inst
	 */

	public void updateCellData(Instruction inst) {
		// Unless the result was EMPTY_OUT, the target cell becomes occupied. For transfers the
		// pallet comes from the stored source cell when one exists, else from the carrier. A
		// source different from the target is then cleared. Exceptions are printed, not thrown.
		if (inventoryStoreFiles == null) {
			return;
		}
		try {
			StockCell ic = null;
			if (inst.getTo() != null && Instruction.EMPTY_OUT.equals(inst.getStatus()) == false) {
				if (!analyzer.isTransfer(inst)) {
					ic = inst.getTo();
				} else {
					ic = getStoreItemFor(inst.getFrom());
					if (ic == null) {
						ic = inst.getTo();
					}
				}
				StockCell newFromIc = inst.getTo();
				StockCell si = new StockCell(newFromIc.getKwbh());
				si.setZyl(1);
				si.setTpbh(ic.getTpbh() != null ? ic.getTpbh() : inst.getCarrier());
				si.setZlzt(newFromIc.getZlzt());
				si.setKcxx(newFromIc.getKcxx());
				updateCellData(si, false, false);
			}
			if (inst.getFrom() != null && inst.getFrom().equals(inst.getTo()) == false) {
				ic = getStoreItemFor(inst.getFrom());
				if (ic != null) {
					ic.setKcxx(null);
					ic.setZyl(0);
					ic.setTpbh(null);
					updateCellData(ic, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stored stock contents of the from cell onto the instruction's from cell; nothing
	 * changes when no stored cell is found.
	 */
	public void refillStoreInfo(Instruction inst) {
		StockCell from = inst.getFrom();
		StockCell ic = getStoreItemFor(from);
		if (ic != null) {
			from.setKcxx(ic.getKcxx());
		}
	}

	/**
	 * 更新对应库位库存。zcdm为true时更新同层所有列，jldm为true时更新同列所有层
	 * 
	 * @throws Exception
	 */
	private void updateCellData(StockCell cell, boolean zcdm, boolean jldm) throws Exception {
		// Column 0 is ignored. A missing file, size entry or array for the line also returns
		// without writing.
		int cellY = Integer.parseInt(cell.getColumn());
		if (cellY == 0) {
			return;
		}
		String rdmc = cell.getLine();
		File file = null;
		try {
			file = inventoryStoreFiles.get(rdmc);
		} catch (Exception e2) {
			return;
		}

		if (file == null) {
			return;
		}
		short[] zcjl = columnAndLayerCntOfLines.get(rdmc);
		if (zcjl == null) {
			return;
		}
		StockCell[] iStockCell = invetoryStoreItems.get(rdmc);
		if (iStockCell == null) {
			return;
		}
		int j = Integer.parseInt(cell.getLayer());
		List itemOfZcdm = cell.getKcxx();
		// zcdm copies occupancy, status, type and contents to every column of this layer, and jldm
		// to every layer of this column. Only the single-cell case also copies the pallet. A
		// lookup miss returns early and skips the file write.
		if (zcdm) {
			for (int i = zcjl[0]; i >= 1; i--) {
				StockCell core = getStoreItemFor(i, j, zcjl, iStockCell);
				if (core == null) {
					return;
				}
				core.setZyl(cell.getZyl());
				core.setZlzt(cell.getZlzt());
				core.setKwlx(cell.getKwlx());
				core.setKcxx(itemOfZcdm);
			}
		}
		if (jldm) {
			for (int i = zcjl[1]; i >= 1; i--) {
				StockCell core = getStoreItemFor(cellY, i, zcjl, iStockCell);
				if (core == null) {
					return;
				}
				core.setZyl(cell.getZyl());
				core.setZlzt(cell.getZlzt());
				core.setKwlx(cell.getKwlx());
				core.setKcxx(itemOfZcdm);
			}
		} else if (!zcdm) {
			StockCell core = getStoreItemFor(cellY, j, zcjl, iStockCell);
			if (core == null) {
				return;
			}
			core.setZyl(cell.getZyl());
			core.setZlzt(cell.getZlzt());
			core.setKwlx(cell.getKwlx());
			core.setKcxx(itemOfZcdm);
			core.setTpbh(cell.getTpbh());
		}
		// The whole line array is written, not just the changed cells.
		InventoryWriteThread.writeOnce(file, zcjl[0], zcjl[1], iStockCell);
	}

	/***
	 * 获取库位信息
	 */
	private StockCell getStoreItemFor(StockCell layerPoint) {
		// Returns null for an unknown line, the argument itself when the line has no size entry,
		// and otherwise the stored cell or null when out of range.
		String line = layerPoint.getLine();
		StockCell[] qbArray = invetoryStoreItems.get(line);
		if (qbArray == null) {
			return null;
		}
		short[] zcjl = columnAndLayerCntOfLines.get(line);
		if (zcjl == null) {
			return layerPoint;
		}
		int cellY = Integer.parseInt(layerPoint.getColumn());
		int j = Integer.parseInt(layerPoint.getLayer());
		return getStoreItemFor(cellY, j, zcjl, qbArray);
	}

	private StockCell getStoreItemFor(int cellY, int layerY, short[] zcjl, StockCell[] qbArray) {
		// 获得每个库位信息
		int id = (cellY - 1) * zcjl[1] + layerY - 1;
		if (id < 0 || id >= qbArray.length) {
			return null;
		}
		return qbArray[id];
	}

	/**
	 * Each "name=columns*layers" entry, for example "A=12*8", stores the size {12, 8}. The
	 * existing name.dat is loaded (two shorts, then the cell array); if loading fails the file is
	 * deleted and recreated. The sizes kept are always the configured ones, not the shorts read
	 * from the file.
	 */
	private void makeStoreFiles(String pxx, File storeDir) throws IOException, ClassNotFoundException {
		String[] paiArray = XmlHelper.分隔符匹配.split(pxx);
		for (String pair : paiArray) {
			int index = pair.indexOf('=');
			String storeName = pair.substring(0, index);
			pair = pair.substring(index + 1);
			index = pair.indexOf('*');
			short zcCnt = Short.parseShort(pair.substring(0, index));
			short layerCnt = Short.parseShort(pair.substring(index + 1));
			columnAndLayerCntOfLines.put(storeName, new short[] { zcCnt, layerCnt });
			if (storeDir == null) {
				continue;
			}
			File storeFile = new File(storeDir, storeName + ".dat");
			if (storeFile.exists()) {
				ObjectInputStream stream = null;
				FileInputStream fis = new FileInputStream(storeFile);
				try {
					try {
						stream = new ObjectInputStream(fis);
						stream.readShort();
						stream.readShort();
						StockCell[] qbs = (StockCell[]) stream.readObject();
						inventoryStoreFiles.put(storeName, storeFile);
						invetoryStoreItems.put(storeName, qbs);
					} catch (Exception e) {
						e.printStackTrace();
						fis.close();
						storeFile.delete();
					}
				} finally {
					if (stream != null) {
						stream.close();
						stream = null;
					}
					fis.close();
				}
			}
			if (!invetoryStoreItems.containsKey(storeName)) {
				if (storeFile.createNewFile()) {
					StockCell[] qbs = new StockCell[zcCnt * layerCnt];
					String tmp = storeName;
					for (int i = 0, k = 0; i < zcCnt; i++) {
						// Cell numbers are the line name plus two-digit column and layer; for
						// example line A, column 1, layer 3 gives "A0103".
						String tmp2 = tmp + (i < 9 ? "0" : "") + (i + 1);
						for (int j = 0; j < layerCnt; j++) {
							qbs[k++] = new StockCell(tmp2 + (j < 9 ? "0" : "") + (j + 1));
						}
					}
					inventoryStoreFiles.put(storeName, storeFile);
					invetoryStoreItems.put(storeName, qbs);

					InventoryWriteThread.writeOnce(storeFile, zcCnt, layerCnt, qbs);
				} else {
					System.err.println("未能创建文件:" + storeFile);
				}
			}
		}
	}

	/**
	 * Manual completion. The device is looked up before finishIntenal removes the instruction,
	 * inventory is updated first, and then follow-up actions run by type: work-order types force
	 * completion with "0", and the feed types call 任务完成 on the matching device.
	 */
	private void finishInstruction(Instruction inst2) {
		Instruction realInst = find本地指定对象(inst2);
		if (realInst == null) {
			throw new RuntimeException("未找到指令：" + inst2);
		}
		DeviceFacade device = findDeviceByName(realInst.getProducer());
		updateCellData(realInst);
		finishIntenal(realInst, false, true);
		if (realInst.getType().equals("专机") || realInst.getType().equals("清洗") || realInst.getType().equals("刻字")
				|| realInst.getType().equals("包装") || realInst.getType().equals("码盘")) {
			device.MES强制订单完成(realInst.getWorkorder(), "0");
		} else if ("清洗上料".equals(inst2.getType())) {
			if (device instanceof u6e05u6d17u50a8u6599u4ed3) {
				(((u6e05u6d17u50a8u6599u4ed3) device).getPrevious()).任务完成();
			}
		} else if ("清洗下料".equals(inst2.getType())) {
			device.任务完成();
		} else if ("刻字上料".equals(inst2.getType())) {
			device.任务完成();
		}
	}
	
	/**
	 * Finds the instruction by work order. Only work-order types may be forced here, and only
	 * while deviceLinked is true; the device then completes it with "1".
	 */
	private void finishInstructionMes(Instruction inst2) {
		Instruction realInst = analyzer.findInstructionByWorkOrder(inst2.getWorkorder());
		if (realInst == null) {
			throw new RuntimeException("未找到指令：" + inst2);
		}
		DeviceFacade device = findDeviceByName(realInst.getProducer());
		if (realInst.getType().equals("专机") || realInst.getType().equals("清洗") || realInst.getType().equals("刻字")
				|| realInst.getType().equals("包装") || realInst.getType().equals("码盘")) {
			if (deviceLinked(realInst, device)) {
				device.MES强制订单完成(realInst.getWorkorder(), "1");
			} else {
				throw new IllegalArgumentException("MES强制完成时，设备未开机或PLC不在线");
			}
		} else {
			throw new RuntimeException("除工单指令外其他指令不能强制完成：" + inst2);
		}
	}

	private String fetchDeviceDetailMessage(Object deviceName) {
		DeviceFacade device = findDeviceByName(deviceName);
		return device.获取详细状态信息();
	}

	/**
	 * A null flag only reports the current link state, from the field bus if present, else the
	 * ports. Otherwise each running thread is stopped by clearing its field and joined briefly.
	 * true then starts the program, links and fresh threads, and false closes the links and kills
	 * the program.
	 */
	private Boolean openOrCloseConnectionToDevice(Boolean flag) throws IOException {
		if (flag == null) {
			if (fieldBus != null) {
				flag = fieldBus.isConnected() ? Boolean.TRUE : Boolean.FALSE;
			} else {
				flag = portConfig.isPortOpend() ? Boolean.TRUE : Boolean.FALSE;
			}
			return flag;
		}
		if (stateCheckTask != null) {
			Thread t = stateCheckTask;
			stateCheckTask = null;
			try {
				t.join(1000);
			} catch (InterruptedException e) {
			}
		}
		if (jobDownloadTask != null) {
			Thread t = jobDownloadTask;
			jobDownloadTask = null;
			try {
				t.join(3000);
			} catch (InterruptedException e) {
			}
		}

		if (reportToMes != null) {
			Thread t = reportToMes;
			reportToMes = null;
			try {
				t.join(3000);
			} catch (InterruptedException e) {
			}
		}
		if (jobNotifyTask != null) {
			Thread t = jobNotifyTask;
			jobNotifyTask = null;
			t.interrupt();
		}
		if (flag) {
			if (startProgramBeforeConnectDevices != null) {
				startedProgram = Runtime.getRuntime().exec(startProgramBeforeConnectDevices);
			}
			if (fieldBus != null) {
				fieldBus.connect();
			}
			portConfig.openPorts();
			if(sc!=null) {
				sc.connect();
			}
			if(sco!=null) {
				sco.connect();
			}
			if(ss!=null) {
				ss.build_server();
			}
			
			// First pass after 5 s, then every 50 ms. The direction alternates each pass so no
			// device is always checked last, and the loop ends once stateCheckTask no longer
			// points at this thread.
			Thread task = new Thread("stateChecker") {
				int interval = 5000;// 5 seconds

				public void run() {
					DeviceFacade[] deviceArray = devices.values().toArray(new DeviceFacade[0]);
					boolean asc = true;
					while (stateCheckTask == this) {
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							if (stateCheckTask != this) {
								return;
							}
							emitError(getName(), "意外中断，依然继续");
						}
						if (asc) {
							for (DeviceFacade device : deviceArray) {
								if (stateCheckTask != this) {
									return;
								}
								callCheckState(device);
							}
						} else {
							for (int i = deviceArray.length - 1; i >= 0; i--) {
								DeviceFacade device = deviceArray[i];
								if (stateCheckTask != this) {
									return;
								}
								callCheckState(device);
							}
						}
						if (interval == 5000) {
							interval = 50;
						}
						asc = !asc;
					}
				}

				// Catches everything so one device cannot stop the loop. Calls longer than 3 s are
				// logged with the device state, and VM errors also trigger a gc request.
				private void callCheckState(DeviceFacade device) {
					try {
						long start = System.currentTimeMillis();
						device.checkState();
						long delta = System.currentTimeMillis() - start;
						if (delta > 3000) {
							device.debug("调用checkState()耗时 " + delta + " 超过3秒。当时设备状态：" + device.获取详细状态信息());
						}
					} catch (Throwable e) {
						device.error(e, "checkState");
						if (e instanceof VirtualMachineError) {
							System.gc();
						}
					}
				}
			};
			stateCheckTask = task;
			task.start();

			// First pass after 8 s, then every second over the same device snapshot taken at
			// start.
			task = new Thread("jobDownload") {
				int interval = 8000;// 8秒

				public void run() {
					DeviceFacade[] deviceArray = devices.values().toArray(new DeviceFacade[0]);
					while (jobDownloadTask == this) {
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							if (jobDownloadTask != this) {
								return;
							}
							emitError(getName(), "意外中断，依然继续");
						}
						for (DeviceFacade device : deviceArray) {
							if (jobDownloadTask != this) {
								return;
							}
							callJobDownload(device);
						}
						if (interval == 8000) {
							interval = 1000;
						}
					}
				}

				private void callJobDownload(DeviceFacade device) {
					try {
						long start = System.currentTimeMillis();
						device.定期请求管理系统处理数据();
						long delta = System.currentTimeMillis() - start;
						if (delta > 10000) {
							device.debug("调用定期请求管理系统处理数据()耗时 " + delta + " 超过10秒。当时设备状态：" + device.获取详细状态信息());
						}
					} catch (Throwable e) {
						device.error(e, "定期请求管理系统处理数据");
						if (e instanceof VirtualMachineError) {
							System.gc();
						}
					}
				}
			};

			jobDownloadTask = task;
			task.start();

			// Runs a pass immediately, then waits 12 s once and 30 s between later passes.
			task = new Thread("reportToMes") {
				int interval = 12000;// 12秒

				public void run() {
					DeviceFacade[] deviceArray = devices.values().toArray(new DeviceFacade[0]);
					while (reportToMes == this) {
						for (DeviceFacade device : deviceArray) {
							if (reportToMes != this) {
								return;
							}
							callReportToMes(device);
						}
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							if (reportToMes != this) {
								return;
							}
							emitError(getName(), "意外中断，依然继续");
						}
						if (interval == 12000) {
							interval = 30000;
						}
					}
				}

				private void callReportToMes(DeviceFacade device) {
					try {
						long start = System.currentTimeMillis();
						device.定期上报Mes库存();
						long delta = System.currentTimeMillis() - start;
						if (delta > 10000) {
							device.debug("调用定期上报Mes库存()耗时 " + delta + " 超过10秒。当时设备状态：" + device.获取详细状态信息());
						}
					} catch (Throwable e) {
						device.error(e, "定期上报Mes库存");
						if (e instanceof VirtualMachineError) {
							System.gc();
						}
					}
				}
			};
			reportToMes = task;
			task.start();

			// An empty instruction table restarts all screens and shows their initial messages.
			int instNum = 0;
			Iterator instList = instContainers.values().iterator();
			while (instList.hasNext()) {
				List list = (List) instList.next();
				instNum += list.size();
			}
			if (instNum == 0) {
				Screen.restartAll();
				Screen.showInitialMessages();
			}
		} else {
			if (fieldBus != null) {
				fieldBus.disconnect();
			}
			portConfig.closeOpenedPorts();
			if(sc!=null) {
				sc.disconnect(false);
			}
			if(sco!=null) {
				sco.disconnect(false);
			}
			if(ss!=null) {
				ss.destroy_server();
			}
			if (startedProgram != null) {
				startedProgram.destroy();
				startedProgram = null;
			}
			
		}
		return flag;
	}
		/**
		 * Trims the code. When the device is offline it is forwarded as a non-manual scan; longer
		 * than 20 characters forwards null. An Ssj running outward ignores it and clears a
		 * different stored pallet. Otherwise it must match [A-Z0-9-]*, so "AB-12" passes and
		 * "ab12" clears the pallet; the empty string also matches.
		 */
		public void processCode(String code, int ddjCacheNo, int ddjDirection, DeviceFacade ssj,
			PortComm port) {
		code = code.trim();
		String ssjid = ssj.getID();
		if (ssj.debug > 1) {
			ssj.debug(ssjid + " 扫描到条码 " + code);
		}
		if (!ssj.isOnline()) {
			emitError(ssjid,
					new StringBuilder().append("脱机状态下条码扫描器扫到条码 ").append(code).toString());
			ssj.通知扫到条码(code, false);
		} else if (code.length() > 20) {
			if (ssj.debug > 0) {
				ssj.debug(ssjid + " 扫描器条码太长 " + code);
			}
			ssj.通知扫到条码(null, false);
		} else {
			if (ssj instanceof Ssj && Boolean.FALSE.equals((((Ssj) ssj)
					.getDevice()).getDirection())) {
				if (ssj.debug > 1) {
					ssj
							.debug(ssjid
									+ " 出库运行时，不记录扫码器扫描的条码 "
									+ code);
				}
				if (((Ssj) ssj).palletNo != null
						&& !code.equals(((Ssj) ssj).palletNo)) {
					if (ssj.debug > 0) {
						ssj.debug(ssjid + " 出库运行期间扫描到条码" + code + "，清空之前记录的条码 "
								+ ((Ssj) ssj).palletNo);
					}
					((Ssj) ssj).palletNo = null;
				}
			} else {
				if (!code.matches("[A-Z0-9\\-]*")) {
					if (ssj.screenID != null) {
						Screen.writeMessage(ssj.screenID, "自动入库出错," + "接收到无效托盘条码");
					}
					if (ssj.debug > 0) {
						ssj.debug(new StringBuilder().append("接收到无效条码 ").append(code)
								.toString());
					}
					ssj.palletNo = null;
				} else {
					ssj.通知扫到条码(code, false);
				}
			}
		}
	}

	/**
	 * True when no stored cell is found or its occupancy is 0.
	 */
	public boolean 检测是否空库位(StockCell cell) {
		StockCell ic = getStoreItemFor(cell);
		if (ic != null && ic.getZyl() != 0) {
			return false;
		}
		return true;
	}
	/**
	 * AGV device of the first instruction sharing the MES number, or null.
	 */
	public String getCarID(String MesNoStr) {
		List<Instruction> instruction = analyzer.findInstructionByMesNo(MesNoStr);
	   	if (instruction.size()>0) {
	   		return (instruction.get(0)).getAgvDevice();
	   	}
	   	return null;
	}
	private void 下发设备启动暂停动作(Object deviceName, Object state) {
		DeviceFacade device = findDeviceByName(deviceName);
		device.下发开机动作(state.toString());
	System.out.println(deviceName.toString()+":"+state.toString() );
	}
	
	/**
	 * For u56f0u6599u8d27u4f4d the cell must hold goods before confirmation is sent. For
	 * u6df7u6599u673a, "1" requires no goods and "2" requires goods, "3" throws and other values
	 * send nothing. The state is compared with String.equals, so it must be a String.
	 */
	private void sendSignal(Object deviceName, Object state) {
		DeviceFacade device = findDeviceByName(deviceName);
		if (device == null) {
			throw new RuntimeException(deviceName+":设备未找到");
		}
		if(device instanceof u56f0u6599u8d27u4f4d ) { //困料货位
			u56f0u6599u8d27u4f4d dev = (u56f0u6599u8d27u4f4d)device;
			if(!dev.是否有货) {
				throw new RuntimeException("库位无货无法下发");
			}
			
			dev.发送命令电报(1, -1,"确认有货");
		}
		
		if(device instanceof u6df7u6599u673a ) { //混料机
			u6df7u6599u673a dev = (u6df7u6599u673a)device;
			if("1".equals(state)) {
				if(dev.是否有货) {
					throw new RuntimeException("设备有货无法下发取货完成");
				}
				
				dev.发送命令电报(1, -1,"AGV取货完成");
				
			}else if("2".equals(state)) {
				if(!dev.是否有货) {
					throw new RuntimeException("设备无货无法下发放货完成");
				}
				
				dev.发送命令电报(1, -1,"AGV放货完成");
				
			}else if("3".equals(state)) {
				throw new RuntimeException("无效的类型");
				
			}
				
		}
	}
	
	private void 下发设备排产物料信息(Object deviceName, Object serialNo, Object productNo) {
		// A blank serial number is rejected before the device is looked up.
		if ("".equals(serialNo.toString().trim()) || serialNo.toString().length() <= 0) {
			throw new RuntimeException("下发排产物料信息，物料异常，物料编码为：" + serialNo.toString() + " ; 物料名称为："
					+ deviceName.toString());
		}
		DeviceFacade device = findDeviceByName(deviceName);
		device.下发物料信息(serialNo.toString(), productNo.toString());
		System.out.println(deviceName.toString() + ":" + serialNo.toString() + ":" + productNo.toString());
		lw.log("下发排产信息," + deviceName.toString() + ":" + serialNo.toString() + ":" + productNo.toString(),
				3);

	}
	private void 设备报工启动停止(Object deviceName,Object bigDecimal,Object workorder) {
		// Work order and device must both exist and deviceLinked must be true; the stop flag is
		// stored on the instruction before it is sent.
		Instruction inst = analyzer.findInstructionByWorkOrder(workorder.toString());
		DeviceFacade device = findDeviceByName(deviceName);
		if (inst == null) {
			throw new RuntimeException("未找到暂停工单指令,MES工单号:"+workorder);
		}
		if (!deviceLinked(inst, device)) {
			throw new IllegalArgumentException("MES报工时，设备未开机或PLC不在线");
		}
		inst.setIsstop(bigDecimal.toString());
		device.下发设备报工启动停止(bigDecimal.toString());
		System.out.println(deviceName.toString()+":"+bigDecimal.toString());
	}

	/**
	 * 一体机清洗机维护
	 * @param machineID 一体机设备Id
	 * @param flag 1:开始结束；2:暂停恢复
	 * @param typeFlag 命令电报的第一个参数
	 * @return
	 */
	
	public static boolean 一体机清洗机维护(String machineID, String flag, String typeFlag) {
		// Returns false for an unknown device or any exception. Other device types and flags other
		// than "1" and "2" send nothing but still return true.
		try {
			DeviceFacade sb = devices.get(machineID);
			if (sb == null) {
				return false;
			}
			if (sb instanceof u6e05u6d17u673a) {
				if("1".equals(flag)) {
					((u6e05u6d17u673a) sb).发送命令电报(Integer.parseInt(typeFlag), -1, "开始结束");
				}else if("2".equals(flag)) {
					((u6e05u6d17u673a) sb).发送命令电报(Integer.parseInt(typeFlag), -1, "暂停恢复");
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
		return true;

	}
	
	/**
	 * 一体机储料仓称重
	 * @param machineID 一体机设备Id
	 * @return
	 */
	
	public static boolean 一体机储料仓称重(String machineID) {
		// Sends only for u6e05u6d17u50a8u6599u4ed3; other device types return true without
		// sending.
		try {
			DeviceFacade sb = devices.get(machineID);
			if (sb == null) {
				return false;
			}
			if (sb instanceof u6e05u6d17u50a8u6599u4ed3) {
				((u6e05u6d17u50a8u6599u4ed3) sb).发送命令电报(1, -1, "储料仓开始称重");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
		return true;

	}
	
	/**
	 * 一体机刻字机上料虚拟库出库
	 * @param ddjid 一体机设备Id
	 * @param qty 倒料数量
	 * @return
	 */
	
	public static boolean 一体机刻字机上料虚拟库出库(String ddjid, String qty) {
		// qty must be numeric; a parse failure is printed and returns false.
		try {
			DeviceFacade sb = devices.get(ddjid);
			if (sb == null) {
				return false;
			}
			if (sb instanceof u523bu5b57u673a) {
				((u523bu5b57u673a) sb).writeMessageWithOpc(new int[]{Integer.parseInt(qty)}, new String[]{"倒料数量"});
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
		return true;

	}
	
	/**
	 * 一体机刻字上料位再次放货
	 * @param ddjid 一体机设备Id
	 * @return
	 */
	
	public static boolean 一体机刻字上料位再次放货(String ddjid) {
		// Sends only for u523bu5b57u4e0au6599u70b9; other types return true without sending.
		try {
			DeviceFacade sb = devices.get(ddjid);
			if (sb == null) {
				return false;
			}
			if (sb instanceof u523bu5b57u4e0au6599u70b9) {
				((u523bu5b57u4e0au6599u70b9) sb).发送命令电报(1, -1, "AGV放货完成");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
		return true;

	}
	
		/**
		 * AGV device of the instruction with that job number, or null.
		 */
		public String getXZCarID(int JobNo) {
		Instruction instruction = analyzer.findInstructionByJobNo(JobNo);
	   	if (instruction!=null) {
	   		return instruction.getAgvDevice();
	   	}
	   	return null;
	}
		
		
		/**
		 * Each "mode" child becomes a JSON object grouped under its type in document order. For
		 * example, two modes with type "1" and points Q then F give orderAgvParam "1" = [Q entry,
		 * F entry]; other children are ignored.
		 */
		public void getJsonParam(Element element) {
			Iterator iter = element.getChildren();
			JSONArray parseArray = new JSONArray();
			String type = "";
			while (iter.hasNext()) {
				Element jsonParam = (Element) iter.next();
				if ("mode".equals(jsonParam.getTagName())) {
					 type = jsonParam.getAttributeValue("type");
					 JSONObject parseObject = new JSONObject();
				     String allow = jsonParam.getAttributeValue("allow");
				     String point = jsonParam.getAttributeValue("point");
				     String index = jsonParam.getAttributeValue("index");
				     String waitIN = jsonParam.getAttributeValue("waitIN");
				     String waitOUT = jsonParam.getAttributeValue("waitOUT");
				     String spin = jsonParam.getAttributeValue("spin");
				     String agvtype = jsonParam.getAttributeValue("agvtype");
				     String waitParam = jsonParam.getAttributeValue("waitParam");
					 parseObject.put("type", type);
					 parseObject.put("allow", allow);
					 parseObject.put("point", point);
					 parseObject.put("index", index);
					 parseObject.put("waitIN", waitIN);
					 parseObject.put("waitOUT",waitOUT);
					 parseObject.put("spin", spin);
					 parseObject.put("agvtype", agvtype);
					 parseObject.put("waitParam", waitParam);
					 parseArray.add(parseObject);
				}
				
				
			}
			 ArrayList parseList = new ArrayList();
			 for (int i=0;i<parseArray.size();i++) {
				  JSONArray json1 = new JSONArray();
				  JSONObject obj = parseArray.getJSONObject(i);
				  String key = obj.getString("type");
				 if (orderAgvParam.containsKey(key)) {
					  orderAgvParam.get(key).add(obj);
				}else {
					json1.add(obj);
					orderAgvParam.put(key, json1);
				}
			 }
		}
		
		/**
		 * @param inst 任务实例
		 * @param type 参数模板类型（orderAgvParam的键）
         * @param page 未使用
         * @param ssj priority属性的值
		 */
		public String agvOrderParam(Instruction inst,String type,String page,String ssj){
			// The type key must exist in orderAgvParam, since its entry is read without a null
			// check. Q uses the start address, F the put device, and AQ and AF the transfer in and
			// out addresses only when set. Each waitIN/waitOUT pair of true/false values maps to
			// code 1–4, and other values add nothing.
			String start = inst.getStartAddr();
			String put = inst.getPutDevice();
		
			String Sjtstart = "";
			if(inst.getZzInAddr() != null) {
				Sjtstart = inst.getZzInAddr();
			}
			String Sjtput = "";
			if(inst.getZzOutAddr() != null) {
				Sjtput = inst.getZzOutAddr();
			}
			int instNo = inst.getNo();
		
		 JSONObject parseObject = new JSONObject();  //父
	     JSONArray destinations = new JSONArray();
	     parseObject.put("deadline", getNextDay(1));
	     
	     // Reparsing the template text gives copies, so the stored templates are never changed.
	     JSONArray array2 = JSONArray.parseArray(orderAgvParam.get(type).toString());
		 for (int i=0;i< array2.size();i++) {
		
			 JSONObject job = (JSONObject) array2.get(i);
			 String point = job.getString("point");
			 String agvtype = job.getString("agvtype");
			 String waitIN = job.getString("waitIN");
			 String waitOUT = job.getString("waitOUT");
			 if ("Q".equals(point)) {
				if ("true".equals(waitIN)&&"true".equals(waitOUT)) {
					destinations.add(destination(start,agvtype,"1","1"));
				}else if ("true".equals(waitIN)&&"false".equals(waitOUT)){
					destinations.add(destination(start,agvtype,"1","2"));
				}else if ("false".equals(waitIN)&&"true".equals(waitOUT)){
					destinations.add(destination(start,agvtype,"1","3"));
				}else if ("false".equals(waitIN)&&"false".equals(waitOUT)) {
					destinations.add(destination(start,agvtype,"1","4"));
				}
				
			}else if("F".equals(point)) {
				if ("true".equals(waitIN)&&"true".equals(waitOUT)) {
					destinations.add(destination(put,agvtype,"1","1"));
				}else if ("true".equals(waitIN)&&"false".equals(waitOUT)){
					destinations.add(destination(put,agvtype,"1","2"));
				}else if ("false".equals(waitIN)&&"true".equals(waitOUT)){
					destinations.add(destination(put,agvtype,"1","3"));
				}else if ("false".equals(waitIN)&&"false".equals(waitOUT)) {
					destinations.add(destination(put,agvtype,"1","4"));
				}
				
				
			}else if("AQ".equals(point)) {
				if (!"".equals(Sjtstart)) {
					if ("true".equals(waitIN)&&"true".equals(waitOUT)) {
						destinations.add(destination(Sjtstart,agvtype,"1","1"));
					}else if ("true".equals(waitIN)&&"false".equals(waitOUT)){
						destinations.add(destination(Sjtstart,agvtype,"1","2"));
					}else if ("false".equals(waitIN)&&"true".equals(waitOUT)){
						destinations.add(destination(Sjtstart,agvtype,"1","3"));
					}else if ("false".equals(waitIN)&&"false".equals(waitOUT)){
						destinations.add(destination(Sjtstart,agvtype,"1","4"));
					}
				}
				
			}else if("AF".equals(point)) {
				if (!"".equals(Sjtput)) {
					if ("true".equals(waitIN)&&"true".equals(waitOUT)) {
						destinations.add(destination(Sjtput,agvtype,"1","1"));
					}else if ("true".equals(waitIN)&&"false".equals(waitOUT)){
						destinations.add(destination(Sjtput,agvtype,"1","2"));
					}else if ("false".equals(waitIN)&&"true".equals(waitOUT)){
						destinations.add(destination(Sjtput,agvtype,"1","3"));
					}else if ("false".equals(waitIN)&&"false".equals(waitOUT)) {
						destinations.add(destination(Sjtput,agvtype,"1","4"));
					}
				}
				
			}
			 
		}

	
	     parseObject.put("destinations", destinations);
		
		JSONArray property = new JSONArray();
		
		JSONObject parseObject1 = new JSONObject();
		parseObject1.put("key", "priority");
		parseObject1.put("value", ssj);
		property.add(parseObject1);
		parseObject.put("properties", property);

		 return parseObject.toString();
	}
		
		/**
		 * 
		 * @param ID 目的地站点
		 * @param agvType agv接口作业类型
		 * @param type 属性类型（1、2、3、4）
		 * @param param 属性参数
		 * @return JSONObject
		 */
		public static JSONObject destination(String ID,String agvType,String type,String param) {
			// Type "1" maps param 1–4 to EntryRequired/PauseOnStation as True/True, True/False,
			// False/True and False/False. Types "2" and "4" put param in as a spin angle with
			// direction 0, "3" disables recognition, and any other type adds no properties.
			JSONObject object = new JSONObject();
			
			object.put("locationName", ID);
			object.put("operation", agvType);
			if (type.equals("1")) {
				if("1".equals(param)) {
					JSONArray property = new JSONArray();
					JSONObject parseObject2 = new JSONObject();
					parseObject2.put("key", "EntryRequired");
					parseObject2.put("value", "True");
					property.add(parseObject2);
					JSONObject parseObject3 = new JSONObject();
					parseObject3.put("key", "PauseOnStation");
					parseObject3.put("value", "True");
					property.add(parseObject3);
					object.put("properties", property);
				}else if("2".equals(param)){
					JSONArray property = new JSONArray();
					JSONObject parseObject2 = new JSONObject();
					parseObject2.put("key", "EntryRequired");
					parseObject2.put("value", "True");
					property.add(parseObject2);
					JSONObject parseObject3 = new JSONObject();
					parseObject3.put("key", "PauseOnStation");
					parseObject3.put("value", "False");
					property.add(parseObject3);
					object.put("properties", property);
				}else if ("3".equals(param)) {
					JSONArray property = new JSONArray();
					JSONObject parseObject2 = new JSONObject();
					parseObject2.put("key", "EntryRequired");
					parseObject2.put("value", "False");
					property.add(parseObject2);
					JSONObject parseObject3 = new JSONObject();
					parseObject3.put("key", "PauseOnStation");
					parseObject3.put("value", "True");
					property.add(parseObject3);
					object.put("properties", property);
				}else {
					JSONArray property = new JSONArray();
					JSONObject parseObject2 = new JSONObject();
					parseObject2.put("key", "EntryRequired");
					parseObject2.put("value", "False");
					property.add(parseObject2);
					JSONObject parseObject3 = new JSONObject();
					parseObject3.put("key", "PauseOnStation");
					parseObject3.put("value", "False");
					property.add(parseObject3);
					object.put("properties", property);
				}
				
				
			}else if (type.equals("2")) {
				JSONArray property = new JSONArray();
				JSONObject parseObject2 = new JSONObject();
				parseObject2.put("key", "global_spin_angle");
				parseObject2.put("value", param);
				property.add(parseObject2);
				JSONObject parseObject3 = new JSONObject();
				parseObject3.put("key", "spin_direction");
				parseObject3.put("value", "0");
				property.add(parseObject3);
				object.put("properties", property);
			}else if (type.equals("3")) {
				JSONArray property = new JSONArray();
				JSONObject parseObject2 = new JSONObject();
				parseObject2.put("key", "recognize");
				parseObject2.put("value", "false");
				property.add(parseObject2);
				object.put("properties", property);
			}else if (type.equals("4")) {
				JSONArray property = new JSONArray();
				JSONObject parseObject2 = new JSONObject();
				parseObject2.put("key", "robot_spin_angle");
				parseObject2.put("value", param);
				property.add(parseObject2);
				JSONObject parseObject3 = new JSONObject();
				parseObject3.put("key", "spin_direction");
				parseObject3.put("value", "0");
				property.add(parseObject3);
				object.put("properties", property);
			}
			
			return object;
		}
		
		/**
		 * Current time plus the given days, formatted in Asia/Shanghai local time. The trailing Z
		 * is a literal character, not a UTC offset.
		 */
		public static String getNextDay(int day) {
	           
			String finalP ="";
		    Calendar calendar = Calendar.getInstance();
		    calendar.add(Calendar.DATE, day);
		    Date date = calendar.getTime();
		    
		    TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Shanghai");
		    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		    form.setTimeZone(TIME_ZONE);	    	   
		    finalP =  form.format(date);
		    
		    return finalP;
		}
}
