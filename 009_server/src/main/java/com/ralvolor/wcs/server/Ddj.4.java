package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker>
    implements MessageHandler, MotorStatusChangeObserver, MessageResender
{

    /**
     * Volatile because it is read by the full-in handler as the source of the relocation move.
     */
    private volatile StockCell 最近执行任务的取货地址;
    boolean 双伸货叉 = false;
    /**
     * When true, full-in and empty-out reports also send a put-complete feedback.
     */
    boolean 反馈放货完成状态;

    /**
     * cannotStoreNow true means the target cell cannot take the pallet. False means the shallow
     * cell in front of the deep cell is occupied. Reports for a cancelled instruction, another job
     * or one already marked FULL_IN only raise an error.
     */
    private void 设备上报满入(boolean cannotStoreNow)
    {
        Instruction i = getCurrentInst();
        if(isCanceled(i) || jobNo != i.getJobNo() || Instruction.FULL_IN.equals(i.getStatus()))
        {
            if(cannotStoreNow)
            {
                dso.emitError(getID(), "满入");
                return;
            } else
            {
                dso.emitError(getID(), (new StringBuilder("浅库位有货时设备上报的任务号 ")).append(jobNo).append(i != null ?(new StringBuilder()).append("不同于当前指令 ").append(i).append(" 的任务号").append(i.getJobNo()).toString() : "").toString());
                return;
            }
        }
        if(!cannotStoreNow)
            synchronized(this)
            {
                // A loaded device means the put step was blocked. An empty device means the fetch
                // step was blocked.
                if(!device.isEmpty())
                {
                    // 放货时浅货位有货：货叉上的托盘和浅货位上的托盘都先转到中转库位，之后再重新执行原指令
                    StockCell ddj_to = 获取放货地址(i);
                    StockCell zz_deep = null;
                    StockCell zz_qianjia = null;
                    StockCell qianjia = 获取浅货位地址(ddj_to);
                    // 获取浅货位地址 returns the same cell when the target has no shallow cell in front,
                    // so there is nothing to move aside.
                    if (qianjia == ddj_to) {
                        debug("上报浅货位有货时，入库库位 "+ddj_to+" 不是深库位");
                        return;
                    }
                    // The reply must hold at least two cells: the first is for the pallet on the
                    // fork, the second for the pallet on the shallow cell. Fewer than two, or a
                    // failed request, leaves zz_deep null.
                    ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29, new Object[]{
                            ddj_to.getKwbh(), 获取所有的临时入库库位列表(), 2});
                    if(response.isSuccess()){
                        String respInfo[] = (String[])response.getReturnedValue();
                        if(respInfo.length < 2){
                            debug("未找到存放深货位 "+ddj_to+" 和浅货位 "+qianjia+" 上两个托盘的临时存放库位");
                        }
                        else{
                            zz_deep = new StockCell(respInfo[0]);
                            zz_qianjia = new StockCell(respInfo[1]);
                        }
                    }
                    else{
                        dso.emitError(getID(), "获取临时转入浅货位出错："+response.getReturnedValue());
                    }
                    // With no temporary cells the instruction is failed as FULL_IN instead of
                    // being relocated.
                    if(zz_deep == null){
                        i.setStatus(Instruction.FULL_IN);
                        instLsnr.error(i);
                        return;
                    }
                    dso.emitError(getID(),  "执行指令"+i+"的放货操作时，检测到浅货位 "+qianjia+" 有货");
                    clearWarning();
                    Instruction qj2zz = null;
                    Instruction zz2qj = null;
                    Instruction qj2ddj = null;
                    int taskNo = instLsnr.generateNextJobNo();
                    Instruction ddj2zz = new Instruction(-taskNo - 30000);
                    ddj2zz.setJobNo(i.getJobNo());
                    ddj2zz.setCarrierLoc(i.getCarrierLoc());
                    ddj2zz.setType("转库");
                    ddj2zz.setProducer(i.getProducer());
                    ddj2zz.setCarrier(i.getCarrier());
                    // Falls back to the target cell when no fetch address has been recorded.
                    ddj2zz.setFrom(最近执行任务的取货地址 != null ? 最近执行任务的取货地址 : ddj_to);
                    ddj2zz.setTo(zz_deep);
                    ddj2zz.setRemark((new StringBuilder()).append("放货时浅库位有货后，本来要入深货位").append(i.getTo()).append("的托盘临时放到中转库位").append(zz_deep).toString());
                    ddj2zz.step = i.step;
                    int rcpNo = instLsnr.generateNextJobNo();
                    i.setStatus(Instruction.READY);
                    i.setJobNo(rcpNo);
                    i.setFrom(zz_deep);
                    i.step = 0;
                    if((i.getFootprint() != null) && (i.getTo() == ddj_to))
                        "拣选回库".equals(i.getType());
                    if(qj2ddj == null)
                    {
                        rcpNo = instLsnr.generateNextJobNo();
                        qj2zz = new Instruction(-rcpNo - 30000);
                        qj2zz.setJobNo(rcpNo);
                        qj2zz.setCarrierLoc(i.getCarrierLoc());
                        qj2zz.setType("转库");
                        qj2zz.setProducer(i.getProducer());
                        qj2zz.setFrom(qianjia);
                        qj2zz.setTo(zz_qianjia);
                        qj2zz.setRemark(i.getTo() + "放货时浅库位" + qianjia + "有货后，浅货位上托盘临时放到中转库位" + zz_qianjia);
                        taskNo = instLsnr.generateNextJobNo();
                        zz2qj = new Instruction(-taskNo - 30000);
                        zz2qj.setJobNo(taskNo);
                        zz2qj.setCarrierLoc(i.getCarrierLoc());
                        zz2qj.setType("转库");
                        zz2qj.setProducer(i.getProducer());
                        zz2qj.setFrom(zz_qianjia);
                        zz2qj.setTo(qianjia);
                        zz2qj.setRemark(i.getTo() + "放货时浅库位 " + qianjia + " 上托盘从中转库位" + zz_qianjia + "转回");
                    }
                    // Each insertBeforeFirst puts its instruction at the head, so the queue ends
                    // as qj2zz, i, zz2qj, after ddj2zz runs as the current instruction. That order
                    // is: fork pallet to a temporary cell, shallow pallet to a temporary cell,
                    // re-run i from the temporary cell into the deep cell, then the shallow pallet
                    // back. Priorities -5 to -2 follow the same order.
                    synchronized(this){
                        if (qj2ddj == null) {
                            zz2qj.priority = -2;
                            instQueue.insertBeforeFirst(zz2qj);
                            analyzer.getInstsContainer(zz2qj.getProducer()).add(zz2qj);
                        }
                        i.priority = -3;
                        instQueue.insertBeforeFirst(i);
                        if (qj2ddj == null) {
                            qj2zz.priority = -4;
                            instQueue.insertBeforeFirst(qj2zz);
                            analyzer.getInstsContainer(qj2zz.getProducer()).add(qj2zz);
                        } else {
                            qj2ddj.priority = -4;
                            instQueue.insertBeforeFirst(qj2ddj);
                            analyzer.getInstsContainer(qj2ddj.getProducer()).add(qj2ddj);
                        }
                        ddj2zz.priority = -5;
                        currInst = ddj2zz;
                        analyzer.getInstsContainer(ddj2zz.getProducer()).add(ddj2zz);
                    }
                    return;
                }
                StockCell fetchAddr = 获取取货地址(i);
                StockCell qianjia = 获取浅货位地址(fetchAddr);
                Instruction rkInst = new Instruction(0);
                rkInst.setType("入库");
                rkInst.setTo(qianjia);
                // Records the shallow cell as occupied before anything else is tried.
                instLsnr.updateCellData(rkInst);
                // Only positive-priority instructions may yield to another executable queued
                // instruction. i is requeued with its priority raised by one.
                if(i.priority > 0)
                {
                    synchronized(this)
                    {
                        Instruction rcp = instQueue.size() <= 0 ? null : 从任务队列中取一条可执行的指令(true);
                        if(rcp != null)
                        {
                            currInst = rcp;
                            instQueue.put(i);
                            // The cap stops the increment from wrapping to a negative value,
                            // because negative priorities mark the urgent relocation moves.
                            if(i.priority < 0x7fffffff)
                                i.priority++;
                            clearWarning();
                            return;
                        }
                    }
                }
                dso.emitError(getID(), (new StringBuilder("执行指令")).append(i).append("的取货操作时，检测到浅货位 ").append(qianjia).append(" 有货").toString());
                // Either way the handler ends here. The warning is cleared only when a temporary
                // move was queued.
                if(尝试临时转走浅货位上托盘(i, fetchAddr, qianjia, "取") == null)
                    return;
                clearWarning();
                return;
            }
        // Outward instructions keep their cell data on a full-in report.
        if(!analyzer.isOutward(i))
        	instLsnr.updateCellData(i);
        i.setStatus(Instruction.FULL_IN);
        instLsnr.error(i);
        if(反馈放货完成状态)
        {
            Instruction tmp = i;
            // An instruction with a source address is reported as a reduced 入库 carrying only its
            // target and FULL_IN status.
            if(i.getFrom() != null)
            {
                tmp = new Instruction(i.getNo());
                tmp.setType("入库");
                tmp.setTo(i.getTo());
                tmp.setStatus(Instruction.FULL_IN);
            }
            反馈作业指令放货动作完成(tmp, false);
        }
        // A transfer whose pallet is still on the device and whose source has no docked conveyor
        // is sent back to its source cell.
        if(analyzer.isTransfer(i) && !isEmpty() && 找到对接输送设备(i.getFrom()) == null)
        {
            if(debug > 0)
                debug((new StringBuilder("执行 ")).append(i).append(" 时上报满入，自动将托盘转回到出库库位").toString());
            StockCell stockcell = i.getTo();
            i.setTo(i.getFrom());
            changeDestination(i, stockcell);
        }
    }

    @Override
    public void setLinkedDevices(DeviceFacade facades[])
    {
        super.setLinkedDevices(facades);
        // The map is rebuilt on every call. Entries that are not TransDevice end in the catch and
        // are skipped.
        库位号设备号映射 = new Hashtable(); 
        TransDevice dc = null;
        DeviceFacade all[] = facades;
        int i = all.length;
        for(int j = 0; j < i; j++)
        {
            DeviceFacade df = all[j];
            try
            {
                if(df != null)
                {
                    dc  = (TransDevice)df; 
                    if(dc.preAddr != null)
                    	库位号设备号映射.put(dc.preAddr, dc);
                    if(dc.preAddr2 != null)
                    	库位号设备号映射.put(dc.preAddr2, dc);
                }
            }
            catch(Exception e)
            {
                debug(df + ".preAddr=" + dc.preAddr);
            }
        }
    }
    
    /**
     * 返回与指定库位对接的输送设备，没有时返回 null。
     */
    TransDevice 找到对接输送设备(StockCell fetchAddr){
        TransDevice obj = null;
        if(库位号设备号映射 != null && fetchAddr != null)
            obj = (TransDevice)库位号设备号映射.get(fetchAddr);
        return obj;
    }
    
    /**
     * Returns the temporary cell and queues the moves, or returns null and queues nothing, leaving
     * rcp out of the queue.
     */
    private StockCell 尝试临时转走浅货位上托盘(Instruction rcp,StockCell taskFromAddr, StockCell qianjia, String flag)
    {
    	StockCell  zz_destination = null;
        ObjectFromServlet response = RemoteAccesser.commitRequest(100, 29, new Object[] {
        		taskFromAddr.getKwbh(), 获取所有的临时入库库位列表()
        });
        if(response.isSuccess()){
        	String respInfo[] = (String[])response.getReturnedValue();
            if(respInfo.length < 1)
                debug((new StringBuilder("未找到存放浅货位 ")).append(qianjia).append(" 上托盘的临时存放库位").toString());
            else
            	zz_destination = new StockCell(respInfo[0]);
        }
        else{
            dso.emitError(
                    getID(),
                    (new StringBuilder("获取临时转入浅货位出错：")).append(response.getReturnedValue()).toString());
        }
        if(zz_destination == null)
        {
            device.setWarningMsg("找不到浅货位上托盘临时存放地址");
            if(debug > 0)
                debug((new StringBuilder("尝试执行指令 ")).append(rcp).append(" 前，检测到目标库位的浅货位上有货，尝试转走浅货位 ").append(qianjia).append(" 上托盘前，未找到临时中转库位").toString());
            return null;
        } else
        {
            clearWarning();
            Instruction trim = null,lml2lml = null;

            //目标堆垛机为本机，或出库输送机可以承接出库托盘时，才安排中转
            if(rcp.getTo() != null && analyzer.getDdjTo(rcp) == this || 
            		analyzer.getSsjFrom(rcp).检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(),rcp)){
            	
                if(lml2lml == null)
                {
                    int rcpNo = instLsnr.generateNextJobNo();
                    lml2lml = new Instruction(-rcpNo - 10000);
                    lml2lml.setJobNo(rcpNo);
                    lml2lml.setCarrierLoc(rcp.getCarrierLoc());
                    lml2lml.setType("转库");
                    lml2lml.setProducer(rcp.getProducer());
                    lml2lml.setFrom(qianjia);
                    lml2lml.setTo(zz_destination);
                    lml2lml.setRemark((new StringBuilder(String.valueOf(flag))).append("深货位 ").append(taskFromAddr).append(" 上托盘时，浅货位 ").append(qianjia).append(" 上托盘临时放入中转库位 ").append(zz_destination).toString());
                    rcpNo = instLsnr.generateNextJobNo();
                    
                    trim = new Instruction(-rcpNo - 10000);
                    trim.setJobNo(rcpNo);
                    trim.setCarrierLoc(rcp.getCarrierLoc());
                    trim.setType("转库");
                    trim.setProducer(rcp.getProducer());
                    trim.setFrom(zz_destination);
                    trim.setTo(qianjia);
                    trim.setRemark((new StringBuilder(String.valueOf(flag))).append("深货位 ").append(taskFromAddr).append(" 上托盘时，浅货位 ").append(qianjia).append(" 上托盘从中转库位 ").append(zz_destination).append(" 转回").toString());
                }
            	// trim goes in first and rcp is inserted before it, so the order is: lml2lml now
            	// (shallow pallet out), then rcp (fetch from the deep cell), then trim (shallow
            	// pallet back).
            	synchronized(this){
            		if (trim != null) {
						trim.priority = -2;
						instQueue.insertBeforeFirst(trim);
						analyzer.getInstsContainer(trim.getProducer()).add(trim);
					}
            		rcp.setStatus(Instruction.READY);
            		rcp.priority = (analyzer.isTransfer(rcp) ? -1 : -3);
            		instQueue.insertBeforeFirst(rcp);
            		if (lml2lml != null) {
						lml2lml.priority = -4;
						currInst = lml2lml;
						// 将中转任务加到所有者指令集合
						analyzer.getInstsContainer(lml2lml.getProducer()).add(lml2lml);
					}
            	}
                return zz_destination;
            } else
            {
                return null;
            }
        }
    }

    private synchronized void 设备上报空出()
    {
        Instruction i = currInst;
        if(isCanceled(i) || jobNo != i.getJobNo())
            return;
        // An empty-out on an inward instruction is only logged and leaves the instruction
        // untouched.
        if(analyzer.isInward(i))
        {
            debug((new StringBuilder("出现错误：执行入库作业指令 ")).append(i).append(" 时，出现空出。此时列层值为 ").append(device.getColumn()).append(",").append(device.getLayer()).toString());
            return;
        }
        i.setStatus(Instruction.EMPTY_OUT);
        instLsnr.error(i);
        instLsnr.updateCellData(i);
        // With double-deep forks, only the first queued transfer that starts where i was going is
        // cleared.
        if(双伸货叉 && "转库".equals(i.getType()))
        {
            for(Enumeration enm = instQueue.elements(); enm.hasMoreElements();)
            {
                Instruction tmp = (Instruction)enm.nextElement();
                if("转库".equals(tmp.getType()) && i.getTo().equals(tmp.getFrom()))
                {
                    tmp.setStatus(null);
                    instLsnr.error(tmp);
                    clearWarning();
                    break;
                }
            }

        }
        removeReadyToExecuteStoreJob(i);
        fetchNext(i);
        if(反馈放货完成状态)
        {
            Instruction tmp = i;
            // An instruction with a target is reported as a reduced 整盘出库 built from its source,
            // carrier, producer and empty pallets.
            if(i.getTo() != null)
            {
                tmp = new Instruction(i.getNo());
                tmp.emptySalvers = i.emptySalvers;
                tmp.setType("整盘出库");
                tmp.setFrom(i.getFrom());
                tmp.setCarrier(i.getCarrier());
                tmp.setProducer(i.getProducer());
            }
            反馈作业指令放货动作完成(tmp, false);
        }
    }

    private void 设备上报开始执行任务(int status)
    {
        if(debug > 7)
            debug((new StringBuilder("从待机转入运行 ")).append(Integer.toHexString(status)).append(", 此时上报任务号 ").append(jobNo).toString());
        switch(status)
        {
        case 55: 
            if(screenID != null)
                Screen.writeMessage(screenID, (new StringBuilder("召回,起始列 ")).append(device.getColumn()).append(",起始层 ").append(device.getLayer()).toString());
            break;

        case 56: 
            if(screenID != null)
                Screen.writeMessage(screenID, (new StringBuilder("急停,列层 ")).append(device.getColumn()).append("，").append(device.getLayer()).append("叉").append(device.getForkPos() != 132 ? "不在" : "在").append("原位").toString());
            break;
        }
    }

   
    private Map<StockCell, TransDevice> 库位号设备号映射;
}
