/*
 * Appends an Integer in decimal to the log buffer; a null argument fails when it is unboxed.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.IntConverter;

public class IntConverterForLogger extends IntConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		buf.append(Integer.toString(((Integer)obj).intValue()));
	}	
}
