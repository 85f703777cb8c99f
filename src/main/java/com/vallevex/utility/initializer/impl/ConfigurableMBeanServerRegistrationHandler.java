/*
 * Extends MBeanServerRegistrationHandler with a configure step that receives a
 * RemoteMBeanServerManager, an XML element and properties, plus a matching destroy.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.management.server.MBeanServerRegistrationHandler;
import com.vallevex.management.server.RemoteMBeanServerManager;

import java.util.Properties;

import org.apache.axiom.om.OMElement;

public interface ConfigurableMBeanServerRegistrationHandler extends MBeanServerRegistrationHandler
{
    public void configure(RemoteMBeanServerManager mgr, OMElement node, Properties env) throws Exception;
    public void destroy();
}
