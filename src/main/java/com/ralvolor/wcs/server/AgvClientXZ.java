/*
 * Static entry points for XZ vehicles and doors, routing requests to devices looked up by name
 * through the JkManager. The constructor stores jk and lw in static fields that the static methods
 * rely on, so it must run before any call; analyzer stays per instance. mes maps the AGV number to
 * a device name, casts the device to AgvCarByXZ and returns its process reply. A device that is
 * not found, or an exception thrown during the call, yields null.
 */
package com.ralvolor.wcs.server;

import com.solrinix.log.LogWriter;

public class AgvClientXZ {
    String ip;

    static JkManager jk;
    InstAnalyzer analyzer;

    boolean bConnected = false;
    static LogWriter lw;

    public AgvClientXZ(JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
        AgvClientXZ.jk = jk;
        this.analyzer = analyzer;
        AgvClientXZ.lw = lw;
    }


    /**
     * 按agv编号找到对应车辆并处理mes请求
     */
    public static String mes(String agvjobno, String address, String type) {
        String agvxb = "";
        // parseInt throws NumberFormatException for a non-numeric agvjobno, and it is not caught
        // here.
        agvxb = jk.getXZCarID(Integer.parseInt(agvjobno));
        System.out.println("car:" + agvxb);
        AgvCarByXZ dev = (AgvCarByXZ) jk.findDeviceByName_hl(agvxb);
        if (dev == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            return null;
        }
        String test = "";
        try {
            // Only agvjobno, address and type are forwarded; AgvCarByXZ.process uses agvjobno as
            // the job number for its instruction lookup.
            test = dev.process(agvjobno, address, type);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        return test;

    }

    public static String getDoorStatus(String ump) {
        String result0 = "";
        u7535u63a7u95e8 e = (u7535u63a7u95e8) jk.findDeviceByName_hl(ump);
        if (e == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            return null;
        }
        try {
            result0 = e.getStatus();
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        return result0;
    }

    public static String OpenorClose(String ldd, String info) {
        String result0 = "";

        u7535u63a7u95e8 e = (u7535u63a7u95e8) jk.findDeviceByName_hl(ldd);
        if (e == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            return null;
        }
        try {
            e.OpenOrClose(info);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        // Returns "" on success, and null when no door matches ldd or the call throws.
        return result0;
    }

}
