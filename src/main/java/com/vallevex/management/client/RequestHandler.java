/*
 * Client-side inbound handler that turns each received buffer into a call on the proxy and passes
 * channel closure and errors on. Each message is read as an object stream holding a method number,
 * an argument count, the arguments and a request id, all handed to the proxy's invoke. Closure
 * calls the proxy's onClosed before the event continues upstream.
 */
package com.vallevex.management.client;

import java.io.ObjectInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class RequestHandler extends SimpleChannelUpstreamHandler {
    private static final Logger logger = Logger.getLogger(RequestHandler.class);
    private MBeanServerProxy proxy;

    public RequestHandler(MBeanServerProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // The message must be a ChannelBuffer, or the cast throws; the stream reads from the
        // buffer's current reader index.
        ObjectInputStream in = new ObjectInputStream(new ChannelBufferInputStream((ChannelBuffer) e.getMessage()));
        int method = in.readInt();
        // readByte is signed, so the count ranges from -128 to 127, and a negative count makes the
        // array allocation throw.
        int argcnt = in.readByte();
        Object[] args = new Object[argcnt];
        for (int i = 0;i < argcnt;i++) {
            args[i] = in.readObject();
        }
        // The id comes after the arguments, so every argument must be read first.
        String uuid = in.readUTF();
        proxy.invoke(uuid, method, args);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        proxy.onClosed();
        super.channelClosed(ctx, e);
    }

    /**
     * Errors are only logged: the event is not sent on upstream and the channel is not closed
     * here.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        if (logger.isEnabledFor(Level.ERROR)) {
            Throwable t = e.getCause();
            if (t != null) {
                logger.error(new StringBuilder("Communication error between MBeanServerProxy and RemoteMBeanServerManager. ").append(t.getMessage()).toString(), t);
            }
            else {
                logger.error("Communication error between MBeanServerProxy and RemoteMBeanServerManager.");
            }
        }
    }
}
