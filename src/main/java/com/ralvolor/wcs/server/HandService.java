/*
 * Serves HTTP requests by choosing an action from the cmd parameter. The "dl" command checks the
 * password and opens a session. Every other command needs an existing session, and without one the
 * "未登录" error message becomes the reply. Each maintenance command calls a static JkManager
 * operation and wraps its boolean result as {"success":…,"message":…}. A missing cmd, a known cmd
 * with missing login fields, or an unknown cmd gets the default reply "缺少必要参数".
 */
package com.ralvolor.wcs.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.ralvolor.mcs.server.Authorization;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public final class HandService extends HttpServlet {

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String cmd = req.getParameter("cmd");
		String re = "缺少必要参数";
		System.out.println("cmd:"+cmd);
		if(cmd != null) {
			try {
				if( cmd.equals("dl") ) { // 登录,则不过滤
					String u = req.getParameter("u");
					String p = req.getParameter("p");
					// Both u and p must be present, but only the password is checked. If either is
					// missing, the default reply is written.
					if( u != null && p != null) {
						if (Authorization.checkPassword(p.getBytes())) {
							req.getSession(true);
							re = testdl();
						} else {
							re = feedBack(false, "密码错误");
						}
					}
					
					resp.setCharacterEncoding("UTF-8");
					resp.getWriter().write(re);
					return;
				}
				
				// getSession(false) never creates a session, so only clients that have logged in
				// get past this point.
				if (req.getSession(false) == null) {
					throw new IllegalAccessException("未登录");
				}
				if( cmd.equals("CleanMain") ) { 
					// 一体机清洗机维护
					String producer = req.getParameter("producer");
					// The parameter "mode" is passed as failedPutStorage and "status" as should.
					String failedPutStorage = req.getParameter("mode");
					String should = req.getParameter("status");
					re = CleanMain(producer,failedPutStorage,should);
				} else if( cmd.equals("CleanStorageWeight") ){
					// 一体机清洗机储料仓称重
					String producer = req.getParameter("producer");
					re = CleanStorageWeight(producer);
				} else if( cmd.equals("CarvingUpVirtualOutStorage") ) { 
					// 一体机刻字机上料虚拟库出库
					String producer = req.getParameter("producer");
					// The parameter "quantity" is passed to JkManager as depotNo.
					String depotNo = req.getParameter("quantity");
					re = CarvingUpVirtualOutStorage(producer, depotNo);
				} else if( cmd.equals("CarvingUpReleaseAgain") ) {
					// 一体机刻字上料位再次放货
					String producer = req.getParameter("producer");
					System.out.println("ssssssss:"+producer);
					re = CarvingUpReleaseAgain(producer);
				}
			} catch (Exception e) {
				// Any error becomes the reply body: its message if there is one, or else
				// toString().
				e.printStackTrace();
				if(e.getMessage()==null)
					e.printStackTrace();
				re = e.getMessage();
				if( re == null ) {
					re = e.toString();
				}
			} 
		}
		
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(re);
	}

	/**
	 * 一体机清洗机维护
	 */
	public String CleanMain(String producer, String failedPutStorage, String should) {

		Boolean result = false;

		result = JkManager.一体机清洗机维护(producer,failedPutStorage,should);

		if (result) {
			return feedBack(result, "wcs服务端执行成功");
		}else {
			return feedBack(result, "wcs服务端执行失败");
		}
		
	}

	/**
	 * 一体机清洗机储料仓称重
	 */
	public String CleanStorageWeight(String equipNo) {
		
		Boolean result = false;
		
		result = JkManager.一体机储料仓称重(equipNo);
		
		if (result) {
			return feedBack(result, "wcs服务端执行成功");
		}else {
			return feedBack(result, "wcs服务端执行失败");
		}
	}

	/**
	 * 一体机刻字机上料虚拟库出库
	 */
	public String CarvingUpVirtualOutStorage(String equipNo, String depotNo) {
		
		Boolean result = false;

		result = JkManager.一体机刻字机上料虚拟库出库(equipNo, depotNo);

		if (result) {
			return feedBack(result, "wcs服务端执行成功");
		} else {
			return feedBack(result, "wcs服务端执行失败");
		}
		
	}

	/**
	 * 一体机刻字上料位再次放货
	 */
	public String CarvingUpReleaseAgain(String equipNo) {

		Boolean result = false;

		result = JkManager.一体机刻字上料位再次放货(equipNo);

		if (result) {
			return feedBack(result, "wcs服务端执行成功");
		} else {
			return feedBack(result, "wcs服务端执行失败");
		}

	}

	
	// 登录成功的回复
	public String testdl() {
		boolean isOK = true;
		return feedBack(isOK, "ok");
	}
	
	private String feedBack(Boolean isOK, String msg,JsonArray cpxx) {
		return Json.object().add("success", isOK).add("message", msg).add("cpxx", cpxx).toString();
	}
	private String feedBack(Boolean isOK, String msg) {
		// Builds, for example, {"success":false,"message":"密码错误"}.
		return Json.object().add("success", isOK).add("message", msg).toString();
	}
}
