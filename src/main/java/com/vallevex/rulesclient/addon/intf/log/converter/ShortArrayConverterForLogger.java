/*
 * Appends each short of an array in decimal to the log buffer, with the shared delimiter between
 * elements.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.ShortArrayConverter;

public class ShortArrayConverterForLogger extends ShortArrayConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		short[] val = (short[])obj;
		for (int i = 0; i < val.length; i++) {
			// For {-1, 5} this gives -1, delimiter, 5 once the trailing delimiter is removed
			// below.
			buf.append(Short.toString(val[i])).append(ConverterConstants.DataValueDelimiter);
		}
		// drop the trailing delimiter only if one was appended
		if (val.length > 0) buf.deleteCharAt(buf.length() - 1);
	}
}
