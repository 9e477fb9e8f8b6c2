/*
 * Mirrors a pallet docking slot's PLC signals. On each checkState call it passes pending 请求放货,
 * AGV取货完成 and AGV放货完成 commands to 发送命令电报 and clears each flag once it is handled.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

/**
 * 托盘对接位：AGV只在此放托盘。PLC允许放货且无货时AGV才可放货，否则向PLC请求放货；
 * 放货后须读到新的托盘码（与上一个不同且大于0），AGV才可离开，并向PLC发AGV放货完成
 */
public class u6258u76d8u5bf9u63a5u4f4d extends TransDevice<Chain> {

	static final String[] ERROR = {
		null,
		"未知",
	};

	boolean 是否有货 = false;
	boolean 是否允许放货 = false;
	boolean 请求放货 = false;
	int 托盘码;
	int last_托盘码;
	int removestatus = -1;
	boolean 取货完成 = false;
	boolean 放货完成 = false;

	public u6258u76d8u5bf9u63a5u4f4d(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		// The flag is cleared right after the call, so each request produces one command rather
		// than one per cycle.
		if (请求放货) {
			发送命令电报(1, -1, "请求放货");
			请求放货 = false;
		}
		if (取货完成) {
			发送命令电报(1, -1, "AGV取货完成");
			取货完成 = false;
			removestatus = -1;
		}
		// 读到新托盘码前保持放货完成，AGV再次请求离开时仍按放货判断
		if (放货完成 && 托盘码 != last_托盘码 && 托盘码 > 0) {
			// With last_托盘码 at 12, a new read of 15 sends the command and stores 15. A read of 12
			// or 0 leaves 放货完成 set for a later cycle.
			发送命令电报(1, -1, "AGV放货完成");
			last_托盘码 = 托盘码;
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
			是否有货 = (cuValue & 1) == 1;
		} else if ("是否允许放货" == addr) {
			是否允许放货 = (cuValue & 1) == 1;
		} else if ("托盘码" == addr) {
			// The raw value is kept here, while the flag signals keep only bit 0.
			托盘码 = cuValue;
		} else if ("error" == addr) {
			String errorMsg = getError(ERROR, cuValue);
			chain.setErrorMsg(errorMsg);
			if (errorMsg != null)
				dso.emitError(chain.getID(), errorMsg);
		} else
			super.adviseData(addr, oldValue, newValue);
	}
}
