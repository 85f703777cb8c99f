/*
 * Appends each long of an array in decimal to the log buffer, with the shared delimiter between
 * elements.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.LongArrayConverter;

public class LongArrayConverterForLogger extends LongArrayConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		long[] val = (long[])obj;
		for (int i = 0; i < val.length; i++) {
			// For {10, 20} this gives 10, delimiter, 20 once the trailing delimiter is removed
			// below.
			buf.append(Long.toString(val[i])).append(ConverterConstants.DataValueDelimiter);
		}
		// drop the trailing delimiter only if one was appended
		if (val.length > 0) buf.deleteCharAt(buf.length() - 1);
	}	
}
