/*
 * Appends a Double as Double.toString text to the log buffer, for example 2.0; a null argument
 * fails during unboxing.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.DoubleConverter;

public class DoubleConverterForLogger extends DoubleConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		buf.append(Double.toString(((Double)obj).doubleValue()));
	}
}
