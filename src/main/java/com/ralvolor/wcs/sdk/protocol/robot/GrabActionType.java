/*
 * Marks whether a grab action finished loading or unloading a pallet.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

public enum GrabActionType {
    assembleFinish,  // **装盘完成**
    disassembleFinish  // **拆盘完成**
}
