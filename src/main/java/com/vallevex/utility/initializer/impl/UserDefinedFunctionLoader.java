/*
 * Registers rule-engine user-defined functions from an XML configuration element. configure
 * collects class names in two passes. First it scans every directory the class loader reports for
 * each udf-package entry, and then it adds the name in each udf-class entry. Only after both
 * passes does it create each class with its no-argument constructor and add it to the shared
 * UserDefinedFunctionManager. A class that cannot be loaded, created or added is logged and
 * skipped, so one bad entry does not stop the rest.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.suite.udf.UserDefinedFunction;
import com.vallevex.innorulesj.suite.udf.UserDefinedFunctionManager;
import com.vallevex.utility.initializer.Initializer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UserDefinedFunctionLoader implements Initializer {
  private static final Logger logger = Logger.getLogger(UserDefinedFunctionLoader.class);

  /**
   * Walks one directory and recurses into subdirectories only when incSubpackage is set. It
   * returns the classes whose directly declared interfaces include UserDefinedFunction.
   * getInterfaces does not report interfaces inherited through a superclass or a superinterface,
   * so such classes are not picked up. A missing directory yields an empty list.
   */
  private List<Class> findUDFClasses(File directory, String packageName, boolean incSubpackage) {
    List<Class> classes = new ArrayList<Class>();
    if (!directory.exists()) {
      return classes;
    }
    File[] files = directory.listFiles();
    classLoop: for (File file : files) {
      if (file.isDirectory()) {
        if (incSubpackage) {
          assert !file.getName().contains(".");
          classes.addAll(findUDFClasses(file, packageName + "." + file.getName(), incSubpackage));
        }
      } else if (file.getName().endsWith(".class")) {
        // Strips the six characters of ".class", so Foo.class in package a.b gives a.b.Foo.
        String className = packageName + '.' + file.getName().substring(0, file.getName().length() - 6);
        try {
          // Class.forName also initializes the class, so its static initializers run here. Any
          // Exception or Error they raise is caught below and only logged.
          Class clazz = Class.forName(className);
          Class[] interfaces = clazz.getInterfaces();
          for (int i = 0; i < interfaces.length; ++i) {
            if (interfaces[i] == UserDefinedFunction.class) {
              classes.add(clazz);
              // Moves on to the next file as soon as one matching interface is found, so a class
              // is added at most once per directory.
              continue classLoop;
            }
          }
        } catch (ClassNotFoundException e) {
          if (logger.isEnabledFor(Level.ERROR)) {
            logger.error(
                MessageFormat.format("Error while loading user defined function class ''{0}''. The class is ignored. ''{1}''", className, e
                    .getMessage()), e);
          }
        } catch (Exception e) {
          if (logger.isEnabledFor(Level.ERROR)) {
            logger.error(
                MessageFormat.format("Error while loading user defined function class ''{0}''. The class is ignored. ''{1}''", className, e
                    .getMessage()), e);
          }
        } catch (Error e) {
          if (logger.isEnabledFor(Level.ERROR)) {
            logger.error(
                MessageFormat.format("Error while loading user defined function class ''{0}''. The class is ignored. ''{1}''", className, e
                    .getMessage()), e);
          }
        }
      }
    }
    return classes;
  }

  /**
   * Turns the package name into a resource path (a.b becomes a/b) and asks the class loader for
   * every matching resource. Each one is scanned as a directory, and the results from all roots
   * are merged, so a package split across several class path roots is covered.
   */
  private Class[] getUDFClasses(String packageName, boolean incSubpackage) throws IOException {
    ClassLoader classLoader = getClass().getClassLoader();
    assert classLoader != null;
    String path = packageName.replace('.', '/');
    Enumeration<URL> resources = classLoader.getResources(path);
    List<File> dirs = new ArrayList<File>();
    while (resources.hasMoreElements()) {
      URL resource = resources.nextElement();
      // The URL's path is percent-encoded ("a b" is "a%20b"); a '+' stays as it is.
      dirs.add(new File(URLDecoder.decode(resource.getFile().replace("+", "%2B"), "UTF-8")));
    }
    ArrayList<Class> classes = new ArrayList<Class>();
    for (File directory : dirs) {
      classes.addAll(findUDFClasses(directory, packageName, incSubpackage));
    }
    return classes.toArray(new Class[classes.size()]);
  }

  public boolean acceptsTag(String tag) {
    return tag.equals("user-defined-function");
  }

  final private static QName qUdfPackage = new QName("udf-package"), qIncludeSubpackage = new QName("include-subpackage"),
      qUdfClass = new QName("udf-class");

  public void configure(OMElement node, Properties env) {
    UserDefinedFunctionManager udfm = UserDefinedFunctionManager.get();
    ArrayList<String> udfClassNames = new ArrayList<String>();
    
    for (Iterator itr = node.getChildrenWithName(qUdfPackage); itr.hasNext();) {
      OMElement nodePackage = (OMElement) itr.next();
      String packageName = SystemPropertyConverter.convert(nodePackage.getText().trim(), env);
      // Only the value "true", in any letter case, enables subpackages; a missing attribute gives
      // false.
      boolean incSubpackage = "TRUE".equalsIgnoreCase(nodePackage.getAttributeValue(qIncludeSubpackage));
      try {
        Class[] udfClasses = getUDFClasses(packageName, incSubpackage);
        for (int i = 0; i < udfClasses.length; ++i) {
          udfClassNames.add(udfClasses[i].getName());
        }
      } catch (IOException e) {
        if (logger.isEnabledFor(Level.ERROR)) {
          logger.error(e.getMessage(), e);
        }
      }
    }

    for (Iterator itr = node.getChildrenWithName(qUdfClass); itr.hasNext();) {
      String className = SystemPropertyConverter.convert(((OMElement) itr.next()).getText().trim(), env);
      udfClassNames.add(className);
    }

    int udfSize = udfClassNames.size();
    for (int i = 0; i < udfSize; ++i) {
      String className = udfClassNames.get(i);
      UserDefinedFunction udf;
      try {
        udf = (UserDefinedFunction) Class.forName(className).newInstance();
      } catch (Exception e) {
        if (logger.isEnabledFor(Level.ERROR)) {
          logger.error(
              MessageFormat.format("Error while loading user defined function class ''{0}''. The class is ignored. ''{1}''", className, e
                  .getMessage()), e);
        }
        continue;
      }

      try {
        udfm.add(udf);
      } catch (RuleRuntimeException rre) {
        if (logger.isEnabledFor(Level.ERROR)) {
          logger.error(rre.getMessage(), rre);
        }
        continue;
      }
      if (logger.isEnabledFor(Level.INFO)) {
        logger.info(MessageFormat.format("User defined function ''{0}'', class ''{1}'' is registered.", udf.getName(), className));
      }
    }
  }

  public void destroy() {
  }
}
