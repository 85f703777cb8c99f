/*
 * Copies each "property" element's name and value into env and into the JVM system properties,
 * after resolving both through SystemPropertyConverter.convert against env. Elements are applied
 * in document order, so each value is in env before the next element is converted.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.utility.initializer.Initializer;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class SystemPropertyInitializer implements Initializer {

	
	public boolean acceptsTag(String tag) {
		return tag.equals("system-properties");
	}

	public void configure(OMElement node, Properties env) throws Exception {
		// Without a caller-supplied env, env is the system Properties object itself, so both
		// setProperty calls write to the same map.
		if (env == null) {
			env = System.getProperties();
		}
		
		for (Iterator itr1 = 
				node.getChildrenWithName(new QName("property")); 
				itr1.hasNext(); ) {
			
			OMElement nodeProperty = (OMElement) itr1.next();
		
			String name = nodeProperty.getAttributeValue(new QName("name"));
			String value = nodeProperty.getAttributeValue(new QName("value"));
				
			// Elements with no name, or whose converted name is empty, are skipped.
			if (name == null || (name = SystemPropertyConverter.convert(name, env)).length() == 0) {
				continue;
			}
			if (value == null) {
				env.setProperty(name, value = "");
				System.getProperties().setProperty(name, value = "");
				continue;
			}
			env.setProperty(name, value = SystemPropertyConverter.convert(value, env));
			// The system copy receives the already-converted value converted a second time against
			// env.
			System.getProperties().setProperty(name, value = SystemPropertyConverter.convert(value, env));
		}
	}

	public void destroy() {
	}

}
