package com.vallevex.innorulesj.builder;

import java.util.Iterator;
import java.util.Properties;

/**
 * The options of a rule builder service: its name and properties, its development and production
 * systems and its rule-change listeners.
 */
public interface Option {

	String getName();

	String getProperty(String name);

	System getDevSystem();

	System getProdSystem();

	Iterator<ClassProperties> getRuleChangeListeners();

	/**
	 * A rule system as configured: its name (null to take the SYSTEM property of its rule database)
	 * and the JNDI name of its rule database's DataSource.
	 */
	public static class System {

		private final String name;
		private final String ruleDB;

		public System(String name, String ruleDB, String interfaceCluster, boolean readOnly, boolean disableWhenDatabaseFail) {
			this.name = name;
			this.ruleDB = ruleDB;
		}

		public String getName() {
			return name;
		}

		public String getRuleDB() {
			return ruleDB;
		}
	}

	/**
	 * A class name with its properties.
	 */
	public static class ClassProperties {

		private final String className;
		private final Properties properties;

		public ClassProperties(String className, Properties properties) {
			this.className = className;
			this.properties = properties;
		}

		public String getClassName() {
			return className;
		}

		public Properties getProperties() {
			return properties;
		}
	}

	public static class RuleTestAgentFactoryConfig {

		public RuleTestAgentFactoryConfig(String name, String description, String factoryClass, Properties props) {
		}
	}

	public interface TcpServer {
	}
}
