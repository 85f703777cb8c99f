package com.vallevex.management.server;

import com.vallevex.utility.jmx.Notifiable;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

/**
 * MXBean interface of the RemoteMBeanServerManager.
 * 
 */
public interface RemoteMBeanServerManagerMxBean extends Notifiable {
	/**
	 * Start up this server manager.
	 * 
	 * @throws IllegalStateException Maybe already started.
	 * @throws ChannelException IP address binding failed.
	 */
	void startup() throws java.lang.Exception;
	
	/**
	 * Shut down this server manager.
	 * 
	 * @throws InterruptedException Interruption occured during shutting down.
	 */
	void shutdown() throws InterruptedException;
	
	/**
	 * Disconnect a remote MBean server.
	 * 
	 * @param remoteAddress string notation of the remote address of the MBean server.
	 */
	void disconnectRemoteMBeanServer(String remoteAddress) throws InterruptedException;
	
	/**
	 * Get the list of the pending calls of the specified remote MBean server.
	 * The call information is represented in composite data.
	 * The composite type has the following items.
	 * <ul>
	 *   <li>threadId (long): id of the thread executing the call.</li>
	 *   <li>id (string): the id of the call.</li>
	 * </ul>
	 * 
	 * @param remoteAddress string notation of the remote address of the server.
	 * @return the calls.
	 * @throws OpenDataException creation failure of the composite data.
	 */
	CompositeData[] getPendingCalls(String remoteAddress) throws OpenDataException;
	
	/**
	 * Cancel a specified call.
	 * 
	 * @param remoteAddress string notation of the remote address of the server.
	 * @param uuid the id of the call.
	 */
	void cancelPendingCall(String remoteAddress, String uuid);
	
	/**
	 * Obtains whether this server stared.
	 * 
	 * @return true if started.
	 */
	boolean isStarted();
	
	/**
	 * Obtains the addess which this server manager binds.
	 * 
	 * @return the address or {@code null} if it binds as a wildcard.
	 */
	String getAddress();
	
	/**
	 * Obtains the port which this server manager binds.
	 * 
	 * @return the port.
	 */
	int getPort();
	
	/**
	 * Obtains the request timeout value in milliseconds.
	 * 
	 * @return the timeout in milliseconds.
	 */
	long getRequestTimeoutMillis();
	
	/**
	 * Set timeout value of connecting requests from remote MBean servers.
	 * 
	 * @param requestTimeoutMillis timeout value in milliseconds.
	 * @throws IllegalArgumentException negative request timeout value specified.
	 */
	void setRequestTimeoutMillis(long requestTimeoutMillis) throws IllegalArgumentException;
	
	/**
	 * Obtain the list of remote MBean servers.
	 * 
	 * @return the list of RemoteMBeanServer objects.
	 * @throws OpenDataException creation failure of the composite data.
	 */
	CompositeData[] getRemoteMBeanServers() throws OpenDataException;
}
