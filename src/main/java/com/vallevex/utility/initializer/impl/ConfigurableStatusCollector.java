/*
 * Adds XML-and-properties configuration and a destroy step to StatusCollector, so implementations
 * can be set up and released.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.management.client.StatusCollector;

import java.util.Properties;

import org.apache.axiom.om.OMElement;

public interface ConfigurableStatusCollector extends StatusCollector
{
    public void configure(OMElement elm, Properties env) throws Exception;
    public void destroy();
}
