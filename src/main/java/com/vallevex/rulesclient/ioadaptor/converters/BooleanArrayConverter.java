package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of boolean[] values; subclasses write them.
 */
public abstract class BooleanArrayConverter implements Converter<boolean[]> {

	public static final Class REF_CLASS = boolean[].class;
}
