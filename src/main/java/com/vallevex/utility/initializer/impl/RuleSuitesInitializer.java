/*
 * Registers rule suites described by "rule-suite" XML elements with RuleSuiteManager. Each suite
 * class is instantiated by reflection and registered under its rule type, together with any
 * loaders. configure either keeps every suite it registered or, on any exception, removes them all
 * again; destroy later unloads the kept suites.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.innorulesj.resources.Messages;
import com.vallevex.innorulesj.suite.RuleSuite;
import com.vallevex.innorulesj.suite.RuleSuiteLoader;
import com.vallevex.innorulesj.suite.RuleSuiteManager;
import com.vallevex.innorulesj.suite.XMLRuleSuiteLoader;
import com.vallevex.utility.initializer.Initializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class RuleSuitesInitializer implements Initializer {

	/**
	 * Suites registered by the last successful configure call; null before configure succeeds and
	 * after destroy.
	 */
	private ArrayList<RuleSuite> suites;
	
	public boolean acceptsTag(String tag) {
		return "rule-suites".equals(tag);
	}

	@SuppressWarnings("unchecked")
	public void configure(OMElement node, Properties env) throws Exception {
		// Tracks suites registered during this call so the finally block can remove them if any
		// later step throws.
		final ArrayList<RuleSuite> addedSuites = new ArrayList<RuleSuite>();
	
		try {
			for (Iterator<OMElement> itr = node.getChildrenWithName(new QName("rule-suite"));
			itr.hasNext(); ) {
				OMElement nodeRuleSuite = itr.next();
				String clazz = nodeRuleSuite.getAttributeValue(new QName("class"));
				String isLoaderAttr = nodeRuleSuite.getAttributeValue(new QName("is-loader"));
				// is-loader defaults to true when the attribute is absent; any value other than a
				// case-insensitive "true" disables it.
				boolean isLoader = ( isLoaderAttr != null ? Boolean.parseBoolean(isLoaderAttr) : true );
					
				if (clazz == null) {
					throw new Exception(Messages.get("m329"));
				}
					
				RuleSuite suite;
				try {
					suite = ((RuleSuite) Class.forName(clazz).newInstance());
					RuleSuiteManager.add(suite.getRuleType(), suite);
					addedSuites.add(suite);
						
					// A suite that itself implements RuleSuiteLoader is also registered as the
					// loader for its own rule type, unless is-loader turns this off.
					if (isLoader && (suite instanceof RuleSuiteLoader)) {
						RuleSuiteManager.addRuleSuiteLoader(suite.getRuleType(), 
								(RuleSuiteLoader) suite);
					}
				} catch (ClassNotFoundException cnfe) {
					throw new Exception(Messages.message("m330", new Object[] { clazz }));
				} catch (IllegalAccessException iae) {
					throw new Exception(Messages.message("m331", new Object[] { clazz }));
				} catch (InstantiationException ie) {
					throw new Exception(Messages.message("m331", new Object[] { clazz }));
				}
				
				// Nested rule-suite-loader elements add extra loaders for the enclosing suite's
				// rule type; a failure here also triggers rollback of every suite added so far.
				for (Iterator<OMElement> itr1 = nodeRuleSuite.getChildrenWithName(new QName("rule-suite-loader"));
				itr1.hasNext(); ) {
					OMElement nodeSuiteLoader = itr1.next();
					String clazz1 = nodeSuiteLoader.getAttributeValue(new QName("class"));
					
					if (clazz1 == null) {
						throw new Exception(Messages.get("m333"));
					}
				
					try {
						RuleSuiteLoader suiteLoader = (RuleSuiteLoader) Class.forName(clazz1).newInstance();
						RuleSuiteManager.addRuleSuiteLoader(suite.getRuleType(), suiteLoader);
					} catch (ClassNotFoundException cnfe) {
						throw new Exception(Messages.message("m334", new Object[] { clazz1 }));
					} catch (IllegalAccessException iae) {
						throw new Exception(Messages.message("m335", new Object[] { clazz1 }));
					} catch (InstantiationException ie) {
						throw new Exception(Messages.message("m335", new Object[] { clazz1 }));
					}
				}
			}
			
			suites = new ArrayList<RuleSuite>(addedSuites);
			// Clearing the list on success turns the rollback in finally into a no-op, so
			// committed suites stay registered.
			addedSuites.clear();
		} finally {
			rollback(addedSuites);
		}
	}
	
	private static void rollback(ArrayList<RuleSuite> suites) {
		for (Iterator<RuleSuite> itr = suites.iterator(); itr.hasNext(); ) {
			RuleSuiteManager.remove(itr.next().getRuleType());
		}
	}
	
	public static void unload(List<RuleSuite> suites) {
		for (Iterator<RuleSuite> itr = suites.iterator(); itr.hasNext(); ) {
			RuleSuiteManager.remove(itr.next().getRuleType());
		}
	}

	/**
	 * Nulling suites makes a second destroy call do nothing.
	 */
	public void destroy() {
		if (suites != null) {
			XMLRuleSuiteLoader.unload(suites);
			suites = null;
		}
	}
}
