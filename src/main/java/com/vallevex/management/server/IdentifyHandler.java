/*
 * First server-side inbound handler on a new connection: it registers the channel with the
 * manager, then checks that the stream starts with a fixed magic byte sequence. A mismatch closes
 * the channel. Once the whole sequence has been seen, it adds a length-frame decoder and a
 * LogonHandler, removes itself and forwards the rest of the buffer to them.
 */
package com.vallevex.management.server;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

class IdentifyHandler extends SimpleChannelUpstreamHandler {
    private static final byte[] MAGIC;

    static {
        try {
            MAGIC = "INNOJMX".getBytes("ISO8859-1");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private RemoteMBeanServerManager manager;
    /**
     * Count of magic bytes matched so far; this state is per connection, so each channel needs its
     * own instance.
     */
    private int readcnt;

    IdentifyHandler(RemoteMBeanServerManager manager) {
        this.manager = manager;
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelOpen(ctx, e);
        manager.addChannel(e.getChannel());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        ChannelBuffer buff = (ChannelBuffer) e.getMessage();
        // the magic may arrive split over several messages
        int limit = Math.min(MAGIC.length, readcnt + buff.readableBytes());
        for (int i = readcnt;i < limit;i++) {
            if (buff.readByte() != MAGIC[i]) {
                ctx.getChannel().close();
                return;
            }
        }
        readcnt = limit;

        if (readcnt == MAGIC.length) {
            ChannelPipeline pipeline = ctx.getPipeline();
            // The decoder takes a 4-byte length at offset 0 and strips it, so the next handler
            // gets only the frame body.
            pipeline.addLast("inbound-frame-resolver", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
            pipeline.addLast("logon-handler", new LogonHandler(manager));
            ctx.getPipeline().remove(this);
            // The new handlers are added before forwarding, so any bytes after the magic in this
            // buffer go straight to the frame decoder.
            super.messageReceived(ctx, e);
        }
    }
}
