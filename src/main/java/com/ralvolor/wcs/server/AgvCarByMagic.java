/*
 * Answers an AGV's station requests and exposes one AGV's state to the device framework; the
 * wrapped Agv is passed to the superclass and read back through the device field. process looks up
 * the instruction by job number and the station device by address, and decides whether the AGV may
 * enter or continue. When it may, it builds a JSON "properties" reply and posts it through
 * TaskQueryAgvUtil if an instruction was found. The online, running and empty checks read straight
 * from the Agv, and the HTML status view reads phase and curr. Saved state holds agvaddr_copy
 * after the superclass data.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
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

/**
 * agv实例
 */
public class AgvCarByMagic extends DeviceFacade<Agv> {
    /**
     * Overwritten at the start of every process call; the same call later reads it for the agv
     * type of the postback, so a null here means no reply is posted.
     */
    Instruction insts;
    /**
     * Fourteen alarm message texts, in a fixed order.
     */
    private static final String ERROR[] = new String[]{"货叉尖部传感器触发", "S300传感器触发", "载货状态改变", "急停按钮触发", "触边开关出发", "需要复位",
            "停在充电位", "取货失败", "放货失败", "轮子打滑", "没有动作码不能进入站点", "取货时有货", "丢失定位", "货叉抬升报警"};


    final static short 工作模式_联机 = 0x33;
    /**
     * Status codes compared against Agv.getStatus(); isRunning reads only 状态_待机 and 状态_急停.
     */
    final static short 状态_待机 = 0x30;
    final static short 状态_取货中 = 0x31;
    final static short 状态_取货完成 = 0x32;
    final static short 状态_放货中 = 0x33;
    final static short 状态_申请卸货 = 0x34;
    final static short 状态_放货完成 = 0x35;
    final static short 状态_取货准备 = 0x36;
    final static short 状态_召回 = 0x37;
    final static short 状态_急停 = 0x38;

    private final static short 报警_超限 = 0x31;
    private final static short 报警_满入 = 0x35;
    private final static short 报警_空出 = 0x36;
    private final static short 报警_浅货位有货 = 0x40;

    private final static byte COMMAND_STORE = 0x32;     // 放货
    private final static byte COMMAND_RETRIEVE = 0x31;  // 取货
    private final static byte COMMAND_OFFLOAD = 0x33;   // 申请卸货
    private final static byte COMMAND_CLEAR_WARNING = 0x35;  // 清除报警
    private final static byte COMMAND_MOVE = 0x36;
    private final static byte COMMAND_RESET = 0x37;     // 复位
    private final static byte COMMAND_STOP = 0x38;      // 急停
    private final static byte COMMAND_DROP_END = 0x3b;
    private final static byte COMMAND_FIRE_START = 0x3c;

    private PortComm[] ports;
    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

    private volatile long 最近发送任务电报时间;
    private volatile Boolean linked;//是否已经正确连接
    private volatile long 最近接收心跳时间;

    private final static String warn未扫描到托盘条码 = " 未扫描到托盘号";

    int agv阶段;
    /**
     * The only reader of phase in this class is 获取详细状态信息, which turns it into a label.
     */
    int phase;
    int last_phase;
    Instruction curr;
    int weight = 0;
    int countjs = 0;
    LogWriter lw;

    /**
     * The Agv built from id becomes the shared device that every state query reads, and this
     * facade gets its own new instruction queue.
     */
    public AgvCarByMagic(String id) {
        super(new Agv(id));
        instQueue = new Queue<Instruction>();
    }

    @Override
    public void checkState() {
    }

    @Override
    public void 定期请求管理系统处理数据() {
        Agv agv = device;
        if (!agv.isOnline() || agv.getErrorMsg() != null) {
        }
    }

    /**
     * The event source must be an ItemGroup, or the cast throws ClassCastException; the cached
     * values it reads are not kept.
     */
    @Override
    public synchronized void dataChanged(CallbackEvent c) {
        ItemGroup group = (ItemGroup) c.getSource();
        group.getCachedActiveItems();
        group.getCachedOldValues();


    }

    @Override
    public boolean isOnline() {
        return device.isOnline();
    }

    /**
     * Any status other than 待机 (0x30) or 急停 (0x38) counts as running, so 状态_取货中 (0x31) returns
     * true.
     */
    @Override
    public boolean isRunning() {
        Agv agv = device;
        return agv.getStatus() != AgvCarByMagic.状态_待机 && agv.getStatus() != AgvCarByMagic.状态_急停;
    }

    @Override
    public boolean isEmpty() {
        return device.isEmpty();
    }

    @Override
    public String 获取详细状态信息() {
        // Builds an HTML table with a caption of the device ID, a header row, a phase row, and
        // three instruction rows when curr is set.
        StringBuffer desc = new StringBuffer("<table border=1>");
        desc.append("<caption>").append(getID());

        desc.append("<tr bgcolor=gray><th>监视项<th>当前值");

        // Only the listed phase values have labels; any other value, for example 4 or 0, shows
        // "未知".
        String phase_desc = "未知";
        if (phase == 1) phase_desc = "开始上报任务";
        else if (phase == 2) phase_desc = "上报车辆id";
        else if (phase == 3) phase_desc = "到达下out";
        else if (phase == 5) phase_desc = "到达下out取货完毕";
        else if (phase == 7) phase_desc = "到达上in";
        else if (phase == 9) phase_desc = "到达上in放货完毕";
        else if (phase == 11) phase_desc = "到达上out";
        else if (phase == 13) phase_desc = "到达上out取货完毕";
        else if (phase == 15) phase_desc = "到达下in";
        else if (phase == 17) phase_desc = "到达下in放货完毕";
        else if (phase == 26) phase_desc = "任务完毕";
        else if (phase == 48) phase_desc = "请求删除任务";
        else if (phase == 255) phase_desc = "任务删除确认";
        else if (phase == 100) phase_desc = "上报位置点";


        desc.append("<tr><td>当前状态<td>").append(phase_desc);
        // The instruction rows are left out when no current instruction is set, so a null curr
        // never causes an exception here.
        if (curr != null) {
            desc.append("<tr><td>指令-agv编号<td>").append(curr.getAgvJobNO());
            desc.append("<tr><td>指令-任务号<td>").append(curr.getJobNo());
            desc.append("<tr><td>指令-mes指令号<td>").append(curr.getMesNO());
        }


        return desc.toString();
    }

    @Override
    public void 保存状态到文件(ObjectOutputStream out) throws IOException {
        // The superclass writes its state first, then this class writes a version int of 1
        // followed by agvaddr_copy; 从文件中恢复状态 has to read these in the same order.
        super.保存状态到文件(out);

        int ver = 1;
        out.writeInt(ver);
        out.writeInt(agvaddr_copy);
    }

    @Override
    public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads in the same order 保存状态到文件 wrote: superclass state, the version int, then
        // agvaddr_copy.
        super.从文件中恢复状态(in);

        int ver = in.readInt();
        agvaddr_copy = in.readInt();
    }


    /**
     * Only agvaddr_copy is saved and restored; agvaddr starts at 0 on every new instance.
     */
    int agvaddr = 0;
    int agvaddr_copy = 0;

    /**
     * 处理AGV的站点请求，返回反馈数据
     * type 动作类型  onEntry onStation
     *
     * @param jobno   指令号
     * @param type    动作类型
     * @param address 站点地址
     * @param action  取放货动作
     * @return 反馈给AGV的数据
     * @throws Exception
     */
    public synchronized String process(String jobno, String type, String address, String action) throws Exception {
        // Synchronized, so requests for this AGV are handled one at a time and the shared insts
        // field is not overwritten mid-call; isanvise only ever moves from false to true.
        String ret = "";
        debug("收到AGV请求参数,jobno:" + jobno + ",address:" + address + ",type:" + type + ",action:" + action);

        System.out.println("收到AGV请求参数,jobno:" + jobno + ",address:" + address + ",type:" + type + ",action:" + action);
        // Integer.parseInt throws NumberFormatException for a non-numeric jobno before any station
        // is checked, and the same parse is repeated for the postback.
        insts = analyzer.findInstructionByJobNo(Integer.parseInt(jobno));

        boolean isanvise = false;
        // If no device matches the address, every instanceof test below fails, nothing is
        // permitted, and the method returns an empty JSON object.
        DeviceFacade device = analyzer.findDeviceByAgvAddress(address);
        // On entry, most station types allow a Load only when the station holds goods and an
        // Unload only when it is empty; a refusal is just logged.
        if ("onEntry".equals(type)) {//进入站点确认
            // Each station type has its own block, and an action other than Load or Unload leaves
            // isanvise unchanged.
            if (device instanceof u6df7u6599u673a) {//考虑是的上料还是收料
                u6df7u6599u673a not = (u6df7u6599u673a) device;
                if ("Load".equals(action)) {//取货是根据有无货物
                    if (not.是否有货) {
                        isanvise = true;
                    } else {
                        debug(address + " 请求取货失败，当前无货");
                    }
                } else if ("Unload".equals(action)) {//放货是根据有无货物
                    if (not.是否有货) {
                        debug(address + " 请求放货失败，当前有货");
                    } else {
                        isanvise = true;
                    }
                }
            }
            if (device instanceof u56f0u6599u8d27u4f4d) {//考虑是的上料还是收料
                u56f0u6599u8d27u4f4d not = (u56f0u6599u8d27u4f4d) device;
                if ("Load".equals(action)) {//取货是根据有无货物
                    if (not.是否有货) {
                        isanvise = true;
                    } else {
                        debug(address + " 请求取货失败，当前无货");
                    }
                } else if ("Unload".equals(action)) {//放货是根据有无货物
                    if (not.是否有货) {
                        debug(address + " 请求放货失败，当前有货");
                    } else {
                        isanvise = true;
                    }
                }
            }

            // For this type only the action "OP_DUMP" grants entry; Load or Unload at such an
            // address gets no permission.
            if (device instanceof u538bu673a) {
                u538bu673a not = (u538bu673a) device;
                if ("OP_DUMP".equals(action)) {
                    isanvise = true;
                } else if ("OP_DUMP".equals(action)) {
                    isanvise = true;
                }
            }
            if (device instanceof u538bu5236u9000u6599u4f4d) {//考虑是的上料还是收料
                u538bu5236u9000u6599u4f4d not = (u538bu5236u9000u6599u4f4d) device;
                if ("Load".equals(action)) {//取货是根据有无货物
                    if (not.是否有货) {
                        isanvise = true;
                    } else {
                        debug(address + " 请求取货失败，当前无货");
                    }
                } else if ("Unload".equals(action)) {//放货是根据有无货物
                    if (not.是否有货) {
                        debug(address + " 请求放货失败，当前有货");
                    } else {
                        isanvise = true;
                    }
                }
            }
            if (device instanceof PalletizingStation) {//考虑是的上料还是收料
                PalletizingStation not = (PalletizingStation) device;
                if ("Load".equals(action)) {//取货是根据有无货物
                    if (not.是否有货) {
                        isanvise = true;
                    } else {
                        debug(address + " 请求取货失败，当前无货");
                    }
                } else if ("Unload".equals(action)) {//放货是根据有无货物
                    if (not.是否有货) {
                        debug(address + " 请求放货失败，当前有货");
                    } else {
                        isanvise = true;
                    }
                }
            }
            // Entry is granted for both Load and Unload whatever the station holds.
            if (device instanceof EmptyPalletStackStation) {//考虑是的上料还是收料
                EmptyPalletStackStation not = (EmptyPalletStackStation) device;
                if ("Load".equals(action)) {
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    isanvise = true;
                }
            }
            // A Load here never gets permission. An Unload needs both 是否允许放货 and an empty station;
            // otherwise 请求放货 is set to true and entry stays refused.
            if (device instanceof u6258u76d8u5bf9u63a5u4f4d) {//考虑是的上料还是收料
                u6258u76d8u5bf9u63a5u4f4d not = (u6258u76d8u5bf9u63a5u4f4d) device;
                if ("Load".equals(action)) {
                } else if ("Unload".equals(action)) {//放货需允许放货且无货
                    if (not.是否允许放货 && !not.是否有货) {
                        isanvise = true;
                    } else {
                        not.请求放货 = true;
                    }
                }
            }

            // Same goods rule as the earlier blocks, but a refusal is not logged.
            if (device instanceof u6258u76d8u5b58u50a8u7ebf) {//考虑是的上料还是收料
                u6258u76d8u5b58u50a8u7ebf not = (u6258u76d8u5b58u50a8u7ebf) device;
                if ("Load".equals(action)) {//取货是根据有无货物
                    if (not.是否有货) {
                        isanvise = true;
                    }
                } else if ("Unload".equals(action)) {//放货是根据有无货物
                    if (not.是否有货) {
                    } else {
                        isanvise = true;
                    }
                }
            }
        } else if ("onStation".equals(type)) {//取货结束重新申请确认离开
            System.out.println("请求离开");
            // For a type other than onEntry or onStation neither branch runs, so the reply is
            // always an empty object.
            if (device instanceof u6df7u6599u673a) {//考虑是的上料还是收料
                u6df7u6599u673a not = (u6df7u6599u673a) device;
                if ("Load".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    not.removestatus = 1;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                }
            }

            if (device instanceof u56f0u6599u8d27u4f4d) {//考虑是的上料还是收料
                u56f0u6599u8d27u4f4d not = (u56f0u6599u8d27u4f4d) device;
                if ("Load".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    not.removestatus = 1;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                }
            }
            if (device instanceof u538bu673a) {
                u538bu673a not = (u538bu673a) device;
                if ("OP_DUMP".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                }
            }
            if (device instanceof u538bu5236u9000u6599u4f4d) {//考虑是的上料还是收料
                u538bu5236u9000u6599u4f4d not = (u538bu5236u9000u6599u4f4d) device;
                if ("Load".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    not.removestatus = 1;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                }
            }
            if (device instanceof PalletizingStation) {//考虑是的上料还是收料
                PalletizingStation not = (PalletizingStation) device;
                if ("Load".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    not.removestatus = 1;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                }
            }
            if (device instanceof EmptyPalletStackStation) {//考虑是的上料还是收料
                EmptyPalletStackStation not = (EmptyPalletStackStation) device;
                if ("Load".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    not.removestatus = 1;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);

                    isanvise = true;
                }
            }
            if (device instanceof u6258u76d8u5bf9u63a5u4f4d) {//考虑是的上料还是收料
                u6258u76d8u5bf9u63a5u4f4d not = (u6258u76d8u5bf9u63a5u4f4d) device;
                if ("Load".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    not.removestatus = 1;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);

                    isanvise = true;
                }
            }

            if (device instanceof u6258u76d8u5b58u50a8u7ebf) {//考虑是的上料还是收料
                u6258u76d8u5b58u50a8u7ebf not = (u6258u76d8u5b58u50a8u7ebf) device;
                if ("Load".equals(action)) {
                    not.removestatus = 0;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);
                    isanvise = true;
                } else if ("Unload".equals(action)) {
                    not.removestatus = 1;
                    debug(address + " 请求离开,removestatus=" + not.removestatus);

                    isanvise = true;
                }
            }
        }
        // The reply is built only on permission: one property whose key is chosen by type, wrapped
        // in a "properties" array.
        JSONObject json = new JSONObject();
        JSONArray arr = new JSONArray();
        if (isanvise) {
            String key = "";
            JSONObject prop = new JSONObject();
            if ("onEntry".equals(type)) {
                // Address and action are joined with no separator, so address "AKLRG101" with
                // "Load" gives "EntryPermitted-AKLRG101Load"; the onStation form gives
                // "ContinueOnStation-AKLRG101Load".
                key = "EntryPermitted-" + address + action;
            } else if ("onStation".equals(type)) {
                key = "ContinueOnStation-" + address + action;
            }
            prop.put("key", key);
            // The value is always the string "True", both for entry and for continue-on-station
            // replies.
            prop.put("value", "True");
            arr.add(prop);

            json.put("properties", arr);

            debug("反馈AGV请求数据:" + json);
            System.out.println("back agv:" + json);
            // The reply is posted only when the job number matched an instruction, using that
            // instruction's agv type; otherwise it is only logged, though it is still returned.
            if (insts != null) {
                String url = "";
                String agvtype = insts.getAgvtype();
                TaskQueryAgvUtil.sendPostback(Integer.parseInt(jobno), json.toString(), "utf-8", agvtype);
            } else {
                debug("反馈AGV请求数据未找到对应任务，指令号:" + jobno);
            }
        }

        int i = 0;

        // Without permission the JSONObject is still empty, so the result is "{}"; with permission
        // it holds the properties array.
        ret = json.toString();
        return ret;
    }

    /**
     * Parses a sample order JSON and walks its destinations, printing "mes" for each one whose
     * operation is Unload and whose state is FINISHED.
     */
    public static void main(String[] args) {
        String msg = "{    \"name\": \"400\",    \"category\": \"Web\",    \"state\": \"BEING_PROCESSED\",    \"intendedVehicle\": null,    \"processingVehicle\": \"vehicle-254\",    \"destinations\": [        {            \"locationName\": \"AKLRG101\",            \"operation\": \"Load\",            \"state\": \"FINISHED\",            \"properties\": [                {                    \"key\": \"PauseOnStation\",                    \"value\": \"True\"                },                {                    \"key\": \"EntryRequired\",                    \"value\": \"True\"                }            ]        },        {            \"locationName\": \"AHC101\",            \"operation\": \"Unload\",            \"state\": \"FINISHED\",            \"properties\": [                {                    \"key\": \"PauseOnStation\",                    \"value\": \"True\"                },                {                    \"key\": \"EntryRequired\",                    \"value\": \"True\"                }            ]        }    ],    \"properties\": [        {            \"key\": \"onEntry-AKLRG101-Load\",            \"value\": \"False\"        },        {            \"key\": \"onStation-AKLRG101-Load\",            \"value\": \"False\"        },        {            \"key\": \"onEntry-AHC101-Unload\",            \"value\": \"False\"        },        {            \"key\": \"EntryPermitted-AKLRG101Load\",            \"value\": \"False\"        },        {            \"key\": \"EntryPermitted-AHC101Unload\",            \"value\": \"False\"        },        {            \"key\": \"ContinueOnStation-AKLRG101Load\",            \"value\": \"False\"        }    ]}";
        JSONObject jsonObject = JSON.parseObject(msg);
        jsonObject.getJSONArray("destinations").forEach(json -> {
            JSONObject mess = JSONObject.parseObject(json.toString());
            String operation = mess.get("operation").toString();
            String state = mess.get("state").toString();
            // In the sample, the first destination is a Load and the second is an Unload that is
            // FINISHED, so "mes" is printed exactly once.
            if ("Unload".equals(operation) && "FINISHED".equals(state)) {
                System.out.println("mes");
            }
        });
    }

}
