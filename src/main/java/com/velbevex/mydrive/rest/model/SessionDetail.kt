/*
 * Gson model for a session reply, holding the session id and an optional user name.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SessionDetail {
    @SerializedName(value = "UserName")
    @Expose
    var userName: String? = null

    @SerializedName(value = "SessionId")
    @Expose
    lateinit var sessionId: String
}
