/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed device token is always saved through
 * SessionManager, and it is sent to the backend only while a patient is logged in. Each incoming
 * message becomes a system notification. Title and body come first from the notification payload,
 * then from data keys, are stripped of HTML and get fallbacks. showNotification then builds a
 * high-priority notification that opens NotificationsActivity with the message's action as an
 * extra.
 */
package com.melrelin.hospital.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.data.SessionManager
import com.melrelin.hospital.ui.NotificationsActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token value itself is not logged.
        android.util.Log.d("FCM", "Refreshed FCM Device Token")
        // Any exception is logged and not rethrown, so a failed registration does not end the
        // callback with an error.
        try {
            val sessionManager = SessionManager(applicationContext)
            sessionManager.setDeviceToken(token)
            if (sessionManager.isLoggedIn()) {
                ApiClient.registerDeviceToken(token)
            }
        } catch (e: Exception) {
            android.util.Log.e("FCM", "Failed to register new FCM token: ${e.message}")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Takes the first non-null of: notification title, data "title", then the app name.
        val notificationTitle = remoteMessage.notification?.title 
            ?: remoteMessage.data["title"] 
            ?: getString(R.string.app_name)
            
        // The body tries four sources in order: notification body, then data "body", "message" and
        // "description", then the app name.
        val notificationBody = remoteMessage.notification?.body 
            ?: remoteMessage.data["body"] 
            ?: remoteMessage.data["message"] 
            ?: remoteMessage.data["description"]
            ?: getString(R.string.app_name)
            
        // Defaults to "general" and is passed on unchanged as the "action" intent extra.
        val notificationAction = remoteMessage.data["action"] ?: "general"

        val cleanTitle = try {
            // fromHtml removes tags and decodes entities, e.g. "<b>Lab &amp; report</b>" becomes
            // "Lab & report"; the regex fallback only removes tags and leaves entities as they
            // are.
            HtmlCompat.fromHtml(notificationTitle, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        } catch (e: Exception) {
            notificationTitle.replace(Regex("<[^>]*>"), "").trim()
        }

        val cleanBody = try {
            HtmlCompat.fromHtml(notificationBody, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        } catch (e: Exception) {
            notificationBody.replace(Regex("<[^>]*>"), "").trim()
        }

        // Text can become empty after cleaning, for example a title made only of tags, so each
        // value falls back to a fixed string.
        showNotification(cleanTitle.ifEmpty { getString(R.string.app_name) }, cleanBody.ifEmpty { "New notification received" }, notificationAction)
    }

    private fun getAppLogoBitmap(): android.graphics.Bitmap? {
        try {
            val drawable = AppCompatResources.getDrawable(this, R.drawable.ic_launcher)
                ?: ContextCompat.getDrawable(this, R.drawable.ic_launcher)
                ?: return null
            // Some drawables report -1 as their intrinsic size, so 192 px is used as the bitmap
            // size in that case.
            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 192
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 192
            val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            // Bounds cover the whole canvas, so the drawable is scaled to fill the bitmap.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } catch (e: Exception) {
            // On any failure the notification is still shown, only without a large icon.
            return null
        }
    }

    private fun showNotification(title: String, body: String, action: String = "general") {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "melrelin_hospital_notifications"
        val channelName = "Hospital Alerts & Receipts"

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Channels exist only from API 26; creating a channel that already exists does not reset
        // the importance the user has set for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Patient alerts, appointments, receipts, and clinical notifications"
                enableLights(true)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Deep link to Notifications Activity page on click
        val targetIntent = Intent(this, NotificationsActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
            // existing NotificationsActivity and closes the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("action", action)
        }
        // The request code comes from the current time, so each notification gets its own
        // PendingIntent, and UPDATE_CURRENT does not overwrite the extras of an earlier one; the
        // immutability flag is required on API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), targetIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val logoBitmap = getAppLogoBitmap()

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.primary))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(defaultSoundUri)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (logoBitmap != null) {
            notificationBuilder.setLargeIcon(logoBitmap)
        }

        // Time-based ID so notifications don't replace each other
        val notificationId = (System.currentTimeMillis() % 100000).toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
