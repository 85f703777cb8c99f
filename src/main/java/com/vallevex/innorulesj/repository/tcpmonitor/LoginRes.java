package com.vallevex.innorulesj.repository.tcpmonitor;

/**
 * Monitor server to engine: the answer to the login.
 */
public class LoginRes extends Response {
}
