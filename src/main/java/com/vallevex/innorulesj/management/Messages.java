/*
 * Loads this package's Messages resource bundle once, when the class is initialized. get returns
 * the text of a label, and message formats that text with params through MessageFormat.
 */
package com.vallevex.innorulesj.management;

import com.vallevex.common.util.LocaleUtility;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {

	private static ResourceBundle bundle;

	static {
		final String locale = System.getProperty("com.innorules.message.locale");
		if ( locale == null ) {
			bundle = ResourceBundle.getBundle(Messages.class.getPackage().getName()+".Messages");
		} else {
			bundle = ResourceBundle.getBundle(Messages.class.getPackage().getName()+".Messages", LocaleUtility.parse(locale));
		}
	}

	public static String get(String label) {
		return bundle.getString(label);
	}

	public static String message(final String label, final Object[] params) {
		// An unknown label makes getString throw MissingResourceException before any formatting
		// happens.
		final String msgFormat = get(label);
		final MessageFormat mf = new MessageFormat(msgFormat);
		return mf.format(params);
	}

}
