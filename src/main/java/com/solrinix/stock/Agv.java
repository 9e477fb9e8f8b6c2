/*
 * Adds a target position to the Stacker state and fires a property change when it is set. The
 * position is carried through copying and externalization after the inherited fields.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import com.ralvolor.wcs.data.Position;

/**
* AGV小车的状态：同堆垛机，另有要去的目标位姿。
* 
*/
public class Agv extends Stacker {
	private static final long serialVersionUID = -8605105614032015001L;
	// 当前要去的目标位姿
	private Position position;

	/**
	* 空构造函数！
	* 
	*/
	public Agv() {
		super();
	}

	/**
	* 构造AGV！<br/>
	* 
	* @param ID
	*            AGV的id！
	*/
	public Agv(String ID) {
		super(ID);
	}

	/**
	* 设置要去的目标位姿！<br/>
	* 
	* @param position
	*            目标位姿！
	*/
	public void setPosition(Position position) {
		Position old = this.position;
		this.position = position;
		firePropertyChange("position", old, position);
	}

	public void copyFieldFrom(Device source) {
		super.copyFieldFrom(source);
		// The cast means copying from a device that is not an Agv throws ClassCastException.
		setPosition(((Agv) source).position);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(position);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Read in the same place writeExternal wrote it, right after the superclass fields.
		position = (Position) in.readObject();
	}
}
