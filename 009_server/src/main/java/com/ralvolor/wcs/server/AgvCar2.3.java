package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
    private volatile StockCell 最近执行任务的取货地址;
    boolean 双伸货叉 = false;
    /**
     * When true, full-in and empty-out also send put-completed feedback.
     */
    boolean 反馈放货完成状态;

    private void 设备上报满入(boolean fullIn) {
        Instruction currentInst = getCurrentInst();
        // Reports for a cancelled instruction, a different job number, or an instruction already
        // marked full-in are only reported as errors.
        if (isCanceled(currentInst) || jobNo != currentInst.getJobNo()
                || Instruction.FULL_IN.equals(currentInst.getStatus())) {
            dso.emitError(getID(), fullIn ? "满入"
                    : "浅库位有货时设备上报的任务号 " + jobNo + (currentInst != null ? "不同于当前指令 " + currentInst + " 的任务号" + currentInst.getJobNo() : ""));
        } else {
            // With fullIn false the report means the shallow cell in front of the target is
            // occupied. The device being loaded or empty decides between the put and pick
            // handling.
            if (!fullIn) {
                synchronized (this) {
                    if (!device.isEmpty()) {
                        Instruction inst = currentInst;
                        StockCell cell = 获取放货地址(inst);
                        StockCell cell1 = null;
                        StockCell cell2 = null;
                        StockCell shallowCell = 获取浅货位地址(cell);
                        // 获取浅货位地址 returning the same cell means the target has no shallow cell in
                        // front of it.
                        if (shallowCell == cell) {
                            debug("上报浅货位有货时，入库库位 " + cell + " 不是深库位");
                            return;
                        }

                        // 获取两个临时中转库位：一个存放车上托盘，一个存放浅货位上托盘
                        ObjectFromServlet cmdRtn = RemoteAccesser.commitRequest(
                                100,
                                29,
                                new Object[] { cell.getKwbh(), 获取所有的临时入库库位列表(), 2 });
                        if (cmdRtn.isSuccess()) {
                            String[] temPutInLocs = (String[]) cmdRtn.getReturnedValue();
                            // Two cells are needed, one per pallet. With fewer, cell1 stays null
                            // and the report is treated as full-in.
                            if (temPutInLocs.length < 2) {
                                debug("未找到存放深货位 " + cell + " 和浅货位 " + shallowCell + " 上两个托盘的临时存放库位");
                            } else {
                                cell1 = new StockCell(temPutInLocs[0]);
                                cell2 = new StockCell(temPutInLocs[1]);
                            }
                        } else
                            dso.emitError(getID(), "获取临时转入浅货位出错：" + cmdRtn.getReturnedValue());

                        // Also reached when the remote request fails.
                        if (cell1 == null) {// 未获取到临时转走的库位时，按满入处理
                            inst.setStatus(Instruction.FULL_IN);
                            instLsnr.error(inst);
                            return;
                        }

                        dso.emitError(getID(), "执行指令" + inst + "的放货操作时，检测到浅货位 " + shallowCell + " 有货");
                        clearWarning();
                        // 车上托盘先放到中转库位，浅货位上托盘也转到中转库位，
                        // 然后原指令从中转库位入深货位，最后浅货位上托盘从中转库位转回
                        Instruction dumyInst1 = null, dumyInst2 = null, dumyInst3 = null, dumyInst4 = null;
                        int dumyInstJobNo = instLsnr.generateNextJobNo();
                        // Temporary instruction numbers are the negated job number minus 30000;
                        // job 5 gives -30005. The shallow-cell helper uses a 10000 offset instead.
                        dumyInst1 = new Instruction(-dumyInstJobNo - 30000);
                        // This step keeps the job number the device is already running, so later
                        // reports still pass the job-number check once it becomes currInst.
                        dumyInst1.setJobNo(inst.getJobNo());
                        dumyInst1.setCarrierLoc(inst.getCarrierLoc());
                        dumyInst1.setType("转库");
                        dumyInst1.setProducer(inst.getProducer());
                        dumyInst1.setCarrier(inst.getCarrier());
                        // Uses the last pick-up address when one is known, otherwise the deep
                        // target cell.
                        dumyInst1.setFrom(最近执行任务的取货地址 != null ? 最近执行任务的取货地址 : cell);
                        dumyInst1.setTo(cell1);
                        dumyInst1.setRemark("放货时浅库位有货后，本来要入深货位" + inst.getTo() + "的托盘临时放到中转库位" + cell1);
                        dumyInst1.step = inst.step;

                        int dumyInstJobNo1 = instLsnr.generateNextJobNo();
                        int dumyInstJobNo2 = dumyInstJobNo1;
                        inst.setStatus(Instruction.READY);
                        // The interrupted instruction is reused with a fresh job number, restarted
                        // at step 0, to carry the pallet from the first transfer cell into the
                        // deep cell.
                        inst.setJobNo(dumyInstJobNo2);
                        inst.setFrom(cell1);
                        inst.step = 0;

                        if (inst.getFootprint() != null && inst.getTo() == cell) {
                            "拣选回库".equals(inst.getType());
                        }

                        if (dumyInst2 == null) {
                            dumyInstJobNo = instLsnr.generateNextJobNo();
                            dumyInst3 = new Instruction(-dumyInstJobNo - 30000);
                            dumyInst3.setJobNo(dumyInstJobNo);
                            dumyInst3.setCarrierLoc(inst.getCarrierLoc());
                            dumyInst3.setType("转库");
                            dumyInst3.setProducer(inst.getProducer());
                            dumyInst3.setFrom(shallowCell);
                            dumyInst3.setTo(cell2);
                            dumyInst3.setRemark(inst.getTo() + "放货时浅库位" + shallowCell + "有货后，浅货位上托盘临时放到中转库位" + cell2);

                            // 浅货位上托盘从中转库位转回
                            dumyInstJobNo = instLsnr.generateNextJobNo();
                            dumyInst4 = new Instruction(-dumyInstJobNo - 30000);
                            dumyInst4.setJobNo(dumyInstJobNo);
                            dumyInst4.setCarrierLoc(inst.getCarrierLoc());
                            dumyInst4.setType("转库");
                            dumyInst4.setProducer(inst.getProducer());
                            dumyInst4.setFrom(cell2);
                            dumyInst4.setTo(shallowCell);
                            dumyInst4.setRemark(inst.getTo() + "放货时浅库位 " + shallowCell + " 上托盘从中转库位" + cell2 + "转回");
                        }

                        // Each insertBeforeFirst goes ahead of the previous head, so they are
                        // added in reverse. The run order is dumyInst1 (already current),
                        // dumyInst3, inst, then dumyInst4: the vehicle pallet out, the shallow
                        // pallet out, the vehicle pallet into the deep cell, the shallow pallet
                        // back.
                        synchronized (this) {
                            if (dumyInst2 == null) {
                                dumyInst4.priority = -2;
                                instQueue.insertBeforeFirst(dumyInst4);
                                analyzer.getInstsContainer(dumyInst4.getProducer()).add(dumyInst4);
                            }

                            inst.priority = -3;
                            instQueue.insertBeforeFirst(inst);

                            if (dumyInst2 == null) {
                                dumyInst3.priority = -4;
                                instQueue.insertBeforeFirst(dumyInst3);
                                analyzer.getInstsContainer(dumyInst3.getProducer()).add(dumyInst3);
                            } else {
                                dumyInst2.priority = -4;
                                instQueue.insertBeforeFirst(dumyInst2);
                                analyzer.getInstsContainer(dumyInst2.getProducer()).add(dumyInst2);
                            }

                            dumyInst1.priority = -5;
                            currInst = dumyInst1;
                            analyzer.getInstsContainer(dumyInst1.getProducer()).add(dumyInst1);
                            return;
                        }
                    } else {
                        // Device empty: the shallow cell blocked a pick. It is first recorded as
                        // occupied through a placeholder inbound instruction numbered 0.
                        StockCell shallowCell = 获取取货地址(currentInst);
                        StockCell shallowCell1 = 获取浅货位地址(shallowCell);

                        // 将浅货位标记为有货
                        Instruction dumyInst1 = new Instruction(0);
                        dumyInst1.setType("入库");
                        dumyInst1.setTo(shallowCell1);
                        instLsnr.updateCellData(dumyInst1);

                        // Only positive-priority instructions are deferred. Each deferral raises
                        // the priority by one, capped at Integer.MAX_VALUE so it cannot wrap
                        // negative.
                        if (currentInst.priority > 0) {// 先执行队列中其他可执行的指令
                            synchronized (this) {
                                Instruction inst = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true)
                                        : null;
                                if (inst != null) {
                                    currInst = inst;
                                    // 将指令放还到指令队列
                                    instQueue.put(currentInst);
                                    if (currentInst.priority < Integer.MAX_VALUE)
                                        currentInst.priority++;
                                    clearWarning();
                                    return;
                                }
                            }
                        }
                        dso.emitError(getID(), "执行指令" + currentInst + "的取货操作时，检测到浅货位 " + shallowCell1 + " 有货");
                        // Returns in both cases. On null the warning set by the helper stays
                        // shown.
                        if (尝试临时转走浅货位上托盘(currentInst, shallowCell, shallowCell1, "取") == null)
                            return;
                        clearWarning();
                        return;
                    }
                }
            }

            // 清除原有有货状态，向系统返回满入状态
            if (!analyzer.isOutward(currentInst))
                instLsnr.updateCellData(currentInst);
            currentInst.setStatus(Instruction.FULL_IN);
            instLsnr.error(currentInst);
            if (反馈放货完成状态) {
                Instruction inst = currentInst;
                // When a source exists, the feedback is a separate inbound record carrying only
                // the target and FULL_IN.
                if (currentInst.getFrom() != null) {
                    inst = new Instruction(currentInst.getNo());
                    inst.setType("入库");
                    inst.setTo(currentInst.getTo());
                    inst.setStatus(Instruction.FULL_IN);
                }
                反馈作业指令放货动作完成(inst, false);
            }
            // 输送完检测到满入，自动向源头回退
            if (analyzer.isTransfer(currentInst) && !isEmpty()
                    // 起点不是对接的输送设备
                    && 找到对接输送设备(currentInst.getFrom()) == null) {
                if (debug > 0) {
                    debug("执行 " + currentInst + " 时上报满入，自动将托盘转回到出库库位");
                }
                StockCell stockCell = currentInst.getTo();
                currentInst.setTo(currentInst.getFrom());
                changeDestination(currentInst, stockCell);
            }
        }
    }

    /**
     * 如果转运设备设置了浅货位对应的设备地址，则建立库位号与该转运设备对象的映射
     */
    @Override
    public void setLinkedDevices(DeviceFacade[] linkedDevices) {
        super.setLinkedDevices(linkedDevices);
        // The map is rebuilt on every call. preAddr and preAddr2 both map to the same device, and
        // a later device with the same address replaces an earlier one.
        库位号设备号映射 = new Hashtable<>();
        TransDevice linkedDevice = null;
        for (DeviceFacade device : linkedDevices)
            try {
                // 如果转运设备设置了浅货位对应的设备地址，则建立库位号与该转运设备对象的映射
                if (device != null) {
                    // Every non-null linked device is expected to be a TransDevice. Any exception
                    // while mapping one is logged, and the loop continues.
                    linkedDevice = (TransDevice) device;
                    if (linkedDevice.preAddr != null)
                        库位号设备号映射.put(linkedDevice.preAddr, linkedDevice);
                    if (linkedDevice.preAddr2 != null)
                        库位号设备号映射.put(linkedDevice.preAddr2, linkedDevice);
                }
            } catch (Exception e) {
                debug(device + ".preAddr=" + linkedDevice.preAddr);
            }
    }

    // 库位号到对接输送设备的映射
    private Map<StockCell, TransDevice> 库位号设备号映射;

    TransDevice 找到对接输送设备(StockCell cell) {
        // Returns null before setLinkedDevices has run or for a null cell.
        if (库位号设备号映射 == null || cell == null)
            return null;
        return 库位号设备号映射.get(cell);
    }

    /**
     * Queues a move of the shallow pallet to a transfer cell and a move back, around inst. It
     * returns the transfer cell, or null after setting a device warning when none is found. Only
     * the first returned cell is used.
     */
    private StockCell 尝试临时转走浅货位上托盘(Instruction inst, StockCell stockCell, StockCell shallowCell,
            String op) {
        StockCell temPutInLoc = null;
        ObjectFromServlet cmdRtn = RemoteAccesser.commitRequest(
                100,
                29,
                new Object[] { stockCell.getKwbh(), 获取所有的临时入库库位列表(), });
        if (cmdRtn.isSuccess()) {
            String[] temPutInLocs = (String[]) cmdRtn.getReturnedValue();
            if (temPutInLocs.length < 1)
                debug("未找到存放浅货位 " + shallowCell + " 上托盘的临时存放库位");
            else
                temPutInLoc = new StockCell(temPutInLocs[0]);
        } else
            dso.emitError(getID(), "获取临时转入浅货位出错：" + cmdRtn.getReturnedValue());
        if (temPutInLoc == null) {
            device.setWarningMsg("找不到浅货位上托盘临时存放地址");
            if (debug > 0)
                debug("尝试执行指令 " + inst + " 前，检测到目标库位的浅货位上有货，尝试转走浅货位 " + shallowCell + " 上托盘前，未找到临时中转库位");
            return null;
        }
        clearWarning();
        Instruction dumyInst1 = null, dumyInst2 = null;
        if (dumyInst1 == null) {
            // 插入指令转走此浅货位上的货。
            int dumyInstJobNo = instLsnr.generateNextJobNo();
            dumyInst1 = new Instruction(-dumyInstJobNo - 10000);
            dumyInst1.setJobNo(dumyInstJobNo);
            dumyInst1.setCarrierLoc(inst.getCarrierLoc());
            dumyInst1.setType("转库");
            dumyInst1.setProducer(inst.getProducer());
            dumyInst1.setFrom(shallowCell);
            dumyInst1.setTo(temPutInLoc);
            dumyInst1.setRemark(op + "深货位 " + stockCell + " 上托盘时，浅货位 " + shallowCell + " 上托盘临时放入中转库位 " + temPutInLoc);

            // 生成将托盘从中转库位转回浅货位的指令
            dumyInstJobNo = instLsnr.generateNextJobNo();
            dumyInst2 = new Instruction(-dumyInstJobNo - 10000);
            dumyInst2.setJobNo(dumyInstJobNo);
            dumyInst2.setCarrierLoc(inst.getCarrierLoc());
            dumyInst2.setType("转库");
            dumyInst2.setProducer(inst.getProducer());
            dumyInst2.setFrom(temPutInLoc);
            dumyInst2.setTo(shallowCell);
            dumyInst2.setRemark(op + "深货位 " + stockCell + " 上托盘时，浅货位 " + shallowCell + " 上托盘从中转库位 "
                    + temPutInLoc + " 转回");
        }

        // Reverse insertion gives the run order dumyInst1 (current), inst, dumyInst2. inst gets
        // priority -1 for transfers and -3 otherwise.
        synchronized (this) {
            if (dumyInst2 != null) {
                dumyInst2.priority = -2;
                instQueue.insertBeforeFirst(dumyInst2);
                analyzer.getInstsContainer(dumyInst2.getProducer()).add(dumyInst2);
            }
            // 将流程中断的指令放到指令队列的头部。
            inst.setStatus(Instruction.READY);
            inst.priority = analyzer.isTransfer(inst) ? -1
                    : -3;
            instQueue.insertBeforeFirst(inst);
            if (dumyInst1 != null) {
                dumyInst1.priority = -4;
                currInst = dumyInst1;
                analyzer.getInstsContainer(dumyInst1.getProducer()).add(dumyInst1);
            }
        }
        return temPutInLoc;
    }

    /**
     * 设备上报空出
     */
    private synchronized void 设备上报空出() {
        // Synchronized on this, like the queue edits in the other handlers.
        Instruction currInst = this.currInst;
        if (isCanceled(currInst) || jobNo != currInst.getJobNo())
            return;

        // An empty-out during an inbound instruction is only logged. No status is changed.
        if (analyzer.isInward(currInst)) {
            debug("出现错误：执行入库作业指令 " + currInst + " 时，出现空出。此时列层值为 " + device.getColumn() + "," + device.getLayer());
            return;
        }

        currInst.setStatus(Instruction.EMPTY_OUT);
        instLsnr.error(currInst);
        instLsnr.updateCellData(currInst);
        // With double-reach forks, the first queued transfer that would pick from this
        // instruction's target gets a null status and is reported as an error. Only one is
        // affected.
        if (双伸货叉 && "转库".equals(currInst.getType())) {
            Enumeration enumeration = instQueue.elements();
            Instruction nextInst;
            while (enumeration.hasMoreElements())
                if ("转库"
                        .equals((nextInst = (Instruction) enumeration
                                .nextElement()).getType())
                        // 要从本指令目的地址取托盘的转库指令
                        && currInst.getTo().equals(nextInst.getFrom())) {
                    nextInst.setStatus(null);
                    instLsnr.error(nextInst);
                    clearWarning();
                    break;
                }
        }
        removeReadyToExecuteStoreJob(currInst);
        fetchNext(currInst);

        if (反馈放货完成状态) {
            Instruction inst = currInst;
            // When a target exists, the feedback is a separate whole-pallet outbound record built
            // from the source, carrier and producer.
            if (currInst.getTo() != null) {
                inst = new Instruction(currInst.getNo());
                inst.emptySalvers = currInst.emptySalvers;
                inst.setType("整盘出库");
                inst.setFrom(currInst.getFrom());
                inst.setCarrier(currInst.getCarrier());
                inst.setProducer(currInst.getProducer());
            }
            反馈作业指令放货动作完成(inst, false);
        }
    }

    /**
     * 设备从待机转入运行，召回或急停时在屏幕上显示设备位置
     * 
     * @param command
     */
    private void 设备上报开始执行任务(int command) {
        if (debug > 7)
            debug("从待机转入运行 " + Integer.toHexString(command) + ", 此时上报任务号 " + jobNo);

        // Only recall (0x37) and emergency stop (0x38) write to the screen. The fork counts as
        // home only when getForkPos() is 0x84. Other commands are only logged when debug > 7.
        switch (command) {
            case 0x37: // 0x37=55
                if (screenID != null)
                    Screen.writeMessage(
                            screenID,
                            "召回,起始列 " + device.getColumn() + ",起始层 " + device.getLayer());
                break;
            case 0x38: // 0x38=56
                if (screenID != null)
                    Screen.writeMessage(
                            screenID,
                            "急停,列层 " + device.getColumn() + "，" + device.getLayer() + "叉"
                                    + (device.getForkPos() == 0x84 ? "在" : "不在") +
                                    "原位");
                break;
        }
    }

}
