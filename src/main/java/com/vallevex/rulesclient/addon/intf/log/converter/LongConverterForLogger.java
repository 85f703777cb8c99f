/*
 * Appends a Long in decimal to the log buffer; a null argument fails when it is unboxed.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.LongConverter;

public class LongConverterForLogger extends LongConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		buf.append(Long.toString(((Long)obj).longValue()));
	}
}
