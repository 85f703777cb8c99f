/*
 * Appends a Float as Float.toString text to the log buffer, for example 3.0; a null argument fails
 * during unboxing.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.FloatConverter;

public class FloatConverterForLogger extends FloatConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		buf.append(Float.toString(((Float)obj).floatValue()));
	}	
}
