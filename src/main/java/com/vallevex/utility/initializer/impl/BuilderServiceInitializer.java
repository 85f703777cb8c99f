/*
 * Serves a rule builder over HTTP. configure reads an optional transfer encoding and reuses the
 * builder that BuilderServiceManager holds under the configured name, or else creates, initializes
 * and registers one. It then wraps the builder in a Dispatcher and, when an MBean server is found,
 * registers a management MBean for it. service decodes each request body with that encoding, lets
 * the dispatcher write its reply into an in-memory buffer, and sends the buffer as an octet stream
 * of exact length. A class-wide map counts the initializers sharing each builder, so destroy tears
 * a builder down only when its last user leaves; configure must run before service or destroy.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.BuilderServiceImpl;
import com.vallevex.innorulesj.builder.BuilderServiceManager;
import com.vallevex.innorulesj.builder.Messages;
import com.vallevex.innorulesj.builder.management.BuilderMBean;
import com.vallevex.innorulesj.builder.stream.Dispatcher;
import com.vallevex.utility.initializer.HttpServiceInitializer;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BuilderServiceInitializer extends HttpServiceInitializer
{
    /** Variable <code>logger</code> */
    private static final Logger logger = Logger.getLogger(BuilderServiceInitializer.class);
    
    /** Constant <code>PARAM_CONFIGPATH="configPath"</code> */
    public static final String PARAM_CONFIGPATH = "configPath"; 
	
    /** Field <code>builder</code> */
    private BuilderService builder = null;

    /** Field <code>dispatcher</code> */
    private Dispatcher dispatcher = null;
    
    /** Field <code>encoding</code> */
    private String encoding = null;
    
    /** Field <code>on</code> */
    private ObjectName on = null;
    
    /** Field <code>users</code>: the number of initializers that use each builder */
    private static final HashMap<BuilderService, Integer> users = new HashMap<BuilderService, Integer>();
    
    /**
     * Method <code>configure</code>
     *
     * @param node a {@link org.apache.axiom.om.OMElement} object.
     * @param env a {@link java.util.Properties} object.
     * @throws java.lang.Exception if any.
     */
    public void configure(OMElement node, Properties env) throws Exception
    {
        // Locking on the class object serializes lookup-or-create in the manager with updates to
        // the shared users map, so two initializers naming the same builder cannot both create
        // one; destroy takes the same lock before changing counts.
        synchronized (BuilderServiceInitializer.class)
        {
            OMElement nodeTransfer = node.getFirstChildWithName(new QName("transfer"));
            // Without a transfer element the encoding field keeps its prior value, null after
            // construction, and that is what the streams in service receive.
            if (nodeTransfer != null)
            {
                String encoding = nodeTransfer.getAttributeValue(new QName("encoding"));
                this.encoding = encoding;
                
                if (logger.isEnabledFor(Level.TRACE))
                    logger.info(MessageFormat.format("Rule builder transfer encoding ''{0}''", encoding));
            }
            try
            {
                XMLOptionImpl option = new XMLOptionImpl();
                option.load(node, env);
                
                // A builder already held by the manager under this name is shared instead of being
                // built again.
                BuilderService builder = BuilderServiceManager.get().getService(option.getName());
                if (builder == null)
                {
                    // The new builder is initialized before it is added to the manager; if
                    // initialize throws, it is never added, and the exception is logged and
                    // rethrown below.
                    builder = new BuilderServiceImpl(option);
                    builder.initialize();
                    
                    BuilderServiceManager.get().add(builder);
                }
                
                Dispatcher dispatcher = new Dispatcher();
                dispatcher.init(builder);
                
                this.builder    = builder;
                this.dispatcher = dispatcher;
                // The count of users for this builder goes up by one: the first initializer stores
                // 1, and a second one naming the same builder stores 2.
                Integer count = users.get(builder);
                users.put(builder, count == null ? 1 : count + 1);
                
                // MBean registration is optional: when no server is found, on stays null and
                // destroy skips deregistration.
                MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
                if (mbs != null)
                {
                    try
                    {
                        BuilderMBean mb   = new BuilderMBean(builder);
                        // The object name comes from the management.m0 message template with the
                        // type "builder" and the builder name passed through ObjectName.quote, so
                        // a name holding special characters still parses.
                        ObjectName   name = new ObjectName(Messages.message("management.m0",
                                                                 new Object[] { "builder", ObjectName.quote(builder.getOption().getName()) }));
                        
                        // The name the server actually registered is kept, because destroy
                        // unregisters by it.
                        ObjectName on = mbs.registerMBean(mb, name).getObjectName();
                        this.on = on;
                        
                        if (logger.isEnabledFor(Level.INFO))
                            logger.info(
                                    MessageFormat.format(
                                        "Rule builder server mbean is registered to the MBean server ''{0}''. Object name: {1}",
                                        mbs.toString(), on.getCanonicalName()));
                    }
                    catch (JMException jme)
                    {
                        // A registration failure is only logged; configure still completes and on
                        // keeps its prior value.
                        if (logger.isEnabledFor(Level.ERROR))
                            logger.error(jme.getMessage(), jme);
                    }
                }
            }
            catch (Exception e)
            {
                if (logger.isEnabledFor(Level.ERROR))
                    logger.error(e.getMessage(), e);
                
                // Other failures are logged and rethrown unchanged, so the caller sees the
                // original exception.
                throw e;
            }
            catch (Error err)
            {
                if (logger.isEnabledFor(Level.ERROR))
                    logger.error(err.getMessage(), err);
                                            
                throw err;
            }
        }
    }
    
    /**
     * Method <code>destroy</code>
     *
     */
    public void destroy()
    {
        encoding = null;
        
        // Deregistration runs only if configure registered an MBean; on a JMX failure the error is
        // logged and on is left set.
        if (on != null)
        {
            try
            {
                MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
                mbs.unregisterMBean(on);
                
                if (logger.isEnabledFor(Level.INFO))
                    logger.info(
                            MessageFormat.format(
                                    "Rule builder server mbean is deregistered fro the MBean server ''{0}''. Object name: {1}",
                                    mbs.toString(), on.getCanonicalName()));
                
                on = null;
            }
            catch (JMException jme)
            {
                if (logger.isEnabledFor(Level.ERROR))
                    logger.error(jme.getMessage(), jme);
            }
            catch (JMRuntimeException jmre)
            {
                if (logger.isEnabledFor(Level.ERROR))
                    logger.error(jmre.getMessage(), jmre);
            }
        }
        
        if (logger.isEnabledFor(Level.TRACE))
            logger.trace("Releasing all servlet resources.");
        
        // The dispatcher is destroyed before the builder it was initialized with. A shared
        // builder is destroyed only by the last initializer that uses it.
        dispatcher.destroy();
        dispatcher = null;
        
        synchronized (BuilderServiceInitializer.class)
        {
            // The entry is removed and put back with one less, so only builders with live users
            // stay in the map: with two users it becomes 1, while with one user it drops out and
            // the builder is removed from the manager and destroyed, so a later configure with
            // that name builds a fresh one.
            int count = users.remove(builder) - 1;
            if (count > 0)
                users.put(builder, count);
            else
            {
                BuilderServiceManager.get().remove(builder);
                builder.destroy();
            }
        }
        builder = null;
    }

    /**
     * Method <code>getDispatcher</code>
     *
     * @return a {@link com.vallevex.innorulesj.builder.stream.Dispatcher} object.
     */
    public Dispatcher getDispatcher()
    {
        // Null before configure and after destroy.
        return dispatcher;
    }

    /** {@inheritDoc} */
    public boolean acceptsTag(String tag)
    {
        // Exact, case-sensitive match on the element name.
        return tag.equals("builder-service");
    }

    /** {@inheritDoc} */
    public void service(ServletConfig config, String         relativePath,
                        HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            // Request and reply both use the encoding read by configure.
            DataInputStream         in = new DataInputStream(req.getInputStream(), encoding);
            // The reply is buffered in memory in 1024-byte chunks, so its full length is known
            // before any header is set.
            FlippedByteArrayOutputStream bout = new FlippedByteArrayOutputStream(1024);
            DataOutputStream        out = new DataOutputStream(bout, encoding);
            
            try
            {
                Dispatcher.ClientInformation info = new Dispatcher.ClientInformation();
                info.remoteAddress = req.getRemoteAddr();
                
                dispatcher.dispatch(in, out, info);
                
                // A 2500-byte reply, for example, spans three chunks and sets Content-Length to
                // 2500.
                int len = bout.size();
                
                resp.setContentType("application/octet-stream");
                resp.setContentLength(len);
                
                // Headers are set before the body is written, since writing the body can commit
                // the response.
                bout.write(resp.getOutputStream());
            }
            catch (BuilderException be)
            {
                if (logger.isEnabledFor(Level.ERROR))
                    logger.error(be.getMessage(), be);
                
                // Builder failures become a ServletException that keeps the original as its cause.
                throw new ServletException(be.getMessage(), be);
            }
        }
        catch (RuntimeException re)
        {
            // Unchecked exceptions and errors are only logged and rethrown.
            if (logger.isEnabledFor(Level.ERROR))
                logger.error(re.getMessage(), re);
                        
            throw re;
        }
        catch (Error e)
        {
            if (logger.isEnabledFor(Level.ERROR))
                logger.error(e.getMessage(), e);
            
            throw e;
        }
    }
}
