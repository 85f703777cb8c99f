/*
 * Starts Jetty with two MUXIInitializer servlets that read the same resource file: one binds the
 * H2 data source under provider URLs muxi-a and muxi-b, the other is disabled. Lookups use
 * IrInitialContextFactory with a new InitialContext per call. After Jetty stops, the muxi-a
 * binding is gone.
 */
package com.vallevex.utility.jndi.loader.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vallevex.utility.jndi.IrInitialContextFactory;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MUXIInitializerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Object lookup(String providerUrl, String name) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, IrInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, providerUrl);
        return new InitialContext(env).lookup(name);
    }

    /**
     * Passes only when the lookup throws NameNotFoundException; the provider URL is the failure
     * message.
     */
    private static void assertUnbound(String providerUrl, String name) throws Exception {
        try {
            lookup(providerUrl, name);
            fail(providerUrl);
        } catch (NameNotFoundException e) {
            // not bound there
        }
    }

    @Test
    public void bindsTheFileUnderEachProviderUrlUnlessDisabled() throws Exception {
        File file = tmp.newFile("muxi.xml");
        // The test reads the catalog of each connection to see that the bound data source reaches
        // this H2 in-memory database.
        Files.write(file.toPath(), ("<resources><Resource jndi-name='jdbc/muxitest' jndi-type='javax.sql.DataSource'"
                + " driverClassName='org.h2.Driver' url='jdbc:h2:mem:muxitest' username='sa' password=''/></resources>").getBytes("UTF-8"));
        // No connector is needed; the init orders make both servlets initialize during start().
        Server server = new Server();
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder muxi = context.addServlet(MUXIInitializer.class, "/muxi");
        muxi.setInitParameter("config-file", file.getPath());
        // Comma-separated; the blank entry binds nothing, as the empty-URL lookup below shows.
        muxi.setInitParameter("provider-urls", "muxi-a, ,muxi-b");
        muxi.setInitOrder(1);
        ServletHolder off = context.addServlet(MUXIInitializer.class, "/off");
        // Disabled, so this servlet binds the file under no URL and muxi-off stays empty.
        off.setInitParameter("disabled", "yes");
        off.setInitParameter("config-file", file.getPath());
        off.setInitParameter("provider-urls", "muxi-off");
        off.setInitOrder(2);
        server.setHandler(context);
        server.start();
        try {
            for (String url : new String[] { "muxi-a", "muxi-b" }) {
                Connection conn = ((DataSource) lookup(url, "jdbc/muxitest")).getConnection();
                // H2 reports the database name, upper-cased, as the catalog.
                assertEquals("MUXITEST", conn.getCatalog());
                conn.close();
            }
            assertUnbound("muxi-off", "jdbc/muxitest");
            assertUnbound("", "jdbc/muxitest");
        } finally {
            server.stop();
        }
        // Stopping the server destroys the servlets, which removes the binding.
        assertUnbound("muxi-a", "jdbc/muxitest");
    }
}
