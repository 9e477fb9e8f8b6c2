/*
 * Receives PLC signals for one cache slot through adviseData. status is stored as it arrives,
 * error becomes a message on the Chain, and every other address goes to the superclass handler.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

/**
 * 刻字缓存位：AGV放货前检查status（0为空位，非0为检测到物体），
 * AGV取放货后由AgvCarOne向PLC写"刻字缓存写"
 */
public class MarkingMachineSlot extends TransDevice<Chain> {

	static final String[] ERROR = {
		null,
		"未知",
	};

	/** 缓存位状态，PLC上报，0为空位 */
	int status;

	public MarkingMachineSlot(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	protected void adviseData(String area, String addr, Variant oldValue, Variant newValue) {
		Chain chain = device;
		int cuValue = newValue.iValue;
		if (debug >= 3)
			debug("信号 " + addr + " 当前值＝" + cuValue);
		if ("status" == addr) {
			status = cuValue;
		} else if ("error" == addr) {
			String errorMsg = getError(ERROR, cuValue);
			// A null message still clears the Chain's error, but nothing is emitted.
			chain.setErrorMsg(errorMsg);
			if (errorMsg != null)
				dso.emitError(chain.getID(), errorMsg);
		} else
			super.adviseData(addr, oldValue, newValue);
	}
}
