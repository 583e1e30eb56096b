/*
 * Owns one TCPClient connection and bridges it to an IConnectorListener. Subclasses build outgoing
 * text and pass it to write, and receive each incoming message through ConvertToJson, whose result
 * is forwarded as a package. Text written while the channel is down is held in a queue. It is
 * replayed once the channel reports connected, after the listener has been told. Connection state
 * is read from the client's current channel each time rather than kept in a field.
 */
package com.velbevex.network;

import android.util.Log;

import com.velbevex.world.VelbevexWorldSettings;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;

public abstract class Connector implements ITCPListener {
    private TCPClient mClient = null;
    protected IConnectorListener mListener = null;
    protected VelbevexWorldSettings mSettings;
    /**
     * Holds full request texts written while disconnected, oldest first; emptyQueue drains it on
     * connect.
     */
    private List<String> mCommandQueue = null;

    public abstract boolean needsPeriodicCheck();

    protected abstract JsonObject ConvertToJson(String result);

    public abstract void listenAllDevices();

    public abstract void removeAllDevices();

    public abstract void listenDevices(ArrayList<String> nodeIds);

    public abstract void fetchLastPackageOfAllDevices(long minutesbefore);

    public abstract void fetchLocationOfDevice(String nodeId);

    public Connector(IConnectorListener listener, VelbevexWorldSettings settings) {
        mClient = new TCPClient();
        mListener = listener;
        mSettings = settings;
        mCommandQueue = new ArrayList<String>();
    }

    /**
     * The connect call runs on a new thread, so this method returns before the attempt completes.
     * It is skipped when a connected channel already exists, so repeated calls do not open a
     * second connection.
     */
    public void connect() {
        final Connector self = this;
        new Thread(new Runnable() {
            public void run() {
                Channel channel = mClient.getChannel();
                if (channel == null || !channel.isConnected()) {
                    mClient.Connect(mSettings.getSocketAddress(),
                            mSettings.getSocketPort(), self);
                }
            }
        }).start();
    }

    public void disconnect() {
        Channel channel = mClient.getChannel();
        if (channel != null && channel.isConnected()) {
            beforeDisconnect();
            channel.disconnect();
        }
    }

    public boolean isConnected() {
        Channel channel = mClient.getChannel();
        if (channel != null && channel.isConnected())
            return true;
        return false;
    }

    void write(String dataToWrite) {
        Log.d("Arv", "SS: dataToWrite" + dataToWrite.substring(0, 20));

        Channel channel = mClient.getChannel();
        if (channel != null && channel.isConnected()) {
            channel.write(dataToWrite);
            // the request carries the session id, so only its length is logged
            Log.d("VelbevexWorld", "SS: written " + dataToWrite.length());

        } else {
            mCommandQueue.add(dataToWrite);
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // The listener hears of the connection before queued requests are replayed.
        mListener.onConnectorConnected();
        emptyQueue();
        afterConnect();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {

    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx,
                                    ChannelStateEvent e) {
        mListener.onConnectorDisconnected();
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Log.d("VelbevexWorld",
                "SS: exceptionCaught" + e.getCause().getMessage());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx,
                                final MessageEvent e) {
        // The cast requires the channel to deliver String messages; a null from ConvertToJson is
        // forwarded unchanged.
        mListener.packageReceived(ConvertToJson((String) e.getMessage()));
    }

    private void emptyQueue() {
        try {
            // Waits 100 ms on the callback thread before replaying queued requests; an interrupt
            // only prints its stack trace, and the replay still runs.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!mCommandQueue.isEmpty()) {

            // With the channel connected, each write sends directly; the queue is cleared only
            // after the loop.
            for (String dataToWrite : mCommandQueue) {
                write(dataToWrite);
            }
            mCommandQueue.clear();
        }
    }

    private void afterConnect() {
    }

    private void beforeDisconnect() {
    }
}
