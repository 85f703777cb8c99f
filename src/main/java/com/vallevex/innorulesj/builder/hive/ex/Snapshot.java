/*
 * Holds a system name together with an initially empty, mutable list of monitor clients.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import java.util.ArrayList;

final class Snapshot {

    final String system;

    final ArrayList<SessionManager.MonitorClient> clients;

    Snapshot(String system) {

        this.system = system;
        this.clients =
            new ArrayList<SessionManager.MonitorClient>();
    }
}
