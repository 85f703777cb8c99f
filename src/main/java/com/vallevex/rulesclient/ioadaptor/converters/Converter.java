package com.vallevex.rulesclient.ioadaptor.converters;

/**
 * Writes a value of one type as text. Each implementation names the runtime class of the values it
 * takes in its public static field REF_CLASS.
 */
public interface Converter<T> {

	void toString(StringBuilder buf, Object obj);
}
