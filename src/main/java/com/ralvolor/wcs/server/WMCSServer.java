/*
 * Servlet that builds and runs the warehouse control back end. init checks the required XML paths,
 * builds the JkManager and, if the server XML has a "jkb" element, a JkglManager, and links the
 * two. It then restores saved state, can connect the devices, and starts a thread that saves state
 * every minute. getObject2Applet routes client requests by category and destination. The status
 * file is written as a version, the job/pallet map, the instruction containers, a device count
 * with each device's state, and the pending notification list. It is read back in that same order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.wcs.data.HttpClientUtil;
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

public class WMCSServer extends ZCSecureServlet{
	private final static String WMCS_USER="";
	private JkManager mngr;
	private JkglManager mngrJkgl;
	private String validClients;
	private String fileStockXml;
	private String fileStockXmlServer;
	private final Map<String,Object> stockRoot=new HashMap<String,Object>(1);
	private Element serverXmlRoot;
	public void init(ServletConfig conf)throws ServletException{
		super.init(conf);
		cacheRequestInThreadLocal=true;
		String initialProcess=getInitParameter("initialProcess");
		if(initialProcess!=null&&initialProcess.length()>0){
			try{
				String dir=getInitParameter("initialProcessDir");
				// Starts the optional external process first; an IOException is only printed, so
				// init goes on.
				Runtime.getRuntime().exec(initialProcess,null,dir==null?null:new File(dir));
			}catch(IOException exp){
				System.err.println(this.getClass()+"::init::"+exp);
			}
		}
		// Both XML paths are required, and a missing one throws UnavailableException so the
		// servlet is not put into service.
		fileStockXml=getInitParameter("fileStockXml.client");
		if(fileStockXml==null){
			throw new UnavailableException("Not specify intial parameter \"fileStockXml.client\"");
		}
		fileStockXmlServer=getInitParameter("fileStockXml.server");
		if(fileStockXmlServer==null){
			throw new UnavailableException("Not specify intial parameter \"fileStockXml.server\"");
		}
		try{
			// The server XML is parsed first because both managers are built from it; without a
			// "jkb" child mngrJkgl stays null.
			serverXmlRoot=RootElementGenerator.fromXml(new File(fileStockXmlServer));
			Element eJkb=serverXmlRoot.getChild("jkb");
			if(eJkb!=null){
				mngrJkgl=new JkglManager(db,eJkb);
			}
		}catch(Exception exp){
			throw new ServletException(exp);
		}
		validClients=conf.getInitParameter("validClients");

		try{
			// A missing or non-numeric "debug" parameter makes parseInt throw
			// NumberFormatException, which leaves defaultDebug unchanged.
			DeviceFacade.defaultDebug=Integer.parseInt(conf.getInitParameter("debug"));
		}catch(NumberFormatException exp){}
		DEBUG=DeviceFacade.defaultDebug>=1;

		//向服务器登录使用的用户名
		RemoteAccesser.setUser(WMCS_USER);
		String val=conf.getInitParameter("wms.serverName");
		if(val!=null)RemoteAccesser.setRootServlet(val);
		RemoteAccesser.setConnectTimeout(0,10000);
		RemoteAccesser.setReadTimeout(0,30000);
		if((val=conf.getInitParameter("MesService"))!=null){
			HttpClientUtil.setServiceURL(val);
		}
		if((val=conf.getInitParameter("AgvService"))!=null){
			TaskQueryAgvUtil.setServiceURL(val);
		}
		if((val=conf.getInitParameter("AgvService2"))!=null){
			TaskQueryAgvUtil.setServiceURL2(val);
		}
		if((val=conf.getInitParameter("AgvDeviceService"))!=null){
			TaskQueryAgvUtil.setDeviceServiceURL(val);
		}
		if((val=conf.getInitParameter("AgvDeviceService2"))!=null){
			TaskQueryAgvUtil.setDeviceServiceURL2(val);
		}
		String path=getInitParameter("log.path");
		// Without "log.path" the logs go under the web application's root directory.
		if(path==null)path=getServletContext().getRealPath(".");
		try{
			if(mngr==null){
				String inventoryDataStoreDir=getInitParameter("inventoryDataStoreDir");
				mngr=new JkManager(serverXmlRoot,
					inventoryDataStoreDir==null?null:new File(inventoryDataStoreDir),
					new File(path),
						RootElementGenerator.fromXml(new File(fileStockXml)));
				Map devices=JkManager.devices;
				LogWriter logger=this.logger;
				// Every device gets the servlet's logger before its state is restored.
				for(Iterator itr=devices.values().iterator();itr.hasNext();){
					DeviceFacade deviceFacade=(DeviceFacade)itr.next();
					deviceFacade.logger=logger;
				}
				mngr.portConfig.setLogWriter(logger);
				// Must run after JkManager is built, because it fills mngr.instContainers and
				// JkManager.devices in place.
				loadLatestStatusFromFile();
				if(mngrJkgl!=null){
					mngr.setInstructionStatusReceiver(mngrJkgl);
					mngrJkgl.setInstructionReceiver(mngr);
				}
				// deviceConnected is FALSE until the connection succeeds. If connectDevice throws,
				// it stays FALSE and the first device request retries. If the parameter is not
				// "true", it stays null and no lazy connect ever runs.
				if("true".equals(conf.getInitParameter("connect_device_on_startup"))){
					try{
						deviceConnected=Boolean.FALSE;
						mngr.connectDevice();
						deviceConnected=Boolean.TRUE;
					}catch(Exception exp){
						log("connectDevice",exp);
					}
				}
				
				if(writeStatuFileThread==null){
					writeStatuFileThread=new WriteThread();
					writeStatuFileThread.start();
				}
			}
		}catch(IllegalStateException exp){
			throw new UnavailableException(exp.toString());
		}catch(Exception exp){
			log("init",exp);
			throw new UnavailableException(exp.toString());
		}
	}

	protected void initialize(){
	}
	protected boolean exceptUser(String user,String address){
		return true;
	}

    private Boolean deviceConnected=null;
	protected Object getObject2Applet(int cat,int dest,Object body,String user,String address,HttpServletResponse response)throws Exception{
		// Category 99 has three branches: dest 64 searches a log file, any other non-zero dest
		// goes to mngr, and 0 returns the client stock XML with an access flag.
		if(cat==99){
			if(dest==64){
				Object[] params=(Object[])body;
				Calendar cal=(Calendar)params[1];
				String text=(String)params[2];
				int lines=0;
				// params[3] is an optional line count that defaults to 0; params[0] is not read
				// here.
				if(params.length>3){
					lines=((Integer)params[3]).intValue();
				}
				File file=logger.getLogFile(cal);
				String delimiter=System.getProperty("line.separator");
				return LogHandler.readLog(file,text,delimiter,lines);
			}else if(dest!=0){
				// Checked again inside the mngr lock so that only one thread connects when several
				// requests arrive at once.
				if(deviceConnected==Boolean.FALSE){
					synchronized(mngr){
						if(deviceConnected==Boolean.FALSE){
							mngr.connectDevice();
							deviceConnected=Boolean.TRUE;
						}
					}
				}
				try{
					return mngr.manageOperation(dest,body,null);
				}catch(IllegalStateException exp){
					return exp;
				}
			}else{
				Boolean left=Boolean.TRUE;
				if(exceptUser(user,address)){
					if(validClients!=null){
						if(!Arrays.asList(validClients.split("[^0-9A-Fa-f.:]+")).contains(address)){
							left=Boolean.FALSE;
						}
					}
					return new Object[]{getStockRoot((String)body),left};
				}
				throw new IllegalAccessException(user+" from "+address);
			}
		}else if(cat==100){
			return mngrJkgl.manageOperation(dest,body,null);
		}else throw new RuntimeException("invalid catalog");

	}

	protected Object login(HttpServletRequest req,int cat,Object body,String rsa,String pass)throws Exception{
		throw new UnsupportedOperationException();
	}

	/**
	 * Picks a per-user file by putting the user name before the extension: with "stock.xml" and
	 * user "a1" it reads "stocka1.xml", or appends the name when there is no dot. An empty name, a
	 * null name, a name with a path separator, or a missing file all fall back to the base file.
	 * The cache is checked before any XML is read.
	 */
	Element getStockRoot(String user)throws Exception{
		Object oo=stockRoot.get(user);
		Element result=oo instanceof Element?(Element)oo:null;
		if(result==null){
			String path;
			File file;
			if(user==null||user.length()<=0||user.indexOf('/')>=0||user.indexOf('\\')>=0){
				file=new File(path=fileStockXml);
			}else{
				path=fileStockXml;
				int dot=path.lastIndexOf('.');
				if(dot>=0){
					path=path.substring(0,dot)+user+fileStockXml.substring(dot);
				}else{
					path+=user;
				}
				file=new File(path);
				if(!file.exists()){
					file=new File(fileStockXml);
				}
			}
			result=RootElementGenerator.fromXml(file);
			if(serverXmlRoot.getChildrenCount("screen")>0){
				result.addAttibute(new Attribute("hasScreens","true"));
			}
		}
		return result;
	}

	/**
	 * Stops the writer thread first, waiting up to 2 s, so it cannot write while shutdown runs.
	 * State is saved before the managers exit and again after they exit, so the final file holds
	 * the state left by exit.
	 */
	public void destroy(){
		if(writeStatuFileThread!=null){
			writeStatuFileThread.interrupt();
			try{
				writeStatuFileThread.join(2000);
			}catch(InterruptedException exp){}
			writeStatuFileThread=null;
		}
		writeLatestStatusToFile();
		if(mngrJkgl!=null){
			try{
				mngrJkgl.exit();
			}catch(Exception exp){
				log("mngrJkgl.exit()",exp);
			}
		}
		if(mngr!=null){
			try{
				mngr.exit();
			}catch(Exception exp){
				log("mngr.exit()",exp);
			}
		}
		try{
			Screen.release();
		}catch(Exception exp){
			log("Screen.release()",exp);
		}
		writeLatestStatusToFile();
		mngr=null;
		super.destroy();
	}
	private Thread writeStatuFileThread;

	/**
	 * Overwrites the file with version 3; loadLatestStatusFromFile must read the fields in the
	 * same order.
	 */
	private void writeLatestStatusToFile(){
		File file=getStatusStoredFile();
		List allInst=new ArrayList();
		Map containers=mngr.instContainers;
		FileOutputStream fos=null;
		try{
			fos=new FileOutputStream(file,false);
			ObjectOutputStream out=new ObjectOutputStream(new BufferedOutputStream(fos));
			out.writeInt(3);
			out.writeObject(mngr.任务号托盘号映射表);
			out.writeInt(containers.size());
			for(Iterator itr=containers.keySet().iterator();itr.hasNext();){
				Object obj=itr.next();
				out.writeObject(obj);
				List list=(List)containers.get(obj);
				allInst.addAll(list);
				out.writeObject(list);
			}
			Map devices=JkManager.devices;
			// Devices whose debug is below -1 are skipped. The count is worked out first because
			// it is written before the entries.
			int size=devices.size();
			for(Iterator itr=devices.values().iterator();itr.hasNext();){
				DeviceFacade dev=(DeviceFacade)itr.next();
				if(dev.getDebug()<-1){
					size--;
				}
			}
			// Written as a short and read back with &0xffff, so the count must stay within 65535.
			out.writeShort(size);
			for(Iterator itr=devices.values().iterator();itr.hasNext();){
				DeviceFacade dev=(DeviceFacade)itr.next();
				if(dev.getDebug()<-1){
					continue;
				}
				out.writeUTF(dev.getID());
				dev.保存状态到文件(out);
			}
			out.writeObject(mngr.待通知状态指令);
			
			out.flush();
			out.close();
		}catch(Exception exp){
			if(fos!=null){
				try{
					fos.close();
				}catch(IOException exp2){}
			}
			log("writeLatestStatusToFile",exp);
		}
	}
	/**
	 * Returns at once when no file exists, so the finally steps run only when a file is present.
	 * Version 2 and above holds the map, and version 3 adds the pending list.
	 */
	private void loadLatestStatusFromFile(){
		File file=getStatusStoredFile();
		if(!file.exists())return;
		ObjectInputStream in=null;
		Map containers=mngr.instContainers;
		Map devices=JkManager.devices;
		try{
			in=new ObjectInputStream(new FileInputStream(file));
			int version=in.readInt();
			if(version>=2){
				mngr.任务号托盘号映射表.putAll((Map)in.readObject());
			}
			int len=in.readInt();
			for(int ii=0;ii<len;ii++){
				Object key=in.readObject();
				List list=(List)in.readObject();
				containers.put(key,list);
			}
			len=in.readShort()&0xffff;
			for(int ii=0;ii<len;ii++){
				String devId=in.readUTF();
				DeviceFacade dev=(DeviceFacade)devices.get(devId);
				if(dev!=null){
					dev.从文件中恢复状态(in);
				}else{
					System.out.println("Not found device "+devId);
					//未知设备的状态长度未知，无法继续读取设备状态
					break;
				}
			}
			if(version>=3){
				LinkedList 待通知状态指令=(LinkedList)in.readObject();
				// A null saved list keeps the manager's current list.
				if(待通知状态指令!=null){
					mngr.待通知状态指令=待通知状态指令;
				}
			}
			in.close();
			in=null;
		}catch(Exception exp){
			if(in!=null){
				try{
					in.close();
				}catch(IOException exp2){}
				
			}
			log("loadLatestStatusFromFile",exp);
		}finally{
			try{
				restoreNotInqueueInstructions(containers,devices);
			}catch(Exception exp){
				log("restoreNotInqueueInstructions",exp);
			}
			try{
				processOldStatusFile(file);
			}catch(Exception exp){
				log("processOldStatusFile",exp);
			}
		}
	}
	/**
	 * Each stored instruction is looked up by carrier location and passed again to its device's
	 * 接收任务 unless ignoreInvalid rejects it. A failure is logged and the loop goes on.
	 */
	private void restoreNotInqueueInstructions(Map<Object,List<Instruction>> instContainers,
			Map<String,DeviceFacade> devices){
		for(Iterator itrContainers=instContainers.values().iterator();itrContainers.hasNext();){
			List<Instruction> insts=(List<Instruction>)itrContainers.next();
			for(Iterator itrInst=insts.iterator();itrInst.hasNext();){
				Instruction inst=(Instruction)itrInst.next();
				DeviceFacade facade=devices.get(inst.getCarrierLoc());
				if(facade!=null&&!facade.ignoreInvalid(inst)){
					try{
						log(new StringBuilder("补丢失的指令").append(inst).toString());
						facade.接收任务(inst);
					}catch(Exception exp){
						log("loadLatestStatusFromFile",exp);
					}
				}
			}
		}
	}
	/**
	 * Keeps backups: when status.dat differs from _status.dat, _status.dat becomes __status.dat
	 * and status.dat becomes _status.dat. When they are identical it returns and status.dat stays
	 * in place.
	 */
	private void processOldStatusFile(File file){
		String name="_"+file.getName();
		File previous=new File(file.getParentFile(),name);
		if(previous.exists()){
			if(!isFilesDiff(previous,file)){
				return;
			}
			File previous2=new File(file.getParentFile(),"_"+name);
			if(previous2.exists()){
				previous2.delete();
			}
			previous.renameTo(previous2);
		}
		boolean ok=file.renameTo(previous);
		log(new StringBuilder("Rename 《").append(previous).append("》 ok?").append(ok).toString());
	}
	/**
	 * Files of different lengths differ at once; otherwise they are compared in 4096-byte chunks,
	 * and any read error counts as a difference.
	 */
	private static boolean isFilesDiff(File file1,File file2){
		if(file1.length()!=file2.length())return true;
		InputStream in1=null,in2=null;
		boolean result=false;
		try{
			in1=new BufferedInputStream(new FileInputStream(file1));
			in2=new BufferedInputStream(new FileInputStream(file2));
			byte[] buf1=new byte[4096],buf2=new byte[4096];
			int len1=0,len2=0;
			for(len1=in1.read(buf1),len2=in2.read(buf2);len1>0;){
				if(len1!=len2){
					result=true;
					break;
				}else if(!Arrays.equals(buf1,buf2)){
					result=true;
					break;
				}
				len1=in1.read(buf1);len2=in2.read(buf2);
				
			}
			if(!result)result=len2!=len1;
		}catch(Exception exp){
			result=true;
		}finally{
			try{
				if(in1!=null)in1.close();
			}catch(Exception exp){}
			try{
				if(in2!=null)in2.close();
			}catch(Exception exp){}
		}
		return result;
	}
	/**
	 * With no "inventoryDataStoreDir" the parent is null, so status.dat resolves against the
	 * working directory.
	 */
	private File getStatusStoredFile(){
		String dir=getInitParameter("inventoryDataStoreDir");
		return new File(dir,"status.dat");
	}
	/**
	 * interrupt also clears valid, so the loop ends even when the interrupt arrives during a write
	 * and not during sleep.
	 */
	class WriteThread extends Thread{
		private boolean valid=true;
		WriteThread(){
			super("writeStatusFile");
		}
		public void interrupt(){
			valid=false;
			super.interrupt();
		}
		public void run(){
			while(valid){
				try{
					Thread.sleep(60000);
				}catch(InterruptedException exp){
					break;
				}
				// valid is checked again after the 60 s sleep, so no write starts once shutdown
				// has begun.
				if(valid){
					writeLatestStatusToFile();
				}
			}
		}
	}
}
