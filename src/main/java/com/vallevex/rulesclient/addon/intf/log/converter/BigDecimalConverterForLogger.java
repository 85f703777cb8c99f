/*
 * Appends a BigDecimal's toString text to the log buffer for logging.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.BigDecimalConverter;

import java.math.BigDecimal;

public class BigDecimalConverterForLogger extends BigDecimalConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		// BigDecimal.toString can use exponent form, so 1000 with scale -3 logs as 1E+3.
		buf.append(((BigDecimal)obj).toString());
	}
}
