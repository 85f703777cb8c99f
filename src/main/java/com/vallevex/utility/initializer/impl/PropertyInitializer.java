/*
 * Copies name/value pairs from the property children of a "properties" element into env, or into
 * the JVM system properties when env is null. Later children and other initializers given the same
 * env see these values.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.utility.initializer.Initializer;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class PropertyInitializer implements Initializer {

    @Override
    public boolean acceptsTag(String tag) {
        return tag.equals("properties");
    }

    @Override
    public void configure(OMElement node, Properties env) throws Exception {
        if (env == null) {
            env = System.getProperties();
        }
        Iterator itr = node.getChildrenWithName(new QName("property"));
        while (itr.hasNext()) {
            OMElement nodeProperty = (OMElement) itr.next();
            String name = nodeProperty.getAttributeValue(new QName("name"));
            String value = nodeProperty.getAttributeValue(new QName("value"));
            // A child without a name, or whose converted name is empty, is skipped. A child
            // without a value stores an empty string.
            if (name == null) {
                continue;
            }
            name = SystemPropertyConverter.convert(name, env);
            if (name.length() == 0) {
                continue;
            }
            if (value == null) {
                value = "";
                env.setProperty(name, value);
                continue;
            }
            // convert receives env, which by now already holds the properties set by earlier
            // children in this loop.
            value = SystemPropertyConverter.convert(value, env);
            env.setProperty(name, value);
        }
    }

    @Override
    public void destroy() {
    }
}
