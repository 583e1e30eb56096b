/*
 * Holds the signed-in user's profile fields and session id. Setting sessionId to "abc" reads back
 * as "sid abc".
 */
package com.velbevex.mydrive.models

class User {
    var userName: String? = null
    var nameSurname: String? = null
    var email: String? = null
    private val KEY_SESSION_ID: String = "sid "
    private var sessionIdValue: String = ""
    // Returned with the "sid " prefix; stored without it
    var sessionId: String
    get(){
        return KEY_SESSION_ID + sessionIdValue
    }
    set(value) {
        sessionIdValue = value
    }
    var tripAddressOption: Boolean = true
}
