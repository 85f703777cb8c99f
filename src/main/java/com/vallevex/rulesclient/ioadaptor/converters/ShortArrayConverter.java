package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of short[] values; subclasses write them.
 */
public abstract class ShortArrayConverter implements Converter<short[]> {

	public static final Class REF_CLASS = short[].class;
}
