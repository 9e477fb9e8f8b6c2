/*
 * Holds a shuttle car's line number, load flag and two nullable motion directions on top of
 * Device. Each setter fires a property change with the old and new value, and copyFieldFrom goes
 * through the setters so listeners see copied values. Externalization writes the fields after the
 * superclass ones, in an order readExternal mirrors.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
* 分配车（穿梭于多条线之间的小车）的状态：所在线、有无货、运动方向。
* 
*/
public class Allocator extends Device {
	private static final long serialVersionUID = -8605105614032017001L;
	private short line;
	private boolean empty = true;
	// 行走方向和载货台链条方向，null为静止
	private Boolean direction, yDirection;

	/**
	* 空构造函数！
	* 
	*/
	public Allocator() {
		// Passes an empty id rather than null.
		super("");
	}

	/**
	* 构造分配车！<br/>
	* 
	* @param ID
	*            分配车的id！
	*/
	public Allocator(String ID) {
		super(ID);
	}

	/**
	* 所在线号！<br/>
	* 
	* @return 所在线号！
	*/
	public int getLine() {
		return line;
	}

	public void setLine(short line) {
		short old = this.line;
		this.line = line;
		firePropertyChange("line", old, line);
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		boolean old = this.empty;
		this.empty = empty;
		firePropertyChange("empty", old, empty);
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

	public void copyFieldFrom(Device source) {
		super.copyFieldFrom(source);
		Allocator a = (Allocator) source;
		// Assigns through the setters, so each copied field fires its property change. The cast
		// above throws for a source that is not an Allocator.
		setLine(a.line);
		setEmpty(a.empty);
		setDirection(a.direction);
		setYDirection(a.yDirection);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeShort(line);
		out.writeBoolean(empty);
		// Written as objects so a null direction, meaning stationary, is kept.
		out.writeObject(direction);
		out.writeObject(yDirection);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		line = in.readShort();
		empty = in.readBoolean();
		// Read back in the same order as written, after line and empty.
		direction = readBoolean(in);
		yDirection = readBoolean(in);
	}
}
