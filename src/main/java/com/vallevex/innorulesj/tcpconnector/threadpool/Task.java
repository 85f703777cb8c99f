package com.vallevex.innorulesj.tcpconnector.threadpool;

/**
 * A piece of work for the executors of an ExecutorManager.
 */
public interface Task {

	/**
	 * @return what the task is about (may be null)
	 */
	Object getTag();

	void onStart();

	/**
	 * The task will not run: its manager was stopped before an executor took it.
	 */
	void cancel();

	void onEnd();

	void onFail(Throwable t);
}
