/*
 * Keeps the state shared by every device kind: an id, error and warning texts, eight byte-wide
 * signal groups packed into one long, four start and fault flags, and an online flag. Each setter
 * saves the old value, stores the new one and fires a property event, so a subscribed figure can
 * repaint. copyFieldFrom pushes another instance's state through those setters so that listeners
 * hear each change. writeExternal and readExternal handle the base fields in one fixed order, and
 * subclasses append their own fields after calling super.
 */
package com.solrinix.stock;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
* 设备的状态，服务器端由设备门面维护，刷新时整体传到客户端。<br/>
* 属性变化以PropertyChangeEvent通知监听者（客户端面板）。
* 
*/
public abstract class Device implements Externalizable {
	private static final long serialVersionUID = -8605105614032011001L;
	private String ID;
	private String errorMsg, warningMsg;
	// 设备上的开关信号，每个字节一组，最多8组
	private long signals;
	// 输送系统启动、总线启动及其故障标志
	private boolean xtstarted, zjstarted, xterror, zjerror;
	private boolean online;
	/**
	 * Transient, yet never null after deserialization: an Externalizable object is rebuilt through
	 * its subclass's public no-arg constructor, which runs this initializer. Listeners are not
	 * carried across.
	 */
	private transient PropertyChangeSupport changes = new PropertyChangeSupport(this);

	/**
	* 构造设备！<br/>
	* 
	* @param ID
	*            设备的id！
	*/
	protected Device(String ID) {
		this.ID = ID;
	}

	/**
	* 设备的id！<br/>
	* 
	* @return 设备的id！
	*/
	public String getID() {
		return ID;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	* 设置故障消息，null表示无故障！<br/>
	* 
	* @param errorMsg
	*            故障消息！
	*/
	public void setErrorMsg(String errorMsg) {
		// PropertyChangeSupport sends no event when old and new values are equal and non-null, so
		// setting the same message twice notifies no one.
		String old = this.errorMsg;
		this.errorMsg = errorMsg;
		firePropertyChange("errorMsg", old, errorMsg);
	}

	public String getWarningMsg() {
		return warningMsg;
	}

	/**
	* 设置提示消息，null表示无提示！<br/>
	* 
	* @param warningMsg
	*            提示消息！
	*/
	public void setWarningMsg(String warningMsg) {
		String old = this.warningMsg;
		this.warningMsg = warningMsg;
		firePropertyChange("warningMsg", old, warningMsg);
	}

	/**
	* 更新一组开关信号！<br/>
	* 
	* @param index
	*            信号组号（0至7）！
	* @param value
	*            这一组的8个开关！
	*/
	public void updateSignal(int index, byte value) {
		long old = signals;
		int shift = index * 8;
		// Clears the group's eight bits, then ORs in the new byte. Masking with 0xFFL stops a
		// negative byte from sign-extending over the higher groups. For example, index 1 with
		// value (byte)0x81 gives a shift of 8 and puts 0x8100 into bits 8 to 15. Java masks a long
		// shift count to six bits, so index 8 would address group 0.
		signals = (signals & ~(0xFFL << shift)) | ((value & 0xFFL) << shift);
		firePropertyChange("signals", old, signals);
	}

	/**
	* 一组开关信号！<br/>
	* 
	* @param index
	*            信号组号（0至7）！
	* @return 这一组的8个开关！
	*/
	public byte getSignalByteValue(int index) {
		// The unsigned shift moves the group to the low end, and the cast keeps its eight bits:
		// signals 0x8100 at index 1 gives 0x81, which is -127 as a byte.
		return (byte) (signals >>> (index * 8));
	}

	/**
	* 全部开关信号，第n位为第n个开关！<br/>
	* 
	* @return 全部开关信号！
	*/
	public long getSignalValue() {
		return signals;
	}

	public boolean isXtstarted() {
		return xtstarted;
	}

	public void setXtstarted(boolean xtstarted) {
		boolean old = this.xtstarted;
		this.xtstarted = xtstarted;
		firePropertyChange("xtstarted", old, xtstarted);
	}

	public boolean isZjstarted() {
		return zjstarted;
	}

	public void setZjstarted(boolean zjstarted) {
		boolean old = this.zjstarted;
		this.zjstarted = zjstarted;
		firePropertyChange("zjstarted", old, zjstarted);
	}

	public boolean isXterror() {
		return xterror;
	}

	public void setXterror(boolean xterror) {
		boolean old = this.xterror;
		this.xterror = xterror;
		firePropertyChange("xterror", old, xterror);
	}

	public boolean isZjerror() {
		return zjerror;
	}

	public void setZjerror(boolean zjerror) {
		boolean old = this.zjerror;
		this.zjerror = zjerror;
		firePropertyChange("zjerror", old, zjerror);
	}

	/**
	* 是否连上PLC。<br/>
	* 
	* @return 是否连上PLC。
	*/
	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		boolean old = this.online;
		this.online = online;
		firePropertyChange("online", old, online);
	}

	/**
	* 从另一个同类设备复制状态，逐个经设置方法以通知监听者！<br/>
	* 
	* @param source
	*            新状态！
	*/
	public void copyFieldFrom(Device source) {
		setErrorMsg(source.errorMsg);
		setWarningMsg(source.warningMsg);
		// The whole long is copied at once, so listeners get one "signals" event instead of one
		// per group.
		long old = signals;
		signals = source.signals;
		firePropertyChange("signals", old, signals);
		setXtstarted(source.xtstarted);
		setZjstarted(source.zjstarted);
		setXterror(source.xterror);
		setZjerror(source.zjerror);
		setOnline(source.isOnline());
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changes.addPropertyChangeListener(l);
	}

	/**
	 * Used for Strings, Boolean objects and the boxed long of the signals.
	 */
	protected void firePropertyChange(String name, Object old, Object value) {
		changes.firePropertyChange(name, old, value);
	}

	/**
	 * Short values from subclasses widen to int and arrive here.
	 */
	protected void firePropertyChange(String name, int old, int value) {
		changes.firePropertyChange(name, old, value);
	}

	protected void firePropertyChange(String name, boolean old, boolean value) {
		changes.firePropertyChange(name, old, value);
	}

	/**
	* 读回的Boolean换成Boolean.TRUE/FALSE，使调用者可以用==比较！<br/>
	* 
	* @param in
	*            输入流！
	* @return Boolean.TRUE、Boolean.FALSE或null！
	*/
	static Boolean readBoolean(ObjectInput in) throws IOException,
			ClassNotFoundException {
		Boolean value = (Boolean) in.readObject();
		return value == null ? null : Boolean.valueOf(value.booleanValue());
	}

	public String toString() {
		return ID;
	}

	/**
	 * 字段顺序须与readExternal完全一致；子类在其后写自己的数据！
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Strings go through writeObject so that null, meaning no message, round-trips.
		out.writeObject(ID);
		out.writeObject(errorMsg);
		out.writeObject(warningMsg);
		out.writeLong(signals);
		out.writeBoolean(xtstarted);
		out.writeBoolean(zjstarted);
		out.writeBoolean(xterror);
		out.writeBoolean(zjerror);
		out.writeBoolean(online);
	}

	/**
	 * Fields are assigned directly and fire no events. To show new data on a device that is
	 * already displayed, copy it in with copyFieldFrom.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		ID = (String) in.readObject();
		errorMsg = (String) in.readObject();
		warningMsg = (String) in.readObject();
		signals = in.readLong();
		xtstarted = in.readBoolean();
		zjstarted = in.readBoolean();
		xterror = in.readBoolean();
		zjerror = in.readBoolean();
		online = in.readBoolean();
	}
}
