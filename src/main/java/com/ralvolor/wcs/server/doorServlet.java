/*
 * Servlet through which AGVs read and drive a door. GET looks up the status for the door id in the
 * last path segment, parses it as a JSON object and returns it wrapped in a one-element JSON
 * array. POST checks every request parameter value: "open" calls OpenorClose with "0" and "close"
 * calls it with "1", and the response body is always empty.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.mcs.server.InstructionListener;
import com.solrinix.log.LogWriter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class doorServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    InstructionListener instLsnr;
    InstAnalyzer analyzer;

    JkManager jk;
    String doorsId = "AD101";

    /**
     * Default log writer. The three-argument constructor replaces it with the one passed in.
     */
    LogWriter lw = new LogWriter("Axis",new File("D:\\tomcatLogs\\agvdoor"),"{yyMM\\dd}agvdoor.log");

    /**
     * Constructor of the object.
     */
    public doorServlet() {
        super();
    }

    /**
     * Sets level 3 on the writer passed in, which also affects any other user of that writer.
     */
    public doorServlet( JkManager jk, InstAnalyzer analyzer,LogWriter lw) {
        super();
        this.jk = jk;
        this.analyzer = analyzer;
        this.lw = lw;
        this.lw.setLogLevel(3);
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //读取门机信息
        String queryString  = request.getQueryString();
        String requestURI= request.getRequestURI();
        PrintWriter writer = response.getWriter();
        String strLastSegment = StringUtils.substringAfterLast(requestURI, "/");

        String result="";
        JSONObject doorstatus = JSON.parseObject(AgvClientMagic.getDoorStatus(strLastSegment));
        JSONArray jsonArray = new JSONArray();
        // Wrapped in an array so the reply is always a list of one status object.
        jsonArray.add(doorstatus);
        writer.write(jsonArray.toString());

    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //获取url请求中的信息，写到电报中
        String queryString  = request.getQueryString();
        String requestURI= request.getRequestURI();
        PrintWriter writer = response.getWriter();
        String strLastSegment = StringUtils.substringAfterLast(requestURI, "/");

        String result="";
        // Parameter names are ignored and only values matter. For example, ?a=open&b=close opens
        // and then closes the door.
        Enumeration enu=request.getParameterNames();
        while(enu.hasMoreElements()){
            String paraName=(String)enu.nextElement();
            String inManager=request.getParameter(paraName);
            if("open".equals(inManager)){
                // Success is logged and 200 set right after the call, without looking at any
                // result.
                AgvClientMagic.OpenorClose(strLastSegment,"0");
                lw.log("AGV请求开门，反馈成功" , 3);
                lw.debug("AGV请求开门，反馈成功");
                response.setStatus(HttpServletResponse.SC_OK);
            }
            if("close".equals(inManager)) {
                AgvClientMagic.OpenorClose(strLastSegment, "1");
                lw.log("AGV请求关门，反馈成功" , 3);
                lw.debug("AGV请求关门，反馈成功");
                response.setStatus(HttpServletResponse.SC_OK);
            }
        }
        // Body is always empty. If no value matched, the status stays at the container default.
        writer.write(result);

    }

}
