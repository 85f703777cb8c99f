package com.vallevex.innorulesj.tcpconnector.threadpool;

/**
 * A worker thread of an ExecutorManager: it takes the manager's tasks one after another and runs
 * them (onStart, doTask, then onEnd, or onFail when the task throws) until the manager stops or no
 * longer needs it. The manager counts the task as ended before onEnd or onFail is called.
 */
public abstract class Executor extends Thread {

	private ExecutorManager manager;

	void setManager(ExecutorManager manager) {
		this.manager = manager;
	}

	public void run() {
		try {
			for (Task task; (task = manager.take(this)) != null;) {
				Throwable failure = null;
				try {
					task.onStart();
					doTask(task);
				} catch (Throwable t) {
					failure = t;
				}
				manager.done(task);
				if (failure == null) task.onEnd();
				else task.onFail(failure);
				if (failure instanceof InterruptedException) break;
			}
		} catch (InterruptedException e) {
			// stopped while waiting for a task
		} finally {
			manager.exited(this);
		}
	}

	protected abstract void doTask(Task task) throws InterruptedException;
}
