/*
 * Holds the separator that the array logging converters put between elements. It must stay one
 * char, because they delete exactly one trailing char.
 */
package com.vallevex.rulesclient.addon.intf.log.converter;

public class ConverterConstants {
	public final static char DataValueDelimiter = (char)1;
}
