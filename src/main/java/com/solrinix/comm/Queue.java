/*
 * Thread-safe FIFO over a LinkedList: each method that touches the list, except the enumeration's
 * hasMoreElements, locks the Queue instance. Calls from different threads therefore do not
 * interleave inside one list operation. Reads on an empty queue return null at once rather than
 * waiting.
 */
package com.solrinix.comm;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * 缓存管理扩展
 * 
 */
public class Queue<T> {

	private final LinkedList<T> entries = new LinkedList<T>();

	private boolean stop;

	/**
	 * 保存一个缓存
	 * 
	 * @param entry
	 */
	public synchronized void put(T entry) {
		entries.add(entry);
	}

	/**
	 * 取出队列的头部元素，当没有元素时返回null
	 * 
	 * @return
	 */
	public synchronized T get() {
		// null doubles as the empty signal, so a stored null entry cannot be told apart from an
		// empty queue.
		return (entries.size() == 0) ? null : entries.removeFirst();
	}

	/**
	 * 取出队列的头部元素，对操作无影响，当没有元素时返回null
	 * 
	 * @return
	 */
	public synchronized T peek() {
		return (entries.size() == 0) ? null : entries.getFirst();
	}

	/**
	 * 队列是否为空
	 * 
	 * @return
	 */
	public synchronized boolean isEmpty() {
		if (entries.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 取得元素个数
	 * 
	 * @return
	 */
	public synchronized int size() {
		return entries.size();
	}

	/**
	 * 判断指定实例在队列中是否存在
	 * 
	 * @param object
	 * @return
	 */
	public synchronized boolean exists(T object) {
		if (entries.indexOf(object) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * 取得元素的枚举对象，用于遍历对象
	 * 
	 * @return
	 */
	public Enumeration<T> elements() {
		// The enumeration walks the live list by position and locks only inside nextElement, so
		// entries added or removed between calls shift what later calls return.
		return new Enumeration<T>() {
			int i = 0;

			public boolean hasMoreElements() {
				if (i < entries.size()) {
					return (true);
				}
				return (false);
			}

			public T nextElement() {
				synchronized (Queue.this) {
					if (i < entries.size()) {
						return (entries.get(i++));
					}
				}
				throw new NoSuchElementException("Queue Enumeration");
			}
		};
	}

	/**
	 * 将指定实例放到队列头
	 * 
	 * @param object
	 */
	public synchronized void insertBeforeFirst(T object) {
		entries.addFirst(object);
	}

	/**
	 * 添加实例到队列指定下标处
	 * 
	 * @param object
	 * @param index
	 */
	public synchronized void add(T object, int index) {
		// index must lie in 0..size(), else LinkedList throws IndexOutOfBoundsException.
		entries.add(index, object);
	}

	/**
	 * 从这个队列中移除一个元素
	 * 
	 * @param object
	 * @return
	 */
	public synchronized boolean remove(T object) {
		// Removes only the first entry equal by equals; returns false when none matches.
		return entries.remove(object);
	}
}
