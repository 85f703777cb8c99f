/*
 * Creates and binds JNDI objects, one for each resource child of an XML element, into a naming
 * context, and remembers each binding so unload can unbind and destroy it. load builds its
 * bindings in a local map and copies them into the field only after every resource has been
 * processed. If anything is thrown part-way through, the bindings made so far in that call are
 * unbound again before the exception propagates. The Properties and InputStream load variants
 * always throw UnsupportedOperationException.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.utility.jndi.loader.Loader;
import com.vallevex.utility.jndi.loader.ObjectCreationException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class XMLLoader extends Loader {
  private static final Logger logger = Logger.getLogger(XMLLoader.class);
  private Context ctx;
  /**
   * Maps each name to the object bound by a completed load call. Later loads add to this map, and
   * a repeated name replaces the earlier entry.
   */
  private final HashMap binds = new HashMap();

  public Context getRootContext() {
    return ctx;
  }

  @Override
  public void load(Context ctx, Properties props, Properties env) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public void load(Context ctx, InputStream in) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public void load(final Context ctx, OMElement node, Properties env) throws NamingException, XMLStreamException {
    HashMap binds = new HashMap();
    try {
      String ctxProviderUrl = (String) ctx.getEnvironment().get(Context.PROVIDER_URL);
      for (Iterator itr = node.getChildrenWithName(new QName("resource")); itr.hasNext();) {
        OMElement resourceNode = (OMElement) itr.next();

        Properties objProps = new Properties();
        final String resourceProviderUrl = SystemPropertyConverter.convert(resourceNode.getAttributeValue(new QName("provider-url")), env);
        // Matches each resource to the context's provider URL. If the context has none, only
        // resources without a provider-url are bound; if it has one, resources naming a different
        // URL are skipped. For a context URL u, a resource with no provider-url gets both
        // PROVIDER_URL and provider-url set to u. A resource naming u itself keeps its own
        // attribute through the copy loop below.
        if (ctxProviderUrl == null && resourceProviderUrl != null) {
          continue;
        }
        if (ctxProviderUrl != null && resourceProviderUrl == null) {
          objProps.setProperty(Context.PROVIDER_URL, ctxProviderUrl);
        }
        if (ctxProviderUrl != null && resourceProviderUrl != null && !ctxProviderUrl.equals(resourceProviderUrl)) {
          continue;
        }
        if (resourceProviderUrl == null && ctxProviderUrl != null) {
          objProps.setProperty("provider-url", ctxProviderUrl);
        }

        final String type = SystemPropertyConverter.convert(resourceNode.getAttributeValue(new QName("jndi-type")), env);
        final String name = SystemPropertyConverter.convert(resourceNode.getAttributeValue(new QName("jndi-name")), env);
        // Copies every attribute, including jndi-name, jndi-type and provider-url, into objProps
        // after trimming and property conversion; attributes with a blank local name are left out.
        for (Iterator attributes = resourceNode.getAllAttributes(); attributes.hasNext();) {
          final OMAttribute attr = (OMAttribute) attributes.next();
          final String attrName = attr.getLocalName().trim();
          final String attrValue = SystemPropertyConverter.convert(attr.getAttributeValue().trim(), env);
          if (attrName.length() > 0) {
            objProps.setProperty(attrName, attrValue);
          }
        }

        try {
          binds.put(name, createAndBind(ctx, name, type, resourceNode, objProps));
        } catch (ObjectCreationException oce) {
          if (logger.isEnabledFor(Level.WARN)) {
            logger.warn(oce.getMessage(), oce);
          }
        }
      }
      this.ctx = ctx;
      this.binds.putAll(binds);
      binds.clear();
    } catch (Throwable e) {
      if (binds.size() > 0) {
        for (Iterator itr = binds.entrySet().iterator(); itr.hasNext();) {
          Map.Entry entry = (Map.Entry) itr.next();
          unbindAndDestroy(ctx, (String) entry.getKey(), entry.getValue());
        }
      }
      throw e;
    }
    if (binds.size() > 0) {
      for (Iterator itr = binds.entrySet().iterator(); itr.hasNext();) {
        Map.Entry entry = (Map.Entry) itr.next();
        unbindAndDestroy(ctx, (String) entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  public void unload() {
    for (Iterator itr = binds.entrySet().iterator(); itr.hasNext();) {
      Map.Entry entry = (Map.Entry) itr.next();
      unbindAndDestroy(ctx, (String) entry.getKey(), entry.getValue());
    }
  }
}
