package com.vallevex.common.util;

import java.util.Locale;

/**
 * Parses locale texts such as "ko", "ko_KR" or "en-US".
 */
public final class LocaleUtility {

    private LocaleUtility() {
    }

    public static Locale parse(String s) {
        String[] parts = s.trim().split("[_-]", 3);
        if (parts.length == 1) return new Locale(parts[0]);
        if (parts.length == 2) return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
