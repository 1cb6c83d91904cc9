package qnext.external.services.common.util.blacklist;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Blacklists a uid that called too often: maxCalls calls recorded within
 * interval ms put it on the list for itemTimeout ms.
 */
public class Blacklist {

	private final long itemTimeout;
	private final long interval;
	private final int maxCalls;

	/** uid (Integer) to its call times (Long), oldest first */
	private final Map calls = new HashMap();
	/** uid (Integer) to the time (Long) it was blacklisted */
	private final Map listed = new HashMap();

	/**
	 * @param unused not used
	 * @param itemTimeout how long a uid stays blacklisted, in ms
	 * @param interval the period in which calls are counted, in ms
	 * @param maxCalls the number of calls within interval that blacklists a uid
	 */
	public Blacklist(int unused, int itemTimeout, int interval, int maxCalls) {
		this.itemTimeout = itemTimeout;
		this.interval = interval;
		this.maxCalls = maxCalls;
	}

	public synchronized boolean isBlacklisted(int uid) {
		Integer key = Integer.valueOf(uid);
		long now = System.currentTimeMillis();
		Long since = (Long) listed.get(key);
		if (since != null && now - since.longValue() < itemTimeout) {
			return true;
		}
		LinkedList times = (LinkedList) calls.get(key);
		if (times == null) {
			return false;
		}
		// Calls older than the interval no longer count.
		while (!times.isEmpty() && now - ((Long) times.getFirst()).longValue() >= interval) {
			times.removeFirst();
		}
		if (times.size() < maxCalls) {
			return false;
		}
		listed.put(key, Long.valueOf(now));
		return true;
	}

	/**
	 * Records a call from uid at the current time.
	 */
	public synchronized void recordCall(int uid) {
		Integer key = Integer.valueOf(uid);
		LinkedList times = (LinkedList) calls.get(key);
		if (times == null) {
			times = new LinkedList();
			calls.put(key, times);
		}
		times.addLast(Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Forgets the calls of uid (an Integer) and takes it off the list.
	 */
	public synchronized void remove(Object uid) {
		calls.remove(uid);
		listed.remove(uid);
	}
}
