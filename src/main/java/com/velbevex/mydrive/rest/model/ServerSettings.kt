/*
 * Socket connection details sent by the server; the port stays 0 when absent.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ServerSettings {
    /**
     * Expose only matters if the Gson instance excludes fields lacking it.
     */
    @Expose
    @SerializedName("SocketAddress")
    var socketAddress: String? = null
    @Expose
    @SerializedName("WebSocketAddress")
    var webSocketAddress: String? = null
    @Expose
    @SerializedName("SocketPort")
    var socketPort: Int = 0
}
