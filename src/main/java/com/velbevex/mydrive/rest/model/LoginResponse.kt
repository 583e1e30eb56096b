/*
 * Response wrapper whose Record key holds the login result, or null.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class LoginResponse : ArvResponse() {
    @SerializedName("Record")
    var record: LoginResponseRecord? = null
}
