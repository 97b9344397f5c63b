/*
 * Plays Firebase's part by calling DriverMessagingService directly. A new token must reach the
 * server's push-token list. A data message about a newly assigned load must refresh the list, post
 * one system notification and, when that notification's intent is delivered, open the load.
 */
package com.zenridor.driver

import android.app.NotificationManager
import android.content.Context
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.zenridor.driver.push.DriverMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    @Test
    fun tokensReachTheServerAndAMessageRefreshesAndOpensItsLoad() {
        stub.addLoad(driverId, "LD-1", "assigned", "Oslo", "Bergen", "Nordic Foods")
        val scenario = launch()
        signIn()
        waitFor("Load #LD-1")

        // The host's part: Firebase hands the service a new token, then a message.
        val service = Robolectric.setupService(DriverMessagingService::class.java)
        service.onNewToken("device-token-1")
        // Comparing with an exact list also shows the token was sent only once.
        waitUntil { stub.pushTokens(driverId) == listOf("device-token-1") }

        // The load is added before the message, so the refresh the message triggers can find it.
        val id = stub.addLoad(driverId, "LD-2", "assigned", "Oslo", "Bergen", "Nordic Foods")
        service.onMessageReceived(
            RemoteMessage.Builder("driver@fcm.googleapis.com")
                .addData("title", "New load").addData("body", "LD-2 is yours").addData("load_id", "$id")
                .build()
        )
        waitFor("New load assigned: #LD-2")

        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("$id", tap.getStringExtra("load_id"))
        // The tap's saved intent is delivered to the running activity through onNewIntent rather
        // than by starting a new one.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        waitFor("ORD-$id")
    }
}
