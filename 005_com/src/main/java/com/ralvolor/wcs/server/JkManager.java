package com.ralvolor.wcs.server;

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
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbvisit.DB;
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
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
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

import javax.comm.NoSuchPortException;
import javax.comm.UnsupportedCommOperationException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JkManager implements OperationInterface,
		InstructionListener, DeviceStatusObserver, Constant,
		MotorRuntimeRecorder, ScanedCodeReceiver, InstructionReceiver,
		CellStatusChecker {
	
	PortConfigure portConfig;
	Map<String, DeviceFacade> devices;
	Map<Object, List<Instruction>> instContainers;
	
	Map<Integer, String> 任务号托盘号映射表 = new Hashtable<Integer, String>();
	
	private final LogHandler instructionLogger, machineLogger;
	
	private transient InstNoGenerator noGenerator;
	private transient InstAnalyzer analyzer;
	private transient OpcConnector fieldBus;
	private IntructionStatusReceiver instructionStatusReceiver;
	
	private final String pxx;
	private final Map<String, File> inventoryStoreFiles = new HashMap<String, File>();
	private final Map<String, short[]> columnAndLayerCntOfLines = new HashMap<String, short[]>();
	private final Map<String, StockCell[]> invetoryStoreItems = new HashMap<String, StockCell[]>();

	private Map<String, Device[]> cachedDevicesSameToClient;
	private File databaseDir;
	private volatile DB db;
	private Thread stateCheckTask = null;
	private Thread jobDownloadTask = null;
	private boolean exited;
	private final String startProgramBeforeConnectDevices;
	private Process startedProgram;

	private final Pattern 允许多任务操作的入库库位;
	private final Map<String, Pattern> 可跨巷道转库排号对照表;
	private boolean 拣选自动生成回库指令 = true;
	LinkedList<NotifyObject> 待通知状态指令 = new LinkedList<NotifyObject>();
	private Thread jobNotifyTask;
	
	JkManager(Element stockRoot, File inventoryDataStoreDir, File logFileDir)
			throws NoSuchPortException, UnsupportedCommOperationException,
			DeviceNotFoundException, DuplicatedException, IOException {
		this.instructionLogger = new LogHandler(logFileDir, "指令日志");
		this.machineLogger = new LogHandler(logFileDir, "设备日志");
		this.noGenerator = new InstNoGenerator(
				new File(logFileDir, "wcsJobNo.ser"), -49999, false);
		XmlHelper xh = new XmlHelper();
		xh.setPortManager(this.portConfig = new PortConfigure());
		xh.setScannerManager(new ScanInputManager(this));
		xh.configByXml(stockRoot, this.devices = new TreeMap<String, DeviceFacade>());
		
		this.analyzer = new InstAnalyzerImpl(this.devices,
				this.instContainers = new HashMap<Object, List<Instruction>>(2),
				stockRoot, 任务号托盘号映射表);
		configureDevices(devices.values().iterator());	
		this.fieldBus = xh.fieldBusSystem;
		String attr = stockRoot
				.getAttributeValue("startProgramBeforeConnectDevices");
		startProgramBeforeConnectDevices = attr;

		this.pxx = stockRoot.getAttributeValue("cells");
		if (inventoryDataStoreDir != null && pxx != null && pxx.length() > 0) {
			if (!inventoryDataStoreDir.exists() && !inventoryDataStoreDir.mkdirs()) {
				throw new IllegalArgumentException("无法创建用于存放库存文件的路径:"
					+ inventoryDataStoreDir);
			}
			try {
				makeStoreFiles(pxx, inventoryDataStoreDir);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.databaseDir = new File(inventoryDataStoreDir, "wmcsdb");
		}
		attr = stockRoot.getAttributeValue("支持跨巷道转库");
		attr = stockRoot.getAttributeValue("允许多任务操作的入库库位");
		this.允许多任务操作的入库库位 = attr != null &&attr.length() > 0 ? Pattern.compile(attr) : null;
		
		attr = stockRoot.getAttributeValue("可跨巷道转库排号");
		if(attr != null && attr.length() > 0) {
			this.可跨巷道转库排号对照表 = new HashMap<String, Pattern>();
			String[] pairs = attr.split(";");
			for(String pair : pairs) {
				int indexSep = pair.indexOf('>');
				this.可跨巷道转库排号对照表.put(pair.substring(0, indexSep).trim(), 
					Pattern.compile(pair.substring(indexSep + 1).trim()));
			}
		} else {
			this.可跨巷道转库排号对照表 = null;
		}
		
		attr = stockRoot.getAttributeValue("拣选自动生成回库指令");
		if(attr != null) {
			this.拣选自动生成回库指令 = !"false".equals(attr);
		}
	}
	
	public void connectDevice() throws IOException {
		this.openOrCloseConnectionToDevice(Boolean.TRUE);
	}

	private void configureDevices(Iterator cachedDevices) {
		while (cachedDevices.hasNext()) {
			DeviceFacade df = (DeviceFacade) cachedDevices.next();
			df.analyzer = this.analyzer;
			df.instLsnr = this;
			df.dso = this;
			df.runtimeLogger = this;
			if(df instanceof Ddj) {
				((Ddj) df).库位状态检测接口 = this;
			}
		}
	}
	
	public Object manageOperation(int opr, Object ofa, Object user)
			throws Exception {
		Object[] params = ofa != null && ofa instanceof Object[] ? (Object[]) ofa : null;
		switch (opr) {
		case 26:{
			StockCell nw = (StockCell) params[0];
			Boolean sameLayer = (Boolean) params[1];
			Boolean sameColumn = (Boolean) params[2];
			updateCellData(nw, Boolean.TRUE.equals(sameLayer), Boolean.TRUE.equals(sameColumn));
		}
			break;	
	
		case 24:{
			String lineNo = (String) ofa;
			return this.invetoryStoreItems.get(lineNo);
		}
		case 25:
			return getStoreItemFor((StockCell) ofa);
		case 23:
			Stock s = new Stock();
			s.setPxx(pxx);
			return s;
		
		case 7:
			return changeDebugLevel((Vector) ofa);
		
		case 14: {
			Hashtable config = this.portConfig.configurePort((Properties) ofa);
			if (ofa == null) {
				config = (Properties) config.clone();
				config.put("linkDevices", this.portConfig.getDevices());
				config.put("availablePorts",
						this.portConfig.getAvailablePorts());
				return config;
			}
		}
			break;
		
		case 1:
			return getDevicesInfo(params);
		case 3:
			try {
				resetDevice(params[0], params[1]);
			} catch (IllegalStateException e) {
				return e;
			}
			break;
		case 6:
			stopDevice(ofa);
			break;
		case 20:
			clearDeviceWarning(ofa);
			break;
		
		case 5: {
			try {
				return new Integer(this.putInstruction((Instruction) ofa));
			} catch (IllegalStateException e) {
				return e;
			}
		}
		case 4: {
			return getAllInstructions();
		}
		case 37:
			return this.devices.get(ofa).jobType;
		case 9: {
			synchronized (this.instContainers) {
				finishInstruction((Instruction) ofa);
			}
			break;
		}
		case 40: {
			synchronized (this.instContainers) {
				finishInstruction(((Integer) params[0]).intValue(), (String) params[1]);
			}
			break;
		}
		case 10: {
			Instruction inst = (Instruction) ofa;
			Object loc = inst.getCarrierLoc();
			if(loc != null) {
				DeviceFacade 所在设备 = this.devices.get(loc);
				if(所在设备 instanceof Ddj && 所在设备.jobNo == inst.getJobNo() && !所在设备.isEmpty()) {
					throw new IllegalStateException(所在设备 + "上面有此指令对应的托盘，不能删除");
				}
			}
			delInstruction(inst, true, "手工删除");
			break;
		}
		case 39: {
			synchronized (this.instContainers) {
				deleteNotExecutedInstruction(((Integer) ofa).intValue());
			}
			break;
		}
		case 21: {
			优先执行指令((Instruction) ofa);
			break;
		}
		case 22: {
			return fetchDeviceDetailMessage(ofa);
		}
		case 15: {
			swtichOnline(params[0], (Boolean) params[1]);
			break;
		}
		case 16: {
			再次执行指令((Instruction) ofa);
			break;
		}
		case 17:
			synchronized (this) {
				redirectSystemOut((String) user, (Integer) ofa);
			}
			break;
		case 33:
			synchronized (this.portConfig) {
				return openOrCloseConnectionToDevice((Boolean) ofa);
			}
		
		case 13: {
			return getMotorRuntime((String) params[0], (Date) params[1],
					(Date) params[2]);
		}
		case 12:
			return this.machineLogger.maintainLog((Character) params[0],
					(Calendar) params[1], (String) params[2],
					params.length > 3 ? ((Integer) params[3]).intValue() : 1);
		
		case 11:
			return this.instructionLogger.maintainLog((Character) params[0],
					(Calendar) params[1], (String) params[2],
					params.length > 3 ? ((Integer) params[3]).intValue() : 1);
		
		case 18:
			if (!Authorization.checkPassword((byte[]) ofa)) {
				return new IllegalAccessException("密码错误");
			}
			break;
		case 19:
			Authorization.changePassword((String) params[0],
					(String) params[1]);
			break;
		
		case 28:
			return this.findDeviceByName(params[0]).pause((Byte) params[1]);
		
		case 29:{
			Map result = new HashMap();
			Ssj ssj = (Ssj) this.findDeviceByName(ofa);
			if(ssj.jobType == 50 && ssj.getCurrentInst() == null) {
				result.put("palletNo", ssj.palletNo);
				result.put("jobType", ssj.jobType);
			}
			return result;
		}
		case 30: {
			String[] ids = (String[]) ofa;
			DeviceFacade df;
			Boolean[] result = new Boolean[ids.length];
			for(int i = 0; i < ids.length; i++) {
				df = this.devices.get(ids[i]);
				result[i] = df.jobType > 48 && !df.isRunning(); 
			} 
			return result;
		}
			
		case 31: {
			DeviceFacade sj = this.findDeviceByName(ofa);
			return sj.getDevice().getSignalValue();
		}
		case 32:
			return 查找托盘所在设备((String) ofa);
		case 48:{
			Sjt sj = (Sjt) this.findDeviceByName(params[0]);
			sj.setWeight((String) params[1]);
			break;
		}
		
		case 44: {
			Ddj ddj = (Ddj) this.findDeviceByName(ofa);
			ddj.手动确认放货完成();
			break;
		}
		case 41:{
			SsXt ssxt = (SsXt) this.findDeviceByName(params[0]);
			TransDevice target = (TransDevice) this.findDeviceByName(params[1]);
			return ssxt.设定自动补足的空盘个数(
					target, 
					(Integer) params[2], (Integer) params[3]);
		}
		case 42:{
			SsXt ssxt = (SsXt) this.findDeviceByName(params[0]);
			Integer num = (Integer) params[1];
			return ssxt.设定自动入空盘的个数(num);
		}
		case 43: {
			SsXt ssxt = (SsXt) this.findDeviceByName(params[0]);
			Boolean open = (Boolean) params[1];
			return ssxt.拥堵预防功能设定(open);
		}
		case 45: {
			String message = (String) ofa;
			if(message.equals("restartComputer")) {
				Runtime.getRuntime().exec("shutdown -r -t 00 -c \"restart tomcat\" -f -d up:1:1");
				return null;
			}
			StringTokenizer tokenString = new StringTokenizer(message, "\r\n");
			while(tokenString.hasMoreTokens()) {
				String messageOnOneScreen = tokenString.nextToken();
				int indexSep = messageOnOneScreen.indexOf('#');
				String content = messageOnOneScreen.substring(indexSep + 1), screenID;
				if(indexSep > 0) {
					screenID = messageOnOneScreen.substring(0, indexSep).trim();
					if(content.equals("关机")) {
						Screen.getScreenInstance(screenID).关机();
					} else if(content.equals("开机")) {
						Screen.getScreenInstance(screenID).开机();
					} else if(content.equals("默认信息")) {
						Screen.getScreenInstance(screenID).showInitialMessage();
					} else if(content.equals("删节目")) {
						Screen.getScreenInstance(screenID).删节目();
					} else {
						Screen.writeMessage(screenID, content);
					}
				} else {
					if(content.equals("关机")) {
						Screen.全部关机();
					} else if(content.equals("开机")) {
						Screen.全部开机();
					} else if(content.equals("默认信息")) {
						Screen.showInitialMessages();
					} else if(content.equals("重启")) {
						Screen.restartAll();
					} else {
						Screen.writeMessage(null, content);
					}
				}
			}
			break;
		}
		case 46:
			return 监控和管理库位比对((String) ofa);
		case 47:
			批量更改库位状态((String) params[0], (Vector) params[1]);
			break;
		case 57:{
			Object ssjId = ofa;
			return get出入库口设备状态((String[]) ssjId);
		}
		case 38:{
			Object ssjId = ofa;
			DeviceFacade target = this.findDeviceByName(ssjId);
			Instruction inst = null;
			if (target.jobType == 50 || !target.isEmpty()) {
				inst = target.lastFinishedInstruction;
			}
			return inst;
		}
		case 58:{
			Instruction 虚拟指令 = (Instruction) ofa;
			int jobNo = generateNextJobNo();
			虚拟指令.setJobNo(jobNo);
			List<Instruction> all = getInstsContainer(虚拟指令);
			for(int i = 0; i < all.size(); i++) {
				Instruction x = all.get(i);
				if(x.getType().equals(虚拟指令.getType()) && x.getFrom().equals(虚拟指令.getFrom())) {
					x.setJobNo(虚拟指令.getJobNo());
					return null;
				}
			}
			虚拟指令.setNo(-jobNo);
			虚拟指令.priority = -2;
			all.add(虚拟指令);
			this.analyzer.getDdjFrom(虚拟指令).接收烟感处理任务(虚拟指令);
			break;
		}
		case 60:
			更改出入库口((Instruction) params[0], (String) params[1]);
			break;
		case 61:
			return 待通知状态指令;
		case 62:
			重启状态通知线程(ofa);
			break;
		case 63:
			return 获取指令操作设备的详细信息((Instruction) params[0], (Boolean) params[1]);
		case 49:{
			String palletNo = (String) params[1];
			if(palletNo == null) {
				return this.findDeviceByName(params[0]).palletNo;
			}
			return this.set设备上的托盘号((String) params[0], palletNo, (String) params[2]);
		}
		case 65:
			return getThreadsStatus();
		default:
			return OPERATION_NOT_DEFINED;
		}
		return null;
	}
	
	private String getThreadsStatus() {
		StringWriter sw = new StringWriter();
		Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		for(Map.Entry<Thread,StackTraceElement[]> x : all.entrySet()) {
			StackTraceElement[] ste = x.getValue();
			if(ste.length > 0) {
				Thread tt = x.getKey();
				String name = tt.getName();
				if(name.indexOf('-') >= 0 || name.indexOf(' ') >= 0 || name.endsWith("]")) {
					continue;
				}
				String tg = tt.getThreadGroup().getName();
				if(tg.equals("system") || tg.equals(name)) {
					continue;
				}
				sw.write(name);
				sw.write('\t');
				sw.write(tt.getState().toString());
				sw.write('\n');
				for(StackTraceElement one : ste) {
					sw.write('\t');
					sw.write(one.getClassName());
					sw.write('.');
					sw.write(one.getMethodName());
					int ln = one.getLineNumber();
					if(ln >= 0) {
						sw.write(" 行：");
						sw.write(String.valueOf(ln));
					}
					sw.write('\n');
				}
				sw.write('\n');
			}
		}
		return sw.getBuffer().toString();
	}

	private List<Map> get出入库口设备状态(String[] devicesId) {
		List<Map> ret = new ArrayList<Map>(devicesId.length);
		Instruction 设备上的当前指令;
		for(String x : devicesId) {
			DeviceFacade df = this.findDeviceByName(x);
			设备上的当前指令 = df.getCurrentInst();
			Map statusMap = new HashMap();
			if(df instanceof Ddj) {
				boolean idle = df.isOnline() && df.device.getErrorMsg() == null && (
						设备上的当前指令 == null || this.analyzer.isOutward(设备上的当前指令));
				if(idle) {
					Queue q = df.instQueue;
					if(q != null) {
						idle = q.size() == 0;
						if(!idle) {
							int cnt = 0;
							for(Enumeration<Instruction> all=q.elements();all.hasMoreElements();) {
								if(all.nextElement().getStatus() != null) {
									cnt ++;
									break;
								}
							}
							idle = cnt == 0;
						}
					}
				}
				statusMap.put("underIdle", idle); 
			}
			
			ret.add(statusMap);
		}
		return ret;
	}
	
	public void 给LED屏发送信息(String message) throws IOException {
		if(message.equals("restartComputer")) {
			Runtime.getRuntime().exec("shutdown -r -t 00 -c \"restart tomcat\" -f -d up:1:1");
			return;
		}
		StringTokenizer tokenString = new StringTokenizer(message, "\r\n");
		while(tokenString.hasMoreTokens()) {
			String messageOnOneScreen = tokenString.nextToken();
			int indexSep = messageOnOneScreen.indexOf('#');
			String content = messageOnOneScreen.substring(indexSep + 1), screenID;
			if(indexSep > 0) {
				screenID = messageOnOneScreen.substring(0, indexSep).trim();
				if(content.equals("关机")) {
					Screen.getScreenInstance(screenID).关机();
				} else if(content.equals("开机")) {
					Screen.getScreenInstance(screenID).开机();
				} else if(content.equals("默认信息")) {
					Screen.getScreenInstance(screenID).showInitialMessage();
				} else if(content.equals("删节目")) {
					Screen.getScreenInstance(screenID).删节目();
				} else {
					Screen.writeMessage(screenID, content);
				}
			} else {
				if(content.equals("关机")) {
					Screen.全部关机();
				} else if(content.equals("开机")) {
					Screen.全部开机();
				} else if(content.equals("默认信息")) {
					Screen.showInitialMessages();
				} else if(content.equals("重启")) {
					Screen.restartAll();
				} else {
					Screen.writeMessage(null, content);
				}
			}
		}	
	}

	private String set设备上的托盘号(String deviceID, String palletNo, String 修改前值校验) {
		DeviceFacade df = this.findDeviceByName(deviceID);
		if(palletNo == null) {
			return df.palletNo;
		}
		String 当前值 = df.palletNo;
		if(当前值 != null && !当前值.equals(修改前值校验)
				|| 当前值 == null && 修改前值校验 != null) {
			throw new IllegalStateException("修改前的托盘号"
					+(修改前值校验 != null?修改前值校验:"")
					+"不同于设备 "+ df + " 当前记录的托盘号"
					+(当前值 != null ? 当前值 : "") + "。请确认设备是否正确。");
		}
		if(df.debug > 1) {
			df.debug("手工输入条码 "+ palletNo);
		}
		df.通知扫到条码(palletNo.length() > 0 ? palletNo : null, true);
		return null;
	}

	public void 重启状态通知线程(Object ofa) {
		synchronized (this.portConfig) {
			Thread tt = jobNotifyTask;
			if(tt != null) {
				jobNotifyTask = null;
				tt.interrupt();
				for(int i = 0; i < 3 && tt.isAlive(); i++) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						break;
					}
				}
				if(tt.isAlive()) {
					throw new RuntimeException("中断失败");
				}
			}
			if(Boolean.TRUE.equals(ofa) && !this.待通知状态指令.isEmpty()) {
				this.待通知状态指令.removeFirst();
			}
			jobNotifyTask = tt = new u901au77e5u7ebfu7a0b(待通知状态指令, instructionLogger, instructionStatusReceiver);
			tt.start();
		}
	}
	
	private Object 获取指令操作设备的详细信息(Instruction inst, boolean 查出库库位) {
		StockCell kwbh = 查出库库位 ? inst.getFrom() : inst.getTo();
		DeviceFacade df;
		if(kwbh != null) {
			for(DeviceFacade tdf : this.devices.values()) {
				if(tdf instanceof TransDevice) {
					TransDevice td = (TransDevice) tdf;
					if(td.preAddr != null && td.preAddr.equals(kwbh)) {
						return td.获取详细状态信息();
					}
				}
			}
			df = 查出库库位 ? this.analyzer.getSsjFrom(inst) : this.analyzer.getSsjTo(inst);
		} else {
			try {
				df = 查出库库位 ? this.analyzer.getSsjTo(inst) : this.analyzer.getSsjFrom(inst);
			} catch(Exception e) {
				df = 查出库库位 ? this.analyzer.getSsjFrom(inst) : this.analyzer.getSsjTo(inst);
			}
		}
		
		return df != null ? df.获取详细状态信息() : null;
	}
	
	private void 更改出入库口(Instruction target, String newEntrance) {
		Instruction ref = (Instruction) target.clone();
		ref.setProducer(newEntrance);
		boolean 是出库任务 = this.analyzer.isOutward(ref);
		boolean 是入库任务 = 是出库任务 ? false : this.analyzer.isInward(ref);
		
		检查出入库口正确性(ref, 是出库任务, 是入库任务);
	
		Instruction local = find本地指定对象(target);
		if(local == null) {
			throw new RuntimeException("指令不再存在");
		}
		this.analyzer.changeEntrance(local, newEntrance);
	}

	private String 查找托盘所在设备(String 托盘号) {
		DeviceFacade 所在设备 = null;
		Instruction curr;
		for(DeviceFacade x : this.devices.values()) {
			if(x.isEmpty() && !x.isRunning()) {
				continue;
			}
			if(托盘号.equals(x.palletNo)) {
				所在设备 = x;
				break;
			}
			curr = x.getCurrentInst();
			if(curr != null && 托盘号.equals(curr.getCarrier())) {
				所在设备 = x;
				break;
			}
		}
		return 所在设备 != null ? 所在设备.getID() : null;
	}
	
	private void 批量更改库位状态(String 排号, Vector<Vector> 库位新状态) {
		StockCell[] cells = this.invetoryStoreItems.get(排号);
		for(int i = 0; i < cells.length; i++) {
			StockCell cell = cells[i];
			String kwbh = cell.getKwbh(), 有无标记;
			for(int j = 库位新状态.size() - 1; j >= 0; j--) {
				Vector rowData = 库位新状态.get(j);
				if(rowData.get(0).equals(kwbh)) {
					有无标记 = (String) rowData.get(2);
					if(有无标记 != null) {
						cell.setTpbh((String) rowData.get(1));
						cell.setZyl(有无标记.equals("0") ? 0.0f : 1.0f);
					} else {
						cell.setTpbh(null);
						cell.setZyl(0.0f);
					}
					库位新状态.remove(j);
					break;
				}
			}
		}
		File storeFile = inventoryStoreFiles.get(排号);
		short[] columnsAndLayersCnt = columnAndLayerCntOfLines.get(排号);
		InventoryWriteThread.writeOnce(storeFile, columnsAndLayersCnt[0],
				columnsAndLayersCnt[1], cells);
	}
	
	private Vector 监控和管理库位比对(String 排号) {
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 3, 排号);
		if(!ofs.isSuccess()) {
			throw new RuntimeException("调用管理服务出错："+ofs.getReturnedValue());
		}
		Vector<Vector> 库位状态 = (Vector) ofs.getReturnedValue();
		Vector<Vector> result = new Vector<Vector>();
		StockCell[] cells = this.invetoryStoreItems.get(排号);
		for(int i = 0; i < cells.length; i++) {
			StockCell cell = cells[i];
			String kwbh = cell.getKwbh(), tpbh = null, zyl = "0";
			Vector 库位信息;
			for(int j = 库位状态.size() - 1; j >= 0; j--) {
				库位信息 = 库位状态.get(j);
				if(库位信息.get(0).equals(kwbh)) {
					tpbh = (String) 库位信息.get(1);
					zyl = (String) 库位信息.get(2);
					库位状态.remove(j);
					break;
				}
			}
			Vector rowData = new Vector(4);
			rowData.add(kwbh);
			rowData.add(tpbh);
			rowData.add(zyl);
			rowData.add(cell.getZyl() == 0.0f ? "0" : "1");
			result.add(rowData);
		}
		return result;
	}
	
	private void 优先执行指令(Instruction ref) {
		Instruction local = find本地指定对象(ref);
		if(local != null) {
			StringBuffer entryMsg = new StringBuffer("优先执行").append(' ').append(local);
			entryMsg.append("\t任务号 ")
				.append(local.getJobNo())
			.append("\t之前优先级 ")
				.append(local.priority);
			this.instructionLogger.log(entryMsg);
			this.findDeviceByName(local.getCarrierLoc()).insertBeforeAll(local);			
			synchronized (this.instContainers) {
				List<Instruction> 任务列表 = getInstsContainer(local);
				if(任务列表 != null) {
					int index = 任务列表.indexOf(local);
					if(index > 0) {
						任务列表.remove(index);
						任务列表.add(0, local);
					}
				}
			}
		} else {
			throw new IllegalStateException("指令不再存在");
		}
	}
	
	private void 再次执行指令(Instruction inst) {
		DeviceFacade d = this.findDeviceByName(inst.getCarrierLoc());
		if(d == null) {
			throw new IllegalArgumentException("非法指令参数" + inst.getCarrierLoc());
		}
		
		Instruction 本地指令对象 = find本地指定对象(inst);
		if(本地指令对象 == null) {
			throw new RuntimeException("本地任务列表中未找到目标指令");
		}
		
		StringBuffer entryMsg = new StringBuffer("再次执行").append(' ').append(本地指令对象);
		entryMsg.append("\t任务号 ")
			.append(本地指令对象.getJobNo());
		entryMsg.append("\t步骤 ")
			.append(本地指令对象.step);		
		try {
			d.再次执行任务(本地指令对象);
			this.instructionLogger.log(entryMsg);
		} catch(RuntimeException e) {
			entryMsg.append("\t失败：").append(e.getMessage());
			this.instructionLogger.log(entryMsg);
			throw e;
		}
	}
	
	private Instruction find本地指定对象(Instruction inst) {
		Instruction 本地指令对象 = null;
		synchronized(this.instContainers) {
			List<Instruction> 任务列表 = getInstsContainer(inst);
			if(任务列表 != null) {
				int index = 任务列表.indexOf(inst);
				if(index >= 0) {
					本地指令对象 = 任务列表.get(index);
				}
			}
		}
		return 本地指令对象;
	}
	
	public int putInstruction(Instruction 新指令) throws IllegalAccessException {
		if(this.exited) {
			System.out.println("退出时，还接收到指令 " + 新指令);
			return 0;
		}
		if(新指令.priority >= -1) {
			cellNoCheck(新指令);
			
			String tph = 新指令.getCarrier();
			if(tph != null && tph.length() > 0) {
				Instruction x = this.analyzer.findInstructionByPalletNo(tph);
				if(x != null && x.getNo() != 新指令.getNo() && x.step < 3) {
					throw new IllegalArgumentException("指令列表中已存在同托盘号的指令：" + x);
				}
			}
			
		}
		
		boolean 是出库任务 = this.analyzer.isOutward(新指令);
		boolean 是入库任务 = 是出库任务 ? false : this.analyzer.isInward(新指令);
		
		if(新指令.priority >= -1) {
			检查出入库口正确性(新指令, 是出库任务, 是入库任务);
		}
		
		if (checkSameCell(新指令)) {
			return 新指令.getNo();
		}
		
		if(新指令.getRemark() == null || 新指令.getRemark().length() == 0) {
			StockCell sc = 是入库任务 ? 新指令.getTo() : 新指令.getFrom();
			if(sc.getKcxx() != null) {
				List storeInfo = sc.getKcxx();
				if(storeInfo.size() > 0) {
					StringBuffer info = new StringBuffer();
					for(int i = storeInfo.size() - 1; i >=0; i--) {
						List rowData = (List) storeInfo.get(i);
						String materialID = (String) rowData.get(0);
						BigDecimal quantity = (BigDecimal) rowData.get(1);
						if(materialID != null && quantity != null) {
							info.append(materialID);
							info.append(',');
							info.append(quantity);
						}
						if(i > 0) {
							info.append(' ');
						}
					}
					新指令.setRemark(info.toString());
				}
			}
		}
		
		List<Instruction> 本地任务列表;
		synchronized (this.instContainers) {
			本地任务列表 = getInstsContainer(新指令);
			if (duplicationCheck(新指令, 本地任务列表)) { 
				return 新指令.getNo();
			}
		}
		if(新指令.getNo() == 0) {
			新指令.setJobNo(generateNextJobNo());
			新指令.setNo(-新指令.getJobNo());
		} else if (新指令.getJobNo() <= 0) {
			新指令.setJobNo(generateNextJobNo());
		}
		
		Ddj 取托盘的堆垛机 = null;
		try {
			if (!是出库任务 && !是入库任务) {
				try {
					取托盘的堆垛机 = this.analyzer.getDdjFrom(新指令);
					if (取托盘的堆垛机 != this.analyzer.getDdjTo(新指令)) {
						if(this.可跨巷道转库排号对照表 == null) {
							throw new UnsupportedOperationException("只支持在同一堆垛机所管辖的范围内转");
						} else {
							String 取货地址排号 = 新指令.getFrom().getLine(),
									放货地址排号 = 新指令.getTo().getLine();
							Pattern 可放货地址 = this.可跨巷道转库排号对照表.get(取货地址排号);
							if(可放货地址 == null || !可放货地址.matcher(放货地址排号).matches()) {
								throw new UnsupportedOperationException("不支持从排 "+取货地址排号+" 转到排 "+放货地址排号);
							}
						}
					}
					取托盘的堆垛机.接收任务(新指令);
				} catch (IndexOutOfBoundsException e) {
					新指令.setStatus(null);
	
					if(取托盘的堆垛机 != null) {
						取托盘的堆垛机.error(e, "接收指令指令" + 新指令);
					}
					throw new UnsupportedOperationException("不可操作库位");
				}
			} else if (是出库任务) {
				try {
					取托盘的堆垛机 = this.analyzer.getDdjFrom(新指令);
				} catch (Exception e) {
					throw new UnsupportedOperationException("不可操作出库库位 "
							+ 新指令.getFrom());
				}
				取托盘的堆垛机.接收任务(新指令);
				if (新指令.emptySalvers > 0) {
					SsXt x = this.analyzer.getSsjFrom(新指令).getParent();
					if (x != null) {
						x.arrivingEmptyPallets += 新指令.emptySalvers;
					}
				}
			} else if (是入库任务) {
				DeviceFacade 托盘所在设备 = this.analyzer.getSsjFrom(新指令);

				if (托盘所在设备 == null) {
					托盘所在设备 = this.findDeviceByName(新指令
							.getProducer());
				} else if (新指令.step > 0
						&& ((TransDevice) 托盘所在设备).getNext() instanceof Ddj) {
					托盘所在设备 = this.analyzer.getDdjTo(新指令);
				}
				托盘所在设备.接收任务(新指令);
			} else {
				throw new IllegalArgumentException("不可识别的指令类型："
						+ 新指令.getType());
			}
		} catch (RuntimeException ex) {
			throw ex;
		}
		
		if(新指令.getCarrierLoc() != null && 新指令.getStatus() != null) {
			本地任务列表.add(新指令);
			新指令.setStartToExecuteTime(System.currentTimeMillis());
		}

		return 新指令.getNo();
	}
	
	private void 检查出入库口正确性(Instruction 新指令, boolean 是出库任务, boolean 是入库任务) {
		TransDevice 承接堆垛机上托盘的输送设备 = null;
		if(是出库任务 || 是入库任务) {
			if(新指令.step > 0 && 是入库任务) {
				return;
			}
			承接堆垛机上托盘的输送设备 = this.analyzer.getSsjFrom(新指令);
			if(承接堆垛机上托盘的输送设备 == null) {
				throw new IllegalArgumentException("错误的出入库口" + this.analyzer.getEntrance(新指令));
			}
			Pattern 限定操作库位排号 = null;
			String 出入库位排号 = null;
			if(是出库任务) {
				TransDevice 托盘最终抵达的出库口设备 = this.analyzer.getSsjTo(新指令);
				if(托盘最终抵达的出库口设备 != null) {
					限定操作库位排号 = 托盘最终抵达的出库口设备.可出库货位排号;
					if (限定操作库位排号 != null) {
						出入库位排号 = 新指令.getFrom().getLine();
					}
				}
			} else {
				限定操作库位排号 = 承接堆垛机上托盘的输送设备.可入库货位排号;
				if (限定操作库位排号 != null) {
					出入库位排号 = 新指令.getTo().getLine();
				}
			}
			if(限定操作库位排号 != null && !限定操作库位排号.matcher(出入库位排号).matches()) {
				throw new IllegalArgumentException("不正确的出入库口");
			}
		}
	}

	private void cellNoCheck(Instruction an) throws IllegalAccessException {
		if (an.getFrom() instanceof StockCell) {
			this.analyzer.checkCell(an.getFrom());
		}
		if (an.getTo() instanceof StockCell) {
			this.analyzer.checkCell(an.getTo());
		}
	}

	/**
	 * @param 新指令
	 *            新的指令对象
	 * @return 如果发现已有的指令操作了同一库位 则返回true ；否则返回false
	 */
	private boolean checkSameCell(Instruction 新指令) {
		StockCell from = 新指令.getFrom(), to = 新指令.getTo();
		boolean 检查库位重复 = true;
		if(this.允许多任务操作的入库库位 != null) {
			if(from != null && this.允许多任务操作的入库库位.matcher(from.getKwbh()).matches()) {
				检查库位重复 = false;
			}
			if(to != null && this.允许多任务操作的入库库位.matcher(to.getKwbh()).matches()) {
				检查库位重复 = false;
			}
		}
		if(新指令.priority < 0) {
			检查库位重复 = false;
		}
		Iterator<List<Instruction>> entries = this.instContainers.values().iterator();
		boolean cancel = false;
		Object newLocation = 新指令.getCarrierLoc();
		synchronized (this.instContainers) {
			while (entries.hasNext()) {
				List<Instruction> 任务列表 = entries.next();
				for (int j = 任务列表.size() - 1; j >= 0; j--) {
					Instruction 本地指令 = 任务列表.get(j);
					boolean 同任务 = 本地指令.getNo() == 新指令.getNo();
					String 队列中任务的出入库口 = 本地指令.getProducer();
					String 新任务的出入库口 = 新指令.getProducer();
					if (同任务) { 
						if (newLocation == null) {
							if ((队列中任务的出入库口 == null && 新任务的出入库口 != null)
									|| (队列中任务的出入库口 != null
									&& !队列中任务的出入库口.equals(新任务的出入库口))) {
								throw new IllegalArgumentException("请选择之前取出托盘选定的出入库口 "
										+ 队列中任务的出入库口);
							}
	
						} else if (!newLocation
								.equals(本地指令.getCarrierLoc())) {
							//托盘所在位置已变，删除原有的本地指令
							delInstruction(本地指令, false, "自动删除");
							return false;
						}
						if(Instruction.FULL_IN.equals(本地指令.getStatus()) && 队列中任务的出入库口 != null
								&& 队列中任务的出入库口.equals(新任务的出入库口)) {
							//满入
							continue;
						}
					}
	
					StockCell fromOfLocal, toOfLocal;
					if((from != null
							&& ((fromOfLocal = 本地指令.getFrom())) != null
							&& from.equals(fromOfLocal))
							|| (from != null
							&& ((toOfLocal = 本地指令.getTo())) != null
							&& from.equals(toOfLocal)) 
							|| (to != null
							&& ((fromOfLocal = 本地指令.getFrom())) != null
							&& to.equals(fromOfLocal))
							|| (to != null
							&& ((toOfLocal = 本地指令.getTo())) != null
							&& to.equals(toOfLocal)) ) {
						if (同任务) { 
							if("拣选回库".equals(本地指令.getType()) && this.analyzer.isInward(新指令)) {
								DeviceFacade owner = this.findDeviceByName(本地指令.getCarrierLoc());
								if(!(owner instanceof Ddj)) {
									synchronized(owner) {
										if(owner.getCurrentInst() == 本地指令 && owner.jobType == 50) {
											this.emitError("任务接收线程", "新的入库指令覆盖了之前自动生成的回库指令");
											owner.currInst.setStatus(null);
											this.error(owner.currInst);
											owner.currInst = owner.fetchNext(owner.currInst);
											return false;
										}
										本地指令.setFootprint(新指令.getFootprint());
										本地指令.setType(新指令.getType());
										if(新指令.priority < 本地指令.priority) {
											本地指令.priority = 新指令.priority;
										}
										return true;
									}
								}
							}
							if (本地指令.getTo() != null && 新指令.getTo() != null) {
								本地指令.setTo(新指令.getTo());
							}
							cancel = true;
						} else if (检查库位重复) {
							if(本地指令.step < 7
									|| 本地指令.getFrom() == null || !本地指令.getFrom().equals(新指令.getTo())) {
								throw new IllegalStateException(
										"已有其它指令操作同一库位\n\t" + 本地指令 + "\n\t新指令：" + 新指令);
							}
						}
					}
				}
			}
			return cancel;
		}
	}

	private boolean duplicationCheck(Instruction an,
			List<Instruction> instContainer) throws IllegalStateException {
		int index = instContainer.indexOf(an);
		if (index == -1) {
			return false;
		} else {
			Instruction duplicate = instContainer.get(index);
			if (!duplicate.getType().equals(an.getType())) {
				throw new IllegalStateException("队列中有作业类型不同但指令号相同的指令。"
						+ "请确认下发任务时机是否正确。");
			}
			StockCell 修改前库位号;
			if ((修改前库位号 = duplicate.getTo()) != null
					&& an.getTo() != null) {
				duplicate.setTo(an.getTo());
			} 
			if (duplicate.getStatus() == Instruction.FULL_IN) {
				this.analyzer.getDdjTo(duplicate).changeDestination(
						duplicate, 修改前库位号);
			} else {
				duplicate.setFrom(an.getFrom());
			}
			duplicate.setRemark(an.getRemark());
			duplicate.setCarrier(an.getCarrier());
			if(an.getFootprint() != null) {
				duplicate.setFootprint(an.getFootprint());
			}
			if(an.priority < duplicate.priority) {
				//优先级高的
				duplicate.priority = an.priority;
			}
			
			if(修改前库位号 != null && !修改前库位号.equals(an.getTo())) {
				String gotoDevice = duplicate.getGotoDevice();
				if(gotoDevice != null) {
					DeviceFacade d = this.analyzer.findDeviceByID(gotoDevice);
					if(d instanceof TransDevice) {
						TransDevice td = (TransDevice) d;
						if(gotoDevice.equals(td.getID())) {
							duplicate.setGotoDevice(null);
						}
					}
				}
				StringBuffer msg = new StringBuffer("更改入库库位").append(' ').append(duplicate);
				msg.append("\t修改前库位 ").append(修改前库位号);
				msg.append("\t执行步骤 ").append(duplicate.step);
				this.instructionLogger.log(msg);
				if(duplicate.getFootprint() != null) {
					// 非WMS系统下达指令，不必通知其下达指令更新
					notifyInstuctionStatus(duplicate);
				}
			}
			return true;
		}
	}

	public void delInstruction(Instruction ref, boolean logIt, String 删除类型) {
		Instruction local = null;
		String tph = ref.getCarrier();
		if(tph != null) {
			Object device = ref.getCarrierLoc();
			if(device != null) {
				DeviceFacade 所在设备 = this.findDeviceByName(device);
				if(所在设备 instanceof Ddj) {
					this.analyzer.put任务号和托盘号(0, tph);
					if(所在设备.debug > 1) {
						所在设备.debug(ref + "被"+删除类型+"时，解除任务号与托盘号的绑定。托盘号为："+tph);
					}
				}
			}
		}
		ref.setStatus(null);
		synchronized (this.instContainers) {
			List<Instruction> c = getInstsContainer(ref);
			int index = c.indexOf(ref);
			if (index < 0) {
				return;
			}
			local = c.remove(index);
			if (c.size() == 0 && "入库".equals(ref.getType())) {
				DeviceFacade deviceFrom = this.analyzer.getSsjFrom(ref);
				if(deviceFrom != null) {
					String screenID = deviceFrom.screenID;
					if(screenID != null) {
						if(logIt) {
							Screen.writeMessage(screenID, "作业指令被" + 删除类型
									+ ","+ref.toString());
						} else {
							Screen.writeMessage(screenID, deviceFrom.getInstructionInfo(ref, true));
						}
					}
				}
			}
		}
		local.setStatus(null);
		Object device = local.getCarrierLoc();
		if (device != null) {
			DeviceFacade 所在设备 = this.findDeviceByName(device);
			if (logIt) {
				所在设备.notifyInstructionRemovedManually(local);
			}
			if (local.emptySalvers > 0 && "整盘出库".equals(local.getType())) {
				SsXt x = 所在设备 instanceof TransDevice ? ((TransDevice) 所在设备)
						.getParent()
						: null;
				if(x == null) {
					TransDevice df = this.analyzer.getSsjTo(local);
					if(df == null) {
						df = this.analyzer.getSsjFrom(local);
					}
					if(df != null) {
						x = df.getParent();
					}
				}
				if(x != null && x.arrivingEmptyPallets >= 0) {
					x.arrivingEmptyPallets -= local.emptySalvers;
					if (x.arrivingEmptyPallets < 0) {
						x.arrivingEmptyPallets = 0;
					}
				}
			}
		}
		if(logIt) {
			StringBuffer entryMsg = new StringBuffer(删除类型).append(' ').append(local);
			if(local.getStartToExecuteTime() > 0) {
				entryMsg.append("\t任务号 ")
					.append(local.getJobNo());
			}
			this.instructionLogger.log(entryMsg);
		}
	}

	private boolean deleteNotExecutedInstruction(int no) {
		Iterator<List<Instruction>> entries = this.instContainers.values().iterator();
		while (entries.hasNext()) {
			List<Instruction> instructions = entries.next();
			for (int j = instructions.size() - 1; j >= 0; j--) {
				Instruction target = instructions.get(j);
				if (target.getNo() == no) {
					if(!Instruction.READY.equals(target.getStatus())) {
						throw new IllegalStateException("不允许删除。控制设备已经执行该作业指令。\n请从立库监控平台界面上的当前作业指令浏览中强制删除。");
					}
					instructions.remove(target);
					target.setStatus(null);
					StringBuffer entryMsg = new StringBuffer("管理系统连带删除").append(' ').append(target);
					entryMsg.append("\t任务号 ")
						.append(target.getJobNo());
					this.instructionLogger.log(entryMsg);
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean finishInstruction(int no, String endpoint) {
		Iterator<List<Instruction>> entries = this.instContainers.values().iterator();
		while (entries.hasNext()) {
			List<Instruction> instructions = entries.next();
			for (int j = instructions.size() - 1; j >= 0; j--) {
				Instruction target = instructions.get(j);
				if (target.getNo() == no) {
					finishIntenal(target, false, false);
					StringBuffer entryMsg = new StringBuffer("管理系统确认完成").append(' ').append(target);
					entryMsg.append("\t任务号 ")
						.append(target.getJobNo());
					this.instructionLogger.log(entryMsg);
					return true;
				}
			}
		}
		return false;
	}


	DeviceFacade findDeviceByName(Object name) {
		DeviceFacade d;
		if ((d = this.devices.get(name)) == null) {
			throw new NullPointerException("Not found device " + name);
		}
		return d;
	}

	private Device[] getDevicesInfo(Object[] names) {
		int cnt = names.length;
		Device[] ret;
		if (cnt > 1) {
			String key = (String) names[0];
			if(this.cachedDevicesSameToClient == null) {
				this.cachedDevicesSameToClient = new Hashtable<String, Device[]>();
			}
			if ((ret = this.cachedDevicesSameToClient.get(key)) == null) {
				synchronized (this) {
					if ((ret = this.cachedDevicesSameToClient.get(key)) == null) {
						ret = new Device[cnt];
						for (int i = 0; i < cnt; i++) {
							ret[i] = (this.findDeviceByName(names[i]))
									.getDevice();
						}
						this.cachedDevicesSameToClient.put(key, ret);
					}
				}
			}
		} else if (cnt == 1) {
			ret = new Device[] { this.findDeviceByName(names[0]).getDevice() };
		} else {
			ret = new Device[0];
		}
		return ret;
	}

	public List<Instruction> getInstsContainer(Instruction inst) {
		String entrance = inst.getProducer();
		return this.analyzer.getInstsContainer(entrance);
	}

	private void resetDevice(Object name, Object argument) {
		DeviceFacade<Device> target = this.findDeviceByName(name);
		if (argument instanceof String) {
			String cmd = argument.toString();
			if (cmd.startsWith("set{") && cmd.endsWith("}")) {
				String[] fieldAndValues = cmd.substring(4, cmd.length() - 1)
						.split(",");
				for (String fieldAndValue : fieldAndValues) {
					int index = fieldAndValue.indexOf(':');
					String field = fieldAndValue.substring(0, index).trim(), value = fieldAndValue
							.substring(1 + index).trim();
					target.setFieldValue(field, value);
				}
				return;
			}
		}
		target.reset(argument);
	}

	private void stopDevice(Object name) {
		this.findDeviceByName(name).stop();
	}

	private void clearDeviceWarning(Object name) {
		this.findDeviceByName(name).clearWarning();
	}

	private void swtichOnline(Object deviceID, boolean yes) {
		this.findDeviceByName(deviceID).switchOnline(yes);
	}

	public void finish(Instruction inst) {
		finishIntenal(inst, true, true);
	}
	
	private void finishIntenal(Instruction inst, boolean auto, boolean logIt) {
		boolean record = inst.getStatus() != null;
		if(record == false) {
			delInstruction(inst, false, (auto ? "自动" : "手动")+"完成后删除");
			return;
		}
		if(logIt) {
			StringBuffer entryMsg = new StringBuffer();
			entryMsg.append(auto ? "自动完成" : "手工完成").append(' ');
			entryMsg.append(inst);
			long start = inst.getStartToExecuteTime();
			if(start > 0) {
				entryMsg.append("\t耗时 ");
				entryMsg.append((System.currentTimeMillis() - start) / 1000);
				entryMsg.append('秒');
			}
			entryMsg.append("\t任务号 ");
			entryMsg.append(inst.getJobNo());
			this.instructionLogger.log(entryMsg);
		}
		if(inst.getFootprint() != null) {
			//非WMS系统下达指令，不必通知其下达指令更新
			inst.setStatus(Instruction.FINISHED);
			notifyInstuctionStatus(inst);
		}
		Object device = inst.getCarrierLoc();
		DeviceFacade 实际传递到的设备 = null;
		if (device != null) {
			实际传递到的设备 = this.findDeviceByName(device);
		}
		if(this.拣选自动生成回库指令 && "拣选出库".equals(inst.getType())) {
			if(实际传递到的设备 != null && (实际传递到的设备 instanceof TransDevice && ((TransDevice) 实际传递到的设备).getPrevious() != null || 实际传递到的设备.jobNo != inst.getJobNo())) {
				DeviceFacade 应抵达设备 = this.analyzer.getSsjTo(inst);
				if(应抵达设备 == null) {
					delInstruction(inst, true, "自动删除");
					throw new RuntimeException("无法自动确定拣选托盘实际抵达哪个出库口，回库任务自动删除");
				}
				if(实际传递到的设备 != 应抵达设备) {
					应抵达设备.接收任务(inst);
				}
			}
			inst.setType("拣选回库");
			inst.setStatus(Instruction.READY);
			inst.setTo(inst.getFrom());
			inst.setFrom(null);
			inst.step = 0;
		} else {
			delInstruction(inst, false, (auto ? "自动" : "手动")+"完成后删除");
			if(!auto) {
				this.findDeviceByName(inst.getCarrierLoc()).notifyInstructionRemovedManually(inst);
			}
		}
		
	}
	
	public void notifyInstuctionStatus(Instruction inst) {
		待通知状态指令.add(new NotifyObject((Instruction) inst.clone()));
	}
	
	//运行时错误
	public void error(Instruction inst) {
		Object status = inst.getStatus();
		if(status != null) {
			if(inst.getFootprint() != null) {
				//非WMS系统下达指令，不必通知其下达指令更新
				notifyInstuctionStatus(inst);
			}
			StringBuffer entryMsg = new StringBuffer("执行失败 ").append(inst);
			entryMsg.append("\t原因：")
				.append(status == Instruction.FULL_IN ? "满入" : "空出");
			this.instructionLogger.log(entryMsg);
		}
		if(inst.getStatus() != Instruction.FULL_IN) {
			delInstruction(inst, true, "自动删除");
		}
	}

	//发生错误时的处理
	public void emitError(Object deviceID, String errorMessage) {
		this.machineLogger.log(new StringBuffer().append(deviceID).append("\t")
				.append(errorMessage));
	}
	
	public int generateNextJobNo() {
		return -this.noGenerator.nextNeg();
	}

	public void exit() {
		this.exited = true;
		try {
			this.redirectSystemOut(null, null);
		} catch (IOException ex) {
		}
		try {
			openOrCloseConnectionToDevice(Boolean.FALSE);
		} catch (IOException ex) {
		}
		ResendThread.destroyAllInstance();
		this.portConfig.releaseResource();
		if (this.db != null) {
			this.db.release();
		}
		this.instructionLogger.releaseResource();
		this.machineLogger.releaseResource();
		this.noGenerator.storeNoIntoFile();
	}
	
	private Vector changeDebugLevel(Vector newDebugLevel) {
		Map cachedDevices = this.devices;
		Vector row = null;
		int size;
		if (newDebugLevel == null) {
			Vector currentLevel = new Vector();
			DeviceFacade df;
			String deviceID;
			for (Iterator<String> deviceIDs = cachedDevices.keySet().iterator(); deviceIDs
					.hasNext();) {
				deviceID = deviceIDs.next();
				df = (DeviceFacade) cachedDevices.get(deviceID);
				if(df.getDebug() >= 0) {
					row = new Vector(2);
					row.add(deviceID);
					row.add(new Integer(df.getDebug()));
					currentLevel.add(row);
				}
			}
			this.portConfig.getDebugStatus(currentLevel);

			return currentLevel;
		}

		DeviceFacade df;
		size = newDebugLevel.size();
		String deviceID;
		int newLevel;
		for (int i = 0; i < size; i++) {
			row = (Vector) newDebugLevel.get(i);
			deviceID = (String) row.get(0);
			newLevel = ((Integer) row.get(1)).intValue();
			df = (DeviceFacade) cachedDevices.get(deviceID);
			if (df == null) {
				this.portConfig.setDebugStatus(deviceID, newLevel);
			} else if (df.getDebug() != newLevel) {
				df.setDebug(newLevel);
			}
		}
		return null;
	}

	private void redirectSystemOut(String remoteHost, Integer TCPPort)
			throws IOException {
		PrintStream out = null, err = null;
		if (System.out != TCPOutputStream.initialSystemOut
				&& TCPOutputStream.initialSystemOut != null) {
			System.out.close();
		}
		if (System.err != TCPOutputStream.initialSystemErr
				&& TCPOutputStream.initialSystemErr != null) {
			System.err.close();
		}
		if (TCPPort == null) {
			out = TCPOutputStream.initialSystemOut;
			err = TCPOutputStream.initialSystemErr;
		} else {
			if (TCPOutputStream.initialSystemOut == null) {
				TCPOutputStream.initialSystemOut = System.out;
			}
			if (TCPOutputStream.initialSystemErr == null) {
				TCPOutputStream.initialSystemErr = System.err;
			}

			err = new PrintStream(new TCPOutputStream(remoteHost, TCPPort
					.intValue()), true);
			out = err;
		}
		if (out != null) {
			System.setOut(out);
		}
		if (err != null) {
			System.setErr(err);
		}
	}

	private List getAllInstructions() {
		List all = new LinkedList();
		Iterator<List<Instruction>> instructions = this.instContainers.values()
				.iterator();
		while (instructions.hasNext()) {
			all.addAll(instructions.next());
		}
		return all;
	}

	public boolean hasAnyInstructionFromWMS() {
		boolean exists = false;
		Iterator<List<Instruction>> instructions = this.instContainers.values().iterator();
		while (instructions.hasNext()) {
			List<Instruction> oneList = instructions.next();
			for(Instruction x : oneList) {
				if(x.getFootprint() != null) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

	public void setInstructionStatusReceiver(
			IntructionStatusReceiver receiver) {
		this.instructionStatusReceiver = receiver;
	}
	
	@Override
	public void updateCellData(Instruction reference) {
		if (this.inventoryStoreFiles == null) {
			return;
		}
		try {
			StockCell ref = null;
			if (reference.getTo() != null
					&& !Instruction.EMPTY_OUT.equals(reference.getStatus())) {
				if (!this.analyzer.isTransfer(reference)) {
					ref = reference.getTo();
				} else {
					ref = getStoreItemFor(reference.getFrom());
					if(ref == null) {
						ref = reference.getTo();
					}
				}
				StockCell target = reference.getTo();
				StockCell to = new StockCell(target.getKwbh());
				to.setZyl(1.0f);
				to.setTpbh(ref.getTpbh() != null ? ref.getTpbh() : reference
						.getCarrier());
				to.setZlzt(target.getZlzt());
				to.setKcxx(target.getKcxx());
				updateCellData(to, false, false);
			}
			if (reference.getFrom() == null
					|| reference.getFrom().equals(reference.getTo())) {
				return;
			}
			StockCell from = reference.getFrom();
			ref = getStoreItemFor(from);
			if (ref != null) {
				ref.setKcxx(null);
				ref.setZyl(0);
				ref.setTpbh(null);
				updateCellData(ref, false, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void refillStoreInfo(Instruction pickOutInstruction) {
		StockCell retrieveCell = pickOutInstruction.getFrom();
		StockCell current = getStoreItemFor(retrieveCell);
		if (current != null) {
			retrieveCell.setKcxx(current.getKcxx());
		}
	}

	private void updateCellData(StockCell target, boolean sameLayer, boolean sameColumn)
			throws Exception {
		int column = Integer.parseInt(target.getColumn());
		if (column == 0) {
			return;
		}
		String lineNo = target.getLine();
		File storeFile = null;
		try {
			storeFile = this.inventoryStoreFiles.get(lineNo);
		} catch (Exception e) {
			return;
		}
		if (storeFile == null) {
			return;
		}
		short[] columnsAndLayersCnt = this.columnAndLayerCntOfLines
				.get(lineNo);
		if (columnsAndLayersCnt == null) {
			return;
		}
		StockCell[] cells = this.invetoryStoreItems.get(lineNo);
		if (cells == null) {
			return;
		}
		int layer = Integer.parseInt(target.getLayer());
		List kcxx = target.getKcxx();
		StockCell old;
		if (sameLayer) {
			for (int i = columnsAndLayersCnt[0]; i >= 1; i--) {
				old = getStoreItemFor(i, layer, columnsAndLayersCnt, cells);
				if(old == null) {
					return;
				}
				old.setZyl(target.getZyl());
				old.setZlzt(target.getZlzt());
				old.setKwlx(target.getKwlx());
				old.setKcxx(kcxx);
			}
		}

		if (sameColumn) {
			for (int i = columnsAndLayersCnt[1]; i >= 1; i--) {
				old = getStoreItemFor(column, i, columnsAndLayersCnt, cells);
				if(old == null) {
					return;
				}
				old.setZyl(target.getZyl());
				old.setZlzt(target.getZlzt());
				old.setKwlx(target.getKwlx());
				old.setKcxx(kcxx);
			}
		} else if(!sameLayer){
			old = getStoreItemFor(column, layer, columnsAndLayersCnt, cells);
			if(old == null) {
				return;
			}
			old.setZyl(target.getZyl());
			old.setZlzt(target.getZlzt());
			old.setKwlx(target.getKwlx());
			old.setKcxx(kcxx);
			old.setTpbh(target.getTpbh());
		}

		InventoryWriteThread.writeOnce(storeFile, columnsAndLayersCnt[0], columnsAndLayersCnt[1],
				cells);
	}
	
	private StockCell getStoreItemFor(StockCell cell) {
		String lineNo = cell.getLine();
		StockCell[] cells = this.invetoryStoreItems.get(lineNo);
		if (cells == null) {
			return null;
		}
		short[] columnsAndLayersCnt = this.columnAndLayerCntOfLines
				.get(lineNo);
		if (columnsAndLayersCnt == null) {
			/*
			 * 排号下没定义层数
			 */
			return cell;
		}
		return getStoreItemFor(Integer.parseInt(cell.getColumn()), Integer.parseInt(cell.getLayer()), columnsAndLayersCnt, cells);
	}
	
	private StockCell getStoreItemFor(int column, int layer, short[] columnsAndLayersCnt, StockCell[] cells) {
		int offset = (column - 1) * columnsAndLayersCnt[1] + layer - 1;
		return offset >= 0 && offset < cells.length ? cells[offset] : null;
	}

	private void makeStoreFiles(String cellsInfo, File dir)
			throws IOException, ClassNotFoundException {
		String[] linesString = XmlHelper.分隔符匹配.split(cellsInfo);
		for (String lineInfo : linesString) {
			int indexDelimeter = lineInfo.indexOf('=');
			String lineNo = lineInfo.substring(0, indexDelimeter), 
				columnsMultiplyLayers = lineInfo.substring(
							indexDelimeter + 1);
			int starIndex = columnsMultiplyLayers.indexOf('*');
			short columnsCnt = Short.parseShort(columnsMultiplyLayers
					.substring(0, starIndex)),
					layersCnt = Short.parseShort(columnsMultiplyLayers
							.substring(1 + starIndex));
			this.columnAndLayerCntOfLines.put(lineNo, new short[] {
					columnsCnt, layersCnt });
			
			if (dir != null) {
				File storeFile = new File(dir, lineNo + ".dat");
				if (storeFile.exists()) {
					StockCell[] cells = null;
					ObjectInputStream ois = null;
					FileInputStream fis = new FileInputStream(storeFile);
					try {
						try {
							ois = new ObjectInputStream(fis);
							columnsCnt = ois.readShort();
							layersCnt = ois.readShort();
							cells = (StockCell[]) ois.readObject();
							this.inventoryStoreFiles.put(lineNo, storeFile);
							this.invetoryStoreItems.put(lineNo, cells);
						} catch (Exception e) {
							e.printStackTrace();
							short[] cl = this.columnAndLayerCntOfLines.get(lineNo);
							columnsCnt = cl[0];
							layersCnt = cl[1];
							fis.close();
							storeFile.delete();
						}
					} finally {
						if(ois != null) {
							ois.close();
							ois = null;
						}
						fis.close();
					}
				}
				if (this.invetoryStoreItems.containsKey(lineNo)) {
					continue;
				}
				if (storeFile.createNewFile()) {
					StockCell[] cells = new StockCell[columnsCnt * layersCnt];
					String linePart = lineNo, lineAndColumnPart, kwbh;
					for(int c = 0; c < columnsCnt; c++) {	
						lineAndColumnPart = linePart+(c < 9 ? "0" : "")+(1+c);
						for(int l = 0; l < layersCnt; l++) {
							kwbh = lineAndColumnPart+(l < 9 ? "0" : "")+(1+l);
							cells[c * layersCnt + l] = new StockCell(kwbh);
						}
					}
					this.inventoryStoreFiles.put(lineNo, storeFile);
					this.invetoryStoreItems.put(lineNo, cells);
					InventoryWriteThread.writeOnce(storeFile, columnsCnt,
							layersCnt, cells);
				} else {
					System.err.println("未能创建文件:" + storeFile);
				}
			}
		}
	}
	
	private void finishInstruction(Instruction inst) {
		Instruction local = find本地指定对象(inst);
		if(local == null) {
			throw new RuntimeException("未找到指令："+inst);
		}
		DeviceFacade df = this.findDeviceByName(local.getCarrierLoc());
		if(local.getTo() != null) {
			if(!(df instanceof Ddj)) {
				df = this.analyzer.getDdjTo(local);
			}
			if(df instanceof Ddj) {
				if(!df.isEmpty()) {
					throw new IllegalStateException(df+" 检测有货");
				}
				Ddj ddj = (Ddj) df;
				if(ddj.反馈放货完成状态) {
					ddj.反馈作业指令放货动作完成(local, false);
				}
				updateCellData(local);
				boolean 出库任务 = this.analyzer.isTransfer(local) && this.analyzer.getDdjTo(local) != ddj;
				StockCell sc = 出库任务 ? local.getFrom() : local.getTo();	
				TransDevice 接托盘设备 = ddj.找到对接输送设备(sc);
				
				if(接托盘设备 != null) {		
					ddj.lastPassedInstruction = local;
					ddj.lastFinishedInstruction = local;
					接托盘设备.堆垛机往本设备卸货(ddj, false);
					接托盘设备.接收任务(local);
					if(出库任务 && !接托盘设备.isEmpty() && 接托盘设备.getCurrentInst() == local) {
						return;
					}
				}
			}
		} else if(df instanceof Ddj) {
			if(!df.isEmpty()) {
				throw new IllegalStateException(df+" 检测有货");
			}
			Ddj ddj = (Ddj) df;
			if(ddj.反馈放货完成状态) {
				ddj.反馈作业指令放货动作完成(local, false);
			}
			updateCellData(local);
			TransDevice 接托盘设备 = this.analyzer.getSsjFrom(local);
			if(!接托盘设备.isEmpty() && 接托盘设备.boundFor == local && 接托盘设备.isCanceled(接托盘设备.currInst)) {
				ddj.lastPassedInstruction = local;
				ddj.lastFinishedInstruction = local;
				if(ddj.palletNo != null) {
					接托盘设备.palletNo = ddj.palletNo;
					ddj.palletNo = null;
				}
				接托盘设备.接收任务(local);
				return;
			}
		}
		if(df != null) {
			df.lastFinishedInstruction = local;
		}
		updateCellData(local);
		finishIntenal(local, false, true);
	}
	
	private String fetchDeviceDetailMessage(Object deviceID) {
		return this.findDeviceByName(deviceID).获取详细状态信息();
	}
	
	private Boolean openOrCloseConnectionToDevice(Boolean open) throws IOException {
		if(open == null) {
			if(this.fieldBus != null) {
				return this.fieldBus.isConnected() ? Boolean.TRUE : Boolean.FALSE;
			}
			return this.portConfig.isPortOpend() ? Boolean.TRUE : Boolean.FALSE;
		}
		Thread tt = this.stateCheckTask;
		if(tt != null) {
			this.stateCheckTask = null;
			try {
				tt.join(1000);
			} catch (InterruptedException ex) {
			}
		}
		tt = this.jobDownloadTask;
		if(tt != null) {
			this.jobDownloadTask = null;
			try {
				tt.join(3000);
			} catch (InterruptedException ex) {
			}
		}
		tt = this.jobNotifyTask;
		if(tt != null) {
			this.jobNotifyTask = null;
			tt.interrupt();
		}
		if(open) {
			if(this.startProgramBeforeConnectDevices != null) {
				this.startedProgram = Runtime.getRuntime().exec(this.startProgramBeforeConnectDevices);
			}
			if(this.fieldBus != null) {
				this.fieldBus.connect();
			}
			this.portConfig.openPorts();
			tt = new Thread("stateChecker") {
				private boolean 从1到n;
				int period = 5000;

				public void run() {
					DeviceFacade[] all = (DeviceFacade[]) devices
							.values()
							.toArray(new DeviceFacade[0]);
					int temp = 0;
					this.从1到n = true;
					while (JkManager.this.stateCheckTask == this) {
						try {
							sleep(this.period);
						} catch (InterruptedException ex) {
							if (JkManager.this.stateCheckTask != this) {
								return;
							}
							emitError(getName(), "意外中断，依然继续");
						}
						if (temp == all.length) {
							temp = 0;
						}
						DeviceFacade x;
						for (int k = temp; k < all.length; k++) {
							if (JkManager.this.stateCheckTask != this) {
								break;
							}
							x = all[k];
							callCheckState(x);
						}
						for (int k = temp - 1; k >= 0; k--) {
							if (JkManager.this.stateCheckTask != this) {
								break;
							}
							x = all[k];
							callCheckState(x);
						}
						temp++;
						if (this.period == 5000) {
							this.period = 200;
						}
						this.从1到n = !this.从1到n;
					}
				}

				private void callCheckState(DeviceFacade x) {
					try {
						long start = System.currentTimeMillis();
						x.checkState();
						long interval = System.currentTimeMillis() - start;
						if(interval > 3000) {
							x.debug("调用checkState()耗时 "+interval+" 超过3秒。当时设备状态："+x.获取详细状态信息());
						}
					} catch (Throwable e) {
						x.error(e, "checkState");
						if(e instanceof VirtualMachineError) {
							System.gc();
						}
					}
				}

			};
			this.stateCheckTask = tt;
			tt.start();
			tt = new Thread("jobDownload") {
				int period = 8000;
				public void run() {
					DeviceFacade[] all = JkManager.this.devices.values().toArray(new DeviceFacade[0]);
					while(JkManager.this.jobDownloadTask == this) {
						try {
							sleep(this.period);
						} catch (InterruptedException ex) {
							if (JkManager.this.jobDownloadTask != this) {
								return;
							}
							emitError(getName(), "意外中断，依然继续");
						}
						for(DeviceFacade x : all) {
							if (JkManager.this.jobDownloadTask != this) {
								break;
							}
							callJobDownload(x);
						}
						if(this.period == 8000) {
							this.period = 1000;
						}
					}
				}

				private void callJobDownload(DeviceFacade x) {
					try {
						long start = System.currentTimeMillis();
						x.定期请求管理系统处理数据();
						long interval = System.currentTimeMillis() - start;
						if(interval > 10000) {
							x.debug("调用定期请求管理系统处理数据()耗时 "+interval+" 超过10秒。当时设备状态："+x.获取详细状态信息());
						}
					} catch (Throwable e) {
						x.error(e, "定期请求管理系统处理数据");
						if(e instanceof VirtualMachineError) {
							System.gc();
						}
					}
				}
			};
			this.jobDownloadTask = tt;
			tt.start();
			
			tt = new u901au77e5u7ebfu7a0b(待通知状态指令, 
							instructionLogger, instructionStatusReceiver);
			jobNotifyTask = tt;
			tt.start();
			int 指令个数 = 0;
			for(List x : this.instContainers.values()) {
				指令个数 += x.size();
			}
			if(指令个数 == 0) {
				Screen.restartAll();
				Screen.showInitialMessages();
			}
			return open;
		}
		
		if(this.fieldBus != null) {
			this.fieldBus.disconnect();
		}
		this.portConfig.closeOpenedPorts();
		if(this.startedProgram != null) {
			this.startedProgram.destroy();
			this.startedProgram = null;
		}
		return open;
	}
	
	public void record(String id, long startTime, long stopTime) {
		if(startTime <= 0 || startTime >= stopTime) {
			return;
		}
		if(this.db == null) {
			initializeDatabase();
		}
		String sql = "INSERT INTO motorLog(motorId,startTime,runtime)VALUES(?,?,?)";
		this.db.preparedUpdate(sql, new Object[]{
				id,
				new Timestamp(startTime),
				Long.valueOf(stopTime - startTime)
		}, false);
	}
	
	private long getMotorRuntime(String motorID, Date fromTime, Date toTime) {
		if(this.db == null) {
			initializeDatabase();
		}
		List fieldsValue = new ArrayList(3);
		
		fieldsValue.add(motorID);
		String sql = "SELECT SUM(runtime)/1000 FROM motorLog WHERE motorId=?";
		if(fromTime != null) {
			sql += (" AND startTime>=?");
			fieldsValue.add(fromTime);
		}
		if(toTime != null) {
			sql += (" AND startTime<?");
			fieldsValue.add(toTime);
		}
		Object runtime = this.db.getSingleField(sql, fieldsValue.toArray());
		return  runtime != DB.NULL ? Long.parseLong(runtime.toString()) : 0;
	}
	
	private synchronized void initializeDatabase() {
		if(this.db != null) {
			return;
		}
		Properties poolConfig = new Properties();
		poolConfig.setProperty("driver", "org.apache.derby.jdbc.EmbeddedDriver");
		poolConfig.setProperty("url", "jdbc:derby:"+this.databaseDir+";create=true;");
		poolConfig.setProperty("loglevel", "error"); //避免在控制台输出数据库启动信息
		this.db = new DB(new ConnectionPool(null, null, poolConfig));
		
		List<String> createUserObjects = new ArrayList<String>(1);
		
		String sqlToCheckTableExistence = "SELECT 2 FROM sys.systables WHERE tableName=?";
		if(!this.db.hasAnyData(sqlToCheckTableExistence, "MOTORLOG")) {
			createUserObjects.add(
					"CREATE TABLE motorLog(motorId VARCHAR(10), startTime TIMESTAMP, runtime BIGINT, appendix1 VARCHAR(10))");
		}
		if(createUserObjects.size() > 0) {
			this.db.updateDataWithException(createUserObjects, false);
		}
	}

	public void processCode(String code, int catalog, int opr, DeviceFacade owner, PortComm scannerComm) {
		if(owner instanceof SsXt) {
			if(owner.debug > 0) {
				owner.debug("接收到条码 "+code);
			}
			//条码格式为： 阅读器编号 } 条码
			int indexSeparator = code.indexOf('}');
			if(indexSeparator > 0 && Character.isDigit(code.charAt(0)) && code.charAt(indexSeparator - 1) >= '4') {
				String 阅读器编号 = code.substring(0, indexSeparator), 托盘条码 = code.substring(1 + indexSeparator);
				if(托盘条码.equals("NoRead")) {
					托盘条码 = null;
				} else if(托盘条码.length() > 6) {
					//乱码、以下再次重新触发条码阅读器扫描
					owner.dso.emitError(owner.getID(), "扫描到乱码 "+托盘条码+" 后，自动再次让条码阅读器扫描条码");
					scannerComm.sendMessage(("\u0002s{ 00 01 " + 阅读器编号 + "}MI 47\u0003").getBytes());
					scannerComm.sendMessage(("\u0002s{ 00 01 " + 阅读器编号 + "}MI 48\u0003").getBytes());
					return;
				}
				owner = this.findDeviceByName(阅读器编号.endsWith("5") ? "1GS1" : "L2");
				owner.通知扫到条码(托盘条码, false);
				
			}
			return;
		}
		String palletNo = code.trim(); 
		Object deviceID = owner.getID();
		if(owner.debug > 1) {
			owner.debug(deviceID+" 扫描器扫描到条码 "+palletNo);
		}
		if(!owner.isOnline()) {
			this.emitError(deviceID, "脱机状态下条码扫描器扫到条码 " + palletNo);
			owner.通知扫到条码(palletNo, false);
			return;
		}
		if(palletNo.length() > 30) {
			if(owner.debug > 0) {
				owner.debug(deviceID+" 扫描器条码太长 "+palletNo);
			}
			owner.通知扫到条码(null, false);
			return;
		}
		if(owner instanceof Ssj) {
			Ssj ssj = (Ssj) owner;
			//判断是否上行扫到条码
			Boolean direction = ssj.getDevice().getDirection();
			if(Boolean.FALSE.equals(direction)) {
				//下行扫到条码时不容许更新托盘号
				if(!palletNo.equals(ssj.palletNo)) {
					ssj.palletNo = null;
				}
				return;
			}
		}
		
		if(!palletNo.matches("[A-Z0-9\\-]*")) {
			if(owner.screenID != null) {
				Screen.writeMessage(owner.screenID, "自动入库出错,接收到无效托盘条码");
			}
			if(owner.debug > 0) {
				owner.debug("接收到无效条码 "+palletNo);
			}
			owner.palletNo = null;
			return;
		}
		
		if(opr == 0) {
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(catalog,
					0, palletNo);
			if (!ofs.isSuccess()) {
				this.emitError(deviceID,
						"检查托盘号是否被绑定时，" + ofs.getReturnedValue());
				return;
			}
		}
		
		owner.通知扫到条码(palletNo, false);
		
	}
	
	public boolean 检测是否空库位(StockCell 目标库位) {
		StockCell x = getStoreItemFor(目标库位);
		if(x != null && x.getZyl() != 0) {
			return false;
		}
		return true;
	}
	
}
