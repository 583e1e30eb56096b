/*
 * Singleton that holds the in-app notification list and the unread counter, shared between push
 * handling and UI listeners. fetchNotifications requests up to 200 rows for the current user
 * through Repository.apiService, parses each JSON row into a Notification and replaces the list.
 * Listeners hear when a fetch starts, when it completes, and when the counter changes through
 * onChange. The counter is kept only locally: onNewNotification increments it and
 * readAllNotification resets it to zero. Listeners are held once each and called in registration
 * order.
 */
package com.velbevex.mydrive.notification

import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.repositories.Repository
import com.velbevex.mydrive.rest.model.pipe.PipeRequest
import com.velbevex.mydrive.rest.model.pipe.PipeRequestParameter
import com.velbevex.mydrive.rest.model.pipe.PipeResponse

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ArvNotificationManager {

    /**
     * The counter is not derived from the fetched isRead flags; only onNewNotification and
     * readAllNotification change it.
     */
    var unreadNotificationCount = 0
    private val listeners = ArrayList<NotificationListener>()

    var notifications = ArrayList<Notification>()
        private set
    /**
     * The service is read from Repository once, when the object is first initialised.
     */
    private val apiService = Repository.apiService

    fun fetchNotifications(){
        // This fires even when no user is signed in, and in that case no request is made and no
        // completion event follows.
        listeners.forEach { it.onNotificationFetchStarted() }
        if(Repository.currentUser != null){
            val pipeRequest = PipeRequest()
            pipeRequest.setStart(0)
            pipeRequest.setTotal(200)
            pipeRequest.addParameter(PipeRequestParameter("USERNAME", Repository.currentUser!!.userName))
            // sessionId already includes the "sid " prefix added by the User getter.
            apiService.getNotificationList(Repository.currentUser!!.sessionId, pipeRequest).enqueue(object : Callback<PipeResponse> {
                override fun onResponse(call: Call<PipeResponse>,response: Response<PipeResponse>) {
                    // If the body is null or HasError is set, the list stays unchanged and
                    // listeners get no completion call.
                    if(response.body() != null){
                        if(!response.body()!!.HasError){
                            val parser = JsonParser()
                            val jsonArray = response.body()!!.mData

                            // The list is replaced with a new object, so callers holding the old
                            // reference no longer see updates.
                            notifications = ArrayList()
                            for (i in 0 until jsonArray.size()){
                                // A row with a missing or mistyped field is recorded to
                                // Crashlytics and skipped, while the other rows are still added.
                                try{
                                    val noti = jsonArray[i].asJsonObject
                                    notifications.add(Notification().apply {
                                        id = noti.get("ID").asLong
                                        title = noti.get("TITLE").asString
                                        body = noti.get("BODY").asString
                                        isRead =  noti.get("ISREAD").asInt == 1
                                        date =  ArvUtils.convertStringToDate(noti.get("DATECREATED").asString)
                                        // Every double quote is stripped before parsing, so
                                        // {"a":1} becomes {a:1}. Gson's lenient parsing still
                                        // reads that as an object.
                                        customData =  parser.parse(noti.get("CUSTOMDATA").asString.replace("\"","")).asJsonObject
                                    })
                                }catch (e: Exception){
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }
                            }

                            onNotificationsFetched()
                        }
                    }
                }

                override fun onFailure(call: Call<PipeResponse>, t: Throwable) {
                    // On a network failure the error is only recorded; the list and the listeners
                    // are left untouched.
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
        }
    }

    /**
     * Empties the list in place and leaves the unread counter unchanged.
     */
    fun clearNotificationList(){
        notifications.clear()
    }

    fun readAllNotification(){
        unreadNotificationCount = 0
        onChange()
    }

    fun onNewNotification(){
        unreadNotificationCount++
        onChange()
    }

    /**
     * Returns true only when at least one notification has been loaded.
     */
    fun hasNotification(): Boolean {
        if(notifications == null){
            return false
        }
        if(notifications.isEmpty()){
            return false
        }
        return true
    }

    private fun onChange(){
        listeners.forEach {
            it.onNotificationUpdate(unreadNotificationCount)
        }
    }

    internal fun onNotificationsFetched(){
        listeners.forEach {
            it.onNotificationsFetched()
        }
    }

    /**
     * The contains check uses equals, so adding the same listener twice has no effect.
     */
    fun addListener(listener: NotificationListener){
        if(!listeners.contains(listener)){
            listeners.add(listener)
        }
    }
    fun removeListener(listener: NotificationListener){
        if(listeners.contains(listener)){
            listeners.remove(listener)
        }
    }
}
