package com.velbevex.network;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;

/**
 * The channel events that StreamHandler hands on.
 */
public interface ITCPListener {
    void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e);

    void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e);

    void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e);

    void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e);

    void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e);

    void messageReceived(ChannelHandlerContext ctx, MessageEvent e);
}
