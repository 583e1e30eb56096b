/*
 * Keeps app-wide session state in a singleton: current user, devices, default device, currency
 * list and a shared API service. The current user is persisted through LocalDBManager and login
 * status is read back from it, so setLocalDBManager must run first.
 */
package com.velbevex.mydrive.repositories

import android.content.Context

import com.velbevex.mydrive.models.User
import com.velbevex.mydrive.rest.model.Currency
import com.velbevex.mydrive.rest.model.UserDevice
import com.velbevex.mydrive.rest.retrofit.ApiClient
import com.velbevex.mydrive.rest.retrofit.ApiInterface
import com.velbevex.world.VelbevexWorld

import java.util.ArrayList

object Repository {
    /**
     * Reading this before setLocalDBManager throws UninitializedPropertyAccessException.
     */
    lateinit var localDBManager: LocalDBManager
    var currentUser: User? = null
        set(user) {
            // Every assignment, null included, is also passed to the stored copy.
            field = user
            localDBManager.setCurrentUser(user)
        }

    var userDevices = ArrayList<UserDevice>()
    private var defaultDevice: UserDevice? = null
    var currencyList = ArrayList<Currency>()

    init {
        println("init complete")
    }

    private val velbevexWorld: VelbevexWorld = VelbevexWorld.getInstance()
    val apiService: ApiInterface = ApiClient.getClient()

    fun getUserDefaultDevice() = defaultDevice

    fun setLocalDBManager(context: Context) {
        localDBManager = LocalDBManager(context)
    }

    fun logout() {
        localDBManager.logout()
    }

    fun isUserLoggedIn(): Boolean {
        return localDBManager.getCurrentUser() != null
    }

    fun setUserDefaultDevice(userDevice: UserDevice) {
        defaultDevice = userDevice
    }

    fun getCurrencyFromName(currencyName: String): Currency {
        // The loop never exits early, so the last exact name match wins; with no match a fresh
        // default Currency is returned.
        var currency = Currency()
        currencyList.forEach { item ->
            if (item.name.contentEquals(currencyName)) {
                currency = item
            }
        }

        return currency
    }

    fun getCurrencyFromCode(currencyCode: String): Currency {
        // Same scan as the name lookup, but matching on code instead of name.
        var currency = Currency()
        currencyList.forEach { item ->
            if (item.code.contentEquals(currencyCode)) {
                currency = item
            }
        }

        return currency
    }
}
