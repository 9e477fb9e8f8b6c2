/*
 * Exposes an interface table of warehouse instructions, whose table and column names come from a
 * configuration element, as numbered operations, and optionally polls it on a background thread.
 * The constructor turns the configured columns into fixed SQL strings, which every later query and
 * update reuses. executeInstruction reads one row, checks and converts its cell codes, marks the
 * row busy and hands an Instruction to the receiver set through setInstructionReceiver. Status
 * reports write back through the shared update statement, and the polling thread and the status
 * methods lock this object, so they take turns.
 */
package com.ralvolor.wcs.server;

import com.zaldeza.frame.server.PublicManager;
import com.ralvolor.mcs.data.DbField;
import com.ralvolor.mcs.server.InstructionReceiver;
import com.ralvolor.mcs.server.IntructionStatusReceiver;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class JkglManager implements OperationInterface, IntructionStatusReceiver,
		Runnable {
	private final DB db;

	/**
	 * statementToUpdateStatus takes two parameters in order: the new status, then the instruction
	 * number.
	 */
	private final String statementToUpdateStatus, fetchSql;

	private final String statementFecthInstruction, statementDeleteInstructions;

	private final MessageFormat statementToSelectInstructions;

	private final Map<String, DbField> fieldMap;

	private final String tableName;

	private InstructionReceiver instructionReceiver;

	private long autoScanAndSendInstructionInterval;

	/**
	 * Non-null while polling should go on; exit clears it to stop run.
	 */
	Thread autoScanAndSendThread = null;

	public JkglManager(DB db, Element configureNode) {
		this.db = db;
		DB.NULL = null;

		tableName = configureNode.getAttributeValue("code");
		// A configured current-time expression is used as is; otherwise it is chosen from the pool
		// URL: sysdate when "oracle" appears after its first character, else getdate().
		String functionGetCurrentTime=configureNode.getAttributeValue("functionGetCurrentTime");
		if(functionGetCurrentTime==null){
			
			String url=db.getPool().getProperty("url");
			if(url.indexOf("oracle")>0){
				functionGetCurrentTime="sysdate";
			} else {
				functionGetCurrentTime="getdate()";
			}
		}
		// Keys are the child element tag names, such as field_zlh, so each of these gets must
		// match a tag in the configuration.
		fieldMap = storeFieldMap(configureNode.getChildren());

		DbField field_zlh = fieldMap.get("field_zlh");
		DbField field_zt = fieldMap.get("field_zt");
		DbField field_wcsj = fieldMap.get("field_wcsj");

		DbField field_lx = fieldMap.get("field_lx");// 指令类型; 'Y','O','T','R','P','S','X'
		DbField field_ckkw = fieldMap.get("field_ckkw");// 出库库位;A03-08-02
		DbField field_rkkw = fieldMap.get("field_rkkw");
		DbField field_bz = fieldMap.get("field_bz");
		DbField field_tph = fieldMap.get("field_tph");
		// Yields UPDATE table SET status=?, completion time=<time expression> WHERE number=?, so
		// the completion time is set by the database, not by Java.
		statementToUpdateStatus = new StringBuilder("UPDATE ").append(tableName)
				.append(" SET ").append(field_zt).append("=?,")
				.append(field_wcsj).append("=").append(functionGetCurrentTime).append(" WHERE ").append(field_zlh)
				.append("=?").toString();
		statementFecthInstruction = new StringBuilder("SELECT ")
				.append(field_lx).append(",").append(field_ckkw).append(",")
				.append(field_rkkw).append(",").append(field_bz).append(",")
				.append(field_tph).append(",").append(field_zt).append(" FROM ")
				.append(tableName).append(" WHERE ").append(field_zlh)
				.append("=?").toString();
		// The {0} placeholder is later filled with a checked column list; rows with a finished
		// status are left out and the rest are ordered by status, then number.
		statementToSelectInstructions = new MessageFormat(
				new StringBuilder("SELECT {0} FROM ").append(tableName).append(" WHERE ")
						.append(field_zt.getCode()).append(" NOT IN(")
						.append(Instruction.FINISHED).append(")").append(" ORDER BY ")
						.append(field_zt).append(",").append(field_zlh)
						.toString());

		// Polling query: only number and status of rows in the ready state, read back by doLogic
		// in that column order.
		fetchSql = new StringBuilder("SELECT ")
				.append(fieldMap.get("field_zlh")).append(",")
				.append(fieldMap.get("field_zt")).append(" FROM ").append(tableName)
				.append(" WHERE ").append(field_zt.getCode()).append("  IN(")
				.append(Instruction.READY).append(")").append(" ORDER BY ")
				.append(field_zt).append(",").append(field_zlh).toString();

		statementDeleteInstructions = DB.prepareDeleteStmt(tableName,
				field_zlh.getCode());

		String autoRefreshTime = configureNode.getAttributeValue("autoRefreshTime");

		// A missing attribute or a value of zero or less means no polling thread; a non-numeric
		// value makes Long.parseLong throw and the constructor fail.
		if (autoRefreshTime != null) {
			autoScanAndSendInstructionInterval = Long.parseLong(autoRefreshTime);
			if (autoScanAndSendInstructionInterval > 0) {
				// The thread starts before the caller can call setInstructionReceiver, so the
				// first scan may run before a receiver is set if the interval is very short.
				autoScanAndSendThread = new Thread(this, "wcs.jkb");
				autoScanAndSendThread.start();
			}
		}
	}

	private Map<String, DbField> storeFieldMap(Iterator fieldElements) {
		Map<String, DbField> fieldMap = new HashMap();
		while (fieldElements.hasNext()) {
			Element oneElement = (Element) fieldElements.next();
			DbField oneField = new DbField();
			oneField.setCode(oneElement.getAttributeValue("code"));
			oneField.setName(oneElement.getAttributeValue("name"));

			// A repeated tag name replaces the earlier field.
			fieldMap.put(oneElement.getTagName(), oneField);
		}
		return fieldMap;
	}

	public Object manageOperation(int opr, Object ofa, Object user)
			throws Exception {
		Object ret = null;

		// Dispatches on the operation code, and ofa must have the type each case casts to; an
		// unknown code returns null.
		switch (opr) {
		case 50:
			ret = fieldMap;
			break;

		case 51:
			StringBuffer stmt = new StringBuffer();
			// ofa is the column list for {0}, e.g. "a, b" gives SELECT a, b FROM ...; it passes
			// checkColumns first.
			ret = db.getVDataWithException(statementToSelectInstructions.format(new Object[]{checkColumns(String.valueOf(ofa))}, stmt, null)
					.toString());
			break;

		case 52:
			executeInstruction((Integer) ofa);
			break;

		case 53:
			notifyInstuctionStatus((Instruction) ofa);
			break;

		case 54:
			deleteInstructions((Integer[]) ofa);
			break;

		case 55:
			finishInstructions((Integer[]) ofa);
			break;
		case 56:
			// ofa is an array holding the command as Integer at index 0 and the row data Map at
			// index 1.
			Object[] params=(Object[]) ofa;
			int command=(Integer) params[0];
			Map data=(Map)params[1];
			ret=maintainRouteInfo(command,data);
			break;
		}
		return ret;
	}
	
	private List maintainRouteInfo(int command,Map data)
	{
		// Command 0 is a query: fieldsList and orderClause from the map are checked and placed
		// into a SELECT on routeInfo.
		if(command ==0)
		{
			String fieldsList=checkColumns((String)data.get("fieldsList"));
			String orderClause=checkOrderClause((String)data.get("orderClause"));
			String sql = new StringBuilder("SELECT ").append(fieldsList)
					.append(" FROM routeInfo ").append(orderClause).toString();
			return db.getVDataWithException(sql);
		}
		String key = "routeNo";
		String table = "routeInfo";
		// Command 1 adds a route, so an existing routeNo is rejected before the table is changed.
		if(command == 1)
		{
			if (db.hasAnyData(table, key, data.get(key))) {
				throw new IllegalArgumentException(new StringBuilder("已存在路线 ")
						.append(data.get(key)).append(" 的定义。").toString());
			}
		}
		PublicManager.maintainSimpleTable(db, command, data, table, key, null);
		// After the table changes, a refresh request goes to the same host and port as the cached
		// current request; a failure here is only printed, so the change still stands.
		try
		{
			HttpServletRequest req = ASService.getCachedRequest();
			String root = new StringBuilder("http://").append(req.getServerName())
					.append(":").append(req.getServerPort()).append("/").toString();
			String queryString = "?xml=1&cmd=refreshRoutesInfo";
			 new RemoteAccesser(new StringBuilder(String.valueOf(root))
			.append("dps/html").append(queryString).toString())
			.commitRequestInternal(0, 0, null, false);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * An identifier starts with a letter or underscore and may go on with letters, digits,
	 * underscore, dollar or dot, so "t.col" passes.
	 */
	private static final String IDENT = "[\\p{L}_][\\p{L}\\p{N}_$.]*";

	private static String checkColumns(String columns) {
		if (columns != null) {
			// The -1 limit keeps empty pieces, so "a,,b" or a trailing comma fails the check; null
			// passes through unchanged.
			for (String col : columns.split(",", -1)) {
				if (!col.trim().matches("\\*|" + IDENT)) {
					throw new IllegalArgumentException("无效的字段列表：" + columns);
				}
			}
		}
		return columns;
	}

	private static String checkOrderClause(String clause) {
		String item = IDENT + "(\\s+(ASC|DESC))?";
		// Accepts an empty or blank clause, or ORDER BY with comma-separated identifiers each
		// optionally followed by ASC or DESC, in any case; e.g. "order by routeNo desc, x" passes.
		if (clause != null && !clause.matches("(?i)\\s*(ORDER\\s+BY\\s+" + item
				+ "(\\s*,\\s*" + item + ")*)?\\s*")) {
			throw new IllegalArgumentException("无效的排序子句：" + clause);
		}
		return clause;
	}

	/**
	 * 汇报指令状态;
	 * 
	 * @param inst
	 */
	public synchronized void notifyInstuctionStatus(Instruction inst) {
		int no = inst.getNo();
		// Instructions with a number of zero or less are not from this table and are ignored.
		if (no > 0) {
			db.preparedUpdate(statementToUpdateStatus, new Object[] {
					inst.getStatus(), Integer.valueOf(no) }, true);
		}
	}

	private synchronized void executeInstruction(Integer instNo)
			throws IllegalAccessException {
		List<List> rows = db.getVDataWithPrepareStatement(
				statementFecthInstruction, new Object[] { instNo });

		// The row can disappear between polling and this read, e.g. after a delete.
		if (rows.size() < 1) {
			throw new RuntimeException("指令不再存在");
		}

		List<String> rawData = (List) rows.get(0);
		Instruction inst = new Instruction();

		inst.setNo(instNo.intValue());

		String type = (String) rawData.get(0);
		// Type codes map to instruction types; any other code, including X, is treated as a
		// whole-pallet outbound.
		if (type.equals("O"))
			inst.setType("整盘出库");
		else if (type.equals("T"))
			inst.setType("转库");
		else if ((type.equals("R")) || (type.equals("P")))
			inst.setType("入库");
		else if (type.equals("S"))
			inst.setType("拣选出库");
		else if (type.equals("Y"))
			inst.setType("入库");
		else {
			inst.setType("整盘出库");
		}

		String cellNo = (String) rawData.get(1);
		String instType = inst.getType();
		// Only outbound and transfer types need a source cell, read from the second column.
		if (("整盘出库".equals(instType)) || ("转库".equals(instType))
				|| ("拣选出库".equals(instType))) {

			if (!isValidCell(cellNo)) {
				throw new IllegalArgumentException(new StringBuilder("无效出库库位：")
						.append(cellNo).toString());
			}
			inst.setFrom(new StockCell(convertCellNo(cellNo)));
		}

		cellNo = (String) rawData.get(2);
		// Inbound and transfer types need a target cell, read from the third column.
		if (("入库".equals(instType)) || ("转库".equals(instType))
				|| ("拣选回库".equals(instType))) {

			if (!isValidCell(cellNo)) {
				throw new IllegalArgumentException(new StringBuilder("无效入库库位：")
						.append(cellNo).toString());
			}
			inst.setTo(new StockCell(convertCellNo(cellNo)));
		}

		inst.setRemark((String) rawData.get(3));

		inst.setCarrier((String) rawData.get(4));

		// An X row whose status column reads "-1" is sent with the empty-out status.
		if ((type.equals("X")) && (((String) rawData.get(5)).equals("-1"))) {
			inst.setStatus(Instruction.EMPTY_OUT);
		}

		inst.setFootprint("local");
		// Marking the row busy before handing it over keeps the next scan from sending it again,
		// since only ready rows are fetched.
		db.preparedUpdate(statementToUpdateStatus, new Object[] {
				Instruction.BUSY, instNo }, false);

		// instructionReceiver must already be set by setInstructionReceiver.
		instructionReceiver.putInstruction(inst);
	}

	static boolean isValidCell(String cellNo) {
		// Requires exactly A, two digits, dash, two digits, dash, two digits; convertCellNo relies
		// on these fixed positions.
		return cellNo.matches("A\\d{2}-\\d{2}-\\d{2}");
	}
/*
 * 转为数字 A03-08-02 变 030802
 * */
	static String convertCellNo(String erpCellNo) {
		// For A03-08-02, substrings 1..3, 4..6 and 7..9 give 03, 08 and 02.
		return new StringBuilder(String.valueOf(erpCellNo.substring(1, 3)))
				.append(erpCellNo.substring(4, 6))
				.append(erpCellNo.substring(7, 9)).toString();
	}

	public void setInstructionReceiver(InstructionReceiver receiver) {
		instructionReceiver = receiver;
	}

	/**
	 * 作废指令时，删除接口表指令;
	 * 
	 * @param instructionIds
	 */
	private void deleteInstructions(Integer[] instructionIds) {
		try {
			// Each number is deleted with its own statement; the first failure stops the loop and
			// is rethrown after logging.
			for (int i = 0; i < instructionIds.length; i++) {
				Integer zlbh = instructionIds[i];
				db.preparedUpdate(statementDeleteInstructions, zlbh, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(new StringBuilder("自动删除接口表的作废指令时，出现错误：")
					.append(e).toString());
			throw new RuntimeException("删除接口表指令时出现错误：" + e, e);
		}
	}

	private void finishInstructions(Integer[] instructionIds) {
		Object[] fieldsValue = new Object[instructionIds.length];
		// Builds one parameter pair per number, finished status then number, matching the update
		// statement's order, and sends them as one batch.
		for (int i = 0; i < instructionIds.length; i++) {
			fieldsValue[i] = new Object[] { Instruction.FINISHED,
					instructionIds[i] };
		}
		db.batchUpdate(statementToUpdateStatus, fieldsValue);
	}

	public void run() {
		while (autoScanAndSendThread != null) {
			try {
				// exit interrupts this sleep, which ends the thread.
				Thread.sleep(autoScanAndSendInstructionInterval);
			} catch (InterruptedException e) {
				return;
			}

			// Checked again after waking because exit may have cleared the field without the
			// interrupt arriving during sleep.
			if (autoScanAndSendThread == null) {
				return;
			}

			// Holding the lock keeps a scan from interleaving with status reports and operation
			// 52.
			synchronized (this) {
				try {
					doLogic();
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(new StringBuilder("自动扫描接口表的指令时，出现错误：")
							.append(e).toString());
				}
			}
		}
	}

	private void doLogic() {
		List<List> data = db.getVDataWithException(fetchSql);
		for (int i = 0; i < data.size(); i++) {
			List<String> rowData = (List) data.get(i);
			int zlbh = Integer.parseInt((String) rowData.get(0));
			int zt = Integer.parseInt((String) rowData.get(1));
			// Rows whose status is not 0 are skipped even though the query already asked for ready
			// rows.
			if (zt != 0) {
				continue;
			}
			// Each instruction fails on its own, so one bad cell code does not stop the rest of
			// the scan.
			try {
				executeInstruction(Integer.valueOf(zlbh));
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(new StringBuilder("自动下发来自接口表的指令时，出现错误：")
						.append(e).toString());
			}
		}
	}

	public void exit() {
		Thread t = autoScanAndSendThread;
		if (t != null) {
			// The field is cleared before the interrupt so run sees null whether it was sleeping
			// or scanning.
			autoScanAndSendThread = null;
			try {
				t.interrupt();
			} catch (Exception localException) {
			}
		}
	}
}
