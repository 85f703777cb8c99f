package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of Integer values; subclasses write them.
 */
public abstract class IntConverter implements Converter<Integer> {

	public static final Class REF_CLASS = Integer.class;
}
