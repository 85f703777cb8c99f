package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.BigDecimalArrayConverter;

import java.math.BigDecimal;

public class BigDecimalArrayConverterForLogger extends BigDecimalArrayConverter {
	public void toString(final StringBuilder buf, final Object obj) {
		// Joins the elements' toString with DataValueDelimiter; null elements append the text null.
		BigDecimal[] val = (BigDecimal[])obj;
		for (int i = 0; i < val.length; i++) {
			buf.append(val[i]).append(ConverterConstants.DataValueDelimiter);
		}
		// drop the trailing delimiter only if one was appended
		if (val.length > 0) buf.deleteCharAt(buf.length() - 1);
	}
}
