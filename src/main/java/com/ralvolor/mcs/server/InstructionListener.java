/*
 * Callbacks for instruction events: completion, errors, cell-data and store updates, and status
 * notifications for one or many instructions. It also supplies the next job number.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

import java.util.List;

public interface InstructionListener
{

	public void finish(Instruction instruction);
	public void finish_inst(Instruction instruction);
	public void error(Instruction instruction);
	public void updateCellData(Instruction instruction);
	public void refillStoreInfo(Instruction instruction );
	
	public int generateNextJobNo();
	
	public void notifyInstuctionStatus( Instruction instruction );
	public void notifyInstuctionsStatus( List<Instruction> instructions );
	
}
