package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of Short values; subclasses write them.
 */
public abstract class ShortConverter implements Converter<Short> {

	public static final Class REF_CLASS = Short.class;
}
