/*
 * Drives one station that asks AGVs for material, acting on PLC signals received through
 * adviseData and on its own state. A raised 上料请求 bit puts the Chain online and sends "calling"
 * telegrams to four related devices: the previous device, the next device, the device whose ID is
 * lastDevice, and this station. While the request stays raised and requestwms is false, checkState
 * checks the goods flags of those devices and builds one "AGV单工" instruction through the
 * JkManager. It then sends the new job number to all four devices. requestwms latches after an
 * attempt and is cleared only when 上料请求 drops, so each request produces at most one instruction. A
 * raised 上料取消 bit cancels the call or the instruction, unless the AGV has already taken the job.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u603bu88c5u4e0au6599u4f4d extends TransDevice<Chain> {
    boolean 入库口 = false;//是否是入库口
    boolean 未找到任务时自动托盘退回;
    boolean autoConfirm = false;//自动退出
    boolean 未扫码自动退出;
    /**
     * Latch for checkState: once true, no further instruction is generated until adviseData sees
     * 上料请求 go low and resets it.
     */
    boolean requestwms = false;//是否去请求wms生成任务

    Instruction last_agv正在执行的指令;
    Instruction agv正在执行的指令;
    Position p_full, p_empty, p_pull;
    int agv_phase = 0;

    /**
     * Passed to getError with the raw "error" signal value; the entry at index 0 is null.
     */
    static final String[] ERROR = {null,
        "在席感应异常"};

    boolean 在席 = false;
    boolean 有料确认 = false;
    boolean 有货 = false;
    boolean 上料请求 = false;
    boolean 上料取消 = false;
    boolean 上料灯状态 = false;
    boolean 正在呼叫 = false;

    int 指示灯红, 指示灯黄, 指示灯绿, last_上次指示灯红, last_上次指示灯黄, last_上次指示灯绿;
    int 任务号, last_上次任务号;//agv任务号

    /**
     * Device ID resolved through analyzer in checkState, 呼叫上料 and 清除设备上指令任务信息; if no device
     * matches, each of these methods logs and returns before doing anything else.
     */
    String lastDevice;//最后一个站点
    boolean specialtype = false;//是否满料入中间
    /**
     * Set to the wall-clock time in milliseconds right after putInstruction reports success.
     */
    protected volatile long 最近生成任务时间;

    public u603bu88c5u4e0au6599u4f4d(String s){
        super(new Chain(s));
        instQueue = new Queue<Instruction>();
    }

    @Override
    public void checkState(){
        Chain d = device;
        // The whole method is a no-op unless the request bit is currently set.
        if (上料请求){//发出上料请求（无论在不在线）
            // A null from getPrevious or getNext survives the cast and is caught by the null
            // checks below, which run only after the lastDevice lookup succeeds.
            u5206u7ec4u88c5u51fau6599u4f4d lastCheck_out = (u5206u7ec4u88c5u51fau6599u4f4d) getPrevious();

            AssemblyExitDevice lastCheck_in = (AssemblyExitDevice) getNext();//获取下一个设备

            DeviceFacade lastdf = analyzer.findDeviceByID(lastDevice);
            if (lastdf == null){
                debug(d.getID() + "总装叫料时，对应的分组装入空位设备未配置  下in");
                return;
            }
            u5206u7ec4u88c5u5165u7a7au4f4d lastCheck_take = (u5206u7ec4u88c5u5165u7a7au4f4d) lastdf;

            if (lastCheck_out == null){
                debug(d.getID() + "总装叫料时，对应的分组装出料位设备未配置  下out");
                return;
            }
            if (lastCheck_in == null){
                debug(d.getID() + "总装叫料时，对应的总装出空位设备未配置  上out");
                return;
            }

            // Only one generation attempt per request: every path below that finds an instruction
            // or creates one sets requestwms.
            if (requestwms==false){
                Instruction inst_old = analyzer.findInstructionByDevice(d.getID());
                if (inst_old != null){//如果设备上已經存在了指令
                    debug(d.getID() + "叫料时，已经存在指令");
                    未自动生成任务原因 = "叫料时，已经存在指令";
                    // Treats an instruction that already exists as this request's instruction, so
                    // later calls stop retrying.
                    requestwms = true;
                    return;

                }
                // With ischeck "0", three conditions must hold: the next device has goods, this
                // station is empty and the previous device has goods. For example, next=true,
                // self=false and previous=true proceeds, while self=true logs and returns with a
                // reason.
                if("0".equals(lastCheck_take.ischeck)){
                    if(!lastCheck_in.有货 || 有货 || !lastCheck_out.有货){//下一个设备有货、当前设备无货、上一个设备有货时才生成任务
                        System.out.println(lastCheck_in.getID() + "," + lastCheck_in.有货);
                        System.out.println(getID() + "," + 有货);
                        System.out.println(lastCheck_out.getID() + "," + lastCheck_out.有货);
                        if (lastCheck_in.有货 == false){
                            debug(d.getID() + " 叫料时,设备：" + lastCheck_in.getID() + "需要满足有货，当前：" + lastCheck_in.有货);
                        }
                        if (有货 == true){
                            debug(d.getID() + " 叫料时,设备：" + getID() + "需要满足无货，当前：" + 有货);
                        }
                        if (lastCheck_out.有货 == false){
                            debug(d.getID() + " 叫料时,设备：" + lastCheck_out.getID() + "需要满足有货，当前：" + lastCheck_out.有货);
                        }
                        未自动生成任务原因 = "叫料时，其他设备不具备上料条件";
                        return;
                    }  
                } else{
                    // Otherwise the lastDevice device must also be empty, giving four conditions
                    // in all.
                    if(!lastCheck_in.有货 || 有货 || lastCheck_take.有货 || !lastCheck_out.有货){ //下一个设备有货、当前设备无货、中间设备无货、上一个设备有货时才生成任务
                        if (lastCheck_in.有货 == false){
                            debug(d.getID() + " 叫料时,设备：" + lastCheck_in.getID() + "需要满足有货，当前：" + lastCheck_in.有货);
                        }
                        if (有货 == true){
                            debug(d.getID() + " 叫料时,设备：" + getID() + "需要满足无货，当前：" + 有货);
                        }
                        if (lastCheck_out.有货 == false){
                            debug(d.getID() + " 叫料时,设备：" + lastCheck_out.getID() + "需要满足有货，当前：" + lastCheck_out.有货);
                        }
                        if (lastCheck_take.有货 == true){
                            debug(d.getID() + " 叫料时,设备：" + lastCheck_take.getID() + "需要满足无货，当前：" + lastCheck_take.有货);
                        }
                        未自动生成任务原因 = "叫料时，其他设备不具备上料条件";
                        return;
                    }
                    
                }
                //调用函数生成agv任务
                JkManager manager = (JkManager) instLsnr;
                Instruction inst = new Instruction();
                inst.setProducer(d.getID());
                inst.setCarrierLoc(d.getID());//货物位置
                // AGV addresses are resolved by analyzer from each device's toString or ID.
                inst.setFzzOutAddr(analyzer.findAgvAddressByDevice(lastCheck_out.toString()));
                inst.setZzInAddr(analyzer.findAgvAddressByDevice(d.getID()));
                // specialtype false adds the down leg (zz out and fzz in addresses, isDownAgv
                // "1"); true sets only isDownAgv "0" and leaves those two addresses unset here.
                if(specialtype==false){
                    inst.setZzOutAddr(analyzer.findAgvAddressByDevice(lastCheck_in.toString()));
                    inst.setIsDownAgv("1");
                    // A lastDevice device that has no goods and no job number is used directly as
                    // the drop point.
                    if(!lastCheck_take.有货&&lastCheck_take.任务号==0){
                        inst.setFzzInAddr(analyzer.findAgvAddressByDevice(lastCheck_take.toString()));
                    }else{
                        // changearr is a comma-separated list of alternative device IDs. Every
                        // free candidate overwrites FzzInAddr, so the last free one wins. With
                        // "A,B" and both free, B is used. A list with a single entry falls back to
                        // the lastDevice device itself, not to that entry.
                        if(!"".equals(lastCheck_take.changearr)&&lastCheck_take.changearr!=null){
                            if(lastCheck_take.changearr.split(",").length>1){
                                DeviceFacade df = null;
                                for (String s:lastCheck_take.changearr.split(",")) {
                                    df = analyzer.findDeviceByID(s);
                                    if(df!=null){
                                        u5206u7ec4u88c5u5165u7a7au4f4d candidate = (u5206u7ec4u88c5u5165u7a7au4f4d) df;
                                        if(!candidate.有货&&candidate.任务号==0){
                                            inst.setFzzInAddr(analyzer.findAgvAddressByDevice(candidate.toString()));
                                        }
                                    }
                                }
                            }else{
                                inst.setFzzInAddr(analyzer.findAgvAddressByDevice(lastCheck_take.toString()));
                            }

                        }
                        // If no candidate set an address and the field is still the empty string,
                        // the busy lastDevice device is used anyway.
                        if("".equals(inst.getFzzInAddr())){
                            inst.setFzzInAddr(analyzer.findAgvAddressByDevice(lastCheck_take.toString()));
                        }
                    }
                }else{
                    inst.setIsDownAgv("0");
                }
                // The order's start is the previous device's address and its put point is the drop
                // address chosen above, so the put point is only as set as FzzInAddr is.
                inst.setStartAddr(inst.getFzzOutAddr());//取料点、送空点即订单的起点、终点
                inst.setPutDevice(inst.getFzzInAddr());
                
                inst.setType("AGV单工");
                inst.setRemark(d.getID() + "叫料");
                inst.setWeight(0);
                inst.setAgvPriority(1);
                try{
                    // A return value of 0 counts as failure; requestwms stays false, so the next
                    // checkState call retries.
                    int n = manager.putInstruction(inst);
                    if (n == 0){
                        debug(d.getID() + "叫料时，指令生成失败");
                        未自动生成任务原因 = "叫料时，指令生成失败";
                        return;
                    }
                    最近生成任务时间 = System.currentTimeMillis();
                    // Looks the instruction up again to read the job number it was given.
                    Instruction inst_new = analyzer.findInstructionByDevice(d.getID());
                    if (inst_new != null){
                        // The same job number goes to the next device, this station, the
                        // lastDevice device and the previous device, in that order.
                        lastCheck_in.发送命令电报(inst_new.getJobNo(), -1, "agv任务号");
                        发送命令电报(inst_new.getJobNo(), -1, "agv任务号");
                        lastCheck_take.发送命令电报(inst_new.getJobNo(), -1, "agv任务号");
                        lastCheck_out.发送命令电报(inst_new.getJobNo(), -1, "agv任务号");
                        requestwms = true;//设置为已经生成指令
                        未自动生成任务原因 = "";
                        //呼叫后设置为离线，避免重复生成任务发送电报
                        d.setOnline(false);
                    } else{
                        debug(d.getID() + "指令生成成功后查询指令任务号失败");
                    }
                } catch (IllegalAccessException e){
                    e.printStackTrace();
                    debug(d.getID() + "叫料时，指令生成失败：" + e);
                    未自动生成任务原因 = "叫料时，指令生成失败";
                }
            }
        }
    }

    @Override
    public void 定期请求管理系统处理数据(){
        未自动生成任务原因 = null;//复位错误信息
        // Blocks for the first 5000 ms after a telegram. Sent at t=1000 and checked at t=3000
        // gives 2000, so it returns. A negative difference, from a clock set back, does not block.
        // Nothing else is done after this check.
        long timecha = System.currentTimeMillis() - 最近发送电报时间;
        if (timecha < 5000 && timecha >= 0){//发送电报后5秒内不在执行
            未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
            return;
        }
        
    }

    /**
     * @param mode 0:取消   1:呼叫
     */
    public void 呼叫上料(int mode){
        // Mode 1 only sends "calling" telegrams; the instruction itself is created by checkState.
        // Any mode other than 0 or 1 does nothing after the device lookups.
        Chain d = device;
        //上一个
        u5206u7ec4u88c5u51fau6599u4f4d lastCheck_out = (u5206u7ec4u88c5u51fau6599u4f4d) getPrevious();
        //下一个
        AssemblyExitDevice lastCheck_in = (AssemblyExitDevice) getNext();
        DeviceFacade ze = analyzer.findDeviceByID(lastDevice);
        if (ze == null){
            debug(d.getID() + "总装叫料时，对应的分组装入空位设备未配置  下in");
            return;
        }
        u5206u7ec4u88c5u5165u7a7au4f4d lastCheck_take = (u5206u7ec4u88c5u5165u7a7au4f4d) ze;

        if (lastCheck_out == null){
            debug(d.getID() + "总装叫料时，对应的分组装出料位设备未配置  下out");
            return;
        }
        if (lastCheck_in == null){
            debug(d.getID() + "总装叫料时，对应的总装出空位设备未配置  上out");
            return;
        }

        // Sends nothing if an instruction already exists for this station.
        if (mode == 1){//执行呼叫时
            Instruction inst_old = analyzer.findInstructionByDevice(d.getID());
            if (inst_old != null){//如果设备上已經存在了指令
                debug(d.getID() + "总装呼叫按钮触发时，已经存在agv任务");
                return;
            }
            //给相关设备发送正在呼叫电报
            lastCheck_in.发送命令电报(1, -1, "正在呼叫");
            发送命令电报(1, -1, "正在呼叫");
            lastCheck_take.发送命令电报(1, -1, "正在呼叫");
            lastCheck_out.发送命令电报(1, -1, "正在呼叫");
        } else if (mode == 0){//取消呼叫时
            Instruction inst = analyzer.findInstructionByDevice(d.getID());//查询agv指令
            if (inst != null){//如果设备上已經存在了指令
                JkManager manager = (JkManager) instLsnr;
                // A non-empty agvJobNO means the AGV already has the job, so the cancel is
                // refused.
                if (inst.agvJobNO != null && (!"".equals(inst.agvJobNO))){
                    debug(d.getID() + "取消叫料时，指令已经执行，不能取消");
                    // Value 2 answers the cancel as rejected; the cancel paths below send 1
                    // instead.
                    发送命令电报(2, -1, "上料取消确认");
                } else{//如果指令未执行，则可以取消
                    debug(d.getID() + "取消叫料时，指令未执行，可以取消");
                    // Clears the flags on the related devices before deleting the instruction.
                    清除设备上指令任务信息();
                    //如果指令未下发给AGV,则可以删除
                    manager.delInstruction(inst, true, "手工删除");
                    //发送取消确认电报
                    发送命令电报(1, -1, "上料取消确认");
                    d.setOnline(false);
                }
            } else{
                debug(d.getID() + "取消叫料时，未找到指令，直接取消");
                // A request that was cancelled before any instruction existed still needs its
                // calling and job-number flags cleared on all four devices.
                清除设备上指令任务信息();//如果指令还未生成，需要将电报中各种状态清除
                发送命令电报(1, -1, "上料取消确认");
                d.setOnline(false);
            }
        }
    }

    /**
     * 清除各种叫料状态位
     */
    public void 清除设备上指令任务信息(){
        // Sends "clear calling" to the next device, this station, the lastDevice device and the
        // previous device, then "clear job number" to them in the same order.
        Chain d = device;
        //上一个
        u5206u7ec4u88c5u51fau6599u4f4d lastCheck_out = (u5206u7ec4u88c5u51fau6599u4f4d) getPrevious();//上一个货位
        //下一个
        AssemblyExitDevice lastCheck_in = (AssemblyExitDevice) getNext();
        DeviceFacade ze = analyzer.findDeviceByID(lastDevice);
        if (ze == null){
            debug(d.getID() + "总装叫料时，对应的分组装入空位设备未配置  下in");
            return;
        }
        u5206u7ec4u88c5u5165u7a7au4f4d lastCheck_take = (u5206u7ec4u88c5u5165u7a7au4f4d) ze;

        lastCheck_in.发送命令电报(1, -1, "清除呼叫中");
        发送命令电报(1, -1, "清除呼叫中");
        lastCheck_take.发送命令电报(1, -1, "清除呼叫中");
        lastCheck_out.发送命令电报(1, -1, "清除呼叫中");
        lastCheck_in.发送命令电报(1, -1, "清除任务号");
        发送命令电报(1, -1, "清除任务号");
        lastCheck_take.发送命令电报(1, -1, "清除任务号");
        lastCheck_out.发送命令电报(1, -1, "清除任务号");
        
    }

    @Override
    protected void adviseData(String id, String name, Variant oldValue, Variant curValue){
        Chain d = device;
        // Every signal is read from iValue, including the boolean ones, which look only at bit 0.
        int i = curValue.iValue;
        int oldI = oldValue.iValue;
        if (debug >= 3) debug("信号 " + name + " 当前值＝" + i);
        boolean b = false;
        if ("在席" == name){
            // For example, 3 gives true and 2 gives false.
            b = (i & 1) == 1;//取最低位
            if (b){
                在席 = true;
            } else{
                在席 = false;
            }
            
            
        } else if ("有料确认" == name){
            b = (i & 1) == 1;
            if (b){
                有料确认 = true;
            } else{
                有料确认 = false;
            }
        } else if ("有货" == name){
            b = (i & 1) == 1;
            有货 = b;
            // Mirrors the goods flag into the Chain's availAhead, writing only when the value
            // differs.
            if (d.isAvailAhead() != b){
                d.setAvailAhead(b);
            }
        } else if ("上料请求" == name){//设置设备的在线状态
            b = (i & 1) == 1;
            // The Chain's online state follows the request bit directly.
            d.setOnline(b);
            if (b){
                上料请求 = true;
                // Sends calling telegrams each time the bit is seen set; instruction creation is
                // left to checkState.
                呼叫上料(1);//呼叫
            } else{
                上料请求 = false;
                // Releases the requestwms latch so the next request can generate a new
                // instruction.
                requestwms = false;
            }
        } else if ("上料取消" == name){
            b = (i & 1) == 1;
            if (b){
                上料取消 = true;
                //取消任务
                呼叫上料(0);
            } else{
                上料取消 = false;
            }
        } else if ("上料灯状态" == name){
            b = (i & 1) == 1;
            if (b){
                上料灯状态 = true;
            } else{
                上料灯状态 = false;
            }
        } else if ("正在呼叫" == name){
            b = (i & 1) == 1;
            if (b){
                正在呼叫 = true;
            } else{
                正在呼叫 = false;
            }
 
        }
        else if ("指示灯红" == name){
            // The previous value is kept only for display in the status page.
            last_上次指示灯红 = 指示灯红;
            指示灯红 = i;
        } else if ("指示灯黄" == name){
            last_上次指示灯黄 = 指示灯黄;
            指示灯黄 = i;
        } else if ("指示灯绿" == name){
            last_上次指示灯绿 = 指示灯绿;
            指示灯绿 = i;
        } else if ("任务号" == name){
            last_上次任务号 = 任务号;
            任务号 = i;
        }
        else if ("error" == name) {
            // A null message clears the Chain's error and does not emit one.
            String msg = getError(ERROR, i);
            d.setErrorMsg(msg);
            if (msg != null)
                dso.emitError(d.getID(), msg);
        } else {
            // Signals not handled here are passed to the parent class without the id argument.
            super.adviseData(name, oldValue, curValue);
        }
    }

    @Override
    public String 获取详细状态信息(){
        // Builds an HTML table of the current signal values, listing previous values next to the
        // lamps and the job number.
        StringBuffer buf = new StringBuffer("<table border=1>");
        buf.append("<caption>").append(getID());
        buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
        buf.append("<tr><td>在席<td>").append(在席);
        buf.append("<tr><td>有料确认<td>").append(有料确认);
        buf.append("<tr><td>有货<td>").append(有货);
        buf.append("<tr><td>上料请求<td>").append(上料请求);
        buf.append("<tr><td>上料取消<td>").append(上料取消);
        buf.append("<tr><td>上料灯状态<td>").append(上料灯状态);
        buf.append("<tr><td>正在呼叫<td>").append(正在呼叫);
        buf.append("<tr><td>指示灯红<td>").append(指示灯红);buf.append("(上次为").append(last_上次指示灯红).append(")");
        buf.append("<tr><td>指示灯黄<td>").append(指示灯黄);buf.append("(上次为").append(last_上次指示灯黄).append(")");
        buf.append("<tr><td>指示灯绿<td>").append(指示灯绿);buf.append("(上次为").append(last_上次指示灯绿).append(")");
        buf.append("<tr><td>任务号<td>").append(任务号);buf.append("(上次为").append(last_上次任务号).append(")");
        if (最近下发给PLC的电报 != null) buf.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
        // Shows why the last automatic task was not created, and only while that reason is
        // non-null.
        if (未自动生成任务原因 != null) buf.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
        return buf.toString();
    }

    //保存输送线信息
    @Override
    public void 保存状态到文件(ObjectOutputStream os) throws IOException {
        // Record order is parent state, height, the constant 3 as a marker, then materialType;
        // 从文件中恢复状态 must read in the same order.
        super.保存状态到文件(os);
        os.writeInt(height);
        os.writeInt(3);
        os.writeObject(materialType);
    }

    @Override
    public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
        super.从文件中恢复状态(is);
        height = is.readInt();
        int i = is.readInt();
        // The object is read only when the marker is positive; files written by 保存状态到文件 always
        // carry 3, so they always include it.
        if(i > 0){
            this.materialType = (String)is.readObject();
        }
    }

    @Override
    public boolean isOnline(){
        // Online state is the Chain's, which adviseData and the call paths switch on and off.
        return device.isOnline();
    }

    @Override
    public boolean isEmpty(){
        return device.isEmpty();
    }

    /** 判断设备是否正在接货或者发货 */
    @Override
    public boolean isRunning(){
        if (super.isRunning()) return true;
        // A non-null direction on the Chain counts as a transfer in progress.
        if (device.getDirection() != null) return true;
        return false;
    }

    private void writeMessageWithOpc(int[] offset, String[] message_value) {
        ItemGroup group = getItemGroup();
        try {
            // Resolves the item names in message_value to group indices, then passes those
            // indices, their count and the offset array to syncWrite; any exception is logged and
            // not rethrown.
            int[] offset1 = group.getIndex(message_value);
            group.syncWrite(offset1, offset1.length, offset);
            if (debug > 1) debug("给PLC下发电报  下发MES工单任务");
        } catch (Exception exception) {
            debug(exception + " when write command 下发MES工单任务");
        }
    }
}
