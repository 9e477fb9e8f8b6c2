/*
 * Runs a servlet that forwards client requests to a device manager (JkManager) and an optional
 * JkglManager, and keeps their runtime state across restarts in status.dat. init parses the XML
 * configs, builds both managers, wires them to each other, restores saved state, optionally
 * connects devices and starts a thread that rewrites status.dat every minute. getObject2Applet
 * dispatches each request by catalog and opr, connecting devices lazily when a startup connect did
 * not finish. destroy stops the writer thread, saves state, shuts the managers down and saves
 * again. After each load the state file is renamed to an underscore-prefixed backup.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.ZCSecureServlet;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Attribute;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WMCSServer extends ZCSecureServlet {

	private static final String WMCS_USER = "";
	
	private JkManager mngr;
	private JkglManager mngrJkgl;
	private String validClients;
	private String fileStockXml;
	private String fileStockXmlServer;
	/**
	 * Looked up by rotation in getStockRoot; an entry that is not an Element falls back to parsing
	 * the XML file.
	 */
	private final Map<String, Object> stockRoot = new HashMap<String, Object>(1);
	private Element serverXmlRoot;
	/**
	 * Three states: null when no startup connect was requested, FALSE when a startup connect was
	 * attempted but did not finish, TRUE once connectDevice succeeded; only FALSE triggers a lazy
	 * connect on a later request.
	 */
	private Boolean deviceConnected = null;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		cacheRequestInThreadLocal = true;
		String initialProcess = getInitParameter("initialProcess");
		if(initialProcess!=null && initialProcess.length()>0){
			try {
				String workDir = getInitParameter("initialProcessDir");
				// Starts the configured command in initialProcessDir, or in the current working
				// directory when that is unset; a failure to start is only printed and init
				// continues.
				Runtime.getRuntime().exec(initialProcess, null, workDir == null ? null : new File(workDir));
			} catch (IOException ex) {
				System.err.println(getClass()+"::init::"+ex);
			}
		}
		
		fileStockXml = getInitParameter("fileStockXml.client");
		if(fileStockXml == null)
			throw new UnavailableException("Not specify intial parameter \"fileStockXml.client\"");
		
		fileStockXmlServer = getInitParameter("fileStockXml.server");
		if(fileStockXmlServer == null)
			throw new UnavailableException("Not specify intial parameter \"fileStockXml.server\"");
		
		try{
			// The server XML is parsed first because both managers are built from it; JkglManager
			// is created only when it has a jkb child, so mngrJkgl may stay null.
			serverXmlRoot = RootElementGenerator.fromXml(new File(fileStockXmlServer));
			Element jkb = serverXmlRoot.getChild("jkb");
			if(jkb!=null)
				mngrJkgl = new JkglManager(db, jkb);
		}catch (Exception ex){
			throw new ServletException(ex);
		}
		validClients = config.getInitParameter("validClients");
		
		try{
			// A missing or non-numeric debug parameter makes parseInt throw NumberFormatException,
			// which leaves the previous defaultDebug in place.
			DeviceFacade.defaultDebug = Integer.parseInt(config.getInitParameter("debug"));
		}catch(NumberFormatException e){
		}
		DEBUG = DeviceFacade.defaultDebug >= 1;
		
		RemoteAccesser.setUser(WMCS_USER);
		String wmsServer = config.getInitParameter("wms.serverName");
		if(wmsServer!=null)
			RemoteAccesser.setRootServlet(wmsServer);
		RemoteAccesser.setConnectTimeout(0, 10 * 1000);
		RemoteAccesser.setReadTimeout(0, 30 * 1000);
		
		String logPath = getInitParameter("log.path");
		if(logPath==null)
			logPath = getServletContext().getRealPath(".");
		
		try {
			// Skips building the manager when this instance already has one.
			if(mngr==null){
				String dir = getInitParameter("inventoryDataStoreDir");
				mngr = new JkManager(serverXmlRoot, dir!=null ? new File(dir) : null, new File(logPath));
				Map<String, DeviceFacade> devices = mngr.devices;
				LogWriter logger = this.logger;
				for(Iterator<DeviceFacade> iterator= devices.values().iterator(); iterator.hasNext();){
					DeviceFacade d = iterator.next();
					d.logger = logger;
				}
				mngr.portConfig.setLogWriter(logger);
				/*
				 * 从硬盘中恢复一些数据,时机很重要,必须在connectDevice之前
				 */
				loadLatestStatusFromFile();
				
				// Wires the two managers both ways: mngr reports instruction status to mngrJkgl,
				// and mngrJkgl passes instructions to mngr.
				if(mngrJkgl!=null){
					mngr.setInstructionStatusReceiver(mngrJkgl);
					mngrJkgl.setInstructionReceiver(mngr);
				}
				/*
				 * 是否在启动时就连接设备
				 */
				if("true".equals(config.getInitParameter("connect_device_on_startup"))){
					try{
						// Set before the attempt so that a throw from connectDevice leaves FALSE,
						// and the first catalog 99 request with an opr other than 0 or 64 retries
						// the connection.
						deviceConnected = Boolean.FALSE;//先认为是未连接成功的
						mngr.connectDevice();
						deviceConnected = Boolean.TRUE;
					}catch (Exception ex){
						log("connectDevice", ex);
					}
				}
				
				// Started after the restore, so every periodic save contains the restored queues
				// and device state.
				if(writeStatuFileThread==null){
					writeStatuFileThread = new WriteThread();
					writeStatuFileThread.start();
				}
			}
		} catch (IllegalStateException ex){
			throw new UnavailableException(ex.toString());
		} catch (Exception ex){
			log("init", ex);
			throw new UnavailableException(ex.toString());
		}
	}

	@Override
	protected void initialize() {
		//do nothing
	}

	/**
	 * 对于user验证取消
	 */
	protected boolean exceptUser(String user, String ip) {
		return true;
	}
	
	/**
	 * return(newStockRoot as Element,user allowed to dump as Boolean).
	 * for stockRoot refreshed automation.
	 */
	@Override
	protected Object getObject2Applet(int catalog, int opr, Object param, String user, String ip, HttpServletResponse res) throws Exception {
		// Catalog 99 goes to the device manager and catalog 100 to the JkglManager; any other
		// catalog throws.
		if(catalog == 99){
			if(opr == 64){
				// params[0] is not read; params[1] picks the log file by time, params[2] is the
				// search text, and the optional params[3] is a limit that defaults to 0.
				Object[] params = (Object[]) param;
				Calendar time = (Calendar) params[1];
				String searchString = (String)params[2];
				int limit = 0;
				if(params.length>3)
					limit = ((Integer)params[3]).intValue();
				File f = logger.getLogFile(time);
				String lineSeparator = System.getProperty("line.separator");
				return LogHandler.readLog(f, searchString, lineSeparator, limit);
			}else if(opr == 0){
				Boolean hasRight = Boolean.TRUE;
				if(!exceptUser(user, ip))
					throw new IllegalAccessException(user+" from "+ip);
				if(validClients!=null && !Arrays.asList(validClients.split("[^0-9A-Fa-f.:]+")).contains(ip)){
					hasRight = Boolean.FALSE;
				}
				return new Object[]{getStockRoot((String)param), hasRight};
			}
			
			/*
			 * 保证第一次连接设备时也存在日志,在收到请求时先连接设备
			 */
			if(deviceConnected==Boolean.FALSE){
				synchronized (mngr){
					if(deviceConnected==Boolean.FALSE){
						mngr.connectDevice();
						deviceConnected = Boolean.TRUE;
					}
				}
			}
			try{
				return mngr.manageOperation(opr, param, null);
			} catch (IllegalStateException e){
				return e;
			}
		}else if(catalog == 100){
			// mngrJkgl is set only when the server XML has a jkb child.
			return mngrJkgl.manageOperation(opr, param, null);
		}
		throw new RuntimeException("invalid catalog");
	}

	@Override
	protected Object login(HttpServletRequest req, int opr, Object param, String user, String ip) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns the client stock XML for a rotation suffix; a null or empty rotation, or one
	 * containing '/', '\\' or "..", uses the base file unchanged.
	 */
	Element getStockRoot(String rotation) throws Exception{
		Element root = stockRoot.get(rotation) instanceof Element ? (Element)stockRoot.get(rotation) : null;
		
		if(root==null){
			String configFile = fileStockXml;
			File configFileObject;
			if(rotation==null || rotation.length()<=0 || rotation.indexOf('/')>=0
					|| rotation.indexOf('\\')>=0 || rotation.indexOf("..")>=0){
				//no rotation
				configFileObject = new File(configFile);
			}else{
				// The rotation goes before the last dot, so "stock.xml" with rotation "A" becomes
				// "stockA.xml", and a name without a dot just gets the suffix appended; if the
				// rotated file is missing, the base file is used.
				int indexSeparator = configFile.lastIndexOf('.');
				String rotatedFile = indexSeparator>=0 ? configFile.substring(0, indexSeparator)+rotation+configFile.substring(indexSeparator) : configFile+rotation;
				File rotatedFileObject = new File(rotatedFile);
				if(rotatedFileObject.exists()){
					configFileObject = rotatedFileObject;
				}else{
					configFileObject = new File(configFile);
				}
			}
			root = RootElementGenerator.fromXml(configFileObject);
			// Marks the client root with hasScreens whenever the server XML has at least one
			// screen child.
			if(serverXmlRoot.getChildrenCount("screen") > 0)
				root.addAttibute(new Attribute("hasScreens", "true"));
		}
		return root;
	}
	
	@Override
	public void destroy(){
		// The writer thread is stopped before the final saves so it cannot write alongside them;
		// join waits at most 2000 ms.
		if(writeStatuFileThread!=null){
			writeStatuFileThread.interrupt();
			try{
				writeStatuFileThread.join(2000);
			}catch(InterruptedException e){
			}
			writeStatuFileThread = null;
		}
		//1.写实时状态到本地
		writeLatestStatusToFile();
		// The managers exit between the two saves, so the second save records their state after
		// shutdown.
		if(mngrJkgl!=null){
			try{
				mngrJkgl.exit();
			}catch(Exception e){
				log("mngrJkgl.exit()", e);
			}
		}
		if(mngr!=null){
			try{
				mngr.exit();
			}catch(Exception e){
				log("mngr.exit()", e);
			}
		}
		try{
			Screen.release();
		} catch (Exception e){
			log("Screen.release()", e);
		}
		//2.结束时需要再写一次实时状态到本地
		writeLatestStatusToFile();
		// Cleared only after the second save, because writeLatestStatusToFile reads the manager's
		// queues and devices.
		mngr = null;
		super.destroy();
	}
	
	/**
	 * Overwrites status.dat in this order: version 3, the 任务号托盘号映射表 map, the lane count followed
	 * by each lane name and its instruction list, the device count as a short followed by each
	 * device ID and that device's own state, and last 待通知状态指令; loadLatestStatusFromFile must read
	 * in the same order.
	 */
	private void writeLatestStatusToFile(){
		File storeFile = getStatusStoredFile();
		List<Instruction> all = new ArrayList<Instruction>();
		Map<Object, List<Instruction>> instContainers = mngr.instContainers;
		ObjectOutputStream os = null;
		try{
			os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(storeFile, false)));
			os.writeInt(3);//写版本号
			//任务号托盘号映射表 since version=2
			//待通知状态指令 since version=3
			
			os.writeObject(mngr.任务号托盘号映射表);
			
			//车道数
			int size = instContainers.size();
			os.writeInt(size);
			//依次写车道名和指令队列
			for(Iterator it= instContainers.keySet().iterator(); it.hasNext();){
				Object entranceName = it.next();
				os.writeObject(entranceName);
				List<Instruction> x = instContainers.get(entranceName);
				all.addAll(x);
				os.writeObject(x);
			}
			
			//write device's data
			Map<String, DeviceFacade> devices = mngr.devices;
			int deviceCount = devices.size();
			// Written as a short and masked with 0xffff on reading, so counts up to 65535
			// round-trip.
			os.writeShort(deviceCount);
			for(Iterator<DeviceFacade> it2 = devices.values().iterator(); it2.hasNext();){
				DeviceFacade d = it2.next();
				os.writeUTF(d.getID());
				d.保存状态到文件(os);
			}
			
			/* write notify status instructions 设备通知需要是有序的*/
			os.writeObject(mngr.待通知状态指令);
			
			os.flush();
			os.close();
			os = null;
		}catch(Exception e){
			// There is no finally block, so the stream is closed here on failure; the error is
			// only logged.
			if(os!=null){
				try{
					os.close();
				}catch(IOException e2){}
			}
			log("writeLatestStatusToFile", e);
		}
	}
	
	/**
	 * Reads back what writeLatestStatusToFile saved; the fields that later versions added are read
	 * only when the stored version is at least 2 or 3, so older files still load. When the file
	 * does not exist the method returns before the try, so neither the replay of lost instructions
	 * nor the rename runs.
	 */
	private void loadLatestStatusFromFile(){
		File storeFile = getStatusStoredFile();
		if(!storeFile.exists())
			return;
		ObjectInputStream is = null;
		Map<Object, List<Instruction>> containers = mngr.instContainers;
		Map<String, DeviceFacade> devices = mngr.devices;
		try{
			is = new ObjectInputStream(new FileInputStream(storeFile));
			//检查版本
			int version = is.readInt();
			if(version>=2){
				// Merged into the manager's existing map rather than replacing it.
				mngr.任务号托盘号映射表.putAll((Map)is.readObject());
				//任务号托盘号映射表 since version=2
			}
			//读车道名和指令队列
			int size = is.readInt();
			for(int i=0; i<size; i++){
				Object entranceName = is.readObject();
				List<Instruction> all = (List<Instruction>)is.readObject();
				// A restored list replaces whatever list the manager already holds under the same
				// lane name.
				containers.put(entranceName, all);
			}
			//read device's data
			int deviceCount = is.readShort() & 0xffff;
			for(int i=0; i<deviceCount; i++){
				String deviceID = is.readUTF();
				DeviceFacade d = devices.get(deviceID);
				if(d!=null)
					d.从文件中恢复状态(is);
				else{
					System.out.println("Not found device "+deviceID);
					break;
				}
			}
			if(version>=3){
				/* read notify status instructions 设备通知需要是有序的*/
				LinkedList<NotifyObject> 待通知状态指令 = (LinkedList<NotifyObject>)is.readObject();
				// A null stored list keeps the manager's current one.
				if(待通知状态指令!=null)
					mngr.待通知状态指令 = 待通知状态指令;
			}
			is.close();
			is = null;
		}catch(Exception e){
			if(is!=null){
				try{
					is.close();
				}catch(IOException e2){}
			}
			log("loadLatestStatusFromFile", e);
		}finally{
			/*
			 * 补回丢失的指令
			 */
			try{
				// Runs in finally, so instructions already restored are handed back to devices
				// even when reading failed partway.
				restoreNotInqueueInstructions(containers, devices);
			}catch(Exception e){
				log("restoreNotInqueueInstructions", e);
			}
			
			/*
			 * rename old file
			 */
			try{
				processOldStatusFile(storeFile);
			}catch(Exception e){
				log("processOldStatusFile", e);
			}
		}
	}
	
	/**
	 * For each restored instruction, the device whose ID equals the instruction's carrier location
	 * receives it again through 接收任务 unless ignoreInvalid rejects it; instructions with no
	 * matching device stay in their lists, and a failure on one is logged without stopping the
	 * rest.
	 */
	private void restoreNotInqueueInstructions(Map<Object, List<Instruction>> containers, Map<String, DeviceFacade> devices){
		for(Iterator<List<Instruction>> iterator= containers.values().iterator(); iterator.hasNext();){
			List<Instruction> all = iterator.next();
			for(Iterator<Instruction> iterator2= all.iterator(); iterator2.hasNext();){
				Instruction x = iterator2.next();
				Object loc = x.getCarrierLoc();
				DeviceFacade owner = devices.get(loc);
				if(owner!=null && !owner.ignoreInvalid(x)){
					try{
						log("补丢失的指令"+x);
						owner.接收任务(x);
					}catch(Exception e2){
						log("loadLatestStatusFromFile", e2);
					}
				}
			}
		}
	}
	
	/**
	 * Moves status.dat to _status.dat. If _status.dat already holds the same bytes, nothing is
	 * renamed and status.dat stays; if it differs, it is first moved to __status.dat, replacing
	 * any older one, so up to two backups exist.
	 */
	private void processOldStatusFile(File storeFile){
		String name = "_"+storeFile.getName();
		File newFile = new File(storeFile.getParentFile(), name);
		if(newFile.exists()){
			if(!isFilesDiff(newFile, storeFile)){
				return;
			}else{
				File newFile2 = new File(storeFile.getParentFile(), "_"+name);
				if(newFile2.exists())
					newFile2.delete();
				newFile.renameTo(newFile2);
			}
		}
		boolean ok = storeFile.renameTo(newFile);
		log("Rename 《"+newFile+"》 ok?"+ok);
	}
	
	/**
	 * Compares two files in 4096-byte chunks after a length check, and any read error counts as
	 * different. For two 5000-byte files, 4096 and then 904 bytes are compared, after which both
	 * reads return -1 and the loop ends.
	 */
	private static boolean isFilesDiff(File fileA, File fileB) {
		if(fileA.length() != fileB.length()){
			return true;
		}else{
			boolean diff = false;
			InputStream fa = null;
			InputStream fb = null;
			try{
				fa = new BufferedInputStream(new FileInputStream(fileA));
				fb = new BufferedInputStream(new FileInputStream(fileB));
				byte[] bufferA = new byte[4096];
				byte[] bufferB = new byte[4096];
				int readCntA = fa.read(bufferA);
				int readCntB = fb.read(bufferB);
				while(readCntA>0){
					if(readCntA != readCntB){
						diff = true;
						break;
					}else{
						if(!Arrays.equals(bufferA, bufferB)){
							diff = true;
							break;
						}
						readCntA = fa.read(bufferA);
						readCntB = fb.read(bufferB);
					}
				}
				// The loop ends when A reaches its end, so the files count as equal only if B
				// ended at the same point.
				if(!diff){
					diff = readCntB != readCntA;
				}
			}catch(Exception e){
				diff = true;
			}finally{
				if(fa!=null)
					try{fa.close();}catch(Exception e){}
				if(fb!=null)
					try{fb.close();}catch(Exception e){}
			}
			return diff;
		}
	}
	
	private WriteThread writeStatuFileThread;
	
	/**
	 * Saves state every 60 seconds until interrupted; because interrupt clears valid, an interrupt
	 * that arrives after the sleep has returned still skips the pending write.
	 */
	class WriteThread extends Thread{
		
		private boolean valid = true;
		
		WriteThread(){
			super("writeStatusFile");
		}
		
		public void interrupt(){
			valid = false;
			super.interrupt();
		}

		@Override
		public void run() {
			while(valid){
				try{
					Thread.sleep(60000);
				}catch(InterruptedException e){
					return;
				}
				if(valid)
					writeLatestStatusToFile();
			}
		}
		
	}

	/**
	 * Places status.dat in inventoryDataStoreDir and creates that directory when missing; without
	 * the parameter the name resolves against the working directory.
	 */
	private File getStatusStoredFile(){
		String dir = getInitParameter("inventoryDataStoreDir");
		File storeFile = new File(dir, "status.dat");
		if(storeFile.getParentFile()!=null && !storeFile.getParentFile().exists()){
			storeFile.getParentFile().mkdirs();
		}
		return storeFile;
	}
}
