/*
 * Drives a rail shuttle car that takes pallets from the conveyors in previous and unloads them on
 * a conveyor chosen for each instruction, working alongside an optional second car held in
 * linkedDevices[0]. Signal changes enter through adviseData, which updates the Allocator. When the
 * car goes from loaded to empty, or returns to jobType 0x32, the handlers pass the instruction,
 * pallet number and binding on to the next device. checkState runs only while the car is in 0x32
 * with no unanswered telegram, and then chooses among unloading, picking up and pre-positioning.
 * Each of those steps sends a telegram through getParent() and records lastSentCommandBytes and
 * 最近发送电报时间. The two cars read each other's 当前位置, 预计要停靠的列, 让步执行请求 and ready lists so that they do
 * not cross.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Allocator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 平面穿梭车，承接调度指令，并保存自身的指令执行状态。
 */
public class Fpc extends TransDevice<Allocator> {

    /**
     * Wraps a new Allocator with the given id as the underlying device and starts with an empty
     * instruction queue.
     */
    public Fpc(String id) {
        super(new Allocator(id));
        instQueue = new Queue<Instruction>();
    }

    /**
     * Each branch works on the integer value in newValue.iValue, matched by item alias. Any alias
     * not handled here goes to the superclass handler.
     */
    @Override
    protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue) {
        Allocator device = (Allocator) this.device;
        int nwVal = newValue.iValue;

        if (debug >= 10 && debug >= 10) {
            debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
        }
        if ("探货信号" == aliasOfItem) {
            device.updateSignal(0, (byte) nwVal);
            // This is read before setEmpty below, so the loaded-to-empty edge can still be
            // detected.
            boolean oldEmpty = device.isEmpty();
            // The car counts as empty only when bits 0 and 3 are both clear. For example, 0x08 or
            // 0x01 means loaded, and 0x06 means empty.
            boolean newEmpty = ((nwVal & 0x8) | (nwVal & 0x1)) == 0;
            device.setEmpty(newEmpty);

            // 侦测到有货到无货信号变动
            if (!oldEmpty && newEmpty && device.getYDirection() != null) {
                // This runs only while the chain reports a direction. A load change seen with the
                // chain stopped does not trigger a hand-off.
                有货到无货信号处理();
            }

        } else if ("前进" == aliasOfItem) {
            // Bit 0 set means forward travel, which is stored as TRUE. Clearing the bit sets the
            // direction to null, not FALSE, so null means not moving on this axis.
            boolean yes = (nwVal & 0x1) == 1;
            device.setDirection(yes ? Boolean.TRUE : null);

        } else if ("后退" == aliasOfItem) {
            boolean yes = (nwVal & 0x1) == 1;
            device.setDirection(yes ? Boolean.FALSE : null);

        } else if ("链条正转" == aliasOfItem) {
            // The chain axis uses the same encoding: forward is TRUE, reverse is FALSE, and null
            // means the reporting bit has cleared.
            boolean yes = (nwVal & 0x1) == 1;
            device.setYDirection(yes ? Boolean.TRUE : null);

        } else if ("链条反转" == aliasOfItem) {
            boolean yes = (nwVal & 0x1) == 1;
            device.setYDirection(yes ? Boolean.FALSE : null);

        } else if ("jobNo" == aliasOfItem) {
            System.out.println("小车的任务号为：" + nwVal);
            // The field is updated before the handler below is called, and that handler looks up
            // the instruction from the passed value.
            this.jobNo = nwVal;
            if (nwVal != 0 && device.isOnline()) {
            }
            设备上报新任务号(nwVal);

        } else if ("jobType" == aliasOfItem) {
            if (debug >= 10 && debug >= 10) {
                debug("jobType信号 当前值＝" + nwVal);
            }
            // Values below 0x30 are shifted up by 0x30. A raw 2 and 0x32 are therefore treated
            // alike, and the status page reads 48 to 52.
            if (nwVal < 0x30)
                nwVal += 0x30;
            // Online means the normalised value is above 0x31, that is, 0x32 or higher.
            device.setOnline(nwVal > 0x31);
            // The previous state is captured before the field is overwritten. The hand-off below
            // fires only on the edge into 0x32 from 0x31 or 0x33.
            int lastStatus = jobType;
            this.jobType = (short) nwVal;
            if (nwVal == 0x32 && (lastStatus == 0x31 || lastStatus == 0x33)) {
                设备上报转入待机(!device.isEmpty());
            }
        } else if ("行程开关信号" == aliasOfItem) {
            device.updateSignal(1, (byte) nwVal);

        } else if ("error" == aliasOfItem) {
            // The code is resolved against the ERROR table. Only a non-null message is emitted to
            // dso, and the stored message is replaced either way.
            String msg = getError(ERROR, nwVal);
            device.setErrorMsg(msg);
            if (msg != null)
                dso.emitError(device.getID(), msg);
        } else if ("所在列" == aliasOfItem) {
            // This column is later used as an index into 列位置索引, which has 20 slots.
            device.setLine((short) nwVal);

        } else {
            super.adviseData(aliasOfItem, oldValue, newValue);
        }
    }

    @Override
    public void 设备上报信号发生变化(byte[] messageBytes, int start, int length, String aliasOfItem) {
    }

    /** 最近一次下发、尚未响应的电报 */
    private volatile byte[] lastSentCommandBytes;

    /** 最近一次下发电报的时间 */
    private volatile long 最近发送电报时间;

    /** 准备执行的任务，用于取货准备 */
    private final List<Instruction> prepareToExecuteJobs = new ArrayList<Instruction>();

    /** 高度值，大于 48 且有货时视为不是空盘 */
    volatile int height = 0;

    /**
     * A partner sets this flag on a car to give it precedence. While it is set, that car skips the
     * distance comparison and the declines marked "unless precedence" in 检查是否可以让小车取货. Either car
     * having it set also turns an idle-partner crossing into no interference. 设备上报转入待机 clears it.
     */
    private volatile boolean 让步执行请求;

    /** 托盘从哪个设备上取来，绑定时记录 */
    private volatile Ssj 托盘取自设备;

    /** 托盘要送往哪个设备。<br>
	 * 此项属性会保存到状态文件 */
    private volatile Ssj 托盘送往设备;

    /** 执行取货准备时要停靠的输送机 */
    private volatile Ssj 取货准备抵达的输送机;

    /** 预计要停靠的列 */
    private volatile int 预计要停靠的列 = -1;

    /** 已执行过一次取货准备 */
    volatile boolean 执行了一次取货准备 = false;

    /** 同轨道两台小车的最佳间距 */
    int 同轨道小车最佳间距;

    /** 小车当前位置坐标 */
    volatile int 当前位置;

    /** 预计停靠位置坐标 */
    volatile int 预计停靠位置;

    /** 各列对应的停靠位置坐标，以列号为下标 */
    int[] 列位置索引 = new int[20];

    /**
     * Holds the last reason the unload step was not taken. The status page shows it while the car
     * is loaded, and it is reset to null once an unload telegram has been sent.
     */
    volatile String 不执行放货原因 = null;

    /**
     * Indexed by the error code the car reports. Slot 0 is left null and codes 1 to 19 have
     * messages.
     */
    private static final String[] ERROR = new String[20];

    static {
        ERROR[1] = "行走运行超时";
        ERROR[2] = "链条运行超时";
        ERROR[3] = "行走变频器报警";
        ERROR[4] = "链条变频器报警";
        ERROR[5] = "左超限";
        ERROR[6] = "右超限";
        ERROR[7] = "超高";
        ERROR[8] = "超高2";
        ERROR[9] = "超高3";
        ERROR[10] = "未停准";
        ERROR[11] = "前超限";
        ERROR[12] = "后超限";
        ERROR[13] = "光电开关异常";
        ERROR[14] = "超重";
        ERROR[15] = "编码器数据异常";
        ERROR[16] = "导向升降运行超时";
        ERROR[17] = "导向未停准";
        ERROR[18] = "地址错";
        ERROR[19] = "未知";
    }

    protected void notifyToIdle(Boolean oldDirection) {
    }

    /**
     * 小车上的托盘卸下（有货变为无货）时，传递托盘号，并把指令交给承接托盘的设备
     */
    private void 有货到无货信号处理() {
        // The pallet number moves to the first linked device that shows the same job number and
        // reports a load. If no device matches, the car keeps the number.
        String tph = palletNo;
        if (tph != null) {
            DeviceFacade[] linked = linkedDevices;
            for (DeviceFacade x : linked) {
                if (x.jobNo == jobNo && !x.isEmpty()) {
                    x.palletNo = tph;
                    palletNo = null;
                    if (debug > 5)
                        debug("有货到无货后，传递托盘号 " + tph + " 到 " + x);
                    break;
                }
            }
        }
        // The instruction is looked up by the job number the car currently reports. Without one,
        // nothing is handed on.
        Instruction inst = fetchInstruction(jobNo);
        if (inst == null) {
            if (debug > 5)
                debug("有货到无货时，无指令");
            return;
        }
        // The target is the conveyor bound at pickup. If none was recorded, it is recomputed, and
        // nothing happens if that also fails.
        DeviceFacade next = 托盘送往设备;
        if (next == null) {
            next = 获取承接托盘的输送机(inst);
            if (next == null)
                return;
        }
        // For an inward instruction, a target that is this car forwards it to getNext(). A target
        // showing the same job number gets it while loaded or running. Otherwise it goes back to
        // the analyzer's source conveyor, provided that conveyor still shows the job number and a
        // load.
        if (!analyzer.isOutward(inst)) {
            if (next == this) {
                next = getNext();
                if (debug > 5)
                    debug("有货到无货时，将" + inst + "递交给" + next);
                // Recording the instruction before the hand-over makes 执行取货任务 skip it later if it
                // shows up again on a pickup conveyor.
                lastPassedInstruction = inst;
                next.接收任务(inst);
                fetchNext(inst);
            } else if (next.jobNo == this.jobNo) {
                if (!next.isEmpty() || next.isRunning()) {
                    if (debug > 5)
                        debug("有货到无货时，将" + inst + "递交给" + next);
                    lastPassedInstruction = inst;
                    next.接收任务(inst);
                    fetchNext(inst);
                }
            } else {
                next = analyzer.getSsjFrom(inst);
                if (next.jobNo == this.jobNo && !next.isEmpty()) {
                    if (debug > 3)
                        debug("有货到无货时，将" + inst + "传回到" + next);
                    next.接收任务(inst);
                    fetchNext(inst);
                } else if (debug > 1)
                    debug("有货到无货时，出现异常："
                            + next + ".任务号 " + next.jobNo + " == this.jobNo " + jobNo + " && ("
                            + next + ".有货?" + !next.isEmpty() + " || " + next + ".任务类型 "
                            + Integer.toHexString(next.jobType) + " == 0x33)"
                            + " 本车当前指令：" + inst);
            }
        } else {
            // For an outward instruction, nothing happens when this car is the target. A target
            // with linked devices receives it only when the target is loaded and its first linked
            // device shows this job number. Any other target must itself show the job number.
            if (debug > 5)
                debug("出库，有货到无货时");
            if (next == this)
                return;
            if (next.linkedDevices != null) {
                if (debug > 5)
                    debug("出库，有货到无货时，指令送往设备" + next.linkedDevices[0]);
                if (!next.isEmpty() && next.linkedDevices[0].jobNo == this.jobNo) {
                    if (debug > 5)
                        debug("有货到无货时，将" + inst + "递交给" + next);
                    lastPassedInstruction = inst;
                    next.接收任务(inst);
                    fetchNext(inst);
                }
            } else {
                if (next.jobNo == this.jobNo) {
                    if (!next.isEmpty() || next.isRunning()) {
                        if (debug > 5)
                            debug("有货到无货时，将" + inst + "递交给" + next);
                        lastPassedInstruction = inst;
                        next.接收任务(inst);
                        fetchNext(inst);
                    }
                } else {
                    if (debug > 1)
                        debug("有货到无货。此时" + next + "的任务号 " + next.jobNo + "不等于本小车上的任务号 "
                                + jobNo + " 本车当前指令：" + inst);
                }
            }
        }
    }

    /**
     * 设备上报新任务号时，进行相关处理
     * @param newJobNo
     */
    private void 设备上报新任务号(int newJobNo) {
        if (debug > 6)
            debug("上报任务号" + newJobNo);

        // Only an instruction still in READY is moved to BUSY, and only then are the screen and
        // the listener told. A job number with no instruction is ignored.
        Instruction curr = fetchInstruction(newJobNo);
        if (curr != null) {
            if (Instruction.READY.equals(curr.getStatus())) {
                if (debug > 11)
                    debug("上报任务号时，修改指令" + curr + "的状态为执行中");
                curr.setStatus(Instruction.BUSY);
                if (screenID != null)
                    Screen.writeMessage(screenID, getInstructionInfo(curr));
                if (curr.getFootprint() != null)
                    instLsnr.notifyInstuctionStatus(curr);
            }
            // While the car is loaded and its target conveyor feeds a Ddj, that Ddj is told about
            // the instruction in advance.
            if (托盘送往设备 != null) {
                if (!isEmpty() && 托盘送往设备.getNext() instanceof Ddj) {
                    ((Ddj) 托盘送往设备.getNext()).putReadyToExecuteStoreJob(curr);
                }
            }
        }
    }

    /**
     * 设备上报转入待机时，传递托盘号，并把指令交给承接的设备或完成指令
     *
     * @param 上面有货 待机时小车上是否有货
     */
    private void 设备上报转入待机(boolean 上面有货) {
        // The expected column and coordinate are refreshed from the reported column first, so the
        // partner's interference checks see where this car really stopped. The column must be 0 to
        // 19 to index 列位置索引.
        预计要停靠的列 = device.getLine();
        预计停靠位置 = 列位置索引[预计要停靠的列];
        // Job number 0 means there is nothing to hand off.
        if (jobNo == 0)
            return;

        // When the car is empty, its pallet number goes to the first linked device with the same
        // job number that is loaded or in state 0x33. The car's own copy is cleared even when no
        // device matched.
        if (!上面有货) {
            String tph = palletNo;
            if (tph != null) {
                for (DeviceFacade x : linkedDevices) {
                    if (x.jobNo == jobNo && !(x.isEmpty() && x.jobType != 0x33)) {
                        x.palletNo = tph;
                        if (debug > 5) {
                            debug("待机后，上面没有托盘，传递托盘号 " + x + "");
                        }
                        break;
                    }
                }
                palletNo = null;
            }
        }

        Instruction inst = fetchInstruction(jobNo);
        if (inst == null) {
            // 有货无指令时，从取货设备上找回未正常传递过来的指令
            if (上面有货) {
                // The recovered instruction is accepted only if all of these hold: its carrier
                // device still shows this job number, is the device recorded at pickup, sits next
                // to an Fpc, and is not the instruction's destination. It is then adopted under
                // this car's lock, with the carrier location rewritten to this car.
                Instruction found = analyzer.findBy(null, jobNo);
                if (found != null) {
                    DeviceFacade from = analyzer.findDeviceByID(found.getCarrierLoc());
                    if (from != null && from.jobNo == jobNo && from == 托盘取自设备) {
                        if (((TransDevice) from).getNext() instanceof Fpc
                                || ((TransDevice) from).getPrevious() instanceof Fpc) {
                            if (analyzer.getSsjTo(found) != from) {
                                if (debug > 0)
                                    debug("转入待机时有货无指令，从待机设备 " + from + " 上取到未正常传递过来的任务 " + found);
                                synchronized (this) {
                                    inst = found;
                                    currInst = found;
                                    inst.setCarrierLoc(getID());
                                }
                            }
                        }
                    }
                }
            }
        }
        // With still no instruction, the binding is dropped on this car. The target's binding is
        // dropped too, but only when it is the same one, and then processing stops.
        if (inst == null) {
            if ((lastPassedInstruction == null || lastPassedInstruction.getJobNo() != jobNo) && debug > 2)
                debug("任务完成时，当前指令丢失");
            if (托盘送往设备 != null && 托盘送往设备.boundFor == this.boundFor)
                托盘送往设备.boundFor = null;
            boundFor = null;
            托盘送往设备 = null;
            return;
        }
        // Reaching standby with an instruction closes the pickup cycle, so the precedence flag,
        // the recorded source and the pre-position flag are reset.
        让步执行请求 = false;
        托盘取自设备 = null;
        执行了一次取货准备 = false;
        DeviceFacade next = 托盘送往设备;
        if (debug > 7)
            debug(">>待机，托盘送往设备：" + 托盘送往设备);
        if (next == null) {
            if (debug > 7)
                debug("入库>>待机，托盘送往设备为空：");
            // Without a target recorded at pickup, the target is recomputed. If that fails, the
            // binding is released and nothing is handed on.
            next = 获取承接托盘的输送机(inst);
            if (debug > 7)
                debug("入库>>待机，托盘送往设备取最新卸货设备：" + next);
            if (next == null) {
                boundFor = null;
                return;
            }
        }
        if (!analyzer.isOutward(inst)) {
            if (debug > 7)
                debug("入库>>待机");
            DeviceFacade[] ps = previous;
            // When this car is the target, the instruction goes straight to getNext(). The binding
            // is released only when the pallet has left.
            if (next == this) {
                next = getNext();
                if (debug > 5)
                    debug("入库－>待机时，将" + inst + "递交给" + next);
                lastPassedInstruction = inst;
                next.接收任务(inst);
                fetchNext(inst);
                if (!上面有货 && inst == boundFor)
                    boundFor = null;
            } else if (next.linkedDevices != null && next.linkedDevices[0] != null) {
                if (上面有货 || next.linkedDevices[0].jobNo != this.jobNo) {
                    debug("待机时，设备" + next.linkedDevices[0] + "上任务号等于本车的任务号 "
                            + jobNo + "，但本车上报有货");
                } else {
                    if (debug > 5)
                        debug("入库－>待机时，将" + inst + "递交给" + next.linkedDevices[0]);
                    try {
                        lastPassedInstruction = inst;
                        next.linkedDevices[0].接收任务(inst);
                        fetchNext(inst);
                    } catch (Exception ex) {
                        if (ex.getMessage() == null)
                            ex.printStackTrace();
                        else
                            debug(ex.getMessage());
                    }
                    if (inst == boundFor)
                        boundFor = null;
                }
            } else if (next.jobNo == this.jobNo) {
                if (上面有货) {
                    debug("待机时，设备" + next + "上任务号等于本车的任务号 "
                            + this.jobNo + "，但本车上报有货");
                } else {
                    if (debug > 5)
                        debug("入库－>待机时，将" + inst + "递交给" + next);
                    try {
                        lastPassedInstruction = inst;
                        next.接收任务(inst);
                        托盘送往设备 = null;
                        fetchNext(inst);
                    } catch (Exception ex) {
                        if (ex.getMessage() == null)
                            ex.printStackTrace();
                        else
                            debug(ex.getMessage());
                    }
                    if (inst == boundFor)
                        boundFor = null;
                }
            } else if (ps != null && !上面有货) {
                for (int i = 0; i < ps.length; i++) {
                    DeviceFacade df = ps[i];
                    if (df.jobNo == jobNo && df.lastPassedInstruction != inst) {
                        if (debug > 5)
                            debug("转入待机时，将" + inst + "递交给" + df);
                        try {
                            lastPassedInstruction = inst;
                            df.接收任务(inst);
                            if (boundFor == inst) {
                                if (debug > 5)
                                    debug("待机时，清除限定同时出入库的作业指令 " + inst);
                                boundFor = null;
                            }
                            String tph = palletNo;
                            if (tph != null) {
                                if (debug > 5)
                                    debug("转入待机时，将出库托盘号" + tph + "传递给" + df);
                                df.palletNo = tph;
                                palletNo = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fetchNext(inst);
                    }
                }
            } else if (!上面有货) {
                next = analyzer.getSsjFrom(inst);
                if (next.jobNo == jobNo && (!next.isEmpty() || next.isRunning())) {
                    if (debug > 3)
                        debug("入库－>待机时，将" + inst + "传回到" + next);
                    try {
                        next.接收任务(inst);
                        fetchNext(inst);
                    } catch (Exception ex) {
                        if (ex.getMessage() == null)
                            ex.printStackTrace();
                        else
                            debug(ex.getMessage());
                    }
                    if (inst == boundFor)
                        boundFor = null;
                } else {
                    debug("入库完成时，出现异常： && "
                            + next + ".任务号 " + next.jobNo + " == this.jobNo " + jobNo + " && ("
                            + next + ".有货?" + !next.isEmpty() + " || " + next + ".任务类型 "
                            + Integer.toHexString(next.jobType) + " == 0x33)"
                    );
                }
            }
        } else {
            if (debug > 7)
                debug("出库>>待机");
            DeviceFacade[] ps = previous;
            // When this car is the target of an outward instruction, the instruction is finished
            // here and kept as lastFinishedInstruction. fetchNext runs only if isCanceled then
            // reports it.
            if (next == this) {
                instLsnr.finish(lastFinishedInstruction = inst);
                if (debug > 5)
                    debug("出库－>待机时，执行完成指令 " + inst);
                if (isCanceled(inst))
                    fetchNext(inst);
                if (!上面有货 && inst == boundFor)
                    boundFor = null;
            } else if (next.linkedDevices != null) {
                if (上面有货 || next.linkedDevices[0].jobNo != this.jobNo) {
                    debug("警告：小车待机后，上面有托盘。此时"+next + 
							"的任务号 " + next.jobNo + "，本机上任务号" + jobNo);
                } else {
                    if (debug > 5)
                        debug("出库－>待机时，将" + inst + "递交给" + next.linkedDevices[0]);
                    try {
                        lastPassedInstruction = inst;
                        next.linkedDevices[0].接收任务(inst);
                        fetchNext(inst);
                    } catch (Exception ex) {
                        if (ex.getMessage() == null)
                            ex.printStackTrace();
                        else
                            debug(ex.getMessage());
                    }
                    if (inst == boundFor)
                        boundFor = null;
                }
            } else if (next.jobNo == this.jobNo) {
                if (!上面有货) {
                    if (debug > 5)
                        debug("出库－>待机时，将" + inst + "递交给" + next);
                    try {
                        lastPassedInstruction = inst;
                        next.接收任务(inst);
                        fetchNext(inst);
                    } catch (Exception ex) {
                        if (ex.getMessage() == null)
                            ex.printStackTrace();
                        else
                            debug(ex.getMessage());
                    }
                    if (inst == boundFor)
                        boundFor = null;
                } else {
                    debug("警告：小车待机后，上面有托盘。此时"+next+ "的任务号等同于本机上任务号"+this.jobNo);
                }
            } else if (ps != null && !上面有货) {
                for (int i = 0; i < ps.length; i++) {
                    DeviceFacade df = ps[i];
                    if (df.jobNo == jobNo && df.lastPassedInstruction != inst) {
                        if (debug > 5)
                            debug("转入待机时，将" + inst + "递交给" + df);
                        try {
                            lastPassedInstruction = inst;
                            df.接收任务(inst);
                            fetchNext(inst);
                            if (boundFor == inst) {
                                if (debug > 5)
                                    debug("待机时，清除限定同时出入库的作业指令 " + inst);
                                boundFor = null;
                            }
                            String tph = palletNo;
                            if (tph != null) {
                                if (debug > 5)
                                    debug("转入待机时，将出库托盘号" + tph + "传递给" + df);
                                df.palletNo = tph;
                                palletNo = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (!上面有货) {
				debug("警告：小车待机无托盘。此时" + next + "的任务号" + next.jobNo
						+ "不等于本小车上的任务号 " + jobNo);
            }
        }

    }

    /**
     * Idle means all of these: state 0x32, empty, no travel direction reported, and no telegram
     * awaiting its response. The instruction argument is not consulted.
     */
    @Override
    public boolean 检测是否闲置(Instruction forTarget) {
        Allocator device = (Allocator)this.device;
        return (jobType == 0x32 && device.isEmpty()
                && device.getDirection() == null
                && lastSentCommandBytes == null);
    }

    /**
     * Delegates to the Allocator's load flag, which adviseData derives from bits 0 and 3 of the
     * detection signal.
     */
    @Override
    public boolean isEmpty() {
        return (((Allocator) device).isEmpty());
    }

    /**
     * An outward pallet is accepted only in 0x32 while empty. The current binding must also be
     * canceled or carry the same instruction number as x. hasStoreJob is not read.
     */
    @Override
    public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x) {
        boolean ok = jobType == 0x32 && isEmpty();
        if (ok) {
            ok = isCanceled(boundFor) || (x != null && boundFor.getNo() == x.getNo());
        }
        return ok;
    }

    /**
     * Under the instruction's lock, an instruction whose destination cell is listed in 入库转出库的库位
     * becomes '整盘出库'. It then starts from that cell, has no destination, and its entrance is
     * switched to the mapped exit.
     */
    private void 放货前指令转换(final Instruction curr) {
        synchronized (curr) {
            StockCell to = curr.getTo();
            if (to != null) {
                String 出库口 = 入库转出库的库位.get(to.getKwbh());
                if (出库口 != null) {
                    curr.setType("整盘出库");
                    curr.setFrom(to);
                    curr.setTo(null);
                    analyzer.changeEntrance(curr, 出库口);
                }
            }
        }
    }

    /** 入库改为出库的库位。<br>
     * key 为库位编码，value 为对应的出库口。*/
    Map<String, String> 入库转出库的库位;

    /**
     * 获取承接指定指令对应托盘的输送机
     * @param inst－要流转的指令
     * @return 承接托盘的输送机，找不到时为 null
     */
    TransDevice 获取承接托盘的输送机(Instruction inst) {
        // Outward jobs use the analyzer's fixed target when there is one. Otherwise the candidates
        // are the source conveyor's linked devices whose 可分配的自动出库区 contains the instruction's
        // producer and that are idle, and the one nearest the source column wins. For example,
        // from column 5 with idle candidates at columns 2 and 7, column 7 wins because distance 2
        // beats 3. On equal distance the earlier candidate stays. Inward jobs use the analyzer
        // target.
        InstAnalyzer analyzer = this.analyzer;
        TransDevice 返回设备 = null;
        boolean 出库任务 = analyzer.isOutward(inst);
        String entrance = inst.getProducer();
        if (!出库任务 && 入库转出库的库位 != null) {
            StockCell to = inst.getTo();
            if (to != null) {
                String 出库口 = 入库转出库的库位.get(to.getKwbh());
                if (出库口 != null) {
                    出库任务 = false;
                    entrance = 出库口;
                }
            }
        }
        if (出库任务) {
            Ssj from = (Ssj)analyzer.getSsjFrom(inst);
            final DeviceFacade[] linkedDevices = from.linkedDevices;
            返回设备 = analyzer.getSsjTo(inst);
            if (返回设备 == null && linkedDevices != null) {
                int 取货点所在列 = from.line, i;
                Ssj 最佳卸货点 = null;
                for (i = 0; i < linkedDevices.length; i ++) {
                    final Ssj 出库口输送机 = (Ssj) linkedDevices[i];
                    final String 可分配的自动出库区 = 出库口输送机.可分配的自动出库区;
                    if (可分配的自动出库区 != null && 可分配的自动出库区.indexOf(entrance) >= 0) {
                        if (出库口输送机.检测是否闲置(inst)) {
                            if (最佳卸货点 == null || Math.abs(最佳卸货点.line - 取货点所在列)
                                    > Math.abs(出库口输送机.line - 取货点所在列)) {
                                最佳卸货点 = 出库口输送机;
                            }
                        }
                    }
                }
                if (最佳卸货点 != null)
                    返回设备 = 最佳卸货点;
                return 返回设备;
            }
        } else
            返回设备 = analyzer.getSsjTo(inst);
        return 返回设备;
    }

	/**
	 * 小车闲置时，下发运行到取货位置的请求
	 * 
	 * @param inst
	 *            -要执行的指令
	 */
	public synchronized void gotoOffloadPosition(Instruction inst) {
		// Sends the single-byte 0x32 command with a fresh job number, but only when idle. The send
		// time is stamped, so checkState waits for the response.
		if (检测是否闲置(null)) {
			lastSentCommandBytes = getParent().sendSingleByteCommand(this, address, (byte) 0x32,
					instLsnr.generateNextJobNo());
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 1)
				debug("下发了运行到取货位置的请求");
		}
	}

    /**
     * Only one instruction is held at a time; receiving a second throws IllegalStateException.
     * When the analyzer's target is an Ssj, its column and coordinate become the expected stop
     * that the partner plans around.
     */
    @Override
    public synchronized void 接收任务(Instruction inst) {
        if (ignoreInvalid(inst)) return;
        if (debug > 5) {
            debug("收到指令" + inst);
        }
        recordLocation(inst);
        if (getCurrentInst() == null) {
            this.currInst = inst;
            DeviceFacade x = analyzer.getSsjTo(inst);
            if (x instanceof Ssj) {
                预计要停靠的列 = ((Ssj)x).line;
                预计停靠位置 = 列位置索引[预计要停靠的列];
            }
        } else {
            throw new IllegalStateException("不能接收多条任务");
        }
    }

    /**
     * Builds the HTML status table. jobType 48 or 50 reads as standby, 49 or 51 as running, 52 as
     * entry confirmation, and anything else is shown in hex.
     */
    @Override
    public String 获取详细状态信息() {
        if (jobNo == -1) {
            device.setLine((short)(device.getLine() + 1));
        }

        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());

        sb.append("<tr><th>监视项<th>当前值");
        if (jobNo >= 0) {
            sb.append("<tr><td>上报的任务号<td>");
            if (isOnline())
                sb.append("<font color=green>");
            sb.append(jobNo);
            if (jobNo != lastJobNo && lastJobNo >= 0) {
                sb.append("(上次为").append(lastJobNo).append(")");
            }
        }
        String info;
        switch (jobType) {
        case 48:
        case 50:
            info = "待机"; break;
        case 49:
        case 51:
            info = "执行任务"; break;
        case 52:
            info = "入库确认"; break;
        default:
            info = "未知 " + Integer.toHexString(jobType);
        }
        sb.append("<tr><td>作业状态<td>").append(info);
        // The level-stop row tests bits 4 and 7 of signal byte 2 (mask 0x90).
        final int sign = device.getSignalByteValue(2) & 0xFF;
        sb.append("<tr><td>水平停准<td>").append((sign & 0x90) != 0? "是" : "否");
        sb.append("<tr><td>所在列<td>").append(device.getLine());

        String tph = palletNo;
        Instruction curr = getCurrentInst();
        if (curr != null) {
            sb.append("<tr><td>当前作业指令<td>");
            if (curr.getProducer() != null)
                sb.append(curr.getProducer()).append('.');
            sb.append(curr.getJobNo());
            if (isEmpty()) {
                sb.append("<font color=red>未检测有货</font>");
            }
            // Without a stored pallet number, the current instruction's carrier is shown instead.
            if (tph == null)
                tph = curr.getCarrier();
        }
        if (tph != null && tph.length() > 0)
            sb.append("<tr><td>托盘号<td>").append(tph);
        // Binding rows appear only for a live binding. When nothing was recorded, source and
        // target fall back to the analyzer's source and the instruction's producer.
        if (!isCanceled(boundFor)) {
            sb.append("<tr><td>绑定任务<td>").append(boundFor.getJobNo());
            sb.append("<tr><td>托盘取自<td>").
			  append(托盘取自设备 == null? analyzer.getSsjFrom(boundFor) : 托盘取自设备);
            sb.append("<tr><td>托盘送往<td>").
				append(托盘送往设备 == null? boundFor.getProducer() : 托盘送往设备);
        }
        if (height > 48 && !isEmpty())
            sb.append("<tr><td colspan=2>不是空盘");
        if (执行了一次取货准备)
            sb.append("<tr><td colspan=2>执行了一次取货准备");
        if (取货准备抵达的输送机 != null)
            sb.append("<tr><td>要停靠设备<td>").append(取货准备抵达的输送机);
        if (lastSentCommandBytes != null)
            sb.append("<tr><td colspan=2><font color=red>最近发送的电报尚未响应");
        if (!isEmpty() && 不执行放货原因 != null)
            sb.append("<tr><td colspan=2><font color=red>").append(不执行放货原因);
        return sb.toString();
    }

    /**
     * The periodic decision step, run only in standby 0x32. An empty car with no instruction first
     * gives way to a loaded partner whose unload target is idle. Then it tries a pickup, and if
     * none is sent, one pre-positioning move. A loaded car unloads unless the partner is parked at
     * a loaded conveyor whose pallet already has an idle destination.
     */
    @Override
    public synchronized void checkState() {
        if (jobType != 0x32) return;
        // An unanswered telegram blocks every decision until 10 s have passed, after which it is
        // dropped. This call still returns, so the next call is the first to act.
        if (lastSentCommandBytes != null) {
            if (System.currentTimeMillis() - 最近发送电报时间 > 10000L) {
                lastSentCommandBytes = null; // 响应超时
            }
            return;
        }
        long interval = System.currentTimeMillis() - 最近发送电报时间;
        // A negative gap, which happens when the clock moves back, does not block.
        if (interval < 5000 && interval >= 0) { // 最近一次发送的电报可能尚未生效，忽略本次检查
            if (!isEmpty())
                不执行放货原因 = "离最近一次发送电报间隔时间小于5秒";
            return;
        }

        // The partner is taken from linkedDevices[0] as an Fpc, and is null when there are no
        // linked devices.
        Fpc 另一台小车 = linkedDevices != null ? (Fpc)linkedDevices[0] : null;
        DeviceFacade[] 需要扫描的取货点 = previous;

        if (isEmpty()) {
            // Being empty while holding an instruction means the load signal has not arrived yet,
            // so nothing is decided.
            if (getCurrentInst() != null) {
                if (debug > 0)
                    debug("有指令 " + currInst + " 但未探测到有货");
                return;
            }
            if (需要扫描的取货点 != null) {
                if (另一台小车 != null) {
                    Ssj 取货准备抵达的输送机 = this.取货准备抵达的输送机;
                    // Give way when the partner is loaded, in standby and error-free, and this
                    // car's pre-position conveyor is unset, at another column, empty, without an
                    // instruction, or refusing entry.
                    if (! 另一台小车.isEmpty() && 另一台小车.jobType == 0x32
                            && 另一台小车.device.getErrorMsg() == null
                            && (取货准备抵达的输送机 == null
                            || 取货准备抵达的输送机.line != device.getLine()
                            || 取货准备抵达的输送机.isEmpty()
                            || 取货准备抵达的输送机.getCurrentInst() == null
							|| Boolean.FALSE.equals(取货准备抵达的输送机.请求入库))) {
						// 优先让有货小车先放货
						Instruction 另一台小车上的当前指令;
						if ((另一台小车上的当前指令 = 另一台小车.getCurrentInst()) != null) {
							DeviceFacade 卸货点 = 另一台小车.获取承接托盘的输送机(另一台小车上的当前指令);
							if (卸货点 != null && 卸货点.检测是否闲置(另一台小车上的当前指令)) {
								if (debug > 3) 
									debug("优先让有货的" + 另一台小车 + "执行放货任务");
								return;
							}
						}
                    }
                }
				// A pickup that was sent skips pre-positioning. Pre-positioning waits while
				// 执行了一次取货准备 is set, until a new ready job or a standby hand-off clears it.
				if (!执行取货任务(需要扫描的取货点, 另一台小车) && !执行了一次取货准备)
                    执行取货准备任务(另一台小车);
            }
        } else {
            // 另一台小车已停在取货准备点且可取货时，先等其取货
            if (另一台小车 != null && 另一台小车.jobType == 0x32
                    && 另一台小车.lastSentCommandBytes == null
                    && 另一台小车.device.getErrorMsg() == null) {
                // The partner is waiting beside a loaded conveyor that requests entry. If that
                // pallet's destination is idle, this car holds back and records the reason.
                Ssj 取货准备抵达的输送机 = 另一台小车.取货准备抵达的输送机;
                Instruction 取货准备抵达的输送机上当前任务;
                if (取货准备抵达的输送机 != null
                        && 取货准备抵达的输送机.line == 另一台小车.device.getLine()
                        && !取货准备抵达的输送机.isEmpty()
                        && (取货准备抵达的输送机上当前任务 = 取货准备抵达的输送机.getCurrentInst()) != null
						&& !Boolean.FALSE.equals(取货准备抵达的输送机.请求入库)) {
                    DeviceFacade 取货准备抵达的输送机上托盘预计送往 = 另一台小车.获取承接托盘的输送机(取货准备抵达的输送机上当前任务);
                    if (取货准备抵达的输送机上托盘预计送往 != null
                            && 取货准备抵达的输送机上托盘预计送往.检测是否闲置(取货准备抵达的输送机上当前任务)) {
                        不执行放货原因 = "等待" + 取货准备抵达的输送机 + "放置好托盘";
                        return;
                    }
                }
            }
            执行放货任务(另一台小车);
        }
    }

    /**
	 * 让小车直接预停靠到下一趟即将执行任务的起点
	 * 
	 * @param 另一台小车
	 */
    private void 执行取货准备任务(Fpc 另一台小车) {
		// Picks a conveyor to park beside and sends the move. Candidates first come from
		// prepareToExecuteJobs. Entries with null status are dropped, and with a partner present,
		// jobs the partner is bound to or parked for are skipped, as are jobs 检查是否可以让小车取货 rejects.
		// The first usable job is taken. A later outward job can replace it through the CSC1/CSC2
		// column rules, a lower priority value, a start more than 2000 ms earlier, or because the
		// current pick is not outward.
		List<Instruction> jobs = prepareToExecuteJobs;
		String myName = getID();
		int 本车当前停靠列 = device.getLine();
		Ssj 优先选择的停靠点 = null;
        int 即将执行的点 = 0;
        int 另一台小车当前所在列 = -1, 另一台小车预计停靠列 = -1;
        if (另一台小车 != null) {
            另一台小车当前所在列 = 另一台小车.device.getLine();
            另一台小车预计停靠列 = 另一台小车.预计要停靠的列;
        }
		Instruction preferedInstruction = null;
		for (int i = 0; i < jobs.size(); i ++) {
			Instruction 待执行任务 = jobs.get(i);
			if (待执行任务.getStatus() == null) {
				// The i-- keeps the index on the element that moved into the removed slot.
				jobs.remove(i -- );
			} else {
				Ssj 放货输送机 = (Ssj)获取承接托盘的输送机(待执行任务);
				if (放货输送机 != null) {
					Ssj 取货输送机 = (Ssj)analyzer.getSsjFrom(待执行任务);
					int 取货输送机所在列 = 取货输送机.line;
					if (另一台小车 != null) {
						if (另一台小车.boundFor == 待执行任务) 
							continue;
						if (取货输送机 == 另一台小车.取货准备抵达的输送机)
							continue;
						// CSC2 drops jobs whose pickup conveyor is in column 1 or lower from its
						// list.
						if (myName == "CSC2" && 取货输送机所在列 <= 1) {
							jobs.remove(i--);
							continue;
						}
						if (!检查是否可以让小车取货("取货准备", 另一台小车, 取货输送机, 放货输送机))
							continue; 
					}
					if (优先选择的停靠点 == null) {
						优先选择的停靠点 = 取货输送机;
						preferedInstruction = 待执行任务;
						if (analyzer.isOutward(待执行任务))
	                        即将执行的点++;
					} else if (analyzer.isOutward(待执行任务)) {
						if (另一台小车 != null) {
							int 卸货点所在列 = 放货输送机.line, 优先选择停靠点所在列 = 优先选择的停靠点.line;
							if (myName == "CSC1") {
								if (取货输送机所在列 > 2 
										&& 卸货点所在列 > 11 
										&& 优先选择停靠点所在列< 11)
									continue;
								if (卸货点所在列< 11  
										&& 优先选择停靠点所在列 >= 11) {
									优先选择的停靠点 = 取货输送机;
									preferedInstruction = 待执行任务;
									continue;
								}
							} else if (myName == "CSC2") {
								if (取货输送机所在列 < 11 
										&& 卸货点所在列 < 11 
		                                && 优先选择停靠点所在列 >= 11)
									continue;
								if (卸货点所在列 >= 11 
										&& 优先选择停靠点所在列 < 11) {
									优先选择的停靠点 = 取货输送机;
									preferedInstruction = 待执行任务;
									continue;
								}
							}
						}
						if (待执行任务.priority < preferedInstruction.priority) {
							优先选择的停靠点 = 取货输送机;
							preferedInstruction = 待执行任务;
						} else if (待执行任务.priority == preferedInstruction.priority
								&& 待执行任务.getStartToExecuteTime() - preferedInstruction.getStartToExecuteTime() < -2000) {
							优先选择的停靠点 = 取货输送机;
							preferedInstruction = 待执行任务;
						} else if (!analyzer.isOutward(preferedInstruction)) {
							优先选择的停靠点 = 取货输送机;
							preferedInstruction = 待执行任务;
						}
					}
				}
			}
		}
		// When no job gave a target, or the chosen job is inward, the pickup conveyors are
		// scanned. previous is non-null here, because checkState calls this only when it is.
		// Conveyors requesting entry compete by nearest column; others not feeding a Ddj only
		// count as possible work.
		if (优先选择的停靠点 == null || analyzer.isInward(preferedInstruction)) {
            DeviceFacade[] 可能的取货点 = previous;
    		int 可能有任务的点 = 0;
    		for (int i = 0; i < 可能的取货点.length; i ++) {
    			Ssj 取货点 = (Ssj)可能的取货点[i];
    			int 取货点所在列 = 取货点.line;
    			if (另一台小车 != null) {
					// With a partner, CSC2 skips columns 3 and below when it is beyond column 10.
					// At column 3 it skips an inward job bound below column 10. Columns 1 and 2
					// are skipped from column 4 on. Columns 4 to 10 are kept only for an inward
					// job bound to column 11 or more, or to column 10 while the car is at column 4
					// or less.
					if ("CSC2" == myName) {
						if (取货点所在列 <= 3) {
							if (本车当前停靠列 > 10) {
								continue;
							} else if (取货点所在列 == 3) {
								Instruction 取货点入库任务;
								if ((取货点入库任务 = 取货点.getCurrentInst()) != null 
										&& analyzer.isInward(取货点入库任务)) {
									Ssj 卸货点 = (Ssj)analyzer.getSsjTo(取货点入库任务);
									if (卸货点.line < 10)
										continue;
								}
							} else if (本车当前停靠列 >= 4) {
								continue;
							}
						} else if (取货点所在列 <= 10) {
							Instruction 取货点入库任务;
							if ((取货点入库任务 = 取货点.getCurrentInst()) == null 
									|| !analyzer.isInward(取货点入库任务))
								continue;
							Ssj 卸货点 = (Ssj)analyzer.getSsjTo(取货点入库任务);
							if (卸货点.line < 10 
									|| (卸货点.line == 10 && 本车当前停靠列 > 4))
								continue;
						}
					} else if ("CSC1" == myName) {
						// CSC1 skips columns 16 and up, and columns 11 and up that lie beyond its
						// current column. Columns 1 and below are never skipped.
						if (取货点所在列 > 1 && (取货点所在列 >= 16 
								|| 取货点所在列 >= 11 && 本车当前停靠列< 取货点所在列)) {
							continue;
						}
					}
				}
                if (Boolean.TRUE.equals(取货点.请求入库)) {  // 取货点请求入库时，优先尝试取走
                    if (优先选择的停靠点 == null || Math.abs(取货点所在列 - 本车当前停靠列) 
							< Math.abs(优先选择的停靠点.line - 本车当前停靠列)) {
    					优先选择的停靠点 = 取货点;
    				}
    				即将执行的点++;
                } else if (!(取货点.getNext() instanceof Ddj)) {
                	DeviceFacade 取货点靠出库口设备 = 取货点.getPrevious();
                	Instruction curr = 取货点.getCurrentInst();
                	if (curr != null && (analyzer.isInward(curr) || "拣选出库".equals(curr.getType()))
                            || !取货点.isEmpty()
                            || 取货点靠出库口设备 instanceof Sjt && !取货点靠出库口设备.isEmpty())
                        可能有任务的点++;
                }
    		}
            // With no target, the car stays put if some conveyor may soon have work. Otherwise
            // CSC2 beyond column 11 parks at '2L8', and CSC1 beyond column 1 parks at '2L1'.
            if (优先选择的停靠点 == null) {
                if (可能有任务的点 > 0)
                    return;
                if ("CSC2" == myName && 本车当前停靠列> 11) {
                    Ssj line10 = (Ssj) analyzer.findDeviceByID("2L8");
                    优先选择的停靠点 = line10;
                    即将执行的点++;
                } else if ("CSC1" == myName && 本车当前停靠列> 1) {
                    Ssj line1 = (Ssj) analyzer.findDeviceByID("2L1");
                    优先选择的停靠点 = line1;
                    即将执行的点++;
                }
                if (优先选择的停靠点 == null)
                    return;
            }
        } else {
            // A chosen job that is not inward counts as expected work.
            即将执行的点++;
        }
		// No move is made when the car is already at that column or the partner is parked for the
		// same conveyor. With a partner, the move is also dropped when the partner is within one
		// column of the target, or when a crossing is reported.
		int 取货点所在列 = 优先选择的停靠点.line;
		if (取货点所在列 != 本车当前停靠列 
				&& (另一台小车 == null || 另一台小车.取货准备抵达的输送机 != 优先选择的停靠点)) {
            if (另一台小车 != null) {
				if (Math.abs(另一台小车当前所在列 - 取货点所在列) < 2 
						&& Math.abs(取货点所在列 - 另一台小车当前所在列) <= 4)
					return;
				if (检查是否会干涉(本车当前停靠列, 取货点所在列, "预停靠", 
						另一台小车, 另一台小车当前所在列, 另一台小车预计停靠列))
					return;
			}
			// The pre-position command byte depends on the car name: 0x39 for CSC2, 0x38 for any
			// other car.
			byte command = "CSC2" == myName ? (byte) 0x39 : (byte) 0x38;
			lastSentCommandBytes = getParent().execImmediataly(this, this, 优先选择的停靠点, 0, command);
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 2)
				debug("下发了停" + 优先选择的停靠点 + "的取货准备请求");
			// Recording the parked conveyor lets checkState and the partner see it. 托盘送往设备 is
			// cleared because no pallet is carried yet. The flag is set only when expected work
			// was counted; an inward job from the list with no conveyor requesting entry leaves it
			// false, so the move may be retried.
			取货准备抵达的输送机 = 优先选择的停靠点;
			托盘送往设备 = null;
			预计要停靠的列 = 优先选择的停靠点.line;
			预计停靠位置 = 列位置索引[预计要停靠的列];
			执行了一次取货准备 = 即将执行的点 > 0;
		} 
	}

    /**
     * Sends a pickup telegram and returns true when one was sent. A live binding is pursued first
     * and alone: the source must still hold that exact instruction and be ready, the destination
     * (or its first linked device) must be idle, and the partner must not be crossed; otherwise
     * false. Without a binding, the pickup conveyors are scanned for the best candidate.
     */
    private boolean 执行取货任务(final DeviceFacade[] 可能的取货点, Fpc 另一台小车) {
		Instruction boundFor = this.boundFor;
		if (!isCanceled(boundFor)) {
			Ssj 取货点 = 托盘取自设备;
			if (取货点 == null) {
				取货点 = (Ssj) analyzer.getSsjFrom(boundFor);
			}
			Instruction curr = 取货点.getCurrentInst();
			if (curr != boundFor) {
				if (this.debug > 0) {
					this.debug("出现错误：绑定指令 "
                            + boundFor
                            + " 不同于对应托盘在取货设备 "
                            + 取货点
                            + " 上的当前指令 "
                            + curr);
                }
				// When the analyzer no longer knows the job number, the binding's status is set to
				// null. 执行取货准备任务 uses that same mark to drop list entries.
				if (analyzer.findBy(null, boundFor.getJobNo()) == null)
					boundFor.setStatus(null);
				return false;
			}
			if (!检测取货点是否可取货(boundFor, 取货点, false))
				return false;

			Ssj 卸货点 = (Ssj) 获取承接托盘的输送机(boundFor);
			if (卸货点 == null) {
				if (this.debug > 1) {
					this.debug("警告：未能找到承接绑定指令 "
                            + boundFor.getJobNo() + " 对应托盘的设备。绑定时设定的承接设备是 "
							+ 托盘送往设备);
				}
				return false;
			}
			DeviceFacade 靠小车输送机 = null;
			if (卸货点.linkedDevices != null) {
				靠小车输送机 = 卸货点.linkedDevices[0];
				if (!靠小车输送机.检测是否闲置(curr)) {
					if (this.debug > 2) {
						this.debug("承接绑定指令 "
                                + boundFor.getJobNo()
                                + " 对应托盘的"
                                + 靠小车输送机
                                + "不处于闲置状态。绑定前是可以承接的。");
                    }
					return false;
				}
			} else if (!卸货点.检测是否闲置(curr)) {
				if (this.debug > 2) {
					this.debug("承接绑定指令 "
                            + boundFor.getJobNo() + " 对应托盘的" + 卸货点
                            + "不处于闲置状态。绑定前是可以承接的。");
                }
				return false;
			}
			if (另一台小车 != null) {
				// The interference check uses this car's expected column as its destination.
				if (检查是否会干涉(device.getLine(), 预计要停靠的列, "绑定任务取货", 
						另一台小车,  另一台小车.device.getLine(), 另一台小车.预计要停靠的列)) {
					if (this.debug > 8)
						this.debug("因干涉导致不能执行当前绑定指令 " + curr + " 的取货操作");
					return false;
				}
			}

			// A job number equal to the one shown by the source or by this car is replaced with a
			// fresh one and written back. The telegram therefore never reuses a number either
			// device already shows.
			int jobNo = curr.getJobNo();
			if (jobNo == 取货点.jobNo || jobNo == this.jobNo) {
				curr.setJobNo(jobNo = instLsnr.generateNextJobNo());
			}
			lastSentCommandBytes = getParent().execImmediataly(this, this, 取货点, jobNo, 0x01);
            最近发送电报时间 = System.currentTimeMillis();
			if (this.debug > 2)
				this.debug("下发了从 " + 取货点 + " 上取托盘的电报（对应当前绑定指令），任务号 "
						+ jobNo);

			// The first recorded source is kept. When the destination changes, the old
			// destination's binding is released, but only if it points to this instruction.
			if (托盘取自设备 == null)
				托盘取自设备 = 取货点;
			if (托盘送往设备 != 卸货点) {
				if (托盘送往设备 != null && 托盘送往设备.boundFor == curr)
					托盘送往设备.boundFor = null;
				托盘送往设备 = 卸货点;
			}
			卸货点.boundFor = curr;
			预计要停靠的列 = 取货点.line;
			预计停靠位置 = 列位置索引[预计要停靠的列];
			return true;
		}
		
		String myName = getID();
		Ssj 最佳取货点 = null, 最佳卸货点 = null;
		int 本设备当前所在列 = device.getLine();
		for (int i = 0; i < 可能的取货点.length; i ++) {
			final Ssj 取货点 = (Ssj)可能的取货点[i];
			if (debug > 12)
				debug("检查取货点" + 取货点);
			Instruction curr = 取货点.getCurrentInst();
			if (curr == null) {
				if (debug > 12)
					debug("可能的取货点" + 取货点 + "上无指令");
			} else if (curr == lastPassedInstruction) {
				if (debug > 8)
					debug("不能把取货点" + 取货点 + "上的指令往回传");
			} else  if (!检测取货点是否可取货(curr, 取货点, false)) {
                if (debug > 6)
                    debug("取货点上有任务" + curr + "但不满足取货条件（待机无报警且按了入库确认）");
			} else {
				Ssj 卸货点 = (Ssj)获取承接托盘的输送机(curr);
				if (卸货点 == null) {
                    if (debug > 6)
                        debug("未找到承接任务" + curr + "对应托盘的输送机");
				} else {
					DeviceFacade 靠小车输送机 = null;
                    if (卸货点.linkedDevices != null) {
						靠小车输送机 = 卸货点.linkedDevices[0];
						if (!靠小车输送机.检测是否闲置(curr)) {
							if (debug > 2)
								debug("尝试执行任务" + curr + "，但卸货点" + 靠小车输送机
										+ (靠小车输送机.jobType == 0x32? "未闲置" : "不处于待机状态"));
							continue;
						}
					} else if (!卸货点.检测是否闲置(curr)) {
                        if (debug > 6)
                            debug("尝试执行任务" + curr + "，但卸货点" + 卸货点
                                    + (卸货点.jobType == 0x32? "未闲置" : "不处于待机状态"));
                        continue;
					}
					if (另一台小车 != null && 另一台小车.boundFor == curr)
						continue;
                    if (另一台小车 != null
                            && !检查是否可以让小车取货("取货", 另一台小车, 取货点, 卸货点)) {
						if (debug > 8) {
							debug("考虑到执行效率，本车不执行 " + 取货点 + " 到 " + 卸货点 + " 的任务");
						}
						continue;
					}
					int 取货点所在列 = 取货点.line;
					// The first candidate becomes the best. A later outward candidate wins at once
					// if it is at this car's column, which ends the scan. Otherwise the CSC1/CSC2
					// column rules apply, then a lower priority value, or the same priority and
					// type with a start more than 2000 ms earlier.
					if (最佳取货点 == null) {
						最佳取货点 = 取货点;
						最佳卸货点 = 卸货点;
					} else if (analyzer.isOutward(curr)) {
						if (取货点所在列== 本设备当前所在列) {
							最佳取货点 = 取货点;
							最佳卸货点 = 卸货点;
							break;
						}
						if (另一台小车 != null) {
							int 卸货点所在列 = 卸货点.line, 优先执行任务的卸货点所在列 = 最佳卸货点.line;
							if (myName == "CSC1") {
								if (取货点所在列> 2 
										&& 卸货点所在列 > 11
										&& 优先执行任务的卸货点所在列< 11)
									continue;
								if (卸货点所在列< 11 
										&& 优先执行任务的卸货点所在列 >= 11) {
									最佳取货点 = 取货点;
									最佳卸货点 = 卸货点;
									continue;
								}
							} else if (myName == "CSC2") {
								if (取货点所在列 < 11 
										&& 卸货点所在列 < 11
		                                && 优先执行任务的卸货点所在列 >= 11)
									continue;
								if (卸货点所在列 >= 11 
										&& 优先执行任务的卸货点所在列 < 11) {
									最佳取货点 = 取货点;
									最佳卸货点 = 卸货点;
									continue;
								}
							}
						}
                        Instruction preferedInst = 最佳取货点.getCurrentInst();
						if (curr.priority < preferedInst.priority) {
							最佳取货点 = 取货点;
							最佳卸货点 = 卸货点;
						} else if (curr.priority == preferedInst.priority
								&& curr.getType().equals(preferedInst.getType())
								&& curr.getStartToExecuteTime() - preferedInst.getStartToExecuteTime() < - 2000) {
							最佳取货点 = 取货点;
							最佳卸货点 = 卸货点;
						}
					} else {
						// A later inward candidate wins, ending the scan, when it lies between
						// this car and the current best. For example, with the car at 8 and the
						// best at 3, a candidate at 5 is chosen. CSC1 also prefers columns 2 and 3
						// when the best runs from below 11 to above 11.
						if ((本设备当前所在列 > 取货点所在列 && 取货点所在列 > 最佳取货点.line)
								|| (本设备当前所在列< 取货点所在列 && 取货点所在列 < 最佳取货点.line)) {
							最佳取货点 = 取货点;
							最佳卸货点 = 卸货点;
							break;
						} else if (myName == "CSC1" && 最佳卸货点.line > 11 && 最佳取货点.line< 11 
								&& 取货点.line >= 2 && 取货点.line <= 3) {
							最佳取货点 = 取货点;
							最佳卸货点 = 卸货点;
						} 
					}
				}
			}
		}
		// The binding is set on this car and on the destination, and the source is recorded. The
		// instruction is also removed from both cars' ready lists, since it is now taken.
		if (最佳取货点 != null) {
			Instruction curr = 最佳取货点.getCurrentInst();
			int jobNo = curr.getJobNo();
			if (jobNo == 最佳取货点.jobNo || jobNo == this.jobNo) {
				curr.setJobNo(jobNo = instLsnr.generateNextJobNo());
			}
			lastSentCommandBytes = getParent().execImmediataly(this, this, 最佳取货点, jobNo, 0x01);
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 1)
				debug("下发了从 " + 最佳取货点 + " 上取托盘的电报，任务号为 " + jobNo);
			this.boundFor = curr;
			if (托盘送往设备 != 最佳卸货点) {
				if (托盘送往设备 != null && 托盘送往设备.boundFor == curr)
					托盘送往设备.boundFor = null;
				托盘送往设备 = 最佳卸货点;
			}
			最佳卸货点.boundFor = curr;
			托盘取自设备 = 最佳取货点;
			预计要停靠的列 = 最佳取货点.line;
			预计停靠位置 = 列位置索引[预计要停靠的列];
			removeReadyToExecuteJob(curr);
			if (另一台小车 != null)
				另一台小车.removeReadyToExecuteJob(curr);
            取货准备抵达的输送机 = null;
        }
		if (最佳取货点 != null) return true;
		return false;
	}

    /**
     * Decides whether this car, rather than the partner, should pick up from 取货点 and drop at 卸货点.
     * A crossing vetoes first. A partner below standby, or in error, leaves the job here.
     * Name-based column rules then decline jobs suited to the other car. Finally, when the cars
     * stand at different columns, the car with the longer total travel declines.
     */
    private boolean 检查是否可以让小车取货(String 操作描述, Fpc 另一台小车,
            final Ssj 取货点, final Ssj 卸货点) {
        final int 本车当前停靠列 = device.getLine();
        final int 取货点所在列 = 取货点.line;
        final int 另一台小车当前停靠列 = 另一台小车.device.getLine();
        final int 另一台小车预计要停靠的列 = 另一台小车.预计要停靠的列;

        if (检查是否会干涉(本车当前停靠列, 取货点所在列, 操作描述, 另一台小车,
                    另一台小车当前停靠列, 另一台小车预计要停靠的列)) {
            return false;
        }
        // 另一台小车未待机或有报警时，由本车执行
        if (另一台小车.jobType < 0x32 || 另一台小车.device.getErrorMsg() != null)
            return true;
        String myName = getID();
        int 卸货点所在列 = 卸货点.line;
        boolean 距离优化 = !让步执行请求;
        // When this car already stands at the pickup column and the job lies in its half, the
        // distance comparison is skipped. That means, for CSC1, pickup below 11 and drop at 11 or
        // less; for CSC2, pickup at 11 or more, or drop beyond 11.
        if (本车当前停靠列 == 取货点所在列 && (
                (myName == "CSC1" && 取货点所在列 < 11 && 卸货点所在列 <= 11)
                        || (myName == "CSC2" && (取货点所在列>= 11 
                                || 卸货点所在列 > 11)))) { // 本车正停靠在取货点所在列
            if (debug > 4)
                debug("就停靠在 " + 取货点 + "，就应该让其" + 操作描述 + "，对应指令 "
                        + 取货点.getCurrentInst());
            距离优化 = false;
        }

        if (myName == "CSC1") {
			// Unless it has precedence, CSC1 declines drops at column 16 or more (when the pickup
			// is beyond column 1) and pickups at column 16 or more.
			if (((卸货点所在列>= 16 && 取货点所在列> 1) || (取货点所在列 >= 16))
                    && !让步执行请求) {
                if (debug > 2)
                    debug("往2L16或更远的位置卸货，优先让CSC2执行" + 操作描述);
                return false;
            }
            if (卸货点所在列<= 2 
                    || (取货点所在列 <= 3 && 本车当前停靠列> 1
                            && 卸货点所在列< 10)) {
				距离优化 = false;
            }
            // CSC1 declines jobs dropping at column 12 or more from beyond column 1, or dropping
            // beyond 6 from beyond 10. This applies whenever its ready list holds a job produced
            // at '2L9' or '2L10', or at a producer starting with '2小件分拣'.
            if (卸货点所在列>= 12 
                    && 取货点所在列> 1
                    || (卸货点所在列 > 6 && 取货点所在列 > 10)) {
				List<Instruction> jobs = prepareToExecuteJobs;
				for (int i = 0; i < jobs.size(); i ++) {
					String x = jobs.get(i).getProducer();
					if (x.equals("2L9") || x.equals("2L10") || x.startsWith("2小件分拣")) {
						return false;
					}
				}
            }
        } else if (myName == "CSC2") {
			// Unless it has precedence, CSC2 declines drops at column 2 or less, and a drop at
			// column 3 when the pickup is behind it and the partner's expected column is below 3.
			// In the remaining cases it declines pickups at column 2 or less while standing beyond
			// column 3, whatever its precedence.
			if (卸货点所在列 <= 2) {
                if (!让步执行请求) {
                    if (debug > 2)
                        debug("往2L9或更近的位置卸货，优先让CSC1执行" + 操作描述);
                    return false;
                }
            } else if (卸货点所在列 == 3 
                    && 取货点所在列 < 本车当前停靠列
                    && 另一台小车预计要停靠的列< 3) {
                if (!让步执行请求) {
                    if (debug > 2)
                        debug("往2L10位置卸货，优先让CSC1执行" + 操作描述);
                    return false;
                }
			} else {
                if (取货点所在列 <= 2 && 本车当前停靠列 > 3) {
                    if (debug > 2)
                        debug("从2L9或更近的位置取货，优先让CSC1执行" + 操作描述);
                    return false;
                }
                if (取货点所在列 == 3 && !让步执行请求  
                        && 本车当前停靠列 > 11 && 卸货点所在列< 10) {
                    return false;
                }
            }
			if (卸货点所在列 >= 12 && 取货点所在列> 1
					|| (卸货点所在列 > 6 && 取货点所在列 > 10)
					|| 取货点所在列 >= 16) {
                距离优化 = false;
            }
        }

        // 判断距离是否最近
        if (本车当前停靠列 != 另一台小车当前停靠列 && 距离优化) {
			// This car measures from its current coordinate and the partner from its expected
			// stop. If this car's travel is longer, it declines and, when the partner is idle in
			// standby, gives the partner precedence. On equal distance this car keeps the job.
			final int 本车取放距离 = 计算取放过程总共要行走的距离(当前位置, 取货点.小车对准坐标, 卸货点.小车对准坐标);
			final int 另一台车取放距离 = 计算取放过程总共要行走的距离(另一台小车.预计停靠位置, 取货点.小车对准坐标, 卸货点.小车对准坐标);
			if (本车取放距离> 另一台车取放距离) {
				if (debug > 2)
					debug("从 " + 取货点所在列 + " 取货放到 " + 卸货点所在列 + "，优先让行走总距离更短（本车当时停靠列为"
                            + 本车当前停靠列 + "，计算出的取放距离为" + 本车取放距离 + "）的"
                            + 另一台小车 + "（其当时预计停靠列为" + 另一台小车预计要停靠的列 + "，计算出的取放距离为"
                            + 另一台车取放距离 + "）执行取货任务\r\n\t" + 取货点.getCurrentInst());
                if (另一台小车.jobType == 0x32 && 另一台小车.lastSentCommandBytes == null)
                    另一台小车.让步执行请求 = true;
                return false;
            } else if (debug > 2)
                debug("从 " + 取货点所在列 + " 取货放到 " + 卸货点所在列 + "，优先让行走总距离更短（本车当时停靠列为"
                        + 本车当前停靠列 + "，计算出的取放距离为" + 本车取放距离 + "）的"
                        + "本车（其当时预计停靠列为" + 另一台小车预计要停靠的列 + "，计算出的取放距离为"
                        + 另一台车取放距离 + "）执行取货任务\n\t" + 取货点.getCurrentInst());
        }

        return true;
    }

    /**
     * 检查本车运行到要去的列时，是否会与另一台小车干涉
     *
     * @param 本车当前停靠列
     * @param 本车要去的列
     * @param 动作描述
     * @param 另一台小车
     * @param 另一台小车当前停靠列
     * @param 另一台小车要去的列
     * @return 会干涉时为 true
     */
    private boolean 检查是否会干涉(final int 本车当前停靠列, final int 本车要去的列,
            final String 动作描述, Fpc 另一台小车, final int 另一台小车当前停靠列,
            final int 另一台小车要去的列) {
        // Cars more than 100 coordinate units apart that keep their order by target column cannot
        // cross. Otherwise this car may be moving up past the partner's target, lowered by
        // 因相邻输送机太近需要递减. That interferes only if the partner is busy; an idle partner is instead
        // given precedence, unless either car already has it. For example, a partner target of 5
        // lowers to 3, so a move from column 1 to 4 crosses it.
        boolean 干涉;
        if (当前位置 < 另一台小车.当前位置 - 100 && 本车要去的列 < 另一台小车要去的列) { // 本车位置和要去的列都比另一台小
            干涉 = false;
        } else if (当前位置 > 另一台小车.当前位置 + 100 && 本车要去的列 > 另一台小车要去的列) { // 本车位置和要去的列都比另一台大
            干涉 = false;
        } else {
            boolean 另一台小车正执行任务;
            // The partner counts as busy when it has any of: a state above standby, a pending
            // telegram, a load with an instruction, or a parked position at its loaded
            // pre-position conveyor that holds an instruction.
            另一台小车正执行任务 = 另一台小车.jobType > 0x32 || 另一台小车.lastSentCommandBytes != null
                    || !另一台小车.isEmpty() && 另一台小车.getCurrentInst() != null
                    || (另一台小车.取货准备抵达的输送机 != null
                            && 另一台小车当前停靠列 == 另一台小车.取货准备抵达的输送机.line
                            && !另一台小车.取货准备抵达的输送机.isEmpty()
                            && 另一台小车.取货准备抵达的输送机.getCurrentInst() != null);
            if (当前位置 <= 另一台小车.当前位置
                    && 本车要去的列> 本车当前停靠列
                    && 另一台小车要去的列<= 另一台小车当前停靠列
                    && 本车要去的列>= 因相邻输送机太近需要递减(另一台小车要去的列)) {
				if (另一台小车正执行任务) {
					if (debug > 4)
						debug(动作描述 + " 要去的列 " + 本车要去的列 + " 要跨过 " + 另一台小车 + " 要去的列" + 另一台小车要去的列 + "，造成干涉");
					干涉 = true;
				} else if (让步执行请求 || 另一台小车.让步执行请求) {
					干涉 = false;
				} else {
					if (debug > 3)
						debug(动作描述 + " 要去的列 " + 本车要去的列 + " 要跨过 " + 另一台小车 + " 要去的列" + 另一台小车要去的列 + "，先让" + 另一台小车 + "优先执行");
					另一台小车.让步执行请求 = true;
					干涉 = false;
				}
            } else if (当前位置 >= 另一台小车.当前位置
                    && 本车要去的列< 本车当前停靠列
                    && 另一台小车要去的列>= 另一台小车当前停靠列
                    && 本车要去的列<= 因相邻输送机太近需要递增(另一台小车要去的列)
                    && 另一台小车正执行任务) {
				if (debug > 4)
					debug(动作描述 + " 要去的列 " + 本车要去的列 + " 要跨过 " + 另一台小车 + " 要去的列 " + 另一台小车要去的列 + "，造成干涉");
				干涉 = true;
            } else {
				干涉 = false;
			} 
		}
        return 干涉;
    }

	/**
	 * One-axis travel from the current position to the pickup and then to the drop. At 100 with
	 * pickup 300 and drop 200, the result is 300-100 + 300-200 = 300. At 500 with pickup 300 and
	 * drop 100, the result is a straight run of 400.
	 */
	private int 计算取放过程总共要行走的距离(int 当前位置, int 取货位置, int 放货位置) {
		int 距离;
		if (当前位置>= 取货位置) {
			if (取货位置>= 放货位置)
				距离 = 当前位置- 放货位置;
			else
				距离 = 当前位置- 取货位置+ 放货位置- 取货位置;
		} else {
			if (取货位置<= 放货位置)
				距离 = 放货位置- 当前位置;
			else
				距离 = 取货位置- 当前位置+ 取货位置- 放货位置;
		}
		return 距离;
	}

    /**
     * A pickup is allowed only from a conveyor in 0x32, with no error, with 请求入库 either null or
     * TRUE, and loaded. 抛出异常 is not read.
     */
    private boolean 检测取货点是否可取货(Instruction 任务, Ssj 取货点, boolean 抛出异常) {
        if (取货点.jobType != 0x32) return false;
        if (取货点.device.getErrorMsg() != null) return false;
        if (取货点.请求入库 != null && !Boolean.TRUE.equals(取货点.请求入库)) {
            if (debug > 6) {
                debug(取货点 + "上无入库确认信号，" + this + "不下发电报");
            }
            return false;
        }
        boolean ok;
        if (!取货点.isEmpty()) {
            ok = true;
        } else {
            if (debug > 0)
                debug("出现错误："
                        + 任务 + " 对应托盘在取货设备 " + 取货点 + " 上未检测到有货");
            ok = false;
        }
        return ok;
    }

    /** 因相邻输送机太近，调整得到的最小列号（向小的方向减） */
    private int 因相邻输送机太近需要递减(int lineMin) {
        // Widens a column downward. 4 and 5 drop by two; 3, 7, 9, 12, 13, 15 and 17 drop by one.
        // For example, 5 gives 3, 12 gives 11, and 10 stays 10.
        if (lineMin == 5 || lineMin == 4) {
            -- lineMin;
            -- lineMin;
        } else if (lineMin == 3 || lineMin == 7
                || lineMin == 9 || lineMin == 12
                || lineMin == 13 || lineMin == 15
                || lineMin == 17) {
            -- lineMin;
        }
        return lineMin;
    }

    /** 因相邻输送机太近，调整得到的最大列号（向大的方向加） */
    private int 因相邻输送机太近需要递增(int lineMax) {
        // Widens a column upward. 2 and 3 rise by two; 4, 6, 8, 11, 12, 14 and 16 rise by one. For
        // example, 3 gives 5, 11 gives 12, and 9 stays 9.
        if (lineMax == 2 || lineMax == 3) {
            ++ lineMax;
            ++ lineMax;
        } else if (lineMax == 4
                || lineMax == 6 || lineMax == 8
                || lineMax == 11 || lineMax == 12
                || lineMax == 14 || lineMax == 16) {
            ++ lineMax;
        }
        return lineMax;
    }

    /**
     * Sends the unload telegram. Without a current instruction, one is recovered from the recorded
     * source as at standby, or '有货无指令' is recorded. Returns false and records the reason when no
     * destination is found, a busy partner would be crossed, or the partner's own unload lies
     * inside this car's run.
     */
    private boolean 执行放货任务(final Fpc 另一台小车) {
        Instruction curr = getCurrentInst();
        if (curr == null) {
            if (debug > 7)
                debug("有货无指令 ，根据任务号从总任务列表汇总查找，托盘取自设备：" + 托盘取自设备);
            Instruction found = analyzer.findBy(null, jobNo);
            if (found != null) {
                if (debug > 7)
                    debug("有货无指令 ，找到有相同任务的指令");
                DeviceFacade from = analyzer.findDeviceByID(found.getCarrierLoc());
                if (from != null) {
                    if (debug > 7)
                        debug("找到有相同任务" + from.jobNo + "的指令的设备为：" + from);
                    if (from.jobNo == jobNo && from == 托盘取自设备) {
                        if (debug > 7)
                            debug("有货无指令 ，找到有相同任务的指令的设备" + from);
                        synchronized (this) {
                            curr = found;
                            currInst = found;
                            curr.setCarrierLoc(getID());
                        }
                    }
                }
            }
            if (curr == null) {
                不执行放货原因 = "有货无指令";
                return false;
            }
        }
		// With the map set, inward instructions may be turned into outward ones before the
		// destination is chosen.
		if (入库转出库的库位 != null && analyzer.isInward(curr)) {
			放货前指令转换(curr);
		}
		final Ssj 卸货输送机 = (Ssj)获取承接托盘的输送机(curr);
		if (卸货输送机 == null) {
            不执行放货原因 = "未找到闲置出库口";
            return false;
        }
        Ssj 取货点 = null;
		if (另一台小车 != null) {
			int 本车当前停靠列 = super.device.getLine();
			int 另一台小车当前停靠列 = 另一台小车.device.getLine();
			if ((另一台小车.jobType != 0x32 || 另一台小车.lastSentCommandBytes != null)
					&& 检查是否会干涉(本车当前停靠列, 卸货输送机.line, "放货", 另一台小车, 另一台小车当前停靠列, 另一台小车.预计要停靠的列)) {
				不执行放货原因 = 另一台小车 + "干涉";
				return false;
			}
			// A loaded, bound partner with a target goes first when both its column and its target
			// lie strictly between this car's column and the drop column. For example, this car
			// going from 2 to 12 waits for a partner at 5 heading to 8.
			if (!另一台小车.isEmpty() && 另一台小车.托盘送往设备 != null && !isCanceled(另一台小车.boundFor)) {
				int min = Math.min(本车当前停靠列, 卸货输送机.line);
				int max = Math.max(本车当前停靠列, 卸货输送机.line);
				int 另一台小车预计停靠列 = 另一台小车.托盘送往设备.line;
				if (另一台小车当前停靠列 > min && 另一台小车当前停靠列< max
						&& 另一台小车预计停靠列 > min && 另一台小车预计停靠列 < max) {
					不执行放货原因 = "优先让" + 另一台小车 + "执行放货";
					if (debug > 2)
						debug("先让在本车放货运行区间（" + 本车当前停靠列 + ">" + 卸货输送机.line + "）放货的" + 另一台小车 + "（" + 另一台小车当前停靠列 + ">" + 另一台小车预计停靠列 + "）放货");
					return false;
				}
			}
		}

		if (托盘送往设备 != 卸货输送机) {
			if (托盘送往设备 != null && 托盘送往设备.boundFor == curr)
				托盘送往设备.boundFor = null;
			托盘送往设备 = 卸货输送机;
		}
		if (卸货输送机 != 取货点)
			卸货输送机.boundFor = curr;
		预计要停靠的列 = 托盘送往设备.line;
		预计停靠位置 = 列位置索引[预计要停靠的列];
		取货准备抵达的输送机 = null;

		int jobNo = curr.getJobNo();
		// The first attempt after pickup shows as the instruction still carrying the car's
		// reported number. The number is then renewed, so an idle, error-free partner with live
		// ready jobs gets just one chance to act first.
		boolean 接货后首次尝试放货 = jobNo == this.jobNo;
        if (jobNo == this.jobNo || 卸货输送机.jobNo == this.jobNo) {
			curr.setJobNo(jobNo = instLsnr.generateNextJobNo());
		}
		if (接货后首次尝试放货 && 另一台小车 != null && 另一台小车.jobType == 0x32
				&& 另一台小车.lastSentCommandBytes == null && 另一台小车.getDevice().getErrorMsg() == null
				&& 另一台小车.hasReadyToExecuteJob()) {
			不执行放货原因 = "尝试让" + 另一台小车 + "扫描是否有任务可以执行";
			if (debug > 3) debug(不执行放货原因);
			return false;
		}
		lastSentCommandBytes = getParent().execImmediataly(this, this, 卸货输送机, jobNo, 0x02);
        最近发送电报时间 = System.currentTimeMillis();
		if (debug > 1)
			debug("下发了卸托盘到 " + 卸货输送机 + " 的电报");
		不执行放货原因 = null;
		return true;
	}

    /**
     * Requires the car to be online, with no Ddj unloading into it. A Number argument is the
     * command byte, keeping its low 8 bits. A String is read by Integer.decode, for example "0x33"
     * or "51", and falls back to 0x36 when it cannot be decoded. Any other argument, including
     * null, requires standby and picks 0x32 at column 1, otherwise 0x33.
     */
    @Override
    public void reset(Object argument) {
        Allocator device = (Allocator) this.device;
        if (!device.isOnline())
            throw new IllegalStateException(this + "未联机");
        DeviceFacade next = getNext();
        if (next instanceof Ddj) {
            Ddj ddj = (Ddj) next;
            if (ddj.offloadingTarget == this && ddj.beOffloading)
                throw new IllegalStateException("堆垛机正在往此设备卸货");
        }
        SsXt parent = getParent();
        byte command;
        if (argument instanceof Number) {
            command = ((Number) argument).byteValue();
        } else {
            try {
                if (argument instanceof String)
                    command = Integer.decode((String) argument).byteValue();
                else {
                    if (jobType != 0x32)
                        throw new IllegalStateException("设备不处于待机状态时不允许");
                    else if (device.getLine() == 1)
                        command = 0x32;
                    else
                        command = 0x33;
                }
            } catch (NumberFormatException e) {
                command = 0x36;
            }
        }
        lastSentCommandBytes = parent.sendSingleByteCommand(this, address, command, instLsnr.generateNextJobNo());
        最近发送电报时间 = System.currentTimeMillis();
        if (debug > 7)
            debug("调用了reset操作。command＝" + ((char) command));
    }

    /**
     * Checks a manual retry, and every path ends in IllegalStateException. It names the first
     * blocking cause found: source not in standby, no destination, destination not idle with its
     * specific cause, or, when empty, a busy partner inside the run. With no blocker, it clears
     * the pending telegram and reports that automatic dispatch will handle the job.
     */
    @Override
    public void 再次执行任务(Instruction inst) {
        if (isEmpty()) {
            DeviceFacade from = analyzer.getSsjFrom(inst);
            if (from.jobType != 0x32)
                throw new IllegalStateException(from + "不在待机状态");
            TransDevice to = 获取承接托盘的输送机(inst);
            if (to == null)
                throw new IllegalStateException("出库通道堵塞");
            // The conveyor before the destination is checked when it is an Ssj; otherwise the
            // destination itself is checked.
            TransDevice target = (TransDevice) to.getPrevious(); // 目标输送机，或目标输送机的上一个设备
            if (!(target instanceof Ssj))
                target = to;
            if (!target.检测是否闲置(inst)) { // 未闲置时，逐项检查原因
                if (!target.isEmpty()) {
                    throw new IllegalStateException(target + "上有货");
                }
                if (target.jobType != 0x32) {
                    throw new IllegalStateException(target + "不在待机状态");
                }
                if (!(target.boundFor == inst
                        || isCanceled(target.boundFor))) {
                    throw new IllegalStateException(target + "安排执行另一条作业指令 " + target.boundFor.getJobNo());
                }
                throw new IllegalStateException(target + "不满足作业执行条件");
            }
            Fpc sible = linkedDevices != null ? (Fpc) linkedDevices[0] : null;
            if (sible != null) {
                int lineThis = device.getLine();
                int lineSible = sible.预计要停靠的列;
                {
                    int fromLine = ((Ssj) from).line;
                    // The run spans the source and the car's columns, widened at both ends. For
                    // example, from column 3 with the car at 9, the range is 2 to 9.
                    int lineMin = fromLine < lineThis ? fromLine : lineThis;
                    int lineMax = fromLine >= lineThis ? fromLine : lineThis;
                    lineMin = 因相邻输送机太近需要递减(lineMin);
                    lineMax = 因相邻输送机太近需要递增(lineMax);
                    if ((sible.jobType != 0x32 || sible.lastSentCommandBytes != null)
                            && lineSible >= lineMin
                            && lineSible <= lineMax) {
                        throw new IllegalStateException(sible + "正好在取放货地址中间，且在执行任务");
                    }
                }
            }
        } else {
            TransDevice to = 获取承接托盘的输送机(inst);
            if (to == null)
                throw new IllegalStateException("出库通道堵塞");
            TransDevice target = (TransDevice) to.getPrevious(); // 目标输送机，或目标输送机的上一个设备
            if (target == null || !(target instanceof Ssj))
                target = to;
            if (!target.检测是否闲置(inst)) { // 未闲置时，逐项检查原因
                if (!target.isEmpty()) {
                    throw new IllegalStateException(target + "上有货");
                }
                if (target.jobType != 0x32) {
                    throw new IllegalStateException(target + "不在待机状态");
                }
                if (!(target.boundFor == inst
                        || isCanceled(target.boundFor))) {
                    throw new IllegalStateException(target + "安排执行另一条作业指令 " + target.boundFor.getJobNo());
                }
                throw new IllegalStateException(target + "不满足作业执行条件");
            }
        }
        lastSentCommandBytes = null;
        throw new IllegalStateException("无需手工再次执行，等待自动调度");
    }

    /**
     * Under the list's lock, canceled entries are removed as they are met, and the first live
     * entry returns true. A list of only canceled entries ends empty and returns false.
     */
    public boolean hasReadyToExecuteJob() {
        synchronized (prepareToExecuteJobs) {
            List<Instruction> jobs = prepareToExecuteJobs;
            for (int i = 0; i < jobs.size(); i++)
                if (!isCanceled(jobs.get(i)))
                    return true;
                else {
                    jobs.remove(i--);
                }
            return !jobs.isEmpty();
        }
    }

    /**
     * 通知本车和另一台小车准备执行指定的指令
     * @param trigger－发出通知的设备
     * @param inst－准备执行的指令
     */
    public void putReadyToExecuteJob(DeviceFacade trigger, Instruction inst) {
        // Adds the instruction once to the partner's list, skipped when the partner reports an
        // error, and once to this list. Each list is locked on its own monitor, partner first. A
        // car whose list grew has its pre-position flag reset, so it may pre-position again.
        final Fpc sible = linkedDevices != null ? (Fpc) linkedDevices[0] : null;
        if (sible != null && sible.device.getErrorMsg() == null) {
            synchronized (sible.prepareToExecuteJobs) {
                if (sible.prepareToExecuteJobs.indexOf(inst) < 0) {
                    sible.prepareToExecuteJobs.add(inst);
                    if (debug > 3)
                        debug(trigger + " 通知准备接货，对应作业指令为 " + inst);
                    sible.执行了一次取货准备 = false;
                }
            }
        } else {
            if (debug > 1)
                debug("因为设备 " + sible + " 有故障报警，不接收取货准备请求");
        }
        synchronized (prepareToExecuteJobs) {
			boolean notExists = prepareToExecuteJobs.indexOf(inst) < 0;
            if (notExists) {
                prepareToExecuteJobs.add(inst);
                执行了一次取货准备 = false;
            }
            if (debug > 3)
				debug(trigger + " 通知准备接货，对应作业指令为 " + inst);
		}
	}

    void removeReadyToExecuteJob(Instruction target) {
        synchronized (prepareToExecuteJobs) {
            // The same monitor guards every change to this list.
            prepareToExecuteJobs.remove(target);
        }
    }

    @Override
    public void 保存状态到文件(final ObjectOutputStream os) throws IOException {
        // The target device's ID, or null, is written after the superclass state. 从文件中恢复状态 reads
        // back in the same order.
        super.保存状态到文件(os);
        DeviceFacade df = 托盘送往设备;
        os.writeObject(df != null ? df.getID() : null);
    }

    @Override
    public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
        // The superclass state is read first, then the ID, which the analyzer resolves. The device
        // found must be an Ssj.
        super.从文件中恢复状态(is);
        String id = (String) is.readObject();
        if (id != null)
            托盘送往设备 = (Ssj) analyzer.findDeviceByID(id);
    }

}
