package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of long[] values; subclasses write them.
 */
public abstract class LongArrayConverter implements Converter<long[]> {

	public static final Class REF_CLASS = long[].class;
}
