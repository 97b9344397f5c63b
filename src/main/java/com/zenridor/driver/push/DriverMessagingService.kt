/*
 * Turns each incoming push into a notification that opens the app, and into a refresh signal.
 * onNewToken passes a new token to Push.sendToken. onMessageReceived builds the notification on
 * the channel that Push.ensureChannel creates, posts it, and then calls Push.emit so that
 * collectors of Push.events reload.
 */
package com.zenridor.driver.push

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenridor.driver.MainActivity
import com.zenridor.driver.R

/**
 * Receives the app's push messages: each one is posted as a notification that opens MainActivity
 * (with the message's "load_id", when it has one) and is emitted on [Push.events].
 */
class DriverMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.sendToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The title falls back from the notification payload to the data map's "title" and then to
        // the app name, so it is never null. The body has no final fallback: when it is null, the
        // notification shows no text.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"]
        // With SINGLE_TOP and CLEAR_TOP, a running MainActivity is brought forward and receives
        // this intent through onNewIntent, instead of a new copy being stacked on top.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        message.data["load_id"]?.let { intent.putExtra("load_id", it) }
        // A distinct request code per message keeps each notification's extras its own.
        val requestCode = System.currentTimeMillis().toInt()
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. requestCode is
        // also the notification id passed to notify, so each message gets its own notification
        // rather than replacing the previous one.
        val pending = PendingIntent.getActivity(
            this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Runs on every message so the channel exists before notify, whichever of this service or
        // TrackingService runs first.
        Push.ensureChannel(this)
        val notification = NotificationCompat.Builder(this, Push.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_zenridor)
            .setColor(ContextCompat.getColor(this, R.color.push_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Where the driver turned notifications off (or denied them on Android 13+) nothing is
        // posted; the app still refreshes.
        val manager = NotificationManagerCompat.from(this)
        if (manager.areNotificationsEnabled()) manager.notify(requestCode, notification)
        Push.emit()
    }
}
