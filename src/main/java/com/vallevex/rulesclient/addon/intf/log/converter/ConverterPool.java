/*
 * Maps value classes to logging converters that append a value of that class to a StringBuilder.
 * The keys are the REF_CLASS constants of the base converters. A static initializer fills the map
 * once when the class loads, and afterwards it is only read through get. Every lookup for a class
 * therefore returns the same shared converter instance. Callers receive an Object and cast it to
 * the matching converter before calling toString(StringBuilder, Object).
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

import com.vallevex.rulesclient.ioadaptor.converters.BigDecimalArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.BigDecimalConverter;
import com.vallevex.rulesclient.ioadaptor.converters.BooleanArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.BooleanConverter;
import com.vallevex.rulesclient.ioadaptor.converters.DoubleArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.DoubleConverter;
import com.vallevex.rulesclient.ioadaptor.converters.FloatArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.FloatConverter;
import com.vallevex.rulesclient.ioadaptor.converters.IntArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.IntConverter;
import com.vallevex.rulesclient.ioadaptor.converters.LongArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.LongConverter;
import com.vallevex.rulesclient.ioadaptor.converters.ShortArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.ShortConverter;
import com.vallevex.rulesclient.ioadaptor.converters.StringArrayConverter;
import com.vallevex.rulesclient.ioadaptor.converters.StringConverter;

import java.util.HashMap;

public class ConverterPool {
	
	/**
	 * Raw map keyed by Class. Writes happen only in the static block below, and get only reads.
	 */
	private final static HashMap converters = new HashMap();
	
	static {
		// Sixteen entries: a scalar and an array converter for each of eight value types. If two
		// REF_CLASS values were equal, the later put would replace the earlier converter.
		converters.put(BooleanArrayConverter.REF_CLASS, new BooleanArrayConverterForLogger());
		converters.put(BooleanConverter.REF_CLASS, new BooleanConverterForLogger());
		converters.put(DoubleArrayConverter.REF_CLASS, new DoubleArrayConverterForLogger());
		converters.put(DoubleConverter.REF_CLASS, new DoubleConverterForLogger());
		converters.put(StringArrayConverter.REF_CLASS, new StringArrayConverterForLogger());
		converters.put(StringConverter.REF_CLASS, new StringConverterForLogger());
		converters.put(FloatArrayConverter.REF_CLASS, new FloatArrayConverterForLogger());
		converters.put(FloatConverter.REF_CLASS, new FloatConverterForLogger());
		converters.put(IntArrayConverter.REF_CLASS, new IntArrayConverterForLogger());
		converters.put(IntConverter.REF_CLASS, new IntConverterForLogger());
		converters.put(LongArrayConverter.REF_CLASS, new LongArrayConverterForLogger());
		converters.put(LongConverter.REF_CLASS, new LongConverterForLogger());
		converters.put(ShortArrayConverter.REF_CLASS, new ShortArrayConverterForLogger());
		converters.put(ShortConverter.REF_CLASS, new ShortConverterForLogger());
		converters.put(BigDecimalArrayConverter.REF_CLASS, new BigDecimalArrayConverterForLogger());
		converters.put(BigDecimalConverter.REF_CLASS, new BigDecimalConverterForLogger());
	}
	
	/**
	 * Returns null for any class without an entry, such as Character or char[], so callers must
	 * check for null.
	 */
	public static Object get(Class className) {
		return converters.get(className);
	}
	
}
