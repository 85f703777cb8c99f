package com.vallevex.innorulesj.builder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Named locks of the builder service, each held by one thread at a time (a rule change holds the
 * lock of its system). getLockInfo lists the held locks with their owners and since when.
 */
public class LockManager {

	private final HashMap<String, Key> locks = new HashMap<String, Key>();

	/**
	 * Waits until no other thread holds the lock of that name, then takes it.
	 */
	public synchronized Key lock(String name) throws InterruptedException {
		while (locks.containsKey(name)) {
			wait();
		}
		Key key = new Key(name, Thread.currentThread(), java.lang.System.currentTimeMillis());
		locks.put(name, key);
		return key;
	}

	public synchronized void unlock(Key key) {
		if (locks.get(key.getName()) == key) {
			locks.remove(key.getName());
			notifyAll();
		}
	}

	public synchronized ArrayList<Key> getLockInfo() {
		return new ArrayList<Key>(locks.values());
	}

	/**
	 * A held lock: its name, the owning thread and the time it was taken (epoch ms).
	 */
	public static final class Key {

		private final String name;
		private final Thread thread;
		private final long createTime;

		Key(String name, Thread thread, long createTime) {
			this.name = name;
			this.thread = thread;
			this.createTime = createTime;
		}

		public String getName() {
			return name;
		}

		public Thread getThread() {
			return thread;
		}

		public long getCreateTime() {
			return createTime;
		}
	}
}
