package com.vallevex.common.util;

import java.util.Properties;

/**
 * Expands <code>${name}</code> references in a value. A name is looked up in the given env (with
 * getProperty, so its defaults count), then in the System properties; an unknown name gives an
 * empty string. Expanded values are expanded again.
 */
public final class SystemPropertyConverter {

    private SystemPropertyConverter() {
    }

    public static String convert(String value) {
        return convert(value, null);
    }

    public static String convert(String value, Properties env) {
        if (value == null) return null;
        int start = value.indexOf("${");
        if (start < 0) return value;

        StringBuilder sb = new StringBuilder(value.length() + 32);
        int pos = 0;
        while (start >= 0) {
            int end = value.indexOf('}', start + 2);
            // An unterminated reference is kept as it is.
            if (end < 0) break;
            sb.append(value, pos, start);
            String name = value.substring(start + 2, end);
            String replacement = env == null ? null : env.getProperty(name);
            if (replacement == null) replacement = System.getProperty(name);
            if (replacement != null) sb.append(convert(replacement, env));
            pos = end + 1;
            start = value.indexOf("${", pos);
        }
        sb.append(value.substring(pos));
        return sb.toString();
    }
}
