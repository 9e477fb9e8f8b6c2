/*
 * Turns an XML configuration tree into device objects held in a caller-supplied map keyed by
 * device id. configByXml walks the root's children once to create stackers, transport systems with
 * their sub-devices, screens and scanners. It then walks them again to wire next, previous and
 * linked devices by id, and finally builds the field-bus item groups. The port configuration and
 * scanner manager must be set before configByXml runs. The remaining methods parse hex byte lists,
 * separator-delimited id lists, message dispatch tables and PLC item names; item addresses come
 * from device numbers or from the previous item.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.DeviceNotFoundException;
import com.ralvolor.mcs.server.PortConfigure;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.DuplicatedException;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.OpcConnector;
import com.solrinix.opc.Variant;
import com.solrinix.stock.StockCell;
import com.solrinix.util.StringKit;
import com.solrinix.xml.Element;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.comm.NoSuchPortException;
import javax.comm.UnsupportedCommOperationException;

/**
 * 构造配置文件读取辅助类
 */
class XmlHelper {
	/**
	 * Supplies the port objects that createCommPort links to. It must be set through
	 * setPortManager before configByXml; otherwise each port lookup fails inside the catch in
	 * createCommPort and yields null.
	 */
	private PortConfigure portConfig;
	/**
	 * Holds the connector created by configFieldBusSystem and stays null until a fieldBusSystem
	 * element has been read.
	 */
	OpcConnector fieldBusSystem;
	/**
	 * Receives each scanner in configByXml and must be set before any scanner element is read,
	 * since that call is not inside a try.
	 */
	private ScanInputManager scannerManager;
	/**
	 * Splits on any run of commas, semicolons or whitespace, so "A, B;C" gives A, B and C. It is
	 * shared by the id-list, owner-list and pair parsing below.
	 */
	public static Pattern 分隔符匹配 = Pattern.compile("[,;\\s]+");

	void setPortManager(PortConfigure fig) {
		portConfig = fig;
	}
	
	void setScannerManager(ScanInputManager manager) {
		scannerManager = manager;
	}

	/**
	 * 用XML文件配置系统对象
	 */
	@SuppressWarnings("unchecked")
	void configByXml(Element root, Map<String, DeviceFacade> devices) throws NoSuchPortException,
			UnsupportedCommOperationException, DeviceNotFoundException, DuplicatedException, UnknownHostException {
		// First pass: devices are built and put in the map in document order. An element that
		// looks up another device during this pass (scanner owner, 空盘抵达设备) only finds devices
		// defined above it.
		Iterator children = root.getChildren();
		List transSystemFacades = new ArrayList<>(2);
		while (children.hasNext()) {
			Element child = (Element) children.next();
			String deviceType = child.getTagName();
			if (deviceType.equals("stacker")) {
				List portStore = new ArrayList<>(2);
				child.storeChildren("commPort", portStore);
				// One port per commPort child, in document order; a port that failed to build
				// stays null in the array.
				PortComm[] ports = new PortComm[portStore.size()];
				for (int i = 0; i < ports.length; i++) {
					ports[i] = createCommPort((Element) portStore.get(i));
				}
				Ddj ddj = new Ddj(child.getAttributeValue("id").intern(), ports);
				String cntServeLinesStr = child.getAttributeValue("cntServeLines");
				if (cntServeLinesStr != null) {
					ddj.cntServeLines = Integer.parseInt(cntServeLinesStr);
				}
				String screenID = child.getAttributeValue("screenID");
				if (screenID != null) {
					ddj.screenID = screenID;
				}
				String attr = child.getAttributeValue("允许缩叉到换速点时就传递出库任务");
				if (attr != null) {
					// Boolean attributes here and below become true only for the exact text
					// "true". Any other present value sets false, and an absent one keeps the
					// object's default.
					ddj.允许缩叉到换速点时就传递出库任务 = "true".equals(attr);
				}
				attr = child.getAttributeValue("双伸货叉");
				if (attr != null) {
					ddj.双伸货叉 = "true".equals(attr);
				}
				attr = child.getAttributeValue("自动从管理系统下载任务");
				if (attr != null) {
					ddj.自动从管理系统下载任务 = "true".equals(attr);
				}
				attr = child.getAttributeValue("反馈放货完成状态");
				if (attr != null) {
					ddj.反馈放货完成状态 = "true".equals(attr);
				}
				attr = child.getAttributeValue("深浅货位排号对应关系");
				// Pairs are written key=value and separated as by 分隔符匹配. For example "1=2;4=3"
				// maps "1" to "2" and "4" to "3", with spaces around each side trimmed.
				if (attr != null && attr.length() > 0) {
					ddj.深浅货位排号对应关系 = new Hashtable<>(2);
					for (String 配对 : 分隔符匹配.split(attr)) {
						String[] kv = 配对.split("=");
						ddj.深浅货位排号对应关系.put(kv[0].trim(), kv[1].trim());
					}
				}
				// Each 入库转出库 child maps its 库位 attribute to its 出库口 attribute; a repeated 库位 keeps
				// the last value.
				int cnt = child.getChildrenCount("入库转出库");
				if (cnt > 0) {
					Iterator<Element> children2 = child.getChildren("入库转出库");
					ddj.入库转出库的库位 = new Hashtable<>(cnt);
					while (children2.hasNext()) {
						Element subChild = (Element) children2.next();
						String cell = subChild.getAttributeValue("库位");
						String 出库口 = subChild.getAttributeValue("出库口");
						ddj.入库转出库的库位.put(cell, 出库口);
					}
				}
				attr = child.getAttributeValue("灭火水箱库位");
				if (attr != null && attr.length() > 0) {
					ddj.灭火水箱库位 = new StockCell(attr);
				}
				attr = child.getAttributeValue("入深货位时浅货位托盘直接转走");
				if (attr != null && attr.length() > 0) {
					ddj.入深货位时浅货位托盘直接转走 = "true".equals(attr);
				}
				attr = child.getAttributeValue("紧急卸货地址");
				if (attr != null && attr.length() > 0) {
					ddj.紧急卸货地址 = new StockCell(attr);
				}
				attr = child.getAttributeValue("取托盘前需发取货准备");
				if (attr != null && attr.length() > 0) {
					ddj.取托盘前需发取货准备 = "true".equals(attr);
				}
				DeviceFacade df = ddj;
				cacheDevice(ddj, devices);
			} else if (deviceType.equals("stackerCommand")) {
				// Replaces the static command table shared by every Ddj with the bytes parsed from
				// this element's bytes attribute, or with null if it has none.
				Ddj.COMMAND_BYTES = fetchBytesArray(child);
			} else if (deviceType.equals("transSystem")) {
				// The transport system gets one port from its commPort child and its command bytes
				// from commCommand; either may be null when the child is absent.
				SsXt trans = new SsXt(child.getAttributeValue("id").intern(),
						createCommPort(child.getChild("commPort")), fetchBytesArray(child.getChild("commCommand")));
				setDebugLevel(trans, child);
				List transDevices = new ArrayList();
				// Sub-devices are created from the children, then each is registered in the map
				// and attached to the system before the system itself is registered.
				addSubDevicesOnTransSystem(child, transDevices);
				for (int i = 0; i < transDevices.size(); i++) {
					DeviceFacade df = (DeviceFacade) transDevices.get(i);
					cacheDevice(df, devices);
					trans.addSubDevice(
							(TransDevice) df);
				}
				cacheDevice(trans, devices);
				transSystemFacades.add(trans);

				// Built after the sub-devices are attached, because the message parts resolve
				// their owner ids against trans.getSubDevices().
				trans.msgDispather =
						createReceiveMessageFormat(child.getChild("message"), trans.getSubDevices());
				trans.自动出空盘筛选条件 = child.getAttributeValue("自动出空盘筛选条件");
				String 设备ID = child.getAttributeValue("空盘抵达设备");
				// Looked up after this system's sub-devices were cached, so it can name one of
				// them or any device defined earlier; an unknown id leaves null.
				if (设备ID != null && 设备ID.length() > 0) {
					trans.空盘抵达设备 = (TransDevice) devices.get(设备ID);
				}
				String 个数 = child.getAttributeValue("单次自动入空盘个数");
				if (个数 != null && 个数.length() > 0) {
					trans.单次自动入空盘个数 = Integer.parseInt(个数);
				}
				个数 = child.getAttributeValue("单次出空盘个数最大值");
				if (个数 != null && 个数.length() > 0) {
					trans.单次出空盘个数最大值 = Integer.parseInt(个数);
				}
			} else if (deviceType.equals("screen")) {
				// clearPeriod defaults to 0 when the attribute is absent.
				int clearPeriod = 0;
				String attr;
				if ((attr = child.getAttributeValue("clearPeriod")) != null) {
					clearPeriod = Integer.parseInt(attr);
				}
				String screenID = child.getAttributeValue("id");
				String serialNo = child.getAttributeValue("serialPort");
				Screen.addInstance(screenID, child.getAttributeValue("address"), child.getAttributeValue("parameter"),
						clearPeriod, serialNo, child.getAttributeValue("clearMessage"),
						child.getAttributeValue("defaultMessage"));
			} else if (deviceType.equals("scanner")) {// 扫码器
				String owner = child.getAttributeValue("owner");
				// The owner must already be in the map, which means defined above this element;
				// otherwise the scanner is skipped with a message.
				DeviceFacade 安装扫码器的设备 = devices.get(owner);
				if (安装扫码器的设备 == null) {
					System.err.println("扫码器配置指定了未定义的设备" + owner);
					continue;
				}
				scannerManager.addScanner(createCommPort(child.getChild("commPort")), 安装扫码器的设备);
			}
		}

		// 配站台节点
		Iterator transSystem = root.getChildren("transSystem");
		// Second pass: every device now exists, so next, previous and linked device ids may refer
		// forward in the file. For each transSystem its children's links are set first, then the
		// system's own linkedDevices.
		while (transSystem.hasNext()) {
			Element transNode = (Element) transSystem.next();
			storeDeviceSibling(transNode.getChildren(), devices);
			String linkedDevicesStr = transNode.getAttributeValue("linkedDevices");
			if (linkedDevicesStr != null) {
				DeviceFacade me = devices.get(transNode.getAttributeValue("id"));
				me.setLinkedDevices(多台设备(devices, linkedDevicesStr));
			}
		}

		// 配堆垛机
		storeDeviceSibling(root.getChildren("stacker"), devices);

		// 配电池检测仪
		storeDeviceSibling(root.getChildren("电池检测仪控制PC"), devices);

		// 配机械手
		storeDeviceSibling(root.getChildren("机械手"), devices);

		// 配项目字段总线，必须置于最后
		Element child;
		// configFieldBusSystem creates the connector; if that fails it throws
		// IllegalArgumentException, which ends configuration after all devices are already built
		// and linked.
		if ((child = root.getChild("fieldBusSystem")) != null) {
			configFieldBusSystem(child, devices);
		}
	}

	private void setDebugLevel(DeviceFacade df, Element xmlElement) throws NumberFormatException {
		// A non-numeric debug value throws NumberFormatException to the caller, which in
		// configByXml ends the configuration.
		String debug = xmlElement.getAttributeValue("debug");
		if (debug != null) {
			df.setDebug(Integer.parseInt(debug));
		}
	}

	private void cacheDevice(DeviceFacade df, Map<String, DeviceFacade> cachePlace) {
		// Keyed by getID(); a second device with the same id replaces the first in the map.
		cachePlace.put(df.getID(), df);
	}

	private PortComm createCommPort(Element portElement) {
		// A missing commPort child gives a null port rather than an error.
		if (portElement == null) {
			return null;
		}
		PortComm spc = null;
		String defaultConnectionString = portElement.getAttributeValue("defaultConnectionString");
		// Any failure while linking or setting the parameter is printed and swallowed. The result
		// is then null, or the linked port without its parameter if only setParameter failed.
		try {
			spc = portConfig.portInstanceLinkTo(portElement.getAttributeValue("id"), defaultConnectionString,
					portElement.getAttributeValue("implementClass"));
			String param = portElement.getAttributeValue("parameter");
			if (param != null) {
				spc.setParameter(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return spc;
	}

	private void addSubDevicesOnTransSystem(Element transNode, List instances) {
		// Every child of the transSystem is visited. Tags other than chain, elevator, allocator
		// and station become devices only when they carry an id.
		Iterator children = transNode.getChildren();
		String clazz;
		while (children.hasNext()) {
			Element child = (Element) children.next();
			String deviceType = child.getTagName();
			String deviceId = child.getAttributeValue("id");
			if (deviceId != null) {
				deviceId = deviceId.intern();
			}
			DeviceFacade df = null;
			// A className without a dot is resolved in this class's package, e.g. "Foo" becomes
			// com.ralvolor.wcs.server.Foo. The instance comes from a public constructor taking the
			// id as its one String; on failure df stays null and the tag's default class is used
			// below.
			if ((clazz = child.getAttributeValue("className")) != null && clazz.indexOf('.') < 0) {
				String cn = getClass().getName();
				clazz = cn.substring(0, cn.lastIndexOf('.') + 1) + clazz;
				try {
					df = (TransDevice) (Class.forName(clazz))
							.getConstructor(new Class[] { String.class }).newInstance(deviceId);
				} catch (Exception e) {
					System.out.println("New device " + deviceId + " with class " + clazz + " throwed exception " + e);
				}
			}
			// For chain, elevator and allocator, an instance built from className is cast to the
			// tag's class and then receives the tag's attributes. className must therefore name
			// that class or a subclass of it.
			if (deviceType.equals("chain")) { // 输送机配置
				Ssj ssj;
				if (df != null) {
					ssj = (Ssj) df;
				} else {
					ssj = new Ssj(deviceId);
					df = ssj;
				}
				String attr = child.getAttributeValue("line");
				if (attr != null) {
					// Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal, so
					// "0x10" and "16" both give 16 while "010" gives 8.
					ssj.line = Integer.decode(attr);
				}
				attr = child.getAttributeValue("autoConfirm");
				if (attr != null) {
					ssj.autoConfirm = "true".equals(attr);
				}
				attr = child.getAttributeValue("出入库共用");
				if (attr != null) {
					ssj.出入库共用 = "true".equals(attr);
				}
				attr = child.getAttributeValue("服务多个出库区");
				if (attr != null) {
					ssj.服务多个出库区 = "true".equals(attr);
				}
				attr = child.getAttributeValue("小车对准坐标");
				if (attr != null) {
					ssj.小车对准坐标 = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("未找到任务时自动托盘退回");
				if (attr != null) {
					ssj.未找到任务时自动托盘退回 = "true".equals(attr);
				}
				attr = child.getAttributeValue("PLC自动出库");
				if (attr != null) {
					ssj.PLC自动出库 = "true".equals(attr);
				}
				attr = child.getAttributeValue("堆垛机货叉伸叉方向和本机输送方向相同");
				if (attr != null) {
					ssj.堆垛机货叉伸叉方向和本机输送方向相同 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库口");
				if (attr != null) {
					ssj.入库口 = "true".equals(attr);
				}
				attr = child.getAttributeValue("中间特殊设备");
				if (attr != null) {
					ssj.中间特殊设备 = "true".equals(attr);
				}
				attr = child.getAttributeValue("接到任务就完成");
				if (attr != null) {
					ssj.接到任务就完成 = "true".equals(attr);
				}
				attr = child.getAttributeValue("注册托盘抵达点");
				if (attr != null) {
					ssj.注册托盘抵达点 = "true".equals(attr);
				}
				attr = child.getAttributeValue("扫码后发取货准备");
				if (attr != null) {
					ssj.扫码后发取货准备 = "true".equals(attr);
				}
				attr = child.getAttributeValue("收到指令就通知堆垛机做好入库准备");
				if (attr != null) {
					ssj.收到指令就通知堆垛机做好入库准备 = "true".equals(attr);
				}
			} else if (deviceType.equals("elevator")) {
				Sjt sjt;
				if (df != null) {
					sjt = (Sjt) df;
				} else {
					sjt = new Sjt(deviceId);
					df = sjt;
				}
				String attr = child.getAttributeValue("入库口设备");
				if (attr != null) {
					sjt.入库口设备 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库货物有不同高度");
				if (attr != null) {
					sjt.入库货物有不同高度 = "true".equals(attr);
				}
				attr = child.getAttributeValue("需称重方可入库");
				if (attr != null) {
					sjt.需称重方可入库 = "true".equals(attr);
				}
				attr = child.getAttributeValue("自动出空盘个数");
				if (attr != null) {
					// Short.parseShort limits this to -32768 through 32767; a larger value throws.
					sjt.自动出空盘个数 = Short.parseShort(attr);
				}
				attr = child.getAttributeValue("出库转入库");
				if (attr != null) {
					sjt.出库转入库 = "true".equals(attr);
				}
				attr = child.getAttributeValue("扫码后自动入库确认");
				if (attr != null) {
					sjt.扫码后自动入库确认 = "true".equals(attr);
				}
				attr = child.getAttributeValue("扫码后发取货准备");
				if (attr != null) {
					sjt.扫码后发取货准备 = "true".equals(attr);
				}
			} else if (deviceType.equals("allocator")) { // 分配器配置
				Fpc fpc;
				if (df != null) {
					fpc = (Fpc) df;
				} else {
					fpc = new Fpc(deviceId);
					df = fpc;
				}
				String attr = child.getAttributeValue("同轨道小车最佳间距");
				if (attr != null) {
					fpc.同轨道小车最佳间距 = Integer.parseInt(attr);
				}
				int cnt = child.getChildrenCount("入库转出库");
				if (cnt > 0) {
					Iterator<Element> children2 = child.getChildren("入库转出库");
					fpc.入库转出库的库位 = new Hashtable<>(cnt);
					while (children2.hasNext()) {
						Element subChild = (Element) children2.next();
						String cell = subChild.getAttributeValue("库位");
						String 出库口 = subChild.getAttributeValue("出库口");
						fpc.入库转出库的库位.put(cell, 出库口);
					}
				}
			} else if (deviceType.equals("station")) {
				// Station ignores any className: a new Gdht always replaces df here.
				Gdht station = new Gdht(deviceId);
				df = station;
				String attr = child.getAttributeValue("缺省设定有货");
				if (attr != null) {
					station.getDevice().setAvailable("true".equals(attr));
				}
			} else if (deviceId != null) {
				String className = "com.ralvolor.wcs.server." + deviceType;
				try {
					Class cls = Class.forName(className);
					Constructor ctor = cls.getConstructor(new Class[] { String.class });
					df = (TransDevice) ctor.newInstance(deviceId);
				} catch (Exception e) {
					System.err.println("自动实例化设备 " + deviceId + " 失败：" + e);
				}
			} else {// deviceId本身就是空的
				// An unknown tag without an id is ignored, even when className produced an
				// instance.
				df = null;
			}

			// Attributes common to all device kinds follow; traceJob is true for any value except
			// "false".
			if (df != null) {
				String attr = child.getAttributeValue("screenID");
				if (attr != null) {
					df.screenID = attr;
				}
				attr = child.getAttributeValue("traceJob");
				if (attr != null) {
					df.traceJob = !"false".equals(attr);
				}
				attr = child.getAttributeValue("defaultJobType");
				if (attr != null) {
					df.jobType = Short.parseShort(attr);
				}
				attr = child.getAttributeValue("defaultJobNo");
				if (attr != null) {
					df.jobNo = Integer.parseInt(attr);
				}
				if (df instanceof TransDevice) {
					TransDevice sdf = (TransDevice) df;
					attr = child.getAttributeValue("preAddr");
					if (attr != null) {
						sdf.preAddr = new StockCell(attr);
					}
					attr = child.getAttributeValue("address");
					if (attr != null) {
						sdf.address = Short.parseShort(attr);
					}
					attr = child.getAttributeValue("可分配的自动出库区");
					if (attr != null) {
						sdf.可分配的自动出库区 = attr;
					}
					attr = child.getAttributeValue("可入库货位排号");
					if (attr != null && attr.length() > 0) {
						// The 排号 attributes are regular expressions compiled once here. An empty
						// value leaves the field unset rather than compiling an empty pattern.
						sdf.可入库货位排号 = Pattern.compile(attr);
					}
					attr = child.getAttributeValue("可出库货位排号");
					if (attr != null && attr.length() > 0) {
						sdf.可出库货位排号 = Pattern.compile(attr);
					}
					attr = child.getAttributeValue("托盘注册点");
					if (attr != null) {
						sdf.托盘注册点 = "true".equals(attr);
					}
					attr = child.getAttributeValue("默认入空盘");
					if (attr != null) {
						sdf.默认入空盘 = "true".equals(attr);
					}
					attr = child.getAttributeValue("空盘自动补给");
					if (attr != null) {
						sdf.空盘自动补给 = "true".equals(attr);
					}
					attr = child.getAttributeValue("巷道号");
					if (attr != null) {
						sdf.巷道号 = attr;
					}
					attr = child.getAttributeValue("未扫码自动退出");
					if (attr != null) {
						sdf.未扫码自动退出 = "true".equals(attr);
					}
				}
				// A device is added to the list only after all its attributes are applied; the
				// caller registers each one in the map.
				setDebugLevel(df, child);
				instances.add(df);
			}
		}
	}

	/**
	 * Sets neighbour links for the given elements using only the device map. Elements without an
	 * id are skipped, and ids not in the map are reported and skipped.
	 */
	private void storeDeviceSibling(Iterator children, Map<String, DeviceFacade> devices)
			throws DeviceNotFoundException {
		String p;
		while (children.hasNext()) {
			Element child = (Element) children.next();
			String id = child.getAttributeValue("id");
			if (id == null) {
				continue;
			}
			DeviceFacade me = devices.get(id.intern());
			// Only TransDevice instances get nextDevices and previous. linkedDevices and 有效托盘号规则
			// below apply to every device that was found.
			if (me instanceof TransDevice) {
				TransDevice sdf = (TransDevice) me;
				String next = child.getAttributeValue("nextDevice");
				if (next != null) {
					sdf.nextDevices = 多台设备(devices, next);
				}
				String previous = child.getAttributeValue("preDevice");
				if (previous != null) {
					sdf.previous = 多台设备(devices, previous);
				}
				if (me instanceof Ssj) {
					Ssj ssj = (Ssj) me;
					String 输送机内嵌移载机ID = child.getAttributeValue("transferMachineEmbeded");
					if (输送机内嵌移载机ID != null) {
						// The embedded id must name a Sjt device when it resolves; an unknown id
						// leaves the field null.
						ssj.内嵌移载机 = (Sjt) devices.get(输送机内嵌移载机ID);
					}
					String 出库口设备 = child.getAttributeValue("空盘直出口");
					if (出库口设备 != null && 出库口设备.length() > 0) {
						ssj.空盘直出口 = devices.get(出库口设备);
					}
				}
			} else if (me == null) {
				System.err.println("storeDeviceSibling() id=" + id + " 还未创建!");
				continue;
			}
			String linkedDevicesStr = child.getAttributeValue("linkedDevices");
			if (linkedDevicesStr != null) {
				me.setLinkedDevices(多台设备(devices, linkedDevicesStr));
			}
			if ((p = child.getAttributeValue("有效托盘号规则")) != null && p.length() > 0) {
				me.有效托盘号规则 = Pattern.compile(p);
			}
		}
	}

	private DeviceFacade[] 多台设备(Map<String, DeviceFacade> devices, String 设备ID列表)
			throws DeviceNotFoundException {
		// An empty list gives null, not an empty array.
		if (设备ID列表.length() == 0) {
			return null;
		}
		// Example: "A,B;X" with X undefined gives [A, B, null]; the null keeps its position and is
		// only reported. A leading separator yields an empty first token, which also adds null but
		// is not reported.
		String[] idsArray = 分隔符匹配.split(设备ID列表);
		List<DeviceFacade> ret = new ArrayList<>(idsArray.length);
		String id;
		DeviceFacade d;
		for (int i = 0; i < idsArray.length; i++) {
			id = idsArray[i].intern();
			d = devices.get(id);
			if (d == null && id.length() > 0) {
				System.err.println(id + " 设备未定义。出现在调用方法“多台设备(...)”时。索引：" + i);
			}
			ret.add(d);
		}
		return ret.toArray(new DeviceFacade[ret.size()]);
	}

	/**
	 * Parses the element's bytes attribute as whitespace-separated hex tokens; a missing element
	 * or attribute gives null.
	 */
	private static byte[] fetchBytesArray(Element elementContainsBytes) {
		String bytesString;
		if (elementContainsBytes != null && (bytesString = elementContainsBytes.getAttributeValue("bytes")) != null) {
			StringTokenizer st = new StringTokenizer(bytesString);
			byte[] oldArray;
			// Sized for one byte per token first; a longer token regrows the array.
			byte[] array = new byte[st.countTokens()];
			int index = 0;
			while (st.hasMoreTokens()) {
				String byteString = st.nextToken();
				// Tokens longer than two characters are read as consecutive hex pairs. Example:
				// "01 0A0B FF" starts with length 3; "0A0B" regrows it to 3 + 4/2 - 1 = 4, copying
				// the one byte already written, and the result is 1, 10, 11, -1.
				if (byteString.length() > 2) {
					oldArray = array;
					array = new byte[oldArray.length + byteString.length() / 2 - 1];
					System.arraycopy(oldArray, 0, array, 0, index);
					int i = 0;
					do {
						// Each pair is parsed as an unsigned hex value, so 00 to FF are accepted.
						array[index++] = (byte) Integer.parseInt(byteString.substring(i, i + 2), 16);
					} while ((i += 2) < byteString.length());
				} else {
					// A one- or two-digit token is one byte; the int is narrowed, so FF becomes
					// -1.
					array[index++] = (byte) Integer.parseInt(byteString, 16);
				}
			}
			return array;
		} else {
			return null;
		}
	}

	/**
	 * Builds the dispatcher from the byte children of message, in document order; a missing
	 * message element gives null.
	 */
	private MessageDispatcher createReceiveMessageFormat(Element messageNode, Map deviceFacadeStore) {
		if (messageNode == null) {
			return null;
		}
		Iterator children = messageNode.getChildren("byte");
		Element child;
		String attribValue;
		MessageDispatcher dispather = new MessageDispatcher();
		while (children.hasNext()) {
			child = (Element) children.next();
			Part p = new Part();
			// Every byte child must carry a field attribute.
			p.field = child.getAttributeValue("field").intern();
			attribValue = child.getAttributeValue("owner");
			// A part has either one fixed owner or, when owner is absent, a table from value to
			// owner built from its value-map children.
			if (attribValue != null) {
				p.owner = (DeviceFacade) deviceFacadeStore.get(attribValue.intern());
			} else {
				Iterator valuesMap = child.getChildren("value-map");
				if (valuesMap != null) {
					while (valuesMap.hasNext()) {
						Element oneMap = (Element) valuesMap.next();
						// The value is read as hex, so value="1A" maps 26 to the device looked up
						// by that owner id.
						p.putValueMap(
								Integer.valueOf(oneMap.getAttributeValue("value"), 16), (DeviceFacade) deviceFacadeStore
										.get(oneMap.getAttributeValue("owner").intern()));
					}
				}
			}
			// step is set only when the attribute is present, otherwise the Part's own value
			// stays.
			if ((attribValue = child.getAttributeValue("step")) != null) {
				p.step = Integer.parseInt(attribValue);
			}
			dispather.appendPart(p);
		}
		return dispather;
	}

	/**
	 * Obtains the connector, applies its ports, host and protocol, then builds one ItemGroup per
	 * group child and adds each to the connector once its items are filled.
	 */
	private void configFieldBusSystem(Element fieldBusSystemElement, Map<String, DeviceFacade> cachedDevices)
			throws DuplicatedException, UnknownHostException {
		String attr = fieldBusSystemElement.getAttributeValue("portReceive");
		OpcConnector fieldBus;
		try {
			// Without portReceive the parameterless getInstance is used. Any failure is printed
			// and rethrown as IllegalArgumentException carrying only the message.
			fieldBusSystem = fieldBus = attr != null ? OpcConnector.getInstance(Integer.parseInt(attr))
					: OpcConnector.getInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException(ex.getMessage());
		}
		if ((attr = fieldBusSystemElement.getAttributeValue("portRequest")) != null) {
			fieldBus.setPortRequest(Integer.parseInt(attr));
		}
		if ((attr = fieldBusSystemElement.getAttributeValue("hostRequest")) != null) {
			// InetAddress.getByName resolves host names as well as literal addresses and throws
			// UnknownHostException when it cannot.
			fieldBus.setHostRequest(InetAddress.getByName(attr));
		}
		fieldBus.setProtocol(fieldBusSystemElement.getAttributeValue("protocol"));
		Iterator children = fieldBusSystemElement.getChildren("group");
		Iterator items;

		while (children.hasNext()) {
			Element element = (Element) children.next();
			String name = element.getAttributeValue("name");
			ItemGroup oneGroup = new ItemGroup(name);

			String ownerStr = element.getAttributeValue("owner");
			// A group whose owner id is not a known device is reported and skipped entirely, items
			// included.
			DeviceFacade owner = (DeviceFacade) cachedDevices.get(ownerStr);
			if (owner == null) {
				System.err.println("ItemGroup " + name + ".owner=" + ownerStr + " 无效");
				continue;
			}
			// The group owner is bound before the group is filled and becomes the default owner
			// for items that end up with none.
			owner.setItemGroup(oneGroup);
			String updateRate;
			if ((updateRate = element.getAttributeValue("updateRate")) != null) {
				oneGroup.setUpdateRate(Integer.parseInt(updateRate));
			}
			String active;
			if ((active = element.getAttributeValue("active")) != null) {
				oneGroup.setActive("true".equals(active));
			}
			attr = element.getAttributeValue("topic");
			oneGroup.setTopic(attr);
			attr = element.getAttributeValue("intervalBetweenContinousWrite");
			if (attr != null && attr.length() > 0) {
				oneGroup.intervalBetweenContinousWrite = Long.parseLong(attr);
			}

			// Copies the items of a group already on the connector. Groups from this file reach
			// the connector only at the end of each iteration, so such a group can be named only
			// if it appears earlier.
			attr = element.getAttributeValue("复制变量定义");
			if (attr != null) {
				oneGroup.addItems(fieldBus.getGroup(attr));
			}

			// df, 上一个item and index carry over from one item to the next. An item without index
			// continues the numbering, and one without prefix or active inherits from the previous
			// item.
			DeviceFacade df = null;
			items = element.getChildren("item");
			Item 上一个item = null;
			int index = -1;
			int indexSep;
			String indexString;
			String prefix;
			while (items.hasNext()) {
				element = (Element) items.next();
				// index starts at -1, meaning no explicit slot; once set it stays in force and is
				// advanced after each item block made from an owner list.
				if ((indexString = element.getAttributeValue("index")) != null) {
					index = Integer.parseInt(indexString);
				}
				String ownerName = element.getAttributeValue("owner");
				if (ownerName != null) { // 支持“Cz01-Cz07”这样的设备范围设定
					// An owner that is itself a device id is used directly. Otherwise the text is
					// split into ids and ranges, each producing its own items, and the generic
					// step below is skipped.
					df = cachedDevices.get(ownerName);
					if (df == null) {
						for (String oneDevice : 分隔符匹配.split(ownerName)) {
							if (oneDevice.length() == 0) {
								continue;
							}
							ownerName = oneDevice;
							indexSep = ownerName.indexOf('-');
							// A range needs its dash after at least three characters and a
							// two-character prefix on both ends. Example: "Cz01-Cz07" gives
							// indexSep 4, prefix "Cz", start 1 and end 7 parsed from "07"; numbers
							// 1 to 7 are padded to width indexSep - 2 = 2, and each resulting id
							// that exists gets its items.
							if (indexSep > 2) {
								String ownerRange = ownerName;
								prefix = ownerRange.substring(0, 2);
								int start;
								int end;
								try {
									start = Integer.parseInt(ownerRange.substring(2, indexSep));
									end = Integer.parseInt(ownerRange.substring(indexSep + 1 + 2));
								} catch (Exception e) {
									System.err.println(
											"Item owner " + ownerName + " 设定的设备范围解析失败：" + e.toString());
									continue;
								}
								int no = start;
								while (no <= end) {
									ownerName = prefix + StringKit.paddingChar(Integer.toString(no), indexSep - 2, '0',
											true);
									df = cachedDevices.get(ownerName);
									if (df != null) {
										上一个item = addOneOpcItem(element, df, ownerName, oneGroup, 上一个item, index);
										index++;
									} else {
										System.err.println(ownerRange + "中存在未定义设备 " + ownerName);
									}
									no++;
								}
								ownerName = ownerRange.substring(indexSep + 1);
								df = cachedDevices.get(ownerName);
								continue;
							} else {
								df = cachedDevices.get(ownerName);
								if (df != null) {
									上一个item = addOneOpcItem(element, df, ownerName, oneGroup, 上一个item, index);
									index++;
								} else {
									System.err.println("Item 配置中发现未定义设备 " + ownerName);
								}
							}
						}
						// Every listed owner has been handled, so the generic add below is skipped
						// for this item.
						continue;
					}
				} else {
					// An item without owner clears df, so it is owned by the group owner through
					// the loop below, not by an earlier item's device.
					if (df != null) {
						df = null;
					}
				}
				// Items added in this call that still have no owner are given the group owner; a
				// named item without owner attribute is created with a null owner and assigned
				// here.
				int before = oneGroup.getItemCount();
				上一个item = addOneOpcItem(element, df, ownerName, oneGroup, 上一个item, index);
				for (int j = before, cnt = oneGroup.getItemCount(); j < cnt; j++) {
					Item added = oneGroup.getItem(j);
					if (added.getOwner() == null)
						added.setOwner(owner);
				}
				// Covers the case where nothing was added and the previous item, returned
				// unchanged, still lacks an owner.
				if (上一个item != null && 上一个item.getOwner() == null) {
					上一个item.setOwner(owner);
				}
			}

			Item oneItem2;
			// Prints every item of the group with its alias and owner before the group is
			// registered.
			for (int i = 0, n = oneGroup.getItemCount(); i < n; i++) {
				oneItem2 = oneGroup.getItem(i);
				System.out.println("[" + oneGroup.getName() + "]:" + oneItem2 + "\t.别名 = " + oneItem2.getAlias()
						+ "\t.设备 = " + oneItem2.getOwner());
			}
			fieldBus.addGroup(oneGroup);
		}
	}

	/**
	 * 增加一个OPC条目 index: 若不大于0，则按设备ID加以安排;否则，按index数字加以安排.
	 */
	private Item addOneOpcItem(Element element, /* @Nullable */ DeviceFacade df, /* @Nullable */ String ownerID,
							   ItemGroup oneGroup, /* nullable */ Item 上一个item, int index) {
		// Without name, a fixed block of items is generated for device df at a derived address;
		// with name, one item is built as written plus numberOfValue follow-ons. Returns the last
		// item added, or the previous item unchanged when nothing could be generated.
		Item oneItem = null;
		String active = element.getAttributeValue("active");
		String name = element.getAttributeValue("name");
		if (name == null) {
			// Generation needs a device: without one nothing is added, and a non-empty unknown
			// owner id is reported with a stack dump.
			if (df == null) {
				if (ownerID != null && ownerID.length() > 0) {
					System.err.println(ownerID + " 设备还未定义！");
					Thread.dumpStack();
				}
				return 上一个item;
			}
			boolean bActive;
			String prefix = element.getAttributeValue("prefix");
			// Without an active attribute the previous item's flag is inherited. With no previous
			// item, or when the attribute is present, anything but "false" means active.
			bActive = active == null && 上一个item != null ? 上一个item.isActive()
					: !"false".equals(active);
			if (prefix == null) {
				// A missing prefix continues the previous item's block, e.g. "DB200," from
				// "DB200,X35.0". Only the first item falls back to "DB200," for active or "DB201,"
				// for inactive blocks.
				if (上一个item != null) {
					prefix = getBlockName(上一个item);
				} else {
					prefix = bActive ? "DB200," : "DB201,";
				}
			}
			int nextAddress;
			// 下一个数据块地址
			if (index > 0) {
				nextAddress = (index - 1 << 3) + 2;// 这个必须和PLC端的地址保持一致
			} else {
				try {
					nextAddress = (Integer.parseInt(ownerID.substring(2)) - 1 << 3) + 2;
				} catch (Exception e) {
					nextAddress = 上一个item != null ? getNextAddress(上一个item) : 2;
				}
			}
			// The active block for address 34 with prefix "DB200," is DB200,B34 (jobType),
			// DB200,X35.0 and further bits by device kind, DB200,B37 (error) and DB200,D38
			// (jobNo), staying inside bytes 34 to 41.
			if (bActive) {
				// B1, as jobType
				oneItem = new Item(prefix + "B" + Integer.toString(nextAddress), new Variant());
				oneItem.setAlias("jobType");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);

				oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 1) + ".0",
						new Variant((short) 11));
				oneItem.setAlias("前有货");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);
				// Ssj and Sjt devices add bit items in bytes nextAddress + 1 and + 2; other device
				// kinds get only jobType, 前有货, error and jobNo.
				if (df instanceof Ssj) {// 后有货
					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 1) + ".3", new Variant((short) 11));
					oneItem.setAlias("后有货");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 2) + ".0",
							new Variant((short) 11));
					oneItem.setAlias("正转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 2) + ".1",
							new Variant((short) 11));
					oneItem.setAlias("反转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
				} else if (df instanceof Sjt) {
					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 1) + ".4",
							new Variant((short) 11));
					oneItem.setAlias("低位");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 1) + ".5",
							new Variant((short) 11));
					oneItem.setAlias("高位");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 2) + ".0",
							new Variant((short) 11));
					oneItem.setAlias("水平正转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 2) + ".1",
							new Variant((short) 11));
					oneItem.setAlias("水平反转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 2) + ".2", new Variant((short) 11));
					oneItem.setAlias("上升");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + "X" + Integer.toString(nextAddress + 2) + ".3", new Variant((short) 11));
					oneItem.setAlias("下降");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
				}
				// B2, as error
				oneItem = new Item(prefix + "B" + Integer.toString(nextAddress + 3), new Variant());
				oneItem.setAlias("error");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);

				// D1, as jobNo
				oneItem = new Item(prefix + "D" + Integer.toString(nextAddress + 4), new Variant((short) 3));
				oneItem.setAlias("jobNo");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);
			} else {
				// W1, as 执行任务
				oneItem = new Item(prefix + "W" + Integer.toString(nextAddress), new Variant((short) 18));
				oneItem.setAlias("执行任务");
				oneItem.setOwner(df);
				oneItem.setActive(false);
				oneGroup.addItem(oneItem);

				// W2, as 目标站
				oneItem = new Item(prefix + "W" + Integer.toString(nextAddress + 2), new Variant((short) 18));
				oneItem.setAlias("目标站");
				oneItem.setActive(false);
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);

				// D1, as 任务号
				oneItem = new Item(prefix + "D" + Integer.toString(nextAddress + 4), new Variant((short) 3));
				oneItem.setAlias("任务号");
				oneItem.setActive(false);
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);
			}
		} else {
			// The data type comes from vt through shortType, or else from the letter in the name
			// through getValueTypeByName; the codes agree, e.g. vt="UI2" and a W name both give
			// 18.
			String dataTypeName = element.getAttributeValue("vt");
			String alias = element.getAttributeValue("alias");
			short dataType = dataTypeName == null ? getValueTypeByName(name)
					: shortType(dataTypeName);
			// Here only an explicit "false" makes the item inactive; the previous item is not
			// consulted.
			boolean bActive = active == null || !"false".equals(active);
			oneItem = new Item(name, new Variant(dataType));
			// A named item must carry an alias attribute.
			oneItem.setAlias(alias.intern());
			oneItem.setActive(bActive);
			oneItem.setOwner(df);
			oneGroup.addItem(oneItem);

			// numberOfValue adds that many further items, numbering name and alias on by one each.
			// Example: name "DB1,W10", alias "v1" and numberOfValue 2 add DB1,W11 as v2 and
			// DB1,W12 as v3, three items in all; the name's number steps by one whatever the data
			// width.
			String numberOfValue = element.getAttributeValue("numberOfValue");
			if (numberOfValue != null) {
				int num = Integer.parseInt(numberOfValue);
				String namePrefix = getPrefix(name);
				String aliasPrefix = getPrefix(alias);
				int itemIndex = Integer.parseInt(name.substring(namePrefix.length()));
				int aliasIndex = Integer.parseInt(alias.substring(aliasPrefix.length()));
				for (int i = 1; i <= num; i++) {
					oneItem = new Item(namePrefix + Integer.toString(++itemIndex),
							new Variant(dataType));
					oneItem.setAlias(aliasPrefix + Integer.toString(++aliasIndex));
					oneItem.setActive(bActive);
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
				}
			}
		}
		return oneItem;
	}

	/**
	 * Returns the text up to and including the last non-digit, e.g. "DB1,W10" gives "DB1,W"; a
	 * name of only digits throws.
	 */
	private String getPrefix(String itemName) {
		for (int i = itemName.length() - 1; i >= 0; i--) {
			char c = itemName.charAt(i);
			if (!Character.isDigit(c)) {
				return itemName.substring(0, i + 1);
			}
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Item name cannot be null!
	 */
	private short getValueTypeByName(String itemName) {
		// Scans from the end, skipping digits and at most one decimal point, and reads the first
		// other character as the type letter: "DB1,W10" gives 18 and "DB1,X3.2" gives 11. A name
		// of only digits keeps the default 16; any other letter throws.
		boolean encounterDecimalPoint = false;
		short type = 16;
		char c;
		for (int i = itemName.length() - 1; i >= 0; i--) {
			c = itemName.charAt(i);
			if (!Character.isDigit(c)) {
				if (c == '.' && !encounterDecimalPoint) {
					encounterDecimalPoint = true;
					continue;
				}
				switch (c) {
					case 'W':
						type = 18;
						break;
					case 'B':
						type = 16;
						break;
					case 'D':
						type = 3;
						break;
					case 'X':
						type = 11;
						break;
					default:
						throw new IllegalArgumentException(
								"Not supported dataType mark: " + c + ". " + itemName);
				}
				break;
			}
		}
		return type;
	}

	/**
	 * Item cannot be null!
	 */
	private int getNextAddress(Item item) {
		// Takes the number after the type letter and adds that type's width. "DB200,D38" gives 38
		// + 4 = 42, and "DB200,X35.0" gives 36, since the bit part after the point is cut off and
		// X counts 1.
		String itemName = item.getID();
		int indexDecimalPoint = itemName.length();
		char c;
		for (int i = itemName.length() - 1; i >= 0; i--) {
			c = itemName.charAt(i);
			if (!Character.isDigit(c)) {
				if (c == '.') {
					indexDecimalPoint = i;
					continue;
				}
				int step;
				switch (c) {
					case 'D':
						step = 4;
						break;
					case 'W':
						step = 2;
						break;
					case 'B':
					case 'X':
					default:
						step = 1;
				}
				return Integer.parseInt(itemName.substring(i + 1, indexDecimalPoint)) + step;
			}
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Item cannot be null!
	 */
	private String getBlockName(Item item) {
		String itemName = item.getID();
		boolean encounterDecimalPoint = false;
		char c;
		for (int i = itemName.length() - 1; i >= 0; i--) {
			c = itemName.charAt(i);
			if (!Character.isDigit(c)) {
				// The first point from the end belongs to a bit address and is skipped; the next
				// non-digit is the type letter and everything before it is returned, so
				// "DB200,X35.0" gives "DB200,".
				if (c == '.' && !encounterDecimalPoint) {
					encounterDecimalPoint = true;
				} else {
					return itemName.substring(0, i);
				}
			}
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Maps vt names to the same codes getValueTypeByName derives from letters: I4 matches D (3),
	 * UI2 matches W (18), I1 matches B (16) and bool matches X (11); UI1 and I2 have no letter.
	 * Any other name throws.
	 */
	private short shortType(String strType) {
		short value;
		if ("I4".equals(strType)) {
			value = 3;
		}
		else if ("UI1".equals(strType)) {
			value = 17;
		}
		else if ("UI2".equals(strType)) {
			value = 18;
		}
		else if ("I1".equals(strType)) {
			value = 16;
		}
		else if ("I2".equals(strType)) {
			value = 2;
		}
		else if ("bool".equals(strType)) {
			value = 11;
		}
		else {
			throw new IllegalArgumentException("Not supported dataType: " + strType);
		}

		return value;
	}

}
