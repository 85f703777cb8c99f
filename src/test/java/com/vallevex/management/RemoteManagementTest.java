/*
 * These tests run both sides of remote management in one JVM over 127.0.0.1. A
 * ManagementInitializer with an mbs-proxy plays the runtime "rt" in group "G" and connects to a
 * manager host and port. A RemoteMBeanServerManagerInitializer named "m" plays the manager and
 * listens on that port. start picks a fresh port, configures the runtime and then the manager;
 * remote() waits until the proxy has logged on and returns the manager's view of the runtime. The
 * tests call the runtime's MBean server through that view, receive the proxy's status-summary
 * notifications, restart the manager, and check proxy threads, jmx-remote authentication, refused
 * value classes and listener bookkeeping.
 */
package com.vallevex.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.management.server.RemoteMBeanServer;
import com.vallevex.management.server.RemoteMBeanServerManager;
import com.vallevex.management.server.RemoteMBeanServerManagerInitializer;
import com.vallevex.utility.initializer.impl.ManagementInitializer;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.io.InvalidClassException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.stream.XMLInputFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A runtime's <management> with an mbs-proxy and a <remote-mbs-manager>, in one JVM over 127.0.0.1.
 */
public class RemoteManagementTest {

    /**
     * "rt@G" joins the management name and group; the tests also see it as the name of the remote
     * server.
     */
    private static final String PROXY = "InnoRules:category=mbean-server-proxy,name=rt@G";

    private final ManagementInitializer management = new ManagementInitializer();
    private RemoteMBeanServerManagerInitializer manager;
    /**
     * Set in start and reused by startManager, so a restarted manager listens where the proxy
     * reconnects.
     */
    private int port;

    /**
     * Parses text with Axiom into the element that the initializers' configure methods take.
     */
    static OMElement xml(String text) throws Exception {
        return new StAXOMBuilder(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(text))).getDocumentElement();
    }

    @Before
    public void start() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        port = s.getLocalPort();
        s.close();
        // Because HeapStatusCollector is the status collector, the status-summary messages begin
        // with "heap used=". The two intervals of 100 keep reconnects and status reports frequent
        // enough for the test timeouts.
        management.configure(xml("<management name='rt' group='G' create-mbean-server='true'>"
                + "<mbs-proxy reconnect-interval='100' status-collection-interval='100'>"
                + "<mbs-manager host='127.0.0.1' port='" + port + "'/>"
                + "<status-collector class='com.vallevex.utility.initializer.impl.HeapStatusCollector'/>"
                + "</mbs-proxy></management>"), new Properties());
        manager = startManager();
    }

    @After
    public void stop() {
        manager.destroy();
        management.destroy();
    }

    /**
     * Named 'm' so that remote() can look the manager up with getManager("m").
     */
    private RemoteMBeanServerManagerInitializer startManager() throws Exception {
        RemoteMBeanServerManagerInitializer initializer = new RemoteMBeanServerManagerInitializer();
        initializer.configure(xml("<remote-mbs-manager name='m' address='127.0.0.1' port='" + port + "'/>"), new Properties());
        return initializer;
    }

    /**
     * @return the runtime as the manager sees it, once the proxy has logged on
     */
    private static RemoteMBeanServer remote() throws Exception {
        RemoteMBeanServerManager m = RemoteMBeanServerManagerInitializer.getManager("m");
        while (m.getRemoteMBeanServers().length == 0) Thread.sleep(20);
        return m.getRemoteMBeanServers()[0];
    }

    /**
     * Registers a listener on the proxy MBean through the manager and waits up to 10 seconds for
     * its first notification. It then checks the notification's type, source and the heap prefix
     * of its message.
     */
    private static void assertStatusArrives(RemoteMBeanServer remote) throws Exception {
        final BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
        remote.addNotificationListener(new ObjectName(PROXY), new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                received.add(notification);
            }
        }, null, null);
        Notification n = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(n);
        assertEquals("status-summary", n.getType());
        assertEquals(new ObjectName(PROXY), n.getSource());
        assertTrue(n.getMessage(), n.getMessage().startsWith("heap used="));
    }

    @Test(timeout = 30000)
    public void theManagerCallsTheRuntimesMBeanServer() throws Exception {
        RemoteMBeanServer remote = remote();
        assertEquals("rt@G", remote.getName());
        // The default domain comes from the management name, so it is "rt" and not "rt@G".
        assertEquals("rt", remote.getDefaultDomain());
        assertTrue(remote.queryNames(new ObjectName("InnoRules:*"), null).contains(new ObjectName(PROXY)));
        assertEquals(Boolean.TRUE, remote.getAttribute(new ObjectName(PROXY), "Connected"));
        // collectStatus returns the summary text, which includes an MBean count.
        assertTrue(((String) remote.invoke(new ObjectName(PROXY), "collectStatus", null, null)).contains("mbeans="));
        try {
            // An unknown MBean fails with InstanceNotFoundException, just as a local call would.
            remote.getAttribute(new ObjectName("InnoRules:category=none"), "Name");
            fail();
        } catch (InstanceNotFoundException expected) {
        }
    }

    @Test(timeout = 30000)
    public void statusSummariesAreForwardedAndResumeAfterTheManagerComesBack() throws Exception {
        assertStatusArrives(remote());
        // The new manager listens on the same port, so the proxy has to reconnect by itself for
        // the second status check to pass.
        manager.destroy();
        manager = startManager();
        assertStatusArrives(remote());
    }

    @Test(timeout = 30000)
    public void destroyWhileConnectedEndsAndLeavesNoProxyThread() throws Exception {
        assertTrue(remote().getMBeanCount() > 0);
        management.destroy();
        // Each remaining proxy thread, found by the "innojmx-rt@G-" prefix, gets up to 2 seconds
        // to end before the check below.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("innojmx-rt@G-")) t.join(2000);
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertTrue(t.getName(), !t.isAlive() || !t.getName().startsWith("innojmx-rt@G-"));
    }

    @Test(timeout = 30000)
    public void theJmxConnectorServesOnlyTheAccountsOfItsPasswordFile() throws Exception {
        // The runtime from start is destroyed so that one with jmx-remote can be configured in its
        // place; the RMI port is chosen the same way start chooses its port.
        management.destroy();
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int rmi = s.getLocalPort();
        s.close();
        String remote = "<management name='rt' create-mbean-server='true'><jmx-remote host='127.0.0.1' port='" + rmi + "' create-registry='true'>";
        try {
            // Configuring jmx-remote with no password file must throw.
            management.configure(xml(remote + "</jmx-remote></management>"), new Properties());
            fail("a connector without authentication was started");
        } catch (Exception expected) {
        }
        management.configure(xml(remote + "<property name='jmx.remote.x.password.file' value='conf/jmxremote.password'/>"
                + "<property name='jmx.remote.x.access.file' value='conf/jmxremote.access'/></jmx-remote></management>"), new Properties());
        // The URL looks up the connector under the management name "rt" in the RMI registry that
        // create-registry starts on that port.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + rmi + "/rt");
        try {
            JMXConnectorFactory.connect(url).close();
            fail("connected without an account");
        } catch (SecurityException expected) {
        }
        // Uses the credentials of an account listed in conf/jmxremote.password; the default domain
        // then shows the connection reached the runtime.
        JMXConnector c = JMXConnectorFactory.connect(url, Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "admin", "changeit" }));
        assertEquals("rt", c.getMBeanServerConnection().getDefaultDomain());
        c.close();
    }

    public interface ValueMBean {
        Object getValue();
    }

    /**
     * Returns an AtomicLong, which the manager refuses to carry: getAttribute fails with
     * InvalidClassException.
     */
    public static class Value implements ValueMBean {
        public Object getValue() {
            return new AtomicLong(7);
        }
    }

    @Test(timeout = 30000)
    public void aValueOfAClassOutsideTheProtocolIsRefused() throws Exception {
        ObjectName value = new ObjectName("test:type=Value");
        // Registered directly in the runtime's MBean server, which lives in this same JVM.
        MBeanServerLocator.locateMBeanServer().registerMBean(new Value(), value);
        try {
            remote().getAttribute(value, "Value");
            fail();
        } catch (InvalidClassException expected) {
        }
    }

    /**
     * Adds each notification it hears to received.
     */
    private static NotificationListener into(final BlockingQueue<Notification> received) {
        return new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                received.add(notification);
            }
        };
    }

    public interface SlowMBean {
    }

    /**
     * A runtime's MBean that takes a while to add a listener.
     */
    public static class Slow extends NotificationBroadcasterSupport implements SlowMBean {
        /**
         * The 200 ms sleep leaves time for two concurrent adds to overlap. An interrupt during the
         * sleep is restored before the listener is still added.
         */
        public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            super.addNotificationListener(listener, filter, handback);
        }
    }

    private static Slow slow(ObjectName name) throws Exception {
        Slow slow = new Slow();
        MBeanServerLocator.locateMBeanServer().registerMBean(slow, name);
        return slow;
    }

    /**
     * The listener of received hears each of two notifications once.
     */
    private static void assertToldOnce(Slow slow, BlockingQueue<Notification> received) throws Exception {
        slow.sendNotification(new Notification("test", "slow", 1));
        slow.sendNotification(new Notification("test", "slow", 2));
        for (long sequence = 1; sequence <= 2; sequence++) {
            Notification n = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(n);
            assertEquals(sequence, n.getSequenceNumber());
        }
    }

    @Test(timeout = 30000)
    public void listenersAddedAtOnceAreCountedEach() throws Exception {
        final ObjectName name = new ObjectName("test:type=Slow");
        Slow slow = slow(name);
        final RemoteMBeanServer remote = remote();
        final NotificationListener first = into(new LinkedBlockingQueue<Notification>());
        Thread adder = new Thread() {
            public void run() {
                try {
                    // Runs on its own thread so that this add overlaps with the add on the main
                    // thread for the same MBean, both slowed by Slow.
                    remote.addNotificationListener(name, first, null, null);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        adder.start();
        BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
        remote.addNotificationListener(name, into(received), null, null);
        adder.join();
        // Removing the first listener must leave the second in place. If both adds had been
        // counted as one, the second listener would be removed too and would hear nothing.
        remote.removeNotificationListener(name, first);
        assertToldOnce(slow, received);
    }

    @Test(timeout = 30000)
    public void aDroppedConnectionLeavesNoListenerBehind() throws Exception {
        ObjectName name = new ObjectName("test:type=Slow");
        Slow slow = slow(name);
        // This listener belongs to the connection that destroying the manager drops.
        remote().addNotificationListener(name, into(new LinkedBlockingQueue<Notification>()), null, null);
        manager.destroy();
        manager = startManager();
        BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
        RemoteMBeanServer remote = remote();
        remote.addNotificationListener(name, into(received), null, null);
        // assertToldOnce fails if received hears either notification twice or not at all.
        assertToldOnce(slow, received);
    }
}
