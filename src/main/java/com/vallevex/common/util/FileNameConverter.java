package com.vallevex.common.util;

import java.io.File;
import java.util.Properties;

/**
 * Expands <code>${name}</code> references in a file name, as {@link SystemPropertyConverter} does,
 * and turns both '/' and '\' into the platform's separator.
 */
public final class FileNameConverter {

    private FileNameConverter() {
    }

    public static String convert(String fileName, Properties env) {
        String name = SystemPropertyConverter.convert(fileName, env);
        if (name == null) return null;
        return name.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
