package com.vallevex.innorulesj.repository.management;

/**
 * The management interface of a repository provider.
 */
public interface RepositoryProviderDelegateMBean {

	String getName();

	/**
	 * @return the repository properties as name=value
	 */
	String[] getProperties();

	int getRuleCount();

	int getItemCount();

	/**
	 * @return the connect string of the repository's monitor, or null without a monitor
	 */
	String getMonitor();
}
