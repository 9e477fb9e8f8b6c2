/*
 * Holds a named list of items shared by device code and the gateway connector. dataArrived, run on
 * the connector's receiving thread, stores reported values and passes the changed active items to
 * listeners through the cached arrays. syncWrite sends a WRITE through the connector, paces
 * consecutive writes and stores the read-back values without notifying anyone. Both update items
 * under the group lock, and listeners run after that lock is released.
 */
package com.solrinix.opc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
* 一组PLC数据项（OPC Group）：按所属设备和别名查找项，同步写PLC，
* 数据变化时把变化的项和旧值放进缓存数组并通知监听者。
* 
*/
public class ItemGroup {
	private final String name;
	private int updateRate = 1000;
	private boolean active = true;
	private String topic;
	// 两次写之间至少间隔的毫秒数
	public long intervalBetweenContinousWrite;
	private final List<Item> items = new ArrayList<Item>();
	private final List<CallbackListener> listeners = new CopyOnWriteArrayList<CallbackListener>();
	// 本次变化的项和它们的旧值，回调时有效
	private Item[] cachedItems = new Item[0];
	/**
	 * Both arrays are replaced whole on each notified change and are never cleared, so a listener
	 * reading them after its callback may see a later change.
	 */
	private Variant[] cachedOldValues = new Variant[0];
	private long lastWriteTime;
	/**
	 * Set by OpcConnector.addGroup; until then syncWrite throws IllegalStateException.
	 */
	OpcConnector connector;

	public ItemGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	* 网关读PLC的周期（毫秒）！
	*/
	public void setUpdateRate(int updateRate) {
		this.updateRate = updateRate;
	}

	/**
	* 不激活的组不通知数据变化！
	*/
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	* 网关上PLC连接的名称！
	*/
	public void setTopic(String topic) {
		this.topic = topic;
	}

	public synchronized void addItem(Item item) {
		items.add(item);
	}

	/**
	* 复制另一组的项定义（地址、类型、别名、激活），不带所属设备！<br/>
	* 
	* @param source
	*            先配置的组！
	*/
	public synchronized void addItems(ItemGroup source) {
		for (Item i : source.items) {
			// The copy starts at its type's zero value and has no owner until one is set.
			Item copy = new Item(i.getID(), new Variant(i.getVt()));
			copy.setAlias(i.getAlias());
			copy.setActive(i.isActive());
			items.add(copy);
		}
	}

	public synchronized int getItemCount() {
		return items.size();
	}

	public synchronized Item getItem(int index) {
		return items.get(index);
	}

	/**
	* 设备的某别名的项的序号！<br/>
	* 
	* @param owner
	*            所属设备！
	* @param alias
	*            别名！
	* @return 序号，没有时为-1！
	*/
	public synchronized int indexOfItemByAlias(Object owner, String alias) {
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			// Owners are compared by identity, and a null alias argument throws
			// NullPointerException.
			if (item.getOwner() == owner && alias.equals(item.getAlias()))
				return i;
		}
		return -1;
	}

	/**
	* 各别名的第一个项的序号，没有的为-1！
	*/
	public synchronized int[] getIndex(String[] aliases) {
		int[] r = new int[aliases.length];
		for (int a = 0; a < aliases.length; a++) {
			r[a] = -1;
			for (int i = 0; i < items.size(); i++) {
				// Owner is ignored here: the first item with the alias in list order wins,
				// whichever device holds it.
				if (aliases[a].equals(items.get(i).getAlias())) {
					r[a] = i;
					break;
				}
			}
		}
		return r;
	}

	/**
	* 设备各别名的项的序号，没有的为-1！
	*/
	public synchronized int[] getIndex(Object owner, String[] aliases) {
		int[] r = new int[aliases.length];
		for (int a = 0; a < aliases.length; a++)
			r[a] = indexOfItemByAlias(owner, aliases[a]);
		return r;
	}

	public void syncWrite(int index, int value) {
		syncWrite(new int[] { index }, 1, new int[] { value });
	}

	public void syncWrite(Object owner, String alias, int value) {
		int index = indexOfItemByAlias(owner, alias);
		if (index < 0)
			throw new IllegalArgumentException("组" + name + "无设备" + owner + "的项" + alias);
		syncWrite(index, value);
	}

	/**
	* 同步写PLC：写完后缓存PLC回读的值（不通知监听者）！<br/>
	* 
	* @param indexes
	*            项的序号！
	* @param count
	*            写前count个！
	* @param values
	*            值！
	*/
	public synchronized void syncWrite(int[] indexes, int count, int[] values) {
		OpcConnector c = connector;
		if (c == null || !c.isConnected())
			throw new IllegalStateException("组" + name + "未连接OPC网关");
		// All indexes are checked before waiting or sending, so a bad one sends nothing. Only the
		// first count entries of indexes and values are used.
		Item[] targets = new Item[count];
		StringBuilder line = new StringBuilder("WRITE\t").append(name);
		for (int i = 0; i < count; i++) {
			if (indexes[i] < 0)
				throw new IllegalArgumentException("组" + name + "的项序号" + indexes[i]);
			targets[i] = items.get(indexes[i]);
			line.append('\t').append(targets[i].getID()).append('=').append(values[i]);
		}
		// For example, a last write at 1000 ms, an interval of 200 and a current time of 1100 give
		// a wait of 100. The sleep holds the group lock, so other writes and incoming data for
		// this group wait too. An interrupt ends the sleep early, and the write still goes out.
		long wait = lastWriteTime + intervalBetweenContinousWrite - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		String[] reply;
		try {
			reply = c.request(line.toString());
		} catch (IOException e) {
			throw new IllegalStateException("组" + name + "写PLC失败：" + e.getMessage(), e);
		} finally {
			// Set even when the request fails, so the next write is paced from this attempt.
			lastWriteTime = System.currentTimeMillis();
		}
		// Field 0 is "OK". Read-back values are stored without a change list, so the cache updates
		// silently and a later DATA line with the same value is not reported.
		for (int i = 1; i < reply.length; i++)
			setValue(reply[i], null);
	}

	public void addCallbackListener(CallbackListener l) {
		listeners.add(l);
	}

	public void removeCallbackListener(CallbackListener l) {
		listeners.remove(l);
	}

	public Item[] getCachedActiveItems() {
		return cachedItems;
	}

	public Variant[] getCachedOldValues() {
		return cachedOldValues;
	}

	/**
	* 注册到网关的一行：组名、周期、激活、连接名及各项地址和类型！<br/>
	* 项在配置时加齐，连接后不再变，故不取组锁（连接器持锁调用，取组锁会与syncWrite死锁）！
	*/
	String registerLine() {
		StringBuilder line = new StringBuilder("GROUP\t").append(name).append('\t').append(updateRate)
				.append('\t').append(active).append('\t').append(topic == null ? "" : topic);
		for (Item i : items)
			line.append('\t').append(i.getID()).append(':').append(i.getVt());
		return line.toString();
	}

	/**
	* 网关报来的值（"地址=值"）存入同地址的项，值变了的激活项及其旧值加入changed！
	*/
	private void setValue(String idValue, List<Object[]> changed) {
		// The value follows the last '='. A field without '=' or with a non-number value throws a
		// runtime exception, which the connector's receive loop catches and prints.
		int eq = idValue.lastIndexOf('=');
		String id = idValue.substring(0, eq);
		int v = Integer.parseInt(idValue.substring(eq + 1));
		// Every item with this address is updated, and each one that is active and changed is
		// reported.
		for (Item item : items) {
			if (item.getID().equals(id)) {
				Variant old = item.setValue(v);
				if (old != null && changed != null && item.isActive())
					changed.add(new Object[] { item, old });
			}
		}
	}

	/**
	* 网关报来的数据变化：更新缓存，把变化了的激活项通知监听者！<br/>
	* 
	* @param fields
	*            "地址=值"，从start开始！
	*/
	void dataArrived(String[] fields, int start) {
		List<Object[]> changed = new ArrayList<Object[]>();
		synchronized (this) {
			for (int i = start; i < fields.length; i++)
				setValue(fields[i], changed);
		}
		// An inactive group still keeps its values current but notifies no one.
		if (!active || changed.isEmpty())
			return;
		Item[] its = new Item[changed.size()];
		Variant[] olds = new Variant[its.length];
		for (int i = 0; i < its.length; i++) {
			its[i] = (Item) changed.get(i)[0];
			olds[i] = (Variant) changed.get(i)[1];
		}
		cachedItems = its;
		cachedOldValues = olds;
		CallbackEvent evt = new CallbackEvent(this, its.length);
		for (CallbackListener l : listeners)
			l.dataChanged(evt);
	}
}
