package com.vallevex.utility.initializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class InitializerChainTest {

    private static String get(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A non-200 answer comes back as its status code, for example "500", so tests can compare
        // it the same way as a body.
        if (conn.getResponseCode() != 200) return Integer.toString(conn.getResponseCode());
        InputStream in = conn.getInputStream();
        try {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body as one token. An empty body would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    @Test
    public void servletRunsChainAndDispatchesHttpToServicePath() throws Exception {
        // Port 0 lets the system choose a free port; the port actually used is read back from the
        // connector.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(InitializerChainServlet.class, "/service/*");
        holder.setInitParameter("config-path", "classpath:chain/");
        holder.setInitParameter("config-name", "web");
        // Init order 1 loads the servlet when the server starts, so the chain runs during
        // server.start() rather than on the first request.
        holder.setInitOrder(1);
        server.setHandler(context);
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/service";
            // properties are expanded against the values set before them
            assertEquals("hello x:/a/b", get(new URL(base + "/echo/a/b")));
            // a service path with a doubled slash gets the path after its segments
            assertEquals("deep:/x", get(new URL(base + "/two/parts/x")));
            assertEquals("500", get(new URL(base + "/other")));
            // an unclaimed tag only warns
            boolean warned = false;
            for (InitializationEvent event : InitializerChainSingleton.get().getInitializationEvents())
                warned |= "WARN".equals(event.getLevel()) && event.getMessage().contains("'unknown'");
            assertTrue(warned);
        } finally {
            server.stop();
        }
    }

    @Test
    public void failingInitializerDestroysThoseBeforeItInReverse() throws Exception {
        // The list is static and shared by every TestService instance, so it is cleared first to
        // hold only this chain's destructions.
        TestService.destroyed.clear();
        InitializerChain chain = new InitializerChain();
        String xml = "<t><initializers><initializer>" + TestService.class.getName() + "</initializer></initializers>"
                + "<ok text='1'/><ok text='2'/><fail/><ok text='3'/></t>";
        try {
            chain.initialize(new StringReader(xml), null);
            fail();
        } catch (Exception e) {
            assertEquals("failed on purpose", e.getMessage());
        }
        // Destruction runs in reverse order of configuration, giving "2" then "1". "3" never
        // appears because configuration stopped at the fail tag.
        assertEquals(Arrays.asList("2", "1"), TestService.destroyed);
    }

    @Test
    public void eventWithoutMessageIsRecorded() {
        MemoryAppender appender = new MemoryAppender();
        Logger logger = Logger.getLogger("memory-appender-test");
        // Without additivity, the error would also reach the root logger's appenders.
        logger.setAdditivity(false);
        logger.addAppender(appender);
        // The message is null and only a throwable is passed; the appender must record it as the
        // text "null".
        logger.error(null, new IllegalStateException());
        assertEquals("null", appender.getEvents().get(0).getMessage());
    }

    @Test
    public void classpathWithoutSlashReadsFromTheRoot() throws Exception {
        // An empty path after "classpath:" looks up chain-root at the class path root. The test
        // passes if initialize and destroy throw nothing.
        InitializerChainSingleton.initialize("classpath:", "chain-root", null);
        InitializerChainSingleton.destroy();
    }
}
