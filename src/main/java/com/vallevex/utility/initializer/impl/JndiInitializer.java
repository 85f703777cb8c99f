/*
 * Loads a jndi XML element into one naming context per provider URL. configure splits the
 * comma-separated provider-urls attribute and trims each entry, or uses one empty URL when the
 * attribute is absent. For each URL it opens an InitialContext through the project's context
 * factory and has a new XMLLoader load the element into it. A URL whose context fails with
 * NamingException is logged and skipped, so configure can finish with fewer loaders than URLs;
 * destroy unloads them in reverse order.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.utility.initializer.Initializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JndiInitializer implements Initializer
{
    /** Variable <code>logger</code> */
    private static final Logger logger = Logger.getLogger(JndiInitializer.class);
    
    private final ArrayList<XMLLoader> loaders = new ArrayList<XMLLoader>();
    
    /** {@inheritDoc} */
    public boolean acceptsTag(String tag)
    {
        return tag.equals("jndi");
    }

    /** {@inheritDoc} */
    public void configure(OMElement node, Properties env) throws Exception
    {
        String attrUrl = node.getAttributeValue(new QName("provider-urls"));
        // The set drops repeats, so "a, a,b" yields two contexts, but iteration order is not the
        // attribute order.
        HashSet<String> urls = new HashSet<String>();
        if (attrUrl != null)
        {
            for (String url: attrUrl.split(","))
                urls.add(url.trim());
        }
        else
        {
            urls.add("");
        }
        
        for (String url: urls)
        {
            try
            {
                Hashtable jndienv = new Hashtable();
                jndienv.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallevex.utility.jndi.IrInitialContextFactory");
                jndienv.put(Context.PROVIDER_URL, url);
                
                Context ctx = new InitialContext(jndienv);
                
                XMLLoader loader = new XMLLoader();
                loader.load(ctx, node, env);
                
                loaders.add(loader);
            }
            catch (NamingException e)
            {
                if (logger.isEnabledFor(Level.ERROR))
                    logger.error(e.getMessage(), e);
            }
        }
    }

    /** {@inheritDoc} */
    public void destroy()
    {
        for (int i=loaders.size()-1; i>=0; i--)
            loaders.get(i).unload();
    }
}
