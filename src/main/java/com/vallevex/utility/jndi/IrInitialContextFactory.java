/*
 * Serves JNDI names from in-memory maps. getInitialContext picks the map of the environment's
 * provider URL from a static table, creating it once, and wraps it in an IrContext with its own
 * copy of the environment. Contexts over the same URL share one map, so a rebind through one is
 * seen by lookups through any other. Only lookup, bind, rebind, unbind and rename act on names;
 * listing and subcontexts throw OperationNotSupportedException.
 */
package com.vallevex.utility.jndi;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * In-process naming service. Every provider URL has a JVM-wide namespace of its own; a missing URL
 * and an empty one name the same namespace. Names are flat strings ("management/MBeanServer" is one
 * name), and the bindings outlive the contexts, whose close() keeps them.
 */
public class IrInitialContextFactory implements InitialContextFactory {

    /**
     * Static, so the namespaces live as long as the class; keyed by the provider URL's text.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> namespaces = new ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>();

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        // Copied so that later changes to the caller's table, or addToEnvironment on the context,
        // do not reach each other.
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        if (environment != null) env.putAll(environment);
        Object url = env.get(Context.PROVIDER_URL);
        // MBeanServerLocator sets no PROVIDER_URL, so its contexts all use the key "".
        String key = url == null ? "" : url.toString();
        ConcurrentHashMap<String, Object> namespace = namespaces.get(key);
        if (namespace == null) {
            ConcurrentHashMap<String, Object> created = new ConcurrentHashMap<String, Object>();
            namespace = namespaces.putIfAbsent(key, created);
            if (namespace == null) namespace = created;
        }
        return new IrContext(namespace, env);
    }

    private static class IrContext implements Context {
        private final ConcurrentHashMap<String, Object> bindings;
        private final Hashtable<Object, Object> env;

        IrContext(ConcurrentHashMap<String, Object> bindings, Hashtable<Object, Object> env) {
            this.bindings = bindings;
            this.env = env;
        }

        public Object lookup(String name) throws NamingException {
            // An empty name yields a new context over the same bindings with its own copy of the
            // environment.
            if (name.length() == 0) return new IrContext(bindings, new Hashtable<Object, Object>(env));
            Object obj = bindings.get(name);
            // ConcurrentHashMap holds no null values, so null here means unbound; binding a null
            // object throws NullPointerException instead.
            if (obj == null) throw new NameNotFoundException(name);
            return obj;
        }

        public void bind(String name, Object obj) throws NamingException {
            // putIfAbsent checks and binds in one step, leaving an existing binding in place.
            if (bindings.putIfAbsent(name, obj) != null) throw new NameAlreadyBoundException(name);
        }

        public void rebind(String name, Object obj) throws NamingException {
            bindings.put(name, obj);
        }

        public void unbind(String name) throws NamingException {
            // Unbinding a name that is not bound does nothing.
            bindings.remove(name);
        }

        public void rename(String oldName, String newName) throws NamingException {
            // Binding first means a taken new name throws NameAlreadyBoundException before the old
            // name is removed; a missing old name throws NameNotFoundException.
            bind(newName, lookup(oldName));
            bindings.remove(oldName);
        }

        public Object lookup(Name name) throws NamingException {
            // The whole text of the Name is one flat key, so the composite name a/b is the key
            // "a/b".
            return lookup(name.toString());
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public void rebind(Name name, Object obj) throws NamingException {
            rebind(name.toString(), obj);
        }

        public void unbind(Name name) throws NamingException {
            unbind(name.toString());
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            rename(oldName.toString(), newName.toString());
        }

        public Object lookupLink(String name) throws NamingException {
            // There are no links, so this is a plain lookup.
            return lookup(name);
        }

        public Object lookupLink(Name name) throws NamingException {
            return lookup(name);
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            throw new OperationNotSupportedException("list");
        }

        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            throw new OperationNotSupportedException("list");
        }

        public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
            throw new OperationNotSupportedException("listBindings");
        }

        public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
            throw new OperationNotSupportedException("listBindings");
        }

        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("destroySubcontext");
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("destroySubcontext");
        }

        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("createSubcontext");
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("createSubcontext");
        }

        public NameParser getNameParser(String name) throws NamingException {
            // Names are parsed as composite names, though bindings stay keyed by their whole text.
            return new NameParser() {
                public Name parse(String n) throws NamingException {
                    return new CompositeName(n);
                }
            };
        }

        public NameParser getNameParser(Name name) throws NamingException {
            return getNameParser(name.toString());
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            // The prefix is cloned so it is not changed; prefix "a" with name "b" gives a/b, as
            // the String form does.
            return ((Name) prefix.clone()).addAll(name);
        }

        public String composeName(String name, String prefix) throws NamingException {
            // An empty prefix gives the name unchanged; otherwise prefix "a" and name "b" give
            // "a/b".
            return prefix.length() == 0 ? name : prefix + "/" + name;
        }

        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            // Changes only this context's copy and returns the previous value, or null.
            return env.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            return env.remove(propName);
        }

        public Hashtable<?, ?> getEnvironment() throws NamingException {
            return (Hashtable<?, ?>) env.clone();
        }

        /**
         * The bindings stay in the shared namespace.
         */
        public void close() throws NamingException {
        }

        public String getNameInNamespace() throws NamingException {
            return "";
        }
    }
}
