package com.vallevex.rulesclient.ioadaptor.converters;

import java.math.BigDecimal;

/**
 * The converter of BigDecimal[] values; subclasses write them.
 */
public abstract class BigDecimalArrayConverter implements Converter<BigDecimal[]> {

	public static final Class REF_CLASS = BigDecimal[].class;
}
