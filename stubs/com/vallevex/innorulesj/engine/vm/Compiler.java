/*
 * Stand-in for the rule engine's compiler, which is not part of this source. An expression is a
 * JEXL expression whose variables are the IDs, names or aliases of the repository's items and rules;
 * compiling checks its syntax and its names, gives its type where the text shows it, and yields one
 * EXPR instruction with the parsed script (one per result, then RESULTS, for <code>(a) | (b)</code>).
 */
package com.vallevex.innorulesj.engine.vm;

import com.vallevex.innorulesj.abstractcompiler.Type;
import com.vallevex.innorulesj.engine.vm.compiler.v1.V1Instructions;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.EXPR;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.RESULTS;
import com.vallevex.innorulesj.exceptions.CompileException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.IRepository;
import com.vallevex.innorulesj.repository.Item;
import com.vallevex.innorulesj.repository.Repository;
import com.vallevex.innorulesj.repository.Rule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;

public class Compiler {

	static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).safe(false).create();

	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
	private static final Pattern STRING = Pattern.compile("'[^'\\\\]*'|\"[^\"\\\\]*\"");
	private static final Pattern NAME = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*");

	private final IRepository repo;
	private Instructions instructions;
	private Type type;

	Compiler(IRepository repo) {
		this.repo = repo;
	}

	/**
	 * Compiles an expression, or the results of a rule with several returns written as
	 * <code>(a) | (b)</code>.
	 */
	public void compile(String src) throws RuleRuntimeException {
		String text = src.trim();
		// The callers end every source with ';'.
		while (text.endsWith(";"))
			text = text.substring(0, text.length() - 1).trim();
		if (text.length() == 0) throw new CompileException("The expression is empty.");

		List<String> parts = splitResults(text);
		if (parts != null) {
			V1Instructions inst = new V1Instructions();
			for (int i = 0; i < parts.size(); i++) {
				compile(parts.get(i));
				inst.appendInstructions(instructions);
			}
			inst.addInstruction(RESULTS.RESULTS);
			inst.addObject(Integer.valueOf(parts.size()));
			instructions = inst;
			type = new Type(Type.UNKNOWN);
			return;
		}

		JexlScript script;
		try {
			script = JEXL.createScript(text);
		} catch (JexlException e) {
			throw new CompileException("Syntax error in the expression '" + text + "': " + e.getMessage());
		}
		Type nameType = null;
		for (Iterator<List<String>> itr = script.getVariables().iterator(); itr.hasNext();) {
			String name = itr.next().get(0);
			nameType = typeOf(name);
			if (nameType == null) throw new CompileException("Unknown item or rule '" + name + "' in the expression '" + text + "'.");
		}

		if (NUMBER.matcher(text).matches()) type = new Type(Type.NUMBER);
		else if (STRING.matcher(text).matches()) type = new Type(Type.STRING);
		else if (text.equals("true") || text.equals("false")) type = new Type(Type.BOOLEAN);
		else if (NAME.matcher(text).matches() && nameType != null && nameType.getType() >= Type.NUMBER && nameType.getType() <= Type.BOOLEAN) type = nameType;
		else type = new Type(Type.UNKNOWN);

		V1Instructions inst = new V1Instructions();
		inst.addInstruction(EXPR.EXPR);
		inst.addObject(script);
		instructions = inst;
	}

	/**
	 * Compiles more code for the list whose context is given; the result is the same as compile().
	 */
	public void compile(String src, Object context) throws RuleRuntimeException {
		compile(src);
	}

	public Instructions getInstructions() {
		return instructions;
	}

	public Type getExpressionType() {
		return type;
	}

	/**
	 * The parts of <code>(a) | (b) | ...</code> without their parentheses, or null when the text is
	 * not of that form.
	 */
	static List<String> splitResults(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int depth = 0, start = 0;
		char quote = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == '\\') i++;
				else if (c == quote) quote = 0;
			} else if (c == '\'' || c == '"') quote = c;
			else if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (c == '|' && depth == 0) {
				if (i + 1 < text.length() && text.charAt(i + 1) == '|') return null;
				parts.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(text.substring(start).trim());
		if (parts.size() < 2) return null;
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			if (!part.startsWith("(") || !part.endsWith(")") || !enclosed(part)) return null;
			parts.set(i, part.substring(1, part.length() - 1));
		}
		return parts;
	}

	/**
	 * Whether the first parenthesis of the text closes at its end.
	 */
	private static boolean enclosed(String part) {
		int depth = 0;
		char quote = 0;
		for (int i = 0; i < part.length(); i++) {
			char c = part.charAt(i);
			if (quote != 0) {
				if (c == '\\') i++;
				else if (c == quote) quote = 0;
			} else if (c == '\'' || c == '"') quote = c;
			else if (c == '(') depth++;
			else if (c == ')' && --depth == 0) return i == part.length() - 1;
		}
		return false;
	}

	/**
	 * The type of the item or rule of that ID, name or alias, or null when there is none.
	 */
	private Type typeOf(String name) {
		Item item = Repository.findItem(repo, name);
		if (item != null) return new Type(item.getType());
		Rule rule = Repository.findRule(repo, name);
		if (rule != null) return new Type(rule.getReturnCount() > 0 ? rule.getReturnType(0) : Type.UNKNOWN);
		return null;
	}
}
