package com.vallevex.innorulesj.repository.tcpmonitor;

/**
 * Engine to monitor server: the answer to a ping.
 */
public class PingRes extends Response {
}
