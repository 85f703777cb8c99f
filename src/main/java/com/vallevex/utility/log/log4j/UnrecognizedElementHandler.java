/*
 * Declares a callback that takes an XML element together with properties and returns a boolean.
 */
package com.vallevex.utility.log.log4j;

import java.util.Properties;

import org.apache.axiom.om.OMElement;

public interface UnrecognizedElementHandler {

	public boolean parseUnrecognizedElement(OMElement element,
			Properties props) throws Exception;

}
