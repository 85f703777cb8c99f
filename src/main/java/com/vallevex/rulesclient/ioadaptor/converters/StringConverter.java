package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * The converter of String values; subclasses write them.
 */
public abstract class StringConverter implements Converter<String> {

	public static final Class REF_CLASS = String.class;
}
