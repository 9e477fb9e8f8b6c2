/*
 * Passes instructions to a JkManager held in a static field. createInst needs an instance to have
 * been built first, because jk starts as null.
 */
package com.ralvolor.wcs.server;

import com.solrinix.stock.Instruction;

public class CreateInstUtil {
	static JkManager jk;
	CreateInstUtil(JkManager jkm) {
		jk = jkm;
	}
	static public Instruction createInst(Instruction inst) {
		try {
			jk.putInstruction(inst);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			// The checked exception is rethrown unchecked, so callers do not need to declare it.
			throw new IllegalStateException(e);
		}
		return inst;
	}
}
