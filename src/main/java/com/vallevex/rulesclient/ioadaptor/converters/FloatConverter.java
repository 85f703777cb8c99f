package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of Float values; subclasses write them.
 */
public abstract class FloatConverter implements Converter<Float> {

	public static final Class REF_CLASS = Float.class;
}
