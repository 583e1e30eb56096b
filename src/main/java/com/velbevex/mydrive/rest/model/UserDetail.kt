/*
 * Gson model of a user record read from upper-case JSON keys. The two integer flags stay 0 when
 * the payload leaves them out.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class UserDetail {

    @SerializedName("USERNAME")
    var username: String? = null
    @SerializedName("SETPASSWORD")
    var setPassword: Int = 0
    @SerializedName("USERACTIVE")
    var userActive: Int = 0
    @SerializedName("NAMESURNAME")
    var nameSurname: String? = null
    @SerializedName("EMAIL")
    var email: String? = null
}
