/*
 * Static entry points that route external requests to devices found by name through the JkManager.
 * The constructor stores jk, analyzer and lw in static fields that every static method uses, so
 * one instance must be created before any of them is called. mes resolves an AGV number to a
 * vehicle and forwards the request to its process method. The door methods read or drive a
 * u7535u63a7u95e8, and requestAct marks a station's pick-up or drop-off as finished. Failures are
 * logged or printed and turned into null or false instead of being thrown, except for
 * number-parsing and casting errors in mes and the door methods.
 */
package com.ralvolor.wcs.server;

import com.solrinix.log.LogWriter;

public class AgvClientMagic {
    String ip;

    static JkManager jk;

    static InstAnalyzer analyzer;

    boolean bConnected = false;

    static LogWriter lw;

    /**
     * Each new instance overwrites the static fields, so the latest construction applies to all
     * callers.
     */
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
        // agvjobno must be a decimal integer, because parseInt throws NumberFormatException
        // outside the try block; the number is mapped to a device name by getXZCarID.
        agvxb = jk.getXZCarID(Integer.parseInt(agvjobno));
        // The device found must be an AgvCarByMagic, otherwise the cast throws ClassCastException.
        AgvCarByMagic dev = (AgvCarByMagic) jk.findDeviceByName_hl(agvxb);
        if (dev == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            // Returns null when no device is found or process throws.
            return null;
        }
        String test = "";
        try {
            // Forwards all four arguments, including agvjobno; any exception becomes a null reply.
            test = dev.process(agvjobno, jobNo, address, type);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        return test;

    }

    public static String getDoorStatus(String ump) {
        String result0 = "";
        // A matching device must be a u7535u63a7u95e8, and its status string is returned
        // unchanged.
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
            // info is passed to the door unchanged.
            e.OpenOrClose(info);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        // Returns "" when the call succeeds and null when no door matches ldd or the call fails.
        return result0;
    }

    /**
     * Marks the station named devName as finished, choosing the flag by removestatus: 0 sets 取货完成,
     * 1 sets 放货完成, and both return true. Any other removestatus leaves the flags untouched and
     * returns false, and an unknown name also returns false.
     */
    public static boolean requestAct(String devName) {
        boolean result = false;
        DeviceFacade mach = jk.findDeviceByName_hl(devName);
        if (mach == null) {
            lw.debug("agv地址对应设备未找到，查看配置文件");
            return result;
        }
        if (mach instanceof u6df7u6599u673a) {
            u6df7u6599u673a o = (u6df7u6599u673a) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }

        if (mach instanceof u56f0u6599u8d27u4f4d) {
            u56f0u6599u8d27u4f4d o = (u56f0u6599u8d27u4f4d) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        // u538bu673a ignores removestatus; it always sets 放货完成 and returns true.
        if (mach instanceof u538bu673a) {
            u538bu673a o = (u538bu673a) mach;
            o.放货完成 = true;
            result = true;
        }
        if (mach instanceof u538bu5236u9000u6599u4f4d) {
            u538bu5236u9000u6599u4f4d o = (u538bu5236u9000u6599u4f4d) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        if (mach instanceof PalletizingStation) {
            PalletizingStation o = (PalletizingStation) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        if (mach instanceof EmptyPalletStackStation) {
            EmptyPalletStackStation o = (EmptyPalletStackStation) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }
        if (mach instanceof u6258u76d8u5bf9u63a5u4f4d) {
            u6258u76d8u5bf9u63a5u4f4d o = (u6258u76d8u5bf9u63a5u4f4d) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                // The drop-off is confirmed only for a new positive pallet code: 托盘码 7 with
                // last_托盘码 3 gives true, while 7 with 7, or a code of 0, gives false even though
                // 放货完成 is already set.
                if (o.托盘码 != o.last_托盘码 && o.托盘码 > 0) {
                    o.removestatus = 1;
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        if (mach instanceof u6258u76d8u5b58u50a8u7ebf) {
            u6258u76d8u5b58u50a8u7ebf o = (u6258u76d8u5b58u50a8u7ebf) mach;
            if (o.removestatus == 0) {
                o.取货完成 = true;
                result = true;
            } else if (o.removestatus == 1) {
                o.放货完成 = true;
                result = true;
            }
        }

        // Logged with the final result for every device that was found; a missing device returns
        // earlier without this line.
        lw.debug("AGV请求离开,设备：" + devName + ",反馈：" + result);

        return result;
    }
}
