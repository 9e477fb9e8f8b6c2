/*
 * Models a station facing a stacker crane whose state comes from the management system instead of
 * a controller. 定期请求管理系统处理数据 polls the management service, updates job type, error code and run
 * status, and, when a pallet may be taken and no bound instruction is live, submits an outbound
 * instruction through ddjRun. checkState hands this station's current instruction to the next Ddj
 * when that crane can accept it, or preloads it while the crane is unloading. The fork methods
 * send requests through the same service and cache the fork status; the last update time and
 * boundFor are saved to and restored from a stream.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * 与堆垛机对接的设备，状态由管理系统提供
 */
public final class StackerCrane extends TransDevice<Chain> {
    /**
     * -1 before the first poll, -2 after a poll whose record is not newer than the last, -3 after
     * a failed request; other values come from the Request field.
     */
    private volatile int runStatus = -1; // 工作状态，取自管理系统
    /**
     * Read from Error_Message; the take-out check needs it to be 0.
     */
    private volatile int error_Message = -1;
    /**
     * Milliseconds of the newest accepted status record; only a later Update_Time changes the
     * state.
     */
    private long 最近状态更新时间;
    /**
     * 0 or 2, changed only after the service accepts a fork request.
     */
    private volatile int forkStatus; // 货叉状态
    /**
     * Compared with equals in the polling method, so it is dereferenced whenever a poll reaches
     * the outbound step.
     */
    String deviceType; // 设备类型，"Todo" 或 "Redo"

    /**
     * 构造设备
     *
     * @param id 设备ID
     */
    public StackerCrane(String id) {
        super(new Chain(id));
    }

    /**
     * 只有工作状态为 2 或 4 时才不空，其余状态都是空
     */
    @Override
    public boolean isEmpty() {
        return !(runStatus == 4 || runStatus == 2);
    }

    @Override
    public void checkState() {
// 需要按入库确认才能入库时，必须已请求入库，否则不作任何动作
        if (需要按入库确认才能入库 && !Boolean.TRUE.equals(请求入库)) {
            return;
        }
        Instruction currentInst = getCurrentInst();
        if (currentInst == null) {
            return;
        }
        // Read once into a local so every check below uses the same value.
        String palletNo = this.palletNo;
        String carrier = currentInst.getCarrier();
        if (palletNo != null) {
            // An instruction with no carrier takes the recorded pallet number.
            if (carrier == null || carrier.length() <= 0) {
                if (!palletNo.equals(carrier)) {
                    currentInst.setCarrier(palletNo);
                }
            } else if (!palletNo.equals(carrier) && !isEmpty()) { // 无货时容许不匹配
                if (debug > 0) {
                    debug("记录的托盘号 " + palletNo + " 不同于当前指令记录的托盘号 " + carrier);
                }
                String s = "托盘号不匹配";
                if (screenID != null) {
                    Screen.writeMessage(screenID, s);
                }
                device.setWarningMsg(s);
                return;
            }
        }
        DeviceFacade next = getNext();
        // When the next device is not a Ddj, nothing is done.
        if (next instanceof Ddj) {
            Ddj ddj = (Ddj) next;
            // Null 请求入库 counts as requested; only an explicit FALSE blocks, and the instruction
            // also needs a target.
            boolean b = !Boolean.FALSE.equals(请求入库);
            b &= currentInst.getTo() != null;
            // 指令目标不是本设备对接货格时才传递
            b = b && !currentInst.getTo().equals(preAddr);
            if (b) {
                if (ddj.is人工暂停执行(currentInst)) {
                    if (debug > 2) {
                        debug(ddj + "被设定暂停执行指令" + currentInst);
                    }
                    return;
                } else if (!ddj.isEmpty()) {
                    if (debug > 2) {
                        debug(ddj + "上有货");
                    }
                    return;
                }
                // The crane's own current instruction; its fields are read only after isCanceled
                // rules it out.
                Instruction currInst = ddj.currInst;
                // 检测能否传递
                if (ddj.检测是否闲置(currentInst) || ddj.正执行可中断作业()) {
                    // b1 marks that the crane holds a live instruction, and every later check that
                    // reads currInst is gated by it.
                    boolean b1 = !isCanceled(currInst);
                    if (b1) {
                        Instruction lastPassedInstruction = this.lastPassedInstruction;
                        if (!isCanceled(lastPassedInstruction)) {
                            if (currInst == lastPassedInstruction || ddj.instQueue.exists(lastPassedInstruction)) {
                                // 上一次传给堆垛机的指令，还在该堆垛机的任务队列中，不再重复传递
                                if (debug > 2) {
                                    debug("上次递交给堆垛机的指令 " + lastPassedInstruction + " 还在其任务队列中");
                                }
                                return;
                            }
                        }
                    }
                    // Same job number as the crane's current job.
                    if (b1 && currInst.getJobNo() == ddj.jobNo) {
                        // 堆垛机同一任务的入库或移入该堆垛机的指令尚未执行完毕时，不接收新指令
                        if (analyzer.isInward(currInst) || analyzer.isTransfer(currInst)
                                && ddj == analyzer.getDdjTo(currInst)) {
                            if (debug > 1) {
                                debug(ddj + "有未能正确执行的入库任务，不能接收新任务");
                            }
                            return;
                        }
                    }
                    // 堆垛机当前指令优先级更高且可以执行时，不接收本设备的指令
                    if (b1 && currInst.priority < currentInst.priority && !ddj.is人工暂停执行(currInst)) {
                        DeviceFacade ssjFrom = analyzer.getSsjFrom(currInst);
                        if (ssjFrom != null && ssjFrom.检测是否可以承接出库托盘(false, currInst)) {
                            TransDevice device = ddj.找到对接输送设备(ddj.获取取货地址(currInst));
                            if (device == null || device.检测是否允许取走托盘(currInst)) {
                                if (debug > 4) {
                                    debug(ddj + "当前优先级更高的指令可以执行，不接收本设备的入库指令" + currentInst);
                                }
                                return;
                            }
                        }
                    }
                    try {
                        if (debug > 3) {
                            debug("状态检测线程传递指令 " + currentInst.getJobNo() + " 给待机无货的 "
                                    + ddj + " 执行");
                        }
                        // Example: a 拣选回库 instruction with priority 1 becomes Integer.MAX_VALUE;
                        // as a smaller number wins the comparison above, it is now lowest.
                        if ("拣选回库".equals(currentInst.getType()) && currentInst.priority == 1) {
                            // 拣选回库指令，给个较低优先级
                            currentInst.priority = Integer.MAX_VALUE;
                        }
                        // lastPassedInstruction is recorded before 接收任务 so the next checkState
                        // finds it in the crane's queue and does not pass it twice; boundFor is
                        // replaced only when the old one is canceled.
                        currentInst.setStatus(Instruction.READY);
                        currentInst.setStartToExecuteTime(System.currentTimeMillis());
                        this.lastPassedInstruction = currentInst;
                        ddj.接收任务(currentInst);
                        if (isCanceled(boundFor)) {
                            boundFor = currentInst;
                        }
                        fetchNext(currentInst);
                        if (screenID != null) { // 显示发送的内容
                            Screen.writeMessage(screenID, getInstructionInfo(currentInst, false));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ddj.检测是否正在卸货中() && ddj.isEmpty()
                        && (isCanceled(currInst) || currInst.priority > currentInst.priority
                        || "拣选回库".equals(currentInst.getType())
                        || currInst.getStartToExecuteTime() - currentInst.getStartToExecuteTime() > 60000L)) {
                    // 堆垛机正在卸货且无货时，预先传递指令
                    try {
                        if (debug > 3) {
                            debug("状态检测线程传递指令 " + currentInst.getJobNo() + " 给 " + next);
                        }
                        currentInst.setStatus(Instruction.READY);
                        currentInst.setStartToExecuteTime(System.currentTimeMillis());
                        this.lastPassedInstruction = currentInst;
                        ddj.接收任务(currentInst);
                        if (isCanceled(boundFor)) {
                            boundFor = currentInst;
                        }
                        fetchNext(currentInst);
                        if (screenID != null) { // 显示发送的内容
                            Screen.writeMessage(screenID, getInstructionInfo(currentInst, false));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (debug > 6) {
                    StringBuffer buffer = new StringBuffer("#checkState()：对接堆垛机");
                    buffer.append(next).append(".闲置?").append(next.检测是否闲置(currentInst));
                    buffer.append("\n\t.执行可中断作业?").append(ddj.正执行可中断作业());
                    buffer.append("\n\t.卸货中?").append(ddj.检测是否正在卸货中());
                    buffer.append("\n\t.上无货?").append(ddj.isEmpty());
                    boolean b1 = !isCanceled(currInst);
                    if (b1) {
                        buffer.append("\n\t.任务号 ").append(ddj.jobNo).append(" =?.当前指令 ");
                        buffer.append(currInst).append(".任务号").append(currInst);
                        buffer.append("\n\t.当前指令.优先级 ").append(currInst.priority);
                        buffer.append(">?本机任务.优先级 ").append(currentInst.priority);
                    }
                    debug(buffer.toString());
                }
            } else if (debug > 6) {
                StringBuffer buffer = new StringBuffer("#checkState()：本设备");
                if (请求入库 != null) {
                    buffer.append("\n\t.请求入库?").append(请求入库);
                }
                buffer.append("\n\tanalyzer.getDdjTo(").append(currentInst).append(")");
                buffer.append(analyzer.getDdjTo(currentInst)).append("=?").append(ddj);
                debug(buffer.toString());
            }
        }
    }

    /**
     * 定期向管理系统查询本设备状态，并按状态生成搬出指令
     */
    @Override
    public void 定期请求管理系统处理数据() {
        // Request pair 5, 42 with this device ID; the map is read for Update_Time, Current_Status,
        // Error_Message and Request as strings and an Instruction object.
        ObjectFromServlet result = RemoteAccesser.commitRequest(5, 42, getID());
        if (result.isSuccess()) {
            Map<?, ?> map = (Map<?, ?>) result.getReturnedValue();
            long convetToLong = convetToLong((String) map.get("Update_Time"));
            if (convetToLong > 最近状态更新时间) {
                // Stored as the ASCII code of the digit: "2" gives 2 + 48 = 50 = 0x32, the job
                // type the idle and take-out checks require.
                jobType = (short) (Integer.parseInt((String) map.get("Current_Status")) + (byte) '0');
                error_Message = Integer.parseInt((String) map.get("Error_Message"));
                int oldStatus = runStatus;
                runStatus = Integer.parseInt((String) map.get("Request"));
                // Status 3 asks for a Redo re-measure pallet inbound; service call 5, 44 runs only
                // on the change into 3. The return skips the time update below, so the same record
                // is read again next poll, but oldStatus then equals 3 and the call is not
                // repeated.
                if (3 == runStatus) {
                    if (oldStatus != runStatus) {
                        if (debug > 1) { // 托盘复测
                            debug("请求<Redo复测托盘>搬入");
                        }
                        result = RemoteAccesser.commitRequest(5, 44,
                                new Object[]{String.valueOf(runStatus)});
                        if (!result.isSuccess()) {
                            debug("请求<Redo复测托盘>搬入 ，调用管理服务清空v_Pallet_redo记录出错：" + result.getReturnedValue());
                        }
                    }
                    return;
                }
                // 允许取走托盘且没有已绑定的指令时，按状态生成搬出指令
                if (检测是否允许取走托盘(null) && isCanceled(boundFor)) {
                    DeviceFacade next = getNext();
                    if (next instanceof Ddj) {
                        Ddj ddj = (Ddj) next;
                        StockCell preAddr = this.preAddr;
                        Instruction instruction = (Instruction) map.get("Instruction");
                        if (runStatus == 2 && deviceType.equals("Todo")) {
                            if (debug > 1) {
                                debug("请求Todo托盘搬出。删除库位 " + preAddr + " 上的库存记录");
                            }
                            instruction.setProducer("自动线");
                            result = RemoteAccesser.commitRequest(5, 45,
                                    new Object[]{preAddr.getKwbh()});
                            if (!result.isSuccess()) {
                                debug("请求执行删除 " + preAddr + " 库位的cpkcxx 表的记录，调用管理服务出错："
                                        + result.getReturnedValue());
                            }
                        } else if (runStatus == 4 && deviceType.equals("Redo")) { // 托盘复测
                            if (debug > 1) {
                                debug("请求Redo托盘搬出，preAddr=" + this.preAddr + ", toCell = " + instruction.getTo());
                            }
                            instruction.setProducer(getID()); // 指定由本设备发出
                        } else {
                            // Any other status or device type yields no instruction, and the time
                            // update below is skipped.
                            return; // 其他状态不生成指令
                        }
                        // The source is this device's docking cell in both cases.
                        instruction.setFrom(preAddr);
                        ddjRun(ddj, instruction);
                    }
                }
            } else {
                // A record not newer than the last sets status -2 and job type 0, which make the
                // idle and take-out checks false.
                runStatus = -2;
                jobType = 0;
            }
            最近状态更新时间 = Math.max(最近状态更新时间, convetToLong);
        } else {
            runStatus = -3;
            jobType = 0;
        }
    }

    /**
     * 检测是否闲置
     *
     * @param inst
     */
    @Override
    public boolean 检测是否闲置(Instruction inst) {
        if (inst == null) {
            // Without an instruction, status 3 or 1 counts as idle; with one, an instruction
            // carrying empty pallets needs 3 and any other needs 1, always with job type 0x32.
            return jobType == 0x32 && (runStatus == 3 || runStatus == 1);
        }
        return (jobType == 0x32 && runStatus == (inst.emptySalvers > 0 ? 3 : 1));
    }

    /**
     * 检测是否允许取走托盘
     *
     * @param inst
     * @return true 表示可以让堆垛机从本设备取走托盘
     */
    @Override
    public boolean 检测是否允许取走托盘(Instruction inst) {
        // A pallet waits (2 or 4, as isEmpty counts it), with no error and job type 0x32, the type
        // 检测是否闲置 also asks for.
        return (runStatus == 2 || runStatus == 4) && error_Message == 0 && jobType == 0x32;
    }

    /**
     * 堆垛机从本设备取货时，让本设备动作
     *
     * @param ddj 将要发出指令的堆垛机
     * @param fetch 堆垛机是否取货
     */
    @Override
    public boolean 堆垛机从本设备取货(Ddj ddj, boolean fetch) {
        // The service is called only when the cached fork status differs from the wanted one: 2
        // when fetching, 0 otherwise.
        if (fetch && forkStatus == 2 || !fetch && forkStatus == 0) {
            return true;
        }
        int l = fetch ? 2 : 0;
        ObjectFromServlet result = RemoteAccesser.commitRequest(//
                5, 43, new Object[]{"NGDEV1", String.valueOf(l)});
        if (result.isSuccess()) {
            forkStatus = l;
            return true;
        }
        debug("堆垛机从本设备取货时，调用管理服务出错：" + result.getReturnedValue());
        return false;
    }

    /**
     * 堆垛机往本设备卸货时，让本设备动作
     *
     * @param ddj 将要发出指令的堆垛机
     * @param 允许放货 堆垛机是否卸货
     * @return true 表示成功
     */
    @Override
    public boolean 堆垛机往本设备卸货(Ddj ddj, boolean 允许放货) {
        // Same request as the fetch method: loading allowed maps to 2, otherwise 0, and the cache
        // changes only on success.
        if (允许放货 && forkStatus == 2 || !允许放货 && forkStatus == 0) {
            return true;
        }
        int v = 允许放货 ? 2 : 0;
        ObjectFromServlet result = RemoteAccesser.commitRequest(//
                5, 43, new Object[]{"NGDEV1", String.valueOf(v)});
        if (result.isSuccess()) {
            forkStatus = v;
            return true;
        }
        debug("堆垛机往本设备放货时，调用管理服务出错：" + result.getReturnedValue());
        return false;
    }

    /**
     * 获得详细状态信息
     *
     * @return 一段 html代表当前设备工作状态
     */
    @Override
    public String 获取详细状态信息() {
        StringBuffer buffer = new StringBuffer("<table border=1>");
        buffer.append("<caption>").append(getID());
        if (preAddr != null) {
            buffer.append('（').append(preAddr).append('）');
        }
        buffer.append("<tr><th>监视项<th>当前值");
        // Printed in hex, so a job type of 0x32 shows as 32.
        int i = jobType;
        buffer.append("<tr><td>作业类型<td>").append(Integer.toHexString(i));
        i = forkStatus;
        buffer.append("<tr><td>货叉状态<td>").append(i);
        i = runStatus;
        buffer.append("<tr><td>工作状态<td>").append(i);
        i = error_Message;
        buffer.append("<tr><td>故障代码<td>").append(i);
        return buffer.toString();
    }

    /**
     * 将设备的状态信息保存到文件中去
     *
     * @param out 文件输出流
     */
    @Override
    public void 保存状态到文件(ObjectOutputStream out) throws IOException {
        // Order must match 从文件中恢复状态: the long first, then the instruction.
        out.writeLong(最近状态更新时间);
        out.writeObject(boundFor);
    }

    /**
     * 恢复设备的工作状态信息
     *
     * @param in 文件输入流
     */
    @Override
    public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
        最近状态更新时间 = in.readLong();
        boundFor = (Instruction) in.readObject();
        // A restored live instruction is replaced by the one the analyzer finds under its job
        // number.
        if (!isCanceled(boundFor)) {
            boundFor = analyzer.findBy(null, boundFor.getJobNo());
        }
    }

    /**
     * 检测是否可以承接出库托盘，即是否闲置
     *
     * @param join 未使用
     * @param inst 希望分配的指令
     */
    @Override
    public boolean 检测是否可以承接出库托盘(boolean join, Instruction inst) {
        // Same as the idle check, the join flag plays no part.
        return 检测是否闲置(inst);
    }

    /**
     * 将指令交给指令监听器，并记录下来以供检测用
     *
     * @param ddj 将要发出指令的堆垛机
     * @param inst 新任务的指令
     */
    public void ddjRun(Ddj ddj, Instruction inst) {
        // Every instruction submitted here gets priority 0.
        inst.priority = 0;
        try {
            ((JkManager) instLsnr).putInstruction(inst);
            if (debug > 2) {
                debug("生成任务：" + inst);
            }
            // Bound only for a positive job number; otherwise boundFor keeps its previous value.
            if (inst.getJobNo() > 0) {
                boundFor = inst;
            }
        } catch (Exception e) {
            // A failed submission only sets a warning message and leaves boundFor as it was.
            device.setWarningMsg(e.getMessage());
        }
    }

    private final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 时间转换
     *
     * @param timeStr
     * @return
     */
    private long convetToLong(String timeStr) {
        String format;
        // A 19-character date-time uses the first pattern, a 10-character date the second. A parse
        // failure returns 0, which is not newer than the initial 0, so such a record takes the -2
        // branch.
        if (timeStr.length() > 11) {
            format = TIME_FORMAT;
        } else {
            format = DATE_FORMAT;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(timeStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
