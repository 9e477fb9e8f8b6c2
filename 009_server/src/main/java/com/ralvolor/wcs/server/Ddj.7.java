package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
    CellStatusChecker 库位状态检测接口;
    private volatile byte pause = 0;// 标记暂停状态：位1为暂停入库，位2为暂停出库
    private volatile DeviceFacade targetToOffload;
    private volatile byte[] lastSentCommandBytes;//最后下发的指令字节数组
    private volatile Instruction autoBackRetrievalInstruction;//自动倒库指令
    volatile boolean beOffloading;
    boolean 双伸货叉 = false;

    @Override
    public synchronized void 再次执行任务(Instruction 再次执行的任务)
    {
        Stacker dev = device;
        // The online, fork and standby checks apply only while jobNo is zero or more.
        if (!dev.isOnline() && jobNo >= 0)
            throw new IllegalStateException(this + " 未联机");

        // && binds tighter than ||, so the outbound pause (mask 2) applies to outbound jobs and to
        // transfers whose target stacker is another one; every other job checks the inbound pause
        // (mask 1).
        if (analyzer.isOutward(再次执行的任务) || analyzer.isTransfer(再次执行的任务) && analyzer.getDdjTo(再次执行的任务) != this)
        {
            if ((pause & 2) != 0)
                throw new IllegalStateException(this + " 已暂停出库");
        }
        else if ((pause & 1) != 0)
            throw new IllegalStateException(this + " 已暂停入库");


        if (dev.getForkPos() != 132 && jobNo >= 0)
            throw new IllegalStateException(this + " 货叉不在原位");

        String error = dev.getErrorMsg();
        if (error != null)
        {
            // Command 53 is sent whenever an error is present, before deciding whether to refuse.
            sendSimpleCommand((byte) 53, null);

            if (!可下发任务的报警(error))
                throw new IllegalStateException(this + " 等待解警");
        }

        short status = dev.getStatus();
        if (status != 48 && status != 50)
        {
            if (status == 52)
            {
                // When the offload succeeds, the requested instruction is not executed on this
                // call.
                if (!尝试卸货())
                    throw new IllegalStateException(targetToOffload + " 未待机");
                else
                    return;
            }

            if (jobNo >= 0)
                throw new IllegalStateException(this + " 未待机");
        }

        if (dev.getWarningMsg() != null)
            throw new IllegalStateException("请在确认警告信息后点击清警按钮解除");

        DeviceFacade 卸货设备 = 找到对接输送设备(获取放货地址(再次执行的任务));
        if (null != 卸货设备 && !卸货设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), 再次执行的任务))
            throw new IllegalStateException(卸货设备 + " 不允许承接托盘或者最终要抵达的出库口未闲置");

        Instruction 当前指令 = getCurrentInst();
        if (当前指令 == null || 当前指令.getNo() != 再次执行的任务.getNo())
        {
            // Identity comparison: with no current instruction, the request is adopted only if it
            // is the very object the analyzer holds for its entrance and job number.
            boolean isReloading = 当前指令 == null && 再次执行的任务 == analyzer.findBy(analyzer.getEntrance(再次执行的任务), 再次执行的任务.getJobNo());
            if (isReloading)
            {
                当前指令 = 再次执行的任务;
                currInst = 再次执行的任务;
            }
            else
            {
                String msg;
                if (当前指令 != null)
                {
                    // Every mismatch still ends in an exception; this branch only logs and
                    // advances a stale current instruction, or queues the requested one.
                    if (analyzer.findBy(analyzer.getEntrance(当前指令), 当前指令.getJobNo()) == null)
                    {
                        StringBuilder msgb = new StringBuilder();
                        msgb.append("再次执行").append(再次执行的任务).append("(任务号 ").append(再次执行的任务.getJobNo()).append(", 状态为 ").append(再次执行的任务.getStatus()).append(", step值 ").append(再次执行的任务.step).append(")时，");
                        msgb.append("设备当前指令 ").append(当前指令).append("(任务号 ").append(当前指令.getJobNo()).append(", 状态为 ").append(当前指令.getStatus()).append(", step值 ").append(当前指令.step).append(")");
                        msgb.append("在任务列表中不存在。当时设备任务号是").append(jobNo);
                        debug(msgb.toString());

                        fetchNext(当前指令);
                    }//再次执行的任务还不在系统列表中时，将其放入系统列表
                    else if (!instQueue.exists(再次执行的任务))
                        instQueue.put(再次执行的任务);

                    msg = "只允许执行 " + this + " 的当前执行指令。指令号为：" + 当前指令.getNo() + ", 任务号 " + 当前指令.getJobNo();
                    if (!Instruction.READY.equals(当前指令.getStatus()))
                        msg += ", 状态为 " + 当前指令.getStatus();
                }
                else
                    msg = "指令不存在了";

                throw new IllegalStateException(msg);
            }
        }

        // A FULL_IN instruction is redirected instead of executed, skipping the fork and conveyor
        // checks below.
        if (Instruction.FULL_IN.equals(当前指令.getStatus()))
        {
            changeDestination(当前指令, null);
            return;
        }

        String 不能动的原因 = null;

        if (dev.isEmpty())//当前空货叉的条件检测逻辑
        {
            if (再次执行的任务.step >= 3)
                不能动的原因 = "之前已经做了卸货操作，不可以再次执行取货。";
            else
            {
                TransDevice 取货设备 = 找到对接输送设备(获取取货地址(再次执行的任务));
                if (null != 取货设备)
                {
                    // An empty pickup conveyor blocks only if it can sense pallets: a Gdht without
                    // a detection switch is exempt.
                    if (取货设备.isEmpty() && (!(取货设备 instanceof Gdht) || ((Gdht) 取货设备).安装有探货开关) && jobNo >= 0)
                        不能动的原因 = 取货设备 + "上未检测有托盘";
                    else if (取货设备.jobNo != 再次执行的任务.getJobNo() && 取货设备.jobNo > 0)
                    {
                        if (取货设备.安装有托盘扫码器)
                        {
                            if (再次执行的任务.getCarrier() != null && !再次执行的任务.getCarrier().equals(取货设备.palletNo))
                                不能动的原因 = 取货设备 + "的托盘号" + 取货设备.palletNo + "不同于待执行指令的记录的托盘号" + 再次执行的任务.getCarrier();
                        }
                        else if (!analyzer.isTransfer(再次执行的任务))
                            不能动的原因 = 取货设备 + "的任务号不同于待执行指令的任务号";
                    }
                    else if (!取货设备.检测是否允许取走托盘(再次执行的任务))
                        不能动的原因 = 取货设备 + "未被允许取走上面的托盘";
                }
            }
        }
        else
        {
            DeviceFacade 放货设备 = 找到对接输送设备(获取取货地址(再次执行的任务));
            if (null != 放货设备 && !放货设备.isEmpty() && 放货设备.jobNo == 再次执行的任务.getJobNo())
                不能动的原因 = 放货设备 + "上有选定指令对应的托盘";
            else if (再次执行的任务.step <= 1)
                dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
        }

        if (不能动的原因 != null)
            throw new IllegalStateException(不能动的原因);

        if (lastSentCommandBytes != null)
            lastSentCommandBytes = null;

        if (!尝试执行任务(再次执行的任务, false))
        {
            if (未自动执行原因 != null)
                throw new IllegalStateException(未自动执行原因);
            else
                throw new RuntimeException(this + " 不满足执行任务的强制条件");
        }
    }


    /**
     * 获取堆垛机的取货地址。
     * @param inst 处理的指令
     * @return 如果堆垛机不对接库位则返回输送机库位，否则返回库位
     */
    StockCell 获取取货地址(Instruction inst)
    {
        // For the automatic back-retrieval instruction, pickup and drop are reversed: pick at the
        // source conveyor's preAddr, drop at the instruction's from cell.
        if (autoBackRetrievalInstruction == inst)
            return analyzer.getSsjFrom(inst).preAddr;

        StockCell fAddr = inst.getFrom();
        if (fAddr == null || analyzer.isTransfer(inst) && analyzer.getDdjFrom(inst) != this)
            fAddr = analyzer.getSsjTo(inst).preAddr;

        return fAddr;
    }

    /**
     * 获取堆垛机取货后的放货地址。
     * @param inst 处理的指令
     * @return 如果堆垛机不对接库位则返回输送机库位，否则返回库位
     */
    StockCell 获取放货地址(Instruction inst)
    {
        if (autoBackRetrievalInstruction == inst)  return inst.getFrom();

        StockCell toAddr = inst.getTo();
        if (toAddr == null || analyzer.isTransfer(inst) && analyzer.getDdjTo(inst) != this)
        {
            TransDevice 输送设备 = analyzer.getSsjFrom(inst);
            if (null == (toAddr = 输送设备.preAddr))
                throw new RuntimeException("未配置设备 " + 输送设备 + " 的preAddr属性值");
        }

        return toAddr;
    }

    /**
     * 将库位的排、列、层转换成用于命令字节数组的参数
     * @param addr 库位
     */
    private short[] convertCellNo(StockCell addr)
    {
        short line = Short.parseShort(addr.getLineNo());
        short column = Short.parseShort(addr.getColumn());
        short layer = Short.parseShort(addr.getLayer());
        return new short[]{(short) (0x30 + line), (short) (0x30 + column), (short) (0x30 + layer)};
    }

    /**
     * 执行双重入库：重新分配任务号并下发命令；双伸货叉转库时调整相关的转库指令
     */
    public void changeDestination(Instruction inst, StockCell 特定库位) {
        if (!isOnline())
        {
            if (debug > 0) debug("准备执行双重入库指令时，设备未联机");
            return;
        }

        if ((pause & 1) != 0)
        {
            if (debug > 4) debug("暂停状态下，双重入库指令执行请求被挂起。");
            return;
        }

        if (device.getStatus() == 48)
        {
            if (debug > 2) debug("双重入库" + inst);

            // A new job number is assigned even when the unloading device is busy and no command
            // is sent.
            inst.setJobNo(instLsnr.generateNextJobNo());

            TransDevice 卸货设备 = 获取卸货设备(inst);
            if (null != 卸货设备 && !卸货设备.检测是否闲置(inst))
            {
                if (debug > 1) debug("双重入库" + inst + " 时，承接托盘设备 " + 卸货设备 + " 未闲置");
            }
            else
                sendSimpleCommand((byte) 50, inst);
        }

        if (screenID != null)
            Screen.writeMessage(screenID, getInstructionInfo(inst));

        // Runs whether or not the command was sent; only the first matching transfer is changed,
        // then the method returns.
        if (特定库位 != null && 双伸货叉 && "转库".equals(inst.getType()))
        {//将以特定库位为起点的转库指令改为从当前指令的目标库位取货，或将起点终点相同的转库指令置为错误
            Enumeration is = instQueue.elements();
            while (is.hasMoreElements())
            {
                Instruction i = (Instruction) is.nextElement();
                if ("转库".equals(i.getType()) && 特定库位.equals(i.getFrom()))
                {
                    if (!i.getFrom().equals(i.getTo()))
                        i.setFrom(inst.getTo());
                    else
                    {
                        // A transfer whose from and to are the same cell is cleared and reported
                        // as an error.
                        i.setStatus(null);
                        instLsnr.error(i);
                    }
                    return;
                }
            }
        }
    }

    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<>();

    private void 设备上报转入待机(int status)
    {
        if (debug > 1) debug("从“" + Integer.toHexString(status) + "”->“待机”");

        // Returning here leaves beOffloading and targetToOffload unchanged.
        if (device.getForkPos() != 132)
        {//货叉不在原位置
            debug("出现严重错误：转入待机时，货叉不在原位");
            return;
        }

        // Only a previous status below 55 other than 54 is examined, and only 51, 52 or 53 run the
        // finish handling; every path that passes the fork check still clears the offload state
        // below.
        if (status != 54 && status < 55)
        {
            if (status == 53 || status == 52 || status == 51 || status == 63)
                执行任务转待机处理(false);
            else
                debug("待机前状态：" + Integer.toHexString(status));
        }
        beOffloading = false;
        targetToOffload = null;
    }

    private Instruction 最近执行的取货准备任务;

    private void 尝试执行取货准备()
    {
        List<Instruction> todo = 就快要执行的入库任务;
        // Precondition: the list is non-empty, or get(0) throws. Cancelled heads are dropped
        // recursively until a live one is found or the list empties.
        Instruction inst = todo.get(0);
        if (isCanceled(inst))
        {
            if (todo.size() > 0)
            {
                todo.remove(0);
                if (todo.size() > 0)
                    尝试执行取货准备();
            }
            return;
        }

        Stacker dev = device;
        if (dev.getStatus() == 48 && dev.isEmpty()
                && (pause & 1) == 0)
        {
            //双伸货叉时，若目标库位的浅货位不同于目标库位且不空，则以浅货位为准备地址
            StockCell 入库地址;
            StockCell 取货地址;
            // Short-circuit assignment: the shallow cell is used as the pickup address only with
            // double-deep forks, when it differs from the target and is occupied; otherwise the
            // normal pickup address applies.
            if (!双伸货叉 || (取货地址 = 获取浅货位地址(入库地址 = inst.getTo())) == 入库地址
                    || 库位状态检测接口.检测是否空库位(取货地址))
                取货地址 = 获取取货地址(inst);

            // Instruction number 0 is removed before the checks, so it is not retried even if this
            // call returns early.
            if (inst.getNo() == 0)//指令号为0时从待执行列表中移除
            {//对接设备上无货且未运行时不下发堆垛机动作
                todo.remove(inst);

                DeviceFacade 取货设备 = 找到对接输送设备(取货地址);
                if (null != 取货设备 && 取货设备.isEmpty() && !取货设备.isRunning())
                    return;
            }

            if (dev.getColumn() != 转换后的列(取货地址) || dev.getLayer() != Integer.parseInt(取货地址.getLayer()))//不在取货地址
            {
                if (inst.getTo() != null)
                {
                    TransDevice 卸货设备 = 获取卸货设备(inst);
                    if (null != 卸货设备 && !卸货设备.检测是否可以承接出库托盘(true, inst))
                        return;
                }

                最近执行的取货准备任务 = inst;
                sendSimpleCommand((byte) 54, inst);

                // When the stacker is already at the pickup position nothing is sent, and a
                // non-zero instruction stays in the list.
                todo.remove(inst);

                if (debug > 1) debug("下发了入库指令 " + inst + " 的取货准备请求");
            }
        }
        else
        {
            if (debug > 4) debug("入库准备请求被挂起，指令号＝" + inst.getNo());
        }
    }

}
