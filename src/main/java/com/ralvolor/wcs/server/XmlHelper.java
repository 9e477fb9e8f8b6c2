/*
 * Builds the control system's devices from a parsed XML configuration tree and registers each one
 * in a caller-supplied map keyed by its interned ID. configByXml makes a first pass over the
 * top-level children to create stackers, AGVs, transport systems with their sub-devices, screens,
 * scanners and reflectively loaded devices. A second pass then wires previous, next and linked
 * device references, which needs every device to be in the map already. Last, the fieldBusSystem
 * element turns item declarations into ItemGroups on the connector held in fieldBusSystem.
 * setPortManager must be called before any commPort is parsed, and setScannerManager before any
 * scanner element. The helpers at the end read item names made of a block, a type letter, a byte
 * offset and an optional bit.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.DeviceNotFoundException;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.PortConfigure;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.DuplicatedException;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.OpcConnector;
import com.solrinix.opc.Variant;
import com.solrinix.stock.StockCell;
import com.solrinix.util.StringKit;
import com.solrinix.xml.Element;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * 读取 xml 文件并构造相应的各设备。
 */
class XmlHelper {
	/**
	 * Source of every PortComm built by createCommPort. It stays null until setPortManager is
	 * called, so it must be set before configByXml reads any commPort element.
	 */
	private PortConfigure  portConfig;
	/**
	 * Assigned only by configFieldBusSystem, so it stays null when the configuration has no
	 * fieldBusSystem child.
	 */
	OpcConnector           fieldBusSystem;
	private ScanInputManager scannerManager;
	/**
	 * Splits on runs of commas, semicolons and whitespace, so "A1, B2;C3" gives [A1, B2, C3] and
	 * ",," counts as a single separator. Leading separators give an empty first element: " A1"
	 * splits to ["", "A1"].
	 */
	public static Pattern 分隔符匹配 = Pattern.compile("[,;\\s]+");
	
    void setPortManager(PortConfigure pm){
    	portConfig = pm;
    }
    
	void setScannerManager(ScanInputManager sim) {
		scannerManager = sim;
	}
    
    /**
     * 读入与堆垛机端口及流水线连接设置相关的配置数据。
     * @param config
     * @param cachedDevices
     * @throws DeviceNotFoundException 
	 * @throws DuplicatedException 
	 * @throws UnknownHostException 
     */
    void configByXml(Element config, Map<String, DeviceFacade> cachedDevices) throws DeviceNotFoundException, DuplicatedException, UnknownHostException{
    	List list = new ArrayList(2);
		for(Iterator it = config.getChildren(); it.hasNext(); ){
			Element e = (Element)it.next();
			String tagName = e.getTagName();
			// Each commPort child becomes one port, in element order. An element without an id
			// throws NullPointerException at the intern call, which aborts the whole
			// configuration.
			if(tagName.equals("stacker")){
				List lst_deviceSub = new ArrayList(2);
				e.storeChildren("commPort", lst_deviceSub);
				PortComm[] commPort = new PortComm[lst_deviceSub.size()];
				for(int i = 0; i < commPort.length; i++){
					commPort[i] = createCommPort((Element)lst_deviceSub.get(i));
				}
				Ddj ddj = new Ddj(e.getAttributeValue("id").intern(), commPort);
				
				// Optional attributes leave the Ddj defaults when absent. For the boolean flags,
				// any value other than the exact string "true" sets false.
				String temp = e.getAttributeValue("cntServeLines");
				if(temp != null)
					ddj.cntServeLines = Integer.parseInt(temp);
				temp = e.getAttributeValue("screenID");
				if(temp != null)
					ddj.screenID = temp;
				temp = e.getAttributeValue("允许缩叉到换速点时就传递出库任务");
				if(temp != null)
					ddj.允许缩叉到换速点时就传递出库任务 = "true".equals(temp);
				temp = e.getAttributeValue("双伸货叉");
				if(temp != null)
					ddj.双伸货叉 = "true".equals(temp);
				temp = e.getAttributeValue("自动从管理系统下载任务");
				if(temp != null)
					ddj.自动从管理系统下载任务 = "true".equals(temp);
				temp = e.getAttributeValue("反馈放货完成状态");
				if(temp != null)
					ddj.反馈放货完成状态 = "true".equals(temp);
				temp = e.getAttributeValue("取货前发取货准备");
				if(temp != null)
					ddj.取货前发取货准备 = "true".equals(temp);
				// Pairs are split on the shared separators and then on '=', so "01=02;04=03" maps
				// "01" to "02" and "04" to "03". A pair without '=' throws
				// ArrayIndexOutOfBoundsException.
				temp = e.getAttributeValue("深浅货位排号对应关系");
				if(temp != null && temp.length() > 0){
					ddj.深浅货位排号对应关系 = new Hashtable(2);
					String[] lst = 分隔符匹配.split(temp);
					for(String str : lst){
						String[] pair = str.split("=");
						ddj.深浅货位排号对应关系.put(pair[0].trim(), pair[1].trim());
					}
				}

				// Each child maps its 库位 attribute to its 出库口 attribute, and a repeated 库位 keeps
				// the last value. Hashtable rejects null keys and values, so a child missing
				// either attribute throws NullPointerException.
				int temp2 = e.getChildrenCount("入库转出库");
				if(temp2 > 0){
					ddj.入库转出库的库位 = new Hashtable(temp2);
					for(Iterator it_cell = e.getChildren("入库转出库"); it_cell.hasNext(); ){
						Element cell = (Element)it_cell.next();
						String inCell = cell.getAttributeValue("库位");
						String outlet = cell.getAttributeValue("出库口");
						ddj.入库转出库的库位.put(inCell, outlet);
					}
				}
				
				temp = e.getAttributeValue("灭火水箱库位");
				if(temp != null && temp.length() > 0)
					ddj.灭火水箱库位 = new StockCell(temp);
				
				temp = e.getAttributeValue("入深货位时浅货位托盘直接转走");
				if(temp != null && temp.length() > 0)
					ddj.入深货位时浅货位托盘直接转走 = "true".equals(temp);
				
				temp = e.getAttributeValue("紧急卸货地址");
				if(temp != null && temp.length() > 0)
					ddj.紧急卸货地址 = new StockCell(temp);
				
				// Arrays.asList keeps the order written in the attribute, and the resulting list
				// is fixed-size.
				temp = e.getAttributeValue("执行任务顺序");
				if(temp != null && temp.length() > 0){
					String[] lst = 分隔符匹配.split(temp, 0);
					ddj.执行任务顺序 = Arrays.asList(lst);
				}
				// 电机运行时间记录的电机标识：设备号加轴名
				ddj.setMotorX(new Motor(ddj.getID() + "X"));
				ddj.setMotorY(new Motor(ddj.getID() + "Y"));
				ddj.setMotorZ(new Motor(ddj.getID() + "Z"));
				
				// The stacker goes into the map only after all its attributes and motors are set.
				cacheDevice(ddj, cachedDevices);
			}
			else if(tagName.equals("agv")){
				List lst_deviceSub = new ArrayList(2);
				e.storeChildren("commPort", lst_deviceSub);
				PortComm[] commPort = new PortComm[lst_deviceSub.size()];
				for(int i = 0; i < commPort.length; i++){
					commPort[i] = createCommPort((Element)lst_deviceSub.get(i));
				}
				AgvCar ddj = new AgvCar(e.getAttributeValue("id").intern(), commPort);
				cacheDevice(ddj, cachedDevices);
			}
			else if(tagName.equals("agvone")){
				AgvCarOne ddj = new AgvCarOne(e.getAttributeValue("id").intern());
				cacheDevice(ddj, cachedDevices);
			}
			else if(tagName.equals("stackerCommand")){
				// Sets a static field shared by every Ddj. If several stackerCommand elements
				// appear, the last one wins, and an element without a bytes attribute leaves null.
				Ddj.COMMAND_BYTES = fetchBytesArray(e);
			}
			else if(tagName.equals("transSystem")){
				// Takes only one commPort child and one commCommand child; either may be missing,
				// which passes null.
				SsXt ssXt = new SsXt(e.getAttributeValue("id").intern(), 
						createCommPort(e.getChild("commPort")), fetchBytesArray(e.getChild("commCommand")));
				setDebugLevel(ssXt, e);
				
				// Sub-devices are cached and attached before the system itself is cached. A
				// sub-device with the same ID as the system is therefore replaced by the system in
				// the map.
				List children = new ArrayList();
				addSubDevicesOnTransSystem(e, children);
				for(int i = 0; i < children.size(); i++){
					DeviceFacade df = (DeviceFacade)children.get(i);
					cacheDevice(df, cachedDevices);
					ssXt.addSubDevice((TransDevice)df);
				}
				
				cacheDevice(ssXt, cachedDevices);
				list.add(ssXt);

				// Built after the sub-devices are attached, because field owners are resolved from
				// getSubDevices(). Only this system's own sub-devices can own message fields.
				ssXt.msgDispather = createReceiveMessageFormat(e.getChild("message"), ssXt.getSubDevices());
				
				ssXt.自动出空盘筛选条件 = e.getAttributeValue("自动出空盘筛选条件");
				// Looked up in the map as it stands now, so the device must be this system's
				// sub-device or one defined by an earlier element. Otherwise the result is null.
				String temp = e.getAttributeValue("空盘抵达设备");
				if(temp != null && temp.length() > 0){
					ssXt.空盘抵达设备 = (TransDevice)cachedDevices.get(temp);
				}
				temp = e.getAttributeValue("单次自动入空盘个数");
				if(temp != null && temp.length() > 0)
					ssXt.单次自动入空盘个数 = Integer.parseInt(temp);
				
				temp = e.getAttributeValue("单次出空盘个数最大值");
				if(temp != null && temp.length() > 0)
					ssXt.单次出空盘个数最大值 = Integer.parseInt(temp);
			}
			else if(tagName.equals("screen")){
				// clearPeriod defaults to 0 when absent. The screen is registered statically, and
				// its defaultMessage, if any, is written at once.
				int period = 0;
				String temp = e.getAttributeValue("clearPeriod");
				if(temp != null)
					period = Integer.parseInt(temp);
					
				String id = e.getAttributeValue("id");
				String serialPort = e.getAttributeValue("serialPort");
				Screen.addInstance(id, 
						e.getAttributeValue("address"), 
						e.getAttributeValue("parameter"),
						period, 
						serialPort, 
						e.getAttributeValue("clearMessage"), 
						e.getAttributeValue("defaultMessage"));
				temp = e.getAttributeValue("defaultMessage");
				if(temp != null)
					Screen.writeMessage(id, temp);
			}
			else if(tagName.equals("scanner")){
				// The owner must already be in the map, so it has to come from an earlier element.
				// An unknown owner skips the whole scanner, including its scannerMap children.
				String temp = e.getAttributeValue("owner");
				DeviceFacade owner = cachedDevices.get(temp);
				if(owner == null){
					System.err.println("扫码器配置指定了未定义的设备" + temp);
					continue;
				}
				scannerManager.addScanner(createCommPort(e.getChild("commPort")), owner);
				if(e.existsChild("scannerMap")){
					for(Iterator it_map = e.getChildren("scannerMap"); it_map.hasNext(); ){
						// The loop variable e is reused for each scannerMap child. This is
						// harmless, because the outer loop fetches its next element from its own
						// iterator.
						e = (Element)it_map.next();
						temp = e.getAttributeValue("owner");
						owner = cachedDevices.get(temp);
						if(owner == null){
							System.err.println("扫码器配置指定了未定义的设备" + temp);
							continue;
						}
						scannerManager.mapScannerIdAndDevice(e.getAttributeValue("mark"), owner);
					}
				}
			}
			else if(e.getAttributeValue("className") != null){
				// 不属于输送系统的设备（如 AgvCar2、刻字机）按本包中的 className 实例化；带 commPort 的按 (id, 端口) 构造
				List lst_deviceSub = new ArrayList(2);
				// Only tags not matched above reach this branch, and an element without a
				// className is ignored here. The class must live in this package and have an (id,
				// PortComm[]) constructor when ports exist, or an (id) constructor otherwise. Any
				// failure is printed and the device is skipped.
				e.storeChildren("commPort", lst_deviceSub);
				PortComm[] commPort = new PortComm[lst_deviceSub.size()];
				for(int i = 0; i < commPort.length; i++){
					commPort[i] = createCommPort((Element)lst_deviceSub.get(i));
				}
				String id = e.getAttributeValue("id").intern();
				try{
					Class clazz = Class.forName("com.ralvolor.wcs.server." + e.getAttributeValue("className"));
					DeviceFacade df = (DeviceFacade)(commPort.length > 0
							? clazz.getConstructor(String.class, PortComm[].class).newInstance(id, commPort)
							: clazz.getConstructor(String.class).newInstance(id));
					setDebugLevel(df, e);
					cacheDevice(df, cachedDevices);
				}
				catch(Exception ex){
					System.err.println("自动实例化设备 " + id + " 失败：" + ex);
				}
			}
		}
		
		// Linking runs as a second pass, after every device exists, so nextDevice, preDevice and
		// linkedDevices may refer to devices defined later in the file.
		for(Iterator it = config.getChildren("transSystem"); it.hasNext(); ){
			Element ts = (Element)it.next();
			storeDeviceSibling(ts.getChildren(), cachedDevices);
				
			String temp = ts.getAttributeValue("linkedDevices");
			if(temp != null){
				DeviceFacade df = cachedDevices.get(ts.getAttributeValue("id"));
				df.setLinkedDevices(多台设备(cachedDevices, temp));
			}
		}
		
		// Only these top-level tags and transSystem children get sibling links. Devices under
		// other tags are not linked.
		storeDeviceSibling(config.getChildren("stacker"), cachedDevices);
		storeDeviceSibling(config.getChildren("电池检测仪控制PC"), cachedDevices);
		storeDeviceSibling(config.getChildren("机械手"), cachedDevices);

		// Field-bus items run last, because item owners are resolved from the complete device map.
		Element fbs = config.getChild("fieldBusSystem");
		if( fbs != null )
			configFieldBusSystem(fbs, cachedDevices);
    }
    
	/**
	 * A non-numeric debug value throws NumberFormatException, which propagates out of configByXml.
	 */
	private void setDebugLevel(DeviceFacade df, Element e)
			throws NumberFormatException {
		String temp = e.getAttributeValue("debug");
		if(temp != null)
			df.setDebug(Integer.parseInt(temp));
	}
	
    /**
     * A later device with the same ID replaces the earlier one; the replacement is only reported
     * on stderr.
     */
    private void cacheDevice(DeviceFacade df, Map<String, DeviceFacade> cachedDevices){
		if(cachedDevices.containsKey(df.getID()))
			System.err.println("replace " + df.getID());
		cachedDevices.put(df.getID(), df);
    }
    
    /**
     * A null element gives a null port. Any exception is printed and swallowed. If setParameter
     * fails after the port is created, the port is still returned without its parameter.
     */
    private PortComm createCommPort(Element commPort){
    	if(commPort == null)
    		return null;
    	
    	String defaultAddr = commPort.getAttributeValue("defaultConnectionString");
    	PortComm portComm = null;
		try{
			portComm = portConfig.portInstanceLinkTo(commPort.getAttributeValue("id"), defaultAddr, commPort.getAttributeValue("implementClass"));
			String temp = commPort.getAttributeValue("parameter");
			if(temp != null)
				portComm.setParameter(temp);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return portComm;
	}

	/**
	 * Each child element becomes at most one TransDevice, added to subDevices in element order.
	 * The type comes either from the className attribute or from the tag name.
	 */
	private void addSubDevicesOnTransSystem(Element device, List subDevices) {
		TransDevice df;
		for(Iterator it = device.getChildren(); it.hasNext(); ){
			Element e = (Element)it.next();
			
			final String tagName = e.getTagName();
			String id = e.getAttributeValue("id");
			// The id may be null. In that case only a className-driven or tag-specific device can
			// be created, and the catch-all branch below skips the child.
			if(id != null)
				id = id.intern();
			
			df = null;
			final String clazz = e.getAttributeValue("className");
			// 未带包名的类名按本类所在包实例化
			if(clazz != null && clazz.indexOf('.') < 0){
				String packageName = getClass().getName();
				// Keeps everything up to and including the last dot of this class's name, for
				// example "com.ralvolor.wcs.server.", and appends the simple class name.
				String name = packageName.substring(0, 1 + packageName.lastIndexOf('.')) + clazz;
				try{
					// Needs a public (String) constructor. On failure the error is printed and df
					// stays null, so the tag branch below creates its default type.
					df = (TransDevice)Class.forName(name).getConstructor(String.class).newInstance(id);
					System.out.println(id + ".clazz = " + name);
				}
				catch(Exception ex){
					System.out.println("New device " + id + " with class " + name + " throwed exception " + ex);
				}
			}
			
			// When className produced an instance, the tag branch only casts it. Since the cast is
			// outside the try, the class must be the tag's type or a subtype.
			if(tagName.equals("chain")){
				if(df != null)
					df = (Ssj)df;
				else
					df = new Ssj(id);
					
				String temp = e.getAttributeValue("autoConfirm");
				if(temp != null)
					((Ssj)df).autoConfirm = "true".equals(temp);
				temp = e.getAttributeValue("未找到任务时自动托盘退回");
				if(temp != null)
					((Ssj)df).未找到任务时自动托盘退回 = "true".equals(temp);
				
				temp = e.getAttributeValue("入库口");
				if(temp != null)
					((Ssj)df).入库口 = "true".equals(temp);
				temp = e.getAttributeValue("扫码后发取货准备");
				if(temp != null)
					((Ssj)df).扫码后发取货准备 = "true".equals(temp);
				temp = e.getAttributeValue("未扫码自动退出");
				if(temp != null)
					((Ssj)df).未扫码自动退出 = "true".equals(temp);
					
				// A position is "x,y,angle", split on commas only: "100,200,90" gives x=100,
				// y=200, angle=90. Fewer than three parts throw ArrayIndexOutOfBoundsException,
				// and spaces around a number make parseInt fail.
				temp = e.getAttributeValue("full_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((Ssj)df).p_full=p;	
				}
				temp = e.getAttributeValue("empty_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((Ssj)df).p_empty=p;	
				}
				temp = e.getAttributeValue("pull_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((Ssj)df).p_pull=p;	
				}
			}
			else if(tagName.equals("totalout")){
				// Same reflective-or-default creation and the same three position attributes as
				// chain.
				if(df != null)
				    df = (AssemblyExitDevice)df;
			    else
			    	df = new AssemblyExitDevice(id);
			    String temp = e.getAttributeValue("full_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((AssemblyExitDevice)df).p_full=p;	
				}
				temp = e.getAttributeValue("empty_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((AssemblyExitDevice)df).p_empty=p;	
				}
				temp = e.getAttributeValue("pull_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((AssemblyExitDevice)df).p_pull=p;	
				}
			}
			else if(tagName.equals("totalin")){
				// Created as the class named in the cast. It reads the same position attributes,
				// and then lastDevice and specialtype.
				if(df != null)
				    df = (u603bu88c5u4e0au6599u4f4d)df;
			    else
			    	df = new u603bu88c5u4e0au6599u4f4d(id);
			    String temp = e.getAttributeValue("full_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u603bu88c5u4e0au6599u4f4d)df).p_full=p;	
				}
				temp = e.getAttributeValue("empty_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u603bu88c5u4e0au6599u4f4d)df).p_empty=p;	
				}
				temp = e.getAttributeValue("pull_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u603bu88c5u4e0au6599u4f4d)df).p_pull=p;	
				}
				// Stored as an interned ID string only; it is not resolved against the map here.
				temp = e.getAttributeValue("lastDevice");
				if(temp!=null && temp.length() > 0){
					((u603bu88c5u4e0au6599u4f4d)df).lastDevice = temp.intern();
				}
				temp = e.getAttributeValue("specialtype");
				if(temp!=null && temp.length() > 0){
					((u603bu88c5u4e0au6599u4f4d)df).specialtype = "true".equals(temp);
				}
			}
			else if(tagName.equals("childin")){
				// Same creation and position parsing. ischeck and changearr are stored as raw
				// strings when non-empty.
				if(df != null)
				    df = (u5206u7ec4u88c5u5165u7a7au4f4d)df;
			    else
			    	df = new u5206u7ec4u88c5u5165u7a7au4f4d(id);
			    String temp = e.getAttributeValue("full_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u5206u7ec4u88c5u5165u7a7au4f4d)df).p_full=p;	
				}
				temp = e.getAttributeValue("empty_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u5206u7ec4u88c5u5165u7a7au4f4d)df).p_empty=p;	
				}
				temp = e.getAttributeValue("pull_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u5206u7ec4u88c5u5165u7a7au4f4d)df).p_pull=p;	
				}
				temp = e.getAttributeValue("ischeck");
				if(temp!=null && temp.length() > 0){
					((u5206u7ec4u88c5u5165u7a7au4f4d)df).ischeck = temp;
				}
				temp = e.getAttributeValue("changearr");
				if(temp!=null && temp.length() > 0){
					((u5206u7ec4u88c5u5165u7a7au4f4d)df).changearr = temp;
				}
			}
			else if(tagName.equals("childout")){
				// Same creation and position parsing, with no further attributes.
				if(df != null)
				    df = (u5206u7ec4u88c5u51fau6599u4f4d)df;
			    else
			    	df = new u5206u7ec4u88c5u51fau6599u4f4d(id);
			    String temp = e.getAttributeValue("full_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u5206u7ec4u88c5u51fau6599u4f4d)df).p_full=p;	
				}
				temp = e.getAttributeValue("empty_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u5206u7ec4u88c5u51fau6599u4f4d)df).p_empty=p;	
				}
				temp = e.getAttributeValue("pull_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((u5206u7ec4u88c5u51fau6599u4f4d)df).p_pull=p;	
				}
				
			}
			else if(tagName.equals("alarmlamp")){
				// Needs no device-specific attributes.
				if(df != null)
					df = (AlarmLightDevice)df;
				else
					df = new AlarmLightDevice(id);
			}
			else if(tagName.equals("trafficcontrolarea")){
				if(df != null)
					df = (TrafficControlZoneDevice)df;
				else
					df = new TrafficControlZoneDevice(id);
				
				// Anything other than the exact string "true" sets false.
				String temp = e.getAttributeValue("是否有车");
				if(temp != null){
					((TrafficControlZoneDevice)df).是否有车 = "true".equals(temp);
				}
				
				temp = e.getAttributeValue("full_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((TrafficControlZoneDevice)df).p_full=p;	
				}
				temp = e.getAttributeValue("empty_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((TrafficControlZoneDevice)df).p_empty=p;	
				}
				temp = e.getAttributeValue("pull_Position");
				if(temp!=null)
				{
					String[] s_p =temp.split(",");
					Position p = new Position();
					p.x=Integer.parseInt(s_p[0]);
					p.y=Integer.parseInt(s_p[1]);
					p.angle=Integer.parseInt(s_p[2]);
					((TrafficControlZoneDevice)df).p_pull=p;	
				}
				
			}
			else if(tagName.equals("elevator")){
				if(df != null)
					df = (Sjt)df;
				else
					df = new Sjt(id);
					
				String temp = e.getAttributeValue("入库口设备");
				if(temp != null)
					((Sjt)df).入库口设备 = "true".equals(temp);
				temp = e.getAttributeValue("入库货物有不同高度");
				if(temp != null)
					((Sjt)df).入库货物有不同高度 = "true".equals(temp);
				temp = e.getAttributeValue("需称重方可入库");
				if(temp != null)
					((Sjt)df).需称重方可入库 = "true".equals(temp);
				temp = e.getAttributeValue("自动出空盘个数");
				// Parsed as a short, so values outside -32768..32767 throw NumberFormatException.
				if(temp != null)
					((Sjt)df).自动出空盘个数 = Short.parseShort(temp);
				temp = e.getAttributeValue("出库转入库");
				if(temp != null)
					((Sjt)df).出库转入库 = "true".equals(temp);		
				temp = e.getAttributeValue("允许高位未停准传任务");
				if(temp != null)
					((Sjt)df).允许高位未停准传任务 = "true".equals(temp);
				temp = e.getAttributeValue("共用一台设备");
				if(temp != null)
					((Sjt)df).共用一台设备 = "true".equals(temp);			
				temp = e.getAttributeValue("不需要请求管理系统");
				if(temp != null)
					((Sjt)df).不需要请求管理系统 = "true".equals(temp);	
				temp = e.getAttributeValue("仅入空盘");
				if(temp != null)
					((Sjt)df).仅入空盘 = "true".equals(temp);	
				temp = e.getAttributeValue("入库任务分配规则");
				// Split on commas only, not on the shared separator, so spaces stay in the
				// elements.
				if(temp != null)
					((Sjt)df).入库任务分配规则 = temp.split(",");
				
				temp = e.getAttributeValue("接到任务就完成");
				if(temp!=null)
					((Sjt)df).接到任务就完成 = "true".equals(temp);
			}
			else if(tagName.equals("allocator")){
				if(df != null)
					df = (Fpc)df;
				else
					df = new Fpc(id);
				
				String temp = e.getAttributeValue("所属线号");
				if(temp != null)
					((Fpc)df).所属线号 = Integer.parseInt(temp);
				
				temp = e.getAttributeValue("同轨道小车最佳间距");
				if(temp != null)
					((Fpc)df).同轨道小车最佳间距 = Integer.parseInt(temp);

				// Same 库位 to 出库口 mapping as on stackers, with the same NullPointerException when
				// an attribute is missing.
				int temp2 = e.getChildrenCount("入库转出库");
				if(temp2 > 0){
					((Fpc)df).入库转出库的库位 = new Hashtable(temp2);
					for(Iterator it_cell = e.getChildren("入库转出库"); it_cell.hasNext(); ){
						Element cell = (Element)it_cell.next();
						String inCell = cell.getAttributeValue("库位");
						String outlet = cell.getAttributeValue("出库口");
						((Fpc)df).入库转出库的库位.put(inCell, outlet);
					}
				}
			}
			else if("station".equals(tagName)){
				// Always a new Gdht. Any instance created from className is discarded.
				df = new Gdht(id);
				String temp = e.getAttributeValue("安装有探货开关");
				if(temp != null)
					((Gdht)df).安装有探货开关 = "true".equals(temp);
				temp = e.getAttributeValue("缺省设定有货");
				if(temp != null)
					((Gdht)df).getDevice().setAvailable("true".equals(temp));
			}
			else{
				// Any other tag with an id is loaded as a class of that name from this package. A
				// failure is printed and the child is skipped.
				if(id != null){
					// 其他标签按标签名作为本包中的类名实例化
					String name = "com.ralvolor.wcs.server." + tagName;
					try{
						df = (TransDevice)Class.forName(name)
								.getConstructor(String.class)
								.newInstance(id.intern());
					}
					catch(Exception ex){
						System.err.println("自动实例化设备 " + id + " 失败：" + ex);
					}
				}
			}
			
			// These common attributes apply to every device created above, whatever its tag.
			if(df != null){
				String temp = e.getAttributeValue("screenID");
				if(temp != null)
					df.screenID = temp;
				temp = e.getAttributeValue("traceJob");
				// Unlike the other flags, any value except the exact string "false" turns this on.
				if(temp != null)
					df.traceJob = !"false".equals(temp);
				temp = e.getAttributeValue("defaultJobType");
				if(temp != null)
					df.jobType = Short.parseShort(temp);
				temp = e.getAttributeValue("defaultJobNo");
				if(temp != null)
					df.jobNo = Integer.parseInt(temp);
				
				temp = e.getAttributeValue("preAddr");
				if(temp != null)
					df.preAddr = new StockCell(temp);
				temp = e.getAttributeValue("preAddr2");
				if(temp != null)
					df.preAddr2 = new StockCell(temp);
				temp = e.getAttributeValue("address");
				if(temp != null)
					df.address = Short.parseShort(temp);
				temp = e.getAttributeValue("需要按入库确认才能入库");
				if(temp != null)
					df.需要按入库确认才能入库 = "true".equals(temp);
				
				temp = e.getAttributeValue("可分配的自动出库区");
				if(temp != null)
					df.可分配的自动出库区 = temp;
				
				// Compiled as regular expressions. An invalid pattern throws
				// PatternSyntaxException and aborts the configuration.
				temp = e.getAttributeValue("可入库货位排号");
				if(temp != null && temp.length() > 0)
					df.可入库货位排号 = Pattern.compile(temp);
				
				temp = e.getAttributeValue("可出库货位排号");
				if(temp != null && temp.length() > 0)
					df.可出库货位排号 = Pattern.compile(temp);
				
				temp = e.getAttributeValue("托盘注册点");
				if(temp != null)
					df.托盘注册点 = "true".equals(temp);
				
				temp = e.getAttributeValue("默认入空盘");
				if(temp != null)
					df.默认入空盘 = "true".equals(temp);
				
				temp = e.getAttributeValue("扫码后自动入库确认");
				if(temp != null)
					df.扫码后自动入库确认 = "true".equals(temp);
				
				temp = e.getAttributeValue("扫码后发取货准备");
				if(temp != null)
					df.扫码后发取货准备 = "true".equals(temp);
				
				temp = e.getAttributeValue("空盘自动补给");
				if(temp != null)
					df.空盘自动补给 = "true".equals(temp);
				
				temp = e.getAttributeValue("巷道号");
				if(temp != null)
					df.巷道号 = temp;
				
				temp = e.getAttributeValue("可入托盘数");
				if(temp != null)
					df.可入托盘数 = Integer.parseInt(temp);
				
				setDebugLevel(df, e);
				// Only successfully created devices are returned; failed children leave no
				// placeholder.
				subDevices.add(df);
			}
		}
	}

    /**
     * 更新前后关联信息。
     */
    private void storeDeviceSibling(Iterator it, Map<String, DeviceFacade> cachedDevices) throws DeviceNotFoundException{
		// Elements without an id are skipped, as are IDs not yet in the map. Devices that are not
		// TransDevice skip nextDevice and preDevice but still receive linkedDevices, 自动补盘闲置检查设备
		// and 有效托盘号规则.
		while(it.hasNext()){
			Element e = (Element)it.next();
			String id = e.getAttributeValue("id");
			if(id == null)
				continue;
			
			DeviceFacade df = cachedDevices.get(id.intern());
			if(df instanceof TransDevice){
				TransDevice td = (TransDevice)df;
				String temp = e.getAttributeValue("nextDevice");
				if(temp != null){
					// The resulting array can hold null slots for unknown IDs. An empty attribute
					// gives null instead of an array.
					td.nextDevices = 多台设备(cachedDevices, temp);
					try{ td.setFieldValue("nextDevice", temp); }catch(RuntimeException ex){} // 009工位按字符串nextDevice读取
				}
				temp = e.getAttributeValue("preDevice");
				if(temp != null){
					td.previous = 多台设备(cachedDevices, temp);
					try{ td.setFieldValue("preDevice", temp); }catch(RuntimeException ex){}
				}
			}
			else if(df == null){
				System.err.println("storeDeviceSibling() id=" + id + " 还未创建!");
				continue;
			}
			
			String temp = e.getAttributeValue("linkedDevices");
			if(temp != null){
				df.setLinkedDevices(多台设备(cachedDevices, temp));
			}
			
			temp = e.getAttributeValue("自动补盘闲置检查设备");
			if(temp != null){
				df.自动补盘闲置检查设备 = 多台设备(cachedDevices, temp);
			}
			
			temp = e.getAttributeValue("有效托盘号规则");
			if(temp != null && temp.length() > 0){
				df.有效托盘号规则 = Pattern.compile(temp);
			}
		}
	}

    /**
     * Resolves a separator-delimited ID list to devices in the same order. Unknown IDs stay as
     * null slots, so positions match the input. For example, " A1 B2" splits to ["", "A1", "B2"]
     * and gives [null, A1, B2]; the empty ID prints nothing.
     */
    private DeviceFacade[] 多台设备(Map<String, DeviceFacade> cachedDevices, String str_multiID)
			throws DeviceNotFoundException {
		// An empty string returns null rather than an empty array, so callers' fields become null.
		if(str_multiID.length() == 0)
			return null;
		String[] ids = 分隔符匹配.split(str_multiID);			
		List<DeviceFacade> installedDevice = new ArrayList<DeviceFacade>(ids.length);
		for(int i = 0; i < ids.length; i++){
			String id = ids[i].intern();
			DeviceFacade nd = cachedDevices.get(id);
			if(nd == null && id.length() > 0){
				System.err.println(id + " 设备未定义。出现在调用方法“多台设备(...)”时。索引：" + i);
			}
			installedDevice.add(nd);
		}
		DeviceFacade[] all = new DeviceFacade[installedDevice.size()];
		installedDevice.toArray(all);
		return all;
	}
	
	/**
	 * Reads the whitespace-separated hex tokens of the bytes attribute. "01 02 0A" gives three
	 * bytes, and a value such as "FF" becomes -1 through the byte cast. A missing element or
	 * attribute returns null.
	 */
	private static byte[] fetchBytesArray(Element frame){
		String byteHex;
		if(frame != null && (byteHex = frame.getAttributeValue("bytes")) != null){
			StringTokenizer st = new StringTokenizer(byteHex);
			byte[] bytes = new byte[st.countTokens()];
			String str;
			for(int i = 0; st.hasMoreTokens(); ){
				str = st.nextToken();
				if(str.length() > 2){ // 连写的十六进制串按每 2 个字符拆成多个字节
					byte[] tmp = bytes;
					// The array starts with one slot per token, so a token of n characters needs
					// n/2 - 1 extra slots. With "01 0A0B0C", the two starting slots grow to 4: the
					// byte 01 is copied, then 0A, 0B and 0C fill slots 1 to 3. Long tokens must
					// have an even length.
					bytes = new byte[tmp.length + str.length() / 2 - 1];
					System.arraycopy(tmp, 0, bytes, 0, i);
					for(int j = 0; ; ){
						bytes[i++] = (byte)Integer.parseInt(str.substring(j, j + 2), 16);
						if((j += 2) < str.length()){
							continue;
						}else{
							break;
						}
					}
				}
				else{
					bytes[i++] = (byte)Integer.parseInt(str, 16);
				}
			}
			return bytes;
		}
		return null;
	}
	
	/**
	 * Turns each byte child into a Part, appended in element order. A field is owned either by one
	 * device (owner) or, when owner is absent, by a map from a hex value to a device. A value of
	 * "1A" is stored as the key 26. Unknown owners resolve to null, and a missing field attribute
	 * throws NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private MessageDispatcher createReceiveMessageFormat(Element messageFormat, Map cachedDevices){
		if(messageFormat == null)
			return null;
		Iterator it = messageFormat.getChildren("byte");
		MessageDispatcher mr = new MessageDispatcher();
		while(it.hasNext()){
			Element part = (Element)it.next();
			Part mp = new Part();
			mp.field = part.getAttributeValue("field").intern();
			String id = part.getAttributeValue("owner");
			if(id != null){
				mp.owner = (DeviceFacade)cachedDevices.get(id.intern());
			}
			else{
				Iterator it_valueMap = part.getChildren("value-map");
				if(it_valueMap != null){
					while(it_valueMap.hasNext()){
						Element valueMap = (Element)it_valueMap.next();
						mp.putValueMap(Integer.valueOf(valueMap.getAttributeValue("value"), 16), 
								(DeviceFacade)cachedDevices.get(valueMap.getAttributeValue("owner").intern()));
					}
				}
			}
			String temp = part.getAttributeValue("step");
			if(temp != null)
				mp.step = Integer.parseInt(temp);
			mr.appendPart(mp);
		}
		return mr;
	}
	
	/**
	 * Uses the connector on portReceive when given, otherwise the default instance. A failure to
	 * obtain it is printed and rethrown as IllegalArgumentException, while bad portRequest or
	 * hostRequest values propagate as their own exceptions.
	 */
	private void configFieldBusSystem(Element parent, Map<String, DeviceFacade> cachedDevices) throws DuplicatedException, UnknownHostException{
		String temp;
		try{
			fieldBusSystem = (temp = parent.getAttributeValue("portReceive")) != null
					? OpcConnector.getInstance(Integer.parseInt(temp)) : OpcConnector.getInstance();
		}
		catch(Exception e){
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}
		if((temp = parent.getAttributeValue("portRequest")) != null)
			fieldBusSystem.setPortRequest(Integer.parseInt(temp));
		if((temp = parent.getAttributeValue("hostRequest")) != null)
			fieldBusSystem.setHostRequest(InetAddress.getByName(temp));
		fieldBusSystem.setProtocol(parent.getAttributeValue("protocol"));
		
		Item item;
		DeviceFacade owner;
		for(Iterator it_group = parent.getChildren("group"); it_group.hasNext(); ){
			// parent is reused, first for each group element and then, inside the item loop, for
			// each item. The group iterator was taken beforehand, so the reuse does not affect it.
			parent = (Element)it_group.next();
			String name = parent.getAttributeValue("name");
			boolean debug = "true".equals(parent.getAttributeValue("debug"));
			ItemGroup group = new ItemGroup(name);
			String groupOwnerName= parent.getAttributeValue("owner");
			// A group whose owner is not in the map is skipped entirely and never added to the
			// connector.
			DeviceFacade groupOwner = cachedDevices.get(groupOwnerName);
			if(groupOwner != null){
				groupOwner.setItemGroup(group);
			}
			else{
				System.err.println("ItemGroup " + name + ".owner=" + groupOwnerName + " 无效");
				continue;
			}
			if((temp = parent.getAttributeValue("updateRate")) != null)
				group.setUpdateRate(Integer.parseInt(temp));
			if((temp = parent.getAttributeValue("active")) != null)
				group.setActive("true".equals(temp));
			group.setTopic(parent.getAttributeValue("topic"));
			if((temp = parent.getAttributeValue("intervalBetweenContinousWrite")) != null && temp.length() > 0)
				group.intervalBetweenContinousWrite = Long.parseLong(temp);
			
			// Copies the items of a group already added to the connector, so the named group must
			// come earlier in the file.
			if((temp = parent.getAttributeValue("复制变量定义")) != null){
				group.addItems(fieldBusSystem.getGroup(temp));
			}
			
			String itemOwner;
			String[] chars;
			String begin;
			// index, startAddr, item and owner carry over from one item element to the next within
			// the group. item keeps the previous Item so that the block prefix and the next
			// address can continue from it.
			int index = -1;
			int startAddr = -1;
			item = null;
			owner = null;
			for(Iterator it = parent.getChildren("item");;){
				if(!it.hasNext()){
					break;
				}
				parent = (Element)it.next();
				
				if((temp = parent.getAttributeValue("index")) != null)
					index = Integer.parseInt(temp);
				else{
					// Without an explicit index, both the index and any previous startAddr are
					// reset unless this item gives a new startAddr. With an explicit index,
					// startAddr keeps its earlier value.
					if(index >= 0)
						index = -1;
					if((temp = parent.getAttributeValue("startAddr")) != null)
						startAddr = Integer.parseInt(temp);
					else if(startAddr >= 0)
						startAddr = -1;
				}
				itemOwner = parent.getAttributeValue("owner");
				if(itemOwner != null){
					owner = cachedDevices.get(itemOwner);
					if(owner == null){
						// 多个设备或设备范围（如 AB01-AB05）
						chars = 分隔符匹配.split(itemOwner);
						for(String s : chars){
							if(s.length() == 0){
								continue;
							}
							int i;
							// A range needs the dash after the two-letter label. For "AB01-AB05",
							// i=4, the label is "AB", from=1, and the end number is read after
							// skipping two characters past the dash, so to=5. IDs are zero-padded
							// to i-2 digits: AB01 to AB05.
							if((i = s.indexOf('-')) > 2){
								String preLabel = s.substring(0, 2);
								int from, to;
								try{
									from = Integer.parseInt(s.substring(2, i));
									to = Integer.parseInt(s.substring(i + 1 + 2));
								}
								catch(Exception e){
									System.err.println("Item owner " + s + " 设定的设备范围解析失败：" + e.toString());
									continue;
								}
								for(; from <= to; from++){
									begin = preLabel.concat(StringKit.paddingChar(Integer.toString(from), i - 2, '0', true));
									owner = cachedDevices.get(begin);
									if(owner != null){
										item = addOneOpcItem(parent, owner, begin, group, item, index, startAddr);
									}
									else{
										System.err.println(s + "中存在未定义设备 " + begin);
									}
									// Each device in a range or list moves the slot along: the
									// index by one, or startAddr by 8 bytes.
									if(index > 0)
										index++;
									if(startAddr >= 0)
										startAddr += 8;
								}
								owner = cachedDevices.get(s.substring(i + 1));
							}
							else{
								owner = cachedDevices.get(s);
								if(owner != null)
									item = addOneOpcItem(parent, owner, s, group, item, index, startAddr);
								else
									System.err.println("Item 配置中发现未定义设备 " + s);
								if(index > 0)
									index++;
								if(startAddr >= 0)
									startAddr += 8;
							}
						}
						// A list or range has already added its items, so the single-owner path
						// below is skipped.
						continue;
					}
				}
				else if(owner != null){
					// An item without an owner attribute clears the owner inherited from the
					// previous item. Its items are then given the group owner by the loop below.
					owner = null;
				}
				// Every item this call adds without an owner is assigned the group's owner,
				// including the extra items created by numberOfValue.
				int before = group.getItemCount();
				item = addOneOpcItem(parent, owner, itemOwner, group, item, index, startAddr);
				for(int j = before, cnt = group.getItemCount(); j < cnt; j++){
					Item added = group.getItem(j);
					if(added.getOwner() == null)
						added.setOwner(groupOwner);
				}
				if(item != null){
					if(item.getOwner() == null)
						item.setOwner(groupOwner);
				}
			}
			
			// With debug="true" on the group, every item, its alias and its owner are printed
			// before the group is registered.
			if(debug){
				for(int i = 0, c1 = group.getItemCount(); i < c1; i++){
					item = group.getItem(i);
					System.out.println("[" + group.getName() + "]:" + item + "\t.别名 = " + item.getAlias() + "\t.设备 = " + item.getOwner());
				}
			}
			// The group is added after its items, so a later group's 复制变量定义 can copy it.
			fieldBusSystem.addGroup(group);
		}
	}
	
	/**
	 * Runs in one of two modes. An item with a name attribute is declared explicitly; one without
	 * a name has a fixed byte layout generated for its owner device. It returns the last Item
	 * created, or the incoming item unchanged when nothing is added, so callers can chain block
	 * and address from it.
	 */
	private Item addOneOpcItem(Element parent, DeviceFacade owner, String ownerID, ItemGroup group, Item item, int index, int startAddr){
		Item i2 = null;
		
		String active = parent.getAttributeValue("active");
		String itemName = parent.getAttributeValue("name");
		boolean declaredActive;
		String numberOfValue;
		short type;
		String vt;
		String alias;
		if(itemName != null){
			vt = parent.getAttributeValue("vt");
	
			// alias is required in named mode; without it, intern throws NullPointerException.
			alias = parent.getAttributeValue("alias").intern();
			// An explicit vt goes through shortType; otherwise the type comes from the name's type
			// letter.
			type = vt == null ? getValueTypeByName(itemName) : shortType(vt);
			i2 = item = new Item(itemName, new Variant(type));
			item.setAlias(alias);
			// Active unless the attribute is exactly "false".
			item.setActive(declaredActive = active == null || !"false".equals(active));
			item.setOwner(owner);
			group.addItem(item);
			
			numberOfValue = parent.getAttributeValue("numberOfValue");
			// Adds num further items, each raising the name and alias suffix by one. For example,
			// "DB200,W10" with alias "v1" and numberOfValue 2 adds W11/v2 and W12/v3. The step is
			// always 1, whatever the type width.
			if(numberOfValue != null){
				int num = Integer.parseInt(numberOfValue);
				String prefix = getPrefix(itemName);
				String prefix2 = getPrefix(alias);
				int itemPrefix = Integer.parseInt(itemName.substring(prefix.length()));
				int num2 = Integer.parseInt(alias.substring(prefix2.length()));
				for(int i = 1; i <= num; i++){
					i2 = item = new Item(prefix + Integer.toString(++itemPrefix), new Variant(type));
					item.setAlias(prefix2 + Integer.toString(++num2));
					item.setActive(declaredActive);
					item.setOwner(owner);
					group.addItem(item);
				}
			}
		}else{
			if(owner == null) //空，设备没传进来
			{
				// Without an owner, nothing is generated and the previous item is returned. An
				// unresolved ownerID is reported with a stack dump.
				if(ownerID != null && ownerID.length() > 0){
					System.err.println(ownerID + " 设备还未定义！");
					Thread.dumpStack();
				}
				return item;
			}
			else{
				String prefix = parent.getAttributeValue("prefix");
				// Without an active attribute, the mode follows the previous item, or defaults to
				// active when there is none.
				declaredActive = active == null ? (item != null ? item.isActive() : true) 
						: !"false".equals(active);
				// The block defaults to the previous item's block, or to DB200 for active and
				// DB201 for inactive items when this is the group's first generated item.
				if(prefix == null){
					if(item != null){
						prefix = getBlockName(item);
					}
					else{
						prefix = declaredActive ? "DB200," : "DB201,";
					}
				}
				// 每台设备占 8 个字节，从第 2 字节起排列
				int offset = startAddr;
				// Shift binds more loosely than subtraction, so the offset is (index-1)*8+2; index
				// 3 gives 18.
				if(index > 0){
					offset = (index - 1 << 3) + 2;
				}
				else if(startAddr < 0){
					try{
						// Falls back to the digits after the two-letter device ID: "AB05" gives
						// (5-1)*8+2=34. If those digits do not parse, it continues from the
						// previous item's next address, or uses 2.
						offset = (Integer.parseInt(ownerID.substring(2)) - 1 << 3) + 2;
					}
					catch(Exception e){
						offset = item != null ? getNextAddress(item) : 2;
					}
				}
	
				// With prefix "DB200," and offset 34, an active device gets DB200,B34 (jobType),
				// DB200,X35.0, DB200,B37 (error) and DB200,D38 (jobNo). Ssj and Sjt owners get
				// extra bits in bytes 35 and 36. Codes 11, 18 and 3 are the ones shortType gives
				// for bool, UI2 and I4.
				if(declaredActive){
					i2 = item = new Item(prefix + "B" + Integer.toString(offset), new Variant());
					item.setAlias("jobType"); //任务类型
					item.setOwner(owner);
					group.addItem(item);
					
					i2 = item = new Item(prefix + "X" + Integer.toString(offset + 1) + ".0", new Variant((short)11));
					item.setAlias("前有货");
					item.setOwner(owner);
					group.addItem(item);
					
					if(owner instanceof Ssj){
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 1) + ".3", new Variant((short)11));
						item.setAlias("后有货");
						item.setOwner(owner);
						group.addItem(item);
						
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 2) + ".0", new Variant((short)11));
						item.setAlias("正转");
						item.setOwner(owner);
						group.addItem(item);
						
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 2) + ".1", new Variant((short)11));
						item.setAlias("反转");
						item.setOwner(owner);
						group.addItem(item);
					}
					else if(owner instanceof Sjt){
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 1) + ".4", new Variant((short)11));
						item.setAlias("低位");
						item.setOwner(owner);
						group.addItem(item);
						
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 1) + ".5", new Variant((short)11));
						item.setAlias("高位");
						item.setOwner(owner);
						group.addItem(item);
						
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 2) + ".0", new Variant((short)11));
						item.setAlias("水平正转");
						item.setOwner(owner);
						group.addItem(item);
						
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 2) + ".1", new Variant((short)11));
						item.setAlias("水平反转");
						item.setOwner(owner);
						group.addItem(item);
						
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 2) + ".2", new Variant((short)11));
						item.setAlias("上升");
						item.setOwner(owner);
						group.addItem(item);
						
						i2 = item = new Item(prefix + "X" + Integer.toString(offset + 2) + ".3", new Variant((short)11));
						item.setAlias("下降");
						item.setOwner(owner);
						group.addItem(item);
					}
					
					i2 = item = new Item(prefix + "B" + Integer.toString(offset + 3), new Variant());
					item.setAlias("error"); //故障
					item.setOwner(owner);
					group.addItem(item);
					
					i2 = item = new Item(prefix + "D" + Integer.toString(offset + 4), new Variant((short)3));
					item.setAlias("jobNo");
					item.setOwner(owner);
					group.addItem(item);
				}else{
					// 非激活状态
					i2 = item = new Item(prefix + "W" + Integer.toString(offset), new Variant((short)18));
					item.setAlias("执行任务");
					item.setOwner(owner);
					item.setActive(false);
					group.addItem(item);
					
					i2 = item = new Item(prefix + "W" + Integer.toString(offset + 2), new Variant((short)18));
					item.setAlias("目标站");
					item.setActive(false);
					item.setOwner(owner);
					group.addItem(item);
					
					i2 = item = new Item(prefix + "D" + Integer.toString(offset + 4), new Variant((short)3));
					item.setAlias("任务号");
					item.setActive(false);
					item.setOwner(owner);
					group.addItem(item);
				}
			}
		}
	
		return i2;
	}

	/**
	 * Strips trailing digits: "DB200,W10" gives "DB200,W" and "DB200,X11.0" gives "DB200,X11.". A
	 * name made only of digits throws.
	 */
	private String getPrefix(String itemName) {
		for(int i = itemName.length() - 1; i >= 0; i--){
			if(!Character.isDigit(itemName.charAt(i))){
				return itemName.substring(0, i + 1);
			}
		}
		throw new RuntimeException("非法item name " + itemName);
	}
	
	/**
	 * Scanning from the end, it skips digits and the single dot of a bit address; the first other
	 * character is the type letter. "DB200,X11.0" gives 11 and "DB200,D38" gives 3. Other letters
	 * throw, and a name made only of digits keeps the default 16.
	 */
	private short getValueTypeByName(String itemName) {
		char c;
		short type = 16;
		boolean bit = false;
		for(int i = itemName.length() - 1; i >= 0; i--){
			c = itemName.charAt(i);
			if(Character.isDigit(c))
				continue;
			if(bit || c != '.'){
				switch(c){
				case 'X':
					type = 11;
					break;
				case 'W':
					type = 18;
					break;
				case 'B':
					type = 16;
					break;
				case 'D':
					type = 3;
					break;
				default:
					throw new IllegalArgumentException("Not supported dataType mark: " + c + ". " + itemName);
				}
				break;
			}
			bit = true;
		}
		
		return type;
	}
	
	/**
	 * Returns the byte after the item: its offset plus the width of its type letter. W adds 2, D
	 * adds 4, anything else adds 1. "DB200,D38" gives 42, and "DB200,X35.0" drops the bit and
	 * gives 36.
	 */
	private int getNextAddress(Item item) {
		String itemName = item.getID();
		int end = itemName.length();
		char c;
		for(int i = itemName.length() - 1; i >= 0; i--){
			c = itemName.charAt(i);
			if(Character.isDigit(c))
				continue;
			if(c != '.'){
				int off;
				switch(c){
				case 'W':
					off = 2;
					break;
				case 'D':
					off = 4;
					break;
				default:
					off = 1;
				}
				return Integer.parseInt(itemName.substring(i + 1, end)) + off;
			}
			// A dot marks the end of the byte number, so the bit digits after it are excluded.
			end = i;
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Returns the text before the type letter, skipping one bit suffix, so both "DB200,X35.0" and
	 * "DB200,B34" give "DB200,".
	 */
	private String getBlockName(Item item) {
		String itemName = item.getID();
		boolean bit = false;
		for(int i = itemName.length() - 1; i >= 0; i--){
			char c = itemName.charAt(i);
			if(Character.isDigit(c))
				continue;
			if(!bit && c == '.'){
				bit = true;
				continue;
			}
			return itemName.substring(0, i);
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Maps vt names to the Variant type codes that getValueTypeByName also uses for type letters.
	 * An unknown name throws IllegalArgumentException.
	 */
	private short shortType(String vt) {
		short type;
		
		if("I4".equals(vt)){
			type = 3;
		}
		else if("UI1".equals(vt)){
			type = 17;
		}
		else if("UI2".equals(vt)){
			type = 18;
		}
		else if("I1".equals(vt)){
			type = 16;
		}
		else if("I2".equals(vt)){
			type = 2;
		}
		else if("bool".equals(vt)){
			type = 11;
		}
		else
			throw new IllegalArgumentException("Not supported dataType: " + vt);
		return type;
	}
}
