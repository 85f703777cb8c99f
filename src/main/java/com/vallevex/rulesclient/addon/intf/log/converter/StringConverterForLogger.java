/*
 * Appends a String unchanged to the log buffer; a null value appears as the text null.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.StringConverter;

public class StringConverterForLogger extends StringConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		buf.append((String)obj);
	}

}
