/*
 * HTTP endpoint that reads a device, instruction number and type from the last URI path segment.
 * It passes them to the AGV client's mes call and writes the returned string back with a header
 * allowing any origin. POST is handled by the same code as GET.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.InstructionListener;
import com.solrinix.log.LogWriter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class agvServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    InstructionListener instLsnr;
    InstAnalyzer analyzer;
    JkManager jk;
    LogWriter lw;
    String ip;

    public agvServlet() {
        super();
    }
    /**
     * Stores ip, jk, analyzer and lw. instLsnr stays null.
     */
    public agvServlet(String ip,JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
        super();
        this.ip = ip;
        this.jk = jk;
        this.analyzer = analyzer;
        this.lw = lw;

        System.out.println("ip:"+ip);
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String queryString  = request.getQueryString();
        String requestURI= request.getRequestURI();
        PrintWriter writer = response.getWriter();
        String strLastSegment = StringUtils.substringAfterLast(requestURI, "/");
        // 路径末段格式：设备-指令编号-类型
        String[] ids = strLastSegment.split("-");
        String device = ids[0];
        String zlbh = ids[1];
        String type = ids[2];
        System.out.println("zlbh:"+zlbh);
        System.out.println("device:"+device);
        System.out.println("type:"+type);
        String result = AgvClientXZ.mes(zlbh, device, type);
        System.out.println("doget");
        // Lets browser pages on other origins read the reply.
        response.setHeader("Access-Control-Allow-Origin", "*");
        writer.write(result);

    }

    /**
     * Call the doGet method
     *
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        System.out.println("dopost");
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Header is set here and again inside doGet, which does all the work.
        doGet(request, response);
    }
}
