/*
 * Describes one callback service call: its name and timeout, the named input expressions to
 * evaluate, and the output names to read back. The lists start empty and are filled in call order
 * by addInputParam and addOutputParam.
 */
package com.vallevex.innorulesj.repository;

import java.util.ArrayList;

/**
 * A callback rule: a service of the calling application, given input parameters and answering
 * outputs.
 */
public class CallbackRule {

	public final String serviceName;
	public final short timeout;
	public final ArrayList<InputParam> inputs = new ArrayList<InputParam>();
	public final ArrayList<String> outputs = new ArrayList<String>();

	public CallbackRule(String serviceName, short timeout) {
		this.serviceName = serviceName;
		this.timeout = timeout;
	}

	public void addInputParam(String name, String text) {
		inputs.add(new InputParam(name, text));
	}

	public void addOutputParam(String name) {
		outputs.add(name);
	}

	public static class InputParam {
		public final String name;
		public final Expression expr;

		/**
		 * Only the expression text is kept here; its data stays null until something compiles it.
		 */
		InputParam(String name, String text) {
			this.name = name;
			this.expr = new Expression(text);
		}
	}
}
