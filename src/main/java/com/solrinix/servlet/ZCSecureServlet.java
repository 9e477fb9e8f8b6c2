/*
 * Reads each POST body as an object stream holding catalog, operation code, parameter and user,
 * with classes checked against a filter. The request goes to login, or to getObject2Applet once
 * exceptUser accepts the user and address. The result, or the message of any thrown or returned
 * exception, is wrapped in ObjectFromServlet, serialized into memory and written back. init builds
 * the daily logger and, when db.url is given, the database and optional schema; destroy releases
 * both.
 */
package com.solrinix.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;

/**
 * 接收RemoteAccesser提交的请求(目录,操作码,参数,用户)，交给子类处理，并把结果或错误作为ObjectFromServlet写回；
 * 子类作为结果返回的异常也是错误，其信息写回。
 * 目录LOGIN的请求交给login，其余在exceptUser通过后交给getObject2Applet。
 * 初始化参数：log.path 日志目录；db.driver、db.url、db.user、db.password 数据库(有db.url时才建立db)；
 * db.schema 建表脚本(库中还没有它的第一个表时执行)。
 */
public abstract class ZCSecureServlet extends ASService{
	/** 登录请求的目录 */
	public static final int LOGIN=0;
	/** 请求中只读入JDK和本系统的类 */
	private static final ObjectInputFilter REQUEST_CLASSES=ObjectInputFilter.Config.createFilter("java.base/*;java.**;com.ralvolor.**;com.solrinix.**;!*");
	protected DB db;
	protected LogWriter logger;
	/**
	 * When true, doPost logs every request at level 2; nothing here sets it.
	 */
	protected boolean DEBUG;

	public void init(ServletConfig config)throws ServletException{
		super.init(config);
		String path=getInitParameter("log.path");
		// getRealPath can return null, which is why there is a final fallback to the working
		// directory.
		if(path==null)path=getServletContext().getRealPath(".");
		if(path==null)path=".";
		// Gives one subdirectory per year and month and one file per day, named after the servlet.
		logger=new LogWriter(getServletName(),new File(path),"{yyMM\\dd}"+getServletName()+".log");
		String url=getInitParameter("db.url");
		if(url!=null){
			Properties prop=new Properties();
			prop.setProperty("url",url);
			String driver=getInitParameter("db.driver");
			if(driver!=null)prop.setProperty("driver",driver);
			db=new DB(new ConnectionPool(getInitParameter("db.user"),getInitParameter("db.password"),prop));
			String schema=getInitParameter("db.schema");
			if(schema!=null)createTables(new File(schema));
		}
		// Runs after logger and db exist so subclasses can use them.
		initialize();
	}

	/**
	 * 库中还没有脚本的第一个表时执行建表脚本：语句以;结尾，以--开头的行是注释
	 */
	private void createTables(File script)throws ServletException{
		List<String> sqls=new ArrayList<String>();
		try{
			StringBuilder sb=new StringBuilder();
			for(String line:Files.readAllLines(script.toPath(),StandardCharsets.UTF_8))
				if(!line.trim().startsWith("--"))sb.append(line).append('\n');
			for(String sql:sb.toString().split(";"))
				if(!sql.trim().isEmpty())sqls.add(sql.trim());
		}catch(IOException e){
			throw new ServletException("建表脚本读取失败："+script,e);
		}
		try{
			// The table name is the third word of the first statement, so "CREATE TABLE stock (id
			// INT)" gives stock. Any runtime exception from the count query is taken as a missing
			// table and runs the whole script. An empty script makes get(0) throw.
			db.getSingleField("SELECT COUNT(*) FROM "+sqls.get(0).split("\\s+")[2],null);
		}catch(RuntimeException noTable){
			db.updateDataWithException(sqls,true);
		}
	}

	/**
	 * 在init的最后调用
	 */
	protected abstract void initialize();

	/**
	 * @return 是否接受该用户从该地址来的请求
	 */
	protected abstract boolean exceptUser(String user,String ip);

	protected abstract Object getObject2Applet(int catalog,int opr,Object param,String user,String ip,
		HttpServletResponse res)throws Exception;

	protected abstract Object login(HttpServletRequest req,int opr,Object param,String user,String ip)throws Exception;

	protected void doPost(HttpServletRequest req,HttpServletResponse res)throws ServletException,IOException{
		ObjectInputStream in=new ObjectInputStream(req.getInputStream());
		// Set before any readObject, so a class outside the patterns fails with
		// InvalidClassException and gets a 400 reply.
		in.setObjectInputFilter(REQUEST_CLASSES);
		int catalog,opr;
		Object param;
		String user;
		try{
			// Fields are read in a fixed order: two ints, the parameter, then the user name. Other
			// IOExceptions, and a user that is not a String, are not caught here and leave doPost.
			catalog=in.readInt();
			opr=in.readInt();
			param=in.readObject();
			user=(String)in.readObject();
		}catch(ClassNotFoundException|InvalidClassException exp){
			res.sendError(HttpServletResponse.SC_BAD_REQUEST,exp.toString());
			return;
		}
		String ip=req.getRemoteAddr();
		if(DEBUG){
			logger.log(user+"@"+ip+" "+catalog+"/"+opr+" "+param,2);
		}
		ObjectFromServlet result;
		try{
			Object value;
			if(catalog==LOGIN){
				value=login(req,opr,param,user,ip);
			}else if(exceptUser(user,ip)){
				value=getObject2Applet(catalog,opr,param,user,ip,res);
			}else{
				throw new IllegalAccessException(user+" from "+ip);
			}
			// A returned exception is handled exactly like a thrown one.
			if(value instanceof Exception)throw (Exception)value;
			result=new ObjectFromServlet(true,value);
		}catch(Exception exp){
			logger.log(exp,user+"@"+ip+" "+catalog+"/"+opr,1);
			result=new ObjectFromServlet(false,exp.getMessage()!=null?exp.getMessage():exp.toString());
		}
		byte[] bytes;
		try{
			// A result that cannot be serialized becomes an error reply carrying the exception
			// text.
			bytes=toBytes(result);
		}catch(IOException exp){
			logger.log(exp,"reply "+catalog+"/"+opr,1);
			bytes=toBytes(new ObjectFromServlet(false,exp.toString()));
		}
		res.setContentType(RemoteAccesser.CONTENT_TYPE);
		// Serializing into memory first is what lets the exact content length be set.
		res.setContentLength(bytes.length);
		res.getOutputStream().write(bytes);
	}

	private static byte[] toBytes(ObjectFromServlet result)throws IOException{
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		ObjectOutputStream out=new ObjectOutputStream(buf);
		out.writeObject(result);
		out.close();
		return buf.toByteArray();
	}

	public void destroy(){
		if(db!=null){
			db.release();
		}
		if(logger!=null){
			logger.stop();
		}
		super.destroy();
	}
}
