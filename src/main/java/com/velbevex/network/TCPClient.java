package com.velbevex.network;

import android.util.Log;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;

/**
 * The socket link: lines in, strings out, each event handed to a StreamHandler.
 */
public class TCPClient {
    private static final int MAX_LINE_LENGTH = 65536;
    private static final Charset CHARSET = Charset.forName("UTF-8");
    /** One set of I/O threads serves every connection of the process. */
    private static final ChannelFactory FACTORY = new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
    private Channel mChannel = null;

    public Channel getChannel() {
        return mChannel;
    }

    /**
     * Blocks until the connection is made or has failed, so it is called off the main thread.
     */
    public void Connect(String host, int port, final ITCPListener listener) {
        ClientBootstrap bootstrap = new ClientBootstrap(FACTORY);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(
                        new DelimiterBasedFrameDecoder(MAX_LINE_LENGTH, Delimiters.lineDelimiter()),
                        new StringDecoder(CHARSET),
                        new StringEncoder(CHARSET),
                        new StreamHandler(listener));
            }
        });
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
        future.awaitUninterruptibly();
        if (future.isSuccess()) {
            mChannel = future.getChannel();
        } else {
            Log.d("VelbevexWorld", "SS: connect failed " + future.getCause());
        }
    }
}
