package com.vallevex.innorulesj.builder.hive.ex.mina;

/**
 * MINA's stream handler: processStreamIo gets the blocking streams of each new session. Its read
 * timeout is pushed into the session's input stream when the session is idle, so a Timeout
 * shorter than the ping interval drops idle engines.
 */
public abstract class StreamIoHandler extends org.apache.mina.handler.StreamIoHandler {
}
