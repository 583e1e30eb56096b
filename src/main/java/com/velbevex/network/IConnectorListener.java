package com.velbevex.network;

import com.google.gson.JsonObject;

/**
 * What a Connector reports to the world that owns it.
 */
public interface IConnectorListener {
    void onConnectorConnected();

    void onConnectorDisconnected();

    /**
     * isDoubleLogin is true when a newer connection of the same session took over; errorCode is
     * then the server's code, else null.
     */
    void onConnectorFailed(boolean isDoubleLogin, String errorCode);

    /**
     * The parsed package, or null for a line that carries no device data.
     */
    void packageReceived(JsonObject json);
}
