/*
 * Appends each double of an array as Double.toString text to the log buffer, with the shared
 * delimiter between elements.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.DoubleArrayConverter;

public class DoubleArrayConverterForLogger extends DoubleArrayConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		double[] val = (double[])obj;
		for (int i = 0; i < val.length; i++) {
			// Double.toString writes 1e10 as 1.0E10, so {1.5, 1e10} logs as 1.5, delimiter,
			// 1.0E10. NaN logs as NaN.
			buf.append(Double.toString(val[i])).append(ConverterConstants.DataValueDelimiter);
		}
		// drop the trailing delimiter only if one was appended
		if (val.length > 0) buf.deleteCharAt(buf.length() - 1);
	}
}
