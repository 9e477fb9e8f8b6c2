/*
 * Controls a powered door through PLC signals. adviseData keeps the open-limit bit, the
 * close-limit bit and the fault message; getStatus turns the two bits into a JSON status; and
 * OpenOrClose sends an open or close command telegram. getStatus and OpenOrClose are synchronized
 * on the door object, so a status read and a command never interleave. checkState and the periodic
 * methods do nothing beyond a listener cast.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u7535u63a7u95e8 extends TransDevice<Chain> {

    /**
     * Fault texts passed to getError with the error signal code; slots 0 and 19 hold null.
     */
    static final String[] ERROR = {null, "水平运行超时", "升降超时",
            "水平运行变频器报警", "升降变频器报警", "左超限", "右超限", "超高", "超高2", "超高3",
            "未停准", "前超限", "后超限", "光电开关异常", "超重", "方向错误",
            "拔塞钉失败", "上升极限", "下降极限", null, "急停", "未知",
    };

    boolean 入库口 = false;

    boolean 未找到任务时自动托盘退回;

    boolean autoConfirm = false;

    //在下料时 如果未扫码 自动退出
    boolean 未扫码自动退出;

    boolean 开到位;
    boolean 关到位;

    // 最近一次AGV正在执行的指令
    Instruction last_agv正在执行的指令;

    // AGV正在执行的指令
    Instruction agv正在执行的指令;

    Position p_full;
    Position p_empty;
    Position p_pull;

    int agv_phase = 0;

    String ip = "";

    int port;

    String remotetype = "";

    String isstart = "";

    // 暂停标志
    volatile byte pause = 0;

    volatile int in_phase = -1;

    volatile int in_index = -1;

    volatile boolean in_request = false;

    volatile int out_phase = -1;

    volatile int out_index = -1;

    volatile boolean out_request = false;

    //日志
    LogWriter lw;

    // 最近一次自动门清除信号的时间
    protected volatile long 最近清除自动门信号的时间;

    // AGV最近一次试图进入区域的时间
    protected volatile long 最近AGV试图进入区域的时间;

    // AGV最近一次试图离开区域的时间
    protected volatile long 最近AGV试图离开区域的时间;

    //控制锁
    private boolean lock = false;

    /**
     * @param deviceid String
     */
    public u7535u63a7u95e8(String deviceid) {
        // Each door is a Chain with this ID and its own instruction queue.
        super(new Chain(deviceid));
        instQueue = new Queue<>();
    }

    public void checkState() {
    }

    /**
     * 读取或设置暂停标志，参数为null时只返回当前值
     *
     * @return 当前或新的暂停标志
     */
    public Byte pause(Byte pause) {
        // A null argument only reads, so pause(null) returns the current flag. A non-null argument
        // stores the new value and returns it, not the old one.
        byte oldValue = this.pause;
        if (pause == null) {
            return oldValue;
        }
        this.pause = pause;
        return pause;
    }

    public void 定期请求管理系统处理数据() {
        // instLsnr must be a JkManager, or this cast throws ClassCastException; the value is not
        // used further.
        JkManager jkManager = (JkManager) instLsnr;
    }

    public void 定期上报Mes库存() {
    }

    /**
     * 用于接收消息以实现一些通用的操作
     */
    protected void adviseData(String queuename, String signalname, Variant oldVal, Variant newVal) {
        Chain cv = device;
        int curr = newVal.iValue;
        if (debug >= 3) {
            debug("信号 " + signalname + " 当前值＝" + curr);
        }
        if (signalname == "开到位") {
            // Only bit 0 counts; e.g. a word of 5 sets 开到位, and 4 clears it.
            if ((curr & 1) == 1) {
                开到位 = true;
            } else {
                开到位 = false;
            }
        } else if (signalname == "关到位") {
            if ((curr & 1) == 1) {
                关到位 = true;
            } else {
                关到位 = false;
            }
        } else if (signalname == "error") {
            // Faults are set on the chain and emitted only when getError returns a message.
            // Signals other than these three are neither stored nor passed to the superclass.
            String msg = getError(ERROR, curr);
            cv.setErrorMsg(msg);
            if (msg != null) {
                dso.emitError(cv.getID(), msg);
            }
        }
    }


    /**
     * 得到详细的状态信息说明
     *
     * @return String
     */
    public String 获取详细状态信息() {
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
        return sb.toString();
    }

    public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
        super.保存状态到文件(oos);
        // Record order is height, the current AGV instruction, a literal 3 marker, then
        // materialType; 从文件中恢复状态 reads in exactly this order.
        oos.writeInt(height);
        oos.writeObject(agv正在执行的指令);
        oos.writeInt(3);
        oos.writeObject(materialType);
    }

    public void 从文件中恢复状态(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        super.从文件中恢复状态(ois);
        height = ois.readInt();
        // The cast accepts a saved Instruction or null.
        agv正在执行的指令 = (Instruction) ois.readObject();
        // The stored marker is 3, so materialType is read back.
        if (ois.readInt() > 0) {
            materialType = (String) ois.readObject();
        }
    }

    /**
     * 判断该设备当前是否处于联机状态。
     */
    public boolean isOnline() {
        return device.isOnline();
    }

    /**
     * 判断该设备当前是否是空的(当前无托盘)。
     */
    public boolean isEmpty() {
        return device.isEmpty();
    }

    /**
     * 判断该设备当前是否是忙的。
     */
    public boolean isRunning() {
        // Busy if the base class reports busy or the chain has a direction set.
        if (super.isRunning()) {
            return true;
        }
        if (device.getDirection() != null) {
            return true;
        }
        return false;
    }

    /**
     * 门的开关状态：OPEN、CLOSE 或 ERROR
     *
     * @return JSON字符串
     */
    public synchronized String getStatus() {
        JSONObject jsonObject = new JSONObject();
        // Exactly one limit bit must be on: open-only gives OPEN and close-only gives CLOSE, while
        // both on or both off give ERROR.
        if (开到位 && !关到位) {
            jsonObject.put("name", device.getID());
            jsonObject.put("status", "OPEN");
        } else if (!开到位 && 关到位) {
            jsonObject.put("name", device.getID());
            jsonObject.put("status", "CLOSE");
        } else {
            jsonObject.put("name", device.getID());
            jsonObject.put("status", "ERROR");
        }
        return jsonObject.toString();
    }

    /**
     * 开门或关门，"0"为开门，其余为关门
     *
     * @param Start_End String
     */
    public synchronized void OpenOrClose(String Start_End) {
        // Only the exact string "0" opens; any other value, null included, sends the close
        // telegram.
        if ("0".equals(Start_End)) {
            发送命令电报(1, -1, "开门");
        } else {
            发送命令电报(1, -1, "关门");
        }
    }
}
