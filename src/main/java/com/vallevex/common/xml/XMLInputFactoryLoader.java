package com.vallevex.common.xml;

import javax.xml.stream.XMLInputFactory;

/**
 * Creates the StAX input factory that the caller's class loader sees, so that a web application
 * uses its own parser.
 */
public final class XMLInputFactoryLoader {

    private XMLInputFactoryLoader() {
    }

    public static XMLInputFactory newInputFactory(Class<?> caller) {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        ClassLoader loader = caller.getClassLoader();
        try {
            if (loader != null) thread.setContextClassLoader(loader);
            return XMLInputFactory.newInstance();
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
