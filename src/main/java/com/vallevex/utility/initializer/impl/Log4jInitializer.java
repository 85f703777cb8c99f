/*
 * Configures log4j from a log4j-configuration XML element and exposes the configured loggers
 * through a management MXBean. configure builds an AxiomConfigurator with the environment and
 * applies the element to the global logger repository. It then looks up an MBean server through
 * JNDI and registers the bean under a fixed object name. The inner bean reads the configurator's
 * logger map on each call. destroy unregisters the bean, ignoring failures, and drops the
 * configurator without resetting the logger repository.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.utility.initializer.Initializer;
import com.vallevex.utility.log.log4j.AxiomConfigurator;
import com.vallevex.utility.log.log4j.management.Log4jMxBeanSkeleton;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Log4jInitializer implements Initializer
{
    private AxiomConfigurator logConfig;
    private ObjectName on;
    
    @Override
    public boolean acceptsTag(String tag)
    {
        return "log4j-configuration".equals(tag);
    }

    @Override
    public void configure(OMElement node, Properties env) throws Exception
    {
        // A second configure on the same instance is rejected until destroy clears logConfig.
        if (logConfig != null)
            throw new IllegalStateException("Already configured.");
        
        // Create a new configurator and configure the log4j.
        logConfig = new AxiomConfigurator(env);
        logConfig.doConfigure(node, LogManager.getLoggerRepository());
        
        // Locate MBeanServer and register the MBean.
        MBeanServer mbs = locateMBeanServer();
        if (mbs != null)
        {
            Logger logger = Logger.getLogger(getClass());
            try
            {
                Log4jMxBeanImpl mxbean = new Log4jMxBeanImpl();
                // Only NotCompliantMBeanException is caught; other registration errors, such as a
                // name already registered, propagate out of configure.
                on = mbs.registerMBean(mxbean, new ObjectName("InnoRules:category=log4j")).getObjectName();
            }
            catch (NotCompliantMBeanException e)
            {
                logger.warn(new StringBuilder("Error while registering log4j mxbean to the MBeanServer: ").append(e.getMessage()).toString(), e);
            }
        }
    }

    @Override
    public void destroy()
    {
        if (on != null)
        {
            MBeanServer mbs = locateMBeanServer();
            try
            {
                // Any failure here, including a null server from the lookup, is swallowed, and on
                // is cleared anyway.
                mbs.unregisterMBean(on);
            }
            catch (Exception e)
            {
                // Doesn't matter.
            }
            on = null;
        }
        
        // Release the log4j configurator.
        logConfig = null;
    }
    
    private class Log4jMxBeanImpl extends Log4jMxBeanSkeleton
    {
        public Log4jMxBeanImpl() throws NotCompliantMBeanException
        {
            super();
        }
        
        @Override
        public String[] getLoggers()
        {
            Map<String, Logger> loggers = logConfig.getLoggers();
            
            int size = loggers.size();
            String[] results = new String[size];
            int i=0;
            
            // Logger names are copied in the map's key order into an array sized from the map.
            for (Iterator<String> itr = loggers.keySet().iterator(); itr.hasNext(); i++)
                results[i] = itr.next();
            
            return results;
        }
    }
    
    /**
     * Any failure, including a missing binding or a result that is not an MBeanServer, yields
     * null, which configure treats as no server.
     */
    private MBeanServer locateMBeanServer()
    {
        try
        {
            // Locate Initial Context form present JVM.
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallevex.utility.jndi.IrInitialContextFactory");
            Context ctx = new InitialContext(env);

            // Try find the MBeanServer.
            return (MBeanServer)ctx.lookup("management/MBeanServer");
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
