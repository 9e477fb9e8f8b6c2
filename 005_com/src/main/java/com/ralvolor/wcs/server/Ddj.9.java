/*
 * Decides and sends stacker commands: pickup, place, pickup preparation or fire detection, each
 * with a job number and a cell address. Commands go either into a clone of the COMMAND_BYTES
 * template or, when there is no template, through writeMessageWithOpc. The last pickup and place
 * cells and their docking conveyors are kept in volatile fields for later use. 再次执行任务 checks every
 * blocking condition before forcing execution through 尝试执行任务. changeDestination resends full-in
 * jobs, possibly to a newly allocated cell. The standby handler and 尝试执行取货准备 react to status
 * changes and to the upcoming inbound list.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
    CellStatusChecker 库位状态检测接口;
    /**
     * Bit 0x01 pauses inbound work and bit 0x02 pauses outbound work; 再次执行任务, changeDestination
     * and 尝试执行取货准备 test these bits.
     */
    private volatile byte pause = 0;
    private volatile DeviceFacade targetToOffload;
    /**
     * Telegram template; each send clones it so the shared template is never changed, and a null
     * template routes commands through writeMessageWithOpc.
     */
    static byte[] COMMAND_BYTES;
    private volatile StockCell 最近执行任务的取货地址;
    private volatile StockCell 最近执行任务的放货地址;
    private volatile TransDevice 当前取货任务的取货设备;
    private volatile TransDevice 当前放货任务的卸货设备;
    private volatile TransDevice 入库托盘来自设备;
    private volatile Instruction autoBackRetrievalInstruction;
    volatile boolean beOffloading;
	/**
	 * Upcoming inbound instructions; only the head entry is used by 尝试执行取货准备.
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
    /**
     * A value of -1 means no job number has been passed ahead; it is reset after every command
     * sent by 确定执行任务.
     */
    private volatile int 提前传递到输送设备的任务号 = -1;
    boolean 双伸货叉 = false;
    /**
     * Maps a deep-cell row to the row of the shallow cell in front of it; null disables the
     * mapping.
     */
    Map<String, String> 深浅货位排号对应关系;
    private volatile String 未自动执行原因;
    private Instruction 最近执行的取货准备任务;
    boolean 取托盘前需发取货准备 = false;

    void 确定执行任务(Instruction curr, boolean 取货任务) {
        if(device.getWarningMsg() != null)
            device.setWarningMsg(null);
        // For a pickup of an instruction that is not the current one, 取待入托盘前处理 may take over, and
        // then no telegram is sent.
        if(取货任务 && curr != currInst && 取待入托盘前处理(curr))
            return;
        if(screenID != null)
            Screen.writeMessage(screenID, curr.getRemark());
        byte jobType;
        if(取货任务)
            jobType = "火情探测".equals(curr.getType()) ? (byte) 60 : (byte) 49;
        else
            jobType = 50;
        int jobNo = curr.getJobNo();
        StockCell addr = null;
        if(60 != jobType) {
            if(取货任务) {
                addr = 获取取货地址(curr);
                Stacker d = device;
                // 堆垛机离取货位较远时，先下发取货准备
                if(取托盘前需发取货准备 && jobType == 49 && (转换后的列(addr) != d.getColumn()
                        || Math.abs(Integer.parseInt(addr.getLayer()) - d.getLayer()) > 3)) {
                    // A far move becomes a preparation (54) with job number 0, and step is raised
                    // only from 0 to 1. For example, at layer 2 with a target at layer 6, |6-2| =
                    // 4 > 3, so a preparation is sent.
                    jobType = 54;
                    jobNo = 0;
                    最近执行的取货准备任务 = null;
                    if(curr.step == 0)
                        curr.step = 1;
                }
                else {
                    // Resending the device's own job number before the pallet is picked only logs
                    // a message; sending goes on.
                    if(jobNo > 0 && jobNo == this.jobNo && curr.step <= 1)
                        debug("下发取货任务电报时，试图改变 " + curr + " 任务号。当前任务号为 " + jobNo);
                    // Clearing the place fields stops an earlier job's place cell or unloading
                    // device from being used with this pickup.
                    最近执行任务的取货地址 = addr;
                    当前取货任务的取货设备 = 找到对接输送设备(addr);
                    入库托盘来自设备 = 当前取货任务的取货设备;
                    最近执行任务的放货地址 = null;
                    当前放货任务的卸货设备 = null;
                    // Step 2 marks a pickup sent and step 3 a place sent; 再次执行任务 refuses a pickup
                    // at step 3 or more and reports a place request made at step 1 or less.
                    curr.step = 2;
                }
            }
            else {
                addr = 最近执行任务的放货地址 = 获取放货地址(curr);
                当前放货任务的卸货设备 = 找到对接输送设备(addr);
                curr.step = 3;
            }
        }
        else {
            addr = 获取取货地址(curr);
        }
        if(COMMAND_BYTES == null) {
            writeMessageWithOpc(addr, jobType, jobNo);
            return;
        }
        byte[] cmdBytes = COMMAND_BYTES.clone();
        write(cmdBytes, 2, jobType);
        writeJobNo(cmdBytes, 3, jobNo);
        // When byte 1 of the template is 50, one telegram carries both cells: place at offset 10
        // and pickup at offset 7. The tracked cells and devices are then refreshed from the
        // instruction whatever the job type.
        if(cmdBytes[1] == 50) {
            addr = 最近执行任务的放货地址 = 获取放货地址(curr);
            当前放货任务的卸货设备 = 找到对接输送设备(addr);
            writeAddr(cmdBytes, addr, 10);
            addr = 最近执行任务的取货地址 = 获取取货地址(curr);
            当前取货任务的取货设备 = 找到对接输送设备(addr);
            writeAddr(cmdBytes, addr, 7);
        }
        else {
            writeAddr(cmdBytes, addr, 7);
        }
        发送电报(cmdBytes, 0);
        if(debug > 2)
            debug("下发了执行 " + curr + " 的请求，任务号 " + jobNo);
        提前传递到输送设备的任务号 = -1;
    }

    /**
     * 按深浅货位排号对应关系换算出深货位前方的浅货位，无对应关系时返回原地址
     */
    private StockCell 获取浅货位地址(StockCell 深货位地址) {
        if(深浅货位排号对应关系 != null && 深货位地址 != null) {
            String 排号 = 深货位地址.getLine();
            String 浅货位排号 = 深浅货位排号对应关系.get(排号);
            if(浅货位排号 != null)
                return new StockCell(String.valueOf(浅货位排号) + 深货位地址.getKwbh().substring(排号.length()));
        }
        return 深货位地址;
    }

    @Override
    public synchronized void 再次执行任务(Instruction an) {
        // A negative device job number skips the online, fork-position and standby checks.
        if (!device.isOnline() && jobNo >= 0)
            throw new IllegalStateException(this + " 未联机");
        
	    // Transfers whose destination is another stacker count as outbound for the pause check.
	    boolean 出库 = analyzer.isOutward(an) || (analyzer.isTransfer(an) && analyzer.getDdjTo(an) != this);
	    if(出库) {
	    	if((pause & 0x02) != 0) throw new IllegalStateException(this + " 已暂停出库");
	    }
	    else {
	    	if((pause & 0x01) != 0) throw new IllegalStateException(this + " 已暂停入库");
	    }

        if ((device.getForkPos() != 132) && jobNo >= 0)
            throw new IllegalStateException(this + " 货叉不在原位");
        String errorMsg = device.getErrorMsg();
        if(errorMsg != null) {
        	// Command 53 is sent on any alarm; execution goes on only for alarms that 可下发任务的报警
        	// accepts.
        	sendSimpleCommand((byte) 53, null);
        	if(!可下发任务的报警(errorMsg)) {
            	throw new IllegalStateException(this + " 等待解警");
        	}
        }
        short jsJieGuo = device.getStatus();
        // Statuses 48 and 50 allow execution. Status 52 starts an unload through 尝试卸货 and returns
        // without executing this instruction.
        if(jsJieGuo != 48 && jsJieGuo != 50) {
        	if(jsJieGuo == 52) {
        		if(!尝试卸货()) throw new IllegalStateException(targetToOffload + " 未待机");
        		return;
        	}
            else if(jobNo >= 0) throw new IllegalStateException(this + " 未待机");
        }
        // The conveyor at the place address must agree to take the pallet, given whether a stored
        // job is ready.
        DeviceFacade 承接托盘设备 = 找到对接输送设备(获取放货地址(an));
        if(承接托盘设备 != null && 
        		!承接托盘设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), an)) {
        	throw new IllegalStateException(承接托盘设备 + " 不允许承接托盘或者最终要抵达的出库口未闲置");
        }
        
        Instruction curr = getCurrentInst();
        if (curr == null || curr.getNo() != an.getNo()) { // 如果没有当前指令，或者当前指令不是选定指令
            // With no current instruction, the request is adopted only if the analyzer still
            // returns this same object. Otherwise it always throws, after first finishing a
            // vanished current instruction or queueing the request.
            if (curr != null || an != analyzer.findBy(analyzer.getEntrance(an), an.getJobNo())) {
            	String msg;
                if(curr != null) {
                	// 验证任务还在不在
                	if(analyzer.findBy(analyzer.getEntrance(curr), curr.getJobNo()) == null) {
                		// 不存在了，先自动结束掉它
                    	debug("再次执行" + an + "(任务号 "
            					+ an.getJobNo() + ", 状态为 " + an.getStatus()
            					+ ", step值 " + an.step + ")时，"
                    			+ "设备当前指令 " + curr + "(任务号 " + curr.getJobNo() + ", 状态为 " + curr.getStatus() + ", step值 " + curr.step + ")"
                    			+ "在任务列表中不存在。当时设备任务号是" + jobNo);
                        fetchNext(curr);
                	}
                	else if(!instQueue.exists(an)) {
                		// 存在
                		instQueue.put(an);
                	}
                	msg = "只允许执行 " + this + " 的当前执行指令。指令号为：" + curr.getNo() + ", 任务号 " + curr.getJobNo();
                	if(!Instruction.READY.equals(curr.getStatus()))
                		msg += ", 状态为 " + curr.getStatus();
                }
                else
                	msg = "指令不存在了";
                throw new IllegalStateException(msg);
            }
            curr = an;
            currInst = an; // 设为当前指令
        }

        // Full-in instructions are resent through changeDestination with no earlier cell, which
        // allows a new cell to be allocated.
        if(Instruction.FULL_IN.equals(curr.getStatus())) {
        	changeDestination(curr, null);
        	return;
        }

        String msg = null;

        if(device.isEmpty()) { // 堆垛机无货时检查取货条件，有货时检查放货条件
            if(an.step >= 3) {
                msg = "之前已经做了卸货操作，不可以再次执行取货。";
            }
            else {
                TransDevice 托盘来自设备 = 找到对接输送设备(获取取货地址(an));
                if(托盘来自设备 != null) {
                    // An empty source conveyor blocks the pickup, except a Gdht without a
                    // detecting switch, or when the device job number is negative.
                    if(托盘来自设备.isEmpty() && !(托盘来自设备 instanceof Gdht && !((Gdht) 托盘来自设备).安装有探货开关) && jobNo >= 0)
                    	msg = 托盘来自设备 + "上未检测有托盘";
                    else if(托盘来自设备.jobNo != an.getJobNo() && 托盘来自设备.jobNo > 0) {
                    	// On a job-number mismatch, scanner-equipped conveyors compare pallet
                    	// numbers. Without a scanner, only transfers may go on.
                    	if(托盘来自设备.安装有托盘扫码器) {
                    		if(an.getCarrier() != null && !an.getCarrier().equals(托盘来自设备.palletNo))
                        		msg = 托盘来自设备 + "的托盘号" + 托盘来自设备.palletNo + "不同于待执行指令的记录的托盘号" + an.getCarrier();
                    	}
                    	else if(!analyzer.isTransfer(an))
                        	msg = 托盘来自设备 + "的任务号不同于待执行指令的任务号";
                    }
                    else if(!托盘来自设备.检测是否允许取走托盘(an))
                    	msg = 托盘来自设备 + "未被允许取走上面的托盘";
                }
            }
        }
        else {
            DeviceFacade 托盘来自设备 = 找到对接输送设备(获取取货地址(an));
            // A loaded stacker whose source conveyor still holds this job's pallet cannot have
            // picked it, so the place request is refused.
            if(托盘来自设备 != null && !托盘来自设备.isEmpty()
            		&& 托盘来自设备.jobNo == an.getJobNo())
                msg = 托盘来自设备 + "上有选定指令对应的托盘";
            else if(an.step <= 1)
                dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
        }

        if(msg != null)
            throw new IllegalStateException(msg);
        if(最近下发给PLC的电报 != null) 最近下发给PLC的电报 = null; // 此处不必再补发电报
        // Cleared so that a reason set inside 尝试执行任务 can become the exception message.
        未自动执行原因 = null;
        boolean ok = 尝试执行任务(an, false);
        if(!ok) {
        	if(未自动执行原因 != null) throw new IllegalStateException(未自动执行原因);
        	throw new RuntimeException(this + " 不满足执行任务的强制条件");
        }
    }

    StockCell 获取取货地址(Instruction an) {
        // An auto-back retrieval picks from the preAddr of the source conveyor.
        if(autoBackRetrievalInstruction == an)
            return analyzer.getSsjFrom(an).preAddr;
        StockCell 守护的库位地址 = an.getFrom();
        // For a missing source cell, or a transfer started by another stacker, the preAddr of
        // getSsjTo is used; if that conveyor is null, the value stays as it was and may be null.
        if(守护的库位地址 == null
            || (analyzer.isTransfer(an) && analyzer.getDdjFrom(an) != this)) {
            TransDevice ssj = analyzer.getSsjTo(an);
            if(ssj != null)
            	守护的库位地址 = ssj.preAddr;
        }
        return 守护的库位地址;
    }

    StockCell 获取放货地址(Instruction an) {
        // An auto-back retrieval puts the pallet back into the instruction's source cell.
        if(autoBackRetrievalInstruction == an)
            return an.getFrom();

        StockCell 守护的库位地址 = an.getTo();
        if(守护的库位地址 == null 
        	|| (analyzer.isTransfer(an) && analyzer.getDdjTo(an) != this)) {
            TransDevice ssj = analyzer.getSsjFrom(an);
            if(ssj != null)
            	守护的库位地址 = ssj.preAddr;
        }
        return 守护的库位地址;
    }

    /**
     * 将库位的排、列、层转换为以字符'0'为基准的编码
     * @param cell
     * @return
     */
    private short[] convertCellNo(StockCell cell) {
        short row = Short.parseShort(cell.getLineNo());
        short col = Short.parseShort(cell.getColumn());
        short lay = Short.parseShort(cell.getLayer());
        // Each part is offset from the character '0'; row 2 gives 50 ('2'), column 12 gives 60
        // ('<').
        return new short[] {(short)('0' + row), (short)('0' + col), (short)('0' + lay)};
    }

    public void changeDestination(Instruction curr, StockCell 修改前库位号) {
        // Returns silently while offline or while inbound is paused; sending only happens at
        // status 48.
        if(!isOnline()) {
        	if(debug > 0) debug("准备执行双重入库指令时，设备未联机");
        	return;
        }
        if((pause & 0x01) != 0) {
        	if(debug > 4) debug("暂停状态下，双重入库指令执行请求被挂起。");
        	return;
        }
        if(device.getStatus() == 48) {
        	if(debug > 2) debug("双重入库" + curr);
        	// A new cell is requested only when no earlier cell was given and the device still
        	// holds this job number.
        	if(修改前库位号 == null && jobNo == curr.getJobNo()) {
                String palletNo = curr.getCarrier();
                if(palletNo != null) {
					Object writePara[] = new Object[5];
					writePara[0] = getID();
					writePara[1] = palletNo;
					writePara[2] = 0;
					ObjectFromServlet tdr = RemoteAccesser.commitRequest(100, 16, (Object) writePara);
					// Only a successful reply with a different target changes curr; the old target
					// is kept in 修改前库位号 for the transfer fix-up below.
					if(tdr.isSuccess()) {
						Instruction ps = (Instruction) tdr.getReturnedValue();
						if(ps != null) {
							if(ps.getTo() != null && !ps.getTo().equals(curr.getTo())) {
								if(debug > 1) debug("满入指令" + curr + "自动分配新库位" + ps.getTo());
								修改前库位号 = curr.getTo();
								curr.setTo(ps.getTo());
							}
						}
						else {
							if(debug > 2) debug("满入指令" + curr + "不存在了");
						}
					}
					else {
						if(debug > 2) debug("满入指令" + curr + "自动分配新库位失败：" + tdr.getReturnedValue());
					}
                }
            }
    		// Each resend takes a fresh job number, even when the unloading device is busy and
    		// nothing is sent.
    		curr.setJobNo(instLsnr.generateNextJobNo());
            TransDevice unloadDevice = 获取卸货设备(curr);
			if(unloadDevice != null && !unloadDevice.检测是否闲置(curr)) { // 承接托盘设备未闲置时暂不下发
				if(debug > 1) debug("双重入库" + curr + " 时，承接托盘设备 " + unloadDevice + " 未闲置");
			}
			else {
				sendSimpleCommand((byte) 50, curr); // 下发放货指令(双重入库)
			}
        }
        if (screenID != null)
    		 Screen.writeMessage(screenID, getInstructionInfo(curr));
        // With double-deep forks, the first queued transfer that picks from the old cell is
        // redirected to the new cell. If its source and target were the same, it is marked as an
        // error instead.
        if(修改前库位号 != null && 双伸货叉 && "转库".equals(curr.getType())) {
        	// 找出从原目的库位取货的第一条转库指令
            for(Enumeration<Instruction> e = instQueue.elements(); e.hasMoreElements();) {
            	Instruction it = e.nextElement();
            	if("转库".equals(it.getType()) && 修改前库位号.equals(it.getFrom())) {
    				if(!it.getFrom().equals(it.getTo())) {
                		it.setFrom(curr.getTo());
                		break;
    				}
    				else { // 起止库位相同的指令置为错误
    					it.setStatus(null);
    					instLsnr.error(it);
    					break;
    				}
    			}
    		}
        }
    }

    /**
     * 设备上报转入待机
     */
    private void 设备上报转入待机(int 之前状态) {
        if (debug > 1)
            debug("从“" + Integer.toHexString(之前状态) + "”->“待机”");

        // Returns before the offload flags are cleared, so they stay set when the fork is not at
        // home.
        if(device.getForkPos() != 132) {
        	debug("出现严重错误：转入待机时，货叉不在原位");
        	return;
        }
	    // Status 54 and anything from 55 up other than 63 end without task handling; 51, 52, 53
	    // and 63 mean a job has finished.
	    if(之前状态 == 54 || (之前状态 >= 55 && 之前状态 != 63)) {
			// 这些状态不做处理
		}
		else if(53 == 之前状态 || (52 == 之前状态)
				|| 51 == 之前状态 || 63 == 之前状态) {
		    执行任务转待机处理(false);
		}
		else {
			debug("待机前状态：" + Integer.toHexString(之前状态));
		}
		// Runs on every path that passes the fork check, whatever the previous status was.
		beOffloading = false;
		targetToOffload = null;
    }

    private void 尝试执行取货准备() {
    	
    	List<Instruction> 任务列表 = 就快要执行的入库任务;
    	// The list must not be empty, because get(0) throws otherwise.
    	Instruction inst = 任务列表.get(0);
		if(isCanceled(inst)) {
    		if(任务列表.size() > 0 || inst.getTo() == null) {
        		// A cancelled head is removed, and the method calls itself while entries remain,
        		// so cancelled entries are drained in one call.
        		任务列表.remove(0); // 取消了就去掉，若还有待执行的任务，则再尝试一次
    			if(任务列表.size() > 0)
    				尝试执行取货准备();
    		}
    		return;
    	}
    	Stacker ddj = device;

        // 堆垛机不在待机、有货或已暂停入库时，挂起取货准备
        if(ddj.getStatus() != 48 || !ddj.isEmpty() || (pause & 0x01) != 0) {
        	if(debug > 4) debug("入库准备请求被挂起，指令号＝" + inst.getNo());
        	return;
        }
        
        StockCell 可能是要操作的深货位;
    	StockCell 取货地址;
        // 双伸货叉且目标深货位前方的浅货位有货时，预取位置为该浅货位
        if(!双伸货叉
        	|| (取货地址 = 获取浅货位地址(可能是要操作的深货位 = inst.getTo())) == 可能是要操作的深货位
        	|| 库位状态检测接口.检测是否空库位(取货地址)) {
        	// Falls back to the instruction's pickup cell with a single fork, with no shallow
        	// mapping (same object returned), or when the shallow cell is empty.
        	取货地址 = 获取取货地址(inst);
        }
        if (inst.getNo() == 0) {
        	// An instruction with number 0 is removed at once, and nothing is sent if its docking
        	// conveyor is empty and not running.
        	任务列表.remove(inst);
        	Object 对接输送设备 = 找到对接输送设备(取货地址); // 判断任务的目标输送设备
    		if(对接输送设备 != null && ((DeviceFacade)对接输送设备).isEmpty() && !((DeviceFacade)对接输送设备).isRunning())
    			return;
        }
		int 转换后的列 = 转换后的列(取货地址);
		int 转换后的层 = Integer.parseInt(取货地址.getLayer());
		// No preparation is needed when the stacker already stands at the pickup column and layer.
		if(ddj.getColumn() == 转换后的列 && ddj.getLayer() == 转换后的层) {// 如果货叉已经在要取货的货位，那无须再预取
        	return;
        }
        // 确定执行任务 clears this field when it sends its own preparation.
        最近执行的取货准备任务 = inst;
        sendSimpleCommand((byte) 54, inst);
        if(debug > 6) debug("下发了入库指令 " + inst + " 的取货准备请求");
    }

}
