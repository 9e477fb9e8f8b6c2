/*
 * Posts requests to a servlet with Java serialization and turns every outcome into an
 * ObjectFromServlet. The static user, default address and timeouts are shared by the whole process
 * and should be set before commitRequest. Each call opens a new connection and writes catalog,
 * operation, parameter and user in that order. It then reads back one serialized reply. Transport
 * errors, non-2xx statuses and unreadable replies come back as failed results, not exceptions.
 */
package com.solrinix.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向服务端Servlet(ZCSecureServlet)提交请求。请求以Java序列化方式POST：
 * int目录、int操作码、Object参数、String用户；答复为序列化的ObjectFromServlet。
 * 静态方法使用setRootServlet设定的缺省服务端，实例方法使用构造时给出的地址。
 */
public class RemoteAccesser{
	public static final String CONTENT_TYPE="application/x-java-serialized-object";
	private static String user;
	private static String rootServlet;
	// 调用者只用0号通道
	private static volatile int connectTimeout;
	private static volatile int readTimeout;
	private final String url;

	public RemoteAccesser(String url){
		this.url=url;
	}

	/**
	 * 设定向服务端登录使用的用户名
	 */
	public static void setUser(String user){
		RemoteAccesser.user=user;
	}

	/**
	 * 设定缺省服务端Servlet的地址
	 */
	public static void setRootServlet(String url){
		rootServlet=url;
	}

	public static String getServerURL(){
		return rootServlet;
	}

	public static void setConnectTimeout(int channel,int ms){
		connectTimeout=ms;
	}

	public static void setReadTimeout(int channel,int ms){
		readTimeout=ms;
	}

	/**
	 * 向缺省服务端提交请求
	 */
	public static ObjectFromServlet commitRequest(int catalog,int opr,Object param){
		return new RemoteAccesser(rootServlet).commitRequestInternal(catalog,opr,param,true);
	}

	/**
	 * 提交请求。readReply为false时只确认服务端已接受(HTTP 2xx)，不读答复
	 * @return 答复；连接或服务端出错时为失败及错误信息
	 */
	public ObjectFromServlet commitRequestInternal(int catalog,int opr,Object param,boolean readReply){
		// A null address, as in commitRequest before setRootServlet, fails without opening a
		// connection.
		if(url==null){
			return new ObjectFromServlet(false,"server URL not set");
		}
		HttpURLConnection conn=null;
		try{
			conn=(HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",CONTENT_TYPE);
			ObjectOutputStream out=new ObjectOutputStream(new BufferedOutputStream(conn.getOutputStream()));
			out.writeInt(catalog);
			out.writeInt(opr);
			out.writeObject(param);
			out.writeObject(user);
			// Closing flushes the buffered body; getResponseCode then sends the request and waits
			// for the status.
			out.close();
			int code=conn.getResponseCode();
			// Integer division keeps only the status class: 204/100 is 2 and passes, while 302 or
			// 500 fail with the code, message and address.
			if(code/100!=2){
				return new ObjectFromServlet(false,"HTTP "+code+" "+conn.getResponseMessage()+" ("+url+")");
			}
			InputStream in=new BufferedInputStream(conn.getInputStream());
			try{
				if(!readReply){
					while(in.read()>=0);
					return new ObjectFromServlet(true,null);
				}
				return (ObjectFromServlet)new ObjectInputStream(in).readObject();
			}finally{
				in.close();
			}
		}catch(IOException exp){
			return new ObjectFromServlet(false,exp.toString());
		}catch(ClassNotFoundException exp){
			return new ObjectFromServlet(false,exp.toString());
		}finally{
			if(conn!=null)conn.disconnect();
		}
	}
}
