/*
 * Management interface for a proxy that connects a local MBeanServer to one of several manager
 * addresses, with connect, reconnect and interval settings and periodic status notification that
 * can be started and stopped.
 */
package com.vallevex.management.client;

public interface MBeanServerProxyMxBean {
    void connect();

    void disconnect() throws InterruptedException;

    void startStatusNotification(long interval) throws IllegalStateException;

    void stopStatusNotification();

    String collectStatus();

    String getName();

    boolean isConnected();

    String[] getManagerAddresses();

    String getConnectedManagerAddress();

    boolean isReconnecting();

    long getConnectTimeout();

    void setConnectTimeout(long timeout) throws IllegalArgumentException;

    long getReconnectInterval();

    void setReconnectInterval(long interval) throws IllegalArgumentException;

    boolean isStatusNotifying();
}
