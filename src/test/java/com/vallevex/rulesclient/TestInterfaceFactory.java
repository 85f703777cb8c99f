package com.vallevex.rulesclient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A factory for the pool tests: its connections answer execute(RuleReq, int) with one row of the
 * server entry's name and the class of the callback service named by the rule code. The entries
 * named in {@link #down} make no connections, and their connections are not available.
 */
public class TestInterfaceFactory implements InterfaceFactory {

	public static final Set<String> down = Collections.synchronizedSet(new HashSet<String>());
	public static final Set<String> destroyed = Collections.synchronizedSet(new HashSet<String>());

	private String name;

	public void initialize(String propPrefix, Properties props) {
		name = props.getProperty(propPrefix + ".NAME");
	}

	public RulesInterface createInterface(final CallbackRegistry cbr) throws RulesException {
		if (down.contains(name)) throw new RulesException(RulesException.CONNECTION, name + " is down");
		return (RulesInterface) Proxy.newProxyInstance(RulesInterface.class.getClassLoader(), new Class[] { RulesInterface.class },
				new InvocationHandler() {
					private boolean closed;

					public Object invoke(Object proxy, Method method, Object[] args) {
						String m = method.getName();
						if (m.equals("close")) closed = true;
						else if (m.equals("isClosed")) return Boolean.valueOf(closed);
						else if (m.equals("available")) return Boolean.valueOf(!closed && !down.contains(name));
						else if (m.equals("execute")) {
							ResultSet rs = new ResultSet(new String[] { "SERVER", "CALLBACK" }, new int[] { 2, 2 });
							rs.addRow(new Object[] { name, cbr.getServiceClass(((RuleReq) args[0]).getRuleCode()) });
							return rs;
						} else if (m.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
						else if (m.equals("equals")) return Boolean.valueOf(proxy == args[0]);
						return null;
					}
				});
	}

	public void destroy() {
		destroyed.add(name);
	}
}
