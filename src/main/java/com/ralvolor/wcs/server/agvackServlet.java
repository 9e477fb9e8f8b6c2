/*
 * Servlet that answers an AGV leave request. POST passes the last URI path segment to requestAct
 * and replies 200 when it returns true or 400 otherwise, logging each outcome at level 3. GET only
 * echoes the context path.
 */
package com.ralvolor.wcs.server;

import com.solrinix.log.LogWriter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class agvackServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    LogWriter lw;
    public agvackServlet() {
        super();
        // Each servlet instance creates its own log writer, with a date pattern in the file name,
        // and logs at level 3.
        lw = new LogWriter("Axis",new File("D:\\tomcatLogs\\agvack"),"{yyMM\\dd}Agvack.log");
        lw.setLogLevel(3);
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.getWriter().append("Served at: ").append(request.getContextPath());
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String queryString  = request.getQueryString();
        String requestURI= request.getRequestURI();
        PrintWriter writer = response.getWriter();

        String strLastSegment = StringUtils.substringAfterLast(requestURI, "/");

        // The whole last path segment, with no splitting, is the key passed to requestAct.
        boolean result = AgvClientMagic.requestAct(strLastSegment);

        if (result)
        {
            lw.log("AGV请求离开，反馈成功 "+strLastSegment , 3);
            lw.debug("AGV请求离开，反馈成功 "+strLastSegment );
            // Only the status code carries the answer; no body is written.
            response.setStatus(HttpServletResponse.SC_OK);
        }else {
            lw.log("AGV请求离开，反馈失败 "+strLastSegment , 3);
            lw.debug("AGV请求离开，反馈失败 "+strLastSegment );
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
