/*
 * Optionally binds the request being served to the handling thread. Code called during service can
 * then fetch it through the static getCachedRequest instead of having it passed along.
 */
package com.solrinix.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet基类：cacheRequestInThreadLocal为true时，处理请求期间可由getCachedRequest()取得当前请求
 */
public abstract class ASService extends HttpServlet{
	private static final ThreadLocal<HttpServletRequest> cachedRequest=new ThreadLocal<HttpServletRequest>();
	protected boolean cacheRequestInThreadLocal;

	/**
	 * @return 当前线程正在处理的请求，没有时为null
	 */
	public static HttpServletRequest getCachedRequest(){
		return cachedRequest.get();
	}

	protected void service(HttpServletRequest req,HttpServletResponse res)throws ServletException,IOException{
		if(!cacheRequestInThreadLocal){
			super.service(req,res);
			return;
		}
		cachedRequest.set(req);
		try{
			super.service(req,res);
		}finally{
			// Cleared in finally so a pooled thread keeps no request after handling, including
			// after an error.
			cachedRequest.remove();
		}
	}
}
