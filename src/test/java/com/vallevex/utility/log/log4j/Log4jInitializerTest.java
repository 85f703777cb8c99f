/*
 * Configures log4j from an inline log4j-configuration element through Log4jInitializer, expanding
 * ${part} in the logger name from env to 'a'. The test checks the logger's level and appender,
 * reads the Loggers attribute of the log4j MBean from a fresh MBean server given to
 * MBeanServerLocator, and confirms destroy unregisters that MBean.
 */
package com.vallevex.utility.log.log4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.vallevex.utility.initializer.impl.Log4jInitializer;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.io.StringReader;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.xml.stream.XMLInputFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class Log4jInitializerTest {

    @Test
    public void configuresLoggersFromTheTagAndShowsThemInItsMBean() throws Exception {
        // A NullAppender discards output, and additivity false keeps the logger's events away from
        // the root logger's appenders.
        OMElement node = new StAXOMBuilder(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
                "<log4j-configuration>"
                        + "<appender name='none' class='org.apache.log4j.varia.NullAppender'/>"
                        + "<logger name='test.log4j.${part}' additivity='false'><level value='debug'/><appender-ref ref='none'/></logger>"
                        + "</log4j-configuration>"))).getDocumentElement();
        Properties env = new Properties();
        env.setProperty("part", "a");
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        MBeanServerLocator.registerMBeanServer(mbs);
        Log4jInitializer initializer = new Log4jInitializer();
        try {
            initializer.configure(node, env);
            Logger logger = Logger.getLogger("test.log4j.a");
            // The level value 'debug' maps to Level.DEBUG.
            assertEquals(Level.DEBUG, logger.getLevel());
            assertNotNull(logger.getAppender("none"));
            // The array holds just the logger the tag configured.
            assertArrayEquals(new String[] { "test.log4j.a" },
                    (String[]) mbs.getAttribute(new ObjectName("InnoRules:category=log4j"), "Loggers"));
        } finally {
            initializer.destroy();
            MBeanServerLocator.unregisterMBeanServer();
        }
        // Checked on the local reference after destroy and unregister.
        assertFalse(mbs.isRegistered(new ObjectName("InnoRules:category=log4j")));
    }
}
