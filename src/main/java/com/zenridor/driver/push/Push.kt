/*
 * Holds push state that outlives any screen: one notification channel shared with TrackingService,
 * a background scope for token uploads, and a hot event stream. sync asks Firebase for the current
 * token and passes it to sendToken, which uploads it only for a signed-in session.
 * DriverMessagingService calls sendToken when it gets a new token and emit for each message.
 */
package com.zenridor.driver.push

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.zenridor.driver.api.ApiClient
import com.zenridor.driver.api.models.PushTokenRequest
import com.zenridor.driver.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Push messages: the app's notification channel, the device's push token on the server, and
 * [events], which emits once for each message that arrives (DriverMessagingService).
 */
object Push {
    /** The channel for load alerts and the tracking notification; the manifest names it too. */
    const val CHANNEL_ID = "zenridor_driver"

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later ones.
     * Dispatchers.IO suits the blocking network call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With no replay and 16 extra slots, tryEmit never suspends. An event emitted while nobody
     * collects is dropped. While collectors are active, a burst of up to 16 is buffered and
     * anything beyond that is dropped.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val events: SharedFlow<Unit> = _events

    fun ensureChannel(context: Context) {
        // Creating a channel that already exists changes nothing but its name, so every caller can
        // run this before posting.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Loads and alerts")
                .build()
        )
    }

    /** Sends the device's current push token to the server for the signed-in driver. */
    fun sync(context: Context) {
        val appContext = context.applicationContext
        // Only success is handled: if Firebase cannot supply a token, nothing is sent.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> sendToken(appContext, token) }
    }

    /** Without a session there is no driver to store the token for, so nothing is sent. */
    internal fun sendToken(context: Context, token: String) {
        val session = SessionManager(context)
        // Both the company code and a logged-in session are required, because the code selects the
        // ApiClient service and the session supplies the auth header.
        val code = session.companyCode ?: return
        if (!session.isLoggedIn) return
        scope.launch {
            try {
                ApiClient.getService(code).savePushToken(session.authHeader, PushTokenRequest(token))
            } catch (_: Exception) {
                // The next sign-in, start or new token sends it again.
            }
        }
    }

    internal fun emit() {
        _events.tryEmit(Unit)
    }
}
