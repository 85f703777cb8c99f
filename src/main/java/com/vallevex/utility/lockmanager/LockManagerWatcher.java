/*
 * Acts as a rule-builder change listener whose real work is running a lock monitor; the
 * rule-change callbacks do nothing. init stores the builder, merges the given parameters with
 * properties read from lockmanagerwatcher.xml, and starts a LockManagerWatcherMoniter with the
 * result. destroy stops that monitor.
 */
package com.vallevex.utility.lockmanager;

import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.RuleChangeListenerEx;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LockManagerWatcher implements RuleChangeListenerEx{
	private static final Logger logger = Logger.getLogger(LockManagerWatcher.class);	
	private BuilderService builder;
	private Properties props;
	private LockManagerWatcherMoniter lmSearcher;

	
	public void destroy(BuilderService builder) {
		// Does nothing if init never created a monitor; the builder argument is not used.
		if(lmSearcher != null) {
			lmSearcher.stop();
		}
	}	

	public void init(BuilderService builder, Properties params) throws BuilderException {
		
		if(logger.isEnabledFor(Level.INFO)) {
			StringBuffer buf = new StringBuffer();
			buf.append('\n')
				.append("#################################################\n")
				.append("# LockManagerWatcher Installed.\n")
				.append("#################################################\n");
			logger.info(buf.toString());
		}
		
		// Must be assigned before initConfigs runs, because the config directory is read from this
		// builder's options.
		this.builder = builder;
		this.props = initConfigs(params);
		
		this.lmSearcher = new LockManagerWatcherMoniter(builder, props);
		lmSearcher.start();
	}

	private String getAttributeText(OMElement elem, String attr, String def) {
		String value = elem.getAttributeValue(new QName(attr));
		// An attribute that is present but empty gives an empty string, not def.
		return (value==null ? def : value.trim());
	}
	  
	private Properties initConfigs(Properties params) throws BuilderException {
		Properties props = new Properties();		
		// Parameters are copied first, so an XML property with the same name, put later, replaces
		// them.
		props.putAll(params);   

		FileInputStream fin = null;
		try {			
			// Without config-path the file is opened from the working directory; otherwise a
			// separator is added only when missing, so conf and conf/ both give
			// conf/lockmanagerwatcher.xml.
			String configPath = builder.getOption().getProperty("config-path");
			if (configPath!=null) {
				if(configPath.endsWith(System.getProperty("file.separator"))){
					fin = new FileInputStream(configPath +"lockmanagerwatcher.xml");
				}
				else{
					fin = new FileInputStream(configPath +System.getProperty("file.separator") +"lockmanagerwatcher.xml");
				}
			}
			else {
				fin = new FileInputStream ("lockmanagerwatcher.xml");
			}
			XMLInputFactory factory = XMLInputFactoryLoader.newInputFactory(this.getClass());
			XMLStreamReader reader = factory.createXMLStreamReader(fin);
			StAXOMBuilder omBuilder = new StAXOMBuilder(reader);
			
			OMElement nodeRoot = omBuilder.getDocumentElement();
			// Only root, then lockmanagerwatcher, then properties, then property elements are
			// read; each property's text becomes the value stored under its name attribute.
			Iterator itrMon = nodeRoot.getChildrenWithName(new QName("lockmanagerwatcher"));
			while (itrMon.hasNext()) {
				OMElement nodeRep = (OMElement)itrMon.next();
				
				Iterator itrPros = nodeRep.getChildrenWithName(new QName("properties"));
		        while (itrPros.hasNext()) {
		        	OMElement nodePros = (OMElement)itrPros.next();     
		            		            		           
		    		Iterator itrPro = nodePros.getChildrenWithName(new QName("property"));
		            while (itrPro.hasNext()) {
		               OMElement nodePro = (OMElement)itrPro.next();  
		               String propertyName = getAttributeText(nodePro, "name", null);
		               String value = nodePro.getText();
		               
		               // A property without a name attribute gives a null key, which Properties
		               // rejects, so the whole load fails as a BuilderException.
		               props.put(propertyName, value);
		            }	            
		        }    		
			}
			return props;
		}		
		catch(Exception e) {
			throw new BuilderException(e.getMessage(), e);
		}
		finally {
			if (fin!=null) try { fin.close(); } catch (IOException _ie) { }
		}
	}
	  
	public void onChanged(String clazz, Collection items, Collection warnings) {}
	public boolean onPrepareChange(String clazz, Collection items, Connection conn, boolean ignoreError, Collection warnings) throws BuilderException { return true; }
	public void rollbackChange(Collection warnings) {}
}
