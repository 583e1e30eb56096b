/*
 * Callbacks for device changes, world state, double login and connection close.
 */
package com.velbevex.world;

public interface IVelbevexWorldListener {

    void onDeviceChanged(ArvDevice changedDevice);

    void onStateChange(ArvWorldState state);

    void onDoubleLogin(String authCode);

    void onConnectionClosed();
}
