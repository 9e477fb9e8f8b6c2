package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

/**
 * AGV小车
 */
public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

    private ResendThread resendSupport;// 支持小车重发的线程管理对象

    private volatile byte[] lastSentCommandBytes;// 最后一次发给小车的调度指令内容

    // 移除时只移除索引0的任务
    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<>();
    private volatile Boolean linked;
    // 是否允许缩叉到换速点时就把出库任务转给停靠点的输送设备
    boolean 允许缩叉到换速点时就传递出库任务 = false;
    private volatile int 提前传递到输送设备的任务号 = -1;// 缩叉到换速点时提前传递给输送设备的任务号
    final List<Instruction> 待回库指令 = new ArrayList<>();
    private volatile String lastErrMsg;// 上一次上报的故障消息，若故障解除，消息置为null
    volatile long 最近转入待机时间;
    private Instruction 最近执行的取货准备任务;
    private long 最近取货准备完成时间;
    private long 最近状态改变时间 = 0;
    private volatile TransDevice 当前放货任务的卸货设备, 承接出库托盘设备, 入库托盘来自设备;

    @Override
    public void handleMessage(PortComm src, byte[] buffer, int from, int len) {
        if (buffer == null) {// 设备断开连接，抛出通讯断开事件
            // Null means nothing has been received yet, so the first disconnect is still reported;
            // after that, each drop emits the error only once until a telegram arrives again.
            if (linked == null || linked) {
                linked = Boolean.FALSE;
                if (device.getErrorMsg() != "通讯断开") {
                    device.setErrorMsg("通讯断开");
                    dso.emitError(getID(), "通讯断开");
                }
                device.setOnline(false);
            }
            return;
        }
        // The error message is cleared only on the first telegram after a disconnect, not on every
        // telegram.
        if (linked == Boolean.FALSE) device.setErrorMsg(null);
        linked = Boolean.TRUE;
        String msg;
        if (debug > 6) {
            msg = "收到电报：" + toString(buffer, from, from + len);
            debug(msg);
        }
        checkMessage(buffer, from, len);
        final Agv device = this.device;
        // Fields sit at fixed offsets and each read advances from, so reordering these reads
        // shifts every later field.
        from++;// 首字节不解析
        final short signal9d = read(buffer, from++);
        final short mode = read(buffer, from++);
        // The mode byte is kept in the high byte; for example, 0x33 is stored as 0x3300.
        device.setMode((short) ((mode << 8) & 0xff00));
        // This is the online flag from before this telegram, passed on so a freshly connected car
        // can be recognised.
        final boolean online = device.isOnline();
        device.setOnline(mode == 0x33);// 小车模式为联机就是在线
        final short status = read(buffer, from++);// 小车状态
        // The previous status is captured before setStatus so that transitions can be compared
        // below.
        final short oldStatus = device.getStatus();
        if (status == 0x30) {
            if (oldStatus == 0x33 || oldStatus == 0x35) {
                最近转入待机时间 = System.currentTimeMillis();
            } else if (oldStatus == 0x36
                    && 最近执行的取货准备任务 != null) {
                // 从取货准备转为待机，记取货准备完成时间
                最近取货准备完成时间 = System.currentTimeMillis();
            }
        }
        device.setStatus(status);
        if (status != oldStatus) {// 记录状态改变时间
            最近状态改变时间 = System.currentTimeMillis();
        }
        // The previous job number is kept so the new-job handler runs only when the number
        // changes.
        int oJobNo = this.jobNo;
        final int jobNo = getJobNo(buffer, from);// 任务号
        // The job number takes 4 bytes.
        from += 4;
        final short error = read(buffer, from++);// 故障码
        // Row, column and layer arrive as ASCII digits; for example, byte 0x33 becomes 3.
        device.setLine((short) (read(buffer, from++) - 0x30));
        device.setColumn((short) (read(buffer, from++) - 0x30));
        device.setLayer((short) (read(buffer, from++) - 0x30));

        device.updateSignal(1, buffer[from++]);
        device.updateSignal(2, buffer[from++]);
        // 方向码：低2位为水平方向，第3-4位为垂直方向
        final short dirCode = read(buffer, from++);
        // If both bits of a pair are clear the direction is null, otherwise the lower bit decides;
        // for example, 0x6 gives horizontal FALSE and vertical TRUE.
        device.setDirection((dirCode & 0x3) == 0 ? null : (dirCode & 1) != 0 ? Boolean.TRUE : Boolean.FALSE);
        device.setYDirection((dirCode & 0xc) == 0 ? null : (dirCode & 4) != 0 ? Boolean.TRUE : Boolean.FALSE);
        // 货叉行走位置
        device.setHorizonalPos(Integer.parseInt(readNoString(buffer, from, 8)));
        from += 8;
        // 货叉垂直位置
        device.setYPos(Integer.parseInt(readNoString(buffer, from, 8)));
        from += 8;
        device.updateSignal(3, buffer[from++]);
        short signal10 = read(buffer, from++);// 第2位为货叉有货标记
        // The fork is loaded when bit value 2 is set; for example, 0x33 means loaded and 0x31
        // means empty.
        device.setEmpty((signal10 & 2) != 2);
        device.updateSignal(4, (byte) signal10);

        device.setForkPos(read(buffer, from++));// 货叉实际位置
        device.setZDirection(read(buffer, from++));// 货叉Z轴方向
        // The tray field is only present for this flag; an all-blank field clears palletNo, and
        // without the flag the old value stays.
        if (signal9d == 0x32) {// 尾部有托盘号
            String tray = new String(buffer, from, 12).trim();
            palletNo = tray.length() > 0 ? tray : null;
        }

        if (jobNo != oJobNo) {
            this.jobNo = jobNo;
            设备上报新任务号(jobNo);
        }

        // Any telegram counts as the answer to the last command, so it is dropped from resending.
        if (lastSentCommandBytes != null) {// 若有下发后没响应的指令字，则清掉
            if (resendSupport != null) {
                resendSupport.deleteItem(lastSentCommandBytes);
            }
            lastSentCommandBytes = null;
        }
        // Status and position are already updated, but alarms and task transitions are skipped
        // while the car is offline.
        if (!device.isOnline()) { // 小车设备脱机
            return;
        }

        String order = null;// 故障描述
        boolean notified = false;// 本次是否通知了故障变化
        if (error >= 0x30) {// 报警
            // The alarm index is the code minus 0x30; for example, 0x36 gives 6.
            order = getError(ERROR, error - 0x30);
            device.setErrorMsg(order);
            if (order != null) {
                if (error == 0x36) {// 空出
                    Instruction ins = currInst;
                    // On a job mismatch the earlier text is kept only if it contains the new one,
                    // so a cell prefix added before survives.
                    if (isCanceled(ins) || ins.getJobNo() != jobNo) {
                        // 任务号和当前指令不一致时沿用包含该故障的上一次故障描述
                        if (lastErrMsg != null &&
                                lastErrMsg.indexOf(order) >= 0) {
                            order = lastErrMsg;
                            device.setErrorMsg(order);
                        }
                    } else {
                        if (ins.getFrom() != null) {
                            order = ins.getFrom() + order;
                        } else {
                            order = ins.getTo() + order;
                        }
                    }
                } else if (error == 0x35 || error == 0x40) {// 满入
                    Instruction ins = currInst;
                    if (isCanceled(ins) || ins.getJobNo() != jobNo) {
                        // 任务号和当前指令不一致时沿用包含该故障的上一次故障描述
                        if (lastErrMsg != null &&
                                lastErrMsg.indexOf(order) >= 0) {
                            order = lastErrMsg;
                            device.setErrorMsg(order);
                        }
                    } else {
                        StockCell cell;
                        // An empty fork points at the source cell, a loaded fork at the
                        // destination cell.
                        if (device.isEmpty()) {
                            cell = ins.getFrom();
                        } else {
                            cell = ins.getTo();
                        }
                        order = cell + order;
                        device.setErrorMsg(order);
                    }
                } else if (error == 0x31) {
                    // The device keeps the short text; the longer description built below is only
                    // emitted.
                    device.setErrorMsg(order);
                    String mayTray;
                    if (device.getForkPos() == 0x84) {// 货叉在原位
                        mayTray = "叉原位";
                    } else {
                        mayTray = "叉非原位";
                    }
                    mayTray += order;
                    byte signal3 = device.getSignalByteValue(3);
                    if ((signal3 & 1) != 0) mayTray += ".右端";
                    if ((signal3 & 2) != 0) mayTray += ".左端";
                    if ((signal3 & 4) != 0) mayTray += ".前端";
                    if ((signal3 & 8) != 0) mayTray += ".后端";
                    if ((signal3 & 16) != 0) mayTray += ".上端";
                    Instruction ins = currInst;
                    if (!isCanceled(ins) && ins.getJobNo() == jobNo) {
                        mayTray += "，对应指令 " + ins;
                    }
                    order = mayTray + "，所在列层 " + device.getColumn() + " " + device.getLayer();
                }
                // lastErrMsg changes only when a message is emitted, so a text ending in 停准 never
                // replaces it.
                if (dso != null && !order.endsWith("停准") && !order.equals(lastErrMsg)) {
                    // 停准故障和重复的故障描述不通知
                    dso.emitError(device.getID(), order);
                    notified = true;
                    lastErrMsg = order;
                }
            } else if (lastErrMsg != null) {// 故障解除
                lastErrMsg = null;
                notified = true;
            }
        }
        if (error == 0x36 && notified) {// 空出
            设备上报空出();
        } else if (error != 0x35 && error != 0x40 || !notified) {
            if (error == 0 || 可忽略的报警(order)) {// 小车无故障或者是可忽略的故障时
                无报警下的关键信号处理(online, oldStatus);
            }
        } else {// 满入
            设备上报满入(error == 0x35);
        }
    }

    
    private void 无报警下的关键信号处理(boolean online, int oldStatus) {
        final Agv device = this.device;
        final short status = device.getStatus();
        final byte v2 = device.getSignalByteValue(2);
        final short signal4 = device.getForkPos();

        int jobNo;
        // A car that has just come online, is empty and idle does not trigger task transitions.
        if (!online && status != 0x32 && device.isEmpty()
                && 检测是否闲置(null)) {
            // 刚上线、货叉无货且闲置时不处理状态转换
        } else if (status == 0x32) {// 取货完成
            设备上报取货任务完成();
        } else if (status == 0x35) {// 放货完成
            if (oldStatus != 0x33) {
                dso.emitError(getID(), oldStatus + " 直接转入放货完成");
            }
            设备上报放货完成();
        } else if (status > 0x30 // 执行任务
                && status <= 0x38 && oldStatus != status) {
            设备上报开始执行任务(status);
        } else if (status == 0x30) {// 小车处于待机状态
            jobNo = this.jobNo;
            if (jobNo == 0) {
                return;
            }
            if (signal4 != 0x84) {// 货叉不在原位
                dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + oldStatus);
            }
            // A stored alarm text means this standby follows an alarm, so the job is only settled
            // if the car is idle.
            if (lastErrMsg != null) { // 故障解除后上报待机
                if (!检测是否闲置(null)) {
                    if (debug > 0)
                        debug("解警后设备上报待机，但未处于闲置状态");
                    return;
                }
                Instruction ins = currInst;
                if (device.isEmpty()) {// 空
                    if (!isCanceled(ins)) {
                        if (jobNo == ins.getJobNo()) {
                            if (ins.getType().equals("火情探测")) {
                                instLsnr.finish(ins);
                                fetchNext(ins);
                            } else if (ins.step >= 2) {
                                执行任务转待机处理(false);
                            } else {
                                debug("转入待机时，当前指令执行的步骤数 " + ins.step);
                            }
                        } else {
                            // A mismatch is tolerated while an empty car is still in the first two
                            // steps.
                            if (ins.step <= 2 && device.isEmpty()) {
                                return;
                            }
                            device.setWarningMsg("解警后任务号不匹配");
                            dso.emitError(device.getID(), "解警后当前指令 " + ins + " 的任务号 "
                                    + ins.getJobNo() + " 和设备上报的任务号 " + jobNo + " 不匹配");
                        }
                    }
                } else {
                    if (isCanceled(ins) || jobNo != ins.getJobNo()) {
                        device.setWarningMsg("解警后有货");
                        dso.emitError(device.getID(), "解警后有货,等待确认人工处理。当前指令为 " + ins);
                    }
                }
            } else if (oldStatus > 0x30) {// 上报待机，之前在执行任务
                if (!device.isEmpty()) {
                    Instruction ins = currInst;
                    if (isCanceled(ins) || jobNo != ins.getJobNo()) {
                        device.setWarningMsg("待机后有货");
                        dso.emitError(device.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
                    }
                } else {
                    设备上报转入待机(oldStatus);
                }
            } else if (oldStatus == 0x30) {// 一直处于待机
                Instruction ins = currInst;
                if (!isCanceled(ins) && jobNo == ins.getJobNo()
                        && ins.getType().equals("火情探测")) {
                    instLsnr.finish(ins);
                    fetchNext(ins);
                }
            }
        }

        // The local jobNo is assigned only in the standby branch, so it is read again here before
        // the fork checks.
        jobNo = this.jobNo;
        // With the fork home, links to the inbound source device are cleared once the pallet has
        // been taken.
        if (signal4 == 0x84 // 在原位
                && status != 0x33) {
            TransDevice destAdapter = 入库托盘来自设备;
            final Instruction ins = currInst;
            if (destAdapter == null
                    || destAdapter.boundFor == null
                    || device.isEmpty()
                    || ins == null) {
                // 来源设备未绑定指令，或小车无货
            } else if (analyzer.isOutward(ins)) {
                // 出库指令不处理
            } else {
                // 入库指令执行中
                if (destAdapter.boundFor.getNo() == ins.getNo()) {
                    // The shared binding is cleared only when it refers to this very instruction.
                    destAdapter.boundFor = null;
                    if (debug > 4)
                        debug("从 " + destAdapter + " 上取到托盘后，清除同时出入库的作业指令 " + ins);
                }
                if (destAdapter.jobNo == jobNo
                        || destAdapter.jobNo <= 0
                        || destAdapter instanceof Sjt
                        && ((Sjt) destAdapter).入库口设备
                        || destAdapter instanceof Ssj
                        && ((Ssj) destAdapter).入库口) {
                    String tray = destAdapter.palletNo;
                    // The source pallet number is cleared only when it equals the instruction's
                    // carrier.
                    if (tray != null && tray.equals(ins.getCarrier())) {
                        if (debug > 2)
                            debug("清除托盘取自设备 " + destAdapter + " 上的托盘号" + tray);
                        destAdapter.palletNo = null;
                    }
                    if (destAdapter.jobNo <= 0
                            || destAdapter.检测是否闲置(ins)) {
                        if (destAdapter.screenID != null) {
                            Screen.writeMessage(destAdapter.screenID, null);
                        }
                    }
                }
            }
            if (status == 0x34) {
                尝试卸货();
            }
        } else {
            short direction = device.getZDirection();
            if (status == 0x35 // 放货完成
                    || status == 0x33 && direction != 0x80
            ) {
                Instruction ins = getCurrentInst();
                TransDevice destAdapter = 承接出库托盘设备;
                if (destAdapter == null
                        || isCanceled(ins)
                        || ins.getJobNo() != jobNo) {
                    // 没有承接出库托盘的设备或任务号不匹配
                    return;
                }
                // Nothing is passed on before step 4.
                if (ins.step <= 3)
                    return;
                if (destAdapter.getNext() == null
                        && destAdapter.getPrevious() == null) {
                    return;
                }
                // While the fork extends, the car in front of the receiver is told to prepare and
                // nothing else happens in this telegram.
                if ((direction == 0x81
                        || direction == 0x84)
                        && destAdapter.getPrevious() instanceof Fpc) {
                    // 伸叉时通知承接设备前面的小车做好取货准备
                    Fpc car = (Fpc) destAdapter.getPrevious();
                    if (debug > 5) {
                        debug("开始伸叉将托盘到" + destAdapter + "时，通知小车 " + car
                                + " 做好取货准备。对应指令为 " + ins.getNo());
                    }
                    car.putReadyToExecuteJob(this, ins);
                    return;
                }
                // Early hand-over needs the fork retracting past the speed-change point, the car
                // empty, the receiver loaded and the option enabled.
                if ((v2 & 0x10) != 0
                        && device.isEmpty()
                        && !destAdapter.isEmpty()
                        && 允许缩叉到换速点时就传递出库任务
                        && !(destAdapter instanceof Gdht)
                        && (signal4 == (short) 0x82 || signal4 == (short) 0x88)
                ) {
                    // 缩叉到换速位置直接把任务传给输送设备
                    StockCell cell = destAdapter.preAddr;
                    int col = 转换后的列(cell);
                    int layer = Integer.parseInt(cell.getLayer());
                    // The hand-over happens only at the receiver's own column and layer.
                    if (device.getColumn() == col && device.getLayer() == layer) {
                        if (debug > 2)
                            debug("缩叉到换速开关位置时，将 " + ins + " 递交给 "
                                    + destAdapter);
                        // These steps run in order; if one throws, the exception is only logged
                        // and the earlier steps are not undone.
                        try {
                            instLsnr.updateCellData(ins);
                            lastPassedInstruction = ins;
                            lastFinishedInstruction = ins;
                            ins.step = 7;
                            destAdapter.接收任务(ins);
                            if (palletNo != null)
                                palletNo = null;
                            // Records which job was handed over before the put finished.
                            提前传递到输送设备的任务号 = jobNo;
                            if ("拣选出库".equals(ins.getType())) {
                                // Pick-out instructions are also queued to come back in.
                                待回库指令.add(ins);
                            }
                            if (screenID != null) {
                                Screen.writeMessage(screenID, getInstructionInfo(ins, true));
                            }
                            TransDevice preparedDevice = 当前放货任务的卸货设备;
                            if (preparedDevice != null) {
                                if (debug > 3)
                                    debug("缩叉到换速开关位置时，通知" + preparedDevice + "本机完成卸货");
                            }
                            fetchNext(ins);
                            反馈作业指令放货动作完成(ins, false);
                        } catch (Exception e) {
                            if (e.getMessage() == null) {
                                e.printStackTrace();
                            } else {
                                debug(e.getMessage());
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public synchronized void dataChanged(CallbackEvent event) {
        ItemGroup group = (ItemGroup) event.getSource();
        group.getCachedActiveItems();
        group.getCachedOldValues();
        final Agv device = this.device;
    }

    /**
     * 设备上报新任务号
     * 
     * @param jobNo 新任务号
     */
    private void 设备上报新任务号(int jobNo) {
        if (debug > 1) {
            debug("上报任务号" + jobNo);
        }
        Instruction ins = fetchInstruction(jobNo);
        if (isCanceled(ins)) {
            // Only the first pending inbound task is checked, and it is removed when its job
            // number matches.
            if (就快要执行的入库任务.size() > 0) {
                ins = 就快要执行的入库任务.get(0);
                if (ins != null && jobNo == ins.getJobNo()) {
                    if (debug > 6)
                        debug("上报任务号" + jobNo + "时，剔除即将入库任务" + ins);
                    就快要执行的入库任务.remove(0);
                    return;
                }
            }
            if (jobNo > 0 && debug > 4)
                debug("上报任务号" + jobNo + "时，"
                        + (ins != null ? "不匹配当前指令 " + ins + " 的任务号" + ins.getJobNo()
                                : "当前无指令"));
            return;
        }
        // Fire detection is finished as soon as its job number is reported.
        if (ins.getType().equals("火情探测")) {
            if (debug > 1) {
                debug("上报新任务号时，自动完成火情探测任务 " + ins);
            }
            instLsnr.finish(ins);
            fetchNext(ins);
            return;
        }
        Object status = ins.getStatus();
        // Only READY or FULL_IN become BUSY, and listeners are notified only when a footprint
        // exists.
        if (Instruction.READY.equals(status) || Instruction.FULL_IN.equals(status)) {
            ins.setStatus(Instruction.BUSY);
            if (debug > 6)
                debug("上报任务号" + jobNo + "时，更改当前指令 " + ins + " 的状态");
            if (ins.getFootprint() != null) {
                instLsnr.notifyInstuctionStatus(ins);
            }
        } else {
            if (debug > 6)
                debug("上报任务号" + jobNo + "时，未修改指令状态。已经是 " + status);
        }
    }

}
