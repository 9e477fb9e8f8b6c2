/*
 * Enumerates task feedback statuses, each with a description exposed through OptionType and an
 * integer order.
 */
package com.ralvolor.wcs.sdk.protocol.constant;

import com.foeris.y.common.type.OptionType;

public enum TaskFeedbackStatus implements OptionType {
	execute("执行",3),
	outStock("下架完成",3),
	finish("完成",4),
	exception("异常",4),
	deprecate("作废",4)
	;
	
	private String description;
	/**
	 * Not unique: execute and outStock share 3, while finish, exception and deprecate share 4.
	 */
	private int order;
	TaskFeedbackStatus(String name,int order){
		this.description = name;
		this.order = order;
	}
	@Override
	public String description() {
		return this.description;
	}

	public int getOrder() {
		return order;
	}

}
