/*
 * Holds the rule builder server's options read from an XML configuration. These are the server
 * name, global properties, the development and production System definitions, module processes,
 * module override settings, rule change listeners and rule test agent factories. load(InputStream)
 * parses the stream into an Axiom element and hands it to load(OMElement, Properties), which fills
 * the fields in document order. That method throws BuilderException when a required element or
 * attribute is missing. Most attribute and text values pass through SystemPropertyConverter before
 * they are stored, and the getters expose the lists as iterators.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.Messages;
import com.vallevex.innorulesj.builder.ModuleLoader;
import com.vallevex.innorulesj.builder.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class XMLOptionImpl implements Option {
  private static final Logger logger = Logger.getLogger(XMLOptionImpl.class);

  private String name;
  /**
   * Holds the global properties. load adds to it with putAll, so loading twice into one instance
   * merges both configurations, with later values winning.
   */
  private Properties props = new Properties();
  /**
   * System here is Option.System, a member type inherited from Option, not java.lang.System.
   */
  private System devSystem = null;
  /**
   * Stays null when the systems element has no production child; devSystem likewise stays null
   * without a development child.
   */
  private System prodSystem = null;
  /**
   * Holds ClassProperties entries, one for each module-process with a non-empty class attribute,
   * in document order.
   */
  private List moduleProcesses = new ArrayList();
  private String moduleOverrideClazz = null;
  /**
   * Holds the Integer request numbers parsed as hexadecimal from the request-number elements.
   */
  private List moduleOverrideRequests = new ArrayList();
  private ArrayList<ClassProperties> ruleChangeListeners = new ArrayList<ClassProperties>();
  private ArrayList<RuleTestAgentFactoryConfig> ruleTestAgentFactories = new ArrayList<RuleTestAgentFactoryConfig>();
  private String moduleClassPath = null;
  private List moduleLoaders = new ArrayList();

  public String getName() {
    return name;
  }

  public System getDevSystem() {
    return devSystem;
  }

  public String getModuleClassPath() {
    return moduleClassPath;
  }

  public Iterator<ModuleLoader> getModuleLoaders() {
    return moduleLoaders.iterator();
  }

  public System getProdSystem() {
    return prodSystem;
  }

  public Properties getProperties() {
    return props;
  }

  public Iterator getModuleProcesses() {
    return moduleProcesses.iterator();
  }

  public Iterator<ClassProperties> getRuleChangeListeners() {
    return ruleChangeListeners.iterator();
  }

  public Iterator<RuleTestAgentFactoryConfig> getRuleTestAgentFactories() {
    return ruleTestAgentFactories.iterator();
  }

  /**
   * Always returns null, because no TCP server settings are read by this implementation.
   */
  public TcpServer getTcpServer() {
    return null;
  }

  /**
   * Reads the property children of node's properties child into a new Properties. A property
   * without a name, or whose converted name is empty, is skipped. One with no text is stored as an
   * empty string, and a later duplicate name overwrites an earlier one. Each stored pair is logged
   * at INFO, and the result is empty when there is no properties child.
   */
  private Properties readProperties(OMElement node, Properties env) {
    Properties props = new Properties();
    final OMElement nodeProperties = node.getFirstChildWithName(new QName("properties"));
    if (nodeProperties != null) {
      for (Iterator itr1 = nodeProperties.getChildrenWithName(new QName("property")); itr1.hasNext();) {
        OMElement nodeProperty = (OMElement) itr1.next();
        String name = nodeProperty.getAttributeValue(new QName("name"));
        String value = nodeProperty.getText();
        if (name == null || (name = SystemPropertyConverter.convert(name, env)).length() == 0) {
          continue;
        }
        if (value == null) {
          value = "";
          props.setProperty(name, "");
        } else {
          value = SystemPropertyConverter.convert(value, env);
          props.setProperty(name, value);
        }

        if (logger.isEnabledFor(Level.INFO)) {
          logger.info(name + ": [" + value + "]");
        }
      }
    }
    return props;
  }

  public void load(InputStream in) throws IOException, BuilderException {
    try {
      XMLInputFactory factory = XMLInputFactoryLoader.newInputFactory(this.getClass());
      XMLStreamReader reader = factory.createXMLStreamReader(in);
      StAXOMBuilder builder = new StAXOMBuilder(reader);
      // Passes a null env, so property conversion gets no environment Properties. A parse failure
      // is rethrown as BuilderException with the same message.
      load(builder.getDocumentElement(), null);
    } catch (XMLStreamException e) {
      throw new BuilderException(e.getMessage(), e);
    }
  }

  public void load(OMElement nodeRoot, Properties env) throws BuilderException {
    name = nodeRoot.getAttributeValue(new QName("name"));
    // Without a name attribute, the name becomes builder-server@ followed by the local host's
    // address, or plain builder-server when the address lookup fails.
    if (name == null) {
      try {
        name = "builder-server@" + InetAddress.getLocalHost().getHostAddress();
      } catch (Exception e) {
        name = "builder-server";
      }
    } else {
      name = SystemPropertyConverter.convert(name, env);
    }

    props.putAll(readProperties(nodeRoot, env));

    OMElement nodeSystems = nodeRoot.getFirstChildWithName(new QName("systems"));
    // A systems element is required, even though its development and production children are each
    // optional.
    if (nodeSystems == null) {
      throw new BuilderException("Rule builder server configuration error. System information not specified.");
    }

    OMElement nodeDevelopment = nodeSystems.getFirstChildWithName(new QName("development"));
    if (nodeDevelopment != null) {
      String systemName = nodeDevelopment.getAttributeValue(new QName("name"));
      String ruleDB = nodeDevelopment.getAttributeValue(new QName("rule-db"));
      // rule-db and interface-cluster are required for a development system; name, read-only and
      // disable-when-database-fail are optional.
      if (ruleDB == null) {
        throw new BuilderException("Rule builder server configuration error. Development rule DB is not specified.");
      }

      String ruleEngine = nodeDevelopment.getAttributeValue(new QName("interface-cluster"));
      if (ruleEngine == null) {
        throw new BuilderException("Rule builder server configuration error. Development rule interface cluster is not specified.");
      }

      String readOnly = nodeDevelopment.getAttributeValue(new QName("read-only"));
      String disableWhenDatabaseFail = nodeDevelopment.getAttributeValue(new QName("disable-when-database-fail"));
      // The name is only trimmed, while rule-db and the trimmed interface-cluster also go through
      // property conversion. read-only and disable-when-database-fail are true only for the text
      // "true" in any case; any other text or a missing attribute gives false.
      devSystem = new System(systemName != null ? systemName.trim() : null, SystemPropertyConverter.convert(ruleDB, env), SystemPropertyConverter.convert(ruleEngine.trim(), env), (readOnly != null) ? Boolean
          .parseBoolean(readOnly) : false, (disableWhenDatabaseFail != null) ? Boolean.valueOf(disableWhenDatabaseFail) : false);
    }

    OMElement nodeProduction = nodeSystems.getFirstChildWithName(new QName("production"));
    if (nodeProduction != null) {
      String systemName = nodeProduction.getAttributeValue(new QName("name"));
      String ruleDB = nodeProduction.getAttributeValue(new QName("rule-db"));
      if (ruleDB == null) {
        throw new BuilderException("Rule builder server configuration error. Production rule DB is not specified.");
      }
      String ruleEngine = nodeProduction.getAttributeValue(new QName("interface-cluster"));
      if (ruleEngine == null) {
        throw new BuilderException("Rule builder server configuration error. Production rule interface is not specified.");
      }
      String readOnly = nodeProduction.getAttributeValue(new QName("read-only"));
      String disableWhenDatabaseFail = nodeProduction.getAttributeValue(new QName("disable-when-database-fail"));
      // Built by the same rules as the development system.
      prodSystem = new System(systemName != null ? systemName.trim() : null, SystemPropertyConverter.convert(ruleDB, env), SystemPropertyConverter.convert(ruleEngine.trim(), env), (readOnly != null) ? Boolean
          .parseBoolean(readOnly) : false, (disableWhenDatabaseFail != null) ? Boolean.valueOf(disableWhenDatabaseFail) : false);
    }

    // check module processes
    OMElement nodeMPs = nodeRoot.getFirstChildWithName(new QName("module-processes"));
    if (nodeMPs != null) {
      for (Iterator itr = nodeMPs.getChildrenWithName(new QName("module-process")); itr.hasNext();) {
        OMElement nodeMP = (OMElement) itr.next();
        String clazz = nodeMP.getAttributeValue(new QName("class"));
        String s;
        // Skips entries with no class or an empty converted class. The class name goes through the
        // one-argument convert without env, while its nested properties use env.
        if (clazz == null || (s = SystemPropertyConverter.convert(clazz)).length() <= 0) {
          continue;
        }
        moduleProcesses.add(new ClassProperties(s, readProperties(nodeMP, env)));
      }
    }

    // check module override
    OMElement nodeMOs = nodeRoot.getFirstChildWithName(new QName("module-override"));
    if (nodeMOs != null) {
      OMElement nodePackage = nodeMOs.getFirstChildWithName(new QName("package"));
      if (nodePackage == null) {
        throw new BuilderException("Rule builder server configuration error. Module override package is not specified.");
      }
      // The package text is stored as written, with no trimming or property conversion.
      moduleOverrideClazz = nodePackage.getText();

      OMElement nodeRequestNumbers = nodeMOs.getFirstChildWithName(new QName("request-numbers"));
      if (nodeRequestNumbers == null) {
        throw new BuilderException("Rule builder server configuration error. Module override request-numbers is not specified.");
      }

      for (Iterator itr = nodeRequestNumbers.getChildrenWithName(new QName("request-number")); itr.hasNext();) {
        OMElement nodeRequestNumber = (OMElement) itr.next();
        // Each number is read as hexadecimal, so the text 1F becomes 31. Text that is not
        // hexadecimal, including text with surrounding whitespace, throws NumberFormatException
        // out of load.
        Integer reqno = Integer.valueOf(nodeRequestNumber.getText(), 16);
        moduleOverrideRequests.add(reqno);
      }
    }

    // check rule change listeners
    OMElement nodeRCLs = nodeRoot.getFirstChildWithName(new QName("rule-change-listeners"));
    if (nodeRCLs != null) {
      for (Iterator itr = nodeRCLs.getChildrenWithName(new QName("rule-change-listener")); itr.hasNext();) {
        OMElement nodeRCL = (OMElement) itr.next();
        String clazz = nodeRCL.getAttributeValue(new QName("class"));
        String s;
        if (clazz == null || (s = SystemPropertyConverter.convert(clazz)).length() <= 0) {
          continue;
        }
        ruleChangeListeners.add(new ClassProperties(s, readProperties(nodeRCL, env)));
      }
    }

    // check rule test agent factories
    OMElement nodeTestAgents = nodeRoot.getFirstChildWithName(new QName("test-agents"));
    if (nodeTestAgents != null) {
      for (Iterator itr = nodeTestAgents.getChildrenWithName(new QName("test-agent")); itr.hasNext();) {
        OMElement nodeTestAgent = (OMElement) itr.next();
        String name = nodeTestAgent.getAttributeValue(new QName("name"));
        String description = nodeTestAgent.getAttributeValue(new QName("description"));
        String factoryClass = nodeTestAgent.getAttributeValue(new QName("factory-class"));
        // A test agent needs both a non-empty name and a factory-class. If either is missing, a
        // warning is logged and the entry is skipped. A missing description becomes an empty
        // string.
        if (name == null || (name = SystemPropertyConverter.convert(name)).length() == 0) {
          if (logger.isEnabledFor(Level.WARN)) {
            logger.warn(Messages.get("Rule"));
          }
          continue;
        }
        if (factoryClass == null || (factoryClass = SystemPropertyConverter.convert(factoryClass)).length() == 0) {
          if (logger.isEnabledFor(Level.WARN)) {
            logger.warn(Messages.get("RULETESTFACTORYCLASS_NOT_SPECIFIED"));
          }
          continue;
        }

        // This local props shadows the field and holds only this agent's properties.
        Properties props = readProperties(nodeTestAgent, env);
        ruleTestAgentFactories.add(new RuleTestAgentFactoryConfig(name, (description != null) ? description : "", factoryClass, props));
      }
    }
  }

  /**
   * Writes nothing to the stream.
   */
  public void save(OutputStream o) throws IOException {
  }

  public String getProperty(String name) {
    return props.getProperty(name);
  }

  public String getProperty(String name, String def) {
    return props.getProperty(name, def);
  }

  /**
   * Changes only the in-memory properties that getProperty reads.
   */
  public void setProperty(String name, String value) {
    props.setProperty(name, value);
  }

  public String getModuleOverrideClazz() {
    return moduleOverrideClazz;
  }

  public Iterator getModuleOverrideRequestNumbers() {
    return moduleOverrideRequests.iterator();
  }
}
