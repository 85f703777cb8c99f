package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of Boolean values; subclasses write them.
 */
public abstract class BooleanConverter implements Converter<Boolean> {

	public static final Class REF_CLASS = Boolean.class;
}
