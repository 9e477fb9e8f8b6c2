/*
 * Represents a shelf slot whose occupancy and instruction lock change only through reset commands
 * or setters, because adviseData ignores incoming signal values. Both flags appear in the status
 * table and are saved after height and before the materialType marker, and the restore reads them
 * back in that order. 定期请求管理系统处理数据 only records an alarm reason.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ShelfLocation extends TransDevice<Chain> {
	static final String	ERROR[]=	new String[]{null,"急停","未知"};

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	/**
	 * available tells whether the slot holds goods; lock tells whether an instruction holds it.
	 * Both are set only through the setters or reset.
	 */
	boolean available=false;
	boolean lock=false;
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	protected volatile long 最近向MES请求任务时间;

	public ShelfLocation(String id) {
		super(new Chain(id));
		instQueue = new Queue<>();
	}

	@Override
	public void checkState() {

	}

	public void 定期请求管理系统处理数据() {
		// The reason is cleared each cycle and set only when the chain reports an error.
		未自动生成任务原因 = null;
		Chain device=this.device;
		if (device.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}
	}

	public void 定期上报Mes库存() {
	}

	protected void adviseData(String itemName, String itemAlias, Variant oldValue, Variant newValue) {
		int status = newValue.iValue;

	}

	@Override
	public void reset(Object param)
	{
		// 有货 and 无货 set available; 锁定 and 解锁 set lock; any other param, including null, changes
		// nothing.
		if("有货".equals(param)){
			available=true;
		}else if("无货".equals(param)){
			available=false;
		}else if("锁定".equals(param)){
			lock=true;
		}else if("解锁".equals(param)){
			lock=false;
		}
	}

	public String 获取详细状态信息() {
		StringBuffer buff = new StringBuffer("<table border=1>").append("<caption>" + getID());
		buff.append("<tr bgcolor=gray><th>监视项<th>当前值");
		buff.append("<tr><td>是否有货<td>").append(this.available);
		buff.append("<tr><td>是否指令锁定<td>").append(this.lock);
		return buff.toString();
	}

	public void 保存状态到文件(ObjectOutputStream out) throws IOException {
		super.保存状态到文件(out);
		out.writeInt(height);
		// available and lock sit between height and the marker, and 从文件中恢复状态 must read them in
		// that same position.
		out.writeBoolean(available);
		out.writeBoolean(lock);
		out.writeInt(3);
		out.writeObject(materialType);
	}

	public void 从文件中恢复状态(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(in);
		height = in.readInt();
		this.available=in.readBoolean();
		this.lock=in.readBoolean();
		int len = in.readInt();
		// The marker written is always 3, so materialType is restored whenever the marker is
		// positive.
		if (len > 0) {
			materialType = (String) in.readObject();
		}
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	public boolean isRunning() {
		// Counts as running if the base class says so or the chain has any direction set.
		if (super.isRunning())
			return true;
		Chain device = this.device;
		if (device.getDirection() != null)
			return true;
		return false;
	}

}
