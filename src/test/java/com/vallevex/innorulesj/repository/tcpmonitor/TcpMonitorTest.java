/*
 * Tests TcpMonitor end to end: a RepositoryProvider wraps a repository loaded from a temporary
 * rules XML, and its monitor connects to a local ServerSocket that the test drives by hand. The
 * test reads the login, then sends a sync to a newer timestamp, a ping, and a reload of one
 * changed rule, rewriting the XML before each step so the rule's name shows which load took
 * effect. Finally it closes the socket and waits for the engine to log in again. The finally block
 * uninitializes the provider before closing the server.
 */
package com.vallevex.innorulesj.repository.tcpmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.export.xml.XMLLoader;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.Repository;
import com.vallevex.innorulesj.repository.RepositoryProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TcpMonitor against a plain socket peer that plays the monitor server's side of the protocol.
 */
public class TcpMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File xml;

    /**
     * Writes one rule, R1, with the given name and TIMESTAMP property, so each stage can be
     * identified by both.
     */
    private void writeRules(String timestamp, String ruleName) throws Exception {
        Files.write(xml.toPath(), ("<repository><properties><property name='SYSTEM'>DEV</property>"
                + "<property name='TIMESTAMP'>" + timestamp + "</property></properties><dbinfos/><items/><rules>"
                + "<rule id='R1' name='" + ruleName + "' alias='' rule-type='1' is-occ='false' is-acc='false' is-vrtarget='false' return-count='1'>"
                + "<returns><return name='r' alias='' type='1'/></returns><versions><version seq='1' date='2026-01-01' is-error='false'>"
                + "<table-rule><case><text>1</text></case></table-rule></version></versions></rule></rules></repository>").getBytes("UTF-8"));
    }

    /**
     * Reads a 10-byte tag and a LoginReq, answers with a LoginRes, and returns "tag classID
     * engineID". The expected value of "INNORULESJ DEV E1" pairs the SYSTEM property with the
     * configured engine ID.
     */
    private static String login(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] tag = new byte[10];
        in.readFully(tag);
        LoginReq req = new LoginReq();
        req.read(in);
        new LoginRes().write(new DataOutputStream(s.getOutputStream()));
        return new String(tag, "US-ASCII") + " " + req.classID + " " + req.engineID;
    }

    /**
     * The timeout stops the test if accept or a read blocks because the engine never connects or
     * answers.
     */
    @Test(timeout = 30000)
    public void syncsPingsReloadsAndReconnects() throws Exception {
        xml = tmp.newFile("rules.xml");
        writeRules("T1", "first");
        XMLLoader loader = new XMLLoader();
        loader.setProperty("XML.URI", xml.toURI().toString());
        loader.initialize();
        Repository repo = new Repository();
        repo.setLoader(loader);
        RepositoryProvider provider = new RepositoryProvider("monitored", repo);

        // Port 0 lets the system choose a free port on the loopback address, which is then passed
        // in as connectstring.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Properties props = new Properties();
        props.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.engineID", "E1");
        props.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.connectstring", "127.0.0.1:" + server.getLocalPort());
        // A short reconnect interval lets the reconnect at the end happen well within the timeout.
        props.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.reconInterval", "1");
        provider.setMonitor(new TcpMonitor(props));
        // Initializing the provider starts the monitor, which connects and logs in, so accept
        // returns.
        provider.initialize();
        try {
            Socket s = server.accept();
            assertEquals("INNORULESJ DEV E1", login(s));
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());

            // sync to a newer timestamp: the whole repository is loaded again
            writeRules("T2", "second");
            // An int of 15 followed by the new timestamp is answered with a SyncRes.
            out.writeInt(15);
            out.writeString("T2");
            out.flush();
            SyncRes sync = new SyncRes();
            sync.read(in);
            assertEquals(0, sync.code);
            IManageableRepository reloaded = provider.getManageableRepository();
            // A full sync builds a new repository object rather than updating the old one in
            // place.
            assertNotSame(repo, reloaded);
            assertEquals("second", reloaded.getRuleByID("R1").getName());

            out.writeInt(16);
            out.flush();
            PingRes ping = new PingRes();
            ping.read(in);
            assertEquals(0, ping.code);

            // reload of the changed entries
            writeRules("T3", "third");
            // An int of 14, the old and new timestamps, an entry count of 1, then a type and id
            // pair for each entry; the reply is a single int.
            out.writeInt(14);
            out.writeString("T2");
            out.writeString("T3");
            out.writeInt(1);
            out.writeString("RULE");
            out.writeString("R1");
            out.flush();
            assertEquals(0, in.readInt());
            assertEquals("third", provider.getManageableRepository().getRuleByID("R1").getName());
            // The reload also moves the repository's TIMESTAMP to the new value.
            assertEquals("T3", provider.getManageableRepository().getProperty("TIMESTAMP"));

            // the server goes away; the engine comes back
            s.close();
            Socket again = server.accept();
            assertEquals("INNORULESJ DEV E1", login(again));
            again.close();
        } finally {
            provider.uninitialize();
            server.close();
        }
    }
}
