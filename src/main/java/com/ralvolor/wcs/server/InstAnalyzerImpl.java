/*
 * Resolves which stacker and which transfer device handle a stock instruction, validates cell
 * numbers, and looks up instructions kept in per-producer lists. The constructor reads stacker,
 * cell-range, include/exclude and AGV line configuration from XML elements into lookup maps.
 * getDdjFrom/To, getSsjFrom/To and checkCell answer from those maps, and the finder methods scan
 * the shared instContainers map of producer to instruction list. An instruction's direction comes
 * only from which of its from/to cells are set. A job-number-to-pallet table supplied by the
 * caller is read and updated here, and pallet lookups combine it with each device's current and
 * queued instructions.
 */
package com.ralvolor.wcs.server;

import com.zaldeza.util.StringMatch;
import com.ralvolor.mcs.data.Line;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

class InstAnalyzerImpl implements InstAnalyzer {
	/**
	 * Devices keyed by id. findDeviceByID turns a missing id into a NullPointerException instead
	 * of returning null.
	 */
	private final Map<String, DeviceFacade> devices;
	/**
	 * 入库指令堆垛机：入库口id→堆垛机设备<br/>
	 */
	private final Map<String, String> deviceOfEntrancesToStore = new HashMap<String, String>();
	/**
	 * 出库指令堆垛机：入库口id→堆垛机设备<br/>
	 */
	private final Map<String, String> deviceOfEntrancesToRetrieve = new HashMap<String, String>();
	/**
	 * 按巷道序号排列的堆垛机号
	 */
	private List<String> ddjOfLines;
	/**
	 * 入库指令有穿梭车时：巷道→穿梭车设备<br/>
	 */
	private final Map<String, String> deviceOfLinesToStore = new HashMap<String, String>();
	/**
	 * 出库指令有穿梭车时：巷道→穿梭车设备<br/>
	 */
	private final Map<String, String> deviceOfLinesToRetrieve = new HashMap<String, String>();
	/**
	 * Line id → Line holding end column and layer count, filled from the "cells" attribute.
	 * checkCell treats a cell whose line is absent as out of range.
	 */
	private final Map<String, Line> linesCellInfo = new Hashtable<String, Line>();
	/**
	 * Set only when the validCellNoExclude attribute is non-empty; null disables the exclude
	 * check.
	 */
	private StringMatch excludeCellsMatch;
	/**
	 * True when the exclude pattern contains '.', so checkCell matches "line.column.layer" instead
	 * of the plain cell number.
	 */
	private boolean excludeCellsConvert;
	private StringMatch includeCellsMatch;
	/** 排号→操作它的堆垛机 */
	private final Map<String, Ddj> 操作每排的堆垛机 = new Hashtable<String, Ddj>();
	/**
	 * Producer → List<Instruction>. It is a raw map, so every reader casts its values.
	 */
	private final Map instContainers;
	/**任务号-托盘号映射表*/
	private final Map<Integer, String> 任务号托盘号映射表;
	
	  /**
	   * Cell numbers of each TransDevice's preAddr. checkCell accepts them even when they fall
	   * outside every configured range.
	   */
	  private final List<String> preAddrs = new ArrayList<String>();
	  
	  /**
	   * Innermost element name (an AGV address) → name of its parent device element.
	   */
	  private final Map<String, String> position = new HashMap<String,String>();
	  
	  /**
	   * Device name → address. When a device has several address children, the last one read wins.
	   */
	  private final Map<String, String> deviceposition = new HashMap<String,String>();
	  
	  private final Map<String, String> deviceName = new HashMap<String,String>();
	public InstAnalyzerImpl(final Map<String, DeviceFacade> devices, final Map instContainers, final Element selfEl, final Map<Integer, String> 任务号托盘号映射表, Element lindEl) {
		this.devices = devices;
		this.instContainers = instContainers;
		// 所有堆垛机
		Iterator iterator = selfEl.getChildren("stacker");
		String id, s;
		Ddj ddj;
		Element e;
		while (iterator.hasNext()) {
			e = (Element) iterator.next();
			id = e.getAttributeValue("id");
			// A stacker with 操作排号 is registered under each listed line and skips cntServeLines
			// entirely. The value comes straight from devices.get(id), so an unknown id stores
			// null.
			String 操作每排 = e.getAttributeValue("操作排号");
			if (操作每排 != null) {
				String[] lines = XmlHelper.分隔符匹配.split(操作每排);
				ddj = (Ddj) devices.get(id);
				for (String line : lines) {
					操作每排的堆垛机.put(line, ddj);
				}
				continue;
			}
			// Without 操作排号 the id is appended cntServeLines times (default 1), so list index i
			// serves lane i+1. For example, A with cntServeLines=2 followed by B gives [A, A, B],
			// and lane 3 maps to B.
			int cntServeLines = 1;
			String 操作每排堆垛机数量 = e.getAttributeValue("cntServeLines");
			if (操作每排堆垛机数量 != null) cntServeLines = Integer.parseInt(操作每排堆垛机数量);
			while (--cntServeLines >= 0) {
				if (ddjOfLines == null) ddjOfLines = new ArrayList<String>();
				ddjOfLines.add(id);
			}
		}
		// 所有巷道的层行数
		String rectstr;
		// Each entry has the form "line=columns*layers". For example, "01=30*8" gives line "01"
		// with end column 30 and 8 layers. An entry without '=' or '*' throws
		// StringIndexOutOfBoundsException.
		s = selfEl.getAttributeValue("cells");
		if (s != null && s.length() > 0) {
			String[] a = XmlHelper.分隔符匹配.split(s);
			for (String ss : a) {
				int se = ss.indexOf('=');
				rectstr = ss.substring(0, se);
				String ssrect = ss.substring(se + 1);
				se = ssrect.indexOf('*');
				int cntColumn = Integer.parseInt(ssrect.substring(0, se));
				int cntLayer = Integer.parseInt(ssrect.substring(se + 1));
				Line line = new Line(rectstr);
				line.setIndexEndColumn(cntColumn);
				line.setCntLayer(cntLayer);
				linesCellInfo.put(rectstr, line);
			}
		}
		// 所有巷道及其上的所有无效的库位
		s = selfEl.getAttributeValue("validCellNoExclude");
		if (s != null && s.length() > 0) {
			excludeCellsMatch = new StringMatch(s.toCharArray(), true, true);
			excludeCellsConvert = s.indexOf('.') >= 0;
		}
		// 所有巷道及其上的有效的库位
		s = selfEl.getAttributeValue("validCellNoInclude");
		if (s != null && s.length() > 0) {
			includeCellsMatch = new StringMatch(s.toCharArray(), true, true);
		}
		// Collects the preAddr cell of every transfer device so checkCell can accept those
		// addresses.
		for(DeviceFacade df:devices.values()){
		    if(df instanceof TransDevice){
		    	TransDevice d = (TransDevice)df;
		    	StockCell cell = d.preAddr;
		    	if(cell!=null)
		    		preAddrs.add(cell.getKwbh());
		    }
		}
		// 实例化变量
		this.任务号托盘号映射表 = 任务号托盘号映射表;
		
		
		  // Reads three levels: line elements, their device children, and those devices' address
		  // children. Each address is linked to its device in both directions.
		  iterator = lindEl.getChildren("line");
		  while (iterator.hasNext()){
			  Element lindEl1 = (Element)iterator.next();
			  Iterator en = lindEl1.getChildren();
			  while(en.hasNext()){
				  Element lindEl2 = (Element)en.next();
				  Iterator it = lindEl2.getChildren();
				  while(it.hasNext()){
					  Element lindEl3 = (Element)it.next();
					  position.put(lindEl3.getAttributeValue("name"), lindEl2.getAttributeValue("name"));
					  deviceposition.put(lindEl2.getAttributeValue("name"),lindEl3.getAttributeValue("name"));
					  deviceName.put(lindEl2.getAttributeValue("name"), lindEl2.getAttributeValue("name"));
				  } 
			  }
		  }
		
		  System.out.println(position+"||||||||||||||||||||||||||||||||||");
		  System.out.println(deviceposition+"||||||||||||||||||||||||||||||||||");
	}
	@Override
	public Ddj getDdjFrom(final Instruction c) {
		return getDdjOfCell(c.getFrom());
	}
	/**
	 * When ddjOfLines was never created, every stacker used 操作排号, so the cell's line is looked up
	 * directly. Otherwise the lane comes from getLineNo: line "3" gives (3+1)>>1 = 2, which reads
	 * ddjOfLines.get(1). A lane beyond the list returns null, while an undefined id still throws
	 * from findDeviceByID.
	 */
	private Ddj getDdjOfCell(StockCell cell) {
		try {
			if (ddjOfLines == null) return 操作每排的堆垛机.get(cell.getLine());
			return (Ddj) findDeviceByID(ddjOfLines.get(getLineNo(cell) - 1));
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}
	@Override
	public Ddj getDdjTo(final Instruction c) {
		return getDdjOfCell(c.getTo());
	}
	@Override
	public String getEntrance(final Instruction c) {
		String s = c.getProducer();
		if (s != null) return s;
		return s;
	}
	/**
	 * 根据指令获取入口所在层
	 * @param c
	 * @return 层
	 */
	private String getEntranceFloor(final Instruction c) {
		// A producer beginning with a digit yields that digit as the floor, so "2A" gives "2". Any
		// other producer is returned whole. An empty producer throws at charAt(0).
		String s = c.getProducer();
		return s != null && Character.isDigit(s.charAt(0)) ? s.substring(0, 1) : getEntrance(c);
	}
	@Override
	public TransDevice getSsjFrom(final Instruction c) {
		Object id = null;
		if (isInward(c)) {
			// 入库
			String s = c.getProducer();
			if (s != null) {
				try {
					return (TransDevice) findDeviceByID(s);
				} catch (Exception e) {}
			}
			if (deviceOfEntrancesToStore.size() > 0) id = deviceOfEntrancesToStore.get(getEntrance(c));
			if (id == null) {
				// 指定搬运设备
				if (deviceOfLinesToStore.size() > 0) {
					String lineID = getLine(c.getTo());
					id = deviceOfLinesToStore.get(lineID);
					if (id == null) id = deviceOfLinesToStore.get(getEntrance(c) + '.' + lineID);
				}
			}
		} else {
			// 出库或搬运
			if (deviceOfLinesToRetrieve.size() > 0) {
				String lineID = getLine(c.getFrom());
				id = deviceOfLinesToRetrieve.get(lineID);
				if (id == null) {
					id = deviceOfLinesToRetrieve.get(getEntranceFloor(c) + '.' + lineID);
					if (id == null) id = deviceOfLinesToRetrieve.get(getEntrance(c) + '.' + lineID);
				}
			}
		}
		if (id == null) id = c.getProducer();
		TransDevice ssj = (TransDevice) findDeviceByID(id);
		// Only a null id reaches this point as null, because findDeviceByID throws for unknown
		// ids; the stack dump shows which caller asked.
		if (ssj == null) {
			System.err.println("错误：getSsjFrom("+ c +") == null");
			Thread.dumpStack();
		}
		return ssj;
	}
	@Override
	public TransDevice getSsjTo(final Instruction c) {
		Object id = null;
		if (isOutward(c)) {
			// 出库
			// 优先使用指令来源设备
			if (id == null) {
				String s = c.getProducer();
				if (s != null) {
					try {
						return (TransDevice) findDeviceByID(s);
					} catch (Exception e) {}
				}
			}
			if (deviceOfEntrancesToRetrieve.size() > 0) id = deviceOfEntrancesToRetrieve.get(getEntrance(c));
			if (id == null) {
				if (deviceOfLinesToRetrieve.size() > 0) {
					String lineID = getLine(c.getFrom());
					id = deviceOfLinesToRetrieve.get(lineID);
					if (id == null) id = deviceOfLinesToRetrieve.get(getEntrance(c) + '.' + lineID);
				}
			}
		} else // 入库或搬运
		{
			if (deviceOfLinesToStore.size() > 0) {
				StockCell cell = c.getTo();
				String lineID = getLine(cell);
				id = deviceOfLinesToStore.get(lineID);
				if (id == null) {
					id = deviceOfLinesToStore.get(getEntranceFloor(c) + '.' + lineID);
					if (id == null) {
						id = deviceOfLinesToStore.get(getEntrance(c) + '.' + lineID);
						if (id == null) id = deviceOfLinesToStore.get(cell.getKwbh());
					}
				}
			}
		}
		if (id == null) id = c.getProducer();
		return (TransDevice)findDeviceByID(id);
	}
	@Override
	public boolean isOutward(final Instruction c) {
		// Only a source cell means outward, only a target means inward, and both mean transfer. An
		// instruction with neither is none of the three.
		if (c != null && c.getTo() == null && c.getFrom() != null) return true;
		return false;
	}
	@Override
	public boolean isInward(final Instruction c) {
		if (c != null && c.getTo() != null && c.getFrom() == null) return true;
		return false;
	}
	@Override
	public boolean isTransfer(final Instruction c) {
		if (c != null && c.getTo() != null && c.getFrom() != null) return true;
		return false;
	}
	static int getLineNo(final StockCell cell) {
		// Two adjacent line numbers share one lane: lines "5" and "6" both give 3. A non-numeric
		// line throws NumberFormatException.
		int line = Integer.parseInt(cell.getLineNo()), cntSideLine = (line + 1) >> 1;
		return cntSideLine;
	}
	static String getLine(final StockCell cell) {
		return cell.getLine();
	}
	@Override
	public Instruction findBy(final String producer, final int jobno) {
		// Job number 0 or anything above 49999 returns null without searching. A null producer
		// merges every list, and the search runs from the end, so the newest match wins.
		if (jobno == 0 || jobno > 49999) return null;
		List<Instruction> list = null;
		if (producer == null) {
			for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values()) {
				// Capacity is taken from the first list only; the ArrayList grows as the others
				// are added.
				if (list == null) list = new ArrayList<Instruction>(c.size());
				list.addAll(c);
			}
		} else {
			list = (List<Instruction>) instContainers.get(producer);
		}
		if(list == null)
			return null;
		for (int index = list.size() - 1; index >= 0; --index) {
			final Instruction inst = list.get(index);
			if (inst.getJobNo() == jobno) return inst;
		}
		return null;
	}
	@Override
	public Instruction findInstructionByPalletNo(final String businessno) {
		Instruction instruction = null;
		if (businessno == null) return instruction;
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (businessno.equals(inst.getCarrier())) {
					instruction = inst;
					break;
				}
			}
		return instruction;
	}
	@Override
	public DeviceFacade findDeviceByID(final Object id) {
		if (id == null) return null;
		DeviceFacade dev = devices.get(id);
		if (dev == null) throw new NullPointerException("未定义设备 " + id);
		return dev;
	}
	@Override
	public void checkCell(StockCell cell) throws IllegalAccessException {
		String rectId = cell.getLine();
		Line rect = linesCellInfo.get(rectId);
		boolean bok;
		if (rect == null) bok = false;
		else {
			// A non-numeric layer or column throws NumberFormatException rather than rejecting the
			// cell.
			int l = Integer.parseInt(cell.getLayer());
			bok = l > 0 && l <= rect.getCntLayer();
			if (bok) {
				l = Integer.parseInt(cell.getColumn());
				bok = l >= rect.getIndexStartColumn() && l <= rect.getIndexEndColumn();
				if (bok && excludeCellsMatch != null) {
					String nextChar;
					if (excludeCellsConvert) {
						nextChar = new StringBuilder(cell.getLine()).append('.').append(cell.getColumn()).append('.').append(cell.getLayer()).toString();
					} else nextChar = cell.getKwbh();
					bok = !excludeCellsMatch.multiMatchingString(nextChar.toCharArray());
					if (!bok) throw new IllegalArgumentException("无效库位号：" + cell);
				}
			}
		}
		if (!bok) {
			if (includeCellsMatch != null) bok = includeCellsMatch.multiMatchingString(cell.getKwbh().toCharArray());
			
			if (!bok) bok = preAddrs.contains(cell.getKwbh());
		}
		if (!bok) throw new IllegalArgumentException("不存在的库位号：" + cell);
	}
	@Override
	public int 未完成任务数(final String producer, final String... types) {
		// A producer with no list has zero unfinished instructions.
		final List<Instruction> lst = (List<Instruction>) instContainers.get(producer);
		if(lst ==null)
			return 0;
		int size = lst.size();
		// With no types every instruction counts; each type is counted separately, so a repeated
		// type counts twice.
		if (size <= 0 || types == null || types.length == 0) return size;
		size = 0;
		for (String t : types)
			for (final Instruction inst : lst)
				if (inst.getType().equals(t)) ++size;
		return size;
	}
	@Override
	public void changeEntrance(Instruction inst, String producer) {
		// The old list is fetched before taking the lock; the remove and re-add then happen under
		// the instContainers lock. If the instruction is not in its producer's list, only a
		// message is printed and the producer is left unchanged.
		final String oldKey = inst.getProducer();
		List<Instruction> insts = (List<Instruction>) instContainers.get(oldKey);
		synchronized (instContainers) {
			if (insts == null || !insts.remove(inst)) {
				System.out.println("#changeEntrance(c=" + insts);
			} else {
				inst.setProducer(producer);
				getInstsContainer(producer).add(inst);
			}
		}
	}
	@Override
	public List<Instruction> getInstsContainer(final String producer) {
		// Creates and stores an empty Vector on first use, so callers never receive null.
		List insts = (List) instContainers.get(producer);
		if (insts == null) instContainers.put(producer, insts = new Vector<Instruction>());
		return insts;
	}
	@Override
	public void put任务号和托盘号(int jobno, String businessno) {
		Map ofTask = 任务号托盘号映射表;
		if (businessno == null) {
			ofTask.remove(jobno);
		} else if (businessno.length() > 0) {
			if (ofTask.size() > 0) {
				for (Iterator it = ofTask.entrySet().iterator(); it.hasNext();) {
					Map.Entry en = (Map.Entry) it.next();
					if (((String) en.getValue()).equals(businessno)) {
						if (((Integer) en.getKey()).intValue() == jobno) return;// 同一业务任务
						it.remove();
						break;
					}
				}
			}
			if (jobno > 0) ofTask.put(jobno, businessno);
		}
	}
	@Override
	public String get托盘号(int jobno) {
		return 任务号托盘号映射表.get(jobno);
	}
	@Override
	public DeviceFacade findDeviceOwnedPallet(String businessno) {
		Iterator it = devices.values().iterator();
		while (it.hasNext()) {
			DeviceFacade dev = (DeviceFacade) it.next();
			String businessNo2 = dev.palletNo;
			if (businessNo2 != null && businessno.equals(businessNo2) && !dev.isEmpty()) return dev;
			int jobNo;
			if (!dev.isEmpty() && (jobNo = dev.jobNo) > 0 && jobNo < 50000) {
				businessNo2 = 任务号托盘号映射表.get(jobNo);
				if (businessNo2 != null && businessno.equals(businessNo2)) return dev;
			}
			Instruction inst;
			if ((inst = dev.currInst) != null && inst.getStatus() != null) {
				businessNo2 = inst.getCarrier();
				if (businessNo2 != null && businessno.equals(businessNo2)) return dev;
				// 队列中的待执行任务
				Queue instQueue;
				if ((instQueue = dev.instQueue) != null && instQueue.size() != 0) {
					Enumeration enu = instQueue.elements();
					while (enu.hasMoreElements()) {
						try {
							inst = (Instruction) enu.nextElement();
						} catch (NoSuchElementException x) {
							break;
						}
						if (inst != null && inst.getStatus() != null) {
							String nextBN = inst.getCarrier();
							if (nextBN != null && businessno.equals(nextBN)) return dev;
						}
					}
				}
			}
		}
		return null;
	}
	@Override
	public DeviceFacade findDeviceByAgvAddress(String alias) {
		// Maps the AGV address to a device id and reads devices directly, so an unknown address
		// does not raise the undefined-device exception.
		String id = position.get(alias);
		return devices.get(id);
	}
	@Override
	public DeviceFacade findDeviceByName(String name) {
		String id = deviceName.get(name);
		System.out.println(id);
		return devices.get(id);
	}
	@Override
	public List<Instruction> findInstructionByMesNo(String orderNO) {
		List<Instruction> list = new ArrayList<Instruction>(2);
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (orderNO.equals(inst.getMesNO())) {
					list.add(inst);
				}
			}
		return list;
	}
	@Override
	public List<Instruction> findInstructionByMesNoAll(String orderNO) {
		List<Instruction> list = new ArrayList<Instruction>();
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (orderNO.equals(inst.getMesNO())) {
					list.add(inst);
				}
			}
		return list;
	}
	@Override
	public Instruction findInstructionByMesNoOne(String orderNO) {
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (orderNO.equals(inst.getMesNO())) {
					return inst;
				}
			}
		return null;
	}
	@Override
	public String findDeviceIDByAddress(String alias) {
		String id = position.get(alias);
		return id;
	}
	@Override
	public Instruction findInstructionByDevice(String alias) {
		Instruction instruction = null;
		if (alias == null) return instruction;
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (alias.equals(inst.getProducer())) {
					instruction = inst;
					break;
				}
			}
		return instruction;
	}
	@Override
	public Instruction findInstructionByWorkOrder(String alias) {
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (alias.equals(inst.getWorkorder())) {
					return inst;
				}
			}
		return null;
	}
	@Override
	public String findAgvAddressByDevice(String alias) {
		String id = deviceposition.get(alias);
		return id;
	}
	
	@Override
	public Instruction findInstructionByInstNo(int instNo) {
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (inst.getNo() == instNo) {
					return inst;
				}
			}
		return null;
	}
	@Override
	public Instruction findInstructionByJobNo(int jobNo) {
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (inst.getJobNo() == jobNo) {
					return inst;
				}
			}
		return null;
	}
	/**
	 * 指令的取货、放货或中转地址指向此设备（设备号或其AGV地址，可带".序号"）时，此设备被指令锁定
	 */
	private boolean 指令锁定设备(Instruction inst, String deviceID) {
		String agvAddr = deviceposition.get(deviceID);
		for (String addr : new String[] { inst.getStartAddr(), inst.getPutDevice(), inst.getZzInAddr(),
				inst.getZzOutAddr(), inst.getFzzInAddr(), inst.getFzzOutAddr() }) {
			if (addr == null) continue;
			if (addr.equals(deviceID) || addr.startsWith(deviceID + '.')) return true;
			if (agvAddr != null && (addr.equals(agvAddr) || addr.startsWith(agvAddr + '.'))) return true;
		}
		return false;
	}
	@Override
	public Instruction checkInstructionLockByDevice(String deviceID) {
		if (deviceID == null) return null;
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				Instruction inst = c.get(index);
				if (指令锁定设备(inst, deviceID)) {
					return inst;
				}
			}
		return null;
	}
	@Override
	public Integer checkInstructionNumByDevice(String deviceID) {
		int num = 0;
		if (deviceID == null) return num;
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = c.size() - 1; index >= 0; --index) {
				if (指令锁定设备(c.get(index), deviceID)) ++num;
			}
		return num;
	}
	/**
	 * 已下发给AGV的指令（有agvtype）的任务号，即AGV的外部流水号
	 */
	@Override
	public List findAgvNo() {
		// Unlike the other finders, this scans oldest first. Job numbers must be positive and are
		// kept even if duplicated across containers.
		List<Integer> list = new ArrayList<Integer>();
		for (final List<Instruction> c : (Collection<List<Instruction>>) instContainers.values())
			for (int index = 0; index < c.size(); ++index) {
				Instruction inst = c.get(index);
				if (inst.getAgvtype() != null && inst.getJobNo() > 0) {
					list.add(inst.getJobNo());
				}
			}
		return list;
	}
}
