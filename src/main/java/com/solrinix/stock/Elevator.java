/*
 * Adds a lift's availability and three tri-state Booleans to Device, where null means not in
 * position or not moving. copyFieldFrom first copies and announces the base fields, then copies
 * these through their setters. Serialization appends these fields after the base ones, in the same
 * order for writing and reading.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
* 升降台（提升机、移载台）的状态：是否可用、高低位及运动方向。
* 
*/
public class Elevator extends Device {
	private static final long serialVersionUID = -8605105614032016001L;
	private boolean available;
	// 垂直位置：true高位、false低位、null不在位
	private Boolean verticalLocation;
	// 水平（链条）和垂直运动方向，null为静止
	private Boolean horizonalDirection, verticalDirection;

	/**
	* 空构造函数！
	* 
	*/
	public Elevator() {
		// Required by Externalizable. readExternal overwrites the empty id.
		super("");
	}

	/**
	* 构造升降台！<br/>
	* 
	* @param ID
	*            升降台的id！
	*/
	public Elevator(String ID) {
		super(ID);
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		boolean old = this.available;
		this.available = available;
		firePropertyChange("available", old, available);
	}

	/**
	* 垂直位置！<br/>
	* 
	* @return Boolean.TRUE高位、Boolean.FALSE低位、null不在位！
	*/
	public Boolean getLocation() {
		// Returns verticalLocation.
		return verticalLocation;
	}

	public void setVerticalLocation(Boolean verticalLocation) {
		Boolean old = this.verticalLocation;
		this.verticalLocation = verticalLocation;
		firePropertyChange("verticalLocation", old, verticalLocation);
	}

	public Boolean getHorizonalDirection() {
		return horizonalDirection;
	}

	public void setHorizonalDirection(Boolean horizonalDirection) {
		Boolean old = this.horizonalDirection;
		this.horizonalDirection = horizonalDirection;
		firePropertyChange("horizonalDirection", old, horizonalDirection);
	}

	public Boolean getVerticalDirection() {
		return verticalDirection;
	}

	public void setVerticalDirection(Boolean verticalDirection) {
		Boolean old = this.verticalDirection;
		this.verticalDirection = verticalDirection;
		firePropertyChange("verticalDirection", old, verticalDirection);
	}

	public void copyFieldFrom(Device source) {
		super.copyFieldFrom(source);
		// A source of another Device type throws ClassCastException here, after the base fields
		// have already been copied and announced.
		Elevator e = (Elevator) source;
		setAvailable(e.available);
		setVerticalLocation(e.verticalLocation);
		setHorizonalDirection(e.horizonalDirection);
		setVerticalDirection(e.verticalDirection);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeBoolean(available);
		// The Booleans go through writeObject so that null survives the round trip.
		out.writeObject(verticalLocation);
		out.writeObject(horizonalDirection);
		out.writeObject(verticalDirection);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		available = in.readBoolean();
		// readBoolean returns the canonical Boolean.TRUE or FALSE, so callers can compare the
		// result with ==.
		verticalLocation = readBoolean(in);
		horizonalDirection = readBoolean(in);
		verticalDirection = readBoolean(in);
	}
}
