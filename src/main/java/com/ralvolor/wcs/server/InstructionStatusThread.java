/*
 * Delivers instruction status updates from a shared list in order, trying only the head entry on
 * each tick, so later entries wait behind it. Each update goes to the IntructionStatusReceiver
 * when one was given, otherwise to a remote servlet. An entry leaves the list when delivery
 * succeeds, when its retries are used up, or when the instruction status is BUSY. Any other
 * failure doubles the delay instead. getFirst and removeFirst run while synchronized on the list,
 * so other code changing it should lock the same object.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.IntructionStatusReceiver;
import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Instruction;

import java.util.LinkedList;

class InstructionStatusThread extends Thread{
	private boolean valid = true;
	private final LinkedList<NotifyObject> 待通知状态指令;
	private final LogHandler instructionLogger;
	private final IntructionStatusReceiver instructionStatusReceiver;
	
	InstructionStatusThread(LinkedList<NotifyObject> notifyList, LogHandler logger, IntructionStatusReceiver receiver){
		super("InstructionStatus");
		// As a daemon, this thread does not keep the JVM alive.
		setDaemon(true);
		待通知状态指令 = notifyList;
		instructionLogger = logger;
		instructionStatusReceiver = receiver;
	}
	
	public void interrupt(){
		valid = false;
		super.interrupt();
	}

	int maxRetryCnt = 3;
	
	@Override
	public void run() {
		int FIRST_DELAY = 1000;
		int NORMAL_DELAY = 2000;
		int period = FIRST_DELAY;
		while(valid){
			try{
				Thread.sleep(period);
			}catch(InterruptedException e){
				return;
			}
			try{
				if(待通知状态指令.isEmpty()){
					//do nothing
				}else{
					NotifyObject x;
					synchronized (待通知状态指令){
						x = 待通知状态指令.getFirst();
					}
					if(notifyInstStatusInternal(x.getInstruction())){
						synchronized (待通知状态指令){
							待通知状态指令.removeFirst();
							period = NORMAL_DELAY;
						}
					}else if(x.retryCnt==maxRetryCnt && maxRetryCnt>0){
						synchronized (待通知状态指令){
							待通知状态指令.removeFirst();
							period = NORMAL_DELAY;
						}
					}else if(Instruction.BUSY.equals(x.getInstruction().getStatus())){
						synchronized (待通知状态指令){
							待通知状态指令.removeFirst();
							period = NORMAL_DELAY;
						}
					}else{
						x.retryCnt++;
						// The delay doubles from its current value, 2000 to 4000, 8000, 16000 and
						// 32000, and then stops growing because 32000 is not below 30000; the next
						// removal resets it to 2000.
						if(period < 30000)
							period <<= 1;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The 1000 ms delay is used only for the first sleep.
			if(period==FIRST_DELAY)
				period = NORMAL_DELAY;
		}
	}
	
	/**
	 * Returns whether delivery worked; with a receiver, any exception counts as failure and is
	 * logged. Otherwise it posts catalog 100, opr 1 to the instruction's feedbackURL, or to the
	 * default server when that is null, and for a BUSY instruction it stores a non-null reply as
	 * the instruction's remark.
	 */
	private boolean notifyInstStatusInternal(Instruction inst){
		if(instructionStatusReceiver!=null){
			try{
				instructionStatusReceiver.notifyInstuctionStatus(inst);
				return true;
			}catch(Exception e){
				StringBuffer message = new StringBuffer("\t向接口表反馈指令 ");
				message.append(inst);
				message.append("\n\t执行状态时,出现错误：");
				message.append(e.getMessage());
				instructionLogger.log(message);
				return false;
			}
		}
		ObjectFromServlet ofs;
		
		String url = inst.feedbackURL;
		if(url==null){
			ofs = RemoteAccesser.commitRequest(100, 1, inst);
		}else{
			ofs = new RemoteAccesser(url).commitRequestInternal(100, 1, inst, true);
		}

		if(!ofs.isSuccess()){
			if(url==null)
				url = RemoteAccesser.getServerURL();
			StringBuffer message = new StringBuffer("\t向管理系统");
			message.append(url);
			message.append("反馈指令\n\t\t");
			message.append(inst);
			message.append("\n\t执行状态时,出现错误：");
			message.append((String)ofs.getReturnedValue());
			instructionLogger.log(message);
		}else if(ofs.getReturnedValue()!=null){
			if(ofs.getReturnedValue()!=null && Instruction.BUSY.equals(inst.getStatus()))
				inst.setRemark((String) ofs.getReturnedValue());
		}
		return ofs.isSuccess();
	}
	
}
