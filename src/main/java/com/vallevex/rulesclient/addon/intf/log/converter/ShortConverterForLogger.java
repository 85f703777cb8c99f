/*
 * Appends a Short in decimal to the log buffer; a null argument fails when it is unboxed.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.ShortConverter;

public class ShortConverterForLogger extends ShortConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		buf.append(Short.toString(((Short)obj).shortValue()));
	}
}
