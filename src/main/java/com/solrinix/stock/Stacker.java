/*
 * Adds a stacker's load flag, status and mode codes, row, column and layer, fork position and
 * direction, two nullable travel directions and two int positions to Device. copyFieldFrom copies
 * the base fields first, then each of these through a setter that fires an event. The serialized
 * form appends these fields after the base ones, with write and read in matching order.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
* 堆垛机的状态：位置、货叉、运动方向、有无货物。
* 
*/
public class Stacker extends Device {
	private static final long serialVersionUID = -8605105614032014001L;
	/**
	 * Starts true, so a newly built stacker reports no load until it is updated. readExternal
	 * overwrites this value.
	 */
	private boolean empty = true;
	private short status, mode;
	// 所在排、列、层
	private short line, column, layer;
	// 货叉位置及其运动方向
	private short forkPos, zDirection;
	// 水平运行方向（true前进、false后退、null静止）和垂直运行方向（true上升、false下降、null静止）
	private Boolean direction, yDirection;
	// 水平和垂直位置（认址值）
	private int horizonalPos, yPos;

	/**
	* 空构造函数！
	* 
	*/
	public Stacker() {
		super("");
	}

	/**
	* 构造堆垛机！<br/>
	* 
	* @param ID
	*            堆垛机的id！
	*/
	public Stacker(String ID) {
		super(ID);
	}

	/**
	* 载货台上是否无货！<br/>
	* 
	* @return 是否无货！
	*/
	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		boolean old = this.empty;
		this.empty = empty;
		firePropertyChange("empty", old, empty);
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		short old = this.status;
		this.status = status;
		// The short arguments widen to the int overload. No event is sent when the value does not
		// change.
		firePropertyChange("status", old, status);
	}

	public void setMode(short mode) {
		short old = this.mode;
		this.mode = mode;
		firePropertyChange("mode", old, mode);
	}

	public void setLine(short line) {
		short old = this.line;
		this.line = line;
		firePropertyChange("line", old, line);
	}

	public short getColumn() {
		return column;
	}

	public void setColumn(short column) {
		short old = this.column;
		this.column = column;
		firePropertyChange("column", old, column);
	}

	public short getLayer() {
		return layer;
	}

	public void setLayer(short layer) {
		short old = this.layer;
		this.layer = layer;
		firePropertyChange("layer", old, layer);
	}

	public short getForkPos() {
		return forkPos;
	}

	public void setForkPos(short forkPos) {
		short old = this.forkPos;
		this.forkPos = forkPos;
		firePropertyChange("forkPos", old, forkPos);
	}

	public Boolean getDirection() {
		return direction;
	}

	public void setDirection(Boolean direction) {
		Boolean old = this.direction;
		this.direction = direction;
		firePropertyChange("direction", old, direction);
	}

	public Boolean getYDirection() {
		return yDirection;
	}

	public void setYDirection(Boolean yDirection) {
		Boolean old = this.yDirection;
		this.yDirection = yDirection;
		firePropertyChange("yDirection", old, yDirection);
	}

	public short getZDirection() {
		return zDirection;
	}

	public void setZDirection(short zDirection) {
		short old = this.zDirection;
		this.zDirection = zDirection;
		firePropertyChange("zDirection", old, zDirection);
	}

	public int getHorizonalPos() {
		return horizonalPos;
	}

	public void setHorizonalPos(int horizonalPos) {
		int old = this.horizonalPos;
		this.horizonalPos = horizonalPos;
		firePropertyChange("horizonalPos", old, horizonalPos);
	}

	public int getYPos() {
		return yPos;
	}

	public void setYPos(int yPos) {
		int old = this.yPos;
		this.yPos = yPos;
		firePropertyChange("yPos", old, yPos);
	}

	public void copyFieldFrom(Device source) {
		// The base fields are copied and announced before the Stacker fields.
		super.copyFieldFrom(source);
		// source须是Stacker，否则强制转换抛ClassCastException
		Stacker s = (Stacker) source;
		setEmpty(s.empty);
		setStatus(s.status);
		setMode(s.mode);
		setLine(s.line);
		setColumn(s.column);
		setLayer(s.layer);
		setForkPos(s.forkPos);
		setDirection(s.direction);
		setYDirection(s.yDirection);
		setZDirection(s.zDirection);
		setHorizonalPos(s.horizonalPos);
		setYPos(s.yPos);
	}

	/**
	 * 字段顺序须与readExternal完全一致，在父类数据之后！
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeBoolean(empty);
		out.writeShort(status);
		out.writeShort(mode);
		out.writeShort(line);
		out.writeShort(column);
		out.writeShort(layer);
		out.writeShort(forkPos);
		// zDirection is a short and is written among the shorts, before the Booleans. readExternal
		// reads it back at the same position.
		out.writeShort(zDirection);
		// writeObject keeps null, meaning stopped.
		out.writeObject(direction);
		out.writeObject(yDirection);
		out.writeInt(horizonalPos);
		out.writeInt(yPos);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Direct assignment fires no events.
		empty = in.readBoolean();
		status = in.readShort();
		mode = in.readShort();
		line = in.readShort();
		column = in.readShort();
		layer = in.readShort();
		forkPos = in.readShort();
		zDirection = in.readShort();
		// Canonical instances, so == comparisons against Boolean.TRUE hold.
		direction = readBoolean(in);
		yDirection = readBoolean(in);
		horizonalPos = in.readInt();
		yPos = in.readInt();
	}
}
