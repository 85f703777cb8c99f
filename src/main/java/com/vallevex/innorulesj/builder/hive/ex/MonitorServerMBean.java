package com.vallevex.innorulesj.builder.hive.ex;

import javax.management.openmbean.CompositeData;

/**
 * <p>The interface of the MBean of Connection Monitor Server module.</p>
 */
public interface MonitorServerMBean {

	/**
	 * <p>Retrieve current connection clients.
	 * each item has the following fields:
	 * classID CharSequence
	 * clientID CharSequence
	 * remoteAddress CharSequence
	 * @return list of current connections
	 */
	public CompositeData[] getClients();

	/**
	 * Returns one item with fields address, a host address string, and port, an int.
	 */
	public CompositeData getConnectorConfig();

	/**
	 * <p>Retrive current clusters.
	 * each item has the following fields:
	 * classID
	 * clientID
	 * int Clients threshold
	 * @return list of clusters
	 */
	public CompositeData[] getClusters();

}
