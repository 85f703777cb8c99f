/*
 * Appends each boolean of an array as true or false to the log buffer, with the shared delimiter
 * between elements.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.BooleanArrayConverter;

public class BooleanArrayConverterForLogger extends BooleanArrayConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		boolean[] val = (boolean[])obj;
		for (int i = 0; i < val.length; i++) {
			// For {true, false} this appends true, delimiter, false, delimiter. The existing
			// delete below then drops that last delimiter.
			buf.append(Boolean.toString(val[i])).append(ConverterConstants.DataValueDelimiter);
		}
		// drop the trailing delimiter only if one was appended
		if (val.length > 0) buf.deleteCharAt(buf.length() - 1);
	}
}
