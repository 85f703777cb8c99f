/*
 * Loads a resource file with two data sources into an IrInitialContextFactory context: one reaches
 * an H2 in-memory database named through env, the other points at a loopback TCP address. Each
 * bound resource gets an MBean under the jndi category in the server given to MBeanServerLocator.
 * With a sysmon Setup watching that category, a failed connection on the down resource raises
 * exactly one alert, caught by an appender on NotificationListenerImpl's logger. unload then drops
 * the bindings and the MBeans.
 */
package com.vallevex.utility.jndi.loader.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.sysmon.Setup;
import com.vallevex.utility.jmx.MBeanServerLocator;
import com.vallevex.utility.jndi.IrInitialContextFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bindsDataSourcesAndAlertsWhenOneCannotConnect() throws Exception {
        File file = tmp.newFile("jndi.xml");
        // ${test.db} resolves from the env passed to load, giving jdbc:h2:mem:loadertest; the
        // second resource has no driver class and an H2 TCP URL where the test expects no
        // database.
        Files.write(file.toPath(), ("<resources>"
                + "<Resource jndi-name='jdbc/loadertest' jndi-type='javax.sql.DataSource' driverClassName='org.h2.Driver'"
                + " url='jdbc:h2:mem:${test.db}' username='sa' password=''/>"
                + "<Resource jndi-name='jdbc/loaderdown' jndi-type='javax.sql.DataSource' url='jdbc:h2:tcp://127.0.0.1:1/none'/>"
                + "</resources>").getBytes("UTF-8"));
        Hashtable<String, String> jndiEnv = new Hashtable<String, String>();
        jndiEnv.put(Context.INITIAL_CONTEXT_FACTORY, IrInitialContextFactory.class.getName());
        Context ctx = new InitialContext(jndiEnv);
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        MBeanServerLocator.registerMBeanServer(mbs);

        final List<String> alerts = new ArrayList<String>();
        // Keeps only each event's rendered message so the alert text can be matched.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                alerts.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger("com.vallevex.sysmon.NotificationListenerImpl").addAppender(appender);
        Setup setup = new Setup();
        XMLLoader loader = new XMLLoader();
        try {
            Properties props = new Properties();
            props.setProperty(XMLLoader.FILENAME, file.getPath());
            Properties env = new Properties();
            env.setProperty("test.db", "loadertest");
            // props names the file; env supplies the placeholder values.
            loader.load(ctx, props, env);

            Connection conn = ((DataSource) ctx.lookup("jdbc/loadertest")).getConnection();
            assertEquals("LOADERTEST", conn.getCatalog());
            conn.close();
            // The MBean exists although its database is unreachable, so binding needs no working
            // connection.
            assertTrue(mbs.isRegistered(new ObjectName("InnoRules:category=jndi,name=jdbc/loaderdown")));

            // The monitor starts after the load, on the jndi category that holds the data source
            // MBeans.
            setup.configure(new ByteArrayInputStream("<m><component-monitor mbean-name='InnoRules:category=jndi'/></m>".getBytes("UTF-8")), null);
            try {
                ((DataSource) ctx.lookup("jdbc/loaderdown")).getConnection();
                fail();
            } catch (SQLException e) {
                // the database is not there
            }
            // One failed getConnection yields one alert, starting with the resource's JNDI name.
            assertEquals(1, alerts.size());
            assertTrue(alerts.get(0), alerts.get(0).startsWith("RS0100-E jdbc/loaderdown-"));
        } finally {
            setup.destroy();
            Logger.getLogger("com.vallevex.sysmon.NotificationListenerImpl").removeAppender(appender);
            loader.unload();
            MBeanServerLocator.unregisterMBeanServer();
        }
        try {
            // The context stays usable; only the name was removed by unload.
            ctx.lookup("jdbc/loadertest");
            fail();
        } catch (NameNotFoundException e) {
            // unloaded
        }
        assertFalse(mbs.isRegistered(new ObjectName("InnoRules:category=jndi,name=jdbc/loaderdown")));
    }
}
