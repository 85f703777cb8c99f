/*
 * Acts as a rule change listener that, in init, looks up a listener by the "ref-name" parameter in
 * RuleChangeListenerManager and then forwards each call to it. init must run before any other
 * method. rollbackChange is forwarded only when the found listener supports the extended
 * interface.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.RuleChangeListener;
import com.vallevex.innorulesj.builder.RuleChangeListenerEx;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Properties;

public class RuleChangeListenerDelegate implements RuleChangeListenerEx {
	private RuleChangeListener listener;
	private boolean isExt;

	public void init(BuilderService builder, Properties params)
			throws BuilderException {
		String name = params.getProperty("ref-name");
		if (name == null) {
			throw new BuilderException("RuleChangeListener-Ref name is not provided.");
		}
		RuleChangeListener listener = RuleChangeListenerManager.get(name);
		if (listener == null) {
			throw new BuilderException(MessageFormat.format("Rule change listener not found. Name: {0}", new Object[]{name}));
		}
		this.listener = listener;
		// Checked once in init so rollbackChange can skip plain listeners; the full params,
		// ref-name included, are passed on to the target.
		isExt = (this.listener instanceof RuleChangeListenerEx);
		this.listener.init(builder, params);
	}

	public void destroy(BuilderService builder) {
		this.listener.destroy(builder);
	}

	public boolean onPrepareChange(String clazz, Collection items, Connection conn, boolean ignoreError, Collection warnings) throws BuilderException {
		return this.listener.onPrepareChange(clazz, items, conn, ignoreError, warnings);
	}

	public void onChanged(String clazz, Collection items, Collection warnings) {
		this.listener.onChanged(clazz, items, warnings);
	}

	public void rollbackChange(Collection warnings)
	{
		// For a listener without the extended interface, rollback does nothing.
		if (this.isExt)
			((RuleChangeListenerEx)this.listener).rollbackChange(warnings);
	}
}
