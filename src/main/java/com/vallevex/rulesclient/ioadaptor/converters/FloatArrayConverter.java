package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of float[] values; subclasses write them.
 */
public abstract class FloatArrayConverter implements Converter<float[]> {

	public static final Class REF_CLASS = float[].class;
}
