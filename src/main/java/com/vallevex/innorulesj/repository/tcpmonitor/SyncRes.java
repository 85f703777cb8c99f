package com.vallevex.innorulesj.repository.tcpmonitor;

/**
 * Engine to monitor server: the answer to a sync.
 */
public class SyncRes extends Response {
}
