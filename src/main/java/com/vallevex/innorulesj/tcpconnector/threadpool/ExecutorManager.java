package com.vallevex.innorulesj.tcpconnector.threadpool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs tasks on at most maxActive executors, in the order they come; the tasks that find every
 * executor busy wait in a queue. Up to maxIdle executors stay when there is nothing to do.
 * <p>
 * When more tasks wait than the waiting-task threshold, {@link #waitingTaskExceeds()} is called
 * once, and with cancel-overloaded-task each task that would wait beyond the threshold is
 * cancelled instead of queued; {@link #waitingTaskExcessDissolved()} is called when the waiting
 * tasks are no more than the threshold again.
 */
public class ExecutorManager {

	private static final long IDLE_WAIT = 60000L;

	private final ExecutorFactory factory;
	private final LinkedList<Task> queue = new LinkedList<Task>();
	private final List<Task> inExecution = new ArrayList<Task>();
	private final List<Executor> executors = new ArrayList<Executor>();
	private int maxActive = 1;
	private int maxIdle = 1;
	private int idle;
	private int waitingTaskThreshold = Integer.MAX_VALUE;
	private boolean cancelOverloadedTask;
	private boolean exceeded;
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
	 * @param threshold
	 *            how many tasks may wait for a free executor (no limit by default)
	 * @param cancelOverloadedTask
	 *            cancel the tasks that would wait beyond the threshold
	 */
	public synchronized void setWaitingTaskThreshold(int threshold, boolean cancelOverloadedTask) {
		this.waitingTaskThreshold = Math.max(0, threshold);
		this.cancelOverloadedTask = cancelOverloadedTask;
	}

	public synchronized int getMaxActive() {
		return maxActive;
	}

	public synchronized int getMaxIdle() {
		return maxIdle;
	}

	public synchronized int getWaitingTaskThreshold() {
		return waitingTaskThreshold;
	}

	public synchronized boolean isCancelOverloadedTask() {
		return cancelOverloadedTask;
	}

	/**
	 * @return the tasks that wait for an executor, in their order
	 */
	public synchronized List<Task> getTasksInQueue() {
		return new ArrayList<Task>(queue);
	}

	public synchronized List<Task> getTasksInExecution() {
		return new ArrayList<Task>(inExecution);
	}

	/**
	 * @return how many of the queued tasks (and extra more) find no free executor
	 */
	private int waiting(int extra) {
		return queue.size() + extra - (maxActive - inExecution.size());
	}

	/**
	 * Queues the task; a task given to a stopped manager, or refused as overloaded, is cancelled.
	 */
	public void execute(Task task) {
		synchronized (this) {
			if (!stopped) {
				boolean over = waiting(1) > waitingTaskThreshold;
				boolean refused = over && cancelOverloadedTask;
				if (!refused) {
					queue.add(task);
					if (queue.size() > idle && executors.size() < maxActive) {
						Executor executor = factory.createExecutor();
						executor.setManager(this);
						executors.add(executor);
						executor.start();
					} else {
						notify();
					}
				}
				if (over && !exceeded) {
					exceeded = true;
					waitingTaskExceeds();
				}
				if (!refused) return;
			}
		}
		task.cancel();
	}

	/**
	 * Called with this manager locked when more tasks come to wait than the threshold allows.
	 */
	protected void waitingTaskExceeds() {
	}

	/**
	 * Called with this manager locked when the waiting tasks are within the threshold again.
	 */
	protected void waitingTaskExcessDissolved() {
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
		if (stopped) return null;
		Task task = queue.removeFirst();
		inExecution.add(task);
		return task;
	}

	synchronized void done(Task task) {
		inExecution.remove(task);
		if (exceeded && waiting(0) <= waitingTaskThreshold) {
			exceeded = false;
			waitingTaskExcessDissolved();
		}
		// stop() waits for the tasks in execution to end
		if (stopped) notifyAll();
	}

	synchronized void exited(Executor executor) {
		executors.remove(executor);
	}

	/**
	 * Interrupts the executors and cancels the tasks that wait.
	 */
	public void stop() {
		stop(0);
	}

	/**
	 * Cancels the tasks that wait, gives the tasks in execution up to termWaitTime milliseconds to
	 * end, then interrupts the executors.
	 */
	public void stop(long termWaitTime) {
		List<Task> cancelled;
		List<Executor> running;
		synchronized (this) {
			stopped = true;
			cancelled = new ArrayList<Task>(queue);
			queue.clear();
			notifyAll();
		}
		for (int i = 0; i < cancelled.size(); i++)
			cancelled.get(i).cancel();
		synchronized (this) {
			long deadline = System.currentTimeMillis() + termWaitTime;
			try {
				for (long rest = termWaitTime; !inExecution.isEmpty() && rest > 0; rest = deadline - System.currentTimeMillis())
					wait(rest);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			running = new ArrayList<Executor>(executors);
		}
		for (int i = 0; i < running.size(); i++)
			running.get(i).interrupt();
	}
}
