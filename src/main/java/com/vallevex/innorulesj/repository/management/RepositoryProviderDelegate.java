/*
 * Answers management queries by asking the provider for its current repository on every call, so
 * each figure reflects whatever repository the provider holds at that moment.
 */
package com.vallevex.innorulesj.repository.management;

import com.vallevex.innorulesj.repository.IRepository;
import com.vallevex.innorulesj.repository.RepositoryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The MBean of a repository provider: what its repository holds now.
 */
public class RepositoryProviderDelegate implements RepositoryProviderDelegateMBean {

	private final RepositoryProvider provider;

	public RepositoryProviderDelegate(RepositoryProvider provider) {
		this.provider = provider;
	}

	public String getName() {
		return provider.getName();
	}

	public String[] getProperties() {
		IRepository repo = provider.getRepository();
		ArrayList<String> list = new ArrayList<String>();
		for (Iterator itr = repo.propertyKeys(); itr.hasNext();) {
			String key = String.valueOf(itr.next());
			list.add(key + "=" + repo.getProperty(key));
		}
		// Sorted so the name=value lines come out in a stable order whatever the key iteration
		// order.
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Advances the iterator to its end, counting elements; the iterator is used up afterwards.
	 */
	private static int count(Iterator itr) {
		int n = 0;
		for (; itr.hasNext(); itr.next())
			n++;
		return n;
	}

	public int getRuleCount() {
		return count(provider.getRepository().listRules());
	}

	public int getItemCount() {
		return count(provider.getRepository().listItems());
	}

	public String getMonitor() {
		// Null when the provider has no monitor.
		return provider.getMonitor() == null ? null : provider.getMonitor().getConnectString();
	}
}
