/*
 * Receives Firebase Cloud Messaging pushes and turns each one that has a notification body into a
 * system notification that opens ActivityMain. Before posting it, the service raises the shared
 * unread counter in ArvNotificationManager. When the "customData" JSON in the data map marks a
 * trip start ("DRV+") or end ("DRV-") with warning 0, it also sends a matching broadcast. New FCM
 * tokens are written to Repository.localDBManager.fcmRegistrationId.
 */
package com.velbevex.mydrive.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.velbevex.mydrive.ActivityBase
import com.velbevex.mydrive.ActivityMain
import com.velbevex.mydrive.R
import com.velbevex.mydrive.notification.ArvNotificationManager
import com.velbevex.mydrive.repositories.Repository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class MyDriveFirebaseMessagingService: FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with no notification part, or one with no body, is dropped entirely, with no
        // counter change, no broadcast and no notification.
        remoteMessage.notification?.body?.let { body ->

            ArvNotificationManager.onNewNotification()

            // JSONObject throws JSONException on text that is not valid JSON, and that ends the
            // call before the notification is posted.
            remoteMessage.data["customData"]?.let { customData ->
                val jsonObject = JSONObject(customData)
                // Missing keys give a null packet type and no warning of 0, so the notification
                // still shows.
                when (val packetType = jsonObject.optString("pkttype", null)) {
                    null -> {}
                    else -> {
                        // contentEquals compares exact characters, so a value such as "drv+" or "
                        // DRV+" falls through to the else branch.
                        when (packetType.contentEquals("DRV+")) {
                            true -> {
                                // optInt returns -1 when "warning" is missing or cannot be read as
                                // an int, so only an explicit 0 sends the broadcast. For example,
                                // {"pkttype":"DRV+","warning":1} sends nothing, but the
                                // notification is still shown.
                                if(jsonObject.optInt("warning", -1) == 0){
                                    val intent = Intent()
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    // The intent carries only an action and no extras, so
                                    // receivers learn only that a trip started.
                                    intent.action = ActivityBase.TRIP_STARTED_ACTION
                                    sendBroadcast(intent)
                                }
                            }
                            else -> {
                                when(packetType.contentEquals("DRV-")){
                                    true -> {
                                        if(jsonObject.optInt("warning", -1) == 0){
                                            val intent = Intent()
                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            intent.action = ActivityBase.TRIP_ENDED_ACTION
                                            sendBroadcast(intent)
                                        }
                                    }
                                    else -> {

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The notification is posted for every packet type; a null title becomes "MyDrive"
            // inside sendNotification.
            sendNotification(remoteMessage.notification?.title, body, R.drawable.push_notification_icon)
        }
    }

    override fun onNewToken(token: String) {
        // Each new token overwrites the previously stored registration id.
        Repository.localDBManager.fcmRegistrationId = token
    }

    private fun sendNotification(title: String?, messageBody: String, iconResourceId: Int) {
        val intent = Intent(this, ActivityMain::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With request code 0 and FLAG_ONE_SHOT, the PendingIntent can be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channelId = "MyDriveNotificationChannel"
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(iconResourceId)
            .setContentTitle(title ?: "MyDrive")
            .setContentText(messageBody)
            .setColor(ContextCompat.getColor(this, R.color.commonBlue))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26 (Android 8.0) on. Registering an existing
        // channel id again does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                "MyDrive",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Because the id is fixed at 0, each push replaces the previous notification instead of
        // stacking a new one.
        val notificationId = 0
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
