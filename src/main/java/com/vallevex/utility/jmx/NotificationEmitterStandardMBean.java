/*
 * Joins StandardMBean with a NotificationBroadcasterSupport, so that a subclass both exposes the
 * attributes of its MBean interface and sends notifications. The listener methods pass straight to
 * the broadcaster, each notification gets the next number of a counter, and getMBeanInfo adds the
 * subclass's notification list to what StandardMBean reports.
 */
package com.vallevex.utility.jmx;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.StandardMBean;

/**
 * A standard MBean that also sends notifications. The source of a notification is this object, so
 * that the MBean server replaces it with the MBean's ObjectName.
 */
public abstract class NotificationEmitterStandardMBean extends StandardMBean implements NotificationEmitter {

	private final NotificationBroadcasterSupport noti = new NotificationBroadcasterSupport();
	/**
	 * Starts at 0 and grows by one per notification; getAndIncrement gives concurrent senders
	 * distinct numbers.
	 */
	private final AtomicLong nextEventSequence = new AtomicLong();

	protected NotificationEmitterStandardMBean(Class<?> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	/**
	 * Consulted by getMBeanInfo each time the MBean info is asked for.
	 */
	public abstract MBeanNotificationInfo[] getNotificationInfo();

	public void sendNotification(final String type, final String message) {
		sendNotification(type, message, null);
	}

	/**
	 * The timestamp is the wall-clock time in milliseconds; userData may be null.
	 */
	public void sendNotification(final String type, final String message, final Object userData) {
		final Notification event = new Notification(type, this,
				this.nextEventSequence.getAndIncrement(), System.currentTimeMillis(), message);
		event.setUserData(userData);
		// With the broadcaster's default executor, each matching listener runs on the sending
		// thread.
		this.noti.sendNotification(event);
	}

	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
		this.noti.addNotificationListener(listener, filter, handback);
	}

	/**
	 * Removes every registration of the listener; throws ListenerNotFoundException when it has
	 * none.
	 */
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		this.noti.removeNotificationListener(listener);
	}

	/**
	 * Removes only the registration with this exact listener, filter and handback.
	 */
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
		this.noti.removeNotificationListener(listener, filter, handback);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		final MBeanInfo mbi = super.getMBeanInfo();
		// StandardMBean lists no notifications, so the MBeanInfo is built again with them.
		return new MBeanInfo(mbi.getClassName(), mbi.getDescription(), mbi.getAttributes(), mbi.getConstructors(),
				mbi.getOperations(), getNotificationInfo(), mbi.getDescriptor());
	}
}
