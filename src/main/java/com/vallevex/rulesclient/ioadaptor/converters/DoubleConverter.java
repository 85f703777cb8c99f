package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of Double values; subclasses write them.
 */
public abstract class DoubleConverter implements Converter<Double> {

	public static final Class REF_CLASS = Double.class;
}
