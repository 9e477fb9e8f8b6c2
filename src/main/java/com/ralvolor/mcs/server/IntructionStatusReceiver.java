/*
 * Callback contract for reporting an instruction's current action status.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

public interface IntructionStatusReceiver {
    /**
     * 通知当前指令执行进展动作的状态
     */
    public void notifyInstuctionStatus(Instruction instruction);

}
