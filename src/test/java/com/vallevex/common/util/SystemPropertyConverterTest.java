/*
 * Checks SystemPropertyConverter.convert: the lookup order and recursive expansion, then null
 * input, unknown names and an unterminated reference.
 */
package com.vallevex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class SystemPropertyConverterTest {

    @Test
    public void expandsFromEnvDefaultsThenSystemRecursively() {
        System.setProperty("test.conv.sys", "S");
        Properties defaults = new Properties();
        defaults.setProperty("outer", "[${inner}]");
        Properties env = new Properties(defaults);
        env.setProperty("inner", "${test.conv.sys}");
        // outer comes from env's defaults, its ${inner} comes from env, and that comes from the
        // system property: a${outer}b becomes a[S]b.
        assertEquals("a[S]b", SystemPropertyConverter.convert("a${outer}b", env));
        assertEquals("S", SystemPropertyConverter.convert("${test.conv.sys}", null));
    }

    @Test
    public void nullUnknownAndUnterminated() {
        assertNull(SystemPropertyConverter.convert(null, new Properties()));
        // An unknown name expands to empty text, which leaves the two dashes side by side.
        assertEquals("x--y", SystemPropertyConverter.convert("x-${test.conv.unknown}-y"));
        // An unterminated reference is kept as written.
        assertEquals("a ${open", SystemPropertyConverter.convert("a ${open"));
    }
}
