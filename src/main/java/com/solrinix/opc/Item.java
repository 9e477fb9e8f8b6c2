/*
 * Pairs a PLC address and its fixed value type with the latest value. The group feeds gateway
 * integers through setValue, which narrows them to the type and returns the previous value only on
 * a real change, so the group can report it. Alias and owner let device code find the item.
 */
package com.solrinix.opc;

/**
* PLC中的一个数据项（OPC Item），如"DB200,X3.0"、"DB1,B10"、"DB200,W4"、"DB200,D6"，
* 带设备程序用的别名和所属设备。
* 
*/
public class Item {
	private final String id;
	private final short vt;
	private String alias;
	// 激活的项数据变化时才通知设备
	private boolean active = true;
	private Object owner;
	/**
	 * Written under the group's lock but read without it.
	 */
	private volatile Variant value;

	/**
	* 构造数据项！<br/>
	* 
	* @param itemId
	*            PLC中的地址！
	* @param typeTemplate
	*            值的类型，也是初值！
	*/
	public Item(String itemId, Variant typeTemplate) {
		this.id = itemId;
		this.vt = typeTemplate.vt;
		this.value = typeTemplate;
	}

	public String getID() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	/**
	* 最近从PLC读到的值！<br/>
	* 
	* @return 缓存的值！
	*/
	public Variant getValue() {
		return value;
	}

	short getVt() {
		return vt;
	}

	/**
	* 换上新值（按类型截取）！<br/>
	* 
	* @return 旧值，值没变时为null！
	*/
	Variant setValue(int newValue) {
		Variant nv = new Variant(vt, newValue);
		Variant old = value;
		// The values compare after narrowing, so 256 on a UI1 item becomes 0; against a stored 0
		// that counts as no change.
		if (old.iValue == nv.iValue)
			return null;
		value = nv;
		return old;
	}

	public String toString() {
		return id;
	}
}
