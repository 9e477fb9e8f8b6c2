/*
 * Acts as a full-pallet buffer station driven by PLC signals. adviseData records mode, photo-eye,
 * cancel, job type, pallet count, task number and faults into fields, and checkState later acts on
 * them. When the job type is 3, checkState builds an AGV single-leg instruction from this station
 * to the AGV address of preDevice and hands it to the JkManager listener, repeating each round
 * until it is accepted. Pick-up and drop-off completion flags become command telegrams to the PLC.
 * 未自动生成任务原因 carries the last gate or report result into the status page.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 满料暂存位
 */
public class u6ee1u6599u6682u5b58u4f4d extends TransDevice<Chain> {

    /**
     * Fault texts passed to getError with the 故障信息 code; slot 0 holds null.
     */
    static final String[] ERROR = {null, "在席感应异常"};

    /**
     * -1 is the idle value; checkState restores it after each completion telegram.
     */
    int removestatus = -1;

    boolean 入库口 = false;

    boolean 未找到任务时自动托盘退回;

    boolean autoConfirm = false;

    //在下料时 如果未扫码 自动退出
    boolean 未扫码自动退出;

    boolean requestwmsIn = false;

    boolean requestwmsOut = false;

    // 最近一次AGV正在执行的指令
    Instruction last_agv正在执行的指令;

    // AGV正在执行的指令
    Instruction agv正在执行的指令;

    Position p_full;
    Position p_empty;
    Position p_pull;

    int agv_phase = 0;

    // 光电信号有货
    boolean 有货;

    // 生产批号
    int cpbh;

    // 流批信息
    int lpxx;

    // 托盘数量
    int sl;

    // 下料请求
    boolean 下料请求 = false;

    // 空盘请求
    boolean 空盘请求 = false;

    // 贴码完成
    boolean 贴码完成 = false;

    boolean 允许进入 = false;

    // 空盘称重完成
    boolean 空盘称重完成 = false;

    // AGV进入区域
    boolean 进入区域 = false;

    // AGV离开区域
    boolean 离开区域 = false;

    // AGV取货完毕
    boolean 取货完成 = false;

    // AGV放货完毕
    boolean 放货完成 = false;

    // 允许agv取货
    boolean 允许取货 = false;

    // 允许agv放货
    boolean 允许放货 = false;

    // 取消呼叫
    boolean 取消任务 = false;

    // 强制下料
    boolean 强制下料 = false;

    // 强制空盘
    boolean 强制空盘 = false;

    //作业类型
    int taskType = -1;

    // 任务号
    int 任务号;

    // 上次任务号
    int last_上次任务号;

    String lastDevice = "";

    //上一设备
    String preDevice = "";

    //下一设备
    String nextDevice = "";

    /**
     * @param deviceid String
     */
    public u6ee1u6599u6682u5b58u4f4d(String deviceid) {
        // The station is modelled as a Chain carrying this ID, and each station gets its own
        // instruction queue.
        super(new Chain(deviceid));
        instQueue = new Queue<>();
    }

    public void checkState() {
        Chain cv = device;
        // 取货完成
        if (取货完成) {
            // Each completion flag produces one command telegram and is cleared at once, so the
            // telegram is not resent on the next round.
            发送命令电报(1, -1, "取货完成");
            取货完成 = false;
            removestatus = -1;
        }

        // 放货完成
        if (放货完成) {
            发送命令电报(1, -1, "放货完成");
            放货完成 = false;
            removestatus = -1;
        }

        //入库任务
        if (taskType == 3) {
            // Without a device for preDevice there is no AGV target, so nothing is built and
            // taskType stays 3 for the next round.
            if (analyzer.findDeviceByID(preDevice) == null) {
                debug("地址对应设备未找到，查看配置文件");
                return;
            }
            // instLsnr must be a JkManager here; any other listener type fails with
            // ClassCastException.
            JkManager jkManager = (JkManager) instLsnr;

            //生成AGV单工工单
            Instruction agvinstruction = new Instruction();
            agvinstruction.setProducer(cv.getID());
            agvinstruction.setCarrierLoc(cv.getID()); //载车器编号
            agvinstruction.setType("AGV单工");
            //填写备注信息
            agvinstruction.setRemark(cv.getID() + "入库");
            agvinstruction.setWeight(0.0);
            agvinstruction.setAgvPriority(1);

            // The AGV picks up at this station and delivers to the AGV address mapped from
            // preDevice.
            agvinstruction.setStartAddr(cv.getID());
            agvinstruction.setPutDevice(analyzer.findAgvAddressByDevice(preDevice.toString()));

            try {
                // A non-zero result is taken as accepted and resets taskType to -1, so only one
                // instruction is made per job. A zero result falls through to the failure log and
                // leaves taskType at 3, so the next checkState builds and submits it again.
                if (jkManager.putInstruction(agvinstruction) != 0) {
                    taskType = -1;
                    return;
                }
                debug(cv.getID() + "满料暂存入库，指令生成失败");
            } catch (Exception e) {
                // 提交指令出错时本轮不处理
                debug(cv.getID() + "满料暂存入库，提交指令出错: " + e);
            }
        }

    }

    /**
     * Runs three gates in order and records the first that fails in 未自动生成任务原因, which the status
     * page shows. The reason is cleared first, so a run that passes every gate leaves it null.
     */
    public void 定期请求管理系统处理数据() {
        未自动生成任务原因 = null;

        Chain device = this.device;
        if (!device.isOnline()) {
            未自动生成任务原因 = "未联机启动";
            return;
        }

        Object errorMsg = device.getErrorMsg();
        if (errorMsg != null) {
            未自动生成任务原因 = "有报警";
            return;
        }

        // 距上次向PLC发电报要间隔5秒
        long time_diff = System.currentTimeMillis() - 最近发送电报时间;
        // The gate blocks only for gaps of 0 to 4999 ms. For example, 3000 ms since the last
        // telegram stops here, 6000 ms passes, and a negative gap after a clock change also
        // passes.
        if (time_diff < 5000L && time_diff >= 0L) {
            未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
            return;
        }
 
    }

    // 上报设备有无货状态
    public void 检测设备有无货(int deviceHaveGood) {
        Chain device = this.device;
        // Remote request 100/43 carries the device ID and the presence value; either outcome is
        // stored in 未自动生成任务原因 for the status page.
        if (RemoteAccesser.commitRequest(100, 43, new Object[]{device.getID(), deviceHaveGood}).isSuccess()) {
            未自动生成任务原因 = "设备状态上报成功";
        } else {
            debug(device.getID() + ",设备状态上报失败");
            未自动生成任务原因 = "设备状态上报失败";
        }
    }

    public void 清除设备上指令任务信息() {
    }

    /**
     * 用于接收消息以实现一些通用的操作
     */
    protected void adviseData(String queuename, String signalname, Variant oldVal, Variant newVal) {
        Chain cv = device;
        int curr = newVal.iValue;
        int old = oldVal.iValue;
        if (debug >= 3) {
            debug("信号 " + signalname + " 当前值＝" + curr);
        }

        // 模式信号：0为手动，其余为自动
        if (signalname == "模式") {
            if (curr == 0) {
                cv.setOnline(false);
                debug(".机台切换到手动," + cv.isOnline());
            } else {
                cv.setOnline(true);
                debug(".机台切换到自动," + cv.isOnline());
            }
        } else if (signalname == "光电信号") {
            // Only bit 0 of the signal word is read; e.g. 3 means goods present, 2 means none.
            if ((curr & 1) == 1) {
                有货 = true;
            } else {
                有货 = false;
            }
        } else if (signalname == "取消呼叫") {
            if ((curr & 1) == 1) {
                取消任务 = true;
            } else {
                取消任务 = false;
            }
        }
        // This if stands apart from the chain above, and the following chain's else catches every
        // signal other than 托盘数量, 任务号 and 故障信息. As a result, 模式, 光电信号, 取消呼叫 and 作业类型 also reach
        // super.adviseData.
        if (signalname == "作业类型") {
            // A value of 3 makes checkState create the inbound AGV instruction.
            taskType = curr;
        }
        if (signalname == "托盘数量") {
            sl = curr;
        } else if (signalname == "任务号") {
            // The previous task number is kept before the overwrite, so both old and new numbers
            // are available after each change.
            last_上次任务号 = 任务号;
            任务号 = curr;
        } else if (signalname == "故障信息") {
            // A non-null message also makes 定期请求管理系统处理数据 stop at its alarm gate.
            String msg = getError(ERROR, curr);
            cv.setErrorMsg(msg);
            if (msg != null) {
                dso.emitError(cv.getID(), msg);
            }

        } else {
            super.adviseData(signalname, oldVal, newVal);
        }
    }

    /**
     * 得到详细的状态信息说明
     *
     * @return String
     */
    public String 获取详细状态信息() {
        // Rows for the last telegram and the last reason appear only when those values are set.
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        sb.append("<tr bgcolor=gray><th>监视项<th>当前值");

        if (最近下发给PLC的电报 != null) {
            sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
        }

        if (未自动生成任务原因 != null) {
            sb.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
        }

        return sb.toString();
    }

    /**
     * Writes after the superclass state: height, a literal 3 used as a presence marker, then
     * materialType. 从文件中恢复状态 must read in the same order.
     */
    public void 保存状态到文件(ObjectOutputStream oos) throws IOException {
        super.保存状态到文件(oos);
        oos.writeInt(height);
        oos.writeInt(3);
        oos.writeObject(materialType);
    }

    public void 从文件中恢复状态(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        super.从文件中恢复状态(ois);
        height = ois.readInt();
        // The marker written is 3, so materialType is read back for records written by 保存状态到文件.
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
        // Busy if the base class says so or the chain has any direction set.
        if (super.isRunning()) {
            return true;
        }
        if (device.getDirection() != null) {
            return true;
        }
        return false;
    }

    /**
     * Values are paired with item names by position. The names are resolved to group indexes
     * before one synchronous write, and any failure is only logged.
     */
    private void writeMessageWithOpc(int[] iValue, String[] item) {
        ItemGroup mateInBtn = getItemGroup();
        try {
            int[] addrs = mateInBtn.getIndex(item);
            mateInBtn.syncWrite(addrs, addrs.length, iValue);
            if (debug > 1) {
                debug("给PLC下发电报  下发MES工单任务");
            }
        } catch (Exception ex) {
            debug(ex + " when write command 下发MES工单任务");
        }
    }

    /**
     * Standalone check: points RemoteAccesser at a local server as operator, sends request 100/45
     * and prints a marker on success.
     */
    public static void main(String[] args) {
        String url = "http://localhost:8080/wms/servlet/server";
        RemoteAccesser.setUser("operator");
        RemoteAccesser.setRootServlet(url);
        if (RemoteAccesser.commitRequest(100, 45, new Object[]{"1001", "1", "", "", ""}).isSuccess()) {
            System.out.println("zx");
        }
    }
}
