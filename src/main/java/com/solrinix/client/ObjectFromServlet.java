/*
 * Holds the server's reply to one request: an immutable success flag and a value. RemoteAccesser
 * also builds failed instances locally, with an error message String as the value.
 */
package com.solrinix.client;

import java.io.Serializable;

/**
 * 服务端对一次请求的答复：是否成功，及返回值（失败时为错误信息）
 */
public class ObjectFromServlet implements Serializable{
	private static final long serialVersionUID=1L;
	private final boolean success;
	private final Object returnedValue;

	public ObjectFromServlet(boolean success,Object returnedValue){
		this.success=success;
		this.returnedValue=returnedValue;
	}

	public boolean isSuccess(){
		return success;
	}

	/**
	 * @return 返回值；失败时为错误信息(String)
	 */
	public Object getReturnedValue(){
		return returnedValue;
	}

	public String toString(){
		return success+":"+returnedValue;
	}
}
