/*
 * Callbacks that receive a RemoteMBeanServer on registration and unregistration.
 */
package com.vallevex.management.server;

public interface MBeanServerRegistrationHandler {
    void onRegister(RemoteMBeanServer server);

    void onUnregister(RemoteMBeanServer server);
}
