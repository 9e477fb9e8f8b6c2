/*
 * Stand-in for the WMS servlet that the WCS calls with com.solrinix.client.RemoteAccesser (web.xml
 * wms.serverName, and http://localhost:8080/wms/servlet/server in six 009 classes). Deployed as the
 * second context /wms (stubs/wms/WEB-INF/web.xml, the jetty plugin's contextHandlers in pom.xml).
 * It keeps a small warehouse: the cells of init parameter "cells" (the stock XML's form, "01=4*3"
 * gives 010101..010403), the pallet in each cell, the instructions it handed out and their states.
 * Catalog 100:
 * 1/32 instruction state (a finished store-in puts its pallet in the cell, a finished retrieval
 * empties it); 3 the cells of a line [kwbh, pallet, "1"/"0"]; 16 scanned pallet {device, pallet, ..,
 * .., excluded lanes} gives a store-in Instruction to a free cell (to null when none is free); 23 empty
 * pallets in {count, device, pallet, ..} gives a store-in Instruction or null, or for an RGV job
 * number "true"/"false" (job handed out); 24 empty pallets out {condition, count, device}; 21 the next
 * retrieval for a stacker (queued by a person, to the device named then, else to the stacker); a store-in
 * starts at the device that asked and ends at its cell, a retrieval starts at its cell and ends at the
 * asking device (startAddr, putDevice: an AGV order's points); every instruction carries the footprint
 * "wms", so the WCS reports its states; 28 {Boolean} remains to go back; 29 String[] free
 * temporary cells; 35 back to store for a retrieved Instruction; 36 String target lane of a pallet;
 * 18 next RGV job of a line as JSON {STARTPOS, STOPPOS, JOBNO}, 19 RGV job started/finished; 309 text
 * of an instruction for a screen; 42, 43, 44, 45, 412 device, pallet and order reports, recorded.
 * Catalog 5: 42 the state row of a device {Update_Time, Current_Status, Error_Message, Request,
 * Instruction}; 43 fork state, 44 request done, 45 clear a cell, 811 Boolean pallet passes without
 * store-in, 813 fire at a cell.
 * A person drives it with GET requests: ?out=KWBH[&to=DEVICE] queues a retrieval, ?rgv=LINE,START,STOP queues an
 * RGV job, ?dev=ID&request=N[&from=KWBH] sets a device request; every GET prints the state.
 */
package com.ralvolor.wcs.stubs;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrinix.servlet.ZCSecureServlet;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

public class WmsServlet extends ZCSecureServlet {
	private static final long serialVersionUID = 1L;
	private final TreeSet<String> cells = new TreeSet<>();
	/** kwbh -> pallet */
	private final Map<String, String> stock = new TreeMap<>();
	/** instruction no -> latest state */
	private final Map<Integer, Instruction> insts = new LinkedHashMap<>();
	/** queued retrievals: kwbh -> the device to deliver to (null: the stacker that fetches it) */
	private final Map<String, String> retrievals = new LinkedHashMap<>();
	/** RGV jobs: {line, start, stop, jobNo, state} */
	private final List<int[]> rgvJobs = new ArrayList<>();
	/** device id -> reported values */
	private final Map<String, Map<String, Object>> devices = new TreeMap<>();
	/** instruction (and RGV job) numbers, apart from those of the interface table (jkb ZLH) */
	private int nextNo = 1001;

	@Override
	protected void initialize() {
		String def = getInitParameter("cells");
		for (String line : (def != null ? def : "01=4*3").split(";")) {
			String[] p = line.trim().split("[=*]");
			if (p.length < 3)
				continue;
			for (int c = 1; c <= Integer.parseInt(p[1].trim()); c++)
				for (int l = 1; l <= Integer.parseInt(p[2].trim()); l++)
					cells.add(String.format("%s%02d%02d", p[0].trim(), c, l));
		}
		DEBUG = true;
	}

	@Override
	protected boolean exceptUser(String user, String ip) {
		return true;
	}

	@Override
	protected Object login(HttpServletRequest req, int opr, Object param, String user, String ip) {
		return user;
	}

	@Override
	protected synchronized Object getObject2Applet(int catalog, int opr, Object param, String user, String ip,
			HttpServletResponse res) throws Exception {
		Object[] a = param instanceof Object[] ? (Object[]) param : new Object[] { param };
		if (catalog == 5)
			return catalog5(opr, a);
		if (catalog != 100)
			throw new IllegalArgumentException("未知目录 " + catalog);
		switch (opr) {
		case 1:
		case 32:
			record((Instruction) a[0]);
			return null;
		case 3: {
			Vector<Vector<String>> rows = new Vector<>();
			for (String kwbh : cells)
				if (kwbh.startsWith(String.valueOf(a[0]))) {
					Vector<String> row = new Vector<>();
					row.add(kwbh);
					row.add(stock.get(kwbh));
					row.add(stock.containsKey(kwbh) ? "1" : "0");
					rows.add(row);
				}
			return rows;
		}
		case 16: {
			String pallet = (String) a[1];
			if (pallet == null || pallet.isEmpty())
				throw new IllegalArgumentException("未扫描到托盘号");
			for (Map.Entry<String, String> e : stock.entrySet())
				if (pallet.equals(e.getValue()))
					throw new IllegalStateException("托盘 " + pallet + " 已在库位 " + e.getKey());
			Instruction open = openStoreIn(pallet);
			if (open != null)
				return open;
			return storeIn(pallet, (String) a[0], a.length > 4 ? a[4] : null, 0);
		}
		case 23:
			if (a.length == 1)
				return String.valueOf(rgvJob(((Number) a[0]).intValue()) != null
						&& rgvJob(((Number) a[0]).intValue())[4] == 1);
			Instruction in = storeIn((String) a[2], (String) a[1], a.length > 4 ? a[4] : null,
					((Number) a[0]).intValue());
			return in.getTo() == null ? null : in;
		case 24:
			for (Instruction i : insts.values())
				if (i.emptySalvers > 0 && i.getTo() != null && i.getCarrier() != null
						&& i.getCarrier().equals(stock.get(i.getTo().getKwbh())))
					return retrieval(i.getTo().getKwbh(), (String) a[2], i.emptySalvers);
			return null;
		case 21:
			for (String kwbh : retrievals.keySet())
				if (stock.containsKey(kwbh) && (a.length < 4 || a[3] == null || !a[3].toString().contains(kwbh))) {
					String to = retrievals.remove(kwbh);
					return retrieval(kwbh, to != null ? to : (String) a[0], 0);
				}
			return null;
		case 28: {
			Instruction i = insts.get(((Number) a[0]).intValue());
			return new Object[] { Boolean.valueOf(i != null && Instruction.PICK_OUT.equals(i.getType())) };
		}
		case 29: {
			int n = a.length > 2 && a[2] != null ? ((Number) a[2]).intValue() : 1;
			String line = String.valueOf(a[0]).substring(0, 2);
			List<String> free = new ArrayList<>();
			for (String kwbh : cells)
				if (free.size() < n && kwbh.startsWith(line) && isFree(kwbh)
						&& (a[1] == null || !a[1].toString().contains("'" + kwbh + "'")))
					free.add(kwbh);
			return free.toArray(new String[0]);
		}
		case 35: {
			Instruction out = (Instruction) a[1];
			String back = out.getFrom() != null && isFree(out.getFrom().getKwbh()) ? out.getFrom().getKwbh() : null;
			Instruction i = storeIn(out.getCarrier(), (String) a[0], null, out.emptySalvers);
			if (back != null)
				i.setTo(new StockCell(back));
			i.setType(Instruction.SEND_BACK);
			return i;
		}
		case 36: {
			Instruction i = openStoreIn((String) a[1]);
			return i == null ? null : String.valueOf(Integer.parseInt(i.getTo().getLine()));
		}
		case 18:
			for (int[] j : rgvJobs)
				if (j[0] == Integer.parseInt(String.valueOf(a[0])) && j[4] == 0)
					return "{\"STARTPOS\":" + j[1] + ",\"STOPPOS\":" + j[2] + ",\"JOBNO\":" + j[3] + "}";
			throw new IllegalStateException("线 " + a[0] + " 无RGV任务");
		case 19: {
			int[] j = rgvJob(((Number) a[0]).intValue());
			if (j == null)
				throw new IllegalArgumentException("无RGV任务 " + a[0]);
			j[4] = Integer.parseInt(String.valueOf(a[1]));
			if (j[4] == 2)
				rgvJobs.remove(j);
			return null;
		}
		case 309: {
			Instruction i = insts.get(((Number) a[0]).intValue());
			return i == null ? null : i.getType() + " " + i.getCarrier() + " " + (i.getFrom() != null ? i.getFrom() : "")
					+ "->" + (i.getTo() != null ? i.getTo() : "");
		}
		case 42:
		case 43:
		case 44:
		case 45:
		case 412:
			String id = opr == 42 ? String.valueOf(a[2]) : opr == 43 && a[0] instanceof Boolean ? String.valueOf(a[1])
					: opr == 412 ? String.valueOf(a[1]) : String.valueOf(a[0]);
			device(id).put("op" + opr, java.util.Arrays.asList(a));
			return null;
		default:
			throw new IllegalArgumentException("未知操作 100/" + opr);
		}
	}

	private Object catalog5(int opr, Object[] a) {
		switch (opr) {
		case 42: {
			Map<String, Object> d = devices.get(String.valueOf(a[0]));
			if (d == null)
				d = device(String.valueOf(a[0]));
			Map<String, Object> row = new HashMap<>();
			row.put("Update_Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long) d.get("time"))));
			row.put("Current_Status", String.valueOf(d.getOrDefault("fork", "0")));
			row.put("Error_Message", "0");
			row.put("Request", String.valueOf(d.getOrDefault("request", "0")));
			Object from = d.get("from");
			row.put("Instruction", from != null && stock.containsKey(from) ? retrieval((String) from, String.valueOf(a[0]), 0) : null);
			return row;
		}
		case 43:
			device(String.valueOf(a[0])).put("fork", a[1]);
			return null;
		case 44:
			for (Map<String, Object> d : devices.values())
				if (String.valueOf(a[0]).equals(String.valueOf(d.get("request"))))
					d.put("request", "0");
			return null;
		case 45:
			stock.remove(String.valueOf(a[0]));
			return null;
		case 811:
			return Boolean.valueOf(openStoreIn((String) a[0]) == null);
		case 813:
			device("fire").put(String.valueOf(a[0]), new Date().toString());
			return null;
		default:
			throw new IllegalArgumentException("未知操作 5/" + opr);
		}
	}

	/** the reports of a device; its time is that of the last change */
	private Map<String, Object> device(String id) {
		Map<String, Object> d = devices.computeIfAbsent(id, k -> new TreeMap<>());
		d.put("time", System.currentTimeMillis());
		return d;
	}

	private int[] rgvJob(int jobNo) {
		for (int[] j : rgvJobs)
			if (j[3] == jobNo)
				return j;
		return null;
	}

	private boolean isFree(String kwbh) {
		if (stock.containsKey(kwbh))
			return false;
		for (Instruction i : insts.values())
			if (i.getTo() != null && kwbh.equals(i.getTo().getKwbh()) && !Instruction.FINISHED.equals(i.getStatus()))
				return false;
		return true;
	}

	/** the store-in of this pallet handed out and not finished */
	private Instruction openStoreIn(String pallet) {
		for (Instruction i : insts.values())
			if (pallet != null && pallet.equals(i.getCarrier()) && i.getTo() != null && i.getFrom() == null
					&& !Instruction.FINISHED.equals(i.getStatus()))
				return i;
		return null;
	}

	private Instruction storeIn(String pallet, String device, Object excludedLanes, int emptyPallets) {
		Instruction i = new Instruction(nextNo++);
		i.setType(Instruction.IN);
		i.setCarrier(pallet);
		i.setProducer(device);
		i.setStartAddr(device);
		i.setStatus(Instruction.READY);
		i.setFootprint("wms");
		i.emptySalvers = (short) emptyPallets;
		for (String kwbh : cells)
			if (isFree(kwbh) && (excludedLanes == null || !excludedLanes.toString().contains(kwbh.substring(0, 2)))) {
				i.setTo(new StockCell(kwbh));
				i.setPutDevice(kwbh);
				insts.put(i.getNo(), i);
				break;
			}
		return i;
	}

	private Instruction retrieval(String kwbh, String device, int emptyPallets) {
		Instruction i = new Instruction(nextNo++);
		i.setType(Instruction.OUT);
		i.setFrom(new StockCell(kwbh));
		i.setCarrier(stock.get(kwbh));
		i.setProducer(device);
		i.setStartAddr(kwbh);
		i.setPutDevice(device);
		i.setStatus(Instruction.READY);
		i.setFootprint("wms");
		i.emptySalvers = (short) emptyPallets;
		insts.put(i.getNo(), i);
		return i;
	}

	private void record(Instruction i) {
		insts.put(i.getNo(), i);
		if (!Instruction.FINISHED.equals(i.getStatus()) && !Instruction.PUT_FINISHED.equals(i.getStatus()))
			return;
		if (i.getFrom() != null && i.getCarrier() != null && i.getCarrier().equals(stock.get(i.getFrom().getKwbh())))
			stock.remove(i.getFrom().getKwbh());
		if (i.getTo() != null && cells.contains(i.getTo().getKwbh()))
			stock.put(i.getTo().getKwbh(), i.getCarrier());
	}

	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (req.getParameter("out") != null)
			retrievals.put(req.getParameter("out"), req.getParameter("to"));
		if (req.getParameter("rgv") != null) {
			String[] p = req.getParameter("rgv").split(",");
			rgvJobs.add(new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), nextNo++, 0 });
		}
		if (req.getParameter("dev") != null) {
			Map<String, Object> d = device(req.getParameter("dev"));
			if (req.getParameter("request") != null)
				d.put("request", req.getParameter("request"));
			if (req.getParameter("from") != null)
				d.put("from", req.getParameter("from"));
		}
		res.setContentType("text/plain;charset=UTF-8");
		PrintWriter w = res.getWriter();
		w.println("stock " + stock);
		w.println("retrievals " + retrievals);
		w.println("instructions");
		for (Instruction i : insts.values())
			w.println("  " + i.getNo() + " " + i.getType() + " " + i.getCarrier() + " " + i.getFrom() + "->" + i.getTo()
					+ " status " + i.getStatus());
		w.print("rgv");
		for (int[] j : rgvJobs)
			w.print(" " + java.util.Arrays.toString(j));
		w.println();
		w.println("devices " + devices);
	}
}
