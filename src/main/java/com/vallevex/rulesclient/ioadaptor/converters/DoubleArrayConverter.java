package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of double[] values; subclasses write them.
 */
public abstract class DoubleArrayConverter implements Converter<double[]> {

	public static final Class REF_CLASS = double[].class;
}
