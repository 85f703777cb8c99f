/*
 * Checks that IrInitialContextFactory keeps one namespace per provider URL, that a null URL and an
 * empty one share a namespace, and that bindings outlive closing the context that made them.
 */
package com.vallevex.utility.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.junit.Test;

public class IrInitialContextFactoryTest {

    private static Context context(String url) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, IrInitialContextFactory.class.getName());
        // Hashtable rejects null values, so a null URL leaves the key out.
        if (url != null) env.put(Context.PROVIDER_URL, url);
        return new InitialContext(env);
    }

    @Test
    public void namespacesByProviderUrlOutliveClose() throws Exception {
        Context noUrl = context(null);
        noUrl.bind("test/ns", "default");
        noUrl.close();
        // A new empty-URL context finds the value bound through the closed null-URL one.
        assertEquals("default", context("").lookup("test/ns"));
        try {
            context("other").lookup("test/ns");
            fail();
        } catch (NameNotFoundException e) {
            // another namespace
        }
        try {
            context("").bind("test/ns", "again");
            fail();
        } catch (NameAlreadyBoundException e) {
            // bind does not replace
        }
        // Unbinding through one context removes the name for every context of that namespace.
        context("").unbind("test/ns");
        try {
            context(null).lookup("test/ns");
            fail();
        } catch (NameNotFoundException e) {
            // unbound
        }
    }
}
