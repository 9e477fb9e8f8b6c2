/*
 * Accepts an Instruction, optionally with caller data, and returns an int; it may throw
 * IllegalAccessException.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

public interface InstructionReceiver
{
	public int putInstruction(Instruction i) throws IllegalAccessException;
	public int putInstruction(Instruction i, Object userData) throws IllegalAccessException;

}
