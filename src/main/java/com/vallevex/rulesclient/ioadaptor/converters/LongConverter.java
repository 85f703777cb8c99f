package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of Long values; subclasses write them.
 */
public abstract class LongConverter implements Converter<Long> {

	public static final Class REF_CLASS = Long.class;
}
