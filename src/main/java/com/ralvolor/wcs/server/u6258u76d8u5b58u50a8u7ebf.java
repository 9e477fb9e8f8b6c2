/*
 * Tracks a storage line's load signal. On each checkState call it turns pending pick-up or
 * drop-off flags into one-shot PLC commands, clearing each flag and resetting removestatus to -1.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

/**
 * 托盘存储线：AGV按是否有货取放托盘，离开时（AgvClientMagic.requestAct）置取货完成或放货完成，
 * 再向PLC发AGV取货完成/AGV放货完成
 */
public class u6258u76d8u5b58u50a8u7ebf extends TransDevice<Chain> {

	static final String[] ERROR = {
		null,
		"未知",
	};

	boolean 是否有货 = false;
	int removestatus = -1;
	boolean 取货完成 = false;
	boolean 放货完成 = false;

	public u6258u76d8u5b58u50a8u7ebf(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		// If both flags are set in the same cycle, the pick-up command goes out before the
		// drop-off command.
		if (取货完成) {
			发送命令电报(1, -1, "AGV取货完成");
			取货完成 = false;
			removestatus = -1;
		}
		if (放货完成) {
			发送命令电报(1, -1, "AGV放货完成");
			放货完成 = false;
			removestatus = -1;
		}
	}

	@Override
	protected void adviseData(String area, String addr, Variant oldValue, Variant newValue) {
		Chain chain = device;
		int cuValue = newValue.iValue;
		if (debug >= 3)
			debug("信号 " + addr + " 当前值＝" + cuValue);
		if ("是否有货" == addr) {
			// Only bit 0 counts, so a value of 3 gives true and 2 gives false.
			是否有货 = (cuValue & 1) == 1;
		} else if ("error" == addr) {
			String errorMsg = getError(ERROR, cuValue);
			chain.setErrorMsg(errorMsg);
			if (errorMsg != null)
				dso.emitError(chain.getID(), errorMsg);
		} else
			super.adviseData(addr, oldValue, newValue);
	}
}
