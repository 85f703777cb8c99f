package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of int[] values; subclasses write them.
 */
public abstract class IntArrayConverter implements Converter<int[]> {

	public static final Class REF_CLASS = int[].class;
}
