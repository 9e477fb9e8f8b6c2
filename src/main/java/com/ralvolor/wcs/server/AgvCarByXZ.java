/*
 * Represents one AGV vehicle as a DeviceFacade around an Agv record, and reports its online,
 * running and empty state to the device framework. A monitoring page is built from the phase field
 * and the current instruction curr. agvaddr_copy is written to the state file after the superclass
 * state. External MES requests reach process, which looks up an instruction by job number into the
 * shared insts field and answers with a JSON object holding a properties array. process and
 * dataChanged are synchronized on the instance, so for the same vehicle they never run at the same
 * time.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AgvCarByXZ extends DeviceFacade<Agv> {
    Instruction insts;
    private static final String[] ERROR = {"货叉尖部传感器触发", "S300传感器触发", "载货状态改变",
            "急停按钮触发", "触边开关出发", "需要复位", "停在充电位", "取货失败", "放货失败", "轮子打滑",
            "没有动作码不能进入站点", "取货时有货", "丢失定位", "货叉抬升报警"};
    /**
     * Status codes compared against Agv.getStatus(); 工作模式_联机 has the same value 0x33 as 状态_放货中, so
     * the value alone cannot tell the two apart.
     */
    static final short 工作模式_联机 = 0x33;

    static final short 状态_待机 = 0x30;

    static final short 状态_取货中 = 0x31;

    static final short 状态_取货完成 = 0x32;

    static final short 状态_放货中 = 0x33;

    static final short 状态_申请卸货 = 0x34;

    static final short 状态_放货完成 = 0x35;

    static final short 状态_取货准备 = 0x36;

    static final short 状态_召回 = 0x37;

    static final short 状态_急停 = 0x38;
    private static final short 报警_超限 = 0x31;

    private static final short 报警_满入 = 0x35;

    private static final short 报警_空出 = 0x36;
    private static final short 报警_浅货位有货 = 0x40;

    private static final byte COMMAND_STORE = 0x32;

    private static final byte COMMAND_RETRIEVE = 0x31;

    private static final byte COMMAND_OFFLOAD = 0x33;

    private static final byte COMMAND_CLEAR_WARNING = 0x35;

    private static final byte COMMAND_MOVE = 0x36;

    private static final byte COMMAND_RESET = 0x37;

    private static final byte COMMAND_STOP = 0x38;

    private static final byte COMMAND_DROP_END = 0x3b;

    private static final byte COMMAND_FIRE_START = 0x3c;
    private PortComm[] ports;

    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

    private volatile long 最近发送任务电报时间;

    private volatile Boolean linked;

    private volatile long 最近接收心跳时间;

    private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";

    int agv阶段;

    /**
     * Progress code shown by 获取详细状态信息; only the values listed there get a readable label.
     */
    int phase;//阶段

    int last_phase;//上次阶段

    Instruction curr;

    int weight = 0;

    int agvaddr = 0;

    /**
     * The only field of this class that 保存状态到文件 writes and 从文件中恢复状态 reads back.
     */
    int agvaddr_copy = 0;

    int countjs = 0;

    LogWriter lw;

    public AgvCarByXZ(String id) {
        // Wraps a new Agv with the given id and gives this facade its own empty instruction queue
        // in the inherited instQueue field.
        super(new Agv(id));
        this.instQueue = new Queue<Instruction>();
    }

    @Override
    public void checkState() {
    }

    /***
     * 请示管理系统处理数据
     */
    @Override
    public void 定期请求管理系统处理数据() {
        Agv a = this.device;
        // 全局状态判断
        if (!a.isOnline())
            return;
        // 设备状态是否点亮
        if (a.getErrorMsg() != null)
            return;
    }

    @Override
    public synchronized void dataChanged(CallbackEvent evt) {
        // The event source must be an ItemGroup, otherwise the cast throws ClassCastException.
        ItemGroup io = (ItemGroup) evt.getSource();
        io.getCachedActiveItems();
        io.getCachedOldValues();
    }

    @Override
    public boolean isOnline() {
        return this.device.isOnline();
    }

    /**
     * 如果设备当前状态不是待机或急停为真
     */
    @Override
    public boolean isRunning() {
        Agv a = this.device;
        // Standby (0x30) and emergency stop (0x38) count as idle; any other status reports
        // running, e.g. 0x31 while picking up.
        if (a.getStatus() != 状态_待机 && a.getStatus() != 状态_急停) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return this.device.isEmpty();
    }

    @Override
    public String 获取详细状态信息() {
        StringBuffer sf = new StringBuffer("<table border=1>");
        sf.append("<caption>").append(getID());
        sf.append("<tr bgcolor=gray><th>监视项<th>当前值");
        // Phase values not listed below, such as 0 or 4, keep the label 未知.
        String phasename = "未知";
        if (phase == 1) {
            phasename = "开始上报任务";
        } else if (phase == 2) {
            phasename = "上报车辆id";
        } else if (phase == 3) {
            phasename = "到达下out";
        } else if (phase == 5) {
            phasename = "到达下out取货完毕";
        } else if (phase == 7) {
            phasename = "到达上in";
        } else if (phase == 9) {
            phasename = "到达上in放货完毕";
        } else if (phase == 11) {
            phasename = "到达上out";
        } else if (phase == 13) {
            phasename = "到达上out取货完毕";
        } else if (phase == 15) {
            phasename = "到达下in";
        } else if (phase == 17) {
            phasename = "到达下in放货完毕";
        } else if (phase == 26) {
            phasename = "任务完毕";
        } else if (phase == 48) {
            phasename = "请求删除任务";
        } else if (phase == 255) {
            phasename = "任务删除确认";
        } else if (phase == 100) {
            phasename = "上报位置点";
        }
        sf.append("<tr><td>当前状态<td>").append(phasename);
        // Instruction rows appear only while curr is set.
        if (curr != null) {
            sf.append("<tr><td>指令-agv编号<td>").append(curr.getAgvJobNO());
            sf.append("<tr><td>指令-任务号<td>").append(curr.getJobNo());
            sf.append("<tr><td>指令-mes指令号<td>").append(curr.getMesNO());
            sf.append("<tr><td>指令-上in<td>").append(curr.getZzInAddr());
            sf.append("<tr><td>指令-上out<td>").append(curr.getZzOutAddr());
        }
        return sf.toString();
    }

    @Override
    public void 保存状态到文件(ObjectOutputStream out) throws IOException {
        super.保存状态到文件(out);
        // Format number 1 is written before agvaddr_copy, and 从文件中恢复状态 reads it back first, so
        // both methods must keep this order.
        out.writeInt(1);
        out.writeInt(this.agvaddr_copy);
    }

    @Override
    public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
        super.从文件中恢复状态(in);
        // Reads the fields in exactly the order 保存状态到文件 wrote them, after the superclass state.
        int version = in.readInt();
        this.agvaddr_copy = in.readInt();
    }

    /**
     * 按mes指令号查找指令并返回properties结果
     *
     * @param jobNo       任务号
     * @param address       地址
     * @param type        类型
     * @return 含properties数组的JSON字符串
     * @throws Exception
     */
    public synchronized String process(String jobNo, String address, String type) throws Exception {
        debug(",jobno:" + jobNo + ",address:" + address + ",type:" + type);
        System.out.println("process");
        // Stores the lookup result in the shared insts field; because the method is synchronized,
        // concurrent requests for this vehicle do not interleave here.
        insts = analyzer.findInstructionByMesNoOne(jobNo);
        String newaddress = "";
        System.out.println("newaddress:" + newaddress);
        int arr = 0;
        JSONObject resultHedger = new JSONObject();
        JSONArray propertiesHedger = new JSONArray();
        // An entry named address-jobNo-type with value True is added only when arr is non-zero;
        // for example, address A1, job 7 and type in give the name A1-7-in.
        if (arr != 0) {
            JSONObject obj = new JSONObject();
            obj.put("name", "" + address + "-" + jobNo + "-" + type + "");
            obj.put("value", "True");
            propertiesHedger.add(obj);
        }
        int info = 0;
        // The reply is always an object with a properties array, for example {"properties":[]}
        // when no entry was added.
        resultHedger.put("properties", propertiesHedger);
        System.out.println(resultHedger.toString());
        return resultHedger.toString();
    }
}
