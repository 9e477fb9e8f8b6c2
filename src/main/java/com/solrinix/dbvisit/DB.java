/*
 * Runs queries and updates through a ConnectionPool, taking one connection per call and handing it
 * back in a finally block. Queries return rows as Vectors, holding either JDBC objects or strings.
 * Updates run under autocommit or in one transaction that is committed at the end or rolled back
 * on an SQLException. Each SQLException is rethrown as a RuntimeException whose message ends with
 * the failing SQL.
 */
package com.solrinix.dbvisit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import com.solrinix.dbpool.ConnectionPool;

/**
 * 通过连接池执行SQL。出错时抛出RuntimeException(原因为SQLException)
 */
public class DB{
	/** getSingleField在没有数据或值为SQL NULL时的返回值 */
	public static Object NULL=new Object();
	private final ConnectionPool pool;

	public DB(ConnectionPool pool){
		this.pool=pool;
	}

	public ConnectionPool getPool(){
		return pool;
	}

	/**
	 * @return "DELETE FROM table WHERE keyColumn=?"
	 */
	public static String prepareDeleteStmt(String table,String keyColumn){
		return "DELETE FROM "+table+" WHERE "+keyColumn+"=?";
	}

	private static void setParams(PreparedStatement ps,Object params)throws SQLException{
		// An Object[] binds one value per placeholder starting at 1; any other non-null value
		// binds only placeholder 1, and null binds nothing.
		if(params instanceof Object[]){
			Object[] arr=(Object[])params;
			for(int ii=0;ii<arr.length;ii++){
				ps.setObject(ii+1,arr[ii]);
			}
		}else if(params!=null){
			ps.setObject(1,params);
		}
	}

	private static RuntimeException wrap(SQLException exp,String sql){
		return new RuntimeException(exp.getMessage()+" ["+sql+"]",exp);
	}

	/**
	 * @return 第一行第一列的值；没有数据或为SQL NULL时返回NULL
	 */
	public Object getSingleField(String sql,Object[] params){
		List<List> rows=query(sql,params,false);
		// An empty result and an SQL NULL both map to the sentinel, so callers test one identity,
		// value==DB.NULL.
		if(rows.isEmpty())return NULL;
		Object value=rows.get(0).get(0);
		return value==null?NULL:value;
	}

	/**
	 * @return 以param为参数执行查询是否有数据
	 */
	public boolean hasAnyData(String sql,Object param){
		return !query(sql,new Object[]{param},false).isEmpty();
	}

	/**
	 * @return 表table中是否有keyColumn等于value的行
	 */
	public boolean hasAnyData(String table,String keyColumn,Object value){
		return hasAnyData("SELECT 1 FROM "+table+" WHERE "+keyColumn+"=?",value);
	}

	/**
	 * @return 查询结果，每行一个List，值为String
	 */
	public List<List> getVDataWithException(String sql){
		return query(sql,null,true);
	}

	/**
	 * @return 带参数查询的结果，每行一个List，值为String
	 */
	public List<List> getVDataWithPrepareStatement(String sql,Object[] params){
		return query(sql,params,true);
	}

	private List<List> query(String sql,Object[] params,boolean asString){
		Connection conn=null;
		try{
			conn=pool.getConnection();
			PreparedStatement ps=conn.prepareStatement(sql);
			try{
				setParams(ps,params);
				ResultSet rs=ps.executeQuery();
				int cols=rs.getMetaData().getColumnCount();
				// 用Vector：结果原样送到客户端（JkbViewer放入表格模型）
				List<List> rows=new Vector<List>();
				while(rs.next()){
					List<Object> row=new Vector<Object>(cols);
					for(int ii=1;ii<=cols;ii++){
						row.add(asString?rs.getString(ii):rs.getObject(ii));
					}
					rows.add(row);
				}
				return rows;
			}finally{
				ps.close();
			}
		}catch(SQLException exp){
			throw wrap(exp,sql);
		}finally{
			// Query connections go straight back to the pool, with autocommit left untouched,
			// unlike free.
			if(conn!=null)pool.freeConnection(conn);
		}
	}

	/**
	 * 执行带参数的更新
	 * @param params Object[]或单个参数
	 * @param inTransaction 是否在事务中执行(出错回滚)
	 */
	public void preparedUpdate(String sql,Object params,boolean inTransaction){
		// Wraps params as a one-element batch, so an Object[] here is one row of parameters, not
		// several rows.
		batchUpdate(sql,new Object[]{params},inTransaction);
	}

	/**
	 * 在一个事务中以每组参数执行一次sql
	 * @param paramRows 每个元素为一组参数(Object[])
	 */
	public void batchUpdate(String sql,Object[] paramRows){
		batchUpdate(sql,paramRows,true);
	}

	private void batchUpdate(String sql,Object[] paramRows,boolean inTransaction){
		Connection conn=null;
		try{
			conn=pool.getConnection();
			// Outside a transaction each executeUpdate commits on its own, so an error leaves
			// earlier rows in place.
			conn.setAutoCommit(!inTransaction);
			PreparedStatement ps=conn.prepareStatement(sql);
			try{
				for(Object params:paramRows){
					setParams(ps,params);
					ps.executeUpdate();
				}
				if(inTransaction)conn.commit();
			}finally{
				ps.close();
			}
		}catch(SQLException exp){
			// Undoes every row run so far; if getConnection itself failed, conn is null and
			// nothing happens.
			rollback(conn,inTransaction);
			throw wrap(exp,sql);
		}finally{
			if(conn!=null)free(conn);
		}
	}

	/**
	 * 依次执行多条SQL
	 * @param inTransaction 是否在一个事务中执行(出错全部回滚)
	 */
	public void updateDataWithException(List<String> sqls,boolean inTransaction){
		Connection conn=null;
		// Declared outside the loop so the wrapped exception names the statement that failed; it
		// stays null if no connection was obtained.
		String sql=null;
		try{
			conn=pool.getConnection();
			conn.setAutoCommit(!inTransaction);
			Statement stmt=conn.createStatement();
			try{
				for(String each:sqls){
					sql=each;
					stmt.executeUpdate(sql);
				}
				if(inTransaction)conn.commit();
			}finally{
				stmt.close();
			}
		}catch(SQLException exp){
			rollback(conn,inTransaction);
			throw wrap(exp,sql);
		}finally{
			if(conn!=null)free(conn);
		}
	}

	/**
	 * 恢复自动提交后放回连接池
	 */
	private void free(Connection conn){
		try{
			// Autocommit is restored because batchUpdate and updateDataWithException may have
			// switched it off before the connection goes back.
			conn.setAutoCommit(true);
		}catch(SQLException exp){
		}
		pool.freeConnection(conn);
	}

	private static void rollback(Connection conn,boolean inTransaction){
		if(conn==null||!inTransaction)return;
		try{
			conn.rollback();
		}catch(SQLException exp){
		}
	}

	/**
	 * 关闭连接池中的连接
	 */
	public void release(){
		pool.release();
	}
}
