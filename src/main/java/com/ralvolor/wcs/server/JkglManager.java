/*
 * Bridges an upper-level interface table in a database to the instruction-handling layer. The
 * constructor reads table and column names from a configuration element and builds every SQL
 * string once from them. manageOperation dispatches numbered operations: read the field map, list
 * unfinished rows, execute, report status, delete, finish, or maintain the routeInfo table. When
 * an executed row passes its checks, executeInstruction turns it into an Instruction, marks the
 * row BUSY and passes the instruction to the InstructionReceiver. An optional background thread
 * re-reads READY rows at a fixed interval and executes those whose status is 0.
 * notifyInstuctionStatus, executeInstruction and each timer pass all lock this object, so a scan
 * never overlaps a status write or a manual execute.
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

/**
 * 接口表作业管理业务逻辑声明
 * 
 * 配置方法:
 * 
 * <pre>
     &lt;manager-impl class="com.ralvolor.wcs.server.JkglManager" code="wcs" name="接口管理"&gt;
    	  &lt;table code="WCS" name="整盘接口表"&gt; &lt;!-- 上层接口表的表名 --&gt;
	    &lt;field_zlh code="ZLH" name="指令号"/&gt;
	    &lt;field_lx code="LX" name="指令类型"/&gt; &lt;!-- 整盘入库(R)，整盘出库(O)，转库(T)，捡选出库(S) --&gt;
	    &lt;field_ckkw code="CKKW" name="出库K位"/&gt;
	    &lt;field_rkkw code="RKKW" name="入库K位"/&gt;
	    &lt;field_bz code="BZ" name="备注"/&gt;
	    &lt;field_zt code="ZT" name="状态"/&gt;
	    &lt;field_wcsj code="WCSJ" name="完成时间"/&gt;
	  &lt;/table&gt; 
      &lt;/manager-impl&gt;
 * </pre>
 * 
 */
@SuppressWarnings("rawtypes")
public class JkglManager implements OperationInterface, IntructionStatusReceiver, Runnable {
	
	private final DB db;

	/** 状态改变SQL声明 */
	private final String statementToUpdateStatus;
	
	/** 未完成指令查询SQL声明 */
	private final MessageFormat statementToSelectInstructions;
	
	/** 新指令查询SQL声明 */
	private final String fetchSql;
	
	/** 指定指令执行SQL声明 */
	private final String statementFecthInstruction;
	
	/** 删除指令SQL声明 */
	private final String statementDeleteInstructions;
	
	/** 各sql语句至用到字段名集合 */
	private final Map<String,DbField> fieldMap;
	/** 接口表的表名 */
	private final String tableName;
	
	/** 指令接收者 */
	private InstructionReceiver instructionReceiver;
	
	/** 自动扫描与下发指令的时间间隔 */
	private long autoScanAndSendInstructionInterval;
	
	/**
	 * 定时扫描线程
	 */
	Thread autoScanAndSendThread = null;
	
	/**
	 * 创建一个JkglManager 实例
	 * @param db
	 * @param config 
	 */
	public JkglManager(DB db,Element config) {

		this.db = db;
		// This assigns a static field of DB, so the change applies to every DB user in the
		// process, not only to this manager.
		DB.NULL = null;
		// The table name goes into the SQL text as given, with no check against the IDENT pattern.
		tableName=config.getAttributeValue("code");
		
		String functionGetCurrentTime=config.getAttributeValue("functionGetCurrentTime");
		if(functionGetCurrentTime==null){
			// The function is chosen from the pool's JDBC url. For "jdbc:oracle:thin:@h:1521:x",
			// "oracle" is found at index 5, which is greater than 0, so sysdate is used. Any url
			// without "oracle" gets getdate().
			if(db.getPool().getProperty("url").indexOf("oracle")>0)
				functionGetCurrentTime="sysdate";
			else
				functionGetCurrentTime="getdate()";
		}
		
		// Keys are the child tag names, so a tag missing from config gives null below.
		// StringBuilder then appends "null", while getCode() on a missing field_zt or field_zlh
		// throws NullPointerException.
		fieldMap = storeFieldMap(config.getChildren());

		DbField zlhField = fieldMap.get("field_zlh");
		DbField ztField = fieldMap.get("field_zt");
		DbField wcsjField= fieldMap.get("field_wcsj");
		DbField lxField=fieldMap.get("field_lx");
		DbField ckkwField=fieldMap.get("field_ckkw");
		DbField rkkwField=fieldMap.get("field_rkkw");
		DbField bzField=fieldMap.get("field_bz");
		DbField tphField=fieldMap.get("field_tph");
		
		// Parameter 1 is the new status and parameter 2 the instruction number. The completion
		// time comes from the database function, not from Java. notifyInstuctionStatus,
		// executeInstruction and finishInstructions all use this statement in that parameter
		// order.
		statementToUpdateStatus = new StringBuilder("UPDATE ").append(tableName)
				.append(" SET ").append(ztField).append("=?,")
				.append(wcsjField).append("=").append(functionGetCurrentTime)
				.append(" WHERE ").append(zlhField).append("=?").toString();
		
		// The select order fixes the indexes that executeInstruction reads: 0 type, 1 out cell, 2
		// in cell, 3 remark, 4 carrier, 5 status.
		statementFecthInstruction = new StringBuilder("SELECT ")
				.append(lxField).append(",")//指令类型 0
		        .append(ckkwField).append(",")//出库库位 1
		        .append(rkkwField).append(",")//入库库位 2
		        .append(bzField).append(",")//备注 3
		        .append(tphField).append(",")//托盘号 4
		        .append(ztField)//状态 5
				.append(" FROM ").append(tableName)
				.append(" WHERE ").append(zlhField).append("=?")
				.toString();
		// The placeholder {0} is filled with the column list from operation 51, after checkColumns
		// has validated it.
		statementToSelectInstructions = new MessageFormat("SELECT {0} FROM "
				+ this.tableName + " WHERE " + ztField.getCode()
				+ " NOT IN(" + Instruction.FINISHED + ")"
				+ " ORDER BY " + ztField + "," + zlhField);
		
		// This query returns number and status pairs for READY rows. doLogic parses both values
		// and executes only rows whose status is 0.
		fetchSql = new StringBuilder("SELECT ").append(fieldMap.get("field_zlh"))
				.append(",")
				.append(fieldMap.get("field_zt"))
				.append(" FROM ").append(tableName)
				.append(" WHERE ").append(ztField.getCode()).append("  IN(")
				.append(Instruction.READY).append(")")
				.append(" ORDER BY ").append(ztField).append(",").append(zlhField)
				.toString();
		statementDeleteInstructions = DB.prepareDeleteStmt(tableName,zlhField.getCode());
		// The value is passed to Thread.sleep, so it is in milliseconds. If it is absent, zero or
		// negative, no thread starts. Text that is not a number makes parseLong throw, which
		// aborts construction.
		String autoRefreshTime=config.getAttributeValue("autoRefreshTime");
		if(autoRefreshTime!=null){
			autoScanAndSendInstructionInterval=Long.parseLong(autoRefreshTime);
			if(autoScanAndSendInstructionInterval>0){
				// The thread starts before setInstructionReceiver can be called, so the receiver
				// has to be set within the first interval or the first executed rows will fail at
				// the handoff.
				autoScanAndSendThread=new Thread(this,"wcs.jkb");
				autoScanAndSendThread.start();
			}
		}
	}
	
	/**
	 * 将xml定义的用到的字段名存入Map
	 * @param it
	 * @return
	 */
	private Map<String,DbField> storeFieldMap(Iterator it){
		HashMap<String,DbField> map = new HashMap<String,DbField>();
		while(it.hasNext()){
			// Each child must be an Element, or the cast throws ClassCastException. A repeated tag
			// name replaces the earlier field.
			Element e = (Element)it.next();
			DbField field=new DbField();
			field.setCode(e.getAttributeValue("code"));
			field.setName(e.getAttributeValue("name"));
			map.put(e.getTagName(), field);
		}
		return map;
	}
	
	/* (non-Javadoc)
	 * @see com.solrinix.servlet.OperationInterface#manageOperation(int, java.lang.Object, java.lang.Object)
	 */
	@Override
	@SuppressWarnings({ "unchecked", "unused" })
	public Object manageOperation(int opCode, Object para, Object rereference) throws Exception {
		Object result=null;
		switch (opCode) {
		case 50:
			result=fieldMap;
			break;
		case 51:
			{
				StringBuffer sb=new StringBuffer();//stringbuffer只用于提供MessageFormat的参数，无用
				// String.valueOf turns a null para into "null", which still passes the column
				// check. A value such as "ZLH;x" is rejected.
				String sql=statementToSelectInstructions.format(new Object[]{checkColumns(String.valueOf(para))},sb,null).toString();
				result=db.getVDataWithException(sql);
			}
			break;
		case 52:
			executeInstruction((Integer)para);
			break;
		case 53:
			notifyInstuctionStatus((Instruction)para);
			break;
		case 54:
			deleteInstructions((Integer[])para);
			break;
		case 55:
			finishInstructions((Integer[])para);
			break;
		case 56:
			{
				// For operation 56, para must be an Object array holding the Integer mode at index
				// 0 and the field Map at index 1.
				Object[] paras=(Object[])para;
				result=maintainRouteInfo((Integer)paras[0],(Map)paras[1]);
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	private List maintainRouteInfo(int insertOrUpdateOrDelete,Map setMap){
		String tableName="routeInfo";
		String codeColumn="routeNo";
		// Mode 0 only reads data and returns rows without notifying. Mode 1 refuses a routeNo that
		// already exists. Every nonzero mode then goes to maintainSimpleTable and returns null.
		if(insertOrUpdateOrDelete==0){
			String fieldsList=checkColumns((String)setMap.get("fieldsList"));
			String orderClause=checkOrderClause((String)setMap.get("orderClause"));
			String sql = new StringBuilder("SELECT ")
			.append(fieldsList)
			.append(" FROM ")
			.append(tableName)
			.append(" ")
			.append(orderClause)
			.toString();
			return db.getVDataWithException(sql);
		}
		if((insertOrUpdateOrDelete==1)&&db.hasAnyData(tableName, codeColumn, setMap.get(codeColumn))){
			throw new IllegalArgumentException("已存在路线 "+setMap.get(codeColumn)+" 的定义。");
		}
		PublicManager.maintainSimpleTable(db, insertOrUpdateOrDelete, setMap, tableName, codeColumn, null);
		try{
			// The refresh URL is built from the host and port of the cached current request. Any
			// exception while calling it is printed and dropped, so the table change stays in
			// effect even if the refresh fails.
			HttpServletRequest httpRequest=ASService.getCachedRequest();
			String basePath="http://" + httpRequest.getServerName()+":"+httpRequest.getServerPort()+"/";
			RemoteAccesser dpsProxy=new RemoteAccesser(basePath+"dps/html?xml=1&cmd=refreshRoutesInfo");
			//通知dps刷新路线信息
			dpsProxy.commitRequestInternal(0, 0, null, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * An identifier must start with a letter or underscore, then may contain letters, digits,
	 * underscore, dollar sign or dots. For example, "t.ZLH" passes and "1ZLH" fails.
	 */
	private static final String IDENT = "[\\p{L}_][\\p{L}\\p{N}_$.]*";
	
	private static String checkColumns(String columns){
		if(columns!=null){
			// The limit of -1 keeps trailing empty pieces, so "ZLH," fails on the empty last entry
			// instead of slipping through.
			for(String col:columns.split(",", -1)){
				if(!col.trim().matches("\\*|" + IDENT)){
					throw new IllegalArgumentException("无效的字段列表：" + columns);
				}
			}
		}
		return columns;
	}
	
	private static String checkOrderClause(String clause){
		String item = IDENT + "(\\s+(ASC|DESC))?";
		// The match is case-insensitive and the whole clause is optional. An empty or all-blank
		// string passes, and so does "order by ZLH desc, ZT".
		if(clause!=null && !clause.matches("(?i)\\s*(ORDER\\s+BY\\s+" + item
				+ "(\\s*,\\s*" + item + ")*)?\\s*")){
			throw new IllegalArgumentException("无效的排序子句：" + clause);
		}
		return clause;
	}
	
	/**
	 * 将改了状态后的指令更新到接口表中
	 * @see com.ralvolor.mcs.server.IntructionStatusReceiver#notifyInstuctionStatus(com.solrinix.stock.Instruction)
	 */
	@Override
	public synchronized void notifyInstuctionStatus(Instruction instruction){
		int instructionNo=instruction.getNo();
		// Instruction numbers of 0 or less have no interface-table row, so they are skipped.
		if(instructionNo>0){
			db.preparedUpdate(statementToUpdateStatus, new Object[]{instruction.getStatus(),instructionNo},true);
		}
	}

	/**
	 * 指定指令到上位机执行
	 * @param instructionNo
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings("unchecked")
	private synchronized void executeInstruction(Integer instructionNo) throws IllegalAccessException {
		List<List> list=db.getVDataWithPrepareStatement(statementFecthInstruction,
				new Object[]{instructionNo});
		//1、确保指令还存在
		if(list.size()<1) throw new RuntimeException("指令不再存在");
		//2、组装指令对象
		List values=list.get(0);
		Instruction instruction=new Instruction();
		instruction.setNo(instructionNo.intValue());
		String typeCode=(String) values.get(0);
		//类型代码映射为类型名称
		String type;
		// A null type code throws NullPointerException here. Any unlisted code, including "X",
		// falls through to 整盘出库 and so must supply a valid out cell.
		if(typeCode.equals("O")){
			type="整盘出库";
		}else if(typeCode.equals("T")){
			type="转库";
		}else if(typeCode.equals("R")||typeCode.equals("P")){
			type="入库";
		}else if(typeCode.equals("S")){
			type="拣选出库";
		}else if(typeCode.equals("Y")){
			type="入库";
		}else 
			type="整盘出库";
		instruction.setType(type);
	    String cell=(String) values.get(1);//字符型出库库位号
	    if(type!=null&&(type.equals("整盘出库")||type.equals("转库")||type.equals("拣选出库"))){
	    	if(!isValidCell(cell)){
	    		throw new IllegalArgumentException("无效出库库位："+cell);
	    	}else{
				// A cell that passed the pattern is reduced to digits, for example "A04-03-01"
				// becomes "040301".
				instruction.setFrom(new StockCell(convertCellNo(cell)));
	    	}
		}
	    cell=(String) values.get(2);//字符型入库库位号
	    if(type!=null&&(type.equals("入库")||type.equals("转库")||type.equals("拣选回库"))){
	    	if(!isValidCell(cell)){
	    		throw new IllegalArgumentException("无效入库库位："+cell);
	    	}else{
				instruction.setTo(new StockCell(convertCellNo(cell)));
	    	}
		}
		instruction.setRemark((String)values.get(3));//备注
		instruction.setCarrier((String)values.get(4));//托盘号
		// Only type X with a status column of exactly "-1" is marked as an empty-pallet out. Any
		// other status keeps the Instruction's default.
		if(typeCode.equals("X")){
			if(((String)values.get(5)).equals("-1"))//空盘出库
				instruction.setStatus(Instruction.EMPTY_OUT);
		}
		instruction.setFootprint("local");
		// The row is set to BUSY before the handoff, so it is no longer READY and the poller will
		// not pick it up again, even if putInstruction then throws.
		db.preparedUpdate(statementToUpdateStatus,
				 new Object[]{Instruction.BUSY,instructionNo},false);
		instructionReceiver.putInstruction(instruction);
	}

	/**
	 * 判断是否有效地址
	 * @param cell
	 * @return
	 */
	static boolean isValidCell(String cell) {
		// A null cell throws NullPointerException. The whole string must match, so "A4-03-01" and
		// "A04-03-01x" both fail.
		return cell.matches("A\\d{2}-\\d{2}-\\d{2}");
	}

	/**
	 * 将A04-03-01转换为040301
	 * @param cellCode
	 * @return
	 */
	static String convertCellNo(final String cellCode) {
		StringBuilder sb=new StringBuilder();
		// The fixed offsets 1–3, 4–6 and 7–9 rely on the isValidCell pattern. Unchecked input
		// shorter than 9 characters throws StringIndexOutOfBoundsException.
		sb.append(cellCode.substring(1, 3))
				.append(cellCode.substring(4, 6))
				.append(cellCode.substring(7, 9));
		return sb.toString();
	}
	
	public void setInstructionReceiver(InstructionReceiver instructionReceiver) {
		this.instructionReceiver = instructionReceiver;
	}
	
	/**
	 * 删除指令
	 * @param instructions
	 */
	private void deleteInstructions(Integer[] instructions) {

		try {
			// Rows are deleted one number at a time. The first failure stops the loop and is
			// rethrown wrapped, and rows already handled are not restored.
			for(int i=0;i<instructions.length;i++){
				Integer instruction=instructions[i];
				db.preparedUpdate(statementDeleteInstructions,instruction, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("自动删除接口表的作废指令时，出现错误：" + e);
			throw new RuntimeException("删除接口表指令时出现错误：" + e, e);
		}
	}

	/**
	 * 完成指令
	 * @param instructions
	 */
	private void finishInstructions(Integer[] instructions) {
		Object[] para=new Object[instructions.length];
		for(int i=0;i<instructions.length;i++){
			// Each batch entry is a two-element array in statementToUpdateStatus order (status,
			// number), so every row also gets a completion time.
			para[i]=new Object[]{Instruction.FINISHED,instructions[i]};
		}
		db.batchUpdate(statementToUpdateStatus, para);
	}

	/**
	 * 定时器
	 */
	public void run() {
		// The loop ends when exit clears the field or when sleep is interrupted. The second null
		// check skips a scan that would otherwise start after exit.
		while (autoScanAndSendThread != null) {
			try {
				Thread.sleep(autoScanAndSendInstructionInterval);
			} catch (InterruptedException e) {
				break;
			}
			if (autoScanAndSendThread != null) {//如果退出则不再执行
				// Scanning holds this object's monitor. executeInstruction locks the same monitor,
				// which is re-entrant, so the nested call does not block.
				synchronized (this) {
					try {
						doLogic();
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("定时扫描接口表时，出现错误：" + e);
					}
				}
			}
		}
	}

	/**
	 * 要执行的事情
	 */
	private void doLogic() {
		List<List> list=db.getVDataWithException(fetchSql);
		for (int i = 0; i < list.size(); i++) {
			List instructionNoList=list.get(i);
			// Both columns arrive as strings and are parsed. A non-numeric value throws out of
			// doLogic, and the timer's catch ends the whole pass.
			int instructionNo=Integer.parseInt((String)instructionNoList.get(0));
			int status=Integer.parseInt((String)instructionNoList.get(1));
			if(status==0){
				try {
					executeInstruction(instructionNo);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("自动下发来自接口表的指令时，出现错误：" + e);
				}
			}
		}
	}
	
	/**
	 * 销毁
	 */
	public void exit() {
		if(autoScanAndSendThread!=null){
			// The thread is copied before the field is cleared so it can still be interrupted. The
			// interrupt wakes it from sleep, and a running scan finishes before the loop stops.
			Thread x = autoScanAndSendThread;
			autoScanAndSendThread=null;
			try {
				x.interrupt();
			} catch (Exception e) {
				;
			}
		}
	}

}
