/*
 * Keeps cached rules in a doubly linked list ordered by most recent reference, with a map from
 * rule id to list node, and unloads rule versions when the list grows too long. configure sets the
 * limits and registers a management bean; onReference and onDereference update a per-node
 * reference count; and once the list holds more than upper nodes, clearOverloaded drops
 * unreferenced nodes from the tail until at most lower remain. Every state change runs
 * synchronized on the instance, and destroy unregisters the bean and empties all state.
 */
package com.vallevex.innorulesj.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RecentFirstListCachePolicy implements CachePolicy {

    private static final Logger logger
        = Logger.getLogger(RecentFirstListCachePolicy.class);

    /**
     * Repository used to find rules to unload. While it is null, eviction, clear and unload do
     * nothing.
     */
    private IManageableRepository repo;

    private int upper;

    private int lower;

    /**
     * Number of nodes in the list. The map can hold more keys, because eviction leaves some ids
     * mapped to null.
     */
    private int size;

    /**
     * Head of the list, the most recently referenced rule. last is the tail, where eviction
     * starts.
     */
    private CacheNode first;

    private CacheNode last;

    private final HashMap<String, CacheNode> map
        = new HashMap<String, CacheNode>();

    private RecentFirstListCachePolicyMxBeanImpl mxbean;

    private ObjectName on;

    /**
     * Reads the name, upper-limit and lower-limit attributes. A missing or non-numeric limit makes
     * Integer.parseInt throw a NumberFormatException, which is an IllegalArgumentException.
     */
    public void configure(IManageableRepository repo, OMElement node)
        throws IllegalArgumentException {
        String name = node.getAttributeValue(new QName("name"));
        int upper = Integer.parseInt(
            node.getAttributeValue(new QName("upper-limit")));
        int lower = Integer.parseInt(
            node.getAttributeValue(new QName("lower-limit")));

        configureInternal(name, repo, upper, lower);
    }

    /**
     * Same as the XML form, but the three values come from repository properties prefixed with
     * this class's fully qualified name.
     */
    public void configure(IManageableRepository repo)
        throws IllegalArgumentException {
        String name = repo.getProperty(getClass().getName() + ".name");
        int upper = Integer.parseInt(
            repo.getProperty(getClass().getName() + ".upper-limit"));
        int lower = Integer.parseInt(
            repo.getProperty(getClass().getName() + ".lower-limit"));

        configureInternal(name, repo, upper, lower);
    }

    private void configureInternal(String name, IManageableRepository repo,
            int upper, int lower) throws IllegalArgumentException {

        // Without a name, a random UUID is used, so each unnamed policy still gets a distinct
        // object name.
        if (name == null)
            name = UUID.randomUUID().toString();

        // Limits must satisfy 0 <= lower < upper. For example, upper 100 and lower 80 pass, while
        // upper 80 and lower 80 throw.
        if (upper <= lower)
            throw new IllegalArgumentException(
                "Upper limit must be greater than lower limit.");
        if (upper <= 0)
            throw new IllegalArgumentException(
                "Upper limit must be a positive value.");
        if (lower < 0)
            throw new IllegalArgumentException(
                "Lower limit cannot be a negative value.");

        this.repo = repo;
        this.upper = upper;
        this.lower = lower;

        try {
            mxbean = new RecentFirstListCachePolicyMxBeanImpl(this);
            MBeanServer mbs = locateMBeanServer();

            // Registration happens only when an MBean server is bound. Failures here are logged
            // and not thrown, so the policy works without management.
            if (mbs != null) {
                try {
                    ObjectInstance obi = mbs.registerMBean(
                        mxbean,
                        new ObjectName(
                            String.format("InnoRules:category=cache-policy,name=%s",
                                ObjectName.quote(name))));

                    ObjectName on = obi.getObjectName();
                    this.on = on;

                    if (logger.isEnabledFor(Level.INFO))
                        logger.info(String.format(
                            "Cache polocy MBean is registered into the MBean server '%s'. " +
                            "Object name: '%s'", mbs.toString(),
                            on.getCanonicalName()));
                } catch (Exception e) {
                    if (logger.isEnabledFor(Level.ERROR))
                        logger.error(e.getMessage(), e);
                }
            }
        } catch (NotCompliantMBeanException e) {
            if (logger.isEnabledFor(Level.WARN))
                logger.warn("Cannot create the management bean. Management " +
                    "facility is disabled. Message: " + e.getMessage(), e);
        }
    }

    public void destroy() {
        if (on != null) {
            try {
                MBeanServer mbs = locateMBeanServer();
                if (mbs != null) {
                    mbs.unregisterMBean(on);

                    if (logger.isEnabledFor(Level.INFO))
                        logger.info(String.format(
                            "Cache polocy MBean is removed from the MBean server '%s'. " +
                            "Object name: '%s'", mbs.toString(),
                            on.getCanonicalName()));
                }

                // Cleared even when no MBean server was found, so destroy does not try to
                // unregister again.
                on = null;

            } catch (Exception e) {
                if (logger.isEnabledFor(Level.ERROR))
                    logger.error(e.getMessage(), e);
            }
        }

        if (mxbean != null) {
            mxbean.destroy();
            mxbean = null;
        }

        repo = null;
        // Resetting to 1 and 0 leaves limits that still pass the configure checks.
        upper = 1;
        lower = 0;
        size = 0;
        last = null;
        first = null;
        map.clear();
    }

    public void onReference(Version ver) {

        String id = ver.getRule().getID();

        synchronized (this) {
            // Eviction is considered only when a new node was added, because moving an existing
            // node never changes size.
            if (refer(id)) {
                if (size > upper && repo != null) {
                    clearOverloaded();
                }
            }
        }

    }

    public void onDereference(Version ver) {

        String id = ver.getRule().getID();

        synchronized (this) {
            derefer(id);
        }
    }

    /**
     * Clearing repo pauses eviction until onRepositorySwitched supplies the new repository.
     */
    public synchronized void onRepositorySwitching(IManageableRepository oldOne,
            IManageableRepository newOne) {
        repo = null;
    }

    public synchronized void onRepositorySwitched(IManageableRepository repo) {
        this.repo = repo;

        if (size > upper) {
            clearOverloaded();
        }
    }

    /**
     * Returns true when a new node was created at the head. Otherwise the existing node is
     * unlinked and moved to the head. Either way its reference count goes up by one.
     */
    private boolean refer(String id) {
        CacheNode node = map.get(id);

        if (node == null) {
            node = newNode(id);
            ++node.refcnt;

            return true;
        } else {
            if (node != first) {

                // Detach from the tail or from the middle; a node that is not first always has a
                // prev.
                if (node == last) {
                    last = node.prev;
                    last.next = null;
                } else {
                    node.prev.next = node.next;
                    node.next.prev = node.prev;
                }

                node.prev = null;
                node.next = first;
                first.prev = node;
                first = node;
            }

            ++node.refcnt;

            return false;
        }
    }

    /**
     * Creates a node, maps it by id and pushes it onto the head, incrementing size.
     */
    private CacheNode newNode(String id) {
        CacheNode node = new CacheNode(id);
        map.put(id, node);

        if (first == null) {
            first = last = node;
        } else {
            node.next = first;
            first.prev = node;
            first = node;
        }

        ++size;
        return node;
    }

    private void derefer(String id) {
        CacheNode node = map.get(id);
        --node.refcnt;
    }

    /**
     * Walks from the tail toward the head while size is above lower. Unreferenced nodes are
     * dropped and all versions of their rule unloaded; referenced nodes are relinked into a chain
     * in their original order. For example, with list A B C D E, lower 2 and only D referenced: E
     * is dropped, D is kept, C and B are dropped, and the walk stops at A, leaving A D.
     */
    private void clearOverloaded() {
        int before = size;

        CacheNode node = last;
        CacheNode prev;

        CacheNode remains = null;

        for (; size > lower && node != null; node = prev) {

            prev = node.prev;

            if (node.refcnt == 0) {
                Rule rule = repo.getRuleByID(node.id);

                if (rule != null) {
                    ArrayList<Version> versions = rule.getVersions();
                    int cnt = versions.size();
                    Version v;

                    for (int i = cnt - 1; i >= 0; --i) {
                        v = versions.get(i);
                        v.unload();
                    }

                    // The id stays in the map with a null value. The next refer on it finds null
                    // and creates a fresh node.
                    map.put(node.id, null);
                } else {
                    map.remove(node.id);
                }

                --size;

            } else {
                // The first kept node seen becomes the new tail. Later kept nodes are prepended,
                // so their order is preserved.
                if (remains == null) {
                    remains = node;
                    last = node;
                    node.next = null;
                } else {
                    remains.prev = node;
                    node.next = remains;
                    remains = node;
                }
            }
        }

        // If the walk reached the head, the kept chain becomes the whole list. Otherwise the chain
        // is attached after the first node left unvisited.
        if (node == null) {
            if (remains == null) {
                last = first = null;
            } else {
                remains.prev = null;
                first = remains;
            }
        } else {
            if (remains != null) {
                node.next = remains;
                remains.prev = node;
            } else {
                node.next = null;
                last = node;
            }
        }

        int after = size;

        if (mxbean != null) {
            if (before > after) {
                mxbean.sendNotification("shrink", "Queue size reduced from "
                    + before + " to " + after + ".");
            }

            // Size can stay above upper when too many tail nodes are still referenced, which
            // triggers the overloaded notification.
            if (after > upper) {
                mxbean.sendNotification("overloaded", "Queue overloaded: "
                    + after);
            }
        }
    }

    /**
     * List entry: rule id, neighbour links and reference count. The count rises on each reference
     * and falls on each dereference.
     */
    static class CacheNode {

        private final String id;

        private CacheNode prev;

        private CacheNode next;

        private int refcnt;

        private CacheNode(String id) {
            this.id = id;
        }

        String getId() {
            return id;
        }

        int getRefcnt() {
            return refcnt;
        }
    }

    public RecentFirstListCachePolicyMxBean getMxBean() {
        return mxbean;
    }

    int getUpperLimit() {
        return upper;
    }

    int getLowerLimit() {
        return lower;
    }

    /**
     * Checks the limits as configureInternal does, then evicts at once if the current size exceeds
     * the new upper limit.
     */
    void setLimits(int lower, int upper)
        throws IllegalArgumentException {

        if (upper <= lower)
            throw new IllegalArgumentException(
                "Upper limit must be greater than lower limit.");
        if (upper <= 0)
            throw new IllegalArgumentException(
                "Upper limit must be a positive value.");
        if (lower < 0)
            throw new IllegalArgumentException(
                "Lower limit cannot be a negative value.");

        synchronized (this) {
            this.lower = lower;
            this.upper = upper;

            if (size > upper && repo != null) {
                clearOverloaded();
            }
        }
    }

    /**
     * Returns id and reference-count pairs, ordered from most to least recent. The array is filled
     * backward from the tail and relies on size matching the list length.
     */
    Object[][] getListElements() {
        synchronized (this) {
            Object[][] elements = new Object[size][];

            CacheNode node = last;

            for (int i = size - 1; i >= 0; --i) {
                elements[i] = new Object[] { node.id, node.refcnt };
                node = node.prev;
            }

            return elements;
        }
    }

    /**
     * Rebuilds the list from only the referenced nodes, in their existing order, and unloads every
     * version of each unreferenced rule. Returns true only if the list ends up empty, and returns
     * false without changes when repo is null.
     */
    synchronized boolean clear() {

        if (repo == null)
            return false;

        // These locals shadow the fields. The new list and map are built here and swapped in at
        // the end.
        CacheNode first = null;
        CacheNode last = null;
        CacheNode node = this.first;

        HashMap<String, CacheNode> map = new HashMap<String, CacheNode>();

        CacheNode next = null;

        while (node != null) {

            next = node.next;

            if (node.refcnt > 0) {

                if (first == null) {
                    last = first = node;
                    node.prev = node.next = null;

                } else {

                    last.next = node;
                    node.prev = last;
                    last = node;
                }

                map.put(node.id, node);

            } else {
                Rule rule = repo.getRuleByID(node.id);

                if (rule != null) {
                    ArrayList<Version> versions = rule.getVersions();
                    int cnt = versions.size();
                    Version v;

                    for (int i = cnt - 1; i >= 0; --i) {
                        v = versions.get(i);
                        v.unload();
                    }
                }
            }

            node = next;
        }

        if (last != null) {
            last.next = null;
        }

        this.first = first;
        this.last = last;

        this.size = map.size();

        this.map.clear();
        this.map.putAll(map);

        if (size == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Removes one unreferenced node, joins its neighbours and unloads all versions of its rule.
     * Returns false when repo is null, the id has no node, or the node is still referenced.
     */
    synchronized boolean unload(String id) {

        CacheNode node = map.get(id);

        if (repo != null && node != null && node.refcnt <= 0) {

            map.remove(id);

            if (node.prev != null) {
                node.prev.next = node.next;
            } else {
                first = node.next;
            }

            if (node.next != null) {
                node.next.prev = node.prev;
            } else {
                last = node.prev;
            }

            --size;

            Rule rule = repo.getRuleByID(node.id);

            if (rule != null) {
                ArrayList<Version> versions = rule.getVersions();
                int cnt = versions.size();

                for (int i = 0; i < cnt; ++i) {
                    versions.get(i).unload();
                }
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Bulk form of unload. results must be at least as long as ids, and results[j] reports whether
     * ids[j] was removed. With no repository, every entry of results is set to false.
     */
    synchronized void unload(String[] ids, boolean[] results) {

        if (repo == null) {
            Arrays.fill(results, false);
            return;
        }

        int cnt = ids.length;
        String id;
        CacheNode node;

        for (int j = 0; j < cnt; ++j) {

            id = ids[j];
            node = map.get(id);

            if (node != null && node.refcnt <= 0) {
                map.remove(id);

                if (node.prev != null) {
                    node.prev.next = node.next;
                } else {
                    first = node.next;
                }

                if (node.next != null) {
                    node.next.prev = node.prev;
                } else {
                    last = node.prev;
                }

                --size;

                results[j] = true;

                Rule rule = repo.getRuleByID(node.id);

                if (rule != null) {
                    ArrayList<Version> versions = rule.getVersions();
                    int vcnt = versions.size();

                    for (int i = 0; i < vcnt; ++i) {
                        versions.get(i).unload();
                    }
                }

            } else {
                results[j] = false;
            }
        }
    }

    /**
     * Looks up the MBean server under management/MBeanServer through a specific JNDI initial
     * context factory. Returns null when nothing is bound or when the lookup fails; other failures
     * are logged.
     */
    private static MBeanServer locateMBeanServer() {
        // Create a new InitialContext.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.vallevex.utility.jndi.IrInitialContextFactory");

        try {
            return (MBeanServer) new InitialContext(env).lookup("management/MBeanServer");
        } catch (NameNotFoundException nnfe) {
            // No MBean server is bound.
            return null;
        } catch (Exception e) {
            if (logger.isEnabledFor(Level.ERROR))
                logger.error(e.getMessage(), e);
            return null;
        }
    }

}
