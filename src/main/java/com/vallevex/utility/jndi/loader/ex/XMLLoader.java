/*
 * Reads an XML file whose root holds Resource elements and binds one object per Resource into a
 * given naming context. It remembers each name and object so that unload can later unbind and
 * destroy them. Creating and removing the objects is left to the inherited createAndBind and
 * unbindAndDestroy. A load is all-or-nothing for its own bindings: those made before an exception
 * are undone, while a Resource whose object cannot be created is only logged and skipped.
 */
package com.vallevex.utility.jndi.loader.ex;

import com.vallevex.common.util.FileNameConverter;
import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.utility.jndi.loader.Loader;
import com.vallevex.utility.jndi.loader.ObjectCreationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class XMLLoader extends Loader {

	private static final Logger logger = Logger.getLogger(XMLLoader.class);
	
	public static final String FILENAME = "filename";
	/**
	 * Set only when a load completes, so getRootContext returns null before that; a later load
	 * replaces it.
	 */
	private Context ctx;
	private HashMap binds = new HashMap();
	
	public Context getRootContext() {
		return this.ctx;
	}

	public void load(Context ctx, Properties props, Properties env) throws NamingException, FileNotFoundException, XMLStreamException {
		String fileName = props.getProperty(FILENAME);
		if ( fileName == null ) {
			throw new FileNotFoundException("XML 파일명이 지정되지 않았습니다. 'filename' 속성을 지정하십시오");
		}
		
		if ( env != null ) {
			// Applied only when an environment is given; MUXIInitializer passes null, so its file
			// name is used as is.
			fileName = FileNameConverter.convert(fileName, env);
		}
		
		if (logger.isEnabledFor(Level.INFO)) logger.info("'" + fileName + "'으로부터 JNDI 바인딩을 시작합니다.");
		
		HashMap binds = new HashMap();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fileName);
			XMLStreamReader parser = XMLInputFactoryLoader.newInputFactory(getClass()).createXMLStreamReader(fin);
			StAXOMBuilder builder = new StAXOMBuilder(parser);
			OMElement documentElement = builder.getDocumentElement();
			String ctx_provider_url = (String)ctx.getEnvironment().get(JNDIInitializerServlet.PARAM_PROVIDERURL);
			
			Iterator itr = documentElement.getChildrenWithName(new QName("Resource"));
			while ( itr.hasNext() ) {
				OMElement elt = (OMElement)itr.next();
				
				Properties objProps = new Properties();
				
				String resource_provider_url = SystemPropertyConverter.convert(elt.getAttributeValue(new QName("provider-url")), env);
				// With no context URL but a resource URL, the Resource is skipped. With a context
				// URL only, that URL is copied into the object properties. If both are set, the
				// Resource is skipped unless they are equal. If neither is set, it is bound with
				// no provider URL property.
				if ( ctx_provider_url == null && resource_provider_url != null ) {
					continue;
				} else if ( ctx_provider_url != null && resource_provider_url == null ) {
					objProps.setProperty(JNDIInitializerServlet.PARAM_PROVIDERURL, ctx_provider_url);
				} else if ( ctx_provider_url != null && resource_provider_url != null ) {
					if ( !ctx_provider_url.equals(resource_provider_url) ) {
						continue;
					}
				}
				
				String type = SystemPropertyConverter.convert(elt.getAttributeValue(new QName("jndi-type")), env);
				String name = SystemPropertyConverter.convert(elt.getAttributeValue(new QName("jndi-name")), env);
				
				// Every attribute, including jndi-name, jndi-type and provider-url, is copied
				// under its local name with a trimmed value; an attribute whose trimmed name is
				// empty is dropped.
				Iterator itr1 = elt.getAllAttributes();
				while ( itr1.hasNext() ) {
					OMAttribute attr = (OMAttribute)itr1.next();
					String attrName = attr.getLocalName().trim();
					String attrValue = SystemPropertyConverter.convert(attr.getAttributeValue().trim(), env);
					if ( attrName.length() > 0 ) objProps.setProperty(attrName, attrValue);
				}
				
				try {
					// Keyed by jndi-name, so a later Resource with the same name replaces the
					// earlier map entry, and only the later object is tracked for rollback and
					// unload.
					binds.put(name, createAndBind(ctx, name, type, elt, objProps));
				} catch ( ObjectCreationException oce ) {
					if ( logger.isEnabledFor(Level.WARN) ) logger.warn(oce.getMessage(), oce);
				}
			}
			
			this.ctx = ctx;
			// Moving the entries to the field and clearing the local map leaves the finally block
			// nothing to roll back.
			this.binds.putAll(binds);
			binds.clear();
			
			if (logger.isEnabledFor(Level.INFO)) logger.info("JNDI 바인딩이 완료 되었습니다.");
		} finally {
			// Non-empty only when an exception escaped the loop. For example, if a stream error
			// follows two bound Resources, both are unbound before the exception propagates.
			if ( binds.size() > 0 ) {
				Iterator itr = binds.entrySet().iterator();
				while ( itr.hasNext() ) {
					Map.Entry entry = (Map.Entry)itr.next();
					unbindAndDestroy(ctx, (String)entry.getKey(), entry.getValue());
				}
			}
			if ( fin != null ) { try { fin.close(); } catch ( IOException ignored ) {} }
		}
	}

	public void unload() {
		if (logger.isEnabledFor(Level.INFO)) logger.info("JNDI 객체 언바인딩을 시작합니다.");
		Iterator itr = this.binds.entrySet().iterator();
		while ( itr.hasNext() ) {
			Map.Entry entry = (Map.Entry)itr.next();
			// Every tracked name is unbound from the context of the most recent successful load.
			unbindAndDestroy(this.ctx, (String)entry.getKey(), entry.getValue());
			if (logger.isEnabledFor(Level.INFO)) logger.info("'" + (String)entry.getKey() + "'(" + entry.getValue().getClass().getName() + ")이(가) 언바인드 되었습니다.");
		}
		if (logger.isEnabledFor(Level.INFO)) logger.info("JNDI 객체 언바인딩이 완료 되었습니다..");
	}

}
