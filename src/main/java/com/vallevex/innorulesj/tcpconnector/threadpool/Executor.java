package com.vallevex.innorulesj.tcpconnector.threadpool;

/**
 * A worker thread of an ExecutorManager: it takes the manager's tasks one after another and runs
 * them (onStart, doTask, onEnd; onFail when the task throws) until the manager stops or no longer
 * needs it.
 */
public abstract class Executor extends Thread {

	private ExecutorManager manager;

	void setManager(ExecutorManager manager) {
		this.manager = manager;
	}

	public void run() {
		try {
			for (Task task; (task = manager.take(this)) != null;) {
				try {
					task.onStart();
					doTask(task);
					task.onEnd();
				} catch (InterruptedException e) {
					task.onFail(e);
					break;
				} catch (Throwable t) {
					task.onFail(t);
				}
			}
		} catch (InterruptedException e) {
			// stopped while waiting for a task
		} finally {
			manager.exited(this);
		}
	}

	protected abstract void doTask(Task task) throws InterruptedException;
}
