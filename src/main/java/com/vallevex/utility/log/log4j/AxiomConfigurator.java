/*
 * Feeds log4j's DOMConfigurator an Axiom element whose name may be anything. doConfigure
 * serializes the element, parses it again with DOM, and copies its attributes and children under a
 * new root named log4j:configuration. It then hands that root to the inherited DOM configuration.
 * The parseCategory and parseRoot overrides record, in insertion order, each logger the
 * configuration touches, and getLoggers returns a copy of that record. Every value the parent
 * substitutes goes through subst, so it is expanded against the env given to the constructor.
 */
package com.vallevex.utility.log.log4j;

import com.vallevex.common.util.SystemPropertyConverter;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Configures log4j from an element whose body is a log4j XML configuration, whatever the element's
 * own name. <code>${name}</code> references in values are expanded against the env given.
 */
public class AxiomConfigurator extends DOMConfigurator {

	/**
	 * Passed to SystemPropertyConverter on each subst call; it is null when the no-argument
	 * constructor is used.
	 */
	private final Properties env;
	private final Map<String, Logger> loggers = new LinkedHashMap<String, Logger>();
	/**
	 * Set by doConfigure; while it is null, repository() falls back to LogManager's default
	 * repository.
	 */
	private LoggerRepository repo;

	public AxiomConfigurator() {
		this(null);
	}

	public AxiomConfigurator(Properties env) {
		this.env = env;
	}

	public void doConfigure(OMElement node, LoggerRepository repo) throws Exception {
		this.repo = repo;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The Axiom element is round-tripped through its string form because DOMConfigurator reads
		// W3C DOM elements.
		Element source = factory.newDocumentBuilder().parse(new InputSource(new StringReader(node.toString()))).getDocumentElement();
		Document doc = factory.newDocumentBuilder().newDocument();
		// DOMConfigurator accepts only its own root name.
		Element root = doc.createElement("log4j:configuration");
		NamedNodeMap attrs = source.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			// DOMConfigurator reads settings from the root's attributes, so each one is copied as
			// a plain name/value pair.
			root.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
			// A node of another document cannot be appended directly; importNode with deep=true
			// copies the whole child subtree into doc.
			root.appendChild(doc.importNode(child, true));
		}
		doc.appendChild(root);
		// Resolves to the inherited doConfigure(Element, LoggerRepository) overload, not to this
		// method.
		doConfigure(root, repo);
	}

	/**
	 * @return the loggers that this configurator has configured, by name
	 */
	public Map<String, Logger> getLoggers() {
		synchronized (loggers) {
			// The copy lets callers iterate without the lock while a later configuration adds
			// entries.
			return new LinkedHashMap<String, Logger>(loggers);
		}
	}

	private LoggerRepository repository() {
		return repo != null ? repo : LogManager.getLoggerRepository();
	}

	@Override
	protected void parseCategory(Element loggerElement) {
		super.parseCategory(loggerElement);
		// The name is substituted just as the parent substitutes it, so the key matches the logger
		// the parent configured.
		String name = subst(loggerElement.getAttribute("name"));
		synchronized (loggers) {
			// A repeated name replaces the earlier logger but keeps its first position in the
			// LinkedHashMap.
			loggers.put(name, repository().getLogger(name));
		}
	}

	@Override
	protected void parseRoot(Element rootElement) {
		super.parseRoot(rootElement);
		Logger root = repository().getRootLogger();
		synchronized (loggers) {
			loggers.put(root.getName(), root);
		}
	}

	@Override
	protected String subst(String value) {
		// Per the converter's test, ${name} is looked up in env and its defaults, then in system
		// properties, recursively; a null value stays null.
		return SystemPropertyConverter.convert(value, env);
	}
}
