package com.ralvolor.wcs.server;

import com.solrinix.log.LogWriter;

/**
 * The fields are static but are set by the constructor. The static methods throw
 * NullPointerException until an instance exists, and each new instance replaces them for every
 * caller.
 */
public class AgvClientMagic {
    String ip;

    static JkManager jk;

    static InstAnalyzer analyzer;

    boolean bConnected = false;

    static LogWriter lw;

    public AgvClientMagic(JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
        AgvClientMagic.jk = jk;
        AgvClientMagic.analyzer = analyzer;
        AgvClientMagic.lw = lw;
    }

    /**
     * 按agv编号找到对应车辆并处理mes请求
     */
    public static String mes(String agvjobno, String jobNo, String address, String type) {
        String agvxb = "";
        // Integer.parseInt throws NumberFormatException on a non-numeric agvjobno, and it is not
        // caught here. The cast below throws ClassCastException if the name maps to another device
        // type.
        agvxb = jk.getXZCarID(Integer.parseInt(agvjobno));
        AgvCarByMagic dev = (AgvCarByMagic) jk.findDeviceByName_hl(agvxb);
        if (dev == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            // Returns null when no device is found. If process throws, the result is "" instead.
            return null;
        }
        String test = "";
        try {
            test = dev.process(agvjobno, jobNo, address, type);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return test;

    }

    public static String getDoorStatus(String ump) {
        String result0 = "";
        电控门 e = (电控门) jk.findDeviceByName_hl(ump);
        if (e == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            return null;
        }
        try {
            result0 = e.getStatus();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return result0;
    }

    public static String OpenorClose(String ldd, String info) {
        String result0 = "";

        电控门 e = (电控门) jk.findDeviceByName_hl(ldd);
        if (e == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            return null;
        }
        try {
            e.OpenOrClose(info);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Returns "" when the call was attempted and null when no door matches ldd.
        return result0;
    }

    /**
     * Each matching type marks a completed action: removestatus 0 sets 取货完成 and 1 sets 放货完成. Any
     * other value leaves the result false. 压机 always gets 放货完成. The checks are separate ifs, so
     * every type the device matches is applied.
     */
    public static boolean requestAct(String devName) {
        boolean result = false;
        DeviceFacade mach = jk.findDeviceByName_hl(devName);
        if (mach == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            return result;
        }
        if (mach instanceof 混料机) {
            混料机 o = (混料机) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }

        if (mach instanceof 困料货位) {
            困料货位 o = (困料货位) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        if (mach instanceof 压机) {
            压机 o = (压机) mach;
            o.放货完成 = true;
            result = true;
        }
        if (mach instanceof 压制退料位) {
            压制退料位 o = (压制退料位) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        if (mach instanceof 压制码垛机械手满垛工位) {
            压制码垛机械手满垛工位 o = (压制码垛机械手满垛工位) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        if (mach instanceof 压制码垛机械手空盘垛工位) {
            压制码垛机械手空盘垛工位 o = (压制码垛机械手空盘垛工位) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        if (mach instanceof 托盘对接位) {
            托盘对接位 o = (托盘对接位) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                // 放货完成 is set even when the request is refused. Acceptance needs a positive pallet
                // code different from the last one; for example, 托盘码 5 with last_托盘码 5 returns
                // false.
                if (o.托盘码 != o.last_托盘码 && o.托盘码 > 0) {
                    o.removestatus = 1;
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        if (mach instanceof 托盘存储线) {
            托盘存储线 o = (托盘存储线) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }

        lw.debug("AGV请求离开,设备：" + devName + ",反馈：" + result);

        return result;
    }
}
