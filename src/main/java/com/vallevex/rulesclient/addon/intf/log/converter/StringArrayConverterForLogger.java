/*
 * Appends each String of an array unchanged to the log buffer, with the shared delimiter between
 * elements.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.StringArrayConverter;

public class StringArrayConverterForLogger extends StringArrayConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		String[] val = (String[])obj;
		for (int i = 0; i < val.length; i++) {
			// A null element is appended as the text null. An empty element adds only its
			// delimiter, so {"", "a"} gives delimiter, a.
			buf.append(val[i]).append(ConverterConstants.DataValueDelimiter);
		}
		// drop the trailing delimiter only if one was appended
		if (val.length > 0) buf.deleteCharAt(buf.length() - 1);
	}	
}
