/*
 * Supplies JNDI contexts whose lookups do not fail for unknown names. getInitialContext builds one
 * wrapper per provider URL around an InitialContext made by another factory, and caches it. The
 * wrapper passes operations through to that inner context, but turns a NameNotFoundException from
 * lookup into a shared placeholder DataSource. Every method of that placeholder throws
 * UnsupportedOperationException, so a missing name fails only when the returned DataSource is
 * used.
 */
package com.vallevex.innorulesj.export.xml;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

/**
 * Εργοστάσιο αρχικού πλαισίου, ένα ανά provider url.
 * Το πλαίσιο που επιστρέφει, όταν ένα όνομα δεν βρεθεί, επιστρέφει ένα κενό DataSource
 * αντί για exception.
 */
public class InitialContextFactoryImpl implements InitialContextFactory {

 /**
  * Holds one context per provider URL. A missing URL uses the entry keyed by the empty string.
  * Contexts are created on first request and kept from then on, under the map's own lock.
  */
 private static final HashMap<String,Context> ctxs = new HashMap<String,Context>();
 /**
  * Only the first call for a URL uses its environment; later calls with that URL get the cached
  * context, whatever else their environment holds.
  */
 public Context getInitialContext(Hashtable<?,?> environment) throws NamingException {
  String url = (String) environment.get("java.naming.provider.url");
  if (url == null) url = "";
  synchronized (ctxs) {
   Context ctx = ctxs.get(url);
   if (ctx == null) {
    // The environment is copied, so the caller's table is not changed. Its factory entry is
    // replaced, so the inner InitialContext is built by the named factory and not by whatever the
    // caller gave, which could be this class.
    final Hashtable _env = new Hashtable(environment);
    _env.put("java.naming.factory.initial", "com.vallevex.utility.jndi.IrInitialContextFactory");
    ctxs.put(url,ctx = new InitialContextImpl(new InitialContext(_env)));
   }
   return ctx;
  }
 }

 /**
  * One placeholder instance is returned for every unknown name in every cached context.
  */
 private static final DummyDataSource ds = new DummyDataSource();
 /**
  * Passes every call to root. Only the two lookup methods and close behave differently.
  */
 private static class InitialContextImpl implements Context {
  private final Context root;
  private InitialContextImpl(Context root) {
   this.root = root;
  }
  /**
   * Only NameNotFoundException is replaced; any other NamingException from root propagates, and
   * lookupLink gets no such fallback.
   */
  public Object lookup(Name name) throws NamingException {
   try {
    return root.lookup(name);
   } catch (NameNotFoundException e) {
    return ds;
   }
  }
  /**
   * Same fallback for string names.
   */
  public Object lookup(String name) throws NamingException {
   try {
    return root.lookup(name);
   } catch (NameNotFoundException e) {
    return ds;
   }
  }
  public void bind(Name name, Object obj) throws NamingException {
   root.bind(name,obj);
  }
  public void bind(String name, Object obj) throws NamingException {
   root.bind(name,obj);
  }
  public void rebind(Name name, Object obj) throws NamingException {
   root.rebind(name,obj);
  }
  public void rebind(String name, Object obj) throws NamingException {
   root.rebind(name,obj);
  }
  public void unbind(Name name) throws NamingException {
   root.unbind(name);
  }
  public void unbind(String name) throws NamingException {
   root.unbind(name);
  }
  public void rename(Name oldName, Name newName) throws NamingException {
   root.rename(oldName,newName);
  }
  public void rename(String oldName, String newName) throws NamingException {
   root.rename(oldName,newName);
  }
  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
   return root.list(name);
  }
  public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
   return root.list(name);
  }
  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
   return root.listBindings(name);
  }
  public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
   return root.listBindings(name);
  }
  public void destroySubcontext(Name name) throws NamingException {
   root.destroySubcontext(name);
  }
  public void destroySubcontext(String name) throws NamingException {
   root.destroySubcontext(name);
  }
  public Context createSubcontext(Name name) throws NamingException {
   return root.createSubcontext(name);
  }
  public Context createSubcontext(String name) throws NamingException {
   return root.createSubcontext(name);
  }
  public Object lookupLink(Name name) throws NamingException {
   return root.lookupLink(name);
  }
  public Object lookupLink(String name) throws NamingException {
   return root.lookupLink(name);
  }
  public NameParser getNameParser(Name name) throws NamingException {
   return root.getNameParser(name);
  }
  public NameParser getNameParser(String name) throws NamingException {
   return root.getNameParser(name);
  }
  public Name composeName(Name name, Name prefix) throws NamingException {
   return root.composeName(name,prefix);
  }
  public String composeName(String name, String prefix) throws NamingException {
   return root.composeName(name,prefix);
  }
  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
   return root.addToEnvironment(propName,propVal);
  }
  public Object removeFromEnvironment(String propName) throws NamingException {
   return root.removeFromEnvironment(propName);
  }
  public Hashtable<?, ?> getEnvironment() throws NamingException {
   return root.getEnvironment();
  }
  /**
   * The root is shared by every caller of this provider url and stays cached, so a caller's close
   * leaves it open.
   */
  public void close() throws NamingException {
  }
  public String getNameInNamespace() throws NamingException {
   return root.getNameInNamespace();
  }
 }
 /**
  * Each method throws the unchecked UnsupportedOperationException, even where SQLException is
  * declared, and getConnection fails the same way.
  */
 private static class DummyDataSource implements DataSource {
  public PrintWriter getLogWriter() throws SQLException {
   throw new UnsupportedOperationException();
  }
  public void setLogWriter(PrintWriter out) throws SQLException {
   throw new UnsupportedOperationException();
  }
  public void setLoginTimeout(int seconds) throws SQLException {
   throw new UnsupportedOperationException();
  }
  public int getLoginTimeout() throws SQLException {
   throw new UnsupportedOperationException();
  }
  public Logger getParentLogger() {
   throw new UnsupportedOperationException();
  }
  public <T> T unwrap(Class<T> iface) throws SQLException {
   throw new UnsupportedOperationException();
  }
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
   throw new UnsupportedOperationException();
  }
  public Connection getConnection() throws SQLException {
   throw new UnsupportedOperationException();
  }
  public Connection getConnection(String username, String password) throws SQLException {
   throw new UnsupportedOperationException();
  }
 }
}
