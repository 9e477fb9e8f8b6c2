/*
 * Runs a servlet that, on init, parses the client and server stock XML files and builds a
 * JkManager from them. If the server XML has a "jkb" child, it also builds a JkglManager and links
 * the two managers as each other's receivers. It then restores saved instruction and device state
 * from status.dat and starts a thread that rewrites that file every minute. Requests are routed by
 * catalog and id to one of the managers, to the log reader or to the stock root lookup. destroy
 * stops the thread, saves state and shuts the managers down.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.LogHandler;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.ZCSecureServlet;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Attribute;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

public class WMCSServer extends ZCSecureServlet {

	private static final String WMCS_USER = "";

	private JkManager mngr;

	private String validClients;
	private String fileStockXml;

	private String fileStockXmlServer;

	/**
	 * getStockRoot uses a value here only when it is an Element stored under the stock name; any
	 * other value counts as absent and the XML is parsed from file.
	 */
	private final Map<String, Object> stockRoot = new HashMap<String, Object>(1);
	private com.solrinix.xml.Element serverXmlRoot;
	/**
	 * null means no connect was asked for at startup, FALSE means a connect was asked for but has
	 * not yet succeeded, and TRUE means the device is connected.
	 */
	private Boolean deviceConnected = null;

	private Thread writeStatuFileThread;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		cacheRequestInThreadLocal = true;

		// The optional external process is started before anything else. An IOException is only
		// printed, so init goes on; without initialProcessDir the process runs in the inherited
		// working directory.
		String initialProcess = getInitParameter("initialProcess");
		if (initialProcess != null && initialProcess.length() > 0) {
			try {
				String dir = getInitParameter("initialProcessDir");

				Runtime.getRuntime().exec(
						initialProcess,
						null,
						dir == null ? null : new java.io.File(dir));
			} catch (java.io.IOException e) {
				System.err.println(getClass() + "::init::" + e);
			}
		}

		// Both stock file parameters are required; a missing one throws UnavailableException and
		// the servlet does not start.
		fileStockXml = getInitParameter("fileStockXml.client");
		if (fileStockXml == null) {
			throw new UnavailableException("Not specify intial parameter \""
					+ "fileStockXml.client" + "\"");
		}

		fileStockXmlServer = getInitParameter("fileStockXml.server");
		if (fileStockXmlServer == null) {
			throw new UnavailableException("Not specify intial parameter \""
					+ "fileStockXml.server" + "\"");
		}
		try {

			// The parsed server XML is kept for getStockRoot and JkManager. Any parse failure is
			// wrapped in a ServletException.
			serverXmlRoot = RootElementGenerator.fromXml(new java.io.File(
					fileStockXmlServer));

			Element jkbElement = serverXmlRoot.getChild("jkb");
			if (jkbElement != null) {
				mngrJkgl = new JkglManager(db, jkbElement);
			}

		} catch (Exception e) {

			throw new ServletException(e);
		}

		validClients = config.getInitParameter("validClients");

		// A missing or non-numeric "debug" parameter makes parseInt throw, which keeps the
		// default. For example, "2" stores 2 and sets DEBUG, while "0" stores 0 and clears it.
		int debug = DeviceFacade.defaultDebug;
		try {
			debug = Integer.parseInt(config.getInitParameter("debug"));
		} catch (NumberFormatException ex) {
		}
		DeviceFacade.defaultDebug = debug;
		DEBUG = debug >= 1;

		com.solrinix.client.RemoteAccesser.setUser(WMCS_USER);
		String serverName = config.getInitParameter("wms.serverName");
		if (serverName != null) {
			com.solrinix.client.RemoteAccesser.setRootServlet(serverName);
		}

		// Connect timeout is 10000 ms and read timeout is 60 * 1000 / 2 = 30000 ms.
		com.solrinix.client.RemoteAccesser.setConnectTimeout(0, 10000);
		com.solrinix.client.RemoteAccesser.setReadTimeout(0, 60 * 1000 / 2);

		String path = getInitParameter("log.path");
		if (path == null) {
			path = getServletContext().getRealPath(".");
		}
		try {
			// The mngr null check builds the manager only once for this servlet instance.
			if (mngr == null) {
				String sDataStoreDir = getInitParameter("inventoryDataStoreDir");
				java.io.File dataStoreDir = sDataStoreDir == null ? null
						: new java.io.File(sDataStoreDir);
				mngr = new JkManager(
						serverXmlRoot,
						dataStoreDir,
						new java.io.File(path),
						RootElementGenerator.fromXml(new java.io.File(
								fileStockXml)));
				// Loggers are assigned before loadLatestStatusFromFile, which calls device methods
				// while restoring state.
				Map devices = mngr.devices;
				LogWriter logger = this.logger;
				Iterator itr = devices.values().iterator();
				while (itr.hasNext()) {
					((DeviceFacade) itr.next()).logger = logger;
				}
				mngr.portConfig.setLogWriter(logger);
				// Loading has to follow the JkManager construction, because it fills
				// mngr.instContainers and restores state into mngr.devices.
				loadLatestStatusFromFile();
				if (mngrJkgl != null) {
					mngr.setInstructionStatusReceiver(mngrJkgl);
					mngrJkgl.setInstructionReceiver(mngr);
				}

				String auto = config.getInitParameter("connect_device_on_startup");
				if ("true".equals(auto)) {
					try {
						// FALSE is set first, so a failed connect leaves FALSE and
						// getObject2Applet retries on the next ordinary catalog 99 request.
						deviceConnected = Boolean.FALSE;
						mngr.connectDevice();
						deviceConnected = Boolean.TRUE;
					} catch (Exception ex) {
						log("connectDevice", ex);
					}
				}

				// The writer starts only after the restore, so its first periodic write comes
				// after status.dat has been read and renamed.
				if (writeStatuFileThread == null) {
					writeStatuFileThread = new WriteThread();
					writeStatuFileThread.start();
				}
			}
		} catch (IllegalStateException ex) {
			throw new UnavailableException(ex.toString());
		} catch (Exception ex) {
			log("init", ex);
			throw new UnavailableException(ex.toString());
		}

	}

	protected void initialize() {
	}

	protected boolean exceptUser(String userID, String clientIP) {
		return true;
	}

	protected Object getObject2Applet(int catalog, int id, Object serverData,
			String userID, String clientIP, HttpServletResponse response)
			throws Exception {
		// Catalog 100 goes to JkglManager and catalog 99 is split by id. Any other catalog throws.
		if (catalog == 100) {
			return mngrJkgl.manageOperation(id, serverData, null);
		} else if (catalog == 99) {
			if (id == 64) {
				// Index 1 is the Calendar that picks the log file and index 2 is the start time.
				// Index 3, the search mode, is optional and defaults to 0; index 0 is not read
				// here.
				Object[] paras = (Object[]) serverData;
				java.util.Calendar calendar = (java.util.Calendar) paras[1];
				String beginningTime = (String) paras[2];
				int search = 0;
				if (paras.length > 3) {
					search = ((Integer) paras[3]).intValue();
				}

				return LogHandler.readLog(logger.getLogFile(calendar),
						beginningTime, System.getProperty("line.separator"),
						search);
			} else if (id == 0) {
				Boolean valid = Boolean.TRUE;

				if (!exceptUser(userID, clientIP)) {
					throw new IllegalAccessException(userID + " from "
							+ clientIP);
				}
				if (validClients != null) {
					if (!Arrays.asList(validClients.split("[^0-9A-Fa-f.:]+")).contains(clientIP)) {
						valid = Boolean.FALSE;
					}
				}

				return new Object[] { getStockRoot((String) serverData), valid };
			} else {

				// This is double-checked under the mngr lock so that only one request connects. If
				// connectDevice throws, the flag stays FALSE, the exception reaches the caller,
				// and a later request tries again.
				if (deviceConnected == Boolean.FALSE) {
					synchronized (mngr) {
						if (deviceConnected == Boolean.FALSE) {
							mngr.connectDevice();

							deviceConnected = Boolean.TRUE;
						}
					}
				}
				// An IllegalStateException from the manager is returned to the client as the
				// result instead of being thrown.
				try {
					return mngr.manageOperation(id, serverData, null);
				} catch (java.lang.IllegalStateException ex) {
					return ex;
				}

			}
		} else {
			throw new RuntimeException("invalid catalog");
		}
	}

	protected Object login(javax.servlet.http.HttpServletRequest request,
			int catalog, Object serverData, String userID, String clientIP)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Derives a per-stock file by inserting the stock name before the last dot of fileStockXml.
	 * For example, "conf/stock.xml" with "A" gives "conf/stockA.xml". A null or empty name, one
	 * containing a slash, backslash or "..", or a derived file that does not exist all fall back
	 * to the base file.
	 */
	Element getStockRoot(String stock) throws Exception {
		Object obj = stockRoot.get(stock);

		Element root = (obj instanceof Element) ? (Element) obj : null;
		if (root == null) {
			String f = fileStockXml;
			java.io.File file = null;
			if (stock != null && stock.length() > 0 && stock.indexOf('/') < 0
					&& stock.indexOf('\\') < 0 && stock.indexOf("..") < 0) {
				int pos = f.lastIndexOf('.');
				String newfile = null;
				if (pos >= 0) {
					newfile = f.substring(0, pos) + stock + f.substring(pos);
				} else {
					newfile = f + stock;
				}
				file = new java.io.File(newfile);
				if (!file.exists()) {
					file = new java.io.File(f);
				}
			} else {
				file = new java.io.File(f);
			}
			root = RootElementGenerator.fromXml(file);

			// Clients are told about screens through a hasScreens attribute whenever the server
			// XML has any "screen" children.
			if (serverXmlRoot.getChildrenCount("screen") > 0) {
				root.addAttibute(new Attribute("hasScreens", "true"));
			}
		}
		return root;
	}

	public void destroy() {
		// The writer thread is stopped first, waiting up to 2 s, so its periodic write does not
		// run at the same time as the writes here.
		if (writeStatuFileThread != null) {
			writeStatuFileThread.interrupt();
			try {
				writeStatuFileThread.join(2000L);
			} catch (InterruptedException ex) {
			}
			writeStatuFileThread = null;
		}
		writeLatestStatusToFile();

		if (mngrJkgl != null) {
			try {
				mngrJkgl.exit();
			} catch (Exception ex) {
				log("mngrJkgl.exit()", ex);
			}
		}
		if (mngr != null) {
			try {
				mngr.exit();
			} catch (Exception ex) {
				log("mngr.exit()", ex);
			}
		}
		try {
			Screen.release();
		} catch (Exception ex) {
			log("Screen.release()", ex);
		}

		writeLatestStatusToFile();

		mngr = null;
		super.destroy();
	}

	/**
	 * Truncates status.dat and writes version 3, the mapping table, an int count of key/list
	 * pairs, a short count of device id/state pairs, and the pending list.
	 * loadLatestStatusFromFile must read these in the same order. Failures are only logged and can
	 * leave the file partly written.
	 */
	private void writeLatestStatusToFile() {
		java.io.File file = getStatusStoredFile();

		java.util.List<Instruction> list = new java.util.ArrayList();
		Map lst = mngr.instContainers;

		java.io.ObjectOutputStream out = null;
		try {
			out = new java.io.ObjectOutputStream(
					new java.io.BufferedOutputStream(
							new java.io.FileOutputStream(file, false)));
			int version = 3;
			out.writeInt(version);
			if (version > 1) {
				out.writeObject(mngr.任务号托盘号映射表);
			}
			out.writeInt(lst.size());

			Iterator itr = lst.keySet().iterator();
			while (itr.hasNext()) {
				Object key = itr.next();
				out.writeObject(key);

				java.util.List instList = (java.util.List) lst.get(key);
				list.addAll(instList);
				out.writeObject(instList);
			}

			lst = null;

			Map devices = mngr.devices;

			// Devices with debug below -1 are left out. The count is reduced with the same test as
			// the loop below, so the loader reads exactly as many entries as are written.
			int count = devices.size();

			itr = devices.values().iterator();
			while (itr.hasNext()) {
				DeviceFacade dev = (DeviceFacade) itr.next();
				if (dev.getDebug() < -1) {
					count--;
				}
			}
			// writeShort keeps the low 16 bits and the loader masks with 0xFFFF, so up to 65535
			// devices round-trip.
			out.writeShort(count);
			itr = devices.values().iterator();
			while (itr.hasNext()) {
				DeviceFacade dev = (DeviceFacade) itr.next();
				if (dev.getDebug() < -1)
					continue;

				out.writeUTF(dev.getID());
				dev.保存状态到文件(out);
			}
			if (version >= 3) {
				out.writeObject(mngr.待通知状态指令);
			}
			out.flush();
			out.close();
			out = null;
		} catch (Exception ex) {
			log("writeLatestStatusToFile", ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (java.io.IOException e) {
				}
			}
		}
	}

	/**
	 * Returns at once if there is no file, skipping both the restore and the rename. Version 1
	 * files have no mapping table, and files older than version 3 have no pending list.
	 */
	private void loadLatestStatusFromFile() {
		java.io.File file = getStatusStoredFile();

		if (!file.exists()) {
			return;
		}
		java.io.ObjectInputStream in = null;
		Map instContainers = mngr.instContainers;
		Map devices = mngr.devices;
		try {
			in = new java.io.ObjectInputStream(new java.io.FileInputStream(file));
			int version = in.readInt();
			if (version >= 2) {
				Map map = (Map) in.readObject();
				mngr.任务号托盘号映射表.putAll(map);
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				Object key = in.readObject();
				java.util.List i_lst = (java.util.List) in.readObject();

				// A key already in the map has its list replaced by the stored one.
				instContainers.put(key, i_lst);
			}
			int n = (in.readShort()) & 0xFFFF;
			for (int i = 0; i < n; i++) {
				String devID = in.readUTF();
				DeviceFacade dev = (DeviceFacade) devices.get(devID);
				if (dev == null) {
					System.out.println("Not found device " + devID);
					// the unknown device's state cannot be skipped, stop reading device states
					break;
				}
				dev.从文件中恢复状态(in);
			}
			if (version >= 3) {
				java.util.LinkedList<Object[]> list = (java.util.LinkedList<Object[]>) in
						.readObject();
				if (list != null) {
					// A null pending list keeps the manager's current one.
					mngr.待通知状态指令 = list;
				}
			}
			in.close();
			in = null;
		} catch (Exception ex) {
			if (in != null) {
				try {
					in.close();
				} catch (java.io.IOException e) {
				}
			}
			log("loadLatestStatusFromFile", ex);
		} finally {
			// Restore and rename run even when reading failed partway, using whatever was loaded
			// before the error.
			try {
				restoreNotInqueueInstructions(instContainers, devices);
			} catch (Exception ex) {
				log("restoreNotInqueueInstructions", ex);
			}
			try {
				processOldStatusFile(file);
			} catch (Exception ex) {
				log("processOldStatusFile", ex);
			}
		}
	}

	/**
	 * Each instruction in every container goes to the device named by its carrier location. It is
	 * skipped if no device has that id or if ignoreInvalid accepts it. A failure is logged and the
	 * loop moves on to the next instruction.
	 */
	private void restoreNotInqueueInstructions(Map instContainers,
											   Map devices) {
		Iterator iter = instContainers.values().iterator();
		while (iter.hasNext()) {
			java.util.List ownerInstructions = (java.util.List) iter
					.next();

			Iterator ownerInsIter = ownerInstructions.iterator();
			while (ownerInsIter.hasNext()) {
				Instruction instruction = (Instruction) ownerInsIter.next();
				DeviceFacade carrierLoc = (DeviceFacade) devices
						.get(instruction.getCarrierLoc());
				if (carrierLoc == null) {
					continue;
				}

				if (carrierLoc.ignoreInvalid(instruction)) {
					continue;
				}

				try {
					log("补丢失的指令" + instruction);
					carrierLoc.接收任务(instruction);
				} catch (Exception ex) {
					log("loadLatestStatusFromFile", ex);
				}
			}
		}
	}

	/**
	 * Rotates backups: status.dat becomes _status.dat, and an older _status.dat that differs moves
	 * to __status.dat, replacing any earlier one. If _status.dat is identical, nothing is renamed.
	 * After a rename, no status.dat exists until the next write.
	 */
	private void processOldStatusFile(java.io.File file) {
		String dest = "_" + file.getName();

		java.io.File oldFile = new java.io.File(file.getParentFile(), dest);
		if (oldFile.exists()) {
			if (isFilesDiff(oldFile, file))
				;
			else {
				return;
			}
			java.io.File lastOld = new java.io.File(file.getParentFile(), "_" + dest);
			if (lastOld.exists()) {
				lastOld.delete();
			}
			oldFile.renameTo(lastOld);

		}

		boolean flag = file.renameTo(oldFile);
		log("Rename 《" + oldFile + "》 ok?" + flag);
	}

	/**
	 * Files of different length differ at once. Otherwise both are read in 4096-byte blocks,
	 * comparing read counts and buffers, and any read error counts as a difference.
	 */
	private static boolean isFilesDiff(java.io.File f1, java.io.File f2) {
		if (f1.length() != f2.length())
			return true;
		boolean result = false;
		java.io.InputStream in1 = null, in2 = null;
		try {
			in1 = new java.io.BufferedInputStream(new java.io.FileInputStream(f1));
			in2 = new java.io.BufferedInputStream(new java.io.FileInputStream(f2));

			byte[] b1 = new byte[4096];
			byte[] b2 = new byte[4096];

			int count1 = in1.read(b1), count2 = in2.read(b2);
			while (count1 > 0) {
				if (count1 != count2) {
					result = true;
					break;
				}

				if (Arrays.equals(b1, b2)) {
					count1 = in1.read(b1);
					count2 = in2.read(b2);
				} else {
					result = true;
					break;
				}
			}
			if (!result && count2 != count1) {
				result = true;
			}
		} catch (Exception ex) {
			result = true;
		} finally {
			if (in1 != null) {
				try {
					in1.close();
				} catch (Exception err) {
				}
			}
			if (in2 != null) {
				try {
					in2.close();
				} catch (Exception err) {
				}
			}
		}
		return result;
	}

	class WriteThread extends Thread {
		private boolean valid = true;

		WriteThread() {
			super("writeStatusFile");
		}

		/**
		 * Clearing valid as well as interrupting also stops the loop when the interrupt arrives
		 * during a write rather than during the sleep.
		 */
		public void interrupt() {
			valid = false;
			super.interrupt();
		}

		public void run() {
			while (valid) {
				try {
					sleep(60000L);
				} catch (InterruptedException ex) {
					break;
				}
				if (valid) {
					writeLatestStatusToFile();
				} else {
					break;
				}
			}
		}
	}

	private JkglManager mngrJkgl;

	/**
	 * With no inventoryDataStoreDir, the null parent makes this a plain relative "status.dat",
	 * resolved against the process working directory.
	 */
	private File getStatusStoredFile() {
		String sDataStoreDir = getInitParameter("inventoryDataStoreDir");
		return new java.io.File(sDataStoreDir, "status.dat");
	}
}
