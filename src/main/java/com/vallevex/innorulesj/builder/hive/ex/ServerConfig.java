/*
 * Loads monitor server settings from an XML tree and keeps them in fields that callers read
 * through package-private getters. The tree comes either from monitor.xml under the builder's
 * config-path option or from a root element passed in. Both constructors rely on the instance
 * initializer creating the two cluster lists first, then call configure. configure reads the
 * Connector section for the bind address, timeout and ping interval, a root
 * ForceSaveWhenClusterError flag, and the DevelopmentClusters and ProductionClusters sections.
 * Each cluster section is parsed by readClusters into distinct ClusterConfig entries, and
 * suppressClusterError picks the development or production flag for a caller.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

/**
 * 서버 설정 정보 클래스
 *
 */
final class ServerConfig {

    /**
     * Assigned by configure: resolved from Address and Port, or a wildcard address on Port when
     * Address is absent or empty.
     */
    private InetSocketAddress bindAddress = null;
    /**
     * Seconds taken from Connector/Timeout; 0 when that element is absent.
     */
    private int timeoutInSecs;
    /**
     * Filled by configure from DevelopmentClusters; configure appends, so each call adds to what
     * is already here.
     */
    private final ArrayList<ClusterConfig> devClusters;
    /**
     * Stays false when the DevelopmentClusters section is absent, since configure only assigns it
     * inside that section's branch.
     */
    private boolean devSuppressClusterError;
    /**
     * Production counterpart of devClusters, filled from ProductionClusters.
     */
    private final ArrayList<ClusterConfig> prodClusters;
    /**
     * Likewise stays false without a ProductionClusters section.
     */
    private boolean prodSuppressClusterError;
    /**
     * Taken from Connector/BroadcastPingInterval, defaulting to 120.
     */
    private int broadcastPingInterval;

    /**
     * One Cluster entry: an engine ID and a positive instance count, which is 1 when Count is
     * absent.
     */
    static final class ClusterConfig {

        String engineID;
        int count;

        /**
         * Hashes only the engine ID, matching equals, so a HashSet keeps one entry per ID whatever
         * the counts are.
         */
        public int
        hashCode() {
            return engineID.hashCode();
        }

        /**
         * Two entries are equal when their engine IDs match; count is not compared, so a repeated
         * ID with a different Count counts as a duplicate.
         */
        public boolean
        equals(Object obj) {
            if (obj instanceof ClusterConfig) {
                if (engineID.equals(((ClusterConfig) obj).engineID))
                    return true;
            }
            return false;
        }

        String
        getEngineID() {

            return engineID;
        }

        int
        getCount() {

            return count;
        }
    }

    static final class RemoteMonitorServerConfig {

        String connectString;
        Properties props;
    }

    /**
     * Returns the development flag when isDev is true, otherwise the production one.
     */
    boolean
    suppressClusterError(boolean isDev) {
        return isDev ? devSuppressClusterError : prodSuppressClusterError;
    }

    InetSocketAddress
    getAddress() {

        return bindAddress;
    }

    int
    getTimeoutInSecs() {

        return timeoutInSecs;
    }

    /**
     * The iterator runs over the live list, so calling its remove changes this config.
     */
    Iterator<ClusterConfig>
    getDevClusters() {

        return devClusters.iterator();
    }

    Iterator<ClusterConfig>
    getProdClusters() {

        return prodClusters.iterator();
    }

    int
    getBroadcastPingInterval() {

        return broadcastPingInterval;
    }

    /**
     * Builds the distinct cluster entries under one section; the HashSet drops later duplicates of
     * an engine ID and does not keep document order.
     */
    private Collection<ClusterConfig>
    readClusters(OMElement node) {

        HashSet<ClusterConfig> clusters = new HashSet<ClusterConfig>();
        QName nameEngineID = new QName("EngineID");
        QName nameCount = new QName("Count");
        Iterator<OMElement> itr = node.getChildrenWithName(new QName("Cluster"));

        while (itr.hasNext()) {
            OMElement nodeCluster = itr.next();
            OMElement nodeEngineID = nodeCluster.getFirstChildWithName(nameEngineID);
            OMElement nodeCount = nodeCluster.getFirstChildWithName(nameCount);
            // Cluster elements without an EngineID child are skipped.
            if (nodeEngineID == null)
                continue;

            ClusterConfig config = new ClusterConfig();
            config.engineID = SystemPropertyConverter.convert(nodeEngineID.getText().trim());
            // An ID that is empty after trimming and conversion is skipped too.
            if (config.engineID.length() == 0)
                continue;

            if (nodeCount != null) {
                // Example: Count "3" gives 3, while "0", "-1" or "abc" skip the whole cluster
                // rather than falling back to a default.
                try {
                    config.count =
                        Integer.parseInt(SystemPropertyConverter.convert(nodeCount.getText().trim()));
                    if (config.count <= 0)
                        continue;
                } catch (NumberFormatException nfe) {
                    continue;
                }

            } else {
                // A missing Count means one instance.
                config.count = 1;
            }

            // The first occurrence of an engine ID wins; a later duplicate is ignored even if its
            // count differs.
            if (clusters.contains(config))
                continue;

            clusters.add(config);
        }

        return clusters;
    }

    /**
     * Opens monitor.xml, parses it with StAX into an Axiom tree and configures from the root
     * element. Any failure, including a missing file or a bad number, is rethrown as
     * BuilderException carrying the cause's message.
     */
    ServerConfig(BuilderService builder, Properties params) throws BuilderException {

        FileInputStream fin = null;
        try {

            String configPath = builder.getOption().getProperty("config-path");
            // A path already ending in the separator is used as is, otherwise one is inserted;
            // e.g. with "/" as separator, "/opt/conf" becomes "/opt/conf/monitor.xml". With no
            // option, the file is opened relative to the working directory.
            if (configPath != null)
                if (configPath.endsWith(System.getProperty("file.separator")))
                    fin = new FileInputStream(configPath + "monitor.xml");
                else
                    fin =
                        new FileInputStream(configPath + System.getProperty("file.separator")
                            + "monitor.xml");
            else
                fin = new FileInputStream("monitor.xml");
            XMLInputFactory factory = XMLInputFactoryLoader.newInputFactory(getClass());
            XMLStreamReader reader = factory.createXMLStreamReader(fin);
            StAXOMBuilder omBuilder = new StAXOMBuilder(reader);
            OMElement nodeRoot = omBuilder.getDocumentElement();

            configure(nodeRoot);

        } catch (Exception e) {
            throw new BuilderException(e.getMessage(), e);
        } finally {
            // The stream is closed whether parsing succeeded or not; a failure to close is ignored
            // so it cannot replace the original exception.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Configures from an already parsed root element without any file access.
     */
    ServerConfig(OMElement nodeRoot) {

        configure(nodeRoot);
    }

    /**
     * Port, Timeout and BroadcastPingInterval are parsed with Integer.parseInt, so non-numeric
     * text throws NumberFormatException to the caller.
     */
    void
    configure(OMElement nodeRoot) {
        boolean suppressClusterError = false;
        OMElement nodeForceSave =
            nodeRoot.getFirstChildWithName(new QName("ForceSaveWhenClusterError"));
        String forceSave =
            nodeForceSave != null ? SystemPropertyConverter.convert(nodeForceSave.getText().trim())
                : "false";
        // This is the root-level default for both cluster sections. It is true for "YES" in any
        // case, or for "true" in any case via Boolean.valueOf; e.g. "yes" and "TRUE" give true,
        // while "1" gives false.
        suppressClusterError = forceSave.equalsIgnoreCase("YES") || Boolean.valueOf(forceSave);

        OMElement nodeConnector =
            nodeRoot.getFirstChildWithName(new QName("Connector"));
        OMElement nodeAddress =
            nodeConnector.getFirstChildWithName(new QName("Address"));
        OMElement nodePort = nodeConnector.getFirstChildWithName(new QName("Port"));
        OMElement nodeTimeout =
            nodeConnector.getFirstChildWithName(new QName("Timeout"));
        OMElement nodeBroadcastPingInterval =
            nodeConnector.getFirstChildWithName(new QName("BroadcastPingInterval"));

        String address =
            nodeAddress != null ? SystemPropertyConverter.convert(nodeAddress.getText().trim()) : "";

        // The default port is 25810 when Port is absent.
        int port =
            nodePort != null ? Integer.parseInt(SystemPropertyConverter.convert(nodePort.getText()
                .trim())) : 25810;
        // With an address given, the socket address is resolved from it; otherwise
        // InetSocketAddress(port) uses the wildcard address.
        if (address.length() > 0) {
            bindAddress = new InetSocketAddress(address, port);
        } else {
            bindAddress = new InetSocketAddress(port);
        }

        timeoutInSecs =
            nodeTimeout != null ? Integer.parseInt(SystemPropertyConverter.convert(nodeTimeout
                .getText().trim())) : 0;
        broadcastPingInterval =
            nodeBroadcastPingInterval != null ? Integer.parseInt(SystemPropertyConverter.convert(nodeBroadcastPingInterval.getText()
                .trim())) : 120;

        OMElement nodeDevCluster =
            nodeRoot.getFirstChildWithName(new QName("DevelopmentClusters"));
        if (nodeDevCluster != null) {
            // Entries are appended, not replaced, so entries from earlier configure calls remain.
            devClusters.addAll(readClusters(nodeDevCluster));
            OMElement nodeDevForceSave =
                nodeDevCluster.getFirstChildWithName(new QName(
                    "ForceSaveWhenClusterError"));
            // A section-level ForceSaveWhenClusterError overrides the root value using the same
            // YES/true rule; without one, the root value is inherited.
            if (nodeDevForceSave != null) {
                String devForceSave =
                    nodeDevForceSave != null ? SystemPropertyConverter.convert(nodeDevForceSave.getText().trim())
                        : "false";

                devSuppressClusterError =
                    devForceSave.equalsIgnoreCase("YES") || Boolean.valueOf(devForceSave);
            } else {
                devSuppressClusterError = suppressClusterError;
            }
        }

        OMElement nodeProdCluster =
            nodeRoot.getFirstChildWithName(new QName("ProductionClusters"));
        if (nodeProdCluster != null) {
            prodClusters.addAll(readClusters(nodeProdCluster));

            OMElement nodeProdForceSave =
                nodeProdCluster.getFirstChildWithName(new QName(
                    "ForceSaveWhenClusterError"));
            // Same override rule as the development section.
            if (nodeProdForceSave != null) {
                String prodForceSave =
                    nodeProdForceSave != null ? SystemPropertyConverter.convert(nodeProdForceSave.getText().trim())
                        : "false";

                prodSuppressClusterError =
                    prodForceSave.equalsIgnoreCase("YES") || Boolean.valueOf(prodForceSave);
            } else {
                prodSuppressClusterError = suppressClusterError;
            }

        }
    }

    {
        // Instance initializers run before either constructor body, so the lists exist when
        // configure adds to them.
        bindAddress = null;
        devClusters = new ArrayList<ClusterConfig>();
        prodClusters = new ArrayList<ClusterConfig>();
    }
}
