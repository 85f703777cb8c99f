/*
 * Exposes the monitor server over JMX as a standard bean. Reads of connected clients, configured
 * clusters and the listening address are answered from the live server and its configuration. Each
 * row is packed into a CompositeData of a type built once at class load. Listener management is
 * delegated to a NotificationBroadcasterSupport, and getMBeanInfo is overridden so the declared
 * notification types appear in the bean's metadata. Descriptions come from the message bundle.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.innorulesj.builder.BuilderService;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.AttributeNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * <p>Implementation of the MBean of Connection Monitor Server module.</p>
 */
class MonitorServerMBeanImpl extends StandardMBean implements MonitorServerMBean, NotificationEmitter {

	/**
	 * Declares four notification types: connection events, plus the error and warning types that
	 * the monitor server sends.
	 */
	private static final MBeanNotificationInfo[] EVENTS = new MBeanNotificationInfo[]{
		new MBeanNotificationInfo(new String[]{"monitor-connected", "monitor-closed"}, "com.vallevex.innorulesj.builder.hive.MonitorServer.CONNECTION_EVENT", Messages.get("mbean.19")),
		new MBeanNotificationInfo(new String[]{"monitor-error", "monitor-warn"}, "com.vallevex.innorulesj.builder.hive.MonitorServer.ERROR", Messages.get("mbean.20")),
	};
	/**
	 * Item names in each row map must match these types exactly, or building the
	 * CompositeDataSupport throws OpenDataException.
	 */
	private static final CompositeType typeClientInformation; 
	private static final CompositeType typeClusterInformation;
	private static final CompositeType typeConnectorConfig;

	// variables
	private final MonitorServer ms;
	/**
	 * Holds the registered listeners. The NotificationEmitter methods below only delegate to it.
	 */
	private final NotificationBroadcasterSupport noti = new NotificationBroadcasterSupport();
	/**
	 * Starts at 0 and is shared across threads, so each notification gets a distinct sequence
	 * number in increasing order.
	 */
	private final AtomicLong nextEventSequence = new AtomicLong();

	static {
		// An invalid type definition fails class initialization, so the bean cannot be constructed
		// at all.
		try {
			typeClientInformation = new CompositeType("ClientInformation", Messages.get("mbean.2"),
					new String[]{
						"classID",
						"clientID",
						"remoteAddress",
					},
					new String[]{
							Messages.get("mbean.3"),
							Messages.get("mbean.4"),
							Messages.get("mbean.5"),
					},
					new OpenType[]{
							SimpleType.STRING,
							SimpleType.STRING,
							SimpleType.STRING,
					});
			typeClusterInformation = new CompositeType("ClusterInformation", Messages.get("mbean.13"),
					new String[]{
						"classID",
						"clientID",
						"count",
					},
					new String[]{
							Messages.get("mbean.3"),
							Messages.get("mbean.4"),
							Messages.get("mbean.14"),
					},
					new OpenType[]{
							SimpleType.STRING,
							SimpleType.STRING,
							SimpleType.INTEGER,
					});
			typeConnectorConfig = new CompositeType("ConnectorConfig", Messages.get("mbean.16"),
					new String[]{"address", "port"},
					new String[]{
							Messages.get("mbean.17"),
							Messages.get("mbean.18"),
					},
					new OpenType[]{
							SimpleType.STRING,
							SimpleType.INTEGER,
					});
		} catch (final OpenDataException ode) {
			throw new RuntimeException(ode.getMessage(), ode);
		}
	}

	MonitorServerMBeanImpl(final MonitorServer ms) throws NotCompliantMBeanException {
		// The interface passed here defines the attributes that StandardMBean derives by
		// reflection: Clients, ConnectorConfig and Clusters.
		super(MonitorServerMBean.class);
		this.ms = ms;
	}

	public CompositeData[] getClients() {
		final ArrayList<CompositeData> arr = new ArrayList<CompositeData>();
		final SessionManager sm = this.ms.getSessionManager();
		// The read lock is held while the cluster map is walked, and it is released in finally
		// even if building a row fails.
		final ReentrantReadWriteLock.ReadLock rl = sm.getClusterLock();
		rl.lock();
		try {
			final HashMap<String, ArrayList<SessionManager.MonitorClient>> clusters = sm.getClusters();
			// Map keys are system names and become classID. Each client of a system gives one row,
			// so two systems with 2 and 1 clients give 3 rows.
			for (final Map.Entry<String, ArrayList<SessionManager.MonitorClient>> entry : clusters.entrySet() ) {
				final String system = entry.getKey();
				final ArrayList<SessionManager.MonitorClient> cluster = entry.getValue();
				for ( final SessionManager.MonitorClient cl : cluster ) {
					final HashMap row = new HashMap();
					row.put("classID", system);
					row.put("clientID", cl.getId());
					row.put("remoteAddress", cl.getAddress().toString());
					arr.add(new CompositeDataSupport(typeClientInformation, row));
				}
			}
		} catch ( final OpenDataException ode ) {
			throw new RuntimeException(ode.getMessage(), ode);
		} finally {
			rl.unlock();
		}
		// An empty map yields an empty array, not null.
		return arr.toArray(new CompositeData[0]);
	}

	public CompositeData getConnectorConfig() {
		final InetSocketAddress address = this.ms.getConfig().getAddress();
		final HashMap row = new HashMap();
		// Reports the numeric IP address, not the host name used in the bean's object name. The
		// port boxes to Integer to match the INTEGER item type.
		row.put("address", address.getAddress().getHostAddress());
		row.put("port", address.getPort());
		try {
			return new CompositeDataSupport(typeConnectorConfig, row);
		} catch ( final OpenDataException ode ) {
			throw new RuntimeException(ode.getMessage(), ode);
		}
	}

	/**
	 * Lists dev clusters, then prod clusters, each labelled with its system's name. Unlike
	 * getClients, it reads the configuration rather than live connections and takes no lock.
	 */
	public CompositeData[] getClusters() {
		final ArrayList<CompositeData> arr = new ArrayList<CompositeData>();
		try {
			final BuilderService.System devSystem = this.ms.getBuilderService().getDevSystem();
			final Iterator<ServerConfig.ClusterConfig> itr = this.ms.getConfig().getDevClusters();
			while ( itr.hasNext() ) {
				final ServerConfig.ClusterConfig cluster = itr.next();
				final HashMap row = new HashMap();
				row.put("classID", devSystem.getName());
				row.put("clientID", cluster.getEngineID());
				row.put("count", cluster.getCount());
				arr.add(new CompositeDataSupport(typeClusterInformation, row));
			}
			final BuilderService.System prodSystem = this.ms.getBuilderService().getProdSystem();
			final Iterator<ServerConfig.ClusterConfig> itr1 = this.ms.getConfig().getProdClusters();
			while ( itr1.hasNext() ) {
				final ServerConfig.ClusterConfig cluster = itr1.next();
				final HashMap row = new HashMap();
				row.put("classID", prodSystem.getName());
				row.put("clientID", cluster.getEngineID());
				row.put("count", cluster.getCount());
				arr.add(new CompositeDataSupport(typeClusterInformation, row));
			}
		} catch ( final OpenDataException ode ) {
			throw new RuntimeException(ode.getMessage(), ode);
		}
		return arr.toArray(new CompositeData[0]);
	}

	@Override
	public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// Two dotted attribute names are answered directly from the configured address. Any other
		// name goes to StandardMBean, which resolves it through the interface getters.
		if ( attribute.equals("Tcpip.Address") ) {
			return this.ms.getConfig().getAddress().getAddress().getHostAddress();
		} else if ( attribute.equals("Tcpip.Port") ) {
			return this.ms.getConfig().getAddress().getPort();
		}
		return super.getAttribute(attribute);
	}

	public void addNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) throws IllegalArgumentException {
		this.noti.addNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(final NotificationListener listener) throws ListenerNotFoundException {
		this.noti.removeNotificationListener(listener);
	}

	public void removeNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) throws ListenerNotFoundException  {
		this.noti.removeNotificationListener(listener, filter, handback);
	}

	/**
	 * Returns the shared static array itself.
	 */
	public MBeanNotificationInfo[] getNotificationInfo() {
		return EVENTS;
	}

	/**
	 * The source is the bean itself, and each call stamps the next sequence number and the current
	 * time. For example, the third notification sent carries sequence 2.
	 */
	public void sendNotification(final String type, final String message) {
		final Notification event = new Notification(type, this,
				this.nextEventSequence.getAndIncrement(), System.currentTimeMillis(), message);
		this.noti.sendNotification(event);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		// Rebuilt with the same class, description, attributes, constructors and operations, so
		// that the notification list is always EVENTS.
		final MBeanInfo mbi = super.getMBeanInfo();
		return new MBeanInfo(mbi.getClassName(), mbi.getDescription(), mbi.getAttributes(), mbi.getConstructors(), mbi.getOperations(), EVENTS);
	}

	@Override
	protected String getDescription(final MBeanInfo info) {
		// StandardMBean calls this while building the bean's info; it supplies the bean
		// description from the bundle.
		return Messages.get("mbean.0");
	}

	@Override
	protected String getDescription(final MBeanAttributeInfo info) {
		final String name = info.getName();
		// Attribute names are the interface getter names without the get prefix. Unmatched names
		// keep the default description.
		if ( name.equals("Clients") ) {
			return Messages.get("mbean.11");
		} else if ( name.equals("Clusters") ) {
			return Messages.get("mbean.12");
		} else if ( name.equals("ConnectorConfig") ) {
			return Messages.get("mbean.16");
		}
		return super.getDescription(info);
	}

	/**
	 * This and the remaining overrides only defer to StandardMBean's defaults.
	 */
	@Override
	protected String getDescription(final MBeanOperationInfo info) {
		return super.getDescription(info);
	}

	@Override
	protected int getImpact(final MBeanOperationInfo info) {
		return super.getImpact(info);
	}

	@Override
	protected String getParameterName(final MBeanOperationInfo op, final MBeanParameterInfo param, final int sequence) {
		return super.getParameterName(op, param, sequence);
	}

	@Override
	protected String getDescription(final MBeanOperationInfo op, final MBeanParameterInfo param, final int sequence) {
		return super.getDescription(op, param, sequence);
	}

}
