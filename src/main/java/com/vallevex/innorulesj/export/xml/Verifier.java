/*
 * Command-line check that a database rule repository and an XML rule repository hold the same
 * rules. main collects options, then takes each parameter declared in the configuration from the
 * command line. Failing that, it prompts, with a same-named system property or the declared
 * default as the default. The values, layered over the system properties, initialize an
 * InitializerChain together with the same configuration. After that, the repositories named db and
 * xml are fetched from RepositoryManager. Timestamps, rule counts and each pair of rules are then
 * compared, and the first difference ends the run with an exception.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.innorulesj.repository.Repository;
import com.vallevex.innorulesj.repository.RepositoryManager;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.utility.initializer.InitializerChain;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

public class Verifier {

	public static void main(String[] args) throws Exception {
		HashMap<String, String> argMap = parseArgs(args);

		if (!argMap.containsKey("--help")) {
			String configUri = argMap.get("--config");
			ArrayList<Parameter> params = parseParams(configUri);
			HashMap<String,String> envValues = new HashMap<String, String>();
			for (Parameter param : params) {
				String value = argMap.get(param.name);
				// An option given with no value maps to an empty string, which is not null, so it
				// is stored as is and no prompt appears.
				if (value == null) {
					value = readInput(param.prompt, System.getProperty(param.name,
							param.defaultValue), param.mask);
				}
				// Null here means the entry was blank and there was neither a system property nor
				// a declared default; the parameter is then left out of env.
				if (value != null) {
					envValues.put(param.name, value);
				}
			}
			// System properties act as defaults, so they answer any key not set here, and entered
			// values win over them.
			Properties env = new Properties(System.getProperties());
			env.putAll(envValues);
			verify(configUri, env);
		} else {
			printHelp(argMap.get("--config"));
		}
	}

	/**
	 * With a console, masked input is read without echo. Without one, a line is read from standard
	 * input through one Scanner shared by every prompt, so none loses what an earlier one buffered.
	 * A null read or an empty entry gives defaultValue.
	 */
	private static String readInput(String prompt, String defaultValue,
			boolean mask) {
		String s = null;
		Console console = System.console();
		if (console != null) {
			System.out.print(new StringBuilder("Enter ").append(prompt)
					.toString());
			if (defaultValue != null)
				System.out.print(new StringBuilder("(default:").append(
						defaultValue).append(")").toString());
			System.out.print(": ");
			if (mask) {
				s = new String(console.readPassword());
			} else {
				s = console.readLine();
			}
		} else {
			if (scanner == null)
				scanner = new Scanner(System.in);
			System.out.print(new StringBuilder("Enter ").append(prompt)
					.toString());
			if (defaultValue != null)
				System.out.print(new StringBuilder("(default:").append(
						defaultValue).append(")").toString());
			System.out.print(": ");
			s = scanner.nextLine();
		}
		return s != null && s.trim().length() > 0 ? s.trim() : defaultValue;
	}

	/**
	 * Created on first use when no console is present, then kept for every later prompt.
	 */
	private static Scanner scanner;

	private static void printHelp(String config) throws Exception {
		String s = "java [[option=value] ...]\n"
				+ "    Options:\n"
				+ "        --help   Prints help\n"
				+ "        --config Specifies configuration file";
		System.out.println(s);
		// Reads the same configuration a run would, so the listed options match what main would
		// prompt for.
		ArrayList<Parameter> params = parseParams(config);
		if (params.size() > 0) {
			System.out.println("    Configuratio file dependent options: ");
			for (Parameter param : params) {
				// Printed with one dash, the form parseArgs strips down to the bare parameter
				// name.
				System.out.print("        -");
				System.out.print(param.name);
				System.out.print(": ");
				System.out.println(param.prompt);
			}
		}		
	}

	/**
	 * Splits each argument at its first '='. For example, "--config=x" is stored under "--config",
	 * and "-port=1521" under "port" with value "1521". An argument without '=' gets an empty
	 * value. Arguments with no leading dash are skipped, and a repeated key keeps its last value.
	 */
	private static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String s : args) {
			int index = s.indexOf('=');
			if (s.startsWith("--")) {
				if (index == -1) {
					map.put(s, "");
				} else {
					map.put(s.substring(0, index), s.substring(index + 1));
				}
			} else if (s.startsWith("-")) {
				if (index == -1) {
					map.put(s.substring(1), "");
				} else {
					map.put(s.substring(1, index), s.substring(index + 1));
				}
			} else {
				continue;
			}
		}
		return map;
	}

	private static class Parameter {
		private final String name;
		private final String defaultValue;
		private final boolean mask;
		private final String prompt;

		public Parameter(String name, String defaultValue, boolean mask,
				String prompt) {
			super();
			this.name = name;
			this.defaultValue = defaultValue;
			this.mask = mask;
			this.prompt = prompt;
		}
	}

	/**
	 * A null URI means classpath:com/vallevex/innorulesj/export/xml/verifier.xml, taken from
	 * this class's package. Any URI without the classpath: prefix must be absolute so it can be
	 * turned into a URL.
	 */
	private static Reader openConfiguration(String configUri) throws Exception {
		if (configUri == null) {
			configUri = new StringBuilder("classpath:")
					.append(Verifier.class.getPackage().getName().replace('.',
							'/')).append("/verifier.xml").toString();
		}
		Reader in;
		if (configUri.startsWith("classpath:")) {
			InputStream resource = Verifier.class.getClassLoader()
					.getResourceAsStream(
							configUri.substring("classpath:".length()));
			// A missing classpath resource is reported here as an exception naming the URI.
			if (resource != null) {
				in = new InputStreamReader(resource);
			} else {
				throw new Exception(new StringBuilder("No resource found: ")
						.append(configUri).toString());
			}
		} else {
			in = new BufferedReader(new InputStreamReader(new URI(configUri)
					.toURL().openStream()));
		}
		return in;
	}

	private static ArrayList<Parameter> parseParams(String configUri)
			throws Exception {
		ArrayList<Parameter> params = new ArrayList<Parameter>();
		Reader in = openConfiguration(configUri);
		try {
			XMLInputFactory factory = XMLInputFactoryLoader
					.newInputFactory(Verifier.class);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			StAXOMBuilder builder = new StAXOMBuilder(reader);
			OMElement nodeRoot = builder.getDocumentElement();
			OMElement nodeParams = nodeRoot.getFirstChildWithName(new QName(
					"params"));
			// A configuration without a params element under the root yields an empty list, so
			// nothing is prompted and help lists no extra options.
			if (nodeParams != null) {
				QName qName = new QName("name");
				QName qDefault = new QName("default");
				QName qMask = new QName("mask");
				QName qPrompt = new QName("prompt");
				Iterator itr = nodeParams.getChildrenWithName(new QName(
						"param"));
				while (itr.hasNext()) {
					OMElement nodeParam = (OMElement) itr.next();
					String name = nodeParam.getAttributeValue(qName);
					String defaultValue = nodeParam.getAttributeValue(qDefault);
					String mask = nodeParam.getAttributeValue(qMask);
					String prompt = nodeParam.getAttributeValue(qPrompt);
					// Entries lacking a name attribute are skipped. A missing mask attribute
					// counts as false, and so does any value other than "true" in any letter case.
					if (name == null) {
						continue;
					}
					params
							.add(new Parameter(name, defaultValue, (mask != null) ? Boolean
									.parseBoolean(mask)
									: false, prompt));
				}
			}
		} finally {
			// Close errors are swallowed so they cannot hide an exception thrown while parsing.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return params;
	}
	
	/**
	 * One chain for the whole process: initialized at the start of verify and destroyed once every
	 * rule has passed.
	 */
	private static final InitializerChain theOne = new InitializerChain();
	private static void verify(String configUri, Properties env) throws Exception {
		Reader in = openConfiguration(configUri);
		try {
			theOne.initialize(in, env);
		} finally {
			try {
				in.close();
			} catch (Exception e) {			
			}
		}
		Repository repoDB = (Repository) RepositoryManager.get("db").getManageableRepository();
		Repository repoXML = (Repository) RepositoryManager.get("xml").getManageableRepository();
		System.out.println("Checking timestamp...");
		// The DB timestamp defaults to an empty string, while a null XML timestamp never equals
		// it, so that case counts as a mismatch.
		if (repoDB.getProperty("TIMESTAMP", "").equals(repoXML.getProperty("TIMESTAMP"))) {
			System.out.println("Timestamp check OK.");
			Map rulesDB = repoDB.getRules();
			Map rulesXML = repoXML.getRules();
			if (rulesDB.size() != rulesXML.size()) {
				throw new Exception("Count of rules..");
			}
			System.out.println("Passed: rule count");
			// Rules are paired by iteration position, not by ID, so both maps must iterate in the
			// same order for matching rules to meet.
			Iterator itrDB = rulesDB.values().iterator();
			Iterator itrXML = rulesXML.values().iterator();
			while(itrDB.hasNext() && itrXML.hasNext()) {
				Rule ruleDB = (Rule)itrDB.next();
				Rule ruleXML = (Rule)itrXML.next();
			    // Rule.equals decides the match, and the first unequal pair stops the run, naming
			    // that rule's XML ID.
			    if (!ruleDB.equals(ruleXML)) {
			    		throw new Exception(new StringBuilder("ERROR. RULE: ").append(ruleXML.getID()).toString());
			    }
			    System.out.println(new StringBuilder("Passed. RULE: ").append(ruleXML.getID()).toString());
			}
			theOne.destroy();
		} else {
			throw new Exception("Timstamp mismatch.");
		}
	}

}
