package com.vallevex.utility.jmx;

/**
 * Marks an MBean interface whose implementation sends notifications.
 */
public interface Notifiable {
}
