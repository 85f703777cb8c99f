/*
 * Last server-side inbound handler: it decodes each frame from a logged-on runtime into a
 * notification or a response for the RemoteMBeanServer that LogonHandler attached to the channel.
 * Each frame is an object stream that starts with a UTF tag. The tag "notification" is followed by
 * an ObjectName and a Notification; any other tag is a request id followed by an exception flag
 * and the result. On close, the server is unregistered from the manager and then its resources are
 * released.
 */
package com.vallevex.management.server;

import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import javax.management.Notification;
import javax.management.ObjectName;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

class MessageDecoder extends SimpleChannelUpstreamHandler {
    /**
     * A runtime sends only what its MBeanServer returns or throws, and notifications: JMX types,
     * open data and the exceptions of java.lang. Any other class is refused before it is read.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;java.math.BigInteger;java.math.BigDecimal;javax.management.**;!*");

    private final RemoteMBeanServerManager manager;

    MessageDecoder(RemoteMBeanServerManager manager) {
        this.manager = manager;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        RemoteMBeanServer server = (RemoteMBeanServer) ctx.getChannel().getAttachment();
        ChannelBufferInputStream cin = new ChannelBufferInputStream((ChannelBuffer) e.getMessage());
        ObjectInputStream oin = new ObjectInputStream(cin);
        // The filter must be set before the first object is read, and it then applies to every
        // readObject on this stream.
        oin.setObjectInputFilter(FILTER);
        String uuid = oin.readUTF();
        // A request id equal to this tag would be taken for a notification.
        if ("notification".equals(uuid)) {
            ObjectName on = (ObjectName)oin.readObject();
            Notification notification = (Notification)oin.readObject();
            server.onReceiveNotification(on, notification);
        }
        else {
            // When this flag is true, the result object is the exception thrown on the remote
            // side.
            boolean isException = oin.readBoolean();
            Object result;
            try {
                result = oin.readObject();
            } catch (InvalidClassException ex) {
                // a refused class: the caller gets the refusal instead of waiting for an answer
                isException = true;
                result = ex;
            }
            server.onReceiveResponse(uuid, isException, result);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        RemoteMBeanServer server = (RemoteMBeanServer) ctx.getChannel().getAttachment();
        manager.unregister(server);
        server.cleanupResources();
        super.channelClosed(ctx, e);
    }
}
