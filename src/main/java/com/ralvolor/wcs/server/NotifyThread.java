/*
 * Runs a daemon thread that reports instruction statuses from a list shared with other code. It
 * always works on the head entry and takes the list's lock only to read or remove that head. On
 * failure the entry stays, its retry count grows and the delay doubles. Success, reaching the
 * retry limit or a BUSY status removes the entry.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.IntructionStatusReceiver;
import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Instruction;

import java.util.LinkedList;

/**
 * 通知线程：依次向外界反馈待通知指令的执行状态，失败时按递增间隔重试
 * 
 */
class NotifyThread extends Thread
{
	private boolean valid = true;
	private final LinkedList<NotifyObject> 待通知状态指令;
	private final LogHandler instructionLogger;
	private final IntructionStatusReceiver instructionStatusReceiver;
	int maxRetryCnt = 3;

	NotifyThread(LinkedList<NotifyObject> 待通知状态指令, LogHandler instructionLogger,
			IntructionStatusReceiver instructionStatusReceiver) {
		super("InstructionStatus");
		setDaemon(true);
		this.待通知状态指令 = 待通知状态指令;
		this.instructionLogger = instructionLogger;
		this.instructionStatusReceiver = instructionStatusReceiver;
	}

	public void interrupt() {
		// Clearing valid before interrupting makes the loop stop even if the interrupt does not
		// land during sleep.
		valid = false;
		super.interrupt();
	}

	public void run() {
		int sleepTime = 1000; // 初始时间间隔1s

		while (valid) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException ix) {
				break;
			}
			try {
				if (!待通知状态指令.isEmpty()) { // 先取出最先待通知的指令
					NotifyObject obj = null;

					synchronized (待通知状态指令) {
						obj = 待通知状态指令.getFirst();
					}
					Instruction inst = obj.getInstruction();
					// With maxRetryCnt 3 and steady failures, the delays before the attempts are
					// 1s, 2s, 4s and 8s. retryCnt goes from 0 to 3, and the fourth attempt drops
					// the entry whatever its result. A maxRetryCnt of 0 never drops by count, and
					// doubling stops once the delay reaches 30s or more.
					if (!notifyInstStatusInternal(inst) // 向外界反馈指令的执行状态
							// 只有发送成功或者达到最大重试次数，或指令处于busy状态时，才删除该指令
							&& !(obj.retryCnt == maxRetryCnt && maxRetryCnt > 0) && !Instruction.BUSY.equals(inst.getStatus())) {
						obj.retryCnt++;
						if (sleepTime < 30 * 1000)
							sleepTime = sleepTime << 1; // 下次时间间隔乘以2
							
					} else {
						synchronized (待通知状态指令) {
							待通知状态指令.removeFirst();
							sleepTime = 2 * 1000; // 重置时间间隔
						}
					}
				}
			} catch (Exception exx) {
				exx.printStackTrace();
			}
			// Only the first pass runs with a 1s delay; after that the base delay is 2s.
			if (sleepTime == 1000) {
				sleepTime = 2 * 1000; // 重置时间间隔
			}
		}
	}

	private boolean notifyInstStatusInternal(Instruction inst) {
		if (instructionStatusReceiver != null) {
			try {
				instructionStatusReceiver.notifyInstuctionStatus(inst);
				return true;
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer("\t向接口表反馈指令 ");
				sb.append(inst);
				sb.append("\n\t执行状态时,出现错误：").append(e.getMessage());
				instructionLogger.log(sb);
			}
			return false;
		}
		// Without a receiver, the status goes through RemoteAccesser to the instruction's own
		// feedbackURL when set, otherwise to the default server. The default URL is looked up only
		// for the log message.
		String urlValue = inst.feedbackURL;
		ObjectFromServlet result;
		if (urlValue == null)
			result = RemoteAccesser.commitRequest(100, 1, inst);
		else
			result = new RemoteAccesser(urlValue).commitRequestInternal(100, 1, inst, true);
		if (!result.isSuccess()) {
			if (urlValue == null)
				urlValue = RemoteAccesser.getServerURL();
			StringBuffer sb = new StringBuffer("\t向管理系统");
			sb.append(urlValue).append("反馈指令\n\t\t");
			sb.append(inst).append("\n\t执行状态时,出现错误：").append((String) result.getReturnedValue());
			instructionLogger.log(sb);
		} else if (result.getReturnedValue() != null) {
			String fbStr = (String) result.getReturnedValue();
			if (fbStr != null && Instruction.BUSY.equals(inst.getStatus())) {
				inst.setRemark(fbStr);
			}
		}
		return result.isSuccess();
	}
	
}
