/*
 * Builds and runs one parameterized INSERT, UPDATE or DELETE on a single table from a map of
 * column names to values, passing the values as statement parameters in the same order as their
 * columns appear in the SQL. Table and column names go into the SQL text as given.
 */
package com.zaldeza.frame.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.solrinix.dbvisit.DB;

/**
 * 单表维护
 */
public class PublicManager{
	private static final int INSERT=1;
	private static final int UPDATE=2;
	private static final int DELETE=3;

	private PublicManager(){
	}

	/**
	 * 按values(字段名→值)增、改、删表table的一行，keyColumn为主键字段。
	 * @param op 1 插入，2 修改，3 删除
	 * @param oldKey 修改时主键的原值；为null时按values中的主键值修改
	 */
	public static void maintainSimpleTable(DB db,int op,Map values,String table,String keyColumn,Object oldKey){
		Object key=values.get(keyColumn);
		List<Object> params=new ArrayList<Object>();
		StringBuilder sql=new StringBuilder();
		switch(op){
		case INSERT:{
			StringBuilder marks=new StringBuilder();
			sql.append("INSERT INTO ").append(table).append("(");
			for(Iterator itr=values.entrySet().iterator();itr.hasNext();){
				Map.Entry entry=(Map.Entry)itr.next();
				// params is empty only before the first column, so it doubles as the first-item
				// flag for commas; for example, {A=1,B=2} gives INSERT INTO t(A,B)VALUES(?,?) with
				// parameters 1 and 2, in the map's iteration order.
				if(params.size()>0){
					sql.append(",");
					marks.append(",");
				}
				sql.append(entry.getKey());
				marks.append("?");
				params.add(entry.getValue());
			}
			sql.append(")VALUES(").append(marks).append(")");
			break;
		}
		case UPDATE:
			sql.append("UPDATE ").append(table).append(" SET ");
			for(Iterator itr=values.entrySet().iterator();itr.hasNext();){
				Map.Entry entry=(Map.Entry)itr.next();
				if(params.size()>0)sql.append(",");
				sql.append(entry.getKey()).append("=?");
				params.add(entry.getValue());
			}
			sql.append(" WHERE ").append(keyColumn).append("=?");
			// The WHERE parameter comes last, after the SET values; passing oldKey lets the key
			// column itself be given a new value.
			params.add(oldKey!=null?oldKey:key);
			break;
		case DELETE:
			sql.append(DB.prepareDeleteStmt(table,keyColumn));
			params.add(key);
			break;
		default:
			throw new IllegalArgumentException("op "+op);
		}
		db.preparedUpdate(sql.toString(),params.toArray(),true);
	}
}
