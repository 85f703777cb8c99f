/*
 * Trie of service paths keyed by '/'-separated segments: InitializerChain fills it, and
 * InitializerChainServlet searches it for each request.
 */
package com.vallevex.utility.initializer;

import java.util.HashMap;
import java.util.StringTokenizer;

class PathTree {
    static final class PathNode {
        HttpServiceInitializer service;
        int len;
        private final HashMap<String, PathNode> child = new HashMap<String, PathNode>();
    }

    private PathNode root = new PathNode();
    
    /**
     * Returns false and keeps the existing service when the path already has one. Intermediate
     * nodes stay without a service.
     */
    boolean add(String path, HttpServiceInitializer service) {
        PathNode node = root;
        StringTokenizer tok = new StringTokenizer(path, "/");
        // The length of the path without empty segments: "/a//b/" counts as "/a/b".
        int len = 0;

        while(tok.hasMoreTokens()) {
            String part = tok.nextToken();
            // Each segment adds its length plus one for its slash, so "/a/b" gives 4.
            len += part.length() + 1;
            PathNode child = node.child.get(part);
            if (child == null) {
                node.child.put(part, child = new PathNode());
            }
            node = child;
        }
        if (node.service != null) {
            return false;
        }
        node.service = service;
        node.len = len;
        return true;
    }
    
    /**
     * Returns the last node whose segment matched, or the root if the first one fails. Unmatched
     * trailing segments are left for the caller.
     */
    PathNode search(String path) {
        PathNode node = root;
        StringTokenizer tok = new StringTokenizer(path, "/");

        while(tok.hasMoreTokens()) {
            String part = tok.nextToken();
            PathNode child = node.child.get(part);
            if (child == null) break;
            node = child;
        }
        return node;
    }
}
