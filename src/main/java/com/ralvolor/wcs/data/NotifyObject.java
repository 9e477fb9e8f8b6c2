/*
 * Wraps one instruction together with the time and the thread name at its creation, so that a
 * later reader can show how long the notice has waited and which thread made it; retryCnt is a
 * public counter that other code may change.
 */
package com.ralvolor.wcs.data;

import com.solrinix.stock.Instruction;

import java.io.Serializable;

public class NotifyObject implements Serializable {
	private final static long serialVersionUID = -8605105615999916001L;
	private final Instruction inst;
	private final long createTime;
	private final String createrThread;
	public int retryCnt = 0;

	public NotifyObject(Instruction x) {
		this.inst = x;
		this.createTime = System.currentTimeMillis();
		this.createrThread = Thread.currentThread().getName();
	}

	public Instruction getInstruction() {
		return inst;
	}

	public long getCreatetTime() {
		return createTime;
	}

	public String getCreateThread() {
		return this.createrThread;
	}

	/**
	 * Splits the elapsed milliseconds into days, hours, minutes, seconds and milliseconds and
	 * leaves out the parts that are zero; for 3,723,004 ms it gives 1小时2分3秒4毫秒, and for 0 ms it
	 * gives an empty string.
	 */
	public String getDelay() {
		StringBuffer sb = new StringBuffer();
		long delay = System.currentTimeMillis() - createTime;
		if (delay > 86400000) {
			// The division is done on the long delay before the cast, so a delay beyond the int
			// range does not wrap.
			int days = (int) (delay / 86400000);
			sb.append(days).append('天');
			delay -= (86400000L * days);
		}
		if (delay >= 3600000) {
			// The cast binds before the division; this works because delay is at most one day at
			// this point, so it fits in an int.
			int hours = (int) delay / 3600000;
			sb.append(hours).append("小时");
			delay -= (3600000 * hours);
		}
		if (delay >= 60000) {
			int minutes = (int) delay / 60000;
			sb.append(minutes).append("分");
			delay -= (60000 * minutes);
		}
		if (delay >= 1000) {
			int minutes = (int) delay / 1000;
			sb.append(minutes).append("秒");
			delay -= (1000 * minutes);
		}
		if (delay > 0L)
			sb.append(delay).append("毫秒");
		return sb.toString();
	}

	@Override
	public String toString() {
		String statusString;
		Object s = inst.getStatus();
		if (Instruction.FINISHED.equals(s)) {
			statusString = "完成";
		} else if (Instruction.FULL_IN.equals(s)) {
			statusString = "满入";
		} else if (Instruction.EMPTY_OUT.equals(s)) {
			statusString = "空出";
		} else if (Instruction.BUSY.equals(s)) {
			statusString = "执行中";
		} else {
			// Any status other than the four named ones, null included, is printed as its own
			// string value.
			statusString = String.valueOf(s);
		}
		return new StringBuilder(inst.toString()).append(" 状态：")
				.append(statusString).append(" 调用者：").append(createrThread)
				.toString();
	}

}
