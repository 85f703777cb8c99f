package com.vallevex.management.client;

import javax.management.MBeanServer;

/**
 * Collect status information from MBeanServer.
 */
public interface StatusCollector {
    /**
     * Collect status from the specified MBeanServer.
     * @param server the MBeanServer to collect status from
     * @return the status information
     */
    String collectStatus(MBeanServer server);
}
