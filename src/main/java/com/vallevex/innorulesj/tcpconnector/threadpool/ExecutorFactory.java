package com.vallevex.innorulesj.tcpconnector.threadpool;

/**
 * Makes the executors of an ExecutorManager.
 */
public interface ExecutorFactory {

	Executor createExecutor();
}
