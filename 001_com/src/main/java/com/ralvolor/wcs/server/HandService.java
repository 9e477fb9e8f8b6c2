/*
 * Serves HTTP requests for the AGV interface: each call's non-empty parameters are logged with the
 * "p" value masked, then the "cmd" parameter picks a handler. "dl" checks the password and answers
 * at once with a success/message JSON, while "notifyTrafficTask" passes the AGV code, traffic
 * point, method and request code to JkManager and answers with a code/message/reqcode/data JSON.
 * An unknown or absent cmd gets the plain missing-parameter text, and any exception's message
 * becomes the response body.
 */
package com.ralvolor.wcs.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.ralvolor.mcs.server.Authorization;
import com.solrinix.log.LogWriter;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HAGV 服务端
 *
 */
public final class HandService extends HttpServlet
{
	/**
	 * Shared by every request thread; level 3 is the level used for the parameter log entry in
	 * service.
	 */
	static LogWriter lw = new LogWriter("HXAGV", new File("D:\\tomcatLogs\\HXAGV"), "{yyMM\\dd}agvservice.log");

	static
	{
		lw.setLogLevel(3);
	}

	@Override
	public void init(ServletConfig arg0) throws ServletException
	{
		super.init(arg0);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Map<String, String> params = new HashMap<>();
		// The returned map holds only parameters with non-empty values, so blank fields never
		// reach the log line.
		params = this.getAllRequestParam(request);
		String logInput = "";
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			// 密码不写入日志
			String value = "p".equals(entry.getKey()) ? "***" : entry.getValue();
			System.out.println(entry.getKey() + "--->" + value);
			// Builds "key=value;" pairs, e.g. cmd=dl and p=secret give "cmd=dl;p=***;" in
			// whichever order the HashMap iterates.
			logInput += entry.getKey() + "=" + value + ";";
		}
		lw.log("接收请求参数：" + logInput, 3);
		request.setCharacterEncoding("UTF-8");
		String cmd = request.getParameter("cmd");
		String responseData = "缺少必要参数";
		System.out.println("cmd:" + cmd);
		try
		{
			if (cmd != null)
			{
				if (cmd.equals("dl"))
				{
					String u = request.getParameter("u");
					String p = request.getParameter("p");
					if (u != null && p != null)
					{
						// The password bytes come from the platform default charset; a valid
						// password yields {"success":true,"message":"ok"}. If u or p is missing,
						// responseData keeps the missing-parameter text, which is still written
						// below.
						responseData = Authorization.checkPassword(p.getBytes()) ? testdl() : feedBack(false, "密码错误");
					}
					response.setCharacterEncoding("UTF-8");
					response.getWriter().write(responseData);
					// Returns here so the dl reply is written only once and skips the dispatch and
					// shared write below.
					return;
				}
				request.getSession(false);
				// AGV -->WMS

				// ①通报小车交通点任务开始（notifyTrafficTask）
				if (cmd.equals("notifyTrafficTask"))
				{
					// 小车编号 agvCode
					String agvCode = request.getParameter("agvcode");
					// 交通点编号 trafficId
					String trafficId = request.getParameter("trafficid");
					// 方法 method
					String method = request.getParameter("method");
					// 请求编码 reqcode
					String reqcode = request.getParameter("reqcode");
					responseData = notifyTrafficTask(agvCode, trafficId, method, reqcode);

				}

			}
		} catch (Exception exc)
		{// 获取详细异常信息
			exc.printStackTrace();
			if (exc.getMessage() == null)
			{
				exc.printStackTrace();
			}
			// Some exceptions carry no message, so toString is used as the fallback to keep the
			// body non-null for the writer.
			responseData = exc.getMessage();
			if (responseData == null)
			{
				responseData = exc.toString();
			}
		}
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(responseData);
	}

	/**
	 * 获取请求参数
	 * 
	 * @param request
	 * @return 非空的请求参数
	 */
	private Map<String, String> getAllRequestParam(HttpServletRequest request)
	{
		Map<String, String> res = new HashMap<String, String>();

		Enumeration<?> temp = request.getParameterNames();

		if (null != temp)
		{
			while (temp.hasMoreElements())
			{
				String en = (String) temp.nextElement();

				res.put(en, request.getParameter(en));
				// Put first, then dropped when the value is null or "", which keeps only non-empty
				// parameters.
				if (null == res.get(en) || "".equals(res.get(en)))
				{
					res.remove(en);
				}

			}
		}

		return res;
	}

	/**
	 ***********************************************************
	 * AGV -->WMS
	 ***********************************************************
	 */

	// ①通报小车交通点任务开始
	// 小车编号 agvCode
	// 交通点编号 trafficId
	// 方法 method
	// 请求编码 reqCode
	public String notifyTrafficTask(String agvCode, String trafficId, String method, String reqCode)
	{

		boolean result = JkManager.notifyTrafficTask(agvCode, trafficId, method, reqCode);
		if (result)
		{
			// The caller's reqCode is echoed back so the AGV side can match the reply to its
			// request; data is always empty here.
			return feedBack("1", "成功", reqCode, "");
		} else
		{
			return feedBack("0", "失败", reqCode, "");
		}
	}

	public String testdl()
	{

		return feedBack(true, "ok");

	}

	private String feedBack(Boolean success, String message, JsonArray cpxx)
	{
		return Json.object().add("success", success).add("message", message).add("cpxx", cpxx).toString();
	}

	private String feedBack(Boolean success, String message)
	{
		return Json.object().add("success", success).add("message", message).toString();
	}

	private String feedBack(String code, String message, String reqcode, String data)
	{
		return Json.object().add("code", code).add("message", message).add("reqcode", reqcode).add("data", data).toString();
	}

}
