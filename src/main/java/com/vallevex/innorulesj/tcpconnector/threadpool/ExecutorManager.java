package com.vallevex.innorulesj.tcpconnector.threadpool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs tasks on at most maxActive executors, in the order they come; the tasks that find every
 * executor busy wait in a queue. Up to maxIdle executors stay when there is nothing to do.
 */
public class ExecutorManager {

	private static final long IDLE_WAIT = 60000L;

	private final ExecutorFactory factory;
	private final LinkedList<Task> queue = new LinkedList<Task>();
	private final List<Executor> executors = new ArrayList<Executor>();
	private int maxActive = 1;
	private int maxIdle = 1;
	private int idle;
	private boolean stopped;

	public ExecutorManager(ExecutorFactory factory) {
		this.factory = factory;
	}

	public synchronized void init(int maxActive, int maxIdle) {
		this.maxActive = Math.max(1, maxActive);
		this.maxIdle = Math.max(0, maxIdle);
		this.stopped = false;
	}

	/**
	 * Queues the task; a task given to a stopped manager is cancelled.
	 */
	public void execute(Task task) {
		synchronized (this) {
			if (!stopped) {
				queue.add(task);
				if (idle > 0) {
					notify();
				} else if (executors.size() < maxActive) {
					Executor executor = factory.createExecutor();
					executor.setManager(this);
					executors.add(executor);
					executor.start();
				}
				return;
			}
		}
		task.cancel();
	}

	/**
	 * @return the next task, or null when the executor is to end: the manager stopped, or it waited
	 *         a while for nothing with enough other executors idle
	 */
	synchronized Task take(Executor executor) throws InterruptedException {
		while (!stopped && queue.isEmpty()) {
			idle++;
			try {
				wait(IDLE_WAIT);
			} finally {
				idle--;
			}
			if (!stopped && queue.isEmpty() && idle >= maxIdle) return null;
		}
		return stopped ? null : queue.removeFirst();
	}

	synchronized void exited(Executor executor) {
		executors.remove(executor);
		notifyAll();
	}

	/**
	 * Interrupts the executors and cancels the tasks that wait.
	 */
	public void stop() {
		List<Task> cancelled;
		List<Executor> running;
		synchronized (this) {
			stopped = true;
			cancelled = new ArrayList<Task>(queue);
			queue.clear();
			running = new ArrayList<Executor>(executors);
			notifyAll();
		}
		for (int i = 0; i < running.size(); i++)
			running.get(i).interrupt();
		for (int i = 0; i < cancelled.size(); i++)
			cancelled.get(i).cancel();
	}
}
