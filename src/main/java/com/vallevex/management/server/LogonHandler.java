/*
 * Handles the first frame after the magic, which carries a UTF name: it builds a RemoteMBeanServer
 * for the channel and rebuilds the pipeline for message traffic. After that it registers the
 * server with the manager.
 */
package com.vallevex.management.server;

import java.io.DataInputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

class LogonHandler extends SimpleChannelUpstreamHandler {
    private RemoteMBeanServerManager manager;

    LogonHandler(RemoteMBeanServerManager manager) {
        this.manager = manager;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        DataInputStream in = new DataInputStream(new ChannelBufferInputStream((ChannelBuffer) e.getMessage()));
        // Only the name is read; any bytes after it in the frame are dropped.
        String name = in.readUTF();
        RemoteMBeanServer server = new RemoteMBeanServer(name, ctx, manager.getRequestTimeoutMillis());
        // MessageDecoder reads this attachment, so it must be set before that decoder is added.
        ctx.getChannel().setAttachment(server);
        ChannelPipeline pipeline = ctx.getPipeline();
        pipeline.addLast("message-decoder", new MessageDecoder(manager));
        // Each outgoing message gets a 4-byte length prefix that does not count the prefix itself.
        pipeline.addLast("outbound-frame-setter", new LengthFieldPrepender(4, false));
        pipeline.remove(this);

        manager.register(server);
    }
}
