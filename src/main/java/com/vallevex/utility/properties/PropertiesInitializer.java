/*
 * Loads key-value pairs from an XML document into JVM system properties. The stream overload
 * parses the document, reads each Property under the root's properties element, and sets a system
 * property for each key unless an environment variable of that name exists. The path overload
 * opens the file and delegates to it. Methods are static and synchronized, so concurrent loads run
 * one at a time.
 */
package com.vallevex.utility.properties;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.common.xml.XMLInputFactoryLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PropertiesInitializer {
	
	private static final Logger logger = Logger.getLogger(PropertiesInitializer.class);
	/**
	 * Name of the root's child element that holds the Property entries.
	 */
	private static final String INNORULES_PROPERTIES = "properties";
	private static String getNodeValue(OMElement parent, String node, String def, Properties env) {
		OMElement elem = parent.getFirstChildWithName(new QName(node));
		return (elem==null) ? def : SystemPropertyConverter.convert(elem.getText().trim(), env);
	}

	public static synchronized void initialize(String path) throws Exception {

		// The converted path is opened before the try, so a missing file throws to the caller,
		// while parse failures are only logged below.
		BufferedInputStream in = new BufferedInputStream( new FileInputStream(SystemPropertyConverter.convert(path)));
		
		try {
			initialize(in);				
		}
		catch(Exception e) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(e.getMessage(), e);
			}
		}
		finally {
			in.close();
		}
	}	
	private static Properties readProperties(OMElement node) {
		Properties props = new Properties();
		// A null node gives an empty result.
		if (node!=null) {
			Iterator itr = node.getChildrenWithName(new QName("Property"));
			while(itr.hasNext()) {
				OMElement nodeProperty = (OMElement)itr.next();
				OMElement nodeName = nodeProperty.getFirstChildWithName(new QName("Name"));
				OMElement nodeValue = nodeProperty.getFirstChildWithName(new QName("Value"));
				if (nodeName!=null) {
					String s = nodeName.getText().trim();
					// Entries without a Name or with a blank one are skipped; a missing Value
					// stores "", and a repeated name keeps the last value.
					if (s.length()>0) {
						props.setProperty(s, (nodeValue!=null) ? SystemPropertyConverter.convert(nodeValue.getText().trim()) : "");
					}
				}
			}
		}
		return props;
	}
	
	/**
	 * Does not close the stream; the caller owns it.
	 */
	public static synchronized void initialize(InputStream in) throws Exception {	                               
		if (logger.isEnabledFor(Level.INFO)) {
			StringBuilder buf = new StringBuilder();
			buf.append('\n')
				.append("#################################################\n")
				.append("# InnoRules Properties Initializer Installed.\n")
				.append("#################################################\n");
			logger.info(buf.toString());
		}
		
		try {
			XMLInputFactory factory = XMLInputFactoryLoader.newInputFactory(PropertiesInitializer.class);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			StAXOMBuilder builder = new StAXOMBuilder(reader);	
			OMElement nodeRoot = builder.getDocumentElement();
	
			OMElement nodeProperties = nodeRoot.getFirstChildWithName(new QName(INNORULES_PROPERTIES));
			if (nodeProperties!=null) {
				Properties props = readProperties(nodeProperties);
				Iterator itr = props.entrySet().iterator();
				while(itr.hasNext()) {
					Map.Entry entry = (Map.Entry)itr.next();
					String key = (String)entry.getKey();
					// An environment variable of the same name wins; the system property is then
					// left untouched.
					if (System.getenv(key)==null) {
						System.setProperty(key, (String)entry.getValue());
					}
				}
			}		
		}
		catch(Exception e) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(e.getMessage(), e);
			}
			throw e;
		}
	}	
	
	public static synchronized void uninitialize() {
	}

	
}
