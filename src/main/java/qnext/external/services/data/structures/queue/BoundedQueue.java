package qnext.external.services.data.structures.queue;

import java.util.LinkedList;

/**
 * FIFO queue of limited size: index 0 is the oldest item, size() - 1 the
 * newest. Adding to a full queue drops the oldest item. Not synchronized.
 */
public class BoundedQueue {

	private final int capacity;
	private final LinkedList items = new LinkedList();

	public BoundedQueue(int capacity) {
		this.capacity = capacity;
	}

	public void add(Object item) {
		items.addLast(item);
		if (items.size() > capacity) {
			items.removeFirst();
		}
	}

	/**
	 * @throws IndexOutOfBoundsException when index is not below size()
	 */
	public Object get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}
}
