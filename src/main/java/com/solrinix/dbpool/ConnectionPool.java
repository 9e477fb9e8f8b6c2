/*
 * Keeps returned JDBC connections in a first-in, first-out list and hands them out again, opening
 * a new one through DriverManager when none is free. The constructor copies every property except
 * driver and url into the connect properties and adds user and password when given. It also loads
 * the driver class by name so the class can register with DriverManager. The list is guarded by
 * its own monitor, and new connections are opened outside that lock.
 */
package com.solrinix.dbpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

/**
 * JDBC连接池。属性：driver 驱动类，url 连接地址，其余属性原样交给驱动
 */
public class ConnectionPool{
	private final Properties props;
	private final Properties connectProps=new Properties();
	private final LinkedList<Connection> free=new LinkedList<Connection>();

	/**
	 * @param user 用户名，可为null
	 * @param password 口令，可为null
	 * @param props 至少含url
	 */
	public ConnectionPool(String user,String password,Properties props){
		this.props=props;
		for(String key:props.stringPropertyNames()){
			if(!key.equals("driver")&&!key.equals("url")){
				connectProps.setProperty(key,props.getProperty(key));
			}
		}
		if(user!=null)connectProps.setProperty("user",user);
		if(password!=null)connectProps.setProperty("password",password);
		String driver=props.getProperty("driver");
		if(driver!=null){
			try{
				Class.forName(driver);
			}catch(ClassNotFoundException exp){
				throw new IllegalArgumentException("JDBC driver not found: "+driver,exp);
			}
		}
	}

	public String getProperty(String key){
		return props.getProperty(key);
	}

	/**
	 * 取一个空闲连接，没有时新建
	 */
	public Connection getConnection()throws SQLException{
		synchronized(free){
			while(!free.isEmpty()){
				Connection conn=free.removeFirst();
				// Closed connections found in the list are dropped, and the search goes on.
				if(!conn.isClosed())return conn;
			}
		}
		return DriverManager.getConnection(props.getProperty("url"),connectProps);
	}

	/**
	 * 归还连接
	 */
	public void freeConnection(Connection conn){
		synchronized(free){
			free.addLast(conn);
		}
	}

	/**
	 * 关闭所有空闲连接
	 */
	public void release(){
		synchronized(free){
			for(Connection conn:free){
				try{
					conn.close();
				}catch(SQLException exp){
				}
			}
			free.clear();
		}
	}
}
