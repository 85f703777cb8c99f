/*
 * Appends a Boolean as true or false to the log buffer; a null argument fails when toString is
 * called.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.BooleanConverter;

public class BooleanConverterForLogger extends BooleanConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		buf.append(((Boolean)obj).toString());
	}
}
