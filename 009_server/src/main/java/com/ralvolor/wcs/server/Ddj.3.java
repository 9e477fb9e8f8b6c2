package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

/**
 * 表示一台堆垛机，带有一个货叉，可升降，可上下料的设备
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver,MessageResender {

    /** 上一次上报的报警信息。重复的不再上报 */
    private volatile String lastErrMsg;

    /** 最近转入待机的时间 */
    volatile long 最近转入待机时间;

    /** 最近一次发送的命令字节，状态或模式变化时清空 */
    private volatile byte[] lastSentCommandBytes;

    /** 最近接收到设备心跳的时间 */
    private volatile long 最近接收心跳时间;

    /** 最近执行任务的取货地址 */
    private volatile StockCell 最近执行任务的取货地址;

    /** 火情探测任务不能放回取货地址时使用的卸货地址 */
    StockCell 紧急卸货地址;

    /** 当前取货任务的取货设备 */
    private volatile TransDevice 当前取货任务的取货设备;

    /** 承接出库托盘的设备 */
    private volatile TransDevice 承接出库托盘设备;

    /** 入库托盘来自的设备 */
    private volatile TransDevice 入库托盘来自设备;

    /** 当前放货任务的卸货设备 */
    private volatile TransDevice 当前放货任务的卸货设备;

    /** 就快要执行的入库任务列表 ，即任务已经下发，但堆垛机还未上报执行新任务。 */
    private final List<Instruction>
            就快要执行的入库任务 = new ArrayList<Instruction>();

    /** 缩叉到换速点时提前传递到输送设备的任务号 */
    private volatile int 提前传递到输送设备的任务号 = -1;

    /** 提前传递后待回库的拣选出库指令 */
    final List<Instruction> 待回库指令 = new ArrayList<Instruction>();

    /** 是否允许缩叉到换速点时就把出库任务传递给承接设备 */
    boolean 允许缩叉到换速点时就传递出库任务 = false;

    /** 最近取货准备完成的时间 */
    private long 最近取货准备完成时间;

    /** 最近一次执行的取货准备任务 */
    private Instruction 最近执行的取货准备任务;

    /** X 轴行走电机 */
    private Motor motorX;
    /** Y 轴电机 */
    private Motor motorY;
    /** Z 轴货叉电机 */
    private Motor motorZ;

    /** 最近状态改变的时间 */
    private long 最近状态改变时间 = 0;

    /** 错误代码 */
    private final static String ERROR[];

    /**
     * Handles one batch of changed OPC items. It is synchronized, so batches are applied one at a
     * time. Key-signal handling runs once, after the whole batch is applied.
     */
    @Override
    public synchronized void dataChanged(CallbackEvent event) {
        ItemGroup subject = (ItemGroup) event.getSource();
        Item items[] = subject.getCachedActiveItems();
        Variant[] valueObjects = subject.getCachedOldValues();

        Stacker device = this.device;

        boolean wasOnline = device.isOnline();
        boolean canApplySignal = false;

        short jobType = device.getStatus();

        for(int i = 0, len = event.getCntItems(); i < len; ++i){
            Item item = items[i];
            String itemPath = item.getAlias();
            Variant valueObject = item.getValue();
            int v = valueObject.iValue;

            if (debug >= 4 && "Heartbeat" != itemPath)
                debug("." + itemPath + ".value=" + v);

            DeviceFacade facade = (DeviceFacade) item.getOwner();

            // Items owned by another facade are handed to it with their old and new values. They
            // do not update this stacker.
            if(facade != this && facade instanceof DeviceFacade){
                facade.adviseData(itemPath, valueObjects[i], valueObject);
                 continue;
            }

            // Aliases are matched by reference, so each alias must be the same interned string as
            // the literal it is compared with.
            if("Heartbeat" == itemPath) {
                最近接收心跳时间 = System.currentTimeMillis();
            }else if("hPos" == itemPath) {
                device.setHorizonalPos(v);
            }else if("vPos" == itemPath) {
                device.setYPos(v);
            }else if("行走开关信号" == itemPath){
                device.updateSignal(1, (byte)v);
            }else if("载货台开关信号" == itemPath){
                device.updateSignal(2, (byte)v);
            }else if("行走和升降动作信号" == itemPath){
                Boolean moving;
                // Bits 0-1 give horizontal direction: both clear means stopped (null), and bit 0
                // set means TRUE. Bits 2-3 do the same for vertical.
                if((v & 0x3) == 0)
                    moving = null;
                else if((v & 0x01) != 0)
                    moving = Boolean.TRUE;
                else
                    moving = Boolean.FALSE;
                device.setDirection(moving);

                if((v & 0xc) == 0)
                    moving = null;
                else if((v & 0x4) != 0)
                    moving = Boolean.TRUE;
                else
                    moving = Boolean.FALSE;
                device.setYDirection(moving);
            }else if ("载货台超限信号" == itemPath) {
                device.updateSignal(3, (byte) v);
            }else if ("货叉探货信号" == itemPath) {
                // 第 2 位为 1 表示货叉有货
                device.setEmpty((v & 0x2) != 0x2);
                device.updateSignal(4, (byte) v);
                canApplySignal = true;
            }else if ("货叉位置信号" == itemPath) {
                // Raw positions below 128 are shifted up, so 4 becomes 132, the position the
                // standby check treats as fork home.
                if(v < 128)
                    v += 128;
                device.setForkPos((short) v);
                canApplySignal = true;
            }else if ("货叉动作信号" == itemPath) {
                // Raw values below 128 are halved and shifted, so raw 2 becomes 129 and raw 8
                // becomes 132.
                if(v < 128 )
                    v = (v >> 1) + 128;
                device.setZDirection((short) v);
                canApplySignal = true;
            }else if ("column" == itemPath) {
                // Negative column or layer values are ignored and leave the last value in place.
                if(v >= 0){
                    v += '0';
                    device.setColumn((short) (v - '0'));
                }
            }else if ("layer" == itemPath) {
                if(v >= 0){
                    v += '0';
                    device.setLayer((short) (v - '0'));
                }
            }else if ("jobNo" == itemPath) {
                jobNo = v;
                if(v != 0)
                    设备上报新任务号( v);
            }else if ("jobType" == itemPath) {
                // Raw codes 0-9 are moved into the '0'-'9' range (48-57), so raw 2 becomes 50.
                // Values already in that range are kept.
                if (v < '0')
                    v += '0';
                final short mappedJobType = (short) v;

                // jobType becomes the previous status, taken from the old value plus '0'. It is
                // compared with the new status below and passed on to key-signal handling.
                jobType = (short) (valueObjects[i].iValue + '0');

                // Entering status 48 from 51 or 53 records the standby time. Entering it from 54
                // records pick-preparation completion, but only when a pick-preparation
                // instruction exists.
                if (mappedJobType == 0x30) {
                    if (jobType == 51
                            || jobType == 53)
                        最近转入待机时间 = System.currentTimeMillis();
                    else if (最近执行的取货准备任务 != null
                            && jobType == 54)
                        最近取货准备完成时间 = System.currentTimeMillis();
                }

                device.setStatus((short) v);

                canApplySignal = true;

                // 状态变化时，清空上次的命令字节
                if(mappedJobType != jobType){
                    最近状态改变时间 = System.currentTimeMillis();
                    lastSentCommandBytes = null;
                }

                // For a loaded fire-detection task at status 50, the pallet is written back to its
                // last pick cell. If that cell docks a conveyor, or none is known, the emergency
                // unload cell is used. The return skips the rest of the batch and key-signal
                // handling.
                if(mappedJobType == 50
                   && !device.isEmpty()) {
                    Instruction inst = currInst;
                    if(!isCanceled(inst) && inst.getType().equals("火情探测")){
                        // 放回最近的取货地址；该地址对接输送设备时，改放到紧急卸货地址
                        StockCell address = 最近执行任务的取货地址;
                        if(address == null || 找到对接输送设备(address) != null)
                            address = 紧急卸货地址;
                        if(address != null) {
                            writeMessageWithOpc(address, (byte) 50, jobNo);
                            return;
                        }
                    }
                }
            }else if ("error" == itemPath) {
                // The code is normalised to its raw value for the lookup, then shifted back by
                // '0'. So raw 6 is compared as 54, whichever form arrived.
                if(v >= '0')
                    v -= '0';
                String errMsg = getError(ERROR, v);

                device.setErrorMsg(errMsg);
                if(errMsg != null){
                    v += '0';

                    if(v == 54) {
                        Instruction inst = currInst;
                        if(!isCanceled(inst) && inst.getJobNo() == jobNo){
                            final StockCell from = inst.getFrom();
                            if(from != null)
                                errMsg = from + errMsg;
                            else
                                errMsg = inst.getTo() + errMsg;
                        }else if(lastErrMsg != null && lastErrMsg.indexOf(errMsg) >= 0) {
                            errMsg = lastErrMsg;
                            device.setErrorMsg(errMsg);
                        }

                        设备上报空出 ();
                    }else if(v == 53 || v == 64){
                        Instruction inst = currInst;
                        if(isCanceled(inst) || inst.getJobNo() != jobNo){
                            if(lastErrMsg != null && lastErrMsg.indexOf(errMsg) >= 0) {
                                errMsg = lastErrMsg;
                                device.setErrorMsg(errMsg);
                            }
                        }else{
                            StockCell cell;
                            if(device.isEmpty())
                                cell = inst.getFrom();
                            else
                                cell = inst.getTo();
                            errMsg = cell + errMsg;
                            device.setErrorMsg(errMsg);
                        }
                        设备上报满入 (v == 53);
                    }else {
                        /* 附加位置和测距信息 */
                        errMsg += " 列 " + device.getColumn() + " 层 " + device.getLayer()
                                + " 水平测距 " + device.getHorizonalPos() + " 垂直测距 " + device.getYPos();
                    }

                    // An alarm is emitted only when it differs from the last one. Clearing
                    // lastErrMsg below lets the same alarm be reported again after it has gone
                    // away.
                    if(dso != null && !errMsg.equals(lastErrMsg)) {
                        dso.emitError(device.getID(), errMsg);
                        lastErrMsg = errMsg;
                    }
                }else if(lastErrMsg != null)
                    lastErrMsg = null;
                canApplySignal = true;
            }else if("mode" == itemPath){
                if(v < '0')
                    v = v + '0';

                // The mode goes into the high byte, so 51 becomes 0x3300. The device counts as
                // online only in mode 51.
                device.setMode((short)((v << 8) & 0xff00));
                device.setOnline(51 == v);

                canApplySignal = true;
                lastSentCommandBytes = null;
            }else if("motorStatus" == itemPath){
                // Two bits per axis: X uses bits 0-1, Y bits 2-3 and Z bits 4-5. For example, 0x24
                // gives X=0, Y=1 and Z=2.
                motorX.setStatusCode(v & 0x3);
                motorY.setStatusCode((v >> 2) & 0x3);
                motorZ.setStatusCode((v >> 4) & 0x3);
            }
        }

        // Key signals are acted on only if one of them changed, the device is online and any
        // current alarm is ignorable.
        if(canApplySignal && device.isOnline() && 可忽略的报警(device.getErrorMsg())){
            无报警下的关键信号处理(wasOnline, jobType);
        }
    }

    /**
     * Fire-detection tasks finish as soon as their job number is reported. Only READY or FULL_IN
     * instructions become BUSY, and listeners are notified only when the instruction has a
     * footprint.
     */
    private void 设备上报新任务号(final int jobno) {
        if (debug > 1)
            debug("上报任务号" + jobno);
        Instruction inst = fetchInstruction(jobno);

        if(!isCanceled(inst)) {
            if(inst.getType().equals("火情探测")){
                if(debug > 1)
                    debug("上报新任务号时，自动完成火情探测任务 " + inst);
                instLsnr.finish(inst);
                fetchNext(inst);
                return;
            }

            // 就绪或满入的指令改为执行中
            Object status = inst.getStatus();
            if(!Instruction.READY.equals(status)
                && !Instruction.FULL_IN.equals(status)) {
                if(debug > 6)
                    debug("上报任务号" + jobno + "时，未修改指令状态。已经是 " + status);
            }else {
                inst.setStatus(Instruction.BUSY);
                if(debug > 6)
                    debug("上报任务号" + jobno + "时，更改当前指令 " + inst + " 的状态");
                if(inst.getFootprint() != null) {
                    instLsnr.notifyInstuctionStatus(inst);
                }
            }
        } else if(就快要执行的入库任务.size() > 0
                && (inst=就快要执行的入库任务.get(0)) != null
                && jobno == inst.getJobNo() ) {
            if(debug > 6)
                debug("上报任务号" + jobno + "时，剔除即将入库任务" + inst);
            就快要执行的入库任务.remove(0);
        }else if(jobno > 0 && debug > 4) {
            debug("上报任务号" + jobno + "时，" + (inst != null ? "不匹配当前指令 " + inst + " 的任务号" + inst.getJobNo() : "当前无指令"));
        }
    }

    /**
     * wasOnline and jobType describe the state before this batch.
     */
    private void 无报警下的关键信号处理(final boolean wasOnline, final int jobType) {
        Stacker device = this.device;

        final short zDirection = device.getZDirection();
        final short forkPos = device.getForkPos();
        final byte signal = device.getSignalByteValue(2);
        final short jobTypeCode = device.getStatus();

        Instruction inst;

        // A device that was offline before this batch, whose status is not 50, whose fork is empty
        // and which is idle skips the status handling below.
        if(wasOnline || jobTypeCode == 50
                || !device.isEmpty()
                || !检测是否闲置(null)) {
            final int jobNo = this.jobNo;
            if (jobTypeCode == 50) {
                设备上报取货任务完成();
            }else if(jobTypeCode == 53) {
                if (jobType != 51)
                    dso.emitError(getID(), jobType + " 直接转入放货完成");
                设备上报放货完成();
            }else if(jobTypeCode > 48 && jobTypeCode <= 56 && jobType != jobTypeCode){
                设备上报开始执行任务(jobTypeCode);
            }else if(jobTypeCode == 48) {
                // A standby report with job number 0 ends handling here.
                if(jobNo == 0)
                    return;

                if(forkPos != 132)
                    dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + jobType);
                // A non-null lastErrMsg means the standby follows an alarm, so the current
                // instruction and the load are checked again before any task is resumed.
                if(lastErrMsg != null) {
                    if(!检测是否闲置(null)) {
                        if (debug > 0)
                            debug("解警后设备上报待机，但未处于闲置状态");
                        return;
                    }
                    final Instruction currInst = this.currInst;
                    if(device.isEmpty()) {
                        if(!isCanceled(currInst) && jobNo == currInst.getJobNo()){
                            if(currInst.getType().equals("火情探测")) {
                                instLsnr.finish(currInst);
                                fetchNext(currInst);
                            }else if(currInst.step >= 2)
                                执行任务转待机处理(false);
                            else
                                debug("转入待机时，当前指令执行的步骤数 " + currInst.step);
                        } else if(!isCanceled(currInst)) {
                            // An empty fork on an instruction at step 2 or below is left as it is,
                            // with no mismatch warning.
                            if(currInst.step <= 2 && device.isEmpty()) {
                                return;
                            }

                            device.setWarningMsg("解警后任务号不匹配");
                            dso.emitError(device.getID(), "解警后当前指令 " + currInst + " 的任务号 " + currInst.getJobNo() + " 和设备上报的任务号 " + jobNo + " 不匹配");
                        }
                    } else if(isCanceled(currInst) || jobNo != currInst.getJobNo()){
                        device.setWarningMsg("解警后有货");
                        dso.emitError(device.getID(), "解警后有货,等待确认人工处理。当前指令为 " + currInst);
                    }
                }else if(jobType > 48) {
                    if(device.isEmpty()) {
                        设备上报转入待机(jobType);
                    }else  {
                        final Instruction currInst = this.currInst;
                        if(isCanceled(currInst) || jobNo != currInst.getJobNo()) {
                            device.setWarningMsg("待机后有货");
                            dso.emitError(device.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
                        }
                    }
                }else if (jobType == 48) {
                    final Instruction currInst = this.currInst;
                    if(!isCanceled(currInst) && jobNo == currInst.getJobNo() && currInst.getType().equals("火情探测")) {
                        instLsnr.finish(currInst);
                        fetchNext(currInst);
                    }
                }
            }
        }

        final int jobNo = this.jobNo;
        // Fork at 132 and status not 51: a loaded fork means the pallet has been taken. Its pallet
        // number and job are then cleared from the source device, but only for inbound
        // instructions.
        if(forkPos == 132
                && jobTypeCode != 51) {
            // 货叉收回且载有入库托盘时，清理托盘来源设备上的托盘号和任务
            TransDevice src = 入库托盘来自设备;
            if(src != null && src.boundFor != null && !device.isEmpty()){
                Instruction dst = currInst;

                if(dst != null && !analyzer.isOutward(dst)) {
                    if (src.boundFor.getNo() == dst.getNo()) {
                        src.boundFor = null;
                        if (debug > 4)
                            debug("从 " + src + " 上取到托盘后，清除同时出入库的作业指令 " + dst);
                    }

                    if (src.jobNo == jobNo || src.jobNo <= 0
                            || src instanceof Sjt && ((Sjt) src).入库口设备 || src instanceof Ssj && ((Ssj) src).入库口) {
                        String palletNo = src.palletNo;
                        if (palletNo != null && palletNo.equals(dst.getCarrier())) {
                            if (debug > 2)
                                debug("清除托盘取自设备 " + src + " 上的托盘号" + palletNo);
                            src.palletNo = null;
                        }
                        if ((src.jobNo <= 0 || src.检测是否闲置(dst))) {
                            if (src.堆垛机从本设备取货(this, false)
                                    && 当前取货任务的取货设备 == src)
                                当前取货任务的取货设备 = null;

                            if (src.screenID != null)
                                Screen.writeMessage(src.screenID, null);
                        }

                    }
                }
            }

            if(jobTypeCode == 52)
                尝试卸货();
        }else if(jobTypeCode == 53
                    || jobTypeCode == 51 && zDirection != 128) {
            inst = getCurrentInst();
            TransDevice target = 承接出库托盘设备;

            if(target == null || isCanceled(inst) || inst.getJobNo() != jobNo) {
                return;
            }

            // Handover steps apply only after step 3, and only if the target device is linked to a
            // neighbour.
            if (inst.step <= 3){
                return;
            }
            if(target.getNext() == null && target.getPrevious() == null) {
                return;
            }

            // When the fork extends toward a target fed by a carriage, the carriage is told to get
            // ready, and nothing else runs in this call.
            if((zDirection == 129
                    || zDirection == 132)
                    && target.getPrevious() instanceof Fpc) {
                Fpc fpc = (Fpc) target.getPrevious();
                if(debug > 5)
                    debug("开始伸叉将托盘到" + target + "时，通知小车 " + fpc + " 做好取货准备。对应指令为 " + inst.getNo());
                fpc.putReadyToExecuteJob(this, inst);
                return;
            }
            // Early handover needs several things together: bit 4 of signal group 2 set, an empty
            // fork, a loaded target, the flag enabled, a target that is not a Gdht, fork position
            // 130 or 136, and the stacker standing at the target's column and layer.
            if((signal & 0x10) != 0
                    && device.isEmpty()
                    && !target.isEmpty()
                    && 允许缩叉到换速点时就传递出库任务
                    && !(target instanceof Gdht)
                    && (forkPos == 130 || forkPos == 136)

            ){
                StockCell from = target.preAddr;
                int targetLoc = 转换后的列(from);
                int targetLayer = Integer.parseInt(from.getLayer());

                if(device.getColumn() == targetLoc && device.getLayer() == targetLayer){
                    if(debug > 2)
                        debug("缩叉到换速开关位置时，将 " + inst + " 递交给 " + target);
                    // If 接收任务 throws, the cell update, lastPassed, lastFinished and step 7 already
                    // set stay in place. The exception is only logged.
                    try {
                        instLsnr.updateCellData(inst);
                        lastPassedInstruction = inst;
                        lastFinishedInstruction = inst;
                        inst.step = 7;
                        target.接收任务(inst);
                        // 上面的语句可能抛出异常

                        if(palletNo != null)
                            palletNo = null;

                        // Records the job number that was handed over early.
                        提前传递到输送设备的任务号 = jobNo;

                        // Pick-type outbound instructions handed over early are kept for their
                        // return to stock.
                        if("拣选出库".equals(inst.getType()))
                            待回库指令.add(inst);
                        if(screenID != null)
                            Screen.writeMessage(screenID, getInstructionInfo(inst, true));

                        final TransDevice 卸货设备 = this.当前放货任务的卸货设备;
                        if(卸货设备 != null) {
                            if(卸货设备.堆垛机往本设备卸货(this, false)){
                                当前放货任务的卸货设备 = null;
                            }
                            if(debug > 3)
                                debug("缩叉到换速开关位置时，通知" + 卸货设备 + "本机完成卸货");
                        }

                        fetchNext(inst);

                        反馈作业指令放货动作完成(inst, false);
                    }catch(Exception ex){
                        if(ex.getMessage() == null)
                            ex.printStackTrace();
                        else
                            debug(ex.getMessage());
                    }
                }
            }
        }
    }
}
