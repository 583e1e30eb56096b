/*
 * Fans every Netty upstream channel event out to a list of ITCPListener objects. Each event except
 * a received message is logged before it is passed on. The handler is built with one listener, and
 * more can be added or removed. Each event reaches the listeners in the order they were added,
 * with the same context and event objects.
 */
package com.velbevex.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class StreamHandler extends SimpleChannelUpstreamHandler {

    /**
     * Duplicates are judged by equals, so adding the same listener twice leaves one entry.
     */
    private List<ITCPListener> mListeners = new ArrayList<ITCPListener>();

    public StreamHandler(ITCPListener listener) {
        super();
        AddListener(listener);
    }

    public void AddListener(ITCPListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void RemoveListener(ITCPListener listener) {
        // Removing a listener that was never added does nothing.
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Log.d("VelbevexWorld", "channelConnected");
        for (ITCPListener listener : mListeners) {
            listener.channelConnected(ctx, e);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Log.d("VelbevexWorld", "channelClosed");
        for (ITCPListener listener : mListeners) {
            listener.channelClosed(ctx, e);
        }
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx,
                                    ChannelStateEvent e) {
        Log.d("VelbevexWorld", "channelDisconnected");
        for (ITCPListener listener : mListeners) {
            listener.channelDisconnected(ctx, e);
        }
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Log.d("VelbevexWorld", "channelOpen");
        for (ITCPListener listener : mListeners) {
            listener.channelOpen(ctx, e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Only logs the cause's message; any handling is left to the listeners.
        Log.d("VelbevexWorld", "exceptionCaught" + e.getCause().getMessage());
        for (ITCPListener listener : mListeners) {
            listener.exceptionCaught(ctx, e);
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx,
                                final MessageEvent e) {
        // Messages are not logged here, only passed to each listener.
        for (ITCPListener listener : mListeners) {
            listener.messageReceived(ctx, e);
        }
    }

}
