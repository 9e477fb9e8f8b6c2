/*
 * Models a conveyor chain as five boolean flags: space at the front end, a pallet at the back end,
 * inward direction, outward direction and PLC connection. Each setter stores the new value and
 * then reports the old and new values through firePropertyChange. The inward and outward setters
 * keep those two flags exclusive, and getDirection folds them into a three-state Boolean.
 * copyFieldFrom and the Externalizable pair carry the flags after the inherited fields.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
* 研制单元所辖链条。
* 
*/
public final class Chain extends Device {
	private static final long serialVersionUID = -8605105614032013001L;
	private boolean availAhead, availBack, inward, outward, online;

	/**
	* 空构造函数！
	* 
	*/
	public Chain() {
		super("");
	}

	/**
	* 构造链条！<br/>
	* 
	* @param ID
	*            链条的id！
	*/
	public Chain(String ID) {
		super(ID);
	}

	/**
	* 前端是否有位置能接收下托盘！<br/>
	* 
	* @return 前端是否有位置！
	*/
	public boolean isAvailAhead() {
		return availAhead;
	}

	/**
	* 设置前端是否有位置！<br/>
	* 
	* @param availAhead
	*            前端是否有位置！
	*/
	public void setAvailAhead(boolean availAhead) {
		boolean old = this.availAhead;
		this.availAhead = availAhead;
		firePropertyChange("availAhead", old, availAhead);
	}

	/**
	* 链条是否为空（前后端标志都未置位）！<br/>
	* 
	* @return 链条是否为空！
	*/
	public final boolean isEmpty() {
		// True only when both end flags are clear; direction and online status play no part.
		return !availAhead && !availBack;
	}

	public void copyFieldFrom(Device source) {
		super.copyFieldFrom(source);
		// The source must be a Chain, or this cast throws ClassCastException after the inherited
		// fields have already been copied.
		Chain chain = (Chain) source;
		// Going through the setters fires a change event for each flag copied.
		setAvailAhead(chain.availAhead);
		setAvailBack(chain.availBack);
		this.setOnline(chain.isOnline());
		setInward(chain.inward);
		setOutward(chain.outward);
	}

	/**
	* 入链还是出链还是无方向！<br/>
	* 
	* @return 是入链还是出链！
	*/
	public Boolean getDirection() {
		// Inward wins: inward true gives TRUE, outward alone gives FALSE, and neither gives null.
		return inward ? Boolean.TRUE : (outward ? Boolean.FALSE : null);
	}

	public void setInward(boolean inward) {
		boolean old = this.inward;
		this.inward = inward;
		if (inward)
			this.outward = false;
		firePropertyChange("inward", old, inward);
	}

	public void setOutward(boolean outward) {
		boolean old = this.outward;
		this.outward = outward;
		if (outward)
			inward = false;
		firePropertyChange("outward", old, outward);
	}

	/**
	* 链条后端有无托盘！<br/>
	* 
	* @param availBack
	*            后端有无托盘！
	*/
	public void setAvailBack(boolean availBack) {
		boolean old = this.availBack;
		this.availBack = availBack;
		firePropertyChange("availBack", old, availBack);
	}

	/**
	* 链条后端有无托盘！<br/>
	* 
	* @return 链条后端有无托盘！
	*/
	public boolean isAvailBack() {
		return availBack;
	}

	/**
	* 是否连上PLC。<br/>
	* 
	* @return 是否连上PLC。
	*/
	public boolean isOnline() {
		return online;
	}

	/**
	* 设置是否连上PLC
	* 
	* @param online
	*            是否连上PLC
	*/
	public void setOnline(boolean online) {
		boolean old = this.online;
		this.online = online;
		firePropertyChange("online", old, online);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The five flags are written in this order after the superclass data, and readExternal
		// must read them back in the same order.
		out.writeBoolean(availAhead);
		out.writeBoolean(availBack);
		out.writeBoolean(inward);
		out.writeBoolean(outward);
		out.writeBoolean(online);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Fields are assigned directly, so reading fires no property change events.
		availAhead = in.readBoolean();
		availBack = in.readBoolean();
		inward = in.readBoolean();
		outward = in.readBoolean();
		online = in.readBoolean();
	}
}
