/*
 * Accepts an Instruction for execution and returns an int result.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

public interface InstructionReceiver {
    public int putInstruction(Instruction instruction) throws IllegalAccessException;
}
