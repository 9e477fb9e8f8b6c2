/*
 * Callback contract through which instruction handling reports finish, error, cell and store
 * updates and status, and obtains job numbers.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

public interface InstructionListener {
    void finish(Instruction instruction);

    void error(Instruction instruction);

    void updateCellData(Instruction instruction);

    void refillStoreInfo(Instruction instruction);

    int generateNextJobNo();

    void notifyInstuctionStatus(Instruction instruction);
}
