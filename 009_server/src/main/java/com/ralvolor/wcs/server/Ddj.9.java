package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

    CellStatusChecker 库位状态检测接口;
    private volatile byte pause = 0;
    private volatile DeviceFacade targetToOffload;
    private static final String[] ERROR;
    static byte[] COMMAND_BYTES;
    private volatile byte[] lastSentCommandBytes;
    private volatile long 最近发送任务电报时间;
    private long 最近状态改变时间 = 0L;

    List<String> 执行任务顺序 = null;
    private int testStep;

    static {
        // 报警代码对应的报警文字，下标即报警代码
        String[] ss = new String[41];
        ss[1] = "货物超限";
        ss[2] = "未停准";
        ss[3] = "与输送通讯故障";
        ss[4] = "传送地址错";
        ss[5] = "满入";
        ss[6] = "空出";
        ss[7] = "行走变频报警";
        ss[8] = "升降变频报警";
        ss[9] = "货叉变频报警";
        ss[10] = "行走超时";
        ss[11] = "升降超时";
        ss[12] = "货叉超时";
        ss[13] = "水平测距出错";
        ss[14] = "垂直测距出错";
        ss[15] = "放货异常";
        ss[16] = "浅库位有货";
        ss[17] = "检测到烟雾";
        ss[18] = "货叉数据出错";
        ss[19] = "货叉左超限";
        ss[20] = "货叉右超限";
        ss[21] = "货叉伸缩过头";
        ss[22] = "低位上升过头";
        ss[23] = "高位下降过头";
        ss[24] = "松绳保护触发";
        ss[25] = "急停触发";
        ss[26] = "安全门打开";
        ss[27] = "左侧温度过高";
        ss[28] = "右侧温度过高";
        ss[29] = "执行烟感探测";
        ss[30] = "完成确认超时";
        ss[31] = "对接信号故障";
        ss[32] = "对接安全故障";
        ss[33] = "行走超速";
        ss[34] = "升降超速";
        ss[35] = "减速开关异常";
        ss[36] = "防撞开关被触碰";
        ss[37] = "防撞激光被遮挡";
        ss[38] = "高物禁入低货位";
        ss[39] = "自动任务超时";
        ss[40] = "未知";
        ERROR = ss;
    }

    /**
     * Drains the whole queue and returns at most one instruction, or null if none can run now.
     * Every other instruction that was taken stays in list and is put back at the end.
     */
    private Instruction 从任务队列中取一条可执行的指令(boolean 云库已开启_判断下一取货口的浅货位是否为空的逻辑) {
        Queue instQueue = this.instQueue;
        List list = new ArrayList(instQueue.size());
        Instruction choice = null;
        Instruction inst = null;

        Stacker device = this.device;
        short liehao = device.getColumn();
        short cenghao = device.getLayer();
        boolean hasNewJob = hasReadyToExecuteStoreJob();
        Instruction last = lastFinishedInstruction;
        String lastType = last != null ? last.getType() : null; // last instruction's type
        int lastIndex = -1; // 上次执行指令的出入库口的索引
        List 执行任务顺序 = this.执行任务顺序;
        if (执行任务顺序 != null) {
            lastIndex = 执行任务顺序.indexOf(last != null
                    ? get出入库口(last) : "");
        }
        InstAnalyzer analyzer = this.analyzer;

        while ((inst = (Instruction) instQueue.get()) != null) {
            if (isCanceled(inst)) {
                continue;
            }
            boolean outward = analyzer.isOutward(inst);
            boolean inward = !outward && analyzer.isInward(inst);
            // Neither outward nor inward means a transfer between cells. It counts as outward if
            // this stacker is only the source and inward if it is only the destination. Otherwise
            // it runs through the inward branch.
            if (!(outward | inward)) {
                Ddj v1 = analyzer.getDdjFrom(inst);
                Ddj v2 = analyzer.getDdjTo(inst);
                if (v1 != v2) {
                    if (v1 == this) {
                        outward = true;
                    } else if (v2 == this) {
                        inward = true;
                    }
                }
            }
            StockCell from = 获取取货地址(inst);
            // The shallow-cell check runs only when the flag is on and the priority is above 0.
            // Inward instructions skip it.
            if (!inward && 云库已开启_判断下一取货口的浅货位是否为空的逻辑 && inst.priority > 0) {
                StockCell shiftCell = 获取浅货位地址(from);
                // Identity comparison: if the pick cell is its own shallow cell, nothing can block
                // it.
                if (from != shiftCell && !库位状态检测接口.检测是否空库位(shiftCell)) {
                    list.add(inst); // 取货口浅货位有货时不执行
                    continue;
                }
                if (!outward) {
                    StockCell to = 获取放货地址(inst);
                    StockCell shiftToCell = 获取浅货位地址(to);
                    if (to != shiftToCell && !库位状态检测接口.检测是否空库位(shiftToCell)) {
                        list.add(inst); // 放货口浅货位有货时不执行
                        continue;
                    }
                }
            }
            String type = inst.getType();
            int index = -1; // index of the priorty
            if (执行任务顺序 != null) {
                index = 执行任务顺序.indexOf(get出入库口(inst));
            }
            if (outward) {
                // Bit 2 of pause holds back outward instructions. Bit 1 (below) holds back inward
                // ones. They are requeued, not dropped.
                if ((pause & 2) != 0) { // 出库指令未恢复
                    list.add(inst);
                    continue;
                }
                DeviceFacade target = analyzer.getSsjFrom(inst);
                if (!target.检测是否可以承接出库托盘(hasNewJob, inst)) {
                    if (debug > 5) {
                        debug("队列中出库指令" + inst + " 的承接托盘设备 " + target + " 不能承接托盘");
                    }
                    list.add(inst);
                    continue;
                }
                TransDevice trans = 找到对接输送设备(获取取货地址(inst));
                if (trans != null && !trans.检测是否允许取走托盘(inst)) {
                    if (debug > 5) {
                        debug("队列中出库指令" + inst + " 的取货设备 " + trans + " 不允许取走托盘");
                    }
                    list.add(inst);
                    continue;
                }
                // Priority 0 or below is taken as soon as the device checks pass. The scan stops
                // here, and instructions not yet read stay in the queue untouched.
                if (inst.priority <= 0) {
                    choice = inst;
                    break;
                }
            } else {
                if ((pause & 1) != 0) { // 入库指令未恢复
                    list.add(inst);
                    continue;
                }
                TransDevice trans = 找到对接输送设备(获取放货地址(inst));
                if (trans != null && !trans.检测是否可以承接出库托盘(false, inst)) {
                    if (debug > 5) {
                        debug("队列中入库指令" + inst + " 的卸货设备 " + trans + " 不能承接托盘");
                    }
                    list.add(inst);
                    continue;
                }
                trans = 找到对接输送设备(获取取货地址(inst));
                if (trans != null && !trans.检测是否允许取走托盘(inst)) {
                    if (debug > 5) {
                        debug("队列中入库指令" + inst + " 的取自设备 " + trans + " 不允许取走托盘");
                    }
                    list.add(inst);
                    continue;
                }
                if (inst.priority <= 0) {
                    choice = inst;
                    break;
                }
                int liehao1 = 转换后的列(from);
                int cengHao1 = Integer.parseInt(from.getLayer());
                // Only in the non-outward branch, a pick cell at the stacker's current column and
                // layer is taken at once, because it needs no travel.
                if (liehao1 == liehao && cengHao1 == cenghao) { // 移库路途最近优先
                    choice = inst;
                    break;
                }
            }
            if (choice != null && inst.priority >= choice.priority) {
                // With no order list, an instruction whose type differs from both the last
                // finished type and the current choice's type is preferred, so inward and outward
                // jobs alternate.
                if (执行任务顺序 == null && !type.equals(lastType)
                        && !choice.getType().equals(type)) {
                    choice = inst;
                } else if (inst.priority == choice.priority) {
                    if (执行任务顺序 != null && 执行任务顺序.indexOf(get出入库口(choice)) != index) {
                        // Round-robin over 执行任务顺序 only moves forward. For example, with three
                        // ports and lastIndex 2, an instruction at index 0 wraps around and wins.
                        // With lastIndex -1 (no last instruction, or its port is not listed),
                        // index 0 wins.
                        if (index - lastIndex == 1 // Assure the round-robin left shift, not right shift
                                || index == 0 && lastIndex == 执行任务顺序.size() - 1) {
                            choice = inst;
                        }
                    } else if (choice.getType().equals(type)) {
                        // For the same type and priority, the instruction that started earlier
                        // wins.
                        if (choice.getStartToExecuteTime() > inst.getStartToExecuteTime()) {
                            choice = inst;
                        } 
                        else if (debug > 5) {
                            debug("队列中指令" + inst + " 的接收任务时间晚于 " + choice);
                        }
                    } 
                   else if (debug > 5) {
                            debug("队列中指令" + inst + " 的类型不同于 " + choice);
                    }
                } else if (debug > 6) {
                    debug("队列中指令" + inst + " 的优先级低于" + choice);
                }
            } else {
                choice = inst;
            }
            list.add(inst);
        }
        // Walking the list backwards and inserting each before the first puts the skipped
        // instructions back at the head of the queue in their original order. The chosen one is
        // left out, and canceled ones were never added, so both leave the queue.
        for (int i = list.size() - 1; i >= 0; i--) {
            Instruction tmp = (Instruction) list.get(i);
            if (tmp != choice) {
                instQueue.insertBeforeFirst(tmp);
            }
        }
        return choice;
    }

    private String get出入库口(Instruction instruction) {
        String producer = instruction.getGotoDevice();
        if (producer == null) {
            producer =String.valueOf( instruction.getProducer());
        }
        return producer;
    }

    private int 转换后的列(StockCell from) {
        int liehaoHouChuli1 = Integer.parseInt(from.getColumn());
        return liehaoHouChuli1;
    }

    @Override
    public void reset(Object maker) {
        Stacker device = this.device;
        // jobNo -1 is a simulated stacker. Each reset steps the direction from null to TRUE to
        // FALSE and back to null, and the Z direction wraps from 16 to 0.
        if (jobNo == -1) { // reset fake stacker
            device.setDirection(device.getDirection() == null ? Boolean.TRUE
                    : (device.getDirection().booleanValue() ? Boolean.FALSE : null));
            device.setYDirection(device.getYDirection() == null ? Boolean.FALSE
                    : (!device.getYDirection().booleanValue() ? Boolean.TRUE : null));
            device.setColumn((short) (device.getColumn() + 1));
            short s = (short) (device.getZDirection() + 1);
            if (s > 16) {
                s = 0;
            }
            device.setZDirection(s);
            return;
        }
        // Both pause bits set (value 3) blocks the recall.
        if ((pause & 3) == 3) {
            throw new IllegalStateException("出入库都暂停了");
        }
        if (!device.isOnline()) {
            throw new IllegalStateException("设备未联机");
        }
        if (device.getForkPos() != 132) {
            throw new IllegalStateException("货叉不在原位");
        }
        short status = device.getStatus();
        if (status != 48 && status != 50) {
            throw new IllegalStateException("设备未待机");
        }
        String errorMsg = device.getErrorMsg();
        // Only errors ending in address error, timeout or empty-out allow a recall. Any other
        // error must be cleared first.
        if (errorMsg != null && !errorMsg.endsWith("地址错") && !errorMsg.endsWith("超时")
                && !errorMsg.endsWith("空出")) {
            throw new IllegalStateException("需要先解警");
        } // 待机状态才能复位(回初始位置,并回机)
        DeviceFacade target = targetToOffload;
        // A loaded stacker with an offload target gets an unload command (51) instead of a recall.
        // The target is then cleared, so the next reset sends the recall.
        if (!device.isEmpty() && target != null) {
            if (target.jobType != 50) { // 50 待机
                throw new IllegalStateException("必需在设备 " + target + " 待机时才能卸货！");
            }
            if (target.isRunning()) {
                throw new IllegalStateException("必需在设备 " + target + " 静止状态时才能卸货！");
            }
            // A conveyor target must also have nothing at its front end before the stacker unloads
            // onto it.
            if (target instanceof Ssj && ((Ssj) targetToOffload).device.isAvailAhead()) {
                throw new IllegalStateException("必需在设备 " + target + " 前端无货时才能卸货！");
            }
            if (debug > 5) {
                debug("手工强制发送卸货电报");
            }
            sendSimpleCommand((byte) 51, null);
            targetToOffload = null;
            return;
        }
        StockCell cell = null;
        if (maker instanceof String) {
            String str = (String) maker;
            cell = new StockCell(str);
        }
        if (COMMAND_BYTES == null) { // use generic OPC api
            writeMessageWithOpc(cell, (byte) 55, 0);
            return;
        }
        // The template is cloned so COMMAND_BYTES stays unchanged for later commands.
        byte[] msg = COMMAND_BYTES.clone();
        msg[2] = 55;
        writeJobNo(msg, 3, 0);
        if (cell != null) { // 如果地址号码不为空
            // When byte 1 is 50, the address is written at offset 10 as well as offset 7.
            if (msg[1] == 50) {
                writeAddr(msg, cell, 10);
                writeAddr(msg, cell, 7);
            } else {
                writeAddr(msg, cell, 7);
            }
        }
        发送电报(msg, -1);
        lastSentCommandBytes = null; // 下次发报文，无论如何会重发
        if (debug > 9) {
            debug("下发了召回请求");
        }
    }

    private void writeMessageWithOpc(StockCell cell, byte command, int jobNo) {
        ItemGroup ig = getItemGroup();
        try {
            StringBuffer sb = new StringBuffer();
            int[] indexes;
            int[] values;
            if (cell != null) {
                indexes = ig.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"});
                short[] addrNos = convertCellNo(cell);
                // Codes are written minus 48. For example, recall command 55 goes to the PLC as 7.
                values = new int[]{addrNos[0] - 48, addrNos[1] - 48, addrNos[2] - 48,
                    jobNo, command - 48};
                sb.append(values[0]).append(' ');
                sb.append(values[1]).append(' ');
                sb.append(values[2]).append(' ');
            } else {
                indexes = ig.getIndex(new String[]{"任务号", "任务类型"});
                values = new int[]{jobNo, command - 48};
            }
            ig.syncWrite(indexes, indexes.length, values);
            // In both branches the last two values are the job number and the command, so the log
            // line ends with them.
            sb.append(values[values.length - 2]);
            sb.append(' ');
            sb.append(values[values.length - 1]);
            String msg = sb.toString();
            // Command 53 (clear warning) is not stored. A stored command keeps 检测是否闲置 false until
            // it is cleared.
            if (53 != command) {
                lastSentCommandBytes = msg.getBytes();
            }
            if (debug > 1) {
                debug("给PLC下发电报 " + msg);
            }
            // Only commands 49, 50 and 51 refresh the task-telegram timestamp.
            if (command == 49 || command == 50 || command == 51) {
                最近发送任务电报时间 = System.currentTimeMillis();
            }
            最近状态改变时间 = 0;
        } catch (Exception ex) {
            debug(ex + " when write command " + command);
        }
    }

    @Override
    public void stop() {
        if (jobNo == -1) { // reset fake stacker
            device.setEmpty(!device.isEmpty());
            device.setLayer((short) (device.getLayer() + 1));
            short s = (short) (device.getForkPos() + 1);
            // The simulated fork position cycles through 129 to 144.
            if (s > 144) {
                s = 129;
            }
            device.setForkPos(s);
            return;
        }
        sendSimpleCommand((byte) 56, null);
        if (debug > 5) {
            debug("下发了急停请求");
        }
    }

    public void 手动确认放货完成() {
        if (device.getStatus() == 53) { // 放货完成
            sendSimpleCommand((byte) 59, null);
            if (debug > 5) {
                debug("下发了强制放货完成通信请求");
            }
        } else {
            throw new IllegalStateException("当前状态并不是“放货完成”");
        }
    }

    @Override
    public void clearWarning() {
        Stacker device = this.device;
        // The test path brings a simulated device online and idle, with the fork at 0x84 (132,
        // home).
        if (jobNo == -1 || testStep > 0) { // just for test
            device.setErrorMsg(null);
            short j = (short) (device.getColumn() - 1);
            if (j >= 0) {
                device.setColumn(j);
            }
            if (!device.isOnline()) {
                device.setOnline(true);
                device.setMode((short) 13056);
                device.setStatus((short) 48);
                device.setForkPos((short) 0x84);
            }
            return;
        }
        if (device.getWarningMsg() != null) {
            device.setWarningMsg(null);
        }
        if (device.getErrorMsg() != null) {
            sendSimpleCommand((byte) 53, null);
            if (debug > 9) {
                debug("下发了清警请求");
            }
        } else {
            // With no error left, clearing the last command lets 检测是否闲置 report idle again and
            // forces the next command to be resent.
            if (lastSentCommandBytes != null) {
                lastSentCommandBytes = null; // 下次发报文，无论如何会重发
            }
        }
    }

    /**
     *
     * @param pauseCmd null to query
     * @return previous pause command
     */
    @Override
    public Byte pause(Byte pauseCmd) {
        byte prevCmd = pause;
        // A null argument only reads the value. Any other value is stored, and the stored value is
        // returned.
        if (pauseCmd == null) {
            return prevCmd; // query
        }
        return pause = pauseCmd;
    }

    public boolean 检测是否正在卸货中() {
        if (device.getForkPos() != 132 && device.getStatus() == 51) {
            return true;
        }

        return false;
    }

    public boolean 检测是否正在取货中() {
        if (device.getForkPos() != 132 && device.getStatus() == 49) {
            return true;
        }

        return false;
    }

    public boolean 正执行可中断作业() {
        // A loaded fork is never interruptible, whatever the status.
        if (!device.isEmpty()) {
            return false;
        }
        short stat = device.getStatus();
        if (stat == 54 || stat == 53 || stat == 55 || stat == 48) {
            return true;
        }
        return false;
    }

    @Override
    public boolean 检测是否闲置(Instruction inst) {
        Stacker device = this.device;
        // Idle needs all of these: online, no command pending, fork at 132 (home), status 48 or
        // 50, an error that still allows new jobs, and a current instruction that is canceled or
        // not FULL_IN.
        boolean idle = device.isOnline() && (lastSentCommandBytes == null)
                && device.getForkPos() == 132; // 货叉是否在原位
        if (idle) {
            short stat = device.getStatus();
            idle = stat == 48 || stat == 50;
            if (idle) {
                idle = 可下发任务的报警(device.getErrorMsg());
                if (idle) {
                    Instruction currInst = this.currInst;
                    idle = isCanceled(currInst) || !Instruction.FULL_IN.equals(currInst.getStatus());
                }
            }
        }
        return idle;
    }

    @Override
    public boolean isRunning() {
        Stacker dev = device;
        // Only statuses 48 and 56 count as not running. Every other status, error states included,
        // counts as running.
        if (dev.getStatus() == 48 || dev.getStatus() == 56) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return device.isEmpty();
    }
}
